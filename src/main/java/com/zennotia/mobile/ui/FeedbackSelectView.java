/*
 * Lets the user toggle any of three preset feedback options and type free text, and tells the
 * listener whether there is anything to submit. initViews inflates layout_choice_problem into this
 * view, gives all three options one shared toggle listener and watches the text field. Each toggle
 * updates selectedFeedbacks, restyles the option and, through applyStyle, recomputes the submit
 * state; each text edit recomputes it too. Submit is enabled exactly when getAllFeedbacks is
 * non-empty.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennotia.mobile.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class FeedbackSelectView extends LinearLayout {

	/**
	 * Static, so one lock is shared by every instance of this view.
	 */
	public static final Object LOCK = new Object();

	public final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Must not be null, because updateSubmitState calls it without a check on the first toggle or
	 * text edit.
	 */
	public final SubmitListener listener;

	public EditText userInput;
	public List<String> selectedFeedbacks = new ArrayList<String>();

	public FeedbackSelectView(Context context, SubmitListener listener) {
		super(context);

		this.listener = listener;
		
		initViews();
	}

	private void applyUnselectedStyle(TextView selectedLabel) {
		setUnselectedStyle(selectedLabel);
	}
	
	private void applySelectedStyle(TextView selectedLabel) {
		setSelectedStyle(selectedLabel);
	}

	private void refreshSubmitState() {
		updateSubmitState();
	}
	
	private List<String> getSelectedList() {
		return selectedFeedbacks;
	}
	
	/**
	 * Returns the selected option texts in click order, followed by the typed text when it is not
	 * empty; whitespace-only input still counts. For example, options X then Y selected with input
	 * hi gives [X, Y, hi].
	 */
	public List<String> getAllFeedbacks() {
		final List<String> feedbacks = new ArrayList<String>();
		
		feedbacks.addAll(selectedFeedbacks);
		
		String userInputText = getUserFeedback();
		
		if (!"".equals(userInputText)) {
			feedbacks.add(userInputText);
		}
		
		return feedbacks;
	}
	
	public List<String> getOptionFeedbacks() {
		return selectedFeedbacks;
	}
	
	public String getUserFeedback() {
		return String.valueOf(userInput.getText());
	}
	
	public final void setSelectedStyle(TextView label) {
		applyStyle(label, true);
	}

	public final void setUnselectedStyle(TextView label) {
		applyStyle(label, false);
	}

	public final void applyStyle(TextView label, boolean selected) {
		label.setTextColor(Color.parseColor(selected ? "#E37C21" : "#606166"));
		label.setBackground(getResources().getDrawable(selected ? R.drawable.tag2 : R.drawable.tag1));
		
		// Runs after every restyle, so each toggle also refreshes the submit state.
		updateSubmitState();
	}

	public final void updateSubmitState() {
		if (getAllFeedbacks().isEmpty()) {
			listener.enableSubmit(false);
		} else {
			listener.enableSubmit(true);
		}
	}

	public final void initViews() {
		inflate(getContext(), R.layout.layout_choice_problem, this);

		// 選項來源
		TextView option1 = findViewById(R.id.option1);
		View option2 = findViewById(R.id.option2);
		View option3 = findViewById(R.id.option3);

		// 為每一個選項設置按下功能
		final OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Option views are cast to TextView and their text to String, so each option must
				// be a TextView holding plain String text.
				TextView selectedLabel = (TextView) v;
				String selectedText = (String) selectedLabel.getText();

				synchronized (LOCK) {
					// Membership is checked by text, so each option text appears at most once.
					// Clicking X twice leaves the list as before and, with empty input, turns
					// submit off again.
					if (getSelectedList().contains(selectedText)) {
						// 此選項已在選項清單中，取消選取
						getSelectedList().remove(selectedText);

						// 將選項改變成未選取的樣式
						applyUnselectedStyle(selectedLabel);
					} else {
						// 此選項尚未在選項清單中，加入選項清單
						getSelectedList().add(selectedText);

						applySelectedStyle(selectedLabel);
					}
				}
			}
		};

		option1.setOnClickListener(listener);
		option2.setOnClickListener(listener);
		option3.setOnClickListener(listener);

		// getAllFeedbacks reads this field, so it must be assigned here before any click or text
		// edit can trigger updateSubmitState.
		userInput = (EditText) findViewById(R.id.text_input);

		userInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshSubmitState();
			}

		});
	}
	
	/**
	 * 處理選擇確認後的相關事件
	 */
	public interface SubmitListener {
		
		public void enableSubmit(boolean enabled);
		
	}
	
}
