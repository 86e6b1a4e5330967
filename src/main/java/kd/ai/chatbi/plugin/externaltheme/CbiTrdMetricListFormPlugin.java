/*
 * List plugin for cbi_trd_metric records. A hyperlink click on the number column loads the clicked
 * row's record and, if it exists, runs the list's VIEW operation to open it. The bar_publish and
 * bar_offline operations collect the primary keys of the selected rows, set each record's status
 * to announced or offline, and save the records one by one. The list is then refreshed and a
 * success notice is shown.
 */
package kd.ai.chatbi.plugin.externaltheme;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 台账类指标清单插件
 */
public class CbiTrdMetricListFormPlugin extends AbstractListPlugin {

    public static final String CBI_TRD_METRIC = "cbi_trd_metric";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        HyperLinkClickEvent clickEvent = args.getHyperLinkClickEvent();
        // The event source is cast to BillList to read the current row; its primary key is then
        // cast to long, so the key must be a numeric id.
        BillList billList = (BillList) clickEvent.getSource();
        // 获取选中行数据的主键id后去查询
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        long pkId = (long) selectedRow.getPrimaryKeyValue();
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, CBI_TRD_METRIC);
        // The record is loaded for a click on any column, but only a click on number with an
        // existing record opens it.
        if ("number".equals(fieldName) && rowData != null) {
            getView().invokeOperation("VIEW");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 执行发布
        if ("bar_publish".equals(operateKey)) {
            // 获取选中的数据
            List<Object> ids = args.getListSelectedData().stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            // With no rows selected, a tip is shown and the method returns, but the operation
            // itself is not cancelled.
            if (CollectionUtils.isEmpty(ids)) {
                getView().showTipNotification("请选择要执行的数据。");
                return;
            }
            // Each selected id is loaded and updated in its own call, so three selected rows mean
            // three loads and three updates; the status is written directly, without the bill's
            // save operation.
            for (Object id : ids) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle((Long) id, CBI_TRD_METRIC);
                dynamicObject.set("status", "announced");
                SaveServiceHelper.update(dynamicObject);
            }
            ((IListView) this.getView()).refresh();
            getView().showSuccessNotification("发布成功。");
        }
        // 执行下线
        if ("bar_offline".equals(operateKey)) {
            // 获取选中的数据
            List<Object> ids = args.getListSelectedData().stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ids)) {
                getView().showTipNotification("请选择要执行的数据。");
                return;
            }
            for (Object id : ids) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle((Long) id, CBI_TRD_METRIC);
                dynamicObject.set("status", "offline");
                SaveServiceHelper.update(dynamicObject);
            }
            ((IListView) this.getView()).refresh();
            getView().showSuccessNotification("下线成功。");
        }
    }
}
