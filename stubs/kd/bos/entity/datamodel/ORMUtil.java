/**
 * Stand-in for the platform's kd.bos.entity.datamodel.ORMUtil: the full name of an administrative
 * division, its stored record's names from the top "parent" down, joined with "/".
 */
package kd.bos.entity.datamodel;

import java.util.LinkedList;

import kd.bos.dataentity.entity.DynamicObject;
import stub.MemoryStore;
import stub.Values;

public class ORMUtil {
    public static String getAdminDivisionFullName(String adminDivisionId) {
        if (adminDivisionId == null || !Values.isId(adminDivisionId)) {
            return null;
        }
        LinkedList<String> names = new LinkedList<>();
        DynamicObject division = MemoryStore.record(Values.toLong(adminDivisionId));
        for (int depth = 0; division != null && depth < 20; depth++) {
            names.addFirst(division.getString("name"));
            Object parent = division.get("parent");
            division = Values.isId(parent) && Values.toLong(parent) != 0 ? MemoryStore.record(Values.toLong(parent)) : null;
        }
        return names.isEmpty() ? null : String.join("/", names);
    }
}
