/*
 * Parses a scanned code of the form action?params#sign into an action, the raw text before '#', a
 * key/value map and a signature, then checks that signature with a caller-supplied key. parse
 * fills every field through the setters, and sign reads the stored sign and paramsString, so sign
 * must only be called on an object returned by parse. A malformed code is rejected with
 * ParseException at the first failed check.
 */
package com.quatavan.common;

import cn.quatavan.utils.CryptoUtil;
import cn.trinea.android.common.util.MapUtils;

import com.quatavan.util.LogUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JlbQrCode {
    public static final String LOG_TAG = "JlbQrCode";
    public static final String ACTION_OPEN = "open";
    public static final String ACTION_SETTING = "setting";

    private String action;
    private String paramsString;
    private Map<String,String> params;
    private String sign;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getParamsString() {
        return paramsString;
    }

    public void setParamsString(String paramsString) throws ParseException {
        this.paramsString = paramsString;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setParams(String paramsString) throws ParseException {
        // Splits pairs on "&" and each key from its value on "=", so "a=1&b=2" becomes {a=1, b=2}.
        Map<String,String> params = MapUtils.parseKeyAndValueToMap(paramsString,"=","&",false);
        // A null or empty map is rejected, so a code with nothing after '?' never yields a usable
        // object.
        if(params == null || params.isEmpty()){
            throw new ParseException("params is empty");
        }
        this.params = params;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public static JlbQrCode parse(String qrCode) throws ParseException {
        JlbQrCode jlbQrCode = new JlbQrCode();

        if(StringUtils.isBlank(qrCode) || StringUtils.isEmpty(qrCode)){
            throw new ParseException("code is empty");
        }
        // Both separators must be present, but this does not check their order; "x#y?z" passes
        // here and then fails with "no action".
        if(!qrCode.contains("?") || !qrCode.contains("#")){
            throw new ParseException("code is unknown");
        }

        // Only the text before the first '#' and between the first and second '#' is used; further
        // '#' parts are ignored.
        String[] totals = qrCode.split("#");
        if(totals == null || totals.length == 0 || totals.length < 2){
            throw new ParseException("parse error: no sign");
        }

        String signStr = totals[1];
        String paramsAndAction = totals[0];
        // String.split drops trailing empty strings, so "open?#ABC" gives ["open"] and is rejected
        // as "no action", not "params is empty".
        totals = totals[0].split("\\?");
        if(totals == null || totals.length == 0 || totals.length < 2){
            throw new ParseException("parse error: no action");
        }

        String action = totals[0];
        if(StringUtils.isEmpty(action) || StringUtils.isBlank(action)){
            throw new ParseException("action is empty");
        }

        if(StringUtils.isEmpty(signStr) || StringUtils.isBlank(signStr)){
            throw new ParseException("sign is empty");
        }

        LogUtil.d(LOG_TAG, "action: " + action);
        LogUtil.d(LOG_TAG, "sign: " + signStr);
        LogUtil.d(LOG_TAG, "params: " + paramsAndAction);

        jlbQrCode.setAction(action);
        // Stores "open?a=1&b=2" for "open?a=1&b=2#ABC", that is, the action and its params
        // together, which is the exact text that sign hashes.
        jlbQrCode.setParamsString(paramsAndAction);
        jlbQrCode.setParams(totals[1]);
        jlbQrCode.setSign(signStr);

        return jlbQrCode;
    }

    public boolean sign(String authKey){
        // The stored signature is upper-cased before comparing, and equals is case-sensitive, so a
        // match needs md5Code to return the same letters as the upper-cased sign.
        String origSign = this.sign.toUpperCase();
        String sign = CryptoUtil.md5Code(this.paramsString + authKey);
        return origSign.equals(sign);
    }
}
