/*
 * Schedules a periodic device reboot from a cron pattern kept in SharedPreferences. Settings
 * writes (setCronExpress, setRebootState) commit to the "reboot" and "reboot_state" files and then
 * send local broadcasts; RebootService receives those and calls back into startCronJob, setCronJob
 * or stop. When the pattern fires, the scheduled task only broadcasts QUATAVAN_REBOOT_ACTION, and
 * reboot() is called from RebootService in response. The singleton's scheduler and
 * rebootRunningTaskId track the single active task, which start() creates and stop() removes.
 */
package com.quatavan.reboot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.ArrayList;

public class RebootManager {
    private static RebootManager instance;
    private static LocalBroadcastManager localBroadcastManager;
    /**
     * Created once together with the singleton; all scheduling goes through this one instance.
     */
    private static Scheduler scheduler;

    /**
     * Empty string means no task is scheduled; start() and setCronJob() use this to choose between
     * scheduling a new task and rescheduling.
     */
    private String rebootRunningTaskId = "";

    private RebootManager(){}

    public static RebootManager getInstance(){
        if(instance == null){
            instance = new RebootManager();
            localBroadcastManager = LocalBroadcastManager.getInstance(QuatavanApplication.getInstance());
            scheduler = new Scheduler();
        }
        return instance;
    }

    /**
     * Builds a five-field pattern in the order minute, hour, day, month, then "*" for any weekday.
     * For example minutes "0", hours "3", days "*", months "*" gives "0 3 * * *". An empty months
     * value means no schedule is saved, and "" is returned.
     */
    public String bringCronExpressFromFile(){
        SharedPreferences sharedPref = QuatavanApplication.getInstance().getSharedPreferences("reboot", Context.MODE_PRIVATE);
        String cron = "";
        String cronMonth = sharedPref.getString("months", "");
        String cronDay = sharedPref.getString("days", "");
        String cronHour = sharedPref.getString("hours", "");
        String cronMinute = sharedPref.getString("minutes", "");
        if(cronMonth.isEmpty()){
            return cron;
        }
        cron = cronMinute + " " + cronHour + " " + cronDay + " " + cronMonth + " *";
        Log.i(RebootService.TAG, "cronExpress:"+cron);
        return cron;
    }

    /**
     * Returns the saved fields in the order month, day, hour, minute, or an empty list when months
     * is empty.
     */
    public ArrayList<String> bringCronExpress(){
        ArrayList<String> cron = new ArrayList<>();
        SharedPreferences sharedPref = QuatavanApplication.getInstance().getSharedPreferences("reboot", Context.MODE_PRIVATE);
        String month = sharedPref.getString("months", "");
        String day = sharedPref.getString("days", "");
        String hour = sharedPref.getString("hours", "");
        String minute = sharedPref.getString("minutes", "");
        if(month.isEmpty()){
            return cron;
        }
        cron.add(month);
        cron.add(day);
        cron.add(hour);
        cron.add(minute);
        return cron;
    }
    public boolean isSetCronExpressInFile(){
        SharedPreferences sharedPref = QuatavanApplication.getInstance().getSharedPreferences("reboot", Context.MODE_PRIVATE);
        // A non-empty months entry is the marker that a schedule has been saved.
        return !sharedPref.getString("months", "").isEmpty();
    }

    public void setCronExpress(String cronMonth, String cronDay, String cronHour, String cronMinute){
        //保存在文件中
        SharedPreferences sharedPref = QuatavanApplication.getInstance().getSharedPreferences("reboot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("weeks", "?");
        editor.putString("months", cronMonth);
        editor.putString("days", cronDay);
        editor.putString("hours", cronHour);
        editor.putString("minutes", cronMinute);
        editor.putString("seconds", "0");
        // commit() writes synchronously, so RebootService, which reacts to the broadcast, reads
        // the new values; no broadcast is sent when the write fails.
        if(editor.commit()){
            localBroadcastManager.sendBroadcast(new Intent("QUATAVAN_REBOOT_SERVICE_SET_ACTION"));
        }
    }
    public boolean getRebootState(){
        SharedPreferences sharedPref = QuatavanApplication.getInstance().getSharedPreferences("reboot_state", Context.MODE_PRIVATE);
        // Defaults to false, so scheduled reboots stay off until enabled once.
        return sharedPref.getBoolean("state", false);
    }
    public void setRebootState(boolean state) {
        SharedPreferences sharedPref = QuatavanApplication.getInstance().getSharedPreferences("reboot_state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("state", state);
        if(editor.commit()){
            if(state){
                localBroadcastManager.sendBroadcast(new Intent("QUATAVAN_REBOOT_ENABLE_ACTION"));
            }else {
                localBroadcastManager.sendBroadcast(new Intent("QUATAVAN_REBOOT_DISABLE_ACTION"));
            }
        }
    }

    public void startCronJob(){
        if(getRebootState() && isSetCronExpressInFile()){
            String cron = bringCronExpressFromFile();
            Log.i(RebootService.TAG, "cron express: "+cron);
            start(cron);
        }else {
            Log.i(RebootService.TAG,"root state disabled or cron express not in file");
        }
    }


    /**
     * Applies a changed pattern: with no scheduled task it schedules one; otherwise it reschedules
     * the existing task id, so that id stays valid for stop().
     */
    public void setCronJob(){
        if(getRebootState() && isSetCronExpressInFile()){
            String cron = bringCronExpressFromFile();
            if(rebootRunningTaskId.isEmpty()){
                start(cron);
            }else{
                Log.i(RebootService.TAG, "scheduler reschedule: "+rebootRunningTaskId);
                scheduler.reschedule(rebootRunningTaskId, cron);
            }
        }
    }

    public void enableCronJob() {
        startCronJob();
    }

    public void disableCronJob(){
        stop();
    }
    public void stopCronJob(){
        stop();
    }

    public void reboot(){
        BoardService.getBoardApi().reboot();
    }
    /**
     * Returns early when a task already exists in a running scheduler, so repeated start or enable
     * broadcasts do not add a second reboot task.
     */
    private void start(String cron){
        if(scheduler.isStarted() && !rebootRunningTaskId.isEmpty()){
            Log.i(RebootService.TAG,"scheduler is started or reboot running task id is empty");
            return;
        }
        // The task only broadcasts; the reboot itself happens when RebootService receives
        // QUATAVAN_REBOOT_ACTION.
        rebootRunningTaskId = scheduler.schedule(cron, () -> {
            Log.i(RebootService.TAG, "reboot 触发");
            localBroadcastManager.sendBroadcast(new Intent("QUATAVAN_REBOOT_ACTION"));
        });
        if(!scheduler.isStarted()) {
            Log.i(RebootService.TAG, "start scheduler");
            scheduler.start();
        }
    }
    /**
     * Clears the task id only when the scheduler was running, so the next start() schedules a
     * fresh task.
     */
    private void stop(){
        if(scheduler.isStarted()) {
            Log.i(RebootService.TAG, "stop scheduler");
            scheduler.stop();
            if(!rebootRunningTaskId.isEmpty()){
                scheduler.deschedule(rebootRunningTaskId);
            }
            rebootRunningTaskId = "";
        }else{
            Log.i(RebootService.TAG,"scheduler is not started");
        }
    }
}
