/*
 * A resume file uploaded by the batch upload task: the original file name and the URL path of the
 * stored copy.
 */
package kd.tsc.recru.common.vo;

/**
 * 上传文件信息
 */
public class UploadInfoVo {
    private final String fileName;
    private final String urlPath;

    /**
     * @param fileName 原文件名，取自附件数据的name，可为任意对象
     * @param urlPath  上传后的文件路径
     */
    public UploadInfoVo(Object fileName, String urlPath) {
        this.fileName = fileName == null ? null : fileName.toString();
        this.urlPath = urlPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrlPath() {
        return urlPath;
    }
}
