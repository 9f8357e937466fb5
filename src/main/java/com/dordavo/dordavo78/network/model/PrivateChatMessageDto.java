/*
 * Read-only private message between two users, parsed by Gson from camelCase or snake_case keys.
 * It carries ids, names and avatars for both the sender and the recipient, plus the text, the raw
 * timestamp and an ownership flag.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

public class PrivateChatMessageDto {

    @SerializedName("id")
    private long id;

    @SerializedName(value = "fromUserId", alternate = {"from_user_id"})
    private long fromUserId;

    @SerializedName(value = "toUserId", alternate = {"to_user_id"})
    private long toUserId;

    @SerializedName(value = "fromUserName", alternate = {"from_user_name"})
    private String fromUserName;

    /**
     * The bare avatar_url and avatar keys are credited to the sender; the recipient's avatar is
     * read only from toUserAvatarUrl or the to_-prefixed keys.
     */
    @SerializedName(value = "fromUserAvatarUrl", alternate = {"from_user_avatar_url", "from_user_avatar", "avatar_url", "avatar"})
    private String fromUserAvatarUrl;

    @SerializedName(value = "toUserName", alternate = {"to_user_name"})
    private String toUserName;

    @SerializedName(value = "toUserAvatarUrl", alternate = {"to_user_avatar_url", "to_user_avatar"})
    private String toUserAvatarUrl;

    @SerializedName("text")
    private String text;

    @SerializedName(value = "createdAt", alternate = {"created_at"})
    private String createdAt;

    /**
     * Taken from the server as sent; a missing key leaves it false, just as missing ids leave 0.
     */
    @SerializedName(value = "isMine", alternate = {"is_mine"})
    private boolean isMine;

    public long getId() { return id; }
    public String getText() { return text; }
    public long getFromUserId() { return fromUserId; }
    public long getToUserId() { return toUserId; }
    public String getFromUserName() { return fromUserName; }
    public String getFromUserAvatarUrl() { return fromUserAvatarUrl; }
    public String getToUserName() { return toUserName; }
    public String getToUserAvatarUrl() { return toUserAvatarUrl; }
    public boolean isMine() { return isMine; }
    public String getCreatedAt() { return createdAt; }
}
