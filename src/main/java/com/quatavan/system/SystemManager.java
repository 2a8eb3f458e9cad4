/*
 * Returns the device to its unbound state by erasing the community_state, offline_data,
 * face_config and admin_card preference files, blanking the community and entrance keys in
 * quatavan_conf, and resetting QuatavanApi's community API and code. With no community code, this
 * reset runs at once, a toast is shown and the setup screen opens. Otherwise the server is asked
 * to unbind first, and the reset runs only when the server replies with a SUCCESS result.
 */
package com.quatavan.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.AppManager;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.CommunityManager;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.ui.support.Toast;
import com.quatavan.util.LogUtil;

import org.apache.commons.lang3.StringUtils;

public class SystemManager {

	public static final String TAG = SystemService.LOG_TAG;

	public static void resumeToDefaultSetting() {
		// A blank code, such as "   ", means there is no server binding to undo, so this branch
		// resets local data without a network call.
		if (StringUtils.isEmpty(QuatavanApi.COMMUNITY_CODE)
				|| StringUtils.isBlank(QuatavanApi.COMMUNITY_CODE)) {
			clearSharedPreferencesByName("community_state");
			clearSharedPreferencesByName("offline_data");
			clearSharedPreferencesByName("face_config");
			clearSharedPreferencesByName("admin_card");
			clearNotNecessaryInfoInQuatavanConf();
			QuatavanApi.resetCommunityApiAndCode();

			Toast.makeText(QuatavanApplication.getInstance(), "恢复出厂设置成功!",
					Toast.LENGTH_SHORT).show();
			AppManager.startCodeScanNewSetupActivity(QuatavanApplication.getInstance());
			return;
		}
		QuatavanApiService.getInstance().unBindCommunityAndPartner(
				new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {

					@Override
					public void onSuccess(JsonObject dataObject) {
						// The dialog is dismissed before parsing, so it closes even when the reply
						// below throws.
						QuatavanApplication.getInstance().cancelDialog();
						try {
							LogUtil.d(
									TAG,
									"onSuccess resolve thread in main"
											+ (Thread.currentThread() == Looper
													.getMainLooper()
													.getThread()));
							// Gson returns null for a missing member, so a reply without "result"
							// or "msg" throws here. The catch below only logs it, which leaves the
							// data and the binding as they were.
							String resolveStatus = dataObject.get("result")
									.getAsString();
							String resolveReason = dataObject.get("msg")
									.getAsString();
							// Only the exact text "SUCCESS" resets the device. Any other value
							// shows a toast with the server's msg text.
							if (resolveStatus != null
									&& resolveStatus.equals("SUCCESS")) {
								// This branch also clears CommunityManager's older data before the
								// preference files. Unlike the offline branch, it shows no success
								// toast.
								CommunityManager.getInstance().clearOlderData();
								clearSharedPreferencesByName("community_state");
								clearSharedPreferencesByName("offline_data");
								clearSharedPreferencesByName("face_config");
								clearSharedPreferencesByName("admin_card");
								clearNotNecessaryInfoInQuatavanConf();
								QuatavanApi.resetCommunityApiAndCode();

								AppManager.startCodeScanNewSetupActivity(QuatavanApplication.getInstance());
							} else {
								Toast.makeText(QuatavanApplication.getInstance(),
										"处理错误, 由于" + resolveReason,
										Toast.LENGTH_SHORT).show();
							}

						} catch (Exception e) {
							LogUtil.d(TAG, "处理返回数据出错:" + e.toString());
						}
					}

					@Override
					public void onFailure(String s, String status2, String msg) {
						// On failure nothing local is erased, so the device stays bound and can
						// retry the unbind.
						QuatavanApplication.getInstance().cancelDialog();
						Toast.makeText(QuatavanApplication.getInstance(),
								"解绑失败， 请稍后重试", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Removes every key in the named file. commit() writes synchronously, so the data is gone
	 * before the caller goes on, for example before the setup screen opens.
	 */
	public static void clearSharedPreferencesByName(String name) {
		SharedPreferences settings = QuatavanApplication.getInstance()
				.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Only these keys are overwritten with "". Every other entry in quatavan_conf is kept.
	 */
	public static void clearNotNecessaryInfoInQuatavanConf() {
		// The keys are written as "" rather than removed, so a later getString(key, default)
		// returns "" and not the default.
		SharedPreferences settings = QuatavanApplication.getInstance()
				.getSharedPreferences("quatavan_conf",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("community_code", "");
		editor.putString("api_url", "");
		editor.putString("community_name", "");
		editor.putString("entrance_id", "");
		editor.putString("entrance_name", "");
		editor.putString("entrance_location", "");
		editor.putString("entrance_location_name", "");
		editor.commit();
	}
}
