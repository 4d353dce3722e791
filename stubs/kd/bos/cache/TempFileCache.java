/** Stand-in for the platform's kd.bos.cache.TempFileCache: uploaded file contents kept in memory (one store per process) under temporary URLs. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /** Stand-in support (stub.TempFiles, tests): keeps the content under the given URL. */
    public void put(String url, byte[] data) {
        FILES.put(url, data);
    }

    public boolean exists(String url) {
        return url != null && FILES.containsKey(url);
    }

    /** The content kept under the URL; a KDException (downloadFailed) when there is none. */
    public InputStream getInputStream(String url) {
        byte[] data = url == null ? null : FILES.get(url);
        if (data == null) {
            throw new KDException(BosErrorCode.downloadFailed, url);
        }
        return new ByteArrayInputStream(data);
    }
}
