package com.zennotia.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import area.CityNames;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.MapItem;
import com.zennotia.mobile.data.MapSearchResult;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.MapSearchFilterView;
import com.zennotia.mobile.ui.ToolbarController;
import app.browser.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.StringUtils;

public class ItemMapSearchActivity extends TypedActivity implements IActivityInfoProvider {
    public final int mapLayoutId;

    public final String mapKey;

    public final String objKey = AnalyticsEvents.sellMapListPage;

    public String pendingTitle;

    public ItemMapSearchActivity linkedActivity;

    public Context appContext;

    public FoodMapPanel listHolder;
    public DetailViewHolder detailViewHolder;

    public MapController mapController;
    public MapSearchController filterView;
    public ToolbarController mapView;

    public String currentUrl;

    public class MapSearchController implements Handler.Login.LoginListener {
        public ItemSearchCondition condition;
        public ItemSearchCondition activeCondition;
        public final boolean fromHomeFragment;
        /**
         * Adds and removes are serialized by the wrapper. Iterating over it still needs a lock on
         * the list itself.
         */
        public final List<ApiRequest> pendingRequests = Collections.synchronizedList(new ArrayList<ApiRequest>());
        public final ArrayList<MapItem> mapItems = new ArrayList<>();
        public boolean fromHistory;
        public MapSearchResult.Center center;
        public MapSearchFilterView filterView;
        public ApiRequest currentRequest;
        public BannerOverlay bannerOverlay;
        public boolean filterShown;


        // Returns the zoom level to move to (14 = pin level, 12 = area level) or a negative code for the case found.
        public int computeSearchStep() {
            final boolean hasCurrentFilter = this.hasCurrentFilter();
            final boolean hasActiveFilter = this.hasActiveFilter();

            // No search has been committed yet. Go to pin level if a zipcode is chosen, otherwise
            // to area level.
            if (this.activeCondition == null) {
                return hasCurrentFilter ? 14 : 12;
            }

            final boolean zoomAllowed = MapController.isReady(ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this));

            if (hasActiveFilter) {
                if (hasCurrentFilter) {
                    final String previousSearchKey = this.getPreviousConditionKey();
                    final String currentSearchKey = this.getConditionKey();

                    // If either key is null, no case here matches and the method falls through to
                    // the area-level result 12.
                    if (previousSearchKey != null && currentSearchKey != null) {
                        if (zoomAllowed) {
                            if (!previousSearchKey.equals(currentSearchKey)) {
                                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                        .debug(String.format("==>'1-1-1-1-a': >>>%s<<<\n\t\t%s", "-4",
                                                "區域變了 (最後有選區域、現在有選區域、現在在pin level)"));

                                return -4;
                            }

                            final MapSearchResult.Center zoomCenter = MapSearchController.this.center;
                            if (zoomCenter != null) {
                                // This compares the chosen zipcode key as text with the map
                                // center's numeric zipcode, so "100" matches 100.
                                if (!currentSearchKey.equals(String.valueOf(zoomCenter.getZipcode()))) {
                                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                            .debug(String.format("==>'1-1-1-1-c': >>>%s<<<\n\t\t%s", "-9",
                                                    "區域沒變 (最後有選區域、現在有選區域、現在在pin level, 但與地圖區域不同)"));

                                    return -9;
                                }
                            }

                            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                    .debug(String.format("==>'1-1-1-1-b': >>>%s<<<\n\t\t%s", "-3",
                                            "區域沒變 (最後有選區域、現在有選區域、現在在pin level)"));

                            return -3;
                        }
                        else {
                            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                    .debug(String.format("==>'1-1-1-2-a': >>>%s<<<\n\t\t%s", 14, "區域變了或沒變都需要zoom到pin level (最後有選區域、現在有選區域、現在不在pin level)"));

                            return 14;
                        }
                    }
                }


                if (zoomAllowed) {
                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                            .debug(String.format("==>'1-2-1-a': >>>%s<<<\n\t\t%s", 12, "到area (最後有選區域、現在沒選區域、現在在pin level)"));
                }
                else {
                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                            .debug(String.format("==>'1-2-1-b': >>>%s<<<\n\t\t%s", 12, "到area (最後有選區域、現在沒選區域、現在不在pin level)"));
                }

                return 12;
            }
            else {
                // Neither the last nor the current condition has a zipcode, so only the city codes
                // decide the step.
                if (!hasCurrentFilter) {
                    final boolean sameCity = this.getPreviousCityCode().equals(this.getCityCode());
                    if (zoomAllowed) {
                        if (!sameCity) {
                            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                    .debug(String.format("==>'2-1-1-1-a': >>>%s<<<\n\t\t%s", 12, "縣市變了(最後只選縣市、現在只選縣市、現在在pin level)"));

                            return 12;

                        }
                        else {
                            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                    .debug(String.format("==>'2-1-1-1-a': >>>%s<<<\n\t\t%s", "-3",
                                            "縣市沒變, 當作區域相同(等同兩者都選不限)維持在pin level (最後只選縣市、現在只選縣市、現在在pin level)"));

                            return -3;
                        }
                    }

                    if (!sameCity) {
                        ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                .debug(String.format("==>'2-1-1-2-a': >>>%s<<<\n\t\t%s", "-2", "縣市變了 (最後只選縣市、現在只選縣市、現在不在pin level)"));

                        return -2;
                    }
                    else {
                        ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                .debug(String.format("==>'2-1-1-2-a': >>>%s<<<\n\t\t%s", "-1",
                                        "縣市沒變 (最後只選縣市、現在只選縣市、現在不在pin level)"));

                        return -1;
                    }
                }
                // Only the current condition has a zipcode. At pin level the zoom is kept;
                // otherwise the map zooms in to 14.
                if (zoomAllowed) {
                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                            .debug(String.format("==>'2-2-1': >>>%s<<<\n\t\t%s", "-4",
                                    "現在在pin level, 視作相同區域維持現在zoom (最後只選縣市、現在有選區域、現在在pin level)"));

                    return -4;
                }
                else {
                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                            .debug(String.format("==>'2-2-2': >>>%s<<<\n\t\t%s", 14,
                                    "現在不在pin level, 需要到pin level(最後只選縣市、現在有選區域、現在不在pin level)"));

                    return 14;
                }
            }
        }

        public boolean hasFilter(ItemSearchCondition itemSearchCondition) {
            String cityCode = this.zipcodeCondition(itemSearchCondition);
            if (cityCode == null) return false;

            // Both "0" and an empty value mean no zipcode was chosen, as does a missing one.
            return !Arrays.asList("0", "").contains(cityCode);
        }

        public boolean hasCurrentFilter() {
            return this.hasFilter(this.condition);
        }

        public boolean hasActiveFilter() {
            return this.hasFilter(this.activeCondition);
        }

        public boolean noCurrentCondition() {
            return condition == null;
        }

        public boolean isFilterReady() {
            if (this.filterView.isReady()) return true;
            return false;
        }

        public boolean hasMultipleZipcodes() {
            if (this.condition == null) {
                return false;
            }
            String zipcodeKey = MapSearchFilterView.FilterFunc.zipcode.name();
            // True only when more than one zipcode is selected.
            Set<String> zipcodes = this.condition.getCondition().get(zipcodeKey);
            return zipcodes != null && zipcodes.size() > 1;
        }

        public boolean finishWithCondition() {
            if (this.filterView != null) {
                ItemSearchCondition itemSearchCondition = this.filterView.getLastSearchCondition();
                if (itemSearchCondition != null) {
                    // A caller that is not the home fragment gets the condition back as the
                    // "condition" extra. Otherwise the condition map is saved to history as JSON.
                    if (!this.fromHomeFragment) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("condition", itemSearchCondition);
                        ItemMapSearchActivity.this.setResult(RESULT_OK, returnIntent);
                    } else {
                        try {
                            String hiSconditionString = new Gson().toJson(itemSearchCondition.getCondition());

                            new SrchMgr(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this)).saveHistory(ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this), hiSconditionString);
                        } catch (Exception unused) {
                        }
                    }
                } else {
                    ItemMapSearchActivity.this.setResult(RESULT_CANCELED);
                }
                // When not logged in, the adapter is refreshed and the activity stays open. Either
                // way true is returned; false only means there is no filterView.
                if (ItemMapSearchActivity.this.isNotLoggedIn()) {
                    ItemMapSearchActivity itemMapSearchActivity = ItemMapSearchActivity.this;
                    itemMapSearchActivity.activityAdapter.refresh(true, true, ItemMapSearchActivity.isSearchPending(itemMapSearchActivity));
                    return true;
                }
                ItemMapSearchActivity.this.finish();
                return true;
            }
            return false;
        }

        public void clearItems() {
            try {
                this.mapItems.clear();
            }
            catch (Exception e) {
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).error(e.getMessage());
            }
        }

        public void showResult(boolean fromHomeFragment, MapSearchResult.Center center, List<MapItem> items) {
            applySearchResult(fromHomeFragment, center, items, 0, true, false);
        }

        public void showResultWithZoom(boolean fromHomeFragment, MapSearchResult.Center center, List<MapItem> items, Integer pinLevel, boolean forcedPinLevel) {
            applySearchResult(fromHomeFragment, center, items, pinLevel, forcedPinLevel, true);
        }

        public void applySearchResult(boolean fromHomeFragment, MapSearchResult.Center center, List<MapItem> items, Integer pinLevel, boolean forcedPinLevel, boolean moveCamera) {
            // Cleared first so that a later cancelSearchTask does not cancel a request that has
            // already completed.
            currentRequest = null;
            if (center != null) {
                // This runs before showFilter so the filter is bound to a condition that already
                // holds the center's city and zipcode.
                applyCityZipcode(center);
            }
            showFilter(false);
            // items must be non-null; its size is read before the try.
            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(">> itemSearchResult.getItems() : " + items.size());
            try {
                boolean hasNoResult = items.isEmpty();
                BannerOverlay.syncBanner(bannerOverlay, hasNoResult);
                this.mapItems.clear();
                this.mapItems.addAll(items);
                bannerOverlay.showNoResultBanner();
                // Titles are updated only for searches from the home fragment, and only when the
                // map is busy or at most one zipcode is selected.
                if ((MapController.isBusyState(ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this)) || !this.hasMultipleZipcodes()) && fromHomeFragment) {
                    updateCenterTitles(MapSearchController.this.condition, center);
                }
                // showResult passes false, so the items are stored but the map holder is not given
                // them.
                if (moveCamera) {
                    ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).updateMapItems(this.mapItems, center, pinLevel, forcedPinLevel);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(String.format("e.getMessage(): %s", ex.getMessage()));
                ItemMapSearchActivity.this.exitApp();
                ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).scheduleCountdown();
            }
        }

        public boolean setLocationCondition(Location location) {
            // The condition is always replaced. With a location, only the center is set and true
            // is returned.
            this.condition = new ItemSearchCondition();
            if (location != null) {
                this.condition.setLatLngCenter(new LatLng(location.getLatitude(), location.getLongitude()));
                return true;
            }
            // Without a location, the fallback is city "0" at the default center, and false tells
            // the caller the fallback was used.
            Map<String, Set<String>> condition = new HashMap<>();
            Set<String> city = new HashSet<>();
            city.add(String.valueOf(0));
            condition.put(MapSearchFilterView.FilterFunc.city.name(), city);
            this.condition.setCondition(condition);
            this.condition.setLatLngCenter(ItemMapSearchActivity.getDefaultLatLngOf(ItemMapSearchActivity.this));
            return false;
        }

        public void showFilter(boolean off) {
            if (this.filterView == null) return;
            // With off true, the filter is bound only the first time. With off false, it is always
            // rebound to the current condition.
            if (off && this.filterShown) return;

            this.filterShown = true;
            this.filterView.bind(this.condition, new MapSearchFilterView.FilterListener() {
                @Override
                public Activity getActivity() {
                    return ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this).getSelf();
                }

                @Override
                public void onLinkClicked() {
                    ItemMapSearchActivity.startSearch(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this), "點擊連結", MapSearchController.isFromHomeFragment(MapSearchController.this) ? "首頁" : "列表");
                    MapSearchController.this.finishWithCondition();
                }

                @Override
                public void onSearchWithTitle(String mapPinLevelStr, String city, String zipcode) {
                    ItemMapSearchActivity.startSearchWithTitle(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this), mapPinLevelStr, city, zipcode);
                }

                @Override
                public void onSearch(ItemSearchCondition theFilterCondition, Map<String, String> trackingParams) {
                    final Map<String, String> params;
                    // Tracking is sent only for a non-empty parameter map. The member parameters
                    // are fetched first and then overlaid, so keys from trackingParams win on a
                    // clash.
                    if (trackingParams != null && !trackingParams.isEmpty()) {
                        getCurrentMember();
                        params = getMemberTrackingParams();
                        params.putAll(trackingParams);

                        dispatchTracker(createEventBuilder(AnalyticsEvents.zennotiaInnerSearch)
                                .build("sell_item_map",
                                        "site_item_search",
                                        params));

                    }

                    // The new condition must be set before computeSearchStep, because the step
                    // compares it with activeCondition.
                    MapSearchController.setCondition(ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this)), theFilterCondition);

                    final int searchStep = MapSearchController.this.computeSearchStep();

                    if (MapController.isReady(ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this))) {
                        // Steps -3 and -9 are kept out of this branch, so they always reach the
                        // search below even when isZoomAllowed rejects them.
                        if (!MapController.isZoomAllowed(ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this), searchStep) && searchStep != -3 &&
                                searchStep != -9) {
                            if (MapController.isIndexValid(ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this), searchStep)) {
                                MapSearchController.this.applyPendingCondition();
                            } else {
                                MapSearchController.this.searchSilently(false, true);
                            }
                        } else {
                            // For -9 the map center lies in a different zipcode than the one
                            // chosen, so a camera move is queued before the silent search.
                            if (searchStep == -9) {
                                MapController.setPendingMove(ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this), true);
                                MapSearchController.this.searchSilently(false, true);
                            } else {
                                MapSearchController.this.searchSilently(true, false);
                            }
                        }
                    } else if (!MapController.isIndexValid(ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this), searchStep) && searchStep != -1) {
                        MapSearchController.this.searchSilently(false, true);
                    } else {
                        MapSearchController.this.applyPendingCondition();
                    }
                }

                @Override
                public void onCollapse() {
                    ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).collapseSheet();
                }
            }, fromHomeFragment);
        }

        public void showFilterAndRefresh() {
            if (this.filterView.getVisibility() != View.VISIBLE) {
                this.filterView.setVisibility(View.VISIBLE);
            }
            // The list holder may be null, and then only the filter is shown.
            if (ItemMapSearchActivity.getListHolder(ItemMapSearchActivity.this) != null) {
                ItemMapSearchActivity.getListHolder(ItemMapSearchActivity.this).showPanel();
            }

        }


        @Override
        public void onLogin() {
            // A login before the filter exists is ignored.
            if (this.filterView == null) {
                return;
            }
            this.filterView.refreshForLogin();
        }


        public void commitCondition() {
            // This shares the same instance, so edits to its map, as in applyCityZipcode, show in
            // both until condition is reassigned.
            this.activeCondition = this.condition;
        }

        public int computeListOffset() {
            ViewUtils.getScreenHeight(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this));
            final int searchbarHeight = ItemMapSearchActivity.this.dpToPx(93f);
            // This is the midpoint between the bottom of the 93dp search bar and the top of the
            // sheet. For example, with a bar of 279px and a sheet top of 1200px: 279 + (1200 -
            // 279) / 2 = 279 + 460 = 739.
            final int range = searchbarHeight + (getScreenLocation(DetailViewHolder.getSheetLayout(ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this)))[1] - searchbarHeight) / 2;
            return range;
        }

        public boolean cancelSearchTask() {
            if (this.currentRequest != null) {
                // The request is cleared after cancelling, so a second call returns false.
                this.currentRequest.cancel(true);
                this.currentRequest = null;
                return true;
            }
            return false;
        }

        // Puts the map center's city and zipcode into the condition when it has no city yet.
        public final boolean applyCityZipcode(MapSearchResult.Center mapCenter) {
            if (this.condition != null && mapCenter != null) {
                String cityKey = MapSearchFilterView.FilterFunc.city.name();
                String zipcodeKey = MapSearchFilterView.FilterFunc.zipcode.name();
                Map<String, Set<String>> condition = this.condition.getCondition();
                // A condition that already has a city is left unchanged. Otherwise both city and
                // zipcode are written, replacing any zipcode set.
                if (!condition.containsKey(cityKey)) {
                    Set<String> cities = new HashSet<>();
                    Set<String> zipcodes = new HashSet<>();
                    cities.add(String.valueOf(mapCenter.getCity()));
                    zipcodes.add(String.valueOf(mapCenter.getZipcode()));
                    condition.put(cityKey, cities);
                    condition.put(zipcodeKey, zipcodes);
                    this.bannerOverlay.showSwitchedBanner(mapCenter.getCityTitle(), mapCenter.getZipcodeTitle());
                    return true;
                }
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                        .debug(String.format("checkConditionCityArea, itemSearchCondition.getCondition(): >>>%s<<<",
                                this.condition.getCondition()));
            }
            return false;
        }

        public final void updateCenterTitles(ItemSearchCondition itemSearchCondition, MapSearchResult.Center mapCenter) {
            if (itemSearchCondition == null || mapCenter == null) {
                return;
            }
            String zipcodeKey = MapSearchFilterView.FilterFunc.zipcode.name();
            String cityKey = MapSearchFilterView.FilterFunc.city.name();
            Map<String, Set<String>> condition = itemSearchCondition.getCondition();
            Integer zipcodeInt = mapCenter.getZipcode();
            // The previous zipcode comes from the last stored center if there is one. Otherwise it
            // is the first zipcode in the condition, or null. A non-numeric entry makes
            // Integer.valueOf throw.
            Integer oriZipcodeInt = this.center == null ? condition.containsKey(zipcodeKey) ? (condition.get(zipcodeKey) == null || condition.get(zipcodeKey).isEmpty() ? null : Integer.valueOf(condition.get(zipcodeKey).iterator().next())) : null : this.center.getZipcode();
            Integer cityInt = mapCenter.getCity();
            Integer oriCityInt = this.center == null ? condition.containsKey(cityKey) ? (condition.get(cityKey) == null || condition.get(cityKey).isEmpty() ? null : Integer.valueOf(condition.get(cityKey).iterator().next())) : null : this.center.getCity();


            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(String.format("zipcode: >>>%s<<<, oriZipCode: %s, city: %s, oriCity: %s", zipcodeInt,
                    oriZipcodeInt, cityInt, oriCityInt));


            // Nothing is updated unless the new zipcode or city passes isNonNegative.
            if (!(isNonNegative(zipcodeInt) || isNonNegative(cityInt))) return;

            // The center is stored before the banner check, so the next call compares against this
            // one.
            this.center = mapCenter;

            String zipcodeTitle = mapCenter.getZipcodeTitle();

            boolean hasOriZipcode = oriZipcodeInt != null;
            // While the map is busy and the known previous city and zipcode are unchanged, no
            // "moved" banner is shown. A null new value counts as unchanged.
            if (hasOriZipcode && oriCityInt != null &&
                    MapController.isBusyState(ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this)) && (!hasOriZipcode || (zipcodeInt == null || oriZipcodeInt.intValue() == zipcodeInt.intValue())) && (cityInt == null || oriCityInt.intValue() == cityInt.intValue())) {
                return;
            }


            String cityTitle = mapCenter.getCityTitle();

            this.bannerOverlay.showMovedBanner(cityTitle, zipcodeTitle);
        }


        public boolean applyCityCondition(String city, String cityCode, String cityKey) {

            try {
                // parseInt runs before the empty checks, so an empty or non-numeric city throws
                // and ends in the catch, returning false.
                final String zipcodeKey = new CityNames().getName(Integer.parseInt(city));
                if (StringUtils.isEmpty(city)
                        || StringUtils.isEmpty(zipcodeKey)
                        || StringUtils.isEmpty(cityKey)
                        || StringUtils.isEmpty(cityCode)
                        || this.condition == null)
                    return false;

                Map<String, Set<String>> condition = this.condition.getCondition();
                if (condition == null) {
                    return false;
                }

                final String cityParam = MapSearchFilterView.FilterFunc.city.name();
                String currentCity = null;

                if (condition.containsKey(cityParam)) {
                    Set<String> cItems = condition.get(cityParam);
                    if (cItems != null && cItems.size() > 0) {
                        currentCity = cItems.iterator().next();
                    }
                }

                final String zipcodeParam = MapSearchFilterView.FilterFunc.zipcode.name();

                String currentZipCode = null;
                if (condition.containsKey(zipcodeParam)) {
                    Set<String> zItems = condition.get(zipcodeParam);
                    if (zItems != null && zItems.size() > 0) {
                        currentZipCode = zItems.iterator().next();
                    }
                }

                // The city can be switched only if the condition already holds a city.
                if (currentCity == null) {
                    return false;
                }


                // On success both condition and activeCondition take the filter's last condition,
                // so the next computeSearchStep sees no change.
                if (this.filterView.selectCity(city, cityCode)) {
                    this.condition = this.filterView.getLastSearchCondition();
                    this.activeCondition = this.condition;
                    this.bannerOverlay.showSwitchedBanner(zipcodeKey, cityKey);
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }
    }
}
