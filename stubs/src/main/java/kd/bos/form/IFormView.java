// Stand-in for the Cosmic platform's IFormView: an open page.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;

public interface IFormView {

    /** Builds the page for the parameter (its layout, its services). */
    void initialize(FormShowParameter parameter);

    String getPageId();

    String getFormId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    <T> void addService(Class<T> type, T service);

    void addItemClickListener(ItemClickListener listener);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
