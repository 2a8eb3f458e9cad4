/*
 * Turns elevator call requests into EleJinBoApi calls, one per Floor, spaced one second apart, but
 * only while the elevator_config flag is above zero. Intents carry a Serializable set of Floor
 * under FLOORS, with either UNLOCK_CALL_ACTION or the open-auth success action whose
 * local-broadcast filter onCreate registers. Other code reaches the unlockCall overloads through
 * getInstance.
 */
package com.quatavan.elevator;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.quatavan.base.elevator.EleJinBoApi;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.Floor;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ElevatorService extends BaseService {
    public static final String LOG_TAG = "ElevatorService";

    public static final String UNLOCK_CALL_ACTION = "unlockCall";
    public static final String FLOORS = "floors";

    /**
     * Set by onCreate, so getInstance returns null until the service has been created.
     */
    private static ElevatorService instance;

    EleJinBoApi eleJinBoApi;

    public ElevatorService() {
        super(ElevatorService.class.getSimpleName());
    }

    public static ElevatorService getInstance() {
        if (instance == null) {
            return null;
        }
        return instance;
    }


    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "梯控服务初始化成功");
        super.onCreate();
        instance = this;
        eleJinBoApi = EleJinBoApi.getInstance();
        // The same action string that onHandleIntent handles as its second case.
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        // Checked before the extras are read, so requests that arrive while the feature is off are
        // dropped entirely.
        if (!elevatorEnabled()) {
            return;
        }

        Log.i(LOG_TAG, "梯控服务接收指令:" + intent.getAction());
        // Unchecked cast, so the extra must hold a Set of Floor. A missing extra gives null, and
        // both cases then do nothing.
        Set<Floor> floors = (Set<Floor>) intent.getSerializableExtra(FLOORS);
        switch (intent.getAction()) {
            case UNLOCK_CALL_ACTION:
                if (floors == null) {
                    break;
                }
                unlockCall(floors);
                break;
            case "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION":
                if (floors == null) {
                    break;
                }
                Log.i(LOG_TAG, "梯控服务接收到开门鉴权成功发来的广播>>>" + intent.getAction());
                unlockCall(floors);
                break;
        }

    }

    public boolean elevatorEnabled() {
        SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("elevator_config",
                MODE_PRIVATE);
        // A missing key reads as 0, so the feature stays off until a positive value is stored.
        Integer enabled = Integer.valueOf(sp.getInt("elevator_enabled", 0));
        return enabled > 0;
    }

    public boolean unlockCall(String floor, String room) {
        return unlockCall(new Floor(floor, room));
    }

    public boolean unlockCall(Floor f) {
        return eleJinBoApi.call(f.getFloor(), f.getRoom());
    }

    /**
     * TreeSet sorts the floors by Floor's natural ordering and drops duplicates under that
     * ordering, so Floor must be Comparable.
     */
    public boolean unlockCall(List<Floor> floors) {
        return unlockCall(new TreeSet<>(floors));
    }

    public boolean unlockCall(Set<Floor> floors) {
        Log.i(LOG_TAG, "unlockCall");
        for (Floor floor : floors) {
            // The sleep comes first, so even the first floor waits one second. If the sleep is
            // interrupted, the call for that floor is skipped and the loop moves on to the next
            // one.
            try {
                Thread.sleep(1000);
                Log.i(LOG_TAG, "unlockCall:" + floor.getFloor());
                unlockCall(floor);
            } catch (InterruptedException e) {
                LogUtil.e(LOG_TAG, e);
            }
        }
        // Per-floor call results are ignored, so this overload reports true whatever happened.
        return true;
    }

    public static Floor createFloor(String floor) {
        return new Floor(floor);
    }

    public static Floor createFloor(String floor, String room) {
        return new Floor(floor, room);
    }
}
