/*
 * Test call screen that shows the phone number extra in the status text when both the nick name
 * and phone number extras are present, and whose hang-up button closes the screen.
 */
package com.quatavan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quatavan.R;

public class TestVoipCallActivity extends Activity {
	/**
	 * 昵称
	 */
	public static final String EXTRA_NICK_NAME = "nickName";
	/**
	 * 电话号码
	 */
	public static final String EXTRA_PHONE_NUMBER = "phoneNumber";

	private TextView callStatus; //状态显示
	private ImageButton hangUpBtn;//挂断按钮
	
	private String callId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_test_voip_call);
		initViews();
		Intent intent = getIntent();
		String nickName = intent.getStringExtra(EXTRA_NICK_NAME);
		String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
		// Both extras are required; if either is missing, the status text keeps its layout value.
		if (nickName != null && phoneNumber != null) {
			callStatus.setText(phoneNumber);
		}
	}
	
	private void initViews() {
		callStatus = (TextView) findViewById(R.id.text_test_voip_call_status);
		hangUpBtn = (ImageButton) findViewById(R.id.btn_test_voip_call_hand_up);
		hangUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hang-up closes the screen only while callId holds a value.
				if(callId != null){
					finish();
				}
			}
		});
	}
}
