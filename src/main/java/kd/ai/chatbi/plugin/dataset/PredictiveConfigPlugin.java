/*
 * Opens the predictive configuration bill for a dataset. preOpenForm switches the form to edit an
 * existing cbi_predictive_config record matching the dataSetId parameter. afterCreateNewData fills
 * datasetid from the same parameter when a new record is started.
 */
package kd.ai.chatbi.plugin.dataset;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PredictiveConfigPlugin extends AbstractFormPlugin {
    private final Log logger = LogFactory.getLog(PredictiveConfigPlugin.class);
    /**
     * Model field that holds the dataset reference; it has the same name as the literal used in
     * preOpenForm's filter.
     */
    private static final String ENTITY_DATASETID = "datasetid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 为按钮添加被点击事件的监听
        this.addClickListeners("buttonap_save", "buttonap_close");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter formShowParameter = e.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 加载数据
        if (customParams != null && customParams.get("dataSetId") != null) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("cbi_predictive_config",
                    new QFilter[]{new QFilter("datasetid", "=", customParams.get("dataSetId"))});
            if (bill != null) {
                BillShowParameter parameter = ((BillShowParameter) e.getFormShowParameter());
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setPkId(bill.getPkValue());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 处理新增单据情况
        if (this.getModel().getValue(ENTITY_DATASETID) == null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();

            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if (customParams != null && customParams.get("dataSetId") != null) {
                this.getModel().setValue(ENTITY_DATASETID, customParams.get("dataSetId"));
            }
        }
    }

}
