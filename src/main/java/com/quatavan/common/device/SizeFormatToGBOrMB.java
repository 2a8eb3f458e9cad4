/*
 * Turns a byte count into text in the largest unit it strictly exceeds, using integer division:
 * 1,610,612,736 becomes "1 GB", while exactly 1024 stays "1024 B".
 */
package com.quatavan.common.device;

/**
 * 格式化单位
 */
public class SizeFormatToGBOrMB {
    /**
     * 转换为G或M
     */
    public static String sizeFomartToGBOrMB(long size){
        if (size > (1024*1024*1024)){
            return String.format("%d GB", size / (1024*1024*1024));
        } else if (size > (1024*1024)){
            return String.format("%d MB",size / (1024*1024));
        } else if (size > 1024){
            return String.format("%d KB", size / (1024));
        } else {
            return String.format("%d B", size);
        }
    }
}
