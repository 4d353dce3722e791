/** Stand-in for the platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbers from a counter per entity. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import stub.MemoryStore;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityName, DynamicObject object, String orgId) {
        return MemoryStore.nextNumber(entityName);
    }
}
