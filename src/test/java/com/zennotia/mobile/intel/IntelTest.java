package com.zennotia.mobile.intel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.IntelActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.favourites.MemberLogin;
import com.zennotia.mobile.favourites.RealTabHost;
import com.zennotia.mobile.ui.ItemListView2;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class IntelTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Taps the view showing text, or the nearest ancestor that takes taps. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text + " in " + AppDriver.texts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppDriver.settle(300);
    }

    static IntelActivity signedInIntel() {
        MainPageActivity main = MemberLogin.startToMainPage();
        MemberLogin.signInFromTab(main, 1);
        AppDriver.settle(1000);
        tap(main.getWindow().getDecorView(), "好屋來找你");
        Intent intel = AppDriver.nextStarted(3000);
        assertNotNull("好屋來找你 opened nothing", intel);
        assertEquals(IntelActivity.class.getName(), intel.getComponent().getClassName());
        return AppDriver.launch(intel);
    }

    /** A sub-tab's list texts, once its answer came (rows of collapsed headers). */
    static List<String> page(IntelActivity intel, int index) {
        ItemListView2 list = intel.pages.get(index);
        assertTrue("list " + index, AppDriver.waitFor(() -> !AppDriver.texts(list).isEmpty(), 10000));
        return AppDriver.texts(list);
    }

    /**
     * J20: 好屋來找你 on the home page; member 1001 searched 信義區 2房 (sale) and 西屯區 (rent) and
     * subscribed to 大安區 2000-3000萬, and follows 3001.
     */
    @Test
    public void recommendedHomesOpenTheirDetails() {
        IntelActivity intel = signedInIntel();
        // 新屋快報 first: the new listings his conditions meet, one header per day; 降價通知: 3002.
        assertEquals(1, intel.tabLayout.getSelectedTabPosition());
        List<String> fresh = page(intel, 1);
        assertEquals(fresh.toString(), 2, fresh.size());
        assertTrue(fresh.toString(), fresh.stream().allMatch(t -> t.endsWith("新增1筆")));
        assertEquals(1, page(intel, 0).size());

        // 推薦好屋: one header for today's two (3001 is followed, so not recommended), opened.
        intel.tabLayout.getTabAt(2).view.performClick();
        AppDriver.settle(500);
        assertEquals(2, intel.tabLayout.getSelectedTabPosition());
        List<String> recommended = page(intel, 2);
        assertTrue(recommended.toString(), recommended.get(0).endsWith("共有2筆推薦物件"));
        tap(intel.pages.get(2), recommended.get(0));
        recommended = AppDriver.texts(intel.pages.get(2));
        assertTrue(recommended.toString(), recommended.containsAll(List.of("根據您最近的搜尋條件 台北市 信義區 2房",
                "信義區捷運兩房", "1980萬")));

        // A row opens its detail; back from it, the row says when it was seen.
        tap(intel.pages.get(2), "信義區捷運兩房");
        Intent detail = AppDriver.nextStarted(3000);
        assertNotNull("the row opened nothing", detail);
        assertEquals(SellItemDetailActivity3.class.getName(), detail.getComponent().getClassName());
        assertEquals("3002", detail.getStringExtra("hid"));
        assertEquals("itemCache.listDetail3", detail.getStringExtra("task"));
        shadowOf(intel).receiveResult(detail, Activity.RESULT_CANCELED, null);
        AppDriver.settle(500);
        List<String> seen = AppDriver.texts(intel.pages.get(2));
        assertTrue(seen.toString(), seen.stream().anyMatch(t -> t.matches("於\\d+秒前看過")));
    }
}
