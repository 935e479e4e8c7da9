package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ActiveItemListActivity;
import com.zennotia.mobile.activity.EndItemListActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.PubItemListActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Manage my listings: the agent's (2001) lists from the home page's left menu. On sale 3001
 * (2880萬, newest) and 3002 (1980萬); own listing in stock 3003; a quota of 10 with 3 published.
 */
@RunWith(RobolectricTestRunner.class)
public class MyListingsTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    static <T extends PubItemListActivity> T open(MainPageActivity main, String row, int count) {
        T list = AgentSteps.fromLeftMenu(main, row);
        assertTrue(row + " " + AgentSteps.rows(list), AppDriver.waitFor(() -> list.adapter.getCount() == count, 5000));
        return list;
    }

    static void search(PubItemListActivity list, String keyword) {
        com.zennotia.mobile.ui.SrchBar bar = list.findViewById(R.id.srch_bar);
        bar.editText.setText(keyword);
        bar.editText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppDriver.settle(1500);
    }

    /** Manage mode, the rows at these positions ticked, then the footer button with this id. */
    static void batch(PubItemListActivity list, int button, int... rows) {
        if (list.findViewById(R.id.selection_footer).getVisibility() != View.VISIBLE) {
            AgentSteps.tap(list.findViewById(R.id.btn_manage));
        }
        for (int row : rows) {
            AgentSteps.tapRow(list.findViewById(R.id.list), row);
        }
        AgentSteps.tap(list.findViewById(button));
    }

    /** The confirming dialog's texts, then its positive button. */
    static List<String> confirm() {
        AlertDialog ask = AgentSteps.alert();
        assertNotNull("no confirmation", ask);
        List<String> texts = AppDriver.texts(ask.getWindow().getDecorView());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(1500);
        return texts;
    }

    static String count(PubItemListActivity list) {
        return ((android.widget.TextView) list.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void closeAListingAndPutItBackOnSale() {
        MainPageActivity main = AgentSteps.agentHome();
        ActiveItemListActivity active = open(main, "曝光上架", 2);
        assertEquals("曝光上架物件, 共有 2 筆", count(active));
        assertEquals(Arrays.asList("大安森林公園景觀三房", "信義區捷運兩房"), AgentSteps.rows(active));
        // by price, cheapest first; a search by words of the address; a blank search changes nothing
        AgentSteps.tap(active.getWindow().getDecorView(), "售價");
        assertTrue(AppDriver.waitFor(() -> AgentSteps.rows(active).equals(Arrays.asList("信義區捷運兩房", "大安森林公園景觀三房")), 5000));
        search(active, "大安區");
        assertEquals(Arrays.asList("大安森林公園景觀三房"), AgentSteps.rows(active));
        search(active, "");
        assertEquals(2, active.adapter.getCount());
        search(active, " ");
        assertEquals(2, active.adapter.getCount());

        // 信義區捷運兩房 closed: off the list, on 關閉中 with today's closing date
        batch(active, R.id.button_close_items, 0);
        assertEquals("你選擇了1筆物件轉為關閉", confirm().get(0));
        assertEquals("已完成", AgentSteps.toast());
        assertEquals(Arrays.asList("大安森林公園景觀三房"), AgentSteps.rows(active));
        assertEquals("曝光上架物件, 共有 1 筆", count(active));
        active.finish();
        EndItemListActivity closed = open(main, "關閉中物件", 1);
        assertEquals(Arrays.asList("信義區捷運兩房"), AgentSteps.rows(closed));
        assertTrue(AppDriver.texts(closed).toString(), AppDriver.texts(closed).contains("關閉日: " + AgentSteps.serverDay(0)));

        // back on sale from there
        batch(closed, R.id.button_up_items, 0);
        assertEquals("你選擇了1筆物件進行上架", confirm().get(0));
        assertEquals(0, closed.adapter.getCount());
        closed.finish();
        // opened again, the list names the account type remembered from the first visit (own listings)
        assertEquals("自刊物件, 共有 2 筆", count(open(main, "曝光上架", 2)));
    }

    /** The footer's shown batch buttons. */
    static List<String> buttons(PubItemListActivity list) {
        List<String> out = new java.util.ArrayList<>();
        for (int id : new int[] {R.id.button_onsale_items, R.id.button_up_items, R.id.button_delete_items, R.id.button_close_items}) {
            android.widget.Button b = list.findViewById(id);
            if (b.getVisibility() == View.VISIBLE) {
                out.add(b.getText().toString());
            }
        }
        return out;
    }

    /**
     * Each list offers the batch actions its listings can take; putting more on sale than the quota
     * leaves (7 rent listings put up first use it up) is refused for those over it; a closed listing can
     * be deleted.
     */
    @Test
    public void batchActionsPerListAndTheQuota() {
        MainPageActivity main = AgentSteps.agentHome();
        AgentSteps.useQuota(7);
        ActiveItemListActivity active = open(main, "曝光上架", 2);
        AgentSteps.tap(active.findViewById(R.id.btn_manage));
        assertEquals(Arrays.asList("轉為庫存", "關閉"), buttons(active));
        batch(active, R.id.button_onsale_items, 0);
        assertEquals("你選擇了1筆物件轉為庫存", confirm().get(0));
        assertEquals(Arrays.asList("信義區捷運兩房"), AgentSteps.rows(active));
        active.finish();

        // in stock now 3001 and 3003, one publish left: 3001 goes up, 3003 is refused, then refused alone
        PubItemListActivity stock = open(main, "可售庫存", 2);
        assertEquals(Arrays.asList("大安森林公園景觀三房", "中正區公寓整層"), AgentSteps.rows(stock));
        AgentSteps.tap(stock.findViewById(R.id.btn_manage));
        assertEquals(Arrays.asList("上架", "關閉"), buttons(stock));
        batch(stock, R.id.button_up_items, 0, 1);
        assertEquals("你選擇了2筆物件進行上架", confirm().get(0));
        assertEquals("以下物件無法處理：3003", AgentSteps.toast());
        assertEquals(Arrays.asList("中正區公寓整層"), AgentSteps.rows(stock));
        batch(stock, R.id.button_up_items, 0);
        confirm();
        AlertDialog refused = AgentSteps.alert();
        assertNotNull(refused);
        assertTrue(AppDriver.texts(refused.getWindow().getDecorView()).contains("以下物件無法處理：3003"));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // 3003 closed instead (the refused selection cleared first), then deleted from 關閉中
        AgentSteps.tap(stock.findViewById(R.id.btn_manage));
        batch(stock, R.id.button_close_items, 0);
        confirm();
        assertEquals(0, stock.adapter.getCount());
        stock.finish();
        EndItemListActivity closed = open(main, "關閉中物件", 1);
        AgentSteps.tap(closed.findViewById(R.id.btn_manage));
        assertEquals(Arrays.asList("轉為庫存", "上架", "刪除"), buttons(closed));
        batch(closed, R.id.button_delete_items, 0);
        assertEquals("你選擇了1筆物件進行刪除", confirm().get(0));
        assertEquals(0, closed.adapter.getCount());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.pid_not_found).getVisibility());
    }

    /**
     * The possibly-sold tab (listings not touched for 30 days: none); the account-type menu, whose choice
     * a company account's list keeps without tabs or batch actions, and remembers; a row opens the
     * listing's own detail; the rent deals list.
     */
    @Test
    public void possiblySoldTabAccountTypeAndDetail() {
        MainPageActivity main = AgentSteps.agentHome();
        ActiveItemListActivity active = open(main, "曝光上架", 2);
        AgentSteps.tap(active.findViewById(R.id.tabPossiblySold));
        assertTrue(AppDriver.waitFor(() -> active.findViewById(R.id.not_found_block_overdue).getVisibility() == View.VISIBLE, 5000));
        assertEquals(0, active.adapter.getCount());
        assertEquals(View.VISIBLE, active.findViewById(R.id.possiblySoldInfoBanner).getVisibility());
        AgentSteps.tap(active.findViewById(R.id.tabAll));
        assertTrue(AppDriver.waitFor(() -> active.adapter.getCount() == 2, 5000));

        AgentSteps.tap(active.findViewById(R.id.menu_btn));
        assertTrue(active.slidingMenu2.isMenuShowing());
        AgentSteps.tap(((com.zennotia.mobile.ui.SideMenu) active.slidingMenu2).menuLayout, "子帳號自刊物件");
        assertTrue(AppDriver.waitFor(() -> count(active).equals("子帳號自刊物件, 共有 2 筆"), 5000));
        assertEquals(View.GONE, active.findViewById(R.id.bottomMultiSelectBar).getVisibility());
        active.finish();
        ActiveItemListActivity again = open(main, "曝光上架", 2);
        assertEquals("子帳號自刊物件, 共有 2 筆", count(again));
        assertFalse(again.findViewById(R.id.btn_manage).isShown());

        AgentSteps.tapRow(again.findViewById(R.id.list), 1);
        android.content.Intent detail = AppDriver.nextStarted(3000);
        assertNotNull(detail);
        assertEquals(com.zennotia.mobile.activity.SellItemDetailActivity3.class.getName(), detail.getComponent().getClassName());
        assertEquals("3002", detail.getStringExtra("hid"));
        assertTrue(detail.getBooleanExtra("publ", false));
        android.app.Activity page = AppDriver.launch(detail);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(page).contains("台北市信義區松仁路"), 5000));
        page.finish();

        // the rent deals (已成交): 3015, let 14 days ago
        again.finish();
        PubItemListActivity deals = open(main, "已成交物件", 1);
        assertEquals(Arrays.asList("大安區溫馨雅房"), AgentSteps.rows(deals));
        assertTrue(AppDriver.texts(deals).toString(), AppDriver.texts(deals).contains("成交日: " + AgentSteps.serverDay(14)));
    }
}
