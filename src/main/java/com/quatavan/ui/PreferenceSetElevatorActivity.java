/*
 * Edits the elevator control settings kept in the private SharedPreferences file elevator_config:
 * an enabled flag, a default floor, a control serial port, a 485 port and a baud rate. initViews
 * shows each stored value, or the unset label when the key is missing, blank or zero. Each row
 * opens a single-choice dialog, and the pick is written into that row's text view. The text views
 * hold the pending values until save() turns them back into preference keys. The top bar's right
 * button saves, resets EleJinBoApi and restarts the application. The left button closes the screen
 * without saving.
 */
package com.quatavan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quatavan.R;
import com.quatavan.base.common.GpipPortDevice;
import com.quatavan.base.common.SerialPortDevice;
import com.quatavan.base.elevator.EleJinBoApi;
import com.quatavan.board.BoardGpioService;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopBarLinearLayout;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PreferenceSetElevatorActivity extends BaseActivity {

    //二级导航栏
    private TopBarLinearLayout topBar;
    //默认楼层
    private LinearLayout elevatorDefaultFloorLayout;
    private TextView elevatorDefaultFloorText;
    //控制端口
    private LinearLayout elevatorPortLayout;
    private TextView elevatorPortText;
    //485端口
    private LinearLayout elevator485PortLayout;
    private TextView elevator485PortText;
    //波特率
    private LinearLayout elevatorBaudrateLayout;
    private TextView elevatorBaudrateText;
    //是否启用
    private RadioGroup elevatorEnabledRadioGroup;
    private RadioButton elevatorEnabledRadioEnable;
    private RadioButton elevatorEnabledRadioDisable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }


    /**
     * Views are bound before the listeners and texts are set, because both use the fields. The
     * default floor row gets its own listener tied to its text view, while the other rows are
     * handled by onClick through their view ids.
     */
    private void initViews() {
        setContentView(R.layout.activity_preference_set_elevator);
        topBar = (TopBarLinearLayout) findViewById(R.id.topbar_preference_set_elevator);
        elevatorDefaultFloorLayout = (LinearLayout) findViewById(R.id.linear_preference_set_elevator_default_floor);
        elevatorPortLayout = (LinearLayout) findViewById(R.id.linear_preference_set_elevator_port);
        elevator485PortLayout = (LinearLayout) findViewById(R.id.linear_preference_set_elevator_485_port);
        elevatorBaudrateLayout = (LinearLayout) findViewById(R.id.linear_preference_set_elevator_baudrate);
        elevatorDefaultFloorText = (TextView) findViewById(R.id.text_preference_set_elevator_default_floor);
        elevatorPortText = (TextView) findViewById(R.id.text_preference_set_elevator_port);
        elevator485PortText = (TextView) findViewById(R.id.text_preference_set_elevator_elevator_485_port);
        elevatorBaudrateText = (TextView) findViewById(R.id.text_preference_set_elevator_baudrate);
        elevatorEnabledRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_preference_set_elevator_enabled);
        elevatorEnabledRadioEnable = (RadioButton) findViewById(R.id.radio_preference_set_elevator_enable);
        elevatorEnabledRadioDisable = (RadioButton) findViewById(R.id.radio_preference_set_elevator_disable);

        topBar.setTopBarOnClickListener(this);
        elevatorDefaultFloorLayout.setOnClickListener(new DefaultFloorOnClickListener(elevatorDefaultFloorText));
        elevatorPortLayout.setOnClickListener(this);
        elevator485PortLayout.setOnClickListener(this);
        elevatorBaudrateLayout.setOnClickListener(this);
        elevatorEnabledRadioGroup
                .setOnCheckedChangeListener(elevatorEnabledRadioChange);
        // The file name and key names here must match the ones save() writes and removes.
        SharedPreferences sharedPreferences = getSharedPreferences("elevator_config", Context.MODE_PRIVATE);
        // The defaults 0 and "" stand for a missing key. save() removes keys rather than storing
        // empty or zero values, so a missing key is the usual way a value reads as unset.
        Integer enabled = sharedPreferences.getInt("elevator_enabled", 0);
        Integer baudrate = sharedPreferences.getInt("elevator_baudrate", 0);
        String port = sharedPreferences.getString("elevator_port", "");
        String elevator485Port = sharedPreferences.getString("elevator_485_port", "");
        String defaultFloor = sharedPreferences.getString("elevator_default_floor", "");
        if (!StringUtils.isBlank(defaultFloor)) {
            elevatorDefaultFloorText.setText(defaultFloor);
        } else {
            elevatorDefaultFloorText.setText(R.string.unset);
        }
        if (!StringUtils.isBlank(port)) {
            elevatorPortText.setText(port);
        } else {
            elevatorPortText.setText(R.string.unset);
        }
        if (!StringUtils.isBlank(elevator485Port)) {
            elevator485PortText.setText(elevator485Port);
        } else {
            elevator485PortText.setText(R.string.unset);
        }
        // A baud rate of 0 means no rate was stored, because save() only stores values above zero.
        if (baudrate != 0) {
            elevatorBaudrateText.setText(baudrate.toString());
        } else {
            elevatorBaudrateText.setText(R.string.unset);
        }
        // save() stores only 1 or removes the key, so a missing key reads as 0 and shows as
        // disabled. Any other stored number leaves both radio buttons unchecked.
        if (enabled == 1) {
            elevatorEnabledRadioEnable.setChecked(true);
        } else if (enabled == 0) {
            elevatorEnabledRadioDisable.setChecked(true);
        } else {
            elevatorBaudrateText.setText(R.string.unset);
        }
    }


    private RadioGroup.OnCheckedChangeListener elevatorEnabledRadioChange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        }
    };

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // One variable serves every picker case. It stays -1, which means no preselected item,
        // when the current text matches no entry, including when the text is the unset label.
        int checkedIndex = -1;
        switch (view.getId()) {
            case R.id.linear_common_top_bar_left: {
                finish();
                break;
            }
            // save() catches its own exceptions. reset() runs only when the preferences were
            // committed, and restartApplication only when reset() returns true.
            case R.id.linear_common_top_bar_right: {
                // 保存, 重新加载并注册电梯
                if (save() && EleJinBoApi.getInstance().reset()) {
                    Toast.makeText(PreferenceSetElevatorActivity.this, "注册梯控端口成功", Toast.LENGTH_LONG).show();
                    QuatavanApplication.getInstance().restartApplication();
                } else {
                    Toast.makeText(PreferenceSetElevatorActivity.this, "注册梯控端口失败, 请重试", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.linear_preference_set_elevator_485_port: {
                // The 485 list is taken unfiltered, so the dialog's which index maps directly onto
                // gpioDevices.
                final List<GpipPortDevice> gpioDevices = BoardGpioService.getBoardApi().listGoipPortDevices();
                List<String> strings = new LinkedList<String>();
                if (gpioDevices != null && gpioDevices.size() > 0) {
                    int index = 0;
                    String portPath = elevator485PortText.getText().toString();
                    for (GpipPortDevice device : gpioDevices) {
                        strings.add(device.getName() + "(" + device.getPath() + ")");
                        // Matching is by path, the same value this dialog writes into the text
                        // view. No break is used, so the last device with a matching path wins.
                        if (device.getPath().equals(portPath)) {
                            checkedIndex = index;
                        }
                        index++;
                    }
                }
                new AlertDialog.Builder(this)
                        .setTitle(
                                R.string.preference_set_elevator_485_port_title)
                        .setSingleChoiceItems(
                                strings.toArray(new String[strings.size()]),
                                checkedIndex,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Only the path is kept. The name shown in the dialog is
                                        // for display.
                                        elevator485PortText.setText(gpioDevices.get(which)
                                                .getPath());
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                })
                        .show();
                break;
            }
            case R.id.linear_preference_set_elevator_baudrate: {
                final String[] baudRates = getResources()
                        .getStringArray(R.array.elevator_port_baudrates);
                // baudrate stays 0 when the text is the unset label or otherwise not a number. In
                // that case no entry matches unless the array itself contains 0.
                Integer baudrate = 0;
                try {
                    baudrate = Integer.valueOf(elevatorBaudrateText.getText().toString());
                } catch (Exception e) {
                }
                // Each entry of elevator_port_baudrates must parse as an int, or Integer.valueOf
                // throws here and the dialog is not shown. Comparing numbers rather than strings
                // lets "09600" match an entry "9600".
                for (int i = 0; i < baudRates.length; i++) {
                    if (Integer.valueOf(baudRates[i]).equals(baudrate)) {
                        checkedIndex = i;
                    }
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.preference_set_elevator_baudrate_title)
                        .setSingleChoiceItems(baudRates, checkedIndex,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The raw array string is stored, and save() parses it
                                        // again with Integer.valueOf.
                                        elevatorBaudrateText.setText(baudRates[which]);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                })
                        .show();
                break;
            }
            case R.id.linear_preference_set_elevator_port: {
                // Unlike the door screen, this list is not filtered by name, so which indexes
                // devices directly.
                final List<SerialPortDevice> devices = BoardService.getBoardApi().listSerialPortDevices();
                List<String> strings = new LinkedList<String>();
                if (devices != null && devices.size() > 0) {
                    int index = 0;
                    String portPath = elevatorPortText.getText().toString();
                    for (SerialPortDevice device : devices) {
                        strings.add(device.getName() + "(" + device.getPath() + ")");
                        if (device.getPath().equals(portPath)) {
                            checkedIndex = index;
                        }
                        index++;
                    }
                }
                new AlertDialog.Builder(this)
                        .setTitle(
                                R.string.preference_set_elevator_port_title)
                        .setSingleChoiceItems(
                                strings.toArray(new String[strings.size()]),
                                checkedIndex,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        elevatorPortText.setText(devices.get(which)
                                                .getPath());
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                })
                        .show();
                break;
            }
        }

    }

    /**
     * Each field is either written or its key removed, so a blank or disabled value clears any
     * earlier setting. Nothing is written until commit() is reached. Returns whether the
     * preferences were committed.
     */
    private boolean save() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("elevator_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            // Only the enable button counts. If neither radio button is checked, the value is
            // treated as disabled.
            Integer enabled = elevatorEnabledRadioEnable.isChecked() ? 1 : 0;
            String defaultFloor = elevatorDefaultFloorText.getText().toString();
            String port = elevatorPortText.getText().toString();
            String elevator485Port = elevator485PortText.getText().toString();
            // Parsed before any put. If the baud rate text is not a number, such as the unset
            // label, the exception skips commit, nothing is saved and the failure is toasted.
            Integer nBaudRate = Integer.valueOf(
                    elevatorBaudrateText.getText().toString());
            // The text view shows the unset label when nothing is stored. Comparing against it
            // keeps the label from being saved as a real value. For example, an untouched row
            // removes elevator_default_floor instead of storing the label text.
            if (!StringUtils.isBlank(defaultFloor) && !getString(R.string.unset).equals(defaultFloor)) {
                sharedPreferencesEditor.putString("elevator_default_floor", defaultFloor);
            } else if (sharedPreferences.contains("elevator_default_floor")) {
                sharedPreferencesEditor.remove("elevator_default_floor");
            }

            if (!StringUtils.isBlank(port) && !getString(R.string.unset).equals(port)) {
                sharedPreferencesEditor.putString("elevator_port", port);
            } else if (sharedPreferences.contains("elevator_port")) {
                sharedPreferencesEditor.remove("elevator_port");
            }

            // The 485 port follows the same rule as the other text fields: a real value is
            // written, and blank or the unset label removes the key.
            if (!StringUtils.isBlank(elevator485Port) && !getString(R.string.unset).equals(elevator485Port)) {
                sharedPreferencesEditor.putString("elevator_485_port", elevator485Port);
            } else if (sharedPreferences.contains("elevator_485_port")) {
                sharedPreferencesEditor.remove("elevator_485_port");
            }

            // Disabled is stored by removing the key, which initViews reads back as 0.
            if (enabled == 1) {
                sharedPreferencesEditor.putInt("elevator_enabled", enabled);
            } else if (sharedPreferences.contains("elevator_enabled")) {
                sharedPreferencesEditor.remove("elevator_enabled");
            }

            // For example, a text of "9600" is stored as 9600, while "0" removes any stored rate.
            if (nBaudRate > 0) {
                sharedPreferencesEditor.putInt("elevator_baudrate", nBaudRate);
            } else if (sharedPreferences.contains("elevator_baudrate")) {
                sharedPreferencesEditor.remove("elevator_baudrate");
            }
            // commit() writes synchronously and reports success. That result is what lets onClick
            // decide whether to reset the elevator API, which apply() could not do.
            if (sharedPreferencesEditor.commit()) {
                Toast.makeText(
                        PreferenceSetElevatorActivity.this, R.string.save_success,
                        Toast.LENGTH_LONG).show();
                return true;
            } else {
                Toast.makeText(
                        PreferenceSetElevatorActivity.this, R.string.save_fail,
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // Any exception, including the baud rate parse, ends here and save() returns false.
            ex.printStackTrace();
            Toast.makeText(
                    PreferenceSetElevatorActivity.this, R.string.save_fail,
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Picker for the default floor. It preselects the entry equal to the current text and writes
     * the chosen array entry back into that text view. Text not found in
     * array_elevator_default_floor, such as the unset label, opens the dialog with nothing
     * selected.
     */
    private class DefaultFloorOnClickListener implements View.OnClickListener {
        private TextView textView;

        public DefaultFloorOnClickListener(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onClick(View arg0) {
            final String[] types = getResources().getStringArray(R.array.array_elevator_default_floor);
            String floor = textView.getText().toString();
            int checkedIndex = -1;
            if (types != null && types.length > 0) {
                int index = 0;
                for (String t : types) {
                    // No break is used, so if the array holds duplicates, the last matching entry
                    // is preselected.
                    if (t.equals(floor)) {
                        checkedIndex = index;
                    }
                    ++index;
                }
            }
            new AlertDialog.Builder(PreferenceSetElevatorActivity.this)
                    .setTitle(R.string.preference_set_elevator_default_floor)
                    .setSingleChoiceItems(types, checkedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen array entry is stored as text, and save() persists it
                            // as-is under elevator_default_floor.
                            String floorType = types[which];
                            textView.setText(floorType);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            })
                    .show();
        }
    }
}
