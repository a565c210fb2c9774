package com.zalnotec.iceberg.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.zalnotec.iceberg.R;

// A button shown by its icon, with the icon's word written under it: the app's icons are plain
// placeholder shapes, so the word tells what the button does
public class IconButton extends ImageView {

    /**
     * XML namespace used to read android:src from a layout's attributes.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    // drawing runs on the main thread only: one paint and one label rectangle serve every button
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF LABEL = new RectF();

    static {
        PAINT.setTextAlign(Paint.Align.CENTER);
    }

    public IconButton(Context context) {
        super(context);
    }

    /**
     * Only the layout constructor reads the word from attributes. A button built in code gets its
     * word from setImageResource.
     */
    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWord(this, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setWord(this, resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWord(this, canvas);
    }

    /** Gives the view the word of the icon its layout sets. */
    public static void setWord(ImageView view, AttributeSet attrs) {
        // getAttributeResourceValue returns the default 0 when src is absent or not a resource,
        // and 0 maps to no word.
        setWord(view, attrs.getAttributeResourceValue(ANDROID, "src", 0));
    }

    /** Gives the view the word of its icon (its content description), or none. */
    public static void setWord(ImageView view, int icon) {
        int word = wordOf(icon);
        // The word is stored as the content description, and drawWord reads it back from there.
        // null means nothing is drawn.
        view.setContentDescription(word == 0 ? null : view.getResources().getString(word));
    }

    /**
     * Icons not listed return 0, meaning no word. Two upload icons share R.string.upload.
     */
    private static int wordOf(int icon) {
        switch (icon) {
            case R.drawable.ic_arrow_left_white_36dp: return R.string.icon_back;
            case R.drawable.ic_clear_white_48dp: return R.string.icon_close;
            case R.drawable.ic_send_white_48dp: return R.string.icon_send;
            case R.drawable.ic_share_variant: return R.string.icon_share;
            case R.drawable.ic_dots_vertical: return R.string.icon_more;
            case R.drawable.ic_apps_white_36dp: return R.string.icon_key_moments;
            case R.drawable.ic_upload: return R.string.upload;
            case R.drawable.ic_settings_white_48dp: return R.string.icon_settings;
            case R.drawable.ic_menu:
            case R.drawable.ic_profile:
            case R.drawable.ic_notif_white: return R.string.icon_menu; // the drawer, from the section it shows
            case R.drawable.add_event_photo_green: return R.string.icon_add_photo;
            case R.drawable.remove_event_photo: return R.string.icon_remove_photo;
            case R.drawable.join: return R.string.icon_join;
            case R.drawable.unjoin_green: return R.string.icon_leave;
            case R.drawable.unjoin_purple: return R.string.icon_cancel_request;
            case R.drawable.ic_upload_photo: return R.string.upload;
            default: return 0;
        }
    }

    /** Writes the view's word, white on a dark label, along its bottom edge. */
    public static void drawWord(ImageView view, Canvas canvas) {
        CharSequence word = view.getContentDescription();
        if (word == null) {
            return;
        }
        // The size is set on every draw because the shared PAINT serves views that may have
        // different display metrics.
        PAINT.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, view.getResources().getDisplayMetrics()));
        // The scroll offsets are added because onDraw's canvas is in scrolled coordinates. This
        // keeps the label fixed to the view.
        float x = view.getWidth() / 2f + view.getScrollX();
        // Lifts the label by a quarter of the bottom padding; with the toolbar's 16dp padding that
        // is 4dp.
        float bottom = view.getHeight() + view.getScrollY() - view.getPaddingBottom() / 4f;
        // Adds a margin of a third of the text size on each side. Example: a 60px word at 24px
        // size gives halfWidth = 30 + 8 = 38.
        float halfWidth = PAINT.measureText(word.toString()) / 2 + PAINT.getTextSize() / 3;
        // The label is 1.3 times the text size high. A corner radius of half that height gives it
        // round ends.
        LABEL.set(x - halfWidth, bottom - PAINT.getTextSize() * 1.3f, x + halfWidth, bottom);
        // Black at alpha 0xB3 (179 of 255, about 70%).
        PAINT.setColor(0xB3000000);
        canvas.drawRoundRect(LABEL, LABEL.height() / 2, LABEL.height() / 2, PAINT);
        PAINT.setColor(Color.WHITE);
        canvas.drawText(word.toString(), x, bottom - PAINT.getTextSize() * 0.35f, PAINT);
    }
}
