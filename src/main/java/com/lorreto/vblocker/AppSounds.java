/*
 * Exposes the CustomHeaderTextview styleable array through a nested holder class, pointing at the
 * same array object that R generates.
 */
package com.lorreto.vblocker;

/**
 * R-like holder of the styleable arrays that the custom views read, backed by the
 * declare-styleable entries in res/values/attrs.xml.
 */
public final class AppSounds {

    public static final class styleable {

        /** Index 0 is the allCaps attribute. */
        public static final int[] CustomHeaderTextview = R.styleable.CustomHeaderTextview;
    }
}
