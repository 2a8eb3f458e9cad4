/*
 * Edits the temperature settings kept in the temperature_config preference file: an enable switch,
 * two visitor switches, the serial port and the upper and lower thresholds. initViews loads the
 * stored values into the views. The threshold and port rows open dialogs that change only the
 * on-screen text; nothing is stored until the top bar's right action runs save. save stops the
 * temperature service, rebuilds the stored values from the views and commits them in one editor.
 * onDestroy clears the temperature manager's cache.
 */
package com.quatavan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quatavan.R;
import com.quatavan.base.common.SerialPortDevice;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.temperature.TemperatureManager;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopBarLinearLayout;
import com.quatavan.util.LogUtil;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PreferenceSetTemperatureActivity extends BaseActivity {

    public static final String LOG_TAG = "PreferenceSetTemperatureActivity";

    //view
    private TextView maxThresholdText;

    /**
     * Like the upper-threshold text, this holds the pending value as entered; it is parsed only in
     * save.
     */
    private TextView minThresholdText;

    /**
     * Holds the chosen serial device path; an empty string means no port, and save then removes
     * the port key.
     */
    private TextView temperaturePortText;

    private LinearLayout temperaturePortLayout;

    private LinearLayout maxThresholdLayout;

    private LinearLayout minThresholdLayout;

    private ToggleButton toggleTemperatureEnabledButton;

    private ToggleButton toggleVisitorModeEnabledButton;

    private ToggleButton toggleVisitorJkmEnabledButton;

    private TopBarLinearLayout topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initViews();
    }

    private void initViews() {

        // setContentView must come before the findViewById calls, or they find no views.
        this.setContentView(R.layout.activity_preference_set_temperature);

        this.topBar = findViewById(R.id.topbar_preference_set_temperature);
        this.toggleTemperatureEnabledButton = findViewById(R.id.toggle_preference_set_temperature_enabled);
        this.toggleVisitorModeEnabledButton = findViewById(R.id.toggle_preference_set_visitor_mode_enabled);
        this.toggleVisitorJkmEnabledButton = findViewById(R.id.toggle_preference_set_visitor_jkm_enabled);
        this.temperaturePortLayout = findViewById(R.id.linear_preference_set_temperature_port);
        this.temperaturePortText = findViewById(R.id.text_preference_set_temperature_port);

        this.maxThresholdLayout = findViewById(R.id.linear_preference_set_temperature_max);
        this.maxThresholdText = findViewById(R.id.text_preference_set_temperature_max);

        this.minThresholdLayout = findViewById(R.id.linear_preference_set_temperature_min);
        this.minThresholdText = findViewById(R.id.text_preference_set_temperature_min);

        //bind event
        this.topBar.setTopBarOnClickListener(this);
        // Only the threshold rows route through onClick; the port row gets its own listener at the
        // end of initViews, and each switch has its own listener.
        this.maxThresholdLayout.setOnClickListener(this);
        this.minThresholdLayout.setOnClickListener(this);


        SharedPreferences sharedPreferences = getSharedPreferences("temperature_config", Context.MODE_PRIVATE);

        // Defaults are switches off (0), no port, upper 37.3 and lower 36.0. save removes the keys
        // for off switches and a blank port, so those defaults come back on the next load.
        Integer temperatureEnabled = sharedPreferences.getInt("state", 0);
        Integer visitorModeEnabled = sharedPreferences.getInt("visitor_mode_state", 0);
        Integer visitorJkmEnabled = sharedPreferences.getInt("visitor_jkm_state", 0);
        String port = sharedPreferences.getString("port", "");
        Float thresholdMax = sharedPreferences.getFloat("threshold_max", 37.3f);
        Float thresholdMin = sharedPreferences.getFloat("threshold_min", 36.0f);


        //bind value
        this.temperaturePortText.setText(port);
        // Float.toString shows the stored value as text, e.g. 37.3f appears as "37.3".
        this.maxThresholdText.setText(thresholdMax.toString());
        this.minThresholdText.setText(thresholdMin.toString());

        // Any stored value above 0 checks the switch; save only ever writes 1.
        this.toggleTemperatureEnabledButton.setChecked(temperatureEnabled > 0);
        // These listeners only log the new state; save reads each switch again when it runs.
        this.toggleTemperatureEnabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("temperatureEnabled: " + toggleTemperatureEnabledButton.isChecked());

                if (!toggleTemperatureEnabledButton.isChecked()) {

                }
            }
        });

        this.toggleVisitorModeEnabledButton.setChecked(visitorModeEnabled > 0);
        this.toggleVisitorModeEnabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("visitorModeEnabled: " + toggleVisitorModeEnabledButton.isChecked());

                if (!toggleVisitorModeEnabledButton.isChecked()) {

                }
            }
        });

        this.toggleVisitorJkmEnabledButton.setChecked(visitorJkmEnabled > 0);
        this.toggleVisitorJkmEnabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("visitorJkmEnabled: " + toggleVisitorJkmEnabledButton.isChecked());

                if (!toggleVisitorJkmEnabledButton.isChecked()) {

                }
            }
        });

        //点击选择测温串口
        this.temperaturePortLayout.setOnClickListener(new CardReaderPortOnClickListener(this.temperaturePortText));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Top bar left closes without saving and right saves; each threshold id opens an editing
        // dialog.
        switch (view.getId()) {
            case R.id.linear_common_top_bar_left:
                this.finish();
                break;
            case R.id.linear_common_top_bar_right:
                this.save();
                break;
            case R.id.linear_preference_set_temperature_max:
                EditText editText = new EditText(this);
                // The input type asks for an unsigned decimal number; the text is still parsed
                // only in save.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editText.setHint(R.string.preference_set_temperature_max);
                editText.setText(this.maxThresholdText.getText());

                new AlertDialog.Builder(this)
                        .setTitle(R.string.preference_set_temperature_max)
                        .setView(editText)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String text = editText.getText().toString();
                                try {
                                    // Blank or empty text is rejected: a failure toast appears and
                                    // closeDialog(false) keeps the dialog open for another try.
                                    if (StringUtils.isBlank(text) || StringUtils.isEmpty(text)) {
                                        Toast.makeText(QuatavanApplication.getInstance(), R.string.save_fail, Toast.LENGTH_LONG).show();
                                        closeDialog(dialogInterface, false);
                                        return;
                                    }

                                    // Only the on-screen text changes here; the value reaches the
                                    // preferences when save runs.
                                    maxThresholdText.setText(text);

                                    // Sets the showing flag back to true so the dialog closes,
                                    // even after an earlier rejected attempt set it to false.
                                    closeDialog(dialogInterface, true);
                                } catch (Exception e) {
                                    Toast.makeText(QuatavanApplication.getInstance(), R.string.save_fail, Toast.LENGTH_LONG).show();
                                    closeDialog(dialogInterface, false);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel also sets the flag to true, so a dialog kept open by a
                                // rejected entry can still be closed.
                                closeDialog(dialogInterface,true);
                            }
                        })
                        .show();
                break;
            case R.id.linear_preference_set_temperature_min:
                // Same flow as the upper threshold, but the result goes into minThresholdText.
                EditText minEditText = new EditText(this);
                minEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                minEditText.setHint(R.string.preference_set_temperature_min);
                minEditText.setText(this.minThresholdText.getText());

                new AlertDialog.Builder(this)
                        .setTitle(R.string.preference_set_temperature_min)
                        .setView(minEditText)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String text = minEditText.getText().toString();
                                try {
                                    if (StringUtils.isBlank(text) || StringUtils.isEmpty(text)) {
                                        Toast.makeText(QuatavanApplication.getInstance(), R.string.save_fail, Toast.LENGTH_LONG).show();
                                        closeDialog(dialogInterface, false);
                                        return;
                                    }

                                    minThresholdText.setText(text);

                                    closeDialog(dialogInterface, true);
                                } catch (Exception e) {
                                    Toast.makeText(QuatavanApplication.getInstance(), R.string.save_fail, Toast.LENGTH_LONG).show();
                                    closeDialog(dialogInterface, false);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                closeDialog(dialogInterface,true);
                            }
                        })
                        .show();
                break;
        }
    }

    /**
     * Uses reflection to set the private mShowing flag declared on the dialog's superclass; false
     * keeps the dialog from closing after a button click and true lets it close. Any reflection
     * failure is swallowed and the flag stays as it was.
     */
    private void closeDialog(DialogInterface dialogInterface, boolean b){
        try {
            Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            //   通过反射设置mShowing变量，控制点击按钮后对话框是否关闭
            field.set(dialogInterface, b);
        } catch (Exception e) {

        }
    }

    /**
     * Stops the temperature service first, then gathers every change in one editor and commits
     * them together. An exception before the commit writes nothing from this save, although the
     * service has already been stopped.
     */
    private void save() {
        try {

            TemperatureManager.getInstance().stopService();

            SharedPreferences sharedPreferences = getSharedPreferences("temperature_config", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // On maps to 1 and off to 0; off values are removed from the file rather than written.
            Integer temperatureEnabled = this.toggleTemperatureEnabledButton.isChecked() ? 1 : 0;
            Integer visitorModeEnabled = this.toggleVisitorModeEnabledButton.isChecked() ? 1 : 0;
            Integer visitorJkmEnabled = this.toggleVisitorJkmEnabledButton.isChecked() ? 1 : 0;

            String port = this.temperaturePortText.getText().toString();
            // Float.valueOf throws NumberFormatException on text like "abc". Control then jumps to
            // the catch before commit, so nothing from this save is written and the failure toast
            // appears.
            editor.putFloat("threshold_max", Float.valueOf(this.maxThresholdText.getText().toString()));
            editor.putFloat("threshold_min", Float.valueOf(this.minThresholdText.getText().toString()));

            // Example: picking the unset entry leaves the port text "", so an existing port key is
            // removed and initViews later reads the default "".
            if (!StringUtils.isBlank(port)) {
                editor.putString("port", port);
            } else {
                if (sharedPreferences.contains("port")) {
                    editor.remove("port");
                }
            }

            if (temperatureEnabled == 1) {
                editor.putInt("state", temperatureEnabled);
            } else {
                if (sharedPreferences.contains("state")) {
                    editor.remove("state");
                }
            }

            if (visitorModeEnabled == 1) {
                editor.putInt("visitor_mode_state", visitorModeEnabled);
            } else {
                if (sharedPreferences.contains("visitor_mode_state")) {
                    editor.remove("visitor_mode_state");
                }
            }

            if (visitorJkmEnabled == 1) {
                editor.putInt("visitor_jkm_state", visitorJkmEnabled);
            } else {
                if (sharedPreferences.contains("visitor_jkm_state")) {
                    editor.remove("visitor_jkm_state");
                }
            }

            // commit writes synchronously and returns whether it succeeded, which picks the toast.
            if (editor.commit()) {
                Toast.makeText(this, R.string.save_success, Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(this, R.string.save_fail, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Unlike a failed commit, an exception also prints its stack trace before the failure
            // toast.
            e.printStackTrace();
            Toast.makeText(this, R.string.save_fail, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The cache is cleared before the base class finishes destroying the activity.
        TemperatureManager.getInstance().cleanCache();

        super.onDestroy();
    }

    /**
     * Opens a single-choice list of the board's serial devices plus an unset entry and writes the
     * chosen path into the given text view. It reads that same view to preselect the current path.
     */
    private class CardReaderPortOnClickListener implements View.OnClickListener {

        private TextView textView;

        public CardReaderPortOnClickListener(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onClick(View view) {
            // add is called on this list below, so listSerialPortDevices must return a modifiable
            // list; otherwise UnsupportedOperationException is thrown.
            List<SerialPortDevice> devices = BoardService.getBoardApi().listSerialPortDevices();

            // The unset entry uses the unset string as its path. Choosing it clears the text view,
            // so save() removes the port because it is blank.
            devices.add(new SerialPortDevice(PreferenceSetTemperatureActivity.this.getResources().getString(R.string.unset),
                    PreferenceSetTemperatureActivity.this.getResources().getString(R.string.unset)));

            List<String> items = new LinkedList<>();

            // -1 leaves no row checked, and the loop keeps the last device whose path equals the
            // current text. An empty current text matches no row, because the unset entry's path
            // is the unset string.
            int selectedIndex = -1;

            String currentPath = this.textView.getText().toString();

            if (devices != null && devices.size() > 0) {

                int index = 0;
                for (SerialPortDevice device : devices) {
                    // Each row reads as name followed by the path in brackets, e.g. name ttyS1
                    // with path /dev/ttyS1 gives "ttyS1(/dev/ttyS1)".
                    items.add(device.getName() + "(" + device.getPath() + ")");

                    if (device.getPath().equals(currentPath)) {
                        selectedIndex = index;
                    }

                    index++;
                }
            }

            new AlertDialog.Builder(PreferenceSetTemperatureActivity.this)
                    .setTitle(R.string.preference_set_temperature_port)
                    .setSingleChoiceItems(items.toArray(new String[items.size()]), selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Example: two devices plus unset give three rows; picking row 2 (size
                            // - 1) stores "" and picking row 0 stores the first device's path. The
                            // dialog closes right after a pick.
                            String path = i == devices.size() - 1 ? "" : devices.get(i).getPath();
                            textView.setText(path);
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel leaves the text view unchanged.
                            dialogInterface.cancel();
                        }
                    })
                    .show();
        }
    }

}
