/*
 * Wraps blocking calls on the shared JlbControlApi client in RxJava Observables, so each request
 * runs on the io scheduler and its result reaches an ApiCallbackListener on the Android main
 * thread. Most methods follow one path: the emitter passes on the QuatavanApiResponse, and the
 * subscriber sends its data JSON to onSuccess when the response is both successful and valid, and
 * its state, error code and message to onFailure otherwise. Stream errors go to failureHandler.
 * The static controlApi is assigned only in getInstance, so requests rely on getInstance having
 * run. Some methods return before sending anything (an empty callId, or the Yunzx SDK disabled),
 * getAppVersionUrl parses raw text itself, the two getCommunityState methods only log errors, and
 * bindingCommunity also dismisses the app dialog.
 */
package com.quatavan.control;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.quatavan.QuatavanApiResponse;
import com.quatavan.base.quatavan.JlbControlApi;
import com.quatavan.base.yunzx.YunzxSdkHelper;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.math.BigInteger;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JlbControlApiService {
	/**
	 * Tag for LogUtil messages, used by createFaceRecord.
	 */
	public static final String TAG = "JlbControlApiService";

	/**
	 * Client that does the blocking network work; getInstance assigns it at the same moment as
	 * service, and it stays null until then.
	 */
	private static JlbControlApi controlApi;
	/**
	 * The single instance handed out by getInstance, created lazily on the first call.
	 */
	private static JlbControlApiService service;
	private Gson gson = new Gson();


	/**
	 * The first call fetches the JlbControlApi instance and builds the service; every later call
	 * returns that same object without touching controlApi again.
	 */
	public static JlbControlApiService getInstance() {
		if (null == service) {
			controlApi = JlbControlApi.getInstance();
			service = new JlbControlApiService();
		}

		return service;
	}

	/**
	 * The error handler of the requests below: an exception, or a null response (RxJava 2 turns a
	 * null onNext into an error), goes to the listener's onFailure with the EXCEPTION state.
	 */
	private static Consumer<Throwable> failureHandler(final QuatavanApiRequest.ApiCallbackListener<?> listener) {
		// Each call builds a new consumer bound to the given listener, so a null listener only
		// skips the callback, and the message is logged in either case.
		return (Throwable throwable) -> {
			//处理错误
			if (listener != null) {
				listener.onFailure(QuatavanApiResponse.STATE_EXCEPTION, null, throwable.getMessage());
			}
			Log.i("TAG", throwable.getMessage());
		};
	}

	/**
	 * Fetches account data for accountId and key; this method sets the pattern that nearly every
	 * request below repeats.
	 */
	public void getAccountInfo(final BigInteger accountId, final String key,
							   final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		// The controlApi call blocks, which is why it runs inside create with subscribeOn(io). If
		// it throws, or returns null (RxJava 2 turns a null onNext into an error), failureHandler
		// reports it to onFailure with the EXCEPTION state.
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			// The single emitted value is whatever the blocking call returns, and onComplete
			// follows, so the subscriber runs at most once per request.
			emitter.onNext(controlApi.getAccountInfo(accountId, key));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					// A null listener or a null response ends here with no callback. A response
					// must pass both isSuccess and isValid before its data JSON goes to onSuccess;
					// failing either sends the response's own state, error code and message to
					// onFailure.
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}


	/**
	 * Records a call with its source phone, caller and called numbers.
	 */
	public void saveCall(final String callId, final String sourcePhone, final String caller,
			final String called, final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		// StringUtils.isEmpty treats null and "" alike, so either returns at once; no request is
		// sent and the listener is never called.
		if (StringUtils.isEmpty(callId)){
			return;
		}
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			// The four values are passed in the same order as this method's parameters.
			emitter.onNext(controlApi.saveCall(callId, sourcePhone, caller, called));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Records a Yunzx call for callId and phone.
	 */
	public void saveYunzxCall(final String callId, final String phone,
							  final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {

		// With the Yunzx SDK helper disabled, nothing is sent and the listener hears nothing;
		// unlike saveCall, callId is not checked for emptiness here.
		if (!YunzxSdkHelper.getInstance().enabled()) return;

		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.saveYunzxCall(callId, phone));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Asks for the result of a call identified by callId and key.
	 */
	public void queryCallResult(final String callId, final String key, final String caller,
			final String called, final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		// Same empty-callId guard as saveCall: null or "" skips the request without a callback.
		if (StringUtils.isEmpty(callId)){
			return;
		}
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.queryCallResult(callId, key, caller, called));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Reports a change in call state; the boxed state value is passed to controlApi as given.
	 */
	public void callStateChange(final String callId, final String key, final String caller,
			final String called, final Integer state,
			final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		// An empty or null callId skips the request with no callback.
		if (StringUtils.isEmpty(callId)){
			return;
		}
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.callStateChange(callId, key, caller, called, state));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Reports a Yunzx call state change together with the res text.
	 */
	public void yunzxCallStateChange(final String callId, final String key, final Integer state,
			final String res, final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		// Both guards must pass, SDK enabled first and then a non-empty callId; failing either
		// returns without a request or a callback.
		if (!YunzxSdkHelper.getInstance().enabled()) return;

		if (StringUtils.isEmpty(callId)){
			return;
		}
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.yunzxCallStateChange(callId, key, state, res));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> resp) -> {
					if (listener != null && resp != null) {
						if (resp.isSuccess() && resp.isValid()) {
							listener.onSuccess(resp.getDataJson());
						}
						else {
							listener.onFailure(resp.getState(),
									resp.getErrorCode(),
									resp.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Fetches client data with no caller input, using the shared success and failure path.
	 */
	public void getClient(final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getClient());
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Fetches device data with no caller input, using the shared success and failure path.
	 */
	public void getDevice(final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getDevice());
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Fetches the server time and hands the data JSON to the listener; it does not set any clock
	 * itself.
	 */
	public void getServerTime(final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {

		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getServerTime());
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Unlike the other requests, the blocking call returns raw response text, and this method
	 * parses it with org.json rather than using QuatavanApiResponse. Stream errors, including a
	 * null text from controlApi, also reach onFailure with a null state and code "111".
	 */
	public void getAppVersionUrl(final String url,  final Map map, final QuatavanApiRequest.ApiCallbackListener<JSONObject> listener){
		Observable.create((ObservableEmitter<String> emitter) -> {
			emitter.onNext(controlApi.getAppVersionUrl(url, map));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((String res) -> {
					// A null listener or a null text skips parsing entirely.
					if (listener != null && res != null) {
						try {
							JSONObject jsonObject = new JSONObject(res);
							// The data field is read with getString and parsed again, so it must
							// be JSON text or a nested object whose string form is JSON; for
							// example {"data":{"result":"OK"}} yields dataJson {"result":"OK"},
							// which then passes the check below.
							JSONObject dataJson = new JSONObject(jsonObject.getString("data"));
							// Only a result of exactly "OK" counts as success. A missing data or
							// result field throws JSONException, which is reported to onFailure.
							if(dataJson.getString("result").equals("OK")){
								listener.onSuccess(dataJson);
							}else {
								// A result other than OK becomes the state, "111" the error code
								// and message the text; if message is missing, getString throws
								// before this onFailure runs, and the catch below reports the
								// failure instead.
								listener.onFailure(dataJson.getString("result"),"111",dataJson.getString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Parse errors are reported with a null state and the same "111" code,
							// so callers can't tell them apart from stream errors by code alone.
							listener.onFailure(null, "111", e.getMessage());
						}
					}
				}, (Throwable throwable) -> {
					//处理错误
					listener.onFailure(null, "111", throwable.getMessage());
					// The error is logged only after the listener has been told.
					Log.i("TAG", throwable.getMessage());
				});

	}

	/**
	 * Uploads one face image file for fdId, with imageCount and tag sent alongside.
	 */
	public void uploadFaceImageV2(final String key, final String fdId, final int imageCount,
			final File imageFile, final String tag,
			final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			// controlApi takes tag before imageFile, the reverse of this method's parameter order.
			emitter.onNext(controlApi.uploadFaceImageV2(key, fdId, imageCount, tag, imageFile));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Uploads a face image for recordId; it follows the V2 method except for the record id
	 * argument.
	 */
	public void uploadFaceImageV3(final String key, final String recordId, final int imageCount,
			final File imageFile, final String tag,
			final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			// As in V2, tag comes before imageFile in the controlApi call.
			emitter.onNext(controlApi.uploadFaceImageV3(key, recordId, imageCount, tag, imageFile));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Requests server time sync data and passes the data JSON to the listener through the shared
	 * path.
	 */
	public void syncServerTime(final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.syncServerTime());
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * The error handler here only logs, so an exception or a null response from controlApi gives
	 * the listener no callback at all, unlike the requests that use failureHandler.
	 */
	public void getCommunityState(final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {

		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getCommunityState());
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, (Throwable throwable) -> {
					//处理错误
					Log.i("TAG", throwable.getMessage());
				});

	}

	/**
	 * Same as getCommunityState but through the V2 call; errors are likewise only logged and never
	 * reach the listener.
	 */
	public void getCommunityStateV2(final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {

		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getCommunityStateV2());
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, (Throwable throwable) -> {
					//处理错误
					Log.i("TAG", throwable.getMessage());
				});

	}

	/**
	 * Fetches the communities linked to techId through the shared success and failure path.
	 */
	public void getTechPartnerCommunities(final String techId, final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {

		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getTechPartnerCommunities(techId));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Binds the device to a community by code; code is not declared final but is effectively
	 * final, which the lambda needs.
	 */
	public void bindingCommunity(String code, final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {

		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.bindingCommunity(code));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					// The dialog is dismissed whenever the request finishes, on either path.
					QuatavanApplication.getInstance().cancelDialog();
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, (Throwable throwable) -> {
					//处理错误
					QuatavanApplication.getInstance().cancelDialog();
					// After the dialog is closed, the error goes through failureHandler, so the
					// listener gets the same EXCEPTION callback as the other requests.
					failureHandler(listener).accept(throwable);
				});

	}

	/**
	 * Fetches the auth level for techId through the shared success and failure path.
	 */
	public void getTechAuthLevel(String techId, final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {

		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getTechAuthLevel(techId));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Passes the caller's JsonObject body straight to controlApi and returns the related device
	 * data.
	 */
	public void getDeviceRelated(JsonObject body, final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getDeviceRelated(body));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Fetches the upload settings through the shared success and failure path.
	 */
	public void getSaveUploadConfig(final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getSaveUploadConfig());
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Fetches mini program data through the shared success and failure path.
	 */
	public void getMiniProgram(final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getMiniProgram());
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Fetches the guard app version data through the shared success and failure path.
	 */
	public void getGuardAppVersion(final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getGuardAppVersion());
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Uploads a face record image for recordId, with an int type that is passed through as is.
	 */
	public void uploadFaceRecordImage(final String key, final String recordId, final int type,
			final File imageFile, final String tag,
			final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			// Like the V2 and V3 uploads, tag is passed before imageFile.
			emitter.onNext(controlApi.uploadFaceRecordImage(key, recordId, type, tag, imageFile));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	public void createFaceRecord(final String key,
			final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		// The key is logged on the calling thread before the request is queued on the io
		// scheduler.
		LogUtil.i(TAG, "createFaceRecord: "+key);
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.createFaceRecord(key));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Asks for the enroll status of the face record tied to key.
	 */
	public void getFaceRecordEnrollStatus(final String key,
			final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.getFaceRecordEnrollStatus(key));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}

	/**
	 * Sends the caller's JsonObject body of device settings and passes the returned data JSON to
	 * the listener.
	 */
	public void syncDeviceSetting(JsonObject body, final QuatavanApiRequest.ApiCallbackListener<JsonObject> listener) {
		Observable.create((ObservableEmitter<QuatavanApiResponse<JsonObject>> emitter) -> {
			emitter.onNext(controlApi.syncDeviceSetting(body));
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((QuatavanApiResponse<JsonObject> res) -> {
					if (listener != null && res != null) {
						if (res.isSuccess() && res.isValid()) {
							listener.onSuccess(res.getDataJson());
						}
						else {
							listener.onFailure(res.getState(),
									res.getErrorCode(),
									res.getErrorMsg());
						}
					}
				}, failureHandler(listener));

	}
	
}
