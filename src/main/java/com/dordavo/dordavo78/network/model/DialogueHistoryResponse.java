/*
 * Message history of one dialogue. The list comes under messages, data or items, and is otherwise
 * null.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DialogueHistoryResponse {

    @SerializedName(value = "messages", alternate = {"data", "items"})
    private List<ChatMessageDto> messages;

    public List<ChatMessageDto> getMessages() { return messages; }
}
