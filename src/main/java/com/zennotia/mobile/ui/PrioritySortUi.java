/*
 * Shows a bottom-sheet dialog in which the user picks items from a paged, searchable server list,
 * either adding several up to a limit or choosing a single one in replace mode, and then submits
 * the choice. fetchItems loads pages from the "chooseList" request into a shared state, and the
 * adapter shows only the items isDisabledItem leaves visible. Toggling a row changes
 * state.selectedItems and runs a refresh callback that redraws the count, the selected section and
 * the list. submitSelection sends the choice with the "chooseDo" request, and parseChooseResponse
 * turns the reply into a PrioritySortResult that picks between the error path and the follow-up
 * UI. All of this reads and writes one static PrioritySortState, which is reset when a sheet opens
 * and again when it is dismissed, so two sheets open at once would share it.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.activity.SellPrioritySortActivity;
import com.zennotia.mobile.data.PrioritySortChooseListData;

import androidx.core.content.ContextCompat;
import org.apache.commons.lang3.StringUtils;
import app.browser.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class PrioritySortUi {
    /**
     * A page that returns at least this many items sets hasMore. For example, 40 items lead to a
     * request for the next page, while 39 end paging.
     */
    private static final int PAGE_SIZE = 40;
    /**
     * Add mode lets several items be picked up to the limit; replace mode keeps at most one
     * selection and hides the selected section and the search-mode row.
     */
    private static final int MODE_ADD = 1;
    private static final int MODE_REPLACE = 2;

    /**
     * One instance serves every sheet and the adapter, which read it directly instead of getting
     * it passed in; getState returns this same object.
     */
    public static final PrioritySortState state = new PrioritySortState();

    /**
     * Returns without doing anything for a finishing or destroyed activity, because a dialog
     * cannot be shown on it.
     */
    public static void showPrioritySortDialog(AppBaseActivity activity, PrioritySortParams params) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Reset runs before the limit is copied, since reset sets the limit to zero. It also keeps
        // selections and items from an earlier sheet out of this one.
        state.reset();
        state.limit = params.limit;

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(2131558792, null);
        dialog.setContentView(view);
        // With both cancel paths off, the sheet closes only through dismissDialog, which the close
        // and cancel buttons and a successful submit all call.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView title = view.findViewById(2131363234);
        ImageView closeButton = view.findViewById(2131363200);
        View searchBar = view.findViewById(2131363224);
        EditText searchEdit = view.findViewById(2131363222);
        View searchSubmit = view.findViewById(2131363223);
        ImageView emptySearchState = view.findViewById(2131363221);
        View searchModeRow = view.findViewById(2131363233);
        View selectedSectionRow = view.findViewById(2131363231);
        View sectionDivider = view.findViewById(2131363232);
        TextView selectLimit = view.findViewById(2131363218);
        TextView selectionCount = view.findViewById(2131363229);
        View selectedSectionToggle = view.findViewById(2131363226);
        View selectedSectionHeader = view.findViewById(2131363227);
        ImageView selectedArrow = view.findViewById(2131363225);
        LinearLayout selectedList = view.findViewById(2131363228);
        ImageView searchIcon = view.findViewById(2131363213);
        TextView searchToggleText = view.findViewById(2131363214);
        TextView emptyState = view.findViewById(2131363205);
        RecyclerView recyclerView = view.findViewById(2131363217);
        ProgressBar progressBar = view.findViewById(2131363215);
        view.findViewById(2131363208);
        NestedScrollView nestedScrollView = view.findViewById(2131363220);
        View emptyLayout = view.findViewById(2131363206);
        TextView cancelButton = view.findViewById(2131363198);
        TextView submitButton = view.findViewById(2131363199);

        // Any mode other than add gets the second title and button text.
        title.setText(activity.getString(params.mode == MODE_ADD
                ? 2131952311
                : 2131952348));
        submitButton.setText(activity.getString(params.mode == MODE_ADD
                ? 2131952317
                : 2131952318));

        // In replace mode the single choice is shown only by its row's icon in the main list,
        // because the selected section stays hidden.
        boolean isReplace = params.mode == MODE_REPLACE;
        searchModeRow.setVisibility(isReplace ? View.GONE : View.VISIBLE);
        selectedSectionRow.setVisibility(isReplace ? View.GONE : View.VISIBLE);

        selectLimit.setText(activity.getString(2131952326, params.limit));

        // Redraws everything that depends on the selection, in this order: the count and submit
        // background, the selected section, then the list. The adapter's rows run it after a
        // toggle, and each finished load runs it too.
        Runnable refreshAll = () -> {
            refreshSummary(activity, params, selectionCount, submitButton);
            rebuildSelectedList(activity, params, dialog, selectedSectionToggle, sectionDivider, selectedList, selectedArrow, recyclerView, selectionCount, submitButton);
            refreshAdapter(recyclerView);
        };

        PrioritySortAdapter adapter = new PrioritySortAdapter(activity, params, dialog, refreshAll);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // Nested scrolling is turned off. Paging is driven by nestedScrollView's scroll listener
        // below, not by the list's own scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new PrioritySortDivider(activity));

        // The keyboard is hidden before dismissing, while searchEdit still has the window token
        // that hideSoftInputFromWindow needs.
        Runnable dismissDialog = () -> {
            hideKeyboardActivity(activity, searchEdit);
            dialog.dismiss();
        };

        closeButton.setOnClickListener(v -> dismissDialog.run());
        cancelButton.setOnClickListener(v -> dismissDialog.run());

        // The new expanded value lives in state, so refreshSelectedList applies the same
        // visibility and arrow rotation each time it rebuilds the section.
        selectedSectionHeader.setOnClickListener(v -> {
            state.expanded = !state.expanded;
            selectedList.setVisibility(state.expanded ? View.VISIBLE : View.GONE);
            selectedArrow.setRotation(state.expanded ? 180f : 0f);
        });

        // Clears the search: empties the text, marks search inactive and reloads page 1 with an
        // empty keyword. The reload is dropped by fetchItems if a fresh load is already running.
        View.OnClickListener toggleSearch = v -> {
            searchEdit.setText("");
            updateSearchBarState(activity, searchBar, emptySearchState, searchEdit, false);
            state.keyword = "";
            state.page = 1;
            loadItems(activity, dialog, params, adapter, recyclerView, progressBar, emptyState, searchIcon, searchToggleText, refreshAll, false);
        };
        emptySearchState.setOnClickListener(toggleSearch);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Search counts as active whenever the box holds any text. For example, typing one
                // letter switches the bar's background and shows emptySearchState, and deleting it
                // reverses both.
                boolean hasText = s != null && s.length() > 0;
                updateSearchBarState(activity, searchBar, emptySearchState, searchEdit, hasText);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The keyword is the trimmed text, so a query of only spaces searches with an empty
        // keyword.
        Runnable performSearch = () -> {
            state.keyword = searchEdit.getText().toString().trim();
            state.page = 1;
            loadItems(activity, dialog, params, adapter, recyclerView, progressBar, emptyState, searchIcon, searchToggleText, refreshAll, false);
            hideKeyboardActivity(activity, searchEdit);
        };

        searchSubmit.setOnClickListener(v -> performSearch.run());
        // The enter-key branch catches keyboards that send a key event instead of the search
        // action. If it fires on both key down and key up, the second search finds state.loading
        // set and is dropped.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                performSearch.run();
                return true;
            }
            return false;
        });

        // Loads the next page when scrolled down close to the end of the content
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView ignored, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling up or sideways never pages. A page load is also skipped while any load
                // is running or after the last page has arrived.
                if (scrollY <= oldScrollY || state.loading || state.loadingMore || !state.hasMore) {
                    return;
                }
                View child = ignored.getChildAt(0);
                if (child == null) {
                    return;
                }
                // This pages when the visible bottom is within 48dp of the content's bottom. For
                // example, with a view 800px tall, content 2000px tall and 48dp equal to 144px,
                // the load starts once scrollY reaches 1056.
                if (ignored.getHeight() + scrollY >= child.getHeight() - scaledPx(activity, 48)) {
                    loadItems(activity, dialog, params, adapter, recyclerView, progressBar, emptyState, searchIcon, searchToggleText, refreshAll, true);
                }
            }
        });

        submitButton.setOnClickListener(v -> {
            // The grey submit background does not block clicks, so the rule is checked again here.
            // A click that fails it shows the mode's selection hint instead of submitting.
            if (!canSubmitMode(params.mode)) {
                showSheetMessage(activity, dialog, false, getSelectionLabelFor(activity, params.mode));
                return;
            }
            // Blocks repeat taps while a submit is in flight; submitSelection sets this flag and
            // releaseSubmitButton clears it.
            if (state.submitting) {
                return;
            }
            List<PrioritySortChooseListData.Item> copy = new ArrayList<>();
            for (PrioritySortChooseListData.Item item : state.selectedItems) {
                copy.add(duplicateItem(item));
            }
            submitItems(activity, dialog, dismissDialog, submitButton, params, copy);
        });

        // Runs once the dialog is showing, when the sheet's container views can be found through
        // dialog.findViewById.
        dialog.setOnShowListener(dlg -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setDimAmount(0.35f);
            }
            View bottomSheet = dialog.findViewById(2131363507);
            if (bottomSheet != null) {
                bottomSheet.setClickable(false);
                bottomSheet.setFocusable(false);
            }
            View sizeTarget = dialog.findViewById(2131362231);
            if (sizeTarget != null) {
                // Color 0 is fully transparent, so the container's own background does not show
                // behind the inflated content.
                sizeTarget.setBackgroundColor(0);
            }
            View progressTop = view.findViewById(2131363207);
            if (progressTop != null) {
                progressTop.setVisibility(View.VISIBLE);
            }
            emptyLayout.setVisibility(View.VISIBLE);
            // Sizing waits for a layout pass, because resizeSheet reads heights and on-screen
            // positions that are only valid after layout.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new BottomSheetLayoutListener(view, sizeTarget, activity, dialog));
            refreshAll.run();
            // The first page is fetched only after the summary and section have been drawn for the
            // empty selection.
            fetchItems(activity, dialog, params, adapter, recyclerView, progressBar, emptyState, searchIcon, searchToggleText, refreshAll, false);
        });

        // Clears the shared state so the next sheet starts fresh, and detaches the tip overlay
        // that updateSheetWindow attached to this sheet's window.
        dialog.setOnDismissListener(dlg -> {
            state.reset();
            activity.getTipOverlay().detach();
        });

        dialog.show();
    }

    /**
     * The search action is set on the keyboard only when search turns active; turning it inactive
     * leaves the last setting in place.
     */
    public static void applySearchBarState(Activity activity, View container, ImageView searchIcon, EditText editText, boolean active) {
        state.searchActive = active;
        container.setBackgroundResource(active ? 2131230931 : 2131230930);
        searchIcon.setVisibility(active ? View.VISIBLE : View.GONE);
        if (active) {
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
    }

    /**
     * Loads one page of the list. With append false it starts over from page 1 and replaces the
     * items; with append true it adds the next page. Responses are matched to the load that sent
     * them through state.loadGeneration, so a late reply from an abandoned load is ignored.
     */
    public static void fetchItems(AppBaseActivity activity, BottomSheetDialog dialog, PrioritySortParams params,
                                  PrioritySortAdapter adapter, RecyclerView recyclerView, ProgressBar progressBar,
                                  TextView emptyState, ImageView searchIcon, TextView searchToggleText,
                                  Runnable refreshAll, boolean append) {
        // A fresh load is dropped while another fresh load is running. An append is also dropped
        // while an append is running or when no pages remain.
        if (state.loading || (append && (state.loadingMore || !state.hasMore))) {
            return;
        }
        if (append) {
            state.loadingMore = true;
        } else {
            state.loading = true;
            state.loadingMore = false;
            // A fresh load bumps the generation even while an append is in flight, so that
            // append's reply no longer matches and is discarded. The generation is never reset, so
            // this also holds across dismissed sheets.
            state.loadGeneration++;
            state.page = 1;
            state.hasMore = true;
        }
        progressBar.setVisibility(View.VISIBLE);

        // The page and generation are captured now, because state can change before the reply
        // arrives.
        int requestedPage = state.page;
        int generation = state.loadGeneration;
        Map<String, Object> params2 = new HashMap<>();
        // A null keyword is sent as an empty string.
        params2.put("keyword", StringUtils.defaultString(state.keyword));
        params2.put("page", requestedPage);

        new ApiRequest(new ApiRequest.ApiCallback(activity) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                if (generation != state.loadGeneration) {
                    return;
                }
                // The busy flags are cleared before parsing, so a failed parse still allows later
                // loads.
                state.loading = false;
                state.loadingMore = false;
                progressBar.setVisibility(View.GONE);
                try {
                    // Any exception while parsing or applying the result, including in the UI
                    // updates below, goes to handleInvalidResponse.
                    PrioritySortChooseListData.Result result = PrioritySortChooseListData.parse(response.getJsonData());
                    state.totalCount = result.totalCount;
                    if (!append) {
                        state.items.clear();
                    }
                    if (result.listItem != null) {
                        state.items.addAll(result.listItem);
                    }
                    // The page only advances when more may follow. For example, page 1 with 40
                    // items moves state.page to 2; page 2 with 12 items sets hasMore false and
                    // leaves it at 2. A null list counts as the last page.
                    state.hasMore = result.listItem != null && result.listItem.size() >= PAGE_SIZE;
                    state.page = requestedPage + (state.hasMore ? 1 : 0);
                    refreshSearchToggle(activity, searchIcon, searchToggleText);
                    updateEmptyState(activity, emptyState, recyclerView);
                    adapter.notifyDataSetChanged();
                    refreshAll.run();
                } catch (Exception e) {
                    handleInvalidResponse(activity, dialog);
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                if (generation != state.loadGeneration) {
                    return;
                }
                state.loading = false;
                state.loadingMore = false;
                progressBar.setVisibility(View.GONE);
                handleRequestFailure(activity, dialog);
            }
        }, "item.publish.prioritySort.chooseList", params2).execute();
    }

    /**
     * Picks the icon and the text, which also serves as the accessibility description, from
     * state.searchActive.
     */
    public static void updateSearchToggle(Activity activity, ImageView searchIcon, TextView searchToggleText) {
        if (state.searchActive) {
            searchIcon.setImageResource(2131231244);
            String hideText = activity.getString(2131952329);
            searchToggleText.setText(hideText);
            searchToggleText.setContentDescription(hideText);
        } else {
            searchIcon.setImageResource(2131231197);
            String showText = activity.getString(2131952325);
            searchToggleText.setText(showText);
            searchToggleText.setContentDescription(showText);
        }
    }

    /**
     * Decides emptiness from all loaded items, not just the rows the adapter shows. The message
     * depends on whether a keyword is set.
     */
    public static void refreshEmptyState(Activity activity, TextView emptyState, RecyclerView recyclerView) {
        if (state.items.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            String message = activity.getString(StringUtils.isNotEmpty(state.keyword)
                    ? 2131952323
                    : 2131952324);
            emptyState.setText(message);
            emptyState.setContentDescription(message);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the selected section from state.selectedItems. It hides the row and divider in
     * replace mode or when nothing is selected, and otherwise recreates one row view per selected
     * item.
     */
    public static void refreshSelectedList(AppBaseActivity activity, PrioritySortParams params,
                                           BottomSheetDialog dialog, View selectedSectionRow, View sectionDivider,
                                           LinearLayout selectedList, ImageView selectedArrow,
                                           RecyclerView recyclerView, TextView selectionCount, TextView submitButton) {
        if (params.mode == MODE_REPLACE || state.selectedItems.isEmpty()) {
            selectedSectionRow.setVisibility(View.GONE);
            sectionDivider.setVisibility(View.GONE);
            return;
        }
        selectedSectionRow.setVisibility(View.VISIBLE);
        sectionDivider.setVisibility(View.VISIBLE);
        selectedList.setVisibility(state.expanded ? View.VISIBLE : View.GONE);
        selectedArrow.setRotation(state.expanded ? 180f : 0f);
        // Old rows are removed first, because each call inflates a fresh row for every selected
        // item.
        selectedList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);

        int idx = 0;
        while (idx < state.selectedItems.size()) {
            PrioritySortChooseListData.Item item = state.selectedItems.get(idx);
            View itemView = inflater.inflate(2131558653, selectedList, false);
            bindItemView(activity, params, dialog, itemView, item, true, () -> {
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
            // This listener is set after bindItemView, which returns before attaching its own
            // click handler for selected-section rows, so a tap here removes the item and
            // refreshes through ItemRefreshRunnable.
            itemView.setOnClickListener(new PrioritySortItemClickListener(activity, params, item, dialog, selectedSectionRow, sectionDivider, selectedList, selectedArrow, recyclerView, selectionCount, submitButton));
            // The width matches the parent and the height wraps the content. Every row after the
            // first gets a 4dp top gap.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            if (idx > 0) {
                layoutParams.topMargin = dpToPx(activity, 4);
            }
            selectedList.addView(itemView, layoutParams);
            idx++;
        }
    }

    /**
     * Fills one row view from an item and, for main-list rows, attaches the click that toggles
     * selection. Selected-section rows get a narrower 8dp side padding and a fixed background
     * color; main-list rows get 20dp padding and the theme's selectable background when the theme
     * defines one.
     */
    public static void bindItemView(Activity activity, PrioritySortParams params, BottomSheetDialog dialog,
                                    View itemView, PrioritySortChooseListData.Item item,
                                    boolean isSelectedSection, Runnable onStateChanged) {
        int horizontalPadding = dpToPx(activity, isSelectedSection ? 8 : 20);
        int verticalPadding = dpToPx(activity, 16);
        itemView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        if (isSelectedSection) {
            itemView.setBackgroundColor(ContextCompat.getColor(activity, 2131099879));
        } else {
            TypedValue outValue = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
                itemView.setBackgroundResource(outValue.resourceId);
            }
        }

        ImageView selectIcon = itemView.findViewById(2131363230);
        ImageView itemImage = itemView.findViewById(2131363210);
        TextView itemPrice = itemView.findViewById(2131363216);
        TextView itemHName = itemView.findViewById(2131363209);
        TextView itemAddress = itemView.findViewById(2131363197);

        // Selection is matched by ehid against state.selectedItems, not by object identity,
        // because the selected list holds copies.
        boolean selected = isSelectedHid(item.ehid);
        if (params.mode == MODE_REPLACE) {
            selectIcon.setImageResource(selected ? 2131230928 : 2131230929);
        } else {
            selectIcon.setImageResource(selected ? 2131230926 : 2131230927);
        }

        // Null text fields are shown as empty strings.
        itemPrice.setText(StringUtils.defaultString(item.price));
        itemHName.setText(StringUtils.defaultString(item.hname));
        itemAddress.setText(StringUtils.defaultString(item.address));

        // Items without an image URL get a fixed placeholder resource.
        if (StringUtils.isNotEmpty(item.image)) {
            LoadingSpinnerFactory.createSpinnerRequest(activity)
                    .load(item.image)
                    .into(itemImage);
        } else {
            itemImage.setImageResource(2131231069);
        }

        // In add mode, unselected items are dimmed once the selection limit is reached
        boolean disabled = params.mode == MODE_ADD && !selected && state.selectedItems.size() >= state.limit && state.limit > 0;
        itemView.setAlpha(disabled ? 0.4f : 1f);

        // Selected-section rows leave click handling to their caller.
        if (isSelectedSection) {
            return;
        }

        itemView.setOnClickListener(v -> {
            if (disabled) {
                // A tap on a dimmed row shows a message built from the limit instead of selecting
                // the item.
                showSheetMessage((AppBaseActivity) activity, dialog, false, getSelectedCountTextOf(activity, params.mode, state.limit));
                return;
            }
            toggleSelection((AppBaseActivity) activity, params, item, false, () -> onStateChanged.run());
        });
    }

    /**
     * Returns false for a null or empty hid, so items without an ehid never count as selected.
     * Otherwise it is a linear scan of the selection.
     */
    public static boolean isSelectedHid(String hid) {
        if (StringUtils.isEmpty(hid)) {
            return false;
        }
        for (PrioritySortChooseListData.Item item : state.selectedItems) {
            if (hid.equals(item.ehid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as isSelectedHid, but over the currently loaded list items.
     */
    public static boolean isInItems(String hid) {
        if (StringUtils.isEmpty(hid)) {
            return false;
        }
        for (PrioritySortChooseListData.Item item : state.items) {
            if (hid.equals(item.ehid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In add mode a selected item leaves the main list and shows only in the selected section. In
     * replace mode nothing is hidden.
     */
    public static boolean isDisabledItem(int mode, String hid) {
        return mode == MODE_ADD && isSelectedHid(hid);
    }

    /**
     * Applies one tap to the selection and runs refreshAll when the selection changed. The refresh
     * is skipped only when an add is refused at the limit.
     */
    public static void toggleItemSelection(AppBaseActivity activity, PrioritySortParams params,
                                           PrioritySortChooseListData.Item item, boolean apiUpdate,
                                           Runnable refreshAll) {
        boolean selected = isSelectedHid(item.ehid);
        // Replace mode keeps at most one selection: tapping the chosen item clears it, and tapping
        // any other item replaces it.
        if (params.mode == MODE_REPLACE) {
            if (selected) {
                state.selectedItems.clear();
            } else {
                state.selectedItems.clear();
                state.selectedItems.add(copyItem(item));
            }
            refreshAll.run();
            return;
        }

        if (selected) {
            removeSelected(item.ehid);
            refreshAll.run();
            return;
        }

        // The add is refused once the selection reaches the limit; the dimmed-row message in
        // bindItemView is what tells the user why.
        if (state.selectedItems.size() >= state.limit) {
            return;
        }

        // A copy is stored so the selection survives the clearing of state.items on each fresh
        // load or search.
        state.selectedItems.add(copyItem(item));
        refreshAll.run();
    }

    /**
     * Removes only the first item whose ehid matches. The hid must not be null;
     * toggleItemSelection only calls this after isSelectedHid returned true, which rules out null
     * and empty.
     */
    public static void removeSelected(String hid) {
        Iterator<PrioritySortChooseListData.Item> iterator = state.selectedItems.iterator();
        while (iterator.hasNext()) {
            PrioritySortChooseListData.Item item = iterator.next();
            if (hid.equals(item.ehid)) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * The submit button's background only signals whether submitting is possible; the button stays
     * enabled either way.
     */
    public static void updateSelectionSummary(Activity activity, PrioritySortParams params,
                                              TextView selectionCount, TextView submitButton) {
        selectionCount.setText(activity.getString(2131952332, state.selectedItems.size()));
        submitButton.setBackgroundResource(canSubmit(params.mode) ? 2131230925 : 2131230924);
    }

    /**
     * Nothing selected means no submit. In replace mode the chosen item must also be among the
     * loaded items. For example, after searching for something that no longer lists the chosen
     * item, submit stays blocked until a search shows it again.
     */
    public static boolean canSubmit(int mode) {
        if (state.selectedItems.isEmpty()) {
            return false;
        }
        if (mode == MODE_ADD) {
            return true;
        }
        return isInItems(state.selectedItems.get(0).ehid);
    }

    /**
     * Sends the selection. The button is marked busy and the activity's progress is shown until
     * either callback releases them. The list must not be empty, because the single form reads its
     * first element; the submit click ensures this through canSubmitMode.
     */
    public static void submitSelection(AppBaseActivity activity, BottomSheetDialog dialog,
                                       Runnable dismissDialog, TextView submitButton,
                                       PrioritySortParams params, List<PrioritySortChooseListData.Item> selectedItems) {
        state.submitting = true;
        setButtonBusy(submitButton, true);
        activity.showProgress();

        Map<String, Object> params2;
        // Add mode with more than one item sends one entry per item under "items", each with an
        // empty sourceHid. Every other case sends a single target, and only replace mode fills
        // sourceHid, defaulting null to an empty string.
        if (params.mode == MODE_ADD && selectedItems.size() > 1) {
            params2 = new HashMap<>();
            List<Map<String, Object>> items = new ArrayList<>();
            for (PrioritySortChooseListData.Item item : selectedItems) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("adNo", params.adNo);
                entry.put("targetHid", item.ehid);
                entry.put("sourceHid", "");
                items.add(entry);
            }
            params2.put("items", items);
        } else {
            params2 = new HashMap<>();
            params2.put("adNo", params.adNo);
            params2.put("targetHid", selectedItems.get(0).ehid);
            params2.put("sourceHid", params.mode == MODE_REPLACE
                    ? StringUtils.defaultString(params.sourceHid)
                    : "");
        }

        new ApiRequest(new ApiRequest.ApiCallback(activity) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                activity.dismissProgress();
                releaseSubmitButton(submitButton);
                // If the sheet was closed while the request ran, the reply is dropped after the
                // progress indicator and button are released.
                if (!dialog.isShowing()) {
                    return;
                }
                PrioritySortResult result = parseResponse(response);
                // A result that did not parse, or that is neither allOk nor auto-advancing, leaves
                // the sheet open and goes to handleInvalidResponse.
                if (!result.isSuccess()) {
                    if (!result.parsed) {
                        handleInvalidResponse(activity, dialog);
                    } else {
                        handleInvalidResponse(activity, dialog);
                    }
                    return;
                }
                if (dialog.isShowing()) {
                    dismissDialog.run();
                }
                // The host activity is told before any follow-up dialog or overlay is shown.
                notifyHostActivity(activity, params.mode);
                // Only add mode with a mixed multi-item result shows the summary dialog; otherwise
                // an allOk result shows the mode's submit label as an overlay.
                if (params.mode == MODE_ADD && result.canAutoAdvance()) {
                    showSuccessDialog(activity, result);
                } else if (result.isAllOk()) {
                    showErrorMessage(activity, params.mode, result);
                }
                // onDone runs whenever at least one result equals 1, whichever follow-up was
                // shown.
                if (result.isAllSelected() && params.onDone != null) {
                    params.onDone.onDone();
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                activity.dismissProgress();
                releaseSubmitButton(submitButton);
                if (!dialog.isShowing()) {
                    return;
                }
                handleRequestFailure(activity, dialog);
            }
        }, "item.publish.prioritySort.chooseDo", params2).execute();
    }

    /**
     * Turns the chooseDo reply into counts. For example, "1" gives total 1, selected 1, allOk
     * true. An object {"results":[1,0,1],"allOk":0} gives total 3, selected 2, disabled 1, allOk
     * false and both allSelected and hasRemaining true.
     */
    public static PrioritySortResult parseChooseResponse(ApiResponse response) {
        List<Integer> numbers = new ArrayList<>();
        String jsonData = response.getJsonData();
        boolean parsed = false;
        boolean allOk = false;

        // The response is either a single number or an object with "results" and an optional "allOk"
        if (StringUtils.isNotEmpty(jsonData)) {
            try {
                JsonElement root = JsonParser.parseString(jsonData);
                if (root.isJsonPrimitive() && root.getAsJsonPrimitive().isNumber()) {
                    int single = root.getAsInt();
                    numbers.add(single);
                    allOk = single == 1;
                    parsed = true;
                } else if (root.isJsonObject()) {
                    JsonObject obj = root.getAsJsonObject();
                    if (obj.has("results") && obj.get("results").isJsonArray()) {
                        // A missing or JSON-null allOk counts as false. A non-numeric allOk
                        // throws, which marks the whole reply as unparsed.
                        allOk = obj.has("allOk") && !obj.get("allOk").isJsonNull()
                                ? obj.get("allOk").getAsInt() == 1
                                : false;
                        for (JsonElement value : obj.getAsJsonArray("results")) {
                            // Null entries are skipped, so [1,null] counts as a single result.
                            if (value != null && !value.isJsonNull()) {
                                numbers.add(value.getAsInt());
                            }
                        }
                        parsed = true;
                    }
                }
            } catch (Exception ignored) {
                parsed = false;
            }
        }

        // A results array with no usable numbers counts as unparsed, so it can never be a success.
        if (parsed && numbers.isEmpty()) {
            parsed = false;
        }

        int total = numbers.size();
        boolean allSelected = false;
        boolean hasRemaining = false;
        for (int i = 0; i < total; i++) {
            if (numbers.get(i) == 1) {
                allSelected = true;
            } else {
                hasRemaining = true;
            }
        }
        // With no numbers at all, hasRemaining is set even though nothing was returned.
        if (numbers.isEmpty()) {
            hasRemaining = true;
        }

        int selectedCount = 0;
        int disabledCount = 0;
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i) == 1) {
                selectedCount++;
            } else {
                disabledCount++;
            }
        }

        return new PrioritySortResult(parsed, allOk, allSelected, hasRemaining, numbers.size(), selectedCount, disabledCount);
    }

    /**
     * Shows the submit summary: the total in the prompt, then the selected and disabled counts in
     * the detail line. It is skipped for a finishing or destroyed activity.
     */
    public static void showChooseSuccessDialog(AppBaseActivity activity, PrioritySortResult result) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        View promptView = LayoutInflater.from(activity).inflate(2131558585, null);
        TextView prompt = promptView.findViewById(2131363204);
        TextView detail = promptView.findViewById(2131363202);

        prompt.setText(activity.getString(2131952322, result.total));
        detail.setText(activity.getString(2131952320, result.selectedCount, result.disabledCount));

        AlertDialog alertDialog = ViewUtils.createTitledMessageDialog(activity, null, "<br>")
                .setView(promptView)
                .setPositiveButton(2131951736, null)
                .create();
        ViewUtils.styleDialogButtons(activity, alertDialog, ContextCompat.getColor(activity, 2131100360), null, null, null, false);
        alertDialog.show();
    }

    public static void showChooseError(AppBaseActivity activity, int mode, PrioritySortResult result) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.showSimpleOverlay(getSubmitLabel(activity, mode));
    }

    /**
     * A null button is ignored. A busy button is disabled and drawn at half opacity.
     */
    public static void setButtonBusy(TextView button, boolean busy) {
        if (button != null) {
            button.setEnabled(!busy);
            button.setAlpha(busy ? 0.5f : 1f);
        }
    }

    /**
     * Clears the submitting flag together with the button state, so the next tap can submit again.
     */
    public static void resetSubmitButton(TextView submitButton) {
        state.submitting = false;
        setButtonBusy(submitButton, false);
    }

    /**
     * Only a SellPrioritySortActivity host is told of the success; any other host and any other
     * mode get no callback.
     */
    public static void notifyHost(AppBaseActivity activity, int mode) {
        if (activity instanceof SellPrioritySortActivity) {
            SellPrioritySortActivity sellActivity = (SellPrioritySortActivity) activity;
            if (mode == MODE_ADD) {
                sellActivity.onAddSucceeded();
            } else if (mode == MODE_REPLACE) {
                sellActivity.onReplaceSucceeded();
            }
        }
    }

    /**
     * Shows the activity's toast and then re-attaches the tip overlay to the sheet's window.
     */
    public static void finishSuccess(AppBaseActivity activity, BottomSheetDialog dialog) {
        activity.showErrorToast();
        updateSheetWindow(activity, dialog);
    }

    public static void finishFailure(AppBaseActivity activity, BottomSheetDialog dialog) {
        activity.showRetryError();
        updateSheetWindow(activity, dialog);
    }

    /**
     * Shows the message either as an overlay or as a plain message, then re-attaches the tip
     * overlay to the sheet.
     */
    public static void closeSheetWithMessage(AppBaseActivity activity, BottomSheetDialog dialog,
                                             boolean overlay, String message) {
        if (overlay) {
            activity.showSimpleOverlay(message);
        } else {
            activity.showSimpleMessage(message);
        }
        updateSheetWindow(activity, dialog);
    }

    public static void updateSheetWindow(AppBaseActivity activity, BottomSheetDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // The attach is posted to the decor view, so it runs after the current callback
            // returns rather than inside it.
            window.getDecorView().post(() -> activity.getTipOverlay().attach(window));
        }
    }

    /**
     * The keyboard is hidden using editText's window token; the input-method service is
     * null-checked before use.
     */
    public static void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Copies the five fields an item is shown and submitted with into a new Item, so selections do
     * not share objects with the loaded list.
     */
    public static PrioritySortChooseListData.Item copyItem(PrioritySortChooseListData.Item source) {
        PrioritySortChooseListData.Item item = new PrioritySortChooseListData.Item();
        item.ehid = source.ehid;
        item.hname = source.hname;
        item.address = source.address;
        item.price = source.price;
        item.image = source.image;
        return item;
    }

    /**
     * Sizes the sheet to fill the screen below the activity's top bar area. Here contentView is
     * the dialog container passed in from BottomSheetLayoutListener, and containerView is the
     * inflated sheet content; both get the same height, and the behavior is pinned to the expanded
     * state.
     */
    public static void resizeSheet(AppBaseActivity activity, BottomSheetDialog dialog, View contentView, View containerView) {
        View reference = dialog.findViewById(2131362198);
        if (reference == null) {
            reference = contentView;
        }

        int marginTop = calcSheetOffset(activity, reference);
        int containerHeight = reference.getHeight();
        if (containerHeight <= 0) {
            // Before the reference view has been laid out, its height is 0, so the full screen
            // height is used instead.
            containerHeight = activity.getResources().getDisplayMetrics().heightPixels;
        }

        // For example, a 2400px container with a 300px offset gives 2100px. If the offset leaves
        // less than 240dp, the height is raised to 240dp.
        int availableHeight = Math.max(containerHeight - marginTop, dpToPx(activity, 240));
        ViewGroup.LayoutParams layoutParams = containerView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(-1, availableHeight);
        } else {
            layoutParams.width = -1;
            layoutParams.height = availableHeight;
        }
        containerView.setLayoutParams(layoutParams);

        View emptyLayout = containerView.findViewById(2131363201);
        if (emptyLayout != null) {
            // The cast assumes the found view sits in a parent whose layout params support
            // margins; the 65dp bottom margin is applied to it.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) emptyLayout.getLayoutParams();
            marginLayoutParams.bottomMargin = dpToPx(activity, 65);
            emptyLayout.setLayoutParams(marginLayoutParams);
        }

        ViewGroup.LayoutParams sheetParams = contentView.getLayoutParams();
        if (sheetParams != null) {
            sheetParams.height = availableHeight;
            if (sheetParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) sheetParams).topMargin = 0;
            }
            contentView.setLayoutParams(sheetParams);
        }

        // BottomSheetBehavior.from throws unless this view's layout params carry a
        // BottomSheetBehavior.
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(contentView);
        behavior.setFitToContents(false);
        behavior.setSkipCollapsed(true);
        behavior.setHideable(true);
        // The expanded sheet starts marginTop pixels from the top. Since the peek height equals
        // the full height and collapsing snaps back, the sheet opens and stays expanded.
        behavior.setExpandedOffset(marginTop);
        behavior.setPeekHeight(availableHeight);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {}

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Collapsed (4) and half-expanded (6) snap back to expanded (3)
                if (newState == 4 || newState == 6) {
                    behavior.setState(3);
                }
            }
        });
        behavior.setState(3);
        contentView.requestLayout();
    }

    /**
     * Returns how far the sheet's top must sit below the reference view's top to clear the view
     * found under the given activity id, plus a 40dp buffer. If that view is missing or not yet
     * laid out, the status bar height plus 56dp is used instead.
     */
    public static int calcSheetOffset(AppBaseActivity activity, View reference) {
        int buffer = dpToPxFloat(activity, 40f);
        int bottom;
        View toolbar = activity.findViewById(2131361866);
        if (toolbar != null && toolbar.getHeight() > 0) {
            int[] location = new int[2];
            toolbar.getLocationOnScreen(location);
            bottom = location[1] + toolbar.getHeight();
        } else {
            bottom = getStatusBarHeight(activity) + dpToPx(activity, 56);
        }
        int[] referenceLocation = new int[2];
        reference.getLocationOnScreen(referenceLocation);
        // For example, a bar at y=100 that is 168px tall ends at 268. With the reference at y=0
        // and a 120px buffer, the offset is 388. A result below zero is clamped to 0.
        return Math.max(0, bottom - referenceLocation[1] + buffer);
    }

    /**
     * Reads the platform's "status_bar_height" dimension and returns 0 when the resource is not
     * found.
     */
    public static int getStatusBarHeight(Activity activity) {
        int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            return activity.getResources().getDimensionPixelSize(identifier);
        }
        return 0;
    }

    public static int dpToPx(Activity activity, int dp) {
        return ViewUtils.dpToPx(activity, dp);
    }

    public static int dpToPxFloat(Activity activity, float dp) {
        return ViewUtils.dpToPx(activity, dp);
    }

    /**
     * Converts dp to pixels through the same dpToPx helper.
     */
    public static int scaledPx(Activity activity, int dp) {
        return dpToPx(activity, dp);
    }

    /**
     * Does nothing when the list has no adapter.
     */
    public static void notifyAdapterChanged(RecyclerView recyclerView) {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public static String getSubmitLabel(AppBaseActivity activity, int mode) {
        return activity.getString(mode == MODE_ADD ? 2131952339 : 2131952340);
    }

    /**
     * The first string is for add mode; any other mode gets the second.
     */
    public static String getSelectionLabel(Activity activity, int mode) {
        return activity.getString(mode == MODE_ADD
                ? 2131952337
                : 2131952338);
    }

    public static String getSelectedCountText(Activity activity, int mode, int limit) {
        return activity.getString(mode == MODE_ADD
                ? 2131952334
                : 2131952335, limit);
    }

    public static String getSelectionLabelFor(Activity activity, int mode) {
        return getSelectionLabel(activity, mode);
    }

    public static String getSelectedCountTextOf(Activity activity, int mode, int count) {
        return getSelectedCountText(activity, mode, count);
    }

    /**
     * Called after a submit whose result contains at least one 1.
     */
    public interface SuccessCallback {
        void onDone();
    }

    /**
     * The single mutable sheet state. reset() restores these initial values, including hasMore and
     * expanded being true, except loadGeneration, which only grows.
     */
    public static final class PrioritySortState {
        /**
         * Copied from PrioritySortParams.limit when a sheet opens; add-mode dimming only applies
         * while it is above 0.
         */
        public int limit;
        /**
         * Holds copies of the chosen items in tap order; it survives searches and page loads.
         */
        public final List<PrioritySortChooseListData.Item> selectedItems = new ArrayList<>();
        /**
         * Holds the loaded pages of the current query; a fresh load clears it and an append
         * extends it.
         */
        public final List<PrioritySortChooseListData.Item> items = new ArrayList<>();
        public int totalCount;
        public String keyword = "";
        /**
         * The page fetchItems will request next.
         */
        public int page = 1;
        public boolean searchActive;
        public boolean loading;
        public boolean loadingMore;
        public boolean hasMore = true;
        public boolean expanded = true;
        public boolean submitting;
        /**
         * Tags each fresh load so its reply can be told apart from an abandoned one's.
         */
        public int loadGeneration;

        public PrioritySortState() {}

        public void reset() {
            limit = 0;
            selectedItems.clear();
            items.clear();
            totalCount = 0;
            keyword = "";
            page = 1;
            searchActive = false;
            loading = false;
            loadingMore = false;
            hasMore = true;
            expanded = true;
            submitting = false;
        }
    }

    public static PrioritySortResult parseResponse(ApiResponse response) {
        return parseChooseResponse(response);
    }

    public static boolean canSubmitMode(int mode) {
        return canSubmit(mode);
    }

    public static int getEnabledCount(int mode) {
        return countEnabledItems(mode);
    }

    public static PrioritySortChooseListData.Item getEnabledItemAt(int mode, int index) {
        return findNthEnabledItem(mode, index);
    }

    public static void bindItem(Activity activity, PrioritySortParams params, BottomSheetDialog dialog,
                                View itemView, PrioritySortChooseListData.Item item,
                                boolean isSelectedSection, Runnable onStateChanged) {
        bindItemView(activity, params, dialog, itemView, item, isSelectedSection, onStateChanged);
    }

    public static PrioritySortChooseListData.Item duplicateItem(PrioritySortChooseListData.Item source) {
        return copyItem(source);
    }

    public static void refreshSummary(Activity activity, PrioritySortParams params,
                                      TextView selectionCount, TextView submitButton) {
        updateSelectionSummary(activity, params, selectionCount, submitButton);
    }

    public static void refreshSearchToggle(Activity activity, ImageView searchIcon, TextView searchToggleText) {
        updateSearchToggle(activity, searchIcon, searchToggleText);
    }

    /**
     * Counts the rows the adapter shows. In add mode, for example, 10 loaded items with 3 of them
     * selected give 7.
     */
    public static int countEnabledItems(int mode) {
        int total = 0;
        for (PrioritySortChooseListData.Item item : state.items) {
            if (!isDisabledItem(mode, item.ehid)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Maps an adapter position to the target-th item not hidden by isDisabledItem. For example,
     * with items A,B,C and B selected in add mode, target 1 returns C. It returns null past the
     * end, and each call scans from the start.
     */
    public static PrioritySortChooseListData.Item findNthEnabledItem(int mode, int target) {
        int count = 0;
        for (PrioritySortChooseListData.Item item : state.items) {
            if (isDisabledItem(mode, item.ehid)) {
                continue;
            }
            if (count == target) {
                return item;
            }
            count++;
        }
        return null;
    }

    public static void hideKeyboardActivity(Activity activity, EditText editText) {
        hideKeyboard(activity, editText);
    }

    public static void updateSearchBarState(Activity activity, View container, ImageView searchIcon,
                                            EditText editText, boolean active) {
        applySearchBarState(activity, container, searchIcon, editText, active);
    }

    public static void loadItems(AppBaseActivity activity, BottomSheetDialog dialog, PrioritySortParams params,
                                 PrioritySortAdapter adapter, RecyclerView recyclerView, ProgressBar progressBar,
                                 TextView emptyState, ImageView searchIcon, TextView searchToggleText,
                                 Runnable refreshAll, boolean append) {
        fetchItems(activity, dialog, params, adapter, recyclerView, progressBar, emptyState, searchIcon,
                searchToggleText, refreshAll, append);
    }

    public static void showSheetMessage(AppBaseActivity activity, BottomSheetDialog dialog, boolean overlay,
                                        String message) {
        closeSheetWithMessage(activity, dialog, overlay, message);
    }

    public static void submitItems(AppBaseActivity activity, BottomSheetDialog dialog, Runnable dismissDialog,
                                   TextView submitButton, PrioritySortParams params,
                                   List<PrioritySortChooseListData.Item> selectedItems) {
        submitSelection(activity, dialog, dismissDialog, submitButton, params, selectedItems);
    }

    public static void toggleSelection(AppBaseActivity activity, PrioritySortParams params,
                                       PrioritySortChooseListData.Item item, boolean apiUpdate,
                                       Runnable refreshAll) {
        toggleItemSelection(activity, params, item, apiUpdate, refreshAll);
    }

    public static void updateEmptyState(Activity activity, TextView emptyState, RecyclerView recyclerView) {
        refreshEmptyState(activity, emptyState, recyclerView);
    }

    public static void handleInvalidResponse(AppBaseActivity activity, BottomSheetDialog dialog) {
        finishSuccess(activity, dialog);
    }

    public static void handleRequestFailure(AppBaseActivity activity, BottomSheetDialog dialog) {
        finishFailure(activity, dialog);
    }

    public static void releaseSubmitButton(TextView submitButton) {
        resetSubmitButton(submitButton);
    }

    public static void rebuildSelectedList(AppBaseActivity activity, PrioritySortParams params,
                                           BottomSheetDialog dialog, View selectedSectionRow, View sectionDivider,
                                           LinearLayout selectedList, ImageView selectedArrow,
                                           RecyclerView recyclerView, TextView selectionCount, TextView submitButton) {
        refreshSelectedList(activity, params, dialog, selectedSectionRow, sectionDivider, selectedList,
                selectedArrow, recyclerView, selectionCount, submitButton);
    }

    public static void notifyHostActivity(AppBaseActivity activity, int mode) {
        notifyHost(activity, mode);
    }

    public static void showSuccessDialog(AppBaseActivity activity, PrioritySortResult result) {
        showChooseSuccessDialog(activity, result);
    }

    public static void showErrorMessage(AppBaseActivity activity, int mode, PrioritySortResult result) {
        showChooseError(activity, mode, result);
    }

    public static void adjustSheetSize(AppBaseActivity activity, BottomSheetDialog dialog, View sheetView,
                                       View contentView) {
        resizeSheet(activity, dialog, sheetView, contentView);
    }

    public static void refreshAdapter(RecyclerView recyclerView) {
        notifyAdapterChanged(recyclerView);
    }

    public static PrioritySortState getState() {
        return state;
    }

    /**
     * Fixed inputs for one sheet: the mode, the selection limit, the ad number and source hid sent
     * on submit, and an optional completion callback.
     */
    public static final class PrioritySortParams {
        public final int mode;
        public final int limit;
        public final long adNo;
        public final String sourceHid;
        public final SuccessCallback onDone;

        public PrioritySortParams(int mode, int limit, long adNo, String sourceHid, SuccessCallback onDone) {
            this.mode = mode;
            this.limit = limit;
            this.adNo = adNo;
            this.sourceHid = sourceHid;
            this.onDone = onDone;
        }
    }

    public static final class PrioritySortResult {
        public final boolean parsed;
        public final boolean allOk;
        // true when at least one result equals 1
        public final boolean allSelected;
        // true when at least one result differs from 1, or there are no results
        public final boolean hasRemaining;
        public final int total;
        public final int selectedCount;
        public final int disabledCount;

        public PrioritySortResult(boolean parsed, boolean allOk, boolean allSelected, boolean hasRemaining,
                                  int total, int selectedCount, int disabledCount) {
            this.parsed = parsed;
            this.allOk = allOk;
            this.allSelected = allSelected;
            this.hasRemaining = hasRemaining;
            this.total = total;
            this.selectedCount = selectedCount;
            this.disabledCount = disabledCount;
        }

        /**
         * True for a reply with more than one result that mixes 1s and other values. For example,
         * [1,0] qualifies, while [1,1] and [0,0] do not.
         */
        public boolean canAutoAdvance() {
            return total > 1 && allSelected && hasRemaining;
        }

        /**
         * A reply counts as a success only if it parsed and is either allOk or auto-advancing.
         */
        public boolean isSuccess() {
            return parsed && (allOk || canAutoAdvance());
        }

        public boolean isAllSelected() {
            return allSelected;
        }

        public boolean isAllOk() {
            return allOk;
        }
    }

    /**
     * Draws a 1dp line under each visible row except the last, inset 12dp from both sides.
     */
    public static final class PrioritySortDivider extends RecyclerView.ItemDecoration {
        public final int dividerHeight;
        public final Paint paint;
        public final int insetPx;

        public PrioritySortDivider(Activity activity) {
            dividerHeight = scaledPx(activity, 1);
            insetPx = scaledPx(activity, 12);
            paint = new Paint();
            paint.setColor(ContextCompat.getColor(activity, 2131100744));
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int childCount = parent.getChildCount();
            int index = 0;
            while (index < childCount) {
                View child = parent.getChildAt(index);
                int position = parent.getChildAdapterPosition(child);
                // Rows with no adapter position (-1) are skipped, as is the last adapter item, so
                // no line is drawn below the list.
                if (position != -1 && position < state.getItemCount() - 1) {
                    float top = child.getBottom();
                    float left = child.getLeft() + insetPx;
                    float right = child.getRight() - insetPx;
                    // Rows narrower than the two insets get no line.
                    if (right > left) {
                        canvas.drawRect(left, top, right, top + dividerHeight, paint);
                    }
                }
                index++;
            }
        }
    }

    /**
     * Shows state.items minus those isDisabledItem hides. It reads the shared state on each count
     * and bind, so notifyDataSetChanged after any state change is enough to update it.
     */
    public static final class PrioritySortAdapter extends RecyclerView.Adapter<PrioritySortAdapter.PrioritySortViewHolder> {
        public final Activity activity;
        public final PrioritySortParams params;
        public final BottomSheetDialog dialog;
        public final Runnable refreshAll;

        public PrioritySortAdapter(Activity activity, PrioritySortParams params, BottomSheetDialog dialog, Runnable refreshAll) {
            this.activity = activity;
            this.params = params;
            this.dialog = dialog;
            this.refreshAll = refreshAll;
        }

        @Override
        public PrioritySortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(2131558653, parent, false);
            return new PrioritySortViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PrioritySortViewHolder holder, int position) {
            PrioritySortChooseListData.Item item = getEnabledItemAt(params.mode, position);
            // A position past the current visible rows binds nothing and leaves the recycled view
            // as it was.
            if (item == null) {
                return;
            }
            bindItem(activity, params, dialog, holder.itemView, item, false, refreshAll);
        }

        @Override
        public int getItemCount() {
            return getEnabledCount(params.mode);
        }

        public static final class PrioritySortViewHolder extends RecyclerView.ViewHolder {
            public PrioritySortViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
