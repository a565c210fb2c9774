/*
 * Subclass of the melnykov floating action button that labels its icon the way IconButton does.
 * The word follows the layout's android:src or any later setImageResource call, except when the
 * button is built with only a Context. It is drawn over the button after the button's own drawing.
 */
package com.zalnotec.iceberg.views.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.zalnotec.iceberg.views.IconButton;

// The app's floating action button: the melnykov one under the app's own name
public class FloatingActionButton extends com.melnykov.fab.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        IconButton.setWord(this, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        IconButton.setWord(this, resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        IconButton.drawWord(this, canvas);
    }
}
