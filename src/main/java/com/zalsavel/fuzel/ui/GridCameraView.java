/*
 * GridView subclass whose protected no-argument constructor passes null for both GridView
 * constructor arguments.
 */
package com.zalsavel.fuzel.ui;

public class GridCameraView extends GridView
{
    protected GridCameraView()
    {
        super(null, null);
    }
}
