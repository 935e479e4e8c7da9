/*
 * Runs one listing detail (hid 3001) through every contact action in a single test, so each step
 * starts from the state the one before it left. The call step picks the second of two numbers and
 * checks both the dial URI and the recommendation intent. The LINE step checks the view URI that
 * is started. The question form is refused without a name, then sent. The chat step goes through
 * 追蹤 and the quick login first, so 互動訊息 opens the room signed in.
 */
package com.zennotia.mobile.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ChatActivity2;
import com.zennotia.mobile.activity.ResvListPhoneCallActivity;
import com.zennotia.mobile.activity.SellItemDetailActivity3;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Call, LINE, a question and the chat with the lister of 大安森林公園景觀三房 (agent 陳大華). */
@RunWith(RobolectricTestRunner.class)
public class ContactListerTest {

    @Before
    public void fresh() {
        Detail.fresh();
    }

    @Test
    public void callLineAskAndChat() {
        SellItemDetailActivity3 detail = Detail.open("3001");

        // Call: the contact's two numbers, the dialer with the one picked, then the recommendations.
        Detail.tap(detail, "撥打電話");
        // The cast assumes the call choices come as an AlertDialog list.
        AlertDialog numbers = (AlertDialog) Detail.dialog();
        assertTrue(Detail.texts(numbers).containsAll(List.of("0922000222", "02-27001234")));
        // Position 1 is the landline 02-27001234. The dial URI drops the hyphen, giving
        // tel:0227001234.
        shadowOf(numbers).clickOnItem(1);
        Intent dial = Detail.started(detail);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0227001234", dial.getDataString());
        // The recommendation screen starts after the dialer. Its hid is read with getLongExtra,
        // which returns the default 0 if the extra is not a long.
        Intent recommended = AppDriver.nextStarted(3000);
        assertEquals(ResvListPhoneCallActivity.class.getName(), recommended.getComponent().getClassName());
        assertEquals(3001L, recommended.getLongExtra("hid", 0));

        // LINE: the contact's LINE page.
        Detail.tap(detail, "加入LINE");
        Intent line = Detail.started(detail);
        assertTrue(line.getDataString(), line.getDataString().startsWith("https://line.me/"));

        // A question: an empty name is refused, then the question goes to the lister.
        Detail.tap(detail, "請問可以議價嗎？");
        Dialog ask = Detail.dialog();
        View form = ask.getWindow().getDecorView();
        // The name is cleared explicitly, so the refusal does not depend on what the form opens
        // with.
        Detail.type(form, R.id.name_input, "");
        Detail.type(form, R.id.tel_input, "0933111222");
        Detail.tap(ask, "送出");
        // A refusal shows only as the dialog staying open; no toast is checked.
        assertTrue("refused without a name", ask.isShowing());
        Detail.type(form, R.id.name_input, "林小姐");
        form.findViewById(R.id.female_radio).performClick();
        Detail.tap(ask, "送出");
        assertTrue(AppDriver.waitFor(() -> !ask.isShowing(), 5000));
        Dialog sent = Detail.dialog();
        // The confirmation must be a new dialog, not the form still showing; its text is printed,
        // not asserted.
        assertTrue("the confirmation", sent != null && sent != ask);
        System.out.println("question confirmation: " + Detail.texts(sent));
        sent.dismiss();

        // Chat: signed out it asks for the login; signed in (quick login) it opens the room.
        Detail.tap(detail, "追蹤");
        // While signed out, 追蹤 shows a prompt whose 確定 opens the quick-login sheet.
        // Detail.quickLogin completes it with the code from the server's SMS outbox.
        Detail.tap(Detail.dialog(), "確定");
        Detail.quickLogin(Detail.dialog(), "0912000111");
        Detail.tap(detail, "互動訊息");
        Intent chat = AppDriver.nextStarted(5000);
        assertEquals(ChatActivity2.class.getName(), chat.getComponent().getClassName());
        // Here hid is a string extra, unlike the long hid of the recommendation intent.
        assertEquals("3001", chat.getStringExtra("hid"));
        assertEquals("zn_2001_m", chat.getStringExtra("toId"));
        assertNotNull(chat.getStringExtra("chatroomId"));
        // The default of true makes this fail unless isBot is present and false.
        assertFalse(chat.getBooleanExtra("isBot", true));
    }
}
