/*
 * Runs a form step that collects an optional video link and an optional YouTube link, checks them
 * as the user types, and passes them on to the next step. HouseEditModel, built from the shared
 * params map, supplies the title, any saved links, and whether the video block applies. Both text
 * watchers call validateInputs. That method sets the invalid flag, the error labels and the next
 * button's label and background. The next button moves on only while invalid is false;
 * goToNextStep then writes the trimmed links into params and starts Post2Activity4.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.HouseEditModel;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.ui.ViewFactory;
import com.zennotia.mobile.util.UrlUtils;

import org.apache.commons.lang3.StringUtils;

public class Post2Activity3S2Video extends BaseActivity {

    @BindView(R.id.edit_text_video)
    EditText mEditTxtVideo;
    @BindView(R.id.edit_text_youtube)
    EditText mEditTxtYoutube;

    @BindView(R.id.txt_err_message_video)
    TextView mTxtErrMessageVideo;
    @BindView(R.id.txt_err_message_youtube)
    TextView mTxtErrMessageYoutube;

    @BindView(R.id.btn_next)
    TextView mBtnNext;
    @BindView(R.id.video_block)
    View mVideoBlock;

    @BindView(R.id.title_block)
    LinearLayout mTitleBlock;

    /**
     * Set only by validateInputs; it starts false, so the next button works before any validation
     * has run.
     */
    boolean invalid;
    /**
     * Must be built before setupViews, which reads the page title and saved links from it.
     */
    HouseEditModel formHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHelper();
        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.activity_post2_step3_s2_video);
        ButterKnife.bind(this);

        ToolbarController tc = new ToolbarController(this);
        tc.setTitle(formHelper.getPageTitle());

        ViewFactory.addSectionWithValues(mTitleBlock, "影像資料", new String[]{"影片連結", ""}, null);

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving on is blocked only by the flag from the last validation, not by a fresh
                // check.
                if(invalid)
                    return;
                goToNextStep();
            }
        });

        mEditTxtVideo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Validates both fields on any change to either one, because the button label
                // depends on whether both are empty.
                validateInputs();
            }
        });

        mEditTxtYoutube.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                validateInputs();
            }
        });

        // load data
        String youtube = formHelper.getYoutube();
        String video = formHelper.getVideo();

        // When both saved links are empty, nothing is prefilled and validateInputs does not run
        // here. Otherwise setText fires the watchers added above, and validateInputs runs again
        // after them.
        if(StringUtils.isEmpty(youtube) && StringUtils.isEmpty(video))
            ;
        else{
            mEditTxtYoutube.setText(youtube);
            mEditTxtVideo.setText(video);
            validateInputs();
        }
        // Set after prefilling, so a hidden block can still carry loaded text into params.
        mVideoBlock.setVisibility(canShowVideo() ? View.VISIBLE : View.GONE);
    }

    /**
     * Videos are offered for buildings, not for land (usecode 5).
     */
    public boolean canShowVideo() {
        return formHelper != null && !formHelper.isUsecodeFive();
    }

    private void initHelper() {
        formHelper = new HouseEditModel(this, params);
    }

    public void validateInputs(){

        String video = readText(mEditTxtVideo);
        String youtube = readText(mEditTxtYoutube);

        boolean bEmptyVideo = StringUtils.isEmpty(video);
        boolean bEmptyYoutube = StringUtils.isEmpty(youtube);

        // Uses the skip label only when both fields are empty after trimming, and the save label
        // otherwise.
        mBtnNext.setText(String.format("%s並下一步", bEmptyVideo && bEmptyYoutube ? "略過" : "保存"));

        boolean bErrVideo = (!bEmptyVideo) && !hasVideoError(video);
        boolean bErrYoutube = (!bEmptyYoutube) && !matchesYoutubePattern(youtube);

        mTxtErrMessageVideo.setVisibility(bErrVideo ? View.VISIBLE : View.GONE);
        mTxtErrMessageYoutube.setVisibility(bErrYoutube ? View.VISIBLE : View.GONE);

        // Either error disables the button through the invalid flag and swaps in the disabled
        // background; clearing both errors restores it.
        if(bErrVideo || bErrYoutube){
            invalid = true;
            mBtnNext.setBackground(getResources().getDrawable(R.drawable.bg_button_btn3_disable));
        }else{
            invalid = false;
            mBtnNext.setBackground(getResources().getDrawable(R.drawable.bg_button_btn3));
        }
    }

    private boolean matchesVideoPattern(String video){
        return UrlUtils.isValidUrl(video);
    }

    /**
     * Returns true only for a string that passes isValidUrl and is not a YouTube URL, and false
     * for anything else.
     */
    private boolean hasVideoError(String video){
        boolean bMatchesVideo = matchesVideoPattern(video);
        if(bMatchesVideo)
            return !matchesYoutubePattern(video);
        return bMatchesVideo;
    }

    private boolean matchesYoutubePattern(String youtube){
        return UrlUtils.isYoutubeUrl(youtube);
    }

    public void goToNextStep(){
        Intent i = new Intent(this, Post2Activity4.class);
        // Writes the trimmed text into the shared params map, which also travels in the intent
        // under "dat", so later steps see an empty string rather than null when a field was left
        // blank.
        params.put("video", readText(mEditTxtVideo));
        params.put("youtube", readText(mEditTxtYoutube));
        i.putExtra("dat", params);
        // Started with request code 4, so any result comes back through onActivityResult with that
        // code.
        startActivityForResult(i, 4);
    }

    private String readText(EditText editText){
        // Returns "" for empty input and otherwise the text with spaces trimmed from both ends, so
        // "  a " becomes "a".
        String s = editText.getText().toString();
        if(StringUtils.isEmpty(s))
            return "";
        return s.trim();
    }
}
