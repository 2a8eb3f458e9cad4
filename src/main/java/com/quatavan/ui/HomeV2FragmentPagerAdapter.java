/*
 * Pager adapter over a fixed list of fragments that is also its own page listener, telling the old
 * page to stop and the new one to start. It must be registered on the ViewPager as a page-change
 * listener, or these callbacks never run.
 */
package com.quatavan.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quatavan.ui.support.V2AbstractFragment;

import java.util.List;

/**
 * 首页的Fragment适配器,一个Tab对应一个Fragment,翻页时通知离开和显示的Fragment
 */
public class HomeV2FragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    /** 当前选择的Fragment的索引 */
    private int currentIndex = 0;
    /** ViewPager要显示的Fragment的集合 */
    private List<V2AbstractFragment> fragmentList;

    public HomeV2FragmentPagerAdapter(FragmentManager fm, List<V2AbstractFragment> fragmentList) {
        super(fm);
        // Position n of the pager is element n of this list.
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int pos) {
        // Re-selecting the page already shown does nothing, so a page is never left and shown
        // again in one step.
        if (currentIndex == pos) {
            return;
        }
        // 旧页面先停止工作,新页面再开始
        fragmentList.get(currentIndex).onLeaveFragment();
        fragmentList.get(pos).onShowFragment();
        currentIndex = pos;
    }
}
