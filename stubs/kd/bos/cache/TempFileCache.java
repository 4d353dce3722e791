/** Stand-in for the platform's kd.bos.cache.TempFileCache: uploaded file contents kept in memory under temporary URLs. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /** Keeps the stream's content and returns the URL it is kept under (how an upload reaches the cache). */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            String url = "tempfile/download.do?id=" + UUID.randomUUID().toString().replace("-", "") + "&name=" + name;
            files.put(url, IOUtils.toByteArray(in));
            return url;
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.methodInvocation, "saveAsUrl " + name);
        }
    }

    /** Stand-in support: keeps the content under a URL the caller chooses (stub.TempFiles plays an upload). */
    public void put(String url, byte[] content) {
        files.put(url, content.clone());
    }

    public boolean exists(String url) {
        return url != null && files.containsKey(url);
    }

    /** The content kept under the URL; a KDException (downloadFailed) when there is none. */
    public InputStream getInputStream(String url) {
        byte[] data = url == null ? null : files.get(url);
        if (data == null) {
            throw new KDException(BosErrorCode.downloadFailed, url);
        }
        return new ByteArrayInputStream(data);
    }

    public void remove(String url) {
        files.remove(url);
    }
}
