/*
 * Describes one conversation in the dialog list: the partner's id, name and avatar, plus a summary
 * of the last message and the unread count. The avatar can arrive under many flat keys or inside a
 * nested partner object. getUserAvatarUrl merges these sources and builds a path as a last resort.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

public class DialogItem {

    @SerializedName("userId")
    private long userId;

    @SerializedName("userName")
    private String userName;

    @SerializedName(value = "userAvatarUrl", alternate = {
        "user_avatar_url", "avatar_url", "avatar", "userAvatar", "user_avatar", "avatarUrl",
        "user_photo", "photo", "photoUrl", "photo_url", "avatar_path",
        "image", "img", "picture", "fromUserAvatarUrl", "from_user_avatar_url",
        "recipientAvatar", "partnerAvatar", "user_image", "user_img",
        "profile_image", "profile_photo", "avatar_url_full", "avatar_location",
        "thumbnail", "user_thumbnail", "partner_avatar", "recipient_avatar",
        "other_user_avatar", "companionAvatar"
    })
    private String userAvatarUrl;

    /** 
     * Вложенный объект, если API присылает профиль отдельно
     */
    @SerializedName(value = "user", alternate = {"partner", "recipient", "other_user", "companion"})
    private UserNested user;

    @SerializedName("lastMessage")
    private String lastMessage;

    @SerializedName("lastMessageTime")
    private String lastMessageTime;

    @SerializedName("lastMessageIsMine")
    private boolean lastMessageIsMine;

    @SerializedName("unreadCount")
    private int unreadCount;

    public long getUserId() { return userId; }
    public String getUserName() { return userName; }

    public String getUserAvatarUrl() {
        // Order of preference: a non-empty flat URL, then a non-empty nested URL, then a path
        // built from userId.
        if (userAvatarUrl != null && !userAvatarUrl.isEmpty()) return userAvatarUrl;
        if (user != null && user.getAvatarUrl() != null && !user.getAvatarUrl().isEmpty()) {
            return user.getAvatarUrl();
        }
        
        // Если сервер не присылает URL аватарки в списке, пробуем встроенный путь
        if (userId > 0) {
            // Example: userId 42 gives /uploads/avatars/42.jpg. The path has no host, so whatever
            // loads it must resolve it against a base URL. An id of 0, which is also what a
            // missing userId parses to, yields null.
            return "/uploads/avatars/" + userId + ".jpg";
        }
        return null;
    }

    public String getLastMessage() { return lastMessage; }
    public String getLastMessageTime() { return lastMessageTime; }
    public boolean isLastMessageIsMine() { return lastMessageIsMine; }
    public int getUnreadCount() { return unreadCount; }

    public static class UserNested {
        @SerializedName(value = "avatarUrl", alternate = {"avatar", "avatar_url", "photo", "image", "userAvatar", "user_avatar"})
        private String avatarUrl;
        public String getAvatarUrl() { return avatarUrl; }
    }
}
