package com.zennotia.mobile.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.data.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favouriting a listing from its detail while signed out, and the results list following. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {

    @Before
    public void fresh() {
        Detail.fresh();
    }

    @Test
    public void favouriteSignedOutThroughTheQuickLogin() {
        Activity list = Detail.resultsList();
        SellItemDetailActivity3 detail = Detail.openFromList(list, "大安森林公園景觀三房");
        Detail.tap(detail, "追蹤");
        assertTrue(Detail.texts(Detail.dialog()).contains("別錯過你感興趣的物件"));
        Detail.tap(Detail.dialog(), "確定");
        Dialog sheet = Detail.dialog();
        View root = sheet.getWindow().getDecorView();

        // A number that is not a mobile number is refused before any code is sent.
        Detail.type(root, R.id.phone_input, "091200");
        root.findViewById(R.id.send_code_btn).performClick();
        AppDriver.settle(500);
        assertEquals("請填寫正確的手機號碼", ((TextView) root.findViewById(R.id.top_message)).getText().toString());
        assertFalse(Detail.smsCode("091200").matches("\\d+"));

        Detail.quickLogin(sheet, "0912000111");
        assertFalse(sheet.isShowing());
        assertTrue("the detail's heart", AppDriver.waitFor(() -> detail.itemDetailView.detailImage.isPressed(), 5000));

        // The results list hears of it: its row of the listing is a favourite now.
        ListView rows = Detail.first(Detail.root(list), ListView.class);
        AppDriver.settle(500);
        boolean listed = false;
        for (int p = 0; p < rows.getCount(); p++) {
            Object row = rows.getItemAtPosition(p);
            if (row instanceof Item && ((Item) row).getHid() == 3001L) {
                listed = ((Item) row).isFavorite();
            }
        }
        assertTrue("the list's row", listed);
    }
}
