/*
 * Button that sets its typeface from an asset font file when it is built. Loaded typefaces go into
 * a static table keyed by asset path, so each font is read once per process for this class. The
 * table is separate from the matching tables in the other custom views.
 */
package com.lorreto.vblocker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Hashtable;

public class CustomButton extends Button {

    private String fontPath = "fonts/description.ttf";

    private Context context;

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyFont();
    }

    public CustomButton(Context context) {
        super(context);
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

    /**
     * Hashtable is synchronized, so concurrent get and put calls keep it consistent. Two threads
     * that miss at the same time can still both load the same font.
     */
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    /**
     * On a cache miss the font is created from assets. If that throws, null is returned and
     * nothing is cached, so the next call tries again and the view receives a null typeface.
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
