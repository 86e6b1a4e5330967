/*
 * Guide page where the user picks exactly one data source from four card entries (Excel,
 * light-analysis model, business entity and database connection) before creating a dataset. A row
 * click in one entry clears the selections in the others, so the user effectively makes a single
 * choice. On "btnok" the selection is checked and a modal guide form matching the chosen source is
 * opened. When that guide closes, the callback closes this page too.
 */
package kd.ai.chatbi.plugin.dataset;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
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

/**
 * @description 新增数据集向导页面
 */
public class DataSetSelectFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Logs clicks from entries that none of the branches in entryRowClick handles.
     */
    private static final Log log = LogFactory.getLog(DataSetSelectFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {

        // The same listener is registered on all four entries; entryRowClick tells them apart by
        // entry key.
        EntryGrid entryList = (EntryGrid) this.getControl("excelentry");
        entryList.addRowClickListener(this);
        EntryGrid entryList2 = (EntryGrid) this.getControl("qingmodelentry");
        entryList2.addRowClickListener(this);
        EntryGrid entryList3 = (EntryGrid) this.getControl("kdmetaentry");
        entryList3.addRowClickListener(this);
        EntryGrid entryList4 = (EntryGrid) this.getControl("dbentry");
        entryList4.addRowClickListener(this);

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The clicked entry's key decides which of the other entries lose their selection.
        String entryKey = ((CardEntry) evt.getSource()).getEntryKey();
        CardEntry excelEntry = this.getControl("excelentry");
        CardEntry qingModelEntry = this.getControl("qingmodelentry");
        CardEntry kdMetaEntry = this.getControl("kdmetaentry");
        CardEntry dbEntry = this.getControl("dbentry");
        // The clicked entry keeps its own selection, while the other three are cleared.
        if ("excelentry".equals(entryKey)) { //excel表
            qingModelEntry.clearEntryState();
            kdMetaEntry.clearEntryState();
            dbEntry.clearEntryState();
        } else if ("qingmodelentry".equals(entryKey)) { //轻分析
            excelEntry.clearEntryState();
            kdMetaEntry.clearEntryState();
            qingModelEntry.clearEntryState();
            dbEntry.clearEntryState();
            this.getView().showTipNotification("该数据源还未开放，请选择其他数据源");
        } else if ("kdmetaentry".equals(entryKey)) { //业务实体
            excelEntry.clearEntryState();
            qingModelEntry.clearEntryState();
            dbEntry.clearEntryState();
        } else if ("dbentry".equals(entryKey)) { // 数据库连接
            excelEntry.clearEntryState();
            kdMetaEntry.clearEntryState();
            qingModelEntry.clearEntryState();
        } else {
            log.debug("entryRowClick do nothing");
        }
    }

    //点击确定按钮时触发
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate formOperate = (FormOperate) args.getSource();

        // Only the "btnok" operation is intercepted; other operations pass through unchanged.
        if ("btnok".equals(formOperate.getOperateKey())) {
            CardEntry excelEntry = this.getControl("excelentry");
            CardEntry qingModelEntry = this.getControl("qingmodelentry");
            CardEntry kdMetaEntry = this.getControl("kdmetaentry");
            CardEntry dbEntry = this.getControl("dbentry");

            int[] excelEntryRows = excelEntry.getSelectRows();
            int[] qingModelEntryRows = qingModelEntry.getSelectRows();
            int[] kdMetaEntryRows = kdMetaEntry.getSelectRows();
            int[] dbEntryRows = dbEntry.getSelectRows();

            // Any light-analysis selection stops handling with a tip, before the count check
            // below.
            boolean disabled = qingModelEntryRows.length > 0 ;
            if(disabled) {
                this.getView().showTipNotification("该数据源还未开放，请选择其他数据源");
                return;
            }
            // Counts the rows selected across the three offered sources. For example, one Excel
            // row plus one database row gives 2, which triggers the tip and cancels the operation.
            int rows = excelEntryRows.length + kdMetaEntryRows.length + dbEntryRows.length;

            if (1 != rows) {
                this.getView().showTipNotification("请选择一个数据源，再进行下一步操作");
                args.cancel = true;
                return;
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                //excel表数据源
                if (excelEntryRows.length == 1) {
                    formShowParameter.setFormId("gai_cbi_dataset_guide");
                    formShowParameter.setCaption("新增数据集");
                    //业务实体数据源
                } else if (kdMetaEntryRows.length == 1) {
                    formShowParameter.setFormId("gai_cbi_dataset_guide_biz");
                    formShowParameter.setCaption("新增数据集");
                    //数据库连接
                } else if (dbEntryRows.length == 1) {
                    formShowParameter.setFormId("gai_cbi_dataset_guide_db");
                    formShowParameter.setCaption("新增数据集");
                }

                // 设置弹出表单的大小
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("1256");
                styleCss.setHeight("750");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

                //关闭回调的标识
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_dataset_guide"));
                Map<String, Object> customParam = new HashMap<>();
                formShowParameter.setCustomParams(customParam);
                this.getView().showForm(formShowParameter);
                // Cancels the operation itself, because its work is done by opening the guide
                // form.
                args.cancel = true;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // When the guide opened by this page closes, this selection page closes as well.
        if ("gai_cbi_dataset_guide".equals(closedCallBackEvent.getActionId())) {
            // 关闭本弹窗
            this.getView().close();
        }
    }

}
