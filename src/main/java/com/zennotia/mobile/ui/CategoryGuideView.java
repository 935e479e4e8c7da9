/*
 * Builds a white vertical panel with three parts: a header holding a confirm button, a fixed line
 * of guidance text, and a footer holding a cancel button. Clicks on those two buttons are
 * forwarded to a CategoryListener. The constructor assigns a fresh view id, stores the listener,
 * then calls initViews. initViews adds header, body and footer to this layout in that order, so
 * the call order is the on-screen order.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.browser.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zennotia.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryGuideView extends LinearLayout {

	public final Logger logger = LoggerFactory.getLogger(CategoryGuideView.class);
	
	/**
	 * Raw list passed to both listener callbacks as the field itself rather than a copy, so a
	 * listener holding it sees any later change.
	 */
	public List labels = new ArrayList();
	
	public int labelCount = 0;
	
	public CategoryListener listener;
	
	public LinearLayout labelsLayout;
	
	public CategoryGuideView(Context context, CategoryListener listener) {
		super(context);
		
		// The id comes from ViewUtils.newViewId and is set before any child view is added.
		final int id = generateId();
		
		setId(id);
		
		this.listener = listener;
		
		initViews();
	}
	
	public int dpToPx(float dp) {
		return ViewUtils.dpToPx(getContext(), dp);
	}
	
	/**
	 * 通知使用者已經點選「確認」按鈕。
	 */
	public void notifyConfirmed() {
		// With no listener a confirm click is silently dropped.
		if (listener == null) {
			return;
		}
		
		listener.onConfirm(labels);
	}
	
	/**
	 * 通知使用者已經點選「取消」按鈕。
	 */
	public void notifyCancelled() {
		if (listener == null) {
			return;
		}
		
		listener.onCancel(labels);
	}
	
	public int generateId() {
		return ViewUtils.newViewId();
	}
	
	public void initViews() {
		setBackgroundColor(Color.WHITE);
		
		setOrientation(VERTICAL);

		setupHeader(this);
		setupBody(this);
		setupFooter(this);
	}
	
	public void setupHeader(final ViewGroup parent) {
		final int marginParam = dpToPx(8);
		final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 
				dpToPx(60));
		
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflating with a null root discards the XML root's layout parameters, which is why
		// full-width 60dp params are applied right after. The inflated root must be a ViewGroup or
		// this cast throws.
		final View view = (ViewGroup) inflater.inflate(R.layout.item_category_select_header, null);
		view.setLayoutParams(layoutParams);
		
		// confirm_button must exist in item_category_select_header, otherwise findViewById returns
		// null and setOnClickListener throws.
		View confirmButton = view.findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyConfirmed();
			}
			
		});
		
		parent.addView(view);
	}
	
	public void setupFooter(final ViewGroup parent) {
		final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 
				dpToPx(64));
		
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		// Same pattern as the header, but 64dp tall, with cancel_button wired to notifyCancelled.
		final View view = (ViewGroup) inflater.inflate(R.layout.item_category_select_footer, null);
		view.setLayoutParams(layoutParams);

		View cancelButton = view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyCancelled();
			}
			
		});
		
		parent.addView(view);
	}
	
	/**
	 * Creates a full-width vertical container that wraps its children, is at least 77dp tall when
	 * empty, and sits 8dp below the previous view. The container is kept in labelsLayout so labels
	 * can be added to it later.
	 */
	public void setupLabelsLay(final ViewGroup parent) {
		final int topMargin = dpToPx(8);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.topMargin = topMargin;
		
		LinearLayout newLay = new LinearLayout(getContext());
		newLay.setMinimumHeight(dpToPx(77));
		newLay.setOrientation(LinearLayout.VERTICAL);
		newLay.setLayoutParams(params);
		
		// 打開layout自動變化
		ViewUtils.enableLayoutTransitions(newLay);
		
		labelsLayout = newLay;
		
		parent.addView(newLay);
	}
	
	public void setupBody(final ViewGroup parent) {
		final int marginParam = dpToPx(16);
		final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 
				dpToPx(42));
		
		// 16dp on both sides; the text view stays 42dp tall whatever the text length.
		layoutParams.leftMargin = layoutParams.rightMargin = marginParam;

		final TextView textView = new TextView(getContext());
		textView.setText("現在可以將你的物件分類囉～到追蹤清單新增分類吧！");
		textView.setTextColor(Color.parseColor("#333333"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		textView.setLayoutParams(layoutParams);
		
		parent.addView(textView);
	}
	
	/**
	 * Callbacks for the two buttons; each receives the view's labels list as is.
	 */
	public interface CategoryListener {
		
		/**
		 * 當使用者點選「確認按鈕時」
		 * 
		 * @param cats 選到的分類
		 */
		public void onConfirm(List cats);

		/**
		 * 當使用者點選「取消按鈕時」
		 * 
		 * @param cats 選到的分類
		 */
		public void onCancel(List cats);
		
	}

}
