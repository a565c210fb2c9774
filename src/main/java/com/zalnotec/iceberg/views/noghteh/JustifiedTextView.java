/*
 * Draws text itself instead of using a TextView. onMeasure breaks the text into whole-word lines
 * for the available width, and onDraw draws them. Words are spread across the full width, except
 * on paragraph-ending lines, single-word lines and a cut-off last line, which follow the
 * alignment. The lines are cached by width in mLines and mParagraphEnds. Setters that change text,
 * font or line limit clear that cache through refresh, so the next measure rebuilds it. Text size,
 * colour and text can come from the layout's standard android attributes.
 */
package com.zalnotec.iceberg.views.noghteh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// Draws text justified to both edges; the last line of each paragraph follows the alignment
public class JustifiedTextView extends View {

    /**
     * The constructor reads these by index: size at 0, colour at 1, text at 2.
     */
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text};

    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> mLines = new ArrayList<>();
    private final List<Boolean> mParagraphEnds = new ArrayList<>();
    private String mText = "";
    private Paint.Align mAlignment = Paint.Align.LEFT;
    private int mMaxLines = Integer.MAX_VALUE;
    /**
     * Holds the width the cached lines were broken for; -1 makes the next breakLines rebuild them.
     */
    private int mLinesWidth = -1;

    public JustifiedTextView(Context context) {
        this(context, null);
    }

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Falls back to 14sp when the layout gives no textSize.
        mPaint.setTextSize(a.getDimensionPixelSize(0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
        mPaint.setColor(a.getColor(1, Color.BLACK));
        CharSequence text = a.getText(2);
        a.recycle();
        if (text != null) {
            mText = text.toString();
            // The text is copied into the content description so accessibility services can read
            // this plain View.
            setContentDescription(mText);
        }
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        setContentDescription(mText);
        refresh();
    }

    public void setTypeFace(Typeface typeface) {
        mPaint.setTypeface(typeface);
        refresh();
    }

    public void setAlignment(Paint.Align alignment) {
        mAlignment = alignment;
        // Alignment only affects drawing, so no new layout is requested.
        invalidate();
    }

    public void setMaxLines(int maxLines) {
        mMaxLines = maxLines;
        refresh();
    }

    private void refresh() {
        mLinesWidth = -1;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no width limit, the whole text measured as one line sets the width.
            width = (int) Math.ceil(mPaint.measureText(mText)) + horizontalPadding;
        }
        breakLines(width - horizontalPadding);
        // Height covers only the shown lines: 5 lines with maxLines 3 at 20px spacing gives 60px
        // plus padding. resolveSize then applies the parent's limit.
        int height = (int) Math.ceil(visibleLines() * mPaint.getFontSpacing()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private int visibleLines() {
        return Math.min(mLines.size(), mMaxLines);
    }

    // splits the text into lines of whole words that fit the width
    private void breakLines(int width) {
        // An unchanged width means the cached lines are still valid. onMeasure and onDraw both
        // call this method.
        if (width == mLinesWidth) {
            return;
        }
        mLinesWidth = width;
        mLines.clear();
        mParagraphEnds.clear();
        if (mText.trim().isEmpty()) {
            return;
        }
        for (String paragraph : mText.split("\n")) {
            String line = "";
            // Trimming and then splitting on whitespace collapses runs of spaces and tabs. An
            // empty paragraph yields one empty word, which is skipped, so a blank line still adds
            // an empty line.
            for (String word : paragraph.trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                String longer = line.isEmpty() ? word : line + " " + word;
                // A word wider than the width still gets a line of its own, because a word is only
                // moved down when the current line already has text.
                if (!line.isEmpty() && mPaint.measureText(longer) > width) {
                    mLines.add(line);
                    mParagraphEnds.add(false);
                    line = word;
                } else {
                    line = longer;
                }
            }
            mLines.add(line);
            mParagraphEnds.add(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        breakLines(width);
        mPaint.setTextAlign(Paint.Align.LEFT);
        // Ascent is negative, so subtracting it places the first baseline low enough for the
        // tallest glyphs to start at the top padding.
        float y = getPaddingTop() - mPaint.ascent();
        int count = visibleLines();
        for (int i = 0; i < count; i++) {
            String line = mLines.get(i);
            // Only the last shown line is ellipsized, and only when maxLines has dropped lines
            // after it.
            boolean cut = i == count - 1 && count < mLines.size();
            if (cut) {
                line = ellipsize(line, width);
            }
            // A line without a space has no gap to stretch, so it is drawn aligned like a
            // paragraph end.
            if (cut || mParagraphEnds.get(i) || !line.contains(" ")) {
                drawAligned(canvas, line, width, y);
            } else {
                drawJustified(canvas, line.split(" "), width, y);
            }
            y += mPaint.getFontSpacing();
        }
    }

    private String ellipsize(String line, int width) {
        String shortened = line + "\u2026";
        // Each pass drops the character before the ellipsis: "word…" becomes "wor…", until the
        // line fits or only "…" is left.
        while (shortened.length() > 1 && mPaint.measureText(shortened) > width) {
            shortened = shortened.substring(0, shortened.length() - 2) + "\u2026";
        }
        return shortened;
    }

    private void drawAligned(Canvas canvas, String line, int width, float y) {
        float x = getPaddingLeft();
        float free = width - mPaint.measureText(line);
        if (mAlignment == Paint.Align.RIGHT) {
            x += free;
        } else if (mAlignment == Paint.Align.CENTER) {
            x += free / 2;
        }
        canvas.drawText(line, x, y, mPaint);
    }

    private void drawJustified(Canvas canvas, String[] words, int width, float y) {
        float wordsWidth = 0;
        for (String word : words) {
            wordsWidth += mPaint.measureText(word);
        }
        // The free width is shared equally between the gaps: 3 words totalling 60px in 100px leave
        // 40px, so each of the 2 gaps is 20px.
        float gap = (width - wordsWidth) / (words.length - 1);
        float x = getPaddingLeft();
        for (String word : words) {
            canvas.drawText(word, x, y, mPaint);
            x += mPaint.measureText(word) + gap;
        }
    }
}
