/*
 * Treats null, zero, and empty or whitespace-only strings as empty, so callers can test a String,
 * Integer or Long value in one style.
 */
package cn.quatavan.utils;

import org.apache.commons.lang3.StringUtils;

public class ObjectUtil {
    public static boolean isEmpty(String data){
        if(data == null){
            return true;
        }
        return StringUtils.isEmpty(data) || StringUtils.isBlank(data);
    }

    public static boolean isEmpty(Integer data){
        if(data == null){
            return true;
        }
        return data == 0;
    }

    public static boolean isEmpty(Long data){
        if(data == null){
            return true;
        }
        return data == 0;
    }
}
