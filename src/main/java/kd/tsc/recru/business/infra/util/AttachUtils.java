/*
 * Moves file content into the attachment file service, links it to a form's attachment panel, and
 * reads stored attachments back as streams or bytes. Upload paths come from getUrlPath. Both
 * uploadTmpFileAndBindForm and uploadFile pass that path to uploadTempFile, then register an
 * attachment record under the same path with AttachmentServiceHelper. Content comes either from
 * the shared temporary file cache or from an in-memory byte array. downloadFile looks in the
 * attachment service first and falls back to the temporary cache, while checkFilesIsEmpty screens
 * OpenAPI file payloads before any upload.
 */
package kd.tsc.recru.business.infra.util;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.commons.io.IOUtils;

public class AttachUtils{
    private static final Log LOG = LogFactory.getLog(AttachUtils.class);
    /**
     * Key under which checkFilesIsEmpty stores its boolean verdict.
     */
    public static final String RESULT = "result";

    public AttachUtils(){
    }

    /**
     * Builds a storage path from the current request's tenant and account plus a random UUID with
     * its dashes removed, so two uploads with the same file name still get distinct paths.
     */
    public static String getUrlPath(String name){
        RequestContext requestContext = RequestContext.get();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
            uuid, name);
    }


    /**
     * 上传临时文件并且绑定表单附件
     *
     * @param entityName 表单标识
     * @param billId     单据id
     * @param attachMap  附件
     * @return 附件存储路径，失败返回null
     */
    public static String uploadTmpFileAndBindForm(String entityName, long billId, Map attachMap){
        // A null or empty form identifier, or a missing attachment map, stops the work before
        // anything is uploaded.
        if(HRStringUtils.isEmpty(entityName) || attachMap == null){
            return null;
        }

        // 1. 将文件上传，获取附件地址
        String fileName = (String)attachMap.get("name");
        String urlPath = getUrlPath(fileName);
        String url = String.valueOf(attachMap.get("url"));
        // The url is used as a key into the temporary file cache, and the content found there is
        // copied to urlPath in the attachment service.
        uploadTempFile(url, fileName, urlPath);
        LOG.info("uploadTmpFileAndBindForm url:{}, urlPath:{}", url, urlPath);

        // 2. 将附件信息绑定到表单上
        Map<String, Object> attachTempFieldMap = new HashMap(16);
        attachTempFieldMap.put("url", urlPath);
        attachTempFieldMap.put("entityNum", entityName);
        attachTempFieldMap.put("billPkId", billId);
        attachTempFieldMap.put("fattachmentpanel", "attachmentpanel");
        // putAll runs after the four puts, so any of these keys already present in attachMap
        // keep the caller's value, except url, which is set again to the stored path.
        attachTempFieldMap.putAll(attachMap);
        attachTempFieldMap.put("url", urlPath);
        LOG.info("uploadTmpFileAndBindForm attachTempFieldMap url:{}", String.valueOf(attachTempFieldMap.get("url")));
        // A binding failure is logged and turned into a null return, but the file already uploaded
        // to urlPath is not removed here.
        try{
            AttachmentServiceHelper.upload(entityName, billId, "attachmentpanel",
                Collections.singletonList(attachTempFieldMap));
            return urlPath;
        }catch(Exception exception){
            LOG.warn("uploadTmpFileAndBindForm has error", exception);
            return null;
        }
    }

    /**
     * Reads the content for url from the shared temporary file cache and hands it to the stream
     * overload, which uploads it under pathParam and closes the stream. The stored path returned
     * by that overload is discarded.
     */
    public static void uploadTempFile(String url, String name, String pathParam){
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);
        uploadTempFile(in, name, pathParam);
    }

    /**
     * Uploads the stream under the given name and path through the attachment file service and
     * returns the service's result. The stream is closed here after the upload, so callers must
     * not reuse it, and a close failure is only logged.
     */
    public static String uploadTempFile(InputStream in, String name, String pathParam){
        FileService service = FileServiceFactory.getAttachmentFileService();
        FileItem fileItem = new FileItem(name, pathParam, in);
        String upload;
        try{
            upload = service.upload(fileItem);
        }finally{
            if(in != null){
                try{
                    in.close();
                }catch(IOException e){
                    LOG.warn("uploadTempfile close InputStream fail:", e);
                }
            }
        }
        return upload;
    }

    /**
     * 批量校验文件是否为空
     *
     * @param files 文件列表
     * @return 空文件名列表等信息
     */
    public static Map<String, Object> checkFilesIsEmpty(List<OpenApiFile> files){
        // A file counts as empty when the entry is null, its name is null or whitespace, or its
        // data is null or zero-length. Example: a zero-byte "a.pdf" plus a null entry give
        // emptyFileNames ["a.pdf", "unknown"] and result true, while a null or empty list gives []
        // and false. A non-null entry whose name is null adds null to the list.
        List<String> emptyFileNames = new ArrayList<>();
        if(files != null && !files.isEmpty()){
            emptyFileNames =
                files
                    .stream().filter(f -> f == null || f.getFileName() == null || f.getFileName().trim().isEmpty()
                        || f.getFileData() == null || f
                        .getFileData().length == 0)
                    .map(f -> f != null ? f.getFileName() : "unknown").collect(Collectors.toList());
        }

        Map<String, Object> result = new HashMap<>(2);
        // True means at least one empty file was found, not that the batch is valid.
        result.put(RESULT, !emptyFileNames.isEmpty());
        result.put("emptyFileNames", emptyFileNames);
        LOG.info("checkFilesIsEmpty result:{}", JSON.toJSONString(result));
        return result;
    }

    /**
     * 附件上传
     *
     * @param fileName   文件名称
     * @param fileData   文件数据
     * @param formId     表单id
     * @param pkId       表单主键id
     * @param attachKey  附件字段
     * @return 附件存储路径
     */
    public static String uploadFile(String fileName, byte[] fileData, String formId, Object pkId, String attachKey){
        // fileData must be non-null, because the ByteArrayInputStream constructor and the size
        // entry below both dereference it.
        String urlPath = getUrlPath(fileName);

        // 上传文件到云星瀚
        ByteArrayInputStream inputStream = new ByteArrayInputStream(fileData);
        // Content is stored first; the form binding below refers to it only by urlPath.
        uploadTempFile(inputStream, fileName, urlPath);

        // 初始化附件信息
        StringBuilder uidBuilder = new StringBuilder("rc-upload-");
        // The uid has the form rc-upload-<current millis>-0, so two uploads in the same
        // millisecond get the same uid.
        uidBuilder.append(System.currentTimeMillis()).append("-0");

        Map<String, Object> attachTempFieldMap = new HashMap<>(16);
        attachTempFieldMap.put("uid", uidBuilder.toString());
        attachTempFieldMap.put("url", urlPath); // 文件存储路径
        attachTempFieldMap.put("name", fileName); // 文件名称
        attachTempFieldMap.put("entityNum", formId); // 表单id
        attachTempFieldMap.put("billPkId", pkId); // 表单主键id
        attachTempFieldMap.put("fattachmentpanel", attachKey);
        attachTempFieldMap.put("status", "success");
        attachTempFieldMap.put("description", "");
        attachTempFieldMap.put("size", fileData.length); // 添加文件大小

        // 将附件绑定到表单
        AttachmentServiceHelper.upload(formId, pkId, attachKey, Collections.singletonList(attachTempFieldMap));

        return urlPath;
    }

    /**
     * 获取附件输入流
     * 
     * @param formId 表单id
     * @param pkIds 表单主键id
     * @param attachKey 附件字段
     * @return 附件集合的key, 其首个附件文件的输入流
     */
    public static Map<Object, InputStream> getAttachmentsInputStream(String formId, Object[] pkIds, String attachKey) {
        // For each key returned by AttachmentServiceHelper.getAttachments, opens a stream on the
        // first attachment's relativeUrl only. Keys with no attachments or no relativeUrl are left
        // out of the map. The streams are opened here but never closed, so the caller owns them.
        // Any exception is logged, and whatever was collected up to that point is returned,
        // possibly an empty map.
        LOG.info("getAttachmentsInputStream start, formId:{}, pkIds:{}, attachKey:{}",
                formId, JSON.toJSONString(pkIds), attachKey);
        Map<Object, InputStream> resultMap = new HashMap<>();
        try {
            Map<String, List<Map<String, Object>>> attachments =
                    AttachmentServiceHelper.getAttachments(formId, pkIds, attachKey, true);
            if (attachments == null || attachments.isEmpty()) {
                return resultMap;
            }
            for (Map.Entry<String, List<Map<String, Object>>> entry : attachments.entrySet()) {
                String key = entry.getKey();
                List<Map<String, Object>> fileList = entry.getValue();
                if (fileList == null || fileList.isEmpty()) {
                    continue;
                }
                // Only element 0 is read; further attachments under the same key are ignored.
                Object relativeUrlObj = fileList.get(0).get("relativeUrl");
                if (relativeUrlObj == null) {
                    continue;
                }
                InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(String.valueOf(relativeUrlObj));
                resultMap.put(key, inputStream);
            }
            LOG.info("getAttachmentsInputStream success");
        } catch (Exception e) {
            LOG.warn("getFileBytes has error", e);
        }
        return resultMap;
    }

    /**
     * Returns the whole content of fileUrl as bytes, looking in the attachment file service first
     * and in the temporary file cache only when the attachment service reports the file absent. A
     * missing file or a read failure becomes a KDBizException with a localized message.
     */
    public static byte[] downloadFile(String fileUrl){
        //1,校验文件是否存在
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        boolean attachExist = fileService.exists(fileUrl);
        boolean tempExist = false;
        // The cache is queried only when the attachment service lacks the file; otherwise
        // tempExist stays false.
        try{
            if(!attachExist){
                tempExist = tempFileCache.exists(fileUrl);
            }
        }catch(KDException exception){
            ErrorCode errorCode = exception.getErrorCode();
            // A KDException carrying downloadFailed or fileIsExistFailed is logged and treated as
            // not found in the cache, which leads to the not-found error below. Any other error
            // code aborts with the check-failure message.
            if((!(errorCode == BosErrorCode.downloadFailed)) && (!(errorCode == BosErrorCode.fileIsExistFailed))){
                throw new KDBizException(
                    ResManager.loadKDString("校验文件异常，请联系管理员处理。", "ResumeService_1", "tsc-recru-business"));
            }
            LOG.warn("fileUrl check fail:", exception);
        }catch(Exception exception){
            LOG.warn("fileUrl check fail", exception);
            throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。", "ResumeService_1", "tsc-recru-business"));
        }

        //文件流
        InputStream is = null;
        byte[] bytes;
        try{
            if(!attachExist && !tempExist){
                throw new KDBizException(ResManager
                    .loadKDString("待提取文件不存在或不支持，请重新尝试或者联系管理员处理。", "ResumeService_2", "tsc-recru-business"));
            }
            if(attachExist){
                // The attachment service resolves fileUrl to a real path, and the stream is opened
                // on that path rather than on fileUrl itself.
                String realPath = fileService.getFileServiceExt().getRealPath(fileUrl);
                // fileName is the text after the last slash and is used only for logging.
                String fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
                LOG.info("file patse realPath:{},fileName:{}", realPath, fileName);
                is = fileService.getInputStream(realPath);
                bytes = IOUtils.toByteArray(is);
            }else{
                is = tempFileCache.getInputStream(fileUrl);
                bytes = IOUtils.toByteArray(is);
            }
        }catch(IOException ex){
            // Only IOException is mapped to the download-failed message; the not-found
            // KDBizException thrown above is not caught and reaches the caller unchanged.
            throw new KDBizException(
                ResManager.loadKDString("下载文件失败，请重新尝试或者联系管理员处理。", "ResumeService_3", "tsc-recru-business"));
        }finally{
            // Closes whichever stream was opened, on both the success and failure paths, and
            // ignores a close failure.
            if(is != null){
                try{
                    is.close();
                }catch(IOException exception){
                    is = null;
                }
                is = null;
            }
        }
        return bytes;
    }

}
