/*
 * Keeps the network link working and answers two broadcast actions. onCreate starts a Timer that
 * runs checkNetwork on the timer thread, first after 30 s and then every 63 s; a net-check
 * broadcast runs the same check, and the reset broadcast calls
 * SystemManager.resumeToDefaultSetting. The wifi and ethernet paths ping up to three hosts in
 * turn. Only when no ping gets a reply does the code reassociate wifi, or post an ethernet off/on
 * cycle through the board API to uiHandler, and then broadcast a websocket reconnect. The class
 * also gives CPU, temperature, memory and boot-time readouts.
 */
package com.quatavan.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.quatavan.board.BoardService;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.NetWorkUtils;
import com.quatavan.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SystemService extends BaseService {

	public SystemService() {
		super(LOG_TAG);
	}

	public static final String LOG_TAG = "SystemService";

	private static SystemService instance;

	/**
	 * Builds a plain instance when none exists yet. onCreate later replaces it with the started
	 * service, so an instance fetched earlier never ran onCreate and has no timer and a null
	 * wifiManager.
	 */
	public static SystemService getInstance() {
		if (instance == null) {
			instance = new SystemService();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		Log.i(LOG_TAG, "系统服务初始化成功");
		super.onCreate();
		instance = this;
		// The timer starts before wifiManager is assigned below, but its first run comes 30 s
		// later, by which time the field is set.
		startNetCheckTimer();
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		listenLocalBroadcast("QUATAVAN_NET_CHECK_ACTION");
		listenGlobalBroadcast("QUATAVAN_SYSTEM_SERVICE_RESUME_TO_DEFAULT_SETTING");
	}

	@Override
	public void onDestroy() {
		// Cancelling stops further checks after the service is destroyed.
		netCheckTimer.cancel();
		netTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent broadcastIntent) {
		// Switching on a null String throws NullPointerException, so intents without an action are
		// dropped here.
		if (broadcastIntent.getAction() == null)
			return;
		Log.i(LOG_TAG, "系统服务接收到指令：" + broadcastIntent.getAction());
		switch (broadcastIntent.getAction()) {
		case "QUATAVAN_SYSTEM_SERVICE_RESUME_TO_DEFAULT_SETTING":
			SystemManager.resumeToDefaultSetting();
			break;
		case "QUATAVAN_NET_CHECK_ACTION":
			checkNetwork();
			break;
		default:
			break;
		}
	}

	Context mContext = QuatavanApplication.getInstance();

	private Timer netCheckTimer;

	private TimerTask netCheckTimerTask;

	private WifiManager wifiManager;

	/**
	 * 开启网络检查定时器
	 * 延迟30秒，每63秒检查一次网络
	 */
	private void startNetCheckTimer() {
		LogUtil.i(LOG_TAG, "startNetCheckTimer");
		netCheckTimerTask = new NetCheckTimerTask();
		netCheckTimer = new Timer();
		// schedule() uses fixed delay, so a slow round of pings pushes the next check later
		// instead of stacking runs.
		netCheckTimer.schedule(netCheckTimerTask, 30000, 63000);
	}

	private class NetCheckTimerTask extends TimerTask {

		@Override
		public void run() {
			LogUtil.i(LOG_TAG, "run net check timer");
			// This runs on the Timer thread, so the blocking pings never hold up the service's
			// other work.
			checkNetwork();
		}
	}

	/**
	 * Runs top once and reads only its first non-blank line. The text before the first "%" must
	 * end in "User N" and the next segment in "System M", and the method returns N+M with "%".
	 * Example: "User 5%, System 3%, IOW 0%" splits into "User 5" and ", System 3", giving "8%". On
	 * an IOException or no output it returns "0%". A line of another shape throws out of the
	 * method.
	 */
	public static String getCpuUsage() {
		String usage = "";
		int cpu = 0;
		StringBuilder tv = new StringBuilder();
		Process process = null;
		BufferedReader reader = null;
		try {
			process = Runtime.getRuntime().exec("top -n 1");
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				if (line.trim().length() < 1) {
					continue;
				} else {
					String[] cpuUsage = line.split("%");

					tv.append("USER:" + cpuUsage[0] + "\n");
					String[] usr = cpuUsage[0].split("User");
					String[] sys = cpuUsage[1].split("System");

					tv.append("CPU:" + usr[1].trim() + " length:" + usr[1].trim().length() + "\n");

					tv.append("SYS:" + sys[1].trim() + " length:" + sys[1].trim().length() + "\n");

					cpu = Integer.parseInt(usr[1].trim()) + Integer.parseInt(sys[1].trim());
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				// Destroys the top process even though only part of its output was read.
				process.destroy();
			}
		}
		usage = String.valueOf(cpu) + "%";
		return usage;
	}

	/**
	 * Probes thermal_zone0 up to zone N-1, where N is the number of entries under
	 * /sys/class/thermal. A zone whose files are missing is logged and skipped. It returns the
	 * first zone whose type reads soc_thermal, as the raw temp text with "°" added and no scaling.
	 * It returns "" when no zone matches.
	 */
	public String getCpuTemprature() {
		File[] files = new File("/sys/class/thermal/").listFiles();
		if (files != null){
			for (int i = 0; i < files.length; i++) {
				String tempStr = "/sys/class/thermal/thermal_zone" + i + "/type";
				String tempStr1 = "/sys/class/thermal/thermal_zone" + i + "/temp";
				try {
					FileReader fr = new FileReader(tempStr);
					BufferedReader br = new BufferedReader(fr, 8192);
					String type = br.readLine();
					br.close();

					if (type.equals("soc_thermal")) {
						fr = new FileReader(tempStr1);
						br = new BufferedReader(fr, 8192);
						String temp = br.readLine();
						br.close();
						return temp + "°";
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * MemoryInfo.availMem is in bytes.
	 */
	public long getAvailMemory() {// 获取android当前可用内存大小
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	public Date getBootTime() {
		// Boot time is the current clock minus the time elapsed since boot. Example: 1,000,000 ms
		// minus 400,000 ms gives 600,000 ms.
		return new Date(TimeUtil.currentTimeMillis() - TimeUtil.elapsedRealtime());
	}

	private Handler uiHandler = new Handler();

	private Timer netTimer = new Timer();

	/**
	 * Sends the net-check action as a broadcast. When it arrives, onHandleIntent runs
	 * checkNetwork.
	 */
	private TimerTask netTask = new TimerTask() {
		@Override
		public void run() {
			LogUtil.d(LOG_TAG, "netTask");
			Intent intent = new Intent();
			intent.setAction("QUATAVAN_NET_CHECK_ACTION");
			sendBroadcast(intent);
		}
	};

	private void checkNetwork() {
		try {
			LogUtil.d(LOG_TAG, "checkNetwork");
			int netType = NetWorkUtils.getConnectedType(this);
			LogUtil.d(LOG_TAG, "netType: " + netType);
			// Type 1 checks wifi, 9 checks ethernet, 2 to 4 go to checkMobile, 0 does nothing, and
			// any other value goes to the default check.
			switch (netType) {
			case 0:
				break;
			case 1:
				checkWifi();
				break;
			case 9:
				checkEthernet();
				break;
			case 2:
			case 3:
			case 4:
				checkMobile();
				break;
			default:
				checkNetworkDefault();
				break;
			}
		} catch (Exception e) {
			// The exception is caught so a failure cannot escape run(), since an uncaught
			// exception in a TimerTask ends the Timer and stops all later checks.
			LogUtil.e(LOG_TAG, e);
		}
	}

	private void checkNetworkDefault() {
		LogUtil.d(LOG_TAG, "checkNetworkDefault");
		// Wifi is checked only when enabled, but ethernet is always checked, so both can run, each
		// with its own round of pings.
		if (wifiManager.isWifiEnabled()) {
			checkWifi();
		}
		checkEthernet();
	}

	/**
	 * Turns ethernet off, turns it on 3 s later, and calls enable again if it still reads down. It
	 * then broadcasts a websocket reconnect and, if ethernet is still down, posts one more try 6 s
	 * after that. The timeline is off at 0 s, on at 3 s, retry at 9 s.
	 */
	private Runnable ethResetRunnable = new Runnable() {
		@Override
		public void run() {
			LogUtil.d(LOG_TAG, "reset eth getEthernetState: " + BoardService.getBoardApi().getEthernetState());

			LogUtil.d(LOG_TAG, "reset eth");
			BoardService.getBoardApi().setEthernetEnabled(false);
			uiHandler.postDelayed(() -> {
				LogUtil.d(LOG_TAG, "up eth to enable");
				BoardService.getBoardApi().setEthernetEnabled(true);
				if (!BoardService.getBoardApi().getEthernetState()) {
					LogUtil.d(LOG_TAG, "eth is disable, up eth to enable");
					BoardService.getBoardApi().setEthernetEnabled(true);

				}
				sendWsReconnectAction();
				if (!BoardService.getBoardApi().getEthernetState()) {
					uiHandler.postDelayed(ethResetTryRunnable, 6000L);
				}
			}, 3000L);
		} 
	};
	
	/**
	 * Makes a single attempt and does not repost itself, so at most one retry follows each reset.
	 */
	private static Runnable ethResetTryRunnable = new Runnable() {
		@Override
		public void run() {
			LogUtil.d(LOG_TAG, "retry reset eth: " + !BoardService.getBoardApi().getEthernetState());

			if (!BoardService.getBoardApi().getEthernetState()) {
				BoardService.getBoardApi().setEthernetEnabled(true);
			}
		}
	};
	
	private void checkEthernet() {
		LogUtil.d(LOG_TAG, "checkEthernet");
		boolean pingPublicIp = pingPublicNet();
		if (pingPublicIp)
			return;
		LogUtil.d(LOG_TAG, "pingPublicIp: " + pingPublicIp);
		// Posting hands the off/on cycle and its delays to uiHandler, so the timer thread returns
		// at once.
		uiHandler.post(ethResetRunnable);
	}

	private void checkWifi() {
		LogUtil.d(LOG_TAG, "checkWifi");
		boolean pingExtraIp = pingPublicNet();
		if (pingExtraIp)
			return;
		LogUtil.d(LOG_TAG, "pingExtraIp: " + pingExtraIp);
		if (wifiManager.isWifiEnabled()) {
			LogUtil.d(LOG_TAG, "reassociateWifi");
			// Nothing is done when wifi is switched off. Otherwise the reassociate is followed by
			// a websocket reconnect.
			wifiManager.reassociate();
			sendWsReconnectAction();
		}
	}

	private void checkMobile() {
	}

	/**
	 * Returns "" without pinging when no gateway address is found. Otherwise it returns the raw
	 * ping output.
	 */
	private String pingGateway() {
		String gatewayIp = NetWorkUtils.getGatewayIp(this);
		LogUtil.d(LOG_TAG, "网关: " + gatewayIp);
		if (StringUtils.isEmpty(gatewayIp) || StringUtils.isBlank(gatewayIp)) {
			return "";
		}
		String result = NetWorkUtils.pingNet(gatewayIp);
		LogUtil.d(LOG_TAG, result);
		return result;
	}

	private String pingPublicIp() {
		String result = NetWorkUtils.pingNet(System.getProperty("quatavan.ping.host", "223.5.5.5"));
		LogUtil.d(LOG_TAG, result);
		return result;
	}

	/**
	 * Each entry reads the same system property, so setting it makes all three entries that one
	 * host. Unset, the three defaults are used.
	 */
	private static String[] nets = new String[] {
			System.getProperty("quatavan.ping.host", "www.baidu.com"),
			System.getProperty("quatavan.ping.host", "www.sina.com"),
			System.getProperty("quatavan.ping.host", "www.taobao.com")
	};

	private boolean pingPublicNet() {
		return pingPublicNet(0);
	}

	/**
	 * Tries the hosts in array order and stops at the first success, so it sends at most three
	 * pings. An index past the end yields false.
	 */
	private boolean pingPublicNet(int index) {
		if (index < nets.length) {
			String result = NetWorkUtils.pingNet(nets[index]);
			LogUtil.i(LOG_TAG, "ping result: " + result);
			if (isPingSucceeded(result)) {
				return true;
			} else {
				return pingPublicNet(index + 1);
			}
		} else {
			return false;
		}
	}

	/**
	 * Takes the integer part of the first "N% packet loss" or "N.M% packet loss" and counts any
	 * value below 100 as success. Example: "0%" is true, "66.7%" reads 66 and is true, "100%" is
	 * false. Blank text, no match, or a number Integer.valueOf cannot parse all give false.
	 */
	private boolean isPingSucceeded(String result) {
		try {
			if (StringUtils.isBlank(result) || StringUtils.isEmpty(result)) {
				return false;
			}
			Pattern p = Pattern.compile("(\\d+)(\\.\\d+)?% packet loss");
			Matcher m = p.matcher(result);
			if (m.find()) {
				String searchResult = m.group(1);
				LogUtil.d(LOG_TAG, "searchPingRate: " + searchResult);
				if (StringUtils.isBlank(searchResult) || StringUtils.isEmpty(searchResult)) {
					return false;
				}
				int searchPingRate = Integer.valueOf(searchResult);
				if (searchPingRate < 100) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private void sendWsReconnectAction() {
		LogUtil.d(LOG_TAG, "sendWsReconnectAction");
		Intent intent = new Intent();
		intent.setAction(BroadcastFilterAction.QUATAVAN_WS_RECONNECT_ACTION);
		sendBroadcast(intent);
	}

}
