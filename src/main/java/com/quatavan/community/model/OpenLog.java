/*
 * Holds one open attempt: its type, result, message and optional extra text in JSON form. Every
 * new instance gets a fresh random UUID as randomId, which has no setter, and starts with
 * needUpload set to true. setNeedUpload can clear that flag afterwards.
 */
package com.quatavan.community.model;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class OpenLog implements Serializable {
    private OpenType type;
    private OpenResult result;
    private String message;
    private String extra;
    private String randomId;
    /**
     * The field is boxed but getNeedUpload returns a primitive; the constructor always sets it, so
     * unboxing never meets null on a newly built object.
     */
    private Boolean needUpload;

    public OpenLog(OpenType type, OpenResult result, String message,String extra) {
        this.type=type;
        this.result = result;
        this.message = message;
        this.extra = extra;
        this.needUpload=true;
        this.randomId= UUID.randomUUID().toString();
    }

    public OpenType getType() {
        return type;
    }

    public void setType(OpenType type) {
        this.type = type;
    }

    public OpenResult getResult() {
        return result;
    }

    public void setResult(OpenResult result) {
        this.result = result;
    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getRandomId() {
        return randomId;
    }

    public void setNeedUpload(boolean needUpload) {
        this.needUpload=needUpload;
    }

    public boolean getNeedUpload(){
        return this.needUpload;
    }

    /**
     * Null or whitespace-only extra returns a new empty JsonObject rather than null; any other
     * text is converted by GsonUtil.toJsonObject.
     */
    public JsonObject getExtraJson(){
        if(getExtra()==null||StringUtils.isBlank(getExtra())){
            return new JsonObject();
        }
        return GsonUtil.toJsonObject(getExtra());
    }
}
