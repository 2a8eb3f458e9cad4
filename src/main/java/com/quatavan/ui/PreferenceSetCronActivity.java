/*
 * Turns checkbox grids for month, day, hour and five-minute steps into a Quartz cron expression of
 * the form "0 minutes hours days months ?", previews its next five fire times, and on save passes
 * the four selections to RebootManager. onCreate builds the grids in initView, then intRenderTimes
 * restores the stored selection from RebootManager and previews it. The save button runs
 * validateCronExpress, buildCronExpress and renderDates in that order. Each grid has a full-select
 * box whose click listener sets every box in the grid, and a per-grid change listener keeps that
 * full-select box in step with the individual boxes.
 */
package com.quatavan.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quatavan.utils.DateUtil;

import com.quatavan.R;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.reboot.RebootManager;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopBarLinearLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.quartz.CronExpression;
import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

public class PreferenceSetCronActivity extends BaseActivity {

    static final private String TAG = "PreferenceSetCron";
    private TopBarLinearLayout topBar;
    /**
     * Containers for the preview rows and for the rows of each checkbox grid; each grid is split
     * over several rows of at most eight boxes.
     */
    private LinearLayout linear_nextMatchingTimes,
	linear_cron_mouth_first_field,
	linear_cron_mouth_second_field,
	linear_cron_day_first_field,
	linear_cron_day_second_field,
	linear_cron_day_third_field,
	linear_cron_day_fourth_field,
	linear_cron_hours_first_field,
	linear_cron_hours_second_field,
	linear_cron_hours_third_field,
	linear_cron_minutes_first_field,
	linear_cron_minutes_second_field;
 
    /**
     * Full-select boxes, one per grid; when checked, the matching getter returns "*" whatever the
     * individual boxes show.
     */
    private CheckBox  daysFullSelect,  hoursFullSelect,  minutesFullSelect, mountsFullSelect;

   private int screenHeight;
   private int screenWidth;
   
    /**
     * Number of preview rows, and the size of the array that getNextFiveDates fills.
     */
    private static final int datesLength = 5;
    /**
     * Month labels split over two rows; together they give twelve boxes in order 1 to 12.
     */
    private static final String[] firstMouthsTemplate = {"1", "2", "3", "4", "5", "6", "7", "8"};
    private static final String[] secondMouthsTemplate = {"9", "10", "11", "12"};

    private static final String[] firstDaysTemplate = {"1", "2", "3", "4", "5", "6", "7", "8"};
    private static final String[] secondDaysTemplate = {"9", "10", "11", "12", "13", "14", "15", "16"};
   private static final String[] thirdDaysTemplate = {"17", "18", "19", "20", "21", "22", "23", "24"};
   private static final String[] fourthDaysTemplate = {"25", "26", "27", "28", "29", "30", "31"};
   
   /**
    * Hour labels 00 to 23 over three rows; the box index equals the hour, which getSelectedHours
    * relies on.
    */
   private static final String[] firstHoursTemplate = {"00", "01", "02", "03", "04", "05", "06", "07"};
   private static final String[] secondHoursTemplate = {"08", "09", "10", "11", "12", "13", "14", "15"};
   private static final String[] thirdHoursTemplate = {"16", "17", "18", "19", "20", "21", "22", "23"};

   /**
    * Minute labels in five-minute steps with leading zeros, for display only; the values written
    * into the expression come from minutesValueTemplate at the same index.
    */
   private static final String[] firstMinutesTemplate = {"00", "05", "10", "15", "20", "25", "30", "35"};
   private static final String[] secondMinutesTemplate = {"40", "45", "50", "55"};
 
   /**
    * Minute values without leading zeros, index-aligned with the twelve minute boxes: index 2 is
    * "10" and index 11 is "55". intRenderTimes also uses them to map stored minutes back to boxes.
    */
   private static final String[] minutesValueTemplate = {"0", "5", "10", "15","20","25", "30", "35", "40", "45", "50", "55"};

    /**
     * Box lists in template order, so index i means month i+1, day i+1, hour i, or minute
     * minutesValueTemplate[i]; the getters and intRenderTimes depend on this order.
     */
    private ArrayList<TextView> mDates;
    private ArrayList<CheckBox> mMonths;
    private ArrayList<CheckBox> mDays;
    private ArrayList<CheckBox> mHours;
    private ArrayList<CheckBox> mMinutes;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_set_cron);

        topBar = (TopBarLinearLayout) findViewById(R.id.topbar_preference_cron);
        topBar.setTopBarOnClickListener(this);

        // The screen width must be read before initView, because every checkbox width there is
        // screenWidth/9 (for example 120 px on a 1080 px wide screen).
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // initView must run first, since intRenderTimes checks boxes in the lists and full-select
        // boxes that initView creates.
        initView();
        intRenderTimes();
    }

    @Override
    public void onClick(View view) {
		super.onClick(view);
		// The activity is the top bar's click listener: the left button closes the screen and the
		// right button saves.
		switch(view.getId()){
		case R.id.linear_common_top_bar_left:
	        finish();
	        break;
		case R.id.linear_common_top_bar_right:
	        // validateCronExpress calls the getters, and each one shows a prompt when its grid is
	        // empty. buildCronExpress then reads all four grids again.
	        Log.i(TAG, "点击保存了");
	        //验证表达式
	        if(!validateCronExpress()){
	        	Log.i(TAG, "表达检查失败");
	        	return;
	        }else{
	        	//生成 cron 表达式
	        	String quartzCronExpess =  buildCronExpress();
	        	//校验表达式
	            Log.i(TAG, "cronExpress: "+quartzCronExpess );
	            // Nothing is saved here directly; renderDates stores the selection only after the
	            // preview yields at least one fire time. If buildCronExpress returned "", no times
	            // are produced and the user gets the not-found message.
	            renderDates(quartzCronExpess, false);
	        } 
	        break;
		}
    }
  
    /***
     * 动态构建复选框
     */ 

    
    void  initView() {
    	 // Creates the five preview TextViews once (500×50 px each); later renders only change
    	 // their text.
    	 linear_nextMatchingTimes = (LinearLayout)findViewById(R.id.linear_nextMatchingTimes);
       mDates = new ArrayList<TextView>();
        LinearLayout.LayoutParams dateLayoutParams = new LinearLayout.LayoutParams(500, 50);
        dateLayoutParams.setMargins(5, 5, 5, 5);  // left, top, right, bottom
        for (int i = 0; i < datesLength; i++) {
            TextView view = new TextView(this);
            mDates.add(view);
            view.setLayoutParams(dateLayoutParams);
            linear_nextMatchingTimes.addView(view);
        }


        // Month boxes are added to mMonths in label order, first row 1–8 then row 9–12, so list
        // index + 1 is the month.
        mMonths = new ArrayList<CheckBox>();
         linear_cron_mouth_first_field = (LinearLayout) findViewById(R.id.linear_cron_month_first_field);
         linear_cron_mouth_second_field = (LinearLayout) findViewById(R.id.linear_cron_month_second_field);   	
         mountsFullSelect = (CheckBox)findViewById(R.id.mouthsFullCheckBox);
         mountsFullSelect.setOnClickListener(new  FullCheckListener());
         
        //定义线性布局器参数，宽度和高度
         LinearLayout.LayoutParams monthLayoutParams = new LinearLayout.LayoutParams(screenWidth/9, 60);
         monthLayoutParams.setMargins(5, 5, 5, 5);  // left, top, right, bottom
         // Each month box gets its own MouthCheckListener; the listener only reads shared fields,
         // so one instance per box behaves the same as a shared one.
         for (String monthVal : firstMouthsTemplate) {
             CheckBox checkBox = new CheckBox(this);
             checkBox.setWidth(60);
             checkBox.setText(monthVal);
             checkBox.setOnCheckedChangeListener(new MouthCheckListener());
             checkBox.setLayoutParams(monthLayoutParams);
             mMonths.add(checkBox);
             linear_cron_mouth_first_field.addView(checkBox);
         }
         for (String monthVal : secondMouthsTemplate) {
             CheckBox checkBox = new CheckBox(this);
             checkBox.setText(monthVal);
             checkBox.setOnCheckedChangeListener(new MouthCheckListener());
             checkBox.setLayoutParams(monthLayoutParams);
             mMonths.add(checkBox);
             linear_cron_mouth_second_field.addView(checkBox);
         }
         
         mDays = new ArrayList<CheckBox>();
         linear_cron_day_first_field = (LinearLayout) findViewById(R.id.linear_cron_day_first_field);
         linear_cron_day_second_field = (LinearLayout) findViewById(R.id.linear_cron_day_second_field); 
      	  linear_cron_day_third_field = (LinearLayout) findViewById(R.id.linear_cron_day_third_field);
      	  linear_cron_day_fourth_field = (LinearLayout) findViewById(R.id.linear_cron_day_fourth_field); 
      	  daysFullSelect = (CheckBox)findViewById(R.id.daysFullSelectCheckBox);
      	  daysFullSelect.setOnClickListener(new  FullCheckListener());
         
      	 LinearLayout.LayoutParams dayLayoutParams = new LinearLayout.LayoutParams(screenWidth/9, 60);
      	 dayLayoutParams.setMargins(5, 5, 5, 5);  // left, top, right, bottom
         // Day boxes 1–31 over four rows; mDays ends with 31 entries whatever the month, and day
         // validity is left to Quartz.
         for (String daysVal : firstDaysTemplate) {
             CheckBox checkBox = new CheckBox(this);
             checkBox.setText(daysVal);
             checkBox.setOnCheckedChangeListener(new DayCheckListener());
             checkBox.setLayoutParams(dayLayoutParams);
             mDays.add(checkBox);
             linear_cron_day_first_field.addView(checkBox);
         }
         for (String daysVal : secondDaysTemplate) {
             CheckBox checkBox = new CheckBox(this);
             checkBox.setText(daysVal);
             checkBox.setOnCheckedChangeListener(new DayCheckListener());
             checkBox.setLayoutParams(dayLayoutParams);
             mDays.add(checkBox);
             linear_cron_day_second_field.addView(checkBox);
         }
         for (String daysVal : thirdDaysTemplate) {
             CheckBox checkBox = new CheckBox(this);
             checkBox.setText(daysVal);
             checkBox.setOnCheckedChangeListener(new DayCheckListener());
             checkBox.setLayoutParams(dayLayoutParams);
             mDays.add(checkBox);
             linear_cron_day_third_field.addView(checkBox);
         }
         for (String daysVal : fourthDaysTemplate) {
             CheckBox checkBox = new CheckBox(this);
             checkBox.setText(daysVal);
             checkBox.setOnCheckedChangeListener(new DayCheckListener());
             checkBox.setLayoutParams(dayLayoutParams);
             mDays.add(checkBox);
             linear_cron_day_fourth_field.addView(checkBox);
         }      
         
         mHours = new ArrayList<CheckBox>();
    	 linear_cron_hours_first_field = (LinearLayout) findViewById(R.id.linear_cron_hours_first_field);
    	 linear_cron_hours_second_field = (LinearLayout) findViewById(R.id.linear_cron_hours_second_field);
    	 linear_cron_hours_third_field = (LinearLayout) findViewById(R.id.linear_cron_hours_third_field);
  	    hoursFullSelect = (CheckBox)findViewById(R.id.hoursFullSelectCheckBox);
  	  hoursFullSelect.setOnClickListener(new  FullCheckListener());
        
    	LinearLayout.LayoutParams hourLayoutParams = new LinearLayout.LayoutParams(screenWidth/9, 60);
    	hourLayoutParams.setMargins(5, 5, 5, 5);  // left, top, right, bottom
        // Twenty-four hour boxes over three rows of eight.
        for (String hoursVal : firstHoursTemplate) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(hoursVal);
            checkBox.setOnCheckedChangeListener(new HourCheckListener());
            checkBox.setLayoutParams(hourLayoutParams);
            mHours.add(checkBox);
            linear_cron_hours_first_field.addView(checkBox);
        }
        for (String hoursVal : secondHoursTemplate) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(hoursVal);
            checkBox.setOnCheckedChangeListener(new HourCheckListener());
            checkBox.setLayoutParams(hourLayoutParams);
            mHours.add(checkBox);
            linear_cron_hours_second_field.addView(checkBox);
        }
        for (String hoursVal : thirdHoursTemplate) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(hoursVal);
            checkBox.setOnCheckedChangeListener(new HourCheckListener());
            checkBox.setLayoutParams(hourLayoutParams);
            mHours.add(checkBox);
            linear_cron_hours_third_field.addView(checkBox);
        }
        
        mMinutes = new ArrayList<CheckBox>();
 	   linear_cron_minutes_first_field = (LinearLayout) findViewById(R.id.linear_cron_minutes_first_field);
 	  linear_cron_minutes_second_field = (LinearLayout) findViewById(R.id.linear_cron_minutes_second_field);
       minutesFullSelect = (CheckBox)findViewById(R.id.minutesFullCheckBox);
       minutesFullSelect.setOnClickListener(new  FullCheckListener());
        
    	LinearLayout.LayoutParams minuteLayoutParams = new LinearLayout.LayoutParams(screenWidth/9, 60);
    	minuteLayoutParams.setMargins(5, 5, 5, 5);  // left, top, right, bottom
        // Twelve minute boxes: eight on the first row and four on the second.
        for (String minutesVal : firstMinutesTemplate) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(minutesVal);
            checkBox.setOnCheckedChangeListener(new MinuteCheckListener());
            checkBox.setLayoutParams(minuteLayoutParams);
            mMinutes.add(checkBox);
            linear_cron_minutes_first_field.addView(checkBox);
        }
        for (String minuteVal : secondMinutesTemplate) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(minuteVal);
            checkBox.setOnCheckedChangeListener(new MinuteCheckListener());
            checkBox.setLayoutParams(minuteLayoutParams);
            mMinutes.add(checkBox);
            linear_cron_minutes_second_field.addView(checkBox);
        }
 
    }

    /**
     * 获取用户选择的月
     * @return
     */
    String getSelectedMonths(){
        //由用户选择而确定
        String selectedMonths = "";
        // A checked full-select box gives "*" without reading the individual boxes.
        if(mountsFullSelect.isChecked()){
        	selectedMonths=selectedMonths+"*";
        }else{
        	 boolean hasSelectedItem = false;
        // Joins checked months in ascending order, with a comma before every item except the
        // first; for example, boxes 1, 3 and 12 checked give "1,3,12".
        for (int i = 0; i < mMonths.size(); i++) {
            if (mMonths.get(i).isChecked()) {
                int monthVal = i+1;
                if (!hasSelectedItem) {
                    selectedMonths += monthVal;
                    hasSelectedItem = true;
                } else if (hasSelectedItem) {
                    selectedMonths +=  "," + monthVal;
                }
            }
        }
        } 
        // An empty result means no box is checked; the prompt is shown, and callers treat "" as a
        // missing selection.
        if(selectedMonths.isEmpty()){
        	Toast.makeText(QuatavanApplication.getInstance(), "请选择月", 1000).show();
        }
        Log.i(TAG, "选择的月:"+selectedMonths);
        return selectedMonths;
    }
    
    /**
     * 获得用户选择的具体-天
     * @return
     */
    String getSelectedDays(){
        //由用户选择而确定  1-31日
        String selectedDays = "";
        if(daysFullSelect.isChecked()){
        	selectedDays=selectedDays+"*";
        }else{
        	  boolean hasSelectedItem = false;
        // Same joining as the months, with index + 1 as the day, so checking the 1st and 15th
        // gives "1,15".
        for (int i = 0; i < mDays.size(); i++) {
            if (mDays.get(i).isChecked()) {
                int dayVal = i+1;
                if (!hasSelectedItem) {
                    selectedDays += dayVal;
                    hasSelectedItem = true;
                } else if (hasSelectedItem) {
                    selectedDays += "," + dayVal;
                }
            }
        }
        }
        if(selectedDays.isEmpty()){
        	Toast.makeText(QuatavanApplication.getInstance(), "请选择日", 1000).show();
        }
        Log.i(TAG, "选择的日:"+selectedDays);
        return selectedDays;
    }
    
    /**
     * 获得用户选择的时
     * @return
     */
    String getSelectedHours(){
        //由用户选择而确定   0-23时
        String selectedHours = "";
        if(hoursFullSelect.isChecked()){
        	selectedHours=selectedHours+"*";
        }else{
        	 boolean hasSelectedItem = false;
        // The hour is the index itself, because the hour labels start at 00; checking 08 and 20
        // gives "8,20".
        for (int i = 0; i < mHours.size(); i++) {
            if (mHours.get(i).isChecked()) {
                int hourVal = i;
                if (!hasSelectedItem) {
                	selectedHours += hourVal;
                    hasSelectedItem = true;
                } else if (hasSelectedItem) {
                	selectedHours += "," + hourVal;
                }
            }
        }
        }
        if(selectedHours.isEmpty()){
        	Toast.makeText(QuatavanApplication.getInstance(), "请选择时", 1000).show();
        }
        Log.i(TAG, "选择的时:"+selectedHours);
        return selectedHours;
    }
 
    /**
     * 获得用户选择的分
     * @return
     */
    String getSelectedMinutes(){
        //由用户选择而确定
    	String selectedMinutes = "";
    	if(minutesFullSelect.isChecked()){
    		selectedMinutes=selectedMinutes+"*";
        }else{
        	 boolean hasSelectedItem = false;
        // Values come from minutesValueTemplate instead of the label, so checking the 00, 30 and
        // 55 boxes gives "0,30,55".
        for (int i = 0; i < mMinutes.size(); i++) {
            if (mMinutes.get(i).isChecked()) {
                if (!hasSelectedItem) {
                	selectedMinutes += minutesValueTemplate[i];
                    hasSelectedItem = true;
                } else if (hasSelectedItem) {
                	selectedMinutes += "," + minutesValueTemplate[i];
                }
            }
        }
        }
        if(selectedMinutes.isEmpty()){
        	Toast.makeText(QuatavanApplication.getInstance(), "请选择分", 1000).show();
        }
        Log.i(TAG, "选择的分:"+selectedMinutes);
        return selectedMinutes;
    }

    /**
     * 生成quartz的cron表达式
     *
     * @return 若cron表达式合法，则返回cron表达式;若cron表达式非法，则返回空字符串
     */
    private String buildCronExpress() {
        //定义cron表达式的格式   秒 分 时 日 月 星期
        String quartzCronExpess = "0 "+getSelectedMinutes()+" "+getSelectedHours() +" "
        		+ getSelectedDays()+" "+getSelectedMonths()+" ?";

        Log.i(TAG, "cron表达式: " + quartzCronExpess);
        // The getters run left to right in the concatenation above (minutes, hours, days, months).
        // Day-of-week is always "?", because Quartz needs "?" in either day-of-month or
        // day-of-week. For example, minutes 0 and 30, hour 8, all days and months 1 and 3 give "0
        // 0,30 8 * 1,3 ?". An invalid result becomes "".
        boolean isCronExpressValid = CronExpression.isValidExpression(quartzCronExpess);
        if (!isCronExpressValid) {
            Log.i(TAG, "定时任务cron定义错误");
            quartzCronExpess = "";
        }
        return quartzCronExpess;
    }
    /**
     * 验证 表达式的合法性
     * @return
     */
    private boolean validateCronExpress(){
    	boolean flag;
    	// The || stops at the first empty grid, so only that grid's prompt appears. The check runs
    	// in the order months, days, hours, minutes.
    	if(getSelectedMonths().isEmpty()||getSelectedDays().isEmpty()||getSelectedHours().isEmpty()||getSelectedMinutes().isEmpty()){
    		flag =false;
    	}
    	else{
    		flag = true;
    	}
    	return flag;
    }
    /**
     * 生成未来日期
     *
     * @param quartzCronExpess 定时任务cron表达式
     * @return 返回未来五次日期
     */
    private String[] getNextFiveDates(final String quartzCronExpess) {
        // Slots stay null unless a fire time fills them; renderDates checks slot 0 for null to
        // detect that nothing was found.
        String[] dates = new String[datesLength];
        try {
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(quartzCronExpess);
            // A null calendar means no calendar exclusions. At most five times are requested, so
            // the list always fits into the five-slot array.
            List<Date> list = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 5);
            for (int i = 0; i < list.size(); i++) {
                // Fire times are formatted in the same Chinese year/month/day pattern that the
                // preview rows show.
                dates[i] = DateUtil.format(list.get(i), "yyyy年MM月dd日 HH时mm分ss秒");
                Log.i(TAG, dates[i]);
            }
            //Second Minute  Hour   Day-of-month    Month   Day-of-Week  Year (optional field)
        } catch (Exception e) {
            // A failure to parse or compute is only logged; the caller then sees an all-null array
            // and reports that no execution time exists.
            Log.i(TAG, "获取执行时间出错: " + e.getMessage());
        }
        return dates;
    }

    /**
     * 计算并显示未来执行时间，点击保存时设置定时任务
     *
     * @param quartzCronExpess 定时任务cron表达式
     * @param isInit 是否在界面首次加载的时候执行renderDates,  true: 首次加载 false 点击保存
     */
    private void renderDates(final String quartzCronExpess, final boolean isInit) {
        // Clears old preview text before computing, so a failed or empty result does not leave
        // stale times on screen.
        initDates();
        // No subscribeOn is applied, so the computation runs on the thread that calls renderDates.
        // The timeout emits an error if no item arrives within one second, and observeOn delivers
        // results to the main thread before views are touched.
        Observable.create(new ObservableOnSubscribe<String[]>() {
            @Override
            public void subscribe(ObservableEmitter<String[]> observableEmitter) throws Exception {
                String[] dates = getNextFiveDates(quartzCronExpess);
                observableEmitter.onNext(dates);
                observableEmitter.onComplete();
            }
        })
                .timeout(1000, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dates -> {
                        // A null first slot means the expression produced no fire time or could
                        // not be parsed.
                        if (dates[0] == null) {
                        	Toast.makeText(QuatavanApplication.getInstance(), "执行时间不存在! 请重新设置", 1000).show();
                            mDates.get(0).setText("执行时间不存在! 请重新设置!");
                            return;
                        }
                        // If fewer than five times exist, the later rows get the remaining null
                        // slots.
                        for (int i = 0; i < datesLength; i++) {
                            mDates.get(i).setText(dates[i]);
                            Log.i(TAG, "date: " + dates[i]);
                        }

                        // Storage happens only on the save path, and only after at least one fire
                        // time was found; a preview at start-up never writes back.
                        if (!isInit) {
                            //如果点击了保存按钮
                        	Toast.makeText(QuatavanApplication.getInstance(), "设置成功", 1000).show();
                            // The four arguments go in the order months, days, hours, minutes,
                            // which is the same order intRenderTimes expects at indexes 0 to 3.
                            // The getters re-read the boxes, which still match the expression
                            // built by the caller.
                            RebootManager.getInstance().setCronExpress(getSelectedMonths(), getSelectedDays(), getSelectedHours(), getSelectedMinutes());
                        }
                    },
                    throwable -> {
                    	// Covers timeout and other stream errors; nothing is stored in this case.
                    	Toast.makeText(QuatavanApplication.getInstance(), "设置失败,请重试", 1000).show();
                        Log.e(TAG, "renderDates occur: " + throwable.getCause());
                    });
    }
    /***
     * 每次渲染前，清空执行时间点
     */
    private void initDates() {
        // Assumes initView has already created all datesLength preview views.
        for (int i = 0; i < datesLength; i++) {
            mDates.get(i).setText("");
        }
    }

    /***
     * 初始化cron 表达式,并渲染界面
     */
    private void intRenderTimes() {
        // Entries are read as index 0 months, 1 days, 2 hours, 3 minutes, each either "*" or a
        // comma list of plain numbers.
        ArrayList<String> cronExpressList = RebootManager.getInstance().bringCronExpress();
        Log.i(TAG, cronExpressList.toString());
        // With no stored entries the grids stay empty and no preview is computed.
        if(cronExpressList.size()==0)return;
        for(int i =0;i<cronExpressList.size();i++){
        	if(i==0){
        		//初始化月份
        		Log.i(TAG, i+" "+cronExpressList.get(i));
        		// callOnClick runs FullCheckListener without toggling the box, so every month box
        		// is then checked to match. The continue skips the index checks below for this
        		// entry only.
        		if(cronExpressList.get(i).equals("*")){
        			mountsFullSelect.setChecked(true);
        			mountsFullSelect.callOnClick();
        			continue;
        		}
        		// Each stored month is converted to a zero-based index; a value outside 1–12 or a
        		// non-number throws here.
        		String[] months = cronExpressList.get(i).split(",");
        		for(String month:months){
        			mMonths.get(Integer.parseInt(month)-1).setChecked(true);
        		}
        	}
        	if(i==1){
        		//初始化日期
        		Log.i(TAG, i+" "+cronExpressList.get(i));
        		if(cronExpressList.get(i).equals("*")){
        			daysFullSelect.setChecked(true);
        			daysFullSelect.callOnClick();
        			continue;
        		}
        		String[] days = cronExpressList.get(i).split(",");
        		for(String day:days){
        			 mDays.get(Integer.parseInt(day)-1).setChecked(true);
        		}
        	}
        	if(i==2){
        		//初始化小时
        		Log.i(TAG, i+" "+cronExpressList.get(i));
        		if(cronExpressList.get(i).equals("*")){
        			hoursFullSelect.setChecked(true);
        			hoursFullSelect.callOnClick();
        			continue;
        		}
        		String[] hours = cronExpressList.get(i).split(",");
        		for(String hour:hours){
        			// The stored hour is used directly as the index, because the hour boxes start
        			// at 0.
        			mHours.get(Integer.parseInt(hour)).setChecked(true);
        		}
        	}
        	
        	if(i==3){
        		//初始化分钟
        		Log.i(TAG, i+" "+cronExpressList.get(i));
        		if(cronExpressList.get(i).equals("*")){
        			minutesFullSelect.setChecked(true);
        			minutesFullSelect.callOnClick();
        			continue;
        		}
        		String[] minutes = cronExpressList.get(i).split(",");
        		for(String minute:minutes){
        			// Stored minutes are matched by string to minutesValueTemplate; a value that
        			// is not a five-minute step, such as "7", checks no box.
        			for(int j=0;j<minutesValueTemplate.length;j++){
        				if(minutesValueTemplate[j].equals(minute)){
        					mMinutes.get(j).setChecked(true);
        				}
        			}
        			}
        	}
        }
         // Rebuilt from the stored strings rather than from the boxes, so a non-empty list must
         // hold at least four entries. For example, ["1,3","*","8","0,30"] gives "0 0,30 8 * 1,3
         // ?".
         final String quartzCronExpess = "0 "+cronExpressList.get(3)+" "+cronExpressList.get(2)+" "
        		+cronExpressList.get(1)+" "+cronExpressList.get(0)+" ?";
        Log.i(TAG, "quartzCronExpress"+quartzCronExpess);
        renderDates(quartzCronExpess,true);
    }
    
    /***
     * 分钟选择监听器
     *
     */
    class MinuteCheckListener implements CompoundButton.OnCheckedChangeListener{
   	 
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Any box being unchecked also unchecks the full-select box. setChecked does not fire
			// its click listener, so the other minute boxes keep their state.
			if(!isChecked){
				minutesFullSelect.setChecked(isChecked);
				return;
			}else{
				// After a box is checked, the full-select box is checked only if all twelve minute
				// boxes are now checked; the first unchecked box ends the scan.
				for(int i=0;i<mMinutes.size();i++){
					if(!mMinutes.get(i).isChecked()){
						return;
					}	
				}
				minutesFullSelect.setChecked(true);
			}			
		}

   }
    
    /***
     * 时选择监听器
     *
     */
 class HourCheckListener implements CompoundButton.OnCheckedChangeListener{
   	 
		/**
		 * Same rule as the minute listener, applied to the twenty-four hour boxes and
		 * hoursFullSelect.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(!isChecked){
				hoursFullSelect.setChecked(isChecked);
				return;
			}else{
				for(int i=0;i<mHours.size();i++){
					if(!mHours.get(i).isChecked()){
						return;
					}	
				}
				hoursFullSelect.setChecked(true);
			}	
		}

   }
 
 /***
  * 日选择监听器
  *
  */
class DayCheckListener implements CompoundButton.OnCheckedChangeListener{
	 
	/**
	 * Same rule, applied to the thirty-one day boxes and daysFullSelect.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(!isChecked){
			daysFullSelect.setChecked(isChecked);
			return;
		}else{
			for(int i=0;i<mDays.size();i++){
				if(!mDays.get(i).isChecked()){
					return;
				}	
			}
			daysFullSelect.setChecked(true);
		}	
	}

}

 
 /***
  * 月选择监听器
  *
  */
 class MouthCheckListener implements CompoundButton.OnCheckedChangeListener{
	 
	/**
	 * Same rule, applied to the twelve month boxes and mountsFullSelect.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(!isChecked){
			mountsFullSelect.setChecked(isChecked);
			return;
		}else{
			for(int i=0;i<mMonths.size();i++){
				if(!mMonths.get(i).isChecked()){
					return;
				}	
			}
			mountsFullSelect.setChecked(true);
		}
		
	}

}

  /***
   * 各时间选择区域的复选框按钮监听器
   *
   */
    class FullCheckListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Runs after a click has already toggled the box, or from callOnClick in
			// intRenderTimes. Each grid box then takes the full-select box's current state.
			CheckBox fullCheckBox = (CheckBox)v;
			switch(fullCheckBox.getId()){
			case R.id.daysFullSelectCheckBox:
				// Each setChecked that changes a box fires that box's change listener. When
				// checking all boxes, the last one finds every box checked and leaves the
				// full-select box checked.
				for(CheckBox dayCheckBox:mDays){
					dayCheckBox.setChecked(fullCheckBox.isChecked());
				}
				break;
			case R.id.hoursFullSelectCheckBox:
				 for(CheckBox hourCheckBox:mHours){
					 hourCheckBox.setChecked(fullCheckBox.isChecked());
				 }
				break;
			case R.id.minutesFullCheckBox:
				for(CheckBox minuteCheckBox:mMinutes){
					minuteCheckBox.setChecked(fullCheckBox.isChecked());
				}
				break;
			case R.id.mouthsFullCheckBox:
				for(CheckBox monthCheckBox:mMonths){
					monthCheckBox.setChecked(fullCheckBox.isChecked());
				}
				break;
			}
		}
    	
    }
}
