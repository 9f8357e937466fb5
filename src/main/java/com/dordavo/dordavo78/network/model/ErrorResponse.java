package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Модель для парсинга ошибок, где 'message' может быть строкой или массивом
 */
public class ErrorResponse {
    /**
     * Declared as Object, so Gson yields a String for a JSON string and a List for a JSON array.
     */
    @SerializedName("message")
    private Object message; // message может быть String или List<String>

    @SerializedName("error")
    private String error;

    @SerializedName("statusCode")
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public String getError() {
        return error;
    }

    /**
     * Returns null when the message is absent, an empty list, or any other type.
     */
    public String getFirstMessage() {
        if (message instanceof String) {
            return (String) message;
        } else if (message instanceof List) {
            List<?> list = (List<?>) message;
            if (!list.isEmpty()) {
                return String.valueOf(list.get(0));
            }
        }
        return null;
    }
}
