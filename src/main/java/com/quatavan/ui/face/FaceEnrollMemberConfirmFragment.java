/*
 * Shows the member being enrolled and a begin button that moves the pager to the frontal-face
 * page. In auto mode a one-second countdown makes the same move by itself. resetAutoProcessHandler
 * starts the countdown from onCreateView and onShowFragment, and onLeaveFragment and onDestroy
 * stop it. While FaceStore has no record id, each tick keeps the button disabled and holds the
 * count instead of lowering it.
 */
package com.quatavan.ui.face;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.android.flexbox.FlexboxLayout;
import com.quatavan.R;
import com.quatavan.util.LogUtil;

import org.apache.commons.lang3.StringUtils;

public class FaceEnrollMemberConfirmFragment extends AbstractFaceFragment implements View.OnClickListener {

    public static final String LOG_TAG = "FaceEnrollMemberConfirmFragment";
    /**
     * INDEX values are the page positions passed to onChangeFragment and on to
     * viewPaper.setCurrentItem.
     */
    public static final int INDEX = 0;
    private View view;
    private FlexboxLayout upSpaceLayout;
    private FlexboxLayout mainLayout;
    private BootstrapButton beginButton;
    private TextView memberUsernameTextView;

    /**
     * Milliseconds left before the automatic switch. It drops by COUNT_INTERVAL only on ticks
     * where the record id exists.
     */
    private long count = COUNT_TIME;
    private Handler autoProcessHandler = new Handler();
    private Runnable autoProcessRunnable;

    private static final long COUNT_INTERVAL = 1000L;
    private static final long COUNT_TIME = 5000L;

    /**
     * Any tick pending on the old handler is cancelled before the handler is replaced, so a
     * restart never leaves two loops running. The first tick is posted with no delay.
     */
    private void startAutoProcessHandler() {
        if (this.autoProcessHandler != null) {
            this.autoProcessHandler.removeCallbacks(this.autoProcessRunnable);
        }
        this.autoProcessHandler = new Handler();
        this.autoProcessHandler.postDelayed(this.autoProcessRunnable, 0);
        LogUtil.d(LOG_TAG, "startAutoProcessHandler");
    }

    private void stopAutoProcessHandler() {
        if (this.autoProcessHandler != null) {
            this.autoProcessHandler.removeCallbacks(this.autoProcessRunnable);
        }
        // A null handler marks the loop as stopped; the next start builds a fresh one.
        this.autoProcessHandler = null;
        LogUtil.d(LOG_TAG, "stopAutoProcessHandler");
    }

    /**
     * The countdown runs only in auto mode, and each reset restarts it from the full 5000 ms.
     */
    private void resetAutoProcessHandler() {
        if (!FaceStore.getInstance().isAuto()) {
            return;
        }
        this.count = COUNT_TIME;
        stopAutoProcessHandler();
        startAutoProcessHandler();
    }

    public FaceEnrollMemberConfirmFragment() {
        // Ticks once per second; counts down and moves on to face collection once the record exists
        autoProcessRunnable = new Runnable() {

            public void run() {
                // The next tick is scheduled before any other work, so the loop keeps going until
                // stopAutoProcessHandler removes it.
                FaceEnrollMemberConfirmFragment.this.autoProcessHandler.postDelayed(autoProcessRunnable, COUNT_INTERVAL);
                // An empty or whitespace-only record id counts as not yet created.
                if (StringUtils.isEmpty(FaceStore.getInstance().getFaceDataRecordId()) ||
                    StringUtils.isBlank(FaceStore.getInstance().getFaceDataRecordId())) {
                    LogUtil.i(LOG_TAG, "record not create");
                    beginButton.setText("人脸采集初始化中...");
                    beginButton.setClickable(false);
                    beginButton.setEnabled(false);
                } else {
                    // Example after a reset with the record present: ticks show 5, 4, 3, 2, 1 and
                    // 0 at one-second steps. The tick showing 0 switches to the frontal page,
                    // about five seconds after the first tick.
                    int c = Long.valueOf(count / COUNT_INTERVAL).intValue();
                    String s = c + "秒后进入人脸采集";
                    beginButton.setText(s);
                    beginButton.setClickable(true);
                    beginButton.setEnabled(true);
                    if (count == 0) {
                        FaceEnrollMemberConfirmFragment.this.onChangeFragment(FaceEnrollFrontalFragment.INDEX);
                    }
                    count -= COUNT_INTERVAL;
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_enroll_face_member, null);
        upSpaceLayout = view.findViewById(R.id.fragment_enroll_up_space_layout);
        if (FaceStore.getInstance().isVertical()) {
            upSpaceLayout.setVisibility(View.INVISIBLE);
        }
        mainLayout = (FlexboxLayout) view.findViewById(R.id.fragment_enroll_face_layout);
        beginButton = (BootstrapButton)view.findViewById(R.id.btn_fragment_face_enroll_begin);
        memberUsernameTextView = view.findViewById(R.id.member_confirm_username);
        mainLayout.setOnClickListener(this);
        beginButton.setOnClickListener(this);
        // The button starts disabled; in this fragment only a countdown tick with a record id
        // enables it.
        beginButton.setClickable(false);
        beginButton.setEnabled(false);
        view.setOnClickListener(this);
        // A null username shows a fixed placeholder instead.
        memberUsernameTextView.setText(FaceStore.getInstance().getFaceDataUsername() != null ?
            FaceStore.getInstance().getFaceDataUsername(): "未知用户22");
        resetAutoProcessHandler();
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
        super.onClick(v);
        LogUtil.i(LOG_TAG, "onClick");
        // Only the begin button acts here; clicks on the layout and root view reach just the
        // superclass handler.
        switch (v.getId()) {
            case R.id.btn_fragment_face_enroll_begin:
                onChangeFragment(FaceEnrollFrontalFragment.INDEX);
                break;
        }
    }

    @Override 
    public void onLeaveFragment() {
        stopAutoProcessHandler();
    }

    @Override
    public void onShowFragment() {
        LogUtil.i(LOG_TAG, "FaceEnrollMemberConfirmFragment.onSHowFragment");
        LogUtil.i(LOG_TAG, "onClick");
        this.memberUsernameTextView.setText(FaceStore.getInstance().getFaceDataUsername());
        resetAutoProcessHandler();
    }

    @Override
    public void onChangeFragment(int index) {
        LogUtil.i(LOG_TAG, "onChangeFragment: " + index);
        // Without a pager the call is ignored. Otherwise the page changes with no scroll
        // animation.
        if (this.viewPaper == null) {
            return;
        }
        this.viewPaper.setCurrentItem(index, false);
    }
}
