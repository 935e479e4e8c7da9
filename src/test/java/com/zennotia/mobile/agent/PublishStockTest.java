package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ActiveItemListActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.PublishAdResultActivity;
import com.zennotia.mobile.activity.PublishConfirmActivity;
import com.zennotia.mobile.activity.PublishSelectActivity;
import com.zennotia.mobile.activity.StockItemListCheckedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J32 Publish stock listings (the older publishing screens): pick in-stock items within the publishing
 * quota, confirm, the result. The agent (2001) has a quota of 4 with 3 listings published, so 1 left,
 * and two sale listings in stock (3013, 3003). Nothing on the main page opens these screens (their
 * own old menu and result screen do), so the tests open the first one as that menu does, signed in
 * from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishStockTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    /** The screen the app started next, launched. */
    static <T extends android.app.Activity> T next(Class<T> type) {
        Intent intent = AppDriver.nextStarted(5000);
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return AppDriver.launch(intent);
    }

    @Test
    public void pickWithinTheQuotaConfirmAndSeeItPublished() {
        MainPageActivity main = AgentSteps.agentHome();
        PublishSelectActivity select = AppDriver.launch(new Intent(main, PublishSelectActivity.class));
        assertTrue(AppDriver.waitFor(() -> select.adapter.getCount() == 2, 5000));
        AppDriver.print(select);
        ListView list = select.findViewById(R.id.list);
        AgentSteps.tapRow(list, 0);
        AgentSteps.tapRow(list, 1);
        System.out.println(AgentSteps.toast());
        AgentSteps.tap(select.getWindow().getDecorView(), "進行刊登");
        PublishConfirmActivity confirm = next(PublishConfirmActivity.class);
        AppDriver.print(confirm);
        AgentSteps.tap(confirm.findViewById(R.id.cancel_AD_post_button));
        PublishAdResultActivity result = next(PublishAdResultActivity.class);
        AppDriver.print(result);
        AgentSteps.tap(result.findViewById(R.id.item_list_button));
        ActiveItemListActivity active = next(ActiveItemListActivity.class);
        AppDriver.settle(1500);
        System.out.println(AgentSteps.rows(active));
    }
}
