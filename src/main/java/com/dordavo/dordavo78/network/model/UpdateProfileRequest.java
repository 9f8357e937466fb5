/*
 * Body for updating the caller's profile, built in one of three shapes: the editable profile
 * fields, an invite code alone, or activity status with coordinates.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

public class UpdateProfileRequest {
    @SerializedName("name")
    private String name;
    @SerializedName("phone")
    private String phone;
    @SerializedName("about")
    private String about;
    @SerializedName("requisites")
    private String requisites;
    @SerializedName(value = "is_active", alternate = {"isActive"})
    private Boolean isActive;
    @SerializedName("latitude")
    private Double latitude;
    @SerializedName("longitude")
    private Double longitude;
    @SerializedName("invite_code")
    private String inviteCode;

    public UpdateProfileRequest(String name, String phone, String about, String requisites, Boolean isActive) {
        this.name = name;
        this.phone = phone;
        this.about = about;
        this.requisites = requisites;
        this.isActive = isActive;
    }

    /**
     * Leaves every other field null.
     */
    public UpdateProfileRequest(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    /**
     * Only is_active, latitude and longitude are set; the rest stay null and, under Gson's default
     * settings, are left out of the JSON.
     */
    public static UpdateProfileRequest statusWithLocation(boolean active, Double lat, Double lon) {
        UpdateProfileRequest req = new UpdateProfileRequest(null, null, null, null, active);
        req.latitude = lat;
        req.longitude = lon;
        return req;
    }
}
