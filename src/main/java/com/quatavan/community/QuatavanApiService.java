/*
 * Turns each blocking QuatavanApi request into an asynchronous call whose outcome reaches an
 * ApiCallbackListener on the Android main thread. A caller gets the shared service through
 * getInstance, which also stores the QuatavanApi handle in a static field. It then calls one of
 * the request methods with its arguments and a listener. Each request method builds its own
 * Observable that calls quatavanApi on an io thread, emits the single response and completes. The
 * response is checked for success and validity and passed to onSuccess as a JsonObject or
 * JsonArray, or to onFailure with the response's state, error code and message, while thrown
 * exceptions go through failureHandler.
 */
package com.quatavan.community;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.quatavan.QuatavanApiResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

/**
 * Wraps the blocking QuatavanApi calls so that callers get results through an ApiCallbackListener on
 * the main thread instead of blocking.
 */
public class QuatavanApiService {
    public static final String TAG = "QuatavanApiService";

    /**
     * The single shared instance, created by getInstance; nothing in this class resets it to null.
     */
    private static QuatavanApiService service;
    /**
     * Static rather than per instance, so the request lambdas read it directly on io threads; it
     * is set once, on the first getInstance call.
     */
    private static QuatavanApi quatavanApi;

    /**
     * Lazily created on first call. quatavanApi is assigned here, before the instance exists, and
     * every instance method reads that static field. A service therefore needs getInstance to have
     * run before any request is made.
     */
    public static QuatavanApiService getInstance(){
        if(service == null){
            // Runs only on the first call; later calls skip this block and return the cached
            // service, which keeps using the same api handle.
            quatavanApi = QuatavanApi.getInstance();
            service = new QuatavanApiService();
        }
        return service;
    }

    /**
     * The error handler of every request below: an exception, or a null response (RxJava 2 turns
     * a null onNext into an error), goes to the callback's onFailure with the EXCEPTION state.
     */
    private static Consumer<Throwable> failureHandler(final QuatavanApiRequest.ApiCallbackListener<?> callback) {
        // The returned lambda is the onError consumer. Because observeOn(mainThread) comes before
        // subscribe in each chain, it runs on the main thread, the same thread that onSuccess
        // uses.
        return error -> {
            // With a null callback an error is only logged and no listener is told.
            if (callback != null) {
                // An exception carries no server error code, so errorCode is passed as null. The
                // message is the throwable's own, which some exceptions leave null.
                callback.onFailure(QuatavanApiResponse.STATE_EXCEPTION, null, error.getMessage());
            }
            Log.i("TAG", error.getMessage());
        };
    }

    /**
     * Every public method below has the same shape as this one. It makes one blocking quatavanApi
     * call on Schedulers.io(), reports on the Android main thread, and reports errors to onFailure
     * with the EXCEPTION state. The notes in this method apply to all of them.
     */
    public void verifyPhone(final String phoneNo, final Date expireTime,
                            final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        // The Disposable returned by subscribe is not kept. The request cannot be cancelled, and
        // the callback can still run after its caller has gone away. A thrown exception goes to
        // the callback's onFailure.
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            // The call blocks, so it runs on an io thread. In RxJava 2 a null passed to onNext
            // becomes an error, so a null response ends in failureHandler and reaches the
            // callback's onFailure.
            emitter.onNext(quatavanApi.verifyPhone(phoneNo, expireTime));
            // Each request emits at most one response and then completes. If the onNext above
            // turned a null into an error, the emitter has already terminated and this call has no
            // effect.
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                res -> {
                    // A null callback discards the response, but the request to the server has
                    // still been made. The res != null test is a second guard on top of the RxJava
                    // null rule.
                    if(callback != null && res != null){
                        // Success needs both flags. For example, a response with isSuccess true
                        // but isValid false goes to onFailure with that response's own state,
                        // error code and message, not with STATE_EXCEPTION.
                        if(res.isSuccess() && res.isValid()){
                            // Listeners typed on JsonObject read getDataJson. The list requests
                            // use getDataArray instead, so a listener's type parameter has to
                            // match the accessor its method calls.
                            callback.onSuccess(res.getDataJson());
                        }else{
                            // The server-side failure path: the values come straight from the
                            // response, so the listener can tell them apart from local exceptions
                            // by state.
                            callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                        }
                    }
                }, failureHandler(callback)
        );
    }
    /**
     * Takes no arguments, and its result is a list: the listener is typed on JsonArray and fed
     * from getDataArray.
     */
    public void getBuildings(final QuatavanApiRequest.ApiCallbackListener<JsonArray> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.getBuildings());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                res -> {
                    if(callback != null && res != null){
                        if(res.isSuccess() && res.isValid()){
                            // getDataArray is read only after both checks pass, so a failed or
                            // invalid response never reaches the array accessor.
                            callback.onSuccess(res.getDataArray());
                        }else{
                            callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                        }
                    }
                }, failureHandler(callback)
        );
    }
    /**
     * Same shape as getBuildings. quatavanApi.getHouses is called with no building or other filter
     * argument.
     */
    public void getHouses(final QuatavanApiRequest.ApiCallbackListener<JsonArray> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.getHouses());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                res -> {
                    if(callback != null && res != null){
                        if(res.isSuccess() && res.isValid()){
                            callback.onSuccess(res.getDataArray());
                        }else{
                            callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                        }
                    }
                }, failureHandler(callback)
        );
    }
    /**
     * houseNo is a boxed Long and expireTime a Date, both passed unchanged, so a null reaches
     * quatavanApi. Any exception it throws ends in onFailure with STATE_EXCEPTION.
     */
    public void verifyHouse(final Long houseNo, final Date expireTime, final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.verifyHouse(houseNo, expireTime));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                res -> {
                    if(callback != null && res != null){
                        if(res.isSuccess() && res.isValid()){
                            callback.onSuccess(res.getDataJson());
                        }else{
                            callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                        }
                    }
                }, failureHandler(callback)
        );
    }
    /**
     * The password string is forwarded as given, and the checked result arrives as a JsonObject.
     */
    public void verifyPassword(final String password, final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.verifyPassword(password));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                res -> {
                    if(callback != null && res != null){
                        if(res.isSuccess() && res.isValid()){
                            callback.onSuccess(res.getDataJson());
                        }else{
                            callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                        }
                    }
                }, failureHandler(callback)
        );
    }
    /**
     * Takes the same kind of string argument as verifyPassword but calls the separate
     * quatavanApi.verifyWavePassword, so the two checks can answer differently.
     */
    public void verifyWavePassword(final String password, final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.verifyWavePassword(password));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                res -> {
                    if(callback != null && res != null){
                        if(res.isSuccess() && res.isValid()){
                            callback.onSuccess(res.getDataJson());
                        }else{
                            callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                        }
                    }
                }, failureHandler(callback)
        );
    }

    /**
     * No arguments. Its outcome is reported like the others, as a JsonObject or through onFailure.
     */
    public void callProperty(final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.callProperty());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                res -> {
                    if(callback != null && res != null){
                        if(res.isSuccess() && res.isValid()){
                            callback.onSuccess(res.getDataJson());
                        }else{
                            callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                        }
                    }
                }, failureHandler(callback)
        );
    }

    /**
     * openType and openResult are boxed Integers passed unchanged, so null values are not replaced
     * with defaults here.
     */
    public void saveOpenRecord(final String decodeDataJson,final String phoneNo, final String deviceName,final Date openTime,
                               final Integer openType, final Integer openResult, final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            // The arguments reach quatavanApi in a different order from this method's parameters:
            // openTime and openType come before phoneNo and deviceName, with openResult last. Keep
            // this mapping in step if either signature changes.
            emitter.onNext(quatavanApi.saveOpenRecord(decodeDataJson,openTime,openType,phoneNo,deviceName,openResult));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> {
                            // Deeper indentation only. The success and failure routing is
                            // identical to verifyPhone.
                            if(callback != null && res != null){
                                if(res.isSuccess() && res.isValid()){
                                    callback.onSuccess(res.getDataJson());
                                }else{
                                    callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                                }
                            }
                        }, failureHandler(callback)
                );
    }

    /**
     * decodeDataJson goes first, followed by image and then miniImage, the same order as this
     * method's parameters.
     */
    public void saveOpenImage(final String decodeDataJson, final String image,final String miniImage, final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            // The image strings are passed whole inside the io task. Their size affects only the
            // background call, not the main thread.
            emitter.onNext(quatavanApi.saveOpenImage(decodeDataJson,image,miniImage));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> {
                            if(callback != null && res != null){
                                if(res.isSuccess() && res.isValid()){
                                    callback.onSuccess(res.getDataJson());
                                }else{
                                    callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                                }
                            }
                        }, failureHandler(callback)
                );
    }

    /**
     * deviceFaceCode is the only input. A matching or non-matching result comes back through the
     * usual success and validity checks.
     */
    public void verifyFace(final String deviceFaceCode, final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            // The method name differs from the quatavanApi call it wraps, verifyFaceCode. Search for
            // that name when tracing this request.
            emitter.onNext(quatavanApi.verifyFaceCode(deviceFaceCode));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                res -> {
                    if(callback != null && res != null){
                        if(res.isSuccess() && res.isValid()){
                            callback.onSuccess(res.getDataJson());
                        }else{
                            callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                        }
                    }
                }, failureHandler(callback)
        );
    }

    /**
     * Takes the same deviceFaceCode as verifyFace but wraps quatavanApi.verifyFaceCodeAttendance,
     * a different call whose result is delivered the same way.
     */
    public void verifyFaceAttendance(final String deviceFaceCode, final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.verifyFaceCodeAttendance(deviceFaceCode));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> {
                            if(callback != null && res != null){
                                if(res.isSuccess() && res.isValid()){
                                    callback.onSuccess(res.getDataJson());
                                }else{
                                    callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                                }
                            }
                        }, failureHandler(callback)
                );
    }


    /**
     * version and machineCode go to quatavanApi unchanged. Unlike the building and house lists, the
     * result is delivered as a JsonObject, not an array.
     */
    public void getUnsyncFaces(final int version, final String machineCode, final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        // version is a primitive int, so unlike the boxed parameters elsewhere it can never be
        // null when it reaches quatavanApi.
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.getUnsyncFaces(version,machineCode));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> {
                            if(callback != null && res != null){
                                if(res.isSuccess() && res.isValid()){
                                    callback.onSuccess(res.getDataJson());
                                }else{
                                    callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                                }
                            }
                        }, failureHandler(callback)
                );
    }

    /**
     * Wraps quatavanApi.getPMachineAccount; the two names differ, so search for the api name when
     * tracing this request.
     */
    public void getPropertyMchineAccout(final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.getPMachineAccount());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> {
                            if(callback != null && res != null){
                                if(res.isSuccess() && res.isValid()){
                                    callback.onSuccess(res.getDataJson());
                                }else{
                                    callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                                }
                            }
                        }, failureHandler(callback)
                );
    }

    /**
     * Wraps quatavanApi.getNewVersion and takes no arguments. The reply is handed over as a
     * JsonObject for the caller to read.
     */
    public void checkAppVerion(final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.getNewVersion());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> {
                            if(callback != null && res != null){
                                if(res.isSuccess() && res.isValid()){
                                    callback.onSuccess(res.getDataJson());
                                }else{
                                    callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                                }
                            }
                        }, failureHandler(callback)
                );
    }


    /**
     * No arguments. Any answer that is not both successful and valid goes to onFailure like the
     * rest.
     */
    public void unBindCommunity(final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.unBindCommunity());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> {
                            if(callback != null && res != null){
                                if(res.isSuccess() && res.isValid()){
                                    callback.onSuccess(res.getDataJson());
                                }else{
                                    callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                                }
                            }
                        }, failureHandler(callback)
                );
    }

    /**
     * A separate quatavanApi call from unBindCommunity, with the same argument-free form and
     * JsonObject delivery.
     */
    public void unBindCommunityAndPartner(final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.unBindCommunityAndPartner());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> {
                            if(callback != null && res != null){
                                if(res.isSuccess() && res.isValid()){
                                    callback.onSuccess(res.getDataJson());
                                }else{
                                    callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                                }
                            }
                        }, failureHandler(callback)
                );
    }

    /**
     * No arguments. The device data is delivered as a JsonObject, not a JsonArray.
     */
    public void getEntranceDevice(final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.getEntranceDevice());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> {
                            if(callback != null && res != null){
                                if(res.isSuccess() && res.isValid()){
                                    callback.onSuccess(res.getDataJson());
                                }else{
                                    callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                                }
                            }
                        }, failureHandler(callback)
                );
    }
    /**
     * code is forwarded unchanged. An empty or null string is not rejected here, so the result
     * depends on quatavanApi.checkJkmQrCode.
     */
    public void checkJkmQrCode(final String code, final QuatavanApiRequest.ApiCallbackListener<JsonObject> callback){
        Observable.create((ObservableEmitter<QuatavanApiResponse> emitter) -> {
            emitter.onNext(quatavanApi.checkJkmQrCode(code));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> {
                            if(callback != null && res != null){
                                if(res.isSuccess() && res.isValid()){
                                    callback.onSuccess(res.getDataJson());
                                }else{
                                    callback.onFailure(res.getState(), res.getErrorCode(), res.getErrorMsg());
                                }
                            }
                        }, failureHandler(callback)
                );
    }


}
