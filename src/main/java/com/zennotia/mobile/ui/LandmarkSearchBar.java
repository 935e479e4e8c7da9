/*
 * Builds a search row (icon, single-line keyword box, clear button) above a result list and wires
 * it to a host Listener. Every edit, the keyboard's search action and the Enter key all call
 * onSubmit with the box itself. Edits made through setSearchBarText are the exception, because the
 * settingText flag keeps them silent. The adapter is built on listener.data() inside the
 * constructor, so the host must be able to return its list before this view exists. The host then
 * calls clearResults/addResults and notifyResultsChanged, which also hides the list when it is
 * empty.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andreabaccega.widget.FormEditText;
import com.zennotia.mobile.data.Landmark;

import java.util.List;

import app.browser.ViewUtils;

/**
 * Keyword box of the landmark search with the result list under it. Each edit of the keyword is
 * handed to the host (onSubmit), which searches and fills the results; the results are the
 * host's own list (data()), shown through a {@link LandmarkAdapter}.
 */
public class LandmarkSearchBar extends LinearLayout {

    public interface Listener {
        void onSelect(Landmark landmark, int index);

        void onSubmit(FormEditText keyword);

        List<Landmark> data();
    }

    public static final int BAR_HEIGHT_DP = 56;

    public final Listener listener;
    public FormEditText keywordInput;
    public ImageView clearButton;
    public RecyclerView resultView;
    public LandmarkAdapter adapter;
    /**
     * Set while the text is changed from code, so that change is not handed to the host.
     */
    public boolean settingText;

    public LandmarkSearchBar(Context context, Listener listener) {
        super(context);
        // This must come before initViews, because that method reads listener.data() for the
        // adapter and installs callbacks that call the listener.
        this.listener = listener;
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews() {
        Context context = getContext();
        setOrientation(VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#F2F2F2"));
        int pad = dpToPx(8);
        bar.setPadding(dpToPx(16), pad, dpToPx(16), pad);
        // The bar's height is fixed at BAR_HEIGHT_DP in pixels, and the 8dp top and bottom padding
        // are taken out of that height.
        bar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(BAR_HEIGHT_DP)));
        addView(bar);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(Color.WHITE);
        boxBg.setCornerRadius(dpToPx(4));
        boxBg.setStroke(1, Color.parseColor("#CCCCCC"));
        ViewUtils.setBackgroundDrawable(box, boxBg);
        box.setPadding(dpToPx(10), 0, dpToPx(6), 0);
        bar.addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImageView searchIcon = new ImageView(context);
        searchIcon.setImageResource(android.R.drawable.ic_menu_search);
        box.addView(searchIcon, new LayoutParams(dpToPx(20), dpToPx(20)));

        FormEditText input = new FormEditText(context);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setHint("輸入地標、捷運站、學校或路名");
        input.setTextSize(15F);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(dpToPx(8), 0, dpToPx(8), 0);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, including the clear button's setText(""). The clear
                // button is updated for the new text first, then the host is asked to search
                // unless the change came from setSearchBarText.
                updateClearButton();
                if (!settingText) {
                    listener.onSubmit(keywordInput);
                }
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null for plain IME actions, hence the null check before reading the
                // key code. Returning true consumes the action so the editor does nothing further
                // with it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    listener.onSubmit(keywordInput);
                    return true;
                }
                return false;
            }
        });
        // Both listeners read this field rather than the local, and it is assigned before any edit
        // can reach them.
        keywordInput = input;
        box.addView(input, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1F));

        ImageView clear = new ImageView(context);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setVisibility(GONE);
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text goes through afterTextChanged, so the button hides itself and
                // the host gets onSubmit with an empty keyword.
                keywordInput.setText("");
            }
        });
        clearButton = clear;
        box.addView(clear, new LayoutParams(dpToPx(28), dpToPx(28)));

        // Taps on adapter items reach the host as onSelect with the landmark and its adapter
        // position.
        adapter = new LandmarkAdapter(listener.data(), new LandmarkAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View anchor, Landmark landmark, int position) {
                listener.onSelect(landmark, position);
            }
        });
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(adapter);
        // The list wraps its content, so it grows with its rows under the bar.
        list.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        resultView = list;
        addView(list);
    }

    public final void updateClearButton() {
        clearButton.setVisibility(isSearchTextEmpty() ? GONE : VISIBLE);
    }

    /**
     * Puts a keyword in the box without searching; refreshSearchBar runs the search for it.
     */
    public void setSearchBarText(String text) {
        // setText calls the TextWatcher synchronously, which is why the flag has to be up around
        // it. The finally block clears the flag even if setText throws; otherwise every later edit
        // would go unsent. A null text becomes "".
        settingText = true;
        try {
            keywordInput.setText(text == null ? "" : text);
            // The cursor is moved to the end of the new text.
            keywordInput.setSelection(keywordInput.getText().length());
        } finally {
            settingText = false;
        }
    }

    /**
     * Brings the bar in line with its keyword: the clear button follows the text, and a
     * non-empty keyword is searched.
     */
    public void refreshSearchBar() {
        updateClearButton();
        // Blank keywords are not searched. For example, "  " trims to "" and only updates the
        // clear button.
        if (!isSearchTextEmpty()) {
            listener.onSubmit(keywordInput);
        }
    }

    /**
     * True when the keyword is empty or only blanks.
     */
    public boolean isSearchTextEmpty() {
        // Trimming first means a box holding only spaces also hides the clear button.
        return TextUtils.isEmpty(keywordInput.getText().toString().trim());
    }

    /**
     * Empties the host's result list; notifyResultsChanged shows the change.
     */
    public void clearResults() {
        adapter.clearLandmarks();
    }

    public void addResults(List<Landmark> landmarks) {
        adapter.addLandmarks(landmarks);
    }

    public void notifyResultsChanged() {
        adapter.notifyDataSetChanged();
        // Visibility follows the adapter count after the refresh: zero rows hides the list.
        resultView.setVisibility(adapter.getItemCount() == 0 ? GONE : VISIBLE);
    }
}
