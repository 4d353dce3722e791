/** Stand-in for the platform's kd.bos.form.FormMetadataCache: here each form shows the entity of the same number. */
package kd.bos.form;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId, formId);
    }
}
