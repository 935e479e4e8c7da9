/*
 * Shows five full-screen intro pages in a ViewPager before opening the sell market analysis
 * screen. Tapping a page moves to the next one, and tapping the last page or the optional skip
 * button starts SellMktAnalyzeActivity and calls finishActivity(false). onCreate asks
 * MemberManager whether to show the skip button before building the layout. The pages list is
 * shared by the adapter and the page-change listener, which forwards each selection to its page.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.browser.ViewUtils;

import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.IntroPageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Five-page intro pager shown before the sell market analysis screen.
 */
public class SellMktAnalyzeIntroActivity extends AppBaseActivity
{
    /**
     * Holds the page views themselves. The adapter adds and removes these same objects instead of
     * inflating new ones.
     */
    public List<IntroPageView> pages = new ArrayList<>();
    public boolean isShowSkip;

    public PagerAdapter createPagerAdapter(final ViewPager pager)
    {
        // Clearing first keeps a second call from appending five more pages.
        pages.clear();
        // The first four pages share a listener that does nothing, and the last page gets null.
        // Page navigation comes from the click listener set in instantiateItem.
        IntroPageView.IntroPageListener listener = new IntroPageView.IntroPageListener() {
            @Override
            public void onAction(View v) {
            }
        };

        pages.add(new IntroPageView(this, R.drawable.paging_01, listener));
        pages.add(new IntroPageView(this, R.drawable.paging_02, listener));
        pages.add(new IntroPageView(this, R.drawable.paging_03, listener));
        pages.add(new IntroPageView(this, R.drawable.paging_04, listener));
        pages.add(new IntroPageView(this, R.drawable.paging_05, null));

        final List<IntroPageView> pageList = pages;
        return new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so an identity check is
                // enough.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The view is only detached; it stays in pageList so it can be added again when
                // the user swipes back.
                container.removeView(pageList.get(position));
            }

            @Override
            public int getCount() {
                return pageList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                View v = pageList.get(position);
                container.addView(v);
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // With five pages, positions 0 to 3 move to the next page and position 4
                        // opens the analyzer. Each instantiation replaces the page's previous
                        // click listener.
                        if (position < getCount() - 1) {
                            pager.setCurrentItem(position + 1);
                        } else {
                            openAnalyzer();
                        }
                    }
                });
                return v;
            }
        };
    }

    public Drawable createPageBackground()
    {
        // Filled rounded rectangle used as the skip button's background.
        GradientDrawable ls = new GradientDrawable();
        ls.setShape(GradientDrawable.RECTANGLE);
        ls.setColor(Color.parseColor("#80000000"));
        ls.setCornerRadius(135F);
        return ls;
    }

    public void initPager(ViewGroup parent)
    {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);
        final ViewPager pager = new ViewPager(this);
        // ConstraintSet.clone in initSkipButton requires every child of the ConstraintLayout to
        // have an id, so the pager needs one too.
        pager.setId(newViewId());
        pager.setLayoutParams(params);
        PagerAdapter adapter = createPagerAdapter(pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // The try block keeps an exception from one page's onPageSelected from crashing
                // the pager; it is only logged.
                try {
                    IntroPageView view = pages.get(i);
                    view.onPageSelected(i);
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                }

            }
        });
        parent.addView(pager);
    }

    public void initSkipButton(ViewGroup parent)
    {
        int ph = dpToPx(4);
        // Vertical padding is half the horizontal padding. At density 2, ph is 8 px and pv is 4
        // px.
        int pv = ph >> 1;

        final TextView button = new TextView(getContext());
        button.setId(newViewId());
        button.setText("跳過介紹");
        button.setTextSize(15F);
        button.setTextColor(Color.WHITE);
        button.setPadding(ph, pv, ph, pv);
        ViewUtils.setBackgroundDrawable(button, createPageBackground());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openAnalyzer();
            }
        });
        // The button is added after the pager so it draws above it, and before cloning so the
        // ConstraintSet includes it.
        parent.addView(button);
        button.setVisibility(isShowSkip ? View.VISIBLE : View.GONE);

        int dpVal = dpToPx(16);
        int margin = dpVal;
        ConstraintSet cs = new ConstraintSet();
        ConstraintLayout cl = (ConstraintLayout) parent;
        cs.clone(cl);
        // Target id 0 is ConstraintSet.PARENT_ID, which pins the button 16 dp from the parent's
        // left edge and twice that, 32 dp, from its top.
        cs.connect(button.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT, margin);
        cs.connect(button.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, margin << 1);
        cs.applyTo(cl);
    }

    public void openAnalyzer()
    {
        // No extras are passed, so the analyzer calls loadAnalysis(null).
        Intent intent = new Intent(this, SellMktAnalyzeActivity.class);
        startActivity(intent);
        finishActivity(false);
    }

    public void buildLayout()
    {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);

        ConstraintLayout parent = new ConstraintLayout(this);
        parent.setId(newViewId());
        parent.setLayoutParams(params);

        // The pager must be added before the skip button for the button's z-order and constraints
        // to work.
        initPager(parent);
        initSkipButton(parent);
        setContentView(parent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MemberManager manager = new MemberManager(this);
        // The result must be ready before buildLayout, because initSkipButton reads isShowSkip to
        // set the button's visibility.
        isShowSkip = manager.markIntroEverShown();
        buildLayout();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);

        // Only records analytics for intents delivered to an instance that already exists. A
        // "from" value of "notice" records the message event, and gaCode is checked only when
        // "from" is absent.
        if (intent.hasExtra("from")) {
            final String from = intent.getStringExtra("from");

            if ("notice".equals(from)) {
                setSearchKey(
                        AnalyticsEvents.messageSellmarketAnalyze);
                return;
            }

        } else if (intent.hasExtra("gaCode")) {
            setSearchKey(intent.getStringExtra("gaCode"));
        }
    }
}
