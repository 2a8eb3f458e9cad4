/*
 * Gives fragments an inactivity countdown. Every onOperation(), including each click this fragment
 * receives as a listener, restarts a countdown of the application's screen-saver interval. When
 * the countdown runs out, leaveFragment() calls the subclass's onLeaveFragment() and then the
 * OnNoOpsListener, if one is set.
 */
package com.quatavan.ui.support;

import android.app.Fragment;
import android.os.Handler;
import android.view.View;

import com.quatavan.common.QuatavanApplication;

public abstract class JlbAbstractFragment extends Fragment implements View.OnClickListener {

    private OnNoOpsListener noOpsListener;

    private Handler noOpsHandler = new Handler();

    @Override
    public void onClick(View v) {
        this.onOperation();
    }

    public void setNoOpsListener(OnNoOpsListener noOpsListener) {
        this.noOpsListener = noOpsListener;
    }

    private Runnable leaveTimer = new Runnable() {
        @Override
        public void run() {
            leaveFragment();
        }
    };

    public void onOperation() {
        // Removing first keeps a single pending countdown, so each operation pushes the deadline
        // back instead of adding one.
        if (noOpsHandler != null && leaveTimer != null) {
            noOpsHandler.removeCallbacks(leaveTimer);
            noOpsHandler.postDelayed(leaveTimer, QuatavanApplication.getInstance().getScreenSaverInterval());
        }
    }

    public void leaveFragment() {
        this.onLeaveFragment();
        if (noOpsListener != null)
            noOpsListener.onNoOption();
    }

    /**
     * 移除离开页面的定时器操作
     */
    public void removeLeaveTimer() {
        if (noOpsHandler != null && leaveTimer != null) {
            noOpsHandler.removeCallbacks(leaveTimer);
        }
    }

    public abstract void onLeaveFragment();

    public abstract void onShowFragment();
}
