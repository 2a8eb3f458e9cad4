/*
 * Runs an RFCOMM Bluetooth server that accepts a connection, sends a greeting, reads one chunk of
 * data and, if it is a JSON command with a matching MD5 digest, opens the preference screen.
 * onCreate turns Bluetooth on if needed and opens the listening socket through AcceptThread. If
 * Bluetooth was still turning on, a broadcast receiver runs initialization again once the adapter
 * reports STATE_ON. Each accepted socket replaces the current ConnectedThread; its reads and the
 * greeting go through mHandler on the main thread, which passes the text to callSetting.
 * AcceptThread also records in shared preferences whether listening worked, and
 * BToothMacUpLoadService reads that record.
 */
package com.quatavan.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.quatavan.utils.CryptoUtil;
import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.quatavan.common.AppManager;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.TimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BToothService extends Service {

	private static final String TAG = "BToothService";
	/**
	 * The service record is published under this UUID; a client must connect with the same one.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");  //记录所需的分配服务器蓝牙端口时所用的UUID
	private static final String SERVER_NAME = "BluetoothServer";   //服务器名
	private BluetoothAdapter mBluetoothAdater;    //蓝牙适配器
	private ConnectedThread mConnectedThread;    //连通线程
	private AcceptThread mAcceptThread;    //准备接通线程
	/**
	 * Registered only when Bluetooth was off at initialization.
	 */
	private BroadcastReceiver mStateReceiver;    //蓝牙异步开启完成后重新建立监听

	@Override
	public void onCreate() {
		super.onCreate();
		InitBluetooth();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing the sockets makes the blocking accept and read calls throw, which ends both
		// threads' loops.
		if (mConnectedThread != null) {
			this.mConnectedThread.cancel();
		}
		if (mAcceptThread != null) {
			this.mAcceptThread.cancel();
		}
		if (mStateReceiver != null) {
			unregisterReceiver(mStateReceiver);
		}
	}
	
	/**
	 * Calls hidden adapter methods by reflection. Connectable scan mode keeps the device reachable
	 * by its address but not discoverable. Any failure, such as a missing method, is only logged.
	 */
	private void closeBluetoothDiscoverable(BluetoothAdapter mBluetoothAdapter) {
		try {
			int BLUETOOTH_DISCOVERABLE_DURATION = 1;
			int SCAN_MODE                       = BluetoothAdapter.SCAN_MODE_CONNECTABLE;  //不可发现, 但可连接
			
			Method setDiscoverableTimeoutMethod = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
			setDiscoverableTimeoutMethod.setAccessible(true);
			Method setScanModeMethod = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
			setScanModeMethod.setAccessible(true);
	
	
			setDiscoverableTimeoutMethod.invoke(mBluetoothAdapter,
					BLUETOOTH_DISCOVERABLE_DURATION);
			setScanModeMethod.invoke(mBluetoothAdapter, SCAN_MODE,
					BLUETOOTH_DISCOVERABLE_DURATION);
		} catch (Exception e) {
			Log.v("BToothService", "bluetooth device discoverable");
			e.printStackTrace();
		}

	}


	/**
	 * 初始化蓝牙
	 */
	private void InitBluetooth() {
		// 获取BluetoothAdapter对象
		mBluetoothAdater = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdater == null) {
			Log.v("BToothService", "JlbEntrance device Cannot support bluetooth");
            return;
		}
        // 如果本地蓝牙没有开启，则开启
		if (!mBluetoothAdater.isEnabled()) {
			// enable()是异步的, 蓝牙开启前建立监听会失败, 开启完成(STATE_ON)后再初始化一次
			mStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// This runs on the main thread after the first call has already stored an
					// AcceptThread. A null server socket there means listening failed while the
					// adapter was off, so initialization is repeated.
					if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON
							&& mAcceptThread.mmServerSocket == null) {
						InitBluetooth();
					}
				}
			};
			registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            mBluetoothAdater.enable();  //自动打开蓝牙功能
           
            // Runs right after enable(), while the adapter may still be turning on.
            closeBluetoothDiscoverable(mBluetoothAdater);
		}
		
        // 开启服务器蓝牙监听线程
		this.mAcceptThread = new AcceptThread();
		// The constructor opens the socket and leaves it null on failure; in that case the thread
		// is not started.
		if (this.mAcceptThread.mmServerSocket != null) { //确保ServiceSocket打开才启动线程
			this.mAcceptThread.start();
		}
	}

	/**
	 * 服务开启者端用ServerSocket循环接受客户端的Socket
	 */
	private class AcceptThread extends Thread {
		private BluetoothServerSocket mmServerSocket;

		public AcceptThread() {
			// Same preference file that BToothMacUpLoadService reads.
			SharedPreferences seting2 = getSharedPreferences("BToothMacUpLoad", 0);
			SharedPreferences.Editor editor2 = seting2.edit();
			
			BluetoothServerSocket tmp = null;
			try {
				Log.i(TAG, "mBluetoothAdater: " + mBluetoothAdater);
				// Insecure RFCOMM lets clients connect without pairing, authentication or
				// encryption.
				tmp = mBluetoothAdater.listenUsingInsecureRfcommWithServiceRecord(SERVER_NAME, MY_UUID);               //根据UUID和服务器名获取用于接受客户端的蓝牙连接请求的BluetoothServerSocket
				editor2.putBoolean("isBTEnable", true);
				editor2.commit();
			} catch (IOException e) {
				Log.i(TAG, e.getMessage());
				editor2.putBoolean("isBTEnable", false);
				editor2.commit();
			}                                                  
			mmServerSocket = tmp;
		}

		public void run() {
			BluetoothSocket socket = null;
			while (true) {
				try {
					// Blocks until a client connects; cancel() closing the socket makes this throw
					// and ends the loop.
					socket = mmServerSocket.accept();                                  //开始监听这个端口的连接请求
				} catch (Exception e) {
					break;
				}
				if (socket != null) {
					// Keeps accepting, and each new connection replaces the previous one.
					manageConnectedSocket(socket);                                 //管理连接
				}
			}
		}
		
		public void cancel() {
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) {}
		}
	}
	
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_LISTEN:                                //监听事件
				break;
			// obj is the accepted socket. A new ConnectedThread is built around it, which is not
			// started, and its output stream sends the greeting; it also replaces the field
			// reference.
			case SUCCESS_CONNECT:
			case MESSAGE_WRITE:      //客户端连接成功事件
				mConnectedThread = new ConnectedThread((BluetoothSocket)msg.obj);
				String mess = new String("Hello, I am BluetoothServer!");
				byte[] myByte = mess.getBytes();
				mConnectedThread.write(myByte);
				break;
			case MESSAGE_READ:       //客户端数据输出事件
				// obj is a copy sized to the number of bytes read.
				byte[] mybytes = (byte[]) msg.obj;
				// Decodes using the platform's default charset.
				String str = new String(mybytes);
				callSetting(str);
				break;
			}
		}
	};
	
	private static final int SUCCESS_CONNECT = 0;
	private static final int MESSAGE_READ = 1;   
	private static final int MESSAGE_WRITE = 2;
	private static final int MESSAGE_LISTEN = 3;
	
	/**
	 * Checks run in order: valid JSON, matching device id, TimeID within 3 hours, then digest. The
	 * first failure returns, and any exception, such as a non-numeric TimeID, is caught and
	 * logged.
	 */
	public void callSetting(String dStr) {
		try {
			if (!GsonUtil.isJsonObject(dStr)) {
				Log.v("BToothService", "-------------- receiver data is not json object ---------");
				return;
			}
			JsonObject data = GsonUtil.toJsonObject(dStr);
			String _deviceID = GsonUtil.getString(data, "deviceID", "");
			
			if (!_deviceID.equals(QuatavanApplication.getInstance().getDeviceId_2())) {
				Log.v("BToothService", "deviceID is not equals machineID");
				return;
			}
			
			String key = GsonUtil.getString(data, "engineerID", "");
			String sender = GsonUtil.getString(data, "TimeID", "");
			String cryData = GsonUtil.getString(data, "cryID", "");
			
			// For example, deviceID "D1", engineerID "E" and TimeID "5000" give
			// "settingAction&D1E5000end&".
			String cryCode = "settingAction&" + _deviceID + key + sender + "end&";
			
			long currentTime = TimeUtil.currentTimeMillis();
			
			Long differTime = Math.abs(Long.parseLong(sender) - currentTime);
			// 3*60*60*1000 = 10,800,000 ms; abs rejects clocks 3 hours or more apart in either
			// direction, so a TimeID 4 hours ahead or behind is ignored.
			if (differTime >= (3 * 60 * 60 * 1000)) {                       //时间差达到3小时则忽略
				Log.v("BToothService", "bluedata timeID  more than Three hour error");
				return;
			}
			
			String md5Key = CryptoUtil.md5Code(cryCode);
			// The sender must supply exactly the string that CryptoUtil.md5Code returns for the
			// same input.
			if (cryData.equals(md5Key)) {
				// The engineerID value is passed on to the preference activity.
				AppManager.startPreferenceActivity(this, key);
			} 
		}catch (Exception e){
			Log.v("BToothService", "------ callSetting execute error -----");
		}
	}

	/**
	 * 服务器连接蓝牙服务
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();                //获取输入输出流
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.v("BToothService", "----------- get ioutstream error ---------");				
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			int bytes = 0;

			while (true) {        //循环读取字节
				try {
					// Each read fills at most 1024 bytes, so a longer command arrives split and
					// only its first chunk reaches callSetting.
					byte[] buffer = new byte[1024];
					bytes = mmInStream.read(buffer);    //读取字节数据
					if (bytes > 0) {
						byte[] mybByte = new byte[bytes];
						System.arraycopy(buffer, 0, mybByte, 0, bytes);      //将读取到的字节数据进行处理
						mHandler.obtainMessage(MESSAGE_READ, bytes, -1, mybByte) .sendToTarget();   //送给handler
						//读取完成后关闭流
						cancel();
					} else if (bytes < 0) {
						break;
					}
				} catch (IOException e) {
					break;
				}
			}
		}

		public void write(byte[] bytes) {
			try {
				// Write failures are ignored.
				mmOutStream.write(bytes);
			} catch (IOException e) {
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Closes the previous connection before the new one takes over.
	 */
	private void manageConnectedSocket(BluetoothSocket socket) {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		// The greeting is sent from the main thread after the reading thread has started.
		mHandler.obtainMessage(MESSAGE_WRITE, socket).sendToTarget();
	}

	

}
