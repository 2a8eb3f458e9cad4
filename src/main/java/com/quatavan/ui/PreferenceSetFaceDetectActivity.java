/*
 * Shows and edits the device's face recognition settings, which are kept in the "face_config"
 * preferences, and shows the status of the local face database. onCreate starts a "FaceSetting"
 * HandlerThread. initViews then loads the stored values into the toggles and labels and schedules
 * checkTask on the main thread. Every 3000 ms that task asks the FaceSetting thread to read the
 * license, database file, face count and last check time; each view change made from that thread
 * is posted back through activityHandler. Turning face recognition on asks the server for the
 * device record and may switch the face version, while the top bar's right button runs save(),
 * which sends settings to the server and writes its answer into preferences. The threshold, port
 * and spoofing level dialogs change only labels, which save() reads back later.
 */
package com.quatavan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.quatavan.utils.DateUtil;
import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.access.UserFaceStore;
import com.quatavan.base.common.SerialPortDevice;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.quatavan.JlbControlApi;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.face.Constant;
import com.quatavan.face.FaceDetectService;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.offline.IntentServiceController;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopBarLinearLayout;
import com.quatavan.util.LogUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the click listener for the top bar and the setting rows registered in initViews, and
 * onClick dispatches on the view id; the toggles and the clear button get their own listeners
 * instead.
 */
public class PreferenceSetFaceDetectActivity extends BaseActivity {
    public static final String LOG_TAG = "PreferenceSetFaceDetectActivity";

    private TopBarLinearLayout topBar;
    private ToggleButton toggleFaceDetectEnabledButton;
    private ToggleButton toggleBodyDetectEnabledButton;
    private ToggleButton toggleSpoofingButton;
    private ToggleButton toggleFaceDetectMaskEnabledButton;
    private ToggleButton toggleSimpleSpoofingButton;
    private ToggleButton toggleAndroidFaceDetectEnabledButton;
    private LinearLayout simpleSpoofingLayout;
    private TextView bodyDetectPortText;
    private LinearLayout bodyDetectPortLayout;
    private LinearLayout spoofingLevelLayout;
    private TextView spoofingLevelText;
    private LinearLayout thresholdLayout;
    private TextView thresholdText;
    private TextView faceVersionText;
    private TextView faceLicStateText;
    private TextView faceDbFileText;
    private TextView faceDbCountText;
    private TextView offlineCheckTimeText;
    private Button faceClearButton;
    private JlbControlApi jlbControlApi;
    /**
     * Helper that getFaceInfo queries on the FaceSetting thread for the license state, the
     * database file text and the local face count.
     */
    final WfFaceHelper faceHelper = WfFaceHelper.getInstance();
    private JlbControlApiService jlbControlApiService;
    /**
     * Codes carried in Message.arg1 rather than in what; FaceHandler switches on arg1 to pick the
     * work, and any other value is ignored.
     */
    private static final int FACE_HANDLE_GET_FACE = 1;
    private static final int FACE_HANDLE_DELETE_DB = 2;
    /**
     * Bound to the FaceSetting thread's looper in onCreate; the clear button and checkTask both
     * send to it, so it must exist before initViews runs.
     */
    private FaceHandler faceHandler;
    /**
     * Created in initViews on the main thread and used only to time checkTask; onDestroy removes
     * checkTask from it.
     */
    private Handler checkFaceHandler;
    /**
     * Face version stored in face_config, captured only when the helper reports enabled during
     * initViews, otherwise null; save() compares the stored version with it to choose between
     * restartApplication and seeYou.
     */
    private String oldVersion;
    private Looper faceLooper;
    /**
     * Created while the activity is constructed, which happens on the main thread, so it posts to
     * the main looper; every view update from the FaceSetting thread or from network callbacks
     * goes through it.
     */
    private Handler activityHandler = new Handler();
    /**
     * True while the getDevice request started by the face toggle is pending; onClick refuses to
     * save in that window, and both onSuccess and onFailure clear it.
     */
    private boolean getFaceVersion = false;
    /**
     * Runs on the main thread; each run queues one FACE_HANDLE_GET_FACE message for the
     * FaceSetting thread and reschedules itself 3000 ms later, so the status labels refresh about
     * every three seconds until onDestroy removes it. The slow reads happen in getFaceInfo on the
     * other thread, not here.
     */
    private Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            Message msg = faceHandler.obtainMessage();
            msg.arg1 = FACE_HANDLE_GET_FACE;
            faceHandler.sendMessage(msg);
            checkFaceHandler.postDelayed(checkTask, 3000);
        }
    };

    /**
     * Runs on faceLooper, so getFaceInfo and cleanFaceData execute off the main thread one at a
     * time, in the order their messages were sent.
     */
    private class FaceHandler extends Handler {
        public FaceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case FACE_HANDLE_GET_FACE:
                    getFaceInfo();
                    break;
                case FACE_HANDLE_DELETE_DB:
                    cleanFaceData();
                    break;
            }
        }
    }


    /**
     * Runs on the FaceSetting thread. It sends the clean action to the offline service, then on
     * the main thread shows the success toast, shows a count of zero, resets the file label and
     * writes 0 to face_check_time_v4 so later refreshes show the not-updated text. The labels are
     * set as soon as the action is sent; nothing here waits for the service to report back.
     */
    private void cleanFaceData() {
        IntentServiceController.getInstance().sendOfflineServiceCleanFaceDataAction();
        // Fixed value zero, shown as the new face count.
        final Integer count = 0;

        activityHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PreferenceSetFaceDetectActivity.this, "清理成功", Toast.LENGTH_LONG).show();
                faceDbCountText.setText(String.valueOf(count));
                faceDbFileText.setText(R.string.preference_default);
                offlineCheckTimeText.setText("未更新");
                // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously on the main thread.
                SharedPreferences.Editor editor = getSharedPreferences("offline_data", 0).edit();
                editor.putInt("face_check_time_v4", 0);
                editor.commit();
            }
        });
    }

    /**
     * Called on the FaceSetting thread for each checkTask tick. Every helper and preference read
     * happens here and only the resulting strings are posted to the main thread, because views may
     * be touched only there. String.valueOf turns a null result into the text "null" rather than
     * failing.
     */
    private void getFaceInfo() {
        // The license state is shown as one of two fixed texts, normal or not set, depending on
        // hasPermLic.
        if (faceHelper.hasPermLic()) {
            activityHandler.post(new Runnable() {
                @Override
                public void run() {
                    faceLicStateText.setText("正常");
                }
            });
        } else {
            activityHandler.post(new Runnable() {
                @Override
                public void run() {
                    faceLicStateText.setText("未设置");
                }
            });
        }
        final String dbFile = String.valueOf(faceHelper.checkDbDatFileString());
        activityHandler.post(new Runnable() {
            @Override
            public void run() {
                // checkDbDatFileString is called before posting, so like the face count below,
                // it runs on the FaceSetting thread.
                faceDbFileText.setText(dbFile);
            }
        });
        final String faceCount = String.valueOf(faceHelper.getLocalFaceCountString());
        activityHandler.post(new Runnable() {
            @Override
            public void run() {
                faceDbCountText.setText(faceCount);
            }
        });
        // Stored in seconds; 0 means no check has been recorded, which is also the value when the
        // key is missing.
        final Integer checkTime = getSharedPreferences("offline_data", 0).getInt("face_check_time_v4", 0);
        activityHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (checkTime == 0) {
                        offlineCheckTimeText.setText("未更新");
                    } else {
                        // checkTime is in seconds; multiplying by the long 1000L gives
                        // milliseconds without int overflow, for example 1,700,000,000 s becomes
                        // 1,700,000,000,000 ms, far beyond the int range.
                        offlineCheckTimeText.setText(DateUtil.format(new Date(checkTime * 1000L), "yyyy-MM-dd HH:mm:ss"));
                    }
                } catch (Exception e) {
                    // Any formatting failure shows the error text rather than leaving the previous
                    // value on screen.
                    offlineCheckTimeText.setText("异常");
                }
            }
        });
    }


    /**
     * Order matters: the FaceSetting thread and faceHandler must exist before initViews, because
     * initViews schedules checkTask and wires the clear button, and both send messages to
     * faceHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jlbControlApi = JlbControlApi.getInstance();
        jlbControlApiService = JlbControlApiService.getInstance();
        // HandlerThread.getLooper blocks until the new thread has prepared its looper, so
        // faceLooper is ready when the handler is built on the next lines.
        HandlerThread faceThread = new HandlerThread("FaceSetting");
        faceThread.start();
        faceLooper = faceThread.getLooper();
        faceHandler = new FaceHandler(faceLooper);
        LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): on face setting");
        // Detection is put into its stop state before the screen is built; nothing in this class
        // switches it back.
        UserFaceStore.getInstance().getDetectState().set2Stop();
        initViews();
    }



    /**
     * Binds views, registers click handlers, fills every control from face_config and
     * offline_data, and starts checkTask. Values missing from preferences fall back to defaults:
     * version v741, threshold 55, every state STATE_DISABLED, and an empty port and spoofing
     * level.
     */
    private void initViews() {
        setContentView(R.layout.activity_preference_set_face_detect);
        topBar = (TopBarLinearLayout) findViewById(R.id.topbar_preference_set_face_detect);
        this.toggleFaceDetectEnabledButton = (ToggleButton) findViewById(R.id.toggle_preference_set_face_detect_enabled);
        this.toggleFaceDetectMaskEnabledButton = (ToggleButton) findViewById(R.id.toggle_preference_set_face_detect_mask_enabled);
        this.toggleAndroidFaceDetectEnabledButton = (ToggleButton) findViewById(R.id.toggle_preference_set_android_face_detect_enabled);
        this.toggleBodyDetectEnabledButton = (ToggleButton) findViewById(R.id.toggle_preference_set_body_detect_enabled);
        this.toggleSpoofingButton = (ToggleButton) findViewById(R.id.toggle_preference_set_face_detect_spoofing_enabled);
        this.toggleSimpleSpoofingButton = (ToggleButton) findViewById(R.id.toggle_preference_set_face_detect_simple_spoofing_enabled);
        this.simpleSpoofingLayout = (LinearLayout) findViewById(R.id.layout_preference_set_face_detect_simple_spoofing_enabled);
        this.bodyDetectPortLayout = (LinearLayout) findViewById(R.id.linear_preference_set_face_detect_port);
        this.spoofingLevelLayout = (LinearLayout) findViewById(R.id.linear_preference_set_face_detect_spoofing_level);
        this.bodyDetectPortText = (TextView) findViewById(R.id.text_preference_set_face_detect_port);
        this.spoofingLevelText = (TextView) findViewById(R.id.text_preference_set_face_detect_spoofing_level);
        this.thresholdLayout = (LinearLayout) findViewById(R.id.linear_preference_set_threshold);
        this.thresholdText = (TextView) findViewById(R.id.text_preference_set_face_detect_threshold);
        this.faceVersionText = (TextView) findViewById(R.id.text_preference_set_face_version);
        this.faceLicStateText = (TextView) findViewById(R.id.text_preference_set_face_lic_state);
        this.faceDbFileText = (TextView) findViewById(R.id.text_preference_set_face_db_file);
        this.faceDbCountText = (TextView) findViewById(R.id.text_preference_set_face_db_count);
        this.offlineCheckTimeText = (TextView)findViewById(R.id.text_preference_set_face_check_time);
        this.faceClearButton = (Button) findViewById(R.id.btn_preference_set_face_clear);
        // this handles the top bar and the four layout rows through onClick.
        topBar.setTopBarOnClickListener(this);
        this.bodyDetectPortLayout.setOnClickListener(this);
        this.spoofingLevelLayout.setOnClickListener(this);
        this.thresholdLayout.setOnClickListener(this);
        this.simpleSpoofingLayout.setOnClickListener(this);

        SharedPreferences preferences = getSharedPreferences("face_config", 0);
        Integer faceState = preferences.getInt("state", WfFaceHelper.STATE_DISABLED);
        Integer maskState = preferences.getInt("mask_state", WfFaceHelper.STATE_DISABLED);
        String port = preferences.getString("port", "");
        // oldVersion is captured only when the helper is enabled, with an empty-string default
        // here, while version below defaults to v741.
        if(WfFaceHelper.getInstance().isEnabled()){
            oldVersion =preferences.getString("version","");
        }

        String version = preferences.getString("version", "v741");
        Integer bodyState = preferences.getInt("bodyDetectState", WfFaceHelper.STATE_DISABLED);
        Integer androidFaceDetectState = preferences.getInt("androidFaceDetectState", WfFaceHelper.STATE_DISABLED);
        Integer spoofingState = preferences.getInt("spoofingState", WfFaceHelper.STATE_DISABLED);
        Integer simpleSpoofingState = preferences.getInt("simpleSpoofingState", WfFaceHelper.STATE_DISABLED);
        String spoofingLevel = preferences.getString("spoofingLevel", "");
        Integer threshold = preferences.getInt("threshold", 55);

        // version can be blank only when a blank string was stored, since its default is v741; a
        // blank value shows the unset text.
        if (!StringUtils.isBlank(version)) {
            setFaceVersion(version);
        } else {
            faceVersionText.setText(R.string.unset);
        }
        thresholdText.setText(threshold.toString());
        if (!StringUtils.isBlank(port)) {
            this.bodyDetectPortText.setText(port);
        } else {
            this.bodyDetectPortText.setText(R.string.unset);
        }
        if (!StringUtils.isBlank(spoofingLevel)) {
            this.spoofingLevelText.setText(spoofingLevel);
        } else {
            this.spoofingLevelText.setText(R.string.unset);
        }
        // Only the enabled value checks a toggle; any other stored value leaves it as the layout
        // created it.
        if (faceState == WfFaceHelper.STATE_ENABLED) {
            toggleFaceDetectEnabledButton.setChecked(true);
        }
        if (maskState == WfFaceHelper.STATE_ENABLED) {
            toggleFaceDetectMaskEnabledButton.setChecked(true);
        }
        if (bodyState == WfFaceHelper.STATE_ENABLED) {
            toggleBodyDetectEnabledButton.setChecked(true);
        }
        if (androidFaceDetectState == WfFaceHelper.STATE_ENABLED) {
            toggleAndroidFaceDetectEnabledButton.setChecked(true);
        }
        if (spoofingState == WfFaceHelper.STATE_ENABLED) {
            toggleSpoofingButton.setChecked(true);
        }
        if (simpleSpoofingState == WfFaceHelper.STATE_ENABLED) {
            toggleSimpleSpoofingButton.setChecked(true);
        }
        // Placeholders until the first getFaceInfo run, about a second after setup, replaces these
        // labels.
        faceDbFileText.setText(R.string.preference_default);
        faceDbCountText.setText(R.string.preference_default);
        faceLicStateText.setText(R.string.preference_default);

        // Same display rule as getFaceInfo, run once here so the label is filled before the first
        // refresh arrives.
        final Integer checkTime = getSharedPreferences("offline_data", 0)
                .getInt("face_check_time_v4", 0);
        try {
            if (checkTime == 0) {
                offlineCheckTimeText.setText("未更新");
            } else {
                offlineCheckTimeText.setText(DateUtil.format(new Date(checkTime * 1000L), "yyyy-MM-dd HH:mm:ss"));
            }
        } catch (Exception e) {
            offlineCheckTimeText.setText("异常");
        }

        // Clearing goes through faceHandler so the service call runs on the FaceSetting thread,
        // queued behind any pending refresh; cancel only closes the confirmation dialog.
        this.faceClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceSetFaceDetectActivity.this);
                builder.setMessage("确认清空本机人脸数据?");
                builder.setTitle("提示");
                builder.setPositiveButton("确认",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                Message msg = faceHandler.obtainMessage();
                                msg.arg1 = FACE_HANDLE_DELETE_DB;
                                faceHandler.sendMessage(msg);
                            }
                        });

                builder.setNegativeButton("取消",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });


        // Unchecking only changes the toggle: no request is made and the dependent toggles keep
        // their state until save. Checking starts a device lookup whose reply decides whether the
        // toggle stays on.
        this.toggleFaceDetectEnabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean faceEnabled = toggleFaceDetectEnabledButton.isChecked();
                LogUtil.d("faceEnabled: " + faceEnabled);
                if (!faceEnabled) {
                    return;
                }

                getFaceVersion = true;

                jlbControlApiService.getDevice(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject json) {
                        JsonObject device = null;
                        // device stays null when the reply lacks it or holds JSON null; the
                        // version check below then sees an empty version and skips the switch, and
                        // the null device turns the toggle off.
                        if (json.has("device") && !json.get("device").isJsonNull()) {
                            device = json.getAsJsonObject("device");
                        }

                        String newFaceVersion = "";
                        if (device != null && device.has("faceVersion") && !device.get("faceVersion").isJsonNull()) {
                            newFaceVersion = device.get("faceVersion").getAsString();
                        }

                        // A version switch happens only when the server version is non-blank,
                        // differs from the helper's current one and Constant.isSupport accepts it;
                        // a reply with the current version leaves the label and database
                        // untouched. resetDb runs after setVersion.
                        if (StringUtils.isNotEmpty(newFaceVersion)
                                && StringUtils.isNotBlank(newFaceVersion)
                                && !(newFaceVersion.equals(WfFaceHelper.getInstance().getVersion()))
                                && Constant.isSupport(newFaceVersion)) {
                            // set face version and clear database
                            setFaceVersion(newFaceVersion);
                            WfFaceHelper.getInstance().setVersion(newFaceVersion);
                            WfFaceHelper.getInstance().resetDb();
                        }

                        // Cleared after any version switch, so saving is allowed again from here
                        // on, even before the toggle is updated.
                        getFaceVersion = false;

                        if (device == null || device.isJsonNull()) {
                            setFace2Disabled();
                            return;
                        }

                        // A missing or null faceState defaults to 2, so only an explicit 1 from
                        // the server keeps face recognition on; for example 0 or 2 both turn the
                        // toggle off and show the network or authorization toast.
                        Integer faceState = 2;
                        if (device.has("faceState") && !device.get("faceState").isJsonNull()) {
                            faceState = device.get("faceState").getAsInt();
                        }

                        if (faceState != 1) {
                            setFace2Disabled();
                        } else {
                            setFace2Enabled();
                        }

                    }

                    @Override
                    public void onFailure(String errorCategory, String errorCode, String errorMessage) {
                        // A failed request also unchecks the toggle, so face recognition cannot
                        // stay on without a server answer.
                        getFaceVersion = false;
                        setFace2Disabled();
                    }
                });


            }
        });


        // The mask, Android face detect and body detect toggles each depend on the main face
        // toggle: any click on one while face recognition is off leaves it unchecked and shows a
        // toast. While face recognition is on, clicks just change the toggle for save to read.
        this.toggleFaceDetectMaskEnabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean maskEnabled = PreferenceSetFaceDetectActivity.this.toggleFaceDetectMaskEnabledButton.isChecked();
                LogUtil.d("maskEnabled: " + maskEnabled);
                if (!PreferenceSetFaceDetectActivity.this.toggleFaceDetectEnabledButton.isChecked()) {
                    PreferenceSetFaceDetectActivity.this.toggleFaceDetectMaskEnabledButton.setChecked(false);
                    Toast.makeText(PreferenceSetFaceDetectActivity.this, "请先启用人脸识别", Toast.LENGTH_LONG).show();
                }
            }
        });

        this.toggleAndroidFaceDetectEnabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean bodyEnabled = PreferenceSetFaceDetectActivity.this.toggleAndroidFaceDetectEnabledButton.isChecked();
                LogUtil.d("bodyEnabled: " + bodyEnabled);
                if (!PreferenceSetFaceDetectActivity.this.toggleFaceDetectEnabledButton.isChecked()) {
                    PreferenceSetFaceDetectActivity.this.toggleAndroidFaceDetectEnabledButton.setChecked(false);
                    Toast.makeText(PreferenceSetFaceDetectActivity.this, "请先启用人脸识别", Toast.LENGTH_LONG).show();
                }
            }
        });

        this.toggleBodyDetectEnabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean bodyEnabled = PreferenceSetFaceDetectActivity.this.toggleBodyDetectEnabledButton.isChecked();
                LogUtil.d("bodyEnabled: " + bodyEnabled);
                if (!PreferenceSetFaceDetectActivity.this.toggleFaceDetectEnabledButton.isChecked()) {
                    PreferenceSetFaceDetectActivity.this.toggleBodyDetectEnabledButton.setChecked(false);
                    Toast.makeText(PreferenceSetFaceDetectActivity.this, "请先启用人脸识别", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The simple spoofing toggle only displays the stored value and cannot be changed here,
        // but save() still sends its checked state.
        toggleSimpleSpoofingButton.setEnabled(false);
        toggleSimpleSpoofingButton.setClickable(false);

        // new Handler() takes the current thread's looper; initViews runs from onCreate on the
        // main thread, so checkTask runs there and the first refresh starts 1000 ms after setup.
        this.checkFaceHandler = new Handler();
        this.checkFaceHandler.postDelayed(checkTask, 1000);
    }

    /**
     * Posted so network callbacks on any thread can call it. Unchecks face recognition and the
     * three toggles that require it, then shows the network or authorization toast; the spoofing
     * toggles are left as they are.
     */
    private void setFace2Disabled() {
        activityHandler.post(new Runnable() {
            @Override
            public void run() {
                toggleFaceDetectEnabledButton.setChecked(false);
                if (!PreferenceSetFaceDetectActivity.this.toggleFaceDetectEnabledButton.isChecked()) {
                    PreferenceSetFaceDetectActivity.this.toggleBodyDetectEnabledButton.setChecked(false);
                    PreferenceSetFaceDetectActivity.this.toggleAndroidFaceDetectEnabledButton.setChecked(false);
                    PreferenceSetFaceDetectActivity.this.toggleFaceDetectMaskEnabledButton.setChecked(false);
                }

                Toast.makeText(PreferenceSetFaceDetectActivity.this, "请检查网络连接或设备授权信息", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posted so the label can be set from any thread; because initViews also calls it, the version
     * appears on the next main loop pass rather than at once.
     */
    private void setFaceVersion(final String version) {
        activityHandler.post(new Runnable() {
            @Override
            public void run() {
                faceVersionText.setText(version);
            }
        });
    }

    /**
     * Only rechecks the main toggle; the dependent toggles are not changed.
     */
    private void setFace2Enabled() {
        activityHandler.post(new Runnable() {
            @Override
            public void run() {
                toggleFaceDetectEnabledButton.setChecked(true);
            }
        });
    }

    /**
     * Handles the top bar buttons and the three setting rows; the dialogs here only change labels,
     * which save() later reads back. checkedIndex -1 means no item is preselected in a single
     * choice list.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int checkedIndex = -1;
        int i = 0;
        switch (v.getId()) {
            case R.id.linear_common_top_bar_left:
                finish();
                break;
            case R.id.linear_common_top_bar_right:
                // Saving is refused while the device lookup started by the face toggle is pending.
                if (getFaceVersion) {
                    Toast.makeText(QuatavanApplication.getInstance(), R.string.get_face_config, Toast.LENGTH_LONG).show();
                    return;
                }
                save();
                break;
            case R.id.linear_preference_set_face_detect_port:
                // Only devices whose name starts with g_serial are offered, labeled as name(path);
                // portDevices keeps the same order as deviceNames so the chosen index maps back to
                // its device. i counts only listed devices, so checkedIndex is the position in the
                // filtered list of the device whose path equals the current label. With no devices
                // or no match, the dialog opens with an empty list or no preselection.
                List<SerialPortDevice> devices = BoardService.getBoardApi().listSerialPortDevices();
                List<String> deviceNames = new LinkedList<>();
                final List<SerialPortDevice> portDevices = new LinkedList<>();
                if (devices != null && devices.size() > 0) {
                    String currentPort = this.bodyDetectPortText.getText().toString();
                    for (SerialPortDevice device : devices) {
                        String name = device.getName();
                        if (device.getName().startsWith("g_serial")) {
                            name += "(" + device.getPath() + ")";
                            deviceNames.add(name);
                            portDevices.add(device);
                            if (device.getPath().equals(currentPort)) {
                                checkedIndex = i;
                            }
                            i++;
                        }
                    }
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.preference_set_face_detect_port_title)
                        .setSingleChoiceItems(deviceNames.toArray(new String[deviceNames.size()]),
                                checkedIndex, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The label receives the device path, not the displayed
                                        // name, and save() later stores that path as port.
                                        PreferenceSetFaceDetectActivity.this.bodyDetectPortText.setText(portDevices.get(which).getPath());
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                        .show();
                break;
            case R.id.linear_preference_set_face_detect_spoofing_level:
                // The current label is matched against the level list; when it shows the unset
                // text nothing matches and checkedIndex stays -1. If a level appeared twice, the
                // last match would win.
                final String[] levels = FaceDetectService.spoofingLevels;
                String currentLevel = this.spoofingLevelText.getText().toString();
                for (int index = 0; index < levels.length; index++) {
                    if (levels[index].equals(currentLevel))
                        checkedIndex = index;
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.preference_set_face_detect_spoofing_level)
                        .setSingleChoiceItems(levels, checkedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String level = levels[which];
                                PreferenceSetFaceDetectActivity.this.spoofingLevelText.setText(level);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                        .show();
                break;
            case R.id.linear_preference_set_threshold:
                // Number input limits the keyboard to digits, but the text is still checked when
                // saved; the dialog opens with the current threshold.
                final EditText editText = new EditText(this);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setHint(R.string.save_fail_face_threshold);
                editText.setText(thresholdText.getText());
                new AlertDialog.Builder(this)
                        .setTitle(R.string.preference_set_face_detect_threshold_title)
                        .setView(editText)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String temp = editText.getText().toString();
                                try {
                                    // Blank input shows save_fail and keeps the dialog open by
                                    // clearing the showing flag.
                                    if (StringUtils.isBlank(temp) || StringUtils.isEmpty(temp)) {
                                        Toast.makeText(QuatavanApplication.getInstance(),
                                                R.string.save_fail,
                                                Toast.LENGTH_LONG).show();
                                        closeDialog(dialog, false);
                                        return;
                                    }
                                    // The accepted range is 55 to 100 inclusive: 55 and 100 pass,
                                    // 54 or 101 show the threshold toast, and non-digit text shows
                                    // save_fail; each rejected case keeps the dialog open. A digit
                                    // string too large for int, such as 99999999999, makes
                                    // Integer.valueOf throw, and the catch turns that into
                                    // save_fail.
                                    if (StringUtils.isNumeric(temp) && Integer.valueOf(temp) >= 55 && Integer.valueOf(temp) <= 100) {
                                        thresholdText.setText(temp);
                                        // Passing true restores the showing flag so the dialog
                                        // closes after this click.
                                        closeDialog(dialog, true);
                                    } else if (StringUtils.isNumeric(temp) && (Integer.valueOf(temp) < 55 || Integer.valueOf(temp) > 100)) {
                                        Toast.makeText(QuatavanApplication.getInstance(),
                                                R.string.save_fail_face_threshold,
                                                Toast.LENGTH_LONG).show();
                                        closeDialog(dialog, false);
                                    } else {
                                        Toast.makeText(QuatavanApplication.getInstance(),
                                                R.string.save_fail,
                                                Toast.LENGTH_LONG).show();
                                        closeDialog(dialog, false);
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(QuatavanApplication.getInstance(), R.string.save_fail, Toast.LENGTH_LONG).show();
                                    closeDialog(dialog, false);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel sets the flag back to true because an earlier rejected
                                // entry may have left it false, and the dialog would then stay
                                // open.
                                closeDialog(dialog, true);
                            }
                        })
                        .show();
                break;
        }
    }

    // Sets the dialog's private mShowing flag; false keeps the dialog open after a button click
    private void closeDialog(DialogInterface dialog, boolean close) {
        // The field is looked up on the dialog class's direct superclass, so this depends on the
        // concrete dialog type; any reflection failure is swallowed and the flag stays unchanged.
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, close);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the controls, sends part of them to the server, and writes the server's answer plus
     * the local-only values into face_config. Any exception while reading, such as a threshold
     * label that is not a number, is logged and nothing is sent.
     */
    private void save() {
        try {
            Integer faceEnabled = this.toggleFaceDetectEnabledButton.isChecked() ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;
            Integer bodyDetectEnabled = this.toggleBodyDetectEnabledButton.isChecked() ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;
            Integer faceDetectEnabled = this.toggleAndroidFaceDetectEnabledButton.isChecked() ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;
            Integer spoofingEnabled = this.toggleSpoofingButton.isChecked() ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;
            Integer simpleSpoofingEnabled = this.toggleSimpleSpoofingButton.isChecked() ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;
            Integer maskEnabled = this.toggleFaceDetectMaskEnabledButton.isChecked() ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;
            // The unset label text maps back to an empty string, so an unset level or port is
            // treated as missing, not stored as that text.
            String unset = getString(R.string.unset);
            String spoofingLevel = unset.equals(this.spoofingLevelText.getText().toString()) ? "" : this.spoofingLevelText.getText().toString();
            String port = unset.equals(this.bodyDetectPortText.getText().toString()) ? "" : this.bodyDetectPortText.getText().toString();
            Integer threshold = Integer.valueOf(this.thresholdText.getText().toString());

            // Only state, faceDetectState, simpleSpoofingState, maskState and threshold are sent,
            // nested under face; port, body detect, spoofing and spoofing level are handled on the
            // device only.
            JsonObject faceJson = new JsonObject();
            faceJson.addProperty("state", faceEnabled);
            faceJson.addProperty("faceDetectState", faceDetectEnabled);
            faceJson.addProperty("simpleSpoofingState", simpleSpoofingEnabled);
            faceJson.addProperty("maskState", maskEnabled);
            faceJson.addProperty("threshold", threshold);


            JsonObject deviceJson = new JsonObject();
            deviceJson.add("face", faceJson);

            JlbControlApiService.getInstance().syncDeviceSetting(deviceJson, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject json) {
                    try {
                        JsonObject device = null;
                        if (json.has("device") && !json.get("device").isJsonNull()) {
                            device = json.getAsJsonObject("device");
                        }

                        if (device == null || device.isJsonNull()) {
                            LogUtil.d(LOG_TAG, "获取设备相关信息返回值device为空");
                            return;
                        }

                        // Nothing is written unless the reply holds device.faceSetting.
                        JsonObject faceSettingJson = GsonUtil.getJsonObject(device, "faceSetting", null);
                        LogUtil.i(LOG_TAG, "setting face: " + faceSettingJson);

                        if (faceSettingJson != null) {
                            // Server states are normalized: any value above 0 becomes
                            // STATE_ENABLED and anything else STATE_DISABLED, with missing keys
                            // counting as disabled.
                            Integer savedFaceEnabled = GsonUtil.getInt(faceSettingJson, "state", WfFaceHelper.STATE_DISABLED);
                            savedFaceEnabled = (savedFaceEnabled > 0) ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;

                            Integer savedFaceDetectEnabled = GsonUtil.getInt(faceSettingJson, "faceDetectState", WfFaceHelper.STATE_DISABLED);
                            savedFaceDetectEnabled = (savedFaceDetectEnabled > 0) ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;

                            Integer savedSimpleSpoofingEnabled = GsonUtil.getInt(faceSettingJson, "simpleSpoofingState", WfFaceHelper.STATE_DISABLED);
                            savedSimpleSpoofingEnabled = (savedSimpleSpoofingEnabled > 0) ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;

                            GsonUtil.getString(faceSettingJson, "faceVersion", "");
                            // Defaults to 55 when absent; this value goes to setThreshold below
                            // and is not written to face_config by this method.
                            Integer savedThreshold = GsonUtil.getInt(faceSettingJson, "threshold", 55);

                            SharedPreferences preferences = QuatavanApplication.getInstance().getSharedPreferences("face_config", 0);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("state", savedFaceEnabled);
                            // mask_state comes from the local toggle, not from the server reply.
                            editor.putInt("mask_state", maskEnabled);
                            editor.putInt("androidFaceDetectState", savedFaceDetectEnabled);
                            editor.putInt("simpleSpoofingState", savedSimpleSpoofingEnabled);

                            if (!StringUtils.isBlank(port)) {
                                editor.putString("port", port);
                            }
                            // Body detect and spoofing are kept only when the value is 1;
                            // otherwise the key is removed, so initViews falls back to
                            // STATE_DISABLED next time.
                            if (bodyDetectEnabled == 1) {
                                editor.putInt("bodyDetectState", bodyDetectEnabled);
                            } else {
                                if (preferences.contains("bodyDetectState")) {
                                    editor.remove("bodyDetectState");
                                }
                            }
                            if (spoofingEnabled == 1) {
                                editor.putInt("spoofingState", spoofingEnabled);
                            } else {
                                if (preferences.contains("spoofingState")) {
                                    editor.remove("spoofingState");
                                }
                            }
                            // An empty level removes the key, so the label shows the unset text
                            // the next time the screen opens.
                            if (StringUtils.isNotEmpty(spoofingLevel) && StringUtils.isNotBlank(spoofingLevel)) {
                                editor.putString("spoofingLevel", spoofingLevel);
                            } else {
                                if (preferences.contains("spoofingLevel")) {
                                    editor.remove("spoofingLevel");
                                }
                            }
                            WfFaceHelper.getInstance().setThreshold(savedThreshold);
                            // commit writes synchronously and returns whether it succeeded, which
                            // picks the toast.
                            if (editor.commit()) {
                                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(),
                                        R.string.save_success,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(),
                                        R.string.save_fail,
                                        Toast.LENGTH_LONG).show();
                            }
                            // After resetBase, initFace runs on an io thread and its result is
                            // delivered on the main thread, where the saved-config toast is shown
                            // and the application is restarted or closed.
                            WfFaceHelper.getInstance().resetBase();

                            Observable.create(emitter -> {
                                emitter.onNext(initFace());
                                emitter.onComplete();
                            }).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe((res) -> {
                                                Toast.makeText(QuatavanApplication.getInstance(), R.string.save_face_config_succeed, Toast.LENGTH_LONG).show();

                                                String version = PreferenceSetFaceDetectActivity.this.getSharedPreferences("face_config", 0).getString("version", "v741");
                                                // The stored version is read again: when it is blank
                                                // or equals oldVersion, restartApplication runs;
                                                // when it differs, for example when oldVersion is
                                                // null because the helper was disabled at start,
                                                // seeYou runs instead.
                                                if (!(StringUtils.isNotBlank(version)
                                                        && StringUtils.isNotBlank(version)
                                                        && !(version.equals(PreferenceSetFaceDetectActivity.this.oldVersion)))) {
                                                    QuatavanApplication.getInstance().restartApplication();
                                                } else {
                                                    QuatavanApplication.getInstance().seeYou();
                                                }
                                            }
                                            , (err) -> LogUtil.e(LOG_TAG, err.getMessage()));
                        }
                    } catch (Exception e) {
                        // Errors while applying the reply are only logged; preferences committed
                        // before the failure stay written.
                        LogUtil.e(LOG_TAG, e);
                    }
                }

                @Override
                public void onFailure(String errorCategory, String errorCode, String errorMessage) {
                    // On failure nothing is written locally, and the controls keep their unsaved
                    // values.
                    Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(),
                            R.string.save_fail,
                            Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // This stops the repeating refresh and then ends the FaceSetting thread. Messages
            // already queued on faceHandler still run before the thread ends.
            if (this.checkFaceHandler != null) {
                this.checkFaceHandler.removeCallbacks(checkTask);
            }
            if (this.faceLooper != null) {
                this.faceLooper.quitSafely();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Returns true with no other work; save() emits it only to move the result handling onto the
     * main thread, where the value itself is not read.
     */
    private boolean initFace() {
        boolean result = true;
        return result;
    }
}
