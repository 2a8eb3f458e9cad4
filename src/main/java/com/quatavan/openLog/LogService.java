/*
 * Records each door-open attempt as a local database row and uploads those rows and their snapshot
 * images to a server in the background. onHandleIntent takes the auth success and failure intents,
 * stores a row through doOpenLog under a fresh UUID, and takePicture gets a snapshot saved under
 * that UUID, either by copying an existing face capture or by asking the camera for one. Two Rx
 * interval timers started in onCreate post LogHandleTask every 20 s and ImageHandleTask every 40 s
 * onto two HandlerThreads. The handing and imageHanding flags stop a timer from posting while a
 * run is active. An image's base name is its open id, which is how a picture is matched to its log
 * row on upload.
 */
package com.quatavan.openLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import cn.quatavan.ftp.common.FtpUploader;
import cn.quatavan.utils.DateUtil;
import cn.quatavan.utils.FileUtil;
import cn.quatavan.utils.GsonUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiResponse;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.OpenLog;
import com.quatavan.db.DBService;
import com.quatavan.service.support.BaseService;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.util.LogUtil;
import com.quatavan.util.NetWorkUtils;
import com.quatavan.util.TimeUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 开门日志上传服务
 */
public class LogService extends BaseService {
    /**
     * Intent extra key under which onHandleIntent expects a serialized OpenLog.
     */
    public static final String OPEN_LOG = "openLog";
    /**
     * Intent extra key for the path of an already captured face picture, which takePicture copies
     * into the save directory.
     */
    public static final String OPEN_PICTURE = "openPicture";
    public static final String UPLOAD_OPEN_LOG = "uploadOpenLog";
    public static final String LOG_TAG = "LogService";
    /**
     * Delay in milliseconds (5 s) between a log timer tick and the start of LogHandleTask.
     */
    public static final long LOG_INTERVAL = 1000 * 5;
    public static final long LOG_RETRY_INTERVAL = 1000 * 60;
    public static final long LOG_NEXT_INTERVAL = 1000 * 30;
    /**
     * One second, used both as the delay before ImageHandleTask starts and as the pause
     * ImageHandleTask takes after each file.
     */
    public static final long IMAGE_INTERVAL = 1000 * 1;

    public static final int ImageTypeSnapshot = 1;
    public static final int ImageTypeMiniFace = 2;

    /**
     * Looper thread that runs LogHandleTask, so batch uploads run one at a time and never on the
     * Rx timer thread.
     */
    private HandlerThread logHandlerThread;
    private Handler logHandler;
    private Disposable logDisposable;
    private Disposable logImageDisposable;
    private DBService dbService;
    private QuatavanApi quatavanApi;
    /**
     * True while LogHandleTask.upload runs; upload sets it and resets it in its finally. The log
     * timer skips posting while it is true.
     */
    private boolean handing;
    /**
     * Image-side counterpart of handing, set and cleared by ImageHandleTask.run and checked by the
     * image timer.
     */
    private boolean imageHanding;


    /**
     * Second looper thread, so image uploads and their one-second pauses never hold up log
     * batches.
     */
    private HandlerThread logImageHandlerThread;

    /**
     * Registered in onCreate for the take-picture-done action and unregistered in onDestroy. Its
     * onReceive only queries the network state.
     */
    private BroadcastReceiver logHandleReceiver;
    private Handler logImageHandler;
    private LogHandleTask logTask;
    private ImageHandleTask imageTask;
    /**
     * Assigned in onCreate, so it stays null until the service has been created.
     */
    private static LogService instance;

    /**
     * Returns the instance stored by onCreate, or null when onCreate has not run yet.
     */
    public static LogService getInstance() {
        if (instance == null) {
            return null;
        }
        return instance;
    }

    /**
     * Both HandlerThreads are started here, so their handlers exist before the onCreate timers can
     * post to them. The two tasks are created once and reused, which lets removeCallbacks(logTask)
     * cancel an earlier post of the same object.
     */
    public LogService() {
        super(LOG_TAG);
        this.logHandlerThread = new HandlerThread("LogHandlerThread");
        this.logHandlerThread.start();
        this.logHandler = new Handler(this.logHandlerThread.getLooper());

        this.logImageHandlerThread = new HandlerThread("LogImageHandlerThread");
        this.logImageHandlerThread.start();
        this.logImageHandler = new Handler(this.logImageHandlerThread.getLooper());

        this.handing = false;
        this.imageHanding = false;

        this.logHandleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetWorkUtils.isNetworkConnected(QuatavanApplication.getInstance());
            }
        };

        this.logTask = new LogHandleTask();
        this.imageTask = new ImageHandleTask();

    }

    /**
     * instance is assigned before registerReceiver because that call reads
     * instance.logHandleReceiver. dbService and quatavanApi must be set before the timers first
     * fire, 20 and 40 seconds later.
     */
    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "日志服务初始化成功");
        super.onCreate();

        instance = this;
        this.dbService = DBService.getInstance();
        this.quatavanApi = QuatavanApi.getInstance();

        QuatavanApplication.getInstance().registerReceiver(instance.logHandleReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_TAKE_PICTURE_DONE_ACTION));
        // The two auth actions are also passed to BaseService.listenLocalBroadcast, and
        // onHandleIntent handles them by the same action strings.
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_AUTH__FAILURE_ACTION"));


        // Every 20 s on the io scheduler. When online and no upload is running, it cancels any
        // pending logTask and posts it again 5 s later, so at most one run is queued. When
        // offline, it trims the image directories through handleFile.
        this.logDisposable = Observable.interval(20, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                LogUtil.i(LOG_TAG, "检查日志上传");
                if (NetWorkUtils.isNetworkConnected(QuatavanApplication.getInstance())) {
                    if (handing) {
                        return;
                    }
                    logHandler.removeCallbacks(logTask);
                    logHandler.postDelayed(logTask, LOG_INTERVAL);
                } else {
                    handleFile();
                }

            }
        });
        // Every 40 s. Unlike the log timer, this one posts without removeCallbacks and only checks
        // that a run is not already active.
        this.logImageDisposable = Observable.interval(40, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                LogUtil.i(LOG_TAG, "检查日志图片上传");
                if (NetWorkUtils.isNetworkConnected(QuatavanApplication.getInstance()) && !imageHanding) {
                    logImageHandler.postDelayed(imageTask, IMAGE_INTERVAL);
                }
            }
        });

    }

    /**
     * The timers are disposed before the threads quit, so no tick posts to a dead looper. The try
     * keeps any failure, such as an unregistered receiver, from skipping super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");

        try {
            if (this.logDisposable != null) {
                this.logDisposable.dispose();
            }
            if (this.logImageDisposable != null) {
                this.logImageDisposable.dispose();
            }
            // quit discards messages still queued on each looper, so a delayed task posted just
            // before shutdown never runs.
            this.logHandlerThread.quit();
            this.logImageHandlerThread.quit();
            QuatavanApplication.getInstance().unregisterReceiver(this.logHandleReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Both actions get the same handling: a missing OpenLog extra or needUpload false drops the
     * intent. Otherwise a row is stored and its id names the picture. Other actions fall through
     * the switch unhandled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        Log.i(LOG_TAG, "开关服务接受指令:" + intent.getAction());
        OpenLog openLog = (OpenLog) intent.getSerializableExtra(OPEN_LOG);
        String pictureName = intent.getStringExtra(OPEN_PICTURE);
        switch (intent.getAction()) {
            case "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION":
                if (openLog == null) {
                    return;
                }
                Log.i(LOG_TAG, "日志服务接收到开门鉴权成功发来的广播>>>" + intent.getAction());
                Log.i(LOG_TAG, "extra.pictureName: " + pictureName);
                Log.i(LOG_TAG, "openLog.needUpload: " + openLog.getNeedUpload());

                if (openLog.getNeedUpload()) {
                    // The id is returned even if the insert failed, so a picture can exist without
                    // a matching row.
                    String openId = doOpenLog(openLog);
                    takePicture(openId, pictureName);
                }

                break;
            case "QUATAVAN_OPEN_AUTH__FAILURE_ACTION":
                Log.i(LOG_TAG, "日志服务接收到开门鉴权失败发来的广播>>>" + intent.getAction());
                Log.i(LOG_TAG, "extra.pictureName: " + pictureName);
                // The failure branch logs the picture name before its null check, unlike the
                // success branch.
                if (openLog == null) {
                    return;
                }
                Log.i(LOG_TAG, "openLog.needUpload: " + openLog.getNeedUpload());

                if (openLog.getNeedUpload()) {
                    String openId = doOpenLog(openLog);
                    takePicture(openId, pictureName);
                }
                break;
        }
    }


    /**
     * The id is generated before the insert so it can be returned whatever the database does. The
     * row stores the current device id, which LogHandleTask later compares to decide whether to
     * upload or delete the row.
     */
    public String doOpenLog(OpenType type, OpenResult result, String message, String extra) {
        String openId = UUID.randomUUID().toString();

        try {
            dbService.insertOpenLog(openId, QuatavanApplication.getInstance().getDeviceId_2(), TimeUtil.newDate(), type.getValue(), message, extra, result.getValue());
        } catch (Exception e) {
            Log.e("log", "保存开门记录失败", e);
        }
        return openId;
    }

    /**
     * Same as the overload above, with fields taken from openLog. A null type or result throws
     * inside the try, so it is only logged and the id is still returned.
     */
    public String doOpenLog(OpenLog openLog) {
        String openId = UUID.randomUUID().toString();

        try {
            dbService.insertOpenLog(openId, QuatavanApplication.getInstance().getDeviceId_2(), TimeUtil.newDate(), openLog.getType().getValue(), openLog.getMessage(),
                    openLog.getExtra(), openLog.getResult().getValue());
        } catch (Exception e) {
            Log.e(LOG_TAG, "保存开门记录失败", e);
        }
        return openId;
    }


    /**
     * Reads the whole file into a buffer sized by available() with one read, encodes it as Base64
     * on one line, and prefixes a JPEG data URI. For a 3-byte file "abc" the result is
     * "data:image/jpg;base64,YWJj".
     */
    public static String getImageStr(File imgFile) {
        InputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(imgFile);
            data = new byte[in.available()];
            in.read(data);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String base64Image = Base64.encodeToString(data, Base64.NO_WRAP);
        base64Image = base64Image.replaceAll(" ", "+");
        base64Image = "data:image/jpg;base64," + base64Image;
        return base64Image;
    }

    /**
     * Same reading and encoding as getImageStr without the data-URI prefix. The FTP JSON content
     * fields use this form.
     */
    public static String getImageStrRaw(File imgFile) {
        InputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(imgFile);
            data = new byte[in.available()];
            in.read(data);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String base64Image = Base64.encodeToString(data, Base64.NO_WRAP);
        base64Image = base64Image.replaceAll(" ", "+");
        return base64Image;
    }

    public long getUnUploadNum() {
        return this.dbService.countUnUploadLogs();
    }

    /**
     * For the snapshot directory and the mini-face directory, both held to the same
     * getMiniImageDirMaxSize limit, it deletes the first file FileUtil.listFiles returns and
     * re-measures until the total fits. With 3 MB files, a 105 MB directory and a 100 MB limit, it
     * deletes two files (105 to 102 to 99). Any exception ends trimming without notice.
     */
    private void handleFile() {
        try {
            String[] imageSaveDirs = new String[2];
            imageSaveDirs[0] = QuatavanApplication.getInstance().getImageSaveDir();
            imageSaveDirs[1] = QuatavanApplication.getInstance().getMiniFaceImageSaveDir();
            for (String imageSaveDir : imageSaveDirs) {
                File imageFilesDir = new File(imageSaveDir);
                long imageFilesSize = FileUtil.getFileSize(imageFilesDir);
                long dirMaxSize = QuatavanApplication.getInstance().getMiniImageDirMaxSize();
                while (imageFilesSize > dirMaxSize) {
                    List<File> fileList = FileUtil.listFiles(imageFilesDir);
                    if (fileList.size() > 0) {
                        fileList.get(0).delete();
                    }
                    imageFilesSize = FileUtil.getFileSize(imageFilesDir);
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * A non-blank pictureName that exists on disk is copied to <imageSaveDir>/<openId>.JPG, a done
     * broadcast is sent and the temp file is deleted. In every other case, a camera broadcast asks
     * for a picture at that same path. The ".JPG" name is what ImageLogUploader parses back into
     * the open id.
     */
    public void takePicture(String openId, String pictureName) {
        try {
            if (!StringUtils.isBlank(pictureName) && !StringUtils.isEmpty(pictureName)) {
                // 判断人脸抓拍图片是否存在, 如果存在则复制到保存目录, 按开门记录ID命名
                File facePictureFile = new File(pictureName);
                if (facePictureFile.exists()) {
                    // copyFile runs before the broadcast and the delete, so the temp capture is
                    // removed only once the copy has succeeded. A failed copy throws into the
                    // catch and leaves the temp file in place.
                    FileUtils.copyFile(facePictureFile, new File(QuatavanApplication.getInstance().getImageSaveDir() + File.separator + openId + ".JPG"));
                    Intent intent = new Intent();
                    intent.setAction(BroadcastFilterAction.QUATAVAN_TAKE_PICTURE_DONE_ACTION);
                    QuatavanApplication.getInstance().sendBroadcast(intent);
                    FileUtils.deleteQuietly(facePictureFile);
                    LogUtil.d(LOG_TAG, "delete temp face file: " + pictureName);
                    return;
                }
            }

            // 发出拍照广播
            Intent intent = new Intent();
            intent.setAction(BroadcastFilterAction.QUATAVAN_CAMERA_TAKE_PICTURE_ACTION);
            intent.putExtra("filename", QuatavanApplication.getInstance().getImageSaveDir() + File.separator + openId + ".JPG");
            getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }

    }

    /**
     * Runs on logHandler. upload sends batches of at most 20 rows and calls itself after each
     * accepted batch, until the database returns none or a call fails.
     */
    class LogHandleTask implements Runnable {
        private void upload() {
            try {
                handing = true;
                // Each row comes back as a JsonObject with the database column names as keys.
                List<JsonObject> logs = dbService.listUnUploadOpenLogs(20);
                LogUtil.i(LOG_TAG, "未上传开门日志数量: " + logs.size());
                if (logs != null && logs.size() > 0) {
                    List<JsonObject> data = new LinkedList<JsonObject>();
                    for (int i = 0; i < logs.size(); i++) {
                        JsonObject tempLog = logs.get(i);
                        Integer isUpload = GsonUtil.getInt(tempLog, "isUpload", 0);
                        String deviceId = GsonUtil.getString(tempLog, "deviceId", "");
                        String openId = GsonUtil.getString(tempLog, "openId", "");
                        LogUtil.i(LOG_TAG, "Log openId: " + openId);
                        LogUtil.i(LOG_TAG, "Log deviceId: " + deviceId);
                        LogUtil.i(LOG_TAG, "Log isUpload: " + isUpload);
                        // Rows stored under another device id, or with none, are deleted locally
                        // and never sent.
                        if (deviceId == null || StringUtils.isEmpty(deviceId) || StringUtils.isBlank(deviceId)
                                || !deviceId.equals(QuatavanApplication.getInstance().getDeviceId_2())) {
                            LogUtil.i(LOG_TAG, "DeviceId not match, openId:" + openId + "-" + deviceId + "-" + QuatavanApplication.getInstance().getDeviceId_2());
                            dbService.deleteOpenLog(openId);
                            continue;
                        }
                        // Rows already flagged as uploaded are left out of the request but still
                        // deleted by the loop after a successful response.
                        if (isUpload.equals(1)) {
                            continue;
                        }
                        JsonObject record = new JsonObject();
                        // extra is stored as a string, and "{}" is the fallback when the column is
                        // missing.
                        String extra = GsonUtil.getString(tempLog, "extra", new JsonObject().toString());
                        record.addProperty("openId", GsonUtil.getString(tempLog, "openId", ""));
                        // Milliseconds become whole seconds: 1700000000123 is sent as 1700000000.
                        record.addProperty("openTime", GsonUtil.getLong(tempLog, "openTime", Long.valueOf(0)) / 1000);
                        record.addProperty("message", GsonUtil.getString(tempLog, "message", ""));
                        record.addProperty("extra", extra);
                        record.addProperty("type", GsonUtil.getInt(tempLog, "type", Integer.valueOf(0)));
                        record.addProperty("result", GsonUtil.getInt(tempLog, "result", Integer.valueOf(0)));
                        record.addProperty("isUpload", GsonUtil.getInt(tempLog, "isUpload", Integer.valueOf(0)));
                        data.add(record);
                        LogUtil.i(LOG_TAG, "record: " + record);
                    }
                    // The whole batch goes in one call. If every row was skipped, an empty list is
                    // still sent and must succeed before the rows are deleted.
                    QuatavanApiResponse response = quatavanApi.saveSyncOpenRecordList(data);
                    if (!response.isSuccess()) {
                        throw new Exception("接口调用失败, response:" + response);
                    }
                    JsonObject result = response.getDataJson();
                    // A missing "result" field throws inside the try, which is treated like a
                    // rejected batch: nothing is deleted and the next timer tick retries.
                    if (!"OK".equals(result.get("result").getAsString())) {
                        throw new Exception("服务器端处理失败, result:" + result);
                    }
                    // Deletes every fetched row, including rows already deleted or skipped above,
                    // so a retry never resends an accepted batch.
                    for (int i = 0; i < logs.size(); i++) {
                        String openId = GsonUtil.getString(logs.get(i), "openId", "");
                        dbService.deleteOpenLog(openId);
                    }
                    // Recursion fetches the next 20. Each nested call resets handing in its own
                    // finally, and the outermost call resets it again on return.
                    this.upload();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "保存日志出错:", e);
            } finally {
                handing = false;
            }
        }

        @Override
        public void run() {
            this.upload();
        }

        /**
         * The isRecycled check lets the method be called twice on the same bitmap without error.
         */
        private void recycleBitmap(Bitmap bm) {
            if (!bm.isRecycled()) {
                bm.recycle();
                System.gc();
            }
        }

        /**
         * Writes the face as JPEG quality 80 into the mini-face directory under the snapshot's own
         * file name, so ImageLogUploader can find it by that name. The bitmap is recycled after
         * writing. The path is returned even if writing failed.
         */
        private String savePicture(Bitmap faceBitmap, String saveFileName) {
            String faceFile = QuatavanApplication.getInstance().getMiniFaceImageSaveDir() + File.separator + saveFileName;
            FileOutputStream fileOutputStream = null;
            try {
                LogUtil.i(LOG_TAG, "save mini face picture: " + faceFile);
                File filename = new File(faceFile);
                fileOutputStream = new FileOutputStream(filename);
                faceBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                recycleBitmap(faceBitmap);
            } catch (Exception ex) {
                LogUtil.e(LOG_TAG, ex);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return faceFile;
        }

        /**
         * Picks the face with the largest eye distance as the biggest face. The first face is the
         * starting value and ties keep the earlier one, so distances 30, 45, 45 select the second
         * face. Returns null for a null or empty list.
         */
        private MiniFace getMaxFace(List<MiniFace> faces) {
            MiniFace maxTmp = null;
            if ((faces != null) && (!faces.isEmpty())) {
                for (MiniFace f : faces) {
                    if (maxTmp == null) {
                        maxTmp = f;
                    }
                    if (maxTmp.getEyesDistance() < f.getEyesDistance()) {
                        LogUtil.i(LOG_TAG, "f.eyes distance > current: " + f.getEyesDistance() + " > " + maxTmp.getEyesDistance());
                        maxTmp = f;
                    }
                }
            }
            return maxTmp;
        }

        /**
         * Decodes the snapshot, crops faces, and saves the largest under the snapshot's name. The
         * source bitmap is always recycled in finally. Returns null for a missing file, no face or
         * any Throwable. The returned face's bitmap has already been recycled by savePicture.
         */
        private MiniFace cropMiniFace(File file) {
            Bitmap b = null;

            try {
                LogUtil.i(LOG_TAG, "crop mini face begin");
                if ((file == null) || (!file.exists())) {
                    return null;
                }
                LogUtil.i(LOG_TAG, "crop mini face by: " + file.getAbsolutePath());
                b = BitmapFactory.decodeFile(file.getAbsolutePath());
                List<MiniFace> list = FaceCropper.crop(b);
                MiniFace maxFace = getMaxFace(list);
                if (maxFace != null) {
                    LogUtil.i(LOG_TAG, "crop mini face end: " + savePicture(maxFace.getFaceBitmap(), file.getName()));
                    return maxFace;
                }
            } catch (Throwable e) {
                LogUtil.e(LOG_TAG, e);
            } finally {
                if (b != null) {
                    recycleBitmap(b);
                }

            }
            return null;
        }
    }


    /**
     * Uploads one snapshot, plus its mini-face file of the same name if present, through the API.
     * Both files are deleted only after the API reports success and "OK", so failed files stay for
     * the next image round. setImageFile must be called before run.
     */
    class ImageLogUploader implements Runnable {
        private File imageFile;
        private File miniImageFile;

        public void setImageFile(File imgFile) {
            this.imageFile = imgFile;
        }

        @Override
        public void run() {
            // The name needs a dot after its first character. Subdirectories and names like ".JPG"
            // are skipped without an upload.
            if (!imageFile.exists() || !imageFile.isFile() || imageFile.getName().indexOf(".") <= 0) {
                return;
            }
            // 上传 - S
            String openId = imageFile.getName().substring(0, imageFile.getName().indexOf("."));
            try {

                this.miniImageFile = new File(QuatavanApplication.getInstance().getMiniFaceImageSaveDir() + File.separator + imageFile.getName());
                LogUtil.i(LOG_TAG, "upload open record image");
                // Each image becomes a data-URI string and is then URL-encoded as UTF-8 before the
                // request.
                String snapshotImg = URLEncoder.encode(getImageStr(imageFile), "UTF-8");

                // An empty string is sent when no mini face exists for this snapshot.
                String miniFaceImg = "";
                if (this.miniImageFile != null && this.miniImageFile.exists()) {
                    miniFaceImg = URLEncoder.encode(getImageStr(this.miniImageFile), "UTF-8");
                }

                // The inner try separates API failures from failures while reading and encoding
                // the files, so each is logged with its own message.
                try {
                    QuatavanApiResponse response = quatavanApi.saveOpenImage(openId, snapshotImg, miniFaceImg);
                    if (response.isSuccess()) {
                        if ("OK".equals(response.getDataJson().get("result").getAsString())) {
                            imageFile.delete();
                            if (this.miniImageFile != null && this.miniImageFile.exists()) {
                                this.miniImageFile.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "保存开门图片异常", e);
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "保存开门图片异常2", e);
            }
        }
    }


    /**
     * Crops every face from a snapshot and sends the face images, the full snapshot and a JSON
     * description over FTP. Its finally always runs ImageLogUploader on the same snapshot. It does
     * nothing unless setUpload(true) was called first.
     */
    class ImageLogFtpUploader implements Runnable {
        private File imageFile;
        private String id;
        private FtpUploader ftpUploader;
        private Long openTime;
        private JsonObject logExtra;
        private boolean upload;

        /**
         * The deviceId parameter is stored as id and used as the first segment of every FTP path
         * and face id.
         */
        public ImageLogFtpUploader(File imageFile, String deviceId, Long openTime, JsonObject extra, FtpUploader ftpUploader) {
            this.imageFile = imageFile;
            this.id = deviceId;
            this.ftpUploader = ftpUploader;
            this.openTime = openTime;
            this.logExtra = extra;
        }

        public void setUpload(boolean upload) {
            this.upload = upload;
        }

        public boolean canUpload() {
            return this.upload;
        }

        @Override
        public void run() {
            // These three early returns sit outside the try, so in these cases the finally
            // fallback to ImageLogUploader does not run.
            if (!canUpload()) {
                return;
            }
            if (this.id == null || StringUtils.isEmpty(this.id) || StringUtils.isBlank(this.id)) {
                return;
            }

            if (!imageFile.exists() || !imageFile.isFile() || imageFile.getName().indexOf(".") <= 0) {
                return;
            }
            // 上传 - S
            String openId = imageFile.getName().substring(0, imageFile.getName().indexOf("."));
            try {
                if (ftpUploader != null) {
                    // The decoded bitmap b is handed to FaceCropper. Cropped face bitmaps are
                    // freed later on this path.
                    Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    List<MiniFace> miniFaceList = FaceCropper.crop(b);
                    if ((miniFaceList != null) && (!miniFaceList.isEmpty())) {
                        // One distinct random 5-digit string per face, handed out in queue order
                        // as object ids.
                        Queue faceIdQueue = getRandomNumberQueue(miniFaceList.size(), 5);
                        int i = 0;
                        // i is incremented inside the makeNo argument, so numbers are 1-based and
                        // zero-padded: the first face gets "00001" and the third "00003".
                        while (i < miniFaceList.size()) {
                            miniFaceList.get(i).setPath(savePicture(miniFaceList.get(i).getFaceBitmap()));
                            miniFaceList.get(i).setObjectId((String) faceIdQueue.poll());
                            miniFaceList.get(i).setNo(makeNo(String.valueOf(++i), 5));
                        }
                    }
                    // With no faces, nothing is sent over FTP and control goes straight to the
                    // finally fallback.
                    if ((miniFaceList == null) || (miniFaceList.isEmpty())) {
                        LogUtil.i(LOG_TAG, "人脸为空, 退出ftp");
                    } else {
                        String backgroundBase64 = getImageStrRaw(imageFile);
                        FaceData data = new FaceData();
                        ExtraData extra = new ExtraData();
                        LogUtil.i(LOG_TAG, "ftp.openTime: " + this.openTime);
                        extra.setOpenTime(this.openTime);
                        Date currentTimeDate = TimeUtil.newDate();
                        Date openTimeDate;
                        // openTime is read as epoch milliseconds. A zero or negative value uses
                        // the current time, so the date folders never come from a missing time.
                        if (this.openTime > 0) {
                            openTimeDate = new Date(this.openTime);
                        } else {
                            openTimeDate = TimeUtil.newDate();
                        }
                        String monthTimeStr = DateUtil.format(openTimeDate, "yyyyMM");
                        String dayTimeStr = DateUtil.format(openTimeDate, "yyyyMMdd");
                        String deviceTimeStr = DateUtil.format(openTimeDate, "yyyyMMddHHmmss");
                        data.setDeviceId(this.id);
                        data.setLocalTime(DateUtil.format(currentTimeDate, "yyyyMMddHHmmss"));
                        data.setDeviceTime(deviceTimeStr);
                        // Missing keys fall back to empty strings, except accountId, which falls
                        // back to "0" here but is set to "" when there is no extra at all.
                        if (this.logExtra != null && !this.logExtra.isJsonNull()) {
                            String phone = GsonUtil.getString(this.logExtra, "phone", "");
                            String standardAddr = GsonUtil.getString(this.logExtra, "standardCode", "");
                            String idcard = GsonUtil.getString(this.logExtra, "idCard", "");
                            String relation = GsonUtil.getString(this.logExtra, "role", "");
                            String checkInName = GsonUtil.getString(this.logExtra, "name", "");
                            String buildingName = GsonUtil.getString(this.logExtra, "buildingName", "");
                            String unitName = GsonUtil.getString(this.logExtra, "unitName", "");
                            String houseName = GsonUtil.getString(this.logExtra, "houseName", "");
                            String houseFullName = GsonUtil.getString(this.logExtra, "houseFullName", "");
                            String accountId = GsonUtil.getString(this.logExtra, "accountId", "0");
                            String extraInfo = GsonUtil.getString(this.logExtra, "extraInfo", new JsonObject().toString());
                            Integer openResult = GsonUtil.getInt(this.logExtra, "openResult", 0);
                            extra.setOpenResult(openResult);
                            data.setPhone(phone);
                            data.setStandardAddr(standardAddr);
                            data.setCheckInName(checkInName);
                            data.setCheckInIdcard(idcard);
                            data.setHouseRel(relation);
                            data.setBuildingName(buildingName);
                            data.setUnitName(unitName);
                            data.setHouseName(houseName);
                            data.setHouseFullName(houseFullName);
                            data.setAccountId(accountId);
                            data.setExtraInfo(extraInfo);
                        } else {
                            data.setPhone("");
                            data.setStandardAddr("");
                            data.setCheckInName("");
                            data.setCheckInIdcard("");
                            data.setHouseRel("");
                            data.setBuildingName("");
                            data.setUnitName("");
                            data.setHouseName("");
                            data.setHouseFullName("");
                            data.setAccountId("");
                            data.setExtraInfo(new JsonObject().toString());
                        }
                        // Path segments passed to uploadFile. Faces and the background share the
                        // device, month and day folders and differ only in the second segment.
                        String[] SNAPSHOT_IMAGE_PREFIX = {"/jlb/", "face/", data.getDeviceId() + "/", monthTimeStr + "/", dayTimeStr + "/"};
                        String[] BACKGROUND_IMAGE_PREFIX = {"/jlb/", "background/", data.getDeviceId() + "/", monthTimeStr + "/", dayTimeStr + "/"};
                        List<FaceImage> faceImages = new ArrayList();
                        if ((miniFaceList != null) && (!miniFaceList.isEmpty())) {
                            for (MiniFace f : miniFaceList) {
                                // 单个小脸上传失败不影响其余小脸
                                try {
                                    String miniFilePath = f.getPath();
                                    File mf = new File(miniFilePath);
                                    if (mf.exists()) {
                                        LogUtil.i(LOG_TAG, "mini face file path: " + f.getPath());
                                        LogUtil.i(LOG_TAG, "mini face object id: " + f.getObjectId());
                                        LogUtil.i(LOG_TAG, "mini face no: " + f.getNo());
                                        LogUtil.i(LOG_TAG, "mini face tx: " + f.getTx());
                                        LogUtil.i(LOG_TAG, "mini face bx: " + f.getBx());
                                        LogUtil.i(LOG_TAG, "mini face ty: " + f.getTy());
                                        LogUtil.i(LOG_TAG, "mini face by: " + f.getBy());

                                        FaceImage faceImage = new FaceImage();
                                        // The face id is a concatenation: deviceId "D1", device
                                        // time T, object id "48213" and number "00001" give "D1" +
                                        // "02" + T + "48213" + "06" + "00001".
                                        faceImage.setFaceId(data.getDeviceId() + "02" + data.getDeviceTime() + f.getObjectId() + "06" + f.getNo());

                                        faceImage.setContent(getImageStrRaw(mf));
                                        faceImage.setType("jpg");
                                        faceImage.setUrl("face/" + data.getDeviceId() + "/" + monthTimeStr + "/" + dayTimeStr + "/" + faceImage.getFaceId() + ".jpg");
                                        int tx = f.getTx();
                                        int ty = f.getTy();
                                        int bx = f.getBx();
                                        int by = f.getBy();
                                        faceImage.setFacePos(new FacePos(tx, ty, bx, by));
                                        faceImages.add(faceImage);
                                        LogUtil.i(LOG_TAG, "upload mini face file: " + mf.getAbsolutePath());
                                        ftpUploader.uploadFile(mf.getAbsolutePath(), faceImage.getFaceId() + ".jpg", SNAPSHOT_IMAGE_PREFIX);
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(LOG_TAG, e);
                                }
                            }
                        }
                        // The background is named after the first face's id and always reports
                        // 640x480, whatever the real image size. If no face file was saved,
                        // faceImages.get(0) throws and only the finally fallback runs.
                        BackgroundImage backgroundImage = new BackgroundImage();
                        backgroundImage.setContent(backgroundBase64);
                        backgroundImage.setType("jpg");
                        backgroundImage.setHeight(480);
                        backgroundImage.setWidth(640);
                        backgroundImage.setUrl("background/" + data.getDeviceId() + "/" + monthTimeStr + "/" + dayTimeStr + "/" + faceImages.get(0).getFaceId() + ".jpg");
                        LogUtil.i(LOG_TAG, "upload background file: " + imageFile.getAbsolutePath());
                        ftpUploader.uploadFile(imageFile.getAbsolutePath(), faceImages.get(0).getFaceId() + ".jpg",
                                BACKGROUND_IMAGE_PREFIX);
                        data.setBackgroundImage(backgroundImage);
                        data.setFaceImages(faceImages);
                        data.setLatitude("");
                        data.setLongitude("");
                        data.setResolutionRatio("640*480tu");
                        LogUtil.i(LOG_TAG, "face data.localTime: " + data.getLocalTime());
                        LogUtil.i(LOG_TAG, "face data.deviceTime: " + data.getDeviceTime());
                        // The JSON is written to cache/ftp/<openId>.txt and uploaded at the root
                        // segment after all image uploads, then the FTP connection is closed.
                        String ftpFileSaveDir = QuatavanApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator + "ftp";
                        File ftpDir = new File(ftpFileSaveDir);
                        if (!ftpDir.exists()) {
                            ftpDir.mkdirs();
                        }
                        String ftpFileName = openId + ".txt";
                        String ftpFilePath = ftpDir.getAbsolutePath() + File.separator + ftpFileName;
                        File faceFile = new File(ftpFilePath);
                        cn.trinea.android.common.util.FileUtils.writeFile(ftpFilePath, new Gson().toJson(data));
                        if (faceFile.exists()) {
                            LogUtil.i(LOG_TAG, "upload face file: " + faceFile.getAbsolutePath());
                            ftpUploader.uploadFile(ftpFilePath, ftpFileName, new String[]{"/jlb/"});

                            ftpUploader.disconnect();
                            // The JSON file and mini-face files are deleted only when the JSON
                            // file was written. The snapshot itself is left for the
                            // ImageLogUploader in finally, which deletes it on API success.
                            if (faceFile.exists()) {
                                LogUtil.i(LOG_TAG, "delete face file: " + faceFile.getAbsolutePath());
                                FileUtils.deleteQuietly(faceFile);
                            }
                            if ((miniFaceList != null) && (!miniFaceList.isEmpty())) {
                                for (MiniFace f : miniFaceList) {
                                    String miniFilePath = f.getPath();
                                    File mf = new File(miniFilePath);
                                    // savePicture has usually recycled these bitmaps already, and
                                    // the isRecycled check makes this second pass a no-op for
                                    // those.
                                    if ((f.getFaceBitmap() != null) && (!f.getFaceBitmap().isRecycled())) {
                                        f.getFaceBitmap().recycle();
                                    }
                                    if (mf.exists()) {
                                        LogUtil.i(LOG_TAG, "delete mini face file: " + mf.getAbsolutePath());
                                        FileUtils.deleteQuietly(mf);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e);
            } finally {
                // 无论FTP上传结果如何, 都再通过接口上传开门图片
                try {
                    ImageLogUploader uploader = new ImageLogUploader();
                    uploader.setImageFile(imageFile);
                    uploader.run();
                } catch (Exception e2) {
                    LogUtil.e(LOG_TAG, e2);
                }
            }
        }

        /**
         * The queue capacity equals count, which fits exactly the count distinct strings
         * getRandomNumberList returns.
         */
        public Queue<String> getRandomNumberQueue(int count, int len) {
            Queue<String> queues = new LinkedBlockingQueue<>(count);
            queues.addAll(getRandomNumberList(count, len));

            return queues;
        }

        /**
         * Left-pads with zeros up to length: ("7", 5) gives "00007". Text already at or beyond the
         * length is returned unchanged.
         */
        public String makeNo(String text, int length) {
            StringBuffer sb = new StringBuffer(text);
            while (sb.length() < length) {
                sb.insert(0, "0");
            }
            return sb.toString();
        }

        /**
         * Draws until count distinct strings exist, and duplicates are simply drawn again. A
         * len-digit string has 10^len values, so count must not exceed that or the loop never
         * ends.
         */
        public Set<String> getRandomNumberList(int count, int len) {
            Set<String> nums = new HashSet<>();
            while (nums.size() < count) {
                nums.add(RandomStringUtils.randomNumeric(len));
            }

            return nums;
        }

        /**
         * Saves into filesDir/miniface, creating it if needed, under "mini-face-<10 random
         * digits>-<ms>.JPG", so faces from one snapshot never overwrite each other. The path is
         * returned even if writing failed, and the caller's exists() check filters such faces out.
         */
        public String savePicture(Bitmap faceBitmap) {
            String faceFile = QuatavanApplication.getInstance().getFilesDir() + File.separator + "miniface";
            File miniFacePath = new File(faceFile);
            if (!miniFacePath.exists()) {
                miniFacePath.mkdirs();
            }
            faceFile = faceFile + File.separator + "mini-face-" + RandomStringUtils.randomNumeric(10) + "-"
                    + TimeUtil.currentTimeMillis() + ".JPG";
            FileOutputStream fileOutputStream = null;
            try {
                LogUtil.i(LOG_TAG, "save face picture: " + faceFile);
                File filename = new File(faceFile);
                fileOutputStream = new FileOutputStream(filename);
                faceBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                recycleBitmap(faceBitmap);
            } catch (Exception ex) {
                LogUtil.e(LOG_TAG, ex);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return faceFile;
        }

        private void recycleBitmap(Bitmap bm) {
            if (!bm.isRecycled()) {
                bm.recycle();
                System.gc();
            }
        }
    }

    /**
     * Runs on logImageHandler. It uploads every entry of the snapshot directory one after another,
     * synchronously, with a one-second pause after each, so N files take at least N seconds.
     * imageHanding is cleared in the outer finally, which also covers the early returns.
     */
    class ImageHandleTask implements Runnable {

        @Override
        public void run() {
            try {
                imageHanding = true;
                try {
                    String imagePath = QuatavanApplication.getInstance().getImageSaveDir();
                    File file = new File(imagePath);
                    if (!file.exists() || !file.isDirectory()) {
                        return;
                    }
                    File[] files = file.listFiles();
                    if (files == null || files.length <= 0) {
                        return;
                    }
                    // Each file has its own try, so one failing upload does not stop the rest.
                    // Directories are passed on and rejected by ImageLogUploader's isFile check.
                    for (int i = 0; i < files.length; i++) {
                        try {
                            File f = files[i];
                            if (!f.exists()) {
                                continue;
                            }
                            ImageLogUploader uploader = new ImageLogUploader();
                            uploader.setImageFile(f);
                            uploader.run();
                        } catch (Exception e) {
                            LogUtil.e(LOG_TAG, e);
                        } finally {
                            // The pause also follows failures. An interrupt here escapes to the
                            // outer catches and ends the pass.
                            Thread.sleep(IMAGE_INTERVAL);
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "保存日志图片出错:", e);
                    imageHanding = false;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "保存日志图片出错:", e);
                imageHanding = false;
            } finally {
                imageHanding = false;
            }
        }
    }
}
