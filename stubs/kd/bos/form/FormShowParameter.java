/** Stand-in for the platform's kd.bos.form.FormShowParameter: what to show (form, app, page, status, filter, custom params, open style). */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.list.ListFilterParameter;

public class FormShowParameter {
    private String formId;
    private String appId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String caption;
    private String billFormId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private ListFilterParameter listFilterParameter;
    private boolean showTitle = true;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();

    /** A parameter for the form named by the map's "formId" (or "formid"). */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        if (params != null) {
            Object formId = params.containsKey("formId") ? params.get("formId") : params.get("formid");
            p.formId = formId == null ? null : String.valueOf(formId);
        }
        return p;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public String getCaption() {
        return caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** Adds the entries to the custom params. */
    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
