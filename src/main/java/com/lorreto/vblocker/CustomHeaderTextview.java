/*
 * TextView that applies the description font and can upper-case any text set on it. readAttributes
 * runs before applyFont: it reads the allCaps flag from the custom styleable, then sets the XML
 * text again so that setText applies the flag. The super constructor had already set that text
 * before allCaps was known.
 */
package com.lorreto.vblocker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Hashtable;

public class CustomHeaderTextview extends TextView {

    private String fontPath = "fonts/description.ttf";
    private boolean allCaps = false;
    private Context context;

    public CustomHeaderTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
        applyFont();
    }

    public CustomHeaderTextview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttributes(attrs);
        applyFont();
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // Index 0 is the first attribute of the CustomHeaderTextview styleable; it defaults to
            // false when absent.
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, AppSounds.styleable.CustomHeaderTextview);
            allCaps = styledAttrs.getBoolean(0, false);
            // The array holds background and then text, so index 1 is the android:text value.
            TypedArray systemAttrs = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.background, android.R.attr.text});
            setText(systemAttrs.getText(1));
            systemAttrs.recycle();
            styledAttrs.recycle();
        }
    }

    @Override
    public void setText(CharSequence source_text, BufferType type) {
        if (!TextUtils.isEmpty(source_text)) {
            if (allCaps) {
                super.setText(source_text.toString().toUpperCase(), type);
            } else {
                super.setText(source_text, type);
            }
        } else {
            super.setText(source_text, type);
        }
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
     * A failed load returns null and is not cached, so each later call tries again.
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
