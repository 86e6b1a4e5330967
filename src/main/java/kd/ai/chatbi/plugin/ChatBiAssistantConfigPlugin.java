/*
 * Manages the single assistant record found by a fixed number, whose entry grid lists connection
 * configurations. preOpenForm finds or creates that record and opens it in view mode, and the
 * modify and save operations switch the form between view and edit. setEnable, setConnectEnable
 * and setApplicationEnable lock, unlock and clear row cells according to each row's connection
 * type and application scope. Rows are added or changed through a modal config form whose close
 * callbacks copy the returned fields into the grid. propertyChanged runs enableCheck so that
 * enabling a row cannot clash with another enabled row, and the F7 hooks narrow the theme, agent
 * and workflow pickers.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.service.chat.impl.DifyAiChatService;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Implements both listener interfaces so registerListener can attach this instance to the grid's
 * hyperlinks and to three basedata pickers.
 */
public class ChatBiAssistantConfigPlugin extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * Number of the one assistant record this form edits; preOpenForm searches for it, and
     * afterBindData writes it back if the bound number is blank.
     */
    private static final String Assistant_number = "ChatBI-001";
    /**
     * Entity id used both to load and to create the assistant record.
     */
    private static final String formid = "chatbi_assistant";
    /**
     * Serves as an operation key handled in beforeDoOperation and afterDoOperation, and as the
     * toolbar item whose visibility afterBindData toggles.
     */
    private static final String MODIFY = "modify";
    private static final String SAVE = "save";
    private final static String BTN_SAVE = "baritemap_save";
    private final static String AGENT_ASSISTANT_SYNC = "agent_assistant_sync";
    private final static String ENTRY_NUMBER = "conn_number";
    private final static String ENTRY_NAME = "conn_name";
    private final static String ENTRY_TYPE = "conn_type";
    private final static String ENTRY_ADAPT = "conn_adapt";
    private final static String ENTRY_THEME = "conn_theme";
    private final static String CONN_AGENT = "conn_agent";
    private final static String ENTRY_ENABLE = "conn_enable";
    private final static String ENTRY_DOMAIN = "conn_domain";
    private final static String ENTRY_GATEWAYAUTHTYPE = "conn_gatewayauthtype";
    private final static String ENTRY_GATEWAYAUTHCONFIG = "conn_gatewayauthconfig";
    private final static String ENTRY_APIKEY = "conn_apikey";

    private final static String ENTRY_MULTIPLEAPIKEY = "conn_multipleapikey";

    private final static String ENTRY_ACCOUNTID = "conn_accountid";

    private final static String ENTRY_ACCOUNTNAME = "conn_accountname";

    private final static String ENTRY_APPID = "conn_appid";
    private final static String ENTRY_GATEWAYPARAM = "conn_gatewayparam";
    private final static String ENTRY_PHONE = "conn_phone";
    private final static String ENTRY_ASSISTANT = "conn_agent_assistant_sync";
    private final static String ENTRY_REALNUMCHECK = "conn_realnumcheck";
    private final static String ENTRYENTITY = "entryentity";
    private final static String ENTRY_APPSECRET = "conn_appsecret";
    private final static String ENTRY_WORKFLOWID = "conn_workflowid";
    private final static String EDIT_CURRENT_ROW = "editcurrentrow";
    private final static String CHECK_CONNECT = "checkconnect";

    /**
     * Cells that lockEntry disables on every row before editCurrentRow reopens a subset on the
     * selected row.
     */
    private final static String[] LOCK_PROPERTY = new String[]{ENTRY_NAME, ENTRY_NUMBER, ENTRY_TYPE, ENTRY_ADAPT,
            ENTRY_THEME, CONN_AGENT, ENTRY_DOMAIN, ENTRY_APIKEY, ENTRY_MULTIPLEAPIKEY, ENTRY_WORKFLOWID
    };

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册监听超链接点击事件
        EntryGrid grid = this.getControl(ENTRYENTITY);
        // Grid hyperlink clicks go to hyperLinkClick, which opens the clicked row in the config
        // form.
        grid.addHyperClickListener(this);
        // 注册beforeF7Select事件
        BasedataEdit prodVerF7 = (BasedataEdit) getView().getControl(ENTRY_THEME);
        // All three pickers route to beforeF7Select, which dispatches on the property name.
        prodVerF7.addBeforeF7SelectListener(this);
        BasedataEdit agentF7 = (BasedataEdit) getView().getControl(CONN_AGENT);
        agentF7.addBeforeF7SelectListener(this);
        BasedataEdit workFlowId = (BasedataEdit) getView().getControl(ENTRY_WORKFLOWID);
        workFlowId.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Searching by the fixed number means the form always opens on the same record.
        QFilter qFilter = new QFilter("number", "=", Assistant_number);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formid, new QFilter[]{qFilter});
        if (dynamicObject != null) {
            BillShowParameter formShowParameter = (BillShowParameter) e.getFormShowParameter();
            //这里要设置pk值
            formShowParameter.setPkId(dynamicObject.getPkValue());
            // Opening in VIEW makes afterBindData show the modify button and hide save.
            formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        } else {
            // When no record exists, one is created and saved at once so it has a primary key for
            // setPkId; the form then opens that new record in view mode.
            DynamicObject newAssistant = BusinessDataServiceHelper.newDynamicObject(formid);
            newAssistant.set("number", Assistant_number);
            newAssistant.set("name", "ChatBI");
            newAssistant.set("enable", 1);
            SaveServiceHelper.save(new DynamicObject[]{newAssistant});
            BillShowParameter formShowParameter = (BillShowParameter) e.getFormShowParameter();
            formShowParameter.setPkId(newAssistant.getPkValue());
            formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        }
    }

    /***
     * 绑定数据完成时触发
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = (String) this.getModel().getValue("number");
        // Guards against a bound record without a number by restoring the fixed one.
        if (number == null || number.isEmpty()) {
            this.getModel().setValue("number", Assistant_number);
        }
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // ADDNEW is treated like VIEW, so a new form also starts with modify shown and save
        // hidden; any other status, such as EDIT after the modify operation, shows save instead.
        if (status == OperationStatus.VIEW || status == OperationStatus.ADDNEW) {
            getView().setVisible(false, BTN_SAVE);
            getView().setVisible(true, MODIFY);
        } else {
            getView().setVisible(true, BTN_SAVE);
            getView().setVisible(false, MODIFY);
        }
    }

    /**
     * Disables the LOCK_PROPERTY cells row by row; a missing or empty entry returns with no
     * change.
     */
    private void lockEntry() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entryEntity == null || entryEntity.size() == 0) return;
        IntStream.range(0, entryEntity.size()).forEach(i -> {
            getView().setEnable(false, i, LOCK_PROPERTY);
        });
    }

    /**
     * 初始化基础数据
     */
    private void initBasicData() {
        // Adds one enabled row with basic scope and dify type when no row has basic scope. size is
        // read before the row is created, so it is the index of the appended row: with 3 rows the
        // new row is index 3.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        int size = rows.size();
        List<DynamicObject> basicList = rows.stream().filter(r -> r.getString(ENTRY_ADAPT).equalsIgnoreCase("basic")).collect(Collectors.toList());
        if (basicList.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
            this.getModel().setValue(ENTRY_NUMBER, ConnConfigPlugin.generateRandomCode(), size);
            this.getModel().setValue(ENTRY_NAME, "通用配置", size);
            this.getModel().setValue(ENTRY_TYPE, "dify", size);
            this.getModel().setValue(ENTRY_ADAPT, "basic", size);
            this.getModel().setValue(ENTRY_ENABLE, "1", size);
        }
    }

    /****
     * 监听工具栏按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Opens the sync form modally with the current row's connection fields; closedCallBack
        // handles the asistantSync id and writes the result back into the current row.
        if (AGENT_ASSISTANT_SYNC.equals(itemKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("cmapp_assist_auto_sync");
            // 当前连接的信息传给同步页面
            int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            parameter.setCustomParam("domain", this.getModel().getValue(ENTRY_DOMAIN, row));
            parameter.setCustomParam("accountId", this.getModel().getValue(ENTRY_ACCOUNTID, row));
            parameter.setCustomParam("appId", this.getModel().getValue(ENTRY_APPID, row));
            parameter.setCustomParam("appSecret", this.getModel().getValue(ENTRY_APPSECRET, row));
            parameter.setCustomParam("phone", this.getModel().getValue(ENTRY_PHONE, row));
            parameter.setCustomParam("gatewayparam", this.getModel().getValue(ENTRY_GATEWAYPARAM, row));
            //回调函数
            parameter.setCloseCallBack(new CloseCallBack(this, "asistantSync"));
            getView().showForm(parameter);
        }
    }

    /**
     * Dispatches on the operate key from the var map; the delete and save branches can cancel the
     * operation, while edit, test connection and modify run their own handling and let it
     * continue.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String optKey = (String) args.getVarMap().get("source.operateKey");
        if (optKey.equalsIgnoreCase("deleteentry")) {
            //判断所选中的连接是否是预置
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            String connIspreset = (String) this.getModel().getValue("conn_ispreset", entryCurrentRowIndex);
            EntryGrid deleteGrid = this.getControl(ENTRYENTITY);
            boolean selectedPreset = IntStream.of(deleteGrid.getSelectRows())
                    .anyMatch(i -> "1".equals(this.getModel().getValue("conn_ispreset", i)));
            if ("1".equals(connIspreset) || selectedPreset) {
                this.getView().showTipNotification("预置连接不允许删除。");
                args.setCancel(true);
                return;
            }
            // Deletion runs in two passes: the first shows a confirm and cancels, then
            // confirmCallBack sets this cache flag and invokes deleteEntry again, so this branch
            // removes the flag and lets the delete proceed without asking twice.
            String isDeleteEntry = this.getView().getPageCache().get("isDeleteEntry");
            if ("true".equalsIgnoreCase(isDeleteEntry)) {
                this.getView().getPageCache().remove("isDeleteEntry");
                return;
            }
            ConfirmCallBackListener confirmCallback = new ConfirmCallBackListener("deleteEntry", this);
            Map<Integer, String> map = Collections.singletonMap(6, "删除");
            this.getView().showConfirm("确认删除该连接配置么？", "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallback, map);
            args.setCancel(true);
        } else if (optKey.equalsIgnoreCase(SAVE)) {
            DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
            // Counts rows with basic scope whose enable flag reads "true"; save is refused when
            // more than one exists, so at most one enabled basic row is stored.
            List<DynamicObject> basic = rows.stream().filter(r -> r.getString(ENTRY_ADAPT).equalsIgnoreCase("basic") && r.getString(ENTRY_ENABLE).equalsIgnoreCase("true")).collect(Collectors.toList());
            if (basic.size() > 1) {
                this.getView().showTipNotification("通用配置只能设置一个");
                args.setCancel(true);
                return;
            }
        } else if (EDIT_CURRENT_ROW.equals(optKey)) {
            this.editCurrentRow();
        } else if (CHECK_CONNECT.equals(optKey)) {
            this.checkConnect();
        } else if (MODIFY.equals(optKey)) {
            // Switching to EDIT and refreshing rebinds the form, so afterBindData shows save;
            // afterDoOperation then reapplies cell rules to every row for the modify key.
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * Tests only the first selected row and only for dify connections. The domain, API key and
     * gateway auth fields are packed into a JSON object for DifyAiChatService.getInfo, and a
     * non-null result counts as success.
     */
    private void checkConnect() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        //未选中数据时提示
        if (selectRows.length == 0) {
            this.getView().showTipNotification("请选择要测试连接的项。");
            return;
        }
        //获取当前选中的数据
        int selectRow = selectRows[0];
        // A null type becomes an empty string, which fails the dify comparison and shows the
        // unsupported notice.
        String type = Optional.ofNullable(this.getModel().getValue(ENTRY_TYPE, selectRow)).map(Objects::toString).orElseGet(() -> "");
        if (!type.equalsIgnoreCase(ConnectType.dify.getValue())) {
            this.getView().showTipNotification("当前选择的连接类型不支持测试连接。");
            return;
        }
        JSONObject auth = new JSONObject();
        auth.put("domain", this.getModel().getValue(ENTRY_DOMAIN, selectRow));
        auth.put("apikey", this.getModel().getValue(ENTRY_APIKEY, selectRow));
        auth.put("gatewayauthtype", this.getModel().getValue(ENTRY_GATEWAYAUTHTYPE, selectRow));
        auth.put("gatewayauthconfig", this.getModel().getValue(ENTRY_GATEWAYAUTHCONFIG, selectRow));
        DifyAiChatService difyAiChatService = new DifyAiChatService();
        JSONObject info = difyAiChatService.getInfo(auth);
        if (null != info) {
            this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "ChatBiNewDbConfigPlugin_0", "ai-gai-cbi"));
            // Builds a multi-line summary of the returned name, description and tags and shows it
            // in a modal message form.
            String str = "名称：" + info.getString("name");
            str += "\n描述：" + info.getString("description");
            str += "\n标签：" + info.getString("tags");
            openConnectMessageForm(str);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("连接失败。", "ChatBiNewDbConfigPlugin_1", "ai-gai-cbi"));
        }
    }

    /**
     * Passes the text as the data custom param of a modal info form captioned for connection info.
     */
    private void openConnectMessageForm(String data) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cbi_connect_info_mes");
        parameter.setCaption("连接信息");
        parameter.setCustomParam("data", data);
        getView().showForm(parameter);
    }

    /**
     * Locks all rows first, then reopens name, type and scope on the first selected row only;
     * setEnable then decides which type- and scope-dependent cells of that row are editable.
     */
    private void editCurrentRow() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        //未选中数据时提示
        if (selectRows.length == 0) {
            this.getView().showTipNotification("请选择要编辑的项。");
            return;
        }
        lockEntry();
        //设置可编辑行
        int selectRow = selectRows[0];
        this.getView().setEnable(true, selectRow, new String[]{ENTRY_NAME, ENTRY_TYPE, ENTRY_ADAPT});
        setEnable(selectRow);
    }

    /**
     * Connection-type rules and application-scope rules act on separate cells, workflow id, domain
     * and API key versus theme and agent, so each helper only touches its own set.
     */
    private void setEnable(int row) {
        setConnectEnable(row);
        setApplicationEnable(row);
    }

    /**
     * An unknown or missing scope disables and clears both theme and agent. Basic and agents
     * scopes use neither; specifiedTheme opens only theme, and specifiedAgent opens only agent.
     * The disabled cell is always cleared, so a selection made under an earlier scope does not
     * stay on the row.
     */
    private void setApplicationEnable(int row) {
        Optional<ApplicationScope> applicationScope = Optional.ofNullable(this.getModel().getValue(ENTRY_ADAPT, row)).map(obj -> ApplicationScope.getapplicationScope(obj.toString()));
        if (!applicationScope.isPresent()) {
            this.getView().setEnable(false, row, new String[]{ENTRY_THEME, CONN_AGENT});
            setValueEmpty(row, ENTRY_THEME, CONN_AGENT);

            return;
        }
        switch (applicationScope.get()) {
            case basic:
            case agents:
                this.getView().setEnable(false, row, new String[]{ENTRY_THEME, CONN_AGENT});
                setValueEmpty(row, ENTRY_THEME, CONN_AGENT);
                break;
            case specifiedTheme:
                this.getView().setEnable(true, row, new String[]{ENTRY_THEME});
                this.getView().setEnable(false, row, new String[]{CONN_AGENT});
                setValueEmpty(row, CONN_AGENT);

                break;
            case specifiedAgent:
                this.getView().setEnable(true, row, new String[]{CONN_AGENT});
                this.getView().setEnable(false, row, new String[]{ENTRY_THEME});
                setValueEmpty(row, ENTRY_THEME);
                break;
        }
    }


    /**
     * dify opens domain and API key and clears the workflow id; workflow opens the workflow id and
     * clears domain and key; a missing or unknown type disables and clears all three. The agent
     * type has no branch, so those cells keep their current state.
     */
    private void setConnectEnable(int row) {
        Optional<ConnectType> connectTypeOpt = Optional.ofNullable(this.getModel().getValue(ENTRY_TYPE, row))
                .map(obj -> ConnectType.getConnectType(obj.toString()));
        if (!connectTypeOpt.isPresent()) {
            this.getView().setEnable(false, row, new String[]{ENTRY_WORKFLOWID, ENTRY_DOMAIN, ENTRY_APIKEY});
            setValueEmpty(row, ENTRY_DOMAIN, ENTRY_APIKEY, ENTRY_WORKFLOWID);
            return;
        }
        switch (connectTypeOpt.get()) {
            case dify:
                this.getView().setEnable(true, row, new String[]{ENTRY_DOMAIN, ENTRY_APIKEY});
                this.getView().setEnable(false, row, new String[]{ENTRY_WORKFLOWID});
                setValueEmpty(row, ENTRY_WORKFLOWID);
                break;
            case workflow:
                this.getView().setEnable(true, row, new String[]{ENTRY_WORKFLOWID});
                this.getView().setEnable(false, row, new String[]{ENTRY_DOMAIN, ENTRY_APIKEY});
                setValueEmpty(row, ENTRY_DOMAIN, ENTRY_APIKEY);
                break;
        }
    }

    /**
     * Sets each listed key to null on the given row, in the order given.
     */
    private void setValueEmpty(int row, String... keys) {
        for (String key : keys) {
            this.getModel().setValue(key, null, row);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();

        // Only the first change-set entry is read, so the row index comes from the first changed
        // row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        // A scope change re-runs the conflict check for the row and then reapplies the
        // scope-dependent cell locks.
        if (ENTRY_ADAPT.equals(name)) {
            enableCheck(rowIndex);
            setApplicationEnable(rowIndex);
        } else if (ENTRY_TYPE.equals(name)) {
            setConnectEnable(rowIndex);
        } else if (ENTRY_ENABLE.equals(name)) {
            // The check runs only when a row is switched on; switching a row off cannot create a
            // conflict.
            String newValue = Optional.ofNullable(e.getChangeSet()[0].getNewValue()).map(Object::toString).orElseGet(() -> "");
            if ("true".equals(newValue)) {
                enableCheck(rowIndex);
            }

        } else if (CONN_AGENT.equals(name)) {
            enableCheck(rowIndex);
        }
    }

    /**
     * Rejects a clash by showing a tip and setting the row's enable flag back to false. For agents
     * and basic scopes, isOnlyOneBasic counts every enabled row of that scope, this one included,
     * so a second enabled row fails. For specified-agent rows, the row's agent ids are compared
     * with those of every other enabled specified-agent row: if row 0 is enabled for agent 42 and
     * row 1 is enabled with agent 42, enableAgentIds(1) returns {42} and row 1 is switched off.
     */
    private void enableCheck(int row) {
        String adapt = this.getModel().getValue(ENTRY_ADAPT, row).toString();
        if (ApplicationScope.agents.getValue().equals(adapt)) {
            if (!isOnlyOneBasic(ApplicationScope.agents.getValue())) {
                this.getView().showTipNotification("【适用范围】为【所有智能体】的通用配置只能启用一个。");
                // If this setValue raises propertyChanged, the new value is not "true", so the
                // check does not run again for it.
                this.getModel().setValue(ENTRY_ENABLE, false, row);
            }
        } else if (ApplicationScope.basic.getValue().equals(adapt)) {
            if (!isOnlyOneBasic(ApplicationScope.basic.getValue())) {
                this.getView().showTipNotification("【适用范围】为【所有主题】的通用配置只能启用一个。");
                this.getModel().setValue(ENTRY_ENABLE, false, row);
            }
        } else if (ApplicationScope.specifiedAgent.getValue().equals(adapt)) {
            Set<Long> ids = enableAgentIds(row);
            Object value = this.getModel().getValue(CONN_AGENT, row);
            // A disabled specified-agent row cannot conflict, so the check stops here.
            if (!(Boolean) this.getModel().getValue(ENTRY_ENABLE, row)) {
                return;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection agent = (DynamicObjectCollection) value;
                // Collects the names of this row's agents whose fbasedataid primary key is already
                // claimed by another enabled row; entries without a basedata object are skipped.
                List<String> existName = agent.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .filter(dynamicObject -> ids.contains((Long) dynamicObject.getPkValue()))
                        .map(dynamicObject -> dynamicObject.getString("name"))
                        .collect(Collectors.toList());
                if (!existName.isEmpty()) {
                    this.getView().showTipNotification("出现配置冲突：多个启用的连接配置指定同一智能体。\n冲突的连接配置：" + String.join("、", existName) + "。");
                    this.getModel().setValue(ENTRY_ENABLE, false, row);
                }
            }

        }
    }


    /**
     * addConn opens the config form modally with this form's status, modify reapplies cell rules
     * to every row, and save returns the form to view mode and refreshes it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equalsIgnoreCase("addConn")) {
            this.getModel().getEntryEntity(ENTRYENTITY);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("chatbi_conn_config");
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_addConn");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
            this.getView().showForm(showParameter);
        } else if (MODIFY.equals(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            IntStream.range(0, entryEntity.size()).forEach(this::setEnable);
            // setEnable may clear cells on each row, and resetting the changed flag keeps those
            // clears from counting as unsaved user edits.
            this.getModel().setDataChanged(false);
        } else if (SAVE.equals(operateKey)) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * 新增行
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row is set up, and a null row array returns early. The defaults are
        // a fresh number, dify type and agents scope, then setEnable applies the cell rules for
        // those defaults.
        super.afterAddRow(e);
        if (e.getEntryProp().getName().equals(ENTRYENTITY)) {
            Optional<RowDataEntity> rowDataEntity = Optional.ofNullable(e.getRowDataEntities()).map(rows -> rows[0]);
            if (!rowDataEntity.isPresent()) return;

            int newRow = rowDataEntity.get().getRowIndex();
            //打开权限
            this.getView().setEnable(true, newRow, new String[]{ENTRY_NAME, ENTRY_TYPE, ENTRY_ADAPT});
            // ConnConfigPlugin.generateRandomCode supplies the row number here and in
            // initBasicData.
            this.getModel().setValue(ENTRY_NUMBER, ConnConfigPlugin.generateRandomCode(), newRow);
            this.getModel().setValue(ENTRY_TYPE, ConnectType.dify.getValue(), newRow);
            this.getModel().setValue(ENTRY_ADAPT, ApplicationScope.agents.getValue(), newRow);
            setEnable(newRow);
        }
    }

    /**
     * Handles three callbacks: callback_addConn appends a row, callback_updateConn overwrites the
     * first selected row, and asistantSync overwrites the current row. A null return value leaves
     * the grid unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (actionId.equals("callback_addConn")) {
            DynamicObject returnData = (DynamicObject) evt.getReturnData();
            if (returnData == null) return;
            // size is read before batchCreateNewEntryRow, so it is the index of the appended row;
            // a missing entry collection counts as zero rows.
            int size = 0;
            DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
            if (rows != null) {
                size = rows.size();
            }
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
            this.getModel().setValue(ENTRY_NUMBER, returnData.getString(ENTRY_NUMBER), size);
            this.getModel().setValue(ENTRY_NAME, returnData.getString(ENTRY_NAME), size);
            this.getModel().setValue(ENTRY_TYPE, returnData.getString(ENTRY_TYPE), size);
            this.getModel().setValue(ENTRY_ADAPT, returnData.getString(ENTRY_ADAPT), size);
            // Theme and agent are copied as objects rather than strings because they hold basedata
            // collections; the workflow id below is copied as a DynamicObject for the same reason.
            this.getModel().setValue(ENTRY_THEME, returnData.get(ENTRY_THEME), size);
            this.getModel().setValue(CONN_AGENT, returnData.get(CONN_AGENT), size);

            this.getModel().setValue(ENTRY_DOMAIN, returnData.getString(ENTRY_DOMAIN), size);
            this.getModel().setValue(ENTRY_GATEWAYAUTHTYPE, returnData.getString(ENTRY_GATEWAYAUTHTYPE), size);
            this.getModel().setValue(ENTRY_GATEWAYAUTHCONFIG, returnData.getString(ENTRY_GATEWAYAUTHCONFIG), size);
            this.getModel().setValue(ENTRY_APIKEY, returnData.getString(ENTRY_APIKEY), size);

            this.getModel().setValue(ENTRY_ACCOUNTID, returnData.getString(ENTRY_ACCOUNTID), size);
            this.getModel().setValue(ENTRY_ACCOUNTNAME, returnData.getString(ENTRY_ACCOUNTNAME), size);

            this.getModel().setValue(ENTRY_APPID, returnData.getString(ENTRY_APPID), size);
            this.getModel().setValue(ENTRY_APPSECRET, returnData.getString(ENTRY_APPSECRET), size);

            this.getModel().setValue(ENTRY_GATEWAYPARAM, returnData.getString(ENTRY_GATEWAYPARAM), size);
            this.getModel().setValue(ENTRY_PHONE, returnData.getString(ENTRY_PHONE), size);
            this.getModel().setValue(ENTRY_ASSISTANT, returnData.getString(ENTRY_ASSISTANT), size);
            this.getModel().setValue(ENTRY_REALNUMCHECK, returnData.getString(ENTRY_REALNUMCHECK), size);

            this.getModel().setValue(ENTRY_WORKFLOWID, returnData.getDynamicObject(ENTRY_WORKFLOWID), size);

        } else if (actionId.equals("callback_updateConn")) {
            DynamicObject returnData = (DynamicObject) evt.getReturnData();
            if (returnData == null) return;
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            // 获取当前行
            int size = entryGrid.getSelectRows()[0];

            this.getModel().setValue(ENTRY_NUMBER, returnData.getString(ENTRY_NUMBER), size);
            this.getModel().setValue(ENTRY_NAME, returnData.getString(ENTRY_NAME), size);
            this.getModel().setValue(ENTRY_TYPE, returnData.getString(ENTRY_TYPE), size);
            this.getModel().setValue(ENTRY_ADAPT, returnData.getString(ENTRY_ADAPT), size);
            this.getModel().setValue(CONN_AGENT, returnData.get(CONN_AGENT), size);
            this.getModel().setValue(ENTRY_THEME, returnData.get(ENTRY_THEME), size);

            this.getModel().setValue(ENTRY_DOMAIN, returnData.getString(ENTRY_DOMAIN), size);
            this.getModel().setValue(ENTRY_GATEWAYAUTHTYPE, returnData.getString(ENTRY_GATEWAYAUTHTYPE), size);
            this.getModel().setValue(ENTRY_GATEWAYAUTHCONFIG, returnData.getString(ENTRY_GATEWAYAUTHCONFIG), size);
            this.getModel().setValue(ENTRY_APIKEY, returnData.getString(ENTRY_APIKEY), size);

            this.getModel().setValue(ENTRY_ACCOUNTID, returnData.getString(ENTRY_ACCOUNTID), size);
            this.getModel().setValue(ENTRY_ACCOUNTNAME, returnData.getString(ENTRY_ACCOUNTNAME), size);

            this.getModel().setValue(ENTRY_APPID, returnData.getString(ENTRY_APPID), size);
            this.getModel().setValue(ENTRY_APPSECRET, returnData.getString(ENTRY_APPSECRET), size);

            this.getModel().setValue(ENTRY_GATEWAYPARAM, returnData.getString(ENTRY_GATEWAYPARAM), size);
            this.getModel().setValue(ENTRY_PHONE, returnData.getString(ENTRY_PHONE), size);
            this.getModel().setValue(ENTRY_ASSISTANT, returnData.getString(ENTRY_ASSISTANT), size);
            this.getModel().setValue(ENTRY_REALNUMCHECK, returnData.getString(ENTRY_REALNUMCHECK), size);

            this.getModel().setValue(ENTRY_WORKFLOWID, returnData.getDynamicObject(ENTRY_WORKFLOWID), size);
        } else if (actionId.equals("asistantSync")) {
            JSONObject returnData = (JSONObject) evt.getReturnData();
            if (returnData == null) return;
            // 同步结果写回当前连接
            int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            // The sync result has its own key names: datacenter goes to the account id,
            // dataCenterName to the account name and assistantList to the assistant sync field.
            this.getModel().setValue(ENTRY_DOMAIN, returnData.getString("domain"), row);
            this.getModel().setValue(ENTRY_ACCOUNTID, returnData.getString("datacenter"), row);
            this.getModel().setValue(ENTRY_ACCOUNTNAME, returnData.getString("dataCenterName"), row);
            this.getModel().setValue(ENTRY_APPID, returnData.getString("appid"), row);
            this.getModel().setValue(ENTRY_APPSECRET, returnData.getString("appsecret"), row);
            this.getModel().setValue(ENTRY_PHONE, returnData.getString("phone"), row);
            this.getModel().setValue(ENTRY_GATEWAYPARAM, returnData.getString("gatewayparam"), row);
            this.getModel().setValue(ENTRY_REALNUMCHECK, returnData.getString("realnumcheck"), row);
            this.getModel().setValue(ENTRY_ASSISTANT, returnData.getString("assistantList"), row);
        }
    }

    /**
     * Acts only on a Yes result; for the deleteEntry id it sets the page-cache flag that
     * beforeDoOperation checks and invokes the delete again, so that pass skips the confirm.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        if (result != MessageBoxResult.Yes) {
            return;
        }
        String actionId = evt.getCallBackId();
        if ("deleteEntry".equalsIgnoreCase(actionId)) {
            this.getView().getPageCache().put("isDeleteEntry", "true");
            this.getView().invokeOperation("deleteEntry");

        }
    }

    /**
     * Only the number cell acts as a link; the whole row object is passed to the config form,
     * which opens with this form's status so it follows view or edit mode.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (fieldName.equals(ENTRY_NUMBER))//点击编码时打开连接配置页面
        {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            DynamicObject dynamicObject = entryEntity.get(evt.getRowIndex());
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("chatbi_conn_config");
            //回调函数
            parameter.setCloseCallBack(new CloseCallBack(this, "callback_updateConn"));
            parameter.setCustomParam("data", dynamicObject);
            parameter.setStatus(this.getView().getFormShowParameter().getStatus());
            this.getView().showForm(parameter);
        }
    }

    /**
     * Maps stored type codes to labels; getConnectType returns null for an unknown code, which
     * callers wrap in Optional. The workflow constant's code differs from its constant name, so
     * comparisons use getValue rather than name().
     */
    private enum ConnectType {
        agent("agent", "苍穹agent"),
        dify("dify", "dify任务流"),
        workflow("workflowengine", "工作流");

        private final String value;
        private final String name;

        ConnectType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public static ConnectType getConnectType(String value) {
            for (ConnectType connectType : ConnectType.values()) {
                if (connectType.getValue().equals(value)) {
                    return connectType;
                }
            }
            return null;
        }
    }

    /**
     * Stored codes differ from constant names for specifiedTheme and specifiedAgent, so lookups
     * and comparisons use getValue; getapplicationScope returns null for any code not listed.
     */
    private enum ApplicationScope {
        basic("basic", "所有主题"),
        agents("agents", "所有智能体"),
        specifiedTheme("specified", "指定主题"),
        specifiedAgent("agent", "指定智能体");

        private final String value;
        private final String name;

        ApplicationScope(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public static ApplicationScope getapplicationScope(String value) {
            for (ApplicationScope applicationScope : ApplicationScope.values()) {
                if (applicationScope.getValue().equals(value)) {
                    return applicationScope;
                }
            }
            return null;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (name.equals(ENTRY_THEME)) {
            themeF7Select(event);
        } else if (name.equals(ENTRY_WORKFLOWID)) {
            workflowF7Select(event);
        } else if (name.equals(CONN_AGENT)) {
            agentF7Select(event);
        }
    }

    /**
     * 选择智能体
     */
    private void agentF7Select(BeforeF7SelectEvent event) {
        // Tells the agent list it was opened from this assistant form through the openSource
        // custom param.
        ListShowParameter fsp = (ListShowParameter) event.getFormShowParameter();
        fsp.setCustomParam("openSource", "chatbiAssistant");
    }

    /**
     * 选择工作流
     */
    private void workflowF7Select(BeforeF7SelectEvent event) {
        // Limits the workflow picker to a single choice, matching the single DynamicObject copied
        // in the close callbacks.
        ListShowParameter fsp = (ListShowParameter) event.getFormShowParameter();
        fsp.setCaption("工作流列表");
        fsp.setMultiSelect(false);
    }

    /**
     * 选择主题
     */
    private void themeF7Select(BeforeF7SelectEvent event) {
        // Hides themes already chosen by other specified-scope rows, so a theme can be assigned to
        // only one such row. The current row is skipped by comparing the 1-based seq minus one
        // with the event row: seq 3 is row 2.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        int currentRow = event.getRow();
        ListShowParameter fsp = (ListShowParameter) event.getFormShowParameter();
        fsp.setCaption("主题列表");
        List<Long> themeIds = new ArrayList<>();//存储过滤主题ID
        //判断主题是否唯一
        if (rows != null && !rows.isEmpty()) {
            for (DynamicObject row : rows) {
                if (row.getInt("seq") - 1 == currentRow) {
                    continue;
                }
                final String type = row.getString(ENTRY_ADAPT);
                if (type.equals("specified")) {
                    MulBasedataDynamicObjectCollection value = (MulBasedataDynamicObjectCollection) row.get(ENTRY_THEME);
                    //判断主题是否非空
                    if (value != null && !value.isEmpty()) {
                        // Entries whose fbasedataid is null are removed from the row's collection
                        // before the ids are read.
                        value.removeIf(next -> next.getDynamicObject("fbasedataid") == null);
                        for (DynamicObject item : value) {
                            Long id = (Long) item.getDynamicObject("fbasedataid").getPkValue();
                            themeIds.add(id);
                        }
                    }

                }

            }
        }
        //设置过滤
        List<QFilter> filters = new ArrayList<>();
        // With no collected ids no filter is added, and the picker shows the full list.
        if (CollectionUtils.isNotEmpty(themeIds)) {
            filters.add(new QFilter("id", "not in", themeIds));
        }
        event.setCustomQFilters(filters);
    }

    /**
     * Counts enabled rows whose scope matches field case-insensitively and returns true for zero
     * or one; enableCheck calls it for both the basic and agents scopes.
     */
    private boolean isOnlyOneBasic(String field) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        List<DynamicObject> basic = rows.stream().filter(r -> r.getString(ENTRY_ADAPT).equalsIgnoreCase(field) && r.getString(ENTRY_ENABLE).equalsIgnoreCase("true")).collect(Collectors.toList());
        return basic.size() <= 1;
    }

    /**
     * 获取启用的指定智能体连接配置的智能体ID
     */
    private Set<Long> enableAgentIds(int row) {
        // Gathers agent primary keys from every enabled specified-agent row except the given one,
        // found by seq minus one; collecting into a set merges ids repeated across rows.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        return rows.stream().filter(r -> r.getString(ENTRY_ENABLE).equalsIgnoreCase("true"))
                .filter(r -> r.getString(ENTRY_ADAPT).equalsIgnoreCase(ApplicationScope.specifiedAgent.getValue()))
                .filter(r -> r.getInt("seq") - 1 != row)
                .map(r -> r.getDynamicObjectCollection(CONN_AGENT))
                .flatMap(r -> r.stream().map(next -> (Long) next.getDynamicObject("fbasedataid").getPkValue())).collect(Collectors.toSet());
    }
}
