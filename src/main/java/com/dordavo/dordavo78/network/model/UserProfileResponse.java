/*
 * Gson maps the server JSON onto these fields and accepts the alternate key spellings listed in
 * each annotation. The getters only return the stored values. When a key is missing, the primitive
 * fields read 0 or false, while the strings and the two coordinates read null.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the server sends it, for the profile and every user list. The coordinates are boxed,
 * so a user without a position reads null there.
 */
public class UserProfileResponse {

    @SerializedName("id")
    private long id;

    @SerializedName(value = "name", alternate = {"userName", "user_name"})
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName(value = "avatarUrl", alternate = {"avatar_url", "avatar"})
    private String avatarUrl;

    @SerializedName("role")
    private String role;

    /**
     * Read from is_active, with isActive accepted as an alternative. A missing key reads false,
     * and the profile screen then shows the user as inactive.
     */
    @SerializedName(value = "is_active", alternate = {"isActive"})
    private boolean active;

    @SerializedName(value = "latitude", alternate = {"lat"})
    private Double latitude;

    @SerializedName(value = "longitude", alternate = {"lon"})
    private Double longitude;

    /**
     * Like rating and balance, a primitive, so a missing value cannot be told apart from 0.
     */
    @SerializedName("bid")
    private double bid;

    @SerializedName("about")
    private String about;

    @SerializedName("requisites")
    private String requisites;

    @SerializedName("rating")
    private double rating;

    @SerializedName("balance")
    private double balance;

    /**
     * Shown on the profile screen and copied to the clipboard from there. The key is either
     * inviteCode or invite_code.
     */
    @SerializedName(value = "inviteCode", alternate = {"invite_code"})
    private String inviteCode;

    @SerializedName(value = "createdAt", alternate = {"created_at"})
    private String createdAt;

    public long getId() { return id; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getRole() { return role; }
    public boolean isActive() { return active; }
    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }
    public double getBid() { return bid; }
    public String getAbout() { return about; }
    public String getRequisites() { return requisites; }
    public double getRating() { return rating; }
    public double getBalance() { return balance; }
    public String getInviteCode() { return inviteCode; }
    public String getCreatedAt() { return createdAt; }
}
