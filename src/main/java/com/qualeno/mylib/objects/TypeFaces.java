package com.qualeno.mylib.objects;

import android.graphics.Typeface;

/**
 * The three weights the screens use. No font file ships with the app, so these are the system's
 * sans-serif family.
 */
public class TypeFaces {

    public Typeface regular, medium, bold;

    public TypeFaces() {
        regular = Typeface.create("sans-serif", Typeface.NORMAL);
        medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        bold = Typeface.create("sans-serif", Typeface.BOLD);
    }
}
