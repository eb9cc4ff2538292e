/*
 * TextView that applies the robotoregular asset font when built from XML. This is the only view
 * here that uses that font, cached in its own static table keyed by asset path.
 */
package com.lorreto.vblocker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Hashtable;

public class CustomSubHeaderTextview extends TextView {

    private String fontPath = "fonts/robotoregular.ttf";
    private Context context;

    public CustomSubHeaderTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyFont();
    }

    private void applyFont() {
        setTypeface(loadTypeface(fontPath,context));
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }

    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    /**
     * If creating the font throws, null is returned without caching, so every later call tries to
     * load it again.
     */
    public static Typeface loadTypeface(String path,Context context) {
        Typeface typeface = typefaceCache.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception e) {
                return null;
            }
            typefaceCache.put(path, typeface);
        }
        return typeface;
    }
}
