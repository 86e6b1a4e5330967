/*
 * Opens the dataset-interpretation bill for the theme passed in the custom parameter id. Before
 * the form opens, it looks for a cbi_dataset_interpretion record whose themeid equals that id. If
 * one exists, the bill opens in edit mode on that record, so the same theme reopens its existing
 * record. Otherwise a new record is created, and afterCreateNewData may copy the id into themeid.
 */
package kd.ai.chatbi.plugin.externaltheme;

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
 * 主题数据集解读表单插件
 *
 */
public class CbiThemeDataInterpretFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams != null && customParams.get("id") != null) {
            // 查询是否已经存在相同的主题id
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("cbi_dataset_interpretion"
                    , new QFilter[]{new QFilter("themeid", "=", customParams.get("id"))});
            if (bill != null) {
                // The cast assumes the form was opened with a BillShowParameter; setting the
                // status and primary key before opening makes the form load the found record
                // instead of a new one.
                BillShowParameter parameter = (BillShowParameter) e.getFormShowParameter();
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setPkId(bill.getPkValue());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The id is copied only when the new record's themeid already holds a value, such as a
        // default; when themeid is null, the passed id is not written.
        if (this.getModel().getValue("themeid") != null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if (customParams != null && customParams.get("id") != null) {
                this.getModel().setValue("themeid", customParams.get("id"));
            }
        }
    }
}
