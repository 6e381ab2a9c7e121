// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** The view of an open form as its plug-ins see it. */
public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    String getEntityId();

    String getPageId();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int duration);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int duration);

    void showMessage(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void openUrl(String url);

    void showForm(FormShowParameter param);

    void invokeOperation(String operateKey);

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();
}
