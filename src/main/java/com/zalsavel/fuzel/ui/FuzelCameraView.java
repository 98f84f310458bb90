/*
 * FuzelView subclass whose only constructor passes null for both parent arguments.
 */
package com.zalsavel.fuzel.ui;

public class FuzelCameraView extends FuzelView
{
    protected FuzelCameraView()
    {
        super(null, null);
    }
}
