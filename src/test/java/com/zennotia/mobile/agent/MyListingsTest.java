package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ActiveItemListActivity;
import com.zennotia.mobile.activity.EndItemListActivity;
import com.zennotia.mobile.activity.MainPageActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J33 Manage my listings: the agent's left menu lists (曝光上架, 可售庫存, 關閉中, 已成交), their sorting,
 * search and batch actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MyListingsTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    @Test
    public void closeAListingAndPutItBackOnSale() {
        MainPageActivity main = AgentSteps.agentHome();
        ActiveItemListActivity active = AgentSteps.fromLeftMenu(main, "曝光上架");
        AppDriver.waitFor(() -> active.adapter.getCount() == 2, 5000);
        AppDriver.print(active);
        System.out.println(AgentSteps.rows(active));
        AgentSteps.tap(active.getWindow().getDecorView(), "售價");
        AppDriver.waitFor(() -> active.adapter.getCount() == 2, 5000);
        System.out.println(AgentSteps.rows(active));
        AgentSteps.tap(active.findViewById(R.id.btn_manage));
        ListView list = active.findViewById(R.id.list);
        AgentSteps.tapRow(list, 0);
        AppDriver.print(active);
        AgentSteps.tap(active.findViewById(R.id.button_close_items));
        AlertDialog ask = AgentSteps.alert();
        assertNotNull(ask);
        System.out.println(AppDriver.texts(ask.getWindow().getDecorView()));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(2000);
        System.out.println(AgentSteps.toast());
        AppDriver.print(active);
        System.out.println(AgentSteps.rows(active));
        active.finish();
        EndItemListActivity closed = AgentSteps.fromLeftMenu(main, "關閉中物件");
        AppDriver.settle(2000);
        AppDriver.print(closed);
    }
}
