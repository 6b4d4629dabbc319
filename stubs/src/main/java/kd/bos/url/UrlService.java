// Stand-in for the host platform: the server's base URL, from the system property
// domain.contextUrl (default http://localhost).
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        String url = System.getProperty("domain.contextUrl", "http://localhost");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
