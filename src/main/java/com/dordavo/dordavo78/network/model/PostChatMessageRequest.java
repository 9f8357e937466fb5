/*
 * The message text is fixed at construction, and metadata and a parent id can be added through the
 * setters before sending. Gson's default settings omit null fields.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a general-chat message. metadata and parentId stay null unless set.
 */
public class PostChatMessageRequest {

    @SerializedName("text")
    private final String text;

    @SerializedName("metadata")
    private JsonObject metadata;

    /**
     * Boxed, so that "no parent" is null rather than 0.
     */
    @SerializedName("parentId")
    private Long parentId;

    public PostChatMessageRequest(String text) {
        this.text = text;
    }

    public void setMetadata(JsonObject metadata) {
        this.metadata = metadata;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
