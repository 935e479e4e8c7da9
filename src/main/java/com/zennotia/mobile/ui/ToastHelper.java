package com.zennotia.mobile.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows multi-line notices as a toast with centred text.
 */
public class ToastHelper {

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. Each line of the message is centred,
     * and the toast itself sits in the middle of the screen.
     */
    public static void showToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context.getApplicationContext(), message, duration);
        View view = toast.getView();
        if (view != null) {
            TextView text = view.findViewById(android.R.id.message);
            if (text != null) {
                text.setGravity(Gravity.CENTER);
            }
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
