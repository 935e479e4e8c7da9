package com.zennotia.mobile.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.ui.ReportFormView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing 信義區捷運兩房 from the detail's toolbar, and reporting it with the report form. */
@RunWith(RobolectricTestRunner.class)
public class ShareReportTest {

    @Before
    public void fresh() {
        Detail.fresh();
    }

    @Test
    public void shareAndReport() {
        SellItemDetailActivity3 detail = Detail.open("3002");

        // The toolbar's share icon: the share sheet with the listing's name and link.
        detail.findViewById(R.id.menu_btn).performClick();
        Intent chooser = Detail.started(detail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("信義區捷運兩房\n") && text.contains("ehid=3002"));

        // The report form: the listing's reasons; no reason chosen, then no note, are refused.
        Detail.tap(detail, "檢舉");
        Dialog dialog = Detail.dialog();
        ReportFormView form = Detail.first(dialog.getWindow().getDecorView(), ReportFormView.class);
        assertTrue(Detail.texts(dialog).contains("價格或資訊不實"));
        Detail.tap(dialog, "送 出");
        assertEquals("請選擇適當的檢舉項目！", Detail.toast());
        Detail.tap(dialog, "價格或資訊不實");
        Detail.tap(dialog, "送 出");
        assertTrue("kept open without a note", dialog.isShowing());
        form.reasonText.setText("實際坪數與刊登不同");
        form.nameField.setText("林小姐");
        form.phoneField.setText("0933111222");
        Detail.tap(dialog, "送 出");
        assertTrue(AppDriver.waitFor(() -> "感謝您的檢舉，我們將盡快處理".equals(Detail.toast()), 5000));
        assertTrue(!dialog.isShowing());
    }
}
