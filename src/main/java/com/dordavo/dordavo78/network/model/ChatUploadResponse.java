/*
 * Holds the URL of an uploaded chat file, read from url, fileUrl or file_url.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

public class ChatUploadResponse {

    @SerializedName(value = "url", alternate = {"fileUrl", "file_url"})
    private String url;

    public String getUrl() { return url; }
}
