/*
 * Robolectric tests that drive the chat screen and the chat line history screen on a tall screen,
 * mixing direct server calls with UI actions. Each test first builds server state through
 * p.openChatLine and p.call, acting as marco or anna, then enters as anna through openFromProfile.
 * It then taps through the screens and waits with AppDriver.waitFor until the UI or the server
 * shows the change. The PeopleTest instance p supplies the accounts and the helpers used
 * everywhere here, and setUp and tearDown run its setup and teardown in mirrored order around app
 * start and stop.
 */
package com.zalnotec.iceberg;

import static com.zalnotec.iceberg.PeopleTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnotec.iceberg.activities.ChatLineActivity;
import com.zalnotec.iceberg.activities.ChatLineHistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer.Account;

// Chatting in a chat line, opened from my profile, and its history with that person
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class ChatTest {

    /**
     * One PeopleTest per test instance; JUnit does not run its setup and teardown, so setUp and
     * tearDown call them by hand.
     */
    final PeopleTest p = new PeopleTest();
    Account anna, marco;

    @Before
    public void setUp() throws Exception {
        p.app.start();
        p.setUp();
        // Read only after p.setUp has run, so these hold whatever accounts that setup left in p.
        anna = p.anna;
        marco = p.marco;
    }

    @After
    public void tearDown() {
        p.tearDown();
        p.app.stop();
    }

    @Test
    public void messagesLoadSendArriveAndTheChatLineEnds() throws Exception {
        // The returned chat line id addresses every later message, messages and end call in this
        // test.
        int line = p.openChatLine(marco, anna);
        say(marco, line, "Ciao Anna");
        final ChatLineActivity chat = openFromProfile();
        AppDriver.waitFor("messages", () -> AppDriver.screenText(chat).contains("Ciao Anna"));
        // (?s) lets .* cross line breaks in the screen text, so this passes when "6 days" or "7
        // days" appears anywhere before "remaining".
        assertTrue(AppDriver.screenText(chat).matches("(?s).*[67] days.* remaining.*"));

        final TextView input = (TextView) chat.findViewById(R.id.et_chatline_mess);
        input.setText("Hi Marco");
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT); // another key of the keyboard (no key event) sends nothing
        assertEquals("Hi Marco", input.getText().toString());
        // The wait below needs both the cleared field and the message on screen, so a send that
        // only cleared the input would not pass.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.waitFor("sent", () -> input.length() == 0 && AppDriver.screenText(chat).contains("Hi Marco"));
        // Checks the server copy, fetched as marco, not just the local list.
        assertTrue(messages(line).contains("\"message\":\"Hi Marco\""));

        say(marco, line, "See you at 8");
        // No UI action happens here, so the message can only appear through the screen's own
        // refresh.
        AppDriver.waitFor("polled", () -> AppDriver.screenText(chat).contains("See you at 8"));

        tap(chat.findViewById(R.id.btn_chatline_end));
        press(dialog(chat), R.id.btn_dialog_positive);
        // The end button's text switching to the ended string is the sign that ending finished;
        // only then is the hidden input checked.
        AppDriver.waitFor("ended", () -> str(R.string.chatline_endchatline_ended).equals(text(chat.findViewById(R.id.btn_chatline_end))));
        assertFalse(chat.findViewById(R.id.et_chatline_mess).isShown());
        // endedBy must carry anna's id, since the end came from her screen.
        assertTrue(messages(line).contains("\"endedBy\":" + anna.id));

        // back in my profile the chat line moved from active to previous
        chat.onBackPressed();
        p.back();
        // The profile view is fetched anew after going back, then the active list must be empty
        // and the pending list must hold exactly one line.
        final View profile = p.main.getSupportFragmentManager().findFragmentById(R.id.fl_main_tab_list_view_fragment).getView();
        AppDriver.waitFor("previous", () -> items(profile, R.id.hv_active_chats) == 0 && items(profile, R.id.hv_pending_chats) == 1);
    }

    @Test
    public void historyListsEndedChatLinesDeletesAndReopensOne() throws Exception {
        // Builds one chat line ended by each side, then a third open one so openFromProfile finds
        // exactly one active line.
        int first = p.openChatLine(marco, anna);
        say(marco, first, "first talk");
        p.call(anna, "POST", "/api/chatlines/" + first + "/end/");
        int second = p.openChatLine(anna, marco);
        say(anna, second, "second talk");
        p.call(marco, "POST", "/api/chatlines/" + second + "/end/");
        p.openChatLine(marco, anna);
        final ChatLineActivity chat = openFromProfile();
        shadowOf(chat).clickMenuItem(27); // History
        ChatLineHistoryActivity history = p.open(ChatLineHistoryActivity.class);
        final ListView list = (ListView) history.findViewById(R.id.lv_chatline_history);
        // Both the adapter count and the laid-out children are awaited, because getChildAt below
        // needs rows that already exist.
        AppDriver.waitFor("the ended ones", () -> list.getCount() == 2 && list.getChildCount() == 2);

        // After the select control, an item click marks the row rather than opening it, which the
        // title reports as "1 selected".
        tap(history.findViewById(R.id.ll_history_select));
        list.performItemClick(list.getChildAt(0), 0, 0); // the newer one
        assertEquals("1 selected", text(history.findViewById(R.id.tv_title)));
        tap(history.findViewById(R.id.iv_delete));
        AppDriver.waitFor("deleted", () -> list.getCount() == 1 && list.getChildCount() == 1);
        // The server list for anna and marco must keep the first id and lack the deleted second
        // one.
        String left = p.call(anna, "GET", "/api/chatlines/" + anna.id + "/" + marco.id + "/");
        assertTrue(left.contains("\"id\":" + first) && !left.contains("\"id\":" + second));

        // tapping the other one shows it in the chat screen
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Returning to the chat screen should now show the ended first line, with the end button
        // in its ended state.
        p.back();
        AppDriver.waitFor("the first chat line", () -> AppDriver.screenText(chat).contains("first talk"));
        assertEquals(str(R.string.chatline_endchatline_ended), text(chat.findViewById(R.id.btn_chatline_end)));
    }

    @Test
    public void deletingTheShownChatLineInHistoryRefreshesTheChatScreenOnBack() throws Exception {
        int first = p.openChatLine(marco, anna);
        say(marco, first, "first talk");
        p.call(anna, "POST", "/api/chatlines/" + first + "/end/");
        p.openChatLine(marco, anna);
        final ChatLineActivity chat = openFromProfile();
        // the ended one, opened from the history
        shadowOf(chat).clickMenuItem(27);
        ChatLineHistoryActivity history = p.open(ChatLineHistoryActivity.class);
        final ListView list = (ListView) history.findViewById(R.id.lv_chatline_history);
        AppDriver.waitFor("the ended one", () -> list.getCount() == 1 && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        p.back();
        AppDriver.waitFor("the first chat line", () -> AppDriver.screenText(chat).contains("first talk"));

        // deleted in the history, then back: the chat screen shows the open one again
        deleteTheOnlyOneInHistory(chat);
        // With the shown line deleted, the screen falls back to the open chat line: the old
        // message is gone and the button shows the not-ended string.
        AppDriver.waitFor("the open chat line", () -> !AppDriver.screenText(chat).contains("first talk")
                && str(R.string.chatline_endchatine).equals(text(chat.findViewById(R.id.btn_chatline_end))));
    }

    @Test
    public void deletingTheOnlyChatLineInHistoryClosesTheChatScreenOnBack() throws Exception {
        int line = p.openChatLine(marco, anna);
        final ChatLineActivity chat = openFromProfile();
        // Ended after the chat screen opened, so the history lists only this line and no open line
        // remains.
        p.call(marco, "POST", "/api/chatlines/" + line + "/end/");
        deleteTheOnlyOneInHistory(chat);
        // With nothing left to show, the chat screen must finish itself.
        AppDriver.waitFor("the chat screen closed", chat::isFinishing);
    }

    /** Deletes the one chat line the history lists, then goes back to the chat screen. */
    void deleteTheOnlyOneInHistory(ChatLineActivity chat) throws Exception {
        shadowOf(chat).clickMenuItem(27);
        ChatLineHistoryActivity history = p.open(ChatLineHistoryActivity.class);
        final ListView list = (ListView) history.findViewById(R.id.lv_chatline_history);
        AppDriver.waitFor("the ended one", () -> list.getCount() == 1 && list.getChildCount() == 1);
        tap(history.findViewById(R.id.ll_history_select));
        list.performItemClick(list.getChildAt(0), 0, 0);
        tap(history.findViewById(R.id.iv_delete));
        // Only the adapter count is awaited, since no row is touched after the deletion.
        AppDriver.waitFor("deleted", () -> list.getCount() == 0);
        // Back in the history, then p.back, so the callers' waits act on the chat screen again.
        history.onBackPressed();
        p.back();
    }

    ChatLineActivity openFromProfile() throws Exception {
        p.startAsAnna();
        final View profile = p.drawer(6).getView();
        // Exactly one active chat line is required, which is why every test opens a fresh one
        // before calling this.
        AppDriver.waitFor("the active chat line", () -> items(profile, R.id.hv_active_chats) == 1);
        tap(item(profile, R.id.hv_active_chats, 0));
        return p.open(ChatLineActivity.class);
    }

    void say(Account who, int line, String message) {
        // A send must answer "error":false, so a failed post fails at once rather than at a later
        // wait.
        assertTrue(p.call(who, "POST", "/api/chatlines/" + line + "/message/", "message", message).contains("\"error\":false"));
    }

    String messages(int line) {
        // Fetched as marco; tests search this raw JSON for message text and the endedBy field.
        return p.call(marco, "POST", "/api/chatlines/" + line + "/messages/");
    }
}
