package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.SellPrioritySortActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J35 Priority sort (優先排序): the agent's slot group (2 slots, 3001 in one) from the left menu; the sheet
 * of published sale listings to add or to replace a slot's listing with.
 */
@RunWith(RobolectricTestRunner.class)
public class PrioritySortTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    static Dialog sheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    static List<String> texts(Dialog d) {
        return AppDriver.texts(d.getWindow().getDecorView());
    }

    /** The tip the page shows over itself (or the sheet), if any. */
    static String tip(SellPrioritySortActivity page) {
        return page.tipOverlay == null || page.tipOverlay.tipView == null ? null
                : page.tipOverlay.tipView.getText().toString();
    }

    @Test
    public void addAListingToTheFreeSlot() {
        MainPageActivity main = AgentSteps.agentHome();
        SellPrioritySortActivity page = AgentSteps.fromLeftMenu(main, "優先排序");
        AppDriver.waitFor(() -> page.contentScroll.getVisibility() == View.VISIBLE, 5000);
        List<String> shown = AppDriver.texts(page);
        System.out.println(shown);
        AgentSteps.tap(page.addQuotaButton);
        AppDriver.settle(1000);
        Dialog sheet = sheet();
        System.out.println(texts(sheet));
        // nothing chosen yet
        AgentSteps.tap(sheet.getWindow().getDecorView(), "確認新增");
        System.out.println(AgentSteps.alert() == null ? null : AppDriver.texts(AgentSteps.alert().getWindow().getDecorView()));
        AgentSteps.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AgentSteps.tap(sheet.getWindow().getDecorView(), "信義區捷運兩房");
        System.out.println(texts(sheet));
        AgentSteps.tap(sheet.getWindow().getDecorView(), "確認新增");
        AppDriver.settle(1500);
        System.out.println(sheet.isShowing() + " " + tip(page));
        System.out.println(AppDriver.texts(page));
    }
}
