/** Stand-in for the platform's kd.bos.fileservice.FileServiceFactory: the attachment file service (a folder on disk). */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public final class FileServiceFactory {
    private static FileService attachments;

    private FileServiceFactory() {
    }

    public static synchronized FileService getAttachmentFileService() {
        if (attachments == null) {
            try {
                String dir = System.getProperty("stub.fileRoot");
                Path root = dir != null ? Paths.get(dir) : Files.createTempDirectory("stub-files-");
                if (dir == null) {
                    final Path temp = root;
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(temp.toFile())));
                }
                Files.createDirectories(root);
                attachments = new FileService(root.toAbsolutePath().normalize());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return attachments;
    }
}
