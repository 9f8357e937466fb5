/*
 * Outgoing private message body. The recipient id and text are fixed by the constructor, while
 * metadata and parentId stay null until they are set afterwards.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * DTO для отправки личного сообщения
 * Поле "text" должно быть простой строкой (не объектом)
 */
public class PostPrivateMessageRequest {

    @SerializedName("toUserId")
    private final long toUserId;

    @SerializedName("text")
    private final String text;

    /**
     * Declared as a JsonObject, so only an object can be attached, not an array or a primitive.
     */
    @SerializedName("metadata")
    private JsonObject metadata;

    /**
     * Boxed so that a message without a parent carries null rather than 0.
     */
    @SerializedName("parentId")
    private Long parentId;

    public PostPrivateMessageRequest(long toUserId, String text) {
        this.toUserId = toUserId;
        this.text = text;
    }

    public long getToUserId() {
        return toUserId;
    }

    public String getText() {
        return text;
    }

    public JsonObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JsonObject metadata) {
        this.metadata = metadata;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
