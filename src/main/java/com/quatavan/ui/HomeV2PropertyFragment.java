/*
 * Shows a property-calling screen where the user can start a video call to one of the listed
 * property machines, or to the property office found by a server lookup. The call state lives in
 * the isCalling, isTalking and isVerifing flags, which block new clicks. The video layout, the
 * Yunzx SDK and the control API service call back into this fragment through its listener and
 * open-auth methods. Once a call is accepted, a task posted to the handler asks the server every
 * second whether the door was opened. Each opened door, or each call that ends unopened, is
 * broadcast as an OpenLog.
 */
package com.quatavan.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.percent.PercentLinearLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.yunzx.YunzxSdkHelper;
import com.quatavan.common.AppManager;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.community.model.OpenLog;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.model.VoipCallState;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.ui.support.NeteaseVideoLayout;
import com.quatavan.ui.support.OnVideoHandUpListener;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.V2AbstractFragment;
import com.quatavan.util.LogUtil;
import com.quatavan.util.PMachineDataBean;
import com.quatavan.util.TimeUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class HomeV2PropertyFragment extends V2AbstractFragment implements OnVideoHandUpListener, OpenAuthResultMethod {

	public static final String LOG_TAG = "HomeV2PropertyFragment";
	/**
	 * Minimum gap in milliseconds between two accepted unlock commands, checked by isTimeInterval.
	 */
	private static long UNLOCK_INTERVAL = 3000;
	/**
	 * key comes from the chosen machine bean or the lookup response and is sent with every state
	 * report and result query; callId is what videoLayout.call() returns.
	 */
	private String key, callId;
	private String calledId; // id of the called party
	private Button callBtn; // call property
	private PercentLinearLayout callBtnLinearLayout;
	/**
	 * Filled from outside before setupPropertyView runs; a bean's list index becomes its button's
	 * view id.
	 */
	public ArrayList<PMachineDataBean> PMachineBeanList = new ArrayList<>();
	/**
	 * Buttons in bean order, plus the invisible filler button when the count is odd.
	 */
	private ArrayList<Button> PMachineBtnList = new ArrayList<>();
	/**
	 * Row layouts, each holding at most two buttons.
	 */
	private ArrayList<PercentLinearLayout> PMachineLayoutList = new ArrayList<>();
	private ScrollView PMachineScrollView;
	/**
	 * Index into PMachineBeanList that callPMachine reads for the machine being called.
	 */
	private int currentPMBean = 0;
	/**
	 * isTalking turns true on accept and isCalling turns true on dialing; onHandUp reports only
	 * while one of them holds.
	 */
	private boolean isTalking = false;
	private boolean isCalling = false;
	/**
	 * Replaced by QuatavanApi's AUTH_ID in initViews.
	 */
	private String callerId = QuatavanApplication.getInstance().getDeviceId_2();
	private PercentLinearLayout videoLinearLayout;
	private NeteaseVideoLayout videoLayout;
	private View view;
	private QuatavanApiService quatavanApiService;
	private JlbControlApiService controlApiService;
	private PercentLinearLayout stateLayout;
	private TextView tipText;
	/**
	 * True once the door opened during the current call; it stops the poll from querying and picks
	 * "OK" over "NO" in the Yunzx end report. Accepting a call resets it.
	 */
	private boolean isOpen = false;
	/**
	 * Stays ZERO for machine calls and for lookups with no accountId.
	 */
	private BigInteger accountId = BigInteger.ZERO;
	/**
	 * Empty for machine calls; when not blank, log entries use the phone and accountId instead of
	 * the device code and name.
	 */
	private String phone;
	private String propertyDeviceCode;
	private String propertyDeviceName;
	/**
	 * True while the property lookup request is in flight.
	 */
	private boolean isVerifing = false;
	private boolean isDirectCall = false;

	/**
	 * Set only from a saveYunzxCall response; empty until then.
	 */
	private String yzxCallId = "";
	private int ScreenHeight = 0;
	private int ScreenWidth = 0;
	private PercentLinearLayout PMachineBlank;
	private LinearLayout PMachineTotalLayout;
	public boolean havePMachine = false;

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

		view = inflator.inflate(R.layout.fragment_home_v2_property, null);

		quatavanApiService = QuatavanApiService.getInstance();
		controlApiService = JlbControlApiService.getInstance();

		// getActivity() can be null here; any exception leaves ScreenWidth at 0, and 0 is not
		// 1920, so the icons still get resized.
		try {
			DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
			ScreenWidth = metrics.widthPixels;
			ScreenHeight = metrics.heightPixels;
			Log.v("HomeV2Property", "---------- ScreenWidth is---------------" + ScreenWidth);
		} catch (Exception e) {
		}

		initViews();
		return view;
	}

	public void initViews() {
		Log.v("videoCallinit", "-------------- enter initViews --------------");

		PMachineScrollView = (ScrollView) view.findViewById(R.id.btn_fragment_PMachineScrollView);

		videoLinearLayout = (PercentLinearLayout) view.findViewById(R.id.linear_video_fragment_home_property);
		// initViews is also rerun after an error in onClick, so the old video layout is removed
		// first to keep two from stacking up.
		if (videoLayout != null) {
			videoLinearLayout.removeView(videoLayout);
		}
		// The fragment is registered as the hang-up listener, so onHandUp and the accept callbacks
		// reach it.
		videoLinearLayout.addView(videoLayout = new NeteaseVideoLayout(getContext()).setOnVideoHandUpListener(this));
		callBtn = (Button) view.findViewById(R.id.btn_fragment_call_property);
		callBtnLinearLayout = (PercentLinearLayout) view.findViewById(R.id.linear_btn_fragment_home_property);
		callBtn.setOnClickListener(this);
		callerId = QuatavanApi.getInstance().AUTH_ID;
		stateLayout = (PercentLinearLayout) view.findViewById(R.id.layout_home_call_state);
		tipText = (TextView) view.findViewById(R.id.text_home_tip);
		initPMachineView();
	}

	private void initPMachineView() {
		PMachineBlank = (PercentLinearLayout) view.findViewById(R.id.linear_btn_fragment_home_PMachineblank);
		PMachineTotalLayout = (LinearLayout) view.findViewById(R.id.liner_btn_fragment_home_PMachineList);

		// This only resizes buttons that already exist; on first creation the list is empty and
		// setupPropertyView sizes the icons.
		int tmpBtnSize = PMachineBtnList.size();
		for (int i = 0; i < tmpBtnSize; i++) {
			if (ScreenWidth != 1920) {
				Log.v("HomeV2Property", "---------- modify icon size is:-----:" + ScreenWidth);
				// resize pmachine icon
				Drawable pMachineIcon = ContextCompat.getDrawable(getActivity(), R.drawable.pmachinetwo);
				// Bounds are set by hand because setCompoundDrawables, unlike the intrinsic-bounds
				// variant, uses the drawable's bounds as given.
				pMachineIcon.setBounds(0, 0, 30, 30);
				PMachineBtnList.get(i).setCompoundDrawables(pMachineIcon, null, null, null);
			}

		}

	}

	public void hidePMachineBtn() {
		PMachineScrollView.setVisibility(View.GONE);
		callBtnLinearLayout.setVisibility(View.GONE);

	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.i(LOG_TAG, "onResume");
	}

	@Override
	public void onClick(View v) {
		try {
			Log.v("HomeV2Activity", "---- enter HomeV2PropertyFragment onClick ---");
			// A click while dialing, talking or looking up is ignored.
			if (isCalling || isTalking || isVerifing) {
				return;
			}
			Log.v("HomeV2Activity", "------ enter on check button finish ----------------------");
			Log.v("HomeV2Activity", "------------ button id is :" + v.getId());

			switch (v.getId()) {
			case R.id.btn_fragment_call_property:
				callProperty();
				break;
			case R.id.btn_fragment_PMachine0:
				currentPMBean = 0;
				callPMachine();
				break;
			}
			// PMachine button callPMachine handler
			int curIdx = v.getId();
			currentPMBean = curIdx;
			if (curIdx < PMachineBeanList.size()) {
				Log.v("HomeV2Activity", "-------------------- enter PMachineBean callPMachine ------");
				callPMachine();
			}
		} catch (Exception ex) {
			// Any failure shows an error toast and rebuilds the views through initViews.
			Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_LONG).show();
			initViews();
		}
	}

	public void setupPropertyView() {
		// Sets up the PMachine buttons.
		int tmpTotalBeanSize = PMachineBeanList.size();
		Log.v("HomeV2Activity", "This PMachineBeanList arraylenght is:" + tmpTotalBeanSize);
		// With no machines, only the single call-property button is shown.
		if (tmpTotalBeanSize == 0) {
			havePMachine = false;
			PMachineBlank.setVisibility(View.GONE);
			PMachineScrollView.setVisibility(View.GONE);
			callBtnLinearLayout.setVisibility(View.VISIBLE);
			return;
		} else {
			PMachineScrollView.setVisibility(View.VISIBLE);
			PMachineScrollView.fullScroll(ScrollView.FOCUS_UP);
			// More than 8 entries means more than 4 rows of two; for example, 9 machines make 5
			// rows.
			if (tmpTotalBeanSize > 8) {
				PMachineScrollView.setVerticalScrollBarEnabled(true);
			} else {
				PMachineScrollView.setVerticalScrollBarEnabled(false);
			}

			callBtnLinearLayout.setVisibility(View.GONE);
			PMachineBlank.setVisibility(View.VISIBLE);
			havePMachine = true;
			ViewGroup.LayoutParams tmpLP1 = PMachineBlank.getLayoutParams();
			tmpLP1.height = getResources().getDimensionPixelSize(R.dimen.home_call_propertyMachine_pmblank_height);
			PMachineBlank.setLayoutParams(tmpLP1);
		}

		int tmpBtnSize = PMachineBtnList.size();
		int tmpLayoutSize = PMachineLayoutList.size();
		// Rows are emptied and removed before being rebuilt, so calling this again gives no
		// duplicates.
		for (int i = 0; i < tmpLayoutSize; i++)
			PMachineLayoutList.get(i).removeAllViews();
		PMachineTotalLayout.removeAllViews();

		PMachineBtnList.clear();
		PMachineLayoutList.clear();

		Log.v("HomeV2Activity", "---------------- start dynamic add call button ----------");
		// 1 when the bean count is odd, which decides whether a filler button is added after the
		// loop.
		int isSingelEven = tmpTotalBeanSize % 2;
		int i_idx = -1;
		for (int k = 0; k < tmpTotalBeanSize; k++) {
			// Even k opens a new row and odd k fills that row's right side. With 5 beans: row 0
			// holds k=0 and k=1, row 1 holds k=2 and k=3, row 2 holds k=4 and the filler.
			if ((k % 2) == 0) {
				i_idx++;
				// Inflated against the parent so the layout params are resolved, and attached by
				// addView on the next step.
				View pmlayoutView = LayoutInflater.from(getContext())
						.inflate(R.layout.layout_home_v2_property_pmachine, PMachineTotalLayout, false);
				PercentLinearLayout pmlinearlayout = (PercentLinearLayout) pmlayoutView;
				PMachineLayoutList.add(pmlinearlayout);
				PMachineTotalLayout.addView(pmlayoutView);

				View btn_fragment_PMachine00 = LayoutInflater.from(getContext())
						.inflate(R.layout.button_home_v2_btn_pmachine_left, null);

				PercentLinearLayout linearleftLayout = (PercentLinearLayout) btn_fragment_PMachine00;
				Button btncall0 = (Button) linearleftLayout.getChildAt(0);

				btncall0.setText(PMachineBeanList.get(k).name);
				// The view id doubles as the bean index that onClick uses.
				btncall0.setId(k);
				if (ScreenWidth != 1920) {
					// resize pmachine icon
					Drawable pMachineIcon = ContextCompat.getDrawable(getActivity(), R.drawable.pmachinetwo);
					pMachineIcon.setBounds(0, 0, 30, 30);
					btncall0.setCompoundDrawables(pMachineIcon, null, null, null);
				}
				btncall0.setOnClickListener(this);
				PMachineBtnList.add(btncall0);
				PMachineLayoutList.get(i_idx).addView(linearleftLayout);

			} else {
				View btn_fragment_PMachine10 = LayoutInflater.from(getContext())
						.inflate(R.layout.button_home_v2_btn_pmachine_right, null);
				PercentLinearLayout linearrightLayout = (PercentLinearLayout) btn_fragment_PMachine10;
				Button btncall1 = (Button) linearrightLayout.getChildAt(0);
				btncall1.setText(PMachineBeanList.get(k).name);
				btncall1.setId(k);
				if (ScreenWidth != 1920) {
					// resize pmachine icon
					Drawable pMachineIcon = ContextCompat.getDrawable(getActivity(), R.drawable.pmachinetwo);
					pMachineIcon.setBounds(0, 0, 30, 30);
					btncall1.setCompoundDrawables(pMachineIcon, null, null, null);

				}
				btncall1.setOnClickListener(this);

				PMachineBtnList.add(btncall1);
				PMachineLayoutList.get(i_idx).addView(linearrightLayout);
			}

		}

		// add an invisible right button to fill an odd row
		if (isSingelEven == 1) {
			View btn_fragment_PMachine10 = LayoutInflater.from(getContext())
					.inflate(R.layout.button_home_v2_btn_pmachine_right, null);
			PercentLinearLayout linearrightLayout = (PercentLinearLayout) btn_fragment_PMachine10;
			Button btncall1 = (Button) linearrightLayout.getChildAt(0);
			if (ScreenWidth != 1920) {
				// resize pmachine icon
				Drawable pMachineIcon = ContextCompat.getDrawable(getActivity(), R.drawable.pmachinetwo);
				pMachineIcon.setBounds(0, 0, 30, 30);
				btncall1.setCompoundDrawables(pMachineIcon, null, null, null);
			}
			btncall1.setOnClickListener(this);
			linearrightLayout.setVisibility(View.INVISIBLE);
			// The filler sits in the list so callPMachine hides it along with the real buttons.
			PMachineBtnList.add(btncall1);
			PMachineLayoutList.get(i_idx).addView(linearrightLayout);
		}

	}

	public void callPMachine() {

		// Every machine button is hidden for the length of the call; setupPropertyView brings them
		// back.
		int btnBeanSize = PMachineBtnList.size();
		for (int i = 0; i < btnBeanSize; i++)
			PMachineBtnList.get(i).setVisibility(View.GONE);
		PMachineBlank.setVisibility(View.GONE);

		Log.v("HomeV2Activity", "---------------- enter HomeV2Activity::callPMachine()-------------");
		isVerifing = false;
		tipText.setText("正在呼叫物业管理机");
		stateLayout.setVisibility(View.VISIBLE);
		calledId = PMachineBeanList.get(currentPMBean).id;
		// Cleared so the open logs use this machine's code and name rather than a phone number
		// from an earlier lookup.
		phone = "";
		accountId = BigInteger.ZERO;
		propertyDeviceCode = PMachineBeanList.get(currentPMBean).code;
		propertyDeviceName = PMachineBeanList.get(currentPMBean).name;
		Log.v("HomeV2Activity", "------------- callId is :" + callId);
		try {
			Log.v("HomeV2Activity", "---------- enter try code--------");
			isDirectCall = false;
			tipText.setText(R.string.home_call_attempt);
			key = PMachineBeanList.get(currentPMBean).key;
			Log.v("HomeV2Activity", "------------- key is :" + key);
			JsonObject parameter = new JsonObject();
			parameter.addProperty("name", "家联宝门禁");
			parameter.addProperty("key", key);
			// isCalling is set before dialing so clicks made during the call are blocked.
			isCalling = true;
			// call() returns the call id, which is stored in callId before the record is saved;
			// later state reports reuse it.
			saveCall(callId = videoLayout.call(), key, callerId, calledId);
			Log.v("", "----------- calledId is -----------------:" + calledId);
		} catch (Exception ex) {
			Log.v("HomeV2Activity", " netease videoCall is error");
			Log.v("HomeV2Activity", ex.toString());
			isCalling = false;
			stateLayout.setVisibility(View.GONE);
			setupPropertyView();
		}

	}

	private void callProperty() {
		isVerifing = true;
		tipText.setText(R.string.home_verifing);
		stateLayout.setVisibility(View.VISIBLE);
		Toast.makeText(getActivity(), "正在获取物业人员信息...", Toast.LENGTH_SHORT).show();
		// The request is async; the callbacks below finish the verification step.
		quatavanApiService.callProperty(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {

			@Override
			public void onSuccess(JsonObject result) {
				isVerifing = false;
				calledId = "";
				// authId wins over accountId as the called id. For example, a reply with both uses
				// authId, while accountId is still stored on its own line below.
				if (result.has("authId")) {
					calledId = result.get("authId").getAsString();
				} else if (result.has("accountId")) {
					calledId = result.get("accountId").getAsString();
				}
				phone = result.has("phone") ? result.get("phone").getAsString() : "";
				accountId = result.has("accountId") ? result.get("accountId").getAsBigInteger() : BigInteger.ZERO;
				Log.v("CallPropertyResp", result.toString());
				// No id to call means falling back to the Yunzx path in startDirectCall.
				if (StringUtils.isBlank(calledId)) {
					startDirectCall();
				} else {
					isDirectCall = false;
					tipText.setText(R.string.home_call_attempt);
					key = result.get("key").getAsString();
					JsonObject parameter = new JsonObject();
					parameter.addProperty("name", "家联宝门禁");
					parameter.addProperty("key", key);
					isCalling = true;
					saveCall(callId = videoLayout.call(), key, callerId, calledId);
					Log.v("HomeV2Activity", "trying to call calledId is:" + calledId);
				}
			}

			@Override
			public void onFailure(String errorType, String errorCode, String errorMessage) {
				isVerifing = false;
				tipText.setText("");
				stateLayout.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "没有查到物业信息", Toast.LENGTH_LONG).show();
			}
		});
	}

	private void startDirectCall() {
		isVerifing = false;
		// Without the Yunzx SDK there is no way to reach the office, so the state view is hidden
		// again.
		if (!YunzxSdkHelper.getInstance().enabled()) {
			Toast.makeText(getActivity(), "对方未注册", Toast.LENGTH_LONG).show();
			stateLayout.setVisibility(View.GONE);
			tipText.setText("");
		} else {
			isDirectCall = true;
			isCalling = true;
			// Reuses whatever key is currently held, since the lookup gave no new one on this
			// path.
			saveCall(callId = videoLayout.call(), key, callerId, calledId);
			tipText.setText(R.string.home_call_attempt);
		}
	}

	/**
	 * Records the call on the control service; a success result has no effect here, and a failure
	 * is logged and shown as a toast.
	 */
	private void saveCall(String callId, String key, String callerId, String calledId) {
		controlApiService.saveCall(callId, key, callerId, calledId,
				new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
					@Override
					public void onSuccess(JsonObject result) {
						if ("OK".equals(result.get("result").getAsString())) {
						} else {
						}
					}

					@Override
					public void onFailure(String errorType, String errorCode, String errorMessage) {
						Log.e("saveCallFail:", errorMessage);
						Toast.makeText(getActivity(), "保存通话记录失败", Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	public void onHandUp() {
		// Runs only while a call is up, so a second hang-up is ignored.
		if (isTalking || isCalling) {
			isTalking = false;
			isCalling = false;
			if (timerTask != null) {
				// The poll keeps running 20 s past the end of the call, then cancelTask removes
				// it.
				handler.postDelayed(cancelTask, 20 * 1000); // call after 20s
			}
			controlApiService.callStateChange(callId, key, callerId, calledId, VoipCallState.CALLEND,
					new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
						@Override
						public void onSuccess(JsonObject result) {
							Log.i("CallStateChange Handup:", result.toString());
						}

						@Override
						public void onFailure(String errorType, String errorCode, String errorMessage) {
						}
					});
			// The Yunzx report carries "OK" or "NO" depending on whether the door opened during
			// the call.
			controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLEND, isOpen ? "OK" : "NO",
					new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
						@Override
						public void onSuccess(JsonObject result) {
							Log.i("Yunzx", "CallStateChange Handup:" + result.toString());
						}

						@Override
						public void onFailure(String errorType, String errorCode, String errorMessage) {
						}
					});
			videoLinearLayout.setVisibility(View.GONE);
			// Brings the machine buttons back; they were hidden by callPMachine.
			setupPropertyView();
			// A call that ends without an open is logged as a failure, labelled by phone when
			// known and otherwise by device name.
			if (!isOpen) {
				String action = "物业机 [" + propertyDeviceName + "]";
				if (StringUtils.isNotBlank(phone)) {
					action = "呼叫 " + phone;
				}
				openFail(action, new JsonObject());
			}
		}
	}

	@Override
	public void acceptCall() {
		isCalling = false;
		isTalking = true;
		isOpen = false;
		// Clearing both first keeps a second poll chain from starting and keeps a stale cancel
		// from stopping the new one.
		handler.removeCallbacks(timerTask);
		handler.removeCallbacks(cancelTask);
		handler.postDelayed(timerTask, 1 * 1000); // query call result per second

		controlApiService.callStateChange(callId, key, callerId, calledId, VoipCallState.CALLING,
				new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
					@Override
					public void onSuccess(JsonObject result) {
						Log.i("CallStateChange Accept:", result.toString());
					}

					@Override
					public void onFailure(String errorType, String errorCode, String errorMessage) {
					}
				});
	}

	@Override
	public void onLeaveFragment() {
		// Read before anything is reset, so the hand-off below still sees the live call.
		boolean isCallingYunzx = isCalling || isTalking;
		isVerifing = false;
		tipText.setText("");
		stateLayout.setVisibility(View.GONE);
		// Drops the connection check that onShowFragment scheduled, if it has not run yet.
		handler.removeCallbacks(initTimer);
		// A call still up goes on in the small window of MiniPropertyVideoCallService: a property
		// machine (no phone) by its key, the property office looked up again.
		if (isCallingYunzx) {
			Bundle bundle = new Bundle();
			bundle.putString("phone", phone);
			bundle.putString("propertyDeviceName", propertyDeviceName);
			bundle.putString("propertyDeviceKey", StringUtils.isBlank(phone) ? key : "");
			videoLayout.handUp();
			AppManager.startMiniPropertyVideoCallService(getContext(), bundle);
		}
	}

	@Override
	public void onShowFragment() {
		isCalling = false;
		onOperation();
		handler.postDelayed(initTimer, 3000);
		isVerifing = false;
		tipText.setText("");
		stateLayout.setVisibility(View.GONE);
	}

	@Override
	public OpenType getOpenType() {
		return OpenType.CallProperty;
	}

	@Override
	public void openSuccess(String action, JsonObject extra, Bundle bundle) {
		// The callers set isOpen first, so this report sends "OK".
		controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLEND, isOpen ? "OK" : "NO",
				new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
					@Override
					public void onSuccess(JsonObject result) {
						Log.i("Yunzx", "CallStateChange Handup:" + result.toString());
					}

					@Override
					public void onFailure(String errorType, String errorCode, String errorMessage) {
					}
				});
		// Phone calls log the phone and account; machine calls log the device code and name.
		if (StringUtils.isNotBlank(phone)) {
			extra.addProperty("propertyPhone", phone);
			extra.addProperty("accountId", accountId);
		} else {
			extra.addProperty("propertyDeviceCode", propertyDeviceCode);
			extra.addProperty("propertyDeviceName", propertyDeviceName);
		}
		OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Success,
				"呼叫物业: " + action + " ，视频通话开门", extra.toString());
		// The OpenLog travels in the bundle under "openLog" with the success broadcast.
		bundle.putSerializable("openLog", openLog);
		sendOpenAuthSuccessBroadCast(bundle);
	}

	@Override
	public void openFail(String action, JsonObject extra) {
		// Uses the same extras rule as openSuccess, but builds its own bundle for the failure
		// broadcast.
		if (StringUtils.isNotBlank(phone)) {
			extra.addProperty("propertyPhone", phone);
			extra.addProperty("accountId", accountId);
		} else {
			extra.addProperty("propertyDeviceCode", propertyDeviceCode);
			extra.addProperty("propertyDeviceName", propertyDeviceName);
		}
		Bundle bundle = new Bundle();
		OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Fail,
				"呼叫物业: " + action + " ，视频通话开门", extra.toString());
		bundle.putSerializable("openLog", openLog);
		sendOpenAuthFailureBroadCast(bundle);
	}

	/**
	 * Returns true when under 3000 ms have passed since the last accepted unlock, and moves
	 * lastUnlockTime only on acceptance. For example, an unlock at 10000 is accepted, one at 12000
	 * is rejected and leaves the time at 10000, and one at 13500 is accepted.
	 */
	private boolean isTimeInterval() {
		long nowTime = TimeUtil.currentTimeMillis();
		if (nowTime - lastUnlockTime < UNLOCK_INTERVAL) {
			LogUtil.i("EntranceService", "自定义开门命令间隔过短");
			return true;
		}
		lastUnlockTime = nowTime;
		return false;
	}

	/**
	 * Starting at 0, the first unlock passes whenever the clock reads at least 3000.
	 */
	private long lastUnlockTime = 0;

	@Override
	public void unlock() {
		LogUtil.d("EntranceService", "接收自定义开门命令");
		if (isTimeInterval()) {
			LogUtil.i("EntranceService", "自定义开门命令间隔过短");
			return;
		}
		isOpen = true;
		String action = "物业机 [" + propertyDeviceName + "]";
		if (StringUtils.isNotBlank(phone)) {
			action = "呼叫 " + phone;
		}
		openSuccess(action, new JsonObject(), new Bundle());
		if (timerTask != null) {
			handler.postDelayed(cancelTask, 60 * 1000); // call after 60s
		}
	}

	@Override
	public void startYunzxCall() {
		if (!YunzxSdkHelper.getInstance().enabled()) {
			return;
		}
		saveYunzxCall(callId, phone);
		YunzxSdkHelper.getInstance().call(phone);
	}

	@Override
	public void acceptYunzxCall() {
		isTalking = true;
		isCalling = false;
		isOpen = false;

		if (!YunzxSdkHelper.getInstance().enabled()) {
			return;
		}
		controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLING, null,
				new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
					@Override
					public void onSuccess(JsonObject result) {
						Log.i("Yunzx", "CallStateChange Accept:" + result.toString());
					}

					@Override
					public void onFailure(String errorType, String errorCode, String errorMessage) {
					}
				});
	}

	private void saveYunzxCall(String callId, String phone) {
		controlApiService.saveYunzxCall(callId, phone, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
			@Override
			public void onSuccess(JsonObject result) {
				Log.i("SaveCallRes:", result.toString());
				// Only an "OK" reply stores yzxCallId, which the later yunzxCallStateChange calls
				// send.
				if ("OK".equals(result.get("result").getAsString())) {
					yzxCallId = result.has("yzxCallId") ? result.get("yzxCallId").getAsString() : "";
				}
			}

			@Override
			public void onFailure(String errorType, String errorCode, String errorMessage) {
				Log.e("saveCallFail:", errorMessage);
				Toast.makeText(getActivity(), "保存通话记录失败", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * A single instance, posted to the handler again and again rather than scheduled on a Timer.
	 */
	private TimerTask timerTask = new QueryCallResultTask();

	/**
	 * Each run queries the result unless the door is already open, calls onOperation while
	 * talking, and reposts itself 1 s later. The chain ends only through removeCallbacks in
	 * cancelTask or acceptCall.
	 */
	public class QueryCallResultTask extends TimerTask {
		@Override
		public void run() {
			if (!isOpen) {
				controlApiService.queryCallResult(callId, key, callerId, calledId,
						new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
							@Override
							public void onSuccess(JsonObject result) {
								if (!result.isJsonNull()) {
									if (result.isJsonObject()) {
										String resultStr = result.get("result").getAsString();
										if ("OK".equals(resultStr)) {
											// From here on later runs skip the query; only the
											// poll itself keeps going until cancelled.
											isOpen = true;
											String action = "物业机 [" + propertyDeviceName + "]";
											if (StringUtils.isNotBlank(phone)) {
												action = "呼叫 " + phone;
											}
											openSuccess(action, new JsonObject(), new Bundle());
											if (timerTask != null) {
												handler.postDelayed(cancelTask, 60 * 1000); // call after 60s
											}
										}
									}
								}
							}

							@Override
							public void onFailure(String errorType, String errorCode, String errorMessage) {
							}
						});
			}
			if (isTalking) {
				onOperation();
			}
			handler.postDelayed(timerTask, 1 * 1000);
		}
	}

	/**
	 * Removes the pending poll, which ends the once-a-second chain.
	 */
	private Runnable cancelTask = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(timerTask);
		}
	};

	/**
	 * Bound to the looper of the thread that builds the fragment, so every post above runs on that
	 * thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Asks the Yunzx helper to check its connection; onShowFragment posts it and onLeaveFragment
	 * removes it.
	 */
	private Runnable initTimer = new Runnable() {
		@Override
		public void run() {
			YunzxSdkHelper.getInstance().checkConnection();
		}
	};
}
