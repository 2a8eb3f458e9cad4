/*
 * Test screen that sets up the VoIP video layout and keeps a reference to its video view.
 */
package com.quatavan.ui;

import android.app.Activity;
import android.os.Bundle;

import com.quatavan.R;
import com.quatavan.ui.support.VoIPVideoLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads VoIPVideoLayout and reads the call number from the "con.quatavan.entrance.VoIP_CALL_NUMBER"
 * extra.
 */
public class TestVoipVideoActivity extends Activity {
	private VoIPVideoLayout voipVideoLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局文件
		setContentView(R.layout.activity_test_voip_video);
		voipVideoLayout = (VoIPVideoLayout)findViewById(R.id.voipvideo_layout_test_voip_video);
		
		String number = getIntent().getStringExtra("con.quatavan.entrance.VoIP_CALL_NUMBER");
		
		// isBlank is true for null, empty and whitespace-only strings, so a missing extra counts
		// as blank.
		if(StringUtils.isBlank(number)) {
			
		}
	}
}
