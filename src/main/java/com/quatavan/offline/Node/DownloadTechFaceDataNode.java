/*
 * Periodically pulls face-feature archives for technicians the offline store reports as unsynced
 * and merges them into the face recognition engine. process gates the work on a five-minute
 * interval kept in the inherited last-download time, then enrollTechFace walks each technician:
 * blank face codes and disabled technicians are marked deleted, and the rest are downloaded over
 * HTTP, saved by downlodefile, unzipped into a temp folder named after the face code and copied
 * into the face update directory. Face codes of disabled technicians with no account or no offline
 * permission are then removed from the engine database. merge then copies the update directory
 * into the engine's database directory and restarts the engine. Detection is stopped before these
 * engine changes and set back to detecting only when the service is in front.
 */
package com.quatavan.offline.Node;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.quatavan.utils.CompressUtil;

import com.quatavan.access.UserFaceStore;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.db.OfflineManager;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.offline.Entity.Tech;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.exception.ZipException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@Deprecated
public class DownloadTechFaceDataNode extends OfflineDataNode {

    public static final String LOG_TAG = DownloadTechFaceDataNode.class.getSimpleName();

    public DownloadTechFaceDataNode(Node next) {
        super(next);
    }

    // 五分钟处理一次工程人员FaceCode的更新操作
    public static final long INTERVAL_TIME = 5 * 60 * 1000;

    @Override
    public Bundle process(Bundle data) {
        // The processing flag brackets the whole run, including the early-out when the interval
        // has not passed.
        setProcessing(true);

        long currentTime = TimeUtil.currentTimeMillis();
        // lastDownloadTime starts at 0, so the first call runs; after that, with an interval of
        // 300000 ms, a call made 299999 ms after the last run skips the work.
        if (currentTime - getLastDownloadTime() > INTERVAL_TIME) {
            LogUtil.i(LOG_TAG, "DownloadTechFaceDataNode.process");

            data = this.enrollTechFace(data);

            // Set even when enrollTechFace failed, because it catches every exception itself, so a
            // failed run also waits a full interval.
            setLastDownloadTime(currentTime);

            // Detection may have been stopped by the deletion or merge steps; it is resumed here
            // only when the service is in the foreground.
            if (UserFaceStore.getInstance().getServiceState().isFront()) {
                LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Detecting(): download face end is front");
                UserFaceStore.getInstance().getDetectState().set2Detecting();
            }
        }

        setProcessing(false);
        return data;
    }

    private Bundle enrollTechFace(Bundle data) {

        try {


            final SharedPreferences appConf = QuatavanApplication
                    .getInstance()
                    .getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE);

            // The API base has every "/api" removed, so "host/api" becomes "host", and the
            // download path below is appended to it.
            final String baseUrl =
                    appConf.getString("control_api_url", "")
                        .replace("/api", "");


            // With face recognition disabled nothing runs, not even merge, and technician states
            // stay as they are.
            if (!WfFaceHelper.getInstance().isEnabled()) {
                return data;
            }


            List<Tech> techs = OfflineManager.getInstance().findUnSyncTechs();
            if (techs == null || techs.isEmpty()) {
                return data;
            }

            File updateFaceDir = new File(WfFaceHelper.getInstance().getFaceUpdateDir());

            // Collects codes to remove from the engine database in one call after the loop; the
            // set drops duplicates.
            Set<String> deletedFaceCodes = new HashSet<>();

            // One client with 10-second connect and read timeouts serves every download in this
            // run.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();

            for (int i = 0; i < techs.size(); i++) {

                Tech tech = techs.get(i);
                String faceCode = tech.getFaceCode();

                // 1. 首先判断是否存在FaceCode, 如果不存在, 直接删除当前数据库中的这个Tech
                if (StringUtils.isEmpty(faceCode) || StringUtils.isBlank(faceCode)) {
                    // 删除不存在faceCode的工程人员
                    tech.updateRecordStateDeleted();
                    continue;
                }

                // Any state other than enabled marks the record deleted, but its face data is
                // removed only when there is no account or the account has no offline permission.
                if (tech.getState() != Tech.State_Enabled) {
                    // 如果这个Tech已经被禁用了, 过滤掉这个Tech
                    // 如果这个Tech已经被禁用了, 并且没有关联的账户或关联的线下账户查不到权限, 那么就删除这个Tech人脸识别信息, 否则就保留
                    if (StringUtils.isEmpty(tech.getAccountId()) || StringUtils.isBlank(tech.getAccountId())) {
                        // Tech并没有关联的账户, 删除这工程人员人脸识别信息
                        deletedFaceCodes.add(tech.getFaceCode());
                    } else if (OfflineManager.getInstance()
                            .hasPermissionByOfflineAccountId(Long.valueOf(tech.getAccountId())) == null) {
                        // Tech关联的线下账户查不到权限
                        // 那么同时需要删除这个Tech的人脸识别信息
                        deletedFaceCodes.add(tech.getFaceCode());
                    }

                    tech.updateRecordStateDeleted();

                    continue;
                }

                // FaceCode 会作为临时下载目录下的文件名和解压目录名, 必须落在临时下载目录之内
                if (!isDirectChild(new File(WfFaceHelper.getInstance().getDownloadTempDir()), faceCode)) {
                    LogUtil.d(LOG_TAG, "工程人员FaceCode不能作为文件名: " + faceCode);
                    tech.updateRecordStateDeleted();
                    continue;
                }

                // 2. 使用OkHttpClient下载FaceCode对应的压缩包
                Request request = new Request.Builder()
                        .url(baseUrl +
                                "/face/downloadDat?" +
                                    "deviceId=" + QuatavanApplication.getInstance().getDeviceId_2() +
                                    "&faceCode=" + faceCode +
                                    "&faceVersion=" + WfFaceHelper.getInstance().getVersion()
                        )
                        .build();

                Call call = client.newCall(request);
                // Runs synchronously; an IOException here goes to the outer catch and stops the
                // whole run, skipping the deletion and merge.
                Response response = call.execute();
                String downloadFilePath = null;
                if (response.isSuccessful()) {
                    LogUtil.d(LOG_TAG, WfFaceHelper.getInstance().getDownloadTempDir());
                    // 2.2 将下载好的压缩包保存到临时下载目录中
                    File file = downlodefile(response,
                            WfFaceHelper.getInstance().getDownloadTempDir(),
                                faceCode + TimeUtil.currentTimeMillis() + ".zip");
                    // A null or missing file, as after a failed or broken-off download, leaves the
                    // record state unchanged.
                    if (file != null && file.exists()) {
                        try {
                            downloadFilePath = file.getAbsolutePath();
                            LogUtil.d(LOG_TAG, downloadFilePath);
                            // Extracts into the temp directory under a folder named after the face
                            // code, which is the folder copied below.
                            File[] unzipFiles = CompressUtil.unzip(file,
                                    WfFaceHelper.getInstance().getDownloadTempDir() + File.separator + faceCode, "");
                            if (unzipFiles != null && unzipFiles.length > 0) {
                                // 2.3 拷贝解压后的文件到update文件夹下
                                File unzipPath = new File(WfFaceHelper.getInstance().getDownloadTempDir() + File.separator + faceCode);
                                LogUtil.i(LOG_TAG, "copy directory: " + unzipPath.getAbsolutePath() + " > " + updateFaceDir.getAbsolutePath());
                                // Files wait in the update directory until merge moves them into
                                // the engine directory in one pass.
                                FileUtils.copyDirectory(unzipPath, updateFaceDir);
                                // 压缩包解压成功, 更新数据库中这个Tech的状态
                                tech.updateRecordStateNormal();
                            } else {
                                // Handled as a broken archive by the catch below, so the
                                // remaining techs, the deletion and the merge still run.
                                throw new ZipException("解压文件异常, 没有相应的文件");
                            }
                        } catch (ZipException e) {
                            // An archive that cannot be extracted or is empty marks the technician
                            // deleted and the loop goes on.
                            tech.updateRecordStateDeleted();
                            LogUtil.e(LOG_TAG, e);
                        }
                    }

                    // 清空下载文件的缓冲区
                    FileUtils.cleanDirectory(new File(WfFaceHelper.getInstance().getDownloadTempDir()));
                } else {
                    LogUtil.d(LOG_TAG, "下载工程人员人脸压缩包异常");
                    // A failed response leaves the technician's record state unchanged.
                    response.close();
                }
            }


            // Detection is stopped before rows are removed from the engine database.
            if (!deletedFaceCodes.isEmpty()) {
                if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                    LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                    UserFaceStore.getInstance().getDetectState().set2Stop();
                }

                // 现在只删除掉对应数据库中的人脸识别信息
                int deleted = wffrapp.DeletePersonByFirstNamesFromDb(deletedFaceCodes);
                LogUtil.d(LOG_TAG, "DeletePersonByFirstNamesFromDb: " + deleted);
            }
            // Runs whenever the update directory exists, even when nothing was downloaded in this
            // run.
            data = merge(data);

            LogUtil.d(LOG_TAG, "工程人员人脸录入任务全部结束");

        } catch (Exception e) {
            // 任务执行异常, 打印输出日志
            LogUtil.e(LOG_TAG, e);
        }


        return data;
    }

    /**
     * Merging copies before cleaning, so the update files are emptied only once the copy has
     * succeeded; any exception is logged and the rest of the steps are skipped.
     */
    private Bundle merge(Bundle data) {
        try {
            File updateDir = new File(WfFaceHelper.getInstance().getFaceUpdateDir());
            if (updateDir.exists()) {
                LogUtil.i(LOG_TAG, "一次性融入特征值");
                LogUtil.i(LOG_TAG, "copy directory: " + updateDir.getAbsolutePath() + " > " + WfFaceHelper.getInstance().getWffrdbpcDir());

                // 1. 复制特征值到wffrdbpc目录下
                FileUtils.copyDirectory(updateDir, new File(WfFaceHelper.getInstance().getWffrdbpcDir()));

                LogUtil.i(LOG_TAG, "clean directory: " + updateDir.getAbsolutePath());
                // 2. 复制完成以后，清空掉update目录
                FileUtils.cleanDirectory(updateDir);

                // Detection is stopped before the engine is reset and restarted.
                if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                    LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                    UserFaceStore.getInstance().getDetectState().set2Stop();
                }

                // 3. 重新启动一次服务
                wffrapp.setState(0);
                // The restart and PCDB reload come after the copy into the engine directory.
                wffrapp.startExecution(new byte[0], 0, 0, "", WfFaceHelper.getInstance().openSimpleSpoof());
                // 4. 从PCDB更新数据
                wffrapp.updateFromPCDB();


                LogUtil.i(LOG_TAG, "一次性融入特征值完成");
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }

        return data;
    }


    // 判断 name 在 dir 下解析后是否为 dir 的直接子项
    private static boolean isDirectChild(File dir, String name) throws IOException {
        // Canonical paths resolve ".." and links, so the check compares real locations;
        // getCanonicalFile can throw IOException, which the caller's outer catch handles.
        File child = new File(dir, name).getCanonicalFile();
        File parent = child.getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    // 下载并且保存文件到本地, 返回保存到本地的文件
    private File downlodefile(Response response, String path, String filename) {
        // Streams the response body to path/filename in 2048-byte chunks and returns that file, or
        // null if opening the stream, creating the file or writing fails.
        InputStream is = null;
        // 用来保存字节数组
        // 每次下载2K
        byte[] b = new byte[2048];
        FileOutputStream fos = null;
        // 保存到本地的文件
        File localFile = null;
        try {
            // 通过response的body()获取字节数据的流
            is = response.body().byteStream();
            // 获取要下载数据的大小
            response.body().contentLength();
            // 创建一个用来保存下载文件的对象
            localFile = new File(path, filename);
            try {
                fos = new FileOutputStream(localFile);
                int len = 0;
                // b.length是2048
                while ((len = is.read(b)) != -1) {
                    fos.write(b, 0, len);
                }
                fos.flush();
            } catch (Exception e) {
                // 写入失败或下载中断时不返回不完整的文件
                localFile = null;
            }
        } catch (Exception e) {
            localFile = null;
        } finally {
            // Both streams are closed whether or not the copy succeeded, and close errors are
            // ignored.
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }

        return localFile;
    }
}
