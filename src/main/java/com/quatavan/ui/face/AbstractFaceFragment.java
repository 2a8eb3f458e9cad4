/*
 * Base class for the enrollment step fragments. Each subclass supplies hooks for being shown,
 * changed and left, and receives the shared pager through setViewPaper. A click on the fragment
 * calls onOperation(), which does nothing unless a subclass overrides it. leaveFragment runs the
 * subclass's leave hook first, then notifies the no-ops listener only if one was set.
 */
package com.quatavan.ui.face;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.quatavan.ui.support.FragmentViewPaper;
import com.quatavan.ui.support.OnNoOpsListener;

public abstract class AbstractFaceFragment extends Fragment implements View.OnClickListener {
    public static final String INTENT_KEY_INTERVAL_TIME = "intervalTime";
    protected FragmentViewPaper viewPaper;
    private OnNoOpsListener noOpsListener;
    public abstract void onShowFragment();
    public abstract void onChangeFragment(int direction);
    public abstract void onLeaveFragment();

    public void setDefaultTransition(){};

    /**
     * Returns this so the call can be chained right after construction; passing null turns the
     * notification in leaveFragment off.
     */
    public AbstractFaceFragment setNoOpsListener(OnNoOpsListener listener){
        this.noOpsListener = listener;
        return this;
    }

    public void onOperation(long intervalTime){
    }
    public void onOperation(){
    }

    @Override
    public void onClick(View v) {
        this.onOperation();
    }

    public void leaveFragment(){
        this.onLeaveFragment();
        if(null!=this.noOpsListener){
            this.noOpsListener.onNoOption();
        }
    }

    public void setViewPaper(FragmentViewPaper viewPaper){
        this.viewPaper = viewPaper;
    }
}
