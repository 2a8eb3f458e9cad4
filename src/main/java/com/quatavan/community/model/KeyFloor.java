/*
 * Turns a JSON array of objects with "key" and "floors" members into a map from upper-cased key to
 * a sorted set of Floors. The String overload parses the text and hands the array to the JsonArray
 * version. The key and floors fields and their accessors form a separate bean that the parsing
 * code does not touch.
 */
package com.quatavan.community.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatavan.elevator.ElevatorService;
import com.quatavan.util.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class KeyFloor implements Serializable {

    public final static String Tag = "KeyFloor";
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Set<String> getFloors() {
        return floors;
    }

    public void setFloors(Set<String> floors) {
        this.floors = floors;
    }

    private Set<String> floors;

    public static Map<String, Set<Floor>> toMap(JsonArray keyFloorArray) {
        Map<String, Set<Floor>> result = new HashMap<>();
        for (JsonElement keyFloorElement : keyFloorArray) {
            // Each element must be a JSON object, because getAsJsonObject throws for anything
            // else.
            JsonObject keyFloor = keyFloorElement.getAsJsonObject();
            if (keyFloor != null) {
                // A missing key becomes "", and the blank check below skips the entry only after
                // its floors have been parsed.
                String key = keyFloor.has("key") ? keyFloor.get("key").getAsString() : "";
                Set<Floor> floors = new TreeSet<>();
                JsonArray floorArr = keyFloor.has("floors") ? keyFloor.get("floors").getAsJsonArray() : new JsonArray();
                for (JsonElement floorEle : floorArr) {
                    floors.add(ElevatorService.createFloor(floorEle.getAsString()));
                }
                if (StringUtils.isBlank(key)) {
                    continue;
                }
                LogUtil.d(Tag, "key:" + key + ", floors:" + floorArr);
                // Upper-casing merges keys that differ only in case: "ab" followed by "AB" leaves
                // only the floors of the later entry.
                result.put(key.toUpperCase(), floors);
            }
        }
        return result;
    }

    public static Map<String, Set<Floor>> toMap(String keyFloors) {
        // Throws if the text is not valid JSON or its root is not an array.
        return toMap(new JsonParser().parse(keyFloors).getAsJsonArray());
    }
}
