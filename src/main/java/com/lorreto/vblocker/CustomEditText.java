/*
 * EditText that applies the description asset font when built from XML. The font comes from its
 * own static cache keyed by asset path, so the file is read once per process for this class.
 */
package com.lorreto.vblocker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Hashtable;

public class CustomEditText extends EditText {

    private String fontPath = "fonts/description.ttf";
    private Context context;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyFont();
    }

    private void applyFont() {
        setTypeface(loadTypeface(fontPath, context));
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
    public static Typeface loadTypeface(String path, Context context) {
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
