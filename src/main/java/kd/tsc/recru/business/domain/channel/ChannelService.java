/*
 * Reads and seeds per-user recruitment channel records of the "recru_channel" entity. A user's
 * channels are the enabled, status "C" records created by that user. When there are none,
 * copyChannelFromDefault clones the enabled, status "C", default records created by user id 1 into
 * records owned by the user, inside one transaction, then queries again. getUserChannelConfig
 * wraps this lazy seeding, and getChannelConfigRecruitType reduces the result to a comma-separated
 * set of recruit types.
 */
package kd.tsc.recru.business.domain.channel;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tsc.recru.business.infra.util.ChannelConfigUtil;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;

public class ChannelService {

    /**
     * Shared helper bound to "recru_channel"; every query and save in this class goes through it.
     */
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_channel");
    private static final Log log = LogFactory.getLog(ChannelService.class);

    /**
     * Returns the user's own channels when any exist, so seeding happens only for a user with
     * none. The result is an empty list when the template set is empty, or when the copy fails and
     * the re-query finds nothing.
     */
    public static List<DynamicObject> copyChannelFromDefault(long userId) {
        String properties = "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,url,content,content_tag,type,channeltype,modelnumber,index,downloadcount,utility,scene,default";
        QFilter[] userFilter = {new QFilter("enable", "=", "1"),
            new QFilter("status", "=", "C"),
            new QFilter("creator", "=", userId)};
        DynamicObject[] dynamicObjects = serviceHelper.query(properties, userFilter);
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            return Arrays.asList(dynamicObjects);
        }
        dynamicObjects = serviceHelper.query(properties, new QFilter[]{new QFilter("enable", "=", "1"),
            new QFilter("status", "=", "C"),
            new QFilter("creator", "=", 1L),
            new QFilter("default", "=", "1")});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        // All copies are saved through one transaction handle, which is committed on success or
        // marked for rollback on any exception; the exception is logged, not rethrown.
        TXHandle required = TX.required();
        Date now = new Date();
        try {
            // Identity and audit fields are left out of the copy, so each clone gets a fresh
            // number from the code rule, the requesting user as creator and modifier, and one
            // shared timestamp.
            HashSet<String> ignoreKeys = Sets.newHashSet("id", "number", "creator", "modifier", "createtime", "modifytime");
            List<DynamicObject> list = new ArrayList<>();
            Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                DynamicObject newObject = serviceHelper.generateEmptyDynamicObject();
                DynamicObjectUtils.copy(dynamicObject, newObject, ignoreKeys);
                String number = CodeRuleServiceHelper.getNumber("recru_channel", newObject, null);
                newObject.set("number", number);
                newObject.set("creator_id", userId);
                newObject.set("modifier_id", userId);
                newObject.set("createtime", now);
                newObject.set("modifytime", now);
                list.add(newObject);
            });
            serviceHelper.save(list.toArray(new DynamicObject[0]));
            required.commit();
        } catch (Exception e) {
            log.warn("copyChannelFromDefault error ", e);
            required.markRollback();
        } finally {
            required.close();
        }
        // Re-reads with the user filter instead of returning the in-memory list, so the result
        // reflects what was actually stored and is empty after a rollback.
        DynamicObject[] newUserArray = serviceHelper.query(properties, userFilter);
        if (null != newUserArray && newUserArray.length != 0) {
            return Arrays.asList(newUserArray);
        }
        return new ArrayList<>();

    }

    /**
     * Only enabled, status "C" records match, so other ids are dropped silently; no match gives an
     * empty list.
     */
    public static List<DynamicObject> getById(List<Long> id) {
        DynamicObject[] dynamicObjects = serviceHelper.query("id,number,name,url,content,content_tag,type,channeltype,modelnumber,index,downloadcount,utility,scene",
            new QFilter[]{new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("id", "in", id)
            });
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        return Arrays.asList(dynamicObjects);
    }

    /**
     * Same filter as getById, but returns the raw query array with no null or empty handling.
     */
    public static DynamicObject[] getChannels(List<Object> idList){

        return serviceHelper.query("id,number,name,url,content,content_tag,type,channeltype,modelnumber,index,downloadcount,utility,scene",
                new QFilter[]{new QFilter("enable", "=", "1"),
                        new QFilter("status", "=", "C"),
                        new QFilter("id", "in", idList)});

    }

    /**
     *  根据用户渠道配置的类型汇总招聘类型
     *
     * @param userId    userId
     * @return  逗号分隔的招聘类型，无配置时返回空串
     */
    public static String getChannelConfigRecruitType(long userId) {
        DynamicObject[] userChannelConfig = getUserChannelConfig(userId);

        if (null == userChannelConfig || userChannelConfig.length == 0) {
            return "";
        }
        // Type "1" adds the inner value and "2" the ext value from ChannelConfigUtil, and other
        // types are ignored. The set collapses duplicates, e.g. types 1,2,1 give two entries, in
        // HashSet iteration order.
        Set<String> recruitTypeSet = new HashSet<>();
        String inner = ChannelConfigUtil.getInstance().getInner();
        String ext = ChannelConfigUtil.getInstance().getExt();
        Arrays.stream(userChannelConfig).forEach(userChannel -> {
            String type = userChannel.getString("type");
            if (HRStringUtils.isBlank(type)) {
                return;
            }
            if ("1".equals(type)) {
                recruitTypeSet.add(inner);
            }
            if ("2".equals(type)) {
                recruitTypeSet.add(ext);
            }
        });
        return String.join(",", recruitTypeSet);
    }

    /**
     * Seeds the user's channels from the defaults before returning, so a call can write records
     * and returns empty only when seeding produced nothing.
     */
    public static DynamicObject[] getUserChannelConfig(long userId) {
        String properties = "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,url,content,content_tag,type,channeltype,modelnumber,index,downloadcount,utility,scene,default";
        QFilter[] userFilter = {new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("creator", "=", userId)};
        DynamicObject[] dynamicObjects = serviceHelper.query(properties, userFilter);
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            dynamicObjects = copyChannelFromDefault(userId).toArray(new DynamicObject[0]);
        }
        return dynamicObjects;
    }

}
