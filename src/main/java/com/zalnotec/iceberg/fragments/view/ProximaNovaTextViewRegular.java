/*
 * TextView that draws its text in the face TypeFaceProvider returns for the ProximaNova-Regular
 * font file, keeping any bold or italic style the layout gave it.
 */
package com.zalnotec.iceberg.fragments.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalnotec.iceberg.utils.TypeFaceProvider;

// TextView in the ProximaNova-Regular face
public class ProximaNovaTextViewRegular extends TextView {

    public ProximaNovaTextViewRegular(Context context) {
        this(context, null);
    }

    public ProximaNovaTextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface current = getTypeface();
        // The current typeface's style is carried over so that bold or italic text stays so; with
        // no typeface yet it falls back to NORMAL.
        setTypeface(TypeFaceProvider.getTypeFace(context, "fonts/ProximaNova-Regular.otf"),
                current == null ? Typeface.NORMAL : current.getStyle());
    }
}
