/** Stand-in for the platform's kd.bos.openapi.common.result.OpenApiFile: a file posted to an open API (name and content). */
package kd.bos.openapi.common.result;

import java.io.Serializable;

public class OpenApiFile implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fileName;
    private byte[] fileData;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }
}
