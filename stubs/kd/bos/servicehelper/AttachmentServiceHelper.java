/**
 * Stand-in for the platform's kd.bos.servicehelper.AttachmentServiceHelper: binds uploaded files to a
 * (form, pk, attachment panel) as records of the entity "bos_attachment" in the store, and lists them back.
 * A bound url that the attachment file service lacks but the temporary file cache holds is first copied into
 * the file service, so the listed relativeUrl always opens there.
 */
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;

public final class AttachmentServiceHelper {
    static final String ENTITY = "bos_attachment";
    private static final String FIELDS = "id,formid,pkid,panel,uid,name,size,url,status,description,createtime";

    private AttachmentServiceHelper() {
    }

    /** Binds each attachment map (keys url, name, size, uid, status, description) to the form's record pk in the panel. */
    public static List<Map<String, Object>> upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> bound = new ArrayList<>();
        if (attachments == null) {
            return bound;
        }
        DynamicObject[] rows = new DynamicObject[attachments.size()];
        for (int i = 0; i < attachments.size(); i++) {
            Map<String, Object> a = attachments.get(i);
            String name = a.get("name") == null ? null : String.valueOf(a.get("name"));
            String url = persist(a.get("url") == null ? null : String.valueOf(a.get("url")), name);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("formid", formId);
            row.set("pkid", String.valueOf(pkId));
            row.set("panel", attachKey);
            row.set("uid", a.get("uid") == null ? "rc-upload-" + System.currentTimeMillis() : String.valueOf(a.get("uid")));
            row.set("name", name);
            row.set("size", sizeOf(a.get("size"), url));
            row.set("url", url);
            row.set("status", a.get("status") == null ? "success" : String.valueOf(a.get("status")));
            row.set("description", a.get("description") == null ? "" : String.valueOf(a.get("description")));
            row.set("createtime", new Date());
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
        for (DynamicObject row : rows) {
            bound.add(toMap(row));
        }
        return bound;
    }

    /** The attachments of each pk in the panel, keyed by the pk as text; pks without attachments are left out. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean withTemp) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        if (pkIds == null || pkIds.length == 0) {
            return result;
        }
        List<String> pks = new ArrayList<>();
        for (Object pk : pkIds) {
            pks.add(String.valueOf(pk));
        }
        QFilter filter = new QFilter("formid", "=", formId);
        filter.and(new QFilter("panel", "=", attachKey));
        filter.and(new QFilter("pkid", "in", pks));
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{filter}, "createtime asc");
        for (DynamicObject row : rows) {
            result.computeIfAbsent(row.getString("pkid"), k -> new ArrayList<>()).add(toMap(row));
        }
        return result;
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> m = new HashMap<>();
        String url = row.getString("url");
        String name = row.getString("name");
        m.put("id", row.get("id"));
        m.put("attPkId", row.get("id"));
        m.put("uid", row.getString("uid"));
        m.put("name", name);
        m.put("size", row.getLong("size"));
        m.put("type", name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
        m.put("url", url);
        m.put("relativeUrl", url);
        m.put("status", row.getString("status"));
        m.put("description", row.getString("description"));
        m.put("entityNum", row.getString("formid"));
        m.put("billPkId", row.getString("pkid"));
        m.put("fattachmentpanel", row.getString("panel"));
        Date created = row.getDate("createtime");
        m.put("createdate", created == null ? null : created.getTime());
        return m;
    }

    /** The file-service path of the url: as given when stored there, else a copy of the temporary file. */
    private static String persist(String url, String name) {
        FileService files = FileServiceFactory.getAttachmentFileService();
        if (url == null || files.exists(url)) {
            return url;
        }
        TempFileCache temp = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (!temp.exists(url)) {
            return url;
        }
        RequestContext ctx = RequestContext.get();
        String path = FileNameUtils.getAttachmentFileName(ctx.getTenantId(), ctx.getAccountId(),
                UUID.randomUUID().toString().replace("-", ""), name == null ? "file" : name);
        InputStream in = temp.getInputStream(url);
        return files.upload(new FileItem(name, path, in));
    }

    private static long sizeOf(Object size, String url) {
        if (size instanceof Number) {
            return ((Number) size).longValue();
        }
        if (size != null) {
            try {
                return Long.parseLong(String.valueOf(size).trim());
            } catch (NumberFormatException ignored) {
                // fall through to the stored size
            }
        }
        return FileServiceFactory.getAttachmentFileService().size(url);
    }
}
