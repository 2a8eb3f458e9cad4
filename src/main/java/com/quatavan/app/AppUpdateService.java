/*
 * Periodically asks the server for the current app version, downloads the announced package when
 * it differs from the installed one, checks its MD5 when one is given, and installs it silently.
 * The timer task calls checkAppVerion. On success it records the check time, then either starts a
 * DownLoadAppAsyncTask or empties the download directory, and in both cases broadcasts
 * QUATAVAN_APP_UPGRADE_CHECK_ACTION. The async task clears the download directory and hands the
 * download to OkHttpClientUtil, and install runs from the listener's success callback.
 */
package com.quatavan.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import cn.quatavan.utils.CryptoUtil;
import cn.trinea.android.common.util.PackageUtils;

import com.google.gson.JsonObject;
import com.quatavan.base.common.OkHttpClientUtil;
import com.quatavan.base.common.OnDownloadListener;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.common.PreferenceSettings;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.service.support.BaseService;
import com.quatavan.ui.HomeV2Activity;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class AppUpdateService extends BaseService {
	public static final String TAG = "AppUpdateService";
	
	private static AppUpdateService instance;

	/**
	 * Static so getLastedCheckSuccessTime can read it without an instance; it stays 0 until the
	 * first successful check.
	 */
	private static long lastedCheckSuccessTime;
	private Timer timer = new Timer();
	private QuatavanApiService quatavanApiService;
	@SuppressWarnings("unused")
	private JlbControlApiService jlbControlApiService;
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			quatavanApiService.checkAppVerion(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {

				@Override
				public void onSuccess(JsonObject data) {
					lastedCheckSuccessTime = TimeUtil.currentTimeMillis();
					QuatavanApplication.getInstance().updateAppUpdateCheckTime(TimeUtil.currentTimeMillis());
					// Any difference in the version string, older or newer, triggers a download;
					// the response must carry version, url, md5 and fileName.
					if(!QuatavanApplication.getInstance().getVersion().equals(data.get("version").getAsString())){
						LogUtil.i(TAG, "检测到新版本：" + data.get("version").getAsString());
						LogUtil.i(TAG, "当前版本为:" + QuatavanApplication.getInstance().getVersion());

						LogUtil.i(TAG, "数据信息为:" + data.toString());
						String url = data.get("url").getAsString();
						String md5 = data.get("md5").getAsString();
						LogUtil.i(TAG, "apk download url: " + url);
						LogUtil.i(TAG, "apk file md5: " + md5);
						String fileNamePre = TimeUtil.currentTimeMillis() + "";
						String fileNameSuf = data.get("fileName").getAsString();
						// The millisecond timestamp prefix keeps names distinct, e.g. 1234-app.apk
						// when fileName is app.apk.
						String fileName = fileNamePre + "-" + fileNameSuf;
						LogUtil.i(TAG, "apk filename:" + fileName);

						// No dialog is passed, so progress goes only to the log.
						DownLoadAppAsyncTask downLoadAppAsyncTask = new DownLoadAppAsyncTask(null, md5);
						downLoadAppAsyncTask.execute(url, PreferenceSettings.DOWN_LOAD_PATH, fileName);
					}else{
						// When the version already matches, leftover packages from earlier
						// downloads are deleted.
						cleanDirectory();
					}

					Intent localIntent = new Intent();
					localIntent.setAction("QUATAVAN_APP_UPGRADE_CHECK_ACTION");
					QuatavanApplication.getInstance().sendBroadcast(localIntent);
				}

				@Override
				public void onFailure(String state, String errorNO, String errorMSG) {
					LogUtil.e(TAG, "检测版本信息错误,"+"state："+state+", errorCode:"+errorNO+",errorMsg:"+errorMSG);
				}
			});
		}
	};
	/**
	 * Before onCreate this returns a separately constructed instance; onCreate then replaces it
	 * with the running service.
	 */
	public static AppUpdateService getInstance() {
		if (instance == null) {
			instance = new AppUpdateService();
		}
		return instance;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "AppUpdate服务初始化成功");
		instance = this;

		quatavanApiService = QuatavanApiService.getInstance();

		jlbControlApiService = JlbControlApiService.getInstance();

		// The first check runs after one minute, then every ten minutes.
		timer.schedule(timerTask, 60000, 10*60*1000);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent.getAction()==null)
			return;
		Log.i(TAG, TAG + "服务接受到指令:" + intent.getAction());
		// Actions are only logged; the switch has no case besides default.
		switch (intent.getAction()) {
			default:
				break;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		try{
			if (null != timer) {
				timer.cancel();
				timer = null;
			}

			if (null != timerTask) {
				timerTask.cancel();
				timerTask = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public AppUpdateService() {
		super(TAG);
	}

	public static Date getLastedCheckSuccessTime(){
		// Returns the Unix epoch when no check has succeeded yet.
		return new Date(lastedCheckSuccessTime);
	}

	public static class DownLoadAppAsyncTask extends AsyncTask<String, Void, File> {
		private ProgressDialog dialog;
		private String md5;
		/**
		 * Holds the last logged percentage, so repeated callbacks with the same value are logged
		 * once.
		 */
		private int lastProgress;

		public DownLoadAppAsyncTask(ProgressDialog dialog, String md5) {
			this.dialog = dialog;
			this.md5 = md5;
		}

		private void cleanDirectory(){
			try {
				LogUtil.i(AppUpdateService.TAG, "清理 /sdcard/Download/jlb/apk/");
				if(new File(PreferenceSettings.DOWN_LOAD_PATH).exists()){
					FileUtils.cleanDirectory(new File(PreferenceSettings.DOWN_LOAD_PATH));
				}
			} catch (IOException e) {	
				LogUtil.e(AppUpdateService.TAG, e);
			}
		}
		@Override
		protected File doInBackground(String... strings) {
			// Empties the download directory before the new file is written there.
			cleanDirectory();

			LogUtil.i(TAG, "开始下载App安装包。。。");
			try {
				// The arguments are url, target directory and file name in that order, as passed
				// by the timer task. Success calls onPostExecute directly on the listener's
				// thread, which is how install is reached. doInBackground itself always returns
				// null, so the framework's own onPostExecute call exits at the null check.
				OkHttpClientUtil.create().download(strings[0], strings[1], strings[2], new OnDownloadListener() {
					@Override
					public void onDownloadSuccess(File file) {
						onPostExecute(file);
					}

					@Override
					public void onDownloading(int progress) {
						if (lastProgress != progress) {
							lastProgress = progress;
							LogUtil.i(AppUpdateService.TAG, "download progress: " + progress + "%");
						}
						if(null != dialog){
							dialog.setProgress(progress);
						}
					}

					@Override
					public void onDownloadFailed(Exception e) {
						LogUtil.e(AppUpdateService.TAG, e);
					}
				});
			}catch (Exception e){
				LogUtil.e(AppUpdateService.TAG, e);
			}
			return null;
		}
		@Override
		protected void onPostExecute(File file) {
			if (file == null) {
				return;
			}

			if (null != dialog) {
				dialog.dismiss();
			}if(null != file){
				// With a blank md5 the package is installed without verification.
				if(StringUtils.isNotBlank(md5) && StringUtils.isNotEmpty(md5)){
					LogUtil.i(TAG, "下载完成，开始校验。。。");
					try{
						String md5Value = CryptoUtil.md5File(file);
						// The expected value is upper-cased while the computed one is compared as
						// returned, so CryptoUtil.md5File must yield upper-case hex for a match.
						if (md5.toUpperCase().equals(md5Value)) {
							LogUtil.i(TAG, "校验成功，开始安装。。。");
							LogUtil.i(TAG, "安装包路径为：" + file.getAbsolutePath());
							install(file);
						}else{
							LogUtil.i(TAG, "校验失败");
						}
					}catch (FileNotFoundException e){
						LogUtil.e(e.getMessage());
					}
				}else{
					LogUtil.i(TAG, "下载成功，开始安装。。。");
					LogUtil.i(TAG, "安装包路径为：" + file.getAbsolutePath());
					install(file);
				}
			}
			super.onPostExecute(file);
		}
	}


	private void cleanDirectory(){
		try {
			LogUtil.i(AppUpdateService.TAG, "清理 /sdcard/Download/jlb/apk/");
			if(new File(PreferenceSettings.DOWN_LOAD_PATH).exists()){
				FileUtils.cleanDirectory(new File(PreferenceSettings.DOWN_LOAD_PATH));
			}
		} catch (IOException e) {
			LogUtil.e(AppUpdateService.TAG, e);
		}
	}

	public static void installByIntent(File file){
		// Installs from the file's absolute path through PackageUtils.installSilent.
		boolean isSuccess = PackageUtils.installSilent(QuatavanApplication.getInstance().getApplicationContext(), file.getAbsolutePath());
		Intent intent = new Intent(QuatavanApplication.getInstance().getApplicationContext(), HomeV2Activity.class);
	}
	
	public static void install(File file){
		// A null or missing file is ignored without logging.
		if(null == file || !file.exists()){
			return;
		}
		installByIntent(file);
	}
}
