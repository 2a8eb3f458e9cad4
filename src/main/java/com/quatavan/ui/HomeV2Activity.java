/*
 * Runs the kiosk home screen: a side menu of tabs and a paged content area with six fragments
 * (home, phone, password, house, property, face detect), where each tab click moves the pager and
 * repaints the menu highlight through itemSelected. onCreate wires application-level broadcast
 * receivers that restart an idle countdown, restart body detection, show the connection state and
 * block the UI when the community is unavailable. Idle timeouts and no-ops callbacks from
 * fragments both land in onNoOption, which returns to page 0. Every non-back key event goes to a
 * scan-key parser that rebroadcasts health-code scans. onResume and onStop switch the shared
 * UserFaceStore states between foreground/enabled/detecting and background/disabled/stopped.
 */
package com.quatavan.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.percent.PercentLinearLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.access.UserFaceStore;
import com.quatavan.base.elevator.EleJinBoApi;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.smdt.A7303CardReaderProxy;
import com.quatavan.base.wave.WaveHelper;
import com.quatavan.common.AppManager;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.temperature.TemperatureManager;
import com.quatavan.ui.keyboard.ScanKeyManager;
import com.quatavan.ui.support.FragmentViewPaper;
import com.quatavan.ui.support.LayoutClipper;
import com.quatavan.ui.support.OnNoOpsListener;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.V2AbstractFragment;
import com.quatavan.util.LogUtil;
import com.quatavan.util.PMachineDataBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the click listener for every menu tab and the status text, and as the OnNoOpsListener
 * handed to each fragment.
 */
public class HomeV2Activity extends FragmentActivity implements View.OnClickListener, OnNoOpsListener {
    public static final String TAG = "HomeV2Activity";

    /**
     * Shows "v " followed by the application version, set once in onCreate.
     */
    private TextView mVersionNameText;
    private TextView deviceIdText;

    /**
     * Pager pages in fixed order; a fragment's index here is the position used by setCurrentItem
     * and itemSelected.
     */
    private List<V2AbstractFragment> fragmentList = new ArrayList<>();

    /**
     * Declared and created but not posted to by any method shown here.
     */
    private Handler uiHandler = new Handler();
    /**
     * Runs only leaveTimer; its pending run is the idle countdown that returns the pager to page
     * 0.
     */
    private Handler noOptHandler = new Handler();
    /**
     * Runs only faceRestartTimer, posted immediately when a restart broadcast arrives.
     */
    private Handler faceDetectHandler = new Handler();

    /**
     * Created and started at the end of onCreate; dispatchKeyEvent feeds it every key other than
     * back.
     */
    private ScanKeyManager scanKeyManager;

    /**
     * Hides the system navigation bar by writing a visibility flag into the window attributes;
     * from API 19 a fixed combined flag value is used, below it only the two navigation-hiding
     * flags.
     */
    protected void hideBottomUIMenu() {
        int flag = 0;
        if(Build.VERSION.SDK_INT >= 19){
            flag = 3590;
        }else{
            flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.systemUiVisibility = flag;
        getWindow().setAttributes(params);
    }

    /**
     * Order matters: views are bound before the receivers that update them are registered, and the
     * initial operation broadcast goes out only after operationReceiver is registered, so the
     * first idle countdown starts here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        // Passing null instead of savedInstanceState skips restoring saved fragment state, so the
        // pager always starts with the fresh fragment instances built in initViews.
        super.onCreate(null);

        setContentView(R.layout.activity_home_v2);
        hideBottomUIMenu();
        LogUtil.i(TAG, "debug mode: " + QuatavanApplication.getInstance().isDebug());

        // Runs before any view setup so the default card reader settings exist in shared
        // preferences early.
        initSwitchPort();
        mVersionNameText = (TextView) findViewById(R.id.home_version_name);
        mVersionNameText.setText("v " + QuatavanApplication.getInstance().getVersion());
        deviceIdText = (TextView) findViewById(R.id.home_device_info);
        // Shows the device id in the masked form returned by the application.
        deviceIdText.setText(QuatavanApplication.getInstance().getHiddenDeviceId());

        // Kept for getPMachineAccount, which calls it when the property tab is opened.
        quatavanCMApiService = QuatavanApiService.getInstance();

        initViews();

        // Every QUATAVAN_FRAGMENT_OPERATION broadcast restarts the idle countdown. Removing the
        // pending leaveTimer first keeps at most one pending at a time.
        operationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An interval of 0 or less, including a missing extra, falls back to the
                // application's screen saver interval.
                long noOpsInterval = intent.getLongExtra("intervalTime", 0);
                noOptHandler.removeCallbacks(leaveTimer);
                noOptHandler.postDelayed(leaveTimer, noOpsInterval > 0 ? noOpsInterval : QuatavanApplication.getInstance().getScreenSaverInterval());
            }
        };

        faceDetectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without restart=true are ignored.
                if (intent.getBooleanExtra("restart", false)) {
                    faceDetectHandler.removeCallbacks(faceRestartTimer);
                    faceDetectHandler.post(faceRestartTimer);
                }
            }
        };

        wsOnlineStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Expects an "onlineState" string extra; see updateWsOnlineStateIcon for the
                // values that change the display.
                String onlineState = intent.getExtras().getString("onlineState");
                updateWsOnlineStateIcon(onlineState);
            }
        };

        communityStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Boolean#getBoolean returns false when the key is missing, so a state broadcast
                // without this extra disables the app.
                Boolean availblity = intent.getExtras().getBoolean("communityState");
                updateCommunityState(availblity);
            }
        };

        // If no community code is stored, the setup activity is started on top of this one; the
        // rest of onCreate still runs.
        checkCommunityCode();

        registerAppReceiver(operationReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_FRAGMENT_OPERATION));
        registerAppReceiver(faceDetectReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_FRAGMENT_FACE_DETECT_OPERATION));
        registerAppReceiver(wsOnlineStateReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_WS_ONLINESTATE_ACTION));
        // This action is passed as a literal string, unlike the three above, which use
        // BroadcastFilterAction constants.
        registerAppReceiver(communityStateReceiver, new IntentFilter("QUATAVAN_COMMUNITY_STATE_ACTION"));

        WaveHelper.getInstance(QuatavanApplication.getInstance()).start();

        // Body detection starts 19000 ms after creation rather than at once.
        WfFaceHelper.getInstance().delayStartBodyDetect(this, 19000L);

        EleJinBoApi.getInstance().reset();

        // Carries no intervalTime extra, so operationReceiver uses the screen saver interval for
        // this first countdown.
        Intent intent = new Intent();
        intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_OPERATION);
        QuatavanApplication.getInstance().sendBroadcast(intent);

        // The listener is called with each complete scanned value assembled from the key events
        // passed in by dispatchKeyEvent.
        scanKeyManager = new ScanKeyManager(getApplicationContext(), new ScanKeyManager.OnScanValueListener() {
            @Override
            public void onScanValue(String v) {
                LogUtil.i("ScanValue:", v);
                // Only values accepted by isJkmCode are forwarded; other scans are just logged.
                if (ScanKeyManager.isJkmCode(v)) {
                    Intent intent = new Intent();
                    intent.setAction("QUATAVAN_RECEIVE_JKM_QRCODE_ACTION");
                    // Every '=' becomes '+', so a scan "ab=c=" is sent as "ab+c+" in the JKM_CODE
                    // extra of a local broadcast.
                    intent.putExtra("JKM_CODE", v.replaceAll("=", "+"));
                    QuatavanApplication.getInstance().sendLocalBroadcast(intent);
                }
            }
        });
        scanKeyManager.start();
    }

    /**
     * Registers on the application context, so the receivers outlive this activity's own context
     * and must be unregistered from the application, as onDestroy does. From API 33 they are
     * flagged not exported, which limits delivery to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            QuatavanApplication.getInstance().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            QuatavanApplication.getInstance().registerReceiver(receiver, filter);
        }
    }

    /**
     * Counterpart of onResume: the open-reward packet is removed and hidden first, then face
     * recognition is put into the background, disabled and stopped.
     */
    @Override
    protected void onStop () {
        super.onStop();
        LogUtil.i(TAG, "onStop");
        sendRemoveOpenRewardPacket();
        sendUnShowOpenRewardPacket();
        LogUtil.i(TAG, "onStop");
        LogUtil.i(TAG, "UserFaceStore.getInstance().getServiceState().set2Background(): onStop");
        LogUtil.i(TAG, "UserFaceStore.getInstance().getState().set2Disabled(): onStop");
        LogUtil.i(TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): onStop");
        UserFaceStore.getInstance().getServiceState().set2Background();
        UserFaceStore.getInstance().getState().set2Disabled();
        UserFaceStore.getInstance().getDetectState().set2Stop();
    }

    @Override
    protected void onPostResume() {
        LogUtil.d(TAG, "onPostResume");
        super.onPostResume();
    }

    /**
     * Unregisters the four application-level receivers and cancels any pending idle countdown so
     * leaveTimer cannot touch the pager after destruction; the blocking popup is dismissed if it
     * was ever created.
     */
    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        QuatavanApplication.getInstance().unregisterReceiver(operationReceiver);
        QuatavanApplication.getInstance().unregisterReceiver(wsOnlineStateReceiver);
        QuatavanApplication.getInstance().unregisterReceiver(faceDetectReceiver);
        QuatavanApplication.getInstance().unregisterReceiver(communityStateReceiver);

        if (noOptHandler != null) {
            noOptHandler.removeCallbacks(leaveTimer);
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }

    private ImageView onlineSateImage;
    private TextView onlineStateText;

    /**
     * Maps the three known state strings to a text and icon; any other string leaves both
     * unchanged, and a null state throws from equals.
     */
    private void updateWsOnlineStateIcon(String onlineState) {
        if (onlineState.equals("ONLINE")) {
            // The online text is fetched through getResources().getText, while the other two
            // branches pass the resource id straight to setText; both set the same kind of string
            // resource.
            this.onlineStateText.setText(this.getResources().getText(R.string.home_online_property));
            onlineSateImage.setImageResource(R.drawable.image_home_v2_ws_online);
        } else if (onlineState.equals("OFFLINE")) {
            this.onlineStateText.setText(R.string.home_offline_property);
            onlineSateImage.setImageResource(R.drawable.image_home_v2_ws_offline);
        } else if (onlineState.equals("CONNECTING")) {
            this.onlineStateText.setText(R.string.home_connecting_property);
            onlineSateImage.setImageResource(R.drawable.image_home_v2_ws_onlinestate);
        }
    }

    /**
     * Opens the API settings screen only when "api_url" in the "quatavan_conf" preferences is
     * missing, empty or whitespace.
     */
    private void checkApiSettings() {
        String apiUrl = this.getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE).getString("api_url", "");
        if (StringUtils.isNotBlank(apiUrl)) {
            return;
        }
        Intent intent = new Intent(this, PreferenceSetApiActivity.class);
        startActivity(intent);
    }

    /**
     * Same check as checkApiSettings but on "community_code"; a blank value starts
     * CodeScanNewSetupActivity to scan a new setup.
     */
    private void checkCommunityCode() {
        String community_code = this.getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE).getString("community_code", "");
        if (StringUtils.isNotBlank(community_code)) {
            return;
        }
        Intent intent = new Intent(this, CodeScanNewSetupActivity.class);
        startActivity(intent);
    }

    private PercentLinearLayout homeMenuLayout;
    private PercentLinearLayout homeContentLayout;
    private FragmentViewPaper viewPaper;
    private PercentLinearLayout homeLayout;
    private PercentLinearLayout phoneLayout;
    private PercentLinearLayout passwordLayout;
    private PercentLinearLayout houseLayout;
    private PercentLinearLayout propertyLayout;
    private PercentLinearLayout faceDetectLayout;
    private ImageView phoneImage;
    private ImageView passwordImage;
    private ImageView houseImage;
    private ImageView propertyImage;
    private ImageView faceDetectImage;
    private View faceBarLineView;
    private TextView phoneText;
    private TextView passwordText;
    private TextView houseText;
    private TextView propertyText;
    private TextView faceDetectText;
    private HomeV2Fragment homeV2Fragment;
    private HomeV2PhoneFragment homeV2PhoneFragment;
    private HomeV2PasswordFragment homeV2PasswordFragment;
    private HomeV2HouseFragment homeV2HouseFragment;
    private HomeV2PropertyFragment homeV2PropertyFragment;
    private HomeV2FaceDetectFragment homeV2FaceDetectFragment;
    private HomeV2FragmentPagerAdapter adapter;

    /**
     * Binds the views, sizes the menu and content panes from the real screen size, builds the six
     * fragments in pager order and attaches them through the adapter, then hides the face detect
     * tab and its divider line.
     */
    private void initViews() {
        homeMenuLayout = findViewById(R.id.home_menu);
        homeContentLayout = findViewById(R.id.home_content);
        viewPaper = findViewById(R.id.view_paper_fragment);
        homeLayout = findViewById(R.id.linear_home_v2_home);
        phoneLayout = findViewById(R.id.linear_home_v2_phone);
        passwordLayout = findViewById(R.id.linear_home_v2_password);
        houseLayout = findViewById(R.id.linear_home_v2_house);
        propertyLayout = findViewById(R.id.linear_home_v2_property);
        faceDetectLayout = findViewById(R.id.linear_home_v2_face_detect);
        phoneImage = findViewById(R.id.image_home_v2_phone);
        passwordImage = findViewById(R.id.image_home_v2_password);
        houseImage = findViewById(R.id.image_home_v2_house);
        propertyImage = findViewById(R.id.image_home_v2_property);
        faceDetectImage = findViewById(R.id.image_home_v2_face_detect);
        onlineSateImage = findViewById(R.id.image_home_v2_ws_readystate);
        phoneText = findViewById(R.id.text_home_v2_phone);
        passwordText = findViewById(R.id.text_home_v2_password);
        houseText = findViewById(R.id.text_home_v2_house);
        onlineStateText = findViewById(R.id.text_home_v2_ws_readystate);
        propertyText = findViewById(R.id.text_home_v2_property);
        faceDetectText = findViewById(R.id.text_home_v2_face_detect);
        faceBarLineView = findViewById(R.id.preference_bg_line_face);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics includes system bar areas, so the split is computed from the full
        // physical screen size.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // The content pane gets the clipper's width and the menu the remaining width, so the two
        // panes share the screen width between them.
        LayoutClipper clipper = new LayoutClipper(displayMetrics.widthPixels, displayMetrics.heightPixels);
        ViewGroup.LayoutParams menuLayoutParams = homeMenuLayout.getLayoutParams();
        menuLayoutParams.width = clipper.getRemainingWidth();
        homeMenuLayout.setLayoutParams(menuLayoutParams);
        ViewGroup.LayoutParams layoutParams = homeContentLayout.getLayoutParams();
        layoutParams.width = clipper.getWidth();
        homeContentLayout.setLayoutParams(layoutParams);

        homeLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        houseLayout.setOnClickListener(this);
        propertyLayout.setOnClickListener(this);
        faceDetectLayout.setOnClickListener(this);
        // The status text is clickable so onClick can open preferences in debug mode.
        onlineStateText.setOnClickListener(this);

        homeV2Fragment = new HomeV2Fragment();
        homeV2PhoneFragment = new HomeV2PhoneFragment();
        homeV2PasswordFragment = new HomeV2PasswordFragment();
        homeV2HouseFragment = new HomeV2HouseFragment();
        homeV2PropertyFragment = new HomeV2PropertyFragment();
        homeV2FaceDetectFragment = new HomeV2FaceDetectFragment();

        // Cleared first so a repeated call cannot append a second set of pages.
        fragmentList.clear();
        // setNoOpsListener returns the fragment itself, letting each one be registered as a
        // listener and added to the list in one step.
        fragmentList.add(homeV2Fragment.setNoOpsListener(this));
        fragmentList.add(homeV2PhoneFragment.setNoOpsListener(this));
        fragmentList.add(homeV2PasswordFragment.setNoOpsListener(this));
        fragmentList.add(homeV2HouseFragment.setNoOpsListener(this));
        fragmentList.add(homeV2PropertyFragment.setNoOpsListener(this));
        fragmentList.add(homeV2FaceDetectFragment.setNoOpsListener(this));

        adapter = new HomeV2FragmentPagerAdapter(super.getSupportFragmentManager(), fragmentList);
        viewPaper.setAdapter(adapter);
        // The adapter is also the page-change listener, so it hears page switches made by
        // setCurrentItem.
        viewPaper.setOnPageChangeListener(adapter);
        // A limit of 8 exceeds the six pages, so every fragment stays alive and keeps its state
        // while other pages show.
        viewPaper.setOffscreenPageLimit(8);

        // The face detect page still exists at index 5; only its tab is hidden, so it can only be
        // reached in code.
        faceDetectLayout.setVisibility(View.GONE);
        faceBarLineView.setVisibility(View.GONE);
    }

    /**
     * Writes default card reader settings only on a portrait screen (width less than height)
     * running below API 24; on an 800x1280 screen at API 22 it applies, while at API 24 or in
     * landscape nothing is written.
     */
    public void initSwitchPort() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (width < height && Build.VERSION.SDK_INT < 24) {
            SharedPreferences sp = getSharedPreferences("switch_config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Each key is written only if absent, so values already set by the user or an earlier
            // run are never overwritten.
            if (!sp.contains("card_reader_type2"))
                editor.putString("card_reader_type2", new A7303CardReaderProxy().getCardType());
            if (!sp.contains("card_reader_port2"))
                editor.putString("card_reader_port2", "/dev/ttyS3");

            LogUtil.i(TAG, "竖屏设置默认开门端口为: ttyS3");
            // commit writes synchronously, so the defaults are in place before onCreate goes on.
            editor.commit();
        }
    }

    /**
     * Each tab moves the pager without animation and then repaints the menu to match; any
     * exception shows a toast and restarts the whole application.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.linear_home_v2_home:
                    viewPaper.setCurrentItem(0, false);
                    itemSelected(0);
                    break;
                case R.id.linear_home_v2_phone:
                    viewPaper.setCurrentItem(1, false);
                    itemSelected(1);
                    break;
                case R.id.linear_home_v2_password:
                    viewPaper.setCurrentItem(2, false);
                    itemSelected(2);
                    break;
                case R.id.linear_home_v2_house:
                    viewPaper.setCurrentItem(3, false);
                    itemSelected(3);
                    break;
                case R.id.linear_home_v2_property:
                {
                    // The property page is shown at once, before the account request returns;
                    // every callback of that request selects page 4 again.
                    viewPaper.setCurrentItem(4, false);
                    itemSelected(4);

                    Log.v(TAG,"------- enter Liner_home_v2_property ------------");
                    // 检查PMachine
                    getPMachineAccount();

                    break;
                }
                case R.id.linear_home_v2_face_detect:
                    viewPaper.setCurrentItem(5, false);
                    itemSelected(5);
                    break;
                // Opens the preference screen only when the application is in debug mode;
                // otherwise the click does nothing.
                case R.id.text_home_v2_ws_readystate:
                    if(QuatavanApplication.getInstance().isDebug()){
                        AppManager.startPreferenceActivity(QuatavanApplication.getInstance().getApplicationContext(), "5478126130880050");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("Home V2 Activity", "Click 出错", e);
            Toast.makeText(this, "系统错误", Toast.LENGTH_LONG).show();
            QuatavanApplication.getInstance().restartApplication();
        }
    }

    /**
     * Clears the machine list and hides the machine button before the request, so stale entries
     * are not shown while it runs.
     */
    private void getPMachineAccount(){
        Log.v(TAG,"-------- enter getPMachineAccount()");

        homeV2PropertyFragment.PMachineBeanList.clear();
        homeV2PropertyFragment.hidePMachineBtn();

        quatavanCMApiService.getPropertyMchineAccout(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject jsonResponse) {
                Log.v(TAG, "------ enter getPMachineAccount::OnSuccess function ------------");
                Log.v(TAG, jsonResponse.toString());
                //check if access return Data object.
                try {


                    // 清空PMachineBeanList
                    homeV2PropertyFragment.PMachineBeanList.clear();
                    Log.v(TAG,jsonResponse.get("PMData").toString());
                    // Expects a "PMData" array; a missing key makes get return null and throw, and
                    // a non-array value throws on getAsJsonArray, so both go to the catch branch.
                    JsonArray PMArray = jsonResponse.get("PMData").getAsJsonArray();
                    Log.v(TAG,PMArray.toString());
                    Gson gson = new Gson();
                    for(JsonElement jsonElement : PMArray ){
                        Log.v(TAG,"---------------- enter jsonElement for -----------");
                        // Each element is mapped to a PMachineDataBean by Gson and appended in
                        // response order.
                        PMachineDataBean mPMachineDataBean = gson.fromJson(jsonElement, PMachineDataBean.class);
                        homeV2PropertyFragment.PMachineBeanList.add(mPMachineDataBean);
                    }
                    // The fragment rebuilds its view from the filled list; the pager is then set
                    // to page 4 again in case the user moved on while waiting.
                    homeV2PropertyFragment.setupPropertyView();
                    viewPaper.setCurrentItem(4, false);
                    itemSelected(4);

                }catch (Exception e) {
                    // 无Data对象
                    homeV2PropertyFragment.PMachineBeanList.clear();
                    Log.v(TAG,"JSON Object error");
                    Log.v(TAG,e.getMessage().toString());
                    homeV2PropertyFragment.havePMachine = false;
                    homeV2PropertyFragment.setupPropertyView();
                    viewPaper.setCurrentItem(4, false);
                    itemSelected(4);
                }

            }

            @Override
            public void onFailure(String msg, String errorCode, String errorMsg) {
                homeV2PropertyFragment.PMachineBeanList.clear();
                Log.v(TAG,"----------- enter getPMachineAccount::OnFailure function --------------");
                Log.v(TAG,"errorCode is:"+errorCode);
                Log.v(TAG,"errorMsg is:"+errorMsg);
                homeV2PropertyFragment.setupPropertyView();
                viewPaper.setCurrentItem(4, false);
                itemSelected(4);
            }
        });
    }

    /**
     * Resets all five visible tabs to their normal icon, black text and transparent background,
     * then highlights the one for position; position 0 and any other value leave every tab normal
     * because the home tab has no highlight case.
     */
    private void itemSelected(int position) {
        phoneImage.setImageResource(R.drawable.image_home_phone_normal);
        passwordImage.setImageResource(R.drawable.image_home_password_normal);
        houseImage.setImageResource(R.drawable.image_home_hourse_normal);
        propertyImage.setImageResource(R.drawable.image_home_property_normal);
        faceDetectImage.setImageResource(R.drawable.image_home_face_normal);

        phoneText.setTextColor(getResources().getColor(R.color.black));
        passwordText.setTextColor(getResources().getColor(R.color.black));
        houseText.setTextColor(getResources().getColor(R.color.black));
        propertyText.setTextColor(getResources().getColor(R.color.black));
        faceDetectText.setTextColor(getResources().getColor(R.color.black));

        phoneLayout.setBackgroundColor(Color.TRANSPARENT);
        passwordLayout.setBackgroundColor(Color.TRANSPARENT);
        houseLayout.setBackgroundColor(Color.TRANSPARENT);
        propertyLayout.setBackgroundColor(Color.TRANSPARENT);
        faceDetectLayout.setBackgroundColor(Color.TRANSPARENT);

        switch (position) {
            case 1:
                phoneLayout.setBackgroundColor(getResources().getColor(R.color.bg_home_navigate));
                phoneImage.setImageResource(R.drawable.image_home_phone_pressed);
                phoneText.setTextColor(getResources().getColor(R.color.white));
                break;
            case 2:
                passwordLayout.setBackgroundColor(getResources().getColor(R.color.bg_home_navigate));
                passwordImage.setImageResource(R.drawable.image_home_password_pressed);
                passwordText.setTextColor(getResources().getColor(R.color.white));
                break;
            case 3:
                houseLayout.setBackgroundColor(getResources().getColor(R.color.bg_home_navigate));
                houseImage.setImageResource(R.drawable.image_home_hourse_pressed);
                houseText.setTextColor(getResources().getColor(R.color.white));
                break;
            case 4:
                propertyLayout.setBackgroundColor(getResources().getColor(R.color.bg_home_navigate));
                propertyImage.setImageResource(R.drawable.image_home_property_pressed);
                propertyText.setTextColor(getResources().getColor(R.color.white));
                break;
            case 5:
                faceDetectLayout.setBackgroundColor(getResources().getColor(R.color.bg_home_navigate));
                faceDetectImage.setImageResource(R.drawable.image_home_face_pressed);
                faceDetectText.setTextColor(getResources().getColor(R.color.white));
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume");

        super.onResume();
        LogUtil.i(TAG, "UserFaceStore.getInstance().getServiceState().set2Front(): onPostResume");
        LogUtil.i(TAG, "UserFaceStore.getInstance().getState().set2Enabled(): onPostResume");
        LogUtil.i(TAG, "UserFaceStore.getInstance().getDetectState().set2Detecting(): onPostResume");
        UserFaceStore.getInstance().getServiceState().set2Front();
        UserFaceStore.getInstance().getState().set2Enabled();
        UserFaceStore.getInstance().getDetectState().set2Detecting();

        QuatavanApplication.getInstance().startServices();
        QuatavanApplication.getInstance().setAdminBackToGround(false);
        QuatavanApplication.getInstance().sendLocalBroadcastWithAction("OFFLINE_SERVICE_START_RUNNING_ACTION");

        TemperatureManager.getInstance().autoRegister();
    }

    /**
     * Reached from leaveTimer when the idle countdown ends, and from any fragment given this
     * activity as its no-ops listener.
     */
    @Override
    public void onNoOption() {
        viewPaper.setCurrentItem(0, false);
        itemSelected(0);
    }

    /**
     * Posted and removed only on noOptHandler, which lets operationReceiver cancel and reschedule
     * it.
     */
    private Runnable leaveTimer = new Runnable() {
        @Override
        public void run() {
            onNoOption();
        }
    };

    /**
     * Posted on faceDetectHandler when a restart broadcast arrives.
     */
    private Runnable faceRestartTimer = new Runnable() {
        @Override
        public void run() {
            onFaceRestartOption();
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, like the three receivers below.
     */
    private BroadcastReceiver operationReceiver;
    private BroadcastReceiver faceDetectReceiver;
    private BroadcastReceiver communityStateReceiver;

    private BroadcastReceiver wsOnlineStateReceiver;

    private QuatavanApiService quatavanCMApiService;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 返回键照常处理，其余按键交给扫码解析
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        } else {
            scanKeyManager.analysisKeyEvent(event);
            return true;
        }
    }

    /**
     * 仅在首页时重启人体检测
     */
    private void onFaceRestartOption() {
        // getCurrentItem returns the pager index, so 0 is the home page.
        if (viewPaper.getCurrentItem() != 0) {
            return;
        }
        WfFaceHelper.getInstance().restartAtIdle();
    }

    /**
     * Unboxes availblity; true removes the blocking popup and false shows it.
     */
    private void updateCommunityState(Boolean availblity){
        if(availblity){
            enableApp();
        }
        else{
            disableApp();
        }
    }

    /**
     * Inflated on first disableApp and reused for later calls.
     */
    private View contentView;
    private PopupWindow popupWindow;

    /**
     * Creates the content view and popup once and reuses them, so repeated "unavailable"
     * broadcasts show the same popup rather than stacking new ones.
     */
    private void disableApp(){
        if(contentView == null){
            contentView = LayoutInflater.from(this).inflate(R.layout.activity_disable_app, null, false);
        }

        if(popupWindow == null){

            // Full-screen size and focusable; with clipping disabled it may extend past the window
            // bounds.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setClippingEnabled(false);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
            popupWindow.setOutsideTouchable(false);
            // The popup itself takes no touches and outside touches do not dismiss it, so only
            // enableApp, or onDestroy, removes it.
            popupWindow.setTouchable(false);
        }

        popupWindow.showAsDropDown(contentView);
    }

    /**
     * Does nothing when disableApp has never run, since the popup is created only there.
     */
    private void enableApp(){
        if(popupWindow != null){
            popupWindow.dismiss();
        }
    }

    /**
     * Tells local listeners to hide the open-reward packet through a SHOW_PACKET=false extra;
     * called from onStop.
     */
    private void sendUnShowOpenRewardPacket() {
        Intent intent = new Intent();
        intent.putExtra("SHOW_PACKET", false);
        intent.setAction("QUATAVAN_OPEN_REWARD_PACKET_SHOW_SET");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent from onStop before the hide message, through the same LocalBroadcastManager, so only
     * receivers inside this process get it.
     */
    private void sendRemoveOpenRewardPacket() {
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_OPEN_REWARD_PACKET_REMOVE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
}
