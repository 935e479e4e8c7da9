package com.zennotia.mobile.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.map.Listings;
import com.zennotia.mobile.ui.ItemListAdapter;
import com.zennotia.mobile.ui.ItemListView;
import com.zennotia.mobile.ui.MapSearchFilterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules the views hold, on the screens that hold them: the search form's option groups
 * (CheckGroupView's most picks, RadioFlowGroup's one pick, built by SrchAdapter), the result list's
 * paging (ItemListView's pull at the end).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    @Before
    public void fresh() {
        AppDriver.server();
    }

    private static SellSearchActivity3 saleForm(double lat, double lng) {
        MainPageActivity main = Steps.mainPage(lat, lng);
        Steps.tap(main, "買屋搜尋");
        SellSearchActivity3 form = Steps.open(SellSearchActivity3.class, 3000);
        AppDriver.waitFor(() -> form.searchButton.getText().toString().startsWith("搜尋 共"), 5000);
        return form;
    }

    /** Taps the value, opening its group first when the value is not shown. */
    private static void pick(SellSearchActivity3 form, String group, String value) {
        if (Steps.find(form, value) == null) {
            Steps.tap(form, group);
        }
        Steps.tap(form, value);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    @Config(qualifiers = "h2000dp") // a tall screen: every option group of the form is laid out
    public void theSearchFormCapsMultiplePicksAndKeepsOneSinglePick() {
        SellSearchActivity3 form = saleForm(25.026, 121.554);
        // 用途 takes three at most: the fourth tap is undone and not taken
        pick(form, "用途", "住宅");
        pick(form, "用途", "店面");
        pick(form, "用途", "車位");
        pick(form, "用途", "辦公");
        assertFalse(((CheckBox) Steps.find(form, "辦公")).isChecked());
        Map<String, Set<String>> conditions = form.searchView.getConditions();
        assertEquals(set("1", "2", "3"), conditions.get("usecode"));
        // one given back makes room again
        Steps.tap(form, "車位");
        Steps.tap(form, "辦公");
        assertTrue(((CheckBox) Steps.find(form, "辦公")).isChecked());
        assertEquals(set("1", "2", "6"), form.searchView.getConditions().get("usecode"));

        // 總價 holds one pick: another replaces it, tapping the picked one keeps it
        pick(form, "總價", "1000-2000萬");
        Steps.tap(form, "2000-3000萬");
        Steps.tap(form, "2000-3000萬");
        assertFalse(((RadioButton) Steps.find(form, "1000-2000萬")).isChecked());
        assertTrue(((RadioButton) Steps.find(form, "2000-3000萬")).isChecked());
        assertEquals(set("2000,3000"), form.searchView.getConditions().get("price"));
        assertEquals(set("1", "2", "6"), form.searchView.getConditions().get("usecode"));
    }

    private static List<Long> rows(ItemListView view) {
        List<Long> out = new ArrayList<>();
        ItemListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Item) {
                out.add(((Item) adapter.getItem(i)).getHid());
            }
        }
        return out;
    }

    /** Pulls the list up at its end, as the user does for the next page (a drag up, let go), and lets the page come. */
    private static void pullAtEnd(ItemListView view) {
        AppDriver.settle(300);
        float x = view.pullListView.getWidth() / 2F;
        float y = view.pullListView.getHeight() - 20F;
        long t = SystemClock.uptimeMillis();
        view.pullListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++) {
            view.pullListView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        view.pullListView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 480, 0));
        AppDriver.settle(1500);
    }

    @Test
    @Config(qualifiers = "h6000dp") // a tall screen: every row is laid out, the list's end on screen
    public void theResultListPagesUntilAPageAddsNothingAndASortStartsOver() {
        for (int i = 1; i <= 4; i++) {
            Listings.publish("S", "400", "台中新上架" + i, 800 + i);
        }
        // the device out at sea: no city is detected, so the form starts with no city picked
        SellSearchActivity3 form = saleForm(23.5, 119.0);
        assertEquals("搜尋 共 9 筆", form.searchButton.getText().toString());
        form.searchButton.performClick();
        SellItemListActivity3 list = Steps.open(SellItemListActivity3.class, 5000);
        ItemListView view = list.itemListView;
        assertEquals("a page of 8", 8, rows(view).size());

        pullAtEnd(view);
        List<Long> all = rows(view);
        assertEquals("the second page adds the ninth", 9, all.size());
        assertEquals(9, new HashSet<>(all).size());
        pullAtEnd(view);
        assertEquals("an empty page adds nothing", all, rows(view));
        assertEquals("and ends the paging", PullToRefreshBase.Mode.DISABLED, view.pullListView.getMode());

        // a new order starts again from its first page, with paging on
        Steps.tap(list, "排序");
        Dialog sheet = ShadowDialog.getLatestDialog();
        android.view.View byPrice = Steps.find(sheet.getWindow().getDecorView(), "總價從低到高");
        while (!byPrice.hasOnClickListeners()) {
            byPrice = (android.view.View) byPrice.getParent();
        }
        byPrice.performClick();
        assertTrue(AppDriver.waitFor(() -> rows(view).size() == 8 && !rows(view).equals(all.subList(0, 8)), 5000));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, view.pullListView.getMode());
        pullAtEnd(view);
        assertEquals(9, new HashSet<>(rows(view)).size());
    }

    /** The picked values; "0" (不限, no limit) stays beside them, as the server's options hold no 不限 to show. */
    @SuppressWarnings("unchecked")
    private static Set<String> picks(Object values) {
        Set<String> out = new HashSet<>((java.util.Collection<String>) values);
        out.remove("0");
        return out;
    }

    @Test
    public void theMapFilterTogglesMultiplePicksReplacesASingleOneAndHandsTheConditionOn() {
        Steps.tap(Steps.mainPage(25.026, 121.554), "地圖找屋");
        ItemMapSearchActivity map = Steps.open(ItemMapSearchActivity.class, 5000);
        assertTrue(AppDriver.waitFor(() -> !map.mapController.googleMap.getMarkers().isEmpty(), 10000));
        AppDriver.settle(500);
        MapSearchFilterView filter = map.filterView.filterView;

        // 房型 takes several: a second tap takes one back
        Steps.tap(map, "房型 ▼");
        Steps.tap(map, "2房");
        Steps.tap(map, "3房");
        Steps.tap(map, "2房");
        assertEquals(set("3"), picks(filter.searchCondition.getCondition().get("room")));
        // 屋齡 takes one: another replaces it
        Steps.tap(map, "更多 ▼");
        Steps.tap(map, "5年內");
        Steps.tap(map, "5-20年");
        assertEquals(set("5,20"), picks(filter.searchCondition.getCondition().get("age")));
        assertEquals(set("3"), picks(filter.searchCondition.getCondition().get("room")));

        assertTrue(AppDriver.waitFor(() -> Steps.find(map, "查看 1 筆物件") != null, 5000));
        Steps.tap(map, "查看 1 筆物件");
        AppDriver.settle(1500);
        assertEquals(set("3"), picks(map.filterView.condition.getCondition().get("room")));
        assertEquals(set("5,20"), picks(map.filterView.condition.getCondition().get("age")));
        assertEquals(1, map.mapController.googleMap.getMarkers().size());
    }
}
