/*
 * Lists an agent's analysis configurations and validates them before they are enabled.
 * Initialization prepares the configuration for the agent base id that is passed in, and caches
 * the page id that is also passed in. A click on the card panel opens the selected row's bill in
 * the current form and forwards that cached page id. A custom data provider rewrites picture paths
 * as the rows load. The "enable" operation is cancelled when a record lacks a keyword or an
 * analysis entry lacks its measure or date settings.
 */
package kd.ai.chatbi.plugin.agent;

import java.util.EventObject;

import kd.ai.chatbi.common.enums.AgentTabEnum;
import kd.ai.chatbi.common.utils.CbiUtils;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CbiAgentAnalysisListPlugin extends AbstractListPlugin {

    private static final String CARD_FLEX = "cardflexpanelap2";

    @Override
    public void initialize() {
        super.initialize();
        AgentInfoService agentInfoService = (AgentInfoService)ServiceFactory.getService("AgentInfoService");
        Object agentBaseId = this.getView().getFormShowParameter().getCustomParam("agentInfo_agentBaseId");
        // The agent base id is parsed from its string form, so the custom parameter must be
        // present and numeric; a null value becomes "null" and makes parseLong throw.
        agentInfoService.initialAnalysisConfig(Long.parseLong(String.valueOf(agentBaseId)));
        Object agentPageId= this.getView().getFormShowParameter().getCustomParam("agentPageId");
        if(null != agentPageId) {
            // This is cached so that showBill can pass the same page id to each bill it opens.
            this.getPageCache().put("agentPageId", String.valueOf(agentPageId));
        }
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container cardPanel = (Container)this.getView().getControl(CARD_FLEX);
        // This routes clicks on the card panel to click(), which checks the key against CARD_FLEX.
        cardPanel.addClickListener(this);
    }
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every page of list data then passes through BillListDataProvider.getData.
        args.setListDataProvider(new BillListDataProvider());
    } 
    
    // Prefixes stored picture paths with the server host
    public static class BillListDataProvider extends ListDataProvider{
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Rows are changed in place and the same collection is returned, so rows with an empty
            // picture path keep it unchanged. For example, "/img/a.png" becomes the host followed
            // by "/img/a.png".
            rows.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("picturefield")))
                    .forEach(dynamicObject -> {
                        String url =  CbiUtils.getHost() + dynamicObject.getString("picturefield");
                        dynamicObject.set("picturefield", url);
            });
            return rows;
        }
    }    

    @Override
    public void click(EventObject evt){
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(CARD_FLEX.equals(key)){
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            if(listSelectedRow != null){
                Object pkId =  listSelectedRow.getPrimaryKeyValue();
                // The caption of the opened bill is the selected row's name.
                showBill(pkId, listSelectedRow.getName());
            }
            // The selection is cleared after every card click, including when no row was selected.
            list.selectRows(new int[0]);
        }
    } 
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("enable".equals(opKey)) {
        	// Every selected row is validated, and each primary key must be a Long.
        	for (ListSelectedRow selectedRow : args.getListSelectedData()) {
        	Long pkId = (Long) selectedRow.getPrimaryKeyValue();
        	QFilter[] qFilters = new QFilter[] { new QFilter("id", "=", pkId) };
        	// Each result row carries one entry row with the header fields repeated, so row 0
        	// supplies the name and keyword.
        	DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(((ListView)this.getView()).getBillFormId(),"name,keyword,entryentity.type,entryentity.measure,entryentity.datetype,entryentity.datevalue",qFilters);
        	DynamicObject dynamicObject = dynamicObjects.get(0);
            String name = dynamicObject.getString("name");
            String keyword = dynamicObject.getString("keyword");
            
            // A missing keyword cancels the whole operation at the first offending record, and the
            // records after it are not checked.
            if (StringUtils.isEmpty(keyword)){
            	getView().showTipNotification(name+"，触发词不能为空");
            	args.setCancel(true);
            	return;
            }
            
        	for (DynamicObject entry : dynamicObjects) {
				String type = entry.getString("entryentity.type");
				// Only entries of type "analysis" need a measure and both a date type and a date
				// value. Other entry types pass without checks.
				if ("analysis".equals(type)) {
					String measure = entry.getString("entryentity.measure");
					if (StringUtils.isEmpty(measure)){
		            	getView().showTipNotification(name+"，分析指标不能为空");
		            	args.setCancel(true);
		            	return;
		            }
					String datetype = entry.getString("entryentity.datetype");
					String datevalue = entry.getString("entryentity.datevalue");
					if (StringUtils.isEmpty(datetype) || StringUtils.isEmpty(datevalue)){
		            	getView().showTipNotification(name+"，默认分析时间不能为空");
		            	args.setCancel(true);
		            	return;
		            }
				}
			}
        	}
        	
        }
    }
    
    public void showBill(Object pkId, String name) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
        bsp.setFormId(AgentTabEnum.agent_analysis.getBillKey());
        bsp.setPkId(pkId);
        bsp.setCaption(name);
        // The "operate" custom parameter must hold the exact name of an OperationStatus constant.
        // Otherwise valueOf throws, and a missing parameter fails at toString.
        OperationStatus operationStatus = OperationStatus.valueOf(this.getView().getFormShowParameter().getCustomParam("operate").toString());
        bsp.setStatus(operationStatus);
        // The opened bill is given this list view's page id.
        bsp.setPageId(this.getView().getPageId());
        bsp.setCustomParam("agentPageId", this.getPageCache().get("agentPageId"));
        this.getView().showForm(bsp);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In view status, the enable and disable labels are emptied, so they show no text.
        if(status == OperationStatus.VIEW ){
            this.setLabelInvisible("enable");
            this.setLabelInvisible("disable");
        }
    }

    /**
     * This empties the label's text rather than changing its visibility.
     */
    private void setLabelInvisible(String btn){
        Label label = (Label)this.getControl(btn);
        label.setText("");
    }
}
