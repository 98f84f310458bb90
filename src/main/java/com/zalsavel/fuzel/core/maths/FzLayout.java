/*
 * A GeoObject subclass that adds no fields or behaviour of its own.
 */
package com.zalsavel.fuzel.core.maths;

public class FzLayout extends GeoObject {

    public FzLayout() {    }
}
