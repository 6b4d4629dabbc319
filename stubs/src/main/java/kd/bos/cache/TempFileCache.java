// Stand-in for the host platform: temporary files kept in memory under a generated id, reachable
// by a download URL that carries "id=<id>".
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.url.UrlService;

public class TempFileCache {

    private static final Pattern ID_PARAM = Pattern.compile("[?&]id=([^&#]+)");

    private final TimedMap<byte[]> files = new TimedMap<>();

    TempFileCache() {
    }

    /** Keeps the bytes for timeoutSeconds (for good when <= 0) and returns their download URL. */
    public String saveAsFullUrl(String name, byte[] data, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
        files.put(id, data.clone(), timeoutSeconds);
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?id=" + id
                + "&name=" + URLEncoder.encode(name == null ? "" : name, StandardCharsets.UTF_8);
    }

    /** The content behind a download URL (or a bare id), or null when unknown or expired. */
    public InputStream getInputStream(String url) {
        Matcher m = ID_PARAM.matcher(url);
        String id = m.find() ? m.group(1) : url;
        byte[] data = files.get(id);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
