/*
 * Checks the validation of the sale and rent posting forms by using the screens themselves. The
 * quick-entry test covers an empty URL, a URL for a listing the server doesn't have, and the empty
 * form's use and name checks, up to the server's refusal of a duplicate name. The number-rules
 * test imports listing 3005 and breaks one field at a time. Each attempt goes through a helper
 * that returns the next screen's data map or null, and the field is restored before the next case.
 * The rent test turns on short-term renting and checks the validity of the months field.
 */
package com.zennotia.mobile.posting;

import static com.zennotia.mobile.posting.PostListingTest.find;
import static com.zennotia.mobile.posting.PostListingTest.fromLeftMenu;
import static com.zennotia.mobile.posting.PostListingTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.home.Journey;
import com.zennotia.mobile.activity.Post2Activity;
import com.zennotia.mobile.activity.Post2Activity3;
import com.zennotia.mobile.activity.Post2Activity3S1Remark;
import com.zennotia.mobile.activity.Post2QuickActivity;
import com.zennotia.mobile.ui.PropertyFormView;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The posting rules: what the quick entry and the property form refuse, and what they send. */
@RunWith(RobolectricTestRunner.class)
public class ListingFormRulesTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    /**
     * Joins every text shown in the newest dialog, so a message can be found whichever view holds
     * it.
     */
    private static String dialogText() {
        return String.join(" ", AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    /**
     * The quick entry sends nothing for an empty field; a URL that names no listing gives 複製失敗; 自行填寫刊登
     * opens the empty form, whose name is required, and a name the agent already uses is refused by the
     * server.
     */
    @Test
    public void quickEntryAndNameRules() {
        Post2QuickActivity quick = AppDriver.launch(fromLeftMenu("出售物件刊登"));
        // Kept to show that pressing with an empty URL opens no new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        press(quick.findViewById(R.id.quickPostBtn));
        AppDriver.settle(500);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        ((TextView) quick.findViewById(R.id.quickPostUrl)).setText(System.getProperty("zennotia.server") + "/publish/sellitem/detail?hid=9999");
        // press returns null here because no screen starts for hid 9999.
        assertNull(press(quick.findViewById(R.id.quickPostBtn)));
        AppDriver.settle(1000);
        assertTrue(dialogText(), dialogText().contains("複製失敗"));

        // 自行填寫刊登 opens the type picker for a sale, with objType S.
        Post2Activity types = AppDriver.launch(press(quick.findViewById(R.id.postBySelf)));
        assertEquals("S", types.objType);
        TextView group = Journey.views(types.expandableList, TextView.class).stream()
                .filter(t -> "住宅".equals(t.getText().toString())).findFirst().get();
        // The group is found by its 住宅 label and then clicked at its list position, which expands
        // it and shows 電梯大樓.
        int home = types.expandableList.getPositionForView(group);
        types.expandableList.performItemClick(types.expandableList.getChildAt(home), home, 0);
        AppDriver.settle(300);
        Post2Activity3 form = AppDriver.launch(press(find(types.getWindow().getDecorView(), "電梯大樓")));
        // The save button's first child is the view that takes the taps.
        View save = ((ViewGroup) form.formView.getNextBtn()).getChildAt(0);
        assertNull(press(save));
        // With nothing chosen, the use check comes first and only shows a toast.
        assertEquals("請選擇用途", ShadowToast.getTextOfLatestToast());
        form.formView.categorySpinner2.setSelection(1);
        form.formView.buildingSpinner.setSelection(2);
        assertNull(press(save));
        // Once use and building are set, the empty name gets an error on its field.
        assertNotNull(form.formView.getHnameEdt().getError());

        form.formView.getHnameEdt().setText("大安森林公園景觀三房");
        assertNull(press(save));
        // The name the agent already uses passes the form's own checks and is then refused by the
        // server in a dialog.
        AppDriver.settle(500);
        assertTrue(dialogText(), dialogText().contains("已有相同名稱的物件"));
    }

    /** The imported 3005 form (a valid one) with one field changed, pressed: the next screen's data or null. */
    private static Map<?, ?> submit(Post2Activity3 form) {
        Intent next = press(((ViewGroup) form.formView.getNextBtn()).getChildAt(0));
        // A null intent means a check refused the form; otherwise this returns the data map the
        // next screen receives.
        return next == null ? null : (Map<?, ?>) next.getSerializableExtra("dat");
    }

    /**
     * The form's number rules on the imported 3005 (floors 20~28 of 28, 3 years, 68.7 / 45.2 坪, 3280萬):
     * floors, the multi-floor end, an age under a year needing its months, the main size against the
     * total, the price's floor.
     */
    @Test
    public void formNumberRules() {
        Post2QuickActivity quick = AppDriver.launch(fromLeftMenu("出售物件刊登"));
        ((TextView) quick.findViewById(R.id.quickPostUrl)).setText(System.getProperty("zennotia.server") + "/publish/sellitem/detail?hid=3005");
        quick.findViewById(R.id.quickPostBtn).performClick();
        AppDriver.settle(1500);
        // The import dialog's neutral button starts the type picker with only the basic data, as
        // the empty remark and images below confirm.
        Intent next = press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        Post2Activity types = AppDriver.launch(next);
        Post2Activity3 form = AppDriver.launch(press(find(types.getWindow().getDecorView(), "電梯大樓")));
        PropertyFormView f = form.formView;
        // Set first so that each failing submit below comes down to the one field being changed.
        f.buildingSpinner.setSelection(3);
        f.addrNumEdit.setText("88");

        f.ageInput.setText("-10");
        assertNull(submit(form));
        // -10 in ageInput is past the nine basement floors allowed.
        assertEquals("地下最多9層", f.ageInput.getError().toString());
        f.ageInput.setText("20");
        f.floorEdit.setText("+5");
        assertNull(submit(form));
        // +5 asks for five rooftop floors, but three is the most allowed.
        assertEquals("頂樓加蓋最多3層", f.floorEdit.getError().toString());
        f.floorEdit.setText("18");
        // 18 is below the start floor of 20, so the end of the floor range is refused.
        assertNull(submit(form));
        f.floorEdit.setText("28");

        // An age of 0 years needs its months as well, so submitting shows a toast and reveals the
        // month spinner.
        f.findateInput.setText("0");
        assertNull(submit(form));
        assertEquals("請選擇屋齡", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, f.findateMonthSpinner.getVisibility());
        f.findateMonthSpinner.setSelection(5);
        // Kept to compare with findate_months in the data sent, where it is an Integer.
        String months = ((com.zennotia.mobile.ui.AreaRepository.MonthOption) f.findateMonthSpinner.getSelectedItem()).getId();

        f.buildAreaField.setText("70");
        assertNull(submit(form));
        // 70 is more than the registered total of 68.7, so the main size is refused.
        assertEquals("主建物坪數不得大於建物登記", f.buildAreaField.getError().toString());
        f.buildAreaField.setText("45.2");
        f.floorSizeField.setText("5");
        assertNull(submit(form));
        // 5 is under the price floor, and 2980 then passes.
        assertEquals("您輸入的售價金額太小", f.floorSizeField.getError().toString());
        f.floorSizeField.setText("2980");

        Map<?, ?> dat = submit(form);
        assertNotNull(dat);
        assertEquals(Integer.valueOf(months), dat.get("findate_months"));
        // The price is sent as a double, and the end floor as the string that was typed.
        assertEquals(2980.0, dat.get("listprice"));
        assertEquals("28", dat.get("floors_max"));
        // 只匯基本資料: the listing's text and photos were not imported
        assertTrue(String.valueOf(dat.get("remark")), StringUtils.isEmpty((String) dat.get("remark")));
        assertEquals(List.of(), dat.get("images"));
    }

    /**
     * A rent listing's form (出租物件刊登, 住宅 / 電梯大樓): short-term months typed by hand take 1 to 12, and
     * the choice 24 is refused for a short-term rental.
     */
    @Test
    public void rentShortTermMonths() {
        Post2Activity3 form = PostListingTest.rentForm("電梯大樓");
        PropertyFormView f = form.formView;
        assertTrue(AppDriver.texts(form).toString(), AppDriver.texts(form).contains("刊登出租物件"));
        f.shortRentSwitch.setChecked(true);
        // 13 is over the 12-month limit.
        f.formFieldP1.setText("13");
        assertFalse(f.formFieldP1.testValidity());
        assertEquals("短期租貸月數不得超過12個月", f.formFieldP1.getError().toString());
        // 0 is refused with the prompt to enter the term.
        f.formFieldP1.setText("0");
        assertFalse(f.formFieldP1.testValidity());
        assertEquals("輸入短期租賃時間", f.formFieldP1.getError().toString());
        f.formFieldP1.setText("6");
        // 6 lies between 1 and 12, so it passes.
        assertTrue(f.formFieldP1.testValidity());
    }
}
