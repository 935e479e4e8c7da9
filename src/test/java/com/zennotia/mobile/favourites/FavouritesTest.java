/*
 * Exercises the main page's 追蹤 tab, signed in as member 1001, with the tab host classes shadowed.
 * signedInOnFavTab reaches the main page, signs in from tab 1, switches to it and waits for the
 * four sheet tabs. loaded waits for a sheet to bind an exact row count. holder lays the sheet's
 * RecyclerView out by hand so its view holders exist to inspect. The three tests check row
 * contents, the intents that rows and buttons start, delete, sort, the tag filter, tag editing,
 * share, community reminders and the favourite-list link. Server state is cross-checked through
 * MemberApi.
 */
package com.zennotia.mobile.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.LocalMessageManager;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.activity.fragment.FavCommunityFragment;
import com.zennotia.mobile.activity.fragment.FavFragmentView;
import com.zennotia.mobile.activity.fragment.RentFavFragment;
import com.zennotia.mobile.activity.fragment.FavSheetFragment;
import com.zennotia.mobile.activity.fragment.SellFavFragment;
import com.zennotia.mobile.data.FavItemBase;
import com.zennotia.mobile.activity.fragment.FavViewHolderBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main page's 追蹤 tab for member 1001 (server data: sale favourites 3001 on the market and
 * 3004 closed, rent 3008, community 4001).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class FavouritesTest {

    @Before
    public void resetServer() {
        // Only server data is reset, so favourites toggled through MemberApi in one test are gone
        // in the next.
        AppDriver.server();
    }

    static MainPageActivity signedInOnFavTab() {
        // Tab index 1 is the 追蹤 tab throughout. Sign-in happens from that tab before the switch.
        MainPageActivity main = MemberLogin.startToMainPage();
        MemberLogin.signInFromTab(main, 1);
        main.tabController.setCurrentTab(1);
        AppDriver.settle(300);
        assertEquals(1, main.tabController.getCurrentTabIndex());
        FavFragmentView fav = favView(main);
        // Four sheets match the four tab labels checked later (買屋, 租屋, 新建案, 社區), which shows the
        // sheet list has come from the server.
        assertTrue("the sheet tabs", AppDriver.waitFor(() -> fav.sheetInfos.size() == 4, 10000));
        return main;
    }

    static FavFragmentView favView(MainPageActivity main) {
        // The cast assumes the fragment at tab 1 is FavFragmentView.
        return (FavFragmentView) main.tabController.getFragment(1);
    }

    static FavSheetFragment sheet(MainPageActivity main, int index) {
        // The sheet index follows the pager's tabs: the tests use 0 for sale, 1 for rent and 3 for
        // community.
        return (FavSheetFragment) favView(main).pager.getFragment(index);
    }

    /** The sheet's rows, waited for until count rows are bound. */
    static FavSheetFragment loaded(MainPageActivity main, int index, int count) {
        FavSheetFragment s = sheet(main, index);
        // The count and hasLoaded must both hold, so a matching count before loading finishes does
        // not pass.
        assertTrue("rows of sheet " + index, AppDriver.waitFor(() -> s.items.size() == count && s.hasLoaded, 10000));
        AppDriver.settle(300);
        return s;
    }

    static <T extends FavViewHolderBase> T holder(FavSheetFragment s, int position) {
        RecyclerView list = s.recyclerView;
        // The list is measured and laid out explicitly at 320 by 4000 pixels so that every row the
        // tests ask for gets a holder. findViewHolderForAdapterPosition returns null for rows that
        // are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
        // The cast is unchecked, so a wrong expected type surfaces as a ClassCastException in the
        // caller.
        @SuppressWarnings("unchecked")
        T h = (T) list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        return h;
    }

    @Test
    public void listOpenAndDeleteFavourites() {
        MainPageActivity main = signedInOnFavTab();

        // On the market first, then the header of those off it, each with the listing like it.
        // The sheet's tab counts those on the market.
        FavSheetFragment sell = loaded(main, 0, 3);
        AppDriver.settle(1000);
        List<String> texts = AppDriver.texts(main);
        assertTrue(texts.toString(), texts.containsAll(List.of("買屋(1)", "租屋(1)", "新建案(0)", "社區(1)")));
        SellFavFragment.SellFavHolder up = holder(sell, 0);
        assertEquals("大安森林公園景觀三房", up.titleText.getText().toString());
        assertEquals("2880萬", up.priceView.getText().toString());
        // The recommended listing is hidden on an on-market row and shown on a closed one, as the
        // checks on row 2 follow.
        assertEquals(View.GONE, up.recommendContainer.getVisibility());
        // Position 1 is the header row, read only as the base holder type.
        FavViewHolderBase header = holder(sell, 1);
        assertEquals(View.VISIBLE, header.actionContainer.getVisibility());
        assertEquals("已下架或成交", header.actionText.getText().toString());
        SellFavFragment.SellFavHolder down = holder(sell, 2);
        assertEquals("大安區小資套房", down.titleText.getText().toString());
        assertEquals(View.VISIBLE, down.recommendContainer.getVisibility());
        assertEquals("1980萬", down.recommendPriceView.getText().toString());
        // A closed row offers no share button.
        assertEquals(View.GONE, down.shareView.getVisibility());

        // The map button opens the map search.
        FavFragmentView fav = favView(main);
        assertEquals(View.VISIBLE, fav.tabPanel.mapButton.getVisibility());
        fav.tabPanel.mapButton.performClick();
        Intent map = AppDriver.nextStarted(3000);
        assertNotNull("the map button opened nothing", map);
        assertEquals(ItemMapSearchActivity.class.getName(), map.getComponent().getClassName());
        AppDriver.settle(1000);

        // A row opens its listing's detail.
        up.cardView.performClick();
        Intent detail = AppDriver.nextStarted(3000);
        assertNotNull("the row opened nothing", detail);
        assertEquals(SellItemDetailActivity3.class.getName(), detail.getComponent().getClassName());
        assertEquals("3001", detail.getStringExtra("hid"));
        AppDriver.settle(1000);

        // Delete mode: tick 3001, confirm with the title, answer the dialog.
        fav.tabPanel.actionBar.deleteButton.performClick();
        assertEquals(View.VISIBLE, fav.tabPanel.actionBar.toolRow.getVisibility());
        assertEquals("刪除", fav.tabPanel.actionBar.titleText.getText().toString());
        // Confirming with nothing ticked asks nothing.
        Dialog before = ShadowDialog.getLatestDialog();
        fav.tabPanel.actionBar.titleText.performClick();
        AppDriver.settle(300);
        assertSame(before, ShadowDialog.getLatestDialog());
        // The holder is taken again after delete mode starts, so the checkbox is read from the row
        // as it is bound now.
        up = holder(sell, 0);
        assertEquals(View.VISIBLE, up.checkBox.getVisibility());
        up.checkContainer.performClick();
        assertTrue(fav.tabPanel.actionBar.titleText.isEnabled());
        fav.tabPanel.actionBar.titleText.performClick();
        AppDriver.settle(300);
        // The positive button confirms the deletion.
        MemberLogin.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The local list must drop 3001 first. The server then keeps 3004 in downHidList and has
        // nothing left in upHidList.
        assertTrue("the row went", AppDriver.waitFor(() -> sell.items.stream().noneMatch(i -> "3001".equals(i.itemId())), 5000));
        assertEquals("[\"3004\"]", MemberApi.call("favorite.list.all", "{\"type\":\"sell\"}")
                .getAsJsonObject().get("downHidList").toString());
        assertEquals("[]", MemberApi.call("favorite.list.all", "{\"type\":\"sell\"}")
                .getAsJsonObject().get("upHidList").toString());
        // With nothing left on the market the sheet shows its go-search row, and the tab counts one.
        FavViewHolderBase none = holder(sell, 0);
        // With no on-market rows, position 0 becomes the row that offers to search.
        assertEquals(View.VISIBLE, none.noUpDataView.getVisibility());
        AppDriver.settle(1000);
        assertTrue(AppDriver.texts(main).toString(), AppDriver.texts(main).contains("買屋(0)"));
        // Delete mode is cancelled before the go-search tap, and the holder is taken again.
        fav.tabPanel.actionBar.cancelButton.performClick();
        holder(sell, 0).goSearchButton.performClick();
        Intent search = AppDriver.nextStarted(3000);
        assertNotNull("go-search opened nothing", search);
        assertEquals(SellSearchActivity3.class.getName(), search.getComponent().getClassName());
    }

    /** The sheet's row ids in order (placeholders as "" / "null"). */
    static List<String> ids(FavSheetFragment s) {
        List<String> out = new ArrayList<>();
        // The items are copied first, so the loop reads a snapshot of the live list. The header
        // row contributes an empty id, as the sort expectation shows.
        for (FavItemBase item : new ArrayList<>(s.items)) {
            out.add(item.itemId());
        }
        return out;
    }

    static void tapText(View root, String text) {
        // Unlike Detail.tap, this clicks the matching view itself, not a listening ancestor.
        View found = find(root, text);
        assertNotNull(text + " in " + AppDriver.texts(root), found);
        found.performClick();
        AppDriver.settle(300);
    }

    static View find(View v, String text) {
        // The match is exact and untrimmed, it includes hidden views, and it returns the first
        // match depth-first.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void sortFilterTagAndShare() {
        // Each toggle adds a listing to member 1001's sale favourites on a freshly reset server.
        // With 3001 and 3004 already there, the sheet loads five rows: three on the market, the
        // header and 3004.
        MemberApi.call("item.favorite.toggle", "{\"hid\":\"3002\"}");
        MemberApi.call("item.favorite.toggle", "{\"hid\":\"3005\"}");
        MainPageActivity main = signedInOnFavTab();
        FavFragmentView fav = favView(main);
        FavSheetFragment sell = loaded(main, 0, 5);
        AppDriver.settle(1000);

        // Sort: 總價高到低 asks the server again and orders those on the market by price.
        assertEquals(View.VISIBLE, fav.tabPanel.sortButton.getVisibility());
        fav.tabPanel.sortButton.performClick();
        AppDriver.settle(300);
        tapText(fav.tabPanel.sortDialog.getWindow().getDecorView(), "總價高到低");
        // 總價高到低 reorders only the on-market rows. The header ("") and the closed 3004 stay after
        // them.
        assertTrue(ids(sell).toString(), AppDriver.waitFor(() -> ids(sell).equals(List.of("3005", "3001", "3002", "", "3004")), 5000));

        // Tag filter: 看過 leaves 3001; its tag button opens the tag sheet.
        tapText(sell.tagsContainer, "看過");
        // The 看過 filter leaves 3001 alone, so only 3001 carries that tag in the server data.
        assertTrue(ids(sell).toString(), AppDriver.waitFor(() -> ids(sell).equals(List.of("3001")), 5000));
        AppDriver.settle(500);
        SellFavFragment.SellFavHolder row = holder(sell, 0);
        assertEquals(View.VISIBLE, row.tagEditButton.getVisibility());
        row.tagEditButton.performClick();
        AppDriver.settle(300);
        assertTrue(sell.tagsSheetDialog.isShowing());
        // An empty tag is not added; a new one is, and 完成 saves it.
        tapText(sell.tagsEditView, "新增");
        // 新增 with empty input adds nothing; the row's tags are still just 看過.
        assertEquals(List.of("看過"), sell.items.get(0).getTags());
        sell.tagsEditView.newTagInput.setText("急售");
        tapText(sell.tagsEditView, "新增");
        // 完成 closes the sheet and saves the tags. The tag bar then shows 全部 followed by both tags.
        tapText(sell.tagsEditView, "完成");
        assertFalse(sell.tagsSheetDialog.isShowing());
        assertTrue(AppDriver.texts(sell.tagsContainer).toString(),
                AppDriver.waitFor(() -> AppDriver.texts(sell.tagsContainer).equals(List.of("全部", "看過", "急售")), 5000));
        // The server's response lists both tags, in the order they were added.
        assertEquals("[\"看過\",\"急售\"]", MemberApi.call("favorite.list.all", "{\"type\":\"sell\",\"tags\":[\"急售\"]}")
                .getAsJsonObject().get("tags").toString());

        // Share: tick the row, the title shares its link.
        AppDriver.settle(1000);
        fav.tabPanel.actionBar.shareButton.performClick();
        // Share mode turns the title into the share control. The title is tapped after a row is
        // ticked, and that tap starts a chooser.
        assertEquals("分享", fav.tabPanel.actionBar.titleText.getText().toString());
        holder(sell, 0).checkContainer.performClick();
        fav.tabPanel.actionBar.titleText.performClick();
        Intent chooser = AppDriver.nextStarted(3000);
        assertNotNull("nothing shared", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text begins with the title and a space, and includes the sell_item/info link.
        assertTrue(text, text.startsWith("大安森林公園景觀三房 ") && text.contains("sell_item/info"));
    }

    @Test
    public void communityRemindersLinkAndChanges() {
        MainPageActivity main = signedInOnFavTab();
        FavFragmentView fav = favView(main);
        loaded(main, 0, 3);

        // The 社區 tab: its row says what came up since it was followed, and opens the community.
        fav.pager.getTabWidget().getChildTabViewAt(3).performClick();
        FavSheetFragment community = loaded(main, 3, 1);
        FavCommunityFragment.CommunityViewHolder row = holder(community, 0);
        assertEquals("大安森林華廈", row.nameText.getText().toString());
        // The reminder is bound after the row first appears, so the holder is taken again on each
        // check and its type is tested before the cast.
        assertTrue("the reminder", AppDriver.waitFor(() -> holder(community, 0) instanceof FavCommunityFragment.CommunityViewHolder
                && ((FavCommunityFragment.CommunityViewHolder) holder(community, 0)).firstPriceContainer.getVisibility() == View.VISIBLE, 5000));
        row = holder(community, 0);
        assertEquals("有1筆新上架物件", row.firstPriceText.getText().toString());
        // One new listing is reported, and the second line stays hidden because no deals have
        // happened since.
        assertEquals("no deals since", View.GONE, row.secondPriceContainer.getVisibility());
        row.actionView.performClick();
        Intent page = AppDriver.nextStarted(3000);
        assertNotNull("the row opened nothing", page);
        assertEquals(WvActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("loc"), page.getStringExtra("loc").contains("community/info")
                && page.getStringExtra("loc").contains("zipcode=106"));

        // Back on the home tab, a list screen follows community 4002: the 社區 sheet shows it, and
        // the main page stays on the tab it was on.
        main.tabController.setCurrentTab(0);
        AppDriver.settle(1000);
        MemberApi.call("community.favorite.toggle", "{\"communityId\":4002}");
        new LocalMessageManager(main).sendFavBroadcast(4002, true, "community");
        // The 社區 sheet must grow to two rows without the main page leaving tab 0.
        assertTrue(ids(community).toString(), AppDriver.waitFor(() -> ids(community).size() == 2, 10000));
        AppDriver.settle(2000);
        assertEquals(0, main.tabController.getCurrentTabIndex());

        // The favourite-list link opens the 追蹤 tab on its 租屋 sheet.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("zennotia.server")
                + "/applink/favorite/list/rent"), main, MainPageActivity.class);
        MainPageActivity linked = AppDriver.launch(link);
        assertTrue("the 追蹤 tab", AppDriver.waitFor(() -> linked.tabController.getCurrentTabIndex() == 1, 5000));
        FavFragmentView linkedFav = favView(linked);
        assertTrue("the 租屋 sheet", AppDriver.waitFor(() -> linkedFav.pager != null
                && linkedFav.pager.getCurrentTabIndex() == 1, 10000));
        FavSheetFragment rent = loaded(linked, 1, 1);
        // The single rent row is the rent favourite 3008.
        assertEquals("大安區電梯兩房出租", ((RentFavFragment.RentFavHolder) holder(rent, 0)).titleText.getText().toString());
    }
}
