/*
 * Shows a four-page introductory pager whose last page holds an image that opens the main page
 * when tapped. onCreate must set the guide layout before calling initPages, because initPages
 * looks up the ViewPager in that layout. The four page views are inflated once and kept in pages.
 * The pager adapter then adds and removes those same views as the user swipes.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import com.zennotia.mobile.R;

public class GuideActivity extends AppBaseActivity {

    public View firstPage, secondPage, thirdPage, fourthPage;

    public ViewPager viewpager;

    public List<View> pages;

    /**
     * Needs R.layout.guide already set; otherwise the ViewPager lookup finds nothing and
     * setAdapter fails.
     */
    public final void initPages() {
        viewpager = (ViewPager) this.findViewById(R.id.vp_guide);

        LayoutInflater inflater = this.getLayoutInflater();
        inflater = LayoutInflater.from(this);

        // Inflated with no parent so that instantiateItem can later add each view to the pager
        // container.
        firstPage = inflater.inflate(R.layout.guide_first, null);
        secondPage = inflater.inflate(R.layout.guide_second, null);
        thirdPage = inflater.inflate(R.layout.guide_third, null);
        fourthPage = inflater.inflate(R.layout.guide_fourth, null);

        final ImageView fourthBtn = fourthPage.findViewById(R.id.iv_guide);
        // The click handler is attached to the last page only; it starts the main page and then
        // calls finishActivity(false).
        fourthBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent g4 = new Intent(GuideActivity.this, MainPageActivity.class);
                startActivity(g4);

                finishActivity(false);

            }
        });

        // --- 加入內容資料 ---
        pages = new ArrayList<View>();
        pages.add(firstPage);
        pages.add(secondPage);
        pages.add(thirdPage);
        pages.add(fourthPage);

        PagerAdapter guideAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each position always maps to the same inflated view, added here and removed in
                // destroyItem; the view itself is returned as the page key.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // Because instantiateItem returns the page view as its key, identity comparison is
                // enough.
                return arg0 == arg1;
            }
        };

        viewpager.setAdapter(guideAdapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.guide);
        initPages();

    }
}
