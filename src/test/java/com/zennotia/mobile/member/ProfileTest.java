/*
 * Robolectric tests of the profile screen, MyZennotiaActivity, for an agent and for a plain
 * member, each signed in by phone number through signedIn. The screen's texts are compared with
 * what the profile API returns for that member. For the agent, the avatar is replaced with a photo
 * handed back as the picker's result and then removed. Each change is confirmed by reading
 * app.member.profile through MemberSteps.api. avatarOption handles the media permission request
 * that may come before the avatar's option dialog.
 */
package com.zennotia.mobile.member;

import static com.zennotia.mobile.member.MemberSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ExplorerActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MyZennotiaActivity;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.data.Member;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My profile (我的家園, MyZennotiaActivity): what the profile API says of the member, and the avatar replaced
 * or removed and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    /**
     * Opens the main page, signs in the given number behind it with AppDriver.signIn, and returns
     * the main page brought back with backTo.
     */
    private static MainPageActivity signedIn(String tel) {
        ActivityController<MainPageActivity> main = MemberSteps.openMainPage();
        main.pause().stop();
        AppDriver.signIn(main.get(), tel);
        return MemberSteps.backTo(main);
    }

    /** The avatar's options (asking for the camera and photo permissions first, granted), then one of them. */
    private static void avatarOption(MyZennotiaActivity profile, int option) {
        tap(profile.findViewById(R.id.avatar));
        // The permission request is answered only if the tap asked for one: the app is granted the
        // permissions and the activity receives a result with every one of them granted.
        if (shadowOf(profile).getLastRequestedPermission() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityAdapter.MEDIA_PERMISSIONS);
            // One PERMISSION_GRANTED entry for each requested permission, in the same order.
            int[] granted = new int[ActivityAdapter.MEDIA_PERMISSIONS.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            profile.onRequestPermissionsResult(ActivityAdapter.MEDIA_PERMISSION_REQUEST, ActivityAdapter.MEDIA_PERMISSIONS, granted);
        }
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        // The option is a list index: 0 opens the photo picker and 1 removes the avatar, as the
        // test below uses them.
        shadowOf(options).clickOnItem(option);
        AppDriver.settle(300);
    }

    /**
     * The agent's profile shows the agent's type, email, points, plan and licence. A picked photo
     * is uploaded as the avatar, and removing it gives back the default avatar for member 2001.
     */
    @Test
    public void agentsProfileAndAvatarReplacedThenRemoved() throws Exception {
        MainPageActivity home = signedIn("0922000222");
        tap(home.findViewById(R.id.right));
        tap(home.rightMenu, "我的家園");
        Intent intent = AppDriver.nextStarted(2000);
        assertEquals(MyZennotiaActivity.class.getName(), intent.getComponent().getClassName());
        MyZennotiaActivity profile = AppDriver.launch(intent);
        // A non-empty point text means the profile API has answered and filled the screen.
        assertTrue(AppDriver.waitFor(() -> ((android.widget.TextView) profile.findViewById(R.id.user_point)).getText().length() > 0, 10000));
        List<String> shown = AppDriver.texts(profile);
        // The list of everything shown is the failure message, so a missing text can be seen.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("經紀人", "hua@agent.example", "3500",
                "刊登方案：精選10筆", "優先排序：2組", "房仲職業認證已完成", "(108)北市經字第01234號", "更新認證")));

        // A photo from the phone's album replaces the avatar once sent.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // A real 400 by 300 red PNG is written to the cache directory, so the picker's result
        // points at a file that exists.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        avatarOption(profile, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(ExplorerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is answered as ExplorerActivity would, with a list holding the photo's file
        // URI.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                ExplorerActivity.EXTRA_RESULT_URIS, new ArrayList<>(Arrays.asList(Uri.fromFile(photo)))));
        // The save button sends the new avatar; the screen closes once the upload has answered.
        tap(profile.findViewById(R.id.btn));
        assertTrue(AppDriver.waitFor(profile::isFinishing, 10000));
        assertEquals("上傳成功", ShadowToast.getTextOfLatestToast());
        Member agent = new com.zennotia.mobile.manager.MemberManager(profile).getMember();
        JsonObject saved = MemberSteps.api("app.member.profile", agent, "{}");
        String avatar = saved.getAsJsonObject("data").getAsJsonObject("myprofile").get("image").getAsString();
        // The uploaded avatar is now served from the server's files path.
        assertTrue(avatar, avatar.startsWith(MemberSteps.base() + "/files/avatar-"));

        // Removing it goes back to the default avatar.
        MyZennotiaActivity again = AppDriver.launch(new Intent(home, MyZennotiaActivity.class));
        avatarOption(again, 1);
        tap(again.findViewById(R.id.btn));
        assertTrue(AppDriver.waitFor(again::isFinishing, 10000));
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        saved = MemberSteps.api("app.member.profile", agent, "{}");
        // After removal the profile points at member 2001's default avatar image.
        assertEquals(MemberSteps.base() + "/img/avatar-2001.png",
                saved.getAsJsonObject("data").getAsJsonObject("myprofile").get("image").getAsString());
    }

    /**
     * A plain member's profile shows the member type, email, points and that there is no plan, and
     * hides the licence block and the change button.
     */
    @Test
    public void plainMembersProfileHasNoLicence() {
        MainPageActivity home = signedIn("0912000111");
        tap(home.findViewById(R.id.Head));
        MyZennotiaActivity profile = AppDriver.launch(AppDriver.nextStarted(2000));
        assertTrue(AppDriver.waitFor(() -> ((android.widget.TextView) profile.findViewById(R.id.user_point)).getText().length() > 0, 10000));
        List<String> shown = AppDriver.texts(profile);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("一般會員", "ming@example.com", "120", "目前沒有刊登方案")));
        assertEquals(View.GONE, profile.findViewById(R.id.licenseBlock).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btn_ident_change).getVisibility());
        // Nothing changed: 儲存 only closes the screen.
        tap(profile.findViewById(R.id.btn));
        // Checked at once, with no waitFor: with nothing changed, saving sends nothing.
        assertTrue(profile.isFinishing());
    }
}
