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

public interface IFormView {
    default void close() { }
    default void createControlIndex(List<Control> a0) { }
    default <T extends Control> T getControl(String a0) { return null; }
    default FormShowParameter getFormShowParameter() { return null; }
    default IDataModel getModel() { return null; }
    default PageCache getPageCache() { return null; }
    default String getPageId() { return null; }
    default IFormView getParentView() { return null; }
    default IClientViewProxy getService(Class a0) { return null; }
    default IFormView getView(String a0) { return null; }
    default void hideLoading() { }
    default OperationResult invokeOperation(String a0) { return null; }
    default void invokeOperation(String a0, OperateOption a1) { }
    default void openUrl(String a0) { }
    default void returnDataToParent(Object a0) { }
    default void sendFormAction(IFormView a0) { }
    default void setEnable(boolean a0, Object a1) { }
    default void setEnable(boolean a0, int a1, String[] a2) { }
    default void setEnable(boolean a0, String a1, String a2, String a3) { }
    default void setEnable(boolean a0, String a1, String a2, String a3, String a4) { }
    default void setFormTitle(LocaleString a0) { }
    default void setStatus(OperationStatus a0) { }
    default void setVisible(boolean a0, String... a1) { }
    default void showConfirm(String a0, MessageBoxOptions a1, ConfirmTypes a2, ConfirmCallBackListener a3) { }
    default void showConfirm(String a0, String a1, MessageBoxOptions a2, ConfirmTypes a3, ConfirmCallBackListener a4, Map<Integer,String> a5) { }
    default void showErrMessage(String a0, String a1) { }
    default void showErrorNotification(String a0) { }
    default void showFieldTip(FieldTip a0) { }
    default void showForm(FormShowParameter a0) { }
    default void showLoading(LocaleString a0) { }
    default void showMessage(String a0) { }
    default void showMessage(String a0, String a1, MessageTypes a2) { }
    default void showSuccessNotification(String a0) { }
    default void showTipNotification(String a0) { }
    default void showTipNotification(String a0, Integer a1) { }
    default void updateControlMetadata(String a0, Map<String,Object> a1) { }
    default void updateView() { }
    default void updateView(String a0) { }
}
