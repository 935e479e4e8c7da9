/*
 * Builds and shows a transparent, undimmed bottom sheet after a subscribe. It fills one inflated
 * layout with either a one-button variant or a two-button variant, and in the two-button variant
 * the positive button opens the system notification settings. showSubscribeSheet is the entry
 * point: it stops early for a finishing or destroyed activity, or for a notifications-on sheet
 * whose shown flag is already set, then wires views and listeners and calls show last. Its show
 * listener clears backgrounds, calls disableClipping, optionally sets the shown flag, resizes the
 * image through fitHeightToAspectRatio and finally hands the window to the caller's
 * WindowConfigurer.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennotia.mobile.R;
import com.zennotia.mobile.util.StyledText;
import com.zennotia.mobile.util.SubscribeSuccessSheetFlag;
import androidx.core.app.NotificationManagerCompat;

/**
 * Bottom sheet shown after a successful subscribe, either in the
 * notifications-on mode or in the notifications-off mode, which offers a
 * shortcut to the system notification settings.
 */
public final class SubscribeSuccessBottomSheet {

    /**
     * Picks the title, image and button layout; only NOTIFICATIONS_OFF makes the positive button
     * open settings, and only NOTIFICATIONS_ON is skipped once the shown flag is set.
     */
    public enum Mode {
        NOTIFICATIONS_ON,
        NOTIFICATIONS_OFF
    }

    /** Disables child and padding clipping on the view and up to seven of its ancestors. */
    public static void disableClipping(View view) {
        int depth = 0;
        View current = view;
        while (current != null && depth < 8) {
            // Views that are not ViewGroups have no clipping flags to clear, but the walk still
            // passes through them to reach their parents.
            if (current instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) current;
                vg.setClipChildren(false);
                vg.setClipToPadding(false);
            }
            ViewParent parent = current.getParent();
            // At the top of the hierarchy the parent is not a View, so current becomes null and
            // the loop can end before the depth cap.
            current = parent instanceof View ? (View) parent : null;
            depth++;
        }
    }

    /** Sets an ImageView's height to match its drawable's aspect ratio, retrying
     *  on the next frames until the view has been laid out. */
    public static void fitHeightToAspectRatio(final ImageView imageView, int attempt) {
        // Attempts 0 through 8 each post one check, so at most nine frames are spent waiting for a
        // non-zero width before giving up.
        if (attempt > 8) return;
        imageView.post(() -> {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) return;
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            // A missing drawable, or one without an intrinsic size such as a plain color, leaves
            // the height as it is and stops the retries.
            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) return;
            int viewWidth = imageView.getWidth();
            if (viewWidth <= 0) {
                fitHeightToAspectRatio(imageView, attempt + 1);
                return;
            }
            // The cast requires the image's direct parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            // Example: a 600x400 drawable in a 900 px wide view gives round(900 * 400 / 600) = 600
            // px.
            int targetHeight = Math.round(viewWidth * ((float) intrinsicHeight / (float) intrinsicWidth));
            // Params are set again only when the height actually changes, which avoids a needless
            // layout pass.
            if (params.height != targetHeight) {
                params.height = targetHeight;
                imageView.setLayoutParams(params);
            }
        });
    }

    /**
     * Callers can use this to choose the Mode; it reports the app-wide notification switch through
     * the application context.
     */
    public static boolean areNotificationsEnabled(Activity activity) {
        return NotificationManagerCompat.from(activity.getApplicationContext()).areNotificationsEnabled();
    }

    public static void openNotificationSettings(Activity activity) {
        try {
            // On API 26 and above the app's own notification screen is opened; below that the
            // package URI points the app details screen at this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent.putExtra("android.provider.extra.APP_UID", activity.getApplicationInfo().uid);
                }
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // Fall back to generic app details if the notification settings intent fails
            try {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(fallback);
            } catch (Exception ignored) {
                // silently ignore
            }
        }
    }

    /**
     * Called from the show listener, after the zero dim and transparent background below have been
     * set, so whatever it changes on the window takes precedence.
     */
    @FunctionalInterface
    public interface WindowConfigurer {
        void configure(Window window);
    }

    /**
     * markShown sets the flag only when the sheet actually appears; onDismissListener may be null
     * and runs after any dismissal, whether from a button, the back key or a touch outside.
     */
    public static void showSubscribeSheet(
            Activity activity,
            Mode mode,
            boolean markShown,
            WindowConfigurer windowConfigurer,
            Runnable onDismissListener
    ) {
        // A dialog cannot be attached to a finishing or destroyed activity, so nothing is built in
        // that case.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // Do not show the notifications-on sheet again once it has been shown
        if (mode == Mode.NOTIFICATIONS_ON && SubscribeSuccessSheetFlag.isSubscribeSuccessSheetShown(activity)) {
            return;
        }

        final BottomSheetDialog sheet = new BottomSheetDialog(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with a null parent, so the root layout params from the XML are not applied and
        // the dialog supplies its own.
        View content = inflater.inflate(R.layout.sheet_subscribe_success, null);
        sheet.setContentView(content);
        sheet.setCanceledOnTouchOutside(true);

        Window sheetWindow = sheet.getWindow();
        if (sheetWindow != null) {
            // Zero dim keeps the activity fully visible behind the sheet.
            sheetWindow.setDimAmount(0f);
            sheetWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvTitle = content.findViewById(R.id.tvTitle);
        ImageView ivImage = content.findViewById(R.id.ivImage);
        TextView tvMessage = content.findViewById(R.id.tvMessage);
        TextView btnSecondary = content.findViewById(R.id.btnSecondary);
        Space space = content.findViewById(R.id.btnSpace);
        TextView btnPositive = content.findViewById(R.id.btnPositive);

        if (mode == Mode.NOTIFICATIONS_ON) {
            tvTitle.setText(R.string.subscribe_success_title_notifications_on);
            ivImage.setImageResource(R.drawable.img_notification_bell_subscribe_success);
            btnSecondary.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
            btnPositive.setText(R.string.subscription_view_listings);
            // 平均分配靠近底部的按鈕
            LinearLayout.LayoutParams lpPrimary = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
            // Width 0 with weight 1 lets the only visible button fill the whole row, because its
            // sibling and the spacer are GONE.
            lpPrimary.width = 0;
            lpPrimary.weight = 1f;
            btnPositive.setLayoutParams(lpPrimary);
        } else {
            tvTitle.setText(R.string.subscribe_success_title_notifications_off);
            ivImage.setImageResource(R.drawable.img_notification_offline_subscribe_success);
            btnSecondary.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            // 兩個按鈕平分寬度
            btnSecondary.setText(R.string.subscription_view_listings);
            btnPositive.setText(R.string.subscribe_success_go_to_settings);
            LinearLayout.LayoutParams lpPrimary = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
            lpPrimary.width = 0;
            lpPrimary.weight = 1f;
            btnPositive.setLayoutParams(lpPrimary);
            LinearLayout.LayoutParams lpSecondary = (LinearLayout.LayoutParams) btnSecondary.getLayoutParams();
            // With both buttons at width 0 and weight 1, the row's width left over after the
            // visible spacer is split evenly between them.
            lpSecondary.width = 0;
            lpSecondary.weight = 1f;
            btnSecondary.setLayoutParams(lpSecondary);
        }

        String message1 = activity.getString(R.string.subscribe_success_message_line1);
        String message2 = activity.getString(R.string.subscribe_success_message_line2);
        String message3 = activity.getString(R.string.subscribe_success_message_line3);
        final String textColor = "#595959";
        // Joins the three message strings into one styled sequence, all at size 13 in the same
        // gray, with only the middle string in bold.
        CharSequence messageDetail = new StyledText(message1, 13, textColor)
                .add(new StyledText(message2, 13, textColor).bold())
                .add(new StyledText(message3, 13, textColor))
                .toSpanned();
        tvMessage.setText(messageDetail);
        tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);

        // In notifications-on mode this button is GONE, so this listener can only fire in
        // notifications-off mode.
        btnSecondary.setOnClickListener(v -> sheet.dismiss());
        btnPositive.setOnClickListener(v -> {
            // In notifications-on mode the positive button only dismisses the sheet.
            if (mode == Mode.NOTIFICATIONS_OFF) {
                // Settings are launched before dismiss, so the dismiss callback runs while the
                // settings screen is starting.
                openNotificationSettings(activity);
            }
            sheet.dismiss();
        });

        sheet.setOnDismissListener(d -> {
            if (onDismissListener != null) onDismissListener.run();
        });

        sheet.setOnShowListener(dialog -> {
            // Clears the backgrounds of the dialog's wrapping container views, looked up by id, so
            // that only the inflated content draws.
            View containerLayout = sheet.findViewById(R.id.container);
            if (containerLayout != null) {
                containerLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            View bottomSheet = sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
                // disable clipping on the bottom sheet and its ancestors
                disableClipping(bottomSheet);
            }

            // The flag is written on show, not when the sheet is built, so a notifications-on
            // sheet that never appeared does not block later ones.
            if (markShown) {
                SubscribeSuccessSheetFlag.markSubscribeSuccessSheetShown(activity);
            }

            // After layout, fit the ImageView height to the drawable's aspect ratio
            fitHeightToAspectRatio(ivImage, 0);

            // Let the caller configure the dialog window
            if (windowConfigurer != null) {
                Window w = sheet.getWindow();
                if (w != null) windowConfigurer.configure(w);
            }
        });

        // All listeners, the show listener included, are set before this call so that none of them
        // misses the first show.
        sheet.show();
    }
}
