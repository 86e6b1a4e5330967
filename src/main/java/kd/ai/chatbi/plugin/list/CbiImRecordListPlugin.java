/*
 * Extends a chat record list so that each displayed row gets its question text filled in from
 * ChatRecordService, looked up by the row's request_id. A toolbar button opens a modal lookup list
 * of regenerated records for the one selected row. Clicks on the feedbacktype and traceid columns
 * open a feedback list or a content form instead of the default link action. The service sits in a
 * static field that the constructor assigns and the static nested data provider reads.
 */
package kd.ai.chatbi.plugin.list;

import java.sql.SQLException;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.ChatRecordService;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @descr 聊天列表插件
 */
public class CbiImRecordListPlugin extends AbstractListPlugin {

	/**
	 * Item key of the toolbar button that itemClick handles; other item keys only reach the base
	 * handler.
	 */
	private static final String VIEW_REPEAT_REQUEST_BILL_BTN = "viewrepeatrequest";
	private final static Log logger = LogFactory.getLog(CbiImRecordListPlugin.class);
	// 聊天支持服务
	private static ChatRecordService chatRecordService = null;

	/**
	 * Each new plugin replaces the shared static service; the nested provider has no plugin
	 * instance, so a plugin must be constructed before getData runs.
	 */
	public CbiImRecordListPlugin() {
		chatRecordService = new ChatRecordService();
	}
	//数据源设置
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// From here on, every page of rows the list loads passes through
		// BillListDataProvider.getData.
		args.setListDataProvider(new CbiImRecordListPlugin.BillListDataProvider());
	}

	/**
	 * 填充提问内容
	 */
	public static class BillListDataProvider extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int startIndex, int endIndex) {
			// Loads the page normally, then makes one service call per row to set askcontent; a
			// SQLException is logged and rethrown unchecked, which fails the whole page.
			DynamicObjectCollection rows = super.getData(startIndex, endIndex);

			rows.stream().forEach(row -> {
				Object frequest_id = row.get("request_id");
				try {
					String content = chatRecordService.getFcontentAnswer(frequest_id);
					row.set("askcontent", content);
				} catch (SQLException ex){
					logger.error("search askcontent is failed:{}",ex.getMessage());
					throw new RuntimeException(ex);
				}
			});
			return rows;
		}
	}

	/**
	 * 通过列表“查看重新生成记录”按钮，查看当前提问重新生成的最新记录内容，自动过滤到请求ID字段
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		if (VIEW_REPEAT_REQUEST_BILL_BTN.equals(evt.getItemKey())) {

			ListSelectedRowCollection selectedRows = this.getSelectedRows();

			// An empty selection does nothing, and more than one row shows a tip, so only a single
			// selected row goes further.
			if (selectedRows.size() == 0) {
				return;
			}

			if (selectedRows.size() > 1) {
				getView().showTipNotification("查看重新生成记录操作不支持多选");
				return;
			}

			String formId = ((IListView) this.getView()).getBillFormId();

			ListSelectedRow selectedRow = selectedRows.get(0);	//获取列表选中行
			Object pkid = selectedRow.getPrimaryKeyValue();	//从选中行中获取主键值

			// The selected row carries only the primary key, so the full record is loaded to read
			// repeatrequest and request_id.
			DynamicObject selectedRowData =
					BusinessDataServiceHelper.loadSingle(pkid,formId);	//重新load一下当前行

			// Records whose repeatrequest reads "0" are turned away with a tip.
			if ("0".equals(selectedRowData.getString("repeatrequest"))) {
				getView().showTipNotification("只有重新生成过的对话记录才允许查看");
				return;
			}

			String requestId = selectedRowData.getString("request_id");

			// Opens the cbi_chat_record list as a modal lookup, filtered so that requeryid equals
			// this record's request_id.
			ListShowParameter showParameter = new ListShowParameter();

			showParameter.setBillFormId("cbi_chat_record"); //显示的列表的ID
			showParameter.setFormId("bos_list"); //标准列表
			showParameter.setLookUp(true);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);

			showParameter.setShowApproved(true);
			showParameter.setShowUsed(true);

			QFilter filter = new QFilter("requeryid", "=", requestId);
			showParameter.getListFilterParameter().setFilter(filter);

			// Fixes the modal at 1000px by 620px.
			StyleCss sty = new StyleCss();
			sty.setHeight("620px");
			sty.setWidth("1000px");
			showParameter.getOpenStyle().setInlineStyleCss(sty);

			this.getView().showForm(showParameter);

		}

	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String filedName = args.getFieldName();

		// Cancelling first stops the default link action even when the feedback type is not "2",
		// so such clicks open nothing.
		if (StringUtils.equals(filedName,"feedbacktype")) {
			args.setCancel(true);
			BillListHyperLinkClickEvent source =
					(BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();

			//获取当前行信息
			Object pkid = source.getCurrentRow().getPrimaryKeyValue();
			String formId = ((IListView) this.getView()).getBillFormId();
			DynamicObject tempRowData =
					BusinessDataServiceHelper.loadSingle(pkid,formId);

			//反馈类型为2时显示当前反馈详情记录
			String feedbackType = tempRowData.getString("feedbacktype");

			// Only feedback type "2" opens the feedback list, filtered on imrecordid equal to the
			// clicked row's primary key, as a non-modal window.
			if (StringUtils.equals(feedbackType,"2")) {
				ListShowParameter showParameter = new ListShowParameter();

				showParameter.setBillFormId("cbi_chat_feedback"); //显示的列表的ID
				showParameter.setFormId("bos_list"); //标准列表
				showParameter.setLookUp(true);
				showParameter.getOpenStyle().setShowType(ShowType.NonModal);


				showParameter.setShowApproved(true);
				showParameter.setShowUsed(true);

				QFilter filter = new QFilter("imrecordid", "=", pkid);
				showParameter.getListFilterParameter().setFilter(filter);

				StyleCss sty = new StyleCss();
				sty.setHeight("580px");
				sty.setWidth("900px");
				showParameter.getOpenStyle().setInlineStyleCss(sty);

				this.getView().showForm(showParameter);
			}
		} else if (StringUtils.equals(filedName, "traceid")) {
			// Cancels the default action so that only the content form below opens for a traceid
			// click.
			args.setCancel(true);
			BillListHyperLinkClickEvent source =
					(BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();

			//获取当前行信息
			Object pkid = source.getCurrentRow().getPrimaryKeyValue();
			String formId = ((IListView) this.getView()).getBillFormId();
			DynamicObject tempRowData =
					BusinessDataServiceHelper.loadSingle(pkid,formId);

			tempRowData.getString("feedbacktype");

				// Opens the content form in a new main tab in view mode, passing the list's form
				// id and the row's primary key as custom parameters so that form can load the same
				// record.
				FormShowParameter showParameter = new FormShowParameter();

				showParameter.setFormId("cbi_chat_record_content"); //显示的表单ID
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setCustomParam("formId",formId);
				showParameter.setCustomParam("pkid",pkid);



				this.getView().showForm(showParameter);
		}
	}
}
