// Stand-in for MapUtils of the trinea android-common library (not served by any registry):
// only the member the app calls.
package cn.trinea.android.common.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    /**
     * Splits source into pairs at pairSeparator and each pair into key and value at the first
     * keyValueSeparator, e.g. "a=1&b=2" with "=" and "&" gives {a=1, b=2}. Pairs without the
     * separator or with an empty key are skipped; a later key replaces an earlier one. With
     * ignoreSpace, keys and values are trimmed. A null or empty source gives null.
     */
    public static Map<String, String> parseKeyAndValueToMap(String source, String keyValueSeparator,
                                                            String pairSeparator, boolean ignoreSpace) {
        if (source == null || source.length() == 0) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (String pair : source.split(java.util.regex.Pattern.quote(pairSeparator))) {
            int index = pair.indexOf(keyValueSeparator);
            if (index < 0) {
                continue;
            }
            String key = pair.substring(0, index);
            String value = pair.substring(index + keyValueSeparator.length());
            if (ignoreSpace) {
                key = key.trim();
                value = value.trim();
            }
            if (key.length() > 0) {
                map.put(key, value);
            }
        }
        return map;
    }
}
