package com.zennotia.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ResvListActivity;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.InquiryManager;
import com.zennotia.mobile.manager.MemberManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reservation form for a recommended listing, shown in a dialog over layout
 * item_detail_advance_form. It shows the listing and a label, takes name, salutation and mobile
 * number (filled from the member or the last form), sends the reservation
 * (item.advance.contact) and hands the outcome to the host, then opens the recommended listings
 * (ResvListActivity) when the server has some; "找相似物件" asks the host to search listings like
 * this one.
 */
public class AdavanceForm {

    public static final Logger LOG = LoggerFactory.getLogger(AdavanceForm.class);

    public interface AdavanceFormListener {
        String getPageName();

        boolean isSellItem();

        void onSimilarSearch(Map<String, Object> condMap);

        /**
         * Any tap on one of the form's buttons, before it is handled.
         */
        void onViewClick(View v);

        String getAdvanceNo();

        Item getItem();

        int getIndex();

        /**
         * The reservation was answered. btnText is empty when it succeeded; otherwise it names
         * the action that the host's dialog may offer (for example trying again).
         */
        void onSubmitted(String title, String msg, Boolean requiredLogin, String btnText);
    }

    public final View root;
    public final AdavanceFormListener listener;
    public final Context context;

    public TextView labelText;
    public TextView itemTitleText;
    public TextView itemPriceText;
    public EditText nameInput;
    public EditText telInput;
    public RadioButton maleRadio;
    public RadioButton femaleRadio;
    public TextView submitButton;
    public View similarButton;
    public boolean submitting;

    public AdavanceForm(View root, AdavanceFormListener listener, Context context) {
        this.root = root;
        this.listener = listener;
        this.context = context;
        bindViews();
        refresh();
    }

    public final void bindViews() {
        labelText = root.findViewById(R.id.advance_form_label);
        itemTitleText = root.findViewById(R.id.advance_form_item_title);
        itemPriceText = root.findViewById(R.id.advance_form_item_price);
        nameInput = root.findViewById(R.id.advance_form_name);
        telInput = root.findViewById(R.id.advance_form_tel);
        maleRadio = root.findViewById(R.id.advance_form_male);
        femaleRadio = root.findViewById(R.id.advance_form_female);
        submitButton = root.findViewById(R.id.advance_form_submit);
        similarButton = root.findViewById(R.id.advance_form_similar);

        Item item = listener.getItem();
        itemTitleText.setText(item.getHname());
        itemPriceText.setText(item.getPrice());
        submitButton.setText(listener.isSellItem() ? "立即預約看屋" : "立即預約看房");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onViewClick(v);
                submit();
            }
        });
        similarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onViewClick(v);
                listener.onSimilarSearch(buildSimilarCondition(listener.getItem()));
            }
        });
    }

    /**
     * The label above the listing (for example the recommendation type).
     */
    public void setLabel(String label) {
        labelText.setText(label);
        labelText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the contact fields again: from the logged-in member, else from the last form sent.
     */
    public void refresh() {
        String name = "";
        String tel = "";
        String sex = "";
        MemberManager memberManager = new MemberManager(context);
        Member member = memberManager.getMember();
        if (member != null) {
            name = member.getFullname();
            tel = member.getTel2();
            sex = String.valueOf(member.getSex());
        } else {
            Map<String, Object> stored = memberManager.getFormData();
            if (stored != null) {
                name = stored.get("name") == null ? "" : String.valueOf(stored.get("name"));
                tel = stored.get("tel") == null ? "" : String.valueOf(stored.get("tel"));
                sex = stored.get("sex") == null ? "" : String.valueOf(stored.get("sex"));
            }
        }
        nameInput.setText(name);
        telInput.setText(tel);
        // Salutation "0" is male, "1" female; unknown leaves the choice open.
        maleRadio.setChecked("0".equals(sex));
        femaleRadio.setChecked("1".equals(sex));
    }

    /**
     * The form's own check: a name, a salutation and a 10-digit mobile number starting with 09.
     * Returns the first problem, or null.
     */
    public final String validate(String name, String tel) {
        if (TextUtils.isEmpty(name)) {
            return "請輸入姓名";
        }
        if (!maleRadio.isChecked() && !femaleRadio.isChecked()) {
            return "請選擇稱謂";
        }
        if (!tel.matches("^09\\d{8}$")) {
            return "請輸入正確的手機號碼";
        }
        return null;
    }

    public final void submit() {
        if (submitting) {
            return;
        }
        final String name = nameInput.getText().toString().trim();
        final String tel = telInput.getText().toString().trim();
        String problem = validate(name, tel);
        if (problem != null) {
            Toast.makeText(context, problem, Toast.LENGTH_SHORT).show();
            return;
        }
        final Item item = listener.getItem();
        final boolean guest = new MemberManager(context).getMember() == null;
        final String salutation = maleRadio.isChecked() ? "0" : "1";

        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", name);
        params.put("salutation", salutation);
        params.put("email", "");
        params.put("tel", tel);
        params.put("isAdvance", "1");
        params.put("message", "");

        if (guest) {
            // Kept for the next form, as the other contact forms do.
            Map<String, Object> formData = new LinkedHashMap<>();
            formData.put("name", name);
            formData.put("sex", salutation);
            formData.put("email", "");
            formData.put("tel", tel);
            new MemberManager(context).saveFormData(formData);
        }

        LOG.debug(String.format("advance submit - page: %s, index: %d, hid: %s", listener.getPageName(),
                listener.getIndex(), item.getHid()));
        submitting = true;
        submitButton.setEnabled(false);
        new InquiryManager(context).submitContact(item.getHid(), 1, params, item.getFromType(), item.getFromId(),
                listener.getAdvanceNo(), new InquiryManager.ContactCallback() {
                    @Override
                    public void onContactResult(String message, String advanceNo, String itemBrand, Boolean isRecom,
                                                String errorMessage) {
                        submitting = false;
                        submitButton.setEnabled(true);
                        if (errorMessage != null) {
                            LOG.warn(String.format("advance contact failed: %s", errorMessage));
                            listener.onSubmitted("預約未完成", "預約未送出，請稍後再試。", guest, "重新預約");
                            return;
                        }
                        listener.onSubmitted("預約成功", message, guest, null);
                        // Items near this one to book as well, with the same contact details.
                        if (Boolean.TRUE.equals(isRecom)) {
                            context.startActivity(new Intent(context, ResvListActivity.class)
                                    .putExtra("advanceNo", advanceNo)
                                    .putExtra("objind", item.getObjind())
                                    .putExtra("params", new Gson().toJson(params)));
                        }
                    }
                });
    }

    /**
     * Condition of a search for listings like this one: its district, use and type, each as a
     * one-value list, left out when unknown.
     */
    public static Map<String, Object> buildSimilarCondition(Item item) {
        Map<String, Object> cond = new LinkedHashMap<>();
        putValue(cond, "zipcode", item.getZipcode());
        putValue(cond, "usecode", item.getUsecode() == null ? null : String.valueOf(item.getUsecode()));
        putValue(cond, "typecode", item.getTypecode());
        return cond;
    }

    public static void putValue(Map<String, Object> cond, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        List<String> values = new ArrayList<>(Collections.singletonList(value));
        cond.put(key, values);
    }
}
