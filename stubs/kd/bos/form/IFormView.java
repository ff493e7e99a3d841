/* Stand-in for the host platform's view of an open page. */
package kd.bos.form;

public interface IFormView {
    FormShowParameter getFormShowParameter();
}
