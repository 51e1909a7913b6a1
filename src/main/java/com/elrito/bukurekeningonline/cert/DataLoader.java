package com.elrito.bukurekeningonline.cert;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Hands out the HTTP client for requests to the backend.
 */
public class DataLoader {

    public HttpClient getSSLClient() {
        return new DefaultHttpClient();
    }
}
