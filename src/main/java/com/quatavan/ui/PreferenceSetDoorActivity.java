/*
 * Lets the user edit the door settings: an enabled toggle, a serial port picked from the board's
 * g_serial devices, and a positive timeout. initViews fills the text views from the DoorManager
 * config, and the two pickers write their choices back into those text views, which hold the
 * pending values. Saving reads the toggle and text views into a new DoorConfig and sends only
 * state and timeout to syncDeviceSetting. DoorManager is updated only when the reply carries a
 * door setting, and then state and timeout are taken from that reply.
 */
package com.quatavan.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.common.SerialPortDevice;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.door.DoorConfig;
import com.quatavan.door.DoorManager;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopBarLinearLayout;
import com.quatavan.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class PreferenceSetDoorActivity extends BaseActivity {

    public static final String TAG = PreferenceSetDoorActivity.class.getSimpleName();

    //二级导航栏
    private TopBarLinearLayout topBar;
    //是否启用
    private ToggleButton toggleDoorEnabledButton;
    //端口
    private LinearLayout doorPortLayout;
    private TextView doorPortText;
    //超时
    private LinearLayout doorTimeoutLayout;
    private TextView doorTimeoutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    /**
     * Binds the views, then shows the current DoorConfig. From here on, the port and timeout text
     * views are the only copy of the edited values until save() reads them.
     */
    private void initViews() {
        setContentView(R.layout.activity_preference_set_door);
        topBar = (TopBarLinearLayout) findViewById(R.id.topbar_preference_set_door);
        toggleDoorEnabledButton = (ToggleButton) findViewById(R.id.toggle_preference_set_door_enabled);
        doorPortLayout = (LinearLayout) findViewById(R.id.linear_preference_set_door_port);
        doorPortText = (TextView) findViewById(R.id.text_preference_set_door_port);
        doorTimeoutLayout = (LinearLayout) findViewById(R.id.linear_preference_set_door_timeout);
        doorTimeoutText = (TextView) findViewById(R.id.text_preference_set_door_timeout);

        DoorManager.getInstance().cleanCache();
        DoorConfig config = DoorManager.getInstance().getConfig();
        doorTimeoutText.setText(String.valueOf(config.getTimeout()));
        doorPortText.setText(config.getPortPath());

        topBar.setTopBarOnClickListener(this);
        doorPortLayout.setOnClickListener(this);
        doorTimeoutLayout.setOnClickListener(this);

        // The toggle is only ever set to checked here. When the config is disabled, the toggle
        // keeps whatever state the layout gives it.
        if (config.isEnabled()) {
            toggleDoorEnabledButton.setChecked(true);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.linear_common_top_bar_left: {
                finish();
                break;
            }
            case R.id.linear_common_top_bar_right: {
                // 保存
                save();
                break;
            }
            case R.id.linear_preference_set_door_port: {
                // Devices whose name does not start with g_serial are dropped. strings,
                // gSerialDevices and the dialog's which index therefore all share one numbering.
                final List<SerialPortDevice> devices = BoardService.getBoardApi().listSerialPortDevices();
                // 只列出 g_serial 设备, 选中项的下标对应此列表
                final List<SerialPortDevice> gSerialDevices = new LinkedList<SerialPortDevice>();
                List<String> strings = new LinkedList<String>();
                // A value of -1 makes the dialog open with nothing selected. This happens when the
                // shown path is not among the g_serial devices, or when the list is empty.
                int checkedIndex = -1;
                if (devices != null && devices.size() > 0) {
                    int index = 0;
                    String portPath = doorPortText.getText().toString();
                    for (SerialPortDevice device : devices) {
                        if (!device.getName().startsWith("g_serial")) {
                            continue;
                        }
                        gSerialDevices.add(device);
                        strings.add(device.getName() + "(" + device.getPath() + ")");
                        if (device.getPath().equals(portPath)) {
                            checkedIndex = index;
                        }
                        // index only counts kept devices. For example, with [other, g_serial0,
                        // g_serial1] and the shown path equal to g_serial1's path, checkedIndex
                        // becomes 1, not 2.
                        index++;
                    }
                }
                new AlertDialog.Builder(this)
                        .setTitle(
                                R.string.preference_set_face_detect_port_title)
                        .setSingleChoiceItems(
                                strings.toArray(new String[strings.size()]),
                                checkedIndex,
                                (dialog, which) -> {
                                    // This is safe to index because gSerialDevices was filled in
                                    // the same order as the strings shown in the dialog.
                                    doorPortText.setText(gSerialDevices.get(which)
                                            .getPath());
                                    dialog.dismiss();
                                })
                        .setNegativeButton(R.string.cancel,
                                (dialog, which) -> dialog.cancel())
                        .show();
                break;
            }
            case R.id.linear_preference_set_door_timeout: {
                final EditText editText = new EditText(this);
                editText.setText(doorTimeoutText.getText());
                new AlertDialog.Builder(this)
                        .setTitle(R.string.preference_set_open_delay_title)
                        .setView(editText)
                        .setPositiveButton(R.string.sure,
                                (dialog, which) -> {
                                    String inputValue = editText.getText().toString();
                                    // isNumeric rejects empty text, signs and decimals. toInt
                                    // turns overflow into 0, so the value must also be above zero.
                                    // For example, "15" is accepted, while "0", "-5", "1.5" and
                                    // "99999999999" are all rejected.
                                    if (StringUtils.isNumeric(inputValue) && NumberUtils.toInt(inputValue, 0) > 0) {
                                        doorTimeoutText.setText(inputValue);
                                        dialog.cancel();
                                    } else {
                                        Toast.makeText(
                                                QuatavanApplication
                                                        .getInstance()
                                                        .getApplicationContext(),
                                                R.string.format_error,
                                                Toast.LENGTH_LONG)
                                                .show();
                                        // On invalid input the dialog still closes, and the
                                        // previous timeout text stays unchanged.
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                (dialog, which) -> dialog.cancel())
                        .show();
                break;
            }
        }

    }

    /**
     * The request body is {"door":{"state":…,"timeout":…}}. The port is parsed and kept on
     * doorConfig but never sent. Local config changes only through onSuccess.
     */
    private void save() {
        try {

            final DoorConfig doorConfig = new DoorConfig();
            doorConfig.setState(toggleDoorEnabledButton.isChecked() ? 1 : 0);
            // The timeout text only comes from the stored config or the validated dialog. If it
            // still fails to parse, the outer catch shows save_fail and nothing is sent.
            doorConfig.setTimeout(Integer.valueOf(doorTimeoutText.getText().toString()));
            doorConfig.setPortPath(doorPortText.getText().toString());
            // The port number is the path's last character. For example, a path ending in 3 gives
            // port 3. A path ending in a letter, or an empty path, throws here and lands in the
            // outer catch.
            doorConfig.setPort(Integer.valueOf(doorConfig.getPortPath().substring(doorConfig.getPortPath().length() - 1)));

            JsonObject doorJsonObject = new JsonObject();
            doorJsonObject.addProperty("state", doorConfig.getState());
            doorJsonObject.addProperty("timeout", doorConfig.getTimeout());

            JsonObject jsonObject = new JsonObject();
            jsonObject.add("door", doorJsonObject);

            JlbControlApiService.getInstance().syncDeviceSetting(jsonObject, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject result) {
                    try {
                        // A missing or JSON-null device object ends the callback without touching
                        // DoorManager. In that case the edits are sent but not applied locally.
                        JsonObject deviceObject = result.has("device") && !result.get("device").isJsonNull() ? result.getAsJsonObject("device") : null;
                        if (deviceObject == null || deviceObject.isJsonNull()) {
                            LogUtil.d(TAG, "获取设备相关信息返回值device为空");
                            return;
                        }

                        // If the reply has no doorSetting, nothing is updated.
                        JsonObject door = GsonUtil.getJsonObject(deviceObject, "doorSetting", null);
                        LogUtil.i(TAG, "setting door: " + door);
                        if (null != door) {
                            // The server's values replace the edited ones. Any positive state
                            // becomes 1, a missing state becomes 0, and a missing timeout becomes
                            // 30. The port and path keep the values from the screen.
                            doorConfig.setState(GsonUtil.getInt(door, "state", 0) > 0 ? 1 : 0);
                            doorConfig.setTimeout(GsonUtil.getInt(door, "timeout", 30));

                            DoorManager.getInstance().updateConfig(doorConfig);
                        }
                    } catch (Exception e) {
                        // Parse errors in the reply are only logged; the user sees no message.
                        LogUtil.e(TAG, e);
                    }
                }

                @Override
                public void onFailure(String state, String errorCode, String errorMsg) {
                    // When the request fails, the door config is left as it was.
                    Toast.makeText(
                            QuatavanApplication.getInstance()
                                    .getApplicationContext(),
                            R.string.save_fail,
                            Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // This catches failures while building the request, such as the timeout or port
            // parsing above. The request is never sent in that case.
            LogUtil.e(TAG, e);
            Toast.makeText(
                    QuatavanApplication.getInstance()
                            .getApplicationContext(),
                    R.string.save_fail,
                    Toast.LENGTH_LONG).show();

        }
    }
}
