/*
 * Turns the question_dialog layout into one object of typed view references: inflate creates the
 * views, bind wraps an existing root, and both end in the private constructor, which looks up
 * every view once. A layout missing any of the ids fails at bind time with a NullPointerException
 * naming the field, not later at first use.
 */
package com.zennotia.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennotia.mobile.R;

/**
 * View binding of layout question_dialog: the ask-a-question form (name, salutation, phone and
 * message inputs with their error texts), the agent card and the empty-question notice. The root
 * is a ViewGroup whose first child is the content panel.
 */
public final class QuestionDialogBinding {

    /**
     * Declared as ViewGroup, so the constructor casts the root, and a root that is not a ViewGroup
     * throws ClassCastException.
     */
    public final ViewGroup rootView;
    public final EditText nameInput;
    public final EditText telInput;
    public final EditText messageInput;
    public final TextView nameError;
    public final TextView telError;
    public final TextView messageError;
    /**
     * Declared as View, so the cast behind require cannot fail for these ids, whatever widget the
     * layout puts there.
     */
    public final View nameContainer;
    public final RadioButton maleRadio;
    public final RadioButton femaleRadio;
    public final View submitButton;
    public final View closeButton;
    public final TextView companyText;
    public final TextView franchiseName;
    public final TextView communityText;
    public final TextView consentText;
    public final TextView messageCounter;
    public final ImageView agentImage;
    public final TextView agentName;
    public final TextView agentIdentText;
    public final View licenseBadge;
    public final View highResponseBadge;
    public final View questionSection;
    public final TextView questionTitle;
    public final TextView questionSubtitle;
    public final View emptyStateContainer;
    public final TextView emptyStateTitle;
    public final TextView emptyStateDescription;

    /**
     * Looks up the views in declaration order, so when several ids are missing the error names the
     * first of them, nameInput before telInput and so on.
     */
    private QuestionDialogBinding(View root) {
        this.rootView = (ViewGroup) root;
        // Each typed field relies on the cast of require's erased result: a widget of another
        // class at the id fails here with ClassCastException, while a missing id fails inside
        // require.
        this.nameInput = Bindings.require(root, R.id.name_input, "nameInput");
        this.telInput = Bindings.require(root, R.id.tel_input, "telInput");
        this.messageInput = Bindings.require(root, R.id.message_input, "messageInput");
        this.nameError = Bindings.require(root, R.id.name_error, "nameError");
        this.telError = Bindings.require(root, R.id.tel_error, "telError");
        this.messageError = Bindings.require(root, R.id.message_error, "messageError");
        this.nameContainer = Bindings.require(root, R.id.name_container, "nameContainer");
        this.maleRadio = Bindings.require(root, R.id.male_radio, "maleRadio");
        this.femaleRadio = Bindings.require(root, R.id.female_radio, "femaleRadio");
        this.submitButton = Bindings.require(root, R.id.submit_button, "submitButton");
        this.closeButton = Bindings.require(root, R.id.close_button, "closeButton");
        this.companyText = Bindings.require(root, R.id.company_text, "companyText");
        this.franchiseName = Bindings.require(root, R.id.franchise_name, "franchiseName");
        this.communityText = Bindings.require(root, R.id.community_text, "communityText");
        this.consentText = Bindings.require(root, R.id.consent_text, "consentText");
        this.messageCounter = Bindings.require(root, R.id.message_counter, "messageCounter");
        this.agentImage = Bindings.require(root, R.id.agent_image, "agentImage");
        this.agentName = Bindings.require(root, R.id.agent_name, "agentName");
        this.agentIdentText = Bindings.require(root, R.id.agent_ident_text, "agentIdentText");
        this.licenseBadge = Bindings.require(root, R.id.license_badge, "licenseBadge");
        this.highResponseBadge = Bindings.require(root, R.id.high_response_badge, "highResponseBadge");
        this.questionSection = Bindings.require(root, R.id.question_section, "questionSection");
        this.questionTitle = Bindings.require(root, R.id.question_title, "questionTitle");
        this.questionSubtitle = Bindings.require(root, R.id.question_subtitle, "questionSubtitle");
        this.emptyStateContainer = Bindings.require(root, R.id.empty_state_container, "emptyStateContainer");
        this.emptyStateTitle = Bindings.require(root, R.id.empty_state_title, "emptyStateTitle");
        this.emptyStateDescription = Bindings.require(root, R.id.empty_state_description, "emptyStateDescription");
    }

    public ViewGroup getRoot() {
        return rootView;
    }

    public static QuestionDialogBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout attributes from the XML are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    public static QuestionDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent without attaching lets the inflater build layout params from it before
        // addView; with attachToParent true, parent must not be null.
        View root = inflater.inflate(R.layout.question_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static QuestionDialogBinding bind(View rootView) {
        // Creates no views: rootView must already hold every question_dialog id, e.g. a view
        // inflated elsewhere from that layout.
        return new QuestionDialogBinding(rootView);
    }
}
