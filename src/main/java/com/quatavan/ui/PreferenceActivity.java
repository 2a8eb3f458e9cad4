/*
 * Shows the device settings menu, where each row opens one settings screen, the top bar either
 * moves the app to the background or restarts it, and the version row runs an update check.
 * onCreate builds the views through initViews, gets the service singletons, stops body detection
 * and stores the techId extra, which is passed only to the API and system screens. The update path
 * runs in two steps. First it checks the server's version, then it asks the control API for a
 * download address. It finally hands a shared progress dialog to a download task.
 */
package com.quatavan.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.app.AppService;
import com.quatavan.app.AppUpdateService;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.AppManager;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.common.PreferenceSettings;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.TopBarLinearLayout;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceActivity extends BaseActivity {

    TopBarLinearLayout topBar;
    LinearLayout setApiLayout;
    LinearLayout setSwitchLayout;
    LinearLayout setDoorLayout;
    LinearLayout setElevatorLayout;
    LinearLayout setScreenSaverLayout;
    LinearLayout setTemperatureLayout;
    LinearLayout setVolumeLayout;
    LinearLayout setFaceDetectLayout;
    LinearLayout setOfflineLayout;
    LinearLayout setSystemLayout;
    LinearLayout versionLayout;
    LinearLayout deviceCheck;
    TextView versionText;
    TextView deviceIdText;
    /**
     * Defaults to "0", but onCreate replaces it with the "techId" extra. getStringExtra returns
     * null when that extra is absent, so null can be forwarded to the API and system screens.
     */
    String techId = "0";

    AppService appService;
    QuatavanApiService quatavanApiService;
    JlbControlApiService jlbControlApiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because findViewById looks views up in the
        // layout set here.
        setContentView(R.layout.activity_preference);
        initViews();

        // 取得ActionBar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            //激活导航图标，如果不设置为ActionBar的一个按钮，而是一个logo
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        appService = AppService.getInstance();
        quatavanApiService = QuatavanApiService.getInstance();
        jlbControlApiService = JlbControlApiService.getInstance();
        // Body detection is stopped while this menu is open. No code in this class starts it
        // again.
        WfFaceHelper.getInstance().stopBodyDetect();

        Intent intent = getIntent();
        if (null != intent) {
            // getStringExtra gives null when the extra is missing, which replaces the "0" default.
            techId = intent.getStringExtra("techId");
        }
    }

    public void initViews(){
        setApiLayout = (LinearLayout)findViewById(R.id.linear_preference_set_api);
        setSwitchLayout = (LinearLayout)findViewById(R.id.linear_preference_set_switch);
        setDoorLayout = (LinearLayout)findViewById(R.id.linear_preference_set_door);
        setScreenSaverLayout = (LinearLayout) findViewById(R.id.linear_preference_set_screen_saver);
        setTemperatureLayout = (LinearLayout) findViewById(R.id.linear_preference_set_temperature);
        setElevatorLayout = (LinearLayout) findViewById(R.id.linear_preference_set_elevator);
        setVolumeLayout = (LinearLayout) findViewById(R.id.linear_preference_set_volume);
        setFaceDetectLayout = (LinearLayout) findViewById(R.id.linear_preference_set_face_detect);
        setOfflineLayout = (LinearLayout) findViewById(R.id.linear_preference_set_offline);
        setSystemLayout = (LinearLayout) findViewById(R.id.linear_preference_set_system);
        versionLayout = (LinearLayout) findViewById(R.id.linear_preference_version);
        versionText = (TextView) findViewById(R.id.text_preference_version);
        deviceIdText = (TextView) findViewById(R.id.text_preference_device_id);
        deviceCheck = (LinearLayout) findViewById(R.id.linear_preference_set_check);

        // Each row sends its clicks to this activity's onClick, which picks the action by view id.
        setApiLayout.setOnClickListener(this);
        setSwitchLayout.setOnClickListener(this);
        setDoorLayout.setOnClickListener(this);
        setScreenSaverLayout.setOnClickListener(this);
        setTemperatureLayout.setOnClickListener(this);
        setElevatorLayout.setOnClickListener(this);
        setVolumeLayout.setOnClickListener(this);
        setFaceDetectLayout.setOnClickListener(this);
        setOfflineLayout.setOnClickListener(this);
        setSystemLayout.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        deviceCheck.setOnClickListener(this);

        topBar = (TopBarLinearLayout) findViewById(R.id.topbar_preference);
        // Clicks on the top bar's buttons also arrive in onClick, under the common top bar ids
        // linear_common_top_bar_left and linear_common_top_bar_right.
        topBar.setTopBarOnClickListener(this);

        // versionText holds the running version string. update() compares the server's version
        // against this text, so changing what is shown here changes the update check.
        versionText.setText(QuatavanApplication.getInstance().getVersion());
        deviceIdText.setText(QuatavanApplication.getInstance().getDeviceId_2());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.linear_preference_set_api:
                // Only this screen and the system screen receive techId. The other screens are
                // started with a bare Intent.
                Intent intent = new Intent(this, PreferenceSetApiActivity.class);
                intent.putExtra("techId", techId);
                startActivity(intent);
                break;
            case R.id.linear_preference_set_switch:
                startActivity(new Intent(this, PreferenceSetSwitchActivity.class));
                break;
            case R.id.linear_preference_set_door:
                startActivity(new Intent(this, PreferenceSetDoorActivity.class));
                break;
            case R.id.linear_preference_set_elevator:
                startActivity(new Intent(this, PreferenceSetElevatorActivity.class));
                break;
            case R.id.linear_preference_set_screen_saver:
                startActivity(new Intent(this, PreferenceSetScreenSaverActivity.class));
                break;
            case R.id.linear_preference_set_temperature:
                startActivity(new Intent(this, PreferenceSetTemperatureActivity.class));
                break;
            case R.id.linear_preference_set_volume:
                startActivity(new Intent(this, PreferenceSetVolumeActivity.class));
                break;
            case R.id.linear_preference_set_face_detect:
                startActivity(new Intent(this, PreferenceSetFaceDetectActivity.class));
                break;
            case R.id.linear_preference_set_offline:
                startActivity(new Intent(this, PreferenceSetOfflineActivity.class));
                break;
            case R.id.linear_preference_set_system:
                Intent intentSystem = new Intent(this, PreferenceSetSystemActivity.class);
                intentSystem.putExtra("techId", techId);
                startActivity(intentSystem);
                break;
            case R.id.linear_preference_set_check:
                startActivity(new Intent(this, PreferenceCheckDeviceActivity.class));
                break;
            case R.id.linear_preference_version:
                update();
                break;
            // Sets an application flag and then opens the home launcher through ACTION_MAIN with
            // CATEGORY_HOME. This activity is not finished and stays in the back stack.
            case R.id.linear_common_top_bar_right:
                QuatavanApplication.getInstance().setAdminBackToGround(true);
                Intent  it = new Intent(Intent.ACTION_MAIN);
                it.addCategory(Intent.CATEGORY_HOME);
                startActivity(it);
                break;
            case R.id.linear_common_top_bar_left:
                // Mode 0 is MODE_PRIVATE. A blank community_code leads to the setup scan screen.
                // StringUtils.isBlank treats null, "" and whitespace such as "  " as blank. Any
                // other value restarts the application.
                SharedPreferences sp = getSharedPreferences("quatavan_conf",0);
                String communityCode = sp.getString("community_code","");
                if(StringUtils.isBlank(communityCode)) {
                    AppManager.startCodeScanNewSetupActivity(QuatavanApplication.getInstance());
                }else {
                    QuatavanApplication.getInstance().restartApplication();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Kept in a field so that both nested callbacks and the download task work on the same dialog
     * instance.
     */
    private ProgressDialog updateDialog;
    private void update() {
        // The first request returns the latest version plus apiUrl, fileName and an optional
        // communityCode. A second request to apiUrl then returns the actual download url and md5.
        quatavanApiService.checkAppVerion(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                // The two version strings are compared for exact equality. Any difference counts
                // as an update, and no ordering of versions is checked.
                if (!versionText.getText().toString().equals(json.get("version").getAsString())) {
                    updateDialog = new ProgressDialog(PreferenceActivity.this);
                    updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    updateDialog.setTitle("正在下载中");
                    updateDialog.setMessage("请稍后");
                    updateDialog.setProgress(0);
                    updateDialog.setCanceledOnTouchOutside(false);
                    // The dialog cannot be dismissed by the user. It closes only through code, for
                    // example the failure callback below.
                    updateDialog.setCancelable(false);
                    updateDialog.show();
                    LogUtil.i("检测到新版本：" + json.get("version").getAsString());
                    LogUtil.i("当前版本为:" + QuatavanApplication.getInstance().getVersion());
                    LogUtil.i("数据信息为:" + json.toString());
                    String url = json.get("apiUrl").getAsString();
                    // A timestamp prefix keeps the file names apart between runs. For example,
                    // with fileName "app.apk" the result is "1712345678901-app.apk".
                    final String fileName = TimeUtil.currentTimeMillis() + "-" + json.get("fileName").getAsString();
                    String communityCode = "";
                    // communityCode is optional in the response. When it is absent or JSON null,
                    // "" is sent.
                    if(json.has("communityCode") && !json.get("communityCode").isJsonNull()){
                        communityCode = json.get("communityCode").getAsString();
                    }
                    LogUtil.i("apk filename:" + fileName);
                    LogUtil.d("AppService.app.communityCode", communityCode);
                    // These parameters go to the server at apiUrl along with the request for the
                    // download address. They are the device id, the current and new versions, and
                    // the community code.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("deviceId", QuatavanApplication.getInstance().getDeviceId_2());
                    map.put("currentVersion", QuatavanApplication.getInstance().getVersion());
                    map.put("newVersion", json.get("version").getAsString());
                    map.put("communityCode", communityCode);
                    jlbControlApiService.getAppVersionUrl(url, map, new QuatavanApiRequest.ApiCallbackListener<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                // A missing url or md5 is passed on as "" rather than failing
                                // here.
                                String url = json.has("url") ? json.getString("url") : "";
                                String md5 = json.has("md5") ? json.getString("md5") : "";

                                // The task receives the visible dialog and the expected md5.
                                // execute takes its arguments in order: the download url, the
                                // target directory and the file name.
                                AppUpdateService.DownLoadAppAsyncTask downLoadAppAsyncTask
                                        = new AppUpdateService.DownLoadAppAsyncTask(updateDialog, md5);
                                downLoadAppAsyncTask.execute(url, PreferenceSettings.DOWN_LOAD_PATH, fileName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onFailure(String state, String errorCode, String errorMsg) {
                            LogUtil.e("保存门禁机系统app下载记录出错," + "state："+state + ", errorCode:" + errorCode + ",errorMsg:" + errorMsg);
                            // The second request failed, so the dialog opened above is closed
                            // here.
                            updateDialog.dismiss();
                        }
                    });
                }
                else {
                    // The server's version equals the displayed one, so no download is started.
                    new AlertDialog.Builder(PreferenceActivity.this).setMessage("当前版本已是最新版本！").
                            setPositiveButton(R.string.sure, null).show();
                }
            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {
                // The first request failed, so no dialog was opened and only the error message is
                // shown.
                new AlertDialog.Builder(PreferenceActivity.this).setMessage("获取版本信息失败！").
                        setPositiveButton(R.string.sure, null).show();
            }
        });

    }


}
