// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** A view (an open page): its model, controls, page cache, parent, messages. See kd.bos.mvc.form.FormView. */
public interface IFormView {
    void close();
    void createControlIndex(List<Control> controls);
    <T extends Control> T getControl(String key);
    FormShowParameter getFormShowParameter();
    IDataModel getModel();
    PageCache getPageCache();
    String getPageId();
    IFormView getParentView();
    <T> T getService(Class<T> type);
    IFormView getView(String pageId);
    void hideLoading();
    OperationResult invokeOperation(String operateKey);
    OperationResult invokeOperation(String operateKey, OperateOption option);
    void openUrl(String url);
    void returnDataToParent(Object data);
    void sendFormAction(IFormView view);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void setFormTitle(LocaleString title);
    OperationStatus getStatus();
    void setStatus(OperationStatus status);
    void setVisible(Boolean visible, String... keys);
    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames);
    void showErrMessage(String message, String title);
    void showErrorNotification(String message);
    void showFieldTip(FieldTip tip);
    void showForm(FormShowParameter parameter);
    void showLoading(LocaleString message);
    void showMessage(String message);
    void showMessage(String message, String detail, MessageTypes type);
    void showSuccessNotification(String message);
    void showTipNotification(String message);
    void showTipNotification(String message, Integer duration);
    void updateControlMetadata(String key, Map<String, Object> meta);
    void updateView();
    void updateView(String key);
}
