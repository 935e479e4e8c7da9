package com.zennotia.mobile.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.Post2Activity;
import com.zennotia.mobile.activity.ExplorerActivity;
import com.zennotia.mobile.activity.Post2Activity2;
import com.zennotia.mobile.activity.Post2Activity3;
import com.zennotia.mobile.activity.Post2QuickActivity;
import com.zennotia.mobile.activity.fragment.HomeMenuFragment;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.home.Journey;
import com.zennotia.mobile.ui.SideMenu;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PostListingTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    /** The agent's left menu row 出售物件刊登 (or 出租物件刊登), as a user opens it from the main page. */
    static Intent fromLeftMenu(String row) {
        Journey.login(Journey.AGENT, Journey.AGENT_PASS);
        MainPageActivity main = Journey.toMainPage();
        HomeMenuFragment home = Journey.fragment(main, HomeMenuFragment.class);
        SideMenu left = (SideMenu) main.getLeftMenu();
        Journey.tap(home.menuButton);
        assertTrue(AppDriver.waitFor(left::isMenuShowing, 5000));
        for (View v : Journey.views(left.menuLayout, View.class)) {
            if (v.hasOnClickListeners() && AppDriver.texts(v).equals(List.of(row))) {
                return Journey.tap(v);
            }
        }
        throw new AssertionError(row + " not in the left menu");
    }

    @Test
    public void saleListingFromQuickEntryToSaved() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityAdapter.MEDIA_PERMISSIONS);
        Intent intent = fromLeftMenu("出售物件刊登");
        Post2QuickActivity quick = AppDriver.launch(intent);
        AppDriver.print(quick);
        String base = System.getProperty("zennotia.server");
        quick.findViewById(com.zennotia.mobile.R.id.quickPostUrl);
        ((android.widget.TextView) quick.findViewById(com.zennotia.mobile.R.id.quickPostUrl)).setText(base + "/publish/sellitem/detail?hid=3005");
        quick.findViewById(com.zennotia.mobile.R.id.quickPostBtn).performClick();
        AppDriver.settle(2000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = AppDriver.nextStarted(3000);
        assertNotNull(next);
        Post2Activity p2 = AppDriver.launch(next);
        AppDriver.print(p2);
        tap(p2.getWindow().getDecorView(), "電梯大樓");
        next = AppDriver.nextStarted(3000);
        assertNotNull(next);
        Post2Activity3 form = AppDriver.launch(next);
        AppDriver.print(form);
        form.formView.getHnameEdt().setText("七期豪景四房 車位另計");
        View next3 = ((android.view.ViewGroup) form.formView.getNextBtn()).getChildAt(0);
        next3.performClick();
        AppDriver.settle(1500);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        form.formView.buildingSpinner.setSelection(3);
        form.formView.addrNumEdit.setText("88");
        AppDriver.settle(300);
        next = press(next3);
        System.out.println("NEXT " + next + " " + (next == null ? "" : next.getExtras().get("dat")));
        Activity remark = AppDriver.launch(next);
        AppDriver.print(remark);
        remark.findViewById(R.id.btn_remark_edit_action).performClick();
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((android.widget.TextView) remark.findViewById(R.id.edit_text_remark)).setText("七期景觀豪宅，近捷運，有車位，邊間。");
        remark.findViewById(R.id.btn_tag_action).performClick();
        AppDriver.settle(1500);
        System.out.println("DLG " + AppDriver.texts(lastDialog().getWindow().getDecorView()));
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent tagIntent = press(remark.findViewById(R.id.tag_summary_block));
        Activity tags = AppDriver.launch(tagIntent);
        AppDriver.print(tags);
        tap(tags.getWindow().getDecorView(), "近公園");
        tags.findViewById(R.id.btn_action).performClick();
        shadowOf(remark).receiveResult(tagIntent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        AppDriver.settle(500);
        AppDriver.print(remark);
        next = press(remark.findViewById(R.id.btn_next));
        System.out.println("NEXT " + next + " " + (next == null ? "" : next.getExtras().get("dat")));
        Post2Activity2 photos = AppDriver.launch(next);
        AppDriver.print(photos);
        Intent pick = press(find(photos.getWindow().getDecorView(), "選擇照片"));
        System.out.println("PICK " + pick + " " + pick.getExtras());
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                ExplorerActivity.EXTRA_RESULT_URIS, new java.util.ArrayList<>(List.of(photo("living.png")))));
        AppDriver.waitFor(() -> !photos.uploadMgr.isUploading(), 10000);
        AppDriver.settle(500);
        AppDriver.print(photos);
        next = press(find(photos.getWindow().getDecorView(), "下一步"));
        System.out.println("NEXT " + next + " " + (next == null ? "" : next.getExtras().get("dat")));
        Activity video = AppDriver.launch(next);
        AppDriver.print(video);
        ((android.widget.TextView) video.findViewById(R.id.edit_text_youtube)).setText("youtube.com/watch?v=abc");
        AppDriver.print(video);
        ((android.widget.TextView) video.findViewById(R.id.edit_text_youtube)).setText("https://youtu.be/dQw4w9WgXcQ");
        next = press(video.findViewById(R.id.btn_next));
        Activity contact = AppDriver.launch(next);
        AppDriver.print(contact);
        android.widget.TextView line = contact.findViewById(R.id.linedaShowUrlInput);
        line.setText("line.me/hua2001");
        press(find(contact.getWindow().getDecorView(), "上架"));
        AppDriver.settle(1000);
        System.out.println("DLG " + AppDriver.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        line.setText("https://line.me/ti/p/hua2001");
        next = press(find(contact.getWindow().getDecorView(), "上架"));
        AppDriver.settle(2000);
        System.out.println("NEXT " + next + " " + (next == null ? "" : next.getExtras()) + " finishing=" + contact.isFinishing() + " result=" + shadowOf(contact).getResultCode() + " " + shadowOf(contact).getResultIntent());
        if (next != null) {
            Activity list = AppDriver.launch(next);
            AppDriver.settle(2000);
            AppDriver.print(list);
        }
    }

    /** A photo on the device: a small PNG in the app's files, as the picker hands it on. */
    static android.net.Uri photo(String name) {
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return android.net.Uri.fromFile(f);
    }

    static androidx.appcompat.app.AlertDialog lastDialog() {
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Taps a view (after the app's double-tap guard) and returns the screen it started, if any. */
    static Intent press(View v) {
        AppDriver.settle(900);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what earlier steps started
        }
        v.performClick();
        return AppDriver.nextStarted(5000);
    }

    static View find(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text + " in " + AppDriver.texts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppDriver.settle(300);
    }
}
