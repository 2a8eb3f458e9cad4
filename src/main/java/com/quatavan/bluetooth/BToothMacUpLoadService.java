/*
 * Uploads the Bluetooth adapter's address to the server once, on a background thread started when
 * the service is created, and retries until the server answers OK. The thread waits 30 seconds,
 * then reads the local device id and the last upload record from two preference files. It stops
 * early if Bluetooth was marked unusable, if this id was already uploaded, if there is no adapter,
 * or if the adapter's internal service field is missing. Otherwise it checks once a minute that
 * the network is connected and pingNet succeeds, reads the address by reflection, and on OK stores
 * the id and clears the upload flag so later runs skip.
 */
package com.quatavan.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.JlbControlApi;
import com.quatavan.util.NetWorkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.vidageek.mirror.dsl.Mirror;

public class BToothMacUpLoadService extends Service {

	private UpLoadMacThread myUpLoadThread;    //回传信息的线程
	/**
	 * Reset to false on every onCreate.
	 */
	public static boolean isUpLoad;
	
    
	@Override
	public void onCreate() {
		super.onCreate();
		isUpLoad = false;
		Log.v("BToothService", "JlbEntrance BToothMacUpLoadService onCreate() function");
		// Each onCreate starts a new thread, and onBind returns null, so the service can only be
		// started, not bound.
		myUpLoadThread = new UpLoadMacThread(this);
        myUpLoadThread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	private class UpLoadMacThread extends Thread {

		private Context mycontext;
		
		public UpLoadMacThread(Context context) {
			mycontext = context;
		}
		@Override
		public void run() {
			try {
				Log.v("BToothService", "UpLoadMacThread run");
				// An interrupt is only logged, so the thread goes on to its checks sooner than
				// planned.
				Thread.sleep(30 * 1000);    //waiting for netwan or wiflan connecting 
				Log.v("BToothService", "UpLoadMacThread awake");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//获取本机的DEVICEID
			SharedPreferences settings = getSharedPreferences("quatavan_conf", 0);
			settings.edit();
			String deviceId = settings.getString("device_id", "abc");
			Log.v("BToothService", "Localhost deviceID is:" + deviceId);
			//获取最近一次回传的信息
			SharedPreferences seting2 = getSharedPreferences("BToothMacUpLoad", 0);
			SharedPreferences.Editor editor2 = seting2.edit();
			// The stored flag is true until a successful upload writes false; this local of the
			// same name is what the checks use.
			Boolean isUpLoad = seting2.getBoolean("isUpLoad", true);
			String deviceID2 = seting2.getString("deviceID","errorabc");
			// Written by BToothService's AcceptThread: false when it could not open its listening
			// socket.
			Boolean isBTE = seting2.getBoolean("isBTEnable", true);
			if (!isBTE) {
				Log.v("BToothService", "---- BToothDevice is not enable ---");
				return;
			}
			//如果DeviceID和之前回传过的DEVICEID相同且key=false，返回
			if (deviceId.equals(deviceID2) && !isUpLoad) {
				Log.v("BToothService", "BToothDevice MacAddress already upLoad");
				return;
			}
			
			
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.v("BToothService", "JlbEntrance device Cannot support bluetooth");
	            return;
			}
			
			if (!mBluetoothAdapter.isEnabled()) {
				// enable() returns before the adapter is on; the loop's first 60-second wait gives
				// it time.
				mBluetoothAdapter.enable();
			}
			
			
			Mirror mirror = new Mirror();
			// Reads the adapter's private field mService with the Mirror reflection library; if it
			// is null the thread ends with no retry.
			Object mBluetoothManagerService = mirror.on(mBluetoothAdapter).get().field("mService");
			if (mBluetoothManagerService == null) {
				Log.v("BToothService", "---- could not find bluetoothManagerServer ------");
				return;
			}
			//每分钟检查一次网络，网络可用时上传蓝牙MAC地址，直到上传成功
			while (true) {    
				try {
					Log.v("BToothService", "wait connect");
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Short-circuit order means the ping runs only when a network is connected.
				if (!NetWorkUtils.isNetworkConnected(mycontext) || !pingNet()) {
					continue;
				}
				
				try {
					Object result = mirror.on(mBluetoothManagerService).invoke().method("getAddress").withoutArgs();
					if (result != null && result instanceof String){
						Log.v("BToothService", "using reflection get mac address:"+result);
						JsonObject retJson=JlbControlApi.getInstance().upLoadMacAddress(result.toString()).getDataJson();
						// If the reply has no "result" key, get returns null, getAsString throws,
						// and the catch treats it as a failed attempt.
						String isSuccess = retJson.get("result").getAsString();
						if(isSuccess.equals("OK")){
							Log.v("BToothService", "------ return result is ok ------");
							// commit() writes synchronously, so the record is saved before the
							// thread ends.
							editor2.putString("deviceID", deviceId);
							editor2.putBoolean("isUpLoad", false);   //not UpLoad next time
							editor2.commit();
							Thread.sleep(3000);
							return;
						}
					}
				}catch (Exception e){
					Log.v("BToothService", "------ Update Mac execute error -----");
				}
			}
		}
	}
	
	/**
	 * 检测与外网的通信是否正常
	 * @return
	 */
	public static final boolean pingNet() {
		try {
			// Uses the host in the system property if one is set, otherwise the fixed default.
			String ip = System.getProperty("quatavan.ping.host", "223.5.5.5");// ping 的地址
			Log.v("BToothService", "ping ip is:"+ip);
			// -c 3 sends three packets and -w 100 sets an overall deadline in seconds.
			Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping网址3次
			// 读取ping的内容
			InputStream input = p.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(input));
			StringBuffer stringBuffer = new StringBuffer();
			String content = "";
			// Reads all output to the end so the process cannot block on a full pipe; the
			// collected text itself is not used.
			while ((content = in.readLine()) != null) {
				stringBuffer.append(content);
			}
			// PING的状态
			int status = p.waitFor();
			if (status == 0) {
				Log.v("BToothService", "----- ping status is sucess ---- ");
				return true;
			} else {
				Log.v("BToothService", "----- ping status is failed -----");
			}
		} catch (IOException e) {
			Log.v("BToothService", "ping IOException:");
		} catch (InterruptedException e) {
			Log.v("BToothService", "ping InterruptedException:");
		}
		return false;
	}
}
