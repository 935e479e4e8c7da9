/*
 * Tests the sale and rent update lists reached from the agent's left menu. open() treats the
 * adapter reaching an expected row count as the sign that loading is done. row() reads one row's
 * texts, and button() finds a labelled view or fails while listing the screen's texts. One test
 * shows that a listing with no updates left cannot be checked, then updates a checked row and then
 * all rows while the remaining count falls. The other test sorts by price, searches, uses up
 * 3001's updates until a fourth is refused, and opens the rent list.
 */
package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.UpdateItemListActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Update-sort (物件更新): the agent's listings on sale from the left menu, updated one by one or all
 * at once. 3001 has 3 manual updates left today, 3002 none.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateSortTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    static UpdateItemListActivity open(MainPageActivity main, String row, int count) {
        UpdateItemListActivity list = AgentSteps.fromLeftMenu(main, row);
        // If the list loads with a different number of rows, the test fails after 5000 ms.
        assertTrue(AppDriver.waitFor(() -> list.adapter.getCount() == count, 5000));
        return list;
    }

    /** What row i shows. */
    static List<String> row(UpdateItemListActivity list, int i) {
        // Rows are addressed by position in the ListView whose id is list.
        return AppDriver.texts(AgentSteps.row(list.findViewById(R.id.list), i));
    }

    static View button(UpdateItemListActivity list, String text) {
        View b = AgentSteps.find(list.getWindow().getDecorView(), text);
        // The failure message carries every text on the screen, so a missing button shows what was
        // there instead.
        assertTrue(text + " in " + AppDriver.texts(list), b != null);
        return b;
    }

    @Test
    public void updateTheCheckedListingThenAll() {
        MainPageActivity main = AgentSteps.agentHome();
        UpdateItemListActivity update = open(main, "出售更新排序", 2);
        assertEquals(Arrays.asList("大安森林公園景觀三房", "信義區捷運兩房"), AgentSteps.rows(update));
        assertTrue(row(update, 0).contains("可手動更新: 3次"));
        ListView list = update.findViewById(R.id.list);
        // 3002 has no update left: it cannot be checked
        AgentSteps.tapRow(list, 1);
        assertEquals("今日更新次數已使用完畢", AgentSteps.toast());
        // Called only for its assertion that 全部更新 is present before anything is checked.
        button(update, "全部更新");
        AgentSteps.tapRow(list, 0);
        AgentSteps.tap(button(update, "更新已勾選"));
        // The toast appears only after the request completes, so it is polled rather than read
        // once.
        assertTrue(AppDriver.waitFor(() -> "更新需求已送出".equals(AgentSteps.toast()), 5000));
        // The one manual update lowers 3001's count from 3 to 2.
        assertTrue(AppDriver.waitFor(() -> row(update, 0).contains("可手動更新: 2次"), 5000));
        String today = AgentSteps.serverDay(0);
        // The updated row's 上架日 must start with the day AgentSteps.serverDay(0) returns.
        assertTrue(row(update, 0).toString(), row(update, 0).stream().anyMatch(t -> t.startsWith("上架日: " + today)));
        // Updating all moves row 0 from 2 to 1, while row 1 stays at 0.
        AgentSteps.tap(button(update, "全部更新"));
        assertTrue(AppDriver.waitFor(() -> row(update, 0).contains("可手動更新: 1次"), 5000));
        assertTrue(row(update, 1).contains("可手動更新: 0次"));
    }

    /**
     * Sorting by price; the rent list's own sort by update time; nothing found, nothing to update; no
     * update left, the update refused.
     */
    @Test
    public void sortsSearchAndRefusedUpdates() {
        MainPageActivity main = AgentSteps.agentHome();
        UpdateItemListActivity update = open(main, "出售更新排序", 2);
        AgentSteps.tap(update.getWindow().getDecorView(), "售價");
        // Sorting by 售價 puts 信義區捷運兩房 ahead of 大安森林公園景觀三房.
        assertTrue(AppDriver.waitFor(() -> AgentSteps.rows(update).equals(Arrays.asList("信義區捷運兩房", "大安森林公園景觀三房")), 5000));

        com.zennotia.mobile.ui.SrchBar bar = update.findViewById(R.id.srch_bar);
        bar.editText.setText("台中");
        bar.editText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // A search matching nothing shows pid_not_found and disables updating all.
        assertTrue(AppDriver.waitFor(() -> update.findViewById(R.id.pid_not_found).isShown(), 5000));
        assertFalse(button(update, "全部更新").isEnabled());
        bar.editText.setText("大安");
        bar.editText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(AppDriver.waitFor(() -> update.adapter.getCount() == 1, 5000));
        assertTrue(button(update, "全部更新").isEnabled());
        // three updates use up 3001's; a fourth is refused
        for (int left = 2; left >= 0; left--) {
            AgentSteps.tap(button(update, "全部更新"));
            // Built in each pass, so each lambda captures that pass's expected text: 3 becomes 2,
            // then 1, then 0.
            String shown = "可手動更新: " + left + "次";
            assertTrue(AppDriver.waitFor(() -> row(update, 0).contains(shown), 5000));
        }
        AgentSteps.tap(button(update, "全部更新"));
        // A fourth update with none left is refused with this toast.
        assertTrue(AppDriver.waitFor(() -> "排序更新失敗，請稍後再試".equals(AgentSteps.toast()), 5000));
        update.finish();

        UpdateItemListActivity rent = open(main, "出租更新排序", 1);
        List<String> shown = AppDriver.texts(rent.findViewById(R.id.sort_bar));
        // The rent list's sort bar has exactly these three labels in this order, including 更新時間.
        assertEquals(Arrays.asList("上架時間", "更新時間", "租金"), shown);
        assertEquals(Arrays.asList("信義區精緻套房"), AgentSteps.rows(rent));
    }
}
