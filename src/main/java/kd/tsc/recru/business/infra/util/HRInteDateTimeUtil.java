/*
 * Formats a date for display using a date-time field's settings and the current user's format
 * preferences, applying the field's time zone area to those preferences.
 */
package kd.tsc.recru.business.infra.util;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class HRInteDateTimeUtil {

	public static String formatDate(String entityNumber, String fieldKey, Date date) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		DateTimeProp property = (DateTimeProp) type.findProperty(fieldKey);
		// This overload always passes org id 0 when the field's time zone is resolved.
		return formatDateByFieldProp(property, date, 0l);
	}

	public static String formatDateByFieldProp(DateTimeProp prop, Date date, Long orgId) {
		if (Objects.isNull(date)) {
			return "";
		}
		IFormat format = null;
		// A field whose region type equals the time type gets the time formatter; every other
		// field gets the date formatter.
		if (prop.getRegionType() == FormatTypes.Time.getValue()) {
			format = FormatFactory.get(FormatTypes.Time);
		} else {
			format = FormatFactory.get(FormatTypes.Date);
		}

		// The user format is looked up by the current request context's user id, which is parsed
		// as a long.
		FormatObject formatObject = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
		InteTimeZone timeZone = prop.getTimeZone(orgId);
		// 时区单位接入
		if (!Objects.isNull(formatObject) && formatObject.isTimeNotEmpty()) {
			formatObject.getTimeFormat().setTimeArea(timeZone.getTimeArea());
			formatObject.getDateFormat().setTimeArea(timeZone.getTimeArea());
		}
		return format.getFormat(formatObject).format(date);
	}
	
}
