/*
 * Shows sell or rent effect reports for the member's accounts. onCreate reads the mode from the
 * intent, then fetches sub-accounts into userIdMap, and only when that succeeds does it call
 * initViews, which binds views, builds the side menu and wires the tabs, date pickers and mode
 * switches. Every load goes through loadReport, which picks the endpoint from objind and sellMode,
 * then stores sellReport or rentReport or fills a tab view before onReportLoaded refreshes the
 * switch and rent figures. The fields objind, sellMode, sellLoaded, page, sort and selectedUserId
 * are shared with the listeners and with PagerTabListener, which sets sellMode and starts loads on
 * tab changes.
 */
package com.zennotia.mobile.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.acmn.widget.TabLayoutFixed;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.ReportData;
import com.zennotia.mobile.data.SellItemItem;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.SellItemAccountEffectView;
import com.zennotia.mobile.ui.SellItemItemEffectView;
import com.zennotia.mobile.ui.SideMenu;
import com.zennotia.mobile.ui.ToolbarController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import org.slf4j.LoggerFactory;

public class ItemEffectActivity extends AppBaseActivity {

    /**
     * Formats to yyyy-MM-dd, the text form that parseDate splits on "-" and that loadReport sends
     * as startDate and endDate.
     */
    public static final String DATE_PATTERN = String.format("yyyy%sMM%sdd", "-", "-", "-");

    /**
     * Set to this in readIntent; the API callbacks take their context through it and the sort
     * listener writes sort and page through it, so readIntent must run before any of them.
     */
    public ItemEffectActivity currentActivity;

    /**
     * Static, so it is one lock for every instance; PagerTabListener holds it while it tests and
     * sets sellLoaded.
     */
    public static final Object syncLock = new Object();

    public ToolbarController toolbarController;
    public SlidingMenu slidingMenu3;
    /**
     * True once an item-mode load has been started from PagerTabListener; the query button resets
     * it, and so does a failed first-page item load, so the next tab selection loads again.
     */
    public boolean sellLoaded;

    /**
     * These five views show the rent report in refreshRentStats and show "-" while rentReport is
     * null.
     */
    @BindView(R.id.switch_object_from)
    TextView rentItemAdvance;

    @BindView(R.id.switch_object_to)
    TextView rentItemAdvancePhonecall;

    @BindView(R.id.switch_browse)
    TextView rentItemBrowse;

    @BindView(R.id.switch_browse2)
    TextView rentItemPhoneCallBack;

    @BindView(R.id.switch_date_range)
    TextView rentTimeRange;

    @BindView(R.id.sell_type_sell)
    View sellTypeSellBlock;

    @BindView(R.id.sell_type_rent)
    View sellTypeRentBlock;

    @BindView(R.id.sell_date_range)
    View sellDateRange;

    /**
     * Acts as the common refresh trigger: the side menu, the end-date picker and onActivityResult
     * all call performClick on it, so paging and the cached sell state are reset before each
     * reload.
     */
    @BindView(R.id.btnDateRangeSearch)
    View btnQueryDateRangeSubmit;

    @BindView(R.id.mEndDate)
    TextView mEndDate;

    @BindView(R.id.mStartDate)
    TextView mStartDate;

    @BindView(R.id.sell_tab)
    TabLayoutFixed mTabs;

    @BindView(R.id.sell_vp_content)
    ViewPager mSellViewPagerContent;

    @BindView(R.id.btnGoMktAnalysis)
    ImageView btnGotoMktAnalysis;

    /**
     * Chooses the endpoint and which views are shown; readIntent sets it from the "objind" extra
     * through fromCode, which gives null for an unknown code.
     */
    public Objind objind = Objind.Sell;

    /**
     * Null means not loaded or the last load failed; the switch handlers load only while the
     * report for the chosen mode is null.
     */
    public ReportData sellReport, rentReport;

    public PagerAdapter pagerAdapter;
    /**
     * Index 0 is the account view and index 1 the item view; loadReport and the query button cast
     * by these fixed indices, and the pager shows them by position.
     */
    public List<View> tabViews = new ArrayList<>();

    /**
     * Maps a display name to a user id in insertion order; the entry with id 0 stands for all
     * accounts.
     */
    public HashMap<String, Long> userIdMap;
    /**
     * Zero means all accounts, in which case loadReport sends every positive id in userIdMap.
     */
    public int selectedUserId;

    public int backgroundRes;

    public SellItemItemEffectView.Sort sort = SellItemItemEffectView.DEFAULT_SORT;
    /**
     * One-based page of the item report; the query button resets it to 1, and onSortChanged sets
     * it together with sort.
     */
    public int page = 1;


    /**
     * Builds the side menu only once; picking an account stores its id, restores the default sort
     * and reruns the query, which also resets page to 1.
     */
    public void setupSlidingMenu() {
        if (this.slidingMenu3 == null) {
            this.slidingMenu3 = new SideMenu(this, new SideMenu.SelectCallback() {
                @Override
                public void onSelected(Long userId) {
                    // The Long id is narrowed to int, matching the int ids that loadReport sends.
                    selectedUserId = userId.intValue();
                    sort = SellItemItemEffectView.DEFAULT_SORT;
                    btnQueryDateRangeSubmit.performClick();
                }
            }, userIdMap);
        }
    }

    /**
     * Runs only after onCreate has filled userIdMap, which the side menu and loadReport read;
     * ButterKnife.bind comes first because every bound field is used below.
     */
    private void initViews() {
        ButterKnife.bind(this);


        // A new query starts at page 1, empties the item list and drops both cached sell results,
        // so whichever sell tab is opened next loads again for the new dates or account.
        btnQueryDateRangeSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = 1;
                ((SellItemItemEffectView) tabViews.get(1)).clear();
                sellLoaded = false;
                sellReport = null;
                loadReport();
            }
        });

        // The menu must exist before its background is set, or slidingMenu3 would still be null.
        ensureSlidingMenu();
        this.slidingMenu3.setBackgroundResource(backgroundRes);
        toolbarController = new ToolbarController(this)
                .setTitle("成效追蹤")
                .setBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        ImageView imgTitle = findViewById(R.id.head_logo);
        imgTitle.setColorFilter(getResources().getColor(
                R.color.colorTitleBarTextActive));

        toolbarController.setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu3.toggle();
            }
        });


        int colorDateIco = Color.parseColor("#68686B");
        ImageView icoFrom = findViewById(R.id.icoDateFrom);
        icoFrom.setColorFilter(colorDateIco);
        ImageView icoTo = findViewById(R.id.icoDateTo);
        icoTo.setColorFilter(colorDateIco);



        // Fills a default range only when the start field is empty: the end is today and the start
        // is one month earlier, and Calendar.add clamps the day, so a 31st followed back into a
        // 30-day month becomes the 30th.
        if ("".equals(mStartDate.getText())) {
            String endDate = formatDate(DatePickerFragment.newCalendar().getTime());
            Calendar start = Calendar.getInstance();
            start.add(Calendar.MONTH, -1);
            String startDate = formatDate(start.getTime());
            mStartDate.setText(startDate);
            mEndDate.setText(endDate);
        }


        // The start picker gets (start, end) and the end picker gets (end, start); after a start
        // date is chosen the dialog clicks nextButton to open the end picker, and choosing the end
        // date submits the query.
        final View nextButton = findViewById(R.id.imgNext);
        findViewById(2131363332).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment datePickerDialog = new DatePickerFragment(
                        mStartDate, mEndDate, nextButton, btnQueryDateRangeSubmit);
                datePickerDialog.show(getSupportFragmentManager(), "dialog");
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment datePickerDialog = new DatePickerFragment(
                        mEndDate, mStartDate, nextButton, btnQueryDateRangeSubmit);
                datePickerDialog.show(getSupportFragmentManager(), "dialog");
            }
        });

        // Tab 0: the on-sale action logs an analytics key, clears the pending action and closes
        // this screen.
        tabViews.add(new SellItemAccountEffectView(this, new SellItemAccountEffectView.ActionListener() {
            @Override
            public void onOnSaleClick() {
                setSearchKey(AnalyticsEvents.btnSellItemEffectSellItemOnsale);
                activityAdapter.setPendingAction(null);
                finish();
            }
        }));
        // Tab 1: the post action opens Post2Activity with the current type code, and a sort or
        // page change stores both values and reloads.
        tabViews.add(new SellItemItemEffectView(this,
                new SellItemItemEffectView.ItemActionListener() {
                    @Override
                    public void onPostClick() {
                        Intent intent = new Intent(ItemEffectActivity.this, Post2Activity.class);
                        intent.putExtra("objind", objind.objind);
                        startActivity(intent);
                    }

                    @Override
                    public void onSortChanged(SellItemItemEffectView.Sort sort, int pageNo) {
                        ItemEffectActivity.this.currentActivity.sort = sort;
                        ItemEffectActivity.this.currentActivity.page = pageNo;
                        loadReport();
                    }
                }
        ));
        mSellViewPagerContent.setAdapter(pagerAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                // The count comes from the tab layout rather than from tabViews, so the layout
                // must not have more tabs than tabViews holds.
                return mTabs.getTabCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Reuses the prebuilt views instead of inflating new ones; destroyItem only
                // detaches them, so their state survives paging.
                View inflateView = tabViews.get(position);
                container.addView(inflateView);
                return inflateView;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg1 == arg0;
            }
        });
        // Selecting tab 0 reaches PagerTabListener.applyTab, which sets sellMode and starts the
        // first sell load.
        mTabs.addTabSelectListener(new PagerTabListener(this, mSellViewPagerContent));
        mTabs.getTabAt(0).select();
        // Keeps the selected tab in step when the user swipes the pager.
        mSellViewPagerContent.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs));

        sellTypeSellBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                objind = Objind.Sell;

                // Account mode loads while sellReport is null; item mode loads while sellLoaded is
                // false; otherwise the cached data stays and only the switch is restyled.
                if (!ItemEffectActivity.this.isItemModeSelected() ?
                        sellReport == null : !sellLoaded) {
                    loadReport();
                } else {
                    updateSwitchUi();
                }
            }
        });

        sellTypeRentBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the rent event only when the mode actually changes, so repeated taps on
                // Rent are not counted.
                if(objind != Objind.Rent) {
                    setSearchKey(AnalyticsEvents.btnRentItemEffect);
                }
                objind = Objind.Rent;
                if (rentReport == null) {
                    loadReport();
                } else {
                    updateSwitchUi();
                }
            }
        });

        // Gives a value from 1 to 100: for example, nextDouble 0.437 times 100 truncates to 43,
        // and adding 1 gives 44, which is even and picks the first image, so each image is shown
        // about half the time.
        int cost = (int) (new Random(System.currentTimeMillis()).nextDouble() * 100) + 1;
        btnGotoMktAnalysis.setImageDrawable(getResources()
                .getDrawable(cost % 2 == 0 ?
                        R.drawable.btn_goto_mkt_analyze_1 : R.drawable.btn_goto_mkt_analyze_2));

        btnGotoMktAnalysis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchKey(AnalyticsEvents.btnSellItemEffectSellmarketAnalyze);
                clearMessage();
            }
        });
    }

    /**
     * Creates a new SimpleDateFormat on each call, since that class keeps mutable state and is not
     * thread-safe.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * A missing extra defaults to Sell; onCreate calls this before setContentView and before the
     * first request.
     */
    public final void readIntent() {
        Intent intent = getIntent();
        objind = intent.hasExtra("objind") ?
                Objind.fromCode(intent.getStringExtra("objind")) : Objind.Sell;
        currentActivity = this;
    }

    /**
     * Always restyles the switch first; only Rent mode writes the rent fields, with "-" shown in
     * every field while no rent report is held.
     */
    public final void refreshRentStats() {
        updateSwitchUi();
        if (objind == Objind.Sell) {
            return;
        }
        if (rentReport == null) {
            rentTimeRange.setText("-");
            rentItemBrowse.setText("-");
            rentItemAdvance.setText("-");
            rentItemPhoneCallBack.setText("-");
            rentItemAdvancePhonecall.setText("-");
            rentReport = null;
            return;
        }
        // Counts go through formatTimes; rentItemPhoneCallBack takes getAdvanceCall and
        // rentItemAdvancePhonecall takes getPhoneCall.
        rentTimeRange.setText(rentReport.getMonth());
        rentItemBrowse.setText(formatTimes(rentReport.getView()));
        rentItemAdvance.setText(formatTimes(rentReport.getAdvance()));

        rentItemPhoneCallBack.setText(formatTimes(rentReport.getAdvanceCall()));
        rentItemAdvancePhonecall.setText(formatTimes(rentReport.getPhoneCall()));
    }

    /**
     * sellMode holds the tag of the applied tab; while it is null the result is false, so account
     * mode is assumed until a tab has been applied.
     */
    public final boolean isItemModeSelected() {
        return "right".equals(this.sellMode);
    }

    /**
     * Colours the chosen switch's title (child 0) and underline (child 1) orange and greys the
     * other; this assumes each switch view has those two children.
     */
    public final void updateSwitchUi() {
        // With only two values, reversed is always the other type.
        Objind current = objind, reversed = current == Objind.Sell ? Objind.Rent : Objind.Sell;

        ViewGroup functionSelected = findViewById(current.switchFuncId);
        TextView titleSelected = (TextView) functionSelected.getChildAt(0);
        titleSelected.setTextColor(Color.parseColor("#FF7D0A"));
        functionSelected.getChildAt(1).setBackgroundColor(Color.parseColor("#FF7D0A"));
        ViewGroup functionReversed = findViewById(reversed.switchFuncId);
        TextView titleReversed = (TextView) functionReversed.getChildAt(0);
        titleReversed.setTextColor(Color.parseColor("#909399"));
        functionReversed.getChildAt(1).setBackgroundColor(Color.parseColor("#909399"));
        // Views of the selected type are hidden, those of the other type shown again
        for (int toHide: current.toHideIds) {
            // One view in the list is made INVISIBLE so it keeps its space; every other view in
            // the list is made GONE.
            findViewById(toHide).setVisibility(toHide == 2131361960 ? View.INVISIBLE : View.GONE);
        }
        // Showing the other type's list restores whatever the previous mode had hidden.
        for (int show: reversed.toHideIds) {
            findViewById(show).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rent sends no parameters; sell sends the accounts and the date range, and item mode switches
     * to the item endpoint and adds the filter, sort and page.
     */
    private void loadReport() {
        showProgress("處理中");
        String url;

        Map<String, Object> params = new HashMap<>();
        switch (this.objind) {
            case Rent: {
                url = "rentItem.get.effect.report";
                break;
            }
            default: {
                url = "sellItem.get.account.effect.report";
                List<Integer> userIdList = new ArrayList<>();
                // For example, map ids 0, 12 and 34 with no account chosen send [12, 34]; the 0
                // entry is skipped.
                if (this.selectedUserId == 0) {
                    for (Long uid : this.userIdMap.values()) {
                        if (uid.intValue() > 0) {
                            userIdList.add(uid.intValue());
                        }
                    }
                } else {
                    userIdList.add(this.selectedUserId);
                }

                params.put("listUserId", userIdList);
                // The dates go as the displayed text, which is in DATE_PATTERN form.
                params.put("startDate", this.mStartDate.getText());
                params.put("endDate", this.mEndDate.getText());

                if (isItemModeSelected()) {
                    url = "sellItem.get.item.effect.report";
                    params.put("typecode", "all");
                    params.put("keyword", "");
                    params.put("sortType", this.sort.type);
                    params.put("sort", this.sort.sort);
                    params.put("page", this.page);
                }
            }
        }
        showProgress();
        new ApiRequest(new ApiRequest.ApiRequestCallback() {

            @Override
            public Context getContext() {
                return currentActivity.getContext();
            }

            @Override
            public void onRequestFailed(final ApiResponse response) {
                dismissProgress();
                showExitDialog();
            }

            @Override
            public void onRequestSuccess(final ApiResponse response) {
                dismissProgress();
                // Every reply must carry a boolean status; the result holds a ReportData for rent,
                // count and list for items, and report and itemCount for accounts.
                JsonObject parser = new JsonParser().parse(response.getJsonData()).getAsJsonObject();
                boolean status = parser.get("status").getAsBoolean();
                Gson gson = new Gson();
                if (objind == Objind.Rent) {
                    if (status) {
                        rentReport = gson.fromJson(parser.get("result"), new TypeToken<ReportData>() {
                        }.getType());
                    } else {
                        // Clearing the report makes refreshRentStats show dashes and lets the next
                        // Rent tap load again.
                        rentReport = null;
                    }
                } else {
                    JsonObject result = null;
                    if (status) {
                        // result is read only when status is true; the failure branches below do
                        // not touch it.
                        result = parser.get("result").getAsJsonObject();
                    }
                    if (isItemModeSelected()) {
                        final SellItemItemEffectView view =
                                (SellItemItemEffectView) tabViews.get(1);
                        if (status) {
                            List<SellItemItem> list = new ArrayList<>();
                            // count is the server's total across pages and is passed with the
                            // current sort and page so the view can page.
                            int count = result.get("count").getAsInt();
                            for (JsonElement e : result.get("list").getAsJsonArray()) {
                                list.add((SellItemItem) gson.fromJson(e,
                                        new TypeToken<SellItemItem>() {
                                        }.getType()));
                            }
                            view.setItems(list, count, sort, page);
                        } else {
                            view.setItems(null, 0, sort, page);
                            // A failed first page resets sellLoaded so a later tab selection
                            // retries; a failure on a later page keeps the flag.
                            sellLoaded = page == 1 ? false : sellLoaded;
                        }
                    } else {
                        final SellItemAccountEffectView view =
                                (SellItemAccountEffectView) tabViews.get(0);
                        if (status) {
                            sellReport = gson.fromJson(result.get("report"),
                                    new TypeToken<ReportData>() {
                                    }.getType());
                            view.setReport(sellReport, result.getAsJsonObject().get("itemCount").getAsInt());
                        } else {
                            // A failed account load clears the view with a null report and an item
                            // count of -1.
                            view.setReport(null, -1);
                        }
                    }
                }

                // Any non-empty errorMessage from the server replaces the default toast text.
                if (!status) {
                    String tips = "系統錯誤，請稍候再試，謝謝";
                    if (parser.has("errorMessage")) {
                        String respMsg = parser.get("errorMessage").getAsString();
                        if (!"".equals(respMsg)) {
                            tips = respMsg;
                        }
                    }
                    showToast(tips);
                }
                // Runs on every parsed reply, including status false, so the switch and rent
                // fields always match objind.
                onReportLoaded();

            }
        }, url, params).execute();
    }

    /**
     * Package-visible way in to the private loadReport for PagerTabListener.
     */
    void callLoadReport() {
        loadReport();
    }

    public void onReportLoaded() {
        dismissProgress();
        refreshRentStats();
    }

    /**
     * A date dialog bound to one of the two date fields; a chosen start date leads on to the end
     * picker, and a chosen end date submits the query.
     */
    public static class DatePickerFragment extends DialogFragment {

        public final TextView dateField, otherDateField;
        /**
         * The picker allows dates from three years before now up to now.
         */
        public final int yearRange = 3;
        public final String title;

        public Logger logger = LoggerFactory.getLogger(getClass());
        public final View submitButton;

        public final View nextButton;

        public DatePickerFragment(TextView dateField,
                                  TextView otherDateField, View nextButton, View submitButton) {
            this.title = (String) dateField.getText();
            this.dateField = dateField;
            this.otherDateField = otherDateField;
            this.submitButton = submitButton;
            this.nextButton = nextButton;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Preselects the date in the field, which must hold yyyy-MM-dd text; other text makes
            // parseDate throw.
            Calendar calendar = parseDate(dateField);

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(getContext(), 2132018332, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Months from the picker are zero-based like Calendar.MONTH, so they are set
                    // without adjustment; the time of day is left as now, but only the date is
                    // formatted.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
                    String date = formatter.format(calendar.getTime());
                    dateField.setText(date);
                    if (checkStartField()) {
                        // The 500 ms delay lets this dialog close before the end picker opens.
                        dateField.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.performClick();
                            }
                        }, 500);
                    } else {
                        submitButton.performClick();
                    }
                }
            }, year, month, day);
            // DatePickerDialog is its own click listener, so the positive button delivers
            // onDateSet and the negative one cancels without changing the field.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "離開", dialog);
            if (checkStartField()) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "下一步", dialog);
            } else {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "查詢", dialog);
            }
            DatePicker mDatePicker = dialog.getDatePicker();
            // Both limits are computed when the dialog is created, from the current time.
            mDatePicker.setMinDate(getMinDate().getTimeInMillis());
            mDatePicker.setMaxDate(getMaxDate().getTimeInMillis());
            return dialog;
        }

        public final Calendar getMaxDate() {
            return newCalendar();
        }

        public final Calendar getMinDate() {
            return computeMinDate();
        }

        public static Calendar newCalendar() {
            return Calendar.getInstance();
        }

        public final Calendar computeMinDate() {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -1 * yearRange);
            return calendar;
        }

        public final Calendar parseDate(TextView dateField) {
            Calendar calendar = Calendar.getInstance();
            String[] dateSegment = ((String) dateField.getText()).split("-");
            int year = Integer.parseInt(dateSegment[0]);
            // Calendar months are zero-based, so a month segment of "03" becomes 2,
            // Calendar.MARCH.
            int month = Integer.parseInt(dateSegment[1]) - 1;
            int day = Integer.parseInt(dateSegment[2]);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            return calendar;
        }

        /**
         * True when the field's id is R.id.startDate; this picks both the positive button's label
         * and whether a chosen date chains on or submits.
         */
        public final boolean checkStartField() {
            return dateField.getId() == R.id.startDate;
        }

    }

    /**
     * Each type holds its request code, display name, switch view id and the ids to hide while it
     * is the active type.
     */
    public enum Objind {
        Sell("S", "出售", 2131363195, new int[]{2131363090}),
        Rent("R", "出租", 2131363194, new int[]{R.id.sell_date_range, R.id.sell_statistics, R.id.sell_vp_content, 2131362262, 2131361960});


        String objind;
        String objindName;
        int switchFuncId;
        int[] toHideIds;

        Objind(String objind, String objindName, int switchFuncId, int[] toHideIds) {
            this.objind = objind;
            this.objindName = objindName;
            this.switchFuncId = switchFuncId;
            this.toHideIds = toHideIds;
        }

        /**
         * Returns a new array on each call, in the same order as values().
         */
        public static Objind[] allTypes() {
            return new Objind[]{Sell, Rent};
        }

        /**
         * Linear search by code; a null or unknown code matches nothing and gives null.
         */
        public static Objind fromCode(String code) {
            for (Objind sellType : values()) {
                if (sellType.objind.equals(code)) {
                    return sellType;
                }
            }
            return null;
        }
    }


    /**
     * Storing the intent makes later getIntent calls see the newest one; onCreate also calls this
     * with the current intent, which only stores it again.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
    }


    @Override
    public void onActivityResult(int reqcod, int retcod, Intent data) {
        super.onActivityResult(reqcod, retcod, data);
        LOG.debug("retcod: " + retcod + ", " + (retcod == Activity.RESULT_OK));
        LOG.debug("reqcod: " + reqcod + ", " + (reqcod == 5));
        // Reruns the query only for request code 5 when the result carries edited=true; a null
        // result or a missing extra leaves the report as it is.
        if (reqcod == 5) {
            if (data != null && data.getBooleanExtra("edited", false)) {
                btnQueryDateRangeSubmit.performClick();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View layout = (ViewGroup) this.findViewById(android.R.id.content);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);

        readIntent();
        setContentView(R.layout.sell_report);


        // The rest of the screen depends on this request: initViews runs only when it succeeds,
        // and any failure shows the exit dialog instead.
        showProgress();
        new ApiRequest(new ApiRequest.ApiRequestCallback() {
            @Override
            public Context getContext() {
                return currentActivity.getContext();
            }

            @Override
            public void onRequestFailed(final ApiResponse response) {
                dismissProgress();
                showExitDialog();
            }

            @Override
            public void onRequestSuccess(final ApiResponse response) {
                dismissProgress();
                JsonObject r = new JsonParser().parse(response.getJsonData()).getAsJsonObject();
                boolean status = r.get("status").getAsBoolean();
                if (status) {
                    // Order: the all-accounts entry (0), the main account's member id, then each
                    // sub-account by name; a repeated name overwrites the earlier value but keeps
                    // its position.
                    userIdMap = new LinkedHashMap();
                    userIdMap.put("總體成效", Long.valueOf(0));
                    userIdMap.put("主帳號", Long.valueOf(new MemberManager(getContext()).getMember().getId()));
                    for (JsonElement e : r.get("result").getAsJsonArray()) {
                        userIdMap.put(e.getAsJsonObject().get("name").getAsString(),
                                Long.valueOf(e.getAsJsonObject().get("userId").getAsLong()));
                    }
                    // Exactly two entries means there are no distinct sub-account names, so the
                    // all-accounts entry is dropped and a load with no account chosen covers only
                    // the main id.
                    if (userIdMap.size() == 2) {
                        userIdMap.remove("總體成效");
                    }
                    initViews();
                } else {
                    showExitDialog();
                }
            }
        }, "sellItem.account.sub.account", null).execute();


        this.onNewIntent(getIntent());
    }

    /**
     * A null format becomes "%s"; the number is passed as a String, so the format must use %s
     * rather than %d.
     */
    public static String formatNumber(int number, String format) {
        return String.format(format == null ? "%s" : format, String.valueOf(number));
    }

    /**
     * For example, 12 becomes "12 次".
     */
    public static String formatTimes(int times) {
        return times + " 次";
    }

    public void ensureSlidingMenu() {
        setupSlidingMenu();
    }

    /**
     * The tag of the tab last applied by PagerTabListener; "right" selects item mode.
     */
    public String sellMode;
}
