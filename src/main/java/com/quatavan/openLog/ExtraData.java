package com.quatavan.openLog;

/**
 * Opening time (ms) and result of the logged opening.
 */
public class ExtraData {
    private Long openTime;
    private Integer openResult;

    public void setOpenTime(Long openTime) {
        this.openTime = openTime;
    }

    public void setOpenResult(Integer openResult) {
        this.openResult = openResult;
    }
}
