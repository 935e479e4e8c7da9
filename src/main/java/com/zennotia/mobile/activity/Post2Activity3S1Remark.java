/*
 * Drives one step of a listing-publishing flow: the user edits a listing's remark, its keyword
 * tags and, for some listings, its land suitable uses, then everything is forwarded to the next
 * screen. onCreate runs initModel, which builds a HouseEditModel from the shared params map, then
 * initViews, which fills the UI, then submitTags, which posts the current remark to
 * "item.publish.sellitem.tags" and renders the returned TagData through applyTagData. Manual tag
 * edits happen in Post2Activity3S1RemarkTag; its result returns through onActivityResult and is
 * kept in pendingKeywordTags so later reloads merge it back in. proceedToNext validates the input,
 * writes the remark, tags, flags and suitable uses into params, and starts Post2Activity2 with
 * that map.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.andreabaccega.widget.FormEditText;
import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.TagData;
import com.zennotia.mobile.ui.HouseEditModel;
import com.zennotia.mobile.ui.TagLayout;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.ui.ViewFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.sufficientlysecure.htmltextview.HtmlTextView;

import app.browser.ViewUtils;

import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;

public class Post2Activity3S1Remark extends BaseActivity {

    /**
     * Views bound by id from activity_post2_act3_s1_remark; they are only usable after initViews
     * has set that layout.
     */
    @BindView(R.id.title_block) LinearLayout titleBlock;
    @BindView(R.id.tag_layout) TagLayout tagLayout;
    @BindView(R.id.land_sutable_uses_tag_block) LinearLayout mLandSutableUsesTagBlock;
    @BindView(R.id.land_sutable_uses_other) FormEditText mLandSutableUsesOther;
    @BindView(R.id.land_sutable_uses_recycleview) RecyclerView mLandSutableUsesRecycleview;
    @BindView(R.id.outer_root_block) View mOuterRootBlock;
    @BindView(R.id.tag_summary_block) View mTagSummaryBlock;
    @BindView(R.id.tag_summary_info) TextView mTagSummaryInfo;
    @BindView(R.id.btn_tag_action) Button mBtnTagAction;
    @BindView(R.id.btn_next) TextView mBtnNext;
    @BindView(R.id.tag_title) TextView mTagTitle;
    @BindView(R.id.scrollView) View mScrollView;
    @BindView(R.id.edit_text_remark) EditText mEditTextRemark;
    @BindView(R.id.edit_text_remark_with_html) HtmlTextView mEditTextRemarkWithHtml;
    @BindView(R.id.btn_remark_edit_action) View mBtnRemarkEditAction;


    /**
     * Built from params in initModel and rebuilt in onActivityResult with the edited tags; the
     * remark getters and the lock checks read it.
     */
    public HouseEditModel listing;
    public boolean isLandListing;
    /**
     * Set by submitTags and cleared by applyTagData, by the empty-body branch or by a failed
     * request; while it is true the tag button ignores clicks.
     */
    public boolean busy = false;
    /**
     * Null until the first tag response or editor result; applyTagData and the tag views change
     * its keyword list in place, and proceedToNext forwards that list.
     */
    public TagData tagData;
    /**
     * Taken from isLocked (usecode twelve); when true the tag controls are hidden and
     * proceedToNext sends an empty custom_tags list.
     */
    public boolean isTagSectionHidden = false;
    public String originalRemark;
    /**
     * Read from params "mOriSuitableUses"; initViews may append "其他" to it, and the adapter reads
     * this same list as its initial selection.
     */
    public List<String> originalSuitableUses;
    /**
     * Tags returned by the tag editor; applyTagData merges any that are missing into each later
     * TagData, and the auto-recognise button clears them.
     */
    public List<String> pendingKeywordTags;
    public SuitableUsesAdapter suitableUsesAdapter;

    // 適合用途的預設選項
    public final List<String> suitableUseOptions = Arrays.asList(
            "住宅", "加工廠", "中小企業",
            "高科技業", "廠房", "倉庫",
            "廣告", "開店", "停車場",
            "個人投資", "其他"
    );

    /**
     * Becomes 1 once the user edits tags by hand; it is sent as isCustomEditFeatureTag, with null
     * sent as 0.
     */
    public Integer customEditFeatureFlag = 0;

    /**
     * Sent as isAutoKeywordTags; initModel sets it to 1 unless the listing was custom-edited, and
     * the auto-recognise button sets it to 1.
     */
    public int autoKeywordFlag = 0;

    /**
     * The three helpers in this condition all return false here, so the label depends only on the
     * remark: an empty box gives the skip label, and any text, even one space, gives the save
     * label.
     */
    public final void updateNextButtonLabel() {
        String remarkString = mEditTextRemark.getText().toString();

        if (
                StringUtils.isEmpty(remarkString) && !
                        (canSkipRemark() || isSkipBlocked() || isHtmlRemarkBlocked())
        ) {
            mBtnNext.setText("略過並下一步");
        } else {
            mBtnNext.setText("保存並下一步");
        }
    }

    /**
     * Caller must have emptied tagLayout first (submitTags and the summary click do so), because
     * one view is appended for every keyword and nothing is removed here.
     */
    public final synchronized void applyTagData(TagData newTagData, boolean isInitialLoad, boolean showSuccessDialog) {

        tagData = newTagData;


        // Only the pending tags are checked for duplicates; tags already in the new TagData are
        // kept as they arrived.
        if (pendingKeywordTags != null) {
            for (String keyword : pendingKeywordTags) {
                if (!tagData.getKeywordTags().contains(keyword)) {
                    tagData.getKeywordTags().add(keyword);
                }
            }
        }


        for (final String tag : tagData.getKeywordTags()) {

            // Inflated without a parent; the tag text sits in the first child of the row's first
            // child, so ui_tag must keep that nesting.
            final ViewGroup child = (ViewGroup) getLayoutInflater().inflate(R.layout.ui_tag, null);
            final TextView text = (TextView) ((ViewGroup) child.getChildAt(0)).getChildAt(0);
            text.setText(tag);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markCustomEditFeature();
                    // Removal is by string value, so with a duplicated keyword one click removes
                    // the first match from the list but only the clicked view.
                    tagData.getKeywordTags().remove(tag);
                    tagLayout.removeView(v);
                    updateTagSummary();
                }
            });

            tagLayout.addView(child);
        }

        // With zero tags the dialog reports failure and the button offers "自動" recognition; with,
        // say, 4 tags the dialog reports 4 and the button offers "重新" recognition.
        final int newTagCount = tagData.getKeywordTags().size();
        if (showSuccessDialog) {
            String title = (newTagCount == 0) ? "無法辨識" : "成功辨識";
            String msg = (newTagCount == 0) ? "沒有辨識到耶，再多提供一些特色描述吧！我們將為您辨識" :
                    String.format("成功辨識，已幫此物件，辨識到%s個特色標籤", newTagCount);


            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("確認", null)
                    .create()
                    .show();
        }
        updateTagSummary();
        mTagSummaryBlock.setVisibility(View.VISIBLE);
        String action = (newTagCount == 0) ? "自動" : "重新";
        mBtnTagAction.setText(String.format("%s辨識特色標籤", action));

        // Clearing here re-enables the tag button once a response has been rendered.
        busy = false;
    }

    public final void updateTagSummary() {

        // Shows the count against the server's maximum, e.g. 3 tags with a maximum of 10 reads
        // "自選標籤(已選3/10)"; proceedToNext enforces its own cap of 10.
        int tagCount = tagData.getKeywordTags().size();
        mTagSummaryInfo.setText(String.format("自選標籤(已選%s/%s)", tagCount, tagData.getTagsMaxCount()));
    }

    /**
     * 記錄使用者已手動編輯過標籤
     */
    public final void markCustomEditFeature() {
        this.customEditFeatureFlag = 1;//有特色標籤編輯過
    }

    /**
     * 取出第一個不屬於預設選項的字串
     */
    public final String findFirstOtherUse(List<String> uses) {
        // Null is returned for a null list or when every entry is a preset, e.g. ["住宅", "X"]
        // yields "X" while ["住宅"] yields null.
        if (uses == null) return null;
        for (String u : uses) {
            if (!suitableUseOptions.contains(u)) return u;
        }
        return null;
    }

    public final String getRemarkText() {
        // Land listings of a company other than RKA/RKP read the separate "other" remark field;
        // all others read the main remark.
        if (isNonRkaCompany()) {
            return listing.getOtherRemarkClean();
        }
        return listing.getRemarkClean();
    }

    public final String getRemarkHtml() {
        if (isNonRkaCompany()) {
            return listing.getOtherRemarkWithHtmlClean();
        }
        return listing.getRemarkWithHtmlClean();
    }

    /**
     * 向後端索取最新的 TagData
     */
    public synchronized void submitTags(final boolean isInitialLoad, final boolean showSuccessDialog) {

        // busy blocks a second click on the tag button until this request finishes, and clearing
        // the views keeps applyTagData from adding a second copy of each tag.
        busy = true;
        tagLayout.removeAllViews();
        // The copy constructor throws NullPointerException if params has no "contact" map, so
        // earlier steps must supply one.
        final HashMap<String, String> contactMap = new HashMap<>((Map<String, String>) this.params.get("contact"));
        final Map<String, Object> submitData = listing.toSubmitMap();
        this.params.put("contact", contactMap);

        String remark = mEditTextRemark.getText().toString();
        // The payload takes the remark as currently typed, not the stored one, and always marks it
        // dirtied so the server recognises tags from this text.
        submitData.put("remark", remark);
        submitData.put("remarkDirtied", true);
        submitData.put("isCustomEditFeatureTag", this.customEditFeatureFlag == null ? 0 : this.customEditFeatureFlag);
        submitData.put("isAutoKeywordTags", autoKeywordFlag);

        if (suitableUsesAdapter != null) {
            List<String> suitableUses = suitableUsesAdapter.getSelectedSuitableUses();
            // Suitable uses are sent only when at least one is chosen; an empty selection leaves
            // the model's own value in the payload.
            if (suitableUses != null && !suitableUses.isEmpty()) {
                submitData.put("land_suitable_uses", suitableUses);
            }
        }

        new ApiRequest(new ApiRequest.ApiRequestCallback() {
            @Override
            public Context getContext() {
                return Post2Activity3S1Remark.this;
            }

            @Override
            public void onRequestFailed(ApiResponse apiResponse) {
                showExitDialog();
                busy = false;
            }

            @Override
            public void onRequestSuccess(ApiResponse apiResponse) {
                // A false status shows the exit dialog, and so does a network failure.
                if (apiResponse.getStatus() == true) {

                    String json = apiResponse.getJsonData();
                    // An empty body applies no new tag data; the current tags are shown again.
                    if (StringUtils.isEmpty(json)) {
                        busy = false;
                        if (tagData != null) {
                            applyTagData(tagData, isInitialLoad, false);
                        }
                        return;
                    }

                    Gson gson = new Gson();
                    // Gson maps the body straight onto TagData; a body that is not TagData JSON
                    // throws here.
                    TagData newTagData = gson.fromJson(json, new TypeToken<TagData>() {}.getType());

                    applyTagData(newTagData, isInitialLoad, showSuccessDialog);
                } else {
                    showExitDialog();
                }
            }
        }, "item.publish.sellitem.tags", submitData).execute();
    }

    /**
     * Needs initModel to have run first, since the title, remark and lock checks all read listing.
     */
    public void initViews() {

        this.setContentView(R.layout.activity_post2_act3_s1_remark);
        // UI 初始化
        ToolbarController toolbarController = new ToolbarController(this);
        toolbarController.setTitle(this.listing.getPageTitle());

        ViewFactory.addSection(titleBlock, "特色資訊");

        mOuterRootBlock.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(this));
        mScrollView.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(this));

        // 隱藏標籤摘要區塊
        mTagSummaryBlock.setVisibility(View.GONE);

        // remark 是否為空
        isLandListing = isLandListingMode();
        String rawRemark = getRemarkText();
        boolean isEmptyRemark = StringUtils.isEmpty(rawRemark);

        // Opens a confirm dialog; confirming swaps the HTML preview for the plain EditText,
        // enables it, focuses it and hides this button, whose view is the v captured here.
        mBtnRemarkEditAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 確認要繼續編輯的話，將 editTextRemark 變成可編輯模式
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ViewUtils.getThemedContext(Post2Activity3S1Remark.this.context));
                builder.setMessage("修改特色描述，字體及版型格式將重置。\n\n若欲調整文內容建議至電腦版編輯！\n\n確認繼續編輯>>")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Post2Activity3S1Remark.this.mEditTextRemark.setVisibility(View.VISIBLE);
                                Post2Activity3S1Remark.this.mEditTextRemarkWithHtml.setVisibility(View.GONE);
                                Post2Activity3S1Remark.this.mEditTextRemark.setEnabled(true);
                                Post2Activity3S1Remark.this.mEditTextRemark.setTextColor(Color.parseColor("#333333"));
                                Post2Activity3S1Remark.this.mEditTextRemark.requestFocus();
                                v.setVisibility(View.GONE); // Hide the button after confirming

                            }
                        })
                        .show();
            }
        });

        // A null or empty HTML remark is shown as an empty string.
        String remarkHtml = getRemarkHtml();

        mEditTextRemarkWithHtml.setHtml(StringUtils.isEmpty(remarkHtml) ? "" : remarkHtml);

        // A non-empty remark starts read-only and needs the edit button; an empty one can be typed
        // into at once.
        mBtnRemarkEditAction.setVisibility(isEmptyRemark ? View.GONE : View.VISIBLE);
        originalRemark = rawRemark;
        mEditTextRemark.setText(originalRemark);
        mEditTextRemark.setEnabled(isEmptyRemark);
        mEditTextRemarkWithHtml.setVisibility(isEmptyRemark ? View.GONE : View.VISIBLE);
        mEditTextRemark.setVisibility(isEmptyRemark ? View.VISIBLE : View.GONE);

        // These two lines override the choice just above: the HTML preview is always hidden and
        // the plain EditText always shown, though it stays disabled for a non-empty remark until
        // editing is confirmed.
        mEditTextRemarkWithHtml.setVisibility(View.GONE);
        mEditTextRemark.setVisibility(View.VISIBLE);

        // 設定監聽器來控制按鈕名稱，並且當使用者刪除字元到 0 時，可以自動調整按鈕名稱
        mEditTextRemark.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButtonLabel();
            }
        });

        // Starts automatic recognition: it wipes the listing's custom tags and the pending tags,
        // so only the server's result is applied, and asks for the result dialog.
        mBtnTagAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 防止重複觸發
                if (busy == true) {
                    return;
                }

                listing.setCustomTags(new ArrayList<>());
                if (pendingKeywordTags != null) {
                    pendingKeywordTags.clear();
                }
                autoKeywordFlag = 1;

                submitTags(false, true);
            }
        });

        // Removes the tag views before opening the editor with request code 1; onActivityResult
        // adds them back from the returned or current TagData.
        mTagSummaryBlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tagLayout.removeAllViews();
                markCustomEditFeature();
                Intent intent = new Intent(context, Post2Activity3S1RemarkTag.class);
                intent.putExtra("tagData", tagData);
                Post2Activity3S1Remark.this.startActivityForResult(intent, 1);
            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                proceedToNext();
            }
        });

        updateNextButtonLabel();

        // Locked listings hide the whole tag section; the initial tag request in onCreate still
        // runs.
        if (this.isTagSectionHidden == true) {
            mTagSummaryBlock.setVisibility(View.GONE);
            mTagSummaryInfo.setVisibility(View.GONE);
            mBtnTagAction.setVisibility(View.GONE);
            mTagTitle.setVisibility(View.GONE);
        }


        // Listings where isSaleFive is true get the suitable-uses grid; for the rest
        // suitableUsesAdapter stays null and no uses are sent or forwarded.
        boolean suitableUsesLock = this.listing.isSaleFive();
        mLandSutableUsesTagBlock.setVisibility(suitableUsesLock == true ? View.VISIBLE : View.GONE);
        mLandSutableUsesOther.setVisibility(View.GONE);

        if (suitableUsesLock == true) {
            // This aliases originalSuitableUses, so adding "其他" below changes that list as the
            // adapter sees it.
            final List<String> uses = this.originalSuitableUses;

            mLandSutableUsesRecycleview.setLayoutManager(new GridLayoutManager(context, 2));
            String otherText = findFirstOtherUse(uses); //找出不屬於預設選項的文字，沒有則回傳 null
            boolean showOtherInput = !StringUtils.isEmpty(otherText); // 沒其他文字就不顯示輸入框
            boolean containsOtherOpt = uses.contains("其他");

            // Three cases: free text without "其他" adds "其他" so its box is checked and the text
            // shown; "其他" without free text shows an empty input and, 500 ms later on the main
            // thread, the error; neither keeps the input hidden.
            if (StringUtils.isEmpty(otherText)) { // 如果沒有其他文字且勾選了「其他」選項，顯示錯誤提示
                if (containsOtherOpt) {
                    new Handler(getMainLooper()).postDelayed(() -> showSuitableUsesError(), 500L);
                    showOtherInput = true; // 顯示輸入框以填寫其他選項
                }
            } else if (!containsOtherOpt) {
                uses.add("其他");
            }

            suitableUsesAdapter = new SuitableUsesAdapter(suitableUseOptions, uses);
            mLandSutableUsesRecycleview.setAdapter(suitableUsesAdapter);
            mLandSutableUsesOther.setText(showOtherInput ? otherText : "");
            mLandSutableUsesOther.setVisibility(showOtherInput ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Shows each preset option as a checkbox in a two-column grid; selectedPositions holds indexes
     * into options and is the source for getSelectedSuitableUses.
     */
    public class SuitableUsesAdapter
            extends RecyclerView.Adapter<SuitableUsesAdapter.SuitableUseViewHolder> {

        public final List<String> options;
        public final List<String> initialUses;
        public final Set<Integer> selectedPositions = new HashSet<>();

        /**
         * Preselects each option that appears in initialUses, e.g. ["住宅", "其他"] selects positions
         * 0 and 10.
         */
        public SuitableUsesAdapter(List<String> options, List<String> initialUses) {
            this.options = options;
            this.initialUses = initialUses;
            for (int i = 0; i < options.size(); i++) {
                if (initialUses.contains(options.get(i))) selectedPositions.add(i);
            }
        }

        /**
         * Order follows HashSet iteration, not option order; any free text is appended and
         * replaces "其他", e.g. positions {0, 10} with text "X" give "住宅" and "X".
         */
        public List<String> getSelectedSuitableUses() {
            List<String> result = new ArrayList<>();

            for (int pos : selectedPositions) {
                result.add(options.get(pos));
            }

            String otherText = null;
            if (mLandSutableUsesOther != null) {
                otherText = mLandSutableUsesOther.getText().toString().trim();
            }
            if (!StringUtils.isEmpty(otherText)) {
                result.add(otherText);
                result.remove("其他");
            }
            return result;
        }

        @Override
        public SuitableUseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CheckBox cb = ViewFactory.createCheckBox(context);
            return new SuitableUseViewHolder(cb);
        }

        @Override
        public void onBindViewHolder(SuitableUseViewHolder h, int position) {
            final String txt = options.get(position);
            final CheckBox cb = h.checkBox;
            cb.setText(txt);
            // The listener is detached before setChecked so binding a recycled row does not count
            // as a user change.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(initialUses.contains(txt));
            cb.setOnCheckedChangeListener((v, checked) -> {
                if (checked) {
                    selectedPositions.add(position);
                } else {
                    selectedPositions.remove(position);
                }
                // Unchecking "其他" clears and hides the input, so its stale text cannot reach
                // getSelectedSuitableUses.
                if ("其他".equals(txt)) {
                    if (!checked) mLandSutableUsesOther.setText("");
                    mLandSutableUsesOther.setVisibility(checked ? View.VISIBLE : View.GONE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return options.size();
        }


        /**
         * The row view is the CheckBox itself, as built by ViewFactory.createCheckBox.
         */
        public class SuitableUseViewHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;
            public SuitableUseViewHolder(View v) {
                super(v);
                checkBox = (CheckBox) v;
            }
        }
    }


    public void initModel() {

        // params comes from the caller's "dat" data; without it this step cannot run, so it stops
        // with an exception.
        if (this.params == null) {
            throw new RuntimeException("邏輯錯誤，前面必須帶dat資料");
        }

        this.originalSuitableUses = this.params.containsKey("mOriSuitableUses") ?
                (List<String>) this.params.get("mOriSuitableUses") : new ArrayList<String>();

        // Removed before the copy, so the original uses reach neither HouseEditModel nor the map
        // forwarded by proceedToNext.
        this.params.remove("mOriSuitableUses");

        final HashMap<String, Object> params = new HashMap<String, Object>(this.params);
        this.listing = new HouseEditModel(this, params);

        this.isTagSectionHidden = this.isLocked();
        this.customEditFeatureFlag = this.listing.getIsCustomEditFeatureTag();
        // A null or 0 stored flag gives 1 (auto keywords); only a stored 1 gives 0.
        this.autoKeywordFlag = (customEditFeatureFlag == null || customEditFeatureFlag != 1) ? 1 : 0;
    }

    public boolean isNonRkaCompany() {

        final String adid = (String) this.params.get("hid");
        final String company = (String) this.params.get("company");

        // True only for land listings whose company value is non-empty and neither "RKA" nor
        // "RKP"; that case selects the "other" remark fields and the change check.
        return isLandListingMode() && !StringUtils.isEmpty(company) && !company.equals("RKA") && !company.equals("RKP");
    }

    /**
     * The listing is land (usecode 5).
     */
    public boolean isLandListingMode() {
        return this.listing != null && this.listing.isUsecodeFive();
    }

    public boolean isLocked() {
        // Needs listing to be set, as it is by initModel.
        return this.listing.isUsecodeTwelve();
    }

    public final boolean canSkipRemark() {
        return false;
    }

    public final boolean computeRemarkDirtied() {

        final String remark = mEditTextRemark.getText().toString();
        final boolean remarkDirtied;

        // Non-RKA land listings are compared with isRemarkChanged and all others with
        // isRemarkDifferent; the result goes into params as remarkDirtied.
        if (isNonRkaCompany()) {
            remarkDirtied = listing.isRemarkChanged(remark);
        } else {
            remarkDirtied = listing.isRemarkDifferent(remark);
        }
        return remarkDirtied;
    }

    public final boolean isSkipBlocked() {
        return false;
    }

    public final boolean isHtmlRemarkBlocked() {
        return false;
    }


    public void proceedToNext() {

        // A visible but blank "其他" input stops here with a field error.
        if (mLandSutableUsesOther.getVisibility() == View.VISIBLE
                && StringUtils.isEmpty(mLandSutableUsesOther.getText().toString().trim())) {
            showSuitableUsesError();
            return;
        }
        if (this.tagData != null) {
            final List<String> keywordTags = this.tagData.getKeywordTags();
            final int remarkTagCount = (keywordTags != null) ? keywordTags.size() : 0;

            // The cap is fixed at 10, separate from the server's maximum: 11 tags show the dialog
            // and stay on this screen.
            if (remarkTagCount > 10) {
                new AlertDialog.Builder(this.getContext())
                        .setTitle("超過數量")
                        .setMessage("標籤最多10個，需刪除部分標籤才能繼續選擇")
                        .setCancelable(true)
                        .setPositiveButton("確認", null)
                        .create().show();
                return;
            }
        }
        Intent intent = new Intent(this, Post2Activity2.class);
        // These values are written into the activity's own params map, so they are also kept if
        // the user comes back to this screen.
        params.put("remarkDirtied", this.computeRemarkDirtied());
        String remark = mEditTextRemark.getText().toString();
        params.put("remark", remark);
        // Hidden tag sections and missing tag data both send an empty list.
        params.put("custom_tags",
                this.isTagSectionHidden == true || this.tagData == null ? new ArrayList<String>() :
                        this.tagData.getKeywordTags()
        );
        params.put("isCustomEditFeatureTag",
                this.customEditFeatureFlag == null ? 0 : this.customEditFeatureFlag
        );

        if (suitableUsesAdapter != null) {
            List<String> finalUses = suitableUsesAdapter.getSelectedSuitableUses();
            if (finalUses == null) finalUses = new ArrayList<>();

            // An existing "property" map is changed in place; otherwise a new one is created and
            // stored.
            Map<String, Object> propertyMap = params.containsKey("property")
                    ? (Map<String, Object>) params.get("property")
                    : new HashMap<>();

            propertyMap.put("land_suitable_uses", finalUses);
            params.put("property", propertyMap);
        }
        intent.putExtra("dat", params);
        this.startActivityForResult(intent, 4);
    }
    public final void showSuitableUsesError() {
        mLandSutableUsesOther.setError("請填寫適合用途");
        mLandSutableUsesOther.requestFocus();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requires a non-null Intent with "tagData"; the edited tags become pending, so the next
        // submitTags keeps them, and the listing is rebuilt with them as custom_tags.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            this.tagData = (TagData) data.getSerializableExtra("tagData");

            final Map<String, Object> submitData = new HashMap<String, Object>(this.params);
            submitData.put("custom_tags", this.tagData.getKeywordTags());
            this.pendingKeywordTags = this.tagData.getKeywordTags();

            this.listing = new HouseEditModel(this, submitData);

            applyTagData(this.tagData, false, false);
        } else if (requestCode == 1 && this.tagData != null) {
            applyTagData(this.tagData, false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Order matters: initModel creates listing, initViews binds and fills the views, and
        // submitTags then clears tagLayout and reads the remark box; the first load shows no
        // dialog.
        super.onCreate(savedInstanceState);

        this.initModel();
        this.initViews();
        this.submitTags(true, false);
    }

}
