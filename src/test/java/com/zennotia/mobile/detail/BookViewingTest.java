/*
 * Drives the detail of listing 3005 through two flows that each end on a recommendation screen.
 * The booking flow fills the form through Detail's text taps and checks that a missing name is
 * refused. It then follows the started intent to ResvListActivity and books one recommended card
 * there. The call flow turns on telephony in the shadow package manager and picks the first number
 * in the call dialog. It then takes started intents until ResvListPhoneCallActivity appears.
 * Detail.fresh runs before each test, so server data and the static database helper do not carry
 * over from an earlier test.
 */
package com.zennotia.mobile.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ResvListActivity;
import com.zennotia.mobile.activity.SellItemDetailActivity3;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Booking a viewing of 七期豪景四房車位 (a listing that takes bookings) and the listings recommended after. */
@RunWith(RobolectricTestRunner.class)
public class BookViewingTest {

    @Before
    public void fresh() {
        Detail.fresh();
    }

    @Test
    public void bookThenBookARecommendedListing() {
        SellItemDetailActivity3 detail = Detail.open("3005");
        Detail.tap(detail, "預約看屋");
        Detail.tap(detail, "送出預約");
        // Detail.dialog returns null once the latest dialog is dismissed, so the form is fetched
        // right after the tap that shows it.
        Dialog form = Detail.dialog();
        // The fields are found by id on the decor view, while the taps go through the dialog
        // itself.
        View root = form.getWindow().getDecorView();
        assertTrue(Detail.texts(form).contains("七期豪景四房車位"));

        // A guest without a name is told so; with name, salutation and mobile the booking is sent.
        Detail.tap(form, "立即預約看屋");
        // No name is typed yet, so the latest toast must be the name prompt.
        assertEquals("請輸入姓名", Detail.toast());
        Detail.type(root, R.id.advance_form_name, "張先生");
        // The male radio sets the salutation. Name, salutation and mobile are the three fields
        // filled before the booking is accepted.
        root.findViewById(R.id.advance_form_male).performClick();
        Detail.type(root, R.id.advance_form_tel, "0933111222");
        Detail.tap(form, "立即預約看屋");
        // The form closing within 5000 ms is the sign that the booking was accepted.
        assertTrue(AppDriver.waitFor(() -> !form.isShowing(), 5000));
        assertTrue(Detail.toast(), Detail.toast().contains("與您聯繫"));
        Button reserve = detail.findViewById(R.id.btn_reserve_submit);
        assertEquals("已成功預約", reserve.getText().toString());
        assertFalse(reserve.isEnabled());

        // The server recommends listings near it: the list opens with the same contact details.
        Intent next = AppDriver.nextStarted(3000);
        // Robolectric only records started activities, so the test checks the target class and
        // launches the intent itself.
        assertEquals(ResvListActivity.class.getName(), next.getComponent().getClassName());
        Activity list = AppDriver.launch(next);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("西區美村透天"), 5000));
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).containsAll(List.of("推薦鄰近好屋", "共 2 筆推薦")));
        // The booked listing must not be among its own recommendations.
        assertFalse(AppDriver.texts(list).contains("七期豪景四房車位"));
        // A card's button may carry either label; 立即預約 is preferred when it is shown.
        String action = AppDriver.texts(list).contains("立即預約") ? "立即預約" : "回電解說";
        Detail.tap(list, action);
        // Detail.dialog is read again on each check, because the confirmation only appears once
        // the server answers.
        assertTrue(AppDriver.waitFor(() -> Detail.dialog() != null
                && Detail.texts(Detail.dialog()).contains("你預約的物件已發送成功"), 5000));
        Detail.dialog().dismiss();
        assertTrue(AppDriver.texts(list).contains("已成功預約"));
    }

    @Test
    public void recommendationsAfterACall() {
        // Telephony is declared before the detail opens, so the app sees a device that can place
        // calls.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SellItemDetailActivity3 detail = Detail.open("3005");
        Detail.tap(detail, "撥打電話");
        // The cast assumes the numbers are shown as an AlertDialog list; item 0 is the first
        // number.
        shadowOf((AlertDialog) Detail.dialog()).clickOnItem(0);
        Intent next;
        // The dialer intent is implicit and has no component, so the loop skips it and any other
        // intent until the recommendation screen. A null within 3000 ms fails the test.
        do {
            next = AppDriver.nextStarted(3000);
            assertNotNull("no recommendations", next);
        } while (next.getComponent() == null || !next.getComponent().getClassName().endsWith("ResvListPhoneCallActivity"));
        Activity list = AppDriver.launch(next);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("西區美村透天"), 5000));
        // The card's lister has one number: it is dialled at once.
        Detail.tap(list, "撥打電話");
        // The dial is started by the list activity, so its own shadow is read, not the detail's.
        Intent dial = Detail.started(list);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        AppDriver.settle(1000);
        // After dialling, the card's button is expected to offer a second call.
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).contains("再打一次"));
    }
}
