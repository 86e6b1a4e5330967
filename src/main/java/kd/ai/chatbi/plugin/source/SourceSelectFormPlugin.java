/*
 * Lets the user pick a data source kind by clicking a row in one of seven card entries, then opens
 * the matching guide form as a modal dialog. registerListener attaches this plugin to every entry
 * grid, and entryRowClick clears the selection state of the other entries and picks a guide form
 * id. For the three database entries it also picks a database type, which is passed to the guide
 * as a custom parameter. When the guide closes with non-empty return data, that data is passed to
 * the parent view and this form closes.
 */
package kd.ai.chatbi.plugin.source;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.plugin.dataset.DataSetSelectFormPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SourceSelectFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

	private static final Log log = LogFactory.getLog(DataSetSelectFormPlugin.class);

	@Override
	public void registerListener(EventObject evt) {
		// All seven entries share this plugin as their listener, so entryRowClick tells them apart
		// only by entry key.
		EntryGrid entryGrid = this.getControl("excelentry");
		entryGrid.addRowClickListener(this);
		
		EntryGrid kdMetaEntryGrid = this.getControl("kdmetaentry");
		kdMetaEntryGrid.addRowClickListener(this);
		
		EntryGrid dbEntryGrid = this.getControl("dbentry");
		dbEntryGrid.addRowClickListener(this);
		EntryGrid pgDbEntryGrid = this.getControl("dbentry1");
		pgDbEntryGrid.addRowClickListener(this);
		EntryGrid orDbEntryGrid = this.getControl("dbentry2");
		orDbEntryGrid.addRowClickListener(this);
		EntryGrid trdGrid = this.getControl("trdentry");
		trdGrid.addRowClickListener(this);
		EntryGrid dataCloudGrid = this.getControl("datacloudentry");
		dataCloudGrid.addRowClickListener(this);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// The event source is cast to CardEntry so the key of the clicked entry can be read.
		String entryKey = ((CardEntry) evt.getSource()).getEntryKey();
		CardEntry excelEntry = this.getControl("excelentry");
		CardEntry kdMetaEntry = this.getControl("kdmetaentry");
		CardEntry dbEntry = this.getControl("dbentry");
		CardEntry pgDbEntry = this.getControl("dbentry1");
		CardEntry orDbEntry = this.getControl("dbentry2");
		CardEntry trdEntry = this.getControl("trdentry");
		CardEntry dataCloudEntry = this.getControl("datacloudentry");
		String formId = "";
		// Stays empty unless a database entry was clicked, yet it is still put into the custom
		// parameters below.
		String datasourceType = "";
		
		if ("excelentry".equals(entryKey)) {
			// Clearing the other entries' state leaves a selected card in at most the clicked
			// entry.
			kdMetaEntry.clearEntryState();
			dbEntry.clearEntryState();
			pgDbEntry.clearEntryState();
			orDbEntry.clearEntryState();
			trdEntry.clearEntryState();
			dataCloudEntry.clearEntryState();
			formId = "cbi_datasource_guide_ods";
		} else if("kdmetaentry".equals(entryKey)) {
			dbEntry.clearEntryState();
			pgDbEntry.clearEntryState();
			orDbEntry.clearEntryState();
			excelEntry.clearEntryState();
			trdEntry.clearEntryState();
			dataCloudEntry.clearEntryState();
			formId = "cbi_datasource_guide_biz";
		} else if ("dbentry".equals(entryKey) || "dbentry1".equals(entryKey) || "dbentry2".equals(entryKey)) {
			excelEntry.clearEntryState();
			kdMetaEntry.clearEntryState();
			dbEntry.clearEntryState();
			pgDbEntry.clearEntryState();
			orDbEntry.clearEntryState();
			trdEntry.clearEntryState();
			dataCloudEntry.clearEntryState();
			formId = "cbi_datasource_guide_db";

			boolean isDbEntry = "dbentry".equals(entryKey);
			boolean isPgDbEntry = "dbentry1".equals(entryKey);
			// For example, "dbentry1" gives isDbEntry false and isPgDbEntry true, so "PostgreSQL".
			// "dbentry2" makes both flags false, so it falls through to "Oracle".
			datasourceType = isDbEntry ? "MySQL" : isPgDbEntry ? "PostgreSQL" : "Oracle";
		} else if ("trdentry".equals(entryKey)) {
			dbEntry.clearEntryState();
			pgDbEntry.clearEntryState();
			orDbEntry.clearEntryState();
			excelEntry.clearEntryState();
			kdMetaEntry.clearEntryState();
			dataCloudEntry.clearEntryState();
			formId = "cbi_datasource_guide_trd";
		} else if ("datacloudentry".equals(entryKey)) {
			dbEntry.clearEntryState();
			pgDbEntry.clearEntryState();
			orDbEntry.clearEntryState();
			excelEntry.clearEntryState();
			kdMetaEntry.clearEntryState();
			trdEntry.clearEntryState();
			formId = "cbi_ds_guide_datacloud";
		} else {
			log.debug("entryRowClick do nothing");
		}

		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId(formId);
		fsp.setCaption("新增数据源");
		// This action id must match the one checked in closedCallBack, or the guide's result is
		// ignored.
		fsp.setCloseCallBack(new CloseCallBack(this, "cbi_datasource_guide"));

		Map<String, Object> param = new HashMap<>(1);
		param.put("datasource_select_type", datasourceType);
		fsp.setCustomParams(param);
		this.getView().showForm(fsp);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		if ("btnok".equals(formOperate.getOperateKey())) {	

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("cbi_datasource_guide".equals(actionId)) {
			// A null or empty map leaves this form open, so closing the guide without a result
			// keeps the user here.
			Map<String, Object> retData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (retData != null && retData.size() > 0) {
				// Boolean.TRUE.equals treats a missing or non-Boolean flag as false. The
				// notification is then skipped, but the data is still returned and the form
				// closed.
				if (Boolean.TRUE.equals(retData.get("dataSetCreateSuccess"))) {
					this.getView().showSuccessNotification("新增数据源成功。");
				}
				this.getView().returnDataToParent(retData);
				this.getView().close();
			}
		}
	}
}
