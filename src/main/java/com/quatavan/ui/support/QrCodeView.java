/*
 * Fetches a mini program link from the control API, keeps it in a cache shared by every instance,
 * and draws it into a caller-supplied container as a QR code above a small icon and a caption.
 * start decides whether to request new data or reuse the cache. initQrCode checks the cache again
 * and, only when it holds a non-blank, unexpired URL, builds a fresh view tree and swaps it into
 * the container. stop hides the container without clearing the views or the cache. A separate
 * helper decodes a drawable at a reduced sample size.
 */
package com.quatavan.ui.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quatavan.utils.QrCodeCreateUtil;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.AlignSelf;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 二维码View
 */
public class QrCodeView {

    public static final String LOG_TAG = "QrCodeView";
    /**
     * Static, so every QrCodeView reads and replaces the same data; it is written only after a
     * response passes the URL and expiry checks.
     */
    public static MiniProgramData miniProgramDataCache = null;

    private Bitmap logoBitmap;  //二维码Logo
    private Bitmap qBitmap; //二维码
    private Context context;
    /**
     * Supplied by the caller; initQrCode replaces its children and start and stop change its
     * visibility.
     */
    private ViewGroup containerLayout;
    private ImageView imageView; //二维码ImageView
    private FlexboxLayout containerFlexboxLayout; //容器
    private FlexboxLayout qrCodeImageFlexboxLayout; //二维码容器
    private FlexboxLayout textFlexboxLayout;    //文字容器
    private TextView callText; //微信扫码呼叫
    private ImageView miniIcon;

    public QrCodeView(Context context, ViewGroup framelayout) {
        this.context = context;
        containerLayout = framelayout;
    }

    /**
     * Fetches new data when the cache is missing or expired; otherwise it rebuilds the views from
     * the cache and shows the container. A failed request changes neither the cache nor the container.
     */
    public void start() {
        if (miniProgramDataCache == null || miniProgramDataCache.isExpired()) {
            JlbControlApiService.getInstance().getMiniProgram(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject response) {
                    try {
                        LogUtil.i(LOG_TAG, response);
                        // A missing result field becomes an empty string, which fails the OK
                        // check, so the whole response is ignored.
                        String result = response.has("result") ? response.get("result").getAsString() : "";
                        if ("OK".equalsIgnoreCase(result)) {
                            // A missing or JSON null data field becomes an empty object, which
                            // Gson maps to data with a null URL and zero expiry, and the check
                            // below then rejects it.
                            JsonObject data = response.has("data") && !response.get("data").isJsonNull() ? response.get("data").getAsJsonObject() : new JsonObject();
                            Gson gson = new Gson();
                            MiniProgramData miniProgramData = gson.fromJson(data, MiniProgramData.class);
                            // Only valid, unexpired data replaces the cache; otherwise the
                            // previous cache, possibly already expired, is kept.
                            if (null != miniProgramData && miniProgramData.isValidMiniProgramUrl() && !miniProgramData.isExpired()) {
                                LogUtil.i(LOG_TAG, "更新二维码缓存");
                                miniProgramDataCache = miniProgramData;
                                // Builds the views from the data just cached; unlike the cached
                                // path, this path does not change the container's visibility.
                                initQrCode();
                            }
                        }
                    } catch (Exception e) {
                        // Parsing errors, such as a data field that is not an object, are logged
                        // here and leave the cache unchanged.
                        LogUtil.e(LOG_TAG, e);
                    }
                }

                @Override
                public void onFailure(String errCode, String errParam, String info) {

                }

            });
        } else {
            // The cached path rebuilds the views from the cached data, so a fresh container also
            // gets the QR code.
            LogUtil.i(LOG_TAG, "使用缓存二维码");
            initQrCode();
            containerLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Repeats the cache checks because both start paths call it and it is public; with no usable
     * data it leaves the container as it was.
     */
    public void initQrCode() {
        try {
            LogUtil.i(LOG_TAG, "initQrCode");
            if (null != miniProgramDataCache && miniProgramDataCache.isValidMiniProgramUrl() && !miniProgramDataCache.isExpired()) {
                imageView = new ImageView(context);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); //图片居中显示,若图片大于ImageView的大小,则截取中间部分显示
                LogUtil.i(LOG_TAG, "load qrcode: " + miniProgramDataCache.getMiniProgramUrl());
                qBitmap = null;
                logoBitmap = null;
                logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_logo);
                // Generates the QR image for the cached URL, handing the decoded logo bitmap and
                // the two size arguments to QrCodeCreateUtil.
                qBitmap = QrCodeCreateUtil.createCode(context, miniProgramDataCache.getMiniProgramUrl(), logoBitmap, 120, 12);
                imageView.setImageBitmap(qBitmap);
                miniIcon = new ImageView(context);
                miniIcon.setImageResource(R.drawable.ic_mini_program_icon);
                miniIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                callText = new TextView(context);
                callText.setText("微信扫码呼叫");
                callText.setTextColor(Color.BLACK);
                callText.setTextSize(12);
                callText.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams callTextLay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                callTextLay.gravity = Gravity.CENTER;
                callText.setLayoutParams(callTextLay);
                containerFlexboxLayout = new FlexboxLayout(context);
                // Column direction puts the QR container on top and the row holding the icon and
                // caption beneath it.
                containerFlexboxLayout.setFlexDirection(FlexDirection.COLUMN);
                qrCodeImageFlexboxLayout = new FlexboxLayout(context);
                textFlexboxLayout = new FlexboxLayout(context);
                textFlexboxLayout.setFlexDirection(FlexDirection.ROW);
                FlexboxLayout.LayoutParams qrCodeImageFlexboxLayoutFlexboxLayoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.MATCH_PARENT, FlexboxLayout.LayoutParams.MATCH_PARENT);
                qrCodeImageFlexboxLayoutFlexboxLayoutParams.setMargins(0, 0, 0, 0);
                FlexboxLayout.LayoutParams textFlexboxLayoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                // The height and the negative margins below are raw pixel values; the negative top
                // margin pulls the caption row up against the QR image.
                textFlexboxLayoutParams.setHeight(36);
                textFlexboxLayoutParams.setAlignSelf(AlignSelf.CENTER);
                textFlexboxLayoutParams.setMargins(-4, -10, 0, 0);
                qrCodeImageFlexboxLayout.setLayoutParams(qrCodeImageFlexboxLayoutFlexboxLayoutParams);
                textFlexboxLayout.setLayoutParams(textFlexboxLayoutParams);
                textFlexboxLayout.setAlignItems(AlignItems.CENTER);
                textFlexboxLayout.setJustifyContent(JustifyContent.CENTER);
                //二维码底部显示
                qrCodeImageFlexboxLayout.addView(imageView);
                textFlexboxLayout.addView(miniIcon);
                textFlexboxLayout.addView(callText);
                containerFlexboxLayout.addView(qrCodeImageFlexboxLayout);
                containerFlexboxLayout.addView(textFlexboxLayout);
                // Old children are removed first, so repeated calls replace the QR code instead of
                // stacking copies.
                containerLayout.removeAllViews();
                containerLayout.setBackgroundColor(Color.WHITE);
                containerLayout.addView(containerFlexboxLayout);
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

    /**
     * Decodes in two passes: the first reads only the image size, the second decodes with a sample
     * size taken from the larger size ratio. Example: a 400x300 drawable with target 100x100 gives
     * ratios 4 and 3, so inSampleSize is 4 and the result is about 100x75. Ratios are truncated,
     * so 250 over 100 gives 2 and a 125-pixel side, and the decoder rounds sample sizes that are
     * not powers of two down.
     */
    public Bitmap thumbImageWithInSampleSize(int drawableResId, float targetWidth, float targetHeight) {
        // 获取这个图片的宽和高
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 设置成了true,不占用内存，只获取bitmap宽高
        BitmapFactory.decodeResource(context.getResources(), drawableResId, options);
        // Each ratio is the source size divided by the target size. A source smaller than the
        // target gives a ratio below 1, which the decoder treats as no sampling.
        int widthRatio = (int) (options.outWidth / (targetWidth * 1.0));
        int heightRatio = (int) (options.outHeight / (targetHeight * 1.0));
        options.inSampleSize = Math.max(widthRatio, heightRatio); // 我们得到了缩放比例，现在开始正式读入Bitmap数据
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId, options);
        return bitmap;
    }

    /**
     * Only hides the container; the views and the static cache remain for a later start.
     */
    public void stop() {
        containerLayout.setVisibility(View.GONE);
    }

    /**
     * Gson fills these fields by name from the data object of the API response.
     */
    public static class MiniProgramData {
        private String miniProgramUrl;
        private long expiredTime;
        private String token;
        private String deviceId;

        public MiniProgramData() {
        }

        public String getMiniProgramUrl() {
            return miniProgramUrl;
        }

        public void setMiniProgramUrl(String miniProgramUrl) {
            this.miniProgramUrl = miniProgramUrl;
        }

        public long getExpiredTime() {
            return expiredTime;
        }

        public void setExpiredTime(long expiredTime) {
            this.expiredTime = expiredTime;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * expiredTime is read as seconds and multiplied by 1000 to compare with the millisecond
         * clock, so a missing value of 0 counts as expired whenever the clock is positive.
         */
        public boolean isExpired() {
            return getExpiredTime() * 1000 < TimeUtil.currentTimeMillis();
        }

        /**
         * Requires at least one non-whitespace character; null, empty and blank URLs all fail.
         */
        public boolean isValidMiniProgramUrl() {
            return StringUtils.isNotBlank(getMiniProgramUrl()) && StringUtils.isNotEmpty(getMiniProgramUrl());
        }
    }
}
