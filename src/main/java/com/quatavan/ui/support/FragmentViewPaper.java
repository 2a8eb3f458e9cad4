package com.quatavan.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages are changed only from code (setCurrentItem); swiping is ignored, so the
 * home tabs and the face-enrolment steps cannot be skipped by a swipe.
 */
public class FragmentViewPaper extends ViewPager {

    public FragmentViewPaper(Context context) {
        super(context);
    }

    public FragmentViewPaper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
