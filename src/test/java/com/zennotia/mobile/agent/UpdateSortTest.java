package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.UpdateItemListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateSortTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    @Test
    public void probe() {
        MainPageActivity main = AgentSteps.agentHome();
        UpdateItemListActivity update = AgentSteps.fromLeftMenu(main, "出售更新排序");
        assertTrue(AppDriver.waitFor(() -> update.adapter.getCount() == 2, 5000));
        AppDriver.print(update);
        ListView list = update.findViewById(R.id.list);
        System.out.println(AgentSteps.rows(update));
        AgentSteps.tapRow(list, 1);
        System.out.println(AgentSteps.toast());
        AgentSteps.tapRow(list, 0);
        AppDriver.print(update);
        AgentSteps.tap(update.getWindow().getDecorView(), "更新已勾選");
        AppDriver.settle(2000);
        System.out.println(AgentSteps.toast());
        AppDriver.print(update);
        AgentSteps.tap(update.getWindow().getDecorView(), "全部更新");
        AppDriver.settle(2000);
        System.out.println(AgentSteps.toast());
        AppDriver.print(update);
    }
}
