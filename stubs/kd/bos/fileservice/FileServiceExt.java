/** Stand-in for the platform's file service extension (FileService.getFileServiceExt()): resolves a stored path. */
package kd.bos.fileservice;

public class FileServiceExt {
    private final FileService service;

    FileServiceExt(FileService service) {
        this.service = service;
    }

    /** The path under which the file is really stored (the normalized path), openable by the file service. */
    public String getRealPath(String path) {
        return service.normalize(path);
    }
}
