/*
 * Tests drive the posting wizard as a user would, from the left menu through the type picker, the
 * form, remark, photos, video and contact steps, and then read back through agentApi what the
 * server saved. Helpers here are shared with the paying tests: fromLeftMenu signs in and opens a
 * menu row, rentForm and editForm reach a form, press taps and returns the screen started, find
 * locates a tappable view by its text, and photo writes a small image. press first empties
 * Robolectric's queue of started activities, so the intent it returns belongs to its own tap.
 */
package com.zennotia.mobile.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ActiveItemListActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.Post2Activity;
import com.zennotia.mobile.activity.ExplorerActivity;
import com.zennotia.mobile.activity.Post2Activity2;
import com.zennotia.mobile.activity.Post2Activity3;
import com.zennotia.mobile.activity.Post2Activity5;
import com.zennotia.mobile.activity.Post2QuickActivity;
import com.zennotia.mobile.activity.fragment.HomeMenuFragment;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.home.Journey;
import com.zennotia.mobile.ui.SideMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostListingTest {

    @Before
    public void resetServer() {
        // Called before every test so the server is up before any screen asks it.
        AppDriver.server();
    }

    /** The agent's left menu row 出售物件刊登 (or 出租物件刊登), as a user opens it from the main page. */
    static Intent fromLeftMenu(String row) {
        Journey.login(Journey.AGENT, Journey.AGENT_PASS);
        MainPageActivity main = Journey.toMainPage();
        HomeMenuFragment home = Journey.fragment(main, HomeMenuFragment.class);
        SideMenu left = (SideMenu) main.getLeftMenu();
        // The left menu is opened by the home fragment's menu button, and rows are searched only
        // once it is showing.
        Journey.tap(home.menuButton);
        assertTrue(AppDriver.waitFor(left::isMenuShowing, 5000));
        for (View v : Journey.views(left.menuLayout, View.class)) {
            // A row matches only if it takes taps and shows exactly one text equal to row.
            if (v.hasOnClickListeners() && AppDriver.texts(v).equals(List.of(row))) {
                return Journey.tap(v);
            }
        }
        throw new AssertionError(row + " not in the left menu");
    }

    /** The rent wizard from the left menu (出租物件刊登): 住宅 opened, then type; the form it opens. */
    static Post2Activity3 rentForm(String type) {
        Post2Activity types = AppDriver.launch(fromLeftMenu("出租物件刊登"));
        // 住宅 is found by its text, and its position is used to click the group so its types show.
        android.widget.TextView group = Journey.views(types.expandableList, android.widget.TextView.class).stream()
                .filter(t -> "住宅".equals(t.getText().toString())).findFirst().get();
        int home = types.expandableList.getPositionForView(group);
        types.expandableList.performItemClick(types.expandableList.getChildAt(home), home, 0);
        // A short settle lets the expanded group's children appear before the type is searched.
        AppDriver.settle(300);
        return AppDriver.launch(press(find(types.getWindow().getDecorView(), type)));
    }

    /**
     * A sale listing: the agent pastes a listing's URL on the quick screen (a malformed one first),
     * imports it with its photos and text, picks 電梯大樓, corrects the form (房屋分類 left unchosen
     * first), edits the remark and its tags, adds a photo through the app's own picker, gives a YouTube
     * link and the contact's LINE link (a bad one first), and keeps it in stock.
     */
    @Test
    public void saleListingFromQuickEntryToSaved() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityAdapter.MEDIA_PERMISSIONS);
        Intent intent = fromLeftMenu("出售物件刊登");
        // The sale row starts the wizard with objind S.
        assertEquals("S", intent.getStringExtra("objind"));
        Post2QuickActivity quick = AppDriver.launch(intent);
        android.widget.TextView url = quick.findViewById(R.id.quickPostUrl);
        // Text that is not an address shows the error and the button starts nothing, so press
        // returns null.
        url.setText("七期豪景");
        assertTrue(quick.findViewById(R.id.quickPostErrMsg).isShown());
        assertNull(press(quick.findViewById(R.id.quickPostBtn)));
        // A listing address on the test server (hid 3005) to import from.
        url.setText(System.getProperty("zennotia.server") + "/publish/sellitem/detail?hid=3005");
        quick.findViewById(R.id.quickPostBtn).performClick();
        AppDriver.settle(1500);
        AlertDialog copyright = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppDriver.texts(copyright.getWindow().getDecorView()).contains("請確認您所匯入的物件資料"));
        // The import asks to confirm the copied data; its positive button starts the type picker.
        Intent next = press(copyright.getButton(DialogInterface.BUTTON_POSITIVE));

        Post2Activity types = AppDriver.launch(next);
        List<String> shown = AppDriver.texts(types);
        // The type picker's second text confirms the copy.
        assertTrue(shown.toString(), shown.get(1).matches("已成功複製 .+ 的物件資訊"));
        View elevator = find(types.getWindow().getDecorView(), "電梯大樓");
        Post2Activity3 form = AppDriver.launch(press(elevator));
        assertEquals("七期豪景四房車位", form.formView.getHnameEdt().getText().toString());
        assertTrue(AppDriver.texts(form).containsAll(List.of("價格資訊", "總價 *", "3280")));
        form.formView.getHnameEdt().setText("七期豪景四房 車位另計");
        View save = ((android.view.ViewGroup) form.formView.getNextBtn()).getChildAt(0);
        // Saving with no building category is refused with a toast and starts nothing.
        assertNull(press(save));
        assertEquals("請選擇房屋分類", ShadowToast.getTextOfLatestToast());
        form.formView.buildingSpinner.setSelection(3);
        form.formView.addrNumEdit.setText("88");
        next = press(save);
        // The next step receives the form as a map in the dat extra: the name edited, road and
        // number joined in addr1, and the price as the Double 3280.0.
        Map<?, ?> dat = (Map<?, ?>) next.getSerializableExtra("dat");
        assertEquals("七期豪景四房 車位另計", dat.get("hname"));
        assertEquals("市政路88號", dat.get("addr1"));
        assertEquals("O", dat.get("agetype"));
        assertEquals(3280.0, dat.get("listprice"));

        Activity remark = AppDriver.launch(next);
        remark.findViewById(R.id.btn_remark_edit_action).performClick();
        // Confirms the dialog the remark edit button opens before the remark text is replaced.
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((android.widget.TextView) remark.findViewById(R.id.edit_text_remark)).setText("七期景觀豪宅，近捷運，有車位，近學校。");
        remark.findViewById(R.id.btn_tag_action).performClick();
        AppDriver.settle(1500);
        // Tag recognition on the remark finds three tags; one more picked below gives 4 of 5.
        assertTrue(AppDriver.texts(lastDialog().getWindow().getDecorView()).contains("成功辨識，已幫此物件，辨識到3個特色標籤"));
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent tagIntent = press(remark.findViewById(R.id.tag_summary_block));
        Activity tags = AppDriver.launch(tagIntent);
        find(tags.getWindow().getDecorView(), "景觀戶").performClick();
        tags.findViewById(R.id.btn_action).performClick();
        // The tag screen's result is handed back by hand, as Robolectric does not deliver it.
        shadowOf(remark).receiveResult(tagIntent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        AppDriver.settle(300);
        assertTrue(AppDriver.texts(remark).containsAll(List.of("自選標籤(已選4/5)", "近捷運", "有車位", "近學校", "景觀戶")));

        Post2Activity2 photos = AppDriver.launch(press(remark.findViewById(R.id.btn_next)));
        Intent pick = press(find(photos.getWindow().getDecorView(), "選擇照片"));
        assertEquals(ExplorerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker may take 22, which is 25 less the three imported photos; one picked makes 已選擇
        // 4/25.
        assertEquals(22, pick.getIntExtra(ExplorerActivity.EXTRA_MAX_COUNT, 0));
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                ExplorerActivity.EXTRA_RESULT_URIS, new ArrayList<>(List.of(photo("living.png")))));
        assertTrue(AppDriver.waitFor(() -> !photos.uploadMgr.isUploading(), 10000));
        assertTrue(AppDriver.texts(photos).contains("已選擇 4/25"));

        Activity video = AppDriver.launch(press(find(photos.getWindow().getDecorView(), "下一步")));
        android.widget.TextView youtube = video.findViewById(R.id.edit_text_youtube);
        // An address with no scheme shows the error and blocks 下一步.
        youtube.setText("youtube.com/watch?v=abc");
        assertTrue(video.findViewById(R.id.txt_err_message_youtube).isShown());
        assertNull(press(video.findViewById(R.id.btn_next)));
        youtube.setText("https://youtu.be/dQw4w9WgXcQ");

        Activity contact = AppDriver.launch(press(video.findViewById(R.id.btn_next)));
        android.widget.TextView line = contact.findViewById(R.id.linedaShowUrlInput);
        // A line address with no scheme is refused in a dialog on 庫存 and the contact step stays
        // open.
        line.setText("line.me/hua2001");
        press(find(contact.getWindow().getDecorView(), "庫存"));
        AppDriver.settle(500);
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("LINE 網址格式不正確"));
        assertFalse(contact.isFinishing());
        line.setText("https://line.me/ti/p/hua2001");
        press(find(contact.getWindow().getDecorView(), "庫存"));
        assertTrue(AppDriver.waitFor(contact::isFinishing, 10000));
        Intent result = shadowOf(contact).getResultIntent();
        assertTrue(result.getBooleanExtra("edited", false));
        // The saved listing's ehid comes back in the contact step's result extras.
        String ehid = ActivityAdapter.IntentExtras.read(result).getString(ActivityAdapter.IntentExtras.EHID);

        // what the server keeps: a new listing of the agent's in stock, with what was entered
        JsonObject saved = agentApi("item.publish.get.sellitem.raw", "{\"hid\":\"" + ehid + "\"}").getAsJsonObject();
        assertEquals("七期豪景四房 車位另計", saved.get("hname").getAsString());
        assertEquals(3280.0, saved.get("listprice").getAsDouble(), 0.001);
        assertEquals("台中市西屯區市政路88號", saved.get("addr1").getAsString());
        assertEquals("七期景觀豪宅，近捷運，有車位，近學校。", saved.get("remark").getAsString());
        // The server keeps the tags joined by commas, in its own order, not the order entered.
        assertEquals("近捷運,近學校,有車位,景觀戶", saved.get("custom_tags").getAsString());
        assertEquals("https://youtu.be/dQw4w9WgXcQ", saved.get("youtube").getAsString());
        JsonArray images = saved.getAsJsonArray("surface_image");
        assertEquals(4, images.size());
        // The fourth image, the one picked, is stored under /files/ after upload.
        assertTrue(images.get(3).getAsString().contains("/files/"));
    }

    /** The data of a method's answer, asked as the agent (2001). */
    static JsonElement agentApi(String method, String params) {
        // Unlike PaySteps.api, returns only the envelope's data member, and always as member 2001.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("zennotia.server") + "/api/" + method
                    + "?params=" + URLEncoder.encode(params, "UTF-8")).openConnection();
            c.setRequestProperty("X-Member-Id", "2001");
            // X-Member-Pass is the lowercase hex MD5 of AGENT_PASS, two digits per byte.
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Journey.AGENT_PASS.getBytes(StandardCharsets.UTF_8))) {
                md5.append(String.format("%02x", b));
            }
            c.setRequestProperty("X-Member-Pass", md5.toString());
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("data");
            }
        } catch (Exception e) {
            // Any failure, network or parse, is rethrown naming the method called.
            throw new IllegalStateException(method, e);
        }
    }

    /** A photo on the device: a small PNG in the app's files, as the picker hands it on. */
    static Uri photo(String name) {
        // Written to the cache directory; the same name overwrites the earlier file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 40×30 bitmap compressed to PNG, enough for the upload step to accept.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Uri.fromFile(f);
    }

    /** Editing a listing on sale: its detail's menu → 編輯物件 → the wizard on the listing's type, then its form. */
    @Test
    public void aListingOnSaleIsEditedFromItsDetailsMenu() {
        // Two rows on 曝光上架; the first row is this listing.
        Post2Activity3 form = editForm("曝光上架", 2, "大安森林公園景觀三房", "電梯大樓");
        // the wizard loaded the listing by the member and its hid: the edit form holds its data
        assertEquals("大安森林公園景觀三房", form.formView.getHnameEdt().getText().toString());
        assertTrue(AppDriver.texts(form).containsAll(List.of("修改出售廣告", "復興南路二段", "大安森林華廈", "42.5")));
    }

    /** A short-term rental (3009, saved as 3 months) opens its edit form on 3個月, every choice still offered. */
    @Test
    public void aShortTermRentalsEditFormShowsItsMonths() {
        // The API first makes 3009 a short-term rental of 3, so the form has something to
        // preselect.
        agentApi("item.publish.edit.rentitem", "{\"hid\":\"3009\",\"short_rent\":\"Y\",\"store_rent_day\":\"3\"}");
        android.widget.Spinner days = editForm("上架中物件", 1, "信義區精緻套房", "套房").formView.rentDaySpinner;
        assertEquals("3個月", days.getSelectedItem().toString());
        // The month spinner still offers all six choices.
        assertEquals(6, days.getCount());
    }

    /** The agent's list from the left menu, its first row's detail menu → 編輯物件, then the wizard's type: the edit form. */
    static Post2Activity3 editForm(String menuRow, int rows, String name, String type) {
        Journey.login(Journey.AGENT, Journey.AGENT_PASS);
        MainPageActivity main = Journey.toMainPage();
        ActiveItemListActivity list = AppDriver.launch(Journey.tap(PaySteps.row((SideMenu) main.getLeftMenu(), menuRow)));
        assertTrue(AppDriver.waitFor(() -> list.adapter.getCount() == rows, 10000));
        // The detail menu's first entry, index 0, is 編輯物件.
        shadowOf(PaySteps.detailMenu(list, 0, name)).clickOnItem(0);
        Post2Activity types = AppDriver.launch(AppDriver.nextStarted(2000));
        // The type picker fills itemMap once the listing is loaded; tapping a type earlier would
        // open an empty form.
        assertTrue(AppDriver.waitFor(() -> types.itemMap != null, 10000));
        return AppDriver.launch(press(find(types.getWindow().getDecorView(), type)));
    }

    /** Taps a view (after the app's double-tap guard) and returns the screen it started, if any. */
    static Intent press(View v) {
        // Waits 900 ms so the app's guard against quick repeat taps does not swallow this tap.
        AppDriver.settle(900);
        // Drains activities queued by earlier steps, so only what this tap starts is returned.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what earlier steps started
        }
        v.performClick();
        // Waits up to 3000 ms; null means the tap started no screen.
        return AppDriver.nextStarted(3000);
    }

    /** The view showing text (or its nearest ancestor that takes taps). */
    static View find(View root, String text) {
        for (android.widget.TextView v : Journey.views(root, android.widget.TextView.class)) {
            // The text must match exactly, with no trimming and no check that it is shown, unlike
            // PaySteps.find.
            if (text.equals(v.getText().toString())) {
                View t = v;
                // Climbs to the nearest ancestor with a click listener; with none, the topmost
                // parent view is returned.
                while (!t.hasOnClickListeners() && t.getParent() instanceof View) {
                    t = (View) t.getParent();
                }
                return t;
            }
        }
        // The failure lists every text under root, to show what was on screen.
        throw new AssertionError(text + " not in " + AppDriver.texts(root));
    }

    static androidx.appcompat.app.AlertDialog lastDialog() {
        // The latest dialog must be an androidx AlertDialog, or the cast fails.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A partner-sourced listing on sale (3002, its data's company "PTN"): after 下一步 its edit form hands
     * on to the preview (Post2Activity5), not the remark step; the preview shows the edited name, and
     * 確定修改 saves it and closes as edited, back through the form.
     */
    @Test
    public void aPartnersListingIsPreviewedThenSaved() {
        Journey.login(Journey.AGENT, Journey.AGENT_PASS);
        MainPageActivity main = Journey.toMainPage();
        ActiveItemListActivity onSale = AppDriver.launch(Journey.tap(PaySteps.row((SideMenu) main.getLeftMenu(), "曝光上架")));
        assertTrue(AppDriver.waitFor(() -> onSale.adapter.getCount() == 2, 10000));
        // Row 1 of the two on sale is the partner listing 3002.
        shadowOf(PaySteps.detailMenu(onSale, 1, "信義區捷運兩房")).clickOnItem(0);
        Post2Activity types = AppDriver.launch(AppDriver.nextStarted(2000));
        assertTrue(AppDriver.waitFor(() -> types.itemMap != null, 10000));
        Post2Activity3 form = AppDriver.launch(press(find(types.getWindow().getDecorView(), "電梯大樓")));
        form.formView.getHnameEdt().setText("信義區捷運兩房 降價");
        form.formView.buildingSpinner.setSelection(3);
        form.formView.addrNumEdit.setText("100");
        Intent next = press(((android.view.ViewGroup) form.formView.getNextBtn()).getChildAt(0));
        // For this listing the form's next step is the preview, Post2Activity5.
        assertEquals(Post2Activity5.class.getName(), next.getComponent().getClassName());

        Post2Activity5 preview = AppDriver.launch(next);
        assertTrue(AppDriver.texts(preview.formView).contains("信義區捷運兩房 降價"));
        press(find(preview.getWindow().getDecorView(), "確定修改"));
        assertTrue(AppDriver.waitFor(preview::isFinishing, 10000));
        // The preview's result is handed back to the form, which then closes with edited=true.
        shadowOf(form).receiveResult(next, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(form.isFinishing() && shadowOf(form).getResultIntent().getBooleanExtra("edited", false));
        JsonObject saved = agentApi("item.publish.get.sellitem.raw", "{\"hid\":\"3002\"}").getAsJsonObject();
        assertEquals("信義區捷運兩房 降價", saved.get("hname").getAsString());
        // The saved address joins the server's city and district with the edited road and number
        // 100.
        assertEquals("台北市信義區松仁路100號", saved.get("addr1").getAsString());
    }

}
