package com.zalnotec.iceberg.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Span that draws its text in the typeface TypeFaceProvider gives for the font name. */
public class TypeFaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypeFaceSpan(Context context, String fontName) {
        typeface = TypeFaceProvider.getTypeFace(context, fontName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        // The subpixel flag keeps glyph positions fractional, so measured widths match the drawn
        // text.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Drawing must use the same face and flags as measuring, or text is laid out for one face
        // and painted in another.
        updateMeasureState(paint);
    }
}
