/**
 * Stand-in support (the platform's upload widget): puts a local file into the temporary file cache under
 * a URL the request chooses, as an upload does before a task or a form reads the file by that URL.
 * A request calls it, e.g. {"call": "stub.TempFiles.put", "args": ["tempfile/a.pdf", "path/to/a.pdf"]}.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import kd.bos.cache.CacheFactory;

public final class TempFiles {
    private TempFiles() {
    }

    /** Keeps the file's bytes under the URL and returns the URL. */
    public static String put(String url, String path) {
        try {
            CacheFactory.getCommonCacheFactory().getTempFileCache().put(url, Files.readAllBytes(new File(path).toPath()));
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
