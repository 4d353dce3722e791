/** Stand-in for the platform's kd.bos.metadata.form.FormMetadata: a form's runtime metadata (its number and model type). */
package kd.bos.metadata.form;

public class FormMetadata {
    private final String number;
    private final String modelType;

    public FormMetadata(String number, String modelType) {
        this.number = number;
        this.modelType = modelType;
    }

    /** BillFormModel, BaseFormModel or DynamicFormModel. */
    public String getModelType() {
        return modelType;
    }
}
