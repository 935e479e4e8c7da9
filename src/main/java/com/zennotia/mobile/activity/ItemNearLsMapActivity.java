/*
 * Shows a listing's location on a Google map with a draggable bottom sheet that lists nearby
 * points of interest by category, one ViewPager page per category. readIntent reads the
 * coordinates, name, road and EnvironmentInfo from the intent extras, then starts the asynchronous
 * map load and builds the sheet; because the map usually arrives later, markers for the current
 * page are drawn from onMapReady. Tabs, ViewPager pages and map markers share currentPage, and
 * each tab or page change redraws only that category's numbered markers. Selection is tracked by
 * POI number in selectedIndex. That number links a marker's tag, the markers map and the
 * highlighted list row, so tapping a marker scrolls the list and tapping a row recolors the
 * markers and moves the camera.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.EnvironmentInfo;
import com.zennotia.mobile.data.EnvironmentInfo.PoiItem;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.ui.ToolbarController;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.browser.ViewUtils;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class ItemNearLsMapActivity extends TypedActivity {

    /**
     * Toolbar with the title and the navigation button, built in setupNavButton.
     */
    public ToolbarController actionSheet;
    /**
     * Null until onMapReady; every method that uses the map checks it first.
     */
    public GoogleMap googleMap;

    public BottomSheetBehavior<View> bottomSheet;
    public ViewPager viewPager;
    /**
     * Marker for the listing itself, not a POI; it has no tag, and the marker click listener
     * consumes taps on it.
     */
    public Marker selectedMarker;
    /**
     * POI markers of the current page only, keyed by PoiItem number; refreshMarkers empties and
     * refills it on each page change, and the TreeMap keeps them in number order.
     */
    public Map<Integer, Marker> markers = new TreeMap<>();
    /**
     * POI number of the selected item, not a list or marker position; -1 means nothing is
     * selected.
     */
    public int selectedIndex = -1;

    /**
     * Boxed so readIntent can fill them from Double.valueOf; they are null until then.
     */
    public Double lat;
    public Double lng;
    public String name;
    public String hid;
    public String objectInd;
    public EnvironmentInfo environmentInfo;
    public String road;
    public Item item;

    /**
     * Fixed category order; it sets the tab order and, by index, the tab icon picked from
     * category_icons in setupBottomSheet.
     */
    public static final String[] CATEGORY_KEYS = {"transport", "school", "market", "park", "food", "medical", "finance", "avoid"};
    /**
     * Short labels for tabs and group headers; of all the keys, only "avoid" differs from
     * CATEGORY_TITLES.
     */
    public static final Map<String, String> CATEGORY_LABELS = new LinkedHashMap<String, String>() {{
        put("transport", "交通");
        put("school", "學校");
        put("market", "購物");
        put("park", "公園");
        put("food", "餐飲");
        put("medical", "醫療");
        put("finance", "金融");
        put("avoid", "鄰避");
    }};
    /**
     * Longer titles that updateTitle passes to tracking.
     */
    public static final Map<String, String> CATEGORY_TITLES = new LinkedHashMap<String, String>() {{
        put("transport", "交通");
        put("school", "學校");
        put("market", "購物");
        put("park", "公園");
        put("food", "餐飲");
        put("medical", "醫療");
        put("finance", "金融");
        put("avoid", "嫌惡設施");
    }};
    /**
     * Looked up with the group's category in lower case, so both "metro" and "mrt" show the same
     * label.
     */
    public static final Map<String, String> TRANSPORT_LABELS = new LinkedHashMap<String, String>() {{
        put("metro", "捷運站");
        put("mrt", "捷運站");
        put("bus", "公車站");
        put("other", "其他");
    }};

    /**
     * categoryKeys and categoryBlocks are parallel lists indexed by page: entry i of each
     * describes tab i and ViewPager page i.
     */
    public List<String> categoryKeys = new ArrayList<>();
    public List<EnvironmentInfo.PoiCategoryBlock> categoryBlocks = new ArrayList<>();
    /**
     * Index of the page whose markers are shown; tabs, swipes and scrollToItem all read or set it.
     */
    public int currentPage = 0;

    /**
     * listViews holds every live page list so notifyAdapters can repaint highlights;
     * listViewsByPage finds one page's list by index for scrollToItem. The pager adapter adds to
     * and removes from both together.
     */
    public List<ExpandableListView> listViews = new ArrayList<>();
    public Map<Integer, ExpandableListView> listViewsByPage = new HashMap<>();

    /**
     * Any exception during setup, including a missing or non-numeric lat/lng extra, ends the
     * activity with a generic error toast instead of leaving a half-built screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_nearls_map);
        LOG.info("ItemNearLsMapActivity onCreate callback");
        try {
            getIntent().getExtras();
            LOG.debug(">>> lat: %d", lat);
            LOG.debug(">>> lng: %d", lng);
            // The nav button listener reads lat, lng and name only when clicked, so building it
            // before readIntent fills them is fine.
            setupNavButton();
            readIntent();
        } catch (Exception e) {
            LOG.error("", e);
            finish();
            Toast.makeText(this, getString(R.string.label_error_unknown), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses this instance for a new listing: setIntent makes readIntent see the new extras, and
     * readIntent reloads the map and rebuilds the bottom sheet, with the same error handling as
     * onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        LOG.info("ItemNearLsMapActivity onNewIntent callback");
        super.onNewIntent(intent);
        setIntent(intent);
        try {
            readIntent();
        } catch (Exception e) {
            LOG.error("", e);
            finish();
            Toast.makeText(this, getString(R.string.label_error_unknown), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The map arrives asynchronously and googleMap stays null until then, so refreshMarkers is a
     * no-op before this callback. The refreshMarkers(currentPage) at the end draws the markers that
     * setupBottomSheet could not draw earlier.
     */
    public void initMap() {
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ItemNearLsMapActivity_MAP_Map);
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                UiSettings uiSettings = map.getUiSettings();
                uiSettings.setTiltGesturesEnabled(false);
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setMapToolbarEnabled(false);

                // Assigned before the refreshMarkers call at the end, whose null guard would
                // otherwise return without drawing.
                googleMap = map;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // Taps on an info window are received and ignored.
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        return;
                    }
                });

                // initMap runs again for each new intent, so the previous listing marker is
                // removed before the new one is added.
                if (selectedMarker != null) {
                    selectedMarker.remove();
                }
                selectedMarker = map.addMarker(new MarkerOptions()
                                        .position(new LatLng(lat, lng))
                                        .title(name));
                if (selectedMarker != null) {
                    selectedMarker.showInfoWindow();
                }

                // Zoom 17 matches the zoom used when a POI is selected.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true consumes the tap on the listing marker, so the map's
                        // default handling of it does not run.
                        if (marker.equals(selectedMarker)) {
                            return true;
                        }
                        Object tag = marker.getTag();
                        // POI markers carry their number as the tag; a tap selects it without
                        // moving the camera and scrolls the list to the matching row. Untagged
                        // markers return false and get the default handling.
                        if (tag instanceof Integer) {
                            selectItem((Integer) tag, false, true);
                            return true;
                        }
                        return false;
                    }
                });

                refreshMarkers(currentPage);
            }
        });
    }

    /**
     * Records the POI number as selected, recolors every marker of the current page so only that
     * number is blue, opens its info window, and repaints all page lists so the matching row is
     * highlighted. Marker taps call it with moveCamera false and scrollListView true, list row
     * taps the other way round. If the number has no marker on the current page, only the list
     * repaint and the optional scroll happen.
     */
    public void selectItem(int position, boolean moveCamera, boolean scrollListView) {
        selectedIndex = position;
        Marker marker = markers.get(position);
        if (marker != null && googleMap != null) {
            if (moveCamera) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17));
            }
            //更新所有 marker 樣式 (選取的變藍)
            for (Map.Entry<Integer, Marker> entry : markers.entrySet()) {
                // getKey() is unboxed against the int position, so the comparison is by value.
                entry.getValue().setIcon(createMarkerIcon(this, entry.getKey(), entry.getKey() == position));
            }
            marker.showInfoWindow();
        }
        //更新列表選取狀態
        for (ExpandableListView listView : listViews) {
            if (listView.getExpandableListAdapter() != null) {
                ((BaseExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
            }
        }

        if (scrollListView) {
            scrollToItem(position);
        }
    }

    /**
     * Searches only the current page's list for the row whose PoiItem number equals position,
     * expands its group and scrolls the row to the top. The work is posted to the ViewPager so it
     * runs after pending layout; if the page's list or adapter does not exist yet, or no row
     * matches, nothing happens.
     */
    public void scrollToItem(int position) {
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                int pageIndex = currentPage;
                if (pageIndex < 0) return;

                final ExpandableListView listView = listViewsByPage.get(pageIndex);
                if (listView == null) return;

                final ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
                if (listAdapter == null) return;

                for (int groupPosition = 0; groupPosition < listAdapter.getGroupCount(); groupPosition++) {
                    int childrenCount = listAdapter.getChildrenCount(groupPosition);
                    for (int childPosition = 0; childPosition < childrenCount; childPosition++) {
                        EnvironmentInfo.PoiItem item = getPoiItem(listView, groupPosition, childPosition);
                        if (item != null && item.getNumber() == position) {
                            final int packedGroup = groupPosition;
                            final int packedChild = childPosition;

                            //切換 ViewPager 頁面
                            viewPager.setCurrentItem(pageIndex, false);

                            // The group must be expanded before its child has a flat list
                            // position.
                            listView.expandGroup(groupPosition);

                            // The 120 ms delay lets the list lay out the expanded group before the
                            // position is computed; the attachment check skips the work if the
                            // page was destroyed in the meantime.
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (listView.isAttachedToWindow() == false) return;

                                    //選中該 Child
                                    listView.setSelectedChild(packedGroup, packedChild, true);

                                    // The packed group/child pair is converted to a flat row
                                    // index, which setSelectionFromTop needs to place the row at
                                    // offset 0.
                                    long packedPos = ExpandableListView.getPackedPositionForChild(packedGroup, packedChild);
                                    int pos = listView.getFlatListPosition(packedPos);
                                    listView.setSelectionFromTop(pos, 0);
                                }
                            }, 120);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns null for lists whose adapter is not a PoiAdapter, which scrollToItem treats as no
     * match.
     */
    public PoiItem getPoiItem(ExpandableListView listView, int groupPosition, int childPosition) {
        ExpandableListAdapter expandableListAdapter = listView.getExpandableListAdapter();
        if (expandableListAdapter instanceof PoiAdapter) {
            PoiAdapter adapter = (PoiAdapter) expandableListAdapter;
            return adapter.getChild(groupPosition, childPosition);
        }
        return null;
    }

    /**
     * The button reports the tap through trackItemMapOpen with objectInd, then opens an external
     * map at the listing's current coordinates.
     */
    public void setupNavButton() {
        (actionSheet = new ToolbarController(this))
                .setTitle("查看地圖")
                .showButtonWithColor("導航", getResources().getColor(R.color.nearls_map_button))
                .setButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackItemMapOpen("導航", ItemNearLsMapActivity.this.objectInd);
                        ViewUtils.openMap(ItemNearLsMapActivity.this, ItemNearLsMapActivity.this.lat, ItemNearLsMapActivity.this.lng, ItemNearLsMapActivity.this.name);
                    }
                })
                .makeOpaque();
    }

    /**
     * Builds the whole sheet from the current fields: size and header, drag behavior, the filtered
     * categories, one tab per category, and a ViewPager whose pages are expandable lists created
     * on demand. It clears its lists and tab views first, so rerunning it for a new intent starts
     * from scratch. It must run after readIntent has set environmentInfo, road and name.
     */
    public void setupBottomSheet() {
        View bottomSheetView = findViewById(R.id.ItemNearLsMapActivity_nearls_bottom_sheet);

        // 設定 bottom sheet 高度為扣除 action bar 後螢幕的一半
        final ViewGroup.LayoutParams layoutParams = bottomSheetView.getLayoutParams();
        if (layoutParams != null) {
            android.util.DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenHeight = displayMetrics.heightPixels;

            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, displayMetrics);
            }
            // With a 2000 px screen and a 168 px action bar, the sheet is (2000 - 168) / 2 = 916
            // px tall; the action bar height stays 0 if the theme does not resolve actionBarSize.
            int maxSheetHeight = (screenHeight - actionBarHeight) / 2;
            layoutParams.height = maxSheetHeight;
            bottomSheetView.setLayoutParams(layoutParams);
        }

        // 設定地址
        TextView addrTextView = bottomSheetView.findViewById(R.id.ItemNearLsMapActivity_bottom_sheet_address);
        // Falls back from road to the listing name, then to an empty string.
        String displayRoad = (road != null && !road.isEmpty()) ? road : (name != null ? name : "");
        addrTextView.setText(displayRoad);

        // 設定右側圖示並著色
        ImageView rightIcon = bottomSheetView.findViewById(R.id.ItemNearLsMapActivity_bottom_sheet_right_icon);
        if (rightIcon != null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.chevron_up);
            if (drawable != null) {
                // mutate keeps the tint from reaching other users of the same chevron drawable.
                Drawable tintedDrawable = drawable.mutate();
                DrawableCompat.setTint(tintedDrawable, Color.parseColor("#868686"));
                rightIcon.setImageDrawable(tintedDrawable);
            }
        }

        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        // Collapsed, the sheet shows 160 dp.
        bottomSheet.setPeekHeight(dpToPx(160));
        bottomSheet.setFitToContents(true);
        bottomSheet.setHalfExpandedRatio(0.5f);

        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float slideOffset) {}

            @Override
            public void onStateChanged(View view, int newState) {
                // Collapsing shrinks the visible list, so the selected row is scrolled back into
                // view.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED && selectedIndex >= 0) {
                    scrollToItem(selectedIndex);
                }
            }
        });

        // Reset before the rebuild; currentPage returns to the first category.
        categoryKeys.clear();
        categoryBlocks.clear();
        currentPage = 0;
        if (environmentInfo != null) {
            for (String key : CATEGORY_KEYS) {
                EnvironmentInfo.PoiCategoryBlock block = environmentInfo.getBlockByKey(key);
                // A category gets a tab only when its block has groups, a positive count (the
                // block's own count, or the summed list sizes when that is 0 or less) and at least
                // one group with items. Example: count 0 and groups of sizes 0 and 2 give
                // displayCount 2 and a tab; all-empty groups give none.
                if (block != null && block.getPoiList() != null && block.getPoiList().isEmpty() == false) {
                    int displayCount = (block.getCount() > 0) ? block.getCount() : countPois(block);
                    if (displayCount > 0) {
                        boolean hasItems = false;
                        for (EnvironmentInfo.PoiCategoryGroup group : block.getPoiList()) {
                            if (group.getList() != null && group.getList().isEmpty() == false) {
                                hasItems = true;
                                break;
                            }
                        }
                        if (hasItems) {
                            categoryKeys.add(key);
                            categoryBlocks.add(block);
                        }
                    }
                }
            }
        }
        LinearLayout tabLayout = bottomSheetView.findViewById(R.id.ItemNearLsMapActivity_category_tabs);
        tabLayout.removeAllViews();
        final HorizontalScrollView tabScroll = bottomSheetView.findViewById(R.id.ItemNearLsMapActivity_category_scroll);

        // Parallel to CATEGORY_KEYS: icon j belongs to key j, so both arrays must keep the same
        // order and length.
        int category_icons[] = new int[] {
                R.drawable.near_loadsa,
                R.drawable.near_s,
                R.drawable.near_a,
                R.drawable.near_loak,
                R.drawable.near_loma,
                R.drawable.near_medical,
                R.drawable.near_finance,
                R.drawable.near_lomk
        };

        // 建立分類頁籤
        for (int i = 0; i < categoryKeys.size(); i++) {
            final int position = i;
            String key = categoryKeys.get(i);
            // Keys without a label would show as themselves, but every key here comes from
            // CATEGORY_KEYS, and all of them have labels.
            String text = CATEGORY_LABELS.containsKey(key) ? CATEGORY_LABELS.get(key) : key;
            EnvironmentInfo.PoiCategoryBlock block = categoryBlocks.get(i);
            int displayCount = (block.getCount() > 0) ? block.getCount() : countPois(block);

            TextView tabView = (TextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, tabLayout, false);
            // The tab shows the same count that was used for filtering, for example "交通 (5)".
            tabView.setText(text + " (" + displayCount + ")");
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tabView.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
            tabView.setBackgroundColor(Color.TRANSPARENT);

            // The key's index in CATEGORY_KEYS picks its icon; the first icon is the fallback when
            // no index is found.
            int iconIndex = -1;
            for (int j = 0; j < CATEGORY_KEYS.length; j++) {
                if (CATEGORY_KEYS[j].equals(key)) {
                    iconIndex = j;
                    break;
                }
            }
            int iconRes = (iconIndex >= 0 && iconIndex < 8) ? category_icons[iconIndex] : category_icons[0];
            tabView.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
            tabView.setCompoundDrawablePadding(dpToPx(4));

            // Only the first tab starts highlighted, matching currentPage 0; a highlighted tab has
            // orange text and an orange tint on its icon.
            if (i == 0) {
                tabView.setTextColor(Color.parseColor("#FF7D0A"));
                applyTint(tabView, Color.parseColor("#FF7D0A"));
            } else {
                tabView.setTextColor(Color.parseColor("#666666"));
                clearTint(tabView);
            }

            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tab tap clears the selection before redrawing, so every marker on the new
                    // page starts orange.
                    currentPage = position;
                    selectedIndex = -1;
                    notifyAdapters();

                    //更新地圖 marker 與頁面
                    refreshMarkers(position);
                    viewPager.setCurrentItem(position, true);
                    for (int i = 0; i < tabLayout.getChildCount(); i++) {
                        View child = tabLayout.getChildAt(i);
                        if (child instanceof TextView) {
                            boolean selected = (i == position);
                            TextView childTab = (TextView) child;

                            childTab.setTextColor(selected ? Color.parseColor("#FF7D0A") : Color.parseColor("#666666"));
                            if (selected) {
                                applyTint(childTab, Color.parseColor("#FF7D0A"));
                            } else {
                                clearTint(childTab);
                            }
                        }
                    }
                    // Centers the tapped tab in the horizontal scroller.
                    scrollToChild(tabScroll, tabLayout, position);
                }
            });
            tabLayout.addView(tabView);
        }

        viewPager = (ViewPager) bottomSheetView.findViewById(R.id.ItemNearLsMapActivity_view_pager);
        listViews.clear();

        // The pager and its listener are set up only when at least one category passed the filter;
        // otherwise a message is added beside the pager.
        if (categoryBlocks.isEmpty() == false) {
            if (googleMap != null) {
                // If the map is already ready, page 0 is drawn now; otherwise onMapReady draws
                // currentPage, which is 0 after the reset above.
                refreshMarkers(0);
            }
            // Page 0 is reported here because the page listener is added only afterwards.
            updateTitle(0);

            final LinearLayout finalTabLayout = bottomSheetView.findViewById(R.id.ItemNearLsMapActivity_category_tabs);
            final HorizontalScrollView finalTabScroll = bottomSheetView.findViewById(R.id.ItemNearLsMapActivity_category_scroll);
            // Removing older listeners keeps a rebuilt sheet from running stale ones that hold the
            // previous tab views.
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Unlike a tab tap, a swipe keeps selectedIndex, so a marker with that number
                    // on the new page is drawn blue.
                    currentPage = position;

                    if (googleMap != null) {
                        refreshMarkers(position);
                    }

                    if (finalTabLayout != null) {
                        for (int i = 0; i < finalTabLayout.getChildCount(); i++) {
                            View child = finalTabLayout.getChildAt(i);
                            if (child instanceof TextView) {
                                boolean selected = (i == position);
                                TextView childTab = (TextView) child;
                                childTab.setTextColor(selected ? Color.parseColor("#FF7D0A") : Color.parseColor("#666666"));
                                if (selected) {
                                    applyTint(childTab, Color.parseColor("#FF7D0A"));
                                } else {
                                    clearTint(childTab);
                                }
                            }
                        }
                        scrollToChild(finalTabScroll, finalTabLayout, position);
                    }

                    updateTitle(position);
                }
            });

            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    listViewsByPage.remove(position);
                    container.removeView((View) object);
                    listViews.remove(object);
                }

                @Override
                public int getCount() {
                    // One page per category that passed the filter, in the same order as the tabs.
                    return categoryBlocks.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // Each page is an expandable list over the block's groups, with every group
                    // expanded and the dividers and default group arrow turned off; getGroupView
                    // draws its own arrow.
                    ExpandableListView listView = new ExpandableListView(ItemNearLsMapActivity.this);
                    listView.setGroupIndicator(null);
                    listView.setDivider(null);
                    listView.setDividerHeight(0);
                    listView.setChildDivider(null);

                    EnvironmentInfo.PoiCategoryBlock block = categoryBlocks.get(position);
                    List<EnvironmentInfo.PoiCategoryGroup> groups = block.getPoiList() != null
                        ? block.getPoiList()
                        : new ArrayList<>();

                    PoiAdapter adapter = new PoiAdapter(ItemNearLsMapActivity.this, groups);

                    listView.setAdapter(adapter);
                    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            // A row tap selects by POI number and moves the camera to the marker
                            // without scrolling the list; the click is reported as handled even
                            // when the item is null.
                            PoiItem item = adapter.getChild(groupPosition, childPosition);
                            if (item != null) {
                                selectItem(item.getNumber(), true, false);
                            }
                            return true;
                        }
                    });
                    // On each touch-down, the sheet's parent is asked not to intercept, so
                    // vertical drags scroll the list instead of dragging the sheet; returning
                    // false leaves the event to the list itself.
                    listView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                View bottomSheetView = findViewById(R.id.ItemNearLsMapActivity_nearls_bottom_sheet);
                                if (bottomSheetView != null) {
                                    ViewParent parent = bottomSheetView.getParent();
                                    if (parent instanceof ViewGroup) {
                                        ((ViewGroup) parent).requestDisallowInterceptTouchEvent(true);
                                    }
                                }
                            }
                            return false;
                        }
                    });
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        listView.expandGroup(i);
                    }

                    container.addView(listView);
                    // Registered in both structures so selection repaints and scrollToItem can
                    // reach this page.
                    listViews.add(listView);
                    listViewsByPage.put(position, listView);
                    return listView;
                }
            });
        } else {
            // Shown when no category has items; added beside the pager in the pager's parent
            // layout.
            TextView emptyView = new TextView(this);
            emptyView.setText("無鄰近機能資料");
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setPadding(0, dpToPx(32), 0, 0);
            ((ViewGroup) viewPager.getParent()).addView(emptyView);
        }
    }

    /**
     * Two-level adapter over one category's groups: each group is a sub-category header and its
     * children are PoiItems. It holds the activity so it can read selectedIndex while binding
     * rows, which lets notifyDataSetChanged after a selection change repaint the highlight.
     */
    public static class PoiAdapter extends BaseExpandableListAdapter {
        public final List<EnvironmentInfo.PoiCategoryGroup> groups;
        public final ItemNearLsMapActivity activity;

        public PoiAdapter(ItemNearLsMapActivity activity, List<EnvironmentInfo.PoiCategoryGroup> groups) {
            this.activity = activity;
            this.groups = groups;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        /**
         * A group with a null list counts as empty rather than failing.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            List<PoiItem> list = groups.get(groupPosition).getList();
            return list != null ? list.size() : 0;
        }

        @Override
        public EnvironmentInfo.PoiCategoryGroup getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        /**
         * Returns null for a null list or a child index past its end; callers check for null.
         */
        @Override
        public PoiItem getChild(int groupPosition, int childPosition) {
            List<PoiItem> list = groups.get(groupPosition).getList();
            if (list != null && childPosition < list.size()) {
                return list.get(childPosition);
            }
            return null;
        }

        /**
         * Group and child ids are just their positions.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearls_group_ab, parent, false);
            }

            EnvironmentInfo.PoiCategoryGroup group = getGroup(groupPosition);
            // The category is matched in lower case against CATEGORY_LABELS, then
            // TRANSPORT_LABELS, and is otherwise shown as given. Example: category "MRT" with 3
            // items becomes "mrt", maps to 捷運站, and shows "3個捷運站".
            String key = group.getCategory() != null ? group.getCategory().toLowerCase() : "";
            String title = "";

            if (CATEGORY_LABELS.containsKey(key)) {
                title = CATEGORY_LABELS.get(key);
            } else if (TRANSPORT_LABELS.containsKey(key)) {
                title = TRANSPORT_LABELS.get(key);
            } else {
                title = group.getCategory() != null ? group.getCategory() : "";
            }

            TextView tv = convertView.findViewById(R.id.ItemNearLsMapActivity_group_title);
            int count = getChildrenCount(groupPosition);
            tv.setText(count + "個" + title);

            ImageView arrow = convertView.findViewById(R.id.ArrowIcon);
            // The arrow is turned 180 degrees while the group is expanded.
            arrow.setRotation(isExpanded ? 180f : 0f);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView and inflated only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearls_faciliy_item_ab, parent, false);
            }

            PoiItem item = getChild(groupPosition, childPosition);
            if (item == null) return convertView;

            TextView marker = convertView.findViewById(R.id.ItemNearLsMapActivity_child_number_badge);
            marker.setText(String.valueOf(item.getNumber()));

            // The row background turns light blue when its POI number equals the activity's
            // selectedIndex.
            boolean selected = (activity != null && activity.selectedIndex == item.getNumber());
            marker.setBackgroundResource(R.drawable.map_mark_blue);

            ((TextView) convertView.findViewById(R.id.ItemNearLsMapActivity_child_name)).setText(item.getName());
            ((TextView) convertView.findViewById(R.id.ItemNearLsMapActivity_child_distance)).setText("約" + item.getDistance() + " 公尺");

            convertView.setBackgroundColor(selected ? Color.parseColor("#E3F2FD") : Color.TRANSPARENT);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Rounds to the nearest pixel: 7 dp at density 1.5 is 10.5, plus 0.5 gives 11.0, which is cast
     * to 11.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Scrolls so the tab at index sits centered: scrollX = left - (viewport width - tab width) /
     * 2, clamped at 0. Example: a 400 px viewport and a 100 px tab at left 500 give 350, putting
     * the tab at 150 to 250 in view. A null argument or out-of-range index leaves the scroll
     * unchanged.
     */
    public static void scrollToChild(HorizontalScrollView scrollView, LinearLayout container, int index) {
        if (scrollView == null || container == null || index < 0 || index >= container.getChildCount()) {
            return;
        }
        View child = container.getChildAt(index);
        int containerCenter = scrollView.getWidth();
        int childCenter = child.getWidth();
        int scrollX = child.getLeft() - (containerCenter - childCenter) / 2;
        scrollView.smoothScrollTo(Math.max(scrollX, 0), 0);
    }

    /**
     * SRC_IN paints the color over the icon's opaque pixels only, keeping its shape; callers set
     * the text color separately.
     */
    public static void applyTint(TextView tv, int color) {
        for (android.graphics.drawable.Drawable d : tv.getCompoundDrawables()) {
            if (d != null) {
                d.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Undoes applyTint so the icon shows its own colors again.
     */
    public static void clearTint(TextView tv) {
        for (android.graphics.drawable.Drawable d : tv.getCompoundDrawables()) {
            if (d != null) {
                d.clearColorFilter();
            }
        }
    }

    /**
     * Sums the item lists of all groups and counts null lists as 0, so sizes 3, null and 2 give 5;
     * a null block or group list gives 0.
     */
    public static int countPois(EnvironmentInfo.PoiCategoryBlock block) {
        if (block == null || block.getPoiList() == null) {
            return 0;
        }
        int sum = 0;
        for (EnvironmentInfo.PoiCategoryGroup g : block.getPoiList()) {
            if (g.getList() != null) {
                sum += g.getList().size();
            }
        }
        return sum;
    }

    /**
     * Reports the page's category title with objectInd through trackItemMapOpen. An out-of-range
     * page does nothing, and with no categories every page is out of range.
     */
    public void updateTitle(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= categoryKeys.size()) return;
        String key = categoryKeys.get(pageIndex);
        String title = CATEGORY_TITLES.containsKey(key) ? CATEGORY_TITLES.get(key) : key;

        trackItemMapOpen(title, objectInd);
    }

    //重新整理marker: 以目前選單為顯示
    public void refreshMarkers(int position) {
        // Before the map is ready, the old markers are left untouched; onMapReady calls this again
        // later.
        if (googleMap == null) return;

        //清除舊 markers
        for (Marker marker : markers.values()) {
            marker.remove();  // 移除每個 marker
        }
        // Old markers are cleared even when the position then turns out invalid, leaving only the
        // listing marker on the map.
        markers.clear();

        if (position < 0 || position >= categoryBlocks.size()) return;

        EnvironmentInfo.PoiCategoryBlock block = categoryBlocks.get(position);
        if (block == null || block.getPoiList() == null) return;

        //建立新 markers
        for (EnvironmentInfo.PoiCategoryGroup group : block.getPoiList()) {
            if (group.getList() == null) continue;


            for (EnvironmentInfo.PoiItem item : group.getList()) {
                // selectedIndex survives page swipes, so a POI with that number is drawn blue from
                // the start.
                boolean isSelected = (item.getNumber() == selectedIndex);
                BitmapDescriptor icon = createMarkerIcon(this, item.getNumber(), isSelected);

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(item.getLat(), item.getLng()))
                        .icon(icon)
                        .title(item.getName())
                        .snippet("距離約" + item.getDistance() + "公尺"));

                if (marker != null) {
                    // The tag lets the marker click listener map a tap back to the POI number; the
                    // map entry lets selectItem find the marker by number.
                    marker.setTag(item.getNumber());  // 設定 tag 為 number
                    markers.put(item.getNumber(), marker);
                }
            }
        }
    }

    //建立數字 marker icon
    public static BitmapDescriptor createMarkerIcon(Context context, int number, boolean isSelected) {
        // Draws a 36 dp circle, blue when selected and orange otherwise, with a white ring 2 dp
        // wide and the number centered in white. At density 3, the bitmap is 108 px square and the
        // circle radius is 108 / 2 - 2 = 52 px.
        float density = context.getResources().getDisplayMetrics().density;
        int size_dp = 36;
        int size_px = (int) (size_dp * density);
        Bitmap bitmap = Bitmap.createBitmap(size_px, size_px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(isSelected ? Color.parseColor("#2196F3") : Color.parseColor("#FF8A00"));
        circlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(size_px / 2f, size_px / 2f, size_px / 2f - 2, circlePaint);

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        canvas.drawCircle(size_px / 2f, size_px / 2f, size_px / 2f - 2, strokePaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        String text = String.valueOf(number);
        // Longer numbers get smaller text to fit the circle: 16, 14 and 11 times density for one,
        // two, and three or more characters, which is 48, 42 and 33 px at density 3.
        if (text.length() <= 1) {
            textPaint.setTextSize(16 * density);
        } else if (text.length() == 2) {
            textPaint.setTextSize(14 * density);
        } else {
            textPaint.setTextSize(11 * density);
        }
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down
        // until the glyphs are centered vertically on the circle.
        float textY = size_px / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, size_px / 2f, textY, textPaint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Repaints every live page list so row highlights follow selectedIndex.
     */
    public void notifyAdapters() {
        for (ExpandableListView listView : listViews) {
            if (listView.getExpandableListAdapter() != null) {
                ((BaseExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Resolves all listing data from the current intent and then rebuilds the screen. A missing or
     * non-numeric lat/lng extra makes Double.valueOf throw, and the callers turn that into finish
     * plus a toast.
     */
    public void readIntent() {
        Bundle extras = getIntent().getExtras();

        objectInd = extras != null ? extras.getString("objind") : null;
        // Defaults to "S" when the extra is absent.
        objectInd = (objectInd == null) ? "S" : objectInd;

        hid = extras.getString("hid");
        lat = Double.valueOf(extras.getString("lat"));
        lng = Double.valueOf(extras.getString("lng"));
        name = extras.getString("name");

        // Optional; without it, the sheet shows only the empty message.
        environmentInfo = (EnvironmentInfo) extras.getSerializable("environmentInfo");

        //使用 environmentInfo 中的座標
        if (environmentInfo != null &&
            environmentInfo.getItemLat() != null && environmentInfo.getItemLng() != null && !environmentInfo.getItemLat().isEmpty() && !environmentInfo.getItemLng().isEmpty()) {
            // If either value fails to parse, the exception is swallowed, and any value assigned
            // before the failure remains.
            try {
                lat = Double.valueOf(environmentInfo.getItemLat());
                lng = Double.valueOf(environmentInfo.getItemLng());
            } catch (NumberFormatException e) {
                //保持原座標
            }
        }

        // An empty road makes setupBottomSheet show the name instead.
        road = (environmentInfo != null && environmentInfo.getItemRoad() != null) ? environmentInfo.getItemRoad() : "";

        item = new Item();
        item.setLat(lat);
        item.setLng(lng);
        item.setName(name);

        // initMap only starts the map load, so setupBottomSheet usually runs before the map is
        // ready. Markers for the current page are then drawn from onMapReady.
        initMap();
        setupBottomSheet();
    }
}
