package com.evdedex.infra.network.http.request;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.network.http.body.HttpRequestBody;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request for HttpHandler: method, URL, headers, optional body, certificate pinning keys
 * (SHA-256 of the server's public key, Base64, with or without the "sha256/" prefix) and the
 * callback that gets the response body or the error.
 */
public abstract class HttpRequest {
    private final String method;
    private final String url;
    /**
     * Headers go out in the order added; adding a name again replaces its value and keeps its
     * place.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private HttpRequestBody body;
    /**
     * Null or empty means the request is not pinned.
     */
    private List<String> certificatePinningKeys;
    /**
     * Null means the response or error is dropped.
     */
    private ICallback<String, Exception> callback;

    protected HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public String getMethod() { return method; }

    public String getUrl() { return url; }

    /**
     * The live map, not a copy: changes made through it reach the request.
     */
    public Map<String, String> getHeaders() { return headers; }

    public void addHeader(String name, String value) { headers.put(name, value); }

    public HttpRequestBody getBody() { return body; }

    public void setBody(HttpRequestBody body) { this.body = body; }

    public List<String> getCertificatePinningKeys() { return certificatePinningKeys; }

    public void setCertificatePinningKeys(List<String> keys) { certificatePinningKeys = keys; }

    public ICallback<String, Exception> getCallback() { return callback; }

    public void setCallback(ICallback<String, Exception> callback) { this.callback = callback; }
}
