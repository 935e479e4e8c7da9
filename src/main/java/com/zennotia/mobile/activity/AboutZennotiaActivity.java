/*
 * Shows the about screen: a toolbar titled with the app's name, the version text from
 * getVersionName, and a link that opens the privacy page in PrivPolActivity.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.ToolbarController;

/**
 * 關於 (More tab): the app's name and version, and its privacy statement.
 */
public class AboutZennotiaActivity extends AppBaseActivity {

    public ToolbarController toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class's setContentView also runs initPageFeatures, and it must come before the
        // findViewById calls below.
        setContentView(R.layout.activity_about_zennotia);

        toolbar = new ToolbarController(this)
                .setTitle(String.format("關於%s", getString(R.string.app_name)));

        TextView version = findViewById(R.id.about_version);
        version.setText(String.format("版本 %s", getVersionName()));

        findViewById(R.id.about_privacy_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap too soon after the previous one is ignored, so a double tap opens one
                // privacy screen.
                if (isRepeatTap()) return;
                Intent intent = new Intent(AboutZennotiaActivity.this, PrivPolActivity.class);
                // The "privacy" web page's URL, without query parameters, goes in the "loc" extra,
                // as the base class passes URLs to its web screens.
                intent.putExtra("loc", getUrl("privacy", null));
                startActivity(intent);
            }
        });
    }
}
