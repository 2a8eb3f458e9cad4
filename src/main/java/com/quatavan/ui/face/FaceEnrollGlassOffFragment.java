/*
 * Shows a single-button page (page 3), which the enroll page moves to after a successful capture.
 * Its button, or a ten-second countdown in auto mode, moves the pager to
 * FaceEnrollFrontalFragment. The countdown is a Runnable that reposts itself every second on
 * autoProcessHandler and writes the remaining seconds onto the button. onShowFragment restarts it
 * from ten, and onLeaveFragment and onDestroy stop it.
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

public class FaceEnrollGlassOffFragment extends AbstractFaceFragment implements View.OnClickListener {
    public static final String LOG_TAG = "FaceEnrollGlassOffFragment";
    private static final long COUNT_TIME = 10000;
    private static final long COUNT_INTERVAL = 1000;

    private Handler autoProcessHandler = new Handler();

    /**
     * Milliseconds left. Starting at 10000 gives labels from (10) down to (0), one per second.
     */
    private long count = COUNT_TIME;

    public static final int INDEX = 3;

    private View view;

    private BootstrapButton confirmButton;

    private FlexboxLayout upSpaceLayout;

    /**
     * 在一个指定的时间后自动触发下一个
     */
    private void startAutoProcessHandler() {

        // Clears any queued tick first so a restart never runs two chains, then posts the first
        // tick at once.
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

        // A null handler means no countdown is running. The queued tick was removed above, so the
        // runnable cannot run against the null field.
        autoProcessHandler = null;
        LogUtil.d(LOG_TAG, "stopAutoProcessHandler");
    }

    /**
     * 重置自动处理器
     */
    private void resetAutoProcessHandler() {
        // Outside auto mode the button keeps its plain label and waits for a click.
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

            // Reposted before the work, so the chain runs every second until stopped, even past
            // the page change at zero.
            autoProcessHandler.postDelayed(
                    autoProcessRunnable, COUNT_INTERVAL);

            int second = Long.valueOf(count / 1000).intValue();

            confirmButton.setText(getContext().getString(R.string.enroll_face_glass_off_your_glass_off_btn) + "(" + second + ")");

            if (count == 0) {
                onChangeFragment(FaceEnrollFrontalFragment.INDEX);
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
        view = inflater.inflate(R.layout.fragment_enroll_face_glass_off, null);

        upSpaceLayout = view.findViewById(R.id.fragment_enroll_up_space_layout);

        if (FaceStore.getInstance().isVertical()) {
            upSpaceLayout.setVisibility(View.INVISIBLE);
        }

        confirmButton = view.findViewById(R.id.btn_fragment_face_enroll_glass_off);
        confirmButton.setOnClickListener(this);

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

        switch (v.getId()) {
            // This page handles its own button before passing the click to the base class, the
            // reverse of the confirm page's order.
            case R.id.btn_fragment_face_enroll_glass_off:
                onChangeFragment(FaceEnrollFrontalFragment.INDEX);
                break;

            default:
                break;
        }

        super.onClick(v);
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
        // Without a pager the change is dropped. The false argument skips the scroll animation.
        if (viewPaper == null) {
            return;
        }
        viewPaper.setCurrentItem(index, false);
    }
}
