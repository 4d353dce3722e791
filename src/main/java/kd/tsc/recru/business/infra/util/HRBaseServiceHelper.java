/*
 * Wraps the platform data service helpers for one entity named at construction, so callers can
 * create, load, query, save and delete its records without repeating the entity number. Most
 * public methods pass getEntityName() to a platform helper or to one of the private load and
 * delete overloads; a few overloads take an explicit entity name instead. Query methods come in
 * two kinds: the load-based ones return entity objects holding only the selected properties, and
 * the queryOriginal methods return plain query rows. Entry helpers create blank entry rows or
 * replace an object's entry collection with a new empty one.
 */
package kd.tsc.recru.business.infra.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class HRBaseServiceHelper {

	private final Log logger ;
	private String entityName;;
	
	/**
	 * Equivalent to the constructor; no setter exists, so the entity name stays fixed for the
	 * helper's lifetime.
	 */
	public static HRBaseServiceHelper create(String entityName) {
		return new HRBaseServiceHelper(entityName);
	}
	
	public HRBaseServiceHelper(String entityName) {
		this.entityName = entityName;
		// A blank entity name falls back to the class logger; otherwise the logger name is
		// "HRBaseServiceHelper#" followed by the entity number, so each entity logs separately.
		this.logger = StringUtils.isBlank(entityName)?LogFactory.getLog(HRBaseServiceHelper.class)
				:LogFactory.getLog("HRBaseServiceHelper#".concat(entityName));
	}
	
	public String getEntityName() {
		return this.entityName;
	}
	
	/**
	 * 生成某实体下的分录空行
	 * @param entryEntity
	 * @return
	 */
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
    	return this.generateEmptyEntryDynamicObject(this.getEntityName(), entryEntity);
    }

	/**
	 * 生成某实体下的分录空行
	 * @param entityName
	 * @param entryEntity
	 * @return
	 */
    public DynamicObject generateEmptyEntryDynamicObject(String entityName, String entryEntity) {
        // The entry key must name one of the main type's entities, because the type is looked up
        // by that key in getAllEntities before an instance is created.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        EntityType type = (EntityType)mainType.getAllEntities().get(entryEntity);
        return (DynamicObject)type.createInstance();
    }

	/**
	 * 生成分录集合
	 * @param dy 分录所在的动态对象
	 * @param entryEntity 分录表标识
	 * @return
	 */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dy, String entryEntity) {
    	// The object's type is cast to MainEntityType, so dy must be a top-level entity object,
    	// not an entry row. Any rows already under entryEntity are replaced by the new empty
    	// collection.
    	MainEntityType mainType = (MainEntityType)dy.getDataEntityType();
        EntityType type = (EntityType)mainType.getAllEntities().get(entryEntity);
        DynamicObjectCollection dyColl = new DynamicObjectCollection(type, dy);
        dy.set(entryEntity, dyColl);
    	return dyColl;
    }

	/**
	 * 生成空的动态对象分录集合
	 * @param dynObj
	 * @param entryName
	 * @return
	 */
    public Pair<DynamicObjectCollection,DynamicObjectType> genEmptyEntryColl(DynamicObject dynObj, String entryName) {
		//取到分录表的集合
		DynamicObjectCollection dyCollPre = dynObj.getDynamicObjectCollection(entryName);
		// The row type is taken from the existing collection, so the entry must already be present
		// on the object; the new empty collection then replaces it and the old rows are dropped.
		DynamicObjectType dataEntityType = dyCollPre.getDynamicObjectType();
		DynamicObjectCollection dyCollNew = new DynamicObjectCollection(dataEntityType,dynObj);
		dynObj.set(entryName,dyCollNew);
		// The collection is read back from the object instead of returning dyCollNew, so the
		// caller gets whatever the object now holds under that key.
		return Pair.of(dynObj.getDynamicObjectCollection(entryName),dataEntityType);
	}

    public DynamicObject generateEmptyDynamicObject() {
        return this.generateEmptyDynamicObject(getEntityName());
    }

	/**
	 * 根据实体标识创建空的动态对象
	 * @param entityName
	 * @return
	 */
    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 更新操作
     * @param dobj
     * @return
     */
    public Object updateOne(DynamicObject dobj) {
        // Saves one object through the batch API and returns the first key, which is that
        // object's; updateOne and saveOne behave identically.
        Object[] pks = SaveServiceHelper.save(new DynamicObject[] { dobj });
        return pks[0];
    }

    /**
     * 更新操作
     * @param dobjs
     * @return
     */
    public Object[] update(DynamicObject[] dobjs) {
        return SaveServiceHelper.save(dobjs);
    }

    /**
     * 根据主键跟实体标识，查询动态对象
     * @param pk
     * @return
     */
    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk,this.getEntityName());
    }

    /**
     * 查询单条记录
     * @param selectProperties
     * @param pk
     * @return
     */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        // Builds an id equality filter and delegates to the filter-array overload, so only
        // selectProperties are loaded.
        QFilter filter = new QFilter("id", "=", pk);
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    /**
     * 查询单条记录
     * @param selectProperties
     * @param filter
     * @return
     */
    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return this.queryOne(selectProperties, new QFilter[]{filter});
    }

    /**
     * 查询单条记录
     * @param filters
     * @return
     */
    public DynamicObject queryOne(QFilter[] filters) {
        // Goes through the private load that selects only "id", so the returned object carries
        // just its primary key; with several matches the first in load order is returned, and with
        // none the result is null.
        DynamicObject[] dobjs = this.load(getEntityName(), filters);
        if (dobjs.length > 0) {
            return dobjs[0];
        }
        return null;
    }

    /**
     * 查询单条记录
     * @param selectProperties
     * @param filters
     * @return
     */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
        if (dobjs.length > 0) {
            return dobjs[0];
        }
        return null;
    }

    /**
     * 查询单条记录
     * @param selectProperties
     * @param filters
     * @param order
     * @return
     */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String order) {
        // With an order string, the first element is the top record under that ordering; no match
        // gives null.
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters, order);
        if (dobjs.length > 0) {
            return dobjs[0];
        }
        return null;
    }

	/**
	 * 从实体拿到原生DynamicObjectCollection
	 * @param selectFields
	 * @param filters
	 * @return
	 */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        // Uses the query service, so results are plain rows of the listed fields rather than
        // loaded entity objects.
        return QueryServiceHelper.query(this.getEntityName(), selectFields, filters);
    }

    /**
     * 从实体拿到原生DynamicObject[]
     * @param selectFields
     * @param filters
     * @return
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        // Copies the rows into an array of the same size in query order; an empty result gives an
        // empty array.
        DynamicObjectCollection dyColl = this.queryOriginalCollection(selectFields, filters);
        DynamicObject[] dys = new DynamicObject[dyColl.size()];
        int size = dyColl.size();
        for (int i = 0; i < size; i++) {
            dys[i] = (DynamicObject)dyColl.get(i);
        }
        return dys;
    }

    /**
     * 根据过滤器查询实体
     * @param filters
     * @return
     */
    public DynamicObject[] query(QFilter[] filters) {
        // Returns id-only objects, like queryOne(QFilter[]); callers needing other fields must use
        // an overload that takes selectProperties.
        return this.load(getEntityName(), filters);
    }

    /**
     * 根据过滤器、特定字段查询实体
     * @param selectProperties
     * @param filters
     * @return
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
    }

    /**
     * 根据过滤器、排序查询实体
     * @param filters
     * @param orderBys
     * @return
     */
    public DynamicObject[] query(QFilter[] filters, String orderBys) {
        return this.load(getEntityName(), filters, orderBys);
    }

    /**
     * 根据过滤器、排序、特定字段查询实体
     * @param selectProperties
     * @param filters
     * @param orderBys
     * @return
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        return this.load(getEntityName(), selectProperties, filters, orderBys);
    }

    /**
     * 根据过滤器、排序及查询记录数查询实体
     * @param selectProperties
     * @param filters
     * @param orderby
     * @param top
     * @return
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderby, int top) {
        // top caps the number of records returned after ordering.
        return this.load(getEntityName(), selectProperties, filters, orderby, top);
    }

    /**
     * 根据过滤器、排序及查询分页查询实体
     * @param selectProperties
     * @param filters
     * @param orderBy
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public DynamicObject[] queryByPage(String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters, orderBy, pageIndex, pageSize);
    }

    /**
     * 判断为id是否存在
     * @param pk
     * @return
     */
    public boolean isExists(Object pk) {
        // Checks by primary key through the query service without loading the record.
        return QueryServiceHelper.exists(this.getEntityName(), pk);
    }

    /**
     * 判断是否存在
     * @param filter
     * @return
     */
    public boolean isExists(QFilter filter) {
        return this.isExists(new QFilter[] { filter });
    }

    /**
     * 判断是否存在
     * @param filters
     * @return
     */
    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(this.getEntityName(), filters);
    }

    /**
     * 根据主键删除
     * @param pk
     */
    public void deleteOne(Object pk) {
        // Wraps the key in an array and follows the same metadata-based path as delete(Object[]).
        this.delete(this.getEntityName(), pk);
    }

    /**
     * 根据主键删除
     * @param pks
     */
    public void delete(Object[] pks) {
        this.delete(this.getEntityName(), pks);
    }
    
    /**
     * 根据过滤器删除实体
     * @param filters
     * @return
     */
    public int deleteByFilter(QFilter[] filters) {
        // Returns the count reported by the platform delete for all records matching the filters.
        return this.delete(this.getEntityName(), filters);
    }

    /**
     * 保存单条记录
     * @param dobj
     * @return
     */
    public Object saveOne(DynamicObject dobj) {
        Object[] pks = SaveServiceHelper.save(new DynamicObject[] { dobj });
        return pks[0];
    }

    /**
     * 批量保存
     * @param dobjs
     * @return
     */
    public Object[] save(DynamicObject[] dobjs) {
        return SaveServiceHelper.save(dobjs);
    }

    /**
     * 批量保存
     * @param dobjColl
     * @return
     */
    public Object[] save(DynamicObjectCollection dobjColl) {
    	// A null or empty collection skips the save and returns null rather than an empty array,
    	// so callers must check for null.
    	Object[] result = null;
    	if(dobjColl!=null) {
	        int size = dobjColl.size();
	    	if(size>0) {
		        DynamicObject[] dobjs = new DynamicObject[size];
		        for (int i = 0; i < size; i++) {
		            dobjs[i] = (DynamicObject)dobjColl.get(i);
		        }
		        result = SaveServiceHelper.save(dobjs);
	    	}
    	}
        return result;
    }

    /**
     * 查询指定查询条件记录数
     * @param entityName
     * @param filters
     * @return
     */
    public int count(String entityName, QFilter[] filters) {
    	// Counts the entity named by the argument, not the helper's own entity; the query name is
    	// built from it, e.g. "QueryServiceHelper.x" for entity x.
    	ORM orm = ORM.create();
        return orm.count("QueryServiceHelper." + entityName, entityName, filters);
    }

    /**
     * 根据过滤器查询实体
     * @param entityName
     * @param filters
     * @return
     */
    private DynamicObject[] load(String entityName, QFilter[] filters) {
        // Selects only the "id" property, which is why query(filters), query(filters, orderBys)
        // and queryOne(filters) return objects holding just the primary key.
        return BusinessDataServiceHelper.load(entityName, "id", filters);
    }

    /**
     * 根据过滤器、排序查询实体
     * @param entityName
     * @param filters
     * @param orderBys
     * @return
     */
    private DynamicObject[] load(String entityName, QFilter[] filters, String orderBys) {
        return BusinessDataServiceHelper.load(entityName, "id", filters, orderBys);
    }

    /**
     * 根据过滤器、排序、特定字段查询实体
     * @param entityName
     * @param selectProperties
     * @param filters
     * @param orderBys
     * @return
     */
    private DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBys) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBys);
    }

    /**
     * 根据过滤器、排序、特定字段、限制记录数查询实体
     * @param entityName
     * @param selectProperties
     * @param filters
     * @param orderby
     * @param top
     * @return
     */
    private DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderby, int top) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderby, top);
    }

    /**
     * 根据主键删除
     * @param entityName
     * @param pk
     */
    private void delete(String entityName, Object pk) {
        Object[] pks = { pk };
        // Resolves the entity's metadata type because this DeleteServiceHelper.delete overload
        // takes a type plus an array of keys.
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * 根据主键删除
     * @param entityName
     * @param pks
     */
    private void delete(String entityName, Object[] pks) {
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        DeleteServiceHelper.delete(dt, pks);
    }

	/**
	 * 根据过滤器删除实体
	 * @param entityName
	 * @param filters
	 * @return
	 */
    private int delete(String entityName, QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    /**
     * 根据过滤器查询实体
     * @param filters
     * @return
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return this.loadDynamicObjectArray(this.getEntityName(), filters);
    }

    /**
     * 根据过滤器查询实体
     * @param entityName
     * @param filters
     * @return
     */
    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters){

        // Loads in two steps. A DataSet query first collects the ids matching the filters, then
        // all those ids are loaded as full objects of the entity type in one call, so unlike
        // query(filters) the results carry every field.
        List<Object> listIds = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // try-with-resources closes the DataSet even if reading fails, so all rows must be
        // consumed inside the block.
        try(
                DataSet ds = QueryServiceHelper.queryDataSet("BusinessDataServiceHelper.LoadFromCache", entityName,"id", filters, null);
        ){
            // row.get(0) is the id because "id" is the only selected field.
            ds.forEach(row -> listIds.add(row.get(0)));
        }
        // 根据id列表查询
        return BusinessDataServiceHelper.load(listIds.toArray(new Object[0]), type);
    }

	/**
	 * 根据主键查询实体
	 * @param pk
	 * @return
	 */
    public DynamicObject loadSingle(Object pk) {
        return this.loadSingle(this.getEntityName(),pk);
    }

	/**
	 * 根据主键查询实体
	 * @param entityName
	 * @param pk
	 * @return
	 */
    public DynamicObject loadSingle(String entityName,Object pk) {
        // Loads by primary key with the resolved metadata type, whereas queryOne(pk) passes the
        // entity number.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return BusinessDataServiceHelper.loadSingle(pk,type);
    }
}
