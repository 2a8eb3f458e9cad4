package com.quatavan.base.common;

import com.quatavan.base.quatavan.QuatavanApiRequest;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * File transfers over OkHttp: downloads with progress, and the multipart upload of one file
 * together with a signed request.
 */
public class OkHttpClientUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final OkHttpClient client;

    private OkHttpClientUtil(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpClientUtil create() {
        return new OkHttpClientUtil(CLIENT);
    }

    /**
     * Downloads url into dir/fileName on the calling thread (dir is created if missing). Progress
     * is reported in whole percent while the reply's length is known. On any failure the partial
     * file is removed and onDownloadFailed is called instead of onDownloadSuccess.
     */
    public void download(String url, String dir, String fileName, OnDownloadListener listener) {
        File file = new File(dir, fileName);
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url);
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            FileUtils.forceMkdir(new File(dir));
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        listener.onDownloading((int) (done * 100 / total));
                    }
                }
            }
        } catch (Exception e) {
            FileUtils.deleteQuietly(file);
            listener.onDownloadFailed(e);
            return;
        }
        listener.onDownloadSuccess(file);
    }

    /**
     * Posts the request's fields (as HttpClient.post sends them) and one file as
     * multipart/form-data. The file part is named by token, the value the request's data points
     * to ({"@token": token}), and carries fileFieldName as its file name and mimeType as its type.
     * The caller reads and closes the returned response.
     */
    public static Response singleFilePost(String url, String token, File file, String fileFieldName,
                                          String mimeType, QuatavanApiRequest request) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : request.getRequestMap().entrySet()) {
            if (entry.getValue() != null) {
                body.addFormDataPart(entry.getKey(), HttpClient.fieldValue(entry.getValue()));
            }
        }
        body.addFormDataPart(token, fileFieldName, RequestBody.create(MediaType.parse(mimeType), file));
        return CLIENT.newCall(new Request.Builder().url(url).post(body.build()).build()).execute();
    }
}
