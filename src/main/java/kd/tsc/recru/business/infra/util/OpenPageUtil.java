/*
 * Opens a form page inside an application's page in the current client session. openConfigPage
 * reads the view, the form number and the options from a map, then chooses the kind of show
 * parameter, either from the map or from the form's runtime metadata. It builds a
 * FormShowParameter whose fields are filled by reflection from the same parameter map. The page is
 * shown either in the calling view, or in the app's page view with a form action sent back to the
 * caller. All state lives in the map that is passed in; the class holds only static helpers.
 */
package kd.tsc.recru.business.infra.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

/**
 * 跳转编码界面
 */
public class OpenPageUtil {

    private OpenPageUtil() {

    }

    private static final Log LOG = LogFactory.getLog(OpenPageUtil.class);
    private static final String LIST_SHOW_PARAMETER = "ListShowParameter";

    private static final String FORM_SHOW_PARAMETER = "FormShowParameter";
    private static final String BASE_FORM_MODEL = "BaseFormModel";
    private static final String BILL_FORM_MODEL = "BillFormModel";
    private static final String MODAL = "Modal";
    private static final String REPORT_SHOW_PARAMETER = "ReportShowParameter";
    private static final String REPORT_FORM_MODEL = "ReportFormModel";
    private static final String BILL_FORM_ID = "billFormId";
    //基础信息编码
    private static final String FORM_NUMBER = "formnumber";

    /**
     * An entity type id that setListParam treats, ignoring case, as "no entity", which skips bill
     * and filter handling.
     */
    private static final String EMPTY = "empty";

    /**
     * Required keys are "view" (an IFormView) and "formnumber"; "parametertype", "parameter",
     * "opentype" and "customparameters" are optional. A null appId or view, or a blank form
     * number, only logs and returns.
     */
    public static void openConfigPage(String appId, Map<String, Object> params) {
        IFormView view = (IFormView) params.get("view");
        if (appId == null || view == null) {
            LOG.info("OpenPageUtil----appID or parameter in map is error");
            return;
        }
        String formNumber = (String) params.get(FORM_NUMBER);
        if (StringUtils.isBlank(formNumber)) {
            LOG.info("OpenPageUtil--------formNumber is null");
            return;
        }
        String parameterType = getParameterType(params);
        Map<String, Object> parameter = (Map<String,Object>)params.get( "parameter");
        IFormView mainPageView = getMainPageView(view);
        // The app page's id is the app id followed by the main page id; if no such view exists,
        // nothing is shown and no error is raised.
        IFormView appPageView = mainPageView.getViewNoPlugin(appId + mainPageView.getPageId());
        if (appPageView != null) {
            // When the caller is itself the app page, the caller's own view object is used in
            // place of the plugin-less one.
            if (appPageView.getPageId().equalsIgnoreCase(view.getPageId())) {
                appPageView = view;
            }
            String openType = (String)params.get("opentype");
            FormShowParameter fsp = createFormShowParameter(formNumber, parameterType, parameter, openType);
            fsp.setAppId(appId);
            // These are set after the custom params taken from the parameter map in
            // createFormShowParameter; the switchToApp and appid entries below are added after
            // both.
            Map<String, Object> customParams = (Map<String, Object>) params.get("customparameters");
            if (customParams != null) {
                fsp.setCustomParams(customParams);
            }
            if (StringUtils.equals(formNumber, "bos_param_console")) {
                fsp.setCustomParam("switchToApp", appId);
            }
            fsp.setCustomParam("appid", appId);
            // The page id is the form number, an underscore, 16 random digits and the main page
            // id, so each opening gets a distinct page id under the same main page.
            fsp.setPageId(formNumber + "_" + kd.bos.login.utils.StringUtils.randomNumber(16)
                    + mainPageView.getPageId());
            // When the page is shown on another view, sendFormAction passes that view's queued
            // actions back through the calling view.
            if (view.getPageId().equals(appPageView.getPageId())) {
                view.showForm(fsp);
            } else {
                appPageView.showForm(fsp);
                view.sendFormAction(appPageView);
            }
        }
    }

    /**
     * An explicit "parametertype" wins. Otherwise the model type is read from runtime metadata:
     * BillFormModel or BaseFormModel gives ListShowParameter, ReportFormModel gives
     * ReportShowParameter, and anything else gives FormShowParameter.
     */
    private static String getParameterType(Map<String, Object> params) {
        String parameterType;
        Object objParamType = params.get("parametertype");
        if (StringUtils.isBlank(objParamType)) {
            String formNumber = (String) params.get(FORM_NUMBER);
            String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
            String modelType = formMetadata.getModelType();
            //只有基础表单和单据用ListShowParameter，报表用ReportShowParameter，其他均用FormShowParameter
            if (StringUtils.equals(modelType, BASE_FORM_MODEL) || StringUtils.equals(modelType, BILL_FORM_MODEL)) {
                parameterType = LIST_SHOW_PARAMETER;

            } else if (REPORT_FORM_MODEL.equals(modelType)) {
                parameterType = REPORT_SHOW_PARAMETER;
            } else {
                parameterType = FORM_SHOW_PARAMETER;
            }
        } else {
            parameterType = objParamType.toString();
        }
        return parameterType;
    }


    /**
     * 获取主视图
     *
     * @param view
     */
    private static IFormView getMainPageView(IFormView view) {
        // Falls back to the view whose id is the show parameter's root page id; if neither exists,
        // a KDException stops the open.
        IFormView mainPageView = view.getMainView();
        if (mainPageView == null) {
            String rootPageId = view.getFormShowParameter().getRootPageId();
            mainPageView = view.getView(rootPageId);
            if (mainPageView == null) {
                throw new KDException(new ErrorCode("mainView is null", "mainView is null"));
            }
        }
        return mainPageView;
    }


    /**
     * 转换参数对象
     *
     * @param formId
     * @param parameterType
     * @param parameter
     * @return
     */
    private static FormShowParameter createFormShowParameter(String formId, String parameterType,
        Map<String, Object> parameter, String openType) {
        // A null map is first replaced by an empty one, so later steps never see null. List types
        // get list, billFormId and filter entries added; other types get formId only if it is
        // absent.
        if (parameter == null) {
            parameter = new HashMap<String, Object>(8);
        }
        if (parameterType.equalsIgnoreCase(LIST_SHOW_PARAMETER)) {
            setListParam(formId, parameter);
        } else {
            parameter.putIfAbsent("formId", formId);
        }

        // A lowercase "status" key is renamed to "Status"; exeClass matches field names ignoring
        // case, so the value still reaches the status field through setStatusField.
        Object status = parameter.remove("status");
        if (status != null) {
            parameter.put("Status", status);
        }
        // The same map feeds the factory, the reflective field copy and the open style, and
        // finally becomes the custom params, so every entry, including the ones added above, is
        // visible to the opened form.
        FormShowParameter sp = FormShowParameter.createFormShowParameter(parameter);
        setParameterValue(sp, parameter);
        setOpenType(sp, parameter,openType);
        sp.setCustomParams(parameter);
        return sp;

    }

    private static void setListParam(String formId, Map<String, Object> parameter) {
        parameter.put("type", "list");
        // The entity type behind the form decides whether the bill and filter handling apply.
        String entityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        if (!EMPTY.equalsIgnoreCase(entityId)) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
            String billFormId = (String)parameter.get(BILL_FORM_ID);
            // For bill entities with no explicit billFormId, the form number itself is used.
            if (dt instanceof BillEntityType && StringUtils.isBlank(billFormId)) {
                parameter.put(BILL_FORM_ID, formId);
            }
            // A JSON FilterCondition under "filtercondition" is built into a QFilter against the
            // entity type and stored under "listFilterParameter" as a serialized
            // ListFilterParameter; exeClass later hands that entry to setListFilterParameterField.
            String filterConditionStr = (String)parameter.get("filtercondition");
            FilterCondition filterCondition = null;
            if (StringUtils.isNotBlank(filterConditionStr)) {
                filterCondition =
                    SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
            }
            if (filterCondition != null) {
                FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition);
                filterBuilder.buildFilter();
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(filterBuilder.getQFilter());
                List<IDataEntityType> dataEntityTypes = new ArrayList<>();
                dataEntityTypes.add(OrmUtils.getDataEntityType(ListFilterParameter.class));
                DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
                parameter.put("listFilterParameter",
                    dcJsonSerializer.serializeToString(listFilterParameter, null));
            }
        }
    }

    /**
     * "isModal" in the map takes precedence over openType. "Modal" opens a modal without a title,
     * and "Default" opens a new tab in the "_submaintab_" target. Only when isModal is neither of
     * these does openType "Modal" give a modal, with the title setting unchanged; everything else
     * opens a new tab.
     */
    public static void setOpenType(FormShowParameter sp, Map<String, Object> parameter,String openType) {
        String isModal = (String)parameter.get("isModal");
        if (ShowType.Modal.name().equals(isModal)) {
            sp.getOpenStyle().setShowType(ShowType.Modal);
            sp.setShowTitle(false);
        } else if (ShowType.Default.name().equals(isModal)) {
            sp.getOpenStyle().setShowType(ShowType.NewTabPage);
            sp.getOpenStyle().setTargetKey("_submaintab_");
        } else if("Modal".equals(openType)){
            sp.getOpenStyle().setShowType(ShowType.Modal);
        }else {
            sp.getOpenStyle().setShowType(ShowType.NewTabPage);
            sp.getOpenStyle().setTargetKey("_submaintab_");
        }
    }



    /**
     * 获取并设置FormShowParameter的成员变量
     *
     * @param showParameter
     * @param params
     */
    private static void setParameterValue(FormShowParameter showParameter,
        Map<String, Object> params) {
        // Any exception from the reflective copy is logged as a warning and swallowed, so a bad
        // value stops the remaining fields from being set without aborting the open.
        if (params != null) {
            Class<?> clazz = showParameter.getClass();
            try {
                exeClass(showParameter, params, clazz);
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
    }

    /**
     * 递归设置当前类及其父类中与参数同名（忽略大小写）的非final字段，每个字段只取第一个匹配的参数
     *
     * @param showParameter
     * @param params
     * @param clazz
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    private static void exeClass(FormShowParameter showParameter, Map<String, Object> params,
        Class<?> clazz) throws IllegalArgumentException, IllegalAccessException {
        // 递归终止条件：如果父类为 Object，则结束
        if (clazz == Object.class) {
            return;
        }
        // Only the fields declared on this class; superclass fields come from the recursive call,
        // which walks up until it reaches Object.
        Field[] fields = clazz.getDeclaredFields(); // 获取当前类的所有字段
        for (Field field : fields) {
            // Final fields are skipped because Field.set cannot assign them.
            if (Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            ReflectionUtils.makeAccessible(field);
            String paramName = field.getName();
            String type = field.getGenericType().getTypeName();
            // Each field takes the first map entry whose key equals its name ignoring case, and
            // the break ignores later entries; with both "caption" and "Caption" present, the one
            // chosen depends on the map's iteration order.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String pName = entry.getKey();
                if (!paramName.equalsIgnoreCase(pName)) {
                    continue;
                } else {

                    if ("status".equalsIgnoreCase(pName)) {
                        setStatusField(showParameter, field, entry);
                    } else if ("listFilterParameter".equalsIgnoreCase(pName)) {
                        String paramValue = (String) params.get(pName);
                        setListFilterParameterField(showParameter, field, paramValue);
                    } else {
                        String paramValue = "";
                        // A LinkedHashMap value is read as a LocaleString and reduced to its text
                        // for the current locale. Values that are neither a map nor a string are
                        // passed on as "", so numeric fields need their numbers given as strings.
                        if (params.get(pName) instanceof LinkedHashMap) {
                            LinkedHashMap<String, String> paramLinkedHashMap =
                                (LinkedHashMap<String, String>)params.get(pName);
                            LocaleString captionName = LocaleString.fromMap(paramLinkedHashMap);
                            paramValue = captionName.getLocaleValue();
                        } else if (params.get(pName) instanceof String) {
                            paramValue = (String) params.get(pName);
                        }
                        setOtherField(showParameter, field, type, paramValue);

                    }
                    break;
                }
            }
        }
        // Runs even when this class had no matching fields; the Object check at the top ends the
        // recursion.
        Class<?> superClazz = clazz.getSuperclass(); // 获取父类
        exeClass(showParameter, params, superClazz);// 递归调用父类的字段
    }

    /**
     * 设置status字段
     * 
     * @param showParameter
     * @param field
     * @param entry
     * @throws IllegalAccessException
     */
    private static void setStatusField(FormShowParameter showParameter, Field field,
        Map.Entry<String, Object> entry) throws IllegalAccessException {
        // The status must be a numeric string such as "0", which OperationStatus.forValue turns
        // into the enum; any other value type fails the cast.
        int paramValue = Integer.parseInt((String)entry.getValue());
        field.set(showParameter, OperationStatus.forValue(paramValue));

    }

    /**
     * 设置listFilterParameter
     * 
     * @param showParameter
     * @param field
     * @param paramValue
     * @throws IllegalAccessException
     */
    private static void setListFilterParameterField(FormShowParameter showParameter, Field field,
        String paramValue) throws IllegalAccessException {
        // The string is the ListFilterParameter that setListParam serialized; it is read back with
        // the same known type and replaces the field's value.
        List<IDataEntityType> dataEntityTypes = new ArrayList<>();
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListFilterParameter.class));
        ListFilterParameter filterParameter =
            (ListFilterParameter)new DcJsonSerializer(dataEntityTypes).deserializeFromString(paramValue, null);
        field.set(showParameter, filterParameter);

    }

    private static void setOtherField(FormShowParameter showParameter, Field field, String type,
        String paramValue) throws IllegalAccessException {
        ReflectionUtils.makeAccessible(field);
        Class<?> fieldType = field.getType();
        try {
            if (fieldType == String.class || fieldType == Object.class) {
                field.set(showParameter, paramValue);
            } else if (fieldType == Integer.class || fieldType == int.class) {
                // "12" sets 12, while "" or "abc" throws NumberFormatException, which is rethrown
                // below as IllegalArgumentException.
                field.set(showParameter, Integer.parseInt(paramValue));
            } else if (fieldType == Double.class || fieldType == double.class) {
                field.set(showParameter, Double.parseDouble(paramValue));
            } else if (fieldType == Boolean.class || fieldType == boolean.class) {
                // parseBoolean never throws: anything other than "true", ignoring case, gives
                // false.
                field.set(showParameter, Boolean.parseBoolean(paramValue));
            } else if (fieldType == Float.class || fieldType == float.class) {
                field.set(showParameter, Float.parseFloat(paramValue));
            } else if (fieldType == Short.class || fieldType == short.class) {
                field.set(showParameter, Short.parseShort(paramValue));
            } else if (fieldType == Long.class || fieldType == long.class) {
                field.set(showParameter, Long.parseLong(paramValue));
            } else if (fieldType == Byte.class || fieldType == byte.class) {
                field.set(showParameter, Byte.parseByte(paramValue));
            } else {
                // Map fields are filled by parsing the string as JSON; fields of any other type
                // are left unchanged.
                if (Map.class.isAssignableFrom(fieldType)) {
                    field.set(showParameter, SerializationUtils.fromJsonString(paramValue, Map.class));
                }
            }
        } catch (NumberFormatException e) {
            // The message carries the field's generic type name; setParameterValue catches and
            // logs the exception.
            throw new IllegalArgumentException("参数类型转换失败: " + type, e);
        }
    }

}
