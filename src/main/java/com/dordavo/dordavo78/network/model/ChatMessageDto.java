/*
 * Holds one chat message parsed by Gson from whichever key spelling the server uses. Author data
 * may sit directly on the message or inside a nested user object. The avatar and nickname getters
 * prefer the direct fields and fall back to the nested object. The formatted-time getter cuts the
 * clock time out of a timestamp that contains a T.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class ChatMessageDto {

    @SerializedName("id")
    private long id;

    /**
     * Any one of these keys fills userId; if none is present it stays 0.
     */
    @SerializedName(value = "userId", alternate = {"user_id", "fromUserId", "from_user_id", "author_id", "authorId"})
    private long userId;

    @SerializedName(value = "userName", alternate = {"user_name", "name", "fromUserName", "from_user_name", "author_name", "authorName", "senderName", "sender_name"})
    private String userName;

    @SerializedName(value = "userEmail", alternate = {"user_email", "email"})
    private String userEmail;

    @SerializedName(value = "userAvatarUrl", alternate = {"user_avatar_url", "avatar_url", "avatar", "user_avatar", "userAvatar", "fromUserAvatarUrl", "from_user_avatar_url", "author_avatar", "authorAvatar"})
    private String userAvatarUrl;

    @SerializedName("text")
    private String text;

    @SerializedName(value = "createdAt", alternate = {"created_at"})
    private String createdAt;

    @SerializedName(value = "isMine", alternate = {"is_mine"})
    private boolean isMine;

    @SerializedName("type")
    private String type;

    /**
     * Read only from the snake_case key, unlike most fields here; a missing key leaves it false.
     */
    @SerializedName("is_read")
    private boolean isRead;

    @SerializedName("user")
    private UserInner user;

    /**
     * Kept as a raw JsonElement so the caller can inspect whatever JSON shape the server sends.
     */
    @SerializedName("metadata")
    private JsonElement metadata;

    public long getId() { return id; }
    public long getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getUserEmail() { return userEmail; }
    
    public String getUserAvatarUrl() {
        // A direct value is returned even when it is empty; only null triggers the fallback to the
        // nested user.
        if (userAvatarUrl != null) return userAvatarUrl;
        if (user != null) return user.avatarUrl;
        return null;
    }

    public String getText() { return text; }
    public String getCreatedAt() { return createdAt; }
    public boolean isMine() { return isMine; }
    public String getType() { return type; }
    public boolean isRead() { return isRead; }
    public JsonElement getMetadata() { return metadata; }

    public void setId(long id) { this.id = id; }
    public void setUserId(long userId) { this.userId = userId; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
    public void setUserAvatarUrl(String userAvatarUrl) { this.userAvatarUrl = userAvatarUrl; }
    public void setText(String text) { this.text = text; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setMine(boolean mine) { isMine = mine; }
    public void setType(String type) { this.type = type; }
    public void setRead(boolean read) { isRead = read; }
    public void setMetadata(JsonElement metadata) { this.metadata = metadata; }

    @SerializedName("pinned")
    private boolean pinned;
    public boolean isPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }

    public String getUserNickname() {
        // Unlike the avatar getter, this also skips empty names; if neither name is set, the
        // literal User is returned.
        if (userName != null && !userName.isEmpty()) return userName;
        if (user != null && user.name != null && !user.name.isEmpty()) return user.name;
        return "User";
    }

    public String getCreatedAtFormatted() {
        if (createdAt == null) return "";
        try {
            // Example: a value whose part after the T begins 14:30:00 yields 14:30. The raw string
            // comes back when there is no T, when nothing follows it, or when fewer than five
            // characters follow it (substring throws and the exception is swallowed).
            if (createdAt.contains("T")) {
                String[] parts = createdAt.split("T");
                if (parts.length > 1) {
                    return parts[1].substring(0, 5);
                }
            }
        } catch (Exception ignored) {}
        return createdAt;
    }

    public static class UserInner {
        @SerializedName(value = "name", alternate = {"userName", "user_name", "nickname"})
        public String name;

        @SerializedName(value = "avatarUrl", alternate = {"avatar", "user_avatar"})
        public String avatarUrl;
    }
}
