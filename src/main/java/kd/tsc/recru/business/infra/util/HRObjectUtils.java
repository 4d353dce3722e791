/*
 * Compares and tests values with rules for platform types: strings ignore surrounding whitespace,
 * entity objects compare by id, and localized values compare by their text.
 */
package kd.tsc.recru.business.infra.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HRObjectUtils{
	
	private static final Log logger = LogFactory.getLog(HRObjectUtils.class);
	
	public static boolean equals(Object obj1, Object obj2){
		if(obj1 == obj2) return true;
		if(obj1 == null || obj2 == null) return false;
		if((obj1 instanceof String) && (obj2 instanceof String)) 
			return ((String)obj1).trim().equals(((String)obj2).trim());
		// Two entity objects are equal when their "id" values match, whatever their other fields
		// hold; two objects that both have id 0 also count as equal.
		if((obj1 instanceof DynamicObject) && (obj2 instanceof DynamicObject)) 
			return ((DynamicObject)obj1).getLong("id")==(((DynamicObject)obj2).getLong("id"));
		if((obj1 instanceof OrmLocaleValue) && (obj2 instanceof OrmLocaleValue)) {
			if(obj1.toString()!=null && obj2.toString()!=null) {
					return obj1.toString().trim().equals(obj2.toString().trim());
			}else {
				// A localized value whose text is null equals one whose text is null or blank,
				// e.g. null and "  " are equal.
				if(obj1.toString()==null && obj2.toString()==null) {
					return true;
				}else if(obj1.toString()==null && "".equals(obj2.toString().trim()) || obj2.toString()==null && "".equals(obj1.toString().trim())) 
					return true;
				else
					return false;
			}
		}
		
		//other
		return obj1.equals(obj2);
	}
	
	/**
	 * 基本数据对比utils.equals
	 */
	public static boolean equals(byte[] val1, byte[] val2){
		// Both arrays must be non-null because their lengths are read first; equality needs the
		// same length and equal elements at every index.
		if(val1.length != val2.length) {
			return false;
		}
		int len = val1.length;
		for(int rowI = 0;rowI < len;rowI++) {
			if(val1[rowI] != val2[rowI]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 基本数据对比utils.equals
	 */
	public static boolean equals(char[] val1, char[] val2){
		if(val1.length != val2.length) {
			return false;
		}
		int len = val1.length;
		for(int rowI = 0;rowI < len;rowI++) {
			if(val1[rowI] != val2[rowI]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null, blank strings, blank localized values and entity objects with id 0 count as empty; any
	 * other type, including an empty collection, is never empty.
	 */
	public static boolean isEmpty(Object obj){
		if(obj == null) return true;
		if((obj instanceof DynamicObject)) 
			return ((DynamicObject)obj).getLong("id")==0;
		if((obj instanceof String))
			return obj.toString().trim().equals("");
		if((obj instanceof OrmLocaleValue)) {
			if(obj.toString()==null) {
				return true;
			}else 
				return obj.toString().trim().equals("");
		}
		//other
		return false;
	}

	/**
	 * A null array gives false, while an empty argument list gives true.
	 */
	public static boolean allNotNull(Object... values){
		if (values == null){
			return false;
		}
		for (Object val : values){
			if (val == null){
				return false;
			}
		}
		return true;
	}
}
