/*
 * Takes one uploaded resume file, stores it as an attachment under a freshly generated id, runs
 * OCR parsing on that attachment and saves the parsed text as a resume record. The upload method
 * reports its outcome in a map with "success", "errMsg" and "data" keys. The lookup method reads a
 * saved resume back as a small string map.
 */
package kd.tsc.recru.business.application.edu.resume;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.tsc.recru.business.domain.edu.resume.ResumeService;
import kd.tsc.recru.business.infra.textin.TextinOcrUtil;
import kd.tsc.recru.business.infra.util.AttachUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;

public class ResumeApp {

    private static final Log LOG = LogFactory.getLog(ResumeApp.class);

    public Map<String, Object> uploadAndParseResume(OpenApiFile file, String fileName) {
        long start = System.currentTimeMillis();
        // The map always carries all three keys and starts with success false, so each early
        // return reports failure without further setup.
        Map<String, Object> result = new HashMap<>(16);
        result.put("errMsg", null);
        Map<String, String> data = new HashMap<>(4);
        result.put("data", data);
        result.put("success", false);

        // 判断文件内容是否为空
        Map<String, Object> checkFilesResult = AttachUtils.checkFilesIsEmpty(Collections.singletonList(file));
        // A TRUE "result" means the file was found empty; the empty names are joined with a
        // full-width comma into the message.
        if (Boolean.TRUE.equals(checkFilesResult.get("result"))) {
            String emptyFileNames = String.join("，", (List<String>) checkFilesResult.get("emptyFileNames"));
            List<String> args = new ArrayList<>();
            args.add(emptyFileNames);
            result.put("errMsg", ResManager.loadKDString("文件内容为空，请检查；{0}", "ResumeApp_0",
                    "tsc-recru-business", args.toArray()));
            return result;
        }

        // The id is made before uploading so that the attachment, the OCR lookup and the saved
        // resume all share the same key.
        long resumeId = ID.genLongId();
        LOG.info("original fileName is : {}", fileName);
        // When no name is passed, the file's own name is used.
        if (HRStringUtils.isEmpty(fileName)) {
            fileName = file.getFileName();
        }
        int lastIndex = fileName.lastIndexOf(".");
        String resumeName = fileName;
        // Requiring lastIndex > 0 strips the extension only when the dot is not the first
        // character: "cv.pdf" gives "cv", "a.b.pdf" gives "a.b", and ".pdf" stays ".pdf".
        if (lastIndex > 0) {
            resumeName = fileName.substring(0, lastIndex);
        }
        try {
            // 上传文件
            LOG.info("uploadResumes start for file: {}", fileName);
            AttachUtils.uploadFile(fileName, file.getFileData(), "recru_edu_origresumes",
                    resumeId, "attachmentpanel");
            List<Long> resumeIds = new ArrayList<>(1);
            resumeIds.add(resumeId);
            LOG.info("start ResumeService.parseResumeByOcr");
            // OCR takes a list, here holding only this id, and its result is looked up by the same
            // id; if no entry comes back, null text is passed to save.
            Map<Long, String> parseResultMap = TextinOcrUtil.getOcrParseResumeMdResultAsync(resumeIds, "recru_edu_origresumes");
            ResumeService.save(resumeId, resumeName, parseResultMap.get(resumeId), true);
        } catch (Exception e) {
            LOG.warn("uploadResumes fail for file: {}", file.getFileName(), e);
            result.put("errMsg", ResManager.loadKDString("上传失败，请重试。",
                    "ResumeApp_4", "tsc-recru-business"));
            return result;
        }
        result.put("success", true);
        data.put("resumeId", String.valueOf(resumeId));
        data.put("fileName", fileName);
        result.put("data", data);
        LOG.info("uploadResumes success:{}", JSON.toJSONString(result));
        LOG.info("uploadResumes cost:{}ms", System.currentTimeMillis() - start);
        return result;
    }

    public Map<String, String> findResumeById(long id) {
        DynamicObject resume = ResumeService.getOriginResumeById(id);
        Map<String, String> result = new HashMap<>(4);
        // An unknown id yields an empty map rather than null; "rawtext" is filled from the
        // rawtext_tag field.
        if (resume != null) {
            result.put("id", resume.getString("id"));
            result.put("name", resume.getString("name"));
            result.put("rawtext", resume.getString("rawtext_tag"));
        }
        return result;
    }
}
