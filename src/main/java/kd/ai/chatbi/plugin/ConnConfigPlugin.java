/*
 * Drives a dialog that edits one connection row of the parent form's "entryentity" grid. When
 * opened with a "data" custom parameter it is in edit mode: text values come from that JSON, while
 * theme, agent and workflow base data are read from the parent's selected row. Without the
 * parameter, a new random number is generated instead. visibleFlex shows only the fields that
 * match the chosen connection type and adapt mode, and runs again whenever either of them changes.
 * The "connect" operation tests a connection through DifyAiChatService and shows the returned
 * info; a successful save hands this form's data entity back to the parent.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.chatbi.service.chat.impl.DifyAiChatService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can restrict the theme lookup.
 */
public class ConnConfigPlugin extends AbstractFormPlugin  implements BeforeF7SelectListener {
    private static final String ENTRY_NUMBER = "conn_number";
    private static final String ENTRY_NAME = "conn_name";
    private static final String ENTRY_TYPE = "conn_type";

    private static final String ENTRY_ADAPT = "conn_adapt";
    private static final String ENTRY_THEME = "conn_theme";
    private static final String CONN_AGENT = "conn_agent";
    private static final String ENTRY_ENABLE = "conn_enable";
    private static final String ENTRY_DOMAIN = "conn_domain";
    private static final String ENTRY_WORKFLOWID = "conn_workflowid";
    private static final String ENTRY_GATEWAYAUTHTYPE = "conn_gatewayauthtype";

    private static final String ENTRY_GATEWAYAUTHCONFIG = "conn_gatewayauthconfig";
    private static final String ENTRY_APIKEY = "conn_apikey";
    private static final String ENTRY_MULTIPLEAPIKEY = "conn_multipleapikey";
    private static final String ENTRY_ACCOUNTID = "conn_accountid";
    private static final String ENTRY_ACCOUNTNAME= "conn_accountname";
    private static final String ENTRY_APPID= "conn_appid";
    private static final String ENTRY_APPSECRET= "conn_appsecret";
    private static final String ENTRY_GATEWAYPARAM = "conn_gatewayparam";
    private static final String ENTRY_PHONE = "conn_phone";

    private static final String ENTRY_ASSISTANT = "conn_agent_assistant_sync";

    private static final String ENTRY_REALNUMCHECK = "conn_realnumcheck";
    /**
     * The alphabet for generateRandomCode: 26 uppercase letters and 10 digits.
     */
    private static final String ALLOWED_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Read-only text with the result of the last successful connection test; visibleFlex hides it
     * and the connect operation shows it.
     */
    private static final String ENTRY_CONN_INFO = "conn_info";
    /**
     * Shared by all instances and used only through nextInt.
     */
    private static final SecureRandom random = new SecureRandom();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the theme field gets this listener, so beforeF7Select runs only when a theme is
        // being selected.
        BasedataEdit prodVerF7 = this.getView().getControl(ENTRY_THEME);
        prodVerF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject data = (JSONObject)formShowParameter.getCustomParam("data");
        // 编辑
        IFormView parentView = getView().getParentView();
        // The presence of the "data" parameter is the only sign that an existing row is being
        // edited.
        if(data != null){
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid = parentView.getControl("entryentity");
            // The parent grid's first selected row is taken as the row under edit; beforeF7Select
            // uses the same index to skip it.
            int selectRow = entryGrid.getSelectRows()[0];
            DynamicObject dynamicObject = entryEntity.get(selectRow);
            // Theme, agent and workflow id are read as base data objects from the parent row;
            // every other field below is read as a string from the JSON.
            MulBasedataDynamicObjectCollection themeList = (MulBasedataDynamicObjectCollection) dynamicObject.get(ENTRY_THEME);
            MulBasedataDynamicObjectCollection agentList = (MulBasedataDynamicObjectCollection) dynamicObject.get(CONN_AGENT);
            DynamicObject workFlowId = (DynamicObject) dynamicObject.get(ENTRY_WORKFLOWID);
            // Entries whose fbasedataid is null are removed in place before the collections are
            // copied into this form.
            themeList.removeIf(next -> next.getDynamicObject("fbasedataid") == null);
            agentList.removeIf(next -> next.getDynamicObject("fbasedataid") == null);
            getModel().setValue(ENTRY_NUMBER,data.getString(ENTRY_NUMBER));
            getModel().setValue(ENTRY_NAME,data.getString(ENTRY_NAME));
            getModel().setValue(ENTRY_TYPE,data.getString(ENTRY_TYPE));
            getModel().setValue(ENTRY_WORKFLOWID,workFlowId);
            // Adapt is set before theme and agent. propertyChanged clears both when adapt changes,
            // so this order keeps the loaded values if that event fires here.
            getModel().setValue(ENTRY_ADAPT,data.getString(ENTRY_ADAPT));
            getModel().setValue(ENTRY_THEME,themeList);
            getModel().setValue(CONN_AGENT,agentList);
            getModel().setValue(ENTRY_DOMAIN,data.getString(ENTRY_DOMAIN));
            getModel().setValue(ENTRY_GATEWAYAUTHTYPE,data.getString(ENTRY_GATEWAYAUTHTYPE));
            getModel().setValue(ENTRY_GATEWAYAUTHCONFIG,data.getString(ENTRY_GATEWAYAUTHCONFIG));
            getModel().setValue(ENTRY_APIKEY,data.getString(ENTRY_APIKEY));
            getModel().setValue(ENTRY_ACCOUNTID,data.getString(ENTRY_ACCOUNTID));
            getModel().setValue(ENTRY_ACCOUNTNAME,data.getString(ENTRY_ACCOUNTNAME));
            getModel().setValue(ENTRY_APPID,data.getString(ENTRY_APPID));
            getModel().setValue(ENTRY_APPSECRET,data.getString(ENTRY_APPSECRET));
            getModel().setValue(ENTRY_GATEWAYPARAM,data.getString(ENTRY_GATEWAYPARAM));
            getModel().setValue(ENTRY_PHONE,data.getString(ENTRY_PHONE));
            getModel().setValue(ENTRY_ASSISTANT,data.getString(ENTRY_ASSISTANT));
            getModel().setValue(ENTRY_REALNUMCHECK,data.getString(ENTRY_REALNUMCHECK));
        }else{
            // 新增
            getModel().setValue(ENTRY_NUMBER, generateRandomCode());
        }
        // Runs after all values are set, so visibility reflects the loaded type and adapt, or
        // their defaults for a new row.
        visibleFlex();
    }

    /**
     * Builds "Connect_" plus five characters drawn from ALLOWED_CHARS, for example
     * "Connect_7QX2B", giving 36^5 = 60,466,176 possible suffixes.
     */
    public static String generateRandomCode() {
        StringBuilder sb = new StringBuilder(5);
        for (int i = 0; i < 5; i++) {
            int randomIndex = random.nextInt(ALLOWED_CHARS.length());
            sb.append(ALLOWED_CHARS.charAt(randomIndex));
        }
        return String.format("%s_%s","Connect", sb.toString());
    }
    /**
     * Type decides the connection fields. "dify" shows api key, gateway auth and domain. "agent"
     * shows domain plus account, app, gateway param, phone, real number check and assistant sync.
     * "workflowengine" shows only the workflow id. Any other type, including null, leaves these
     * fields as they were.
     */
    private void visibleFlex() {
        String type = (String) getModel().getValue(ENTRY_TYPE);
        if("dify".equals(type)){
            getView().setVisible(Boolean.TRUE,new String[]{ENTRY_APIKEY, ENTRY_GATEWAYAUTHTYPE,ENTRY_GATEWAYAUTHCONFIG,ENTRY_DOMAIN});
            getView().setVisible(Boolean.FALSE,new String[]{ENTRY_WORKFLOWID,ENTRY_ACCOUNTNAME,ENTRY_ACCOUNTID,ENTRY_APPID,ENTRY_APPSECRET,ENTRY_GATEWAYPARAM,ENTRY_PHONE,ENTRY_REALNUMCHECK,ENTRY_ASSISTANT});
        }else if ("agent".equals(type)){
            getView().setVisible(Boolean.TRUE,new String[]{ENTRY_DOMAIN, ENTRY_ACCOUNTNAME,ENTRY_ACCOUNTID,ENTRY_APPID,ENTRY_APPSECRET,ENTRY_GATEWAYPARAM,ENTRY_PHONE,ENTRY_REALNUMCHECK,ENTRY_ASSISTANT});
            getView().setVisible(Boolean.FALSE,new String[]{ENTRY_WORKFLOWID,ENTRY_APIKEY,ENTRY_GATEWAYAUTHTYPE,ENTRY_GATEWAYAUTHCONFIG});
        }else if ("workflowengine".equals(type)){
            getView().setVisible(Boolean.TRUE,new String[]{ENTRY_WORKFLOWID});
            getView().setVisible(Boolean.FALSE,new String[]{ENTRY_APIKEY,ENTRY_DOMAIN,ENTRY_GATEWAYAUTHTYPE,ENTRY_GATEWAYAUTHCONFIG,ENTRY_ACCOUNTNAME,ENTRY_ACCOUNTID,ENTRY_APPID,ENTRY_APPSECRET,ENTRY_GATEWAYPARAM,ENTRY_PHONE,ENTRY_REALNUMCHECK,ENTRY_ASSISTANT});
        }
        // Hidden on every call, so the connection info appears again only after a new successful
        // connect test.
        getView().setVisible(Boolean.FALSE,new String[]{ENTRY_CONN_INFO});
        String adapt = (String) getModel().getValue(ENTRY_ADAPT);
        // Adapt decides theme and agent: "basic" and any unknown value hide both, "agent" shows
        // only agent, and "specified" shows only theme.
        if("basic".equals(adapt)){
            getView().setVisible(Boolean.FALSE,new String[]{ENTRY_THEME,CONN_AGENT});
        }else if ("agent".equals(adapt)){
            getView().setVisible(Boolean.FALSE,new String[]{ENTRY_THEME});
            getView().setVisible(Boolean.TRUE,new String[]{CONN_AGENT});
        }else if ("specified".equals(adapt)){
            getView().setVisible(Boolean.FALSE,new String[]{CONN_AGENT});
            getView().setVisible(Boolean.TRUE,new String[]{ENTRY_THEME});
        }else{
            getView().setVisible(Boolean.FALSE,new String[]{ENTRY_THEME,CONN_AGENT});
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(key.equals(ENTRY_TYPE)){
            visibleFlex();
        } else if (key.equals(ENTRY_ADAPT)){
            // After visibility is refreshed, both theme and agent are emptied, so a selection made
            // under the previous adapt mode is never kept.
            visibleFlex();
            getModel().setValue(ENTRY_THEME,null);
            getModel().setValue(CONN_AGENT,null);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation key is read from the var map entry "source.operateKey".
        String optKey = (String)args.getVarMap().get("source.operateKey");
        if("connect".equals(optKey)){
            // 测试连接
            JSONObject auth = new JSONObject();
            // Only domain, api key and the gateway auth fields are sent, which are the fields
            // visibleFlex shows for the "dify" type.
            auth.put("domain",getModel().getValue(ENTRY_DOMAIN));
            auth.put("apikey",getModel().getValue(ENTRY_APIKEY));
            auth.put("gatewayauthtype",getModel().getValue(ENTRY_GATEWAYAUTHTYPE));
            auth.put("gatewayauthconfig",getModel().getValue(ENTRY_GATEWAYAUTHCONFIG));
            DifyAiChatService difyAiChatService = new DifyAiChatService();
            // A null result is treated as a failed connection; any other result as success.
            JSONObject info = difyAiChatService.getInfo(auth);
            if(null != info){
                getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "ChatBiNewDbConfigPlugin_0", "ai-gai-cbi", new Object[0]));
                getView().setVisible(Boolean.TRUE,new String[]{ENTRY_CONN_INFO});
                // Name, description and tags go on separate lines; a missing key shows as "null"
                // through string concatenation.
                String str = "名称：" + info.getString("name");
                str = str + "\n描述：" + info.getString("description");
                str = str + "\n标签：" + info.getString("tags");
                getModel().setValue(ENTRY_CONN_INFO,str);
            }else{
                getView().setVisible(Boolean.FALSE,new String[]{ENTRY_CONN_INFO});
                getView().showTipNotification(ResManager.loadKDString("连接失败。", "ChatBiNewDbConfigPlugin_1", "ai-gai-cbi", new Object[0]));
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();

        // A null operation result also counts as success, so the entity is returned in that case
        // too.
        if (operateKey.equals("save") && (evt.getOperationResult() == null || evt.getOperationResult().isSuccess())) {
            DynamicObject dataEntity = getModel().getDataEntity();
            // The whole data entity of this form is returned to the parent view as the dialog's
            // result.
            this.getView().returnDataToParent(dataEntity);
        }

    }


    /**
     * Collects the theme ids already chosen on parent rows whose adapt is "specified", other than
     * the row being edited, and excludes
     * them with "id not in". When nothing is collected, an empty filter list is set.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IFormView parentView = getView().getParentView();
        DynamicObjectCollection rows = parentView.getModel().getEntryEntity("entryentity");
        List<Long> themeIds = new ArrayList<>();
        // -1 matches no index, so when adding a new row every parent row is checked.
        int editRow = -1;
        if (getView().getFormShowParameter().getCustomParam("data") != null) {
            EntryGrid entryGrid = parentView.getControl("entryentity");
            editRow = entryGrid.getSelectRows()[0];
        }
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                if (i == editRow) {
                    continue;
                }
                DynamicObject row = rows.get(i);
                String type = row.getString("conn_adapt");
                // Only rows in "specified" mode contribute, which is the only mode in which
                // visibleFlex shows the theme field.
                if("specified".equals(type)){
                    MulBasedataDynamicObjectCollection value = (MulBasedataDynamicObjectCollection) row.get("conn_theme");
                    if (value != null && !value.isEmpty()) {
                        // 去除基础资料为空的行
                        value.removeIf(next -> next.getDynamicObject("fbasedataid") == null);
                        for (DynamicObject item : value) {
                            // After the null entries are removed, each remaining item has a base
                            // data object, whose primary key is cast to Long.
                            Long id = (Long)item.getDynamicObject("fbasedataid").getPkValue();
                            themeIds.add(id);
                        }
                    }
                }

            }
        }
        List<QFilter> filters = new ArrayList<>();
        // With no collected ids, no "not in" filter is built and the lookup gets no extra
        // restriction.
        if(CollectionUtils.isNotEmpty(themeIds)){
            filters.add(new QFilter("id","not in",themeIds));
        }
        // 排除其他连接已指定的主题
        event.setCustomQFilters(filters);
    }
}
