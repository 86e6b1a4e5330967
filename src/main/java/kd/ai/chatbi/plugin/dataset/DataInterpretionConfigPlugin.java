/*
 * Opens the dataset data-description form on an existing record or on a new one. Before opening,
 * it looks up a cbi_dataset_interpretion record whose themeid equals the id custom parameter. If
 * one exists, the form switches to edit mode on that record's primary key; otherwise a new record
 * is created and afterCreateNewData may copy the id into themeid.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据集配置-数据说明配置
 */
public class DataInterpretionConfigPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams != null && customParams.get("id") != null) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("cbi_dataset_interpretion",
                    new QFilter[]{new QFilter("themeid", "=", customParams.get("id"))});
            if (bill != null) {
                // 记录存在则设置为编辑状态
                BillShowParameter parameter = (BillShowParameter) e.getFormShowParameter();
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setPkId(bill.getPkValue());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getModel().getValue("themeid") != null) {
            // 设置关联主题id
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if (customParams != null && customParams.get("id") != null) {
                getModel().setValue("themeid", customParams.get("id"));
            }
        }
    }
}
