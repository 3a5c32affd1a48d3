package com.quaberen.stream.Utils;

import android.util.Base64;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.quaberen.stream.DoooStream;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Small helpers shared by the sources, and the purchase-code check run by the DoooStream
 * constructor.
 */
public class HelperUtils {

    /**
     * Base64 of the UTF-8 bytes, on one line (no line breaks).
     */
    public static String toBase64(String text) {
        // For example, "abc" gives "YWJj". NO_WRAP keeps long input free of line breaks, so the
        // result can go into a URL or header in one piece.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Asks the remote service whether code is a valid purchase code. Only an answer whose
     * "status" is "valid" calls onSuccess; any other answer, a request error or no answer calls
     * onError.
     */
    public static void verify(DoooStream doooStream, String code, DoooStream.OnInitialize callback) {

        // code is concatenated without encoding, the same as in the sources.
        String reUrl = "https://cloud.vendor.example/api/streamapi/verify.php?code=" + code;

        // The request is asynchronous, so verify returns before either callback runs.
        AndroidNetworking.get(reUrl)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // optString gives "" when "status" is missing, so a missing key counts as
                        // invalid. The match is case-sensitive, so "VALID" fails.
                        if (response != null && "valid".equals(response.optString("status"))) {
                            callback.onSuccess(doooStream);
                        } else {
                            callback.onError(new RuntimeException("Purchase code is not valid"));
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed request gets a different message from a negative answer, which
                        // keeps the two cases apart.
                        callback.onError(new RuntimeException("Purchase code could not be verified"));
                    }
                });

    }

}
