/*
 * Read-only view of an order parsed by Gson, accepting many key spellings for the same value.
 * Numbers are boxed, so a key missing from the response stays null instead of becoming 0. There
 * are no setters, so the values are fixed after parsing. getCar adds a display fallback for the
 * car field.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

public class OrderDto {

    // Жёстко фиксированные статусы заказов
    public static final String STATUS_NEW = "NEW";
    public static final String STATUS_ASSIGNED = "ASSIGNED";
    public static final String STATUS_COMPLETED = "COMPLETED";
    public static final String STATUS_ARCHIVED = "ARCHIVED";

    @SerializedName("id")
    private Long id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    /**
     * Holds the server's status string as received; compare it with the STATUS_ constants above,
     * which Gson skips because they are static.
     */
    @SerializedName(value = "status", alternate = "orderStatus")
    private String status;

    @SerializedName(value = "lat", alternate = "latitude")
    private Double lat;

    @SerializedName(value = "lon", alternate = "longitude")
    private Double lon;

    @SerializedName("address")
    private String address;

    @SerializedName("phone")
    private String phone;

    /**
     * Also accepts minimum-price keys, so for a price range this carries the lower bound and
     * costMax carries the upper one.
     */
    @SerializedName(value = "cost", alternate = {"price", "amount", "cost_val", "price_min", "min_price", "cost_min"})
    private Double cost;

    @SerializedName(value = "costMax", alternate = {"cost_max", "max_cost", "costmax", "price_max", "cost_to", "price_to"})
    private Double costMax;

    /**
     * The generic keys type and type_id are accepted here too.
     */
    @SerializedName(value = "priceType", alternate = {"price_type", "type_price", "pricetype", "price_logic", "price_type_id", "type", "type_id", "price_kind"})
    private Integer priceType;

    @SerializedName(value = "isFrom", alternate = {"is_from", "ot"})
    private Integer isFrom;

    @SerializedName("bid")
    private Double bid;

    @SerializedName(value = "bidType", alternate = {"bid_type", "type_bid"})
    private Integer bidType;

    /**
     * A plain user_id key is read as the author, not as the assigned user.
     */
    @SerializedName(value = "authorId", alternate = {"author_id", "creatorId", "created_by", "user_id"})
    private Long authorId;

    @SerializedName(value = "authorName", alternate = {"author_name", "creator_name"})
    private String authorName;

    /**
     * car_model is also accepted, so this may hold a model rather than a brand name.
     */
    @SerializedName(value = "carBrand", alternate = {"car_brand", "car_model"})
    private String carBrand;

    @SerializedName(value = "assignedTo", alternate = {"assigned_to"})
    private Long assignedTo;

    @SerializedName(value = "createdAt", alternate = {"created_at", "date_created"})
    private String createdAt;

    @SerializedName(value = "finishedAt", alternate = {"finished_at", "date_finished"})
    private String finishedAt;

    @SerializedName(value = "requisites", alternate = {"author_requisites", "payment_requisites", "details"})
    private String requisites;

    public Long getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getStatus() { return status; }
    public Double getLat() { return lat; }
    public Double getLon() { return lon; }
    public String getAddress() { return address; }
    public String getPhone() { return phone; }
    public Double getCost() { return cost; }
    public Double getCostMax() { return costMax; }
    public Integer getPriceType() { return priceType; }
    public Integer getIsFrom() { return isFrom; }
    public Double getBid() { return bid; }
    public Integer getBidType() { return bidType; }
    public Long getAuthorId() { return authorId; }
    public String getAuthorName() { return authorName; }
    public String getCarBrand() { return carBrand; }
    /**
     * Returns a fixed Russian word for car when no brand or model was sent, whereas getCarBrand
     * returns the raw null.
     */
    public String getCar() { return carBrand != null ? carBrand : "Автомобиль"; }
    public Long getAssignedTo() { return assignedTo; }
    public String getCreatedAt() { return createdAt; }
    public String getFinishedAt() { return finishedAt; }
    public String getRequisites() { return requisites; }
}
