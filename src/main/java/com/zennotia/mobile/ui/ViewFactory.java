/*
 * Static helpers that build styled Android views in code: text views, dividers, buttons, edit
 * texts, check and radio boxes, section headers, labeled rows, and shortcuts for layout params.
 * Most sizes are given in dp and converted through dpToPx. Shared style values such as textSize
 * and the colour fields are public mutable statics that are read when a view is created, so
 * changing them affects only views created afterwards. getImageLoader also sets up the
 * process-wide Universal Image Loader singleton on first use.
 */
package com.zennotia.mobile.ui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zennotia.mobile.R;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class ViewFactory
{
	public final static Logger log = LoggerFactory.getLogger(ViewFactory.class);

	// default text size and colors
	public static int textSize = 16;
	/**
	 * Colours are parsed once when the class loads. Reassigning these fields does not restyle
	 * views that already exist.
	 */
	public static int textColor = Color.parseColor("#333333");
	public static int hintColor = Color.parseColor("#999999");
	public static int highlightColor = Color.parseColor("#ff8a00");
	public static int accentLineColor = Color.parseColor("#ff8a00");
	public static int dividerColor = Color.parseColor("#a7a7a7");
	/**
	 * Setting this to false turns setBackgroundByIndex into a no-op.
	 */
	public static boolean debugColors = false;

	// factory methods

	public static View createAccentDivider(Context context)
	{
		TextView divider = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 2));
		divider.setLayoutParams(lp);
		divider.setBackgroundColor(accentLineColor);
		return divider;
	}

	public static View createGrayDivider(Context context)
	{
		TextView divider = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 2));
		divider.setLayoutParams(lp);
		divider.setBackgroundColor(dividerColor);
		return divider;
	}

	public static TextView createTextView(Context context)
	{
		// A null text leaves the new view's text untouched.
		return createTextViewWithText(context, null);
	}

	public static TextView createTextViewWithText(Context context, String text)
	{
		TextView tv = new TextView(context);
		tv.setTextSize(textSize);
		tv.setTextColor(textColor);
		if (text != null) {
			tv.setText(text);
		}
		return tv;
	}

	/**
	 * Create enlarged font version TextView
	 */
	public static TextView createLargeTextView(Context context)
	{
		// Uses a fixed 19sp size rather than the textSize field.
		TextView tv = new TextView(context);
		tv.setTextSize(19);
		tv.setTextColor(textColor);
		return tv;
	}

	/**
	 * Initialises the singleton only when isInited is false. The first caller's context builds the
	 * configuration, and later calls return the same instance whatever context they pass.
	 */
	public static ImageLoader getImageLoader(Context context)
	{
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = createImageLoaderConfig(context);
			imageLoader.init(config);
		}
		return imageLoader;
	}

	public static ImageLoaderConfiguration createImageLoaderConfig(Context context)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// use RGB_565 configuration for images
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		// Disk-cached images are resized to at most 600x480 with no extra processor. Two
		// low-priority threads load images in FIFO order, and the disk cache is capped at 10 *
		// 1024 * 1024 = 10485760 bytes. BaseImageDecoder(true) turns on decoder logging.
		// denyCacheImageMultipleSizesInMemory keeps only one decoded size per URI in the memory
		// cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.diskCacheExtraOptions(600, 480, null)
			.defaultDisplayImageOptions(defaultOptions)
			.threadPoolSize(2)
			.threadPriority(4)
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.diskCacheSize(10 * 1024 * 1024)
			.imageDecoder(new BaseImageDecoder(true))
			.denyCacheImageMultipleSizesInMemory()
			.writeDebugLogs()
			.build();
		return config;
	}

	public static LinearLayout.LayoutParams weightedMatchParams()
	{
		// A width of 0 is meant to be paired with a weight the caller sets. Without a weight, the
		// view gets no width.
		return new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
	}

	public static LinearLayout.LayoutParams weightedWrapParams()
	{
		return new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
	}

	public static LinearLayout.LayoutParams createLayoutParams(int x, int y)
	{
		// x and y are pixel sizes or the MATCH_PARENT and WRAP_CONTENT constants.
		return new LinearLayout.LayoutParams(x, y);
	}

	public static LinearLayout.LayoutParams matchParams()
	{
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public static LinearLayout.LayoutParams matchWrapParams()
	{
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public static LinearLayout.LayoutParams wrapMatchParams()
	{
		return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	public static LinearLayout.LayoutParams wrapParams()
	{
		return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public static RelativeLayout.LayoutParams createRelativeMatchParams()
	{
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}

	public static RelativeLayout.LayoutParams createRelativeMatchWrapParams()
	{
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	public static RelativeLayout.LayoutParams createRelativeWrapParams()
	{
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	public static void applyBackground(View view, Drawable bg)
	{
		view.setBackground(bg);
	}

	public static void setDropDownWidth(Spinner spinner, int width)
	{
		spinner.setDropDownWidth(width);
	}

	public static void enableLayoutTransition(ViewGroup vg)
	{
		LayoutTransition layoutTransition = new LayoutTransition();
		vg.setLayoutTransition(layoutTransition);
	}

	public static void setGrayTextColor(TextView v)
	{
		v.setTextColor(Color.parseColor("#808080"));
	}

	public static void applySpinnerBorder(Context context, Spinner s)
	{
		// The border is the bottom layer and the spinner's existing background is drawn over it.
		// Each call wraps whatever background is current at that moment.
		int borderColor = Color.parseColor("#E4E7ED");
		int backgroundColor = Color.WHITE;

		GradientDrawable borderDrawable = new GradientDrawable();
		borderDrawable.setShape(GradientDrawable.RECTANGLE);
		borderDrawable.setColor(backgroundColor);
		borderDrawable.setStroke(dpToPx(context, 1.0f), borderColor);
		// setCornerRadius takes pixels, so this radius is not scaled by screen density.
		borderDrawable.setCornerRadius(5.0f);

		Drawable spinnerDrawable = s.getBackground();
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { borderDrawable, spinnerDrawable });

		s.setBackground(layerDrawable);
	}

	/**
	 * Adds a section header: a title, optional label/value texts, and an accent divider line below.
	 *
	 * @param parentLayout
	 * @param title
	 * @param leftAccessory label and value, used only when it has two elements
	 * @param rightAccessory label and value, used only when it has two elements
	 * @param padding if null, value will be 16dip
	 */
	public static void addSectionFull(LinearLayout parentLayout, String title, String[] leftAccessory, String[] rightAccessory, Integer padding)
	{
		int accentColor;
		int grayColor;
		int spanOneColor;
		int spanTwoColor;
		int leftVal;
		int smallWidth;

		Context context = parentLayout.getContext();
		// A padding passed in by the caller is used as pixels. Only the null default is converted
		// from dp.
		if (padding == null) {
			padding = dpToPx(parentLayout.getContext(), 16);
		}
		LinearLayout verticalLayout = new LinearLayout(context);
		LinearLayout horizontalLayout;
		LinearLayout.LayoutParams hlp;
		LinearLayout.LayoutParams subLp;
		TextView tv;

		grayColor = Color.parseColor("#333333");
		accentColor = Color.parseColor("#ff8a00");

		verticalLayout.setLayoutParams(matchWrapParams());
		verticalLayout.setOrientation(LinearLayout.VERTICAL);
		verticalLayout.setPadding(padding, padding, padding, padding);
		// The header block is padded on all sides, and the title and accessories sit in one
		// horizontal row inside it.
		parentLayout.addView(verticalLayout);

		horizontalLayout = new LinearLayout(context);
		horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
		horizontalLayout.setLayoutParams(matchWrapParams());
		verticalLayout.addView(horizontalLayout);

		tv = new TextView(context);
		hlp = wrapParams();
		tv.setLayoutParams(hlp);
		tv.setGravity(Gravity.LEFT);
		tv.setText(title);
		tv.setTextSize(20);
		tv.setTextColor(accentColor);
		horizontalLayout.addView(tv);

		hlp = wrapParams();
		smallWidth = dpToPx(context, 8);
		dpToPx(context, 16);
		leftVal = dpToPx(context, 2);
		// A bar 2dp wide with 8dp margins on each side, used as the vertical separator before the
		// left label.
		subLp = new LinearLayout.LayoutParams(leftVal, LayoutParams.WRAP_CONTENT);
		subLp.setMargins(smallWidth, 0, smallWidth, 0);

		if (leftAccessory != null && leftAccessory.length == 2) {
			StringUtils.isNumeric(leftAccessory[1]);
		}

		// vertical divider, then the left label and value
		if (leftAccessory != null && leftAccessory.length == 2) {
			String word1 = leftAccessory[0];
			String word2 = leftAccessory[1];
			String text = String.format("%s%s", word1, word2);
			SpannableString ss = new SpannableString(text);

			tv = new TextView(context);
			tv.setLayoutParams(subLp);
			// This TextView has no text. Its gray background draws the separator bar.
			tv.setBackgroundColor(grayColor);
			horizontalLayout.addView(tv);

			spanOneColor = grayColor;
			spanTwoColor = accentColor;
			hlp = wrapParams();
			ss.setSpan(new ForegroundColorSpan(spanOneColor), 0, word1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(spanTwoColor), word1.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			tv = new TextView(context);
			tv.setLayoutParams(hlp);
			tv.setText(ss);
			tv.setTextSize(17);
			horizontalLayout.addView(tv);
		}

		if (rightAccessory != null && rightAccessory.length == 2) {
			// new horizontal layout for right
			LinearLayout rightLayout = new LinearLayout(context);
			// The right layout fills the rest of the row and uses right gravity, which pushes its
			// text against the right edge.
			rightLayout.setGravity(Gravity.RIGHT);
			rightLayout.setLayoutParams(matchWrapParams());
			horizontalLayout.addView(rightLayout);

			{
				String word1 = rightAccessory[0];
				String word2 = rightAccessory[1];
				String text = String.format("%s%s", word1, word2);
				SpannableString ss = new SpannableString(text);

				spanOneColor = grayColor;
				spanTwoColor = accentColor;
				// Spans are coloured the same way as on the left side: the first word gray, the
				// second word in the accent colour.
				ss.setSpan(new ForegroundColorSpan(spanOneColor), 0, word1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(spanTwoColor), word1.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				tv = new TextView(context);
				tv.setLayoutParams(hlp);
				tv.setText(ss);
				tv.setTextSize(17);
				rightLayout.addView(tv);
			}
		}

		View lineView = createAccentDivider(context);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lineView.getLayoutParams();
		// The divider is added to the parent rather than the padded block, so it spans the full
		// width directly below the section.
		parentLayout.addView(lineView);
	}

	public static void addSection(LinearLayout parentLayout, String title)
	{
		addSectionFull(parentLayout, title, null, null, null);
	}

	public static void addSectionWithValues(LinearLayout parentLayout, String title, String[] leftValue, String[] rightValue)
	{
		addSectionFull(parentLayout, title, leftValue, rightValue, null);
	}

	public static void setBackgroundByIndex(View v, int index)
	{
		if (!debugColors) {
			return;
		}
		int color = Color.GRAY;
		// Indexes 0 to 4 map to distinct colours. Any other index keeps the gray default.
		switch (index) {
			case 0:
				color = Color.GRAY;
				break;
			case 1:
				color = Color.YELLOW;
				break;
			case 2:
				color = Color.RED;
				break;
			case 3:
				color = Color.GREEN;
				break;
			case 4:
				color = Color.BLUE;
				break;
		}
		v.setBackgroundColor(color);
	}

	public static int dpToPx(Context context, float dp)
	{
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest pixel. At density
		// 1.5, 1dp gives 2px and 2dp gives 3.5, which truncates to 3px.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Creates an input filter that removes surrogate and other-symbol characters
	 *
	 * @return InputFilter configured to remove those characters
	 */
	public static InputFilter createSymbolFilter()
	{
		InputFilter filter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				// InputFilter treats a null return as "keep the source as typed". A returned
				// String replaces the typed range and carries no spans.
				StringBuilder filtered = new StringBuilder(end - start);
				boolean hasRemoved = false;

				for (int i = start; i < end; i++) {
					char c = source.charAt(i);

					// Drop surrogate halves and other symbols
					int type = Character.getType(c);

					if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL)
					{
						hasRemoved = true;
						continue; // Skip this character
					}

					filtered.append(c);
				}

				// Return filtered string if characters were removed, null if nothing changed
				return hasRemoved ? filtered.toString() : null;
			}
		};

		return filter;
	}

	/**
	 * Creates a 1dp divider View
	 */
	public static View createDvider(Context context)
	{
		View divider = new View(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			dpToPx(context, 1)
		);
		divider.setLayoutParams(params);
		divider.setBackgroundColor(Color.parseColor("#E3E5E8"));
		return divider;
	}

	/**
	 * Creates a 1dp divider View with margins
	 */
	public static View createDvider2(Context context)
	{
		View divider = new View(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			dpToPx(context, 1)
		);
		// Zero margins match the default, so this divider comes out the same as createDvider's.
		params.setMargins(0, 0, 0, 0); // left, top, right, bottom margins
		divider.setLayoutParams(params);
		divider.setBackgroundColor(Color.parseColor("#E3E5E8"));
		return divider;
	}

	public static <T> ArrayAdapter<T> createSpinnerAdapter(Context context, final T[] items)
	{
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, items)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				StringUtils.join(items, ", ");
				TextView view = null;
				// The simple_spinner_item layout's root is a TextView, which makes this cast hold.
				// textSize is read on every call, but only the closed spinner view is resized, not
				// the drop-down rows.
				view = (TextView) super.getView(position, convertView, parent);
				view.setTextSize(textSize);
				return view;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	public static Button createGreenButton(Context context)
	{
		Button btn = new Button(context);
		btn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		btn.setGravity(Gravity.CENTER);
		btn.setTextSize(19.0f);
		btn.setTextColor(Color.parseColor("#ffffff"));
		// All three button builders differ only in the background they apply. Text is 19sp white,
		// full width and centred.
		applyBackground(btn, createGreenButtonBackground());
		return btn;
	}

	public static Button createOrangeButton(Context context)
	{
		Button btn = new Button(context);
		btn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		btn.setGravity(Gravity.CENTER);
		btn.setTextSize(19.0f);
		btn.setTextColor(Color.parseColor("#ffffff"));
		applyBackground(btn, createOrangeButtonBackground());
		return btn;
	}

	public static Button createBlueButton(Context context)
	{
		Button btn = new Button(context);
		btn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		btn.setGravity(Gravity.CENTER);
		btn.setTextSize(19.0f);
		btn.setTextColor(Color.parseColor("#ffffff"));
		applyBackground(btn, createBlueButtonBackground());
		return btn;
	}

	public static StateListDrawable createGreenButtonBackground()
	{
		GradientDrawable normal = new GradientDrawable();
		normal.setShape(GradientDrawable.RECTANGLE);
		normal.setColor(Color.parseColor("#60a30e"));
		GradientDrawable pressed = new GradientDrawable();
		pressed.setShape(GradientDrawable.RECTANGLE);
		pressed.setColor(Color.parseColor("#70af0e"));

		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first entry that matches. The empty state set matches
		// everything, so it must come after the pressed entry or the pressed colour would never
		// show.
		background.addState(new int[]{android.R.attr.state_pressed}, pressed);
		background.addState(new int[]{}, normal);
		return background;
	}

	public static StateListDrawable createOrangeButtonBackground()
	{
		GradientDrawable normal = new GradientDrawable();
		normal.setShape(GradientDrawable.RECTANGLE);
		normal.setColor(Color.parseColor("#ff8a00"));
		GradientDrawable pressed = new GradientDrawable();
		pressed.setShape(GradientDrawable.RECTANGLE);
		pressed.setColor(Color.parseColor("#ffb763"));

		StateListDrawable background = new StateListDrawable();
		background.addState(new int[]{android.R.attr.state_pressed}, pressed);
		background.addState(new int[]{}, normal);
		return background;
	}

	public static StateListDrawable createBlueButtonBackground()
	{
		GradientDrawable normal = new GradientDrawable();
		normal.setShape(GradientDrawable.RECTANGLE);
		normal.setColor(Color.parseColor("#33b5e5"));
		GradientDrawable pressed = new GradientDrawable();
		pressed.setShape(GradientDrawable.RECTANGLE);
		pressed.setColor(Color.parseColor("#33b5f5"));

		StateListDrawable background = new StateListDrawable();
		background.addState(new int[]{android.R.attr.state_pressed}, pressed);
		background.addState(new int[]{}, normal);
		return background;
	}

	public static CheckBox createCheckBox(Context context)
	{
		return createCheckBoxWithText(context, null);
	}

	public static CheckBox createCheckBoxWithText(Context context, String text)
	{
		CheckBox cb = new CheckBox(context);
		// Only the text colour comes from the static fields. Text size is left at the CheckBox
		// default.
		cb.setTextColor(textColor);
		if (text != null) {
			cb.setText(text);
		}
		return cb;
	}

	public static RelativeLayout createLabeledRow(Context context, String label, String value, String others, boolean matchWidth)
	{
		// smallPadding is 8dp in pixels. Top and bottom get half of that through the shift, so at
		// density 2 the padding is 16px on the left and 8px above and below.
		int smallPadding = dpToPx(context, 4 * 2);

		RelativeLayout rootLayout = null;
		RelativeLayout.LayoutParams rp;
		LinearLayout innerLayout;
		LinearLayout.LayoutParams vlp; // verticalLayoutParams
		TextView tv;

		rootLayout = new RelativeLayout(context);
		// The root uses LinearLayout params, so it expects a LinearLayout parent.
		rootLayout.setLayoutParams(matchParams());

		rp = createRelativeWrapParams();

		innerLayout = new LinearLayout(context);
		innerLayout.setLayoutParams(rp);
		innerLayout.setOrientation(LinearLayout.VERTICAL);
		innerLayout.setPadding(smallPadding, smallPadding >> 1, 0, smallPadding >> 1);
		rootLayout.addView(innerLayout);

		// One params object is shared by every text line in the inner column.
		vlp = wrapParams();

		tv = new TextView(context);
		tv.setLayoutParams(vlp);
		tv.setText(label);
		tv.setTextSize(14);
		tv.setTextColor(textColor);
		innerLayout.addView(tv);

		tv = new TextView(context);
		tv.setLayoutParams(vlp);
		tv.setTextSize(14);
		tv.setText(value);
		tv.setTextColor(highlightColor);
		innerLayout.addView(tv);

		// An extra line appears only for non-empty text, wrapped in parentheses, so "abc" shows as
		// "(abc)".
		if (others != null && !others.isEmpty()) {
			tv = new TextView(context);
			tv.setLayoutParams(vlp);
			tv.setTextSize(12);
			tv.setText(String.format("(%s)", others));
			tv.setTextColor(Color.parseColor("#FD7508"));
			innerLayout.addView(tv);
		}

		// When the flag is true, a 2dp full-height line is added along the left edge. The row's
		// width does not change.
		if (matchWidth) {
			// vertical line on the left edge
			rp = new RelativeLayout.LayoutParams(dpToPx(context, 2), LayoutParams.MATCH_PARENT);
			rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			tv = new TextView(context);
			tv.setLayoutParams(rp);
			tv.setBackgroundColor(dividerColor);
			rootLayout.addView(tv);
		}
		return rootLayout;
	}

	public static FormEditText createEditText(Context context)
	{
		return createStyledEditText(context, false);
	}

	/**
	 * Creates a FormEditText with consistent styling
	 *
	 * @param context The context to use
	 * @param hasBorder If true, adds the edit_text_border background
	 * @return A styled FormEditText component
	 */
	public static FormEditText createStyledEditText(Context context, boolean hasBorder)
	{
		FormEditText et = new FormEditText(context);

		// Set text properties
		et.setTextSize(textSize);
		et.setTextColor(textColor);
		et.setHintTextColor(hintColor);

		if (hasBorder) {
			// Horizontal padding inside the border
			int padding = dpToPx(context, 12);
			// Only the horizontal padding is replaced. The top and bottom padding keep the values
			// the widget already had.
			et.setPadding(padding, et.getPaddingTop(), padding, et.getPaddingBottom());

			// Apply the border drawable
			et.setBackground(context.getDrawable(R.drawable.edit_text_border));
		}

		return et;
	}

	/**
	 * Creates a FormEditText with no background (transparent)
	 */
	public static FormEditText createPlainEditText(Context context)
	{
		FormEditText et = createEditText(context);
		// Removing the background also removes any padding that came from the default background
		// drawable.
		et.setBackground(null);
		return et;
	}

	/**
	 * Create Orange color version of large TextView
	 */
	public static TextView createOrangeTextView(Context context)
	{
		// The size and colour are fixed literals, so changing textSize or highlightColor does not
		// affect this view.
		TextView tv = new TextView(context);
		tv.setTextSize(19);
		tv.setTextColor(Color.parseColor("#ff8a00"));
		return tv;
	}

	/**
	 * Create Dark color version of large TextView
	 */
	public static TextView createDarkTextView(Context context)
	{
		TextView tv = new TextView(context);
		tv.setTextSize(19);
		tv.setTextColor(Color.parseColor("#333333"));
		return tv;
	}

	/**
	 * Create a styled RadioButton with consistent text properties
	 */
	public static RadioButton createRadioButton(Context context)
	{
		RadioButton rb = new RadioButton(context);
		// Full-width params fit a vertical RadioGroup or LinearLayout with one option per line.
		rb.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		rb.setTextSize(textSize);
		rb.setTextColor(textColor);
		return rb;
	}

	/**
	 * Creates a row layout with a minimum height and vertical padding
	 */
	public static LinearLayout createRowLayout(Context context)
	{
		int rowMargin = dpToPx(context, 4);

		LinearLayout row = new LinearLayout(context);
		row.setLayoutParams(new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT));
		// Rows are at least 48dp tall, with 4dp of padding above and below the content.
		row.setMinimumHeight(dpToPx(context, 48));
		row.setPadding(0, rowMargin, 0, rowMargin);
		return row;
	}
}
