/*
 * Builds a left-side SlidingMenu for an activity and fills it with fixed section headers and
 * entries for posting, sale management, rent management and item updates. createMenu configures
 * the menu and sets the menu_frame layout, then appends rows one by one through the add helpers,
 * so the call order is the display order. Every clickable entry closes the menu with toggle before
 * starting its activity; sale entries pass objind S and rent entries R. The static enabled flag,
 * through canShowMenu, sets the flag passed to attachToActivity and decides whether extra top
 * padding is added.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.browser.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ActiveItemListActivity;
import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.activity.ClosedItemListActivity;
import com.zennotia.mobile.activity.EndItemListActivity;
import com.zennotia.mobile.activity.Post2QuickActivity;
import com.zennotia.mobile.activity.PublishSelectActivity;
import com.zennotia.mobile.activity.TypedActivity;
import com.zennotia.mobile.activity.UpdateItemListActivity;
import com.zennotia.mobile.data.Member;

@Deprecated
public class SlidingMenuBuilder {
	
	public static final Logger logger = LoggerFactory.getLogger(SlidingMenuBuilder.class);
	
	/**
	 * Static and shared by all callers. canShowMenu reads it each time a menu is built, so it must
	 * be set before createMenu.
	 */
	public static boolean enabled;
	
	/**
	 * Adds a non-clickable row, used for section titles. setCompoundDrawables draws the drawable
	 * at its bounds, so those must be set first; createMenu gives every icon 22dp bounds for this
	 * reason.
	 */
	public static void addMenuItem(Context context, String itemName, int itemLayoutResId, Drawable leftDrawable, SlidingMenu menu) {
		TextView newItem = (TextView) View.inflate(context, itemLayoutResId, null);

		newItem.setCompoundDrawables(leftDrawable, null, null, null);
		newItem.setText(itemName);

		// left_menu is looked up on each call, so it must already exist inside the menu;
		// createMenu ensures this by calling setMenu before any add.
		LinearLayout lay = menu.findViewById(R.id.left_menu);
		lay.addView(newItem);
	}
	
	/**
	 * Same as addMenuItem, but the row runs the given listener when clicked.
	 */
	public static void addClickableMenuItem(Context context, String itemName, int itemLayoutResId, Drawable leftDrawable, SlidingMenu menu, OnClickListener listener) {
		TextView newItem = (TextView) View.inflate(context, itemLayoutResId, null);

		newItem.setCompoundDrawables(leftDrawable, null, null, null);
		newItem.setText(itemName);
		
		newItem.setOnClickListener(listener);

		LinearLayout lay = menu.findViewById(R.id.left_menu);
		lay.addView(newItem);
	}
	
	/**
	 * Clickable row with an explicit text colour that overrides any colour set in the item layout.
	 */
	public static void addColoredMenuItem(Context context, String itemName, int itemLayoutResId, Drawable leftDrawable, SlidingMenu menu, OnClickListener listener, int textColor) {
		TextView newItem = (TextView) View.inflate(context, itemLayoutResId, null);

		newItem.setCompoundDrawables(leftDrawable, null, null, null);
		newItem.setText(itemName);
		newItem.setTextColor(textColor);
		
		newItem.setOnClickListener(listener);

		LinearLayout lay = menu.findViewById(R.id.left_menu);
		lay.addView(newItem);
	}
	
	public static SlidingMenu createMenu(final Activity activity) {
		final Resources res = activity.getResources();
		
		final SlidingMenu menu = new SlidingMenu(activity);
		
		// dp values converted to pixels, then truncated by intValue. For example, 22dp at density
		// 2.625 is 57.75, giving 57-pixel icons.
		final Float behindWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 285, res.getDisplayMetrics());
		final Float drawableSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, res.getDisplayMetrics());

		final Drawable iconArrow = res.getDrawable(R.drawable.icon_arrow);
		iconArrow.setBounds(0, 0, drawableSize.intValue(), drawableSize.intValue());

		// Computed once so that the attach flag and the extra padding always agree.
		final boolean showMenu = canShowMenu();
		
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(2);
		menu.setBehindWidth(behindWidth.intValue());
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT, showMenu);
		// Must come before any add call, since every helper finds left_menu inside this layout.
		menu.setMenu(R.layout.menu_frame);
		
		if (showMenu) {
			final LinearLayout leftMenu = (LinearLayout) menu.getMenu().findViewById(R.id.left_menu);
			// Adds 24dp to left_menu's existing top padding, only when showMenu is true.
			leftMenu.setPadding(leftMenu.getPaddingLeft(), 
					leftMenu.getPaddingTop() + ViewUtils.dpToPx(activity, 24), 
					leftMenu.getPaddingRight(), 
					leftMenu.getPaddingBottom());
		}

		final Drawable iconHome = res.getDrawable(R.drawable.icon_home);
		iconHome.setBounds(0, 0, drawableSize.intValue(), drawableSize.intValue());
		// Home entry in white text; its click only toggles the menu and starts nothing.
		addColoredMenuItem(activity, "首頁", R.layout.item_menu_title, iconHome, menu, new OnClickListener() {
			public void onClick(View v) {
				menu.toggle();
			}
		}, Color.WHITE);

		// 刊登開始
		final Drawable iconPost = res.getDrawable(R.drawable.icon_clip_big);
		iconPost.setBounds(0, 0, drawableSize.intValue(), drawableSize.intValue());
		addMenuItem(activity, "物件刊登", R.layout.item_menu_title, iconPost, menu);

		Member currentMember = null;
		
		// The activity must be a TypedActivity or an AppBaseActivity; any other type makes this
		// cast throw ClassCastException.
		if (activity instanceof TypedActivity) {
			currentMember = ((TypedActivity) activity).getCurrentMember();
		} else {
			currentMember = ((AppBaseActivity) activity).getCurrentMember();
		}
		
		// The interface-posting entry is added only for a known member whose isApiIdents is true
		// and isSinyi is false; with no member it is skipped.
		if (currentMember != null) {
			if (currentMember.isApiIdents() && !currentMember.isSinyi()) {
				addClickableMenuItem(activity, "介接物件刊登", R.layout.item_menu_item, iconArrow, menu, new OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.toggle();
						activity.startActivity(new Intent(activity, PublishSelectActivity.class));
					}
				});				
			}
		}

		// Both posting entries open Post2QuickActivity and differ only in their objind value.
		addClickableMenuItem(activity, "出售物件刊登", R.layout.item_menu_item, iconArrow, menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				
				activity.startActivity(new Intent(activity, Post2QuickActivity.class).putExtra("objind", "S"));
			}
		});
		addClickableMenuItem(activity, "出租物件刊登", R.layout.item_menu_item, iconArrow, menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				activity.startActivity(new Intent(activity, Post2QuickActivity.class).putExtra("objind", "R"));
			}
		});
		
		// 出售管理開始
		final Drawable iconSaleManager = res.getDrawable(R.drawable.icon_manage);
		iconSaleManager.setBounds(0, 0, drawableSize.intValue(), drawableSize.intValue());
		addMenuItem(activity, "出售管理", R.layout.item_menu_title, iconSaleManager, menu);
		// Sale management lists active items and closed items, both with objind S.
		addClickableMenuItem(activity, "上架中物件", R.layout.item_menu_item, iconArrow, menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				activity.startActivity(new Intent(activity, ActiveItemListActivity.class).putExtra("objind", "S"));
			}
		});
		addClickableMenuItem(activity, "關閉中物件", R.layout.item_menu_item, iconArrow, menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				activity.startActivity(new Intent(activity, EndItemListActivity.class).putExtra("objind", "S"));
			}
		});

		// 出租管理開始
		final Drawable iconRentManager = res.getDrawable(R.drawable.icon_rent_manage);
		iconRentManager.setBounds(0, 0, drawableSize.intValue(), drawableSize.intValue());
		addMenuItem(activity, "出租管理", R.layout.item_menu_title, iconRentManager, menu);
		// Rent management mirrors sale management with objind R, plus a third entry opening
		// ClosedItemListActivity.
		addClickableMenuItem(activity, "上架中物件", R.layout.item_menu_item, iconArrow, menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				activity.startActivity(new Intent(activity, ActiveItemListActivity.class).putExtra("objind", "R"));
			}
		});
		addClickableMenuItem(activity, "關閉中物件", R.layout.item_menu_item, iconArrow, menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				activity.startActivity(new Intent(activity, EndItemListActivity.class).putExtra("objind", "R"));
			}
		});
		addClickableMenuItem(activity, "已成交物件", R.layout.item_menu_item, iconArrow, menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				activity.startActivity(new Intent(activity, ClosedItemListActivity.class).putExtra("objind", "R"));
			}
		});
		
		// 物件更新
		final Drawable updateItem = res.getDrawable(R.drawable.icon_refresh);
		updateItem.setBounds(0, 0, drawableSize.intValue(), drawableSize.intValue());
		addMenuItem(activity, "物件更新", R.layout.item_menu_title, updateItem, menu);
		// Both update entries open UpdateItemListActivity, one with S and one with R.
		addClickableMenuItem(activity, "出售物件更新", R.layout.item_menu_item, iconArrow, menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				activity.startActivity(new Intent(activity, UpdateItemListActivity.class).putExtra("objind", "S"));
			}
		});
		addClickableMenuItem(activity, "出租物件更新", R.layout.item_menu_item, iconArrow, menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				activity.startActivity(new Intent(activity, UpdateItemListActivity.class).putExtra("objind", "R"));
			}
		});

		return menu;
	}
	
	/**
	 * True only when enabled is set and ViewUtils.alwaysTrue returns true. When enabled is false,
	 * short-circuit evaluation skips the second call.
	 */
	public static boolean canShowMenu() {
		return enabled && ViewUtils.alwaysTrue();
	}

}
