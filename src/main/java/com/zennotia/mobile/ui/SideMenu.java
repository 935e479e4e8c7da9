/*
 * A SlidingMenu attached to an activity whose hidden panel is a scrolling vertical list of rows.
 * Every constructor first runs buildMenu, which attaches the menu and creates an empty menuLayout.
 * It then calls one setup method that picks the side and fills the list with orange header rows,
 * icon rows and MenuItemView entries. Each entry's click closes the menu and calls the matching
 * method of the supplied actions interface. After filling, resetWidth measures the list and uses
 * that width for the panel, keeping it in behindWidth so configuration changes can restore it.
 * menuItems holds rows that can show a badge, and inset callbacks add the system top inset to the
 * padding recorded in buildMenu.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zennotia.mobile.activity.ContextProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.browser.ViewUtils;

public class SideMenu extends SlidingMenu implements ContextProvider.InsetsListener{
    public static final Logger LOG = LoggerFactory.getLogger(SideMenu.class);

    /**
     * Static, so changing it affects every menu built afterwards; canShowMenu also requires
     * ViewUtils.alwaysTrue().
     */
    public static boolean enabled = true;

    /**
     * Only rows registered here can get a badge or be reset; setupPubl registers its quote row as
     * "quot", and the other setups register none.
     */
    public Map<String, MenuItemView> menuItems = new LinkedHashMap<>();
    public Context context;
    public LinearLayout menuLayout;
    /**
     * The top padding chosen in buildMenu, 24dp or 0, kept so onApplyInsets can add each new inset
     * to it instead of to padding that already includes an earlier inset.
     */
    private int menuTopPadding;
    /**
     * Starts at 200dp for buildMenu; resetWidth replaces it with the measured width of the filled
     * list.
     */
    public int behindWidth = dp(200);
    public ContextProvider activity;

    public SideMenu(Context context) {
        super(context);
        this.context = context;

        buildMenu();
    }

    /**
     * this(...) runs buildMenu before activity is assigned, so buildMenu works only from the
     * context field, which must be an Activity.
     */
    public SideMenu(ContextProvider context, ItemActions actions) {
        this(context.getContext2());
        this.activity = context;
        setupItemType(actions);
    }

    public SideMenu(ContextProvider context, MemberActions actions) {
        this(context.getContext2());
        this.activity = context;
        setupMem(actions);
    }

    public SideMenu(ContextProvider context, PublishActions actions) {
        this(context.getContext2());
        this.activity = context;
        setupPubl(actions);
    }

    public SideMenu(ContextProvider context, SelectCallback callback, Map<String, Long> selections) {
        this(context.getContext2());
        this.activity = context;
        setupSwitchRole(callback, selections);
    }

    /**
     * Its result decides both the 24dp top padding and the last argument to attachToActivity in
     * buildMenu.
     */
    public static boolean canShowMenu() {
        return enabled && ViewUtils.alwaysTrue();
    }

    /**
     * Same as addItem but appends a red NEW tag to the label.
     */
    public MenuItemView addNewItem(ViewGroup root, String label, OnClickListener listener) {
        return addMenuItem(root, new SpannableString(label), listener, true);
    }

    public void resetAll() {
        for (MenuItemView v : menuItems.values()) {
            v.reset();
        }
    }

    @Override
    public void onApplyInsets(WindowInsets insets) {
        // Adds the inset onto the top padding set in buildMenu, including its 24dp.
        menuLayout.setPadding(
                menuLayout.getPaddingLeft(),
                menuTopPadding + insets.getSystemWindowInsetTop(),
                menuLayout.getPaddingRight(),
                menuLayout.getPaddingBottom()
        );
    }

    /**
     * The callback skips a null listener, so rows without an action still show a pressed
     * background but do nothing. The item is not added to menuItems; callers that need a badge
     * register it themselves.
     */
    public MenuItemView addMenuItem(ViewGroup root, Spanned label, OnClickListener listener, boolean addNEW) {
        MenuItemView item = new MenuItemView(context, new MenuItemView.ClickCallback() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onClick(view);
            }
        });

        item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (addNEW) {
            // %s inserts the label's plain text, so any spans on label are dropped and the whole
            // string is parsed as HTML along with the red NEW font tag.
            item.setText(Html.fromHtml(String.format("%s <font color='RED'>NEW</font>", label)));
        } else {
            item.setText(label);
        }

        root.addView(item);

        return item;
    }

    /**
     * Slides the panel away and shows the content again, with animation.
     */
    public void closeMenu() {
        showContent(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored width, which is the measured list width once resetWidth has run, or
        // 200dp before that.
        setBehindWidth(behindWidth);
    }

    public int dp(int dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public Drawable createBackground() {
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setColor(Color.parseColor("#00000000"));

        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setColor(Color.parseColor("#424749"));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {}, normal);

        return states;
    }

    /**
     * Must run before any setup method, since those add their rows to the menuLayout created here.
     */
    public void buildMenu() {
        final boolean notch = canShowMenu();
        setTouchModeAbove(2);
        setBehindWidth(behindWidth);
        setFadeDegree(0.67f);

        // The cast fails unless the context passed to the constructor is an Activity.
        Activity activity = (Activity) context;

        this.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT, notch);

        Context context1 = getContext();

        // menu view
        ScrollView menu = new ScrollView(context1);
        menu.setBackgroundColor(Color.parseColor("#515658"));
        setMenu(menu);

        //scroll children
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(context1);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(frameParams);
        // The 24dp top gap is added only when canShowMenu is true, and the value is recorded at
        // once in menuTopPadding.
        layout.setPadding(0, notch ? dp(24) : 0, 0, 0);
        this.menuTopPadding = layout.getPaddingTop();

        menu.addView(layout);
        this.menuLayout = layout;
    }

    /**
     * Has an effect only on a menu built by setupPubl, the only setup that registers the "quot"
     * key; on other menus setItemBadge finds nothing and returns.
     */
    public void setQuotBadnum(int badnum) {
        setItemBadge("quot", badnum);
    }

    /**
     * Opens from the right. The header is always added, but with null actions the method returns
     * before adding items or measuring, so the width stays at 200dp. Otherwise, items appear in
     * this order when allowed: transfer (type 1) if canTransfer, own listings (0), then
     * sub-account transfer (3) and sub-account own (2) if hasSubAccount.
     */
    public void setupItemType(final ItemActions actions) {
        setMode(SlidingMenu.RIGHT);

        LinearLayout main = this.menuLayout;
        addHeader(main, 2131231332, "物件類型");

        if (actions == null) {
            LOG.debug("hand not found, drop");
            return;
        }

        if (actions.canTransfer()) {
            addItem(main, "轉拋物件", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMenu();
                    if (actions != null) {
                        actions.openItemType(1); //轉拋
                    }
                }
            });
        }

        addItem(main, "自刊物件", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openItemType(0); //自刊
                }
            }
        });

        if (actions.hasSubAccount()) {
            addItem(main, "子帳號轉拋物件", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMenu();
                    if (actions != null) {
                        actions.openItemType(3); //子帳號轉拋
                    }
                }
            });

            addItem(main, "子帳號自刊物件", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMenu();
                    if (actions != null) {
                        actions.openItemType(2); //子帳號自刊
                    }
                }
            });
        }

        resetWidth(main);
    }

    /**
     * Opens from the right. It begins with a plain home row whose colour -1 is opaque white and
     * which only closes the menu, then a header and the member items. The three business items are
     * added only when actions is non-null and isBusiness returns true, with training and FAQ
     * marked NEW. Logout is always last. onBuilt is called after all rows exist but before
     * resetWidth, and its boolean result is ignored.
     */
    public void setupMem(final MemberActions actions) {
        setMode(SlidingMenu.RIGHT);

        LinearLayout main = this.menuLayout;
        addIconItem(main, 2131231356, "首頁", -1, new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
            }
        });
        addHeader(main, 2131231332, "會員中心");
        addItem(main, "我的家園", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openMyRoom();
                }
            }
        });

        addItem(main, "個人訊息", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openProfile();
                }
            }
        });

        addItem(main, "官方訊息", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openOfficialInfo();
                }
            }
        });

        addItem(main, "購買售屋方案", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openBuySalePlan();
                }
            }
        });

        addItem(main, "購買租屋方案", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openBuyRentPlan();
                }
            }
        });

        if (actions != null && actions.isBusiness()) {

            addItem(main, "客戶經營", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMenu();
                    if (actions != null) {
                        actions.openCustomerBusiness();
                    }
                }
            });

            addNewItem(main, "教育訓練", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMenu();
                    if (actions != null) {
                        actions.openTraining();
                    }
                }
            });

            addNewItem(main, "常見問答", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMenu();
                    if (actions != null) {
                        actions.openFaq();
                    }
                }
            });
        }

        addItem(main, "登出", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.logout();
                }
            }
        });

        if (actions != null) {
            actions.onBuilt();
        }

        resetWidth(main);
    }

    /**
     * Opens from the left. It builds four header-led groups for publishing, sale management,
     * rental management and updates, passing "S" for sale or "R" for rental to the actions. A
     * priority-sort item is added only when actions is non-null and hasPriority returns true. The
     * final order-management group holds the quote row, which is the only row registered for a
     * badge.
     */
    public void setupPubl(final PublishActions actions) {
        setMode(SlidingMenu.LEFT);

        LinearLayout main = this.menuLayout;

        addIconItem(main, 2131231356, "首頁", -1, new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
            }
        });

        addHeader(main, 2131231342, "物件刊登");
        addItem(main, "出售物件刊登", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openListings("S");
                }
            }
        });

        addItem(main, "出租物件刊登", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openListings("R");
                }
            }
        });

        addHeader(main, 2131231279, "出售管理");
        addItem(main, "曝光上架", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openShelf("S");
                }
            }
        });

        addItem(main, "可售庫存", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openStock("S");
                }
            }
        });

        addItem(main, "關閉中物件", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.closeItems("S");
                }
            }
        });

        if (actions != null) {
            if (actions.hasPriority()) {
                addItem(main, "優先排序", new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeMenu();
                        if (actions != null) {
                            actions.prioritySort();
                        }
                    }
                });
            }
        }

        addHeader(main, 2131231360, "出租管理");
        addItem(main, "上架中物件", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openShelf("R");
                }
            }
        });

        addItem(main, "關閉中物件", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.closeItems("R");
                }
            }
        });

        addItem(main, "已成交物件", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openSold("R");
                }
            }
        });

        addHeader(main, 2131231380, "物件更新");
        addItem(main, "出售更新排序", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.sortUpdates("S");
                }
            }
        });

        addItem(main, "出租更新排序", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.sortUpdates("R");
                }
            }
        });

        addHeader(main, 2131231355, "訂單管理");
        MenuItemView quotBadge = addItem(main, "報價單", new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (actions != null) {
                    actions.openQuote();
                }
            }
        });

        // Registering under "quot" is what lets setQuotBadnum and resetAll reach this row.
        menuItems.put("quot", quotBadge);

        resetWidth(main);
    }

    /**
     * Measuring with UNSPECIFIED, which as a raw spec means size 0 in unspecified mode, gives the
     * list's natural width, meaning its widest row plus padding. For example, a widest row of
     * 180px makes both behindWidth and the panel width 180px.
     */
    public void resetWidth(ViewGroup root) {
        root.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int w = root.getMeasuredWidth();
        LOG.debug(">>>> resetWidth: " + w);
        this.behindWidth = w;
        setBehindWidth(w);
    }

    /**
     * Unknown keys are silently ignored.
     */
    public void setItemBadge(String key, int num) {
        MenuItemView item = menuItems.get(key);

        if (item == null) { return; }

        item.setBadnum(num);
    }

    /**
     * Headers get no listener, so addIconRow gives them neither a click handler nor a pressed
     * background.
     */
    public void addHeader(ViewGroup root, int resId, String label) {
        addIconItem(root, resId, label, Color.parseColor("#ff8a00"), null);
    }

    public void addIconItem(ViewGroup root, int resId, String label, int color, OnClickListener listener) {
        Drawable drawable = getResources().getDrawable(resId);
        addIconRow(root, drawable, label, color, listener);
    }

    /**
     * Only rows with a listener become clickable and get the pressed background. Unlike
     * MenuItemView, which uses a transparent spacer, the icon here is drawn at its intrinsic size,
     * with 8dp between icon and text.
     */
    public void addIconRow(ViewGroup root, Drawable drawable, String label, int color, OnClickListener listener) {
        int padding = dp(10);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setPadding(padding, 0, padding, 0);

        if (listener != null) {
            mainLayout.setOnClickListener(listener);
            mainLayout.setBackgroundDrawable(createBackground());
        }

        root.addView(mainLayout);

        // padding
        int drawablePadding = dp(8);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(context);
        textView.setLayoutParams(linearParams);
        textView.setTextSize(22);

        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablePadding(drawablePadding);

        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        textView.setPadding(0, drawablePadding, drawablePadding, dp(4));
        textView.setTextColor(color);
        textView.setText(label);

        mainLayout.addView(textView);

    }

    public MenuItemView addItem(ViewGroup root, String label, OnClickListener listener) {
        return addMenuItem(root, new SpannableString(label), listener, false);
    }

    /**
     * Opens from the right with a tinted switch-role header that only closes the menu, followed by
     * one item per key of selections, in the map's own iteration order; selections must not be
     * null. The value is looked up when the item is clicked, so a click on "A" with {"A"=5} calls
     * onSelected(5L), and a key removed from the map in the meantime would pass null.
     */
    public final void setupSwitchRole(final SelectCallback callback, final Map<String, Long> selections) {
        setMode(SlidingMenu.RIGHT);

        LinearLayout mainLayout = this.menuLayout;

        Drawable drawable = getResources().getDrawable(2131231448);
        // MULTIPLY scales the icon's colours by this orange, so the icon matches the orange label
        // text.
        drawable.setColorFilter(Color.parseColor("#FF7D0A"), PorterDuff.Mode.MULTIPLY);
        addIconRow(mainLayout, drawable, "切換身份", Color.parseColor("#FF7D0A"), new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
            }
        });

        for (final String key: selections.keySet()) {
            addItem(mainLayout, key, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMenu();
                    if (callback != null) {
                        callback.onSelected(selections.get(key));
                    }
                }
            });
        }

        resetWidth(mainLayout);
    }

    /**
     * Actions for the item-type menu; openItemType receives 0 to 3 as set by setupItemType.
     */
    public static interface ItemActions {

        boolean hasSubAccount();

        public void openItemType(int subStatus);

        boolean canTransfer();
    }

    /**
     * supplyType is "S" for sale or "R" for rental, as passed by setupPubl.
     */
    public static interface PublishActions {
        public void openListings(String supplyType);

        public void openShelf(String supplyType);

        public void openStock(String supplyType);

        public void closeItems(String supplyType);

        public void sortUpdates(String supplyType);

        public void prioritySort();

        public void openQuote();

        boolean hasPriority();

        public void openSold(String supplyType);
    }

    /**
     * Besides the open actions, isBusiness decides whether the business items are shown, and
     * onBuilt is called once after the rows are built.
     */
    public static interface MemberActions {
        public void openMyRoom();
        public void openProfile();
        public void openOfficialInfo();
        public void openBuySalePlan();
        public void openBuyRentPlan();
        public void logout();
        boolean isBusiness();
        void openCustomerBusiness();
        public void openTraining();
        public void openFaq();
        boolean onBuilt();
    }

    /**
     * Receives the value mapped to the chosen label in the selections map given to
     * setupSwitchRole.
     */
    public static interface SelectCallback {
        public void onSelected(Long compId);
    }


}
