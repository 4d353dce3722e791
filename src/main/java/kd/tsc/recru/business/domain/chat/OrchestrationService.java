/*
 * Walks an ordered chain of agent task nodes in recru_agenttask. Each node has an index, and the
 * next node is the enabled one at index plus one. getNextNodeInfo starts at index 1 when no id is
 * given, and getNextNotScriptNode repeats that step to skip type 2 nodes. The remaining lookups
 * fetch a single node by id, by the RECRU_PJ_MATCH number or by nodetype. All methods are static
 * and share one helper.
 */
package kd.tsc.recru.business.domain.chat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.common.enums.task.AgentTaskEnum;

/**
 * 总编排服务类
 **/
public class OrchestrationService {

	private static final Log LOG = LogFactory.getLog(OrchestrationService.class);

	private static final HRBaseServiceHelper TASK_RANK_HELPER = new HRBaseServiceHelper("recru_agenttask");


	/**
	 * 获取后继一个非脚本钩子节点
	 * @param nodeId 当前节点id
	 * @return 下一个非脚本节点，不存在时为null
	 */
	public static DynamicObject getNextNotScriptNode(Long nodeId) {
		// Recurses one step per type 2 node and stops at the first node of another type, or
		// returns null when the chain runs out.
		DynamicObject dynamicObject = getNextNodeInfo(nodeId);

		if(null == dynamicObject) {
			return null;
		}

		String type = dynamicObject.getString("type");

		// 类型2为脚本节点，继续向后查找
		if("2".equals(type)) {
			return getNextNotScriptNode(dynamicObject.getLong("id"));
		}

		return dynamicObject;
	}

	/**
	 * 获取下一个节点
	 *
	 * @param nodeId 当前节点id
	 * @return 下一个节点，不存在时为null
	 */
	public static DynamicObject getNextNodeInfo(Long nodeId) {
		DynamicObject nextNode;
		// A null or zero id means no current node, so the enabled node at index 1 is returned, or
		// null if there is none.
		if (null == nodeId || 0L == nodeId) {
			nextNode = TASK_RANK_HELPER.queryOne("id,name,index,type,assistantnumber,type,content_tag,think_tag,autocommit", new QFilter[]{
					new QFilter("index", "=", 1).and(new QFilter("enable","=","1"))
			});
		} else {
			DynamicObject currentNode = TASK_RANK_HELPER.queryOne("id,name,index,type,assistantnumber,type,content_tag,think_tag,autocommit", new QFilter[]{
					new QFilter("id","=",nodeId).and(new QFilter("enable","=","1"))
			});
			// An unknown or disabled current id ends the chain with null instead of restarting at
			// index 1.
			if (null == currentNode) {
				LOG.warn("OrchestrationService#getNextNode by currentNodeId {}  is null ", nodeId);
				return null;
			}
			int index = currentNode.getInt("index");
			// Example: a current index of 3 looks up enabled nodes at index 4. If the node at 4 is
			// disabled, the chain ends even when a node exists at 5.
			int nextIndex = index + 1;
			DynamicObject[] nextNodes = TASK_RANK_HELPER.query("id,name,index,type,assistantnumber,type,content_tag,think_tag,autocommit", new QFilter[]{
					new QFilter("index", "=", nextIndex).and(new QFilter("enable", "=", "1"))
			});
			if (null == nextNodes || nextNodes.length == 0) {
				LOG.warn("OrchestrationService#getNextNode by currentNodeId {}  next index  {} is null ", nodeId, nextIndex);
				return null;
			}
			// When several enabled nodes share the next index, the first one returned is used.
			nextNode = nextNodes[0];
		}
		return nextNode;
	}

	/**
	 * 通过节点id获取当前节点信息
	 * @param currentNodeId 当前节点id
	 * @return 当前节点
	 */
	public static DynamicObject getCurrentNode(long currentNodeId) {
		// Unlike the next-node queries, this one also selects nodetype.
		return TASK_RANK_HELPER.queryOne("id,name,index,type,assistantnumber,type,content_tag,think_tag,autocommit,nodetype", new QFilter[]{
				new QFilter("id","=",currentNodeId).and(new QFilter("enable", "=", "1"))
		});
	}

	/**
	 * 获取RECRU_PJ_MATCH任务节点
	 * @return 匹配节点
	 */
	public static DynamicObject getPjMatchNode() {
		QFilter qFilter = new QFilter("number", "=", AgentTaskEnum.RECRU_PJ_MATCH.getNumber());
		// No enable filter is applied here, so a disabled match node is still returned.
		return TASK_RANK_HELPER.queryOne("id,name,index,type,assistantnumber,type,content_tag,think_tag,autocommit,nodetype", new QFilter[] {
				qFilter
		});
	}

	public static DynamicObject getNodeByNodeType(String nodeType) {
		// This lookup by nodetype also has no enable filter.
		QFilter qFilter = new QFilter("nodetype", "=", nodeType);
		return TASK_RANK_HELPER.queryOne("id,name,index,type,assistantnumber,type,content_tag,think_tag,autocommit,nodetype", new QFilter[] {
				qFilter
		});
	}
}
