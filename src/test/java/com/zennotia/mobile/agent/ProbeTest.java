package com.zennotia.mobile.agent;

import android.app.Activity;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.MainPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Before
    public void reset() {
        AppDriver.server();
    }

    @Test
    public void probe() {
        MainPageActivity main = AgentSteps.agentHome();
        for (String label : new String[]{"曝光上架", "可售庫存", "關閉中物件", "優先排序", "出售更新排序", "已成交物件"}) {
            try {
                Activity a = AgentSteps.fromLeftMenu(main, label);
                AppDriver.settle(2000);
                AppDriver.print(a);
                a.finish();
            } catch (Throwable t) {
                System.out.println("!! " + label + ": " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
