/*
 * Shows the last enrolment page and, when FaceStore reports auto mode, runs a countdown that
 * closes the host activity. onShowFragment writes the date label and restarts the countdown, and
 * onLeaveFragment or onDestroy cancels it. The countdown is a Runnable that reposts itself on
 * autoProcessHandler and shares the count field with resetAutoProcessHandler. Any click on the
 * button or the page background finishes the activity at once.
 */
package com.quatavan.ui.face;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quatavan.utils.DateUtil;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.android.flexbox.FlexboxLayout;
import com.quatavan.R;
import com.quatavan.util.LogUtil;

public class FaceEnrollCompleteFragment extends AbstractFaceFragment implements View.OnClickListener {
    public static final int INDEX = 6;
    public static final String LOG_TAG = "FaceEnrollCompleteFragment";
    //界面
    private View view;
    private FlexboxLayout upSpaceLayout;
    private BootstrapButton confirmButton;
    private TextView timeTextView;
    //消息循环
    private static final long COUNT_TIME = 5000L;   //倒计时总时长，以毫秒为单位
    private static final long COUNT_INTERVAL = 1000L;   //倒计时频率
    /**
     * Milliseconds left. Each tick shows this value in whole seconds and then lowers it by
     * COUNT_INTERVAL.
     */
    private long count = COUNT_TIME;
    private Handler autoProcessHandler = new Handler();
    private Runnable autoProcessRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself first, so it keeps ticking every second until stopAutoProcessHandler
            // removes the callback.
            autoProcessHandler.postDelayed(autoProcessRunnable, COUNT_INTERVAL);

            //每一秒进来一次
            Integer second = Long.valueOf(count / 1000).intValue();
            confirmButton.setText(second + "秒后关闭");
            // Starting from 5000, the first run (posted with no delay) shows 5 and later runs show
            // 4, 3, 2, 1 and 0; on that sixth run, about five seconds after start, the activity is
            // finished.
            if (count == 0) {
                //执行退出逻辑
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            count = count - COUNT_INTERVAL;
        }
    };

    private void startAutoProcessHandler() {
        if (autoProcessHandler != null) {
            autoProcessHandler.removeCallbacks(autoProcessRunnable);
        }
        // A no-argument Handler binds to the Looper of the thread that calls this method.
        autoProcessHandler = new Handler();
        autoProcessHandler.postDelayed(autoProcessRunnable, 0);
        LogUtil.d(LOG_TAG, "startAutoProcessHandler");
    }

    private void stopAutoProcessHandler() {
        if (autoProcessHandler != null) {
            autoProcessHandler.removeCallbacks(autoProcessRunnable);
        }
        // Nulling the field means the next start builds a new Handler instead of reusing this one.
        autoProcessHandler = null;
        LogUtil.d(LOG_TAG, "stopAutoProcessHandler");
    }

    private void resetAutoProcessHandler() {
        // Without auto mode no countdown runs, and the page stays until it is clicked.
        if (!FaceStore.getInstance().isAuto()) {
            return;
        }
        // The count must be restored before restarting, or a revisit would resume from where the
        // last countdown stopped.
        count = COUNT_TIME;
        stopAutoProcessHandler();
        startAutoProcessHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_enroll_face_complete, null);
        upSpaceLayout = (FlexboxLayout) view.findViewById(R.id.fragment_enroll_up_space_layout);
        if(FaceStore.getInstance().isVertical()) {
            // INVISIBLE rather than GONE hides the spacer but keeps its room in the layout.
            upSpaceLayout.setVisibility(View.INVISIBLE);
        }

        confirmButton = view.findViewById(R.id.btn_fragment_face_enroll_complete);
        timeTextView = view.findViewById(R.id.enroll_face_complete_time);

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
        int id = v.getId();

        // getActivity() is null once the fragment is detached; in that case the click only reaches
        // the superclass handler.
        if (getActivity() != null) {
            getActivity().finish();
        }

        super.onClick(v);
    }

    @Override
    public void onLeaveFragment() {
        stopAutoProcessHandler();
    }

    @Override
    public void onShowFragment() {
        LogUtil.i(LOG_TAG, "FaceEnrollCompleteFragment.onSHowFragment");
        timeTextView.setText(DateUtil.today());
        resetAutoProcessHandler();
    }

    @Override
    public void onChangeFragment(int index) {
        if (viewPaper == null) {
            return;
        }

        viewPaper.setCurrentItem(index, false);
    }
}
