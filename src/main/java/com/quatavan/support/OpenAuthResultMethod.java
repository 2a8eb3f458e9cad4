package com.quatavan.support;

import android.os.Bundle;

import com.google.gson.JsonObject;

/**
 * Result callback for an authorization attempt: openFail gets a reason code, and openSuccess also
 * receives device settings as a Bundle.
 */
public interface OpenAuthResultMethod {

    OpenType getOpenType();

    /**
     *  code 原因
     *  authProperty json:{
     *      "title": "标题",
     *      "boxcode": "盒子编号",
     *      "doorcode": "房门编号inDoorCode",
     *      "blk": "房屋编号",
     *      "member": "住户",
     *      "personcode": "人员编号",
     *      "count": "剩余次数"
     *  }
    * */
    void openFail(String code, JsonObject authProperty);

    /**
     *  tag 主体发放标记
     *  authProperty json:{
     *      "title": "标题",
     *      "boxcode": "盒子编号",
     *      "doorcode": "房门编号inDoorCode",
     *      "blk": "房屋编号",
     *      "member": "住户",
     *      "personcode": "人员编号",
     *      "count": "剩余次数"
     *  }
     *  equipment {
     *      "isPersonOpen": 1,
     *      "isPasswordOpen": 1,
     *      "isFaceOpen": "{\"regiest\":true}",
     *      "openWave": 1,
     *      "randomKey: "字符串",
     *      "encryptKey: "字符串",
     *      "encryptKey: {
     *          "serialNo: 智能锁序列号便于分配密钥
     *      }
     *  }
    * */
    void openSuccess(String tag, JsonObject authProperty, Bundle equipment);
}
