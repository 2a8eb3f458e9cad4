/*
 * Hosts a call's video and status views and tracks whether a call is up. call() marks the call as
 * established, shows the parent view, has the holder record the call and dial, and arms a time
 * limit. handUp() clears the flag, cancels the limit, hangs up the Yunzx leg and tells the holder.
 * A broadcast receiver, registered only while the view is attached, turns call reports into holder
 * callbacks or a hang-up. A Timer counts elapsed seconds and posts the formatted duration to the
 * time text.
 */
package com.quatavan.ui.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatavan.R;
import com.quatavan.base.yunzx.UIDfineAction;
import com.quatavan.base.yunzx.YunzxSdkHelper;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class NeteaseVideoLayout extends LinearLayout implements View.OnClickListener {

    public static final String TAG = NeteaseVideoLayout.class.getSimpleName();

    private View view;
    private LinearLayout remoteLayout;
    private FrameLayout localLayout;
    private LinearLayout logoLayout;
    private RelativeLayout layoutVideoStatus;
    private ImageView handUpBtn;
    private TextView statusTextView;
    private TextView timeTextView;
    private Handler uiHandler;
    private WindowManager windowManager;

    private String callId;
    private String callerId;
    private String calledId;
    private String extendMsg;
    private String openId;

    private OnVideoHandUpListener handupListener;

    /**
     * The field is read and written only inside the synchronized updateNeteaseCallState and
     * isCallEstablished.
     */
    private Boolean isCallEstablished = false;
    public boolean isAnswer = false;

    private boolean showLogoLayout = true;

    private boolean showLocalView = true;

    private long timeout = 25 * 1000;
    private long longTimeout = 40 * 1000;
    /**
     * Milliseconds from call() until callTimeLimit hangs up.
     */
    private long neteaseCallTimeLimit = 55 * 1000;

    public NeteaseVideoLayout(Context context) {
        super(context);
        this.initViews();
    }

    public NeteaseVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    public boolean isShowLogoLayout() {
        return showLogoLayout;
    }

    public void setShowLogoLayout(boolean showLogoLayout) {
        this.showLogoLayout = showLogoLayout;
    }

    public boolean isShowLocalView() {
        return showLocalView;
    }

    public void setShowLocalView(boolean showLocalView) {
        this.showLocalView = showLocalView;
    }

    public void showLogoLayout(int visibility) {
        // With showLogoLayout false, the logo stays GONE whatever visibility is passed.
        if(!this.isShowLogoLayout()) {
            this.logoLayout.setVisibility(GONE);
        }else {
            this.logoLayout.setVisibility(visibility);
        }
    }

    public void setStatusView() {
        // The cast requires the status text's parent to be a LinearLayout, or it throws
        // ClassCastException.
        LayoutParams params = (LayoutParams) this.statusTextView.getLayoutParams();
        params.setMargins(0,0,0,0);
        params.gravity = Gravity.CENTER;
        this.statusTextView.setLayoutParams(params);
    }

    public boolean isHavePMachine;

    public void setupisHavePMacine(boolean _isHavePMachine) {
        this.isHavePMachine = _isHavePMachine;
    }

    public boolean getisCallEstablished() {
        return this.isCallEstablished();
    }

    private void initViews() {
        this.uiHandler = new Handler();
        // Inflated with attachToRoot true, so view is this layout itself and the lookups below
        // search the inflated children.
        this.view = LayoutInflater.from(QuatavanApplication.getInstance().getApplicationContext()).inflate(R.layout.layout_netease_video, this, true);
        this.remoteLayout = (LinearLayout) this.view.findViewById(R.id.layout_video_remote);
        this.localLayout = (FrameLayout) this.view.findViewById(R.id.layout_video_local);
        this.logoLayout = (LinearLayout) this.view.findViewById(R.id.linear_netease_video_logo);
        this.layoutVideoStatus = (RelativeLayout) this.view.findViewById(R.id.layout_video_status);

        this.showLogoLayout(View.GONE);

        this.handUpBtn = (ImageView) this.view.findViewById(R.id.btn_layout_netease_video_stop);
        this.statusTextView = (TextView) this.view.findViewById(R.id.text_layout_netease_video_status);
        this.timeTextView = (TextView) this.view.findViewById(R.id.text_layout_netease_video_time);

        this.windowManager = (WindowManager) QuatavanApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics cover the full display; a display narrower than it is tall counts as
        // portrait.
        this.windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        LogUtil.i(TAG, "window.width: " + displayMetrics.widthPixels);
        LogUtil.i(TAG, "window.height: " + displayMetrics.heightPixels);
        // showTimeText is set here only in portrait; in landscape the duration timer neither
        // counts nor displays until the flag is set from outside.
        if(displayMetrics.widthPixels < displayMetrics.heightPixels) {
            //竖屏
            this.handUpBtn.setVisibility(View.GONE);
            this.statusTextView.setTextColor(Color.GRAY);
            this.timeTextView.setTextColor(Color.GRAY);
            this.showTimeText = true;
        }
        this.handUpBtn.setOnClickListener(this);
    }

    /**
     * Both accessors are synchronized on the layout, so calls from the UI thread and the receiver
     * see one value.
     */
    private synchronized void updateNeteaseCallState(boolean call) {
        synchronized (this.isCallEstablished) {
            this.isCallEstablished = call;
        }
    }

    private synchronized boolean isCallEstablished() {
        synchronized (this.isCallEstablished) {
            return this.isCallEstablished;
        }
    }

    @Override
    public void onClick(View v) {
        // The toast shows before handUp() checks the call state, so it appears even when no call
        // is up.
        if(v.getId() == R.id.btn_layout_netease_video_stop) {
            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "已挂断", Toast.LENGTH_LONG).show();
            handUp();
        }
    }

    public NeteaseVideoLayout setOnVideoHandUpListener(OnVideoHandUpListener handupListener) {
        this.handupListener = handupListener;
        return this;
    }

    /**
     * Starts a call for the holder and returns its new call id. There is no video SDK, so the call
     * counts as established at once: the holder records it and polls its result (acceptCall), and
     * the phone leg goes out over Yunzx (startYunzxCall). Both run after the holder has stored the
     * id. The call ends after neteaseCallTimeLimit at the latest.
     */
    public String call() {
        callId = UUID.randomUUID().toString();
        updateNeteaseCallState(true);
        ((View) getParent()).setVisibility(VISIBLE);
        // Posting defers both holder callbacks until call() has returned the id; handupListener
        // must be set by then.
        uiHandler.post(() -> {
            handupListener.acceptCall();
            handupListener.startYunzxCall();
        });
        // Example: with 55000 ms, a call still up 55 s later is ended by callTimeLimit, the same
        // way as a press of the button.
        uiHandler.postDelayed(callTimeLimit, neteaseCallTimeLimit);
        return callId;
    }

    /**
     * Ends the call, if one is up: the Yunzx leg is hung up and the holder told once.
     */
    public void handUp() {
        if(!isCallEstablished())
            return;
        // The flag clears first, so any report or time limit that arrives later returns at the
        // guard, and onHandUp fires once per call.
        updateNeteaseCallState(false);
        uiHandler.removeCallbacks(callTimeLimit);
        YunzxSdkHelper.getInstance().handUp();
        handupListener.onHandUp();
    }

    /**
     * Kept as a field so the same instance is posted in call() and removed in handUp().
     */
    private final Runnable callTimeLimit = this::handUp;

    /**
     * YzxConnectionService's reports reach every holder's layout; only the one in a call acts.
     * The ring timeout (ACTION_DIAL_STATE) and a hang-up, failed dial or over-long call
     * (ACTION_DIAL_HANGUP) end the call.
     */
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, since registerReceiver was given no Handler.
            LogUtil.i(TAG, "call report: " + intent.getAction() + " in call: " + isCallEstablished());
            if(!isCallEstablished())
                return;
            if(UIDfineAction.ACTION_ANSWER.equals(intent.getAction())) {
                handupListener.acceptYunzxCall();
            }else if(UIDfineAction.ACTION_DTMF.equals(intent.getAction())) {
                handupListener.unlock();
            }else {
                handUp();
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(UIDfineAction.ACTION_ANSWER);
        filter.addAction(UIDfineAction.ACTION_DTMF);
        filter.addAction(UIDfineAction.ACTION_DIAL_STATE);
        filter.addAction(UIDfineAction.ACTION_DIAL_HANGUP);
        // From Android 13 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
        // limits it to broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(callReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(callReceiver, filter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Paired with the registration in onAttachedToWindow, so the receiver is live exactly
        // while the view is attached.
        getContext().unregisterReceiver(callReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Read on the Timer thread at each tick; while it is false, a tick neither counts nor updates
     * the text.
     */
    public boolean showTimeText;

    public void startCallTimer() {
        // Cancelling any earlier Timer keeps a single counter; because stopCallTimer nulls the
        // field, a new Timer is always created.
        this.stopCallTimer();
        if(this.callTimer == null) {
            this.callTimer = new Timer();
        }
        this.secondDuration = 0;
        this.minuteDuration = 0;
        this.hourDuration = 0;
        // Ticks run at a fixed one-second rate starting at delay 0, so the first tick shows 00:01.
        this.callTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(!showTimeText)
                    return;
                StringBuffer timeStrBuff = new StringBuffer();
                secondDuration++;
                // Carries seconds into minutes and minutes into hours. Example: 3725 ticks give 1
                // h 2 min 5 s, shown as 01:02:05; 125 ticks show 02:05 with no hour part.
                if(secondDuration >= 60) {
                    minuteDuration++;
                    secondDuration = 0;
                }
                if(minuteDuration >= 60) {
                    hourDuration++;
                    minuteDuration = 0;
                }
                if(hourDuration != 0) {
                    if(hourDuration < 10)
                        timeStrBuff.append(0);
                    timeStrBuff.append(hourDuration);
                    timeStrBuff.append(":");
                }
                if(minuteDuration < 10)
                    timeStrBuff.append(0);
                timeStrBuff.append(minuteDuration);
                timeStrBuff.append(":");
                if(secondDuration < 10)
                    timeStrBuff.append(0);
                timeStrBuff.append(secondDuration);

                // The text is built on the Timer thread and posted to uiHandler, so the view
                // changes on the thread that built the layout.
                uiHandler.post(()->{
                    if(timeTextView != null)
                        timeTextView.setText(timeStrBuff.toString());
                });
            }
        }, 0, 1 * 1000);
    }

    public void stopCallTimer() {
        if(this.callTimer != null) {
            // Cancelling drops pending ticks; the counters keep their last values until the next
            // startCallTimer resets them.
            this.callTimer.cancel();
            this.callTimer = null;
        }
    }

    /**
     * Changed only by the Timer thread while a timer runs, and reset by startCallTimer.
     */
    private int secondDuration = 0;
    private int minuteDuration = 0;
    private int hourDuration = 0;
    private Timer callTimer = null;

}
