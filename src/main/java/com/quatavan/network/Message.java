package com.quatavan.network;

import com.google.gson.JsonObject;

/**
 * One frame sent to the server over the WebSocket: {"type": "...", "data": {...}}.
 */
public class Message {
    private String type;
    private JsonObject data;

    private Message(String type) {
        this.type = type;
    }

    public static Message create(String type) {
        return new Message(type);
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    /**
     * The JSON text of the frame; data is an empty object when none was set.
     */
    public String toData() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.add("data", data == null ? new JsonObject() : data);
        return json.toString();
    }
}
