/*
 * One batch of private messages, read from messages, items or data, with the server's total; a
 * missing list stays null and a missing total stays 0.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PrivateMessagesResponse {

    @SerializedName(value = "messages", alternate = { "items", "data" })
    private List<PrivateChatMessageDto> messages;

    @SerializedName("total")
    private int total;

    public List<PrivateChatMessageDto> getMessages() {
        return messages;
    }

    public int getTotal() {
        return total;
    }
}
