package com.zennotia.mobile.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.data.CustomEnvironmentInfo;
import com.zennotia.mobile.data.EnvironmentInfo;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunityInfo;
import com.zennotia.mobile.data.ItemContact;
import com.zennotia.mobile.data.ItemDetailRealPrice;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NearList;
import com.zennotia.mobile.util.StyledText;
import databinding.ConfirmDialogBinding;
import databinding.QuestionDialogBinding;
import kit.Logger;
import resources.ResourceUtils;
import textutil.StringUtils;
import app.browser.ViewUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main view class for the item detail page UI.
 */
public class ItemDetailView extends LinearLayout {

    public LinearLayout mainContainer;
    public LinearLayout sectionContainer;
    public LinearLayout extraContainer;
    public ItemContact contact;
    public Item item;
    public boolean expanded;
    public boolean isMapExpanded;
    public boolean isEnvironmentShown;
    public int scrollOffset;
    public ItemDetailListener itemListener;
    public TextView headerText;
    public InteractionListener listener;
    public PopupWindow popup;
    public View.OnScrollChangeListener scrollListener;
    public ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    public List<Item> relatedItems;
    public List<Item> otherItems;
    public NearList nearList;
    public ItemCommunityInfo communityInfo;
    public EnvironmentInfo environmentInfo;
    public CustomEnvironmentInfo customEnvironmentInfo;
    public ItemDetailRealPrice realPrice;
    public final String tag;
    public final Logger logger;
    public final int gap;
    public final int textColor;
    public int lastScrollY;
    public final int dividerColor;
    public Bundle savedState;

    public enum InputStatus {
        ini(null), empty("請填寫欄位"), formateErr("格式錯誤"), ok(null);

        String errMsgPattern;

        private InputStatus(String errMsgPattern) {
            this.errMsgPattern = errMsgPattern;
        }
    }

    public enum QuestionType {
        question, imageAsk, landAsk;
    }

    /**
     * Dialog handling the "leave a message" flow, supporting both regular
     * consultations and the image ask / land ask variants.
     * Provides name, phone, and optional message inputs with validation
     * and sends the form via the API when submitted.
     */
    public class QuestionDialog extends Dialog {

        public final String itemName;
        public ItemDetailListener labels;
        /**
         * Null when built with the two-argument constructor; the other constructors take the outer
         * itemListener.
         */
        public InputStatus nameStatus = InputStatus.ini;
        public InputStatus telStatus = InputStatus.ini;
        /**
         * messageStatus starts as ok so that an imageAsk dialog, which has no message input, can
         * still enable submit. Name and phone start as ini, which keeps submit dimmed until both
         * are validated.
         */
        public InputStatus messageStatus = InputStatus.ok;
        public QuestionDialogBinding binding;
        public boolean showMessageInput;
        public volatile boolean submitting;
        public String funcName = "sell_item_detail_consult";
        public QuestionType questionType = QuestionType.question;
        public Runnable onSuccess;

        public QuestionDialog(Context context, String itemName) {
            super(context);
            this.itemName = itemName;
            setupViews();
        }

        /**
         * onSuccess is assigned after setupViews has run. This works because it is read only when
         * a request succeeds.
         */
        public QuestionDialog(Context context, String itemName, QuestionType questionType, Runnable onSuccess) {
            this(context, itemName, questionType);
            this.onSuccess = onSuccess;
        }

        public QuestionDialog(Context context, String itemName, QuestionType questionType, String funcName) {
            super(context);
            this.questionType = questionType;
            this.labels = itemListener;
            this.itemName = itemName;
            this.funcName = funcName;
            setupViews();
        }

        public QuestionDialog(Context context, String itemName, QuestionType questionType) {
            super(context);
            this.questionType = questionType;
            this.labels = itemListener;
            this.itemName = itemName;
            setupViews();
        }

        @Override
        public void show() {
            setDialogWidth();
            super.show();
        }

        private void setDialogWidth() {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // horizontalMargin is a fraction of the container width, not pixels. The 22dp margin
            // is therefore converted to pixels and divided by the content width.
            params.horizontalMargin = dpToPx(22f) / listener.getContentWidth();
            getWindow().setAttributes(params);
        }

        /**
         * view is the control whose border is recolored and can differ from input; for the name
         * field it is the container. ini carries no message, so the error view is shown with
         * whatever text it already has.
         */
        private void updateValidation(View view, InputStatus status, EditText input) {
            boolean isOk = status == InputStatus.ok;
            boolean isEmpty = status == InputStatus.empty;

            // Determine which field is being validated
            boolean isNameField = input == binding.nameInput;
            boolean isTelField = input == binding.telInput;
            boolean isMessageField = input == binding.messageInput;

            // drawable resource ids for the normal and the error border
            int drawable;
            if (isOk) {
                drawable = 2131231709;
                if (isNameField) {
                    binding.nameError.setVisibility(View.GONE);
                } else if (isTelField) {
                    binding.telError.setVisibility(View.GONE);
                } else if (isMessageField) {
                    binding.messageError.setVisibility(View.GONE);
                }
            } else {
                drawable = 2131231711;
                String errorText = status.errMsgPattern;
                if (isNameField) {
                    if (StringUtils.isNotEmpty(errorText)) {
                        // An empty field shows the bare message; a format error is prefixed with
                        // the field label.
                        binding.nameError.setText(isEmpty ? errorText : String.format("稱呼%s", errorText));
                    }
                    binding.nameError.setVisibility(View.VISIBLE);
                } else if (isTelField) {
                    if (StringUtils.isNotEmpty(errorText)) {
                        binding.telError.setText(isEmpty ? errorText : String.format("手機號碼%s", errorText));
                    }
                    binding.telError.setVisibility(View.VISIBLE);
                } else if (isMessageField) {
                    if (StringUtils.isNotEmpty(errorText)) {
                        binding.messageError.setText(errorText);
                    }
                    binding.messageError.setVisibility(View.VISIBLE);
                }
            }
            ViewUtils.setBackgroundDrawable(view, ResourceUtils.getDrawable(getContext(), drawable));
        }

        private void validateInput(EditText input) {
            if (input == binding.nameInput) {
                boolean isEmpty = StringUtils.isEmpty(binding.nameInput.getText().toString());
                nameStatus = isEmpty ? InputStatus.empty : InputStatus.ok;
                updateValidation(binding.nameContainer, nameStatus, binding.nameInput);
            }
            if (input == binding.telInput) {
                String phone = binding.telInput.getText().toString();
                if (StringUtils.isNotEmpty(phone)) {
                    // String.matches must match the whole string. "0912345678" (09 followed by 8
                    // digits) is ok, "091234567" is too short and gives formateErr, and
                    // "+886912345678" gives formateErr.
                    telStatus = phone.matches("09\\d{8,}") ? InputStatus.ok : InputStatus.formateErr;
                } else {
                    telStatus = InputStatus.empty;
                }
                updateValidation(binding.telInput, telStatus, binding.telInput);
            }
            // The message field is validated only when it is shown, so messageStatus stays ok for
            // imageAsk.
            if (showMessageInput && input == binding.messageInput) {
                boolean isEmpty = StringUtils.isEmpty(binding.messageInput.getText().toString());
                messageStatus = isEmpty ? InputStatus.empty : InputStatus.ok;
                updateValidation(binding.messageInput, messageStatus, binding.messageInput);
            }
            // Submit is dimmed to alpha 0.1 until all three statuses are ok. This is only visual;
            // the click handler checks the statuses again.
            binding.submitButton.setAlpha(nameStatus == InputStatus.ok && telStatus == InputStatus.ok && messageStatus == InputStatus.ok ? 1f : 0.1f);
        }

        /**
         * Focus is cleared from every input before the soft keyboard is hidden through the root's
         * window token.
         */
        private void hideKeyboard() {
            binding.nameInput.clearFocus();
            binding.telInput.clearFocus();
            binding.messageInput.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(binding.getRoot().getWindowToken(), 0);
        }

        /**
         * This runs from the constructor, so the outer contact, listener and item must be set
         * before a dialog is built. contact is read only when the message input is shown.
         */
        private void setupViews() {
            binding = QuestionDialogBinding.inflate(LayoutInflater.from(getContext()));
            setContentView(binding.getRoot());

            // Only imageAsk hides the message input and shows the empty-state text instead.
            showMessageInput = questionType != QuestionType.imageAsk;

            // funcName is overwritten here: with the literal default when labels is null,
            // otherwise with the listener's title. A funcName passed to the constructor survives
            // only when the listener returns an empty title.
            String labelStr = labels != null ? labels.getQuestionTitle(questionType) : "sell_item_detail_consult";
            labelStr = StringUtils.isEmpty(labelStr) ? funcName : labelStr;
            funcName = labelStr;

            int questionVisibility = showMessageInput ? View.VISIBLE : View.GONE;
            int noQuestionVisibility = showMessageInput ? View.GONE : View.VISIBLE;

            binding.questionSection.setVisibility(questionVisibility);
            binding.questionSubtitle.setVisibility(questionVisibility);
            binding.emptyStateDescription.setVisibility(noQuestionVisibility);
            binding.emptyStateContainer.setVisibility(noQuestionVisibility);
            binding.nameError.setVisibility(View.GONE);
            binding.telError.setVisibility(View.GONE);
            binding.messageError.setVisibility(View.GONE);

            if (!showMessageInput) {
                binding.emptyStateTitle.setText(String.format("此物件目前無%s", labels != null ? labels.getQuestionHint(questionType) : ""));
                binding.emptyStateDescription.setText("請留下聯絡資訊，我們將通知刊登者提供給您");
            } else {
                binding.questionTitle.setText(
                        new StyledText("留言提問  ")
                                .append(new StyledText("可輸入您想補充諮詢的內容（限50字）").setColor("#999999"))
                                .toSpanned());
                // The message is prefilled with the item name, so it starts non-empty and counts
                // toward the 50-character counter.
                binding.messageInput.setText(String.format("「%s」我對這個物件有興趣，請撥空回電說明！", itemName));
                binding.agentIdentText.setText(String.format("將由該位%s為您提供服務", contact.getIdent()));
                ImageLoader.getInstance().displayImage(contact.getImage(), binding.agentImage);
                binding.agentName.setText(contact.getName());
                Boolean licenseVerify = contact.getLicenseVerify();
                binding.licenseBadge.setVisibility(licenseVerify != null && licenseVerify ? View.VISIBLE : View.GONE);
                Boolean highResponse = contact.getHighResponse();
                binding.highResponseBadge.setVisibility(highResponse != null && highResponse ? View.VISIBLE : View.GONE);
                boolean communityEmpty = StringUtils.isEmpty(contact.getCommunity());
                binding.communityText.setVisibility(communityEmpty ? View.GONE : View.VISIBLE);
                if (!communityEmpty) {
                    binding.communityText.setText(
                            new StyledText("熟悉社區：\n").append(new StyledText(contact.getCommunity())).toSpanned());
                }
                String companyName = contact.getCompanyName();
                String companyStr = StringUtils.isNotEmpty(companyName) ? companyName : "";
                String shopType = contact.getFranchiseType();
                String shopTypeStr = StringUtils.isNotEmpty(shopType) ? shopType : "";
                String branch = contact.getBranchName();
                String branchStr = StringUtils.isNotEmpty(branch) ? branch : "";
                // The company, franchise type and branch are joined around a fixed "-". For
                // example, company "A" with the other two empty gives "A-". Only when all three
                // are empty is the result exactly "-", and then the line is hidden.
                String companyLine = String.format("%s%s%s%s", companyStr, "-", shopTypeStr, branchStr);
                if ("-".equals(companyLine)) {
                    binding.companyText.setVisibility(View.GONE);
                } else {
                    binding.companyText.setVisibility(View.VISIBLE);
                    binding.companyText.setText(companyLine);
                }
                String storeName = contact.getFranchiseName();
                if (StringUtils.isEmpty(storeName)) {
                    binding.franchiseName.setVisibility(View.GONE);
                } else {
                    binding.franchiseName.setVisibility(View.VISIBLE);
                    binding.franchiseName.setText(storeName);
                }
            }
            binding.consentText.setText(
                    new StyledText("送出提問代表同意")
                            .append(new StyledText("範例網相關條款").setColor("#2A75E8").setClickAction(new Runnable() {
                                @Override
                                public void run() {
                                    listener.dismissDialog();
                                }
                            }, binding.consentText))
                            .append(new StyledText("，並允許賣家與您聯繫")).toSpanned());
            Runnable updateMessageStatus = new Runnable() {
                @Override
                public void run() {
                    String message = binding.messageInput.getText().toString();
                    binding.messageCounter.setText(String.format("%s/50", message.length()));
                    validateInput(binding.messageInput);
                }
            };
            Runnable validateNameInput = new Runnable() {
                @Override
                public void run() {
                    validateInput(binding.nameInput);
                }
            };
            Runnable validatePhoneInput = new Runnable() {
                @Override
                public void run() {
                    validateInput(binding.telInput);
                }
            };
            // Reports the start of input only once
            Runnable trackInputStarted = new Runnable() {
                // The submitting flag records that the first user edit has already been reported,
                // not that a request is in flight. Nothing here clears it, so each dialog reports
                // at most once from typing.
                @Override
                public void run() {
                    if (submitting) {
                        return;
                    }
                    submitting = true;
                    listener.onLinkClicked(funcName);
                }
            };
            if (showMessageInput) {
                updateMessageStatus.run();
            }
            Map<String, Object> trackingParams = listener.getTrackingParams();
            Member member = listener.getMember();
            boolean isLoggedIn = member != null;
            boolean hasParams = trackingParams != null;
            boolean isMale = true;
            String name = null;
            String phone = null;
            // A logged-in member takes priority over the tracking parameters. For the member, sex
            // 0 means male.
            if (isLoggedIn) {
                isMale = member.getSex() == 0;
                name = member.getFullname();
                phone = member.getTel2();
            } else if (hasParams) {
                if (trackingParams.containsKey("name")) {
                    name = (String) trackingParams.get("name");
                }
                String sex = null;
                if (trackingParams.containsKey("sex")) {
                    sex = (String) trackingParams.get("sex");
                }
                if (trackingParams.containsKey("tel")) {
                    phone = (String) trackingParams.get("tel");
                }
                // Only an explicit "1" selects female; a missing sex defaults to male.
                isMale = !"1".equals(sex);
            }
            if (isMale) {
                binding.maleRadio.setChecked(true);
            } else {
                binding.femaleRadio.setChecked(true);
            }
            // The prefill runs before the text watchers are attached, so filling the fields from
            // code neither counts as user input nor fires tracking. That is why validation is run
            // by hand after each setText.
            if (StringUtils.isNotEmpty(name)) {
                binding.nameInput.setText(name);
                validateNameInput.run();
            } else {
                binding.nameInput.setText("");
            }
            if (StringUtils.isNotEmpty(phone)) {
                binding.telInput.setText(phone);
                validatePhoneInput.run();
            } else {
                binding.telInput.setText("");
            }
            View.OnClickListener closeKeyboard = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                }
            };
            binding.getRoot().setOnClickListener(closeKeyboard);
            // Taps on the backdrop or the content panel outside the inputs close the keyboard.
            binding.getRoot().getChildAt(0).setOnClickListener(closeKeyboard);
            binding.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            binding.nameInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    validateNameInput.run();
                    trackInputStarted.run();
                }
            });
            binding.telInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    validatePhoneInput.run();
                    trackInputStarted.run();
                }
            });
            binding.messageInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateMessageStatus.run();
                }
            });
            binding.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button stays clickable while dimmed, so invalid input is rejected here.
                    if (QuestionDialog.this.nameStatus != InputStatus.ok || QuestionDialog.this.telStatus != InputStatus.ok) {
                        return;
                    }
                    if (showMessageInput && messageStatus != InputStatus.ok) {
                        return;
                    }
                    String name = binding.nameInput.getText().toString();
                    String phoneNumber = binding.telInput.getText().toString();
                    // Without a message input, the item name is sent as the message.
                    String message = showMessageInput
                            ? binding.messageInput.getText().toString()
                            : itemName;
                    // Salutation "0" is male and "1" is female, the same coding as the prefill.
                    String salutation = binding.maleRadio.isChecked() ? "0" : "1";
                    // Only guests pass their contact details through submitContactForm.
                    if (!isLoggedIn) {
                        submitContactForm(name, salutation, phoneNumber);
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("ehid", String.valueOf(item.geteHid()));
                    params.put("name", name);
                    params.put("salutation", salutation);
                    params.put("tel", phoneNumber);
                    params.put("message", message);
                    // The API receives the enum constant's name ("question", "imageAsk" or
                    // "landAsk"), so renaming a QuestionType constant changes the value sent.
                    params.put("func", questionType.name());
                    // The detail view is collapsed before the request is sent, whatever the
                    // outcome.
                    listener.onCollapse();
                    new ApiRequest(new ApiRequest.ApiRequestCallback() {
                        @Override
                        public void onRequestSuccess(ApiResponse response) {
                            listener.onClose();
                            // onSuccess runs as soon as a response arrives, before the result
                            // field is checked.
                            if (questionType == QuestionType.imageAsk && onSuccess != null) {
                                onSuccess.run();
                            }
                            // The submission counts as successful only if the status is true, the
                            // data parses to a JSON object, and its "result" is true. Anything
                            // else is handled as a failure.
                            JsonObject resultObject = null;
                            if (response != null) {
                                Boolean status = response.getStatus();
                                if (status != null && status) {
                                    String data = response.getJsonData();
                                    if (data != null) {
                                        JsonElement jsonElement = JsonParser.parseString(data);
                                        if (jsonElement != null && jsonElement.isJsonObject()) {
                                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                                            if (jsonObject != null && jsonObject.has("result") && jsonObject.get("result").getAsBoolean()) {
                                                resultObject = jsonObject;
                                            }
                                        }
                                    }
                                }
                            }
                            if (resultObject == null) {
                                onRequestFailed(response);
                                return;
                            }
                            // The question dialog is dismissed only on success. On failure it
                            // stays open with its input kept.
                            dismiss();
                            final Dialog confirmDialog = new Dialog(getContext());
                            ConfirmDialogBinding confirmDialogBinding = ConfirmDialogBinding.inflate(LayoutInflater.from(getContext()));
                            LinearLayout contentView = confirmDialogBinding.getRoot();
                            // A plain question keeps the confirm layout's default texts; only
                            // imageAsk and landAsk replace them.
                            if (questionType != QuestionType.question) {
                                String title = questionType == QuestionType.imageAsk ? "索取需求已傳送成功" : "留言提問已傳送成功";
                                String message = questionType == QuestionType.imageAsk ? "索取成功，已通知賣家與您聯絡。" : "留言提問成功，已通知賣家與您聯絡。";
                                confirmDialogBinding.titleText.setText(title);
                                confirmDialogBinding.messageText.setText(message);
                            }
                            confirmDialogBinding.confirmButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    confirmDialog.dismiss();
                                }
                            });
                            // drawable resource id of the dialog background
                            confirmDialog.getWindow().setBackgroundDrawableResource(2131231694);
                            confirmDialog.setContentView(contentView);
                            confirmDialog.show();
                            // A form sent without any typing, such as one with both fields
                            // prefilled, has not been reported yet, so it is reported here.
                            // Together with trackInputStarted this gives one report per dialog.
                            if (!submitting) {
                                listener.onLinkClicked(funcName);
                            }
                            // flowNo is read from the successful result object and logged together
                            // with the phone number.
                            listener.logEvent(funcName, resultObject.get("flowNo").getAsString(), phoneNumber);
                        }

                        @Override
                        public void onRequestFailed(ApiResponse response) {
                            listener.onClose();
                            listener.clearFilter();
                        }

                        @Override
                        public Context getContext() {
                            return ItemDetailView.this.getContext();
                        }
                    }, "item.advance.question", params).execute();
                }
            });
        }

        /**
         * Leaves beforeTextChanged and afterTextChanged empty, so the watchers above only override
         * onTextChanged.
         */
        public abstract class SimpleTextWatcher implements TextWatcher {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }
    }

    public interface ItemDetailListener {
        String getQuestionTitle(QuestionType questionType);

        String getQuestionHint(QuestionType questionType);

        boolean isQuestionEnabled();
    }
}
