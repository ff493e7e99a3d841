/* Stand-in for the host platform's show parameter of a page: the form's id and its configuration. */
package kd.bos.form;

public class FormShowParameter {
    private final String formId;
    private final FormConfig formConfig;

    public FormShowParameter(String formId, FormConfig formConfig) {
        this.formId = formId;
        this.formConfig = formConfig;
    }

    public String getFormId() {
        return formId;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }
}
