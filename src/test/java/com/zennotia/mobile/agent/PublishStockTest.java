package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ActiveItemListActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.PublishAdResultActivity;
import com.zennotia.mobile.activity.PublishConfirmActivity;
import com.zennotia.mobile.activity.PublishSelectActivity;
import com.zennotia.mobile.activity.StockItemListCheckedActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Publish stock listings (the older publishing screens, for listings forwarded from a partner's
 * system): pick in-stock items within the publishing quota, confirm, the result. The agent (2001) has a
 * quota of 10 with 3 listings published, and two forwarded sale listings in stock (3013 newer, 3014).
 * Nothing on the main page opens these screens (only their own old menu and result screen do), so the
 * tests open the first one with the intent that menu sends, the agent signed in from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishStockTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    /** The screen the app started next, launched. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = AppDriver.nextStarted(5000);
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return AppDriver.launch(intent);
    }

    static String text(Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pickBothConfirmAndSeeThemPublished() {
        MainPageActivity main = AgentSteps.agentHome();
        PublishSelectActivity select = AppDriver.launch(new Intent(main, PublishSelectActivity.class));
        assertTrue(AppDriver.waitFor(() -> select.adapter.getCount() == 2, 10000));
        assertEquals(Arrays.asList("中正區介接電梯兩房", "中正區介接公寓"), AgentSteps.rows(select));
        assertEquals("共有 2 筆庫存物件，7 筆額度可刊登", text(select, R.id.message));
        // a tick taken back leaves nothing to publish: the button is off again
        ListView list = select.findViewById(R.id.list);
        android.view.View publish = AgentSteps.find(select.getWindow().getDecorView(), "進行刊登");
        AgentSteps.tapRow(list, 1);
        assertTrue(publish.isEnabled());
        AgentSteps.tapRow(list, 1);
        assertFalse(publish.isEnabled());
        AgentSteps.tapRow(list, 0);
        AgentSteps.tapRow(list, 1);
        AgentSteps.tap(publish);

        PublishConfirmActivity confirm = next(PublishConfirmActivity.class);
        List<String> shown = AppDriver.texts(confirm);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("本次將使用刊登方案：精選刊登方案,您尚有7筆可以使用",
                "刊登出售物件共 2 筆：", "1. 中正區介接電梯兩房", "2. 中正區介接公寓")));
        AgentSteps.tap(confirm.findViewById(R.id.cancel_AD_post_button));

        PublishAdResultActivity result = next(PublishAdResultActivity.class);
        assertEquals("物件已進行刊登\n本次使用精選刊登方案刊登2筆", text(result, R.id.bought_items_single));
        assertEquals("物件刊登成功", text(result, R.id.message_text));
        AgentSteps.tap(result.findViewById(R.id.item_list_button));
        ActiveItemListActivity active = next(ActiveItemListActivity.class);
        // the on-sale list of forwarded listings (its item-type menu) now holds them
        assertTrue(AppDriver.waitFor(() -> active.adapter.getCount() == 2, 10000));
        AgentSteps.tap(active.findViewById(R.id.menu_btn));
        AgentSteps.tap(((com.zennotia.mobile.ui.SideMenu) active.slidingMenu2).menuLayout, "轉拋物件");
        assertTrue(AppDriver.waitFor(() -> AgentSteps.rows(active).equals(Arrays.asList("中正區介接電梯兩房", "中正區介接公寓")), 10000));
    }

    /**
     * The stock check list: its search; with one publish left (6 rent listings put up first) the quota
     * undoes a second tick; after publishing, the result's way back to picking finds none left and
     * refuses a pick.
     */
    @Test
    public void stockCheckListTheQuotaThenNoneLeft() {
        MainPageActivity main = AgentSteps.agentHome();
        AgentSteps.useQuota(6);
        StockItemListCheckedActivity stock = AppDriver.launch(new Intent(main, StockItemListCheckedActivity.class));
        assertTrue(AppDriver.waitFor(() -> stock.adapter.getCount() == 2, 10000));
        assertEquals("共有 2 筆庫存物件，1 筆額度可刊登", stock.quotaText.getText().toString());
        AgentSteps.tapRow(stock.listView, 0);
        com.zennotia.mobile.ui.SrchBar bar = stock.findViewById(R.id.stock_srch_bar);
        bar.editText.setText("杭州南路");
        bar.editText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(AppDriver.waitFor(() -> stock.adapter.getCount() == 1, 10000));
        // a new search drops the ticks made on the old rows
        assertTrue(stock.selectedPositions.isEmpty());
        bar.editText.setText("");
        bar.editText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(AppDriver.waitFor(() -> stock.adapter.getCount() == 2, 10000));

        AgentSteps.tapRow(stock.listView, 1);
        AgentSteps.tapRow(stock.listView, 0);
        assertEquals("您挑選的物件數量超過可刊登額度", AgentSteps.toast());
        assertEquals(1, stock.selectedPositions.size());
        AgentSteps.tap(stock.getWindow().getDecorView(), "進行刊登");
        PublishConfirmActivity confirm = next(PublishConfirmActivity.class);
        assertTrue(AppDriver.texts(confirm).contains("1. 中正區介接公寓"));
        AgentSteps.tap(confirm.findViewById(R.id.cancel_AD_post_button));
        PublishAdResultActivity result = next(PublishAdResultActivity.class);

        AgentSteps.tap(result.findViewById(R.id.see_pub_button));
        PublishSelectActivity select = next(PublishSelectActivity.class);
        assertTrue(AppDriver.waitFor(() -> select.adapter.getCount() == 1, 10000));
        assertEquals("共有 1 筆庫存物件，0 筆額度可刊登", text(select, R.id.message));
        AgentSteps.tapRow(select.findViewById(R.id.list), 0);
        assertEquals("無刊登額度", AgentSteps.toast());
    }
}
