/*
 * Builds a rating prompt entirely in code: a scrolling column with a colored banner holding a
 * round icon, then a white panel with a title, a subtitle, a gradient primary button and two
 * bottom buttons side by side. Each button reports to the OptionListener given at construction
 * with a fixed code: 1 from the primary button, 0 from the left bottom button and 2 from the right
 * one. The panel is placed under the banner by bannerId, which setupBanner puts on the banner
 * container. All views are created once, from the constructor.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class RatingPromptView extends RelativeLayout {
	
	public interface OptionListener {
		/** 回传选项: 0=关闭，1=立即評分，2=提供回饋 */ 
		public void onOptionClick(View v, int action);
	}
	
	/**
	 * Static and shared by every instance, so each new prompt takes the next value as its
	 * bannerId; this counter is separate from the one in ProductCardView.
	 */
	public static int nextId = 1;
	
	public OptionListener listener;
	/**
	 * Field initializers run after super(context) and before the constructor body, so
	 * getResources() already works here; the value sets the border stroke width.
	 */
	public int strokeWidth = dpToPx(2);
	/**
	 * Taken when the instance is created, before initViews runs, so setupBanner and the panel's
	 * BELOW rule use the same id.
	 */
	public int bannerId = nextId++;
	
	/**
	 * The listener is stored before the views are built, and the click handlers read the field at
	 * click time, so replacing it later also takes effect.
	 */
	public RatingPromptView(Context context, OptionListener listener) {
		super(context);
		this.listener = listener;
		initViews();
	}
	
	/**
	 * Same rounding as elsewhere: 20dp at density 2.75 gives 55 + 0.5 = 55.5, cast to 55 px.
	 */
	public int dpToPx(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Nests ScrollView, then one RelativeLayout holding banner and panel, so the prompt can scroll
	 * on short screens; a ScrollView takes a single direct child, hence the extra RelativeLayout.
	 */
	public void initViews() {
		Context context = getContext();
		int padding = dpToPx(20);
		
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scrollView.setVerticalScrollBarEnabled(false);
		addView(scrollView);
		
		RelativeLayout contentContainer = new RelativeLayout(context);
		// FrameLayout params because ScrollView extends FrameLayout and lays out its child with
		// those.
		contentContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scrollView.addView(contentContainer);
		
		// banner
		setupBanner(contentContainer);
		
		// content
		LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Places the white panel directly under the banner.
		containerParams.addRule(RelativeLayout.BELOW, bannerId);
		LinearLayout contentView = new LinearLayout(context);
		contentView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setGravity(Gravity.CENTER);
		contentView.setLayoutParams(containerParams);
		contentView.setBackgroundColor(Color.WHITE);
		contentContainer.addView(contentView);
		
		// title
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(padding, 0, 0, 0);
		TextView titleView = new TextView(context);
		titleView.setLayoutParams(titleParams);
		titleView.setTextColor(Color.parseColor("#E06C00"));
		titleView.setTextSize(23);
		titleView.setText("滿意好宅通的找屋體驗嗎？");
		contentView.addView(titleView);
		
		// subtitle
		LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// padding/2 is integer division of the pixel value, so 55 px gives 27; the left margin
		// matches the title's indent and the right padding stops the text short of the edge.
		subtitleParams.setMargins(padding, padding/2, 0, padding);// top, bottom
		TextView subtitleView = new TextView(context);
		subtitleView.setLayoutParams(subtitleParams);
		subtitleView.setPadding(0, 0, padding, 0);
		subtitleView.setTextColor(Color.parseColor("#999999"));
		subtitleView.setTextSize(13);
		subtitleView.setText("請在 Google Play Store 中留下評論，推薦其他人使用「好宅通」！");
		contentView.addView(subtitleView);
		
		LinearLayout.LayoutParams firstButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		firstButtonParams.setMargins(padding, padding/2, padding, padding);// left, top, right, bottom
		TextView firstButton = new TextView(context);
		firstButton.setLayoutParams(firstButtonParams);
		firstButton.setGravity(Gravity.CENTER);
		firstButton.setTextColor(Color.WHITE);
		firstButton.setTextSize(18);
		firstButton.setText("還不錯，立即評分！");
		firstButton.setBackgroundDrawable(createButtonBackground());
		// The minimum height keeps the button at least 60dp tall even with one line of text.
		firstButton.setMinHeight(dpToPx(60));
		firstButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks do nothing when no listener was given; the same guard is in all three
				// handlers.
				if (listener == null) {
					return;
				}
				listener.onOptionClick(v, 1);
			}
		});
		contentView.addView(firstButton);
		
		// bottom buttons
		LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonContainerParams.setMargins(0, padding, 0, 0);
		LinearLayout buttonContainer = new LinearLayout(context);
		buttonContainer.setLayoutParams(buttonContainerParams);
		buttonContainer.setGravity(Gravity.CENTER);
		// A weight sum of 1 with two 0.5 weights and zero widths splits the row into two equal
		// halves.
		buttonContainer.setWeightSum(1);
		buttonContainer.setBackgroundDrawable(createBorderBackground());
		int buttonPadding = dpToPx(8);
		// Width 0 lets the weight alone decide this button's share of the row.
		LinearLayout.LayoutParams secondButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
		TextView secondButton = new TextView(context);
		secondButton.setLayoutParams(secondButtonParams);
		secondButton.setGravity(Gravity.CENTER);
		secondButton.setTextSize(14);
		secondButton.setText("關閉，下回再說");
		secondButton.setTextColor(Color.parseColor("#646464"));
		secondButton.setBackgroundColor(Color.TRANSPARENT); 
		secondButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		secondButton.setMinHeight(dpToPx(58));
		secondButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					return;
				}
				listener.onOptionClick(v, 0);
			}
		});
		buttonContainer.addView(secondButton);
		LinearLayout.LayoutParams thirdButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
		TextView thirdButton = new TextView(context);
		thirdButton.setLayoutParams(thirdButtonParams);
		thirdButton.setGravity(Gravity.CENTER);
		thirdButton.setTextColor(Color.parseColor("#007ACF"));
		thirdButton.setBackgroundColor(Color.TRANSPARENT); 
		thirdButton.setTextSize(14);
		thirdButton.setText("我要提供意見");
		thirdButton.setMinHeight(dpToPx(58));
		thirdButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		thirdButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					return;
				}
				listener.onOptionClick(v, 2);
			}
		});
		buttonContainer.addView(thirdButton);
		
		contentView.addView(buttonContainer);
	}

	/**
	 * White oval behind the banner icon; the RectShape passed to the constructor is replaced by
	 * OvalShape at once.
	 */
	public Drawable createCircleBackground() {
		ShapeDrawable d = new ShapeDrawable(new RectShape());
		d.setShape(new OvalShape());
		d.getPaint().setColor(Color.WHITE);
		return d;
	}
	
	/**
	 * Vertical gradient from the first color at the top to the second at the bottom, with square
	 * corners.
	 */
	public Drawable createButtonBackground() {
		GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[]{Color.parseColor("#FF6100"), Color.parseColor("#FF9F00")});
		d.setShape(GradientDrawable.RECTANGLE);
		return d;
	}
	
	/**
	 * Strokes a rectangle with the strokeWidth set at construction, for the bottom button row.
	 */
	public LayerDrawable createBorderBackground() {
		int sizeWidth = strokeWidth;
		ShapeDrawable s1 = new ShapeDrawable(new RectShape());
		Paint p = s1.getPaint();
		p.setColor(Color.parseColor("#EC6C00"));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(sizeWidth);
		
		// Negative insets push the left, right and bottom edges one stroke width beyond the view's
		// bounds, so only the top edge is drawn inside them, as a line above the button row.
		InsetDrawable drawable = new InsetDrawable(s1, -sizeWidth, 0, -sizeWidth, -sizeWidth);
	    return new LayerDrawable(new Drawable[]{drawable});
	}
	
	/**
	 * Builds a 130dp banner whose bottom 33dp is a white strip. The 100dp round icon is centered
	 * and aligned to the bottom, so its lower 33dp overlaps the strip and its upper 67dp sits on
	 * the colored area.
	 */
	public void setupBanner(ViewGroup parent) {
		Context context = getContext();
		// banner
		LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(130));
		RelativeLayout container = new RelativeLayout(context);
		// Must match the id that initViews uses in the panel's BELOW rule.
		container.setId(bannerId);
		container.setLayoutParams(containerParams);
		container.setBackgroundColor(Color.parseColor("#FFDBA1"));
		parent.addView(container);
		
		// bottom bar
		LayoutParams bottomLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(33));
		bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		View bottomLine = new View(context);
		bottomLine.setLayoutParams(bottomLineParams);
		bottomLine.setBackgroundColor(Color.WHITE);
		container.addView(bottomLine);
		
		// square icon
		int circleSize = dpToPx(100);
		LayoutParams squareIconParams = new LayoutParams(circleSize, circleSize);
		squareIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		squareIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		ImageView squareIcon = new ImageView(context);
		squareIcon.setLayoutParams(squareIconParams);
		squareIcon.setImageResource(2131231647);
		squareIcon.setBackgroundDrawable(createCircleBackground());
		// CENTER draws the image at its own size, centered, without scaling, inside the 100dp
		// circle.
		squareIcon.setScaleType(ImageView.ScaleType.CENTER);
		container.addView(squareIcon);
	}
}
