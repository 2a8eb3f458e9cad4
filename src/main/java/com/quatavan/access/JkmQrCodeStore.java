/*
 * Holds the shared state for handling QR code messages in one eagerly created singleton: the
 * current message, an init flag, an enable flag, a detection state, a processing state and the
 * time the last message started processing. A caller starts handling with processMessage or
 * waitMessage, which store the message and move the processing state to processing or wait. A
 * result method then does three things: it forwards the outcome to the message's own callback when
 * the message is valid, returns detection to detecting and processing to idle, and drops the
 * message. isProcessTimeInterval and checkWaitTimeout use the stored timestamps to space out and
 * time out handling.
 */
package com.quatavan.access;

import com.quatavan.temperature.TemperatureManager;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

public class JkmQrCodeStore implements JkmQrCodeMessageCallback {
    public static final String TAG = JkmQrCodeStore.class.getSimpleName();
    public static final boolean DETECT = true;
    public static final int STATE_UNINITIALIZED = 0;
    public static final int STATE_INITIALIZED = 1;
    /**
     * Both gaps built on this value use a strict greater-than, so a gap of exactly 7000 ms does
     * not yet count as passed.
     */
    private static final Long JkmQrCodeProcessInterval = 7000L;
    /**
     * 6000 ms; its 1000 ms distance from the process interval is how long a back-dated timestamp
     * leaves before the next code is accepted.
     */
    private static final Long JkmQrCodeInterval = JkmQrCodeProcessInterval - 1000L;

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static JkmQrCodeStore instance = new JkmQrCodeStore();

    /**
     * Cleared by init and by each result method, and set by processMessage and waitMessage.
     */
    private JkmQrCodeMessage jkmQrCodeMessage;

    private volatile int initState = STATE_UNINITIALIZED;

    private DetectState detectState = new DetectState();
    private State state = new State();
    private ProcessState processState = new ProcessState();

    /**
     * Starts at construction time, so isProcessTimeInterval stays false for the first 7000 ms
     * after the class loads.
     */
    private volatile long lastJkmQrCodeProcessTime = TimeUtil
            .currentTimeMillis();

    private JkmQrCodeStore() {

    }

    public static JkmQrCodeStore getInstance() {
        return instance;
    }

    public JkmQrCodeMessage getJkmQrCodeMessage() {
        return jkmQrCodeMessage;
    }

    public void setJkmQrCodeMessage(JkmQrCodeMessage jkmQrCodeMessage) {
        this.jkmQrCodeMessage = jkmQrCodeMessage;
    }

    public int getInitState() {
        return initState;
    }

    public void setInitState(int initState) {
        this.initState = initState;
    }

    public DetectState getDetectState() {
        return detectState;
    }

    public State getState() {
        return state;
    }

    public ProcessState getProcessState() {
        return processState;
    }

    public long getLastJkmQrCodeProcessTime() {
        return lastJkmQrCodeProcessTime;
    }

    public void setLastJkmQrCodeProcessTime(long lastJkmQrCodeProcessTime) {
        this.lastJkmQrCodeProcessTime = lastJkmQrCodeProcessTime;
    }

    /**
     * Leaves the detection and processing states as they are; only the init flag, the enable flag
     * and the held message change.
     */
    public void init() {
        LogUtil.i(TAG, "init");
        setInitState(STATE_INITIALIZED);
        getState().set2Enabled();
        this.setJkmQrCodeMessage(null);
    }

    public boolean isValidFJkmQrCodeMessage() {
        if (getJkmQrCodeMessage() == null) {
            return false;
        }
        return !getJkmQrCodeMessage().isExpired();
    }

    public boolean isInitialized() {
        return STATE_INITIALIZED == getInitState();
    }

    public void setStateUninitialized() {
        this.setInitState(STATE_UNINITIALIZED);
    }

    public void setJkmQrCodeProcessTimeNow() {
        setLastJkmQrCodeProcessTime(TimeUtil.currentTimeMillis());
    }

    // Back-dates the last process time so the next QR code can be processed shortly afterwards
    public void setJkmQrCodeProcessTimePass() {
        // Example: at t = 20000 ms this stores 14000, so isProcessTimeInterval turns true once the
        // clock passes 21000 instead of 27000.
        setLastJkmQrCodeProcessTime(TimeUtil.currentTimeMillis()
                - JkmQrCodeInterval);
    }

    /**
     * Stamping the process time now restarts the 7000 ms gap that isProcessTimeInterval checks.
     */
    public void processMessage(JkmQrCodeMessage jkmQrCodeMessage) {
        LogUtil.i(TAG, "processFaceMessage");
        this.getProcessState().set2Processing();
        this.setJkmQrCodeMessage(jkmQrCodeMessage);
        setJkmQrCodeProcessTimeNow();
    }

    /**
     * Unlike processMessage it leaves the process timestamp alone; set2Wait instead records the
     * wait start that checkWaitTimeout measures against.
     */
    public void waitMessage(JkmQrCodeMessage jkmQrCodeMessage) {
        LogUtil.i(TAG, "waitFaceMessage");
        this.getProcessState().set2Wait();
        this.setJkmQrCodeMessage(jkmQrCodeMessage);
    }

    @Override
    public void onSuccess() {
        // The message's callback is told only when a message is held, passes isValidJkmQrCode and
        // has a callback; the state reset below runs in every case.
        if (this.getJkmQrCodeMessage() != null
                && this.getJkmQrCodeMessage().isValidJkmQrCode()
                && this.getJkmQrCodeMessage().getJkmQrCodeMessageCallback() != null) {
            this.getJkmQrCodeMessage().getJkmQrCodeMessageCallback()
                    .onSuccess();
        }
        LogUtil.i(TAG, "set2Detecting(): onSuccess");
        LogUtil.i(TAG, "set2Idle(): onSuccess");
        // set2Detecting also calls start, which re-checks the init and enable flags.
        this.getDetectState().set2Detecting();
        this.getProcessState().set2Idle();
        // Clearing the message makes a repeated outcome call skip the forward above, though the
        // state reset still runs.
        this.setJkmQrCodeMessage(null);
        this.setJkmQrCodeProcessTimePass();
    }

    @Override
    public void onFailed() {
        if (this.getJkmQrCodeMessage() != null
                && this.getJkmQrCodeMessage().isValidJkmQrCode()
                && this.getJkmQrCodeMessage().getJkmQrCodeMessageCallback() != null) {
            this.getJkmQrCodeMessage().getJkmQrCodeMessageCallback()
                    .onFailed();
        }
        LogUtil.i(TAG, "set2Detecting(): onFailed");
        LogUtil.i(TAG, "set2Idle(): onFailed");
        this.getDetectState().set2Detecting();
        this.getProcessState().set2Idle();
        this.setJkmQrCodeMessage(null);
        this.setJkmQrCodeProcessTimePass();
    }

    @Override
    public void onError() {
        // Also reached from ProcessState.checkWaitTimeout, so a wait that outlasts 7000 ms ends
        // here and reports an error to the message's callback.
        if (this.getJkmQrCodeMessage() != null
                && this.getJkmQrCodeMessage().isValidJkmQrCode()
                && this.getJkmQrCodeMessage().getJkmQrCodeMessageCallback() != null) {
            this.getJkmQrCodeMessage().getJkmQrCodeMessageCallback().onError();
        }
        LogUtil.i(TAG, "set2Detecting(): onError");
        LogUtil.i(TAG, "set2Idle(): onError");
        this.getDetectState().set2Detecting();
        this.getProcessState().set2Idle();
        this.setJkmQrCodeMessage(null);
        this.setJkmQrCodeProcessTimePass();
    }

    /**
     * Forwards onError like onError does, but does not back-date the process time, so the full
     * 7000 ms gap since the last processMessage still applies.
     */
    public void onTimeout() {
        if (this.getJkmQrCodeMessage() != null
                && this.getJkmQrCodeMessage().isValidJkmQrCode()
                && this.getJkmQrCodeMessage().getJkmQrCodeMessageCallback() != null) {
            this.getJkmQrCodeMessage().getJkmQrCodeMessageCallback().onError();
        }
        LogUtil.i(TAG, "set2Detecting(): onTimeout");
        LogUtil.i(TAG, "set2Idle(): onTimeout");
        this.getDetectState().set2Detecting();
        this.getProcessState().set2Idle();
        this.setJkmQrCodeMessage(null);
    }

    /**
     * Example: processed at 10000 ms, this is false at 17000 and true from 17001.
     */
    public boolean isProcessTimeInterval() {
        return JkmQrCodeProcessInterval < TimeUtil.currentTimeMillis()
                - lastJkmQrCodeProcessTime;
    }

    /**
     * The enable flag starts false, so this returns true until init or set2Enabled runs.
     */
    public boolean isFaceDetectUnavailable() {
        return !getInstance().getState().isEnabled()
                || getInstance().getDetectState().isStop();
    }

    public class DetectState {
        public static final int DETECTING_STATE_DETECTING = 0;
        public static final int DETECTING_STATE_STOP = 1;
        public static final int DETECTING_STATE_STARTING = 2;

        private volatile int state = DETECTING_STATE_DETECTING;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public boolean isDetecting() {
            return DETECTING_STATE_DETECTING == getState();
        }

        public boolean isStop() {
            return DETECTING_STATE_STOP == getState();
        }

        public boolean isStarting() {
            return DETECTING_STATE_STARTING == getState();
        }

        public void set2Detecting() {
            LogUtil.i(TAG, "set2Detecting");
            setState(DETECTING_STATE_DETECTING);
            // start runs after the state is already detecting, which is one of the conditions it
            // checks.
            start();
        }

        public void set2Starting() {
            LogUtil.i(TAG, "set2Starting");
            setState(DETECTING_STATE_STARTING);
        }

        public void set2Stop() {
            LogUtil.i(TAG, "set2Stop");
            setState(DETECTING_STATE_STOP);
            stop();
        }

        public void start() {
            // The starting state acts as a guard so a start already under way is not re-entered.
            if (this.isStarting() || !DETECT) {
                return;
            }
            // Acts only when the store is initialized, enabled and detecting; otherwise the state
            // is left as it is.
            if (JkmQrCodeStore.getInstance().isInitialized()
                    && JkmQrCodeStore.getInstance().getState().isEnabled()
                    && JkmQrCodeStore.getInstance().getDetectState()
                    .isDetecting()) {
                try {
                    LogUtil.i(TAG, "start");
                    // The state passes through starting and ends as detecting, and the catch also
                    // leaves it detecting.
                    set2Starting();
                    setState(DETECTING_STATE_DETECTING);
                } catch (Exception e) {
                    setState(DETECTING_STATE_DETECTING);
                    LogUtil.e(TAG, e);
                }
            }
        }

        /**
         * Only logs; set2Stop has already stored the stop state before calling it.
         */
        public void stop() {
            if (!DETECT) {
                return;
            }
            LogUtil.i(TAG, "stop");
        }
    }

    public class ProcessState {
        public static final int PROCESS_STATE_IDLE = 0;
        public static final int PROCESS_STATE_WAIT = 1;
        public static final int PROCESS_STATE_PROCESSING = 2;

        private volatile int state = PROCESS_STATE_IDLE;
        /**
         * Starts at construction time and is refreshed only by set2Wait.
         */
        private volatile long lastJkmWaitTime = TimeUtil.currentTimeMillis();

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public boolean isIdle() {
            return PROCESS_STATE_IDLE == getState();
        }

        public boolean isWait() {
            return PROCESS_STATE_WAIT == getState();
        }

        public boolean isProcessing() {
            return PROCESS_STATE_PROCESSING == getState();
        }

        public boolean isVisitorIdle() {
            return isIdle() &&
                    TemperatureManager.getInstance().isVisitorJkmModeEnabled();
        }

        /**
         * This fires only while waiting, once more than 7000 ms have passed since the last
         * set2Wait. onError sets the state to idle, so later calls do nothing until set2Wait runs
         * again.
         */
        public void checkWaitTimeout() {
            if (isWait() && isWaitTimeInterval()) {
                // Besides setting idle, onError clears the message and back-dates the process
                // time.
                JkmQrCodeStore.getInstance().onError();
            }
        }

        public void set2Idle() {
            LogUtil.i(TAG, "setProcessStateIdle");
            setState(PROCESS_STATE_IDLE);
        }

        public void set2Wait() {
            LogUtil.i(TAG, "setProcessStateWaiting");
            // The time is stored before the state, so a checkWaitTimeout that sees the wait state
            // measures from this wait rather than an older one.
            setLastJkmWaitTime(TimeUtil.currentTimeMillis());
            setState(PROCESS_STATE_WAIT);
        }

        public void set2Processing() {
            LogUtil.i(TAG, "setProcessStateProcessing");
            setState(PROCESS_STATE_PROCESSING);
        }

        public long getLastJkmWaitTime() {
            return lastJkmWaitTime;
        }

        public void setLastJkmWaitTime(long lastJkmWaitTime) {
            this.lastJkmWaitTime = lastJkmWaitTime;
        }

        public boolean isWaitTimeInterval() {
            // Example: set2Wait at 50000 ms gives false at 57000 and true from 57001.
            return JkmQrCodeProcessInterval < TimeUtil.currentTimeMillis()
                    - this.lastJkmWaitTime;
        }
    }

    /**
     * While disabled, start does nothing and isFaceDetectUnavailable returns true.
     */
    public class State {
        private volatile boolean enabled = false;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void set2Enabled() {
            LogUtil.i(TAG, "set2Enabled");
            setEnabled(true);
        }

        public void set2Disabled() {
            LogUtil.i(TAG, "set2Disabled");
            setEnabled(false);
        }
    }
}
