/*
 * Hosts the four main tabs in a pager driven by a bottom navigation bar, puts first use behind an
 * agreement dialog, and shows a banner ad. Tapping a nav item moves the pager. The pager's page
 * change then moves the checked mark, so menu order and fragment order must match. Login and
 * logout, whether reported by a fragment callback or by broadcast, refresh the home and course
 * fragments held at indices 0 and 2. The banner is loaded only once the agreement has been
 * accepted, in this launch or an earlier one.
 */
package com.aldevia.gaozhonghuaxue.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.tencent.tauth.Tencent;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.ui.about_me.AboutMeFragment;
import com.aldevia.gaozhonghuaxue.ui.home.HomeFragment;
import com.aldevia.gaozhonghuaxue.ui.my_course.MyCourseFragment;
import com.aldevia.gaozhonghuaxue.ui.zhishidian.ZhiShiDianFragment;
import com.aldevia.gaozhonghuaxue.utils.AdManager;
import com.aldevia.gaozhonghuaxue.utils.StatusBarUtil;
import com.aldevia.gaozhonghuaxue.widgets.ViewPagerUnSlideable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements
        MyCourseFragment.OnFragmentInteractionListener,
        AboutMeFragment.OnFragmentInteractionListener {

    private ViewPagerUnSlideable mViewPager;
    private TabFragmentAdapter mTabFragmentAdapter;
    /**
     * Built once in onCreate in the order of the bottom menu. Indices 0 and 2 are cast to
     * HomeFragment and MyCourseFragment elsewhere, so this order must not change.
     */
    private List<Fragment> mTabFragments = new ArrayList<>();
    private BottomNavigationView mBottomNavi;
    private RelativeLayout mLayoutBannerContainer;
    /**
     * The menu item currently shown as checked. It is null until the first navigation or page
     * change.
     */
    private MenuItem mBottomNaviMenuItem;
    private UnifiedBannerView mBannerAd;
    private MyBroadcastReceiver mBroadcastReceiver;

    // 底部导航按钮切换监听处理
    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            mBottomNaviMenuItem = item;
            // Each case maps a menu id to the page with the same index, with no smooth scroll, and
            // only home gets dark status icons. For example, tapping the course item shows page 2
            // with light icons.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    mViewPager.setCurrentItem(0, false);
                    setStatusIcon(true);
                    break;

                case R.id.navigation_zhishidian:
                    mViewPager.setCurrentItem(1, false);
                    setStatusIcon(false);
                    break;

                case R.id.navigation_my_course:
                    mViewPager.setCurrentItem(2, false);
                    setStatusIcon(false);
                    break;

                case R.id.navigation_about_me:
                    mViewPager.setCurrentItem(3, false);
                    setStatusIcon(false);
                    break;
            }

            // Returning false stops the bar from checking the item itself. onPageSelected does the
            // checking, so taps and page changes share one path.
            return false;
        }
    };

    // Fragment切换监听处理
    private final ViewPager.OnPageChangeListener mOnFragmentPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

            // Unchecks the previously recorded item. Before any item has been recorded, item 0 is
            // treated as the checked one.
            if (mBottomNaviMenuItem != null) {
                mBottomNaviMenuItem.setChecked(false);
            } else {
                mBottomNavi.getMenu().getItem(0).setChecked(false);
            }

            // The page index is used directly as the menu index, which holds only while both lists
            // share one order.
            mBottomNaviMenuItem = mBottomNavi.getMenu().getItem(position);
            mBottomNaviMenuItem.setChecked(true);

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onLoginComplete() {
        // The casts rely on the fragment order set in onCreate.
        HomeFragment homeFragment = (HomeFragment) this.mTabFragments.get(0);
        MyCourseFragment myCourseFragment = (MyCourseFragment) mTabFragments.get(2);
        if (homeFragment != null && myCourseFragment != null) {
            homeFragment.updateData();
            myCourseFragment.updateData();
        }
    }

    @Override
    public void onExploreCourse() {
        if (mBottomNavi != null) {
            // Selecting the item runs the navigation listener, which moves the pager to page 0 and
            // sets dark icons.
            mBottomNavi.setSelectedItemId(R.id.navigation_home);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The status bar is made transparent with dark icons first, because home is the first page
        // shown.
        StatusBarUtil.setTransparentForImageViewInFragment(this, null);
        this.setStatusIcon(true);
        mViewPager = findViewById(R.id.viewpager);
        mBottomNavi = findViewById(R.id.nav_view);
        mLayoutBannerContainer = findViewById(R.id.layout_banner_container);
        mBottomNavi.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Registered here and unregistered in onDestroy, which ties the receiver to this
        // activity's lifetime.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS);
        intentFilter.addAction(AppConstants.ACTION_ID_USE_COUPON);
        intentFilter.addAction(AppConstants.ACTION_ID_USER_LOGOUT_SUCCESS);
        registerReceiver(mBroadcastReceiver, intentFilter);

        // Titles are kept in a list parallel to the fragments, so index n names fragment n.
        List<String> titles = new ArrayList<>();
        this.mTabFragments.add(new HomeFragment());
        titles.add(getString(R.string.navi_title_home));
        this.mTabFragments.add(new ZhiShiDianFragment());
        titles.add(getString(R.string.navi_title_zhishidian));
        this.mTabFragments.add(new MyCourseFragment());
        titles.add(getString(R.string.navi_title_my_course));
        this.mTabFragments.add(new AboutMeFragment());
        titles.add(getString(R.string.navi_title_about_me));

        mTabFragmentAdapter = new TabFragmentAdapter(getSupportFragmentManager(), mTabFragments, titles);
        mViewPager.setAdapter(mTabFragmentAdapter);
        mViewPager.addOnPageChangeListener(mOnFragmentPageChangeListener);
        // With four pages, a limit of 3 keeps every page alive, so switching tabs does not
        // recreate a fragment.
        mViewPager.setOffscreenPageLimit(3);
        // Goes through the navigation listener, so the first page and its icons are set the same
        // way as a tap.
        mBottomNavi.setSelectedItemId(R.id.navigation_home);

        // While the flag is true, the agreement dialog blocks use. Agreeing clears the flag and
        // starts the ad SDK. Disagreeing closes the activity, so the dialog comes back on the next
        // launch. A user who agreed before gets the banner at once.
        SharedPreferences settings = getSharedPreferences("APP_SETTING", Context.MODE_PRIVATE);
        boolean needShowAgreement = settings.getBoolean("NEED_SHOW_AGREEMENT", true);
        if (needShowAgreement) {
            // The two link targets fill the two placeholders in order. Html.fromHtml later turns
            // each anchor into a URLSpan.
            String htmlString = String.format(Locale.getDefault(), "请在使用我们的服务前，仔细阅读并了解<a href='%s'>《用户协议》</a><a href='%s'>《隐私声明</a>》，同意并接受全部条款后开始使用我们提供的产品和服务。如果你不同意本协议内容，将导致我们无法为你提供完整的服务。",
                    "http://legal.example/agreement_gzhx.html?a", "http://legal.example/privacy_gzhx.html?a");
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, because the dialog supplies its own container.
            @SuppressLint("InflateParams") View verifyDlgLayout = layoutInflater.inflate(R.layout.layout_agreement_dlg, null);

            TextView tvTitle = verifyDlgLayout.findViewById(R.id.tv_agreement_dlg_title);
            TextView tvContent1 = verifyDlgLayout.findViewById(R.id.tv_agreement_dlg_content1);
            TextView tvContent2 = verifyDlgLayout.findViewById(R.id.tv_agreement_dlg_content2);
            Button btnAgree = verifyDlgLayout.findViewById(R.id.btn_agreement_dlg_agree);
            TextView btnDisagree = verifyDlgLayout.findViewById(R.id.btn_agreement_dlg_disagree);

            tvTitle.setText("高中化学教程用户协议");
            tvContent1.setText("感谢你下载并使用高中化学教程APP!");
            tvContent2.setText(getClickableHtml(htmlString));
            // LinkMovementMethod routes taps on the text to its clickable spans; without it the
            // links would not respond.
            tvContent2.setMovementMethod(LinkMovementMethod.getInstance());

            // Not cancelable, so back or an outside tap cannot dismiss it and only the two buttons
            // close it.
            AlertDialog dlg = new AlertDialog.Builder(this).setCancelable(false).setView(verifyDlgLayout).create();

            btnAgree.setOnClickListener(view -> {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("NEED_SHOW_AGREEMENT", false);
                editor.apply();
                dlg.dismiss();
                // Initialises the ad SDK at most once per process, and only after the user has
                // agreed. On later launches the banner is loaded at the end of onCreate.
                if(!MyApplication.mHasGDTInited) {
                    GDTAdSdk.init(getApplicationContext(), AppConstants.GDT_APP_ID);
                    MyApplication.mHasGDTInited = true;
                    loadAd();
                }
            });

            btnDisagree.setOnClickListener(view -> {
                dlg.dismiss();
                finish();
            });

            dlg.show();
        } else {
            loadAd();
        }
    }

    /**
     * Parses the HTML, then replaces each URLSpan with a ClickableSpan over the same range, so the
     * links open inside the app instead. For the agreement text this yields two spans.
     */
    private CharSequence getClickableHtml(String html) {
        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        // All spans are collected before the loop, so the loop changes the builder while iterating
        // a separate array.
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for(final URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }

        return clickableHtmlBuilder;
    }

    private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        // Copies the flags of the original span so the new span covers the same range with the
        // same behaviour. The URLSpan is removed, so a tap reaches this span, not the browser.
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.i("xiao", "URL-click:" + urlSpan.getURL());

                // Only the two known targets open the in-app web view, each with a title and its
                // URL as extras. Any other link does nothing on tap.
                if (urlSpan.getURL().equals("http://legal.example/agreement_gzhx.html?a")) {
                    Intent agreeIntent = new Intent(MainActivity.this, RedWebViewActivity.class);
                    agreeIntent.putExtra("TITLE", "用户服务协议");
                    agreeIntent.putExtra("URL", "http://legal.example/agreement_gzhx.html?a");
                    MainActivity.this.startActivity(agreeIntent);
                } else if (urlSpan.getURL().equals("http://legal.example/privacy_gzhx.html?a")) {
                    Intent privacyIntent = new Intent(MainActivity.this, RedWebViewActivity.class);
                    privacyIntent.putExtra("TITLE", "隐私声明");
                    privacyIntent.putExtra("URL", "http://legal.example/privacy_gzhx.html?a");
                    MainActivity.this.startActivity(privacyIntent);
                }
            }
        };

        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
        clickableHtmlBuilder.removeSpan(urlSpan);
    }

    @Override
    protected void onResume() {
        // This only toggles the container. The banner itself is loaded once the user has agreed.
        if(AdManager.enableAd(this)){
            mLayoutBannerContainer.setVisibility(View.VISIBLE);
        }else{
            mLayoutBannerContainer.setVisibility(View.GONE);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null-checked and then cleared, so unregisterReceiver is called at most once for this
        // receiver.
        if(mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mBannerAd != null) {
            mBannerAd.destroy();
        }
    }

    /**
     * Does nothing while ads are disabled. Otherwise it builds the banner once, adds it at index 0
     * of the container, and requests an ad on every call. No app id is passed here; the agreement
     * path starts the SDK with it.
     */
    private void loadAd() {
        if(AdManager.enableAd(this)) {
            if(mBannerAd == null) {
                mBannerAd = new UnifiedBannerView(MainActivity.this, AppConstants.GDT_BANNER_ID, new UnifiedBannerADListener() {
                    @Override
                    public void onADReceive() {
                        mLayoutBannerContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onADExposure() {
                        mLayoutBannerContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onADClosed() {
                        // Shown only while the activity is not finishing; both buttons just
                        // dismiss it.
                        if(!isFinishing()) {
                            SweetAlertDialog dialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.NORMAL_TYPE)
                                    .setTitleText(getString(R.string.tips))
                                    .setContentText(getString(R.string.purchase_alert_message))
                                    .setConfirmText(getString(R.string.btn_ok))
                                    .setConfirmClickListener(SweetAlertDialog::dismissWithAnimation)
                                    .setCancelText(getString(R.string.btn_cancel))
                                    .setCancelClickListener(SweetAlertDialog::dismissWithAnimation);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onADClicked() {
                    }

                    @Override
                    public void onADLeftApplication() {
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                    }

                    @Override
                    public void onADOpenOverlay() {
                    }

                    @Override
                    public void onADCloseOverlay() {
                    }
                });

                mLayoutBannerContainer.addView(mBannerAd, 0);
            }

            mBannerAd.loadAD();
        }
    }

    /**
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR requests dark status bar icons on a light background. The
     * other visibility bits are preserved.
     */
    protected void setStatusIcon(boolean isBlack) {
        View decorView = getWindow().getDecorView();
        int ui = decorView.getSystemUiVisibility();
        // For example, true ORs the flag into the current bits, and false clears only that bit
        // with AND NOT.
        if (isBlack) {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        decorView.setSystemUiVisibility(ui);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the result to the login SDK together with the listener kept on the application
        // object, which lets a login flow started from this activity report its outcome.
        Tencent.onActivityResultData(requestCode,resultCode,data,((MyApplication)getApplication()).mQQLoginListener);
    }

    /**
     * Serves fragments from the prebuilt list instead of creating them, so a position always maps
     * to the same instance. Titles come from the parallel list at the same index.
     */
    public static class TabFragmentAdapter extends FragmentStatePagerAdapter {
        List<Fragment> mFragmentList;
        List<String> mTitles;

        TabFragmentAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.mFragmentList = fragments;
            this.mTitles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }
    }

    /**
     * Inner rather than static because it reads the activity's fragment list. Login and logout
     * both refresh the same two fragments, and any other action is ignored.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent can arrive without an action, hence the null check before comparing.
            if(action != null) {
                if(action.equals(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS)
                        || action.equals(AppConstants.ACTION_ID_USER_LOGOUT_SUCCESS)) {
                    HomeFragment homeFragment = (HomeFragment) MainActivity.this.mTabFragments.get(0);
                    MyCourseFragment myCourseFragment = (MyCourseFragment) MainActivity.this.mTabFragments.get(2);
                    if (homeFragment != null && myCourseFragment != null) {
                        homeFragment.updateData();
                        myCourseFragment.updateData();
                    }
                }
            }
        }
    }
}
