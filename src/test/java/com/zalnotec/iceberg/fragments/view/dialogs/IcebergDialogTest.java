/*
 * Shows an IcebergDialog on a PrivacyAndPolicyActivity and reads its views back through shown and
 * text. The first test builds a dialog with a title, a message and two buttons, then checks that a
 * click runs only the matching listener and dismisses the dialog. The second test checks that
 * Utils.exceptionParser shows an error dialog for a known message and shows nothing for an unknown
 * one when asked not to.
 */
package com.zalnotec.iceberg.fragments.view.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.zalnotec.iceberg.AppDriver;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.PrivacyAndPolicyActivity;
import com.zalnotec.iceberg.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's dialog: what it shows, the click it reports, and the error dialog built on it
@RunWith(RobolectricTestRunner.class)
public class IcebergDialogTest {

    /**
     * This initialiser runs for each test instance, so every test gets a new activity.
     */
    private final FragmentActivity activity = AppDriver.launch(PrivacyAndPolicyActivity.class, null);

    /**
     * Idles first so that the transaction from show() is committed. Returns null when no fragment
     * has the tag or its dialog is not showing, which is how dismissal is detected.
     */
    private Dialog shown() {
        AppDriver.idle();
        IcebergDialog dialog = (IcebergDialog) activity.getSupportFragmentManager().findFragmentByTag("IcebergDialog");
        return dialog == null || !dialog.getDialog().isShowing() ? null : dialog.getDialog();
    }

    /**
     * Returns null for a view that is not VISIBLE. Buttons give their label, while the title and
     * message are read from their content description, so the checks below rely on the dialog
     * setting that to the shown text.
     */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        if (view.getVisibility() != View.VISIBLE) return null;
        return view instanceof Button ? ((Button) view).getText().toString() : view.getContentDescription().toString();
    }

    @Test
    public void showsTitleMessageButtonsAndReportsTheClick() {
        // Index 0 records the positive button and index 1 the negative one; an array is used so
        // the anonymous listeners can write to it.
        final boolean[] clicked = new boolean[2];
        // built the way SignInFragment builds its dialogs
        IcebergDialog built = new IcebergDialog();
        built.setVerticalButtonsOrientation(false);
        built.setTitle(R.string.dialog_title_notice);
        built.setMessage("Check your inbox.");
        // The positive button is given the cancel label and the negative button the send label;
        // the checks below go by button id, not by meaning.
        built.setPositiveButton(R.string.dialog_button_cancel, new IcebergDialog.OnActionClickListener() {
            @Override
            public void onActionClick() {
                clicked[0] = true;
            }
        });
        built.setNegativeButton(R.string.dialog_button_send, new IcebergDialog.OnActionClickListener() {
            @Override
            public void onActionClick() {
                clicked[1] = true;
            }
        });
        built.show(activity.getSupportFragmentManager());

        Dialog dialog = shown();
        assertEquals(activity.getString(R.string.dialog_title_notice), text(dialog, R.id.tv_dialog_title));
        assertEquals("Check your inbox.", text(dialog, R.id.tv_dialog_message));
        assertEquals(activity.getString(R.string.dialog_button_cancel), text(dialog, R.id.btn_dialog_positive));
        assertEquals(activity.getString(R.string.dialog_button_send), text(dialog, R.id.btn_dialog_negative));
        // No neutral button was set, so its view is not visible.
        assertNull(text(dialog, R.id.btn_dialog_neutral));

        dialog.findViewById(R.id.btn_dialog_negative).performClick();
        assertTrue(clicked[1]);
        assertFalse(clicked[0]);
        // The click also dismissed the dialog.
        assertNull(shown());
    }

    @Test
    public void exceptionParserShowsTheErrorOrLeavesTheUnknownOneToTheCaller() {
        // EditProfileActivity: an unknown error is not shown, the screen shows its own message
        assertFalse(Utils.exceptionParser(activity, "", "Internal Server Error", false));
        // The false result above goes with nothing being shown.
        assertNull(shown());

        // The two-argument form shows the message under the error title with an OK button in the
        // positive slot.
        Utils.exceptionParser(activity, "Invalid email or password.");
        Dialog dialog = shown();
        assertEquals(activity.getString(R.string.dialog_title_error), text(dialog, R.id.tv_dialog_title));
        assertEquals("Invalid email or password.", text(dialog, R.id.tv_dialog_message));
        assertEquals(activity.getString(R.string.dialog_button_ok), text(dialog, R.id.btn_dialog_positive));
    }
}
