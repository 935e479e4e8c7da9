/*
 * Shows a market analysis for one selected area and lets the user switch areas, open the intro
 * pages or go to posting. onCreate builds a single ListingFormListener view, then routes the
 * launch intent through onNewIntent, which calls loadAnalysis with a zip code or null.
 * loadAnalysis asks SellMarketAreaManager for results and either shows a server dialog or stores
 * the parsed data in the activity's fields. The view reads those fields through the data()
 * callback when refresh() runs, and its callbacks (onPicked and others) write back into the same
 * fields and start new loads.
 */
package com.zennotia.mobile.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.manager.SellMarketAreaManager;
import com.zennotia.mobile.ui.ListingFormListener;
import com.zennotia.mobile.ui.SellMktAnalyzeAreaFormView;
import com.zennotia.mobile.ui.ToolbarController;

import app.browser.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;

public class SellMktAnalyzeActivity extends AppBaseActivity
{
    /**
     * Selected area, read by its "zipcode" key. It comes from the launch intent, from onPicked, or
     * from the first server reply, and that reply fills it only while it is still null.
     */
    public Map<String, String> picked;
    public int buyerNum;
    /**
     * Parsed from the first successful reply only; later loads keep this list.
     */
    public List<SellMktAnalyzeAreaFormView.SellMktAreaCity> workAreaCities;
    public List<ListingFormListener.AreaRankItem> areaRanks;

    public ToolbarController header;
    /**
     * analyzeView and workAreaPanel are set to the same ListingFormListener instance in
     * buildContent.
     */
    public ListingFormListener analyzeView;
    public ListingFormListener workAreaPanel;

    //region Data methods

    public void loadAnalysis(String zip)
    {
        // The view stays hidden until a successful reply has refreshed it, so stale numbers are
        // not shown during the load.
        analyzeView.setVisibility(View.GONE);
        showProgress();
        SellMarketAreaManager manager = new SellMarketAreaManager(this);

        manager.analyzeArea(zip, new SellMarketAreaManager.AreaAnalysisCallback() {
            @Override
            public void onResult(String error, Map<String, String> dialog, Integer buyerNumVal,
                                 String workAreaDataStr, Map<String, String> pickedVal,
                                 String areaRanksDataStr)
            {
                // An error string takes precedence over everything else in the reply; the progress
                // indicator is dismissed inside showError.
                if (!StringUtils.isEmpty(error)) {
                    showError(error);
                    return;
                }

                // A null dialog map marks a normal analysis reply; a non-null one means there is
                // no analysis to show.
                boolean isSuccess = (dialog == null);

                // the server sent a dialog instead of analysis data
                if (!isSuccess) {
                    String title = dialog.get("title");
                    String msg   = dialog.get("msg");
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            SellMktAnalyzeActivity.this.getContext());
                    // The dialog is not cancelable, so the user must choose a button. The positive
                    // button opens Post2Activity with objind "S", the negative one goes back, and
                    // both close this screen.
                    builder.setTitle(title).setMessage(msg).setCancelable(false)
                            .setPositiveButton("\u7acb\u5373\u520a\u767b", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int i)
                                {
                                    setSearchKey(AnalyticsEvents.sellmarketAnalyzeNoItemSellPostAdd);
                                    Intent intent = new Intent(getContext(),
                                                               Post2Activity.class);
                                    intent.putExtra("objind", "S");
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .setNegativeButton("\u56de\u4e0a\u4e00\u9801", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int i)
                                {
                                    SellMktAnalyzeActivity.this.finish();
                                }
                            })
                            .create().show();
                    return;
                }

                // Re-parsing is skipped once the list exists, so picking a new area does not
                // rebuild the work-area picker data.
                if (workAreaCities == null) {
                    Gson gson = new Gson();
                    workAreaCities = gson.fromJson(workAreaDataStr,
                                                                                 new TypeToken<List<SellMktAnalyzeAreaFormView.SellMktAreaCity>>(){}
                                                                                         .getType());
                }

                Gson gson2 = new Gson();
                // Unlike workAreaCities, the ranks are replaced on every successful load.
                areaRanks = gson2.fromJson(areaRanksDataStr, new TypeToken<List<ListingFormListener.AreaRankItem>>(){}.getType());

                buyerNum = buyerNumVal;
                if (picked == null) picked = pickedVal;
                // refresh() pulls the new values through data(), so every field must be assigned
                // before this call.
                analyzeView.refresh();
                analyzeView.setVisibility(View.VISIBLE);
                dismissProgress();
            }
        });
    }

    public void showError(String err)
    {
        // The finally block dismisses the progress indicator even if the toast or clearCache
        // throws.
        try {
            LOG.error(String.format("err: %s", err));
            showToast(getResources().getString(R.string.txt_data_error));
            clearCache();

        } finally {
            dismissProgress();
        }
    }

    //endregion

    //region Build

    public void addHeader(ViewGroup parent)
    {
        // The header layout is inflated straight into parent, and ToolbarController then wraps
        // that same parent; the bar itself is hidden right after.
        getLayoutInflater().inflate(R.layout.view_s3_header, parent);
        header = new ToolbarController(parent).setTitle(
                        getString(R.string.txt_sell_mkt_analyze_treat))
                .setBackListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                    }
                });
        header.setBarVisibility(View.GONE);
    }

    public void buildContent()
    {
        // Vertical container: the header is added first and the listing view below it, filling the
        // rest.
        LinearLayout parent = new LinearLayout(this);
        parent.setBackgroundColor(Color.parseColor("#efefef"));
        parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                             LinearLayout.LayoutParams.MATCH_PARENT));
        parent.setOrientation(LinearLayout.VERTICAL);

        addHeader(parent);
        ListingFormListener listing = new ListingFormListener(this, new ListingFormListener.SellMktAnalyzeViewListener()
        {
            @Override
            public Map data()
            {
                Map params = new HashMap<>();
                params.put("buyerNum", buyerNum);
                params.put("areaRanksData", areaRanks);
                params.put("workAreaData", workAreaCities);
                params.put("picked", picked);
                return params;
            }

            @Override
            public void gotoSellInStockActivity()
            {
                activityAdapter.shareItems(AnalyticsEvents.btnSellmarketAnalyzeToSellItemOnsale);
                finish();
            }

            @Override
            public void onPicked(Map<String, String> selected)
            {
                setSearchKey(AnalyticsEvents.sellmarketAnalyzeOperationArea);
                picked = selected;
                loadAnalysis(picked.get("zipcode"));
            }

            @Override
            public void onNav(View view)
            {
                // Leaves for the intro screen and finishes. The intro opens a new analyzer
                // instance when it is done.
                setSearchKey(AnalyticsEvents.sellmarketAnalyzeInfo);
                Intent intent = new Intent(SellMktAnalyzeActivity.this, SellMktAnalyzeIntroActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onWorkArea(View view)
            {
                LOG.debug("onWorkArea callback");
                workAreaPanel.showWorkAreaPicker();
            }

            @Override
            public void onTab(String key)
            {
                // The tab key is formatted into the analytics event name, for example key "price"
                // gives sellmarketAnalyzeFormat filled with "price".
                setSearchKey(String.format(AnalyticsEvents.sellmarketAnalyzeFormat, key));
                LOG.debug(String.format("onTab callback - key: %s", key));
            }

            @Override
            public void onMore(String key, String data1, boolean expanded)
            {
                // Only calls with expanded true are tagged; every call is logged.
                if (expanded)
                    setSearchKey(String.format(AnalyticsEvents.sellmarketAnalyzeMoreFormat, key, data1));
                LOG.debug(String.format("onMore callback - key: %s, type: %s, expand: %s",
                                    key, data1, expanded));
            }
        });

        listing.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                              LinearLayout.LayoutParams.MATCH_PARENT));
        this.workAreaPanel = listing;
        this.analyzeView = listing;
        parent.addView(analyzeView);
        setContentView(parent);
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The view must exist before onNewIntent, because loadAnalysis uses analyzeView at once.
        buildContent();
        ViewUtils.enableRootLayoutTransitions(this);
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);

        // A "from" extra blocks the gaCode check. For example, from="push" with a gaCode present
        // records nothing, because the else-if is never reached.
        if (intent.hasExtra("from")) {
            String from = intent.getStringExtra("from");
            if ("notice".equals(from))
                setSearchKey(AnalyticsEvents.messageSellmarketAnalyze);
        } else if (intent.hasExtra("gaCode")) {
            setSearchKey(intent.getStringExtra("gaCode"));
        }

        // A picked map in the intent replaces any earlier selection and is loaded by its zip code.
        // Without it, no zip is passed and the reply may supply picked.
        if (intent.hasExtra("sellMarketPickedData")) {
            picked = (Map<String, String>) intent.getSerializableExtra("sellMarketPickedData");
            loadAnalysis(picked.get("zipcode"));
        } else {
            loadAnalysis(null);
        }
    }

    //endregion
}
