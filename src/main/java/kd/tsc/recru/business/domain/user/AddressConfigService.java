/*
 * Builds a display string for the default, enabled address of type "10" in recru_address,
 * returning "" whenever no usable address exists. Access goes through a lazily created singleton
 * that shares one static helper.
 */
package kd.tsc.recru.business.domain.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;

/**
 * 地址配置
 */
public class AddressConfigService {

    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_address");

    /**
     * volatile is required for the double-checked locking below, so other threads see a fully
     * constructed instance.
     */
    private static volatile AddressConfigService instance;

    private AddressConfigService() {
    }

    /**
     * 提供了一个静态方法, 实现单例模式
     */
    public static AddressConfigService getInstance() {
        if (instance == null) {
            synchronized (AddressConfigService.class) {
                if (instance == null) {
                    instance = new AddressConfigService();
                }
            }
        }
        return instance;
    }


    public String getPositionAddress() {
        QFilter qFilter = new QFilter("addresstype", "=", "10");
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("isdefault", "=", "1"));

        DynamicObject[] dynamicObjects = serviceHelper.query("admindivision,detailaddress", qFilter.toArray());
        if (null != dynamicObjects && dynamicObjects.length != 0) {
            // If several defaults match, only the first row returned is used.
            DynamicObject addressDy = dynamicObjects[0];
            String adminDivision = addressDy.getString("admindivision");
            String detailAddress = addressDy.getString("detailaddress");
            // A blank division or detail, or a division with no full name, yields "" rather than a
            // partial address.
            if (HRStringUtils.isBlank(adminDivision) || HRStringUtils.isBlank(detailAddress)) {
                return "";
            }
            Object adminDivisionFullName = ORMUtil.getAdminDivisionFullName(adminDivision);
            if (null == adminDivisionFullName) {
                return "";
            }
            // A full name "A/B/C" with detail "D" becomes "A-B-C-D".
            String[] addressArray = adminDivisionFullName.toString().split("/");
            return String.join("-", addressArray) + "-" + detailAddress;
        }
        return "";
    }
}
