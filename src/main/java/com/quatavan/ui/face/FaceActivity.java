/*
 * Hosts the face enrollment flow as seven step fragments in a fixed pager order, with a two-minute
 * inactivity timeout that each page change and click restarts. onCreate builds the views, hides
 * the system bars, and writes orientation and the intent's account data into the shared FaceStore
 * singleton. It then asks the server to create a face record, closing the activity if that fails,
 * and starts a background poll that asks FaceStore for the record's enroll status every 3 seconds.
 * onStop resets FaceStore and calls each fragment's leave hook; onDestroy stops the timer, the
 * poll and the handler thread.
 */
package com.quatavan.ui.face;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.ui.support.FragmentViewPaper;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopTitleBarLinearLayout;
import com.quatavan.util.LogUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class FaceActivity extends FragmentActivity implements View.OnClickListener {
    public final static String LOG_TAG = "FaceActivity";
    /**
     * Fractions of the content image width used by showProcessBar: the bar is shifted by
     * width*(step*0.082 + (step-1)*0.205), so step 2 gives 0.369*width and step 0 gives
     * -0.205*width.
     */
    private final static float pointPercent = 0.082f;
    private final static float linePercent = 0.205f;
    /**
     * 2*60*1000 = 120000 ms, two minutes of inactivity before the activity closes itself.
     */
    private final static long ENROLL_TIMEOUT = 2*60*1000;
    private TopTitleBarLinearLayout topBar;
    private RelativeLayout mainLayout;
    private BootstrapButton topBarRightButton;
    private ImageView contentImageView;
    private ImageView overImageView;
    private FragmentViewPaper viewPaper;
    private List<AbstractFaceFragment> faceFragments = new ArrayList<>();
    private FaceEnrollFragmentPagerAdapter pagerAdapter;
    private AbstractFaceFragment faceEnrollMemberFragment;
    private AbstractFaceFragment faceEnrollGlassConfirmFragment;
    private AbstractFaceFragment faceEnrollGlassEnrollFragment;
    private AbstractFaceFragment faceEnrollGlassOffFragment;
    private AbstractFaceFragment faceEnrollFrontalFragment;
    private AbstractFaceFragment faceEnrollProfileFragment;
    private AbstractFaceFragment faceEnrollCompleteFragment;
    private UiHandler uiHandler;
    private Looper uiLooper;
    private float contentWidth;
    private float contentHeight;
    private Disposable genRecordEnrollStatusDisposable;

    /**
     * Built with the no-argument constructor while the activity is constructed, so the timeout
     * runnable runs on that thread's looper; start and stop replace or null this field.
     */
    private Handler processHandler = new Handler();
    /**
     * On timeout it reposts itself, shows a toast and finishes; the repost is removed at once by
     * stopEnrollTimeoutHandler, which also nulls the handler, so finish runs a single time per
     * expiry.
     */
    private Runnable processRunnable = new Runnable() {
        @Override
        public void run() {
            processHandler.postDelayed(processRunnable, ENROLL_TIMEOUT);
            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "\u4eba\u8138\u91c7\u96c6\u8d85\u65f6", Toast.LENGTH_LONG).show();
            stopEnrollTimeoutHandler();
            finish();
        }
    };

    /**
     * Drops any pending timeout on the old handler before making a new one, so only one two-minute
     * countdown is pending at a time.
     */
    private void startEnrollTimeoutHandler(){
        if(null!=processHandler){
            processHandler.removeCallbacks(processRunnable);
        }
        processHandler = new Handler();
        processHandler.postDelayed(processRunnable, ENROLL_TIMEOUT);
        LogUtil.d(LOG_TAG, "startEnrollTimeoutHandler");
    }

    /**
     * Leaves processHandler null, which is why startEnrollTimeoutHandler always creates a fresh
     * Handler instead of reusing this field.
     */
    private void stopEnrollTimeoutHandler(){
        if(null!=processHandler){
            processHandler.removeCallbacks(processRunnable);
        }
        processHandler = null;
        LogUtil.d(LOG_TAG, "stopEnrollTimeoutHandler");
    }

    /**
     * Restarts the two-minute window from now; used after every page change and click.
     */
    private void resetEnrollTimeoutHandler(){
        stopEnrollTimeoutHandler();
        startEnrollTimeoutHandler();
    }

    /**
     * Runs on the background HandlerThread looper created in onCreate. Codes 2, 4 and 5 show the
     * progress bar at step 0; codes 0, 1, 3 and 6 hide it; any other code is ignored.
     */
    private class UiHandler extends Handler {
        public UiHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    hideProcessBar();
                    break;
                case 1:
                    hideProcessBar();
                    break;
                case 2:
                    showProcessBar(0);
                    break;
                case 3:
                    hideProcessBar();
                    break;
                case 4:
                    showProcessBar(0);
                    break;
                case 5:
                    showProcessBar(0);
                    break;
                case 6:
                    hideProcessBar();
                    break;
                default:
            }
        }
    }

    @Override
    protected void onStop() {
        LogUtil.d(LOG_TAG, "onStop");
        // Clears the shared enrollment state so nothing from this session carries over after the
        // activity stops.
        FaceStore.getInstance().reset();
        try {
            if(null!=faceFragments){
                for(AbstractFaceFragment fragment : faceFragments){
                    // Calls onLeaveFragment directly rather than leaveFragment, so no no-ops
                    // listener is notified here.
                    fragment.onLeaveFragment();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
		super.onStop();
    }

    /**
     * Resets FaceStore, marks it enrolling and stores the three intent values as given, nulls
     * included, before asking the server to create a record. The account id is read back from
     * FaceStore for the request.
     */
    private void initFaceData(String accountId, String faceCode, String username) {
        LogUtil.i(LOG_TAG, "initFaceData");
        FaceStore.getInstance().reset();
        FaceStore.getInstance().setEnrolling(true);
        FaceStore.getInstance().setFaceDataAccountId(accountId);
        FaceStore.getInstance().setFaceDataUsername(username);
        FaceStore.getInstance().setFaceDataCode(faceCode);
        Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "\u4eba\u8138\u91c7\u96c6\u521d\u59cb\u5316\u4e2d...", Toast.LENGTH_SHORT).show();
        JlbControlApiService.getInstance().createFaceRecord(FaceStore.getInstance().getFaceDataAccountId(),
                new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        LogUtil.i(LOG_TAG, "create face record: "+response);
                        // A missing or JSON-null "result" counts as "", so only a case-insensitive
                        // "OK" passes; "ok" does, "FAIL" does not.
                        boolean isResultOk = "OK".equalsIgnoreCase(response.has("result") && !response.get("result").isJsonNull() ?
                                response.get("result").getAsString() : "");
                        boolean isSuccess = false;
                        JsonObject faceRecord = null;
                        if(isResultOk){
                            // A missing or null "record" becomes an empty object, which then
                            // yields recordId "" and therefore the failure path.
                            faceRecord = response.has("record") && !response.get("record").isJsonNull() ?
                                    response.get("record").getAsJsonObject() : new JsonObject();
                            if(null!=faceRecord && !faceRecord.isJsonNull()) {
                                String recordId = faceRecord.has("recordId") && !faceRecord.get("recordId").isJsonNull() ?
                                        faceRecord.get("recordId").getAsString() : "";
                                // Success needs a non-blank recordId:
                                // {"result":"OK","record":{"recordId":"  "}} is treated as a
                                // failure and closes the activity.
                                if (StringUtils.isNotBlank(recordId) && StringUtils.isNotEmpty(recordId)) {
                                    isSuccess = true;
                                    FaceStore.getInstance().setFaceDataRecordId(recordId);
                                    Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "\u4eba\u8138\u91c7\u96c6\u521d\u59cb\u5316\u6210\u529f", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        if(!isSuccess){
                            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "\u4eba\u8138\u91c7\u96c6\u521d\u59cb\u5316\u5931\u8d25, \u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(String state, String errorCode, String errorMsg) {
                        Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "\u4eba\u8138\u91c7\u96c6\u5904\u7406\u5f02\u5e38, \u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
                        // Any request failure also closes the activity; state, code and message
                        // are not used.
                        finish();
                    }
                });
    }

    private void hideProcessBar(){
        if(null!=overImageView)overImageView.setVisibility(View.INVISIBLE);
        if(null!=contentImageView)contentImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only 0 is passed in this class. contentWidth stays 0 until the post in initViews has run
     * after layout, so an earlier call translates by 0.
     */
    private void showProcessBar(int currentStep){
        if(null!=overImageView)overImageView.setVisibility(View.VISIBLE);
        if(null!=contentImageView)contentImageView.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(overImageView, "translationX", contentWidth*(currentStep*pointPercent+(currentStep-1)*linePercent));
    	animator.setDuration(500L).start();
    }

    /**
     * On API 19 and above, immersive and fullscreen flags are added to hiding the navigation bar;
     * below 19 only the navigation is hidden. The flags are applied through the window's layout
     * attributes.
     */
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        int option;
        if (Build.VERSION.SDK_INT >= 19) {
            option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.systemUiVisibility = option;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if(null!=actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Sends this local broadcast action before any enrollment setup begins.
        QuatavanApplication.getInstance().sendLocalBroadcastWithAction("OFFLINE_SERVICE_START_DESTROY_ACTION");

        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics measures the whole display including system bar areas; width smaller than
        // height is treated as portrait here and in initViews.
        this.getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);

        initViews(outMetrics);
        this.hideBottomUIMenu();
        this.hideProcessBar();

        FaceStore.getInstance().setAuto(true);
        if(outMetrics.widthPixels<outMetrics.heightPixels){
            FaceStore.getInstance().setVertical(true);
            LogUtil.i(LOG_TAG, "window is vertical");
        }

        // The timeout is armed before the server request, so a stalled request still ends the
        // activity after two minutes.
        resetEnrollTimeoutHandler();

        Intent intent = getIntent();
        // Extras that are absent arrive as null and are passed on unchanged.
        if(null!=intent){
            String accountId = intent.getStringExtra("accountId");
            String userName = intent.getStringExtra("username");
            String faceCode = intent.getStringExtra("faceCode");
            this.initFaceData(accountId, faceCode, userName);
        }

        HandlerThread startRequestThread = new HandlerThread("FaceActivityUiHandler");
        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        startRequestThread.start();
        uiLooper = startRequestThread.getLooper();
        uiHandler = new UiHandler(uiLooper);
        // The ticks run off the main thread every 3 seconds for the activity's whole life; the
        // subscription is only disposed in onDestroy.
        genRecordEnrollStatusDisposable = Observable.interval(3, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                // Skips the tick when FaceStore reports finished or has not yet started status
                // polling, so the timer keeps running idle.
                if (FaceStore.getInstance().isFinished()) {
                    return;
                }

                if(!FaceStore.getInstance().isStartGetEnrollStatus()){
                    return;
                }

                FaceStore.getInstance().getRecordEnrollStatus();
            }
        });
    }

    @Override
    protected void onDestroy() {
		// Stopping the timeout first keeps it from calling finish on an activity that is already
		// being destroyed.
		this.stopEnrollTimeoutHandler();
        if(null!= this.genRecordEnrollStatusDisposable){
            this.genRecordEnrollStatusDisposable.dispose();
        }
        if(null!= this.uiLooper){
            // Quitting the looper ends the HandlerThread started in onCreate.
            this.uiLooper.quit();
        }
        super.onDestroy();
    }

    private void initViews(DisplayMetrics outMetrics) {
        this.setContentView(R.layout.activity_face);
        mainLayout = (RelativeLayout) findViewById(R.id.enroll_face_activity_layout);
        topBar = (TopTitleBarLinearLayout) findViewById(R.id.topbar_enroll_face_home);
        viewPaper = (FragmentViewPaper) findViewById(R.id.view_paper_fragment);
        topBarRightButton = (BootstrapButton) findViewById(R.id.btn_common_top_title_bar_right);
        // All three views route clicks to onClick, so a tap anywhere on the main layout also
        // restarts the timeout.
        mainLayout.setOnClickListener(this);
        topBar.setTopBarOnClickListener(this);
        topBarRightButton.setOnClickListener(this);

        topBar.setTitleResource(R.string.enroll_face_title_member_confirm);

        contentImageView = (ImageView) findViewById(R.id.content);
        overImageView = (ImageView) findViewById(R.id.over);
        if(outMetrics.widthPixels<outMetrics.heightPixels){
            // In portrait the right top-bar button is hidden, leaving the top-bar right area as
            // the close control.
            topBarRightButton.setVisibility(View.INVISIBLE);
        }
        // Posting defers reading the size until after layout; reading it directly here would give
        // 0.
        contentImageView.post(new Runnable() {
            @Override
            public void run() {
                contentHeight = contentImageView.getHeight();
                contentWidth = contentImageView.getWidth();
            }
        });

        faceEnrollMemberFragment = new FaceEnrollMemberConfirmFragment();
        faceEnrollGlassConfirmFragment =  new FaceEnrollGlassConfirmFragment();
        faceEnrollGlassEnrollFragment =  new FaceEnrollGlassEnrollFragment();
        faceEnrollGlassOffFragment =  new FaceEnrollGlassOffFragment();
        faceEnrollFrontalFragment =  new FaceEnrollFrontalFragment();
        faceEnrollProfileFragment =  new FaceEnrollProfileFragment();
        faceEnrollCompleteFragment =  new FaceEnrollCompleteFragment();

        // The add order fixes each page index, which onPageSelected relies on: 0 is the member
        // confirm step and 6 is the complete step.
        faceFragments.add(faceEnrollMemberFragment);
        faceFragments.add(faceEnrollGlassConfirmFragment);
        faceFragments.add(faceEnrollGlassEnrollFragment);
        faceFragments.add(faceEnrollGlassOffFragment);
        faceFragments.add(faceEnrollFrontalFragment);
        faceFragments.add(faceEnrollProfileFragment);
        faceFragments.add(faceEnrollCompleteFragment);

        // The adapter is set as the pager's page-change listener, and pageChangeListener is
        // registered with it as an extra listener.
        pagerAdapter = new FaceEnrollFragmentPagerAdapter(super.getSupportFragmentManager(), faceFragments);
        pagerAdapter.addExtraPageChangeListner(pageChangeListener);
        this.viewPaper.setAdapter(pagerAdapter);
        this.viewPaper.setOnPageChangeListener(this.pagerAdapter);
        // The limit of 8 is above the seven pages in the list.
        this.viewPaper.setOffscreenPageLimit(8);

        // Each fragment gets the same pager so it can change steps itself.
        faceEnrollMemberFragment.setViewPaper(viewPaper);
        faceEnrollGlassConfirmFragment.setViewPaper(viewPaper);
        faceEnrollGlassEnrollFragment.setViewPaper(viewPaper);
        faceEnrollGlassOffFragment.setViewPaper(viewPaper);
        faceEnrollFrontalFragment.setViewPaper(viewPaper);
        faceEnrollProfileFragment.setViewPaper(viewPaper);
        faceEnrollCompleteFragment.setViewPaper(viewPaper);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int pageNo, float v, int i1) {
        }

        @Override
        public void onPageSelected(int pageNo) {
            switch (pageNo) {
                case 0: {
                    topBar.setTitleResource(R.string.enroll_face_title_member_confirm);
                    resetEnrollTimeoutHandler();
                    break;
                }
                case 1: {
                    topBar.setTitleResource(R.string.enroll_face_title_home);
                    resetEnrollTimeoutHandler();
                    break;
                }
                case 2: {
                    topBar.setTitleResource(R.string.enroll_face_title_home);
                    resetEnrollTimeoutHandler();
                    break;
                }
                case 3: {
                    topBar.setTitleResource(R.string.enroll_face_title_home);
                    resetEnrollTimeoutHandler();
                    break;
                }
                case 4: {
                    topBar.setTitleResource(R.string.enroll_face_title_home);
                    resetEnrollTimeoutHandler();
                    break;
                }
                case 5: {
                    topBar.setTitleResource(R.string.enroll_face_title_home);
                    resetEnrollTimeoutHandler();
                    break;
                }
                case 6: {
                    topBar.setTitleResource(R.string.enroll_face_title_home);
                    resetEnrollTimeoutHandler();
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    public void onClick(View view) {
        // The timeout is restarted before the id check, so even the clicks that close the activity
        // count as activity.
        resetEnrollTimeoutHandler();
        int resid = view.getId();
        switch (resid) {
            // Both the top-bar right area and the right button close the activity; all other ids
            // only restart the timeout.
            case R.id.linear_common_top_title_bar_right:{
                finish();
                break;
            }
            case R.id.btn_common_top_title_bar_right:{
                finish();
                break;
            }
            default:
                break;
        }
    }
}
