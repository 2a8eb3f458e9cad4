/*
 * Background service that turns door-open results and ad-playback completions into hourly per-ad
 * counters in the local database and uploads aged hours to the ads API. onCreate registers three
 * actions through listenLocalBroadcast, and onHandleIntent dispatches them: a door-open success or
 * failure increments effectiveCount for the ad named by the static current ids, while a playback
 * completion increments totalCount for the ad named in the intent extras. Both paths find or
 * create one row keyed by community, device, ad order, media and the yyyyMMddHH hour. An hourly
 * RxJava timer on the io scheduler runs upload, which sends rows older than two hours back and
 * deletes them only after the server reports success.
 */
package com.quatavan.ad;

import android.content.Intent;
import android.content.IntentFilter;

import cn.quatavan.utils.DateUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.ad.Entity.AdOrderStatistics;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AdService extends BaseService {

    public static final String TAG = "AdService";

    /**
     * The ad that door-open events are credited to; both start empty, which fails
     * checkValidMediaInfo, so saveAdRecord records nothing until each holds a positive numeric id.
     */
    public static String currentAdOrderId = "";
    public static String currentMediaId = "";

    private QuatavanApiService quatavanApiService;
    private JlbControlApiService controlApiService;
    /**
     * Handle on the hourly timer, disposed in onDestroy so upload stops firing once the service
     * ends.
     */
    private Disposable disposable;

    public AdService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.i(TAG, "初始化AdService");

        quatavanApiService = QuatavanApiService.getInstance();
        controlApiService = JlbControlApiService.getInstance();

        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_AUTH__FAILURE_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_AD_ORDER_MEDIA_ON_COMPLETE_ACTION"));

        //每小时上报一次
        disposable = Observable.interval(1, TimeUnit.HOURS).subscribeOn(Schedulers.io())
                .subscribe(
                        new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                // interval emits its first tick one hour after subscribing, not
                                // immediately, so nothing is uploaded during the service's first
                                // hour.
                                upload();
                            }
                        }
                );
    }

    @Override
    public void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents without an action are ignored, and unknown actions fall through the empty
        // default.
        if (intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION":
                LogUtil.i(TAG, "广告服务接收开门成功回调");
                // The door-open outcome is only logged inside saveAdRecord; success and failure
                // both add one effective play.
                saveAdRecord(true);
                break;
            case "QUATAVAN_OPEN_AUTH__FAILURE_ACTION":
                LogUtil.i(TAG, "广告服务接收开门失败回调");
                saveAdRecord(false);
                break;
            case "QUATAVAN_AD_ORDER_MEDIA_ON_COMPLETE_ACTION":

                LogUtil.i(TAG, "广告服务接收广告播放完成回调");
                // Missing extras arrive as null and are rejected by checkValidMediaInfo.
                saveAdCompleted(
                        intent.getStringExtra("adOrderId"),
                        intent.getStringExtra("mediaId")
                );
                break;
            default:
        }
    }

    /**
     * Rejects null, empty or whitespace-only values, then needs both ids to parse as longs above
     * zero: "12" and "34" pass, "0" fails the range check, and "abc" throws NumberFormatException,
     * which is logged and gives false.
     */
    private boolean checkValidMediaInfo(String communitCode, String deviceId, String adOrderId, String mediaId) {
        if (StringUtils.isEmpty(communitCode)
                || StringUtils.isBlank(communitCode)
                || StringUtils.isEmpty(deviceId)
                || StringUtils.isBlank(deviceId)
                || StringUtils.isEmpty(adOrderId)
                || StringUtils.isBlank(adOrderId)
                || StringUtils.isEmpty(mediaId)
                || StringUtils.isBlank(mediaId)) {
            return false;
        }

        try {
            long id_1 = Long.valueOf(adOrderId);
            long id_2 = Long.valueOf(mediaId);
            if (id_1 > 0 && id_2 > 0) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            return false;
        }

        return false;
    }

    /**
     * Adds one completed playback to this hour's row for the ad; a new row starts with totalCount
     * 1 and effectiveCount 0.
     */
    private void saveAdCompleted(String adOrderId, String mediaId) {
        try {
            LogUtil.i(TAG, "广告完成播放计数");

            String deviceID_2 = QuatavanApplication.getInstance().getDeviceId_2();
            String commCode = QuatavanApplication.getInstance().getCommunityCode();

            LogUtil.i(TAG, "广告完成播放计数.设备ID: " + deviceID_2);
            LogUtil.i(TAG, "广告完成播放计数.小区编号: " + commCode);
            LogUtil.i(TAG, "广告完成播放计数.广告订单ID: " + adOrderId);
            LogUtil.i(TAG, "广告完成播放计数.广告媒体ID: " + mediaId);

            if (!checkValidMediaInfo(commCode, deviceID_2, adOrderId, mediaId)) {
                LogUtil.i(TAG, "广告信息异常");
                return;
            }

            // Hour bucket as a ten-digit integer, so consecutive hours within one day differ by 1
            // and larger values are later hours.
            int timeHour = Integer.valueOf(DateUtil.format(TimeUtil.newDate(), "yyyyMMddHH"));

            AdOrderStatistics adOrderStatistics = AdDbManager.getInstance().findAdOrderStatisticsFirst(commCode, deviceID_2, adOrderId, mediaId, timeHour);
            if (adOrderStatistics == null) {
                adOrderStatistics = AdDbManager.getInstance().createAdOrderStatistics();

                // The new row's id is the current time in milliseconds.
                adOrderStatistics.setId(TimeUtil.currentTimeMillis());

                adOrderStatistics.setCommunityCode(commCode);

                adOrderStatistics.setDeviceId(deviceID_2);
                adOrderStatistics.setAdOrderId(adOrderId);
                adOrderStatistics.setMediaId(mediaId);

                adOrderStatistics.setEffectiveCount(0);
                adOrderStatistics.setTotalCount(1);

                adOrderStatistics.setTimeHour(timeHour);

                // A failed create or update is logged and dropped, so that play goes uncounted.
                try {
                    adOrderStatistics.create();
                    LogUtil.i(TAG, "Create ad order statistics: " + adOrderStatistics.toJsonString());
                } catch (SQLException e) {
                    LogUtil.e(TAG, e);
                }
            } else {
                adOrderStatistics.setTotalCount(adOrderStatistics.getTotalCount() + 1);

                try {
                    adOrderStatistics.update();
                    LogUtil.i(TAG, "Update ad order statistics: " + adOrderStatistics.toJsonString());
                } catch (SQLException e) {
                    LogUtil.e(TAG, e);
                }
            }
        } catch (Throwable e) {
            // Any other failure, such as an unparsable hour, is logged so the intent handler never
            // throws.
            LogUtil.e(TAG, e);
        }
    }

    /**
     * Mirror of saveAdCompleted for door-open events: a new row starts with effectiveCount 1 and
     * totalCount 0, so one row collects both counts for the same ad and hour.
     */
    private void saveAdRecord(boolean openDoorResult) {
        try {
            LogUtil.i(TAG, "保存广告有效播放记录");

            String deviceID_2 = QuatavanApplication.getInstance().getDeviceId_2();
            String commCode = QuatavanApplication.getInstance().getCommunityCode();
            // The static ids are read once so the validity check and the row key use the same
            // values.
            String adOrderId = currentAdOrderId;
            String mediaId = currentMediaId;

            LogUtil.i(TAG, "广告播放记录.设备ID: " + deviceID_2);
            LogUtil.i(TAG, "广告播放记录.小区编号: " + commCode);
            LogUtil.i(TAG, "广告播放记录.开门状态: " + openDoorResult);
            LogUtil.i(TAG, "广告播放记录.当前广告订单ID: " + adOrderId);
            LogUtil.i(TAG, "广告播放记录.当前广告媒体ID: " + mediaId);

            if (!checkValidMediaInfo(commCode, deviceID_2, adOrderId, mediaId)) {
                LogUtil.i(TAG, "小区编号异常, 无法保存广告播放记录");
                return;
            }

            int timeHour = Integer.valueOf(DateUtil.format(TimeUtil.newDate(), "yyyyMMddHH"));

            AdOrderStatistics adOrderStatistics = AdDbManager.getInstance().findAdOrderStatisticsFirst(commCode, deviceID_2, adOrderId, mediaId, timeHour);

            if (adOrderStatistics == null) {
                adOrderStatistics = AdDbManager.getInstance().createAdOrderStatistics();

                adOrderStatistics.setId(TimeUtil.currentTimeMillis());

                adOrderStatistics.setCommunityCode(commCode);

                adOrderStatistics.setDeviceId(deviceID_2);
                adOrderStatistics.setAdOrderId(adOrderId);
                adOrderStatistics.setMediaId(mediaId);

                adOrderStatistics.setEffectiveCount(1);
                adOrderStatistics.setTotalCount(0);

                adOrderStatistics.setTimeHour(timeHour);

                try {
                    adOrderStatistics.create();
                    LogUtil.i(TAG, "Create ad order statistics: " + adOrderStatistics.toJsonString());
                } catch (SQLException e) {
                    LogUtil.e(TAG, e);
                }
            } else {
                adOrderStatistics.setEffectiveCount(adOrderStatistics.getEffectiveCount() + 1);

                try {
                    adOrderStatistics.update();
                    LogUtil.i(TAG, "Update ad order statistics: " + adOrderStatistics.toJsonString());
                } catch (SQLException e) {
                    LogUtil.e(TAG, e);
                }
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, e);
        }
    }

    /**
     * Uploads every row for this community and device older than the cutoff, then deletes exactly
     * those rows if the server accepts them.
     */
    private void upload() {
        try {
            int timeHour = Integer.valueOf(DateUtil.format(TimeUtil.newDate(), "yyyyMMddHH"));

            // The finder is strict, so the current hour and the two before it are held back: when
            // timeHour ends in 15, lastHour ends in 13, rows for hours 13, 14 and 15 stay, and 12
            // and earlier are sent.
            int lastHour = timeHour - 2;

            LogUtil.i(TAG, "upload ad order statistics: " + lastHour);

            JsonArray recordsArray = new JsonArray();

            final List<AdOrderStatistics> list = AdDbManager.getInstance().findAdOrderStatisticsByDateHour(
                    QuatavanApplication.getInstance().getCommunityCode(),
                    QuatavanApplication.getInstance().getDeviceId_2(),
                    lastHour
            );

            // A null list means the query failed; an empty array is still sent in that case.
            if (list != null) {
                for (AdOrderStatistics record : list) {
                    LogUtil.i(TAG, "ad record: " + record.toJsonString());

                    recordsArray.add(record.toJsonObject());
                }
            } else {
                LogUtil.i(TAG, "ad record is empty");
            }

            // The list is captured as final so the callback deletes exactly the rows that were
            // serialized, not rows added since.
            JlbAdsApiService.getInstance().uploadAdRecords(
                    recordsArray,
                    new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                        @Override
                        public void onSuccess(JsonObject data) {
                            LogUtil.i(TAG, "upload ad records onSuccess:" + data.toString());

                            if (list != null) {
                                for (AdOrderStatistics record : list) {
                                    LogUtil.i(TAG, "delete ad record: " + record.toJsonString());
                                    try {
                                        // Rows are deleted one by one; a failed delete leaves that
                                        // row in place, and the next run uploads it again.
                                        record.delete();
                                        LogUtil.i(TAG, "delete ad record successful");
                                    } catch (SQLException e) {
                                        LogUtil.e(TAG, e);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(String resultMessage, String errorCode, String errorMsg) {
                            // Nothing is deleted on failure, so the same rows, plus any that have
                            // aged since, are sent on the next hourly run.
                            LogUtil.i(TAG, "upload ad records onFailure:" + resultMessage + " errorCode: " + errorCode + " errorMsg: " + errorMsg);
                        }
                    }
            );
        } catch (Throwable e) {
            // Catching everything keeps exceptions out of the interval subscriber, where one would
            // end the subscription and stop the hourly timer.
            LogUtil.e(TAG, e);
        }
    }
}
