/*
 * Each test signs in as the agent, opens a pay, renew, reopen or plan screen from a side menu
 * through PaySteps, and checks the address its web view last loaded. It then posts that page's
 * form to the server with postPage, takes the address the server answers with, and hands addresses
 * to the activity through pageReached to see how it finishes, what result it sets and which screen
 * it starts. Server data changes within a test and later steps rely on it: taking 3001 off sale
 * empties the closed list later, and each publish counts against the member's plan.
 */
package com.zennotia.mobile.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zennotia.mobile.member.MemberSteps.pageReached;
import static com.zennotia.mobile.member.MemberSteps.postPage;
import static com.zennotia.mobile.posting.PostListingTest.find;
import static com.zennotia.mobile.posting.PostListingTest.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ActiveItemListActivity;
import com.zennotia.mobile.activity.EndItemListActivity;
import com.zennotia.mobile.activity.ExplorerActivity;
import com.zennotia.mobile.activity.ItemExtendActivity;
import com.zennotia.mobile.activity.ItemOpenActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.PubInStockItemListActivity;
import com.zennotia.mobile.activity.Post2Activity2;
import com.zennotia.mobile.activity.Post2Activity6;
import com.zennotia.mobile.activity.PtAdCentSellActivity;
import com.zennotia.mobile.activity.QuotActivity;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.home.Journey;
import com.zennotia.mobile.ui.PropertyFormView;
import com.zennotia.mobile.ui.SideMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pay, publish, renew and reopen listings on the web pages (Post2Activity6, ItemExtendActivity,
 * ItemOpenActivity, the plan pages, QuotActivity): the page each opens signed in, and how each closes on what the
 * page reached. Robolectric's WebView loads nothing, so the test plays the page: it posts the page's form to the
 * server as the page would and reports the pages the web view reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class PayWebTest {

    /**
     * Server root that every expected page address starts with; set before each test.
     */
    private String base;

    @Before
    public void startServer() {
        // Runs before every test, so base always matches the server that the app and postPage talk
        // to.
        base = AppDriver.server().baseUrl();
    }

    @Test
    public void anAgentRenewsPublishesAndReopensListingsOnTheirPages() {
        // The returned member's encoded password is what the forms post as memberPass.
        Member agent = Journey.login(Journey.AGENT, Journey.AGENT_PASS);
        MainPageActivity main = Journey.toMainPage();
        SideMenu left = (SideMenu) main.getLeftMenu();

        // 曝光上架: the listing whose term ends within days shows 延長, which opens its renewal page
        ActiveItemListActivity onSale = AppDriver.launch(Journey.tap(PaySteps.row(left, "曝光上架")));
        // The rows exist only after the list has loaded; two is the agent's listings on sale in
        // the server data.
        assertTrue(AppDriver.waitFor(() -> onSale.adapter.getCount() == 2, 10000));
        // Only the listing whose term ends soon shows a visible 延長; the other row's button is
        // GONE.
        Button extend = PaySteps.extendButton(onSale, "信義區捷運兩房");
        assertEquals(View.VISIBLE, extend.getVisibility());
        assertEquals(View.GONE, PaySteps.extendButton(onSale, "大安森林公園景觀三房").getVisibility());
        // The renewal intent is kept because the renew result is later delivered back to the list
        // with this same request intent.
        Intent renewal = Journey.tap(extend);
        ItemExtendActivity renew = AppDriver.launch(renewal);
        String page = shadowOf(renew.webView).getLastLoadedUrl();
        // The page must open signed in and aimed at one listing: ehid 3002, kind=extend and
        // memberId 2001 all in the query.
        assertTrue(page, page.startsWith(base + "/web/pay/deduct_confirm?") && page.contains("ehid=3002") && page.contains("kind=extend")
                && page.contains("memberId=2001"));
        assertTrue(AppDriver.texts(renew).contains("續刊物件"));
        // postPage answers with the address the server sends the page on to, or an "error: …"
        // text, as the refusals below show.
        String success = postPage("pay/deduct_confirm", "memberId", "2001", "memberPass", agent.getEncPass(), "ehid", "3002", "kind", "extend");
        assertEquals(base + "/web/pay/deduct_confirm/success?ehid=3002", success);
        // The success page alone leaves the activity open; only the finish page closes it.
        pageReached(renew, success);
        assertFalse(renew.isFinishing());
        pageReached(renew, base + "/web/pay/deduct_confirm/finish");
        assertTrue(renew.isFinishing());
        // A finished renewal carries succ=true in its result.
        assertTrue(shadowOf(renew).getResultIntent().getBooleanExtra("succ", false));
        // Robolectric does not return results by itself, so the test hands the renewal's result to
        // the list, which must then show 3002 without 延長.
        shadowOf(onSale).receiveResult(renewal, shadowOf(renew).getResultCode(), shadowOf(renew).getResultIntent());
        assertTrue(AppDriver.waitFor(() -> onSale.adapter.getCount() == 2
                && PaySteps.extendButton(onSale, "信義區捷運兩房").getVisibility() == View.GONE, 10000));

        // a listing taken off is opened again from its detail's menu (關閉中物件 → detail → 開啟物件), then the on-sale list opens
        PaySteps.api("item.publish.takeoff", agent, "{\"hid\":\"3001\"}");
        EndItemListActivity closed = AppDriver.launch(Journey.tap(PaySteps.row(left, "關閉中物件")));
        assertTrue(AppDriver.waitFor(() -> closed.adapter.getCount() == 1, 10000));
        AlertDialog menu = PaySteps.detailMenu(closed, 0, "大安森林公園景觀三房");
        // The detail menu's third entry, index 2, must be 開啟物件.
        assertEquals("開啟物件", menu.getListView().getAdapter().getItem(2));
        shadowOf(menu).clickOnItem(2);
        ItemOpenActivity open = AppDriver.launch(AppDriver.nextStarted(2000));
        assertTrue(AppDriver.texts(open).contains("開啟已關閉物件"));
        page = shadowOf(open.webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(base + "/web/item/status?") && page.contains("ehid=3001"));
        // Posting the status form for 3001 moves it to the open page: the server answers
        // /status/open?ehid=3001.
        String opened = postPage("item/status", "memberId", "2001", "memberPass", agent.getEncPass(), "ehid", "3001");
        assertEquals(base + "/web/item/status/open?ehid=3001", opened);
        pageReached(open, opened);
        pageReached(open, base + "/web/item/status/finish");
        assertTrue(open.isFinishing());
        // After the finish page the reopen screen closes with RESULT_OK and starts the on-sale
        // list.
        assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());
        Intent forSale = AppDriver.nextStarted(2000);
        assertEquals(ActiveItemListActivity.class.getName(), forSale.getComponent().getClassName());
        // onSortChanged makes the closed list load again; waiting for zero rows shows 3001 left
        // it.
        closed.onSortChanged();
        assertTrue(AppDriver.waitFor(() -> closed.adapter.getCount() == 0, 10000));

        // 報價單 and 購買售屋方案: their pages, signed in
        QuotActivity quot = AppDriver.launch(Journey.tap(left.menuItems.get("quot")));
        assertTrue(shadowOf(quot.webView).getLastLoadedUrl().startsWith(base + "/web/quotation?memberId=2001"));
        // The plan row is on the right menu, not the left one.
        PtAdCentSellActivity plan = AppDriver.launch(Journey.tap(PaySteps.row((SideMenu) main.getRightMenu(), "購買售屋方案")));
        assertTrue(shadowOf(plan.webView).getLastLoadedUrl().startsWith(base + "/web/buy_sell_plan?memberId=2001"));
        assertTrue(AppDriver.texts(plan).contains("購買售屋方案"));
    }

    /**
     * A rent listing filled in through the wizard (住宅/套房, 台北市大安區和平東路二段45號, 9.5 坪, 16800 元/月,
     * three photos), 上架 tapped twice on the contact step: saved once, in stock, and the publish page opens on it;
     * paid, the rent on-sale list opens on it.
     */
    @Test
    public void aListingPutOnSaleAtTheWizardsEndOpensItsPublishPage() {
        // Grants the media permissions up front, so the photo step goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityAdapter.MEDIA_PERMISSIONS);
        PropertyFormView f = PostListingTest.rentForm("套房").formView;
        f.hnameEdit.setText("和平東路套房");
        // Each settle lets the previous choice load the next spinner's or dialog's options before
        // picking from them.
        f.categorySpinner2.setSelection(1);
        f.citySpinner.setSelection(1);
        AppDriver.settle(500);
        f.areaSpinner.setSelection(2);
        AppDriver.settle(1500);
        // 大安區's roads to pick from: 和平東路二段
        ListView roads = Journey.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // The road is picked from the dialog that the district choice opened, its row at position
        // 1.
        roads.performItemClick(roads.getChildAt(1), 1, 1);
        // 45號, floor 3 of 5, 1 房 1 衛, 9.5 坪, 16800 元/月
        f.addrNumEdit.setText("45");
        f.ageInput.setText("3");
        f.depthText.setText("5");
        f.typeSpinner.setSelection(1);
        f.bathroomSpinner.setSelection(1);
        f.totalAreaUnitField.setText("9.5");
        f.districtNameField.setText("16800");
        // The form's next button is a group whose first child takes the tap.
        Post2Activity2 photos = AppDriver.launch(press(((ViewGroup) f.getNextBtn()).getChildAt(0)));
        Intent pick = press(find(photos.getWindow().getDecorView(), "選擇照片"));
        // The picker's result is delivered by hand with three small PNGs made by photo.
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(ExplorerActivity.EXTRA_RESULT_URIS,
                new ArrayList<>(List.of(PostListingTest.photo("room.png"), PostListingTest.photo("bath.png"), PostListingTest.photo("door.png")))));
        // The photo step must finish uploading before 下一步 moves on.
        assertTrue(AppDriver.waitFor(() -> !photos.uploadMgr.isUploading(), 10000));
        Activity video = AppDriver.launch(press(find(photos.getWindow().getDecorView(), "下一步")));
        Activity contact = AppDriver.launch(press(video.findViewById(R.id.btn_next)));
        View online = find(contact.getWindow().getDecorView(), "上架");
        AppDriver.settle(900);
        // Two taps in a row: the server must still hold one listing by this name, checked below as
        // total 1.
        online.performClick();
        online.performClick();
        Intent publishing = AppDriver.nextStarted(5000);
        assertNotNull("上架 opened no page", publishing);

        // Asking the server's in-stock rent list by keyword finds the saved listing and its ehid.
        JsonObject stock = PostListingTest.agentApi("item.publish.list", "{\"listType\":\"itemInStock\",\"objind\":\"R\",\"keyword\":\"和平東路套房\"}")
                .getAsJsonObject();
        assertEquals(1, stock.get("total").getAsInt());
        JsonObject saved = stock.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("台北市大安區和平東路二段45號", saved.get("address").getAsString());
        // The server formats the rent 16800 with a thousands separator: 16,800元/月.
        assertEquals("16,800元/月", saved.get("rental").getAsString());
        String ehid = saved.get("ehid").getAsString();

        Post2Activity6 publish = AppDriver.launch(publishing);
        assertTrue(AppDriver.texts(publish).contains("刊登出租訊息"));
        String page = shadowOf(publish.webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(base + "/web/pay/deduct_confirm?") && page.contains("ehid=" + ehid) && page.contains("memberId=2001"));
        // memberPass is taken from the publish screen's signed-in member.
        String success = postPage("pay/deduct_confirm", "memberId", "2001", "memberPass", publish.getCurrentMember().getEncPass(), "ehid", ehid);
        pageReached(publish, success);
        pageReached(publish, base + "/web/pay/deduct_confirm/finish");
        assertTrue(publish.isFinishing());
        Intent forRent = AppDriver.nextStarted(2000);
        assertEquals(ActiveItemListActivity.class.getName(), forRent.getComponent().getClassName());
        // The rent list is started with opendetail_ehid so it opens the new listing.
        assertEquals(ehid, forRent.getStringExtra("opendetail_ehid"));
        ActiveItemListActivity published = AppDriver.launch(forRent);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(published).contains("和平東路套房"), 10000));
    }

    @Test
    public void leavingUnpaidRentEditsAndTheRefusalsOfThePaymentPages() {
        Member agent = Journey.login(Journey.AGENT, Journey.AGENT_PASS);
        MainPageActivity main = Journey.toMainPage();
        // The in-stock list: applyFilter below is what starts each publish page.
        PubInStockItemListActivity stock = AppDriver.launch(Journey.tap(PaySteps.row((SideMenu) main.getLeftMenu(), "可售庫存")));
        AppDriver.settle(1500);

        // a new sale listing's page left without paying: the main page, then the in-stock list on it
        stock.applyFilter("S", "3003", 4, false);
        Post2Activity6 unpaid = AppDriver.launch(AppDriver.nextStarted(2000));
        unpaid.onBackPressed();
        AppDriver.settle(500);
        assertTrue(unpaid.isFinishing());
        // Leaving unpaid starts two screens whose order is not fixed, so they are sorted by class
        // name.
        Intent[] started = {AppDriver.nextStarted(2000), AppDriver.nextStarted(2000)};
        boolean listFirst = PubInStockItemListActivity.class.getName().equals(started[0].getComponent().getClassName());
        Intent home = started[listFirst ? 1 : 0];
        Intent inStock = started[listFirst ? 0 : 1];
        assertEquals(MainPageActivity.class.getName(), home.getComponent().getClassName());
        // The main page is told the listing kind, S for sale.
        assertEquals("S", home.getStringExtra("objind"));
        assertEquals(PubInStockItemListActivity.class.getName(), inStock.getComponent().getClassName());
        assertEquals("3003", inStock.getStringExtra("opendetail_ehid"));

        // rent: the finish page alone closes it as paid, and the rent on-sale list opens
        stock.applyFilter("R", "3012", 4, false);
        Post2Activity6 rent = AppDriver.launch(AppDriver.nextStarted(2000));
        assertTrue(AppDriver.texts(rent).contains("刊登出租訊息"));
        // The form is posted but its answer is not reported; reaching the finish page alone still
        // counts as paid.
        postPage("pay/deduct_confirm", "memberId", "2001", "memberPass", agent.getEncPass(), "ehid", "3012");
        pageReached(rent, base + "/web/pay/deduct_confirm/finish");
        assertTrue(rent.isFinishing());
        Intent rentList = AppDriver.nextStarted(2000);
        assertEquals(ActiveItemListActivity.class.getName(), rentList.getComponent().getClassName());
        // A rent listing opens the on-sale list with objind R.
        assertEquals("R", rentList.getStringExtra("objind"));

        // an edited listing's page: paid or not, it closes with its result and opens no list
        stock.applyFilter("S", "3001", 4, true);
        Post2Activity6 edited = AppDriver.launch(AppDriver.nextStarted(2000));
        pageReached(edited, base + "/web/pay/deduct_confirm/success?ehid=3001");
        pageReached(edited, base + "/web/pay/deduct_confirm/finish");
        assertTrue(edited.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edited).getResultCode());
        // An edited listing's page starts nothing else within a second of closing.
        assertNull(AppDriver.nextStarted(1000));

        // a renewal page left without renewing: no "succ", and the list does not reload
        ActiveItemListActivity onSale = AppDriver.launch(Journey.tap(PaySteps.row((SideMenu) main.getLeftMenu(), "曝光上架")));
        assertTrue(AppDriver.waitFor(() -> onSale.adapter.getCount() == 2, 10000));
        Intent renewal = Journey.tap(PaySteps.extendButton(onSale, "信義區捷運兩房"));
        ItemExtendActivity renew = AppDriver.launch(renewal);
        // Reaching finish without posting the renewal form leaves no result intent, so the list
        // has nothing to reload on.
        pageReached(renew, base + "/web/pay/deduct_confirm/finish");
        assertTrue(renew.isFinishing());
        assertNull(shadowOf(renew).getResultIntent());

        // what the pages refuse: wrong credentials, a renewal of what is not on sale, a publish of what is not in
        // stock, opening what is not closed, and a publish beyond the member's plan (the purchase check holds)
        String pass = agent.getEncPass();
        // A wrong memberPass ("x") is refused as not signed in.
        assertEquals("error: 請先登入會員", postPage("pay/deduct_confirm", "memberId", "2001", "memberPass", "x", "ehid", "3003"));
        assertEquals("error: 物件未在刊登中，無法續刊", postPage("pay/deduct_confirm", "memberId", "2001", "memberPass", pass,
                "ehid", "3013", "kind", "extend"));
        assertEquals("error: 物件不在庫存中，無法刊登", postPage("pay/deduct_confirm", "memberId", "2001", "memberPass", pass, "ehid", "3002"));
        assertEquals("error: 物件無需開啟", postPage("item/status", "memberId", "2001", "memberPass", pass, "ehid", "3002"));
        assertEquals("error: 查無此物件", postPage("pay/deduct_confirm", "memberId", "2001", "memberPass", pass, "ehid", "3005"));
        // the plan holds 10: 3 were on sale and 3012 went up above; 3003, 3013 and four new listings fill it
        List<String> more = new ArrayList<>(Arrays.asList("3003", "3013"));
        for (int i = 1; i <= 5; i++) {
            // Editing with no hid makes a new listing; its ehid is in the envelope's data.
            more.add(PaySteps.api("item.publish.edit.sellitem", agent, "{\"hname\":\"新案" + i + "\",\"zipcode\":\"106\",\"listprice\":1200}")
                    .getAsJsonObject("data").get("ehid").getAsString());
        }
        for (int i = 0; i < 6; i++) {
            assertTrue(postPage("pay/deduct_confirm", "memberId", "2001", "memberPass", pass, "ehid", more.get(i)).endsWith("/success?ehid=" + more.get(i)));
        }
        // more.get(6) is 新案5, the first publish past the plan.
        assertEquals("error: 刊登額度不足，請先購買刊登方案", postPage("pay/deduct_confirm", "memberId", "2001", "memberPass", pass, "ehid", more.get(6)));
    }
}
