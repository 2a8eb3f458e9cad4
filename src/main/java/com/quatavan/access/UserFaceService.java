/*
 * Runs as a background service that turns a recognised face code into a door-access decision and
 * reports the outcome as an OpenLog carried in a success or failure broadcast. onCreate registers
 * for the face-code local broadcast, and onHandleIntent passes its extras to processFaceCode. That
 * method chooses between a toast, verifyVisitor or verifyFace according to the two
 * TemperatureManager flags. verifyFace tries offline Tech records, then offline resident records,
 * and falls back to an online verifyFaceAttendance call. Each branch finishes with openSuccess or
 * openFail plus a matching UserFaceStore notification, and the visitor paths add a temperature
 * gate before openSuccess2Jkm.
 */
package com.quatavan.access;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import cn.quatavan.utils.GsonUtil;
import cn.quatavan.utils.ImageUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.camera.FrameData;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.community.model.Floor;
import com.quatavan.community.model.OpenLog;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.db.OfflineManager;
import com.quatavan.offline.Entity.HouseMember;
import com.quatavan.offline.Entity.Tech;
import com.quatavan.offline.Entity.UserFace;
import com.quatavan.service.support.BaseService;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.temperature.TemperatureManager;
import com.quatavan.ui.support.Toast;
import com.quatavan.util.LogUtil;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UserFaceService extends BaseService implements OpenAuthResultMethod {
    public static final String TAG = "UserFaceService";

    /**
     * Keys for intent extras: onHandleIntent reads FACE_CODE and FACE_CONF, and the confidence
     * defaults to 0 when the extra is absent.
     */
    public static final String FACE_CODE = "FACE_CODE";
    public static final String FACE_FRAME = "FACE_FRAME";
    public static final String FACE_CONF = "FACE_CONF";

    /**
     * Numeric value of the same OpenType that getOpenType returns.
     */
    public static final int OPEN_TYPE = OpenType.Face.getValue();

    /**
     * Both API singletons are assigned in onCreate and stay null until then; verifyFace calls
     * QuatavanApiService.getInstance() directly instead of using this field.
     */
    private QuatavanApiService quatavanApiService;

    private JlbControlApiService controlApiService;

    public UserFaceService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        quatavanApiService = QuatavanApiService.getInstance();
        controlApiService = JlbControlApiService.getInstance();
        // Subscribes to the face-code action, which onHandleIntent routes to processFaceCode.
        listenLocalBroadcast(new IntentFilter("QUATAVAN_RECEIVE_FACE_CODE_ACTION"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public OpenType getOpenType() {
           // Every OpenLog built in this class takes its type from here.
           return OpenType.Face;
    }

   

    @Override
    public void openSuccess(String msg, JsonObject extra,Bundle extras) {
        int isVisitor =  extra.has("isVisitor") ?  extra.get("isVisitor").getAsInt():0;
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Success, "人脸开门: 识别" + (isVisitor == 1?"访客":"") + "人脸 " + msg + " 开门", extra.toString());
        openLog.setNeedUpload(extras.getBoolean("uploadOpenLog", true));
        extras.putSerializable("openLog", openLog);
        sendOpenAuthSuccessBroadCast(extras);
    }

    @Override
    public void openFail(String msg, JsonObject extra) {
        extra.addProperty("faceCode", msg);
        Bundle extras = new Bundle();
        
        int isVisitor =  extra.has("isVisitor") ?  extra.get("isVisitor").getAsInt():0;
        extras.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Fail, "人脸开门: 识别" + (isVisitor == 1?"访客":"") + "人脸 " + msg + " 开门", extra.toString()));

        sendOpenAuthFailureBroadCast(extras);
    }

    /**
     * Overload used by the visitor paths and the online callbacks; it keeps the caller's
     * openPicture in extras and honours "uploadOpenLog", which defaults to true.
     */
    public void openFail(String msg, JsonObject extra, Bundle extras) {
        extra.addProperty("faceCode", msg);
        int isVisitor =  extra.has("isVisitor") ?  extra.get("isVisitor").getAsInt():0;
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Fail, "人脸开门: 识别" + (isVisitor == 1?"访客":"") + "人脸 " + msg + " 开门", extra.toString());
        openLog.setNeedUpload(extras.getBoolean("uploadOpenLog", true));
        extras.putSerializable("openLog", openLog);
        sendOpenAuthFailureBroadCast(extras);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
        case "QUATAVAN_RECEIVE_FACE_CODE_ACTION":
            LogUtil.i(TAG, "用户人脸服务接收人脸编号验证回调");

            // 人脸识别授权通行
            processFaceCode(intent.getStringExtra(FACE_CODE),intent.getStringExtra("openPicture"),intent.getIntExtra(FACE_CONF,0));

            break;
        case "QUATAVAN_RECEIVE_FACE_DETECT_FAIL_ACTION":
            LogUtil.i(TAG, "用户人脸服务接收人脸识别失败回调");
            break;
        default:
                break;
        }
    }

  

    /**
     * Only logs the code and type it is given; it changes no state and sends nothing.
     */
    private void processJkmCode(final String jkmCode,final int type){
        LogUtil.i(TAG, "processJkmCode: "+jkmCode+ " allowedState: "+ type);
       
     }


    /**
     * The decision depends on both TemperatureManager flags. If either flag is off, a null or
     * empty code shows the invalid-face toast and stops, and any other code goes to verifyFace. If
     * both are on, a non-empty code still goes to verifyFace, but an empty one is treated as a
     * visitor with an empty code and null extras. Example: temperature on, visitor mode off and
     * code "" gives the toast only, with no OpenLog broadcast.
     */
    private void processFaceCode(final String faceCode,final String picUrl,final int confidence) {
        if(TemperatureManager.getInstance().isTemperatureEnabled() == false ||  TemperatureManager.getInstance().isVisitorModeEnabled() == false ){
            if(faceCode==null||faceCode.length()==0){          
              
                // The toast is posted through the UI handler instead of being shown from this
                // handler method.
                getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "无效人脸", Toast.LENGTH_SHORT).show();
                    }
                }); 
                return;
            }
            else{
                wrapVerifyFace(faceCode, picUrl,confidence);
            }
        }
        else{
            if(faceCode!=null&&faceCode.length()>0){          
                wrapVerifyFace(faceCode, picUrl,confidence);
            }else{
                // 访客模式下无人脸编号时按访客处理
                verifyVisitor("", picUrl,null);
            }
        }
    }

    /**
     * Always returns true, and processFaceCode ignores the result.
     */
    private Boolean wrapVerifyFace(final String faceCode, final String picUrl, final int confidence){
        verifyFace(faceCode, picUrl,confidence);        

        return true;
    }

   
    /**
     * Logs the frame and passes a face message for this code to UserFaceStore. It then reports an
     * offline success whose openPicture is the result of saveFaceFrameV2, which is an empty string
     * when the frame is null or invalid.
     */
    private void saveFaceRecord(String faceCode, FrameData faceFrame, int confidence) {
        LogUtil.d(TAG, "faceData.faceCode: " + faceCode);
        LogUtil.d(TAG, "faceData.confidence: " + confidence);
        if (faceFrame != null && faceFrame.isValidData()) {

            LogUtil.i(TAG, "get saved frame data object id: " + faceFrame.toString());
            LogUtil.i(TAG, "get saved frame data length: " + faceFrame.getData().length);
        } else {
            LogUtil.i(TAG, "get saved frame data object id: -");
        }

        // The message callbacks are empty; the outcome reaches UserFaceStore through its explicit
        // onSuccess, onFailed and onError calls instead.
        FaceMessage faceMessage = Manager.getInstance().createFaceMessage(faceCode, new FaceMessageCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onError() {

            }
        });

        UserFaceStore.getInstance().processFaceMessage(faceMessage);

        LogUtil.d(TAG, new StringBuffer("离线住户人脸: ").append(faceCode));
        Bundle extras = new Bundle();
        JsonObject extra = new JsonObject();
        extra.addProperty("faceCode", faceCode);
        extra.addProperty("confidence", confidence);
        extra.addProperty("offline", 1);
        extras.putString("openPicture", saveFaceFrameV2(faceFrame));
        openSuccess(faceCode, extra, extras);

        UserFaceStore.getInstance().onSuccess();
    }

    /**
     * Hands UserFaceStore a visitor face message that has an empty code, then applies the
     * temperature gate. With temperature disabled, the visitor goes straight to openSuccess2Jkm.
     * The JkmQrCodeStore is notified of failure or success to match the result.
     */
    private void verifyVisitor(String faceCode,String picUrl ,JsonObject extras)
    {
        LogUtil.d(TAG, "verifyVisitor:" + faceCode);
        FaceMessage faceMessage = Manager.getInstance().createFaceMessage("", new FaceMessageCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onError() {

            }
        });

        UserFaceStore.getInstance().processVisitor(faceMessage);

        // Callers may pass null, and the temperature and jkm fields are added to this object
        // before it becomes the OpenLog detail.
        if(extras == null)
            extras = new JsonObject();

        Bundle extras1 = new Bundle();
        if (TemperatureManager.getInstance().isTemperatureEnabled()) {
            String temperatureStr = TemperatureManager.getInstance().getCurrentTemperatureText();
            LogUtil.i(TAG, "current temperature: " + temperatureStr);
            extras.addProperty("temperature", temperatureStr);
            // The reading is also sent as a global broadcast through sendTp before it is checked.
            sendTp(String.valueOf(temperatureStr));
            // Float.valueOf throws NumberFormatException on text that is not numeric, and nothing
            // here catches it. Example: "38.2" is parsed to 38.2f, and if isAllowedTemperature
            // rejects it the failure path runs.
            if (TemperatureManager.getInstance().isAllowedTemperature(Float.valueOf(temperatureStr)) == false) {
                LogUtil.i(TAG, "temperature not allow: " + temperatureStr);
                extras1.putString("openPicture", picUrl);
                // The failure is logged with the camera picture and the empty face code, and
                // UserFaceStore gets onError, not onFailed.
                openFail(faceCode, extras, extras1);
                UserFaceStore.getInstance().onError();
                Intent intent=new Intent();
                intent.setAction("QUATAVAN_PlAY_OPEN_AUDIO");
                // A rejected reading plays CenterTemperature when isLessAllowedTemperature also
                // holds for it; otherwise it plays ErrorTemperature.
                if (TemperatureManager.getInstance().isLessAllowedTemperature(Float.valueOf(temperatureStr)) == true) {
                        intent.putExtra("AudioType", "CenterTemperature");         
                } else {
                        intent.putExtra("AudioType", "ErrorTemperature");
                }  
                
                QuatavanApplication.getInstance().sendLocalBroadcast(intent);
                JkmQrCodeStore.getInstance().onFailed();
                return ;
            } else {
                LogUtil.i(TAG, "temperature is allowed");
            }
        }
        openSuccess2Jkm(extras, extras1);
    
        
        JkmQrCodeStore.getInstance().onSuccess();
    }

    /**
     * Applies the same temperature gate as verifyVisitor, but it neither sends a face message to
     * UserFaceStore nor notifies JkmQrCodeStore. It is reached only through
     * processAuthVisitorFace.
     */
    private void verifyAuthVisitor(String faceCode,String picUrl ,JsonObject extras)
    {

        if(extras == null)
            extras = new JsonObject();      
        Bundle extras1 = new Bundle();
        if (TemperatureManager.getInstance().isTemperatureEnabled()) {
            String temperatureStr = TemperatureManager.getInstance().getCurrentTemperatureText();
            LogUtil.i(TAG, "current temperature: " + temperatureStr);
            extras.addProperty("temperature", temperatureStr);
            sendTp(String.valueOf(temperatureStr));
            if (TemperatureManager.getInstance().isAllowedTemperature(Float.valueOf(temperatureStr)) == false) {
                LogUtil.i(TAG, "temperature not allow: " + temperatureStr);
                extras1.putString("openPicture", picUrl);
                openFail(faceCode, extras, extras1);
                UserFaceStore.getInstance().onError();
                Intent intent=new Intent();
                intent.setAction("QUATAVAN_PlAY_OPEN_AUDIO");
                if (TemperatureManager.getInstance().isLessAllowedTemperature(Float.valueOf(temperatureStr)) == true) {
                        intent.putExtra("AudioType", "CenterTemperature");          
                } else {
                        intent.putExtra("AudioType", "ErrorTemperature"); 
                }  
                
                QuatavanApplication.getInstance().sendLocalBroadcast(intent);
                return;
            } else {
                LogUtil.i(TAG, "temperature is allowed");
            }
        }
        openSuccess2Jkm(extras, extras1);
    }

   
    /**
     * Broadcasts the stop action locally; verifyFace sends it before it checks any permission.
     */
    public void abortJkm(){
        Intent intent = new Intent();
            intent.setAction("QUATAVAN_STOP_JKM_QRCODE_ACTION");
            QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    /**
     * Builds and broadcasts a success OpenLog for a visitor opening, and also plays the
     * OK-temperature announcement and tells UserFaceStore it succeeded. The content stays the
     * unauthorised-visitor text unless isVisitor is 1 and faceCode is non-empty. The visitor paths
     * in this class pass an extra without faceCode, so they always log the default text. extras
     * must be non-null because its upload flag is read.
     */
    public void openSuccess2Jkm(JsonObject extra,Bundle extras)
    {
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_VERIFY_JKM_IDCARD_ACTION");

        if(extra==null)
            extra = new JsonObject();

        // getAsInt and getAsString throw if these values are JSON null or of another type, since
        // only the presence of the key is checked.
        int isVisitor =  extra.has("isVisitor") ?  extra.get("isVisitor").getAsInt():0;
        String faceCode = "";
        if(extra.has("faceCode")){
            faceCode =  extra.get("faceCode").getAsString();
        }
        String content = "人脸开门: 未授权访客开门";
        if(isVisitor == 1 && faceCode != null && faceCode.length()> 0){
            content = "人脸开门: 识别访客 " + faceCode + " 开门"; 
        }
        String tp = "";
        if(extra.has("temperature")){
            tp =  extra.get("temperature").getAsString();
        }

        // Copies "jkm" and "jkmType" from the OpenLog of the stored jkm message into extra, with
        // empty strings for missing keys. Nothing is copied when the message, its log or its extra
        // JSON is null.
        JkmQrCodeMessage jkmQrCodeMessage = JkmQrCodeStore.getInstance().getJkmQrCodeMessage();
        if(jkmQrCodeMessage!=null){
            OpenLog  openLog = jkmQrCodeMessage.getOpenLog();
            if(openLog!=null){
                JsonObject extrajsonObject = openLog.getExtraJson();
                if(extrajsonObject!=null){
                    String jkm = extrajsonObject.has("jkm") ?  extrajsonObject.get("jkm").getAsString():"";
                    String jkmType = extrajsonObject.has("jkmType") ?  extrajsonObject.get("jkmType").getAsString():"";
                    extra.addProperty("jkmType",jkmType);
                    extra.addProperty("jkm",jkm);
                }
            }
        }

        Intent intent1=new Intent();
        intent1.setAction("QUATAVAN_PlAY_OPEN_AUDIO");             
        intent1.putExtra("AudioType", "OkTemperatureTTS");            
        // tp is empty when extra has no "temperature", for example when temperature checking is
        // disabled, so only the unit is spoken.
        intent1.putExtra("AudioText", tp + "摄氏度");           
        QuatavanApplication.getInstance().sendLocalBroadcast(intent1);
        LogUtil.i(TAG, "temperature is allowed");
        UserFaceStore.getInstance().onSuccess();

        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Success,content, extra.toString());
        openLog.setNeedUpload(extras.getBoolean("uploadOpenLog", true));
        extras.putSerializable("openLog", openLog);
        // The bundle is attached to this intent, but the result is sent below through
        // sendOpenAuthSuccessBroadCast.
        intent.putExtras(extras);  

        sendOpenAuthSuccessBroadCast(extras);
    }

    /**
     * Unlike openSuccess2Jkm, sends its own local broadcast with the verify-jkm-idcard action. It
     * carries the OpenLog bundle plus identityName and identityIdCard as extras, then tells
     * UserFaceStore it succeeded. The content is chosen in order: a visitor with a code, then an
     * empty code giving the unauthorised-visitor text, then a recognised face with its code.
     * Example: isVisitor 0 and faceCode "F9" give the recognised-face text with "F9".
     */
    public void openSuccess2JkmIdCard(JsonObject extra,Bundle extras,String identityName,String identityIdCard)
    {
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_VERIFY_JKM_IDCARD_ACTION");

        if(extra==null)
            extra = new JsonObject();

        int isVisitor =  extra.has("isVisitor") ?  extra.get("isVisitor").getAsInt():0;
        String faceCode = "";
        if(extra.has("faceCode")){
            faceCode =  extra.get("faceCode").getAsString();
        }
        String content = "人脸开门";
        if(isVisitor == 1 && faceCode != null && faceCode.length()> 0){
            content = "人脸开门: 识别访客 " + faceCode + " 开门"; 
        }else if(faceCode == null || faceCode.length()<= 0 ){
            content = "人脸开门: 未授权访客开门";
        }
        else if(faceCode != null && faceCode.length()> 0 ){
            content = "人脸开门: 识别人脸 " + faceCode + " 开门"; 
        }
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Success,content, extra.toString());
        openLog.setNeedUpload(extras.getBoolean("uploadOpenLog", true));
        extras.putSerializable("openLog", openLog);

        intent.putExtras(extras);

        intent.putExtra("identityName", identityName);
        intent.putExtra("identityIdCard", identityIdCard);

        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
        UserFaceStore.getInstance().onSuccess();
    }

    /**
     * Returns an empty string for a null or invalid frame. Otherwise it returns the string that
     * ImageUtil produces after converting the raw frame data, using the frame's width and height,
     * into the application's image save directory.
     */
    public String saveFaceFrameV2(FrameData frame)
    {
        String str="";
        if (frame == null || frame.isValidData() == false) {
            return str;
        }
          str = ImageUtil.yuv21toBitmap(frame.getData(), frame.getFrameWidth(),frame.getFrameHeight(),QuatavanApplication.getInstance().getImageSaveDir());
        return str;
    } 
    @Deprecated
    private void verifyFace(final String faceCode,final String picUrl ,final int confidence) {
        LogUtil.d(TAG, "verifyFace:" + faceCode);
        FaceMessage faceMessage = Manager.getInstance().createFaceMessage(faceCode, new FaceMessageCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onError() {

            }
        });

        UserFaceStore.getInstance().processFaceMessage(faceMessage);

        abortJkm();

        // A matching Tech with permission opens immediately with every offline floor number.
        // Setting uploadOpenLog to false keeps the log local, and no openPicture is attached.
        Tech tech = OfflineManager.getInstance().findTechByFaceCode(faceCode);
        boolean isTech = OfflineManager.getInstance().hasTechPermission(tech);
        if (isTech) {
            String tips = "人脸识别：工程人员, 放行 && 触发梯控 && 不保存开门记录";
            LogUtil.d(TAG, tips);
            Bundle extras = new Bundle();
            extras.putSerializable("floors", (Serializable) OfflineManager.getInstance().getOfflineFloorNumbers());
            extras.putBoolean("uploadOpenLog", false);
            JsonObject extra = new JsonObject();
            extra.addProperty("faceCode", faceCode);
            extra.addProperty("phone", tech.getPhone());
            extra.addProperty("accountId", tech.getAccountId());
            extra.addProperty("confidence", confidence);
            extra.addProperty("offline", 1);
            openSuccess(faceCode, extra, extras);
   

            UserFaceStore.getInstance().onSuccess();
            return;
        }

        LogUtil.d(TAG, "faceData.faceCode: " + faceCode);
        LogUtil.d(TAG, "faceData.confidence: " + confidence);
            // The offline lookup uses the trimmed code, while the extras keep the raw code. The
            // stored face code must be non-blank, because isBlank also rejects empty strings.
            UserFace userFace = OfflineManager.getInstance().getUserFaceByFaceCode(faceCode.trim());
            if (userFace != null) {
            String userFaceCode = userFace.getFaceCode();
            String phone = userFace.getPhone();
            String accountId = userFace.getAccountId();
            if (StringUtils.isEmpty(userFaceCode) == false && StringUtils.isBlank(userFaceCode) == false) {
                // Long.valueOf throws on a null or non-numeric accountId, and nothing in this
                // method catches it. Both the HouseMember permission and the identity check must
                // pass; if either fails, control falls through to the online request.
                HouseMember houseMember = OfflineManager.getInstance().hasPermissionByOfflineAccountId(Long.valueOf(accountId));
                if (houseMember != null) {
                    if (OfflineManager.getInstance().hasIdentityByAccountId(Long.valueOf(accountId))) {
                        // The resident's display name is taken from the HouseMember extra field
                        // and sent with the floors for that account.
                        String name = houseMember.getExtra();
                        LogUtil.d(TAG, new StringBuffer("离线人脸: ").append(faceCode).append(", 名字: ").append(name));                        
                        Set<Floor> floors = OfflineManager.getInstance().getHouseFloorsByOfflineAccountId(Long.valueOf(accountId));
                        LogUtil.d("ElevatorService", "验证离线人脸触发梯控");
                      
                        Bundle extras = new Bundle();
                        extras.putSerializable("floors", (Serializable) floors);

                        JsonObject extra = new JsonObject();
                        extra.addProperty("faceCode", faceCode);
                        extra.addProperty("name", name);
                        extra.addProperty("phone", phone);
                        extra.addProperty("accountId", accountId);
                        extra.addProperty("confidence", confidence);
                        extra.addProperty("offline", 1);
                        extras.putString("openPicture", picUrl);
                        openSuccess(faceCode, extra, extras);

                        UserFaceStore.getInstance().onSuccess();
                        return;
                    } else
                        LogUtil.i(TAG, "无离线认证信息： " + accountId);
                }
            }
        }

        // Online check, used when no offline record grants access. The callback builds the OpenLog
        // with offline 0 and the picture supplied by the camera.
        QuatavanApiService.getInstance().verifyFaceAttendance(faceCode, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(final JsonObject t) {
                try {
                    LogUtil.d(TAG, "face result:" + t.toString());

                    // If "result" is missing, t.get returns null and the call throws. The catch
                    // below then reports onError without any open broadcast.
                    String r = t.get("result").getAsString();
                    if ("OK".equals(r)) {                        
                        // A missing "floors" key becomes an empty array, so floors is built even
                        // when the server sends none.
                        Set<Floor> floors = Floor.createFloorsByJsonArray(t.has("floors") ? t.get("floors").getAsJsonArray() : new JsonArray());
                        LogUtil.d("ElevatorService", "在线验证人脸");
                        Bundle extras = new Bundle();
                        extras.putSerializable("floors", (Serializable) floors);

                        // Each optional field falls back when it is absent or JSON null: phone "",
                        // accountId "0", the numeric states 0, and the identity strings "".
                        String phone = t.has("phone") && t.get("phone").isJsonNull() == false ? t.get("phone").getAsString() : "";
                        String accountId = t.has("accountId") && t.get("accountId").isJsonNull() == false ? t.get("accountId").getAsString() : "0";
                        int isVisitor = t.has("isVisitor") && t.get("isVisitor").isJsonNull() == false ?  t.get("isVisitor").getAsInt():0;
                        int identityState = t.has("identityState") && t.get("identityState").isJsonNull() == false ?  t.get("identityState").getAsInt():0;
                        int jkmState = t.has("jkmState") && t.get("jkmState").isJsonNull() == false ?  t.get("jkmState").getAsInt():0;
                        String identityName = t.has("identityName") && t.get("identityName").isJsonNull() == false ? t.get("identityName").getAsString() : "";
                        String identityIdCard = t.has("identityIdCard") && t.get("identityIdCard").isJsonNull() == false ? t.get("identityIdCard").getAsString() : "";
                        JsonObject extra = new JsonObject();
                        extra.addProperty("faceCode", faceCode);
                        extra.addProperty("phone", phone);
                        extra.addProperty("accountId", accountId);
                        extra.addProperty("isVisitor", isVisitor);
                        extra.addProperty("identityState", identityState);                      
                        extra.addProperty("identityName", identityName);
                        extra.addProperty("identityIdCard", identityIdCard);
                        extra.addProperty("confidence", confidence);
                        extra.addProperty("offline", 0);

                        JsonObject extras1 = new JsonObject();
                        if (extras1.has("temperature")) {
                            extra.addProperty("temperature", extras1.get("temperature").getAsString());                      
                        }                       

                        extras.putString("openPicture", picUrl);
                        openSuccess(faceCode, extra, extras);

                        UserFaceStore.getInstance().onSuccess();
                    }
                    else{
                        // A rejection shows the server message, or a default no-permission text
                        // when it is empty. It logs a failure with isVisitor and notifies
                        // UserFaceStore.onFailed.
                        String msg = t.has("msg") && t.get("msg").isJsonNull() == false ? t.get("msg").getAsString() : "";
                        int identityState = GsonUtil.getInt(t,"identityState",0);
                        int isVisitor = t.has("isVisitor") && t.get("isVisitor").isJsonNull() == false ?  t.get("isVisitor").getAsInt():0;
                        final String finalMsg = msg;
                        getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                String text = finalMsg.equals("") ? "您无通行权限" : finalMsg;
                                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), text, Toast.LENGTH_LONG).show();
                            }
                        }); 
                        Bundle extras = new Bundle();
                        JsonObject extra = new JsonObject();
                        extra.addProperty("faceCode", faceCode);
                        extra.addProperty("confidence", confidence);
                        extra.addProperty("isVisitor", isVisitor);
                        JsonObject extras1 = new JsonObject();
                        if (extras1.has("temperature")) {
                            extra.addProperty("temperature", extras1.get("temperature").getAsString());                      
                        }        
                        extras.putString("openPicture", picUrl);
                        openFail(faceCode, extra, extras);
                        UserFaceStore.getInstance().onFailed();

                        // identityState -1 additionally plays the ErrorIdentity audio after the
                        // failure broadcast.
                        if(identityState==-1)
                        {
                            Intent intent=new Intent();
                            intent.setAction("QUATAVAN_PlAY_OPEN_AUDIO");
                            intent.putExtra("AudioType", "ErrorIdentity");
                            Log.d(TAG, "发送播放未实名提示声音广播");

                            QuatavanApplication.getInstance().sendLocalBroadcast(intent);
                        }                      
                     
                    }
                        

                } catch (Exception e) {
                    // Any exception raised while handling the response ends here and reports
                    // onError. If it is thrown after openSuccess or openFail has already been
                    // sent, that broadcast stands.
                    LogUtil.e(TAG, e);
                    UserFaceStore.getInstance().onError();
                }
            }

            @Override
            public void onFailure(final String errCode, final String errRet, final String responseBody) {
                getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeTextWithPassIcon(QuatavanApplication.getInstance().getApplicationContext(), "验证通行权限失败", Toast.LENGTH_LONG).show();
                    }
                });    
                UserFaceStore.getInstance().onError();
                JsonObject extra = new JsonObject();
                extra.addProperty("faceCode", faceCode);
                extra.addProperty("confidence", confidence);
                extra.addProperty("offline", 0);     
                Bundle extras = new Bundle();   
                JsonObject extras1 = new JsonObject();
                if (extras1.has("temperature")) {
                    extra.addProperty("temperature", extras1.get("temperature").getAsString());
                }     
                extras.putString("openPicture", picUrl);          
                openFail(faceCode, extra,extras);             
            }
        });
    }

    /**
     * Public entry point that does nothing unless temperature checking and visitor mode are both
     * enabled; extras may be null.
     */
    public void processAuthVisitorFace(final String faceCode,final String picUrl,JsonObject extras){
        if(TemperatureManager.getInstance().isTemperatureEnabled() && TemperatureManager.getInstance().isVisitorModeEnabled()){          
            verifyAuthVisitor(faceCode, picUrl, extras);       
        }
    }

    /**
     * Uses the application's global sendBroadcast rather than a local broadcast, with the reading
     * under "tp".
     */
    private void sendTp(String tp){
        Intent intent = new Intent();        
        intent.putExtra("tp", tp);
        intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_GET_TEMPERATURE_OPERATION);
        QuatavanApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * request must be non-null because toString is called for the log. It is serialised by
     * GsonUtil under "healthCodeResult" and sent as a global broadcast.
     */
    public void sendJkmResultAction(JsonObject request) {
            LogUtil.d(TAG, "sendJkmResultAction:" + request.toString());       
            Intent intent = new Intent();
            intent.putExtra("healthCodeResult", GsonUtil.toJsonString(request));        
            intent.setAction(BroadcastFilterAction.QUATAVAN_RECEIVE_JKM_RESULT_ACTION);
            QuatavanApplication.getInstance().sendBroadcast(intent);
    }
}
