package cn.quatavan.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Typed reads from a JsonObject with a default, and JSON text helpers. A null object, a missing
 * member or a JSON null member gives the default; a member of the wrong type throws, as Gson's
 * getAs* does.
 */
public class GsonUtil {

    private static final Gson gson = new Gson();

    private static JsonElement member(JsonObject json, String key) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return null;
        }
        return json.get(key);
    }

    public static String getString(JsonObject json, String key, String defaultValue) {
        JsonElement e = member(json, key);
        return e == null ? defaultValue : e.getAsString();
    }

    public static Integer getInt(JsonObject json, String key, Integer defaultValue) {
        JsonElement e = member(json, key);
        return e == null ? defaultValue : Integer.valueOf(e.getAsInt());
    }

    public static Long getLong(JsonObject json, String key, Long defaultValue) {
        JsonElement e = member(json, key);
        return e == null ? defaultValue : Long.valueOf(e.getAsLong());
    }

    public static Boolean getBoolean(JsonObject json, String key, boolean defaultValue) {
        JsonElement e = member(json, key);
        return e == null ? defaultValue : e.getAsBoolean();
    }

    public static JsonObject getJsonObject(JsonObject json, String key, JsonObject defaultValue) {
        JsonElement e = member(json, key);
        return e == null ? defaultValue : e.getAsJsonObject();
    }

    public static JsonArray getJsonArray(JsonObject json, String key, JsonArray defaultValue) {
        JsonElement e = member(json, key);
        return e == null ? defaultValue : e.getAsJsonArray();
    }

    /**
     * Parses JSON text; malformed text throws JsonSyntaxException.
     */
    public static JsonElement toJsonElement(String json) {
        return JsonParser.parseString(json);
    }

    public static JsonObject toJsonObject(String json) {
        return toJsonElement(json).getAsJsonObject();
    }

    public static JsonArray toJsonArray(String json) {
        return toJsonElement(json).getAsJsonArray();
    }

    /**
     * True when the text parses as a JSON object; never throws.
     */
    public static boolean isJsonObject(String json) {
        try {
            return json != null && toJsonElement(json).isJsonObject();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the text parses as a JSON array; never throws.
     */
    public static boolean isJsonArray(String json) {
        try {
            return json != null && toJsonElement(json).isJsonArray();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * JSON text of the object: a JsonElement as its own text (null members kept), any other object
     * through Gson.
     */
    public static String toJsonString(Object object) {
        if (object instanceof JsonElement) {
            return object.toString();
        }
        return gson.toJson(object);
    }
}
