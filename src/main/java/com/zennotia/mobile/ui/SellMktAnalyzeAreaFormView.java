/*
 * A full-screen form where the user picks a city and then an area, built as radio button groups
 * from a list of cities. The constructor stores the cities and an initial selection whose "cityId"
 * and "zipcode" values are parsed into the selected ids, then builds a header and a scrolling
 * body. Checking a city updates selectedCityId and rebuilds the area section for that city.
 * Checking an area updates selectedZipcode and sends a four-key result map to the callback.
 * Tapping the back text sends cancel instead.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.browser.ViewUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import widget.RadioFlowGroup;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * The header sits at the top and the scroll view sits below it, anchored by the header's generated
 * id.
 */
public class SellMktAnalyzeAreaFormView extends RelativeLayout {
	public static final Logger LOG = 
		LoggerFactory.getLogger(SellMktAnalyzeAreaFormView.class);

	/**
	 * The same context is passed to super, so this field and getContext() are used interchangeably
	 * when building children.
	 */
	public Context context;

	/**
	 * The divider and the scroll view use this id with RelativeLayout.BELOW, so it must be
	 * assigned before setupLayout runs.
	 */
	public ConstraintLayout headerLayout;
	/**
	 * Null until the first setupArea call; after that, the same layout is reused and cleared on
	 * each city change.
	 */
	public LinearLayout areaLayout;

	public List<SellMktAreaCity> cities;
	/**
	 * Must map "cityId" and "zipcode" to decimal integer strings. A missing or non-numeric value
	 * makes Integer.parseInt throw NumberFormatException during construction.
	 */
	public Map<String, String> initialSelection;
	public int selectedCityId;
	public int selectedZipcode;

	/**
	 * May be null, in which case area picks and back taps notify nobody.
	 */
	public AreaFormCallback callback;

	public interface AreaFormCallback {
		/**
		 * Called with the map from buildResult each time an area button is checked, so it can fire
		 * more than once.
		 */
		void done(Map<String, String> result);
		void cancel();
	}

	public SellMktAnalyzeAreaFormView(Context context,
		List<SellMktAreaCity> cities, Map<String, String> initialSelection,
		AreaFormCallback callback) {

		super(context);
		this.context = context;
		this.callback = callback;
		this.cities = cities;
		this.initialSelection = initialSelection;
		// The fields are assigned first because initSelection builds the whole UI from cities, the
		// initial selection and the callback.
		this.initSelection();
	}

	public void initSelection() {
		this.selectedCityId = Integer.parseInt(
			this.initialSelection.get("cityId"));
		this.selectedZipcode = Integer.parseInt(
			this.initialSelection.get("zipcode"));

		// UI Components
		this.setupHeader(this);
		// Must follow setupHeader because setupLayout places the scroll view below headerLayout's
		// id.
		this.setupLayout(this);
	}

	/**
	 * Generates a view id.
	 * @return unique id
	 */
	public int newViewId() {
		return ViewUtils.newViewId();
	}

	public LinearLayout.LayoutParams createFullWidthParams() {
		return new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public void notifyDone() {
		if (this.callback == null) {
			return;
		}

		Map<String, String> result = this.buildResult();
		this.callback.done(result);
	}

	/**
	 * Looks up the display names for the selected ids. For example, with selectedCityId 2 and
	 * selectedZipcode 100, it returns city 2's name and the name of its area with zipcode 100. An
	 * id with no match leaves that name as "". If several cities share the id, the last one sets
	 * city.
	 */
	public Map<String, String> buildResult() {
		String city = "";
		String area = "";

		for (SellMktAreaCity cityData : this.cities) {
			if (cityData.cityId != this.selectedCityId) {
				continue;
			}
			city = cityData.city;

			for (SellMktArea areaData : cityData.area) {
				if (areaData.zipcode == this.selectedZipcode) {
					area = areaData.name;
					break;
				}
			}
		}

		return buildSelectionMap(
			String.valueOf(this.selectedCityId),
			city,
			String.valueOf(this.selectedZipcode),
			area);
	}

	/**
	 * The cityId and zipcode keys match those initSelection parses, so a result map can be passed
	 * back in as an initial selection.
	 */
	public static HashMap<String, String> buildSelectionMap(
		String cityId, String city,
		String zipcode, String area) {
		HashMap<String, String> result = new HashMap<>();
		result.put("cityId", cityId);
		result.put("zipcode", zipcode);
		result.put("city", city);
		result.put("area", area);
		return result;
	}

	/**
	 * Builds a header 50dp high with 20dp side padding that holds a back text, then adds a 4dp
	 * shadow divider below it.
	 */
	public void setupHeader(ViewGroup root) {
		int px20 = dpToPx(20);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			dpToPx(50));

		this.headerLayout = new ConstraintLayout(this.context);
		this.headerLayout.setId(this.newViewId());
		this.headerLayout.setLayoutParams(headerParams);
		this.headerLayout.setPadding(px20, 0, px20, 0);
		root.addView(this.headerLayout);

		// Adds the back button.
		ConstraintLayout.LayoutParams backParams = new
			ConstraintLayout.LayoutParams(-2, -1);

		TextView back = new TextView(this.context);
		back.setId(this.newViewId());
		back.setLayoutParams(backParams);
		back.setTextColor(Color.parseColor("#409eff"));
		back.setTextSize(15);
		back.setGravity(Gravity.CENTER_VERTICAL);
		back.setText("返回");
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.cancel();
				}
			}
		});
		this.headerLayout.addView(back);

		// Sets the constraint of the back button.
		ConstraintSet backConstraint = new
			ConstraintSet();
		// The set is cloned after addView so it includes the back view. centerVertically with 0
		// (PARENT_ID) centers the back text in the header.
		backConstraint.clone(this.headerLayout);
		backConstraint.centerVertically(back.getId(), 0);
		backConstraint.applyTo(this.headerLayout);

		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			dpToPx(4));
		lineParams.addRule(RelativeLayout.BELOW, this.headerLayout.getId());

		View line = createDivider(true);
		line.setId(this.newViewId());
		line.setLayoutParams(lineParams);

		root.addView(line);
	}

	/**
	 * Returns a view with a vertical gradient. When isUpSide is true, it runs from translucent
	 * grey at the top to transparent; when false, the order is reversed.
	 */
	public View createDivider(boolean isUpSide) {
		View view = new View(this.getContext());
		int[] colors = new int[] {
			Color.parseColor("#00000000"),
			Color.parseColor("#32ACACAC")
		};

		if (isUpSide) {
			int grey = Color.parseColor("#32ACACAC");
			int trans = Color.parseColor("#00000000");
			colors = new int[]{grey, trans};
		}

		GradientDrawable drawable = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			colors);
		drawable.setShape(GradientDrawable.RECTANGLE);
		ViewUtils.setBackgroundDrawable(view, drawable);
		return view;
	}

	/**
	 * Adds a ScrollView that fills the space below the header and holds a vertical column
	 * containing the title, the city section and the area section.
	 */
	public void setupLayout(ViewGroup root) {
		int px16 = dpToPx(16);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
		params.addRule(RelativeLayout.BELOW, this.headerLayout.getId());

		ScrollView rootScroll = new ScrollView(this.getContext());
		rootScroll.setLayoutParams(params);
		rootScroll.setVerticalScrollBarEnabled(false);
		rootScroll.setBackgroundColor(Color.parseColor("#d8d8d8"));
		// Inserting at index 1 places the scroll view after the header and before the divider.
		// Later children draw on top, so the divider's shadow overlaps the top of the scroll
		// content.
		root.addView(rootScroll, 1);

		// FrameLayout params are used because ScrollView is a FrameLayout. The 16dp side margins
		// inset the column from the grey background.
		FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayoutParams.rightMargin = px16;
		rootLayoutParams.leftMargin = px16;

		LinearLayout rootLayout = new LinearLayout(this.getContext());
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setPadding(0, px16, 0, px16);
		rootLayout.setLayoutParams(rootLayoutParams);
		rootScroll.addView(rootLayout);

		TextView title = new TextView(this.context);
		title.setText("請選擇經營區域");
		title.setTextSize(16);
		title.setTextColor(Color.parseColor("#333333"));
		rootLayout.addView(title);

		this.setupCity(rootLayout);
		this.setupArea(rootLayout);
	}

	/**
	 * Builds a white card with the city label and a flow group of city buttons, at most three per
	 * row. Each button is tagged with its cityId.
	 */
	public void setupCity(ViewGroup root) {
		Context context = this.context;
		int px16 = this.dpToPx(16);
		LinearLayout.LayoutParams cityLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		cityLayoutParams.topMargin = px16;

		LinearLayout cityLayout = new LinearLayout(context);
		cityLayout.setOrientation(LinearLayout.VERTICAL);
		cityLayout.setBackgroundColor(Color.WHITE);
		cityLayout.setLayoutParams(cityLayoutParams);
		cityLayout.setPadding(px16, px16, px16, px16);
		root.addView(cityLayout);

		// Greys out the text after the four-character label.
		SpannableString cityLabel = new SpannableString("經營縣市 (必填)");
		cityLabel.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 4, cityLabel.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView cityTitle = new TextView(this.context);
		cityTitle.setText(cityLabel);
		cityTitle.setTextSize(14);
		cityTitle.setTextColor(Color.parseColor("#333333"));
		cityLayout.addView(cityTitle);

		LinearLayout.LayoutParams cityGroupParams = this.createFullWidthParams();
		cityGroupParams.topMargin = px16;

		List<RadioButton> views = new ArrayList<>();
		for (SellMktAreaCity city : this.cities) {
			RadioButton tmp = this.createOptionButton(city.cityId, city.city);
			views.add(tmp);
		}

		RadioFlowGroup cityGroup = new RadioFlowGroup(context);
		cityGroup.setLayoutParams(cityGroupParams);
		cityGroup.setStretchAllColumns(false);
		cityGroup.setMaxInRow(3);
		cityGroup.addButtons(views.toArray(new RadioButton[0]));
		cityLayout.addView(cityGroup);

		// City ids are autoboxed to Integer both here and as button tags, and the listener casts
		// the tag back to Integer. The listener is attached after this initial check.
		cityGroup.checkByTag(this.selectedCityId);
		// root is the column from setupLayout. setupArea uses it only on its first call, when it
		// adds the area card.
		final ViewGroup cityRoot = root;
		cityGroup.setOnCheckedChangeListener(new RadioFlowGroup.RadioCheckListener() {
			@Override
			public void onCheckedChanged(ViewGroup parent,
				RadioButton rb) {
				int id = (Integer)rb.getTag();
				selectedCityId = id;
				// selectedZipcode is left as it is, so the rebuilt area group checks the button
				// whose tag equals that zipcode, if the new city has one.
				setupArea(cityRoot);
			}
		});
	}

	// Builds the area section once, then rebuilds its content for the selected city.
	public void setupArea(ViewGroup root) {
		int px16 = this.dpToPx(16);
		LinearLayout.LayoutParams areaLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		areaLayoutParams.topMargin = px16;

		// Only the first call adds the card to root. Later calls ignore root and clear the
		// existing card, so the card keeps its place after the city section.
		if (this.areaLayout == null) {
			this.areaLayout = new LinearLayout(this.context);
			this.areaLayout.setOrientation(LinearLayout.VERTICAL);
			this.areaLayout.setBackgroundColor(Color.WHITE);
			this.areaLayout.setLayoutParams(areaLayoutParams);
			this.areaLayout.setPadding(px16, px16, px16, px16);
			root.addView(this.areaLayout);
		} else {
			// Removes the previous title and group, along with the group's listener.
			this.areaLayout.removeAllViews();
		}

		SpannableString areaLabel = new SpannableString("經營區域 (必填)");
		areaLabel.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 4, areaLabel.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView areaTitle = new TextView(this.context);
		areaTitle.setText(areaLabel);
		areaTitle.setTextSize(14);
		areaTitle.setTextColor(Color.parseColor("#333333"));
		this.areaLayout.addView(areaTitle);

		LinearLayout.LayoutParams areaGroupParams = this.createFullWidthParams();
		areaGroupParams.topMargin = px16;

		List<RadioButton> views = new ArrayList<>();
		// Collects buttons only for the city matching selectedCityId. If no city matches, the
		// group is added with no buttons.
		for (SellMktAreaCity city : this.cities) {
			if (city.cityId != this.selectedCityId) {
				continue;
			}

			for (SellMktArea area : city.area) {
				RadioButton tmp = this.createOptionButton(area.zipcode, area.name);
				views.add(tmp);
			}
		}

		RadioFlowGroup areaGroup = new RadioFlowGroup(this.context);
		areaGroup.setLayoutParams(areaGroupParams);
		areaGroup.setStretchAllColumns(false);
		// Areas allow four per row, while cities allow three.
		areaGroup.setMaxInRow(4);
		areaGroup.addButtons(views.toArray(new RadioButton[0]));
		this.areaLayout.addView(areaGroup);

		areaGroup.checkByTag(this.selectedZipcode);
		areaGroup.setOnCheckedChangeListener(new RadioFlowGroup.RadioCheckListener() {
			@Override
			public void onCheckedChanged(ViewGroup parent,
				RadioButton rb) {
				int zipcode = (Integer)rb.getTag();
				selectedZipcode = zipcode;
				// Checking an area completes the form and reports the current city and area.
				notifyDone();
			}
		});
	}

	/**
	 * Builds a fixed 79dp wide, single-line, centered option whose only checked indicator is the
	 * text color and background from the state lists below. The tag carries the id that the
	 * listeners read back.
	 */
	public RadioButton createOptionButton(Object tag, String text) {
		Context context = this.context;
		int px5 = this.dpToPx(5);
		// Doubles the pixel value. For example, if dpToPx(5) gives 10, the horizontal padding is
		// 20px.
		int px10 = px5 << 1;

		TableRow.LayoutParams areaParams = new TableRow.LayoutParams(
			this.dpToPx(79),
			ViewGroup.LayoutParams.WRAP_CONTENT);

		RadioButton tmp = new RadioButton(context);
		tmp.setTag(tag);
		tmp.setLayoutParams(areaParams);
		tmp.setId(this.newViewId());
		tmp.setSingleLine();
		tmp.setEllipsize(TextUtils.TruncateAt.END);
		tmp.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		// Hides the radio button.
		tmp.setButtonDrawable(0);
		tmp.setTextSize(13);
		tmp.setTextColor(this.createTextColors());
		tmp.setPadding(px10, px5, px10, px5);
		tmp.setText(text);
		// A new drawable is created for each button so that buttons do not share state.
		ViewUtils.setBackgroundDrawable(tmp, this.createCheckedBackground());
		return tmp;
	}

	public int dpToPx(float dp) {
		return ViewUtils.dpToPx(this.getContext(), dp);
	}

	/**
	 * Serializable data holder. cityId is matched against selectedCityId, and area lists the
	 * buttons shown for this city. toString lists the fields by reflection.
	 */
	public static class SellMktAreaCity implements java.io.Serializable {
		int cityId;
		String city;
		List<SellMktArea> area = new ArrayList<>();

		@Override
		public String toString() {
			return new ReflectionToStringBuilder(this).toString();
		}
	}

	/**
	 * An area entry. zipcode is both the button tag and the value compared with selectedZipcode,
	 * and name is the button text and the "area" result.
	 */
	public static class SellMktArea implements java.io.Serializable {
		String name;
		int zipcode;
		int cnt;

		@Override
		public String toString() {
			return new ReflectionToStringBuilder(this).toString();
		}
	}

	/**
	 * A checked button gets a pale fill with a 1dp orange stroke and a 5px corner radius. Other
	 * states get no background, and changes between them fade over 130 ms.
	 */
	public StateListDrawable createCheckedBackground() {
		GradientDrawable whiteDrawable = new GradientDrawable();
		whiteDrawable.setShape(GradientDrawable.RECTANGLE);
		whiteDrawable.setColor(Color.parseColor("#fff6eb"));
		whiteDrawable.setStroke(this.dpToPx(1), Color.parseColor("#ff8a00"));
		whiteDrawable.setCornerRadius(5);

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_checked}, whiteDrawable);
		// The empty state set matches every state, so it must come after the checked entry,
		// because the first matching entry is used.
		drawable.addState(new int[]{}, null);

		drawable.setExitFadeDuration(130);
		drawable.setEnterFadeDuration(130);
		return drawable;
	}

	/**
	 * Checked text is orange and all other states are grey. Entries are matched in order, so the
	 * empty default set comes last.
	 */
	public ColorStateList createTextColors() {
		int[][] states = new int[][]{
			new int[]{android.R.attr.state_checked},
			new int[]{-android.R.attr.state_checked},
			new int[]{}
		};

		int[] colors = new int[]{
			Color.parseColor("#FF6b00"), // 选中时
			Color.parseColor("#666666"), // 未选中时
			Color.parseColor("#666666")  // 默认状态
		};

		return new ColorStateList(states, colors);
	}
}
