/*
 * Shows a report form for one item and hands the chosen reason and typed text to a caller-supplied
 * listener. The caller sets itemName and the OnSubmitListener before the dialog is first shown,
 * because onCreate reads itemName once and sure calls the listener directly. onCreate inflates the
 * layout, binds its views with ButterKnife, and checks the first reason. The right button maps the
 * checked radio button to a numeric type and then dismisses the dialog. The left button only
 * dismisses it.
 */
package com.zennotia.mobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ZennotiaApplication;

public class ReportDialog extends Dialog{
    /**
     * Read only in onCreate, so a value set after the first show does not change the title view.
     */
    public String itemName;
    public OnSubmitListener listener;

    @BindView(R.id.radioGroup)
    RadioGroup radioGroup;

    @BindView(R.id.textItemName)
    TextView textItemName;

    @BindView(R.id.editText)
    EditText editText;

    @BindView(R.id.editOther)
    EditText editOther;

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setListener(OnSubmitListener listener) {
        this.listener = listener;
    }

    public ReportDialog(Context context) {
        super(context);
    }

    @Override
    @OnClick(R.id.buttonLeft)
    public void cancel() {
        this.dismiss();
    }

    @OnClick(R.id.buttonRight)
    public void sure(){
        // The group starts with radioFake checked in onCreate, so normally a selection exists
        // here.
        int id = this.radioGroup.getCheckedRadioButtonId();

        if(id != -1){
            // The radio ids map to type codes: radioFake 1, radioSpam 2, radioIllegal 3,
            // radioOther 4. A checked id outside these four matches no case, so nothing is sent
            // and the dialog stays open.
            switch (id){
                case R.id.radioFake:
                    listener.onSubmit(
                        this.editText.getEditableText().toString(),
                        1,
                        this.editOther.getEditableText().toString()
                    );
                    this.dismiss();
                    break;
                case R.id.radioSpam:
                    listener.onSubmit(
                        this.editText.getEditableText().toString(),
                        2,
                        this.editOther.getEditableText().toString()
                    );
                    this.dismiss();
                    break;
                case R.id.radioIllegal:
                    listener.onSubmit(
                        this.editText.getEditableText().toString(),
                        3,
                        this.editOther.getEditableText().toString()
                    );
                    this.dismiss();
                    break;
                case R.id.radioOther:
                    listener.onSubmit(
                        this.editText.getEditableText().toString(),
                        4,
                        this.editOther.getEditableText().toString()
                    );
                    this.dismiss();
                    break;
            }
        }else{
            // Reached only when no button in the group is checked; the toast is shown and the
            // dialog stays open.
            Toast.makeText(ZennotiaApplication.getInstance(),"請選擇成交方式",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getContext() instanceof Activity){
            ((Activity)getContext()).requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_report, null, false);
        // Binding must run before the next lines, which use textItemName, radioGroup and editText,
        // because those fields are filled only by this call.
        ButterKnife.bind(this, view);

        this.textItemName.setText(this.itemName);
        this.radioGroup.check(R.id.radioFake);

        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For editor action id 6 the field only drops focus; returning false leaves the
                // default handling of the action in place.
                if (actionId == 6) {
                    editText.clearFocus();
                }
                return false;
            }
        });

        setContentView(view);
    }

    public interface OnSubmitListener{
        /**
         * title is the editText content, type is 1 to 4 as chosen in sure, and other is the
         * editOther content.
         */
        void onSubmit(String title,Integer type,String other);
    }
}
