package com.evdedex.infra.network.http.request;

/**
 * An HTTP GET request.
 */
public class HttpGetRequest extends HttpRequest {
    /**
     * Leave the body unset: OkHttp rejects a GET with a body, reported through onError.
     */
    public HttpGetRequest(String url) {
        super("GET", url);
    }
}
