/*
 * Test screen for a card reader on serial port /dev/ttyS2 at 9600 baud. ReadThread feeds raw
 * chunks to onDataReceived, which adds them to a static buffer and restarts a 50 ms timer. When
 * the line has been quiet for 50 ms, the timer shows the collected bytes in hex. Each outgoing
 * packet goes through sendDataToSMC532, which writes it and posts its hex text to writeHandler for
 * display. onStart sends an init packet after 800 ms, the Read button sends a read request, and
 * onDestroy stops the threads and closes the port.
 */
package com.quatavan.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.quatavan.utils.StringUtil;

import com.quatavan.R;
import com.quatavan.base.smartfire.ProtocolPackage;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.TopBarLinearLayout;
import com.quatavan.util.LogUtil;
import com.lztek.toolkit.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TestReadCardActivity extends BaseActivity {

	private TopBarLinearLayout topBar;
	
	private Button readBtn;
	private Button clearBtn;
	
	private TextView readCartMsg;
	
	/**
	 * Set only when the port opens in onCreate; if opening throws, they stay null and
	 * sendDataToSMC532 returns without writing.
	 */
	protected SerialPort mSerialPort;
	protected java.io.OutputStream mOutputStream;
	private InputStream mInputStream;
	protected ReadThread mReadThread;
	protected WriteThread writeThread;
	protected QuatavanApplication mApplication;
	protected ProtocolPackage mPackage = new ProtocolPackage();
	protected Handler mHandler;
	protected Handler timerHandler;
	
	protected static final String JUDGE_KEY = "is_recevied";
	protected static final String DATA_KEY = "received_data";
	private static final int MANUAL = 0;
	private static final int AUTO = 1;
	private static final int UUID = 2;
	
	/**
	 * Selects which branch sendCMD takes; only the UUID branch builds and sends a packet.
	 */
	private static int readTag = UUID;
	
	/**
	 * Static, so every instance shares it. Access goes through the TestReadCardActivity.class
	 * lock, because ReadThread fills it and the main thread drains it. It holds 1 MiB of unread
	 * bytes.
	 */
	public static byte[] receivedBuffer = new byte[1048576];
	public static int receivedLength = 0;
	
	private String password = "ffffffffffff";
	private String sector = "00";
	private String block = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		mApplication = (QuatavanApplication) getApplication();

		try {
			mSerialPort = BoardService.getBoardApi().openBoardSerialPort("/dev/ttyS2", 9600);
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			mReadThread = new ReadThread();
			mReadThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs on the main thread through timerHandler, so it may touch readCartMsg.
		timer = new Runnable() {
			public void run() {
				byte[] dest;
				// The copy and reset happen under the lock, so bytes that arrive during the UI
				// update start a new run instead of being lost or shown twice.
				synchronized (TestReadCardActivity.class) {
					dest = new byte[receivedLength];
					for (int i = 0; i < receivedLength; i++) {
						dest[i] = receivedBuffer[i];
					}
					receivedLength = 0;
				}
				
				
				readCartMsg.setText(new StringBuffer(readCartMsg.getText()).append("\n").append("received:" + StringUtil.toHexString(dest)));
				
				if(analysisHandler!=null){
					Message msg = analysisHandler.obtainMessage(); 
					msg.what = 0x01; 
					analysisHandler.sendMessage(msg);
				}
			}
		};
		
		// Created on the main thread, so everything posted here, including the posts from
		// ReadThread, runs on the main thread.
		timerHandler = new Handler();
		
		this.setContentView(R.layout.activity_test_read_card);

		readBtn = (Button) this.findViewById(R.id.btn_test_readcard_read);
		readBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendCMD();
			}
		});
		
		clearBtn = (Button) this.findViewById(R.id.btn_test_readcard_clear);
		clearBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				readCartMsg.setText("");
			}
		});
		
		// sendDataToSMC532 can run off the main thread, for example from WriteThread, so the text
		// update goes through this handler.
		writeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LogUtil.i("msg:" + msg.toString());
				Bundle b=msg.getData(); 
				String data = b.getString("sendData"); 

				readCartMsg.setText(new StringBuffer(readCartMsg.getText()).append("\n").append("send:" + data));
			}
		};
		readCartMsg = (TextView) this.findViewById(R.id.text_test_readcard_msg);
		
		analysisHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LogUtil.i("msg:" + msg.toString());
			}
		};
		
		topBar = (TopBarLinearLayout) this.findViewById(R.id.topbar_test_read_card);
		topBar.setTopBarOnClickListener(TestReadCardActivity.this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.linear_common_top_bar_left: 
				this.finish();
				break;
			default:
				break;
		}
	}

	protected void onStart() {  
		super.onStart();  
		// The init packet goes out 800 ms after each onStart rather than at once.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {  
		    	@Override  
		    	public void run() {  
		    		sendDataToSMC532(mPackage.sendInit((byte) 0x13, (byte) 1, (byte) 0x00));
		    	}  
		}, 800);
	}
	
	
	
	@Override
	protected void onResume() {  
		super.onResume();  

	}
	
	@Override
	protected void onDestroy() {  
		super.onDestroy();
		// Sets the stop flags, then closes the streams and the port below. Closing also ends a
		// read blocked in ReadThread: it gets an IOException and returns.
		if (mReadThread != null) {
			mReadThread.stop = true;
		}
		
		if (writeThread != null) {
			writeThread.stop = true;
		}
		
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
			if (mOutputStream != null) {
				mOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}
	
	/**
	 * Debounce: each chunk cancels the pending timer and re-posts it 50 ms later. Chunks at 0, 20
	 * and 40 ms make the timer run once, at about 90 ms, with all three chunks together.
	 */
	protected void onDataReceived(final byte[] buffer, final int size) {
		timerHandler.removeCallbacks(timer);
		synchronized (TestReadCardActivity.class) {
			for (int i = 0; i < size; i++) {
				receivedBuffer[receivedLength++] = buffer[i];
			}
		}
		
		timerHandler.postDelayed(timer , 50);
	}
	

	
	protected Handler writeHandler;
	
	protected Handler analysisHandler = null;
	
	protected void sendCMD() {
		// Layout: byte 0 is set per mode, and bytes 1 onward take the bytes that
		// StringUtil.toHexBytes derives from password, so at most 6 fit.
		byte[] dataBuffer = new byte[7];
		// 密码从第二个字节起写入
		byte[] passwordBuffer = StringUtil.toHexBytes(password);
		for (int i = 0; i < passwordBuffer.length; i++) {
			dataBuffer[i + 1] = passwordBuffer[i];
		}
		switch (readTag) {
		case MANUAL:
			break;
			
		case AUTO:
			break;
		case UUID:
			dataBuffer[0] = 0;
			sendDataToSMC532(mPackage.sendCMD(ProtocolPackage.READ_MODE, ProtocolPackage.READ_CARD_ASK, dataBuffer));
			break;
		default:  
			break;
		}
	}
	
	/**
	 * Each successful write is echoed in hex in the message view as "send:"; an IOException is
	 * only printed, and nothing is echoed.
	 */
	protected void sendDataToSMC532(byte[] data) {
		if (mOutputStream == null) {
			return;
		}
		try {
			mOutputStream.write(data);
			
			Bundle b = new Bundle(); 
			b.putString("sendData", StringUtil.toHexString(data)); 
			Message msg=new Message(); 
			msg.setData(b);

			writeHandler.sendMessage(msg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Allocates a fresh 1 MiB buffer on each pass, hands only the filled prefix to onDataReceived,
	 * and returns on the first IOException.
	 */
	private class ReadThread extends Thread {
		volatile boolean stop = false;
		@Override
		public void run() {
			super.run();
			while(!stop) {
				int size;
				try {
					byte[] buffer = new byte[1048576];
					if (mInputStream == null) return;
					size = mInputStream.read(buffer);
					if (size > 0) {
						TestReadCardActivity.this.onDataReceived(buffer, size);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
	
	/**
	 * Sends the read command every 2 s until stop is set; an interrupt during sleep is printed and
	 * the loop carries on.
	 */
	public class WriteThread extends Thread {
		volatile boolean stop = false;
		@Override
		public void run() {
			super.run();
			while(!stop) {
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendCMD();
			}
		}
	}
	
	
	protected Runnable timer;
	
}
