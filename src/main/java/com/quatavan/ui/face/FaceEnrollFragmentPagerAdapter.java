/*
 * Serves a fixed list of AbstractFaceFragment pages to a ViewPager and also acts as a page-change
 * listener. On each selection it tells the page being left and the page being shown, then forwards
 * the new position to any extra listeners. currentIndex starts at 0, so selecting page 0 while it
 * is already current fires no callbacks.
 */
package com.quatavan.ui.face;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment的适配器,一个Tab对应一个Fragment,Fragment的视图显示工作交给FragmentManager对象
 */
public class FaceEnrollFragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    /** FragmentManager对象，Fragment的管理器，对Fragment做出各种操作 */
    private FragmentManager fm;
    /** 当前选择的Fragment的索引 */
    private int currentIndex = 0;
    /** ViewPager要显示的Fragment的集合 */
    private List<AbstractFaceFragment> fragmentList;
    /** 额外扩展的翻页监听器 */
    private List<ViewPager.OnPageChangeListener> extraPageChangeListners;

    /**
     * Keeps a reference to the caller's list, not a copy, so later changes to it show through
     * getCount and getItem.
     */
    public FaceEnrollFragmentPagerAdapter(FragmentManager fm, List<AbstractFaceFragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
        this.fm = fm;
        this.extraPageChangeListners = new ArrayList<ViewPager.OnPageChangeListener>();
    }

    @Override
    public Fragment getItem(int position) {
        // Positions stay below getCount, so the modulo returns the same index; an empty list makes
        // it throw ArithmeticException.
        return fragmentList.get(position % fragmentList.size());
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
        // Reselecting the current page skips the leave/show pair, so the same fragment is never
        // told to leave and show at once.
        if (currentIndex == pos) {
            return;
        }

        // The old page is told to leave before the new page is shown, so, for example, the frontal
        // page detaches its camera listener before the next page starts its own work.
        fragmentList.get(currentIndex).onLeaveFragment();
        fragmentList.get(pos).onShowFragment();
        currentIndex = pos;

        for (ViewPager.OnPageChangeListener clnr : extraPageChangeListners) {
            clnr.onPageSelected(pos);
        }
    }

    /**
     * 移除扩展的翻页监听器
     *
     * @param extraPageChangeListner
     */
    public void removeExtraPageChangeListner(ViewPager.OnPageChangeListener extraPageChangeListner) {
        if (!extraPageChangeListners.contains(extraPageChangeListner)) {
            return;
        }
        extraPageChangeListners.remove(extraPageChangeListner);
    }

    /**
     * 增加扩展的翻页监听器
     *
     * @param extraPageChangeListner
     */
    public void addExtraPageChangeListner(ViewPager.OnPageChangeListener extraPageChangeListner) {
        if (extraPageChangeListners.contains(extraPageChangeListner)) {
            return;
        }
        extraPageChangeListners.add(extraPageChangeListner);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every item as changed, so on notifyDataSetChanged the pager drops
        // and re-instantiates all pages.
        return POSITION_NONE;
    }
}
