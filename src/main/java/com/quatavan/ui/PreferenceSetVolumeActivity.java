/*
 * Settings screen for day and night volume levels, the hour range treated as night, and the audio
 * stored under the "audio_open" key, all kept in SharedPreferences. initViews loads the
 * "volume_config" and "audio_config" stores into the widgets. It builds audioListMap from a
 * default entry plus the list held by AudioUpdateService, then wires the listeners. onCreate calls
 * it after setContentView because it looks views up. Each edit is written back at once with a
 * seconds timestamp, then the app's own AudioManager, or AudioUpdateService for the audio choice,
 * is told to reload its configuration.
 */
package com.quatavan.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.openAudio.AudioUpdateService;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.TopBarLinearLayout;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class PreferenceSetVolumeActivity extends BaseActivity {

	private TopBarLinearLayout topBar;
	
	/**
	 * Both buttons show only the stored hour as a bare number, for example "22", never a minute.
	 */
	private Button nightBeginTimeButton;
	private Button nightEndTimeButton;
	/**
	 * All four bars work on a 0..100 scale, and each one's value is mirrored in the matching
	 * Pvalue text view below.
	 */
	private SeekBar dayMediaVolumeSeekBar;
	private SeekBar dayAdVolumeSeekBar;
	private SeekBar nightMediaVolumeSeekBar;
	private SeekBar nightAdVolumeSeekBar;

	private TextView dayMediaVolumePvalueTextView;
	private TextView dayAdVolumePvalueTextView;
	private TextView nightMediaVolumePvalueTextView;
	private TextView nightAdVolumePvalueTextView;
	
	private LinearLayout openVideoLayout;
	private TextView openVideoText;
	
	/**
	 * Clock time read once in onCreate; hour and minute seed both time pickers and are not
	 * refreshed while the screen stays open.
	 */
	private Calendar calendar;
	private int hour;
	private int minute;
	
	private int maxVolume;
    private int currentVolume;
    
	/**
	 * Entry order matters: index 0 is the default entry, and the dialog's item indices are used
	 * directly as indices into this list.
	 */
	private ArrayList<HashMap<String, String>> audioListMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference_set_volume);
		
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        
        calendar = Calendar.getInstance();
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		
		initViews();
	}

	/**
	 * Integer division drops the milliseconds before Math.ceil sees the value, so 12,345 ms gives
	 * 12; the result is whole seconds cast to int.
	 */
	private int getCurrentTime() {
		return (int) Math.ceil(TimeUtil.currentTimeMillis() / 1000l);
	}
	
	public void initViews() {

		// 读取配置信息
		SharedPreferences pref = this.getSharedPreferences("volume_config", Context.MODE_PRIVATE);
		
		// Missing keys read as 0, so on a fresh store both hour buttons show "0" and every slider
		// starts at 0.
		final int night_begintime_hour = pref.getInt("night_begintime_hour", 0);
		final int night_endtime_hour = pref.getInt("night_endtime_hour", 0);
		final int day_media_volume = pref.getInt("day_media_volume", 0);
		final int day_ad_volume = pref.getInt("day_ad_volume", 0);
		final int night_media_volume = pref.getInt("night_media_volume", 0);
		final int night_ad_volume = pref.getInt("night_ad_volume", 0);
		
		topBar = (TopBarLinearLayout) this.findViewById(R.id.topbar_preference_set_volume);
		nightBeginTimeButton = (Button) this.findViewById(R.id.night_begintime);
		nightBeginTimeButton.setText(night_begintime_hour+"");
		nightEndTimeButton = (Button) this.findViewById(R.id.night_endtime);
		nightEndTimeButton.setText(night_endtime_hour+"");
		dayMediaVolumeSeekBar = (SeekBar) this.findViewById(R.id.day_media_volume);
		// Progress is set while the bar still has ProgressBar's default max of 100; the explicit
		// setMax(100) that follows keeps that range, and stored values above 100 end up shown as
		// 100.
		dayMediaVolumeSeekBar.setProgress(day_media_volume);
		dayMediaVolumeSeekBar.setMax(100);
		dayAdVolumeSeekBar = (SeekBar) this.findViewById(R.id.day_ad_volume);
		dayAdVolumeSeekBar.setProgress(day_ad_volume);
		dayAdVolumeSeekBar.setMax(100);
		nightMediaVolumeSeekBar = (SeekBar) this.findViewById(R.id.night_media_volume);
		nightMediaVolumeSeekBar.setProgress(night_media_volume);
		nightMediaVolumeSeekBar.setMax(100);
		nightAdVolumeSeekBar = (SeekBar) this.findViewById(R.id.night_ad_volume);
		nightAdVolumeSeekBar.setProgress(night_ad_volume);
		nightAdVolumeSeekBar.setMax(100);
		
		dayMediaVolumePvalueTextView = (TextView) this.findViewById(R.id.day_media_volume_pvalue);
		// The labels are filled directly because the change listeners are only attached further
		// down, so onProgressChanged never runs for these initial values.
		dayMediaVolumePvalueTextView.setText(day_media_volume+"");
		dayAdVolumePvalueTextView = (TextView) this.findViewById(R.id.day_ad_volume_pvalue);
		dayAdVolumePvalueTextView.setText(day_ad_volume+"");
		nightMediaVolumePvalueTextView = (TextView) this.findViewById(R.id.night_media_volume_pvalue);
		nightMediaVolumePvalueTextView.setText(night_media_volume+"");
		nightAdVolumePvalueTextView = (TextView) this.findViewById(R.id.night_ad_volume_pvalue);
		nightAdVolumePvalueTextView.setText(night_ad_volume+"");
		
		openVideoLayout = (LinearLayout) this.findViewById(R.id.linear_preference_set_open_video);
		// Clicks go to this activity's onClick override, which dispatches on the view id.
		openVideoLayout.setOnClickListener(this);
		openVideoText = (TextView) this.findViewById(R.id.text_preference_set_open_video);
		SharedPreferences audioPref = this.getSharedPreferences("audio_config", Context.MODE_PRIVATE);
		// The fallback "0" is the same id given to the default entry below, so an unset key
		// selects the default.
		String audioId = audioPref.getString("audio_open", "0");
		audioListMap = new ArrayList<HashMap<String, String>>();
		// The default entry is added first so that it always sits at index 0 of the list and of
		// the dialog items.
		HashMap<String, String> defaultAudio = new HashMap<String, String>();
		defaultAudio.put("name", "默认");
		defaultAudio.put("id", "0");
		audioListMap.add(defaultAudio);
		
		String audioName = "默认";
		ArrayList<JsonObject> list = AudioUpdateService.getInstance().getAudioList();
		for (int i = 0; i < list.size(); i++) {
			JsonObject jo = list.get(i);
			// Entries that are JSON null, or lack a non-null "name" or "id", are skipped, so every
			// map in the list has both keys.
			if (!jo.isJsonNull() && jo.has("name") && !jo.get("name").isJsonNull() 
					&& jo.has("id") && !jo.get("id").isJsonNull()) {
				HashMap<String, String> audio = new HashMap<String, String>();
				audio.put("name", jo.get("name").getAsString());
				audio.put("id", jo.get("id").getAsString());
				audioListMap.add(audio);
				// The label becomes the name of the entry whose id matches the saved one. If
				// several entries match, the last one wins; if none match, the label stays "默认".
				if (jo.get("id").getAsString().equals(audioId)) {
					audioName = jo.get("name").getAsString();
				}
			}
		}
		
		openVideoText.setText(audioName);
		
		topBar.setTopBarOnClickListener(PreferenceSetVolumeActivity.this);
		nightBeginTimeButton.setOnClickListener(this);
		nightEndTimeButton.setOnClickListener(this);
		
		// onProgressChanged refreshes the label on every move. onStopTrackingTouch saves only when
		// the finger is lifted, so one drag causes one write.
		dayMediaVolumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences pref = PreferenceSetVolumeActivity.this.getSharedPreferences("volume_config", Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				// commit writes to disk before returning, so the stored value is in place before
				// loadConfig runs.
				edit.putInt("day_media_volume", seekBar.getProgress());
				// Every volume or hour edit on this screen also refreshes volume_setting_time with
				// the current seconds.
				edit.putInt("volume_setting_time", getCurrentTime());
				edit.commit();
				
				// The fully qualified name is needed because the simple name AudioManager is taken
				// by the android.media import.
				com.quatavan.common.AudioManager.getInstance().loadConfig();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				dayMediaVolumePvalueTextView.setText(progress+"");
			}
		});
		// Same save-then-reload pattern as above, for the "day_ad_volume" key.
		dayAdVolumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences pref = PreferenceSetVolumeActivity.this.getSharedPreferences("volume_config", Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				edit.putInt("day_ad_volume", seekBar.getProgress());
				edit.putInt("volume_setting_time", getCurrentTime());
				edit.commit();
				
				com.quatavan.common.AudioManager.getInstance().loadConfig();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				dayAdVolumePvalueTextView.setText(progress+"");
			}
		});
		// Same pattern, for the "night_media_volume" key.
		nightMediaVolumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences pref = PreferenceSetVolumeActivity.this.getSharedPreferences("volume_config", Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				edit.putInt("night_media_volume", seekBar.getProgress());
				edit.putInt("volume_setting_time", getCurrentTime());
				edit.commit();
				
				com.quatavan.common.AudioManager.getInstance().loadConfig();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				nightMediaVolumePvalueTextView.setText(progress+"");
			}
		});
		// Same pattern, for the "night_ad_volume" key.
		nightAdVolumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences pref = PreferenceSetVolumeActivity.this.getSharedPreferences("volume_config", Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				edit.putInt("night_ad_volume", seekBar.getProgress());
				edit.putInt("volume_setting_time", getCurrentTime());
				edit.commit();
				
				com.quatavan.common.AudioManager.getInstance().loadConfig();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				nightAdVolumePvalueTextView.setText(progress+"");
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			// The top bar's left item closes the screen.
			case R.id.linear_common_top_bar_left: 
				this.finish();
				break;
				
			case R.id.night_begintime:
				// Opens a 24-hour picker (last argument true) starting at the time captured in
				// onCreate. Only hourOfDay is kept; the minute parameter here hides the field and
				// is ignored.
				TimePickerDialog timeDialog = new TimePickerDialog(PreferenceSetVolumeActivity.this, new OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						nightBeginTimeButton.setText(hourOfDay+"");
						
						// 保存配置信息
						SharedPreferences pref = PreferenceSetVolumeActivity.this.getSharedPreferences("volume_config", Context.MODE_PRIVATE);
						Editor edit = pref.edit();
						edit.putInt("night_begintime_hour", hourOfDay);
						edit.putInt("volume_setting_time", getCurrentTime());
						// apply updates the in-memory preferences at once and writes to disk in
						// the background, while the sliders use commit.
						edit.apply();
						
						com.quatavan.common.AudioManager.getInstance().loadConfig();
					}
				}, hour, minute, true);  
		        timeDialog.show();
				break;
				
			case R.id.night_endtime:
				// Same as the begin-time picker, but stores "night_endtime_hour".
				TimePickerDialog timeDialog2 = new TimePickerDialog(PreferenceSetVolumeActivity.this, new OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						nightEndTimeButton.setText(hourOfDay+"");
						
						// 保存配置信息
						SharedPreferences pref = PreferenceSetVolumeActivity.this.getSharedPreferences("volume_config", Context.MODE_PRIVATE);
						Editor edit = pref.edit();
						edit.putInt("night_endtime_hour", hourOfDay);
						edit.putInt("volume_setting_time", getCurrentTime());
						edit.apply();
						
						com.quatavan.common.AudioManager.getInstance().loadConfig();
					}
				}, hour, minute, true);  
		        timeDialog2.show();
				break;
				
			case R.id.linear_preference_set_open_video: 
				// 显示选择对话框
				String voice = openVideoText.getText().toString();

				// Items are built in the same order as audioListMap, so a clicked index maps
				// straight back to its id.
				final String[] openVideos = new String[audioListMap.size()];

				// Falls back to 0, the default entry, when no name matches. If names repeat, the
				// last match is preselected because the loop does not stop early.
				int checkedItem = 0;
				for (int i = 0; i < audioListMap.size(); i++) {
					String name = audioListMap.get(i).get("name");
					openVideos[i] = name;
					if (name != null) {
						if (name.equals(voice)) {
							checkedItem = i;
							LogUtil.d("ConfigDeviceRelatedService", "check audio....." + "0");
						}
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.volume_open)
						.setSingleChoiceItems(openVideos,
								checkedItem, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// which is the clicked row index into openVideos, and
										// therefore also into audioListMap.
										String audioName = openVideos[which];
										openVideoText.setText(audioName);
										
										// 保存配置信息
										SharedPreferences pref = PreferenceSetVolumeActivity.this.getSharedPreferences("audio_config", Context.MODE_PRIVATE);
										Editor edit = pref.edit();
										// A blank name or an index past the end of the list stores
										// "0", the default entry's id.
										String id = "0";
										if (!StringUtils.isBlank(audioName)) {
											if (audioListMap.size() <= which) {
												id = "0";
											} else {
												HashMap<String, String> audioMap = audioListMap.get(which);
												if (audioMap != null) {
													id = audioMap.get("id");
												}
											}
										}
										edit.putString("audio_open", id);
										edit.putInt("audio_setting_time", getCurrentTime());
										// commit finishes the write before loadAudioByDevice is
										// asked to reload.
										edit.commit();
										
										AudioUpdateService.getInstance().loadAudioByDevice();
										
										// Picking an item saves it and closes the dialog at once;
										// the negative button cancels without saving.
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				builder.show();
				break;
			default:
				break;
		}
	}

}
