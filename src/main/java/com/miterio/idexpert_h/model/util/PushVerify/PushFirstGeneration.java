package com.miterio.idexpert_h.model.util.PushVerify;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The first-generation request that opened the app as a link: where to send the user back
 * (redirectUrl), the requester's data and the query parameters to add. decode and encode are
 * inverse: URL-safe Base64 of the UTF-8 text.
 */
public class PushFirstGeneration {
    private final String redirectUrl;
    private final String data;
    private final String queryParam;

    public PushFirstGeneration(String redirectUrl, String data, String queryParam) {
        this.redirectUrl = redirectUrl;
        this.data = data;
        this.queryParam = queryParam;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getData() {
        return data;
    }

    public String getQueryParam() {
        return queryParam;
    }

    public String decode(String text) {
        return new String(Base64.decode(text, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    public String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
