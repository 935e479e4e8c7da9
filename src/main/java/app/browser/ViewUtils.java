/*
 * Static helpers for an Android UI layer: unit conversion, status-bar and cutout measurement,
 * soft-keyboard control, dialog styling, clickable links in text, input filters, and intents for
 * maps and installed packages. The methods hold no shared state beyond the logger, the id counter
 * and the per-instance fields of the nested watcher and filter classes. Keyboard detection runs
 * from a global-layout listener in KeyboardVisibilityWatcher, through getSoftInputHeight, to a
 * KeyboardListener. The dialog helpers are a chain of overloads that all end in
 * styleDialogButtons, which has to run before the dialog is shown. Many methods branch on
 * Build.VERSION.SDK_INT and either do nothing or take an older path on lower API levels.
 */
package app.browser;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.zennotia.acmn.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import androidx.core.content.ContextCompat;
import org.apache.commons.lang3.StringUtils;

public class ViewUtils {
    public static final Logger LOG = LoggerFactory.getLogger(ViewUtils.class);

    public static final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * Reads the framework's own status_bar_height dimension by name and returns 0 when that
     * resource id cannot be found, so the value is the configured bar height and not what the
     * current window actually shows.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int id= context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            result = context.getResources().getDimensionPixelSize(id);
        }
        return result;
    }

    /**
     * Checks for a launch intent first. It then falls back to getPackageInfo, so a package with no
     * launcher activity still counts as installed. NameNotFoundException is the only signal for
     * absence.
     */
    public static boolean isAppInstalled(Context c, String packageName) {
        boolean result = null != c.getPackageManager().getLaunchIntentForPackage(packageName);
        if (!result) {
            try {
                c.getPackageManager().getPackageInfo(packageName, 0);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns true when no activity resolves for the fixed component from getLineLaunchComponent.
     * Both the package and the exact activity class must be present for the result to be false.
     */
    public static boolean isLineNotInstalled(Context c) {
        Intent lineIntent = new Intent();
        lineIntent.setComponent(getLineLaunchComponent());
        return lineIntent.resolveActivity(c.getPackageManager()) == null;
    }

    /**
     * On API 30 and above the display's cutout decides the result. Below that, getDisplayCutout
     * always returns null, so only the Build.MODEL match in isAsusDevice can make this true.
     */
    public static boolean hasDisplayCutout(Activity a) {
        return getDisplayCutout(a) != null || isAsusDevice();
    }

    public static boolean isYoutubeInstalled(Context c) {
        return isAppInstalled(c, getYoutubePackageName());
    }

    /**
     * Only acts when the view's context is itself an Activity, so a view inflated with a wrapped
     * context silently does nothing. It hides the keyboard for whichever view currently holds
     * focus, not necessarily the view passed in, and clears that focus.
     */
    public static void hideKeyboard(View view) {
        Context context = view.getContext();
        if (!(context instanceof Activity)) return;

        Activity activity = (Activity) context;
        View v = activity.getCurrentFocus();
        if (v == null) return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        v.clearFocus();
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest whole dp for positive input. For
     * example, 100 px at density 3 gives 33.33 + 0.5, which truncates to 33.
     */
    public static int pxToDp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (px / metrics.density + 0.5f);
    }

    /**
     * Same rounding as pxToDp in the other direction. For example, 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28 px.
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    /**
     * True for any screen below xhdpi (320 dpi), so hdpi and mdpi devices count as low density.
     */
    public static boolean isLowDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi < DisplayMetrics.DENSITY_XHIGH;
    }

    public static boolean isAsusDevice() {
        // String.matches needs the whole model string to match, and the (?i) flag makes the
        // comparison case-insensitive.
        return Build.MODEL.matches("(?i)asus_(?:Z01RD|X00QD)*");
    }

    public static ContextThemeWrapper getThemedContext(Context context) {
        return createAppCompatContext(context);
    }

    /**
     * Wraps the given context with the AppCompat light theme so AppCompat widgets can be inflated
     * from a context that lacks that theme. getThemedContext is a plain alias for this.
     */
    public static ContextThemeWrapper createAppCompatContext(Context c) {
        return new ContextThemeWrapper(c, androidx.appcompat.R.style.Theme_AppCompat_Light);
    }

    /**
     * The overload that takes export flags only exists from API 26 (O). On older devices
     * exportFlag is dropped and the receiver is registered without it.
     */
    public static Intent registerReceiverCompat(Activity activity, BroadcastReceiver receiver, IntentFilter filter, int exportFlag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return activity.registerReceiver(receiver, filter, exportFlag);
        } else {
            return activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Same API-level split as registerReceiverCompat, but for any ContextWrapper rather than only
     * an Activity.
     */
    public static Intent registerReceiverCompatWrapper(ContextWrapper context, BroadcastReceiver receiver, IntentFilter filter, int exportFlag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.registerReceiver(receiver, filter, exportFlag);
        } else {
            return context.registerReceiver(receiver, filter);
        }
    }

    /**
     * The dp argument is converted with spToPx, so the target height follows the user's font scale
     * as well as density. Width keeps the intrinsic aspect ratio. For example, size 48 with an
     * intrinsic 48x24 image gives width 48*48/24 = 96. When the intrinsic height is unknown (-1 or
     * 0), the drawable is made square.
     */
    public static Drawable scaleDrawable(Context context, Drawable d, int dp) {
        if (d == null) return null;

        // mutate is called before setBounds, and the same mutated instance is returned to the
        // caller.
        d = d.mutate();
        int size = spToPx(context, dp);
        int imageH = d.getIntrinsicHeight();
        int imageW = imageH > 0 ? size * d.getIntrinsicWidth() / imageH : size;
        d.setBounds(0, 0, imageW, size);
        return d;
    }

    public static void setAutofillHints(EditText editText, String hint) {
        // setAutofillHints exists only from API 26 (O); on older versions the call is skipped.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            editText.setAutofillHints(hint);
        }
    }

    public static void setBackgroundDrawable(View view, Drawable background) {
        view.setBackground(background);
    }

    public static boolean alwaysTrue() {
        return true;
    }

    /**
     * Makes the first child of the content frame focusable, including in touch mode, so it can
     * take focus when other views give it up. It does nothing if no layout has been set yet.
     */
    public static void makeRootFocusable(Activity activity) {
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (root == null) return;

        root.setFocusableInTouchMode(true);
        root.setFocusable(true);
    }

    public static void setJustification(TextView view, int justificationMode) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            view.setJustificationMode(justificationMode);
        }
    }

    /**
     * Returns early unless the EditText's own context is an Activity. The input method service is
     * still looked up from the activity argument, not from that context.
     */
    public static void setKeyboardVisible(EditText editText, Activity activity, boolean show) {
        if (!(editText.getContext() instanceof Activity)) return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // SHOW_IMPLICIT is only a request: the input method may decline when the user has not
            // asked for the keyboard directly.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Assumes the content frame's first child is a ViewGroup. A null child fails when
     * enableLayoutTransitions calls into it.
     */
    public static void enableRootLayoutTransitions(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        enableLayoutTransitions(root);
    }

    public static void enableLayoutTransitions(ViewGroup viewGroup) {
        LayoutTransition layoutTransition = new LayoutTransition();
        // A new LayoutTransition leaves CHANGING disabled by default. Enabling it also animates
        // size and position changes of the group, not just children being added or removed.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        viewGroup.setLayoutTransition(layoutTransition);
    }

    public interface UrlClickListener {
        void onUrlClick(View view, URLSpan span);
    }

    public static void linkifyUrls(TextView textView, UrlClickListener listener) {
        String text = textView.getText().toString();
        // Text that already holds an anchor after at least one character is used as HTML
        // unchanged. Because '.' does not cross line breaks, text containing a newline never
        // matches and always goes through the wrapping below. That plain text is escaped first,
        // and its line breaks become <br>, so it reads the same once parsed as HTML.
        if (!text.matches(".+?<a\\s+?href=\".+")) {
            // The pattern runs on the HTML-escaped text, so a URL with '&' is captured as '&amp;',
            // which Html.fromHtml turns back into '&' in both the link text and the href. A match
            // ends at the first whitespace.
            Pattern pattern = Pattern.compile("(https?://[^\\s]+)");
            Matcher matcher = pattern.matcher(TextUtils.htmlEncode(text));
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String url = matcher.group(1);
                // Wrapping each URL in quoteReplacement keeps any '$' or '\' in it literal, since
                // appendReplacement would otherwise read them as group references or escapes.
                matcher.appendReplacement(sb, String.format("<a href=\"%s\">%s</a>", Matcher.quoteReplacement(url), Matcher.quoteReplacement(url)));
            }
            matcher.appendTail(sb);
            text = sb.toString().replace("\n", "<br>");
        }

        Spanned spanned = Html.fromHtml(text);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        // Collects every link span, whether it came from the generated anchors or from HTML
        // already in the text.
        URLSpan[] spans = builder.getSpans(0, spanned.length(), URLSpan.class);

        for (URLSpan urlSpan : spans) {
            int startOffset = builder.getSpanStart(urlSpan);
            int endOffset = builder.getSpanEnd(urlSpan);
            int flags = builder.getSpanFlags(urlSpan);
            // Each URLSpan is swapped for a ClickableSpan over the same range with the same flags.
            // Clicks then go to the listener, together with the original span for its URL, instead
            // of opening the link directly.
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    listener.onUrlClick(view, urlSpan);
                }
            };
            builder.setSpan(clickable, startOffset, endOffset, flags);
            builder.removeSpan(urlSpan);
        }
        textView.setText(builder);
        // LinkMovementMethod is what makes ClickableSpans respond to taps. Without it the spans
        // would only be styled text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void setStatusBarColor2(Activity activity, int color) {
        // Skipped on API 35 (VANILLA_ICE_CREAM) and above; there the color is not set at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static int getStatusBarInset(Context context) {
        return getStatusBarOffset(context, false);
    }

    /**
     * Needs API 28 (P) and a view already attached to a window. Before attachment
     * getRootWindowInsets is null and the result is 0.
     */
    public static int getSafeInsetTop(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = view.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    return displayCutout.getSafeInsetTop();
                }
            }
        }
        return 0;
    }

    /**
     * Takes the larger of the framework status-bar dimension and the cutout's safe top inset. For
     * example, 63 px versus 80 px gives 80.
     */
    public static int getStatusBarOrCutoutHeight(View view) {
        return Math.max(getStatusBarHeight(view.getContext()), getSafeInsetTop(view));
    }

    /**
     * Returns 0 when the Activity window is laid out under the status bar, either through the
     * fullscreen layout flag, NO_LIMITS or a translucent status bar, unless includeOverlays is
     * true. That way callers only add padding when content would otherwise start below the bar.
     */
    public static int getStatusBarOffset(Context context, boolean includeOverlays) {
        try {
            if (!includeOverlays && context instanceof Activity) {
                Window window = ((Activity) context).getWindow();
                if ((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) {
                    return 0;
                }
                int windowFlags = window.getAttributes().flags;
                if ((windowFlags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS ||
                        (windowFlags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) {
                    return 0;
                }
            }

            // Below API 29 the framework dimension is used when it exists. From Q on, or when it
            // is missing, the top of the visible display frame is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Resources resources = context.getResources();
                int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    return resources.getDimensionPixelSize(resourceId);
                }
            }

            Rect visibleFrame = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            return visibleFrame.top;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void makeStatusBarTransparent(Activity activity) {
        int sdkInt = Build.VERSION.SDK_INT;
        Window window = activity.getWindow();
        // The mask holds both IN_SCREEN and INSET_DECOR but only IN_SCREEN is set, so this sets
        // one flag and clears the other in a single call.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

        // layoutInDisplayCutoutMode exists from API 28 (P). Portrait windows extend into a
        // short-edge cutout; any other orientation keeps content clear of it.
        if (sdkInt > Build.VERSION_CODES.O_MR1) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }

        setFullscreenLayoutFlags(window.getDecorView());

        // A transparent color only shows content underneath because the layout flags set above let
        // the content draw behind the bar.
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Sets the corner radius to half the view's height, giving pill-shaped ends. For example,
     * height 48 gives radius 24. If the view has not been measured yet, the same runnable runs
     * again once, on the first global layout, and then removes its listener.
     */
    public static void roundCornersWhenLaidOut(View view, GradientDrawable gradientDrawable) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int height = view.getHeight();
                if (height > 0) {
                    gradientDrawable.setCornerRadius(height / 2.f);
                }
            }
        };
        runnable.run();
        if (view.getHeight() <= 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    runnable.run();
                }
            });
        }
    }

    public static void setFullscreenLayoutFlags(View view) {
        // LAYOUT_STABLE keeps the reported insets steady while system bars show and hide.
        // LAYOUT_FULLSCREEN lets the view draw under the status bar.
        int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        view.setSystemUiVisibility(systemUiVisibility);
    }

    public static void showDialog(Context context, AlertDialog dialog) {
        showDialogWithButtons(context, dialog, null, null);
    }

    /**
     * Each overload passes null for the options it does not take. A null color leaves that button
     * unstyled. Every overload centers the message, because they end in centerMessage = true.
     */
    public static void showDialogWithButtons(Context context, AlertDialog dialog, Integer positiveButtonColor, Integer neutralButtonColor) {
        showDialogWithListener(context, dialog, positiveButtonColor, neutralButtonColor, null);
    }

    public static void showDialogWithListener(Context context, AlertDialog dialog, Integer positiveButtonColor, Integer neutralButtonColor, DialogInterface.OnShowListener onShowListener) {
        showDialogWithButtonsAndGravity(context, dialog, positiveButtonColor, neutralButtonColor, null, onShowListener);
    }

    public static void showDialogWithButtonsAndGravity(Context context, AlertDialog dialog, Integer positiveButtonColor, Integer neutralButtonColor, Integer negativeButtonColor, DialogInterface.OnShowListener onShowListener) {
        styleDialogButtons(context, dialog, positiveButtonColor, neutralButtonColor, negativeButtonColor, onShowListener, true);
    }

    /**
     * The dialog's buttons and message view only exist once it is shown, so all styling happens in
     * an OnShowListener. That listener replaces any previous one, which is why a caller's own
     * listener is taken as a parameter and called last.
     */
    public static void styleDialogButtons(Context context, AlertDialog dialog, Integer positiveButtonColor, Integer neutralButtonColor, Integer negativeButtonColor, DialogInterface.OnShowListener onShowListener, boolean centerMessage) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (positiveButtonColor != null) {
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    applyButtonStyle(positiveButton, positiveButtonColor);
                }
                if (neutralButtonColor != null) {
                    Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    applyButtonStyle(neutralButton, neutralButtonColor);
                }
                if (negativeButtonColor != null) {
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    applyButtonStyle(negativeButton, negativeButtonColor);
                }
                if (centerMessage) {
                    TextView messageText = dialog.findViewById(android.R.id.message);
                    if (messageText != null) {
                        messageText.setGravity(Gravity.CENTER);
                    }
                }
                if (onShowListener != null) {
                    onShowListener.onShow(dialogInterface);
                }
            }

            // Assumes the button sits directly inside a LinearLayout whose layout params are
            // MarginLayoutParams. It sets 6 dp margins with double that at the bottom; at density
            // 2 that is 12 px on three sides and 24 px at the bottom.
            private void applyButtonStyle(Button button, @ColorInt int textColor) {
                LinearLayout parent = (LinearLayout) button.getParent();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                int margin = dpToPx(context, 6);
                params.setMargins(margin, margin, margin, margin * 2);
                parent.setLayoutParams(params);

                button.setTextColor(textColor);
                button.setTextSize(dpToPx(context, 6));
            }
        });
    }

    /**
     * The popup is shown while not focusable and is made focusable only after the fullscreen
     * layout flags have been applied to its content view. Each focus change is followed by
     * update(), so the change reaches a window that is already showing.
     */
    public static void showPopupWindow(PopupWindow popup, View parent, int gravity, int x, int y) {
        popup.setFocusable(false);
        popup.update();

        popup.showAtLocation(parent, gravity, x, y);
        setFullscreenLayoutFlags(popup.getContentView());
        popup.setFocusable(true);
        popup.update();
    }

    public static AlertDialog.Builder createMessageDialog(Context context, String message) {
        return createTitledMessageDialog(context, null, message);
    }

    public static AlertDialog.Builder createTitledMessageDialog(Context context, String title, String message) {
        // A '<br>' is put in front of the message unless it already starts with one, so the parsed
        // text begins with a line break. The message must not be null, because startsWith is
        // called on it.
        AlertDialog.Builder ab = new AlertDialog.Builder(context).setMessage(Html.fromHtml(String.format("%s%s", message.startsWith("<br>") ? "" : "<br>", message)));
        // With an empty or null title no custom title view is set, so the builder keeps its
        // default title behavior.
        if (!StringUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(Html.fromHtml(title));
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setPadding(0, ViewUtils.dpToPx(context, 20), 0, 0);
            titleView.setGravity(Gravity.CENTER);
            // Sets the title size in raw pixels from a dimension resource, so the resource's own
            // unit is applied once and not scaled again.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_8sp));
            ab.setCustomTitle(titleView);
        }

        return ab;
    }

    public static String getYoutubePackageName() {
        return "com.google.android.youtube";
    }

    public static ComponentName getLineLaunchComponent() {
        return new ComponentName(getLinePackageName(), "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
    }

    public static String getLineMarketUrl() {
        return getMarketUrl(getLinePackageName());
    }

    public static String getMarketUrl(String packageName) {
        return String.format("market://details?id=%s", packageName);
    }

    public static String getLinePackageName() {
        return "jp.naver.line.android";
    }

    public static int spToPx(Context context, float sp) {
        // Uses scaledDensity rather than density, so the result grows with the user's font-size
        // setting, with the same +0.5 rounding as dpToPx.
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    public static int newViewId() {
        // View.generateViewId returns ids that do not clash with the ids in the app's generated R
        // class.
        return View.generateViewId();
    }

    public static String getAndroidAttributeString(Context context, AttributeSet attrs, String attribute) {
        return getAttributeString(context, "http://schemas.android.com/apk/res/android", attrs, attribute);
    }

    // Resolves a string resource reference, or falls back to the raw attribute value.
    public static String getAttributeString(Context context, String namespace, AttributeSet attrs, String attribute) {
        // A value of 0 means the attribute is not a resource reference, or is absent. Then the
        // literal value is returned, which is null when the attribute is missing.
        int resId = attrs.getAttributeResourceValue(namespace, attribute, 0);
        if (resId == 0) {
            return attrs.getAttributeValue(namespace, attribute);
        }
        return context.getResources().getString(resId);
    }

    // Adds the left/top positions of view and its parents up to, but not including, ancestor.
    public static void addOffsetToAncestor(View ancestor, View view, Point offset) {
        // The ancestor must be in view's parent chain. Recursion stops only on reaching it, and
        // otherwise runs up to a null parent and fails there. Each step adds the view's position
        // relative to its own parent, so the sum is view's position inside ancestor, ignoring
        // scroll offsets.
        if (view == ancestor) return;

        offset.x += view.getLeft();
        offset.y += view.getTop();
        addOffsetToAncestor(ancestor, (View) view.getParent(), offset);
    }

    public static Location getBestLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are queried. The fix with the smallest accuracy radius wins,
        // because a lower getAccuracy value means a tighter estimate. The result is null when no
        // provider has a cached fix. Calling this without location permission lets
        // getLastKnownLocation throw SecurityException.
        for (String provider : locationManager.getProviders(true)) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) continue;

            if (best == null || l.getAccuracy() < best.getAccuracy()) {
                best = l;
            }
            LOG.debug(String.format(">>> getLastKnownLocation: >>>provider: %s, best.getAccuracy(): %s, l.getAccuracy(): %s, best: %s, l: %s<<<",
                    provider, best.getAccuracy(), l.getAccuracy(), best, l));
        }
        return best;
    }

    public static void openMap(Context context, Double latitude, Double longitude, String query) {
        // Does nothing when either coordinate is missing. query is normalized to "" because only
        // the fallback below uses it.
        if (latitude == null || longitude == null) return;

        if (StringUtils.isEmpty(query)) {
            query = "";
        }

        try {
            //noinspection SpellCheckingInspection
            String geo = "https://www.google.com/maps/dir/?api=1&destination=" + latitude + "," + longitude;
            Uri uri = Uri.parse(geo);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // The label goes in parentheses after the coordinates and is percent-encoded. For
            // example, 1.5, 2.5 and query "X" give geo:1.5,2.5?q=1.5%2C2.5%20(X).
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
            String encodedQuery = query.isEmpty() ? (latitude + "," + longitude) : (latitude + "," + longitude + " (" + query + ")");
            Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(encodedQuery));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * onHeightChanged fires once per transition to shown, with the measured keyboard height.
     * onKeyboardHidden fires once per transition to hidden.
     */
    public interface KeyboardListener {
        void onHeightChanged(int keyboardHeight);

        void onKeyboardHidden();
    }

    /**
     * Vector drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size. Any other
     * drawable must be a BitmapDrawable, whose own bitmap is returned. Other types fail the cast,
     * and a missing resource fails on null.
     */
    public static Bitmap drawableToBitmap(Context context, @DrawableRes int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable instanceof VectorDrawable) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } else {
            return ((BitmapDrawable) drawable).getBitmap();
        }
    }

    public static void watchKeyboardVisibility(Activity activity, KeyboardListener listener) {
        // The watcher is not kept anywhere: its listener stays registered on the content view's
        // tree observer for the life of that view.
        new KeyboardVisibilityWatcher(activity, listener).attach();
    }

    public static class KeyboardVisibilityWatcher {
        /**
         * Remembers the last reported state, so the listener gets one call per change instead of
         * one call on every layout pass.
         */
        public boolean keyboardShown = false;
        public final Activity activity;
        public final KeyboardListener listener;

        public KeyboardVisibilityWatcher(Activity activity, KeyboardListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public void attach() {
            final View content = activity.findViewById(android.R.id.content);

            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    content.getWindowVisibleDisplayFrame(r);
                    int screenHeight = content.getRootView().getHeight();

                    // The gap between the root view's bottom and the bottom of the visible frame
                    // is taken as the keyboard. More than 15% of the root height counts as shown.
                    // For example, root 2000 and visible bottom 1200 give 800 > 300. Smaller gaps,
                    // such as a navigation bar, count as hidden.
                    int keypadHeight = screenHeight - r.bottom;

                    if (keypadHeight > screenHeight * 0.15) {
                        if (!keyboardShown) {
                            keyboardShown = true;
                            // Reports the height measured by getSoftInputHeight from the decor
                            // view, not keypadHeight computed here.
                            listener.onHeightChanged(getSoftInputHeight(activity));
                        }
                    } else {
                        if (keyboardShown) {
                            keyboardShown = false;
                            listener.onKeyboardHidden();
                        }
                    }
                }
            });
        }
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static class PunctuationInputFilter implements InputFilter {
        /**
         * When false, '/' is removed from the rejected set so paths and dates can be typed.
         */
        public boolean includeSlash = true;

        public PunctuationInputFilter() {
            this(true);
        }

        public PunctuationInputFilter(boolean includeSlash) {
            this.includeSlash = includeSlash;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The class covers ASCII punctuation, backslash, the ellipsis, the middle dot and the
            // full-width comma and full stop. The replace below looks for the exact escaped "\/"
            // pair within this class.
            String filter = "[.,\\/#!$%\\^&\\*;:{}=\\-_`~()\\[\\]+'\"@?\\\\…·，。]";
            if (!includeSlash) {
                filter = filter.replace("\\/", "");
            }
            for (int i = start; i < end; i++) {
                String s = String.valueOf(source.charAt(i));
                if (s.matches(filter)) {
                    return "";
                }
            }
            return null;
        }
    }

    public static InputFilter createEmojiFilter() {
        return new EmojiInputFilter();
    }

    public static class DecimalInputFilter implements InputFilter {
        public int decimalPlaces = 2;
        public boolean blockLeadingZeros;

        public DecimalInputFilter() {}

        public DecimalInputFilter(int decimalPlaces) {
            this.decimalPlaces = decimalPlaces;
        }

        public DecimalInputFilter(int decimalPlaces, boolean blockLeadingZeros) {
            this.decimalPlaces = decimalPlaces;
            this.blockLeadingZeros = blockLeadingZeros;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Validates the full text as it would look after the edit, not the typed characters
            // alone.
            StringBuilder sb = new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString());
            String newText = sb.toString();
            // matches needs the whole text to fit: at least one digit, then optionally a dot and
            // up to decimalPlaces digits. With 2 places, "12.34" passes and "12.345", ".5" or ""
            // are refused. A deletion still goes through, because returning "" gives the same
            // empty replacement the deletion asked for.
            String filter = String.format("\\d+(\\.\\d{0,%d})?$", decimalPlaces);
            // The leading-zero check only matches all-digit text that starts with 0, such as "0"
            // or "05", so "0.5" is still accepted.
            if ((blockLeadingZeros && newText.matches("^0+\\d*?")) || !newText.matches(filter)) {
                return "";
            }
            return null;
        }
    }

    public static class EmojiInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Tests each UTF-16 code unit. Any surrogate half, meaning any character outside the
            // Basic Multilingual Plane, or any BMP character of type OTHER_SYMBOL rejects the
            // whole chunk.
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }

    public static DisplayCutout getDisplayCutout(Activity activity) {
        // Display.getCutout and Activity.getDisplay need API 30 (R). Earlier versions always get
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return activity.getDisplay().getCutout();
        }
        return null;
    }

    public static class HideKeyboardOnTouchListener implements View.OnTouchListener {
        public Activity activity;

        public HideKeyboardOnTouchListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Hides the keyboard on touch down or move. If something has focus, it also loses
            // focus. Returning false leaves the event to be handled normally by the touched view.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                View view = activity.getCurrentFocus();
                if (view == null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } else {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    view.clearFocus();
                }
            }
            return false;
        }
    }

    public static int getSoftInputHeight(Activity activity) {
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // Root view height minus the bottom of the visible frame. For example, 2000 minus 1300
        // gives 700. A negative gap is clamped to 0.
        int softInputHeight = window.getDecorView().getRootView().getHeight() - rect.bottom;
        LOG.debug(String.format(">>> softInputHeight: >>>%s<<<", softInputHeight));
        return softInputHeight > 0 ? softInputHeight : 0;
    }

    /**
     * A non-ViewGroup argument is tested against cls itself. Otherwise the direct non-group
     * children are checked first, then each child group is searched depth-first in order. The root
     * group and the intermediate groups are never matched themselves, so a cls that is a ViewGroup
     * type is found only when the argument is that view.
     */
    public static <T extends View> T findFirstChildOfType(View view, Class<T> cls) {
        if (cls == null || view == null) return null;

        List<ViewGroup> children = new ArrayList<>();
        if (!(view instanceof ViewGroup)) {
            return cls.isInstance(view) ? cls.cast(view) : null;
        }

        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                children.add((ViewGroup) child);
                continue;
            }
            if (cls.isInstance(child)) {
                return cls.cast(child);
            }
        }
        if (children.isEmpty()) return null;

        for (ViewGroup child : children) {
            View foundView = findFirstChildOfType(child, cls);
            if (foundView != null) {
                //noinspection unchecked
                return (T) foundView;
            }
        }
        return null;
    }

    public static void registerBackCallback(Activity activity, Runnable runnable) {
        // OnBackInvokedDispatcher exists from API 33 (TIRAMISU). Below that nothing is registered
        // and the runnable is never called from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            if (dispatcher != null) {
                dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                    @Override
                    public void onBackInvoked() {
                        runnable.run();
                    }
                });
            }
        }
    }
}
