/*
 * Implements a twelve-key password keypad. It builds a code of at most six characters in an
 * EditText and, when the open key is pressed, sends the code to the server for verification. Every
 * key goes through onClick, which ignores input while a verification is pending or within 100 ms
 * of the last accepted key. The reply callback in open chooses between openSuccess and openFail,
 * which wrap the outcome in an OpenLog and broadcast it. The keypad, the callbacks and the show
 * and leave hooks share the isVerifing flag, the progress layout and verifyToken, and the hooks
 * reset all three.
 */
package com.quatavan.ui;

import android.os.Bundle;
import android.support.percent.PercentLinearLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.community.model.Floor;
import com.quatavan.community.model.OpenLog;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.V2AbstractFragment;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Set;

public class HomeV2PasswordFragment extends V2AbstractFragment implements OpenAuthResultMethod {

	public final static String LOG_TAG = "HomeV2PasswordFragment";
	private View view;
	
	private EditText passwordText;
	
	private ImageButton delBtn;
	
	private Button num1Btn;
	private Button num2Btn;
	private Button num3Btn;
	private Button num4Btn;
	private Button num5Btn;
	private Button num6Btn;
	private Button num7Btn;
	private Button num8Btn;
	private Button num9Btn;
	private Button num0Btn;
	private Button starBtn;
	private Button plusBtn;
	
	private Button clearBtn;
	private Button cancelBtn;
	private Button openBtn;
	
	private PercentLinearLayout stateLayout;
	private TextView tipText;
	
	private QuatavanApiService quatavanApiService;
	
	/**
	 * Set in open before the request is sent. It is cleared by the callback of the latest request
	 * or by showing or leaving the fragment. While it is true, onClick drops every key, cancel
	 * included.
	 */
	private boolean isVerifing = false;
	/**
	 * Identifies the latest verification request. A reply to an older request still opens or logs
	 * for its own code, but leaves the keypad state of the newer one alone.
	 */
	private int verifyToken = 0;
	/**
	 * Time in milliseconds of the last key that onClick accepted; isClicking measures the gap from
	 * this value.
	 */
	private long clickTime = 0;
	
	/**
	 * Only the device value is compared in this class: a purposeType of "2" switches the logged
	 * parameters to the device id and changes the log label.
	 */
	private final static String PURPOSE_TYPE_USER = "1"; // 用户密码
	private final static String PURPOSE_TYPE_DEVICE = "2"; // 门禁密码

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_home_v2_password, null);
		
		quatavanApiService = QuatavanApiService.getInstance();
		
		initViews();
		
		return view;
	}
	
	/**
	 * Looks up the keypad views and makes this fragment the click listener of all sixteen keys, so
	 * every press reaches onClick. The error handler in onClick calls it again to look the views
	 * up and register the listeners anew.
	 */
	private void initViews() {
		passwordText = (EditText)view.findViewById(R.id.text_fragment_home_pwd);
		delBtn = (ImageButton)view.findViewById(R.id.btn_fragment_home_pwd_del);
		
		num1Btn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_num1);
		num2Btn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_num2);
		num3Btn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_num3);
		num4Btn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_num4);
		num5Btn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_num5);
		num6Btn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_num6);
		num7Btn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_num7);
		num8Btn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_num8);
		num9Btn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_num9);
		num0Btn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_num0);
		starBtn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_star);
		plusBtn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_plus);
		
		clearBtn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_clear);
		cancelBtn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_cancel);
		openBtn = (Button) view.findViewById(R.id.btn_fragment_home_pwd_open);
		
		delBtn.setOnClickListener(this);
		
		num1Btn.setOnClickListener(this);
		num2Btn.setOnClickListener(this);
		num3Btn.setOnClickListener(this);
		num4Btn.setOnClickListener(this);
		num5Btn.setOnClickListener(this);
		num6Btn.setOnClickListener(this);
		num7Btn.setOnClickListener(this);
		num8Btn.setOnClickListener(this);
		num9Btn.setOnClickListener(this);
		num0Btn.setOnClickListener(this);
		starBtn.setOnClickListener(this);
		plusBtn.setOnClickListener(this);
		
		clearBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		openBtn.setOnClickListener(this);
		
		// This layout shows the verifying tip while a request is pending; the callbacks and the
		// show and leave hooks hide it again.
		stateLayout = (PercentLinearLayout)view.findViewById(R.id.layout_home_call_state);
		tipText = (TextView)view.findViewById(R.id.text_home_tip);
	}
	
	/**
	 * 是否正在点击
	 */
	private boolean isClicking() {
		// Returns true when no more than 100 ms have passed since clickTime. Example: a key
		// accepted at 1000 ms and another at 1080 ms gives a gap of 80, so the second key is
		// dropped. Dropped keys do not call clickDelay, so a press at 1101 ms is accepted.
		long currentTime = TimeUtil.currentTimeMillis();
		if(currentTime - clickTime > 100) {
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * 按钮点击事件延迟
	 */
	private void clickDelay() {
		clickTime = TimeUtil.currentTimeMillis();
	}
	
	@Override
	public void onClick(View v) {
		try{
			// Checked first so that no key, not even cancel, changes the input while a
			// verification is in flight.
			if (isVerifing) {
				return;
			}
			
			// Each key edits a copy of the current text, which is written back once after the
			// switch, so every key passes through the same six-character cap.
			StringBuilder sb = new StringBuilder();
			sb.append(passwordText.getText().toString());
			
			if(isClicking()) {
				return;
			}
			
			switch (v.getId()) {
			case R.id.btn_fragment_home_pwd_del:
				// Removes the last character; on an empty buffer the length simply stays zero.
				if (sb.length() > 0) {
					sb.setLength(sb.length() - 1);
				} else {
					sb.setLength(0);
				}
				break;
			case R.id.btn_fragment_home_pwd_cancel:
				// Cancel empties the field before leaving, and the write-back below sets the empty
				// text again.
				sb.setLength(0); //清空密码
				passwordText.setText(sb);
				leaveFragment();
				break;
			case R.id.btn_fragment_home_pwd_clear:
				sb.setLength(0);
				break;
			case R.id.btn_fragment_home_pwd_num1:
				sb.append("1");
				break;
			case R.id.btn_fragment_home_pwd_num2:
				sb.append("2");
				break;
			case R.id.btn_fragment_home_pwd_num3:
				sb.append("3");
				break;
			case R.id.btn_fragment_home_pwd_num4:
				sb.append("4");
				break;	
			case R.id.btn_fragment_home_pwd_num5:
				sb.append("5");
				break;
			case R.id.btn_fragment_home_pwd_num6:
				sb.append("6");
				break;
			case R.id.btn_fragment_home_pwd_num7:
				sb.append("7");
				break;
			case R.id.btn_fragment_home_pwd_num8:
				sb.append("8");
				break;
			case R.id.btn_fragment_home_pwd_num9:
				sb.append("9");
				break;
			case R.id.btn_fragment_home_pwd_star:
				sb.append("*");
				break;
			case R.id.btn_fragment_home_pwd_num0:
				sb.append("0");
				break;
			case R.id.btn_fragment_home_pwd_plus:
				sb.append("#");
				break;
			case R.id.btn_fragment_home_pwd_open:
				// Sends the text as it stands, already at most six characters. The buffer is left
				// unchanged, so the field keeps the code until a current success reply clears it.
				open(sb.toString()); //打开门禁
				break;
			default:
			}
			// Reached for every accepted key, including open and cancel, and starts the next 100
			// ms window.
			clickDelay(); // 设置上次按钮时间
			
		    // Caps the field at six characters. With "123456" shown, pressing 7 builds "1234567"
		    // and only "123456" is written back, so extra keys have no effect.
		    if (sb.length() >= 6) {
			    passwordText.setText(sb.subSequence(0, 6)); // 最大输入6位
		    } else {
			    passwordText.setText(sb);
		    }
		
		} catch (Exception e) {
			// Any exception while handling a key is logged and shown as a toast, then initViews
			// runs again; the text is not restored.
			Log.e("Password Open", "Click 出错", e);
			Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_LONG).show();
			initViews(); // 初始化重置
		}
	}
	
	/**
	 * Rejects an empty code with a toast and sends nothing. Otherwise it marks verification as
	 * running, takes a fresh token from verifyToken and shows the verifying tip. The callback
	 * compares its token with verifyToken to learn whether the fragment still waits for this
	 * reply.
	 */
	private void open(final String password) {
		if (null == password || password.length() == 0) {
			Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		isVerifing = true;
		final int token = ++verifyToken;
        tipText.setText(R.string.home_verifing);
        stateLayout.setVisibility(View.VISIBLE);
        
        quatavanApiService.verifyPassword(password
				, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
			
			@Override
			public void onSuccess(JsonObject content) {
				// A later open, show or leave raises verifyToken. A stale reply then finds current
				// false and leaves the flag, the layout and the field alone.
				final boolean current = token == verifyToken;
				if (current) {
					isVerifing = false;
					stateLayout.setVisibility(View.GONE);
				}
				
				// The reply must contain result. purposeType is optional and defaults to an empty
				// string, which takes the user-password branches below.
				String result = content.get("result").getAsString();
				String purposeType = content.has("purposeType") ? content.get("purposeType").getAsString() : "";

				if("OK".equals(result)) {
					if (current) {
						passwordText.setText("");
					}
					
					// A missing or JSON-null phone or accountId falls back to an empty string or
					// zero, so on the user branch the parameters always hold both keys.
					String phone = content.has("phone") && !content.get("phone").isJsonNull() ? content.get("phone").getAsString() : ""; //手机号码，门禁密码时，null就会空值
					BigInteger accountId = content.has("accountId") && !content.get("accountId").isJsonNull() ? content.get("accountId").getAsBigInteger() : BigInteger.ZERO; //accountId
					
					// A missing floors entry becomes an empty array, which gives an empty floor
					// set in the bundle.
					JsonArray floorJsonArray = content.has("floors") ? content.get("floors").getAsJsonArray() : new JsonArray();
					Set<Floor> floors = Floor.createFloorsByJsonArray(floorJsonArray);
					
					LogUtil.d("ElevatorService", "验证密码触发梯控");
					Bundle bundle = new Bundle();
					bundle.putSerializable("floors", (Serializable) floors);
					
					JsonObject paramJsonObject = new JsonObject();
					// For a device password the logged parameters carry the device id and
					// purposeType instead of the code, phone and account. openSuccess reads
					// purposeType back to pick the log label.
					if (purposeType.equals(PURPOSE_TYPE_DEVICE)) {
						paramJsonObject.addProperty("deviceId", QuatavanApplication.getInstance().getDeviceId_2());
						paramJsonObject.addProperty("purposeType", PURPOSE_TYPE_DEVICE);
					}else {
						paramJsonObject.addProperty("password", password);
						paramJsonObject.addProperty("phone", phone);
						paramJsonObject.addProperty("accountId", accountId);
					}
					
					openSuccess(password, paramJsonObject, bundle);
					
				}else {
					Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_LONG).show();
					
					// On a rejected code only the device branch fills parameters. Otherwise an
					// empty object goes to openFail, which then logs no password key, because its
					// null fallback does not apply.
					JsonObject paramJsonObject = new JsonObject();
					if (purposeType.equals(PURPOSE_TYPE_DEVICE)) {
						paramJsonObject.addProperty("deviceId", QuatavanApplication.getInstance().getDeviceId_2());
						paramJsonObject.addProperty("purposeType", PURPOSE_TYPE_DEVICE);
					}
					openFail(password, paramJsonObject);
				}
			}
			
			@Override
			public void onFailure(String state, String errorCode, String errorMsg) {
				if (token == verifyToken) {
					isVerifing = false;
					stateLayout.setVisibility(View.GONE);
				}
				
				// A request that fails is reported and logged the same way as a wrong code, with
				// empty parameters.
				Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_LONG).show();
				openFail(password, new JsonObject());
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.i(LOG_TAG, "onResume");
	}
	
	@Override
	public void onLeaveFragment() {
		// Raising the token makes any pending reply stale, so that reply can no longer hide the
		// layout or clear the field after the fragment is left.
		verifyToken++;
		if(null != passwordText) {
			passwordText.setText("");
		}
		
		isVerifing = false;
	    stateLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onShowFragment() {
		// Resets the state each time the fragment is shown: pending replies become stale, keys are
		// accepted again and the verifying tip is hidden before onOperation runs.
		verifyToken++;
		isVerifing = false;
		stateLayout.setVisibility(View.GONE);
		onOperation();
	}

	@Override
	public OpenType getOpenType() {
		return OpenType.Password;
	}

	@Override
	public void openSuccess(String id, JsonObject paramJsonObject, Bundle paramBundle) {
		if (null == paramJsonObject) {
			paramJsonObject = new JsonObject();
			paramJsonObject.addProperty("password", id);
		}
		
		String purposeType = paramJsonObject.has("purposeType") ? paramJsonObject.get("purposeType").getAsString() : "";
		
		// openSuccess 返回openLog
		String openSuccess = purposeType.equals(PURPOSE_TYPE_DEVICE) ? "门禁密码开门": "密码开门";
		paramBundle.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Success, openSuccess + ": 输入密码 "+id+" 开门", paramJsonObject.toString()));
		sendOpenAuthSuccessBroadCast(paramBundle);
	}

	@Override
	public void openFail(String id, JsonObject paramJsonObject) {
		if (null == paramJsonObject) {
			paramJsonObject = new JsonObject();
			paramJsonObject.addProperty("password", id);
		}
		
		String purposeType = paramJsonObject.has("purposeType") ? paramJsonObject.get("purposeType").getAsString() : "";
		
		String openFail = purposeType.equals(PURPOSE_TYPE_DEVICE) ? "门禁密码开门": "密码开门";
		
		Bundle paramBundle = new Bundle();
		paramBundle.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Fail, openFail + ": 输入密码 "+id+" 开门", paramJsonObject.toString()));
		sendOpenAuthFailureBroadCast(paramBundle);
	}
}
