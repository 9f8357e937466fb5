package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DialogListResponse {

    /**
     * The list may arrive under dialogs, data or items, and stays null if none is present.
     */
    @SerializedName(value = "dialogs", alternate = {"data", "items"})
    private List<DialogItem> dialogs;

    public List<DialogItem> getDialogs() { return dialogs; }
}
