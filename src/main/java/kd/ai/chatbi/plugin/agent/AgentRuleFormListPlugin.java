/*
 * After an enable or disable operation on the list, reloads each selected row's record and sets
 * its enable flag to match the operation where it differs. The changed records are saved together,
 * then the list is refreshed and a success message is shown.
 */
package kd.ai.chatbi.plugin.agent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AgentRuleFormListPlugin extends AbstractListPlugin{
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String operateKey = evt.getOperateKey();
		// The operation key alone decides the target state: enable means true and disable means
		// false.
		if("enable".equals(operateKey) || "disable".equals(operateKey)) {
			String formId = ((IListView)getView()).getBillFormId();
			BillList billList = (BillList)this.getControl("billlistap");
			ListSelectedRowCollection listSelectedRowCol = billList.getSelectedRows();
			boolean enable = "enable".equals(operateKey);
			if(listSelectedRowCol!=null && !listSelectedRowCol.isEmpty()){
				List<DynamicObject> update = new ArrayList<DynamicObject>(8);
				DynamicObject tempRowData = null;
				for (ListSelectedRow tempRowDataId : listSelectedRowCol) {
					tempRowData = BusinessDataServiceHelper.loadSingle(tempRowDataId.getPrimaryKeyValue(), formId);
					// A record that fails to load is skipped, as is one already in the target
					// state. For example, with three selected rows of which one is already
					// enabled, only two are saved.
					if(tempRowData!=null && tempRowData.getBoolean("enable")!=enable) {
						tempRowData.set("enable",enable);
						update.add(tempRowData);
					}
				}
				if(!update.isEmpty()){
					// The message shows the length of the array that save returns. When no row
					// needed a change, nothing is saved, refreshed or shown.
					Object[] result = SaveServiceHelper.save(update.toArray(new DynamicObject[]{}));
					((IListView)getView()).refresh();
					this.getView().showSuccessNotification("更新成功"+result.length+"条。"); 
				}
			}
		}
	}
}
