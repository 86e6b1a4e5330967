/*
 * Drives a metric selection dialog. On data binding it loads the semantic configuration for the
 * caller's data model and fills a transfer list with its indicators, along with the caller's
 * labelKeyList. When OK is clicked, it returns the chosen data to the parent view and closes.
 */
package kd.ai.chatbi.plugin.agent;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AgentSelectNeedMetricPlugin extends AbstractFormPlugin{
	@Override
	public void registerListener(EventObject e) {
		// Clicks on the transfer container also reach click, but only btnok is acted on there.
		this.addClickListeners(new String[] { "transfercontainerap", "btnok" });
		super.registerListener(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		// The caller must pass datamodelid as a Long, because a missing value fails when it is
		// unboxed to long.
		long datamodelid = (Long) customParams.get("datamodelid");
		QFilter dataModelFilter = new QFilter("datamodelid", "=", datamodelid);
		DynamicObject load = BusinessDataServiceHelper.loadSingle("cbi_datamodel_semcnf", new QFilter[] { dataModelFilter });
		// When no configuration exists for this data model, the transfer list is left empty.
		if (load != null) {
			DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection("entryentity1");// 指标信息列表
			TransferContainer transferContainerDefaultStyle = (TransferContainer) this.getControl("transfercontainerap");// 穿梭列表控制
			List<TransferNode> transferNodeListData = new ArrayList<TransferNode>(16);// 源数据
			List<String> label1List = (List<String>) customParams.get("labelKeyList");
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				// Indicator keys are lowercased before becoming node ids, so selections carry the
				// lowercase form. For example, SalesAmt becomes salesamt.
				String fieldCode = dynamicObject.getString("indicatorkey").toLowerCase();// 指标key
				String displayName = dynamicObject.getString("indicator_name");// 指标名称
				transferNodeListData.add(new TransferNode(fieldCode, displayName, false));// key作为唯一标识
			}
			transferContainerDefaultStyle.setTransferListData(transferNodeListData, label1List);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btnok".equals(key)) {
			TransferContainer transferContainerDefaultStyle = (TransferContainer) this.getControl("transfercontainerap");// 穿梭列表控制
			//获取穿梭列表中已选择的数据
			List<Object> selectedIdsDefaultStyle = transferContainerDefaultStyle.getSelectedData();
			// A null selection is returned as isSelect false with an empty list. A non-null
			// selection, even an empty one, is returned as isSelect true, with a fresh empty list
			// in place of an empty selection.
			if(selectedIdsDefaultStyle==null) {
				Map<String, Object> map=new HashMap<String, Object>(16);
				map.put("isSelect", false);
				map.put("selectData", new ArrayList<Object>(16));
				this.getView().returnDataToParent(map);
			}else {
				Map<String, Object> map=new HashMap<String, Object>(2);
				map.put("isSelect", true);
				map.put("selectData", selectedIdsDefaultStyle.isEmpty()?new ArrayList<Object>(16):selectedIdsDefaultStyle);
				this.getView().returnDataToParent(map);
			}
			// The dialog closes after returning data on either branch.
			this.getView().close();
		}
	}
}
