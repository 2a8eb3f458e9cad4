/*
 * Keeps one process-wide face-recognition session store. It is an eagerly built singleton that
 * holds the current FaceMessage, an init flag, and four small state holders for enable, detection,
 * processing and foreground. Callers start work through processFaceMessage or processVisitor,
 * which stamp times and switch the process state. The result callbacks onSuccess, onFailed and
 * onError forward to the message's own callback, then set detection back to detecting (which may
 * restart the wffrapp engine) and the process state to idle. Two timestamps with 5 s and 3 s gaps
 * limit how often recognition and visitor handling may run, and static frame and corner fields
 * describe the latest face box.
 */
package com.quatavan.access;

import com.quatavan.face.WfFaceHelper;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

public class UserFaceStore implements FaceMessageCallback{
    public static final String TAG = UserFaceStore.class.getSimpleName();
    //实例对象
    private static UserFaceStore instance = new UserFaceStore();
    //识别的用户对象
    private FaceMessage faceMessage;
    //初始化状态
    private volatile int initState = STATE_UNINITIALIZED;
    public static final int STATE_UNINITIALIZED = 0;//表示未初始化
    public static final int STATE_INITIALIZED = 1;//表示初始化完成
    public static final boolean DETECT = true;
    /**
     * Frame size and face box corners in pixels, shared statically; while frameHeight is zero or
     * less, the two helpers below report 0 and false.
     */
    public static int frameWidth = 0;
    public static int frameHeight = 0;
    public static int leftCornerValue = 0;
    public static int topCornerValue = 0;
    public static int rightCornerValue = 0;
    public static int bottomCornerValue = 0;

    /**
     * Returns how far down the frame the box top lies, as a fraction; for example topCornerValue
     * 270 with frameHeight 1080 gives 0.25.
     */
    public static float getTopPercent(){
        if (frameHeight <= 0) {
            return 0;
        }
        return new Float(topCornerValue)/new Float(frameHeight);
    }

    /**
     * True when the box top lies in the upper 30 percent of the frame: 270 over 1080 is 0.25,
     * below 0.3, so true; 400 over 1080 is about 0.37, so false.
     */
    public static boolean isTop(){
        if (frameHeight <= 0) {
            return false;
        }
        return new Float(topCornerValue)/new Float(frameHeight) < 0.3;
    }

    private DetectState detectState = new DetectState();
    private State state = new State();
    private ProcessState processState = new ProcessState();
    private ServiceState serviceState = new ServiceState();

    /**
     * isProcessTimeInterval needs strictly more than this many ms since lastFaceProcessTime before
     * another recognition may start.
     */
    private static final Long FaceProcessInterval = 5000l;//两次识别之间最小的时间间隔 （毫秒）
    /**
     * Subtracted by setFaceProcessTimePass, so after a finished result only 5000 - 2000 = 3000 ms
     * must pass, not the full 5000.
     */
    private static final Long FaceProcessNextInterval = 2000l;

    /**
     * Gap that isVisitorProcessTimeInterval checks against lastVisitorProcessTime.
     */
    private static final Long VisitorProcessInterval = 3000l;//两次识别之间最小的时间间隔 （毫秒）

    /**
     * Both stamps start at construction time, so neither check passes until its gap has elapsed
     * after the class loads.
     */
    private volatile long lastFaceProcessTime = TimeUtil.currentTimeMillis();
    private volatile long lastVisitorProcessTime = TimeUtil.currentTimeMillis();;

    public static UserFaceStore getInstance() {
        return instance;
    }

    private UserFaceStore(){}

    public FaceMessage getFaceMessage() {
        return faceMessage;
    }

    public void setFaceMessage(FaceMessage faceMessage) {
        this.faceMessage = faceMessage;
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

    public ServiceState getServiceState() {
        return serviceState;
    }

    public void setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState;
    }

    public long getLastFaceProcessTime() {
        return lastFaceProcessTime;
    }

    public void setLastFaceProcessTime(long lastFaceProcessTime) {
        this.lastFaceProcessTime = lastFaceProcessTime;
    }

    public long getLastVisitorProcessTime() {
        return lastVisitorProcessTime;
    }

    public void setLastVisitorProcessTime(long lastVisitorProcessTime) {
        this.lastVisitorProcessTime = lastVisitorProcessTime;
    }

    //初始化
    public void init(){
        // Marks the store initialized and enabled and drops any old message; the detection state
        // is left as it is, so the engine is started only by a later set2Detecting.
        LogUtil.i(TAG,"init");
        setInitState(STATE_INITIALIZED);
        getState().set2Enabled();
        setFaceMessage(null);
    }

    // 判断人脸消息是否有效
    public boolean isValidFaceMessage(){
        // A message counts only while it is present and not expired; FaceMessage itself decides
        // expiry.
        if(getFaceMessage() == null)
            return false;
        if (getFaceMessage().isExpired()){
            return false;
        }
        return true;
    }

    public boolean isInitialized(){
        return STATE_INITIALIZED == getInitState();
    }

    public void setStateUninitialized(){
        setInitState(STATE_UNINITIALIZED);
    }

    public void setFaceProcessTimeNow(){
        setLastFaceProcessTime(TimeUtil.currentTimeMillis());
    }

    /**
     * Back-dates the stamp by 2000 ms; with the 5000 ms gap, a result at t = 10000 stores 8000,
     * and the next recognition is allowed after t = 13000.
     */
    public void setFaceProcessTimePass(){
        setLastFaceProcessTime(TimeUtil.currentTimeMillis()-FaceProcessNextInterval);
    }

    public void setVisitorProcessTimeNow(){
        setLastVisitorProcessTime(TimeUtil.currentTimeMillis());
    }

    //开始处理来宾时的操作
    public void processVisitor(FaceMessage faceMessage){
        LogUtil.i(TAG,"processVisitor");
        // Only the visitor stamp moves, so a visitor does not restart the face-processing gap.
        setVisitorProcessTimeNow(); //设置总开关
        getProcessState().set2VisitorMode(); //设置处理来宾模式
        setFaceMessage(faceMessage);;
    }

    //开始处理人脸数据时的操作
    public void processFaceMessage(FaceMessage faceMessage){
        LogUtil.i(TAG,"processFaceMessage");
        getProcessState().set2Processing(); //设置处理人脸数据模式
        setFaceMessage(faceMessage);
        // Both stamps are reset, so a recognition also holds off visitor handling for 3000 ms.
        setFaceProcessTimeNow();//设置总开关
        setVisitorProcessTimeNow();
    }

    @Override
    public void onSuccess() {
        // The message's own callback is told only when the message exists, carries a valid face
        // code and has a callback set.
        if (getFaceMessage() != null && getFaceMessage().isValidFaceCode()){
            if (getFaceMessage().getFaceMessageCallback() != null){
                getFaceMessage().getFaceMessageCallback().onSuccess();
            }
        }
        LogUtil.i(TAG,"set2Detecting(): onSuccess" );
        LogUtil.i(TAG,"set2Idle(): onSuccess" );
        // set2Detecting also calls start, which may re-initialize the engine if it is idle; the
        // stamp is then back-dated so a new recognition can follow after about 3 s.
        getDetectState().set2Detecting();
        getProcessState().set2Idle();
        setFaceProcessTimePass();
    }

    @Override
    public void onFailed() {
        if (getFaceMessage() != null && getFaceMessage().isValidFaceCode()){
            if (getFaceMessage().getFaceMessageCallback() != null){
                getFaceMessage().getFaceMessageCallback().onFailed();
            }
        }
        LogUtil.i(TAG,"set2Detecting(): onFailed" );
        LogUtil.i(TAG,"set2Idle(): onFailed" );
        getDetectState().set2Detecting();
        getProcessState().set2Idle();
        setFaceProcessTimePass();
    }

    /**
     * Unlike the other results, no per-message callback is told and the stamp is not back-dated,
     * so the next recognition waits the full 5000 ms from when processing began.
     */
    public void onTimeout() {
        LogUtil.i(TAG,"set2Detecting(): onTimeout" );
        LogUtil.i(TAG,"set2Idle(): onTimeout" );
        getDetectState().set2Detecting();
        getProcessState().set2Idle();
    }

    @Override
    public void onError() {
        if (getFaceMessage() != null && getFaceMessage().isValidFaceCode()){
            if (getFaceMessage().getFaceMessageCallback() != null){
                getFaceMessage().getFaceMessageCallback().onError();
            }
        }
        LogUtil.i(TAG,"set2Detecting(): onError" );
        LogUtil.i(TAG,"set2Idle(): onError" );
        getDetectState().set2Detecting();
        getProcessState().set2Idle();
        setFaceProcessTimePass();
    }

    //识别时间间隔
    public boolean isProcessTimeInterval(){
        // The comparison is strict: exactly 5000 ms after the stamp still gives false.
        return TimeUtil.currentTimeMillis() - lastFaceProcessTime > FaceProcessInterval;
    }

    //处理来宾时间间隔
    public boolean isVisitorProcessTimeInterval(){
        return TimeUtil.currentTimeMillis() - lastVisitorProcessTime > VisitorProcessInterval;
    }

    /**
     * 人脸检测不可用
     */
    public boolean isFaceDetectUnavailable(){
        // Unavailable if any one of these holds: the store is disabled, detection is stopped, or
        // the service is in the background; the starting state does not count as unavailable.
        if(!getInstance().getState().isEnabled() || getInstance().getDetectState().isStop() || !getInstance().getServiceState().isFront())
            return true;
        return false;
    }

    public class State {
        private volatile boolean enabled = false;
        public boolean isEnabled() {
            return enabled;
        }
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        public void set2Enabled(){
            LogUtil.i(TAG,"set2Enabled" );
            setEnabled(true);
        }
        public void set2Disabled(){
            LogUtil.i(TAG,"set2Disabled" );
            setEnabled(false);
        }
    }

    /**
     * Records which job owns the current message (idle, face processing or visitor mode), one
     * value at a time.
     */
    public    class ProcessState {
        public static final int PROCESS_STATE_IDLE = 0;//表示空闲状态
        public static final int PROCESS_STATE_PROCESSING = 1;//表示正在识别
        public static final int PROCESS_STATE_VISITOR_MODE = 2;//表示来宾状态

        private   volatile int state = PROCESS_STATE_IDLE;
        public        int getState() {
            return state;
        }
        public        void setState(int state) {
            this.state = state;
        }
        public        boolean isIdle(){
            return !(PROCESS_STATE_IDLE != getState());
        }
        public boolean isVisitorMode() {
            return !(PROCESS_STATE_VISITOR_MODE != getState());
        }
        public        boolean isProcessing(){
            return !(PROCESS_STATE_PROCESSING != getState());
        }
        public        void set2Idle(){
            LogUtil.i(TAG,"setProcessStateIdle" );
            setState(PROCESS_STATE_IDLE);
        }
        public        void set2VisitorMode(){
            LogUtil.i(TAG,"setProcessStateVisitorMode" );
            setState(PROCESS_STATE_VISITOR_MODE);
        }
        public        void set2Processing(){
            LogUtil.i(TAG,"setProcessStateProcessing" );
            setState(PROCESS_STATE_PROCESSING);
        }
    }

    /**
     * Tracks the detector lifecycle and drives the wffrapp engine: set2Detecting may start it,
     * set2Stop shuts it down, and the starting state marks an init in progress.
     */
    public    class DetectState{
        public static final int DETECTING_STATE_DETECTING = 0;//表示正在检测状态
        public static final int DETECTING_STATE_STOP = 1;//表示停止检测状态
        public static final int DETECTING_STATE_STARTING = 2;//表示启动中...
        private volatile int state = DETECTING_STATE_DETECTING;
        public DetectState(){
            state = DETECTING_STATE_DETECTING;
        }
        public        int getState() {
            return state;
        }
        public        void setState(int state) {
            this.state = state;
        }
        public        boolean isDetecting(){
            return !(DETECTING_STATE_DETECTING != getState());
        }
        public        boolean isStop(){
            return !(DETECTING_STATE_STOP != getState());
        }
        public        boolean isStarting(){
            return !(DETECTING_STATE_STARTING != getState());
        }
        /**
         * The state must be detecting before start runs, because start returns early unless
         * isDetecting is true.
         */
        public        void set2Detecting(){
            LogUtil.i(TAG,"set2Detecting" );
            setState(DETECTING_STATE_DETECTING);
            start();
        }
        public        void set2Starting(){
            LogUtil.i(TAG,"set2Starting" );
            setState(DETECTING_STATE_STARTING);
        }
        public        void set2Stop(){
            LogUtil.i(TAG,"set2Stop" );
            setState(DETECTING_STATE_STOP);
            stop();
        }
        public        void start(){
            // Prevents init from being entered again while a start is already under way.
            if(isStarting()){
                return;
            }
            // Proceeds only when the engine reports state 0 and the store is initialized, enabled
            // and detecting; otherwise nothing changes.
            if(wffrapp.getState() != 0 || !UserFaceStore.getInstance().isInitialized() || !UserFaceStore.getInstance().getState().isEnabled() || !UserFaceStore.getInstance().getDetectState().isDetecting()){
                return;
            }
            try {
                LogUtil.i(TAG,"start" );
                // Goes to starting during WfFaceHelper init, then back to detecting with engine
                // state 1, which makes later start calls return at the wffrapp state check.
                set2Starting();
                WfFaceHelper.getInstance().init();
                setState(DETECTING_STATE_DETECTING);
                wffrapp.setState(1);
            }catch (Exception e){
                // On failure the state returns to detecting but the engine state is not set to 1,
                // so a later start may try again.
                setState(DETECTING_STATE_DETECTING);
                LogUtil.e(TAG,e);
            }
        }
        public        void stop(){
            LogUtil.i(TAG,"stop" );
            // Sets engine state 0 first, then calls the engine once more and releases it; its init
            // fields are zeroed so that start's state-0 check can pass later.
            wffrapp.setState(0);
            wffrapp.startExecution(new byte[]{},0,0,"", WfFaceHelper.getInstance().openSimpleSpoof());
            wffrapp.Release();
            wffrapp.frInitialized = 0;
            wffrapp.currentState = 0;
        }
    }

    /**
     * Foreground or background of the hosting service; background makes isFaceDetectUnavailable
     * report true.
     */
    public class ServiceState{
        public static final int STATE_FRONT = 0;//表示前端
        public static final int STATE_BACKGROUND = 1;//表示后台
        private volatile int state = STATE_FRONT;
        public ServiceState(){
            state = STATE_FRONT;
        }
        public        int getState() {
            return state;
        }
        public        void setState(int state) {
            this.state = state;
        }
        public        boolean isFront(){
            return !(STATE_FRONT != getState());
        }
        public void set2Front(){
            LogUtil.i(TAG,"set2Front");
            setState(STATE_FRONT);
        }

        public void set2Background(){
            LogUtil.i(TAG,"set2Background");
            setState(STATE_BACKGROUND);
        }

    }
}
