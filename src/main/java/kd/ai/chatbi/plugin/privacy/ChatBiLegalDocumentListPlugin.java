/*
 * Lists only current legal documents, those flagged "A", and handles two row operations. "inspect"
 * opens the stored URL of the selected row in the browser. "updatelog" opens a non-modal list of
 * historical legal documents for the selected row's code. That code is passed in the "data" custom
 * parameter, which ChatBiHistoricalLDListPlugin reads to filter its rows.
 */
package kd.ai.chatbi.plugin.privacy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChatBiLegalDocumentListPlugin extends AbstractListPlugin {
	private static final String CBI_LEGAL_DOCUMENT = "chatbi_legal_document";
	/**
	 * 在操作执行之后
	 *
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Both branches act on the current selected row only. With no selection, nothing happens.
		if("inspect".equals(args.getOperateKey())){
			IListView view=(IListView) getView();
			ListSelectedRow listSelectedRow= view.getCurrentSelectedRowInfo();
			if(listSelectedRow!=null){
				Object pkId= listSelectedRow.getPrimaryKeyValue();
				showLegalDocument(pkId);
			}
		}else if("updatelog".equals(args.getOperateKey())){
			IListView view=(IListView) getView();
			ListSelectedRow listSelectedRow= view.getCurrentSelectedRowInfo();
			if(listSelectedRow==null){
				return;
			}
			Object pkId= listSelectedRow.getPrimaryKeyValue();
			DynamicObject dynamicObject= BusinessDataServiceHelper.loadSingle(pkId,CBI_LEGAL_DOCUMENT);
			IFormView iview=this.getView();
			ListShowParameter  showParameter = new ListShowParameter();
			// The key must be "code" because the opened list reads exactly that entry.
			Map<String, String> data = new HashMap<>(2);
			data.put("code",dynamicObject.getString("code"));
			showParameter.setCustomParam("data",data);
			// Opens the "chatbi_historical_ld" bill in the standard list form, sized 1100 by 650
			// pixels.
			showParameter.setFormId("bos_listf7");
			showParameter.setBillFormId("chatbi_historical_ld");
			showParameter.getOpenStyle().setShowType( ShowType.NonModal);
			StyleCss sty = new StyleCss();
			sty.setHeight("650px");
			sty.setWidth("1100px");
			showParameter.getOpenStyle().setInlineStyleCss(sty);
			iview.showForm(showParameter);
		}
	}

	private void showLegalDocument(Object pkId) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, CBI_LEGAL_DOCUMENT);

		String url = dynamicObject.get("url").toString();
		this.getView().openUrl(url);


	}

	@Override
	public void setFilter(SetFilterEvent args){
		super.setFilter(args);
		List<QFilter> qFilters=args.getQFilters();
		// Rows flagged "B", which ChatBiLegalDocumentBillPlugin saves as history copies, are
		// hidden here and reached only through "updatelog".
		QFilter qFilter=new QFilter("ishistorical","=","A");

		qFilters.add(qFilter);
	}
}
