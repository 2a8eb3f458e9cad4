/*
 * Base fragment that reports user activity and auth results through broadcasts. Each click handled
 * by the fragment, and each onOperation call, sends an operation broadcast through the application
 * context, optionally carrying an interval time. leaveFragment runs the subclass hook and then
 * notifies the no-operation listener. The auth result helpers send local broadcasts through a
 * manager obtained in onAttach.
 */
package com.quatavan.ui.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

public abstract class V2AbstractFragment extends Fragment implements View.OnClickListener {

    public static final String INTENT_KEY_INTERVAL_TIME = "intervalTime";
    private OnNoOpsListener noOpsListener;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public abstract void onLeaveFragment();

    public abstract void onShowFragment();

    /**
     * Returns this so the call can be chained when creating the fragment.
     */
    public V2AbstractFragment setNoOpsListener(OnNoOpsListener noOpsListener) {
        this.noOpsListener = noOpsListener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Any view using this fragment as its click listener counts as user activity.
        onOperation();
    }

    public void onOperation() {
        Intent intent = new Intent();
        intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_OPERATION);
        // Sent through the application context as a normal broadcast, not through the local
        // manager.
        QuatavanApplication.getInstance().sendBroadcast(intent);
    }

    public void onOperation(long intervalTime) {
        Intent intent = new Intent();
        // Stored as a long extra under INTENT_KEY_INTERVAL_TIME for receivers to read.
        intent.putExtra(INTENT_KEY_INTERVAL_TIME, intervalTime);
        intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_OPERATION);
        QuatavanApplication.getInstance().sendBroadcast(intent);
    }

    public void leaveFragment() {
        // The subclass hook runs before the listener; with no listener set, only the hook runs.
        onLeaveFragment();
        if (noOpsListener != null) {
            noOpsListener.onNoOption();
        }
    }

    /**
     * Uses the manager set in onAttach, so it needs the fragment attached; the bundle's entries
     * are copied into the intent.
     */
    protected void sendOpenAuthSuccessBroadCast(Bundle bundle) {
        LogUtil.d(getClass().toString(), "openSuccessBroadCast:");
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setAction("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
        localBroadcastManager.sendBroadcast(intent);
    }

    protected void sendOpenAuthFailureBroadCast(Bundle bundle) {
        LogUtil.d(getClass().toString(), "openFailureBroadCast:");
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setAction("QUATAVAN_OPEN_AUTH__FAILURE_ACTION");
        localBroadcastManager.sendBroadcast(intent);
    }
}
