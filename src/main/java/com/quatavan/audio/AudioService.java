/*
 * Plays door-opening, welcome, health-check and call prompts, either from bundled raw resources or
 * from a file path, and speaks given text through TextToSpeech. Each public play method schedules
 * a task on one shared Timer with a 200 ms delay. On the Timer thread the task calls one of the
 * two private play overloads. Each overload creates a new MediaPlayer, stores it in mediaPlayer
 * and applies the volume rule. That rule gives the AudioManager media volume when the
 * application's community state is true, and zero otherwise. The same rule writes the TTS volume
 * into the shared bundle passed to every speak call.
 */
package com.quatavan.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.quatavan.R;
import com.quatavan.common.AudioManager;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.openAudio.AudioUpdateService;
import com.quatavan.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioService implements MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener {

	/**
	 * Created by the first getInstance call and then reused, so the timer, player field, bundle
	 * and TTS engine exist once for the whole process.
	 */
	private static AudioService instance;
	/**
	 * Holds the most recently created player, replaced on each play; enableVolume and
	 * disableVolume act on this field, so they must run after play assigns it.
	 */
	private MediaPlayer mediaPlayer;
	public static final boolean UseLocalAudio = true;

	public static final String LOG_TAG = AudioService.class.getSimpleName();
	public static final String WELCOME = "欢迎回家";


	public static final String JLB_WELCOME = "家联宝欢迎你回家(默认)";

	public static final String OPEN = "门开了";

	public static final String TP_OK = "体温正常";

	public static final String TP_ERROR = "体温异常";
	public static final String JKM_ERROR = "健康码异常";
	public static final String FACE_MASK = "请戴口罩";
	public static final String JKM_OK = "绿码";
	public static final String JKM_TP = "绿码请测体温";

	public static final String JKM = "体温正常请出示健康码扫码验证";

	public static final String TP_CENTER = "请靠近体温";

	/**
	 * Four of the prompt keys, each of which also maps to a raw resource in openVideosMap.
	 */
	public static final String[] openVideos = new String[]{JLB_WELCOME, WELCOME, OPEN, JKM};
	/**
	 * Maps prompt text to a raw resource id. A key that is missing yields null, and unboxing it
	 * for the int constructor of AudioTimerTask throws NullPointerException; the caller's catch
	 * swallows it and nothing plays.
	 */
	public static final Map<String, Integer> openVideosMap = new HashMap<String, Integer>() {{
		put(JLB_WELCOME, R.raw.jlb_gohome);
		put(WELCOME, R.raw.gohome);
		put(OPEN, R.raw.open);
		put(JKM, R.raw.tp_ok_verify2);
		put(TP_OK, R.raw.al_tp_ok);
		put(TP_ERROR, R.raw.al_tp_error);
		put(JKM_ERROR, R.raw.al_jkm_error);
		put(FACE_MASK, R.raw.al_face_mask);
		put(JKM_OK, R.raw.al_jkm_green);
		put(JKM_TP, R.raw.al_jkm_tp);
		put(TP_CENTER, R.raw.tp_in_center);

	}};
	/**
	 * Reverse lookup covering only the three welcome and door-open resources.
	 */
	public static final Map<Integer, String> openVideosIdMap = new HashMap<Integer, String>() {{
		put(R.raw.jlb_gohome, JLB_WELCOME);
		put(R.raw.gohome, WELCOME);
		put(R.raw.open, OPEN);

	}};

	/**
	 * TTS parameters; only the volume key is ever written, and every speak call passes this
	 * bundle, so the last volume written applies to the next utterance.
	 */
	private Bundle bundle = new Bundle();//TTS

	/**
	 * A single background thread runs the tasks one at a time in schedule order, so a prompt
	 * scheduled while another is still being set up waits for it.
	 */
	private Timer timer = new Timer();

	private TextToSpeech mSpeech = null;

	/**
	 * 单例模式
	 */
	private AudioService() {
		if (mSpeech == null) {
			// The engine binds asynchronously; TTSListener.onInit reports whether it succeeded.
			mSpeech = new TextToSpeech(QuatavanApplication.getInstance().getApplicationContext(), new TTSListener());
			// 设置语言(中文)
			mSpeech.setLanguage(Locale.CHINESE);
			//设置语速
			mSpeech.setSpeechRate(SharedData.voice_speed);
			//设置音调
			mSpeech.setPitch(SharedData.voice_pitch);
		}
	}

	/**
	 * TTS 语音参数
	 */
	private static class SharedData {
		// 音调高低，1.0为对应音调（值越大，音调越高）
		public static float voice_pitch = 1.0f;
		// 语速（值越大，语速越快）
		public static float voice_speed = 0.5f;

		public static Map<String, Locale> languageList = new HashMap<String, Locale>();
	}

	/**
	 * The first call builds the TTS engine from the application context, so QuatavanApplication must
	 * already be created.
	 */
	public static AudioService getInstance() {
		if (instance == null) {
			instance = new AudioService();
		}
		return instance;
	}

	/**
	 * 播放开门提示音
	 */
	public void playOpenAudio() {
		// The path is only logged; the sound played is the raw resource mapped to OPEN.
		String openAudioPath = AudioUpdateService.getInstance().getCurrentOpenAudioPath();
		LogUtil.i(LOG_TAG, "openAudioPath: " + openAudioPath);
		try {
			// Timer.schedule throws IllegalStateException once the timer is cancelled; the catch
			// turns that into silence.
			timer.schedule(new AudioTimerTask(openVideosMap.get(OPEN)), 200);
		} catch (Exception ignored) {
		}
	}


	/**
	 * 播放出示健康码提示音
	 */
	public void playJkmAudio() {
		String jkmAudioPath = AudioUpdateService.getInstance().getCurrentOpenAudioPath();
		LogUtil.i(LOG_TAG, "jkmAudioPath: " + jkmAudioPath);
		try {
			timer.schedule(new AudioTimerTask(openVideosMap.get(JKM)), 200);
		} catch (Exception ignored) {
		}
	}


	/**
	 * 播放健康码异常提示音
	 */
	public void playJkmErrorAudio() {
		String jkmErrorAudioPath = AudioUpdateService.getInstance().getCurrentOpenAudioPath();
		LogUtil.i(LOG_TAG, "jkmErrorAudioPath: " + jkmErrorAudioPath);
		try {
			timer.schedule(new AudioTimerTask(openVideosMap.get(JKM_ERROR)), 200);
		} catch (Exception ignored) {
		}
	}

	/**
	 * 播放开门奖励提示音
	 */
	public void playRewardAudio() {
		// The returned path is not kept; the fixed open_reward resource is played instead.
		AudioUpdateService.getInstance().getCurrentRewardAudioPath();
		try {
			timer.schedule(new AudioTimerTask(R.raw.open_reward), 200);
		} catch (Exception ignored) {
		}
	}

	/**
	 * 播放身份错误提示音
	 */
	public void playErrorIdentityAudio() {
		String errorIdentityAudioPath = AudioUpdateService.getInstance().getCurrentErrorIdentityAudioPath();
		try {
			// An empty path schedules nothing; a null path throws on isEmpty and is swallowed by
			// the catch.
			if (!errorIdentityAudioPath.isEmpty()) {
				// The String constructor makes the task play from this file through prepareAsync
				// rather than from a resource.
				timer.schedule(new AudioTimerTask(errorIdentityAudioPath), 200);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * 播放回家提示音
	 */
	public void welcomGohome() {
		try {
			SharedPreferences config = QuatavanApplication.getInstance().getSharedPreferences("volume_config", Context.MODE_PRIVATE);
			// The stored value must be one of the openVideosMap keys; with no stored value the
			// JLB_WELCOME prompt plays.
			String open_video = config.getString("open_video", JLB_WELCOME);
			timer.schedule(new AudioTimerTask(openVideosMap.get(open_video)), 200);
		} catch (Exception ignored) {
		}
	}

	/**
	 * 播放呼叫提示音
	 */
	public void playBusyAudio() {

		try {
			timer.schedule(new JlbBusyPhoneTimerTask(), 200);
		} catch (Exception ignored) {
		}
	}

	/**
	 * 播放关门提示音
	 */
	public void playCloseWarningAudio() {

		try {
			timer.schedule(new JlbCloseDoorTimerTask(), 200);
		} catch (Exception ignored) {
		}
	}

	/**
	 * 播放体温异常提示音
	 */
	public void playTemperatureErrorAudio() {
		String tpErrorAudioPath = AudioUpdateService.getInstance().getCurrentOpenAudioPath();
		LogUtil.i(LOG_TAG, "tpErrorAudioPath: " + tpErrorAudioPath);
		try {
			timer.schedule(new AudioTimerTask(openVideosMap.get(TP_ERROR)), 200);
		} catch (Exception ignored) {
		}
	}


	/**
	 * 播放体温正常提示音
	 */
	public void playTpOkAudio() {
		String tpOkAudioPath = AudioUpdateService.getInstance().getCurrentOpenAudioPath();
		LogUtil.i(LOG_TAG, "tpOkAudioPath: " + tpOkAudioPath);
		try {
			timer.schedule(new AudioTimerTask(openVideosMap.get(TP_OK)), 200);
		} catch (Exception ignored) {
		}
	}

	/**
	 * 播放 值温正常TP_OK:36.5°
	 */
	public void playTpOkTTS(String tp) {
		// Volume is refreshed first so the bundle carries the current value; QUEUE_FLUSH drops any
		// utterance still queued or speaking, so a second call cuts off the first.
		setTTSVolume();
		mSpeech.speak(tp, TextToSpeech.QUEUE_FLUSH, bundle,null);

	}

	/**
	 * 播放 绿码请测体温TP_OK: +要播报的内容
	 */
	public void playOkTTS(String msg) {
		LogUtil.i(LOG_TAG, "playOkTTS: " + msg);
		setTTSVolume();
		mSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, bundle,null);
	}

	/**
	 * 播放请靠近体温提示音
	 */
	public void playTpCenterAudio() {
		String tpCenterAudioPath = AudioUpdateService.getInstance().getCurrentOpenAudioPath();
		LogUtil.i(LOG_TAG, "tpCenterAudioPath: " + tpCenterAudioPath);
		try {
			timer.schedule(new AudioTimerTask(openVideosMap.get(TP_CENTER)), 200);
		} catch (Exception ignored) {
		}
	}



	/**
	 * 播放绿色的提示音
	 */
	public void playJkmOkAudio() {
		String jkmOkAudioPath = AudioUpdateService.getInstance().getCurrentOpenAudioPath();
		LogUtil.i(LOG_TAG, "jkmOkAudioPath: " + jkmOkAudioPath);
		try {
			timer.schedule(new AudioTimerTask(openVideosMap.get(JKM_OK)), 200);
		} catch (Exception ignored) {
		}
	}

	/**
	 * 播放绿码,请测体温
	 */
	public void playJkmTpAudio() {
		String jkmTpAudioPath = AudioUpdateService.getInstance().getCurrentOpenAudioPath();
		LogUtil.i(LOG_TAG, "jkmTpAudioPath: " + jkmTpAudioPath);
		try {
			timer.schedule(new AudioTimerTask(openVideosMap.get(JKM_TP)), 200);
		} catch (Exception ignored) {
		}
	}

	/**
	 * 播放口罩的提示音
	 */
	public void playFaceMaskAudio() {
		String faceMaskAudioPath = AudioUpdateService.getInstance().getCurrentOpenAudioPath();
		LogUtil.i(LOG_TAG, "faceMaskAudioPath: " + faceMaskAudioPath);
		try {
			timer.schedule(new AudioTimerTask(openVideosMap.get(FACE_MASK)), 200);
		} catch (Exception ignored) {
		}
	}


	/**
	 * 播放开门提示音
	 */
	public void open() {
		try {
			SharedPreferences config = QuatavanApplication.getInstance().getSharedPreferences("volume_config", Context.MODE_PRIVATE);
			// Same lookup and fallback as welcomGohome.
			String open_video = config.getString("open_video", JLB_WELCOME);
			timer.schedule(new AudioTimerTask(openVideosMap.get(open_video)), 200);
		} catch (Exception ignored) {
		}
	}


	/**
	 * 播放音乐
	 */
	private void play(final int id) {
		try {
			// MediaPlayer.create returns an already prepared player, so start can follow directly;
			// if it returns null, the next call throws, and the exception is only logged.
			mediaPlayer = MediaPlayer.create(QuatavanApplication.getInstance(), id);
			mediaPlayer.setLooping(false);
			mediaPlayer.setOnCompletionListener(this);
			// Runs after the field is assigned, because setPlayerVolume sets the gain on
			// mediaPlayer.
			setPlayerVolume();
			mediaPlayer.start();
		} catch (Exception e) {
			LogUtil.e(e.getMessage());
		}
	}

	private void play(final String file) {

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(file);
			// Returns at once; playback begins in onPrepared once preparation finishes.
			mediaPlayer.prepareAsync();
			mediaPlayer.setLooping(false);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			setPlayerVolume();

		} catch (Exception e) {
			LogUtil.e(e.getMessage());
		}
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != null) {
			// Releases the player whose playback ended, not a newer one in the field that may
			// still be playing. Playing again needs a new player, and play creates one each time.
			mp.release();
		}

	}

	/**
	 * 设置播放音量大小
	 */
	public void setPlayerVolume() {
		// Example: state true with a media volume of 0.6 sets both channels and the TTS volume to
		// 0.6; state false sets all of them to 0.
		Boolean communityState = QuatavanApplication.getInstance().getCommunityState();
		Log.i("AudioManager", "" + communityState);
		if (communityState) {
			enableVolume();
		} else {
			disableVolume();
		}
	}

	/**
	 * 设置TTS播放音量大小
	 */
	public void setTTSVolume() {
		Boolean communityState = QuatavanApplication.getInstance().getCommunityState();
		Log.i("AudioManager", "" + communityState);
		if (communityState) {
			enableTTSVolume();
		} else {
			disableTTSVolume();
		}
	}

	/**
	 * 设置播放有声
	 */
	public void enableVolume() {
		Log.d("AudioManager", "" + (mediaPlayer != null));
		// MediaPlayer.setVolume and the TTS volume key both take a scalar from 0.0 to 1.0, and
		// this one value serves both.
		float volume = AudioManager.getInstance().getCurrentMediaVolume(QuatavanApplication.getInstance());
		mediaPlayer.setVolume(volume, volume);
		// Writing the TTS volume here means a media prompt also changes the volume of later speak
		// calls.
		bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,volume);
	}

	/**
	 * 设置播放无声
	 */
	public void disableVolume() {
		Log.d("AudioManager", "" + (mediaPlayer != null));
		// Mutes both channels of the current player and, through the bundle, later TTS output.
		mediaPlayer.setVolume(0, 0);
		bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,0);
	}

	/**
	 * 设置播放有声
	 */
	public void enableTTSVolume() {
		float volume = AudioManager.getInstance().getCurrentMediaVolume(QuatavanApplication.getInstance());
		bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,volume);
	}

	/**
	 * 设置播放无声
	 */
	public void disableTTSVolume() {

		// Only the bundle changes; a player already running keeps its volume.
		bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,0);
	}






	//播放关门声
	public class JlbCloseDoorTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread and plays the close_door resource through the int overload.
			AudioService.this.play(R.raw.close_door);
		}
	}


	private class OpenAudioTimerTask extends TimerTask {
		@Override
		public void run() {
			AudioService.this.play(R.raw.open);
		}
	}

	/**
	 * Carries either a resource id or a file path, chosen by constructor; a non-empty path takes
	 * precedence.
	 */
	private class AudioTimerTask extends TimerTask {

		private int videoSourceId;
		private String audioPath;


		public AudioTimerTask(int videoSourceId) {
			this.videoSourceId = videoSourceId;
		}

		public AudioTimerTask(String audioPath) {
			this.audioPath = audioPath;
		}

		@Override
		public void run() {
			if (audioPath != null && !audioPath.isEmpty()) {
				play(audioPath);
			} else {
				// A task built from a null or empty path falls back here with videoSourceId still
				// 0.
				play(videoSourceId);
			}
		}
	}

	private class HomeAudioTimerTask extends TimerTask {
		@Override
		public void run() {
			AudioService.this.play(R.raw.gohome);
		}
	}

	private class JlbHomeAudioTimerTask extends TimerTask {
		@Override
		public void run() {
			AudioService.this.play(R.raw.jlb_gohome);
		}
	}


	public class JlbBusyPhoneTimerTask extends TimerTask {
		@Override
		public void run() {
			// Plays the callbusy resource on the Timer thread.
			AudioService.this.play(R.raw.callbusy);
		}
	}
	/**
	 * 监听语音引擎是否初始化成功
	 */
	private class TTSListener implements TextToSpeech.OnInitListener {
		/**
		 * Called to signal the completion of the TextToSpeech engine initialization.
		 *
		 * @param status {@link TextToSpeech#SUCCESS} or {@link TextToSpeech#ERROR}.
		 */
		@Override
		public void onInit(int status) {
			// Calls to speak before a successful init produce no sound. The language needs the
			// bound engine, so it is set again here.
			if (status == TextToSpeech.SUCCESS) {
				Log.i(LOG_TAG, "onInit: TTS引擎初始化成功");
				mSpeech.setLanguage(Locale.CHINESE);
			} else {
				Log.i(LOG_TAG, "onInit: TTS引擎初始化失败");
			}
		}
	}
}
