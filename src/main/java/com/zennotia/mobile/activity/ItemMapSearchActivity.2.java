package com.zennotia.mobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.ui.MapSearchFilterView;
import com.zennotia.mobile.ui.QuickLoginDialog;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kk.c_2;

public class ItemMapSearchActivity
        extends TypedActivity
        implements IActivityInfoProvider {

    /**
     * Each pixel takes two bytes in this config, half of ARGB_8888.
     */
    public static final Bitmap.Config pinBitmapConfig = Bitmap.Config.ARGB_4444;

    public final c_2 logger = kk.e_2.k(ItemMapSearchActivity.class);
    public final String objKey = AnalyticsEvents.sellMapListPage;
    public final int mapLayoutId;
    public final String mapKey;

    public ToolbarController mapView;
    public String searchKey;
    public String mAbsoluteUrl;
    public boolean isLoaded;
    public MapController mapController;
    public MapSearchController filterView;

    public DetailViewHolder detailViewHolder;

    public class DetailViewHolder implements LoginStateHandler.Callbacks.LoginListener {

        public BottomSheetBehavior<LinearLayout> bottomSheet;
        public Dialog dialog;
        public CustomArrayAdapter adapter;

        public final Comparator<Item> rentPriceAscComparator;
        public final Comparator<Item> rentPriceDescComparator;
        public final Comparator<Item> areaOrder;
        public final Comparator<Item> modTimeDescComparator;
        public final Comparator<Item> updateAscComparator;
        public final Comparator<Item> scoreDescComparator;
        public final Comparator<Item> scoreAscComparator;
        public final Comparator<Item> sizeAscComparator;
        public final Comparator<Item> sizeDescComparator;
        public final Comparator<Item> priceAscComparator;
        public final Comparator<Item> addressOrder;
        public final Map<String, Long> hidTimes;
        public final List<Runnable> pendingRunnables;
        public Toast toast;
        public LinearLayout sheetLayout;
        public View contentView;
        public TextView countText;
        public View handleView;
        public final LoginStateHandler dataStore;
        public boolean dataLoaded;
        public final View.OnTouchListener touchListener;
        public final QuickLoginDialog loginDialog;
        public ListView listView;
        public View emptyView;
        public final boolean hasTopBar;
        public String sortKey = "";
        public BottomSheetBehavior sheetBehavior;
        public int peekHeight;
        public final int initialPeek;
        public final long delayMs;

        private void showMessage(String message) {
            ItemMapSearchActivity.superRefreshData(ItemMapSearchActivity.this, message);
        }

        /**
         * 延遲顯示更新
         */
        public void showWithDelay() {
            // The pending list works as a debounce. It is filled here, run after 100 ms and
            // emptied 500 ms later, so further calls within about 600 ms do nothing.
            if (this.dialog != null && this.pendingRunnables.isEmpty()) {
                this.pendingRunnables.add(new Runnable() {
                    @Override
                    public void run() {
                        // dataLoaded makes this a one-shot: once set, later runs return early
                        // until resetDataLoaded() clears it.
                        if (DetailViewHolder.this.dataLoaded) {
                            return;
                        }
                        DetailViewHolder.this.dataLoaded = true;
                        DetailViewHolder.this.clearItems();
                        MapController.refreshPins(ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this));
                    }
                });

                new Handler().postDelayed(() -> {
                    DetailViewHolder.this.pendingRunnables.get(0).run();
                    new Handler().postDelayed(() -> DetailViewHolder.this.pendingRunnables.clear(), 500L);
                }, 100L);
            }
        }

        /**
         * Multiplying before dividing keeps integer precision. A height of 2000 with (6, 10) gives
         * 12000 / 10 = 1200, while dividing first would give 6 * 0 = 0.
         */
        public int fractionOfScreenHeight(int partition, int candidate) {
            int screenHeight = ItemMapSearchActivity.this.getResources().getDisplayMetrics().heightPixels;
            return screenHeight * partition / candidate;
        }

        public void cancelRequest() {
            LoginStateHandler handler = this.dataStore;
            // Without a data store there is nothing to unregister.
            if (handler == null) {
                return;
            }

            handler.unregisterReceivers();
        }

        public void fetchSortedItems() {
            // Only an expanded sheet is re-sorted on the server. The request sends the hids
            // currently in the adapter with sortList = 1.
            if (!isExpanded()) {
                return;
            }

            List<Item> items = this.adapter.items;
            List hids = new ArrayList<>();
            for (Item item : items) {

                hids.add(String.valueOf(item.getHid()));
            }

            // Any objind other than "S" selects the rent endpoint here.
            boolean forSale = ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this).equals("S");

            String package_name = forSale ? "sellItem.search.map.groupList" : "rentItem.search.map.groupList";
            try {
                ItemSearchCondition condition = new ItemSearchCondition();
                condition.getCondition().put("hid", hids);
                condition.getCondition().put("sortList", 1);

                addFilterCondition(condition);

                showLoading();
                new ApiRequest(new ApiRequest.ApiRequestCallback() {
                    @Override
                    public Context getContext() {
                        return ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this);
                    }

                    @Override
                    public void onRequestSuccess(ApiResponse response) {
                        try {
                            // Only status 0 updates the list. Any other status shows the
                            // security_alert text and leaves the adapter unchanged.
                            if (0 == response.getStatusCode()) {
                                List<Item> sortedItems = new Gson()
                                        .fromJson(response.getJsonData(), ItemSearchResult.class).getItems();
                                DetailViewHolder.this.adapter.replaceItems(sortedItems);
                                // Only sale results are passed on to showItems(); rent results
                                // only refill the adapter.
                                if (forSale) {
                                    ItemMapSearchActivity.this.showItems(sortedItems);
                                }
                            } else {
                                Toast.makeText(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this),
                                        ItemMapSearchActivity.this.getResources().getString(R.string.security_alert),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } finally {
                            // Runs for both status outcomes and also when parsing throws.
                            ItemMapSearchActivity.this.exitApp();
                        }
                    }

                    @Override
                    public void onRequestFailed(ApiResponse response) {
                        ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this).onRequestFailed(response);
                    }
                }, package_name, condition).execute(new Void[0]);
            } catch (Exception e) {
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).u(e.getMessage());
            }
        }

        public void initSheet() {
            dialog = new BottomSheetDialog(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this),
                    R.style.AppBottomSheetDialogTheme);

            // setItems casts this parent's layout params to CoordinatorLayout.LayoutParams.
            sheetLayout = ItemMapSearchActivity.this.findViewById(R.id.emptyView);
            emptyView = (View) sheetLayout.getParent();

            View sheetView;
            if (ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this) != null
                    && ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this).equals("S")) {
                sheetView = ItemMapSearchActivity.this.getLayoutInflater().inflate(R.layout.dialog_sort_list_content, null);
                handleView = sheetLayout.findViewById(R.id.bottomSheet);
                contentView = handleView.findViewById(R.id.mapSheetHandle);
                contentView.setOnClickListener(v -> hideSheet());
                countText = handleView.findViewById(R.id.text_item_count);
                handleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on the handle are ignored while dataLoaded is set.
                        if (!dataLoaded) {
                            // Stops parent views from intercepting the rest of this touch sequence
                            // while the sheet changes state.
                            sheetLayout.requestDisallowInterceptTouchEvent(true);

                            if (DetailViewHolder.this.isExpanded()) {
                                DetailViewHolder.this.collapseSheet();
                            } else if (DetailViewHolder.this.isCollapsed()) {
                                DetailViewHolder.this.showWithDelay();
                            }
                        }
                    }
                });

                // Every dialog.findViewById call below depends on this content view being set
                // first.
                dialog.setContentView(sheetView);
                dialog.findViewById(R.id.text_area).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailViewHolder.this.sortByTotalPrice(v);
                    }
                });
            } else {
                sheetView = ItemMapSearchActivity.this.getLayoutInflater().inflate(R.layout.dialog_sort_list, null);
                ItemMapSearchActivity.this.getLayoutInflater().inflate(R.layout.dialog_sort_list, sheetLayout);
                dialog.setContentView(sheetView);
                dialog.findViewById(R.id.text_area).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailViewHolder.this.toggleRentPriceSort(v);
                    }
                });
            }

            dialog.findViewById(R.id.listDialogLayout).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this)
                            .mapFragment.stopClustering().dispatchTouchEvent(event);
                    return true;
                }
            });

            sheetLayout.setVisibility(View.VISIBLE);

            // 設置当前主視窗的 bottomSheet
            sheetBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
            // BottomSheetBehavior.from throws IllegalArgumentException unless the view is a
            // CoordinatorLayout child with a BottomSheetBehavior attached.
            bottomSheet = BottomSheetBehavior.from(sheetLayout);
            bottomSheet.S0(true);

            BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // A hidden sheet and a cancelled dialog both refresh the selected marker on
                    // the map.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).refreshSelectedMarker();
                    }
                }
            };

            bottomSheet.f0(callback);
            hideSheet();

            resetSortIndicator();

            dialog.findViewById(R.id.text_scoreLabel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailViewHolder.this.sortByScore(v);
                }
            });

            ListView listView2 = dialog.findViewById(2131362645);

            this.listView = sheetLayout.findViewById(R.id.listView);

            dialog.findViewById(R.id.text_address).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailViewHolder.this.sortBySize(v);
                }
            });

            dialog.findViewById(R.id.text_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailViewHolder.this.sortByUpdate(v);
                }
            });

            // This click listener is created but not attached to any list
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Item selected = (Item) parent.getItemAtPosition(position);

                    String detailHid = String.valueOf(selected.getHid());

                    // Sale items open ItemDetailActivity for a result with request code 1. All
                    // other objind values open RentItemDetailActivity3 with the hid and origin
                    // passed as extras.
                    if (selected.getObjind().equals("S")) {
                        ItemMapSearchActivity.this.trackItemView(selected,
                                ItemMapSearchActivity.getObjKey(ItemMapSearchActivity.this), position, -1);

                        // The time is keyed by the hid string. updateVisitedState returns early
                        // while this map is empty.
                        DetailViewHolder.this.hidTimes.put(detailHid, new Date().getTime());
                        Intent openDetail = ItemDetailActivity.createLaunchBuilder(
                                        ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this), "S")
                                .setHid(detailHid)
                                .setFrom(selected.getFromType(), selected.getFromId())
                                .build();

                        ItemMapSearchActivity.this.startActivityForResultWithInfo(openDetail, 1,
                                ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this));
                    } else {
                        Bundle arguments = new Bundle();

                        arguments.putString("hid", detailHid);
                        arguments.putString("objind", selected.getObjind());
                        arguments.putString("fromType", selected.getFromType());
                        arguments.putString("fromId", selected.getFromId());

                        ItemMapSearchActivity.this.startActivity(
                                new Intent(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this),
                                        RentItemDetailActivity3.class).putExtras(arguments)
                        );
                    }
                }
            };

            // collapseSheet reads adapter.getCount(), so it must not run before this assignment.
            this.adapter = new CustomArrayAdapter(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this),
                    R.layout.data_card_item);
            this.contentView.setOnTouchListener(CustomArrayAdapter.getTouchListener(this.adapter));
            this.listView.setAdapter(this.adapter);

            // Applies the current peekHeight field to both sheet behaviours.
            applyDefaultPeek();

            dialog.setCanceledOnTouchOutside(true);

            dialog.setOnCancelListener(dialog -> {
                ItemMapSearchActivity.getMapController(DetailViewHolder.this.getOuterActivity()).refreshSelectedMarker();
            });
        }

        public synchronized void clearItems() {
            // Passing null takes the empty path of setItems.
            setItems(null);
        }

        public boolean isHidden() {
            return bottomSheet.y0() == BottomSheetBehavior.STATE_HIDDEN;
        }

        /**
         * Both state checks also compare a height. This one uses the stored peekHeight field,
         * isCollapsed uses getPeekHeight(), so they can disagree when the two values differ.
         */
        public boolean isExpanded() {
            return !isHidden() && bottomSheet.y0() == BottomSheetBehavior.STATE_EXPANDED && bottomSheet.x0() == peekHeight;
        }

        public boolean isVisibleSheet() {
            return isExpanded() || isCollapsed();
        }

        public boolean isCollapsed() {
            return !isHidden() && bottomSheet.y0() == BottomSheetBehavior.STATE_COLLAPSED && bottomSheet.x0() == getPeekHeight();
        }

        public void fetchItemsByIds(final List<String> hids, final g9.d_2 markerKey) {
            // Here only "R" selects the rent endpoint; every other value goes to the sell
            // endpoint.
            String package_name = ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this).equals("R")
                    ? "rentItem.search.map.groupList" : "sellItem.search.map.groupList";
            try {
                ItemSearchCondition condition = new ItemSearchCondition();
                condition.getCondition().put("hid", hids);

                addFilterCondition(condition);

                showLoading();
                new ApiRequest(new ApiRequest.ApiRequestCallback() {
                    @Override
                    public Context getContext() {
                        return ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this);
                    }

                    @Override
                    public void onRequestSuccess(ApiResponse response) {
                        try {
                            if (0 == response.getStatusCode()) {
                                DetailViewHolder.this.handleItemsJson(response.getJsonData(), markerKey);
                            } else {
                                Toast.makeText(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this),
                                        ItemMapSearchActivity.this.getResources().getString(R.string.security_alert),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } finally {
                            ItemMapSearchActivity.this.exitApp();
                        }
                    }

                    @Override
                    public void onRequestFailed(ApiResponse response) {
                        ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this).onRequestFailed(response);
                    }
                }, package_name, condition).execute(new Void[0]);
            } catch (Exception e) {
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).u(e.getMessage());
            }
        }

        /**
         * Shows a batch of items in the sheet. A null or empty list leaves the count text and
         * adapter as they are and only runs the resize step, with no delay. A non-empty list
         * updates the count, replaces the adapter contents, scrolls to the top and collapses the
         * sheet, then resizes after 500 ms.
         */
        public synchronized void setItems(List<Item> list) {
            boolean isEmpty = list == null || list.isEmpty();

            // This is read before the count text is overwritten below, so it reflects the previous
            // batch. Moving it after the setText would change which delay chain is picked.
            boolean isDataLoaded = uj.c_2.c(this.countText.getText().toString());

            if (!isEmpty) {
                this.countText.setText(String.format("共 %s 筆", list.size()));
            }

            this.bottomSheet.S0(false);

            if (!isEmpty) {
                this.adapter.replaceItems(list);
                this.listView.setSelection(0);
                if (isDataLoaded) {
                    this.sheetLayout.setVisibility(View.INVISIBLE);
                }

                collapseSheet();
            }

            long mills = isEmpty ? 0L : 500L;
            boolean cond = isEmpty;

            Runnable display = new Runnable() {
                @Override
                public void run() {
                    DetailViewHolder.this.bottomSheet.S0(false);

                    int basePeekHeight = ItemMapSearchActivity.this.dpToPx(55.0F);

                    // Example at 2000 px screen height and density 3: the base is 55 dp = 165 px
                    // and the cap is 2000 * 6 / 10 - 165 = 1035 px. A list measuring 1500 px
                    // therefore gets 1035 px.
                    int peekHeight = DetailViewHolder.this.measureListHeight() + basePeekHeight;
                    int limitHeight = DetailViewHolder.this.fractionOfScreenHeight(6, 10) - basePeekHeight;
                    if (peekHeight > limitHeight) {
                        peekHeight = limitHeight;
                    }

                    // The peekHeight field comes from getPeekHeight(), not from the capped local
                    // value. The local value is only used for the top margin below.
                    DetailViewHolder.this.peekHeight = DetailViewHolder.this.getPeekHeight();

                    if (!cond) {
                        DetailViewHolder.this.applyDefaultPeek();
                    }

                    // With the numbers above the margin is 2000 - 1035 = 965 px. The cast requires
                    // the sheet's parent to sit directly in a CoordinatorLayout.
                    int hiddenMargin = ItemMapSearchActivity.this.getResources().getDisplayMetrics().heightPixels - peekHeight;
                    ((CoordinatorLayout.LayoutParams) emptyView.getLayoutParams()).setMargins(0, hiddenMargin, 0, 0);
                    DetailViewHolder.this.bottomSheet.a1(BottomSheetBehavior.STATE_EXPANDED);

                    if (!cond) {
                        listView.setSelection(0);
                    }
                    sheetLayout.setVisibility(View.VISIBLE);
                    DetailViewHolder.this.bottomSheet.S0(false);

                    ItemMapSearchActivity.this.exitApp();
                }
            };

            Runnable collapseDelay = new Runnable() {
                @Override
                public void run() {
                    if (DetailViewHolder.this.isCollapsed()) {
                        display.run();
                    } else {
                        DetailViewHolder.this.showLoading();
                        new Handler().postDelayed(display, mills - 200L);
                    }
                }
            };

            Runnable collapseNow = new Runnable() {
                @Override
                public void run() {
                    if (isCollapsed()) {
                        display.run();
                    } else {
                        showLoading();
                        new Handler().postDelayed(collapseDelay, mills - 100L);
                    }
                }
            };

            // When the list is empty or the flag from the old count text is set, the sheet is
            // resized only once it reports collapsed. With 500 ms: check at 500, retry 400 ms
            // later, then force the resize 300 ms after that, so at most 1200 ms in all. Otherwise
            // the resize runs directly at 500 ms.
            new Handler().postDelayed(isEmpty || isDataLoaded ? collapseNow : display, mills);
        }

        public void toggleRentPriceSort(View sortLabel) {
            // The previous toast is cancelled so sort messages replace each other instead of
            // queuing.
            if (this.toast != null) {
                this.toast.cancel();
            }

            // Any key other than ascending rent, including the initial "" or another sort's key,
            // switches to ascending. A second tap on rent switches to descending.
            if (this.sortKey.equals("sortByRentPriceAsc")) {
                this.sortKey = "sortByRentPriceDesc";

                setSortIcon(sortLabel.findViewWithTag("textView"), R.drawable.ic_arrow_drop_down);

                this.toast = Toast.makeText(ItemMapSearchActivity.this.getSelf(), "租金由高到低排序", Toast.LENGTH_LONG);
                this.toast.show();

                if (this.adapter != null) {
                    this.adapter.sort(rentPriceDescComparator);
                }
            } else {
                this.sortKey = "sortByRentPriceAsc";

                setSortIcon(sortLabel.findViewWithTag("textView"), R.drawable.ic_arrow_drop_up);

                this.toast = Toast.makeText(ItemMapSearchActivity.this.getSelf(), "租金由低到高排序", Toast.LENGTH_LONG);

                this.toast.show();

                if (this.adapter != null) {
                    this.adapter.sort(rentPriceAscComparator);
                }
            }
        }

        public void sortByScore(View sortLabel) {
            if (this.toast != null) {
                this.toast.cancel();
            }

            // Same toggle as rent: ascending first, then descending on the next tap.
            if (this.sortKey.equals("sortByScoreAsc")) {
                this.sortKey = "sortByScoreDesc";
                setSortIcon(sortLabel.findViewWithTag("textView"), R.drawable.ic_arrow_drop_down);

                this.toast = Toast.makeText(ItemMapSearchActivity.this.getSelf(), "分數由大到小排序", Toast.LENGTH_LONG);
                this.toast.show();

                if (this.adapter != null) {
                    this.adapter.sort(scoreDescComparator);
                }
            } else {
                this.sortKey = "sortByScoreAsc";
                setSortIcon(sortLabel.findViewWithTag("textView"), R.drawable.ic_arrow_drop_up);

                this.toast = Toast.makeText(ItemMapSearchActivity.this.getSelf(), "分數由小到大排序", Toast.LENGTH_LONG);
                this.toast.show();

                if (this.adapter != null) {
                    this.adapter.sort(scoreAscComparator);
                }
            }
        }

        public void resetSortIndicator() {
            clearTextDrawables();
            // The default indicator is a down arrow.
            setSortIcon(dialog.findViewById(2131363477), R.drawable.ic_arrow_drop_down);
        }

        /**
         * All text drawables are cleared first, so at most one label shows an arrow. The view must
         * be a TextView.
         */
        public void setSortIcon(View view, Integer iconRes) {
            clearTextDrawables();
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ItemMapSearchActivity.this.getResources().getDrawable(iconRes.intValue()), null);
        }

        /**
         * This does nothing when there is no dialog, when the sheet is hidden or already
         * collapsed, or when the adapter is empty.
         */
        public void collapseSheet() {
            if (this.dialog != null
                    && this.bottomSheet.y0() != BottomSheetBehavior.STATE_HIDDEN
                    && this.bottomSheet.y0() != BottomSheetBehavior.STATE_COLLAPSED
                    && adapter.getCount() != 0) {
                this.bottomSheet.a1(BottomSheetBehavior.STATE_COLLAPSED);

                applyPeekHeight(getPeekHeight());
                this.bottomSheet.S0(false);
            }
        }

        /**
         * Both behaviours always get the same peek value.
         */
        public void applyPeekHeight(int value) {
            this.sheetBehavior.V0(value);
            this.bottomSheet.V0(value);
        }

        public void applyDefaultPeek() {
            applyPeekHeight(peekHeight);
        }

        public final void showLoading() {
            showMessage("下載物件資料中");
        }

        @Override
        public void onLogin() {
            // After login the list is re-fetched, which only happens while the sheet is expanded.
            fetchSortedItems();
        }

        /**
         * Only the status-set entry of the filter is copied into the request, and only if the
         * filter condition exists and contains that key.
         */
        public final void addFilterCondition(ItemSearchCondition condition) {
            ItemSearchCondition filterCondition = MapSearchController.getCondition(
                    ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this));
            if (filterCondition == null) {
                return;
            }

            Map source = filterCondition.getCondition();

            String statusSet = MapSearchFilterView.statusSetKey;
            if (source == null || !source.containsKey(statusSet)) {
                return;
            }

            // Puts the same value object held by the filter condition.
            condition.getCondition().put(statusSet, source.get(statusSet));
        }

        public void resetDataLoaded() {
            this.dataLoaded = false;
        }

        public void handleItemsJson(String json, g9.d_2 mapMarkerKey) {
            Gson gson = new Gson();
            ItemSearchResult itemResults = gson.fromJson(json, ItemSearchResult.class);

            List<Item> itemList = itemResults.getItems();
            selectArea(itemList);

            // This is set before setItems(). From here on, handle clicks are ignored and
            // showWithDelay's task returns early until resetDataLoaded() runs.
            this.dataLoaded = true;

            setItems(itemList);

            ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).animateToMarker(mapMarkerKey);
            ItemMapSearchActivity.this.showItems(itemList);
        }

        public void updateFavorite(long hid, boolean fav) {
            List<Item> allItems = this.adapter.getItems2();
            Item selected = null;
            for (Item i : allItems) {
                // Only the first item with a matching hid is updated.
                if (i.getHid().longValue() == hid) {
                    selected = i;
                    break;
                }
            }

            // Returns without a refresh when the hid is absent or the flag already matches. For
            // example, fav = true with isFavorite() true gives false ^ ... → true ^ true = false,
            // so nothing changes.
            if (selected == null || !(fav ^ selected.isFavorite())) {
                return;
            }
            selected.setFavorite(fav);
            this.adapter.notifyDataSetChanged();
        }

        public void updateVisitedState() {
            if (this.hidTimes.isEmpty()) {
                return;
            }

            boolean hasChanges = false;
            // The adapter is notified once, and only if at least one item received a label.
            for (Item item : this.adapter.getItems2()) {
                String potentialLabel = getVisitedLabel(item.getHid());
                if (!uj.c_2.c(potentialLabel)) {
                    hasChanges = true;
                    item.setIsVisitedAt(potentialLabel);
                }
            }

            if (hasChanges) {
                this.adapter.notifyDataSetChanged();
            }
        }
    }
}
