/*
 * Lets the user view and change the screen saver delay. The delay is stored in milliseconds under
 * "screen_saver_interval" and shown and edited in seconds. Tapping the delay row opens a dialog
 * with a text field. A positive whole number is saved, shown, and broadcast. Any other input shows
 * a failure toast, and closeDialog keeps the dialog open.
 */
package com.quatavan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatavan.R;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopBarLinearLayout;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

public class PreferenceSetScreenSaverActivity extends BaseActivity {
	private TopBarLinearLayout topBar;
	private LinearLayout delayLayout;// 延时
	private TextView delayText;
	/**
	 * Current delay in seconds, 0 while unset. It pre-fills the dialog, and
	 * saveScreenSaverInterval compares against it to skip saving an unchanged value.
	 */
	private Integer interval = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();

		SharedPreferences prefs = getSharedPreferences("screen_saver",Context.MODE_PRIVATE);
		Long intervalTime = prefs.getLong("screen_saver_interval", 0);
		// Integer division drops the remainder, so a stored 1500 ms shows as "1秒" and sets
		// interval to 1.
		if (intervalTime > 0) {
			delayText.setText((intervalTime / 1000) + "秒");
			interval = Integer.valueOf("" + intervalTime / 1000);
		} else {
			delayText.setText(R.string.unset);
		}

	}

	private void initViews() {
		setContentView(R.layout.activity_preference_set_screen_saver);
		topBar = (TopBarLinearLayout) findViewById(R.id.topbar_preference_set_screen_saver);
		delayLayout = (LinearLayout) findViewById(R.id.linear_preference_set_screen_saver_delay);
		delayText = (TextView) findViewById(R.id.text_preference_set_screen_saver_delay);
		
		topBar.setTopBarOnClickListener(this);
		delayLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.linear_common_top_bar_left:
			finish();
			break;
		case R.id.linear_preference_set_screen_saver_delay: {
			final EditText editText = new EditText(this);
			editText.setText("" + interval);
			new AlertDialog.Builder(this).setTitle(R.string.preference_set_screen_saver_delay_title).setView(editText).setPositiveButton(R.string.save, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String input = editText.getText().toString();
					int value = 0;
					// On a parse failure value stays 0, so the input is rejected. For example,
					// "-5" fails isNumeric, and "99999999999" passes isNumeric but overflows
					// parseInt.
					try { value = Integer.parseInt(input); } catch (NumberFormatException e) { }
					if (StringUtils.isNumeric(input)
							&& value > 0) {
						saveScreenSaverInterval(value);
						// true lets the dialog close; false in the other branch keeps it open so
						// the input can be corrected.
						closeDialog(dialog, true);
					} else {
						Toast.makeText(PreferenceSetScreenSaverActivity.this, R.string.save_fail, Toast.LENGTH_LONG).show();
						closeDialog(dialog, false);
					}

				}
			}).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					closeDialog(dialog, true);
				}
			}).show();
		}
			break;
		default:
			break;
		}
	}

	// 通过反射修改 mShowing，控制点击按钮后对话框是否关闭
	private void closeDialog(DialogInterface dialog, boolean isClose) {
		try {
			// The field is looked up on the superclass of the dialog's runtime class. If the
			// lookup or the set fails, the exception is ignored and the dialog closes as it would
			// without this call.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, isClose);
		} catch (Exception e) {
		}
	}

	/**
	 * 保存屏保间隔
	 * @param time 屏保间隔时间（秒）
	 */
	private void saveScreenSaverInterval(Integer time) {
		// Saving the current value again writes nothing and shows no toast, though the dialog
		// still closes.
		if (!interval.equals(time) && time != null) {
			// 存储本地配置
			SharedPreferences.Editor editor = getSharedPreferences("screen_saver",Context.MODE_PRIVATE).edit();
			// Seconds become milliseconds as a long, for example 45 to 45000.
			editor.putLong("screen_saver_interval", Long.valueOf(time * 1000L));
			editor.commit();
			interval = time;
			delayText.setText(interval + "秒");
			// 发送广播
			Intent intent = new Intent();
			// Tells receivers registered for this action that the delay changed, after the new
			// value is committed.
			intent.setAction(BroadcastFilterAction.QUATAVAN_SCREEN_SAVER_INTERVAL_ACTION);
			sendBroadcast(intent);
			// 保存成功显示
			Toast.makeText(PreferenceSetScreenSaverActivity.this, R.string.save_success, Toast.LENGTH_LONG).show();
		}
	}
}
