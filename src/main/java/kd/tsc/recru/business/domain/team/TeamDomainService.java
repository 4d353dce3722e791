/*
 * Manages recruitment team records in the "recru_team" entity through the inherited base helper:
 * creating, disbanding, updating, loading one team and paging. Creation first runs validate, which
 * rejects empty input, a missing name, target or minSize, and any team by the same creator with
 * the same start date, name and target that is still in status A or B. addTeam then fills system
 * fields on a fresh object before copying the request params onto it with setTeam, which update
 * shares. Reads are scoped either by id plus current user or by a caller-supplied filter, counting
 * before fetching a page.
 */
package kd.tsc.recru.business.domain.team;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRDateTimeUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.PageUtils;
import kd.tsc.recru.business.infra.util.UniqueIdUtil;
import kd.tsc.recru.common.entity.QueryObject;
import kd.tsc.recru.common.enums.team.TeamStatusEnum;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * 团队领域层
 *
 * @desc 团队领域层
 */
public class TeamDomainService extends HRBaseServiceHelper {
    private static final Log log = LogFactory.getLog(TeamDomainService.class);
    /**
     * Passed to the base helper and also used directly by the count and ORM query in paging, so
     * both paths read the same entity.
     */
    private static final String ENTITY_NAME = "recru_team";

    public TeamDomainService() {
        super(ENTITY_NAME);
    }

    /**
     * 新增
     *
     * @param params 参数
     */
    public Long addTeam(Map<String, Object> params) {
        // Throws KDBizException before anything is built, so invalid or duplicate input never
        // reaches save.
        validate(params);
        long currUserId = RequestContext.get().getCurrUserId();

        Date now = new Date();
        // Defaults to today at midnight via joda LocalDate; otherwise startDate must be a String
        // that DateTime.parse accepts, and it is only used if setTeam leaves start_date unset.
        Date composeDate = params.get("startDate") == null ? new LocalDate().toDate() : DateTime.parse((String) params.get("startDate")).toDate();

        DynamicObject dynamicObject = generateEmptyDynamicObject();
        // The id is generated up front so it can be returned after save without reloading.
        long id = ID.genLongId();
        dynamicObject.set("status", "C");
        dynamicObject.set("id", id);
        dynamicObject.set("enable", "1");

        // New teams start in status A, one of the two statuses validate treats as blocking a
        // duplicate.
        dynamicObject.set("team_status", TeamStatusEnum.A.getCode());

        // The same globally unique value fills both number and longnumber.
        String number = UniqueIdUtil.generateGlobalUniqueId();

        dynamicObject.set("number", number);
        // hardcode
        dynamicObject.set("isleaf", "0");
        dynamicObject.set("longnumber", number);

        dynamicObject.set("createtime", now);
        dynamicObject.set("creator", currUserId);

        // Runs after the fixed fields, so a param key whose underscore form matches one of them
        // replaces it; it also stamps modifier and modifytime.
        setTeam(dynamicObject, params);
        // setTeam skips an absent or blank startDate, so this fallback ensures start_date is
        // always stored and equals the date validate checked.
        if (dynamicObject.get("start_date") == null) {
            dynamicObject.set("start_date", composeDate);
        }

        // Any save failure is logged with the params and rethrown as a generic KDBizException; the
        // cause is not attached to it.
        try {
            save(new DynamicObject[]{dynamicObject});
        } catch (Exception e) {
            log.warn("TeamDomainService#save by params is error, params {} ", params, e);
            throw new KDBizException(ResManager.loadKDString("团队创建失败。", "TeamDomainService_2", "tsc-recru-business", new Object[0]));
        }

        return id;
    }

    public void validate(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            log.warn("TeamDomainService#save by params is empty");
            throw new KDBizException(ResManager.loadKDString("团队信息为空。", "TeamDomainService_0", "tsc-recru-business", new Object[0]));
        }

        if (null == params.get("name") || null == params.get("target") || null == params.get("minSize")) {
            throw new KDBizException(ResManager.loadKDString("请检查必填字段。", "TeamDomainService_2", "tsc-recru-business", new Object[0]));
        }
        // Derived exactly as in addTeam, so the duplicate check compares against the start date
        // that will actually be stored.
        Date composeDate = params.get("startDate") == null ? new LocalDate().toDate() : DateTime.parse((String) params.get("startDate")).toDate();

        // Conditions are ANDed: same creator, start date, name and target, status A or B; creating
        // the same name and target twice on one day fails the second time.
        QFilter creator = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        QFilter startDate = creator.and(new QFilter("start_date", "=", composeDate));
        QFilter name = startDate.and(new QFilter("name", "=", params.get("name")));
        QFilter target = name.and(new QFilter("target", "=", params.get("target")));
        QFilter status = target.and(new QFilter("team_status", "in", Lists.newArrayList(TeamStatusEnum.A.getCode(), TeamStatusEnum.B.getCode())));

        // Only team_status is selected because the error message needs just the existing team's
        // status.
        DynamicObject existsTeam = queryOne("team_status", new QFilter[]{status});
        if (existsTeam != null) {
            // The stored status code is mapped back through TeamStatusEnum.valueOf to show its
            // display name in the message.
            throw new KDBizException(ResManager.loadKDString("当前团队与%s的团队信息相同，请修改团队名称或团队目标。", "TeamDomainService_1", "tsc-recru-business", new Object[]{TeamStatusEnum.valueOf(existsTeam.getString("team_status")).getName()}));

        }
    }

    /**
     * 解散团队
     *
     * @param id 团队ID
     */
    public Map<String, Object> disbandTeam(long id) {
        Map<String, Object> result = new HashMap<>(10);

        // Loaded by primary key alone, with no creator restriction, unlike queryTeamById.
        DynamicObject team = queryOne(Long.valueOf(id));
        if (team == null) {
            log.warn("TeamDomainService#DisbandTeam by id is empty, id {} ", id);
            throw new KDBizException(ResManager.loadKDString("团队信息为空。", "TeamDomainService_3", "tsc-recru-business", new Object[0]));
        }

        // Status C lies outside the A/B set validate checks, so a disbanded team no longer blocks
        // an identical new one; the record itself is kept.
        team.set("team_status", TeamStatusEnum.C.getCode());
        update(new DynamicObject[]{team});

        result.put("id", id);
        return result;
    }

    /**
     * 更新团队信息
     *
     * @param params 参数
     * @param id     团队ID
     */
    public void updateTeamById(Map<String, Object> params, String id) {
        if (params == null || params.isEmpty()) {
            log.warn("TeamDomainService#updateTeamById by params is empty");
            throw new KDBizException(ResManager.loadKDString("团队信息修改失败, 请确认参数是否正常。", "TeamDomainService_5", "tsc-recru-business", new Object[0]));
        }

        // Params are checked before this lookup, so an empty request fails without touching the
        // database.
        DynamicObject team = queryOne(id);
        if (team == null) {
            log.warn("TeamDomainService#updateTeamById by id is empty, id {} ", id);
            throw new KDBizException(ResManager.loadKDString("团队信息修改失败，团队不存在。", "TeamDomainService_6", "tsc-recru-business", new Object[0]));
        }

        // Only keys present with non-blank values change; other fields keep their stored values.
        setTeam(team, params);

        try {
            update(new DynamicObject[]{team});
        } catch (Exception e) {
            log.warn("TeamDomainService#updateTeamById error ", e);
            throw new KDBizException(ResManager.loadKDString("团队信息修改失败。", "TeamDomainService_5", "tsc-recru-business", new Object[0]));

        }
    }

    /**
     * 查询团队信息
     *
     * @param id ID
     * @return 团队信息
     */
    public DynamicObject queryTeamById(long id) {

        // Matching on both id and creator makes a team owned by another user indistinguishable
        // from a missing one: both return null.
        QFilter qFilter = new QFilter("id", "=", id);
        qFilter.and("creator", "=", RequestContext.get().getCurrUserId());
        DynamicObject[] teams = loadDynamicObjectArray(new QFilter[]{qFilter});
        DynamicObject team = teams.length > 0 ? teams[0] : null;
        if (team == null) {
            log.warn("TeamDomainService#queryTeamById by id is empty, id {} ", id);
            return null;
        }

        return team;
    }

    /**
     * 分页查询团队信息
     */
    public Map<String, Object> queryTeamByPage(int pageNo, int pageSize,
                                               boolean withTotal, QFilter qFilter) {

        Map<String, Object> pageResultMap = new HashMap<>(10);

        // The total is counted first so pagination can be built even for an empty result; zero
        // skips the page query and returns an empty list.
        int total = count(ENTITY_NAME, new QFilter[]{qFilter});

        Map<String, Object> paginationMap = PageUtils.constructPageResult(pageNo, pageSize, withTotal, total);
        pageResultMap.put("pagination", paginationMap);
        if (total == 0) {
            pageResultMap.put("data", Lists.newArrayList());
            return pageResultMap;
        }

        // pageNo is 1-based: pageNo 3 with pageSize 20 gives offset 40, returning rows 41 to 60.
        QueryObject queryObject = queryPage(pageSize, (pageNo - 1) * pageSize, qFilter);
        pageResultMap.put("data", queryObject.getRows());

        return pageResultMap;
    }

    private QueryObject queryPage(int limit, int offset, QFilter qFilter) {

        QueryObject queryObject = new QueryObject();

        // Ordered by createtime so successive pages are consistent; try-with-resources closes the
        // DataSet after its rows are copied into the QueryObject.
        try (DataSet rows = ORM.create().queryDataSet(this.getClass().getSimpleName() + "getTeamPage",
                ENTITY_NAME,
                "id,name,target,min_size,max_size,org,status",
                qFilter.toArray(),
                "createtime")) {

            // Skips offset rows and keeps at most limit rows.
            DataSet limitDateSet = rows.limit(offset, limit);
            queryObject.setRows(limitDateSet, limit);
        }

        return queryObject;
    }

    private void setTeam(DynamicObject team, Map<String, Object> params) {
        team.set("modifier", RequestContext.get().getCurrUserId());
        team.set("modifytime", new Date());

        params.forEach((k, v) -> {
            // Blank keys and values are skipped, so this path cannot clear a field to blank.
            if (HRStringUtils.isBlank(k) || HRStringUtils.isBlank(v)) {
                return;
            }

            // Dates must be exactly yyyy-MM-dd; a parse failure becomes a KDBizException with a
            // date-format message.
            if ("startDate".equals(k) || "endDate".equals(k)) {
                try {
                    Date date = HRDateTimeUtils.parseDate(v.toString(), "yyyy-MM-dd");
                    team.set(HRStringUtils.camelToUnderline(k), date);
                } catch (ParseException e) {
                    log.warn("TeamDomainService#save error ", e);
                    throw new KDBizException(ResManager.loadKDString("日期格式错误。", "TeamDomainService_7", "tsc-recru-business", new Object[0]));
                }
            } else {
                // Other keys are stored under their underscore form, e.g. minSize into min_size,
                // the column the page query reads.
                team.set(HRStringUtils.camelToUnderline(k), v);
            }
        });
    }
}
