package com.zennotia.mobile.detail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.SellItemDetailActivity3;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Explore2Test {
    @BeforeClass
    public static void up() { AppDriver.server(); }

    static void report(Activity a, String what) {
        AppDriver.settle(1500);
        Intent n2 = Detail.started(a);
        System.out.println("### " + what + " started: " + n2 + (n2 != null ? " " + n2.getExtras() : ""));
        Dialog d = Detail.dialog();
        System.out.println("   dialog: " + d + (d != null ? " " + Detail.texts(d) : ""));
        System.out.println("   toast: " + Detail.toast());
    }

    @Test
    public void explore() {
        Activity list = Detail.resultsList();
        SellItemDetailActivity3 d = Detail.openFromList(list, "信義區捷運兩房");
        AppDriver.print(d);
        Detail.tap(d, "追蹤");
        report(d, "fav");
        Detail.tap(Detail.dialog(), "確定");
        report(d, "confirm");
        Detail.quickLogin(Detail.dialog(), "0912000111");
        report(d, "login");
        System.out.println("fav now " + d.getCurrentItem().isFavorite() + " member " + d.getCurrentMember());
        Detail.tap(d, "互動訊息");
        report(d, "chat");
        Detail.tap(d, "請問還有在賣嗎？");
        report(d, "question");
        Dialog q = Detail.dialog();
        if (q != null) { Detail.tap(q, "送出"); report(d, "question sent"); }
        for (String t : new String[]{"周邊設施", "鄰近生活機能", "大安國小", "市政府站", "找屋管家", "立即預約", "詳細", "周邊"}) {
            View v = Detail.find(Detail.root(d), t);
            System.out.println("## " + t + " " + (v != null));
            if (v == null) continue;
            Detail.tap(d, t);
            report(d, t);
            Dialog dd = Detail.dialog(); if (dd != null) dd.dismiss();
        }
    }
}
