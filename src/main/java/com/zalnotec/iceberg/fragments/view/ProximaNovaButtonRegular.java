/*
 * Button that draws its text in the face TypeFaceProvider returns for the ProximaNova-Regular font
 * file, keeping any bold or italic style the layout gave it.
 */
package com.zalnotec.iceberg.fragments.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.zalnotec.iceberg.utils.TypeFaceProvider;

// Button in the ProximaNova-Regular face
public class ProximaNovaButtonRegular extends Button {

    public ProximaNovaButtonRegular(Context context) {
        this(context, null);
    }

    public ProximaNovaButtonRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface current = getTypeface();
        // The current typeface's style is carried over so that a bold button stays bold; with no
        // typeface yet it falls back to NORMAL.
        setTypeface(TypeFaceProvider.getTypeFace(context, "fonts/ProximaNova-Regular.otf"),
                current == null ? Typeface.NORMAL : current.getStyle());
    }
}
