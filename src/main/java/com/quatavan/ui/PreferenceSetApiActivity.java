/*
 * Lets a technician view and change this device's community server URL, control server URL,
 * community code and entrance binding, which are stored in the "quatavan_conf" shared preferences.
 * A community save first checks the typed code against the partner's communities on the control
 * server. It then asks the community server to authorize the device, and only after an OK writes
 * the URLs and code, blanks the stored entrance and fetches the entrance list again. An entrance
 * save sends the chosen entrance and location to the server and, after an OK, writes them and
 * closes the screen. With no network or no usable techId the screen is read-only, and each change
 * of the location spinner rebuilds the entrance spinner from the fetched entrances.
 */
package com.quatavan.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.quatavan.QuatavanApiResponse;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopBarLinearLayout;
import com.quatavan.util.LogUtil;
import com.quatavan.util.NetWorkUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings screen for the community server URL, control server URL, community code and entrance
 * binding. Values live in the "quatavan_conf" preferences, and each save is confirmed by the server
 * before it is stored.
 */
public class PreferenceSetApiActivity extends BaseActivity {

    private TopBarLinearLayout topBar;
    private EditText apiUrlEdit; // 服务器URL
    private EditText controlApiUrlEdit; // 控制服务器URL
    private EditText communityCodeEdit; // 合作人小区代码
    private LinearLayout deviceErrorLayout; //入口设备异常信息布局
    private TextView deviceErrorTextView; //入口设备异常信息展示

    private Spinner entranceSpinner; // 入口选择框
    private Spinner entranceLocationSpinner; // 入口位置
    private EditText deviceIdEdit; // 入口设备ID编辑框

    private Button testButton; // 测试按钮
    private Button techButton; // 更新师傅按钮
    private Button saveEntranceButton; // 保存入口按钮
    private Button saveCommunityButton; // 保存按钮
    private Button unbindButton; // 解绑小区按钮

    private boolean isApiUrlManualEdit = false; // api url是否点击长按手动编辑

    /**
     * Holds a {code} placeholder that the community code watcher in initViews fills in to build
     * the API URL. It is loaded in initViews and written back with each community save.
     */
    private String urlTemplate = ""; // api url模板

    /**
     * Read from the launching intent's "techId" extra and sent to the control server to list the
     * partner's communities. A null, blank or "0" value makes the screen read-only.
     */
    private String techId = "0";

    /**
     * Set once in onCreate before initViews runs. It decides what the location and entrance
     * spinners list and whether the save and unbind buttons are greyed out.
     */
    private Boolean readonly = false;

    /**
     * Both adapters are created again each time their option lists are rebuilt.
     */
    private ArrayAdapter<OptionItem> entranceAdapter = null;
    private ArrayAdapter<OptionItem> entranceLocationAdapter = null;

    // 入口及入口位置列表
    private ArrayList<OptionItem> entranceItems = new ArrayList<>();
    /**
     * Each item pairs a location type code, such as "1", with its display text. Index 0 is the
     * "请选择" placeholder except in read-only mode.
     */
    private ArrayList<OptionItem> locationItems = new ArrayList<>();
    
    /**
     * Holds the entrances returned by the server, or in read-only mode only the stored entrance.
     * setEntranceSpinner filters this list by the selected location type.
     */
    private ArrayList<Entrance> entranceDatas = new ArrayList<>();

    private QuatavanApi quatavanApi;
    private JlbControlApiService controlApiService;
    private LocalBroadcastManager localBroadcastManager;

    private static final String TAG = "PreferenceSetApi";

    private Handler getCommunityHandler = new Handler();
    private Handler getEntranceHandler = new Handler();

    /**
     * Checked by the test button's click handler so that only one connection test runs at a time.
     */
    private boolean testing = false; // 是否正在测试
    /**
     * Disposed in onDestroy so that a test result arriving later does not show toasts or touch the
     * buttons of a destroyed screen.
     */
    private Disposable testDisposable;
    private Handler testStateHander = new Handler();
    /**
     * Posted through testStateHander so that updateTestState runs on the main thread, including
     * when the request is started from the io thread in testUrl.
     */
    private Runnable testStateUpdater = new Runnable() {
        public void run() {
            updateTestState();
        }
    };

    private Handler saveEntranceHandler = new Handler();
    /**
     * Runs only after the server has confirmed the entrance binding. It reads both spinners again
     * at run time rather than reusing the values that were sent.
     */
    private Runnable saveEntranceSpUpdater = new Runnable() {
        public void run() {
            // A spinner with no items returns null here, so each value falls back to an empty
            // string.
            OptionItem item = (OptionItem) entranceSpinner.getSelectedItem();
            OptionItem locationItem = (OptionItem) entranceLocationSpinner.getSelectedItem();
            String entranceId = item == null ? "" : item.getValue().toString();
            String entranceName = item == null ? "" : item.getText().toString();
            String locationType = locationItem == null ? "" : locationItem.getValue().toString();
            String locationTypeName = locationItem == null ? "" : locationItem.getText().toString();
            SharedPreferences sharedPreferences = getSharedPreferences("quatavan_conf",
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("entrance_id", entranceId);
            editor.putString("entrance_location", locationType);
            editor.putString("entrance_name", entranceName);
            editor.putString("entrance_location_name", locationTypeName);
            // commit writes synchronously and returns whether the write succeeded. loadConfig and
            // the broadcast run only after a successful write.
            if (editor.commit()) {
                // 生效配置
                QuatavanApi.loadConfig();
                Toast.makeText(PreferenceSetApiActivity.this, R.string.save_success, Toast.LENGTH_LONG).show();
                // 清空小区消息队列
                QuatavanApplication.getInstance().sendBroadcast(new Intent().setAction(
                        "QUATAVAN_COMMUNITY_SERVICE_CLEAR_OLDER_DATA"));
                // The screen closes only when the write succeeds. After a failure it stays open so
                // the user can try again.
                PreferenceSetApiActivity.this.finish();
            } else {
                Toast.makeText(PreferenceSetApiActivity.this, R.string.save_fail, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Set in bindEntrance and cleared when its response arrives. The save-entrance button ignores
     * taps while it is true.
     */
    public boolean entranceSaving = false; // 是否正在保存
    private Handler saveHandler = new Handler();
    /**
     * Runs only after authCommunityDevice returns OK, and reads the three edit boxes at the time
     * it runs.
     */
    private Runnable saveSpUpdater = new Runnable() {
        public void run() {
            String apiUrl = apiUrlEdit.getText().toString();
            String controlApiUrl = controlApiUrlEdit.getText().toString();
            String communityCode = communityCodeEdit.getText().toString();
            SharedPreferences sharedPreferences = getSharedPreferences("quatavan_conf",
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("api_url", apiUrl);
            editor.putString("community_code", communityCode);
            editor.putString("control_api_url", controlApiUrl);
            editor.putString("api_url_template", urlTemplate);
            // 服务重新保存，入口信息重置
            editor.putString("entrance_id", "");
            editor.putString("entrance_location", "");
            editor.putString("entrance_name", "");
            editor.putString("entrance_location_name", "");
            if (editor.commit()) {
                // 生效配置
                QuatavanApi.loadConfig();
                // 清空小区消息队列
                QuatavanApplication.getInstance().sendBroadcast(new Intent().setAction(
                        "QUATAVAN_COMMUNITY_SERVICE_CLEAR_OLDER_DATA"));

                //更新入口
                fetchAndUpdateEntranceList();

                Toast.makeText(PreferenceSetApiActivity.this, R.string.save_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(PreferenceSetApiActivity.this, R.string.save_fail, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Set only for the authCommunityDevice request in bindCommunity, not during the control-server
     * lookup in validateAndBindCommunity.
     */
    public boolean communitySaving = false; // 合作人是否正在保存


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        quatavanApi = QuatavanApi.getInstance();
        controlApiService = JlbControlApiService.getInstance();
        setContentView(R.layout.activity_preference_set_api);
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which is why the check below
            // also tests for null.
            techId = intent.getStringExtra("techId");
        }
        LogUtil.d(TAG, "Current TechID is:"+techId);
        // Without a network connection the screen is read-only whatever techId holds.
        if(!NetWorkUtils.isNetworkConnected(getApplicationContext())){
            Toast.makeText(this,"网络不佳", Toast.LENGTH_LONG).show();
            readonly = true;
        }else{
            // For example, a techId of "0", "" or "  " makes the screen read-only, while "15"
            // leaves it editable.
            if(techId==null || StringUtils.isBlank(techId) || techId.equals("0")){
                readonly = true;
            }
        }
        // initViews must run first because the device check's callback writes to views that
        // initViews looks up.
        initViews();
        checkEntranceDevice();
    }

    @Override
    protected void onDestroy() {
        try {
            // Stops any running connection test so its subscriber never runs after the screen is
            // gone.
            if (testDisposable != null) {
                testDisposable.dispose();
            }
            if (testStateHander != null) {
                testStateHander.removeCallbacks(testStateUpdater);
                // Handlers set to null here make later save callbacks skip their posts, because
                // bindCommunity checks saveHandler and fetchAndUpdateEntranceList checks
                // saveHandler before posting.
                testStateHander = null;
            }
            if (getCommunityHandler != null) {
                getCommunityHandler = null;
            }
            if (getEntranceHandler != null) {
                getEntranceHandler = null;
            }
            if (saveHandler != null) {
                saveHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Fills the location spinner. In read-only mode it holds only the stored location. Otherwise
     * it holds a placeholder followed by four fixed location types, and it preselects the stored
     * location or the location of the current entrance.
     */
    private void setEntranceLocationList(){
        int entranceLocationSelectedIndex = 0;
        // 加载入口位置
        SharedPreferences sharedPreferences = this.getSharedPreferences("quatavan_conf",
                MODE_PRIVATE);
        String entranceLocation = sharedPreferences.getString("entrance_location", "");
        String entranceLocationName = sharedPreferences.getString("entrance_location_name", "");
        this.locationItems.clear();
        // In read-only mode the single item is the stored pair, so nothing else can be chosen.
        if(this.readonly){
            this.locationItems.add(new OptionItem(entranceLocation, entranceLocationName));
        }else{
            this.locationItems.add(new OptionItem("", "请选择"));
            this.locationItems.add(new OptionItem("1", "大门"));
            this.locationItems.add(new OptionItem("2", "楼房"));
            this.locationItems.add(new OptionItem("3", "楼梯"));
            this.locationItems.add(new OptionItem("4", "电梯"));
            // This fallback applies only when no location is stored. For example, if the server
            // marks an entrance with location type "2" as current, the match loop below selects
            // index 2, "楼房".
            if(StringUtils.isBlank(entranceLocation)) {
                for (int i = 0; i < entranceDatas.size(); i++) {
                    if (entranceDatas.get(i).isCurrent()) {
                        entranceLocation = entranceDatas.get(i).getLocationType();
                        break;
                    }
                }
            }
        }

        // If nothing matches, the index stays 0, which is the placeholder in editable mode and the
        // only item in read-only mode.
        for (int i = 0; i < this.locationItems.size(); i++) {
            if (entranceLocation.equals(this.locationItems.get(i).getValue())) {
                entranceLocationSelectedIndex = i;
                break;
            }
        }
        entranceLocationAdapter = new ArrayAdapter<OptionItem>(this, android.R.layout.simple_spinner_item,
                this.locationItems);
        entranceLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        entranceLocationSpinner.setAdapter(entranceLocationAdapter);
        entranceLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 切换入口位置的处理
                PreferenceSetApiActivity.this.entranceItems.clear();
                PreferenceSetApiActivity.this.setEntranceSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 设置入口位置被选中
        entranceLocationSpinner.setSelection(entranceLocationSelectedIndex, true);
    }

    private void validateAndBindCommunity(String techId){
        JlbControlApiService.getInstance().getTechPartnerCommunities(techId, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject res) {
                try {
                    // A missing "result" field throws here, and the exception is caught and logged
                    // below.
                    String result = res.get("result").getAsString();
                    if (result != null && result.equals("OK")) {
                        JsonArray jsonArray = res.get("communities").getAsJsonArray();
                        boolean valide = false;
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                            String inputCommCode = communityCodeEdit.getText().toString();
                            // An empty code never matches, so saving is refused with the "no such
                            // community" toast.
                            if(!inputCommCode.equals("")) {
                                if ((jsonObject.has("code") && jsonObject.get("code").getAsString().equals(inputCommCode))) {
                                    valide = true;
                                    break;
                                }
                            }
                            LogUtil.d("community", jsonObject.toString());
                        }
                        if(valide) {
                            // 校验通过,保存配置
                            // 保存接口地址,去掉api
                            String communityUrl = apiUrlEdit.getText().toString();
                            // A URL without "/api" cannot be cut back to its base, so the save
                            // fails at this point.
                            if (communityUrl.lastIndexOf("/api") < 0) {
                                Toast.makeText(PreferenceSetApiActivity.this, R.string.save_fail, Toast.LENGTH_LONG).show();
                                return;
                            }
                            String apiUrl = communityUrl.substring(0, communityUrl.lastIndexOf("/api"));
                            bindCommunity(apiUrl);
                        }else{
                            Toast.makeText(PreferenceSetApiActivity.this, "当前合伙人无此小区，不允许保存", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // For a non-OK result the method only logs, and the user sees no toast.
                        if(res.get("msg")!=null) {
                            LogUtil.d(TAG, "获取小区信息返错:" + res.get("msg").getAsString());
                        }
                    }
                } catch (Exception e) {
                    LogUtil.d(TAG, "获取小区信息异常:" + e.toString());
                }
            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {
                LogUtil.d(TAG, errorMsg);
            }
        });
    }


    /**
     * Runs the entrance request on a background thread and handles its result on the main thread.
     * entranceDatas is cleared first, so a failed request leaves it empty. Both spinners are then
     * rebuilt from whatever was loaded.
     */
    private void fetchAndUpdateEntranceList(){
        new AsyncTask<Void, Void, QuatavanApiResponse>() {
            protected QuatavanApiResponse doInBackground(Void... args) {
                return quatavanApi.getDeviceAvailableEntrances();
            }
            protected void onPostExecute(QuatavanApiResponse res) {
                entranceDatas.clear();
                if(res.isSuccess() && res.isValid()) {
                    JsonObject json = res.getDataJson();
                        String result = json.get("result").getAsString();
                        if(result!=null && "OK".equals(result)){
                            JsonArray entrances = json.get("entrances").getAsJsonArray();
                            LogUtil.d("entrance", entrances.toString());
                            for (int i = 0; i < entrances.size(); i++) {
                                JsonObject entrance = entrances.get(i).getAsJsonObject();
                                LogUtil.d("entrance", entrance.toString());
                                // "location" is taken with toString, and setEntranceSpinner
                                // compares the result with the location spinner values as text.
                                Entrance entranceModel = new Entrance(entrance.get("entranceId").getAsString(),
                                        entrance.get("name").getAsString(),
                                        entrance.get("location").toString(),
                                        entrance.get("isCurrent").getAsBoolean());
                                entranceDatas.add(entranceModel);
                            }
                        }else{
                            Toast.makeText(PreferenceSetApiActivity.this, "获取入口列表失败", Toast.LENGTH_LONG).show();
                        }
                    }else {
                        Toast.makeText(PreferenceSetApiActivity.this, "获取入口列表失败", Toast.LENGTH_LONG).show();
                    }
                // The reload is posted only while saveHandler is non-null, which is until
                // onDestroy clears it.
                if (saveHandler != null) {
                    getEntranceHandler.post(new Runnable() {
                        public void run() {
                            // 重新加载入口位置及入口列表
                            entranceItems.clear();
                            setEntranceLocationList();
                        }
                    });
                }
            }
        }.execute();
    }

    // 切换入口的处理
    private void setEntranceSpinner() {
        // entranceCount is the position the next matching entrance will take, starting after the
        // placeholder when there is one. Example: with a placeholder and matching entrances A
        // (current) then B (stored id), A sets the index to 1 and B sets it to 2. The last match
        // wins.
        int entrancSelectedIndex = 0;
        // 加载入口
        SharedPreferences sharedPreferences = this.getSharedPreferences("quatavan_conf",
                MODE_PRIVATE);
        String entranceId = sharedPreferences.getString("entrance_id", "");
        int entranceCount = 0;
        // This assumes the location spinner has an item selected, and setEntranceLocationList
        // always adds at least one item.
        String locationType = ((OptionItem) entranceLocationSpinner.getSelectedItem()).getValue();
        if (!this.readonly) {
            // The read-only list has no placeholder, so the single stored entrance sits at index
            // 0.
            this.entranceItems.add(new OptionItem("", "请选择"));
            entranceCount++;
        }
        for (int i = 0; i < entranceDatas.size(); i++) {
            Entrance entrance = entranceDatas.get(i);
            if (locationType.equals(entrance.getLocationType())) {
                this.entranceItems.add(new OptionItem(entrance.getEntranceId(), entrance.getName()));
                if (entranceId.equals(entrance.getEntranceId())) {
                    entrancSelectedIndex = entranceCount;
                }else if(entrance.isCurrent()){
                    entrancSelectedIndex = entranceCount;
                }
                entranceCount++;
            }
        }
        entranceAdapter =
                new ArrayAdapter<OptionItem>(this, android.R.layout.simple_spinner_item, this.entranceItems);
        entranceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        entranceSpinner.setAdapter(entranceAdapter);

        // 设置入口被选中
        entranceSpinner.setSelection(entrancSelectedIndex, true);
    }

    // 初始化界面
    private void initViews() {
        deviceErrorLayout = (LinearLayout) findViewById(R.id.layout_preference_set_device_error);
        deviceErrorTextView = (TextView) findViewById(R.id.text_preference_set_device_error);
        apiUrlEdit = (EditText) findViewById(R.id.edit_preference_set_apiurl);
        controlApiUrlEdit = (EditText) findViewById(R.id.edit_preference_set_control_apiurl);
        communityCodeEdit = (EditText) findViewById(R.id.edit_preference_set_community_code);
        unbindButton = (Button) findViewById(R.id.btn_preference_unbind);

        entranceLocationSpinner = (Spinner) findViewById(R.id.spinner_preference_set_entrance_location);
        entranceSpinner = (Spinner) findViewById(R.id.spinner_preference_set_entrance);
        deviceIdEdit = (EditText) findViewById(R.id.edit_preference_set_device_id);

        testButton = (Button) findViewById(R.id.btn_preference_set_test);
        techButton = (Button) findViewById(R.id.btn_preference_set_tech);
        saveCommunityButton = (Button) findViewById(R.id.btn_save_community_bind);
        saveEntranceButton = (Button) findViewById(R.id.btn_save_entrance_bind);

        // 设置编辑框只读
        setEditReadonly(apiUrlEdit, true);
        setEditReadonly(deviceIdEdit, true);
        setEditReadonly(controlApiUrlEdit, true);

        // 初始化状态栏
        topBar = (TopBarLinearLayout) findViewById(R.id.topbar_preference_set_api_url);
        topBar.setTopBarOnClickListener(this);
        topBar.setRightVisibility(false);

        // 初始化值
        SharedPreferences sharedPreferences =
                this.getSharedPreferences("quatavan_conf", MODE_PRIVATE);
        String apiUrl = sharedPreferences.getString("api_url", "");
        // When no template has been stored, the built-in template is used for generating the URL.
        urlTemplate = sharedPreferences.getString("api_url_template", "http://{code}.cm.community.example/api");
        apiUrlEdit.setText(sharedPreferences.getString("api_url", ""));

        controlApiUrlEdit.setText(sharedPreferences.getString("control_api_url", ""));
        deviceIdEdit.setText(sharedPreferences.getString("device_id", ""));
        String communityCode = sharedPreferences.getString("community_code", "");
        communityCodeEdit.setText(communityCode);

        String entranceId = sharedPreferences.getString("entrance_id", "");

        String entranceName = sharedPreferences.getString("entrance_name", "");
        String entranceLocation = sharedPreferences.getString("entrance_location", "");
        // This runs before entranceDatas is filled here or by the fetch below. The fetch rebuilds
        // both spinners again when it completes.
        setEntranceLocationList();

        // Warns that a community code is stored without an API URL.
        if (StringUtils.isNotBlank(communityCode) && StringUtils.isBlank(apiUrl)) {
            Toast.makeText(PreferenceSetApiActivity.this, R.string.preference_set_api_url_isempty,
                    Toast.LENGTH_LONG).show();
        }
        if(readonly){
            saveCommunityButton.setEnabled(false);
            saveCommunityButton.setClickable(false);
            saveCommunityButton.setTextColor(Color.GRAY);

            saveEntranceButton.setEnabled(false);
            saveEntranceButton.setClickable(false);
            saveEntranceButton.setTextColor(Color.GRAY);

            unbindButton.setEnabled(false);
            unbindButton.setClickable(false);
            unbindButton.setTextColor(Color.GRAY);

            // In read-only mode nothing is fetched, so the stored entrance is added as the current
            // one and the entrance spinner can show it.
            entranceDatas.add(new Entrance(entranceId, entranceName, entranceLocation, true));
        }else {
            // Entrances are fetched only when both a community code and an API URL are already
            // stored.
            if (StringUtils.isNotBlank(communityCode) && StringUtils.isNotBlank(apiUrl)) {
                fetchAndUpdateEntranceList();
            }
        }
        // 根据小区代码，自动生成api_url
        communityCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 手动编辑中，不处理
                if (isApiUrlManualEdit) {
                    return;
                }
                if (StringUtils.isBlank(s.toString())) {
                    SharedPreferences sharedPreferences =
                            getSharedPreferences("quatavan_conf", MODE_PRIVATE);
                    apiUrlEdit.setText("");
                } else {
                    apiUrlEdit.setText(urlTemplate.replaceAll("\\{code\\}", s.toString()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 如果没有api_url的模板，允许手动设置api_url
        if (StringUtils.isBlank(sharedPreferences.getString("api_url_template", ""))) {
            // 长按api_url，可以手动设置
            apiUrlEdit.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The flag stops the code watcher from overwriting the URL while it is being
                    // typed. Returning false leaves the long press unconsumed.
                    isApiUrlManualEdit = true;
                    setEditReadonly(apiUrlEdit, false);
                    return false;
                }
            });

            // api_url编辑框失去焦点，设为只读
            apiUrlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        return;
                    }
                    // Leaving the field locks it again and lets the code watcher fill the URL once
                    // more.
                    isApiUrlManualEdit = false;
                    setEditReadonly(apiUrlEdit, true);
                }
            });
        }

        // 长按控制服务器API_URL，可以手动编辑
        controlApiUrlEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The control URL needs no flag, because no watcher writes to it.
                setEditReadonly(controlApiUrlEdit, false);

                return false;
            }
        });

        // 控制API_URL编辑框失去焦点，设为只读
        controlApiUrlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                setEditReadonly(controlApiUrlEdit, true);

            }
        });

        // 测试
        testButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap during a running test is ignored rather than starting a second request.
                if (testing)
                    return;

                testApiUrl();
            }
        });

        // 更新师傅
        techButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateTechnicians();
            }
        });

        // 保存小区
        saveCommunityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap is ignored while the authorization request is still in flight.
                if (communitySaving)
                    return;

                saveCommunity();
            }
        });

        // 保存入口
        saveEntranceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap is ignored while a bind-entrance request is still pending.
                if (entranceSaving)
                    return;

                saveEntrance();
            }
        });

        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unbinding is refused when the application has no community code.
                if(QuatavanApplication.getInstance().getCommunityCode().isEmpty()){
                    Toast.makeText(QuatavanApplication.getInstance(),"该设备未绑定小区,无需解绑", Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(PreferenceSetApiActivity.this)
                        .setTitle("确认解绑")
                        .setMessage("确定吗？")
                        .setPositiveButton("是",(dialog,which)->{
                            QuatavanApplication.getInstance().showLoading(PreferenceSetApiActivity.this);
                            // This screen only shows the loading indicator. The unbinding itself
                            // is carried out by whatever receives this broadcast.
                            sendBroadcast(new Intent().setAction("QUATAVAN_COMMUNITY_UNBINDING"));
                        })
                        .setNegativeButton("否",(dialog,which)->dialog.cancel())
                        .show();

            }
        });
    }

    /**
     * Greys out and relabels the test button while a test runs and restores it afterwards. It
     * changes views, so it has to run on the main thread.
     */
    private void updateTestState() {
        if (testing) {
            testButton.setClickable(false);
            testButton.setEnabled(false);
            testButton.setTextColor(android.graphics.Color.GRAY);
            testButton.setText("正在连接...");
        } else {
            testButton.setClickable(true);
            testButton.setEnabled(true);
            testButton.setTextColor(android.graphics.Color.BLACK);
            testButton.setText(getString(R.string.test_api_connect));
        }
    }

    // 测试连接
    private void testApiUrl() {
        // The button is greyed out before the request starts, so a second tap is blocked at once.
        testing = true;
        updateTestState();
        // testUrl runs on an io thread, and both result handlers run on the main thread. The
        // button is reset on success and on error alike.
        testDisposable = Observable
                .create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
                    emitter.onNext(testUrl());
                    emitter.onComplete();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    if (res.isSuccess() && res.isValid()) {
                        // A missing "result" field throws inside this handler.
                        String result = res.getDataJson().get("result").getAsString();
                        if ("OK".equals(result)) {

                            Toast.makeText(PreferenceSetApiActivity.this, "测试成功", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(PreferenceSetApiActivity.this, "测试失败", Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(PreferenceSetApiActivity.this, "测试失败", Toast.LENGTH_LONG).show();
                    }
                    testing = false;
                    testStateHander.post(testStateUpdater);
                }, throwable -> {
                    testing = false;
                    updateTestState();
                    Toast.makeText(PreferenceSetApiActivity.this, "测试失败", Toast.LENGTH_LONG).show();
                    Log.i("TAG", String.valueOf(throwable.getMessage()));
                });
    }

    /**
     * Runs on the io thread, so the button update is posted to the main thread through the handler
     * rather than called directly.
     */
    private QuatavanApiResponse testUrl(){
        testing = true;
        testStateHander.post(testStateUpdater);
        return quatavanApi.testApiUrl(apiUrlEdit.getText().toString());
    }

    private void updateTechnicians(){
        // Stops with a prompt when the application has no community code.
        if(QuatavanApplication.getInstance().getCommunityCode().isEmpty()){
            Toast.makeText(QuatavanApplication.getInstance(),"请先绑定小区", Toast.LENGTH_SHORT).show();
            return;
        }
        if(techId!=null && techId.equals("0")) {
        }
    }

    // 设置编辑框只读
    private void setEditReadonly(EditText editText, boolean readonly) {
        // TYPE_NULL keeps the soft keyboard from opening, and the grey text marks the field as
        // locked. On unlock, requestFocus moves focus into the field so that the focus-loss
        // listeners can lock it again when the user leaves. Any exception is only logged.
        boolean editable = !readonly;
        try {
            editText.setCursorVisible(editable);
            editText.setFocusable(editable);
            editText.setFocusableInTouchMode(editable);
            if (readonly) {
                editText.setInputType(InputType.TYPE_NULL);
                editText.setTextColor(Color.GRAY);
                editText.clearFocus();
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setTextColor(Color.BLACK);
                editText.requestFocus();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The top bar's left item closes the screen, and other clicks are handled only by the base
        // class.
        if (v.getId() == R.id.linear_common_top_bar_left) {
            this.finish();
        }
    }

    // 保存入口配置
    private void saveEntrance() {
        // Checks in order that a code, an entrance and a location are set, and stops at the first
        // one missing with its own toast. If the code, entrance ID and location all equal the
        // stored ones, for example "abc", "12" and "1", the screen simply closes without a
        // request.
        String apiUrl = apiUrlEdit.getText().toString();
        OptionItem item = (OptionItem) entranceSpinner.getSelectedItem();
        OptionItem itemLocation = (OptionItem) entranceLocationSpinner.getSelectedItem();
        String communityCode =  communityCodeEdit.getText().toString();
        String entranceId = item == null ? "" : item.getValue().toString();
        String entranceLocation = itemLocation == null ? "" : itemLocation.getValue().toString();
        // 小区代码未填写
        if (StringUtils.isBlank(communityCode)) {
            Toast.makeText(PreferenceSetApiActivity.this, R.string.preference_set_community_code_notempty,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // 入口未选择
        if (StringUtils.isBlank(entranceId)) {
            Toast.makeText(PreferenceSetApiActivity.this, R.string.preference_set_entrance_notempty,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // 入口位置未选择
        if (StringUtils.isBlank(entranceLocation)) {
            Toast.makeText(PreferenceSetApiActivity.this, R.string.preference_set_entrance_location_notempty,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // 判断是否配置发生变化
        SharedPreferences sharedPreferences =
                this.getSharedPreferences("quatavan_conf", MODE_PRIVATE);
        String oldCommunityCode = sharedPreferences.getString("community_code", "");
        String oldEntranceId = sharedPreferences.getString("entrance_id", "");
        String oldEntranceLocation = sharedPreferences.getString("entrance_location", "");
        if (oldCommunityCode.equals(communityCode) && oldEntranceId.equals(entranceId)
                && oldEntranceLocation.equals(entranceLocation)) {
            LogUtil.d(TAG, "入口配置无变化，不作处理");
            this.finish();
        } else {
            // 绑定入口ID,入口位置
            bindEntrance(apiUrl, entranceId, entranceLocation);
        }
    }

    // 绑定入口
    private void bindEntrance(String apiUrl, String entranceId, String entranceLocation) {
        // The flag blocks repeat taps until the response arrives. onPostExecute runs on the main
        // thread and clears the flag before checking anything.
        entranceSaving = true;
        new AsyncTask<Void, Void, QuatavanApiResponse>() {
            protected QuatavanApiResponse doInBackground(Void... args) {
                return quatavanApi.bindEntrance(entranceId, entranceLocation);
            }

            protected void onPostExecute(QuatavanApiResponse res) {
                try {
                    entranceSaving = false;
                    if (res.isSuccess() && res.isValid()) {
                        String result = res.getDataJson().get("result").getAsString();
                        // "message" is read before "result" is checked, so a response without it
                        // throws and falls to the catch, which reports a failed save.
                        String message = res.getDataJson().get("message").getAsString();

                        if ("OK".equals(result)) {
                            // The preference write runs as a separate task posted to the
                            // main-thread handler.
                            if (null != saveEntranceHandler) {
                                saveEntranceHandler.post(saveEntranceSpUpdater);
                            }
                        } else {
                            LogUtil.d(TAG, "绑定入口请求返错");
                            Toast.makeText(PreferenceSetApiActivity.this, "保存失败, " + message,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        LogUtil.d(TAG, "绑定入口请求失败");
                        Toast.makeText(PreferenceSetApiActivity.this, R.string.save_fail, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    LogUtil.d(TAG, "绑定入口请求失败");
                    Toast.makeText(PreferenceSetApiActivity.this, R.string.save_fail, Toast.LENGTH_LONG).show();
                }

            }
        }.execute();
    }

    // 保存小区配置
    private void saveCommunity() {
        // Requires a community code and a control URL. The API URL is checked later, in
        // validateAndBindCommunity, by the "/api" test. If the URL, code, control URL and template
        // are all unchanged, the user gets a success toast and no request is sent.
        String apiUrl = apiUrlEdit.getText().toString();
        String controlApiUrl = controlApiUrlEdit.getText().toString();
        String communityCode =  communityCodeEdit.getText().toString();
        // 小区代码未填写
        if (StringUtils.isBlank(communityCode)) {
            Toast.makeText(PreferenceSetApiActivity.this, R.string.preference_set_community_code_notempty,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // 控制API_URL未填写
        if (StringUtils.isBlank(controlApiUrl)) {
            Toast.makeText(PreferenceSetApiActivity.this, R.string.preference_set_control_api_url_notempty,
                    Toast.LENGTH_LONG).show();
            return;
        }


        // 判断是否配置发生变化
        SharedPreferences sharedPreferences =
                this.getSharedPreferences("quatavan_conf", MODE_PRIVATE);
        String oldApiUrl = sharedPreferences.getString("api_url", "");
        String oldCommunityCode = sharedPreferences.getString("community_code", "");
        String oldControlApiUrl = sharedPreferences.getString("control_api_url", "");
        String oldUrlTemplate = sharedPreferences.getString("api_url_template", "");
        if (oldApiUrl.equals(apiUrl) && oldCommunityCode.equals(communityCode)
                && oldControlApiUrl.equals(controlApiUrl) && oldUrlTemplate.equals(urlTemplate)) {
            LogUtil.d(TAG, "小区配置无变化，不作处理");
            Toast.makeText(PreferenceSetApiActivity.this, R.string.save_success, Toast.LENGTH_LONG).show();
        } else {
            //调用控制服务器通过合伙人ID判断小区合法性
            validateAndBindCommunity(techId);
        }
    }

    // 绑定小区
    private void bindCommunity(String apiUrl) {
        // Sends the URL with "/api" removed for device authorization. A response without "result"
        // counts as a failure, and the preferences are written only when saveHandler still exists.
        communitySaving = true;
        new AsyncTask<Void, Void, JsonObject>() {
            protected JsonObject doInBackground(Void... args) {
                return quatavanApi.authCommunityDevice(apiUrl);
            }

            protected void onPostExecute(JsonObject res) {
                communitySaving = false;
                String result = res.get("result") == null ? "" : res.get("result").getAsString();
                if (result.equals("OK")) {
                    LogUtil.d(TAG, "变更小区绑定请求,返回result=OK");
                    // 保存配置
                    if (null != saveHandler) {
                        saveHandler.post(saveSpUpdater);
                    }
                } else {
                    LogUtil.d(TAG, "变更小区绑定authCommunityDevice请求失败");
                    Toast.makeText(PreferenceSetApiActivity.this, R.string.save_fail, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * 检查入口绑定
     */
    private void checkEntranceDevice() {
        // Asks the community server for this device's entrance record. A non-OK result with no
        // "entranceDevice" shows the error panel and disables the entrance save button. A non-OK
        // result with a device shows the server's message, and an OK result changes nothing.
        Log.i(TAG, "checkEntranceDevice start");
        QuatavanApiService.getInstance().getEntranceDevice(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject res) {
                Log.i(TAG, "checkEntranceDevice onSuccess");
                Log.i(TAG, res.toString());
                String result = res.get("result") == null ? "" : res.get("result").getAsString();
                String message = res.get("message") == null ? "" : res.get("message").getAsString();
                // A JSON null "entranceDevice" becomes a Java null, which selects the error-panel
                // branch below.
                JsonObject entranceDevice = res.get("entranceDevice").isJsonNull() ? null : res.get("entranceDevice").getAsJsonObject();
                if (!result.equals("OK")) {
                    if(null == entranceDevice){
                        deviceErrorTextView.setText("对应物业系统找不到该设备，请在门禁端解绑小区后重新绑定。");
                        deviceErrorLayout.setVisibility(View.VISIBLE);
                        saveEntranceButton.setEnabled(false);
                    }else {
                        Toast.makeText(PreferenceSetApiActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {
                Log.i(TAG, "checkEntranceDevice onFailure" + errorMsg);
            }
        });
    }

}
