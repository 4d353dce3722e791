/** Stand-in for the platform's form configuration (FormMetadataCache.getFormConfig): the entity behind a form. */
package kd.bos.form;

public class FormConfig {
    private final String formId;
    private final String entityTypeId;

    public FormConfig(String formId, String entityTypeId) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
