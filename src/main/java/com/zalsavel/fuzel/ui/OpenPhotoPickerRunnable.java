/*
 * Runnable that returns a mold to NORMAL mode, then asks the grid's listener, which must be set,
 * to open the photo picker for that mold's id.
 */
package com.zalsavel.fuzel.ui;

import unnamed.EditMode;

public final class OpenPhotoPickerRunnable implements Runnable {
    public OpenPhotoPickerRunnable(GridView grid, MoldView mold) {
        this.grid = grid;
        this.mold = mold;
    }

    @Override
    public final void run() {
        mold.setMode(EditMode.NORMAL, true);
        grid.listener.openPhotoPicker(mold.getMoldId());
    }
    final GridView grid;
    final MoldView mold;
}
