package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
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
 * J32 Publish stock listings (the older publishing screens): pick in-stock items within the publishing
 * quota, confirm, the result. The agent (2001) has a quota of 4 with 3 listings published, so 1 left,
 * and two sale listings in stock (3013 newer, 3003). Nothing on the main page opens these screens (only
 * their own old menu and result screen do), so the tests open the first one with the intent that menu
 * sends, the agent signed in from the start.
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
    public void pickWithinTheQuotaConfirmAndSeeItPublished() {
        MainPageActivity main = AgentSteps.agentHome();
        PublishSelectActivity select = AppDriver.launch(new Intent(main, PublishSelectActivity.class));
        assertTrue(AppDriver.waitFor(() -> select.adapter.getCount() == 2, 5000));
        assertEquals(Arrays.asList("中正區電梯兩房", "中正區公寓整層"), AgentSteps.rows(select));
        assertEquals("共有 2 筆庫存物件，1 筆額度可刊登", text(select, R.id.message));
        // the quota leaves one: the second tick is undone
        ListView list = select.findViewById(R.id.list);
        AgentSteps.tapRow(list, 0);
        AgentSteps.tapRow(list, 1);
        assertEquals("您挑選的物件數量超過可刊登額度", AgentSteps.toast());
        AgentSteps.tap(select.getWindow().getDecorView(), "進行刊登");

        PublishConfirmActivity confirm = next(PublishConfirmActivity.class);
        List<String> shown = AppDriver.texts(confirm);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("本次將使用刊登方案：精選刊登方案,您尚有1筆可以使用",
                "刊登出售物件共 1 筆：", "1. 中正區電梯兩房")));
        AgentSteps.tap(confirm.findViewById(R.id.cancel_AD_post_button));

        PublishAdResultActivity result = next(PublishAdResultActivity.class);
        assertEquals("物件已進行刊登\n本次使用精選刊登方案刊登1筆", text(result, R.id.bought_items_single));
        assertEquals("物件刊登成功", text(result, R.id.message_text));
        AgentSteps.tap(result.findViewById(R.id.item_list_button));
        ActiveItemListActivity active = next(ActiveItemListActivity.class);
        assertTrue(AppDriver.waitFor(() -> active.adapter.getCount() == 3, 5000));
        assertEquals("中正區電梯兩房", AgentSteps.rows(active).get(0));
    }

    /**
     * The stock check list: its search, the quota limiting the ticks; after publishing, the result's
     * way back to picking finds no quota left, and a pick is refused.
     */
    @Test
    public void stockCheckListThenNoQuotaLeft() {
        MainPageActivity main = AgentSteps.agentHome();
        StockItemListCheckedActivity stock = AppDriver.launch(new Intent(main, StockItemListCheckedActivity.class));
        assertTrue(AppDriver.waitFor(() -> stock.adapter.getCount() == 2, 5000));
        assertEquals("共有 2 筆庫存物件，1 筆額度可刊登", stock.quotaText.getText().toString());
        com.zennotia.mobile.ui.SrchBar bar = stock.findViewById(R.id.stock_srch_bar);
        bar.editText.setText("羅斯福路");
        bar.editText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(AppDriver.waitFor(() -> stock.adapter.getCount() == 1, 5000));
        bar.editText.setText("");
        bar.editText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(AppDriver.waitFor(() -> stock.adapter.getCount() == 2, 5000));

        AgentSteps.tapRow(stock.listView, 1);
        AgentSteps.tapRow(stock.listView, 0);
        assertEquals("您挑選的物件數量超過可刊登額度", AgentSteps.toast());
        assertEquals(1, stock.selectedPositions.size());
        AgentSteps.tap(stock.getWindow().getDecorView(), "進行刊登");
        PublishConfirmActivity confirm = next(PublishConfirmActivity.class);
        assertTrue(AppDriver.texts(confirm).contains("1. 中正區公寓整層"));
        AgentSteps.tap(confirm.findViewById(R.id.cancel_AD_post_button));
        PublishAdResultActivity result = next(PublishAdResultActivity.class);

        AgentSteps.tap(result.findViewById(R.id.see_pub_button));
        PublishSelectActivity select = next(PublishSelectActivity.class);
        assertTrue(AppDriver.waitFor(() -> select.adapter.getCount() == 1, 5000));
        assertEquals("共有 1 筆庫存物件，0 筆額度可刊登", text(select, R.id.message));
        AgentSteps.tapRow(select.findViewById(R.id.list), 0);
        assertEquals("無刊登額度", AgentSteps.toast());
    }
}
