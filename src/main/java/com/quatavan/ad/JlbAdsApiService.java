/*
 * Wraps four blocking JlbAdsApi calls in RxJava so each runs on the IO scheduler and its JSON
 * response is judged on the main thread. Every public method follows the same path: the emitter
 * makes one call, a response whose "result" is "OK" goes to listener.onSuccess, any other response
 * goes to onFailure with its "message", and a thrown error goes to onFailure with the error's
 * message and is logged. The single service and the JlbAdsApi it uses sit in static fields set by
 * getInstance.
 */
package com.quatavan.ad;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.quatavan.JlbAdsApi;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class JlbAdsApiService {

    public static String TAG = "JlbAdsApiService";
    /**
     * Shared by every call; it is assigned only inside getInstance, so an instance made any other
     * way has no API to call.
     */
    private static JlbAdsApi adsApi;
    private static JlbAdsApiService service;

    /**
     * Lazily creates the service on first use and fetches JlbAdsApi at the same moment; later
     * calls return the same object without touching adsApi.
     */
    public static JlbAdsApiService getInstance() {
        if (service == null) {
            adsApi = JlbAdsApi.getInstance();
            service = new JlbAdsApiService();
        }
        return service;
    }

    /**
     * Uploads the records. The listener gets onSuccess only when "result" equals "OK". Any other
     * response calls onFailure with the server "message", or with "" if there is none, and an error
     * calls it with the error's message. A null listener gets no callback.
     */
    public void trackUpload(JsonArray records,
                            final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
        // Observable.create catches an exception thrown by the API call and passes it to the error
        // callback, so network failures surface as onFailure.
        Observable.create(
                (ObservableEmitter<JsonObject> emitter) -> {
                    // RxJava 2 emitters reject a null item, so a null response from the API also
                    // ends in the error callback rather than the result callback.
                    emitter.onNext(adsApi.uploadEsellTracks(records));
                    emitter.onComplete();
                }
        )
                .subscribeOn(Schedulers.io())               // 在IO线程进行网络请求
                .observeOn(AndroidSchedulers.mainThread())  // 回到主线程去处理请求结果
                .subscribe(
                        result -> {
                            // If code in this block throws, including listener.onSuccess itself,
                            // RxJava disposes the subscription and hands the exception to the
                            // error callback, so the same listener can then receive onFailure.
                            if (listener != null && result != null) {
                                if (result.has("result")
                                        && result.get("result").getAsString().equals("OK")) {
                                    listener.onSuccess(result);
                                } else {
                                    // The first two arguments are always empty strings; only the
                                    // third carries text, and it is "" when the response has no
                                    // "message".
                                    listener.onFailure("", "",
                                            result.has("message") ?
                                                    result.get("message").getAsString() : ""
                                    );
                                }
                            }
                        },
                        throwable -> {
                            if (listener != null) {
                                listener.onFailure("", "",
                                        throwable.getMessage() != null ? throwable.getMessage() : "");
                            }
                            Log.i(TAG, throwable.getMessage());
                        }
                );
    }

    /**
     * Same flow as trackUpload, with the records sent through uploadOpenRewardRecord and the same
     * listener rules.
     */
    public void uploadOpenRewardRecord(JsonArray records,
                                       final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
        Observable.create(
                (ObservableEmitter<JsonObject> emitter) -> {
                    emitter.onNext(adsApi.uploadOpenRewardRecord(records));
                    emitter.onComplete();
                }
        )
                .subscribeOn(Schedulers.io())               // 在IO线程进行网络请求
                .observeOn(AndroidSchedulers.mainThread())  // 回到主线程去处理请求结果
                .subscribe(
                        result -> {
                            if (listener != null && result != null) {
                                if (result.has("result")
                                        && result.get("result").getAsString().equals("OK")) {
                                    listener.onSuccess(result);
                                } else {
                                    listener.onFailure("", "",
                                            result.has("message") ?
                                                    result.get("message").getAsString() : ""
                                    );
                                }
                            }
                        },
                        throwable -> {
                            if (listener != null) {
                                listener.onFailure("", "",
                                        throwable.getMessage() != null ? throwable.getMessage() : "");
                            }
                            Log.i(TAG, throwable.getMessage());
                        }
                );
    }

    /**
     * Takes no input and hands the whole response object to onSuccess; this method does not decode
     * it into OpenRewardOption rows.
     */
    public void getOpenRewardOptions(final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
        Observable.create(
                (ObservableEmitter<JsonObject> emitter) -> {
                    emitter.onNext(adsApi.getOpenRewardOptions());
                    emitter.onComplete();
                }
        )
                .subscribeOn(Schedulers.io())               // 在IO线程进行网络请求
                .observeOn(AndroidSchedulers.mainThread())  // 回到主线程去处理请求结果
                .subscribe(
                        result -> {
                            if (listener != null && result != null) {
                                // A response without a "result" key counts as a failure, as does
                                // any value other than the exact string "OK".
                                if (result.has("result")
                                        && result.get("result").getAsString().equals("OK")) {
                                    listener.onSuccess(result);
                                } else {
                                    listener.onFailure("", "",
                                            result.has("message") ?
                                                    result.get("message").getAsString() : ""
                                    );
                                }
                            }
                        },
                        throwable -> {
                            if (listener != null) {
                                listener.onFailure("", "",
                                        throwable.getMessage() != null ? throwable.getMessage() : "");
                            }
                            Log.i(TAG, throwable.getMessage());
                        }
                );
    }

    /**
     * Same flow as trackUpload, posting the records through uploadAdRecords.
     */
    public void uploadAdRecords(JsonArray records,
                                       final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener){
        Observable.create((ObservableEmitter<JsonObject> emitter) -> {
                    emitter.onNext(adsApi.uploadAdRecords(records));
                    emitter.onComplete();
                }
        )
                .subscribeOn(Schedulers.io())               // 在IO线程进行网络请求
                .observeOn(AndroidSchedulers.mainThread())  // 回到主线程去处理请求结果
                .subscribe(
                        result -> {
                            if (listener != null && result != null) {
                                if (result.has("result")
                                        && result.get("result").getAsString().equals("OK")) {
                                    listener.onSuccess(result);
                                } else {
                                    listener.onFailure("", "",
                                            result.has("message") ?
                                                    result.get("message").getAsString() : ""
                                    );
                                }
                            }
                        },
                        throwable -> {
                            if (listener != null) {
                                listener.onFailure("", "",
                                        throwable.getMessage() != null ? throwable.getMessage() : "");
                            }
                            Log.i(TAG, throwable.getMessage());
                        }
                );
    }


}
