/*
 * Runnable that tells the grid's controller the layout changed and then that it was applied, in
 * that order.
 */
package com.zalsavel.fuzel.ui;

public final class GridLayoutNotifier implements Runnable {
    public GridLayoutNotifier(GridView grid) {
        this.grid = grid;
    }

    @Override
    public final void run() {
        grid.controller.onLayoutChanged();
        grid.controller.onLayoutApplied();
    }
    final GridView grid;
}
