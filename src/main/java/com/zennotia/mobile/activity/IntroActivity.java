/*
 * Shows a swipeable introduction built from one of two page tables, picked by the intent's "step"
 * extra. Each table row becomes one inflated page and one dot in indicator, and the pages list is
 * served directly by the PagerAdapter. showPage keeps the dot colours and the button text in step
 * with the current page, both on start and on every page change. The next button moves forward or,
 * on the last page, opens the main page, which skip and back on the first page also do.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zennotia.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run introduction, opened by StartActivity: the app's main services on first launch, or,
 * with extra step "1", the publishing services once the member can publish. "略過" or "開始使用" on
 * the last page opens MainPageActivity and closes this screen.
 */
public class IntroActivity extends AppBaseActivity {

    /**
     * Pages of the first launch: icon, title, text.
     */
    public static final Object[][] APP_PAGES = new Object[][]{
            {R.drawable.btn_index_buy, "買屋搜尋", "依區域、總價、格局，快速找到想買的房子"},
            {R.drawable.btn_index_mapsearch, "地圖找屋", "在地圖上瀏覽附近的出售物件"},
            {R.drawable.btn_index_goodhouse, "好屋來找你", "訂閱搜尋條件，新上架與降價物件主動通知你"},
            {R.drawable.btn_index_instantmessenger, "互動訊息", "直接和屋主、經紀人線上聯繫"},
    };

    /**
     * Pages for a member who can publish (step "1").
     */
    public static final Object[][] PUBLISH_PAGES = new Object[][]{
            {R.drawable.btn_index_turbolister, "物件刊登", "出售、出租物件快速刊登"},
            {R.drawable.btn_index_effect_new, "成效追蹤", "掌握每個物件的瀏覽、預約與來電"},
            {R.drawable.btn_index_zanqing_default, "戰情分析", "了解經營區域的潛在買家與行情"},
            {R.drawable.btn_index_reserve, "預約客戶", "即時處理客戶的預約與回電"},
    };

    public ViewPager viewPager;
    public LinearLayout indicator;
    public Button nextButton;
    public final List<View> pages = new ArrayList<View>();

    public boolean isPublishStep() {
        // Comparing from the literal handles a missing extra, which gives null and so the app
        // pages.
        return "1".equals(getIntent().getStringExtra("step"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        viewPager = (ViewPager) findViewById(R.id.intro_pager);
        indicator = (LinearLayout) findViewById(R.id.intro_indicator);
        nextButton = (Button) findViewById(R.id.intro_next);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Each row must hold an Integer drawable then two Strings, or the casts below throw.
        for (Object[] page : isPublishStep() ? PUBLISH_PAGES : APP_PAGES) {
            View view = inflater.inflate(R.layout.intro_page, viewPager, false);
            ((ImageView) view.findViewById(R.id.intro_page_icon)).setImageResource((Integer) page[0]);
            ((TextView) view.findViewById(R.id.intro_page_title)).setText((String) page[1]);
            ((TextView) view.findViewById(R.id.intro_page_text)).setText((String) page[2]);
            pages.add(view);

            // One dot is added per page, so a dot's child index equals its page index, which
            // showPage relies on.
            TextView dot = new TextView(this);
            dot.setText("●");
            dot.setPadding(dpToPx(4F), 0, dpToPx(4F), 0);
            indicator.addView(dot);
        }

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity is the
                // right test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Detaching the view lets instantiateItem add the same view again later without it
                // still having a parent.
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });

        findViewById(R.id.intro_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainPage();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = viewPager.getCurrentItem();
                // With four pages, index 3 is the last and opens the main page instead of
                // advancing.
                if (current >= pages.size() - 1) {
                    openMainPage();
                } else {
                    viewPager.setCurrentItem(current + 1, true);
                }
            }
        });
        // Sets the first page's dot and button text, since no page change has happened yet.
        showPage(0);
    }

    /**
     * Marks the page's dot and names the button: "下一頁", or "開始使用" on the last page.
     */
    public void showPage(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            ((TextView) indicator.getChildAt(i)).setTextColor(i == position
                    ? getResources().getColor(R.color.btn_bg3) : Color.parseColor("#D8D8D8"));
        }
        // With four pages only position 3 shows "開始使用".
        nextButton.setText(position >= pages.size() - 1 ? "開始使用" : "下一頁");
    }

    public void openMainPage() {
        startActivity(new Intent(this, MainPageActivity.class));
        finishActivity(false);
    }

    @Override
    public void onBackPressed() {
        // Back on a later page returns to the previous one; on the first page it leaves the
        // introduction for the main page.
        int current = viewPager.getCurrentItem();
        if (current > 0) {
            viewPager.setCurrentItem(current - 1, true);
            return;
        }
        openMainPage();
    }
}
