/*
 * Shows the state of the device's offline data and lets the user clear it. At creation, the views
 * are bound and each field shows a placeholder, except the check time, which is read from the
 * "offline_data" preferences. 500 ms later a main-thread Handler runs checkTask, which fills in
 * the OfflineManager counts and starts two background queries for the open-record counts. Two
 * confirm dialogs each wipe one kind of data. The first resets the shown values, asks the intent
 * service to remove offline face data and zeroes the stored download times. The second clears open
 * records on an io thread, then zeroes the two open-record counts on the main thread.
 */
package com.quatavan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.quatavan.utils.DateUtil;

import com.quatavan.R;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.db.DBService;
import com.quatavan.db.OfflineManager;
import com.quatavan.offline.Entity.UpdateMicroState;
import com.quatavan.offline.IntentServiceController;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopBarLinearLayout;
import com.quatavan.util.LogUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

public class PreferenceSetOfflineActivity extends BaseActivity
{
	public static final String LOG_TAG = PreferenceSetOfflineActivity.class
			.getSimpleName();

	private TopBarLinearLayout topBar;
	private TextView offlineCheckTimeText;
	private TextView offlineLastedDownloadTimeText;
	private Button offlineClearButton;
	private Button offlineClearOpenRecordButton;
	private TextView offlineHouseCountText;
	private TextView offlineResidentCountText;
	private TextView offlineKeyCountText;
	private TextView offlineVisitorCountText;
	private TextView offlineVersionCodeText;

	// 开门记录未上传条数和未上传图片条数
	private TextView offlineOpenRecordUnUploadCountText;
	private TextView offlineOpenRecordUnUploadImageCountText;

	/**
	 * Created in initViews on the thread running onCreate, so checkTask runs on the main thread;
	 * it is posted once and removed in onDestroy.
	 */
	private Handler checkOfflineHandler;

	/**
	 * Removed in onDestroy, so a pending run does not touch the views after the activity is
	 * destroyed.
	 */
	private Runnable checkTask = new Runnable() {

		@Override
		public void run() {

			getOfflineInfo();
		}
	};

	private OfflineManager dbManager = OfflineManager.getInstance();

	/**
	 * The OfflineManager counts are read synchronously on the thread running checkTask, the main
	 * thread. The two open-record counts are then fetched asynchronously by getOpenRecordInfo.
	 */
	private void getOfflineInfo() {
		offlineHouseCountText.setText(dbManager.countHouses() + "");
		offlineResidentCountText.setText(dbManager.countResidents() + "");
		offlineKeyCountText.setText(dbManager.countKeys() + "");
		offlineVisitorCountText.setText(dbManager.countVisitors() + "");
		offlineVersionCodeText.setText(dbManager.getLastOfflineVersionCode());
		UpdateMicroState houseMemberUpdateState = OfflineManager.getInstance().getHouseMemberUpdateState();
		// With no update state, the last download time keeps the placeholder set in initViews.
		if (houseMemberUpdateState != null) {
			// The stored value goes straight into Date, so it is taken as milliseconds, unlike the
			// check time, which is stored in seconds.
			offlineLastedDownloadTimeText.setText(DateUtil.format(new Date(houseMemberUpdateState.getLastedDownloadTime()), "yyyy-MM-dd HH:mm:ss"));
		}
		getOpenRecordInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_preference_set_offline);

		topBar = (TopBarLinearLayout) findViewById(R.id.topbar_preference_set_offline);
		offlineCheckTimeText = (TextView) findViewById(R.id.text_preference_set_offline_check_time);
		offlineLastedDownloadTimeText  = (TextView) findViewById(R.id.text_preference_set_offline_lasted_download_time);
		offlineHouseCountText = (TextView) findViewById(R.id.text_preference_set_offline_house_count);
		offlineResidentCountText = (TextView) findViewById(R.id.text_preference_set_offline_resident_count);
		offlineKeyCountText = (TextView) findViewById(R.id.text_preference_set_offline_key_count);
		offlineVisitorCountText = (TextView) findViewById(R.id.text_preference_set_offline_visitor_count);
		offlineClearButton = (Button) findViewById(R.id.btn_preference_set_offline_clear);
		offlineClearOpenRecordButton = (Button) findViewById(R.id.btn_preference_set_offline_clear_open_record);
		offlineOpenRecordUnUploadCountText = (TextView) findViewById(R.id.text_set_offline_open_record_un_upload_count);
		offlineOpenRecordUnUploadImageCountText = (TextView) findViewById(R.id.text_set_offline_open_record_un_upload_image_count);
		offlineVersionCodeText = (TextView) findViewById(R.id.text_preference_set_offline_version_code);
		offlineVersionCodeText.setText(R.string.preference_default);

		topBar.setTopBarOnClickListener(this);

		SharedPreferences prefs = getSharedPreferences("offline_data", Context.MODE_PRIVATE);
		// 0 is the default when the key was never written, and it is also what the clear dialog
		// stores; either way it shows "未更新".
		Integer checkTime = prefs.getInt("key_check_time_v4", 0);
		Integer lastedDownloadTime = prefs.getInt("key_lasted_download_time_v4", 0);
		try {
			offlineCheckTimeText.setText(R.string.preference_default);
			if (checkTime == 0) {
				offlineCheckTimeText.setText("未更新");
			}else {
				// The check time is stored in seconds, and 1000L makes the product a long. For
				// example, 1700000000 s gives 1700000000000 ms, which would overflow if multiplied
				// as an int.
				offlineCheckTimeText.setText(DateUtil.format(new Date(checkTime*1000L), "yyyy-MM-dd HH:mm:ss"));
			}
		} catch (Exception e) {
			// Any failure while formatting leaves "异常" in place of the time.
			offlineCheckTimeText.setText("异常");
		}
		offlineLastedDownloadTimeText.setText(R.string.preference_default);
		offlineOpenRecordUnUploadCountText.setText(R.string.preference_default);
		offlineOpenRecordUnUploadImageCountText.setText(R.string.preference_default);
		offlineHouseCountText.setText(R.string.preference_default);
		offlineResidentCountText.setText(R.string.preference_default);
		offlineKeyCountText.setText(R.string.preference_default);
		offlineVisitorCountText.setText(R.string.preference_default);

		offlineClearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PreferenceSetOfflineActivity.this);
				builder.setMessage("确认清空本机离线数据?");
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The shown values are set to literal zeros rather than re-read
								// from OfflineManager.
								dialog.dismiss();
								Toast.makeText(PreferenceSetOfflineActivity.this,
										"清理成功", Toast.LENGTH_LONG).show();
								offlineCheckTimeText.setText("未更新");
								offlineLastedDownloadTimeText.setText("未更新");
								offlineHouseCountText.setText(0 + "");
								offlineResidentCountText.setText(0 + "");
								offlineKeyCountText.setText(0 + "");
								offlineVisitorCountText.setText(0 + "");
//								清空离线人脸图片文件
								IntentServiceController
										.getInstance().sendOfflineServiceCleanFaceDataAction();
								// 清空离线更新时间
								SharedPreferences.Editor editor = getSharedPreferences(
										"offline_data", MODE_PRIVATE).edit();
								// Zeroes each download-time key. Zeroing key_check_time_v4 makes
								// the next opening of this screen show "未更新" for the check time.
								editor.putInt("house_lasted_download_time_v4", 0);
								editor.putInt(
										"key_lasted_download_time_v4",
										0);
								editor.putInt(
										"owner_lasted_download_time_v4",
										0);
								editor.putInt(
										"family_member_lasted_download_time_v4",
										0);
								editor.putInt(
										"QUATAVAN_OFFLINE_RESIDENT_LASTED_DOWNLOADTIME_V4",
										0);
								editor.putInt(
										"tenant_member_lasted_download_time_v4",
										0);
								editor.putInt(
										"property_member_lasted_download_time",
										0);
								editor.putInt(
										"key_check_time_v4",
										0);
								// commit writes synchronously on the main thread before the click
								// handler returns.
								editor.commit();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		offlineClearOpenRecordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PreferenceSetOfflineActivity.this);
				builder.setMessage("确认清空本机开门记录数据?");
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The clearing runs on an io thread and the result is delivered on
								// the main thread, where the views may be touched. On an error the
								// message is logged and the counts keep their old values.
								Observable.create(e -> {
									e.onNext(wrapClearOpenRecordDataAndImage());
									e.onComplete();
								}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(ok -> {
									offlineOpenRecordUnUploadCountText.setText(0+"");
									offlineOpenRecordUnUploadImageCountText.setText(0+"");
									Toast.makeText(PreferenceSetOfflineActivity.this, "清理成功", Toast.LENGTH_LONG).show();
								}, e -> LogUtil.e(LOG_TAG, e.getMessage()));
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		// The counts are filled in 500 ms after setup, so the placeholders stay visible until
		// then.
		checkOfflineHandler = new Handler();
		checkOfflineHandler.postDelayed(checkTask, 500l);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the top bar's left area is handled here; every click first reaches
		// BaseActivity.onClick.
		switch (v.getId()) {
		case R.id.linear_common_top_bar_left:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Any exception from removing the callback is ignored, so super.onDestroy is still
		// reached.
		try {
			if (checkOfflineHandler != null) {
				checkOfflineHandler.removeCallbacks(checkTask);
			}
		} catch (Exception localException) {
		}
		super.onDestroy();
	}

	/**
	 * 获取开门记录未上传条数
	 */
	private long getOpenRecordUnUploadCount(){
		// Runs on an io thread, as getOpenRecordInfo subscribes on Schedulers.io().
		DBService dbService = DBService.getInstance();
		return dbService.countUnUploadLogs();
	}

	/**
	 * 获取开门记录未上传图片条数
	 */
	private long getOpenRecordImageUnUploadCount(){
		// The image count comes from the application singleton rather than from DBService.
		QuatavanApplication instance = QuatavanApplication.getInstance();
		return instance.getImageCount();
	}

	/**
	 * 获取开门记录信息
	 */
	private void getOpenRecordInfo(){
		// The two queries are independent and either may finish first. Each one sets only its own
		// text view, and on an error it logs the message and leaves the placeholder.
		Observable.create(e -> {
			e.onNext(getOpenRecordUnUploadCount());
			e.onComplete();
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
			offlineOpenRecordUnUploadCountText.setText(s+"");
		}, e -> LogUtil.e(LOG_TAG, e.getMessage()));

		Observable.create(e -> {
			e.onNext(getOpenRecordImageUnUploadCount());
			e.onComplete();
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
			offlineOpenRecordUnUploadImageCountText.setText(s+"");
		}, e -> LogUtil.e(LOG_TAG, e.getMessage()));
	}

	private boolean wrapClearOpenRecordDataAndImage(){
		// Returns true only so the Observable in the clear dialog has an item to emit.
		DBService.getInstance().clearOpenRecordDataAndImage();
		return true;
	}

}
