/*
 * Walks an agent through editing a forwarded listing and then reads the result back from the
 * server. The first test filters the stock list, opens the row's detail menu, unlocks and changes
 * the remark, and deletes one of two photos. It then saves and hands the photo screen's result
 * back to the remark screen before asking the server for the raw record. The second test opens the
 * edit screen straight from an intent. For another member's listing no form appears, and saving an
 * untouched remark with all photos kept leaves the record as it was.
 */
package com.zennotia.mobile.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.PostApi2Activity;
import com.zennotia.mobile.activity.PostApi2Activity2;
import com.zennotia.mobile.activity.PubInStockItemListActivity;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.home.Journey;
import com.zennotia.mobile.ui.SideMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Edit a listing forwarded from a partner's system (轉拋物件): its detail's 編輯物件 opens PostApi2Activity
 * (item.publish.get.apiitem.raw, the remark), then PostApi2Activity2 (the partner's photos) saves with
 * item.publish.edit.item.five.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiListingEditTest {

    @Before
    public void startServer() {
        AppDriver.server();
    }

    @Test
    public void anAgentEditsAForwardedListingsRemarkAndPhotos() {
        // The returned member is used at the end to read the raw record as this agent.
        Member agent = Journey.login(Journey.AGENT, Journey.AGENT_PASS);
        MainPageActivity main = Journey.toMainPage();
        // tap returns the intent the menu row started, and launch opens that screen.
        PubInStockItemListActivity stock = AppDriver.launch(Journey.tap(PaySteps.row((SideMenu) main.getLeftMenu(), "可售庫存")));
        // Unfiltered, the stock list shows the agent's one ordinary listing.
        assertTrue(AppDriver.waitFor(() -> stock.adapter.getCount() == 1, 10000));
        assertTrue(AppDriver.texts(stock).contains("中正區公寓整層"));
        // the list's item-type menu: 轉拋物件 lists the forwarded listings only (3013, 3014)
        stock.findViewById(R.id.menu_btn).performClick();
        Journey.tap(PaySteps.row(stock.slidingMenu2, "轉拋物件"));
        // Two rows plus the forwarded listing's name show that the filter has replaced the list.
        assertTrue(AppDriver.waitFor(() -> stock.adapter.getCount() == 2 && AppDriver.texts(stock).contains("中正區介接電梯兩房"), 10000));

        // Opens the detail menu of row 0 after checking that the row shows this listing.
        AlertDialog menu = PaySteps.detailMenu(stock, 0, "中正區介接電梯兩房");
        assertEquals("編輯物件", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        // The menu item starts the edit screen, and its extras name the listing and its owner.
        Intent edit = AppDriver.nextStarted(2000);
        assertEquals(PostApi2Activity.class.getName(), edit.getComponent().getClassName());
        assertEquals("3013", edit.getStringExtra("hid"));
        assertEquals("2001", edit.getStringExtra("uid"));

        // the remark starts locked: 編輯 asks first (取消 keeps it locked, 確定 unlocks it)
        PostApi2Activity remark = AppDriver.launch(edit);
        // remarkField stays null until the raw record has loaded and the form has been built.
        assertTrue(AppDriver.waitFor(() -> remark.formView.remarkField != null, 10000));
        assertEquals("屋主誠售，歡迎預約看屋。", remark.formView.remarkField.getText().toString());
        Journey.tap(PaySteps.find(remark.formView, "編輯"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle(300);
        assertFalse(remark.formView.remarkField.isEnabled());
        Journey.tap(PaySteps.find(remark.formView, "編輯"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
        assertTrue(remark.formView.remarkField.isEnabled());
        remark.formView.remarkField.setText("近捷運善導寺站，採光好。");
        // 儲存 starts the photo screen rather than saving.
        Intent photos = Journey.tap(PaySteps.find(remark.formView, "儲存"));
        assertEquals(PostApi2Activity2.class.getName(), photos.getComponent().getClassName());

        // the partner's photos: one of the two removed, then 下一步 saves
        PostApi2Activity2 five = AppDriver.launch(photos);
        assertEquals(2, five.houseAdapter.getCount());
        // Builds the view for row 1, the second photo, under the screen's imageView.
        View second = five.houseAdapter.getView(1, null, five.imageView);
        for (android.widget.ImageView icon : Journey.views(second, android.widget.ImageView.class)) {
            // The clickable image in the row is taken to be its delete icon, and clicking it
            // removes the photo from the adapter.
            if (icon.hasOnClickListeners()) {
                icon.performClick(); // its delete icon
            }
        }
        assertEquals(1, five.houseAdapter.getCount());
        // The counter shows one photo out of at most 25.
        assertTrue(AppDriver.texts(five).contains("已選擇 1/25"));
        Journey.tap(PaySteps.find(five.getWindow().getDecorView(), "下一步"));
        // 下一步 saves, and the screen finishes once the server has answered.
        assertTrue(AppDriver.waitFor(five::isFinishing, 10000));
        assertTrue(shadowOf(five).getResultIntent().getBooleanExtra("edited", false));
        // The two screens were launched separately, so the photo screen's result is delivered by
        // hand, and the remark screen closes once it receives it.
        shadowOf(remark).receiveResult(photos, shadowOf(five).getResultCode(), shadowOf(five).getResultIntent());
        assertTrue(remark.isFinishing());

        JsonObject raw = PaySteps.api("item.publish.get.apiitem.raw", agent, "{\"hid\":\"3013\",\"uid\":\"2001\",\"objind\":\"S\"}")
                .getAsJsonObject("data");
        // The agent's text is stored in other_remark, while remark keeps the partner's own text.
        assertEquals("近捷運善導寺站，採光好。", raw.get("other_remark").getAsString());
        assertEquals("由合作仲介系統介接刊登。", raw.get("remark").getAsString());
        assertEquals(1, raw.getAsJsonArray("fiveAgent_image").size());
        // The photo left is the one whose path ends in -a, which shows it was the second photo
        // that was removed.
        assertTrue(raw.getAsJsonArray("fiveAgent_image").get(0).getAsString().endsWith("/img/five-3013-a.png"));
    }

    @Test
    public void anUnchangedRemarkIsNotSentAndAnotherMembersListingLoadsNothing() {
        Member agent = Journey.login(Journey.AGENT, Journey.AGENT_PASS);
        Journey.toMainPage();
        // a listing of another member: the server has no raw record for the agent, and no form shows
        PostApi2Activity foreign = AppDriver.launch(editIntent("3005"));
        AppDriver.settle(2000);
        assertNull(foreign.formView.remarkField);

        // saved without unlocking the remark and without removing photos: the listing stays as it was
        PostApi2Activity remark = AppDriver.launch(editIntent("3013"));
        assertTrue(AppDriver.waitFor(() -> remark.formView.remarkField != null, 10000));
        Intent photos = Journey.tap(PaySteps.find(remark.formView, "儲存"));
        PostApi2Activity2 five = AppDriver.launch(photos);
        // No remarkDirtied key means the untouched remark is not marked for sending.
        assertFalse(((java.util.Map<?, ?>) photos.getSerializableExtra("dat")).containsKey("remarkDirtied"));
        Journey.tap(PaySteps.find(five.getWindow().getDecorView(), "下一步"));
        assertTrue(AppDriver.waitFor(five::isFinishing, 10000));
        JsonObject raw = PaySteps.api("item.publish.get.apiitem.raw", agent, "{\"hid\":\"3013\",\"uid\":\"2001\",\"objind\":\"S\"}")
                .getAsJsonObject("data");
        // The remark and both photos are still on the server.
        assertEquals("屋主誠售，歡迎預約看屋。", raw.get("other_remark").getAsString());
        assertEquals(2, raw.getAsJsonArray("fiveAgent_image").size());
    }

    /** The intent a forwarded listing's detail starts for 編輯物件. */
    private static Intent editIntent(String hid) {
        // Carries the same extras the detail menu sets, as the first test checks: objind S, owner
        // 2001 and the listing id.
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PostApi2Activity.class)
                .putExtra("objind", "S").putExtra("uid", "2001").putExtra("hid", hid);
    }
}
