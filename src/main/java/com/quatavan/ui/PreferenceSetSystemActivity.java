/*
 * Shows system settings for the watchdog, scheduled-reboot and save-upload switches, plus entries
 * that open the schedule screen, reboot the board and request a factory reset. onCreate reads the
 * techId extra before initViews runs. initViews loads the switch states from two preference files
 * and from RebootManager. For a real techId it also asks the control API whether to reveal the
 * reset entry. The top bar's right action runs save, which writes the switches back and then
 * broadcasts the new watchdog state locally; the left action closes the screen.
 */
package com.quatavan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.reboot.RebootManager;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopBarLinearLayout;
import com.quatavan.util.LogUtil;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

public class PreferenceSetSystemActivity extends BaseActivity {

    //view
    private LinearLayout cronSetLinearLayout;

    private LinearLayout intervalLayout;

    private LinearLayout rebootLinearLayout;

    private LinearLayout resetLinearLayout;

    private LinearLayout saveUploadLayout;

    private ToggleButton toggleWatchDogEnabledButton;

    private ToggleButton toggleRebootCronEnabledButton;

    private ToggleButton toggleSaveUploadEnabledButton;

    private TopBarLinearLayout topBar;

    /**
     * Defaults to "0", which initViews treats as no logged-in engineer.
     */
    private String techId = "0";

    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        if (intent != null) {
            // Replaces the default whenever an intent exists; getStringExtra returns null when the
            // extra is absent, so the field can become null here.
            this.techId = intent.getStringExtra("techId");
        }
        // initViews runs before localBroadcastManager is assigned; the manager is used only
        // through save, which runs later on a click.
        this.initViews();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void initViews() {

        // setContentView must come before the findViewById calls, or they find no views.
        this.setContentView(R.layout.activity_preference_set_system);

        this.cronSetLinearLayout = findViewById(R.id.linear_preference_set_system_cron);
        this.rebootLinearLayout = findViewById(R.id.linear_preference_reboot);
        this.resetLinearLayout = findViewById(R.id.linear_preference_system_set_reset);
        this.saveUploadLayout = findViewById(R.id.layout_preference_set_system_save_upload);

        this.topBar = findViewById(R.id.topbar_preference_set_system);

        this.toggleWatchDogEnabledButton = findViewById(R.id.toggle_preference_set_system_watch_dog_enabled);
        this.toggleRebootCronEnabledButton = findViewById(R.id.toggle_preference_set_system_reboot_cron_enabled);
        this.toggleSaveUploadEnabledButton = findViewById(R.id.toggle_preference_set_system_save_upload);

        //bind event
        this.topBar.setTopBarOnClickListener(this);
        // Each row uses this activity as its listener, so taps arrive in onClick and are routed by
        // view id.
        this.cronSetLinearLayout.setOnClickListener(this);
        this.rebootLinearLayout.setOnClickListener(this);
        this.resetLinearLayout.setOnClickListener(this);
        this.saveUploadLayout.setOnClickListener(this);

        SharedPreferences watchDogSharedPreferences = getSharedPreferences("watch_dog_config", Context.MODE_PRIVATE);

        SharedPreferences saveUploadSharedPreferences = getSharedPreferences("save_upload_config", Context.MODE_PRIVATE);

        // 1 = 启用, 2 = 禁用
        Integer watchDogEnabled = watchDogSharedPreferences.getInt("watch_dog_enabled", 2);

        Integer saveUploadEnabled = saveUploadSharedPreferences.getInt("save_upload_enabled", 2);

        //bind value
        if (watchDogEnabled == 1) {
            this.toggleWatchDogEnabledButton.setChecked(true);
        }
        if (saveUploadEnabled == 1) {
            this.toggleSaveUploadEnabledButton.setChecked(true);
        }

        // The reboot-schedule state comes from RebootManager rather than a preference file, and
        // save writes it back the same way.
        this.toggleRebootCronEnabledButton.setChecked(RebootManager.getInstance().getRebootState());

        LogUtil.d("Set System", "techId is:" + this.techId);

        //判断登陆工程人员权限,启用恢复出厂设置按钮
        if (this.techId != null &&  StringUtils.isNotBlank(this.techId) && !this.techId.equals("0")) {
            this.verifyTechAuthLevel(this.techId);
        }
    }

    @Override
    public void onClick(View view) {
        // Base handling runs first; the switch then matches view ids, including the shared top
        // bar's left (close) and right (save) ids.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.linear_common_top_bar_left:
                this.finish();
                break;
            case R.id.linear_common_top_bar_right:
                this.save();
                break;
            case R.id.linear_preference_set_system_cron:
                //打开定时设置页面
                Intent cronIntent = new Intent(this, PreferenceSetCronActivity.class);
                // Started with no extras, and no result is awaited.
                startActivity(cronIntent);
                break;
            case R.id.linear_preference_reboot:
                //重启主板
                new AlertDialog.Builder(this)
                        .setTitle("确认重启")
                        .setMessage("确定吗？")
                        .setPositiveButton(
                                "是",
                                (dialog, which) -> {
                                    // The board reboot is requested only after the user confirms;
                                    // the negative button just cancels the dialog.
                                    BoardService.getBoardApi().reboot();
                                })
                        .setNegativeButton(
                                "否",
                                (dialog, which) -> {
                                    dialog.cancel();
                                })
                        .show();

                break;
            case R.id.linear_preference_system_set_reset:
                //恢复出厂设置
                new AlertDialog.Builder(this)
                        .setTitle("确认恢复出厂")
                        .setMessage("确定吗？")
                        .setPositiveButton(
                                "是",
                                (dialog, which) -> {
                                    // Shows a loading indicator, then sends the reset request as a
                                    // system-wide broadcast through sendBroadcast, unlike the
                                    // watchdog state, which goes through the local broadcast
                                    // manager.
                                    QuatavanApplication.getInstance().showLoading(this);
                                    Intent intent = new Intent();
                                    intent.setAction("QUATAVAN_SYSTEM_SERVICE_RESUME_TO_DEFAULT_SETTING");
                                    sendBroadcast(intent);
                                })
                        .setNegativeButton(
                                "否",
                                (dialog, which) -> {
                                    dialog.cancel();
                                })
                        .show();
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
     * Maps each switch to 1 (on) or 2 (off), stores on values and removes keys for off ones,
     * updates RebootManager, then commits both editors. The toast and the broadcast follow the
     * watchdog commit alone. An exception is printed, and no toast appears.
     */
    private void save() {
        try {
            SharedPreferences watchDogSharedPreferences = getSharedPreferences("watch_dog_config", Context.MODE_PRIVATE);

            SharedPreferences saveUploadSharedPreferences = getSharedPreferences("save_upload_config", Context.MODE_PRIVATE);

            SharedPreferences.Editor saveUploadEditor = saveUploadSharedPreferences.edit();
            SharedPreferences.Editor watchDogEditor = watchDogSharedPreferences.edit();

            Integer watchDogEnabled = this.toggleWatchDogEnabledButton.isChecked() ? 1 : 2;
            Integer saveUploadEnabled = this.toggleSaveUploadEnabledButton.isChecked() ? 1 : 2;

            // Example: a switch turned off over a stored 1 removes the key, and initViews later
            // reads the default 2, showing the switch off.
            if (watchDogEnabled == 1) {
                watchDogEditor.putInt("watch_dog_enabled", watchDogEnabled);
            } else {
                if (watchDogSharedPreferences.contains("watch_dog_enabled")) {
                    watchDogEditor.remove("watch_dog_enabled");
                }
            }

            if (saveUploadEnabled == 1) {
                saveUploadEditor.putInt("save_upload_enabled", saveUploadEnabled);
            } else {
                if (saveUploadSharedPreferences.contains("save_upload_enabled")) {
                    saveUploadEditor.remove("save_upload_enabled");
                }
            }

            // The reboot state is handed to RebootManager before either commit, so it is updated
            // even when a preference commit fails.
            RebootManager.getInstance().setRebootState(this.toggleRebootCronEnabledButton.isChecked());

            saveUploadEditor.commit();

            // commit writes synchronously and returns whether it succeeded; the broadcast is sent
            // only on success.
            if (watchDogEditor.commit()) {
                Toast.makeText(this, R.string.save_success, Toast.LENGTH_LONG).show();

                this.sendWatchDogStateAction(watchDogEnabled);
            } else {
                Toast.makeText(this, R.string.save_fail, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Chooses the action from the value: 1 sends the enable action and 2 the disable action, while
     * any other value leaves the intent with no action. The broadcast stays inside this app's
     * process.
     */
    private void sendWatchDogStateAction(Integer watchDogEnabled) {
        Intent intent = new Intent();
        if (watchDogEnabled == 1) {
            intent.setAction("QUATAVAN_WATCH_DOG_ENABLE_ACTION");
        }

        if (watchDogEnabled == 2) {
            intent.setAction("QUATAVAN_WATCH_DOG_DISABLE_ACTION");
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    // 设置按钮可见性，如果techId登陆有权限的话 （工程人员）
    private void verifyTechAuthLevel(String techId) {

        // A response grants access only when result is "OK" and authTypes holds the string "1";
        // the reset entry is then made visible. onFailure does nothing, so on failure the entry
        // keeps its layout visibility.
        QuatavanApiRequest.ApiCallbackListener<JsonObject> apiCallbackListener = new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject responseBody) {
                try {
                    // A missing result or authTypes field, or a value of the wrong type, throws
                    // and lands in the catch, which only logs.
                    String result = responseBody.get("result").getAsString();
                    if (result != null && result.equals("OK")) {
                        JsonArray authTypes = responseBody.get("authTypes").getAsJsonArray();
                        //如果权限列表包含恢复出厂设置则显示恢复出厂按钮
                        for (int i = 0; i < authTypes.size(); i++) {
                            // Example: ["2","1"] makes the entry visible at index 1 and stops the
                            // loop; ["2"] leaves it unchanged.
                            if ("1".equals(authTypes.get(i).getAsString())) {
                                resetLinearLayout.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    } else {
                        LogUtil.d("Set System", "该工程人员无权限访问此门禁机");
                    }
                } catch (Exception e) {
                    LogUtil.d("Set System", "请求验证工程人员权限出错:" + e.toString());
                }
            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {

            }
        };
        JlbControlApiService.getInstance().getTechAuthLevel(techId, apiCallbackListener);
    }
}
