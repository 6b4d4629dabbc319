package kd.data.idi.engine.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 单据附件：附件面板上的一个文件。The content is read from its url once, through the temporary
 * file store or, for an http(s) address the store does not know, by downloading it; then it is
 * kept for the Base64 text and the MD5 that identifies the file in stored recognition results.
 */
public class Attachment {

    private final String attrId;

    private final String url;

    private final String fileType;

    private final String fileName;

    private final long size;

    /**
     * Stored path of the file, used as the file id by the recognizer service; null for decrypted
     * attachments.
     */
    private final String fileId;

    private String fileMD5;

    private byte[] content;

    public Attachment(String uid, String url, String type, String name, Long size, String filePath) {
        this.attrId = uid;
        this.url = url;
        this.fileType = type;
        this.fileName = name;
        // A null size is kept as 0.
        this.size = size == null ? 0L : size;
        this.fileId = filePath;
    }

    public String getAttrId() {
        return attrId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public long getSize() {
        return size;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    /**
     * The file content as Base64 text; throws when the file cannot be read.
     */
    public String toBase64() {
        return Base64.getEncoder().encodeToString(content());
    }

    /**
     * Works out the MD5 (32 lowercase hex characters) of the content once. A file that cannot be
     * read is logged and keeps no MD5, so no stored result can match it.
     */
    public void buildFileMD5() {
        // The MD5 is only cached on success. After a failure, content is still null, so the next
        // call reads the file again.
        if (fileMD5 != null) {
            return;
        }
        try {
            fileMD5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content()));
        } catch (GeneralSecurityException | KDBizException e) {
            SchemaExecutorLogger.error("Attachment buildFileMD5 error, file:" + fileName, e);
        }
    }

    private byte[] content() {
        // The bytes are kept for the object's lifetime, so toBase64 and buildFileMD5 share one
        // read.
        if (content == null) {
            content = read();
        }
        return content;
    }

    private byte[] read() {
        if (url == null) {
            throw new KDBizException("attachment url is null, file:" + fileName);
        }
        // The temporary file store is tried first. A null stream means it does not hold this url.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            if (in != null) {
                return IOUtils.toByteArray(in);
            }
        } catch (IOException e) {
            // IO errors from the store are rethrown at once, without falling back to a download.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        // Only http and https addresses are downloaded. Any other url that the store lacks ends as
        // "not found".
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // useSystemProperties makes the JVM's proxy and TLS settings apply to the download.
            try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().build();
                 CloseableHttpResponse response = client.execute(new HttpGet(url))) {
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // Only a 2xx response with a body is accepted.
                if (status >= 200 && status < 300 && entity != null) {
                    return EntityUtils.toByteArray(entity);
                }
                throw new KDBizException(String.format("download %s failed, status %d", fileName, status));
            } catch (IOException e) {
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        throw new KDBizException("attachment file not found: " + fileName);
    }
}
