package kd.data.idi.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * HTTP helpers for the outside services (news, business info). Requests follow the JVM's proxy
 * settings (http.proxyHost / http.proxyPort / http.nonProxyHosts).
 */
public class IDIHttpUtils {

    private IDIHttpUtils() {
        // do nothing
    }

    /**
     * POSTs the JSON body and returns the response text. Timeouts are in milliseconds; a status
     * other than 2xx or a failed connection throws.
     */
    public static String sendHttpRequestByPost(String url, String jsonBody, int connectTimeout, int readTimeout) {
        // connectTimeout bounds both opening the connection and waiting for a pooled connection.
        // readTimeout bounds the wait for data. In HttpClient a zero value means no timeout.
        RequestConfig config = RequestConfig.custom()
            .setConnectTimeout(connectTimeout)
            .setConnectionRequestTimeout(connectTimeout)
            .setSocketTimeout(readTimeout)
            .build();
        HttpPost post = new HttpPost(url);
        post.setConfig(config);
        // A null body is sent as an empty entity. APPLICATION_JSON sets the content type with
        // UTF-8.
        post.setEntity(new StringEntity(jsonBody == null ? "" : jsonBody, ContentType.APPLICATION_JSON));
        // A new client is built per call and closed with the response. useSystemProperties is what
        // makes it follow the proxy properties.
        try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().build();
             CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read before the status check so the error message carries the server's
            // reply. With no entity it is null.
            String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                // This exception is not an IOException, so the catch below does not rewrap it.
                throw new KDBizException(String.format("http post %s failed, status %d: %s", url, status, body));
            }
            return body;
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * The configured HTTP proxy as {host, port} (port 80 when not set), or null when there is
     * none.
     */
    public static String[] queryProxyHost() {
        String host = System.getProperty("http.proxyHost");
        // A blank host counts as no proxy.
        if (host == null || host.trim().isEmpty()) {
            return null;
        }
        String port = System.getProperty("http.proxyPort");
        // For example, host " proxy " with no port gives {"proxy", "80"}.
        return new String[]{host.trim(), port == null || port.trim().isEmpty() ? "80" : port.trim()};
    }
}
