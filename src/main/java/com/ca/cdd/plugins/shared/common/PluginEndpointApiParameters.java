/*
 * Holds the settings a caller fills in before an HTTP call: the target address, two timeouts, a
 * TLS trust switch, and an optional proxy address with credentials. It is a plain mutable bean
 * with no validation of its own, and HttpUtils reads it in the tests.
 */
package com.ca.cdd.plugins.shared.common;

public class PluginEndpointApiParameters {

    private String targetUrl;
    /**
     * Left at 0 unless set, because a primitive int has no null.
     */
    private int connectionTimeout;
    /**
     * The test sets 1 and expects a wait of at least 900 ms, so the value is taken as seconds.
     */
    private int readTimeout;
    /**
     * Kept as a String rather than a boolean; the tests switch it on with "true".
     */
    private String trustAnySSL;
    private String useProxy;
    /**
     * When useProxy is "true", the tests show that a blank value is rejected as missing and
     * non-URL text is rejected as malformed.
     */
    private String proxyUrl;
    private String proxyUsername;
    private String proxyPassword;

    public String getTargetUrl () {
        return targetUrl;
    }

    public void setTargetUrl (String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public int getConnectionTimeout () {
        return connectionTimeout;
    }

    public void setConnectionTimeout (int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout () {
        return readTimeout;
    }

    public void setReadTimeout (int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getTrustAnySSL () {
        return trustAnySSL;
    }

    public void setTrustAnySSL (String trustAnySSL) {
        this.trustAnySSL = trustAnySSL;
    }

    public String getUseProxy () {
        return useProxy;
    }

    public void setUseProxy (String useProxy) {
        this.useProxy = useProxy;
    }

    public String getProxyUrl () {
        return proxyUrl;
    }

    public void setProxyUrl (String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    public String getProxyUsername () {
        return proxyUsername;
    }

    public void setProxyUsername (String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword () {
        return proxyPassword;
    }

    public void setProxyPassword (String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
