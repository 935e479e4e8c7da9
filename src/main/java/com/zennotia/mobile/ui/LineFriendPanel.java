/*
 * Shows a scrollable card inviting the user to add a LINE friend in one of two ways. One is a
 * button that calls AddFriendListener.onAddFriend; the other is searching for the given LINE id,
 * shown in highlighted text. The constructor stores the id and listener, then initLayout puts one
 * RelativeLayout holder inside this ScrollView and setupPanel builds the whole card into it.
 * lineId is read only while the card's text is built.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.browser.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.LineAddActivity;

public class LineFriendPanel extends ScrollView {

	public static final Logger logger = LoggerFactory.getLogger(LineFriendPanel.class);
	
	/**
	 * May be null; the add button then does nothing.
	 */
	public final AddFriendListener listener;
	
	public final String lineId;
	
	/**
	 * lineId must be assigned before initLayout, because setupPanel formats it into the
	 * description text.
	 */
	public LineFriendPanel(LineAddActivity context, String lineId, AddFriendListener listener) {
		super(context);
		
		this.lineId = lineId;
		this.listener = listener;
		
		initLayout();
	}
	
	public int dpToPx(float dp) {
		return ViewUtils.dpToPx(getContext(), dp);
	}
	
	public void initLayout() {
		// 用來包起來置中用的
		RelativeLayout holder = new RelativeLayout(getContext());
		// A ScrollView holds one direct child, so all content goes into this holder. It is full
		// width and as tall as its content, which is what lets the scroll view scroll it.
		holder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		
		addView(holder);
		
		setupPanel(holder);
	}
	
	/**
	 * 提供 {@link LineFriendPanel} 的加入朋友監聽器。
	 */
	public interface AddFriendListener {
		
		/**
		 * 當使用者點選「加入好友」按鈕時呼叫。
		 */
		public void onAddFriend();
		
	}
	
	public void setupPanel(final ViewGroup parent) {
		final int panelSideSpace = dpToPx(16);
		final int panelTopSpace = dpToPx(30);
		
		final RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		
		// The card fills the width minus 16dp on each side, with 30dp of space above and below.
		panelParams.setMargins(panelSideSpace, 
				panelTopSpace, 
				panelSideSpace, 
				panelTopSpace);
	
		final LinearLayout panel = new LinearLayout(getContext());
		panel.setLayoutParams(panelParams);
		panel.setBackgroundColor(Color.WHITE);
		panel.setOrientation(LinearLayout.VERTICAL);
		// Centers each child horizontally, which puts the narrower text lines in the middle of the
		// card.
		panel.setGravity(Gravity.CENTER_HORIZONTAL);

		parent.addView(panel);

		// ==== 圖示區 START ====
		final int iconSpace = dpToPx(20);
		final int iconsSpace = dpToPx(8);
				
		// Icon row is a fixed 70dp tall with 20dp side padding; both icons are centered, the
		// second 8dp right of the first.
		final FrameLayout.LayoutParams iconsParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				dpToPx(70));
		
		final LinearLayout iconsLy = new LinearLayout(getContext());
		iconsLy.setLayoutParams(iconsParams);
		iconsLy.setPadding(iconSpace, 0, iconSpace, 0);
		iconsLy.setGravity(Gravity.CENTER);
		
		panel.addView(iconsLy);
		
		// 圖示1&2
		final ImageView icon1 = new ImageView(getContext());
		icon1.setImageResource(R.drawable.icon_plus_big);
		iconsLy.addView(icon1);
		
		final FrameLayout.LayoutParams icon2Params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		
		icon2Params.leftMargin = iconsSpace;
		
		final ImageView icon2 = new ImageView(getContext());
		icon2.setLayoutParams(icon2Params);
		icon2.setImageResource(R.drawable.icon_people_big);
		iconsLy.addView(icon2);
		// ==== 圖示區 END ====
		
		// 分隔線
		final FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1));
		
		// 1dp full-width light grey rule separating the icon row from the button.
		final View divider = new View(getContext());
		divider.setBackgroundColor(Color.parseColor("#d8d8d8"));
		divider.setLayoutParams(dividerParams);
		panel.addView(divider);
		
		final FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		// The button spans the card width minus 16dp on each side and sits 30dp below the divider.
		buttonParams.leftMargin = buttonParams.rightMargin = dpToPx(16);
		buttonParams.topMargin = dpToPx(30);
		
		final Button addButton = new Button(getContext());
		addButton.setLayoutParams(buttonParams);
		addButton.setTextColor(Color.WHITE);
		addButton.setText("加入樂屋");
		addButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a null listener the click is ignored.
				if (listener == null) {
					return;
				}
				
				listener.onAddFriend();
			}
		});

		final GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
		final int startColor = Color.parseColor("#16a86e");
		final int endColor = Color.parseColor("#60b377");
		
		@SuppressWarnings("deprecation")
		final GradientDrawable bg = new GradientDrawable(orientation, new int[] {startColor, endColor});
		ViewUtils.setBackgroundDrawable(addButton, bg);
		
		panel.addView(addButton);
		
		final FrameLayout.LayoutParams desc1Params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		desc1Params.topMargin = dpToPx(16);
		
		final TextView textView1 = new TextView(getContext());
		textView1.setLayoutParams(desc1Params);
		textView1.setTextColor(Color.parseColor("#333333"));
		textView1.setText("點擊快速加入LINE好友");
		textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		panel.addView(textView1);
		
		final FrameLayout.LayoutParams desc2Params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		desc2Params.topMargin = dpToPx(12);
		
		final TextView textView2 = new TextView(getContext());
		textView2.setLayoutParams(desc2Params);
		textView2.setTextColor(Color.parseColor("#999999"));
		textView2.setText("或");
		textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		panel.addView(textView2);
		
		final FrameLayout.LayoutParams desc3Params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		desc3Params.topMargin = dpToPx(12);
		desc3Params.bottomMargin = dpToPx(30);
		
		final String fmt = "LINE ID：%s";
		// hlstr is the part to highlight; it is built first so that desc3 can embed it and indexOf
		// can locate it again.
		final String hlstr = String.format(fmt, lineId);
		logger.trace("hlstr length: " + hlstr.length());
		final String desc3 = String.format("輸入樂屋官方 %s  進行搜尋", hlstr);
		
		SpannableString ss = new SpannableString(desc3);
		// indexOf always finds hlstr, since desc3 was formatted from it. Example with lineId abc:
		// hlstr is "LINE ID：abc" (11 chars) and starts at index 7, after six leading characters
		// and a space, so the span covers 7 to 18. A null lineId is formatted as the text null.
		final int hlIndex = desc3.indexOf(hlstr);
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#17b004")), 
				hlIndex, 
				hlIndex + hlstr.length(), 
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		final TextView textView3 = new TextView(getContext());
		textView3.setLayoutParams(desc3Params);
		textView3.setTextColor(Color.parseColor("#333333"));
		// The base text colour is dark grey; the span recolours only the highlighted range.
		textView3.setText(ss);
		textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		panel.addView(textView3);
	}
	
}
