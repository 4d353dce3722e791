/**
 * Stand-in for the platform's kd.bos.fileservice.FileService: files kept in a folder on disk (system property
 * stub.fileRoot, else a temporary folder), each under its storage path.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    /** Stores the item's content under its path and returns that path. */
    public String upload(FileItem item) {
        String path = normalize(item.getPath());
        try {
            Path file = file(path);
            Files.createDirectories(file.getParent());
            if (item.getInputStream() == null) {
                Files.write(file, new byte[0]);
            } else {
                Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            }
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return path != null && Files.isRegularFile(file(normalize(path)));
    }

    /** Opens the stored file; a KDException (downloadFailed) when it is not there. */
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(normalize(path)));
        } catch (IOException | RuntimeException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, path);
        }
    }

    /** Stand-in support: the stored file's size in bytes, 0 when it is not there. */
    public long size(String path) {
        try {
            return path != null && exists(path) ? Files.size(file(normalize(path))) : 0L;
        } catch (IOException e) {
            return 0L;
        }
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt(this);
    }

    /** A storage path in one form: leading slash, forward slashes, no query part. */
    String normalize(String path) {
        if (path == null) {
            throw new KDException(BosErrorCode.downloadFailed, "null path");
        }
        String p = path.replace('\\', '/');
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        return p.startsWith("/") ? p : "/" + p;
    }

    private Path file(String path) {
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root)) {
            throw new KDException(BosErrorCode.downloadFailed, path);
        }
        return file;
    }
}
