/*
 * Drives the agent's priority-sort page under Robolectric. open() reaches the page through the
 * agent home's left menu and waits until its content scroll is visible. sheet() taps a button and
 * returns the newest dialog once the static PrioritySortUi.state stops loading, and the tests then
 * tap rows and buttons inside that dialog's own window. submit() listens on both the page's and
 * the sheet's decor views to capture the tip text added after a submit, while message() reads and
 * dismisses an alert. The tests check the slot counts, the add button hiding at zero free slots,
 * the selection limit and replacing a slot's listing.
 */
package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.SellPrioritySortActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Priority sort (優先排序): the agent's slot group (2 slots, 3001 in one) from the left menu; the sheet
 * of published sale listings to add, or to replace a slot's listing with.
 */
@RunWith(RobolectricTestRunner.class)
public class PrioritySortTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    static SellPrioritySortActivity open() {
        MainPageActivity main = AgentSteps.agentHome();
        SellPrioritySortActivity page = AgentSteps.fromLeftMenu(main, "優先排序");
        // A false from waitFor after 5000 ms fails the test here rather than handing back a page
        // whose content has not appeared.
        assertTrue(AppDriver.waitFor(() -> page.contentScroll.getVisibility() == View.VISIBLE, 5000));
        return page;
    }

    /** The sheet a tap on view opened, its list loaded. */
    static Dialog sheet(View view) {
        AgentSteps.tap(view);
        // ShadowDialog.getLatestDialog reports the most recently shown dialog, so the null and
        // isShowing check fails if the tap opened nothing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        // The sheet's list loads asynchronously; waiting on the shared static loading flag keeps
        // later text checks from reading an empty list.
        assertTrue(AppDriver.waitFor(() -> !com.zennotia.mobile.ui.PrioritySortUi.state.loading, 5000));
        return d;
    }

    static List<String> texts(Dialog d) {
        // Sheet content lives in the dialog's own window, so the activity's texts would not
        // include it.
        return AppDriver.texts(d.getWindow().getDecorView());
    }

    static void tap(Dialog d, String text) {
        AgentSteps.tap(d.getWindow().getDecorView(), text);
    }

    /**
     * Taps the sheet's submit button showing text; the tip the page then shows over itself (for 2.5 s), caught as
     * it is added, since the looper's clock can pass the tip's 2.5 s within one wait step.
     */
    static String submit(Dialog d, SellPrioritySortActivity page, String text) {
        View button = AgentSteps.find(d.getWindow().getDecorView(), text);
        AppDriver.settle(900);
        // A one-element array lets the anonymous listener hand its result back, since a captured
        // local must be effectively final.
        String[] shown = new String[1];
        ViewGroup.OnHierarchyChangeListener catcher = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only TextView children are recorded, and a later added TextView overwrites an
                // earlier one.
                if (child instanceof TextView) {
                    shown[0] = ((TextView) child).getText().toString();
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        };
        // Both windows are watched because the tip may be added to the page's decor or to the
        // sheet's.
        ViewGroup[] decors = {(ViewGroup) page.getWindow().getDecorView(), (ViewGroup) d.getWindow().getDecorView()};
        for (ViewGroup decor : decors) {
            // This replaces any hierarchy listener the decor already had; it is set back to null
            // after the wait.
            decor.setOnHierarchyChangeListener(catcher);
        }
        button.performClick();
        // The wait's result is not asserted: if no tip appears within 5000 ms, null is returned
        // and the caller's assertEquals fails instead.
        AppDriver.waitFor(() -> shown[0] != null, 5000);
        for (ViewGroup decor : decors) {
            decor.setOnHierarchyChangeListener(null);
        }
        return shown[0];
    }

    /** The texts of a message dialog over the sheet, then closed. */
    static List<String> message() {
        AlertDialog m = AgentSteps.alert();
        assertTrue(m != null);
        List<String> texts = AppDriver.texts(m.getWindow().getDecorView());
        // Pressing the positive button closes the alert, so later taps reach the sheet underneath.
        m.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return texts;
    }

    @Test
    public void addAListingToTheFreeSlot() {
        SellPrioritySortActivity page = open();
        List<String> shown = AppDriver.texts(page);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("共2筆", "已使用1筆，剩餘1筆", "大安森林公園景觀三房", "新增優先排序物件")));
        assertFalse(shown.contains("本月已無可用筆數"));
        Dialog sheet = sheet(page.addQuotaButton);
        assertTrue(texts(sheet).toString(), texts(sheet).containsAll(Arrays.asList("最多可選1筆", "信義區捷運兩房", "確認新增")));
        // nothing chosen yet
        tap(sheet, "確認新增");
        // The first text of the alert is its message, shown because confirming with no listing
        // chosen is refused.
        assertEquals("請至少選擇一筆物件", message().get(0));
        tap(sheet, "信義區捷運兩房");
        assertTrue(texts(sheet).contains("已選1筆"));
        // A successful add closes the sheet, checked on the next line.
        assertEquals("已新增優先排序物件", submit(sheet, page, "確認新增"));
        assertFalse(sheet.isShowing());
        // The page refreshes asynchronously; usage moves from 1 of 2 to 2 of 2 only after the add
        // is applied.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(page).contains("已使用2筆，剩餘0筆"), 5000));
        shown = AppDriver.texts(page);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("本月已無可用筆數", "大安森林公園景觀三房", "信義區捷運兩房")));
        // With 0 slots left, the add button is hidden as GONE, not merely disabled.
        assertEquals(View.GONE, page.addQuotaButton.getVisibility());
    }

    /** The free slots limit the choice; a slot's listing replaced by another. */
    @Test
    public void theLimitAndAReplacement() {
        // Publishing listing 3013 first gives the sheet a second candidate, so two choices compete
        // for the single free slot.
        AgentSteps.agentCall("item.publish.multi.item", "{\"hids\":[\"3013\"]}");
        SellPrioritySortActivity page = open();
        Dialog sheet = sheet(page.addQuotaButton);
        assertTrue(texts(sheet).containsAll(Arrays.asList("信義區捷運兩房", "中正區介接電梯兩房")));
        tap(sheet, "信義區捷運兩房");
        tap(sheet, "中正區介接電梯兩房");
        // The second tap exceeds the one free slot, so it is refused with an alert and the count
        // stays at 1.
        assertEquals("最多只能選擇1筆物件", message().get(0));
        assertTrue(texts(sheet).contains("已選1筆"));
        tap(sheet, "取消");
        assertFalse(sheet.isShowing());

        // The replace sheet opens from the 更換 button inside the slot container.
        Dialog replace = sheet(AgentSteps.find(page.slotContainer, "更換"));
        assertTrue(texts(replace).toString(), texts(replace).containsAll(Arrays.asList("更換優先排序物件", "信義區捷運兩房", "中正區介接電梯兩房")));
        tap(replace, "確認更換");
        assertEquals("請選擇一筆要更換的物件", message().get(0));
        tap(replace, "中正區介接電梯兩房");
        assertEquals("已更換優先排序物件", submit(replace, page, "確認更換"));
        // After the replacement, the slot shows the new listing and no longer shows the old one,
        // while usage stays at 1 of 2 because no extra slot is taken.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(page.slotContainer).contains("中正區介接電梯兩房"), 5000));
        assertFalse(AppDriver.texts(page.slotContainer).contains("大安森林公園景觀三房"));
        assertTrue(AppDriver.texts(page).contains("已使用1筆，剩餘1筆"));
    }
}
