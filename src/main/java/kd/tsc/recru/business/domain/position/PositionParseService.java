/*
 * Stores the raw text of a parsed position in recru_positionparse and serves it back. save inserts
 * one enabled row with structstatus "10" and status "C", holding the caller's name and markdown in
 * originmarkdown_tag, and returns the generated id. getInfoByPositionId reads a row back into a
 * map. getPositionParseCountByUser counts the rows created by the current request user.
 */
package kd.tsc.recru.business.domain.position;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

/**
 * 对职位进行智能解析服务
 */
public class PositionParseService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_positionparse");

    private static final Log LOG = LogFactory.getLog(PositionParseService.class);

    /**
     * 保存职位解析数据
     * 将明文原始数据保存下来
     *
     * @param name:     名称
     * @param markdown: 输出结果
     * @return 返回保存的ID
     */
    public static long save(String name, String markdown) {
        DynamicObject parsePosition = HELPER.generateEmptyDynamicObject();
        // Whatever the variable name suggests, this is the new parse row's own id, and it is the
        // value the method returns.
        long positionId = ID.genLongId();
        parsePosition.set("id", positionId);
        // System.nanoTime is not tied to wall-clock time and only orders values within one JVM.
        parsePosition.set("number", System.nanoTime());
        parsePosition.set("name", name);
        parsePosition.set("originmarkdown_tag", markdown);
        parsePosition.set("enable", "1");
        parsePosition.set("structstatus", "10");
        parsePosition.set("status", "C");
        parsePosition.set("creator", RequestContext.get().getCurrUserId());
        parsePosition.set("createtime", new Date());

        // Logs the whole object, markdown text included, before the save.
        LOG.info("save position parse info:{}", parsePosition.toString());
        HELPER.save(new DynamicObject[]{parsePosition});
        return positionId;

    }

    /**
     * 根据职位解析表ID，获取其信息回显前端
     *
     * @param id: 职位解析表id
     * @return 职位信息id, number, name, originmarkdown，markdown
     */
    public static Map<String, Object> getInfoByPositionId(long id) {
        Map<String, Object> result = new HashMap<>(16);
        QFilter filter = new QFilter("id", QCP.equals, id);
        DynamicObject positionParse = HELPER.queryOne("id, number, name, positionid, originmarkdown_tag," +
                " markdown_tag", new QFilter[]{filter});
        // A missing row gives an empty map rather than null, so callers test for keys, not for
        // null.
        if (positionParse == null) {
            LOG.info("通过positionId:{}查询职位解析数据为空", id);
            return result;
        }
        result.put("id", positionParse.getLong("id"));
        result.put("number", positionParse.getString("number"));
        result.put("name", positionParse.getString("name"));
        // The returned keys drop the _tag suffix of the stored fields: originmarkdown_tag is
        // returned as "originmarkdown" and markdown_tag as "markdown".
        result.put("originmarkdown", positionParse.getString("originmarkdown_tag"));
        result.put("markdown", positionParse.getString("markdown_tag"));
        return result;
    }

    /**
     * 根据用户id，获取其已创建的职位解析数量
     *
     * @return 职位解析数量
     */
    public static int getPositionParseCountByUser() {
        long currUserId = RequestContext.get().getCurrUserId();
        // Filters through the creator.id path, so it counts every row the current user created,
        // whatever its status or enable value.
        return HELPER.count("recru_positionparse", new QFilter[]{new QFilter("creator.id", QCP.equals, currUserId)});
    }

}
