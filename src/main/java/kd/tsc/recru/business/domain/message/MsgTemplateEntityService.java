/*
 * Looks up message-template data. Template field variables come from recru_msgtempfd, filtered by
 * push scene and notification method, and email template content comes from recru_msgtemplate by
 * id. Both repositories are static helpers shared by all instances and calls.
 */
package kd.tsc.recru.business.domain.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

public class MsgTemplateEntityService {
    private static final HRBaseServiceHelper MSG_TEMP_FD_REPOSITORY = new HRBaseServiceHelper("recru_msgtempfd");
    private static final HRBaseServiceHelper MSG_TEMPLATE_REPOSITORY = new HRBaseServiceHelper("recru_msgtemplate");

    public DynamicObject[] queryVariables(Long msgPushSceneId, Long notifyMethodId) {
        // Both filters are AND-ed, so a variable row must be linked to both the notify method and
        // the push scene to be returned.
        DynamicObject[] variableDys = MSG_TEMP_FD_REPOSITORY.query("name,fieldname", new QFilter[]{
                new QFilter("notifymethod.fbasedataid", "=", notifyMethodId),
                new QFilter("pushscene.fbasedataid", "=", msgPushSceneId)
        });
        return variableDys;
    }

    public DynamicObject getEmailTemplate(Long id) {
        // Loads only the email subject, the rich-text tag and the scene and method references for
        // the given primary key.
        DynamicObject emailTemplate = MSG_TEMPLATE_REPOSITORY.queryOne("emailtheme,emailrichtextfd_tag,pushscene,notifymethod", id);
        return emailTemplate;
    }

    public DynamicObject queryVariablesNameByField(String fieldName, Long msgScene) {
        QFilter filter = new QFilter("fieldname", "=", fieldName);
        QFilter msgSceneFilter = new QFilter("pushscene.fbasedataid", "=", msgScene);
        // Only enabled rows match here, while queryVariables ignores the enable field.
        QFilter enableFilter = new QFilter("enable", "=","1");
        QFilter[] filters = {filter,msgSceneFilter, enableFilter};
        return MSG_TEMP_FD_REPOSITORY.queryOne("id, name", filters);
    }
}
