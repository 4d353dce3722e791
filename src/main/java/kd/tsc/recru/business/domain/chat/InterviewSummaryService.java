/*
 * Keeps one recru_summary record per chat session and turns it into the data for a recruitment
 * summary card. Each write method loads the session's record by the session filter, or generates a
 * new one and stamps it through setCommonField. It then adds to a counter, overwrites it, or
 * appends channel rows, and saves. createInterviewSummary reads the current user's chat history,
 * repeats the same load-or-create step, and passes the record and the history JSON to
 * constructSummary. constructSummary recounts JD keys and interview rows, writes those counts
 * back, saves, and returns a text entry followed by the card. createInterviewSummary and the write
 * methods are synchronized on the singleton, so their read-modify-save sequences do not
 * interleave with each other in one JVM.
 */
package kd.tsc.recru.business.domain.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tsc.recru.business.domain.position.PositionService;
import kd.tsc.recru.business.infra.util.ChannelConfigUtil;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.enums.summary.InterviewSummaryEnum;

/**
 * 招聘总结卡片服务类（核心逻辑：构建总结列表 + 面试人数统计）
 * 单例模式
 *
 */
public class InterviewSummaryService {
	// 核心依赖（单例 + final 修饰，避免重复创建）
	private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("recru_summary");
	// 单例核心：volatile 修饰，禁止指令重排序，保证多线程可见性
	private static volatile InterviewSummaryService instance = null;

	// 私有化构造方法，禁止外部new创建（核心原则）
	private InterviewSummaryService() {
		// 空构造，仅保证单例唯一性，无需初始化逻辑
	}

	/**
	 * 单例获取方法（DCL 双重检查锁定，线程安全 + 高性能）
	 *
	 * @return 唯一服务实例（绝不为null）
	 */
	public static InterviewSummaryService getInstance() {
		// 第一次检测：未创建实例时，进入同步代码块
		if (instance == null) {
			// 同步锁：保证多线程下只有一个线程创建实例
			synchronized (InterviewSummaryService.class) {
				// 第二次检测：防止多线程排队后重复创建
				if (instance == null) {
					instance = new InterviewSummaryService();
				}
			}
		}
		// 返回单例实例
		return instance;
	}

	/**
	 * 构建总结卡片列表（首次生成时：创建空单据→查询历史对话数据→填充统计信息）
	 *
	 * @return 总结卡片数据列表
	 */
	public synchronized List<Map<String, Object>> createInterviewSummary(String session) {
		// 1. 获取历史对话数据
		DynamicObject history = SessionHistoryService.getHistory(RequestContext.get().getCurrUserId(), session);
		// 2. 早期返回：历史数据为空，直接构建基础总结
		if (null == history) {
			// With no history there is neither a record nor a content tag. constructSummary then
			// returns only the introductory text entry, and nothing is created or saved.
			return constructSummary(null, null, session);
		}
		// 3. 查询总结单据（一个session仅对应一条，查不到则新建空单据）
		DynamicObject[] dynamicObjects = hrBaseServiceHelper.query(getTotalProperties(),
				new QFilter[]{new QFilter("session", "=", session)});
		// content_tag holds the chat history as a JSON array. constructSummary counts "jd" keys in
		// it, and a blank value also suppresses the summary card.
		String contentTag = history.getString("content_tag");
		DynamicObject dynamicObject;
		// 4. 单据初始化：查询结果为空时，生成新单据并设置基础字段
		if (null == dynamicObjects || dynamicObjects.length == 0) {
			// A record generated here is not saved in this method. It is saved only if
			// constructSummary reaches its statistics branch, which needs a non-blank contentTag.
			dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
			setCommonField(dynamicObject, session); // 设置通用字段（创建人、时间等）
		} else {
			// Only the first match is used; any other records with the same session are ignored.
			dynamicObject = dynamicObjects[0]; // 非空时取第一条单据
		}
		// 5. 调用核心方法：构建并返回总结卡片
		return constructSummary(dynamicObject, contentTag, session);
	}

	/**
	 * 统计面试相关人数（支持指定步长+枚举化字段）
	 *
	 * @param session              会话ID（关联招聘流程）
	 * @param interviewSummaryEnum 统计指标枚举（定义对应单据字段）
	 * @param addCount             增量步长或覆盖值
	 */
	public synchronized void addInterviewSummaryCount(String session,
													  InterviewSummaryEnum interviewSummaryEnum, int addCount) {
		// 1. 查询单据（存在则取第一条，不存在则新建）
		DynamicObject[] dynamicObjects = hrBaseServiceHelper.query(getTotalProperties(),
				new QFilter[]{new QFilter("session", "=", session)});
		DynamicObject dynamicObject;
		// Same load-or-create step as the other writers. A new record gets its number, timestamps
		// and status from setCommonField before the counter is written.
		if (null == dynamicObjects || dynamicObjects.length == 0) {
			dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
			setCommonField(dynamicObject, session); // 新建单据设置通用字段
		} else {
			dynamicObject = dynamicObjects[0];
		}
		// 2. 获取枚举对应的单据字段key
		String fieldKey = interviewSummaryEnum.getFieldKey();

		// 3. 增量逻辑分支
		// 3.1 累加字段：原单据值 + 新增步长（匹配数/邀约数/画像数需累计）
		if(InterviewSummaryEnum.MATCHE_COUNT == interviewSummaryEnum||
				InterviewSummaryEnum.INTERVEW_INVITATION == interviewSummaryEnum
				|| InterviewSummaryEnum.PORTRAIT == interviewSummaryEnum){
			// Example: a stored MATCHE_COUNT of 5 with addCount 3 becomes 8. For any other enum
			// value, such as INTERVIEW_COUNT, the stored value is simply replaced by 3. A negative
			// addCount lowers an accumulated counter.
			dynamicObject.set(fieldKey, dynamicObject.getInt(fieldKey) + addCount);
		}else{
			// 3.2 覆盖字段：直接赋值传入值
			dynamicObject.set(fieldKey, addCount);
		}
		// 4. 保存单据（统一在增量逻辑后执行）
		hrBaseServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	/**
	 * 匹配模式多知识库链路保存
	 *
	 * @param session 会话ID
	 * @param publishChannelList 发布渠道列表
	 */
	public synchronized void addPublishChannel(String session, List<DynamicObject> publishChannelList) {
		// Null or empty input returns before any query, so no record is created or saved.
		if(null == publishChannelList ||publishChannelList.isEmpty()){
			return;
		}
		// 查询单据（存在则取第一条，不存在则新建）
		DynamicObject[] dynamicObjects = hrBaseServiceHelper.query(getTotalProperties(),
				new QFilter[]{new QFilter("session", "=", session)});
		DynamicObject dynamicObject;
		if (null == dynamicObjects || dynamicObjects.length == 0) {
			dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
			setCommonField(dynamicObject, session); // 新建单据设置通用字段
		} else {
			dynamicObject = dynamicObjects[0];
		}
		// publishchannel is a base-data collection; each row points to a channel through
		// fbasedataid.
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("publishchannel");
		// 添加基础链路和服务商
		List<Long> existsChannelIdList = dynamicObjectCollection.stream().map(publishChannel -> {
			// Collects the channel ids already on the record so that incoming channels already
			// present are skipped.
			long id = publishChannel.getLong("fbasedataid.id");
			return id;
		}).collect(Collectors.toList());
		publishChannelList.forEach(row -> {
			long channelId = row.getLong("id");
			// The id list is built once before the loop and is not updated. Two entries in
			// publishChannelList with the same id are therefore both added.
			if(existsChannelIdList.contains(channelId)){
				// 已存在则不添加
				return;
			}
			DynamicObject newRow = dynamicObjectCollection.addNew();
			// The row is linked by id through fbasedataid_id. constructSummary later reads the
			// channel's name back through fbasedataid.name.
			newRow.set("fbasedataid_id",channelId);
		});
		// 保存
		hrBaseServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	/**
	 * 记录简历下载渠道（不存在则新增一行，存在则累加下载数）
	 * @param channelId 渠道id
	 * @param session 会话id
	 * @param count 个数
	 * @param downLoadType 下载类型 AI推荐、手动上传...
	 */
	public synchronized void addDownLoadChannel(long channelId,String session,int count,String downLoadType) {
		// Selects only the download entry fields, unlike the other writers, which load everything
		// listed by getTotalProperties.
		DynamicObject[] dynamicObjects = hrBaseServiceHelper.query("entryentity.channel,entryentity.downloadcount,entryentity.type",
				new QFilter[]{new QFilter("session", "=", session)});
		DynamicObject dynamicObject;
		if (null == dynamicObjects || dynamicObjects.length == 0) {
			dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
			setCommonField(dynamicObject, session); // 新建单据设置通用字段
		} else {
			dynamicObject = dynamicObjects[0];
		}
		DynamicObjectCollection downLoadEntryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
		// 分录为空则不处理
		if(null == downLoadEntryEntity){
			return ;
		}
		// 单据下无分录也无渠道,插入第一行
		if(downLoadEntryEntity.isEmpty()){
			// On the first row the count is stored as given rather than added to anything.
			DynamicObject newRow = downLoadEntryEntity.addNew();
			newRow.set("channel",channelId);
			newRow.set("downloadcount",count);
			newRow.set("type",downLoadType);
		}else{
			// 查找该渠道已有的分录行，没有则新增
			DynamicObject rowDynamicObject = downLoadEntryEntity.stream().filter(row ->
					row.getLong("channel.id") == channelId).findFirst().orElse(null);
			// Rows are matched by channel id alone. A later call with the same channel but a
			// different downLoadType adds to the existing row and keeps that row's original type.
			if(null == rowDynamicObject){
				// A new row gets its channel and type here. The shared line below then adds count
				// to the row's current downloadcount; for example, an existing row at 4 with count
				// 2 becomes 6.
				rowDynamicObject = downLoadEntryEntity.addNew();
				rowDynamicObject.set("channel",channelId);
				rowDynamicObject.set("type",downLoadType);
			}
			// 一行一个简历渠道一个下载方式
			rowDynamicObject.set("downloadcount",rowDynamicObject.getInt("downloadcount") + count);
		}
		// 保存
		hrBaseServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	// ------------------------------ 工具方法（组装属性、生成默认字段） ------------------------------

	/**
	 * 组装总结单据查询字段（基础字段 + 枚举对应的所有字段）
	 *
	 * @return 逗号分隔的字段拼接字符串
	 */
	private String getTotalProperties() {
		// Appending the enum's field keys loads every counter that setPostMatch and
		// constructSummary read. entryentity and publishchannel bring in the collections that the
		// channel and download logic iterate over.
		return "id,number,entryentity.channel,entryentity.downloadcount,entryentity.type,session,name,status,enable,creator,modifier,createtime,modifytime,publishchannel," +
				String.join(",", InterviewSummaryEnum.getFieldKeyList());
	}

	/**
	 * 设置单据通用字段（创建人、修改人、时间、编号等，新建单据时调用）
	 *
	 * @param dynamicObject 空单据对象
	 * @param session       会话ID（关联招聘流程）
	 */
	private void setCommonField(DynamicObject dynamicObject, String session) {
		Date now = new Date(); // 统一当前时间，确保创建/修改时间一致
		// Runs only on newly generated records. Creator, createtime and number are therefore set
		// once per session record, and later saves in this class never refresh modifier or
		// modifytime.
		dynamicObject.set("session", session);
		dynamicObject.set("creator", 1); // 默认创建人：用户ID 1
		dynamicObject.set("modifier", 1); // 默认修改人：用户ID 1
		dynamicObject.set("createtime", now);
		dynamicObject.set("modifytime", now);
		dynamicObject.set("enable", "1"); // 单据启用状态
		// 生成单据编号（编码规则：recru_summary）
		String number = CodeRuleServiceHelper.getNumber("recru_summary", dynamicObject, null);
		dynamicObject.set("number", number);
		dynamicObject.set("name", number); // 单据名称与编号一致
		dynamicObject.set("status", "C"); // 单据状态：C
	}

	/**
	 * 查询面试报告数量（reportstatus=20）
	 *
	 * @param session 会话ID（关联招聘流程）
	 * @return 报告数量（int类型）
	 */
	private int getInterviewReportCount(String session) {
		// Builds a separate helper for recru_ai_interview because the static helper is bound to
		// recru_summary. The count is re-queried on every summary build rather than kept
		// incrementally.
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("recru_ai_interview");
		return hrBaseServiceHelper.count("recru_ai_interview", new QFilter[]{
				new QFilter("sessionid", "=", session),
				new QFilter("reportstatus", "=", "20") // 20=已生成报告
		});
	}

	/**
	 * 查询已面试人数（面试状态=已面试）
	 *
	 * @param session 会话ID（关联招聘流程）
	 * @return 已面试人数（int类型）
	 */
	private int getInterviewCount(String session) {
		// Same live count against recru_ai_interview as getInterviewReportCount, filtered on
		// interviewstatus instead of reportstatus.
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("recru_ai_interview");
		return hrBaseServiceHelper.count("recru_ai_interview", new QFilter[]{
				new QFilter("sessionid", "=", session),
				new QFilter("interviewstatus", "=", "30") // 30=已面试
		});
	}

	/**
	 * 统计历史对话中的岗位画像数量
	 * @param historyContent 历史对话内容
	 * @return 岗位画像数量
	 */
	private int historyPortraitCount(String historyContent) {
		// 要匹配的type值
		String cardType = "job-profile";
		// 将content_tag字符串解析为JSONArray（根节点是列表，不是对象）
		JSONArray rootArray = JSON.parseArray(historyContent);

		// 定义一个变量存储满足条件的msg对象数量
		int count1 = 0;

		// 遍历根数组（最外层列表）
		for (int i = 0; i < rootArray.size(); i++) {
			// 获取当前根数组元素（包含msg字段的对象）
			JSONObject item = rootArray.getJSONObject(i);
			// 获取msg数组
			JSONArray msgArray = item.getJSONArray("msg");
			// Root items without a msg array contribute nothing. Each msg entry whose type is
			// job-profile adds one.
			if (msgArray != null) {
				// 遍历msg数组
				for (int j = 0; j < msgArray.size(); j++) {
					// 获取msg数组中的单个元素
					JSONObject msg = msgArray.getJSONObject(j);
					// 检查type是否等于"job-profile"
					if (cardType.equals(msg.getString("type"))) {
						// 符合条件，计数加1
						count1++;
					}
				}
			}
		}
		// Example: root items with msg types [job-profile, text] and [job-profile] give 2.
		return count1;
	}

	/**
	 * 统计JSON（JSONObject/JSONArray）中所有key为"jd"的数量
	 * @param json 待遍历的JSON节点（对象/数组/基础类型）
	 * @param depth 当前遍历深度
	 * @param maxDepth 最大允许深度
	 * @return key为"jd"的总数
	 */

	public int countJDKeys(Object json, int depth, int maxDepth) {
		// 超过最大深度，直接返回0
		if (depth > maxDepth) {
			// With a root call at depth 0 and maxDepth 10, nodes at depths 0 through 10 are
			// visited. Anything nested deeper contributes 0.
			return 0;
		}

		int count = 0;
		// 情况1：当前节点是JSONObject（键值对）
		if (json instanceof JSONObject) {
			JSONObject obj = (JSONObject) json;
			// 遍历所有key
			for (String key : obj.keySet()) {
				// 1. 检查当前key是否为"jd"
				if ("jd".equals(key)) {
					// A "jd" key counts whatever its value is, and that value is still searched.
					// For example, {"jd":{"jd":1}} counts 2.
					count++;
				}
				// 2. 递归遍历当前key对应的value（子节点）
				Object value = obj.get(key);
				count += countJDKeys(value, depth + 1, maxDepth);
			}
		}
		// 情况2：当前节点是JSONArray（数组）
		else if (json instanceof JSONArray) {
			JSONArray arr = (JSONArray) json;
			// 遍历数组中的每个元素（元素可能是对象/数组）
			for (Object item : arr) {
				// Arrays count nothing themselves; they only pass each element one level deeper.
				// Strings, numbers and null match neither branch and return 0.
				count += countJDKeys(item, depth + 1, maxDepth);
			}
		}

		return count;
	}

	/**
	 * 构建总结卡片列表（核心逻辑：解析单据数据→填充卡片内容→返回展示列表）
	 *
	 * @param dynamicObject 总结单据（无历史记录时为null）
	 * @param contentTag    历史记录JSON字符串
	 * @param session       会话ID
	 * @return 总结卡片展示列表
	 */
	private List<Map<String, Object>> constructSummary(DynamicObject dynamicObject, String contentTag, String session) {
		List<Map<String, Object>> constructResultList = new ArrayList<>();
		// The introductory text entry is always first, even when no card follows it.
		Map<String, Object> firstMap = new HashMap<>();
		firstMap.put("type", "text");
		// With no position for the session, the {0} placeholder is filled with an empty string.
		DynamicObject position = PositionService.getBySession(session);
		String positionName = "";
		if(null != position){
			positionName = position.getString("name");
		}
		firstMap.put("content", ResManager.loadKDString("招聘智能体以协助您完成{0}岗位的以下招聘任务：",
				"InterviewSummaryService_1", "tsc-recru-business", positionName));
		constructResultList.add(firstMap);
		// 1. 初始化卡片固定字段（类型、是否可点击等）
		Map<String, Object> map = new HashMap<>();
		// This card map is added to the list only when the statistics branch below runs.
		map.put("type", "summary-card");
		map.put("globalDisabled", false);
		Map<String, Object> resultMap = new HashMap<>();
		// 2. 单据与历史记录均非空时，才填充统计卡片
		if (null != dynamicObject && !HRStringUtils.isBlank(contentTag)) {
			// 填充人才匹配相关数据
			setPostMatch(resultMap, dynamicObject);
			// 3. 填充JD、入围人才、邀约等统计数据
			// 核心枚举指标（岗位画像、面试邀约、完成面试、面试报告）
			int portraitNum = dynamicObject.getInt(InterviewSummaryEnum.PORTRAIT.getFieldKey());
			// PORTRAIT is put as an int, while the other counters are converted to strings.
			resultMap.put(InterviewSummaryEnum.PORTRAIT.getFieldKey(), portraitNum);
			int interviewInvitationCount = dynamicObject.getInt(InterviewSummaryEnum.INTERVEW_INVITATION.getFieldKey());
			resultMap.put(InterviewSummaryEnum.INTERVEW_INVITATION.getFieldKey(), String.valueOf(interviewInvitationCount));
			// 发布渠道名称列表
			DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("publishchannel");
			// Rows whose linked channel has no localized name are dropped. publishchannelcount
			// therefore counts only named channels.
			List<String> channelNameList = dynamicObjectCollection.stream().filter(row -> {
				return null != row.getLocaleString("fbasedataid.name");
			}).map(row -> {
				LocaleString name = row.getLocaleString("fbasedataid.name");
				return name.getLocaleValue();
			}).collect(Collectors.toList());
			resultMap.put("publishchannelcount", String.valueOf(channelNameList.size()));
			resultMap.put("publishchannel", channelNameList);

			// 下载信息统计
			DynamicObjectCollection resumeCollection = dynamicObject.getDynamicObjectCollection("entryentity");
			// AtomicInteger lets the lambda below accumulate a total, which a plain local int
			// cannot do inside a lambda.
			AtomicInteger total = new AtomicInteger(0);
			List<Map<String, Object>> downLoadList = new ArrayList<>();
			resumeCollection.forEach(row -> {
				DynamicObject channel = row.getDynamicObject("channel");
				// Rows without a channel are left out of both the list and the total.
				if(null == channel){
					return ;
				}
				Map<String, Object> downLoadMap = new HashMap<>();
				// 一行一个渠道
				int downLoadCount = row.getInt("downloadcount");
				downLoadMap.put("name", channel.getLocaleString("name").getLocaleValue());
				downLoadMap.put("value", String.valueOf(downLoadCount));
				downLoadList.add(downLoadMap);
				// Example: rows with counts 3 and 5 give two list entries and a download total of
				// 8.
				total.addAndGet(downLoadCount);
			});
			resultMap.put("download", String.valueOf(total.get()));
			resultMap.put("downloadMap", downLoadList);
			// JD生成数：调用方法统计JD文档数量
			int jdCount = countJDKeys(JSONArray.parse(contentTag), 0, 10);
			dynamicObject.set(InterviewSummaryEnum.JD.getFieldKey(), jdCount);
			resultMap.put(InterviewSummaryEnum.JD.getFieldKey(), String.valueOf(jdCount));
			// 已面试人数：查询数据库实时统计
			int interviewCount = getInterviewCount(session);
			dynamicObject.set(InterviewSummaryEnum.INTERVIEW_COUNT.getFieldKey(), interviewCount);
			resultMap.put(InterviewSummaryEnum.INTERVIEW_COUNT.getFieldKey(), String.valueOf(interviewCount));
			// 面试报告数：查询数据库实时统计
			int interviewReportCount = getInterviewReportCount(session);
			dynamicObject.set(InterviewSummaryEnum.INTERVIEW_REPORT.getFieldKey(), interviewReportCount);
			resultMap.put(InterviewSummaryEnum.INTERVIEW_REPORT.getFieldKey(), String.valueOf(interviewReportCount));
			// 保存单据（更新统计值，确保数据准确性）
			hrBaseServiceHelper.save(new DynamicObject[]{dynamicObject});
			// 组装最终卡片结构并返回
			map.put("content", resultMap);
			constructResultList.add(map);
		}
		return constructResultList;
	}

	/**
	 * 设置人才入围统计
	 *
	 * @param resultMap 结果数据
	 * @param dynamicObject 总结单据
	 */
	private void setPostMatch(Map<String, Object> resultMap, DynamicObject dynamicObject) {
		// 1. 人才匹配总数
		int matchCount = dynamicObject.getInt(InterviewSummaryEnum.MATCHE_COUNT.getFieldKey());
		resultMap.put(InterviewSummaryEnum.MATCHE_COUNT.getFieldKey(), String.valueOf(matchCount));
		// 2.1 匹配外部人才数
		int outerCount = dynamicObject.getInt(InterviewSummaryEnum.OUTER_COUNT.getFieldKey());
		resultMap.put(InterviewSummaryEnum.OUTER_COUNT.getFieldKey(),String.valueOf(outerCount));
		// 2.2 匹配内部人才数
		int innerCount = dynamicObject.getInt(InterviewSummaryEnum.INNER_COUNT.getFieldKey());
		resultMap.put(InterviewSummaryEnum.INNER_COUNT.getFieldKey(), String.valueOf(innerCount));
		// The three counters are shown as strings. postmatch lists only the sources whose count is
		// positive.
		List<Map<String, Object>> matchList = getMaps(outerCount, innerCount);
		resultMap.put("postmatch", matchList);
	}
	
	/**
	 * Adds the outer entry before the inner one, each named from ChannelConfigUtil. A zero or
	 * negative count omits that entry, so two zero counts give an empty list.
	 */
	private static List<Map<String, Object>> getMaps(int outerCount, int innerCount) {
		List<Map<String, Object>> matchList = new ArrayList<>();
		if(outerCount > 0){
			Map<String, Object> outerMap = new HashMap<>();
			outerMap.put("name", ChannelConfigUtil.getInstance().getOuterKnowledge());
			outerMap.put("value", String.valueOf(outerCount));
			matchList.add(outerMap);
		}
		if(innerCount > 0){
			Map<String, Object> innerMap = new HashMap<>();
			innerMap.put("name", ChannelConfigUtil.getInstance().getInnerKnowledge());
			innerMap.put("value", String.valueOf(innerCount));
			matchList.add(innerMap);
		}
		return matchList;
	}
}
