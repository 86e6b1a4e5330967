/*
 * Drives a form where the user picks a data center and some assistants, then returns the choice to
 * the opening page. On creation, the connection values passed by the parent page are copied into
 * the page cache and matched to a cmapp_datacenter record by account id; choosing a data center in
 * the F7 field repeats the lookup for that center. Each lookup gets an access token from
 * XhAccessTokenHelper and asks AgentAssistantSynService for the assistants that fill the
 * entryentity grid. The OK click packs the selected rows, the cached connection values and the
 * data-center details into one JSON object for the parent page. The page cache is shared state and
 * must be filled in afterCreateNewData before the F7 and OK handlers read it.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.auth.impl.XhAccessTokenHelper;
import kd.ai.chatbi.service.assistant.AgentAssistantSynService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CbiAssistantSynPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, AfterF7SelectListener {

    private final static String BTNNEXT = "btnnext";
    private final static String BTNOK = "btnok";


    private final static String ENTITY_DOMAIN = "domain";
    private final static String ENTITY_DATACENTER = "datacenter";
    private final static String ENTITY_DATACENTER_NAME = "dcname";
    private final static String ENTITY_REALNUMCHECK = "realnumcheck";
    private final static String ENTITY_LOGO = "logo";
    private final static String ENTITY_NUMBER = "number";
    private final static String ENTITY_CODE = "code";
    private final static String ENTITY_ASISTANTNAME = "name";
    private final static String ENTITY_DESCRIPTION = "desc";
    private final static String ENTITY_INTRODUCE = "introduce";
    private final static String ENTITY_SELF_INTRODUCE = "selfintroduction";
    private final static String ENTITY_QUESTIONS = "questions";
    private final static String ENTITY_ASSISTANT_ID = "assistantid";
    /**
     * Key of the assistant grid entry, the same entity that afterF7Select and beforeClick address
     * by the literal "entryentity".
     */
    private final static String ENTITY_ASSISTANT = "entryentity";
    // 父页面传入的连接信息，存入页面缓存
    private final static String[] CONN_CACHE_KEYS = {"appId", "appSecret", "phone", "gatewayparam"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Of the two button keys, only BTNOK is registered, and its clicks reach beforeClick.
        this.addClickListeners(new String[]{BTNOK});
        // The F7 listeners on the data-center field route selections to beforeF7Select and
        // afterF7Select.
        BasedataEdit dataCenterEdit = (BasedataEdit) this.getView().getControl(ENTITY_DATACENTER);
        dataCenterEdit.addBeforeF7SelectListener(this);
        dataCenterEdit.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dataCenter = (DynamicObject) getModel().getValue(ENTITY_DATACENTER);
        // Besides building the map, this call fills the page cache; an empty map means no data
        // center matches the parent page's accountId.
        Map<String, String> assistConnMap = this.getAssistConnMap();
        if (!assistConnMap.isEmpty()) {
            // Preselects the data center found for the parent page's account, so beforeClick has
            // one even if the user never opens the F7 list.
            getModel().setValue(ENTITY_DATACENTER, Long.parseLong(assistConnMap.get("id")));
            // 初始化第二界面,赋数据中心名称, 列表展示该数据中心的所有助手
            List<JSONObject> assistantList = new ArrayList<>(50);
            // A failed token or list request shows its message and leaves the grid and the header
            // fields unset.
            try {
                assistantList = this.getAssistantList(assistConnMap);
            } catch (Exception exception) {
                this.getView().showMessage("获取助手失败", exception.getMessage(), MessageTypes.Default);
                return;
            }
            // The domain comes from the parent page's parameters, and the name comes from the
            // data-center record.
            this.initAssistantFormList(assistantList, assistConnMap.get("domain"), assistConnMap.get("name"));
        } else {
            this.getView().showErrorNotification("当前企业下暂无配置域名信息，请前往“企业ERP连接”配置域名信息。");
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.getProperty().getName();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // 1. 根据当前选中行，查询数据中心
        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        // Closing the F7 list without a selected row changes nothing.
        if (!ObjectUtils.isEmpty(listSelectedRow)) {
            Object pk = listSelectedRow.getPrimaryKeyValue();
            DynamicObject dataCenter = BusinessDataServiceHelper.loadSingle(pk, "cmapp_datacenter");

            // 2.我的助手
            Map<String, String> assistConnMap = new HashMap<>();
            // The connection values come from the page cache filled in afterCreateNewData, not
            // from the parent page again.
            for (String key : CONN_CACHE_KEYS) {
                assistConnMap.put(key, this.getPageCache().get(key));
            }
            // accountId and domain are taken from the newly chosen data center, so the token
            // request targets that center.
            assistConnMap.put("id", dataCenter.getString("id"));
            assistConnMap.put("accountId", dataCenter.getString("accountid"));
            String name = dataCenter.getString("name");
            String domain = dataCenter.getString("domain");
            assistConnMap.put("domain", domain);

            // 3. 根据映射，查询助手
            List<JSONObject> assistantList = new ArrayList<>(50);
            try {
                // An exception is shown as a message and the rows are cleared here.
                assistantList = this.getAssistantList(assistConnMap);
            } catch (Exception e) {
                this.getView().showMessage("获取助手失败", e.getMessage(), MessageTypes.Default);
                this.getModel().deleteEntryData("entryentity");
                return;
            }

            if (assistantList != null && !assistantList.isEmpty()) {
                this.initAssistantFormList(assistantList, domain, name);
            } else {
                // Reached on an empty list or a null list (no token); initAssistantFormList clears rows
                // from a previous data center so they cannot be returned with the new one, and
                // shows the matching notification.
                this.initAssistantFormList(assistantList, domain, name);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only the OK button's key is acted on; other clicks pass through.
        String key = ((Control) evt.getSource()).getKey();
        // 确定按钮，回调参数
        if (BTNOK.equals(key)) {
            JSONObject assistantConfig = new JSONObject();
            String realNumCheck = "true";
            String assiatantType = "1";
            String sourceType = "1";

            DynamicObject dataCenter = (DynamicObject) this.getModel().getValue(ENTITY_DATACENTER);
            // Without a data center, the click is cancelled and the form closes with nothing
            // returned to the parent page.
            if (dataCenter == null) {
                evt.setCancel(true);
                getView().close();
                return;
            }
            // The tenant id is written into every exported assistant as tenantId.
            String tid = dataCenter.getString("tid");

            EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
            // Only the rows the user selected are exported, in the order of getSelectRows; with
            // none selected, an empty assistantList is still returned.
            int[] selectRows = grid.getSelectRows();
            JSONArray assistantList = new JSONArray();
            JSONObject assistantItem;
            for (int rowIndex : selectRows) {
                assistantItem = new JSONObject();
                assistantItem.put(ENTITY_NUMBER, getModel().getValue(ENTITY_NUMBER, rowIndex));
                assistantItem.put(ENTITY_CODE, getModel().getValue(ENTITY_CODE, rowIndex));
                assistantItem.put(ENTITY_ASISTANTNAME, getModel().getValue(ENTITY_ASISTANTNAME, rowIndex));
                assistantItem.put(ENTITY_LOGO, getModel().getValue(ENTITY_LOGO, rowIndex));
                assistantItem.put(ENTITY_DESCRIPTION, getModel().getValue(ENTITY_DESCRIPTION, rowIndex));
                assistantItem.put(ENTITY_INTRODUCE, getModel().getValue(ENTITY_INTRODUCE, rowIndex));
                assistantItem.put(ENTITY_SELF_INTRODUCE, getModel().getValue(ENTITY_SELF_INTRODUCE, rowIndex));
                // The questions field holds JSON array text, which is parsed so the parent page
                // receives an array, not a string.
                assistantItem.put(ENTITY_QUESTIONS,
                        JSONArray.parseArray((String) getModel().getValue(ENTITY_QUESTIONS, rowIndex)));
                assistantItem.put("assiatantType", assiatantType);
                assistantItem.put("sourceType", sourceType);
                assistantItem.put("tenantId", tid);
                assistantList.add(assistantItem);
            }

            // 返回父页面
            assistantConfig.put(ENTITY_DOMAIN, this.getModel().getValue(ENTITY_DOMAIN));
            // The datacenter key carries the data center's account id, not its record id.
            assistantConfig.put(ENTITY_DATACENTER, dataCenter.getString("accountid"));
            // The credentials and phone are read back from the page cache and returned under
            // lower-case keys such as appid.
            assistantConfig.put("appid", this.getPageCache().get("appId"));
            assistantConfig.put("appsecret", this.getPageCache().get("appSecret"));
            assistantConfig.put("phone", this.getPageCache().get("phone"));
            assistantConfig.put("gatewayparam", this.getPageCache().get("gatewayparam"));
            assistantConfig.put("dataCenterName", dataCenter.getString("name"));
            assistantConfig.put(ENTITY_REALNUMCHECK, realNumCheck);
            assistantConfig.put("assistantList", assistantList);
            this.getView().returnDataToParent(assistantConfig);
            // The form is closed only after the data has been handed to the parent page.
            this.getView().close();
        }
    }

    /**
     * 父页面传入的连接：应用与手机号等存入页面缓存；连接的账套有对应数据中心时，返回连接信息及数据中心的 id、名称，否则返回空
     */
    private Map<String, String> getAssistConnMap() {
        Map<String, Object> conn = this.getView().getFormShowParameter().getCustomParams();
        for (String key : CONN_CACHE_KEYS) {
            // Each of these parameters is cast to String, so it must be a String or null, or the
            // cast throws.
            this.getPageCache().put(key, (String) conn.get(key));
        }
        Map<String, String> assistConnMap = new HashMap<>();
        // Finds the data center whose accountid equals the accountId passed by the parent page.
        DynamicObject dataCenter = BusinessDataServiceHelper.loadSingle("cmapp_datacenter",
                new QFilter[]{new QFilter("accountid", "=", conn.get("accountId"))});
        if (dataCenter != null) {
            // Every parameter is copied with a String cast; the id and name put next overwrite any
            // parameters with those keys.
            conn.forEach((key, value) -> assistConnMap.put(key, (String) value));
            assistConnMap.put("id", dataCenter.getString("id"));
            assistConnMap.put("name", dataCenter.getString("name"));
        }
        return assistConnMap;
    }

    /**
     * 获取助手
     */
    private List<JSONObject> getAssistantList(Map<String, String> assistConnMap) throws Exception {
        // 1. 获取访问token
        Map<String, Object> params = new HashMap<>(8);
        // The domain and accountId taken here decide which server and account the token belongs
        // to.
        params.put("domain",assistConnMap.get("domain"));
        params.put("phone",assistConnMap.get("phone"));
        params.put("appId",assistConnMap.get("appId"));
        params.put("appSecret",assistConnMap.get("appSecret"));
        params.put("accountId",assistConnMap.get("accountId"));
        XhAccessTokenHelper xhAccessTokenHelper =
                (XhAccessTokenHelper) ServiceFactory.getService("XhAccessTokenHelper");
        // A blank token returns null instead of throwing; initAssistantFormList treats null as a
        // connection failure and an empty list as missing assistant rights.
        String accessToken = xhAccessTokenHelper.getAccessToken(params);
        if (StringUtils.isBlank(accessToken)) {
            return null;
        }

        // 2. 根据token查询助手列表
        AgentAssistantSynService assistantSynService = new AgentAssistantSynService();
        return assistantSynService.getAssistantList(assistConnMap.get("domain"), accessToken, null);
    }

    /**
     * 第二界面加载 赋值信息
     */
    private void initAssistantFormList(List<JSONObject> assistantList, String domain, String dcName) {
        // The domain and data-center name are set first, even when the list is null or empty.
        this.getModel().setValue(ENTITY_DOMAIN, domain);
        this.getModel().setValue("dcname", dcName);
        // 填充行数据
        if (assistantList != null && assistantList.size() > 0) {
            // Old rows are deleted before one new row per assistant is created, so grid row i
            // matches list element i.
            this.getModel().deleteEntryData(ENTITY_ASSISTANT);
            this.getModel().batchCreateNewEntryRow(ENTITY_ASSISTANT, assistantList.size());
            JSONObject assistantVo;
            for (int rowIndex = 0; rowIndex < assistantList.size(); rowIndex++) {
                assistantVo = assistantList.get(rowIndex);
                getModel().setValue("logo", assistantVo.getString("logo"), rowIndex);
                getModel().setValue(ENTITY_NUMBER, assistantVo.getString(ENTITY_NUMBER), rowIndex);
                getModel().setValue(ENTITY_CODE, assistantVo.getString(ENTITY_CODE), rowIndex);
                getModel().setValue("name", assistantVo.getString("name"), rowIndex);
                getModel().setValue("desc", assistantVo.getString("desc"), rowIndex);
                // The response's assistantId is stored in the assistantid field.
                getModel().setValue(ENTITY_ASSISTANT_ID, assistantVo.getString("assistantId"), rowIndex);
            }
        } else {
            // The grid is cleared here too, so rows from a previously chosen data center are not
            // left behind.
            this.getModel().deleteEntryData(ENTITY_ASSISTANT);
            String msg = "所选数据中心连接失败，请前往“企业ERP连接”检查域名信息配置是否正确。";
            // A null list, from a blank token, keeps the connection-failure text; an empty list
            // switches to the no-assistant text.
            if (assistantList != null && assistantList.isEmpty()) {
                msg = "未获取到可用助手，请前往“企业ERP连接”检查对应手机号是否分配助手权限。";
            }
            this.getView().showErrorNotification(msg);
        }
    }
}
