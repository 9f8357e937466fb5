/*
 * Turns a failed Retrofit response's error body into an ErrorResponse using Gson. It returns null
 * when there is no error body or when reading or parsing throws, so callers must check for null.
 */
package com.dordavo.dordavo78.network;

import com.dordavo.dordavo78.network.model.ErrorResponse;
import com.google.gson.Gson;

import retrofit2.Response;

public class ErrorUtils {
    public static ErrorResponse parseError(Response<?> response) {
        ErrorResponse error = null;
        try {
            if (response.errorBody() != null) {
                Gson gson = new Gson();
                error = gson.fromJson(response.errorBody().charStream(), ErrorResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return error;
    }
}
