/*
 * Bill form for ledger-type metrics that fetches a metric model definition from a configured
 * implementation class and manages the bill's status. A click on executeimpl is checked in
 * beforeDoOperation, which requires the class name, metric number and owning app;
 * TrdMetricInvokeService is then called with method getMetricModel and the result is written to
 * metriccontent, and afterDoOperation makes the same call again for that key. Save is cancelled
 * while metriccontent is empty, and publish and offline write the status field directly and
 * refresh. visibleBar keeps the footer buttons in step with the view status and the data status
 * after each step.
 */
package kd.ai.chatbi.plugin.externaltheme;

import java.util.EventObject;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.TrdMetricInvokeService;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 台账类指标插件
 */
public class CbiTrdMetricFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(CbiTrdMetricFormPlugin.class);

    // 实现类按钮
    public static final String EXECUTE_IMPL = "executeimpl";
    // 实现类
    public static final String IMPL_CLASS = "implclass";
    // 指标模型内容
    public static final String METRIC_CONTENT = "metriccontent";
    // 指标编码
    public static final String NUMBER = "number";
    // 指标名称
    public static final String NAME = "name";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //点击事件注册
        this.addClickListeners(EXECUTE_IMPL);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 底部栏显隐控制
        visibleBar();
    }

    /**
     * 操作前校验及发布、下线处理
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = FormUtils.getOpKey(args);
        // BAR_MODIFY进行显隐控制
        if ("modify".equals(operateKey)) {
            // 设置单据为编辑
            getView().setStatus(OperationStatus.EDIT);
            visibleBar();
        }
        // 执行后端类按钮校验
        if (EXECUTE_IMPL.equals(operateKey)) {
            // executeImplCheckField cancels the operation at the first missing field, and the
            // return skips the save, publish and offline branches.
            executeImplCheckField(args);
            return;
        }
        // 保存时校验
        if ("save".equals(operateKey)) {
            // Saving is cancelled while the metric content is empty.
            String metriccontent = getModel().getValue(METRIC_CONTENT).toString();
            // Cancelling here stops the save before it runs, so a metric can only be saved after
            // its definition has been fetched.
            if (StringUtils.isEmpty(metriccontent)) {
                String errorMessage = "指标模型定义不可为空，请先点击【获取指标模型定义】获取模型内容";
                getShowTipNotification(args, errorMessage);
                return;
            }
        }
        // 执行发布
        if ("bar_publish".equals(operateKey)) {
            // Publishing updates the stored record directly with status announced instead of
            // running a save operation; the refresh reloads it so that visibleBar sees the new
            // status and shows bar_offline in place of bar_publish.
            DynamicObject dataEntity = getModel().getDataEntity(true);
            dataEntity.set("status", "announced");
            SaveServiceHelper.update(dataEntity);
            getView().invokeOperation("refresh");
            visibleBar();
            getView().showSuccessNotification("发布成功。");
        }
        // 执行下线
        if ("bar_offline".equals(operateKey)) {
            // Follows the same path as publish but with status offline, after which visibleBar
            // shows bar_publish again.
            DynamicObject dataEntity = getModel().getDataEntity(true);
            dataEntity.set("status", "offline");
            SaveServiceHelper.update(dataEntity);
            getView().invokeOperation("refresh");
            visibleBar();
            getView().showSuccessNotification("下线成功。");
        }
    }

    /**
     * 获取指标模型定义
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 执行获取指标模型定义
        if (EXECUTE_IMPL.equals(operateKey)) {
            // 指标模型定义实现类
            String serviceName = getModel().getValue(IMPL_CLASS).toString();
            // 指标编码
            String number = getModel().getValue(NUMBER).toString();
            try {
                // 所属应用
                DynamicObject appidDy = (DynamicObject) getModel().getValue("appid");
                // 所属应用标识
                String appid = null == appidDy ? "" : (String) appidDy.get("id");
                // The service is called with the app id, the implementation class name, the method
                // name getMetricModel and the metric number, and its string result replaces
                // metriccontent.
                String resp = TrdMetricInvokeService.invoke(appid, serviceName, "getMetricModel", number);
                // 指标模型定义
                getModel().setValue(METRIC_CONTENT, resp);
                getView().showSuccessNotification("指标模型定义获取成功");
            } catch (Exception e) {
                // On any failure the field receives the exception object instead of a definition,
                // an error notification is shown, and the class name is logged with the stack
                // trace.
                getModel().setValue(METRIC_CONTENT, e);
                getView().showErrorNotification("指标模型定义获取失败");
                log.error("CbiTrdMetricFormPlugin afterDoOperation实例化类失败：{}", serviceName, e);
            }
        }
        // 修改时控制底部栏按钮显隐
        if ("modify".equals(operateKey)) {
            getView().setStatus(OperationStatus.EDIT);
            visibleBar();
        }
        // 保存时控制底部栏按钮显隐
        if ("save".equals(operateKey)) {
            // After a save the form returns to view mode, so visibleBar shows bar_modify and hides
            // bar_save.
            getView().setStatus(OperationStatus.VIEW);
            visibleBar();
        }
    }

    /**
     * 提示信息
     *
     * @param args
     * @param message
     */
    private void getShowTipNotification(BeforeDoOperationEventArgs args, String message) {
        getView().showTipNotification(message);
        args.setCancel(true);
    }

    /**
     * 获取指标模型定义实现类校验
     *
     * @param args
     */
    private void executeImplCheckField(BeforeDoOperationEventArgs args) {
        // 指标模型定义实现类
        String serviceName = getModel().getValue(IMPL_CLASS).toString();
        if (StringUtils.isEmpty(serviceName)) {
            String errorMessage = "请输入指标模型定义实现类";
            getShowTipNotification(args, errorMessage);
            return;
        }
        // 指标编码
        String number = getModel().getValue(NUMBER).toString();
        if (StringUtils.isEmpty(number)) {
            String errorMessage = "请输入指标模型编码";
            getShowTipNotification(args, errorMessage);
            return;
        }
        // 所属应用
        DynamicObject appidDy = (DynamicObject) getModel().getValue("appid");
        if (null == appidDy) {
            String errorMessage = "请选择所属应用";
            getShowTipNotification(args, errorMessage);
            return;
        }
        try {
            // 所属应用标识
            String appid = (String) appidDy.get("id");
            String resp = TrdMetricInvokeService.invoke(appid, serviceName, "getMetricModel", number);
            // 指标模型定义
            getModel().setValue(METRIC_CONTENT, resp);
            getView().showSuccessNotification("指标模型定义获取成功");
        } catch (Exception e) {
            getModel().setValue(METRIC_CONTENT, e);
            getView().showErrorNotification("指标模型定义获取失败");
            log.error("CbiTrdMetricFormPlugin beforeDoOperation实例化类失败：{}", serviceName, e);
        }
    }

    /**
     * 底部栏显隐控制
     */
    private void visibleBar() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(false, "bar_save");
            this.getView().setVisible(true, "bar_modify");
        } else if (status == OperationStatus.EDIT) {
            this.getView().setVisible(true, "bar_save");
            this.getView().setVisible(false, "bar_modify");
        }
        // 获取状态判断按钮显隐
        String dataStatus = (String) getModel().getValue("status");
        if ("announced".equals(dataStatus)) {
            this.getView().setVisible(false, "bar_publish");
            this.getView().setVisible(true, "bar_offline");
        } else {
            this.getView().setVisible(true, "bar_publish");
            this.getView().setVisible(false, "bar_offline");
        }
    }
}
