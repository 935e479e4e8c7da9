/*
 * Drives the 戰情分析 flow under Robolectric against a fresh test server: the introduction pages, the
 * analysis of the agent's work areas and the area picker. throughIntro taps each introduction page
 * in turn and hands the analysis Intent that follows to shown, which launches it and waits until
 * analyzeView is visible. areaPicker opens the area dialog and ranking flattens the current
 * ranking into one string. The introduction appears only on the first entry, so within a test the
 * second entry opens the analysis directly.
 */
package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.Post2Activity;
import com.zennotia.mobile.activity.PubInStockItemListActivity;
import com.zennotia.mobile.activity.SellMktAnalyzeActivity;
import com.zennotia.mobile.activity.SellMktAnalyzeIntroActivity;
import com.zennotia.mobile.home.Journey;
import com.zennotia.mobile.ui.ListingFormListener;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * 戰情分析: the introduction, then the market of the agent's work areas (the districts of his sale
 * listings): potential buyers and the area's rankings; another area picked.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketAnalysisTest {

    @Before
    public void resetServer() {
        // Called only for its effect; the returned server is not kept.
        AppDriver.server();
    }

    /** The analysis screen, once its answer is shown. */
    static SellMktAnalyzeActivity shown(Intent intent) {
        assertEquals(SellMktAnalyzeActivity.class.getName(), intent.getComponent().getClassName());
        SellMktAnalyzeActivity mkt = AppDriver.launch(intent);
        // The analysis view stays hidden until its answer arrives, so this wait of up to 10 s is
        // what makes the returned screen readable.
        assertTrue("the analysis", AppDriver.waitFor(() -> mkt.analyzeView.getVisibility() == View.VISIBLE, 10000));
        return mkt;
    }

    /** The introduction's five pages tapped through; the last opens the analysis. */
    static SellMktAnalyzeActivity throughIntro(Intent intent, boolean skipShown) {
        assertEquals(SellMktAnalyzeIntroActivity.class.getName(), intent.getComponent().getClassName());
        SellMktAnalyzeIntroActivity intro = AppDriver.launch(intent);
        // The first entry shows no 跳過介紹, so callers pass false on a first visit.
        assertEquals(skipShown, AgentSteps.find(intro.getWindow().getDecorView(), "跳過介紹") != null);
        for (View page : intro.pages) {
            // Each tap advances one page; the screen must not finish before the last page is
            // tapped.
            assertFalse(intro.isFinishing());
            AgentSteps.tap(page);
        }
        assertTrue(intro.isFinishing());
        // The last tap finishes the introduction and starts the analysis, whose Intent is taken
        // here.
        return shown(AppDriver.nextStarted(2000));
    }

    static Dialog areaPicker(ListingFormListener view) {
        AgentSteps.tap(view, "更換區域");
        // The latest recorded dialog is taken as the picker the tap just opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        return picker;
    }

    /** The ranking now shown: its rows, rank name value. */
    static String ranking(ListingFormListener view) {
        // Joins the ranking's texts, e.g. "萬/坪 1 中正晶華 48.3": the unit, then rank, name and value
        // for each row.
        return String.join(" ", AppDriver.texts(view.rankLayout));
    }

    /**
     * The agent's areas are 中正區 (in-stock 3003, 3013, 3014), 大安區 and 信義區 (3001, 3002): 中正區, with the most
     * listings, shows first. 返回 in the picker keeps it; 信義區 shows that district's buyers and rankings.
     */
    @Test
    public void workAreasBuyersAndRankings() {
        MainPageActivity main = AgentSteps.agentHome();
        SellMktAnalyzeActivity mkt = throughIntro(AgentSteps.tapHome(main, "戰情分析"), false);
        ListingFormListener view = mkt.analyzeView;
        // 中正區 has three listings, against one each in 大安區 and 信義區, so it is chosen first.
        assertEquals("台北市中正區", view.areaText.getText().toString());
        assertEquals("潛在買方：1 人", view.buyerText.getText().toString());
        assertEquals(List.of("社區實價單價"), AppDriver.texts(view.tabBar));
        assertEquals("萬/坪 1 中正晶華 48.3", ranking(view));

        Dialog picker = areaPicker(view);
        assertTrue(AppDriver.texts(picker.getWindow().getDecorView()).containsAll(List.of("台北市", "中正區", "大安區", "信義區")));
        // 返回 closes the picker and leaves the area unchanged.
        AgentSteps.tap(picker.getWindow().getDecorView(), "返回");
        assertFalse(picker.isShowing());
        assertEquals("台北市中正區", view.areaText.getText().toString());

        picker = areaPicker(view);
        AgentSteps.tap(picker.getWindow().getDecorView(), "信義區");
        assertFalse(picker.isShowing());
        // The new area loads after the picker closes, hence the wait.
        assertTrue(AppDriver.waitFor(() -> "台北市信義區".equals(view.areaText.getText().toString()), 5000));
        assertEquals("潛在買方：1 人", view.buyerText.getText().toString());
        // 信義區 offers three ranking tabs, where 中正區 had one.
        assertEquals(List.of("社區實價單價", "熱門物件", "在售物件型態"), AppDriver.texts(view.tabBar));
        assertEquals("萬/坪 1 信義之星 78.5", ranking(view));
        AgentSteps.tap(view.tabBar, "熱門物件");
        // Switching tabs is asserted with no wait.
        assertEquals("瀏覽數 1 信義區捷運兩房 210", ranking(view));
        AgentSteps.tap(view.tabBar, "在售物件型態");
        assertEquals("筆數 1 電梯大樓 1", ranking(view));
    }

    /**
     * The introduction shows once (without 跳過介紹 the first time); 什麼是賣屋市場分析？ shows it again, now
     * with 跳過介紹; 委託刊登賣屋 opens the in-stock listings.
     */
    @Test
    public void introOnceThenStraightInAndShortcuts() {
        MainPageActivity main = AgentSteps.agentHome();
        SellMktAnalyzeActivity first = throughIntro(AgentSteps.tapHome(main, "戰情分析"), false);
        // Finishing the first screen leaves the home page to start the next entry.
        first.finish();
        // shown asserts the analysis class, so an introduction appearing again would fail here.
        SellMktAnalyzeActivity mkt = shown(AgentSteps.tapHome(main, "戰情分析"));

        AgentSteps.tap(mkt.analyzeView, "什麼是賣屋市場分析？");
        // The link finishes the analysis and starts the introduction, this time with 跳過介紹.
        assertTrue(mkt.isFinishing());
        Intent introIntent = AppDriver.nextStarted(2000);
        assertEquals(SellMktAnalyzeIntroActivity.class.getName(), introIntent.getComponent().getClassName());
        SellMktAnalyzeIntroActivity intro = AppDriver.launch(introIntent);
        // Skipping finishes the introduction and starts a new analysis screen.
        AgentSteps.tap(intro.getWindow().getDecorView(), "跳過介紹");
        assertTrue(intro.isFinishing());
        mkt = shown(AppDriver.nextStarted(2000));

        AgentSteps.tap(mkt.analyzeView, "委託刊登賣屋");
        Intent stock = AppDriver.nextStarted(2000);
        assertEquals(PubInStockItemListActivity.class.getName(), stock.getComponent().getClassName());
        assertEquals("S", stock.getStringExtra("objind"));
        // Opening the in-stock list also finishes the analysis.
        assertTrue(mkt.isFinishing());
    }

    /** Member 1002 (an owner, no sale listings) has no work area: the server's notice offers 立即刊登. */
    @Test
    public void noWorkAreaOffersToPost() {
        Journey.login("mei@example.com", "mei24680");
        MainPageActivity main = Journey.toMainPage();
        AppDriver.settle(1000);
        Intent intent = AgentSteps.tapHome(main, "戰情分析");
        SellMktAnalyzeIntroActivity intro = AppDriver.launch(intent);
        // No skipShown check here; each page is tapped to reach the analysis.
        for (View page : intro.pages) {
            AgentSteps.tap(page);
        }
        // Launched directly, not through shown, because analyzeView never becomes visible here and
        // shown would time out.
        SellMktAnalyzeActivity mkt = AppDriver.launch(AppDriver.nextStarted(2000));
        // The notice is an androidx AlertDialog, not android.app.AlertDialog, so the wait checks
        // that type before casting.
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        androidx.appcompat.app.AlertDialog notice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = AppDriver.texts(notice.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("尚無經營區域", "刊登出售物件後即可查看商圈分析", "立即刊登", "回上一頁")));
        assertEquals(View.GONE, mkt.analyzeView.getVisibility());
        // The positive button is 立即刊登; it finishes the analysis and opens posting with objind "S".
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent post = AppDriver.nextStarted(2000);
        assertEquals(Post2Activity.class.getName(), post.getComponent().getClassName());
        assertEquals("S", post.getStringExtra("objind"));
        assertTrue(mkt.isFinishing());
    }
}
