/** Stand-in for the platform's kd.bos.util.FileNameUtils: storage paths of attachments. */
package kd.bos.util;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    /** /{tenant}/{account}/attachments/{uid}/{file name}; slashes in the name are replaced. */
    public static String getAttachmentFileName(String tenantId, String accountId, String uid, String fileName) {
        String name = fileName == null ? "file" : fileName.replace('/', '_').replace('\\', '_');
        return "/" + tenantId + "/" + accountId + "/attachments/" + uid + "/" + name;
    }
}
