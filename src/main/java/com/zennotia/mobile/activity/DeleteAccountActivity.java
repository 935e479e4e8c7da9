/*
 * Runs the account-deletion screen. The delete button only acts once the agreement checkbox is
 * ticked and a member was signed in when the screen opened. A QuestionDialog, built and shown in
 * onCreate, asks for a reason using the question JSON stored by MemberManager. The chosen or typed
 * reason is kept in the shared reason field, which the confirm dialog sends as the "choices"
 * parameter of the app.member.delete request; it sends no parameters when the question content is
 * missing. A true "result" shows a final dialog whose button calls clearAll(), while a false one
 * shows the server's message.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.browser.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class DeleteAccountActivity extends AppBaseActivity {

    @BindView(R.id.delete_account_checkbox_btn)
    CheckBox checkboxBtn;

    @BindView(R.id.delete_account_btn)
    View deleteAccountBtn;

    @BindView(R.id.delete_account_info_block)
    View infoBlock;


    /**
     * Mirrors the checkbox state. Only the checked-change listener sets it, and that listener is
     * attached only when a member is signed in, so otherwise it stays false.
     */
    public boolean agreed;

    /**
     * A tap on the notice text ticks or unticks the agreement, when it may be ticked.
     */
    public void updateUi() {
        // isClickable is false when no member was signed in during onCreate, so taps on the notice
        // then leave the box unchanged.
        if (checkboxBtn.isClickable()) {
            checkboxBtn.toggle();
        }
    }
    /**
     * Sign-in state captured once in onCreate. isReady() needs both this and agreed to be true.
     */
    public boolean allowed;
    public ToolbarController loadingDialog;

    /**
     * Reason shared with QuestionDialog: either a fixed radio choice's label or the text typed for
     * the last choice. It starts empty, so the StringUtils.isEmpty checks treat it as not given.
     */
    public String reason = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_delete_account);
        // Binding must come before any use of checkboxBtn, deleteAccountBtn or infoBlock below,
        // because it fills those fields through DeleteAccountActivity_ViewBinding.
        ButterKnife.bind(this);
        loadingDialog = new ToolbarController(this).setTitle(getString(R.string.str_loading));
        infoBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateUi();
            }
        });
        // Without a signed-in member the checkbox cannot be clicked, so agreed stays false and the
        // button stays gray.
        if (isSignedIn()) {
            checkboxBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    agreed = b;
                    refreshDeleteButton();
                }
            });
        } else {
            checkboxBtn.setClickable(false);
        }
        // Set after the listener setup. agreed is still false, so refreshDeleteButton paints the
        // button gray here.
        allowed = isSignedIn();
        refreshDeleteButton();

        // Constructing the dialog loads the stored questions and builds its view right away. If
        // the content is missing it builds nothing, and the show2 call at the end of onCreate does
        // nothing.
        QuestionDialog question = new QuestionDialog();

        deleteAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A gray button still receives clicks. This check makes them do nothing until both
                // flags hold.
                if (!isReady()) {
                    return;
                }
                AlertDialog confirmDialog = ViewUtils.createTitledMessageDialog(getContext(), "提醒", "是否確定刪除?")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                if (!question.isContentMissing() && StringUtils.isEmpty(reason)) {
                                    finish();
                                }
                                Map<String, Object> params;
                                // Without question content, params is null and the request carries
                                // no reason. Otherwise the reason goes out as a one-element list,
                                // e.g. reason "X" gives {"choices": ["X"]}.
                                if (question.isContentMissing()) {
                                    params = null;
                                } else {
                                    if (StringUtils.isEmpty(reason)) {
                                        finish();
                                    }
                                    params = new HashMap<String, Object>();
                                    params.put("choices", Arrays.asList(reason));
                                }

                                new ApiRequest(new ApiRequest.ApiRequestCallback() {
                                    @Override
                                    public Context getContext() {
                                        return DeleteAccountActivity.this.getContext();
                                    }

                                    @Override
                                    public void onRequestSuccess(ApiResponse res) {
                                        // Parses getJsonData() as an object. "result" chooses
                                        // between the success dialog and a non-cancelable alert
                                        // showing "message", so the response must carry "result",
                                        // and "message" whenever result is false.
                                        JsonObject dataObj = new JsonParser().parse(res.getJsonData()).getAsJsonObject();
                                        if (dataObj.get("result").getAsBoolean()) {
                                            showAccountDeletedDialog();
                                        } else {
                                            new AlertDialog.Builder(getContext())
                                                    .setMessage(dataObj.get("message").getAsString())
                                                    .setPositiveButton("確定", null).setCancelable(false).create().show();
                                        }
                                    }

                                    @Override
                                    public void onRequestFailed(ApiResponse err) {
                                        // Any failed request shows a fixed toast and leaves the
                                        // screen open, so the user can tap delete again.
                                        showToast("系統錯誤，請稍後再試，謝謝");
                                    }

                                }, "app.member.delete", params).send();
                            }
                        }).setNeutralButton("取消", null).create();
                ViewUtils.showDialogWithButtons(getContext(), confirmDialog, Color.BLUE, Color.RED);
                confirmDialog.show();
            }
        });
        // Shown last so it sits over the screen. Because it is not cancelable, the user must
        // either submit a reason or tap the close icon, which finishes the activity.
        question.show2();
    }

    /**
     * Builds a custom title from a success icon above a bold large-font heading, then a
     * non-cancelable dialog whose only button calls clearAll().
     */
    public final void showAccountDeletedDialog() {
        LinearLayout dialogLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setLayoutParams(layoutParams);
        dialogLayout.setGravity(Gravity.CENTER);


        ImageView successImg = new ImageView(getContext());
        successImg.setImageResource(R.drawable.ico_complete);
        dialogLayout.addView(successImg);

        // Set after addView, so these 32x32dp params replace the defaults the image got when it
        // was added.
        LinearLayout.LayoutParams imgLayoutParam = new LinearLayout.LayoutParams(dpToPx(32.0F), dpToPx(32.0F));
        // Keeps the default left and right margins and sets only 16dp above and below the icon.
        imgLayoutParam.setMargins(imgLayoutParam.leftMargin, dpToPx(16.0F), imgLayoutParam.rightMargin, dpToPx(16.0F));
        successImg.setLayoutParams(imgLayoutParam);

        TextView dialogTitle = new TextView(getContext());
        dialogTitle.setText("帳號已刪除");
        dialogTitle.setTypeface(null, Typeface.BOLD);
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mdtp_large_font_size));
        dialogTitle.setGravity(Gravity.CENTER);
        dialogLayout.addView(dialogTitle);


        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCustomTitle(dialogLayout)
                .setMessage("\n本手機將幫您登出APP樂屋帳戶，您無法再以該手機登入原帳號使用。期待與您再次相見\n")
                .setPositiveButton("完成", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearAll();
                    }
                }).create();

        // Not cancelable, so neither back nor an outside tap can skip clearAll().
        dialog.setCancelable(false);

        // The button views can be looked up reliably only once the dialog is shown, so styling
        // happens in this listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                // Set button style
                LinearLayout parent = (LinearLayout) positiveBtn.getParent();

                int m = dpToPx(6.0F);
                // The casts assume the button's parent is a LinearLayout held in a FrameLayout.
                // Any other hierarchy makes a cast throw ClassCastException.
                FrameLayout.LayoutParams parentLp = (FrameLayout.LayoutParams) parent.getLayoutParams();
                // With m = dpToPx(6), the button bar gets 6dp on the left, top and right and 12dp
                // at the bottom.
                parentLp.setMargins(m, m, m, m * 2);
                parent.setLayoutParams(parentLp);
                positiveBtn.setBackground(getResources().getDrawable(R.drawable.bg_delete_btn));
                positiveBtn.setTextColor(Color.WHITE);
                positiveBtn.setTextSize(dpToPx(6.0F));

                // buttons stretch
                LinearLayout.LayoutParams btnLp = (LinearLayout.LayoutParams) positiveBtn.getLayoutParams();
                // MATCH_PARENT width and height make the single button fill the button bar.
                btnLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                btnLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                positiveBtn.setLayoutParams(btnLp);

                // The builder's message lives in the platform message view; this centers it under
                // the custom title.
                TextView messageView = dialog.findViewById(android.R.id.message);
                messageView.setGravity(Gravity.CENTER);
            }
        });

        dialog.show();
    }


    /**
     * Only swaps the background. Clicks are gated separately by isReady() in the delete button's
     * listener.
     */
    public final void refreshDeleteButton() {
        ViewUtils.setBackgroundDrawable(deleteAccountBtn, getResources().getDrawable(isReady() ? R.drawable.bg_delete_btn : R.drawable.bg_button_dark_gray));
    }

    public final boolean isReady() {
        return agreed && allowed;
    }

    /**
     * Reason prompt built from the stored questions. It writes the outer reason field as the user
     * picks a radio button or types, and its submit button closes it once a reason is set.
     */
    public class QuestionDialog {
        //region UI
        public String title;
        public String description;
        public String topic;
        public boolean multiple;
        public List<String> choices = new ArrayList<>();
        /**
         * Insertion-ordered, so the last key belongs to the last choice, which the click handler
         * treats as the free-text option.
         */
        public Map<Integer, RadioButton> radioButtons = new LinkedHashMap<Integer, RadioButton>();
        /**
         * Id of the last clicked radio button, 0 before any click. It tells whether the user has
         * just switched to the free-text choice.
         */
        public int selectedId;
        public EditText answerInput;
        //endregion

        public AlertDialog dialog;

        /**
         * Returns right after loadData when the title or the choices are missing, leaving dialog
         * and answerInput null. show2 checks isContentMissing before touching dialog.
         */
        public QuestionDialog() {
            loadData();
            if (isContentMissing()) {
                return;
            }

            // Title, description and topic go through Html.fromHtml because loadData turned
            // escaped newlines into <br/>.
            View dialogView = getLayoutInflater().inflate(R.layout.delete_account_question, null);
            ((TextView) dialogView.findViewById(R.id.delete_account_title)).setText(Html.fromHtml(title));
            ((TextView) dialogView.findViewById(R.id.delete_account_description)).setText(Html.fromHtml(description));
            ((TextView) dialogView.findViewById(R.id.delete_account_topic)).setText(Html.fromHtml(topic));
            dialogView.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(DeleteAccountActivity.this));

            answerInput = dialogView.findViewById(R.id.delete_account_answer_input);
            // Hidden until the last choice is clicked.
            answerInput.setVisibility(View.GONE);

            Button button = dialogView.findViewById(R.id.delete_account_submit_btn);

            dialogView.findViewById(R.id.delete_account_question_close_icon_block).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing the dialog also finishes the activity, so the delete screen is never
                    // used without a reason.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    finish();
                }
            });

            // Builds and registers the radio buttons first; they are then added to the group in
            // insertion order.
            buildRadioButtons(button);

            RadioGroup answerGroup = dialogView.findViewById(R.id.delete_account_answer_checkbox_group);

            for (Integer id : radioButtons.keySet()) {
                answerGroup.addView(radioButtons.get(id));
            }

            answerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String inputValue = editable.toString();
                    // Typing writes straight into the shared reason, and the submit button stays
                    // enabled only while the text is non-empty.
                    DeleteAccountActivity.this.reason = inputValue;
                    styleButton(button, !StringUtils.isEmpty(inputValue));
                }
            });

            answerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        ViewUtils.setKeyboardVisible((EditText)view, DeleteAccountActivity.this, true);
                    } else {
                        ViewUtils.setKeyboardVisible((EditText)view, DeleteAccountActivity.this, false);
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(DeleteAccountActivity.this);

            // Not cancelable, so back cannot dismiss it; only submit or the close icon do.
            builder.setView(dialogView).setCancelable(false);
            dialog = builder.create();

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // validate
                    String answer = StringUtils.isEmpty(reason) ? answerInput.getText().toString() : reason;
                    // isEnabled reflects the last styleButton call, so a gray button never closes
                    // the dialog.
                    if (button.isEnabled() && !StringUtils.isEmpty(answer)) {
                        reason = answer;
                        dialog.cancel();
                    }
                }
            });

            // Starts disabled and gray until a choice is picked.
            styleButton(button, false);
        }

        public final boolean isContentMissing() {
            // Also true when no question JSON was stored, because loadData then leaves title null
            // and choices empty.
            return StringUtils.isEmpty(title) || choices.isEmpty();
        }


        public void show2() {
            if (isContentMissing()) {
                return;
            }
            dialog.show();
        }


        /**
         * When true, enables the button with the blue background; when false, disables it with the
         * dark gray one.
         */
        public final void styleButton(Button button, boolean isBlue) {
            button.setEnabled(isBlue);
            ViewUtils.setBackgroundDrawable(button, getResources().getDrawable(isBlue? R.drawable.bg_transfer_submit_button : R.drawable.bg_button_dark_gray));
        }

        public final void buildRadioButtons(Button mButton) {
            // Keys are the button ids from newViewId(), so lookups by view.getId() find the
            // button.
            radioButtons = new LinkedHashMap<Integer, RadioButton>();
            // Each choice becomes one radio button, in the order the choices were loaded.
            for (int i = 0; i < this.choices.size(); i++) {
                final String choice = this.choices.get(i);
                RadioButton btn = new RadioButton(DeleteAccountActivity.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                btn.setLayoutParams(layoutParams);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                btn.setTextColor(Color.parseColor("#333333"));
                btn.getButtonDrawable().setColorFilter(Color.parseColor("#0C87DD"), PorterDuff.Mode.SRC_ATOP);
                btn.setId(newViewId());
                radioButtons.put(btn.getId(), btn);
                btn.setText(choice);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Set<Integer> radioBtnKeys = radioButtons.keySet();
                        Integer[] keys = radioBtnKeys.toArray(new Integer[radioBtnKeys.size()]);
                        int clickedRadioBtnId = view.getId();
                        // The last key is the free-text choice. For example, with three buttons
                        // whose ids are 11, 12 and 13, clicking 13 shows the input and clicking 11
                        // hides it.
                        boolean isOtherSelected = clickedRadioBtnId == keys[radioBtnKeys.size() - 1];
                        // Compared before selectedId is updated. Re-clicking the free-text choice
                        // keeps the typed text, while switching to it from another choice clears
                        // it.
                        boolean isOtherChanged = selectedId != clickedRadioBtnId;
                        selectedId = clickedRadioBtnId;

                        answerInput.setVisibility(isOtherSelected?View.VISIBLE:View.GONE);

                        if (isOtherSelected) {
                            answerInput.requestFocus();
                            // The assignment sets reason to "" on a switch and otherwise keeps it.
                            // setText also fires the TextWatcher, which copies the text back into
                            // reason and restyles the button.
                            answerInput.setText(reason = isOtherChanged ? "" : reason);
                            styleButton(mButton, !StringUtils.isEmpty(reason));
                            mButton.setText("提交");
                        } else {
                            ViewUtils.hideKeyboard(answerInput);
                            // A fixed choice always enables the button and stores its own label as
                            // the reason.
                            styleButton(mButton, true);
                            reason = radioButtons.get(clickedRadioBtnId).getText().toString();
                            mButton.setText("下一步");
                        }
                    }
                });

            }
        }

        /**
         * Resets choices first, so an empty stored string leaves isContentMissing() true.
         * Otherwise it fills title, description, and the first question's topic, multiple flag and
         * choices.
         */
        public final void loadData() {
            this.choices = new ArrayList<>();
            // assume there is only one question
            if (getCurrentMember() == null) {
                finish();
            }
            String delActQuestions = new MemberManager(DeleteAccountActivity.this).getDelActQuestions();


            if (StringUtils.isEmpty(delActQuestions)) {
                return;
            }

            JsonObject questionsObj = new JsonParser().parse(delActQuestions).getAsJsonObject();

            // The regex matches the two characters backslash and n, so text a\nb stored that way
            // becomes a<br/>b and Html.fromHtml shows a line break.
            this.title = questionsObj.get("title").getAsString().replaceAll("\\\\n", "<br/>");
            this.description = questionsObj.get("description").getAsString().replaceAll("\\\\n", "<br/>");

            // The questions array must be non-empty and its first element must be an object with
            // topic, multiple and choices, or the Gson accessors throw.
            JsonObject q1 = questionsObj.get("questions").getAsJsonArray().get(0).getAsJsonObject();
            this.topic = q1.get("topic").getAsString().replaceAll("\\\\n", "<br/>");

            this.multiple = q1.get("multiple").getAsBoolean();

            JsonArray questionChoices = q1.get("choices").getAsJsonArray();
            for (int k= 0; k < questionChoices.size(); k++) {
                this.choices.add(questionChoices.get(k).getAsString());
            }

        }
    }
}
