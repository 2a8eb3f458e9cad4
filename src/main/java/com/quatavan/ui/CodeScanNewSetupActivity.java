/*
 * Shows a full-screen QR code for this device. On create, it hides the system bars, reads the
 * device id from the private "quatavan_conf" preferences, and wraps it in a JSON object under the
 * key "scanID". It then renders that text through QrCodeCreateUtil into the image view. A failure
 * while generating is only logged, so the image view stays empty.
 */
package com.quatavan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.quatavan.utils.QrCodeCreateUtil;

import com.quatavan.R;

public class CodeScanNewSetupActivity extends Activity {

    private ImageView qrCodeImage;

    /**
     * On API 19 and above the flags add fullscreen and immersive mode; on older versions only
     * navigation hiding is requested. The flags take effect through the window attributes.
     */
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        int uiOptions = Build.VERSION.SDK_INT >= 19
                ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.systemUiVisibility = uiOptions;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_scan_new_setup);
        qrCodeImage = (ImageView)findViewById(R.id.image_CodeScan_qrCode);
        hideBottomUIMenu();
        SharedPreferences sharedPref = this.getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE);
        // When no id has been stored, the given default string is encoded instead.
        String deviceID = sharedPref.getString("device_id", "abc");
        Log.v("CodeScanSetup", "---- get device setup deviceID is:" + deviceID);
        // For example, an id of D1 gives the text {"scanID":"D1"}.
        String qrcodeContent = "{\"scanID\":\"" + deviceID + "\"}";
        Log.v("CodeScanSetup", "---------- start onCreate -----");
        try{
            Bitmap bitmap = QrCodeCreateUtil.createCode(this, qrcodeContent);
            qrCodeImage.setImageBitmap(bitmap);
        }catch(Exception e){//二维码生成失败时仅记录日志
            Log.v("CodeScanSetup","测试用代码:" + e.toString());
        }
    }
}
