/*
 * Shared string constants naming the app's broadcast actions, one per event, grouped by feature:
 * screen saver, face download and detection, websocket and MQTT, offline packages, ID
 * verification, temperature, watchdog and reboot. Most values repeat their field name, and a
 * sender and a receiver must use exactly the same value for an action to match. Fields marked
 * final are compile-time constants whose values are copied into the code that reads them. The
 * non-final ones are ordinary mutable statics that any code can reassign and that cannot be used
 * as switch case labels.
 */
package com.quatavan.common;

/**
 * Holds only static fields; nothing here registers or sends a broadcast, so each constant takes
 * effect only where other code reads it.
 */
public class BroadcastFilterAction {
    /**
     * Non-final, like several neighbours, so code can reassign it at runtime. An IntentFilter
     * registered earlier keeps the old string and no longer matches senders that use the new one.
     */
    public static String QUATAVAN_ADMIN_BACK_TO_GROUND = "QUATAVAN_ADMIN_BACK_TO_GROUND";
    public static String QUATAVAN_ADMIN_STOP_APP_CHECKER = "QUATAVAN_ADMIN_STOP_APP_CHECKER";
    public static String QUATAVAN_SCREEN_SAVER_CHECK_ACTION = "QUATAVAN_SCREEN_SAVER_CHECK_ACTION";
    /**
     * Final, unlike the other screen-saver actions around it, so it is the only one of that group
     * that can be used as a switch case label.
     */
    public static final String QUATAVAN_SCREEN_SAVER_ESELL_TRACK_ACTION = "QUATAVAN_SCREEN_SAVER_ESELL_TRACK_ACTION";
    public static String QUATAVAN_SCREEN_SAVER_UPDATE_ACTION = "QUATAVAN_SCREEN_SAVER_UPDATE_ACTION";
    public static String QUATAVAN_SCREEN_SAVER_INTERVAL_ACTION = "QUATAVAN_SCREEN_SAVER_INTERCAL_ACTION";

    /**
     * Non-final and outside the screen-saver group. Reassigning it changes what later senders and
     * filters use, but not filters that are already registered.
     */
    public static String QUATAVAN_SCREEN_OFF_ACTION = "QUATAVAN_SCREEN_OFF_ACTION";

    /**
     * Both wave-code actions are final, and their values match their field names exactly.
     */
    public static final String QUATAVAN_RECEIVE_WAVE_CODE = "QUATAVAN_RECEIVE_WAVE_CODE";
    public static final String QUATAVAN_RECEIVER_WAVESETUP_CODE = "QUATAVAN_RECEIVER_WAVESETUP_CODE";

    /**
     * 人脸识别下载人脸完成的反馈消息
     */
    public static final String QUATAVAN_FACE_DOWNLOAD_STOP_ACTION = "QUATAVAN_FACE_DOWNLOAD_STOP_ACTION";

    /**
     * Start counterpart of QUATAVAN_FACE_DOWNLOAD_STOP_ACTION above. A receiver that wants both
     * the start and the end of a download has to add both actions to its filter.
     */
    public static final String QUATAVAN_FACE_DOWNLOAD_START_ACTION = "QUATAVAN_FACE_DOWNLOAD_START_ACTION";

    /**
     * Stop counterpart of the body-detection start action just below; both are final.
     */
    public static final String QUATAVAN_BODY_DETECT_STOP_ACTION = "QUATAVAN_BODY_DETECT_STOP_ACTION";

    public static final String QUATAVAN_BODY_DETECT_START_ACTION = "QUATAVAN_BODY_DETECT_START_ACTION ";
    /**
     * 人脸初始化完成
     */
    public static final String QUATAVAN_FACE_DETECT_INIT_ACTION = "QUATAVAN_FACE_DETECT_INIT_ACTION";

    /**
     * 人脸framgent的面板控制事件
     */
    public static String QUATAVAN_FRAGMENT_FACE_DETECT_OPERATION = "QUATAVAN_FRAGMENT_FACE_DETECT_OPERATION";

    /**
     * 人脸framgent的状态变化
     */

    public static String QUATAVAN_FRAGMENT_FACE_STATE_CHANGE = "QUATAVAN_FRAGMENT_FACE_STATE_CHANGE";

    /**
     * 人脸framgent的面板控制事件
     */
    public static String QUATAVAN_FRAGMENT_OPERATION = "QUATAVAN_FRAGMENT_OPERATION";

    /**
     * 客户端与webservice服务连接状态广播
     */
    public static String QUATAVAN_WS_ONLINESTATE_ACTION = "QUATAVAN_WS_ONLINESTATE_ACTION";
    /**
     * A second online-state action, for SZSB. Like QUATAVAN_WS_ONLINESTATE_ACTION above it, it is
     * non-final.
     */
    public static String QUATAVAN_SZSB_ONLINESTATE_ACTION = "QUATAVAN_SZSB_ONLINESTATE_ACTION";


    /**
     * websocket重连事件
     */
    public static String QUATAVAN_WS_RECONNECT_ACTION = "QUATAVAN_WS_RECONNECT_ACTION";

    /**
     * websocket消息接收
     */
    public static final String QUATAVAN_WS_MESSAGE_RECEIVE_ACTION = "QUATAVAN_WS_MESSAGE_RECEIVE_ACTION";

    /**
     * 开关灯状态
     */
    public static String QUATAVAN_SWITCH_CLOSE_ACTION = "QUATAVAN_SWITCH_CLOSE_ACTION";

    /**
     * Open counterpart of QUATAVAN_SWITCH_CLOSE_ACTION; both are non-final.
     */
    public static String QUATAVAN_SWITCH_OPEN_ACTION = "QUATAVAN_SWITCH_OPEN_ACTION";

    /**
     * Non-final and separate from the temperature start, stop and read actions further down, which
     * are all final.
     */
    public static String QUATAVAN_FRAGMENT_GET_TEMPERATURE_OPERATION = "QUATAVAN_FRAGMENT_GET_TEMPERATURE_OPERATION";

    // 网络状态检查
    public static final String QUATAVAN_NET_CHECK_ACTION = "QUATAVAN_NET_CHECK_ACTION";

    /**
     * The final constants from here through the MQTT actions can be used directly as case labels
     * when switching on an Intent's action.
     */
    public static final String QUATAVAN_WEB_SOCKET_CONNECT_SUCCESS = "QUATAVAN_WEB_SOCKET_CONNECT_SUCCESS";

    public static final String QUATAVAN_TRANSFER_TO_SYSTEM_APP = "QUATAVAN_TRANSFER_TO_SYSTEM_APP";

    public static final String QUATAVAN_SYSTEM_SERVICE_RESUME_TO_DEFAULT_SETTING = "QUATAVAN_SYSTEM_SERVICE_RESUME_TO_DEFAULT_SETTING";
    
    /**
     * The configuration-update and open-record-upload MQTT actions have distinct values, so a
     * receiver needs both in its filter to hear both.
     */
    public static final String QUATAVAN_MQTT_CONFIG_UPDATE_ACTION = "QUATAVAN_MQTT_CONFIG_UPDATE_ACTION";

    public static final String QUATAVAN_MQTT_OPENRECORD_UPLOAD_ACTION = "QUATAVAN_MQTT_OPENRECORD_UPLOAD_ACTION";

    // nfc监听
    public static final String QUATAVAN_NFC_LISTENER_ACTION = "QUATAVAN_NFC_LISTENER_ACTION";

    /**
     * 开始刷条码
     */
    public static final String QUATAVAN_START_WAVE = "QUATAVAN_START_WAVE";

    /**
     * 停止刷条码
     */
    public static final String QUATAVAN_STOP_WAVE = "QUATAVAN_STOP_WAVE";

    /**
     * The picture, verify and body-detection actions from here through the enrollment checks are
     * all non-final.
     */
    public static String QUATAVAN_TAKE_PICTURE_DONE_ACTION = "QUATAVAN_TAKE_PICTURE_DONE_ACTION";

    public static String QUATAVAN_START_VERIFY_FACE = "QUATAVAN_START_VERIFY_FACE";

    /**
     * 人脸识别拍照
     */
    public static String QUATAVAN_FACE_TAKE_PICTRUE  = "QUATAVAN_FACE_TAKE_PICTRUE";

    /**
     * Its value differs from QUATAVAN_FACE_TAKE_PICTRUE above, so a receiver filtering on one does
     * not see broadcasts sent with the other.
     */
    public static String QUATAVAN_CAMERA_TAKE_PICTURE_ACTION = "QUATAVAN_CAMERA_TAKE_PICTURE_ACTION";

    public static String QUATAVAN_BODY_DETECT_ACTION = "QUATAVAN_BODY_DETECT_ACTION";

    /**
     * There is one action per enrollment photo kind (front, glass and profile), each with its own
     * value, so a listener must register for each kind it handles.
     */
    public static String QUATAVAN_ENROLL_FACE_FRONT_PICTURE_VALID_ACTION = "QUATAVAN_ENROLL_FACE_FRONT_PICTURE_VALID_ACTION";

    public static String QUATAVAN_ENROLL_FACE_GLASS_PICTURE_VALID_ACTION = "QUATAVAN_ENROLL_FACE_GLASS_PICTURE_VALID_ACTION";

    public static String QUATAVAN_ENROLL_FACE_PROFILE_PICTURE_VALID_ACTION = "QUATAVAN_ENROLL_FACE_PROFILE_PICTURE_VALID_ACTION";

    /**
     * The community, advertising and cleanup actions from here through the media-complete action
     * are final again.
     */
    public static final String QUATAVAN_COMMUNITY_STATE_ACTION = "QUATAVAN_COMMUNITY_STATE_ACTION";

    public static final String QUATAVAN_AD_VISIBILITY_STATE_ACTION = "QUATAVAN_AD_VISIBILITY_STATE_ACTION";

    public static final String QUATAVAN_COMMUNITY_UNBINDING = "QUATAVAN_COMMUNITY_UNBINDING";

    public static final String QUATAVAN_COMMUNITY_SERVICE_CLEAR_OLDER_DATA = "QUATAVAN_COMMUNITY_SERVICE_CLEAR_OLDER_DATA";

    public static final String QUATAVAN_RECEIVE_FACE_CODE_ACTION = "QUATAVAN_RECEIVE_FACE_CODE_ACTION";

    /**
     * Final, so its value is copied into callers at compile time, and changing the string means
     * rebuilding every module that uses it.
     */
    public static final String QUATAVAN_AD_ORDER_MEDIA_ON_COMPLETE_ACTION = "QUATAVAN_AD_ORDER_MEDIA_ON_COMPLETE_ACTION";

    /**
     * Non-final, while the other JKM actions below are final, except
     * QUATAVAN_RECEIVE_JKM_RESULT_ACTION.
     */
    public static String QUATAVAN_RECEIVE_JKM_SCAN_STATE_ACTION = "QUATAVAN_RECEIVE_JKM_SCAN_STATE_ACTION";
    /**
     * 人脸检测失败,用于记录时间
     */
    public static final String QUATAVAN_RECEIVE_FACE_DETECT_FAIL_ACTION = "QUATAVAN_RECEIVE_FACE_DETECT_FAIL_ACTION";

    // 离线包下载相关广播
    // 离线包下载开始
    public static final String QUATAVAN_OFFLINE_DOWNLOAD_START_ACTION = "QUATAVAN_OFFLINE_DOWNLOAD_START_ACTION";

    // 离线包下载停止
    public static final String QUATAVAN_OFFLINE_DOWNLOAD_STOP_ACTION = "QUATAVAN_OFFLINE_DOWNLOAD_STOP_ACTION";

    // 离线包下载检测成功
    public static final String QUATAVAN_OFFLINE_UPDATE_ACTION = "QUATAVAN_OFFLINE_UPDATE_ACTION";

    // 离线包下载正在下载
    public static String QUATAVAN_OFFLINE_DOWNLOAD_RUNNING_ACTION = "QUATAVAN_OFFLINE_DOWNLOAD_RUNNING_ACTION";

    // APP升级检查广播
    public static final String QUATAVAN_APP_UPGRADE_CHECK_ACTION = "QUATAVAN_APP_UPGRADE_CHECK_ACTION";

    /**
     * Final, like the offline-download and upgrade-check actions above it, apart from the
     * running-download action, which is non-final.
     */
    public static final String QUATAVAN_TECHNICIAN_DOWNLOAD_ACTION = "QUATAVAN_TECHNICIAN_DOWNLOAD_ACTION";

    /**人证核验激活广播**/
    public static final String QUATAVAN_ACTIVE_JKM_ACTION = "QUATAVAN_ACTIVE_JKM_ACTION";
    /**人证核验联网校验成功**/
    public static final String QUATAVAN_OPEN_AUTH__SUCCESS_ACTION = "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION";
    /**人证核验联网校验失败**/
    public static final String QUATAVAN_OPEN_AUTH__FAILURE_ACTION = "QUATAVAN_OPEN_AUTH__FAILURE_ACTION";
    /**人证核验联网校验成功控制**/
    public static final String QUATAVAN_OPEN_AUTH_SUCCESS_CONTROL_ACTION = "QUATAVAN_OPEN_AUTH_SUCCESS_CONTROL_ACTION";

    /**
     * 奖励红包
     */
    public static final String QUATAVAN_OPEN_REWARD_DRAW = "QUATAVAN_OPEN_REWARD_DRAW";
    /**
     * 红包隐藏、显示开关
     */
    public static final String QUATAVAN_OPEN_REWARD_PACKET_SHOW_SET = "QUATAVAN_OPEN_REWARD_PACKET_SHOW_SET";
    /**
     * 隐藏红包
     */
    public static final String QUATAVAN_OPEN_REWARD_PACKET_REMOVE = "QUATAVAN_OPEN_REWARD_PACKET_REMOVE";
    /**
     * 语音文件重新加载
     */
    public static final String QUATAVAN_OPEN_SAVE_AUDIO_LIST = "QUATAVAN_OPEN_SAVE_AUDIO_LIST";
    /**
     * 播放人脸识别认证失败语音
     */
    public static final String QUATAVAN_PlAY_ERROR_IDENTITY_AUDIO = "QUATAVAN_PlAY_ERROR_IDENTITY_AUDIO";
    /**
     * 播放开门语音
     */
    public static final String QUATAVAN_PlAY_OPEN_AUDIO = "QUATAVAN_PlAY_OPEN_AUDIO";
     /**
    * 接收到人证核验模式开启
     */
    public static final String QUATAVAN_RECEIVE_JKM_QRCODE_ACTION = "QUATAVAN_RECEIVE_JKM_QRCODE_ACTION";
    /**
     * 开启二维码人证核验
     */
    public static final String QUATAVAN_START_JKM_QRCODE_ACTION = "QUATAVAN_START_JKM_QRCODE_ACTION";
    /**
     * 开启远程人证核验实名验证
     */
    public static final String QUATAVAN_VERIFY_JKM_QRCODE_ACTION = "QUATAVAN_VERIFY_JKM_QRCODE_ACTION";
    /**
     * 接收到人证核验模式结束
     */
    public static final String QUATAVAN_STOP_JKM_QRCODE_ACTION = "QUATAVAN_STOP_JKM_QRCODE_ACTION";
    /**
     * 开启本地人证核验
     */
    public static final String QUATAVAN_RECEIVE_JKM_IDCARD_ACTION = "QUATAVAN_RECEIVE_JKM_IDCARD_ACTION";
    /**
     * 本地人证核验身份证校验
     */
    public static final String QUATAVAN_VERIFY_JKM_IDCARD_ACTION = "QUATAVAN_VERIFY_JKM_IDCARD_ACTION";

    /**
     * 读取人证核验
     */
    public static final String QUATAVAN_READ_JKM_ACTION = "QUATAVAN_READ_JKM_ACTION";

    /**
     * 开启read版人证核验
     */
    public static final String QUATAVAN_START_READ_JKM_ACTION = "QUATAVAN_START_READ_JKM_ACTION";

    /**
     * 开启JKM版本
     */
    public static final String QUATAVAN_START_JKM_ACTION = "QUATAVAN_START_JKM_ACTION";

    /**
     * 停止JKM版本
     */
    public static final String QUATAVAN_STOP_JKM_ACTION = "QUATAVAN_STOP_JKM_ACTION";

    /**
     * The JKM result action is non-final, so unlike the final JKM actions around it, it cannot be
     * a case label and its value can be reassigned.
     */
    public static String QUATAVAN_RECEIVE_JKM_RESULT_ACTION = "QUATAVAN_RECEIVE_JKM_RESULT_ACTION";
    /**
     * 停止read版人证核验
     */
    public static final String QUATAVAN_STOP_READ_JKM_ACTION = "QUATAVAN_STOP_READ_JKM_ACTION";
    /**
     * 开启温度读取
     */
    public static final String QUATAVAN_START_TEMPERATURE_ACTION = "QUATAVAN_START_TEMPERATURE_ACTION";
    /**
     * 停止温度读取
     */
    public static final String QUATAVAN_STOP_TEMPERATURE_ACTION = "QUATAVAN_STOP_TEMPERATURE_ACTION";

    /**
     * 读取温度
     */
    public static final String QUATAVAN_READ_TEMPERATURE_ACTION = "QUATAVAN_READ_TEMPERATURE_ACTION";
    /**
     * 开启读取温度
     */
    public static final String QUATAVAN_START_READ_TEMPERATURE_ACTION = "QUATAVAN_START_READ_TEMPERATURE_ACTION";
    /**
     * 停止读取温度
     */
    public static final String QUATAVAN_STOP_READ_TEMPERATURE_ACTION = "QUATAVAN_STOP_READ_TEMPERATURE_ACTION";

    /**
     * Final, whereas the QR-code receive action just below is non-final.
     */
    public static final String QUATAVAN_OPEN_WARNING_ACTION = "QUATAVAN_OPEN_WARNING_ACTION";

    /**
     * 二维码接收
     */
    public static String QUATAVAN_RECEIVE_QRCODE_ACTION = "QUATAVAN_RECEIVE_QRCODE_ACTION";

    /**
     * Final, like the password action at the end of the class. The two values differ only by
     * VALID_, so a filter on one does not match the other.
     */
    public static final String QUATAVAN_RECEIVE_VALID_PASSWORD_ACTION = "QUATAVAN_RECEIVE_VALID_PASSWORD_ACTION";

    /**
     * 启动/重启狗事件
     */
    public static final String QUATAVAN_WATCH_DOG_ACTION = "QUATAVAN_WATCH_DOG_ACTION";

    /**
     * 启动狗事件
     */
    public static final String QUATAVAN_WATCH_DOG_ENABLE_ACTION = "QUATAVAN_WATCH_DOG_ENABLE_ACTION";
    /**
     *禁用狗事件
     */
    public static final String QUATAVAN_WATCH_DOG_DISABLE_ACTION = "QUATAVAN_WATCH_DOG_DISABLE_ACTION";
    /**
     * 启动/重启重启服务
     */
    public static final String QUATAVAN_REBOOT_SERVICE_START_ACTION = "QUATAVAN_REBOOT_SERVICE_START_ACTION";
    /**
     * 设置/取消重启服务
     */
    public static final String QUATAVAN_REBOOT_SERVICE_SET_ACTION = "QUATAVAN_REBOOT_SERVICE_SET_ACTION";

    /**
     * 重启事件启动
     */
    public static final String QUATAVAN_REBOOT_ENABLE_ACTION = "QUATAVAN_REBOOT_ENABLE_ACTION";
    /**
     * 重启事件禁用
     */
    public static final String QUATAVAN_REBOOT_DISABLE_ACTION = "QUATAVAN_REBOOT_DISABLE_ACTION";
    /**
     * 重启事件
     */
    public static final String QUATAVAN_REBOOT_ACTION = "QUATAVAN_REBOOT_ACTION";
    /**
     * 二维码/人脸识别开门
     */
    public static final String QUATAVAN_RECEIVE_PASSWORD_ACTION = "QUATAVAN_RECEIVE_PASSWORD_ACTION";
}
