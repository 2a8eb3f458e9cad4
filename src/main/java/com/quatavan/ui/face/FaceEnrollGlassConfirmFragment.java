/*
 * Shows a yes/no confirmation page inside a pager of face-enrollment pages. Yes leads to page 2
 * (FaceEnrollGlassEnrollFragment) and No leads to FaceEnrollFrontalFragment. When FaceStore
 * reports auto mode, onShowFragment starts a ten-second countdown: a Runnable on
 * autoProcessHandler reposts itself, writes the remaining seconds onto the Yes button, and picks
 * Yes when it reaches zero. onLeaveFragment and onDestroy stop the countdown, and page changes go
 * through the pager held by the base class as viewPaper.
 */
package com.quatavan.ui.face;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.android.flexbox.FlexboxLayout;
import com.quatavan.R;
import com.quatavan.util.LogUtil;

public class FaceEnrollGlassConfirmFragment extends AbstractFaceFragment implements View.OnClickListener {
    public static final String LOG_TAG = "FaceEnrollGlassConfirmFragment";
    /**
     * Countdown length and tick, in milliseconds. The button shows count / 1000, so the label runs
     * from 10 down to 0.
     */
    private static final long COUNT_TIME = 10000;
    private static final long COUNT_INTERVAL = 1000;

    private Handler autoProcessHandler = new Handler();

    /**
     * Milliseconds left. Only resetAutoProcessHandler sets it back to COUNT_TIME, so each show in
     * auto mode starts again from ten.
     */
    private long count = COUNT_TIME;

    public static final int INDEX = 1;

    private View view;
    private FlexboxLayout mainLayout;

    private FlexboxLayout upSpaceLayout;

    private BootstrapButton bootstrapButtonYes;
    private BootstrapButton bootstrapButtonNo;

    /**
     * 在一个指定的时间后自动触发下一个
     */
    private void startAutoProcessHandler() {

        // Drops any tick still queued on the old handler so two countdown chains never run at
        // once. It then posts the first tick with no delay, so the label updates as soon as the
        // page is shown.
        if (autoProcessHandler != null) {
            autoProcessHandler.removeCallbacks(autoProcessRunnable);
        }

        autoProcessHandler = new Handler();
        autoProcessHandler.postDelayed(autoProcessRunnable, 0);
        LogUtil.d(LOG_TAG, "startAutoProcessHandler");
    }

    private void stopAutoProcessHandler() {
        if (autoProcessHandler != null) {
            autoProcessHandler.removeCallbacks(autoProcessRunnable);
        }

        // A null handler marks the countdown as stopped. The removeCallbacks above keeps a queued
        // tick from running against the null field.
        autoProcessHandler = null;
        LogUtil.d(LOG_TAG, "stopAutoProcessHandler");
    }

    /**
     * 重置自动处理器
     */
    private void resetAutoProcessHandler() {
        // Outside auto mode no countdown runs, so the Yes button keeps its plain label and waits
        // for a click.
        if (!FaceStore.getInstance().isAuto()) {
            return;
        }

        count = COUNT_TIME;
        stopAutoProcessHandler();
        startAutoProcessHandler();
    }

    private Runnable autoProcessRunnable = new Runnable() {
        @Override
        public void run() {

            // Reposting before the work keeps the chain ticking every second until
            // stopAutoProcessHandler removes it, including after the page change at zero. Trace:
            // the first tick shows (10), and the eleventh shows (0) and switches pages about ten
            // seconds after the show.
            autoProcessHandler.postDelayed(
                    autoProcessRunnable, COUNT_INTERVAL);

            int second = Long.valueOf(count / 1000).intValue();

            bootstrapButtonYes.setText(getContext().getString(R.string.enroll_face_button_yes) + "(" + second + ")");

            if (count == 0) {
                onChangeFragment(FaceEnrollGlassEnrollFragment.INDEX);
            }

            count -= COUNT_INTERVAL;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_enroll_face_glass_confirm, null);
        mainLayout = view.findViewById(R.id.fragment_enroll_face_glass_confirm_layout);
        upSpaceLayout = view.findViewById(R.id.fragment_enroll_up_space_layout);
        // In vertical mode the top spacer is hidden, but INVISIBLE still keeps its space in the
        // layout.
        if (FaceStore.getInstance().isVertical()) {
            upSpaceLayout.setVisibility(View.INVISIBLE);
        }
        bootstrapButtonYes = view.findViewById(R.id.btn_fragment_face_enroll_glass_confirm_yes);
        bootstrapButtonNo = view.findViewById(R.id.btn_fragment_face_enroll_glass_confirm_no);

        mainLayout.setOnClickListener(this);
        bootstrapButtonYes.setOnClickListener(this);
        bootstrapButtonNo.setOnClickListener(this);

        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        stopAutoProcessHandler();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first. Clicks on the background or main layout fall
        // through to the default branch.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btn_fragment_face_enroll_glass_confirm_yes:
                onChangeFragment(FaceEnrollGlassEnrollFragment.INDEX);
                break;

            case R.id.btn_fragment_face_enroll_glass_confirm_no:
                onChangeFragment(FaceEnrollFrontalFragment.INDEX);
                break;

            default:
                break;
        }
    }

    private void reInitView() {
        bootstrapButtonYes = view.findViewById(R.id.btn_fragment_face_enroll_glass_confirm_yes);
        bootstrapButtonNo = view.findViewById(R.id.btn_fragment_face_enroll_glass_confirm_no);
        bootstrapButtonYes.setOnClickListener(this);
        bootstrapButtonNo.setOnClickListener(this);

    }

    @Override
    public void onLeaveFragment() {
        stopAutoProcessHandler();
    }

    @Override
    public void onShowFragment() {
        LogUtil.i(LOG_TAG, "FaceEnrollGlassConfirmFragment.onSHowFragment");
        resetAutoProcessHandler();
    }

    @Override
    public void onChangeFragment(int index) {
        // Without a pager the page change is dropped. The false argument switches pages without a
        // scroll animation.
        if (viewPaper == null) {
            return;
        }
        viewPaper.setCurrentItem(index, false);
    }
}
