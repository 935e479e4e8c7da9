package com.zennotia.mobile.screens;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zennotia.mobile.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Every layout of the app (R.layout's names that src/main/res/layout defines; the libraries' own layouts are
 * inflated by their code, in their themes) inflates in a screen with the app's theme, under a parent.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) {
                continue;
            }
            count++;
            try {
                // A fresh screen each time: a <fragment> tag needs one, and its id may be used once only.
                ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class);
                screen.get().setTheme(R.style.AppTheme);
                FragmentActivity activity = screen.create().start().get();
                FrameLayout parent = new FrameLayout(activity);
                parent.setId(View.generateViewId());
                activity.getLayoutInflater().inflate(field.getInt(null), parent, false);
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                }
                failed.add(field.getName() + ": " + e + (cause != e ? " <- " + cause : ""));
            }
        }
        assertTrue("layouts found", count > 100);
        assertTrue(failed.size() + " of " + count + " layouts fail:\n" + String.join("\n", failed), failed.isEmpty());
    }
}
