/*
 * Performs one blocking HTTP request and always reports its outcome through the callback. execute
 * opens a connection without a proxy and with 20-second connect and read timeouts; for https URLs
 * it installs a TLS socket factory built on TrustAllManager. For POST and PUT the body is streamed
 * with a fixed length, and the reply body is read only on status 200. Streams and the connection
 * are closed in the finally block, which then calls the callback with the status code, or 0 if
 * none was received, and the body, or null.
 */
package com.zenmerel.sdk;

import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpRequester {
    private static final String TAG = "HttpClient";

    private static final String USER_AGENT = "agp-http-client";
    private static final String OCTET_STREAM_TYPE = "application/octet-stream";

    private static int connectTimeout = 20000;
    private static int readTimeout = 20000;
    private static boolean followRedirects = true;

    public void execute(HttpMethod method, String urlString, Map<String, String> headers, byte[] data,
                        ResponseCallback callback) {
        HttpURLConnection connection = null;

        // Stays 0 if anything throws before a status line is read.
        int resCode = 0;
        BufferedInputStream bis = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        byte[] result = null;

        try {
            URL url = new URL(urlString);
            if (URLUtil.isHttpsUrl(urlString)) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
                connection = https;
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new X509TrustManager[]{new TrustAllManager()}, new SecureRandom());
                if (sslContext != null) {
                    SSLSocketFactory ssf = sslContext.getSocketFactory();
                    if (ssf != null) {
                        https.setSSLSocketFactory(ssf);
                    }
                }
            } else {
                connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            }
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setInstanceFollowRedirects(followRedirects);
            // Relies on HttpMethod.toString returning the wire name.
            connection.setRequestMethod(method.toString());
            connection.setDoInput(true);
            // 禁用cache
            connection.setUseCaches(false);

            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "keep-Alive");
            connection.setRequestProperty("Content-type", "application/json");
            connection.setRequestProperty("User-Agent", USER_AGENT);

            // Caller headers are set after the defaults, so a same-named key replaces a default
            // value.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (HttpMethod.POST == method || HttpMethod.PUT == method) {
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // data must be non-null here; a null body throws, is caught, and the callback gets
                // 0 and null. This call must precede getOutputStream and fixes Content-Length to
                // data.length.
                connection.setFixedLengthStreamingMode(data.length);
                dos = new DataOutputStream(connection.getOutputStream());
                dos.write(data);
                dos.flush();
            } else {
                connection.setUseCaches(false);
                connection.connect();
            }

            // For POST and PUT this sends the request and waits for the reply; errors including
            // timeouts land in the catch block.
            resCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, leaves result null.
            if (resCode != 200) {
                Log.e(TAG, "fail on fetching " + urlString + " res code:" + connection.getResponseCode());
            } else {
                bis = new BufferedInputStream(connection.getInputStream());
                baos = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int size;
                while ((size = bis.read(buffer)) > 0) {
                    baos.write(buffer, 0, size);
                }
                result = baos.toByteArray();
                baos.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception ignored) {
                }
            }

            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ignored) {
                }
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }

            // Runs on the calling thread, after the connection has been closed.
            if (callback != null) {
                callback.onResponse(resCode, result);
            }
        }
    }

    /**
     * Only checkServerTrusted does work during the client handshakes made by execute;
     * checkClientTrusted returns without checking.
     */
    public static class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Server chains are validated by the platform's default trust manager
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty list, so no issuers are advertised to the peer.
            return new X509Certificate[0];
        }

        /**
         * A null KeyStore makes the factory use the system's installed certificate authorities.
         * The first X509TrustManager found is returned, and a new factory is built on every call.
         * If none exists or setup fails, a CertificateException aborts the handshake.
         */
        private static X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }
    }

    /**
     * Each constant carries the exact method token passed to setRequestMethod.
     */
    public enum HttpMethod {
        DELETE("DELETE"),
        GET("GET"),
        HEAD("HEAD"),
        OPTIONS("OPTIONS"),
        POST("POST"),
        PUT("PUT"),
        TRACE("TRACE");
        String methodName;

        HttpMethod(String name) {
            this.methodName = name;
        }

        @Override
        public String toString() {
            return this.methodName;
        }
    }
}
