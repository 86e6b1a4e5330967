/*
 * Runs the detail form for a chat-BI data model. It decides whether the form opens for viewing or
 * editing, using a preset flag and a data mutex, then loads the model and opens five configuration
 * bills, one in each tab container. It saves, releases or takes the model offline by driving those
 * child bill views. Each child's page id is kept in the page cache under its tab key, and tabSave,
 * tabUpdate and isTabDataChanged use it to reach the child views. Other page-cache entries
 * (current and previous tab, confirmed name, new-model flag) carry state between requests. Closing
 * the form deletes a model that is still temporary and releases the edit lock.
 */
package kd.ai.chatbi.plugin.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.FormPermissionUtil;
import kd.ai.chatbi.common.enums.DataModelStatusEnum;
import kd.ai.chatbi.common.enums.DataModelTabEnum;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.help.AgentCacheHelper;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.plugin.agent.CbiAgentPlugin;
import kd.ai.chatbi.service.AgentService;
import kd.ai.chatbi.service.DataModelService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据模型详情
 */
public class CbiDataModelDetailPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final Log log = LogFactory.getLog(CbiAgentPlugin.class);

    private static final String EDITNAME = "editname";
    private static final String DATA_MODEL = "cbi_agent_datamodel";
    /**
     * Bill forms whose rows are deleted by deleteRelatingForm, using a data-model filter, when a
     * temporary model is thrown away on close.
     */
    private static final String[] DATA_MODEL_RELATING_FORM =
            {"cbi_aggregation_date_conf", "cbi_dimension_config", "cbi_datamodel_semcnf"};
    protected static final String CBI_DATA_MODEL_TABLE_NAME = "t_cbi_datamodel";
    private static final String DATA_MODEL_CONTROL = "datamodel";
    /**
     * Column list for initDataModelConfig. Keep it the same length as the placeholder array below,
     * since placeholder i binds to column i of the inserted row.
     */
    private static final String[] DATA_CONFIG_ARRAY = {"fid", "fdatamodelid"};
    private static final String[] DATA_CONFIG_SYMBOL_ARRAY = {"?", "?"};

    /**
     * Columns for the first aggregation-date row written by initMetricMapModelConfig. The last two
     * take the default aggregation type and date format.
     */
    private static final String[] METRIC_CONFIG_ARRAY = {"fid", "fdatamodelid", "faggregationdatetype", "faggdateformat"};
    private static final String[] METRIC_CONFIG_SYMBOL_ARRAY = {"?", "?", "?", "?"};

    private static final String DATA_MODEL_NAME = "datamodelname";
    private static final String DATA_MODEL_NEW_NAME = "newname";

    private static final String MODIFY = "modify";
    private static final String CLOSE = "close";
    private static final String CLOSE_CALLBACK = "closeCallBack";
    private static final String OPERATE = "operate";
    /**
     * Page-cache key for the last confirmed model name. setNewName writes it, and afterDoOperation
     * copies it back into both name fields after a save.
     */
    private static final String DATA_MODEL_NEW_NAME_CACHE = "newnameCache";

    private static final String SAVE = "save";
    private static final String RELEASE = "release";
    private static final String OFFLINE = "offline";
    /**
     * Page-cache keys read by metricMapSave, semanticSave and updateSemanticConfigMap to find a
     * child view's page id. showParameter instead stores page ids under tab keys.
     */
    private static final String METRIC_MAP_PAGE_ID_CACHE_KEY = "metricmap";
    private static final String SEMANTIC_PAGE_ID_CACHE_KEY = "metricsemantic";
    private static final String METRIC_SEMANTIC_CONFIG = "metricsemanticconfig";
    /**
     * Page-cache key for the tab now shown. tabSelected updates it, and the refresh branch of
     * afterDoOperation reactivates it.
     */
    private static final String CURRENT_TAB_CACHE = "currentTabCache";
    /**
     * Set to "true" by tabSelected when leaving a tab triggers an automatic save.
     */
    private static final String IS_TAB_SELECTED_SAVE_CACHE = "isTabSelectedSaveCache";
    /**
     * Tab key that beforeDoOperation reactivates when a save fails. tabSelected sets it to the tab
     * just chosen.
     */
    private static final String PREV_TAB_CACHE = "prevTabCache";
    private static final String REFRESH = "refresh";
    private static final String TAB_CONTROL = "tabap";
    /**
     * Once afterDoOperation stores "false" here after a successful save, this value takes
     * precedence over the isNew flag from the show parameter.
     */
    private static final String IS_NEW_DATA_MODEL_CACHE = "isNewDataModelCache";
    private static final String METRIC_TREE_VISIBLE = "cbi_metric_tree_visible";
    private static final String DIMENSION_ATTRIBUTION_VISIBLE = "cbi_dimension_attribution_visible";

    /**
     * Columns for the first dimension-attribution row. They line up position by position with the
     * four placeholders below.
     */
    private static final String[] DIMENSION_ATTRIBUTION_CONFIG_ARRAY = {"fid", "fdatamodelid", "fdimensionattrlimit", "fdimensionvalue" };
    private static final String[] DIMENSION_ATTRIBUTION_CONFIG_SYMBOL_ARRAY = {"?", "?", "?", "?"};

    /**
     * Listens for clicks on the edit-name control and registers this plugin with the tab
     * container, so tabSelected is called when the user switches tabs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(EDITNAME);
        Tab tab = this.getControl(TAB_CONTROL);
        tab.addTabSelectListener(this);
    }

    /**
     * Chooses the open mode before the form is built. The id comes from the "datamodelId" custom
     * param, and 0 when it is missing, which skips both checks below. A preset model is forced to
     * VIEW and no lock is taken. Any other model opened in VIEW with a positive id tries the lock.
     * Success upgrades the page to EDIT. Failure keeps VIEW and passes a "msg" param that
     * afterBindData shows once. A page opened in EDIT is left alone here.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 获取数据模型ID
        long id = Optional.ofNullable(e.getFormShowParameter()
                .getCustomParam("datamodelId")).map(Long.class::cast).orElseGet(() -> 0L);

        // 事先判断是否是预置的数据模型
        if (id > 0 && isPresetDataModel(id)) {
            // 如果是预置的数据模型，不加锁，不修改data状态，直接显示查看页面
            e.getFormShowParameter().setCustomParam("operate", OperationStatus.VIEW.name());
            return;
        }

        // 不是预置的数据模型，事先判断是否加锁
        String operate = (String) e.getFormShowParameter().getCustomParam("operate");
        // Only a view-mode open asks for the lock. This way the upgrade to EDIT happens only when
        // this page holds it.
        if (id > 0 && StringUtils.isNotBlank(operate) && OperationStatus.VIEW.name().equals(operate)) {
            Map<String, Object> lockMsg = getLockMsg(id);
            if ((Boolean) lockMsg.get("requireLock")) {
                // 如果加锁成功，修改data状态为EDIT
                e.getFormShowParameter().setCustomParam("operate", OperationStatus.EDIT.name());
            } else {
                // 如果加锁失败，显示查看页面
                e.getFormShowParameter().setCustomParam("msg", lockMsg.get("msg"));
            }
        }
    }

    /**
     * 判断是否是预置的数据模型
     *
     * @param dataModelId 数据模型ID
     * @return true-是预置数据模型；false-不是预置数据模型
     */
    private boolean isPresetDataModel(long dataModelId) {
        // Reads the preset flag on the "aidb" route. The result is true only when fpredata is the
        // string "1", and a missing row counts as not preset.
        String sql = "select fpredata from t_cbi_datamodel where fid = ?";
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{dataModelId}, rs -> {
            if (rs.next()) {
                return "1".equals(rs.getString("fpredata"));
            }
            return false;
        });
    }

    /**
     * 根据数据模型ID获取加锁状态
     *
     * @param dataModelId 数据模型ID
     * @return true-加锁成功 false-加锁失败
     */
    private Map<String, Object> getLockMsg(long dataModelId) {
        // Returns a map whose "requireLock" key is true when the modify lock on this model was
        // taken. On failure, "msg" names the user shown in the lock info. The lock holder's user
        // id arrives as a string and is parsed to look up that user's name. When several rows
        // match, the last one sets the message. When none match, "msg" is absent, so afterBindData
        // shows nothing.
        Map<String, Object> msgMap = new HashMap<>(4);
        msgMap.put("requireLock", true);
        boolean requLock = MutexHelper.require("chatbi_datamodel_detail", dataModelId, MODIFY, false, null);
        if (!requLock) {
            msgMap.put("requireLock", false);
            Map<String, String> infoMap = DataMutex.create().getLockInfo(String.valueOf(dataModelId),
                    "default_netctrl", "chatbi_datamodel_detail");
            Object userIdObj = infoMap.get("userid");
            Long userId = Long.parseLong((String) userIdObj);
            QFilter qfilter = new QFilter("id", "=", userId);
            DynamicObjectCollection resultDy = QueryServiceHelper.query("bos_user", "name",
                    new QFilter[]{qfilter});
            for (DynamicObject dynamicObject : resultDy) {
                if (dynamicObject != null) {
                    String userName = dynamicObject.getString("name");
                    msgMap.put("msg", "该数据模型正在被用户" + userName + "编辑，请稍后再试");
                }
            }
        }
        return msgMap;
    }

    /**
     * After binding, sets the avatar from the model's picture field and shows the buttons that fit
     * the page status. It loads the stored model to cache its name and to decide between release
     * and offline. It then shows any lock message passed from preOpenForm.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Image image = (Image) getView().getControl("avatar");
        image.setUrl(((DynamicObject) getModel().getValue(DATA_MODEL_CONTROL)).getString("picturefield"));
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) formShowParameter.getCustomParam("data");
        // The "data" custom param must hold the model id as a long. The same cast recurs in every
        // method that needs the id.
        long dataModelId = (long) data.get("id");

        // 根据页面状态设置显示按钮
        String statusName = getView().getFormShowParameter().getCustomParam(OPERATE).toString();
        // VIEW shows only the modify button. Any other status shows the save group (save, edit
        // name, offline, release) and hides modify.
        if (OperationStatus.VIEW == OperationStatus.valueOf(statusName)) {
            setDataModelStatus(false, true);
        } else {
            setDataModelStatus(true, false);
        }

        // A failure to load the model is only logged. The release and offline buttons then keep
        // the visibility set by setDataModelStatus.
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataModelId, DATA_MODEL);
            getView().getPageCache().put(DATA_MODEL_NEW_NAME_CACHE, dynamicObject.getString("name"));
            String status = dynamicObject.get("status").toString();
            visibleBTN(status);
        } catch (Exception exception) {
            log.error("获取指标模型失败：{}", exception.getMessage());
        }

        // The lock message is cleared after it is shown, so later rebinds, such as the one after
        // refresh, do not repeat it.
        String msg = (String) formShowParameter.getCustomParam("msg");
        if (StringUtils.isNotBlank(msg)) {
            getView().showErrorNotification(msg);
            formShowParameter.setCustomParam("msg", null);
        }
    }

    /**
     * 设置数据模型是否可编辑，关闭页面后会释放锁
     *
     * @param showSaveGroup 是否显示“保存”按钮组
     * @param showModify    是否显示“编辑”按钮
     */
    private void setDataModelStatus(boolean showSaveGroup, boolean showModify) {
        // afterBindData always passes the two flags as opposites, so either the save group or the
        // modify button is visible, never both.
        getView().setVisible(showSaveGroup, SAVE, EDITNAME, OFFLINE, RELEASE);
        getView().setVisible(showModify, MODIFY);
    }

    /**
     * In VIEW the buttons stay as they are, so the hidden save group remains hidden. In any other
     * mode, status "announced" (case-insensitive) shows offline and hides release. Every other
     * status, such as "offline" or an unreleased one, shows release instead.
     */
    private void visibleBTN(String status) {
        String statusName = getView().getFormShowParameter().getCustomParam(OPERATE).toString();
        if (OperationStatus.VIEW == OperationStatus.valueOf(statusName)) {
            // 查看状态下不调整按钮
            return;
        }

        if (status.equalsIgnoreCase("announced")) {
            // 已发布
            getView().setVisible(false, RELEASE);
            getView().setVisible(true, OFFLINE);
        } else {
            getView().setVisible(false, OFFLINE);
            getView().setVisible(true, RELEASE);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only the edit-name control is handled. It switches the name label into an editable text
        // field.
        String key = ((Control) (evt.getSource())).getKey();
        switch (key) {
            case EDITNAME:
                beginEditName();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read. When the new-name field changes, the
        // value is committed through setNewName. If the new value is null, toString throws, and
        // the catch restores the stored model name instead.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case DATA_MODEL_NEW_NAME:
                try {
                    String newName = changeData.getNewValue().toString();
                    setNewName(newName);
                } catch (Exception ex) {
                    DynamicObject value = (DynamicObject) getModel().getValue(DATA_MODEL_CONTROL);
                    setNewName(value.getString("name"));
                    log.error("修改数据模型名称失败：{}", ex.getMessage());
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 判断操作人员是否有权限编辑该表单
        String opKey = FormUtils.getOpKey(args);
        // Save, release, modify and offline first check the data-rule permission for this model
        // and cancel without a notice of success when it is missing. Close is not checked. When no
        // model is bound, the check is skipped.
        if (opKey.equals(SAVE) || opKey.equals(RELEASE) || opKey.equals(MODIFY) || opKey.equals(OFFLINE)) {
            DynamicObject value = (DynamicObject) getModel().getValue(DATA_MODEL_CONTROL);
            if (value != null) {
                long dataModelId = (long) value.getPkValue();
                boolean hasPermission = FormPermissionUtil.checkHasDataRulePermission(dataModelId, "cbi_agent_datamodel", "4715a0df000000ac");
                if (!hasPermission) {
                    getView().showTipNotification("您没有权限修改该数据模型。");
                    args.setCancel(true);
                    return;
                }
            }
        }

        switch (opKey) {
            case SAVE:
                // A failed save reactivates the tab stored under PREV_TAB_CACHE and cancels the
                // operation, so the success branch of afterDoOperation does not run.
                if (!save()) {
                    Tab tab = this.getControl(TAB_CONTROL);
                    tab.activeTab((String) getView().getPageCache().get(PREV_TAB_CACHE));
                    args.setCancel(true);
                }
                break;
            case RELEASE:
                // release returns false for a duplicate name, a failed save, no data source or an
                // exception. Each of these cancels the operation.
                if (!release(args)) {
                    args.setCancel(true);
                }
                break;
            case OFFLINE:
                // offline and modify cancel the operation themselves when they refuse.
                offline(args);
                break;
            case MODIFY:
                modify(args);
                break;
            case CLOSE:
                // When any child tab has unsaved changes, closing is cancelled and a confirm
                // dialog is shown instead. confirmCallBack closes the page if the user answers Yes
                // under CLOSE_CALLBACK.
                if (isExistUnsaved()) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE_CALLBACK, this);
                    getView().showConfirm("该数据模型未保存，是否直接退出？", MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default, confirmCallBacks);
                    args.setCancel(true);
                } else {
                    getView().close();
                }
                break;
        }
    }

    /**
     * 是否是新增数据模型
     *
     * @return true-新增数据模型；false-已有数据模型
     */
    private boolean isNewDataModel() {
        // The cached flag wins once afterDoOperation has stored it. Until then the "isNew" entry
        // of the "data" param decides.
        String isNew = getView().getPageCache().get(IS_NEW_DATA_MODEL_CACHE);
        if (StringUtils.isBlank(isNew)) {
            Map<String, Object> data = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("data");
            return (boolean) data.get("isNew");
        }
        return Boolean.parseBoolean(isNew);
    }

    /**
     * 是否存在未保存数据
     *
     * @return true-存在未保存 false-不存在未保存数据
     */
    private boolean isExistUnsaved() {
        // 判断表单数据是否更改
        return Arrays.stream(DataModelTabEnum.values()).map(tab -> isTabDataChanged(tab.getTabKey())).reduce((a, b) -> a || b).orElse(false);
    }

    /**
     * 编辑入口
     *
     * @param args 操作参数
     */
    private void modify(BeforeDoOperationEventArgs args) {
        // The lock is taken again here, because the page may have opened read-only after a failed
        // or skipped lock. When another user holds it, their name is shown and the operation is
        // cancelled.
        String opKey = FormUtils.getOpKey(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) formShowParameter.getCustomParam("data");
        long dataModelId = (long) data.get("id");

        if (opKey.equals(MODIFY)) {
            boolean requLock = MutexHelper.require("chatbi_datamodel_detail", dataModelId, MODIFY, false, null);
            if (!requLock) {
                Map<String, String> infoMap = DataMutex.create().getLockInfo(String.valueOf(dataModelId),
                        "default_netctrl", "chatbi_datamodel_detail");
                Object userIdObj = infoMap.get("userid");
                Long userId = Long.parseLong((String) userIdObj);
                QFilter qfilter = new QFilter("id", "=", userId);
                DynamicObjectCollection resultDy = QueryServiceHelper.query("bos_user", "name", new QFilter[]{qfilter});
                for (DynamicObject dynamicObject : resultDy) {
                    if (dynamicObject != null) {
                        String userName = dynamicObject.getString("name");
                        String message = "该数据模型正在被用户" + userName + "编辑，请稍后再试";
                        getView().showErrorNotification(message);
                        args.setCancel(true);
                        return;
                    }
                }
            }

            // Switching the OPERATE param to EDIT and invoking refresh makes afterBindData rebind
            // with the save group visible.
            getView().getFormShowParameter().setCustomParam(OPERATE, OperationStatus.EDIT.name());
            getView().invokeOperation(REFRESH);
        }
    }

    /**
     * 校验名称是否重复（除了该数据模型，表中还有同名）
     *
     * @return true-重复 false-不重复
     */
    private boolean checkDuplicateName() {
        // Reports true when another model already has the name typed in the new-name field. The id
        // filter excludes this model. For example, renaming model 10 to "Sales" while model 12 is
        // called "Sales" gives true, but keeping model 10's own name gives false.
        String name = getModel().getValue(DATA_MODEL_NEW_NAME).toString();
        QFilter nameQf = new QFilter("name", "=", name);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) formShowParameter.getCustomParam("data");
        long dataModelId = (long) data.get("id");
        QFilter idQf = new QFilter("id", "!=", dataModelId);
        return QueryServiceHelper.exists(DATA_MODEL, new QFilter[]{nameQf, idQf});
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A model that was never saved still has TEMP status. Its main row and related
        // configuration rows are deleted when the page closes.
        DynamicObject dataModel = (DynamicObject) getModel().getValue(DATA_MODEL_CONTROL);

        // 关闭后删除数据模型
        if (DataModelStatusEnum.TEMP.getCode().equals(dataModel.getString("status"))) {
            deleteNewDataModel(dataModel.getLong("id"));
        }

        // 关闭页面要释放锁
        try {
            // The lock is requested before it is released, and released only if granted. A lock
            // that require refuses, such as another user's, is therefore left in place. Errors
            // here are logged so that closing the page still goes ahead.
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Map<String, Object> data = (Map<String, Object>) formShowParameter.getCustomParam("data");
            long dataModelId = (long) data.get("id");
            boolean requLock = MutexHelper.require("chatbi_datamodel_detail", dataModelId, "modify", false, null);
            if (requLock) {
                MutexHelper.release("chatbi_datamodel_detail", "modify", String.valueOf(dataModelId));
            }
        } catch (Exception exception) {
            log.error("关闭页面chatbi_datamodel_detail释放锁失败:{}", exception.getMessage(), e);
        }
    }

    /**
     * 删除新增数据模型数据
     *
     * @param deleteDataModelId 要删除的数据模型ID
     */
    private void deleteNewDataModel(long deleteDataModelId) {
        // 删除“AI - 数据模型”表单数据
        String sql = String.format("DELETE FROM %s WHERE fid = %s", CBI_DATA_MODEL_TABLE_NAME, deleteDataModelId);
        // Removes the main model row by fid on the "aidb" route. The related configuration forms
        // are then deleted through the delete service.
        DB.execute(DBRoute.of("aidb"), sql);

        // 删除其他关联表单数据
        deleteRelatingForm(deleteDataModelId);
    }

    /**
     * 删除关联其他表单配置
     *
     * @param dataModelId 数据模型ID
     */
    private void deleteRelatingForm(Long dataModelId) {
        // A single filter on the data-model key is applied to each related form in turn.
        QFilter qf = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        Arrays.stream(DATA_MODEL_RELATING_FORM).forEach(form -> DeleteServiceHelper.delete(form, new QFilter[]{qf}));
    }

    /**
     * 保存数据模型
     *
     * @return true-保存成功 false-保存失败
     */
    private boolean save() {
        // 判断名称是否重复
        if (checkDuplicateName()) {
            // A duplicate name stops the save before any child tab is written.
            getView().showTipNotification("数据模型名称重复，请修改。");
            return false;
        }

        // 聚合日期配置
        boolean aggDateChanged = isTabDataChanged(DataModelTabEnum.AGGREGATION_DATE.getTabKey());
        // When the aggregation-date tab changed, it is saved first. The dimension-config and
        // semantic-config tabs then run their "update" operation, so they follow the new data
        // sources. The first failure returns false. The remaining changed tabs are saved next,
        // with aggregation date left out so it is not saved twice. dataModelSave runs before the
        // tab result is examined.
        if (aggDateChanged) {
            boolean arrDateSave = tabSave(DataModelTabEnum.AGGREGATION_DATE.getTabKey());
            if (!arrDateSave) {
                return false;
            }
            //修改维度配置
            boolean dimensionUpdate = tabUpdate(DataModelTabEnum.DIMENSION_CONFIG.getTabKey());
            if (!dimensionUpdate) {
                return false;
            }
            //修改语义注释维度
            boolean dimensionConfigUpdate = tabUpdate(DataModelTabEnum.METRIC_SEMANTIC_CONFIG.getTabKey());
            if (!dimensionConfigUpdate) {
                return false;
            }

        }

        // 维度配置、指标语义、指标语义配置
        Optional<Boolean> saveResult = Arrays.stream(DataModelTabEnum.values())
                .filter(tab -> !(tab.getTabKey().equals(DataModelTabEnum.AGGREGATION_DATE.getTabKey())))
                .filter(tab -> isTabDataChanged(tab.getTabKey())).map(tab -> tabSave(tab.getTabKey()))
                .reduce((a, b) -> a && b);

        // 数据模型名称
        boolean dataModelSaveResult = dataModelSave();

        // With no changed tab, the reduce yields an empty Optional, which counts as success. A
        // present false means at least one tab save failed.
        if (saveResult.isPresent() && !saveResult.get()) {
            return false;
        }
        if (!dataModelSaveResult) {
            getView().showErrorNotification("保存失败。");
            return false;
        }
        // The title comes from the name label, which setNewName keeps in line with the cached
        // name.
        getView().setFormTitle(new LocaleString((String) getModel().getValue(DATA_MODEL_NAME)));
        return true;
    }

    /**
     * 保存数据模型
     *
     * @return true-保存成功 false-保存失败
     */
    private boolean dataModelSave() {
        // Reloads the stored model by primary key and writes the name from the new-name field. A
        // TEMP model becomes unreleased on its first save, and the modifier is stamped with the
        // current user. Any exception from the update is turned into a false result.
        DynamicObject value = (DynamicObject) getModel().getValue(DATA_MODEL_CONTROL);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(value.getPkValue(), DATA_MODEL);
        dynamicObject.set("name", getModel().getValue(DATA_MODEL_NEW_NAME));
        // 临时数据第一次保存后改为未发布
        if (dynamicObject.getString("status").equals(DataModelStatusEnum.TEMP.getCode())) {
            dynamicObject.set("status", DataModelStatusEnum.UNANNOUNCED.getCode());
        }

        dynamicObject.set("modifierid", RequestContext.get().getCurrUserId());

        try {
            SaveServiceHelper.update(dynamicObject);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 层级数据保存
     *
     * @param cacheKey cacheKey
     * @return true-保存成功，false-保存失败
     */
    private boolean tabSave(String cacheKey) {
        // Looks up the child page id stored under the tab key by showParameter, gets that bill
        // view and runs its "save" operation. The tab must have been opened by showTab first.
        BillView billView = (BillView) getView().getView((String) getPageCache().get(cacheKey));
        OperationResult saveResult = billView.invokeOperation("save");
        return saveResult.isSuccess();
    }

    private void tabRefresh(String cacheKey) {
        BillView billView = (BillView) getView().getView((String) getPageCache().get(cacheKey));
        billView.invokeOperation("refresh");
    }

    /**
     * For the semantic-config tab, join-message rows for removed data sources are deleted before
     * the child bill's "update" runs. Any false result stops the chain.
     */
    private boolean tabUpdate(String cacheKey) {
        if (DataModelTabEnum.METRIC_SEMANTIC_CONFIG.getTabKey().equals(cacheKey)) {
            //修改语义注释表时满处理子分录中被删除的数据源
            if (!updateSemanticSubEntry()) {
                return false;
            }
        }
        //修改数据库、维度、语义注释数据模型的时候满处理
        BillView billView = (BillView) getView().getView((String) getPageCache().get(cacheKey));
        // 调用更新
        OperationResult updateResult = billView.invokeOperation("update");
        return updateResult.isSuccess();
    }

    private boolean updateSemanticSubEntry() {
        // Removes the join-message rows whose detail id belongs to a semantic sub-entry that
        // points at a data source no longer listed in the aggregation-date config. For example,
        // with new sources {101, 102} and sub-entries 7→101 and 8→103, only 8 is collected, and
        // the statement deletes FDETAILID IN ('8').
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) formShowParameter.getCustomParam("data");
        long dataModelId = (long) data.get("id");

        // 1. 获取新的数据源ID集合（从聚合日期配置表获取）
        QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
        DynamicObject aggdynamicObject = BusinessDataServiceHelper.loadSingle("cbi_aggregation_date_conf",
                new QFilter[]{dataModelFilter});
        // Without an aggregation config or date rows, nothing is deleted and the call succeeds.
        if (aggdynamicObject == null || !hasValidDateEntity(aggdynamicObject)) {
            return true; // 没有聚合日期配置或日期实体为空，直接返回成功
        }

        // 提取新的数据源ID集合
        Set<Long> newDataSourceIds = extractNewDataSourceIds(aggdynamicObject);
        // An empty source set also returns true, so no rows are deleted even if every old source
        // was removed.
        if (newDataSourceIds.isEmpty()) {
            return true; // 没有数据源ID，直接返回成功
        }

        // 2. 获取旧的数据源ID集合和对应的子分录ID集合（从语义注释表获取）
        Set<Long> oldSubEntryIds = new HashSet<>(16);

        DynamicObject semcnfDy = BusinessDataServiceHelper.loadSingle(
                "cbi_datamodel_semcnf", new QFilter[]{dataModelFilter});
        DynamicObjectCollection entryentity1 = semcnfDy.getDynamicObjectCollection("entryentity1");

        // 收集旧的数据源ID和子分录ID
        if (entryentity1 != null) {
            for (DynamicObject entryid : entryentity1) {
                DynamicObjectCollection subEntitys = (DynamicObjectCollection) entryid.get("subentryentity");
                if (subEntitys != null && !subEntitys.isEmpty()) {
                    for (DynamicObject subEntry : subEntitys) {
                        // Sub-entries hold the raw source id as a Long. The date rows hold a
                        // referenced object, whose primary key extractNewDataSourceIds uses
                        // instead.
                        Long datasourceidOld = (Long) subEntry.get("datasourceid");
                        // 如果旧数据源不在新的数据源ID集合中，则记录其子分录ID
                        if (datasourceidOld != null && !newDataSourceIds.contains(datasourceidOld)) {
                            oldSubEntryIds.add((Long) subEntry.getPkValue());
                        }
                    }
                }
            }
        }

        if (!oldSubEntryIds.isEmpty()) {
            // Each id is quoted and the ids are joined with ", " to form the IN list of the
            // delete.
            String dimensionValuesStr = oldSubEntryIds.stream()
                    .map(value -> "'" + value + "'")
                    .collect(Collectors.joining(", "));
            // The delete runs on the "aidb" route, and its boolean result becomes the result of
            // the method.
            String sql = String.format("DELETE FROM %s WHERE FDETAILID IN  (%s)", "t_cbi_join_message_cnf", dimensionValuesStr);
            return DB.execute(DBRoute.of("aidb"), sql);
        }
        return true;
    }

    /**
     * 检查是否有有效的日期实体
     */
    private boolean hasValidDateEntity(DynamicObject aggdynamicObject) {
        DynamicObjectCollection dateType = aggdynamicObject.getDynamicObjectCollection("dateentity");
        return dateType != null && !dateType.isEmpty();
    }

    /**
     * 提取新的数据源ID集合
     */
    private Set<Long> extractNewDataSourceIds(DynamicObject aggdynamicObject) {
        // Collects the primary key of each data source referenced by a date row. Null references
        // are skipped, and the set merges duplicates.
        Set<Long> newDataSourceIds = new HashSet<>(16);
        DynamicObjectCollection dateType = aggdynamicObject.getDynamicObjectCollection("dateentity");

        if (dateType != null) {
            for (DynamicObject dateentity : dateType) {
                DynamicObject dataSource = (DynamicObject) dateentity.get("datasourceid");
                if (dataSource != null) {
                    Long dataSourceId = (Long) dataSource.getPkValue();
                    newDataSourceIds.add(dataSourceId);
                }
            }
        }

        return newDataSourceIds;
    }

    /**
     * 指定层级数据是否更改
     *
     * @param cacheKey cacheKey
     * @return true-更改，false-未更改
     */
    private boolean isTabDataChanged(String cacheKey) {
        // Any failure counts as unchanged, such as a missing page id, a view that is not open or a
        // null key before the first tab selection. A tab that was never opened therefore never
        // blocks closing or forces a save.
        try {
            BillView billView = (BillView) getView().getView((String) getPageCache().get(cacheKey));
            return billView.getModel().getDataChanged();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 指标映射保存
     *
     * @return true-保存成功，false-保存失败
     */
    private boolean metricMapSave() {
        // Same lookup and save as tabSave, but the page id is read from the metric-map key.
        BillView billView = (BillView) getView().getView((String) getPageCache().get(METRIC_MAP_PAGE_ID_CACHE_KEY));
        OperationResult saveResult = billView.invokeOperation("save");
        return saveResult.isSuccess();
    }

    /**
     * 语义注释保存
     *
     * @return true-保存成功，false-保存失败
     */
    private boolean semanticSave() {
        // Same as metricMapSave, using the semantic page key.
        BillView billView = (BillView) getView().getView((String) getPageCache().get(SEMANTIC_PAGE_ID_CACHE_KEY));
        OperationResult saveResult = billView.invokeOperation("save");
        return saveResult.isSuccess();
    }

    /**
     * 发布
     *
     * @param args the args
     * @return 是否发布成功
     */
    private boolean release(BeforeDoOperationEventArgs args) {
        // 判断名称是否重复
        if (checkDuplicateName()) {
            // Release repeats the duplicate-name check because it saves through remakeSave, which
            // has no such check.
            getView().showTipNotification("数据模型名称重复，请修改。");
            return false;
        }

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) formShowParameter.getCustomParam("data");
        long dataModelId = (long) data.get("id");
        try {
            // Every changed tab and the model itself are saved before the status changes. A failed
            // save aborts the release.
            if (!remakeSave()) {
                log.error("保存数据模型失败，无法继续执行发布操作。");
                return false;
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataModelId, DATA_MODEL);
            QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
            DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("cbi_aggregation_date_conf", new QFilter[]{dataModelFilter});
            // When no aggregation-date config exists, the method returns true without writing the
            // announced status.
            if (dynamicObject1 == null) {
                return true;
            }
            DynamicObjectCollection filemate = dynamicObject1.getDynamicObjectCollection("dateentity");
            // A config with no date rows means no data source was added, so the release is refused
            // with a tip.
            if (filemate == null || filemate.size() <= 0) {
                getView().showTipNotification("请至少添加一个数据源。");
                return false;
            } else {
                // Sets the status to "announced" on a freshly loaded copy and writes it with
                // update. Exceptions from this block become an error notification and false.
                dynamicObject.set("status", "announced");
                SaveServiceHelper.update(dynamicObject);
                getView().showSuccessNotification("发布成功。");
                getView().setFormTitle(new LocaleString((String) getModel().getValue(DATA_MODEL_NAME)));
                return true ;
            }
        } catch (Exception e) {
            log.error("更新状态失败", e);
            getView().showErrorNotification("发布失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * Refuses to go offline while an online agent uses the model. It lists their names and cancels
     * the operation. Otherwise it sets the status to "offline". For example, rows with fname "A"
     * and "B" produce "A,B" in the message, because joining a single sequence leaves it unchanged.
     * Exceptions only show an error and do not cancel.
     */
    private void offline(BeforeDoOperationEventArgs args) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) formShowParameter.getCustomParam("data");
        long dataModelId = (long) data.get("id");
        try {
            List<Map<String, Object>> res = DataModelService.queryIsUsedByOnlineAgent(dataModelId);
            if (!res.isEmpty()) {
                // 提取所有fname并拼接
                StringBuilder agentNames = new StringBuilder();
                for (Map<String, Object> item : res) {
                    agentNames.append(item.get("fname")).append(",");
                }

                // 去除最后一个逗号
                if (agentNames.length() > 0) {
                    agentNames.deleteCharAt(agentNames.length() - 1);
                }

                String agentNamesStr = String.join("、", agentNames);
                String message = String.format("该数据模型已被%s引用，禁止下线。", agentNamesStr);
                getView().showTipNotification(message);
                args.setCancel(true);
            }

            if (res.isEmpty()) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataModelId, DATA_MODEL);
                dynamicObject.set("status", "offline");
                SaveServiceHelper.update(dynamicObject);
                getView().showSuccessNotification("下线成功。");
            }
        } catch (Exception e) {
            log.error("下线失败：{}", e.getMessage());
            getView().showErrorNotification("下线失败：" + e.getMessage());
        }
    }

    /**
     * 设置新名字
     *
     * @param newName 新名字。
     */
    private void setNewName(String newName) {
        // Commits a name. It caches the name, writes it to both the label and the text field, and
        // returns to label mode. This undoes beginEditName.
        getView().getPageCache().put(DATA_MODEL_NEW_NAME_CACHE, newName);
        getModel().setValue(DATA_MODEL_NAME, newName);
        getModel().setValue(DATA_MODEL_NEW_NAME, newName);
        getView().setVisible(false, DATA_MODEL_NEW_NAME);
        getView().setVisible(true, DATA_MODEL_NAME, EDITNAME);
    }

    /**
     * 在各页签中打开对应的配置单据。
     *
     * @param data 数据。
     */
    private void showTab(Map<String, Object> data) {
        // Opens the five configuration bills in their tab containers. Each bill id comes from a
        // lookup that creates a starter row when none exists. The aggregation-date tab is then
        // made active.
        long dataModelId = (long) data.get("id");

        // 聚合日期配置
        showParameter(DataModelTabEnum.AGGREGATION_DATE.getTabKey(), DataModelTabEnum.AGGREGATION_DATE.getCaptionName(),
                DataModelTabEnum.AGGREGATION_DATE.getBillKey(), data, getAggregationDateBillId(dataModelId));

        // 维度配置
        showParameter(DataModelTabEnum.DIMENSION_CONFIG.getTabKey(), DataModelTabEnum.DIMENSION_CONFIG.getCaptionName(),
                DataModelTabEnum.DIMENSION_CONFIG.getBillKey(), data, getDimensionConfigBillId(dataModelId));

        // 指标配置
        showParameter(DataModelTabEnum.METRIC_SEMANTIC_CONFIG.getTabKey(), DataModelTabEnum.METRIC_SEMANTIC_CONFIG.getCaptionName(),
                DataModelTabEnum.METRIC_SEMANTIC_CONFIG.getBillKey(), data, getSemanticId(dataModelId));

        // 指标树
        showParameter(DataModelTabEnum.METRIC_TREE.getTabKey(), DataModelTabEnum.METRIC_TREE.getCaptionName(),
                DataModelTabEnum.METRIC_TREE.getBillKey(), data, getMetricTreeId(dataModelId));

        // 维度属性
        showParameter(DataModelTabEnum.DIMENSION_ATTRIBUTION.getTabKey(), DataModelTabEnum.DIMENSION_ATTRIBUTION.getCaptionName(),
                DataModelTabEnum.DIMENSION_ATTRIBUTION.getBillKey(), data, getDimensionAttributionId(dataModelId));

        // 页签默认选中
        Tab tab = getView().getControl(TAB_CONTROL);
        tab.activeTab(DataModelTabEnum.AGGREGATION_DATE.getTabKey());
    }

    /**
     * 从数据库获取聚合日期配置表的id，如果没有就新增
     *
     * @param dataModelId 数据模型id
     * @return 返回聚合日期配置表的id
     */
    private long getAggregationDateBillId(long dataModelId) {
        // Finds the aggregation-date config for this model. If there is none, it generates an id
        // and inserts a starter row with that id, so the child bill can open on an existing
        // primary key.
        long mapId = 0;
        QFilter dataModelFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(),
                "=", dataModelId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey(), new QFilter[]{dataModelFilter});
        if (dynamicObject != null) {
            mapId = (long) dynamicObject.getPkValue();
        } else {
            mapId = ORM.create().genLongId(DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey());
            initMetricMapModelConfig(mapId, dataModelId,
                    DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getTableKey());
        }
        return mapId;
    }

    /**
     * 从数据库获取维度配置表的id，如果没有就新增
     *
     * @param dataModelId 数据模型id
     * @return 返回维度配置表的id
     */
    private long getDimensionConfigBillId(long dataModelId) {
        // Same find-or-create pattern as getAggregationDateBillId. The new row holds only the id
        // and the model id.
        long mapId = 0;
        QFilter dataModelFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(),
                "=", dataModelId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(), new QFilter[]{dataModelFilter});
        if (dynamicObject != null) {
            mapId = (long) dynamicObject.getPkValue();
        } else {
            mapId = ORM.create().genLongId(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey());
            initDataModelConfig(mapId, dataModelId,
                    DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getTableKey());
        }
        return mapId;
    }

    /**
     * Finds or creates the semantic configuration row for this model. The lookup uses the literal
     * "datamodelid" field.
     */
    private long getSemanticId(long dataModelId) {
        long semanticId = 0;
        QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
        DynamicObject sementic = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey(), new QFilter[]{dataModelFilter});
        if (sementic != null) {
            semanticId = (long) sementic.getPkValue();
        } else {
            semanticId = ORM.create().genLongId(DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey());
            initDataModelConfig(semanticId, dataModelId,
                    DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getTableKey());
        }
        return semanticId;
    }

    /**
     * Finds or creates the metric tree row for this model, with only the id and model id set.
     */
    private long getMetricTreeId(long dataModelId) {
        long metricTreeId = 0;
        QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
        DynamicObject metricTree = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.METRIC_TREE_BILL.getKey(), new QFilter[]{dataModelFilter});
        if (metricTree != null) {
            metricTreeId = (long) metricTree.getPkValue();
        } else {
            metricTreeId = ORM.create().genLongId(DataSourceNDimensionConfigEnum.METRIC_TREE_BILL.getKey());
            initDataModelConfig(metricTreeId, dataModelId,
                    DataSourceNDimensionConfigEnum.METRIC_TREE_BILL.getTableKey());
        }
        return metricTreeId;
    }

    /**
     * Finds or creates the dimension attribution row. A new row gets the defaults written by
     * initDimensionAttributionConfig.
     */
    private long getDimensionAttributionId(long dataModelId) {
        long dimensionAttributionId = 0;
        QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
        DynamicObject dimensionAttribution = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.DIMENSION_ATTRIBUTION_BILL.getKey(), new QFilter[]{dataModelFilter});
        if (dimensionAttribution != null) {
            dimensionAttributionId = (long) dimensionAttribution.getPkValue();
        } else {
            dimensionAttributionId = ORM.create().genLongId(DataSourceNDimensionConfigEnum.DIMENSION_ATTRIBUTION_BILL.getKey());
            initDimensionAttributionConfig(dimensionAttributionId, dataModelId, DataSourceNDimensionConfigEnum.DIMENSION_ATTRIBUTION_BILL.getTableKey());
        }
        return dimensionAttributionId;
    }

    /**
     * 初始化维度属性配置
     *
     * @param fid         主键
     * @param dataModelId 数据模型id
     * @param formId      表名
     */
    private static void initDimensionAttributionConfig(Long fid, Long dataModelId, String formId) {
        // Inserts one row with a batch call. The statement reads "insert into <table>
        // (fid,fdatamodelid,fdimensionattrlimit,fdimensionvalue) values (?,?,?,?)" and is bound to
        // [fid, dataModelId, 1000, "1"]. formId receives the table key.
        List<Object[]> tableData = new ArrayList<>(16);
        List<Object> rowList = new ArrayList<>(4);
        rowList.add(fid);
        rowList.add(dataModelId);
        rowList.add(1000);
        rowList.add("1");
        tableData.add(rowList.toArray());

        List<String> fieldStrList = Arrays.asList(DIMENSION_ATTRIBUTION_CONFIG_ARRAY);
        List<String> symbolList = Arrays.asList(DIMENSION_ATTRIBUTION_CONFIG_SYMBOL_ARRAY);

        String insertSql = String.format("insert into %s (%s) values (%s)", formId, String.join(",", fieldStrList), String.join(",", symbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
    }


    /**
     * 初始化数据配置信息，给fid字段和数据模型字段赋值
     *
     * @param fid         主键
     * @param dataModelId 数据模型id
     * @param formId      表名
     */
    private static void initDataModelConfig(Long fid, Long dataModelId, String formId) {
        // Same single-row batch insert, binding only fid and fdatamodelid.
        List<Object[]> tableData = new ArrayList<>(16);
        List<Object> rowList = new ArrayList<>(4);
        rowList.add(fid);
        rowList.add(dataModelId);
        tableData.add(rowList.toArray());

        List<String> fieldStrList = Arrays.asList(DATA_CONFIG_ARRAY);
        List<String> symbolList = Arrays.asList(DATA_CONFIG_SYMBOL_ARRAY);

        String insertSql = String.format("insert into %s (%s) values (%s)", formId, String.join(",", fieldStrList),
                String.join(",", symbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
    }


    /**
     * Inserts the aggregation-date row with monthly aggregation and the "yyyy-MM" format as
     * defaults.
     */
    private static void initMetricMapModelConfig(Long fid, Long dataModelId, String formId) {
        List<Object[]> tableData = new ArrayList<>(16);
        List<Object> rowList = new ArrayList<>(4);
        rowList.add(fid);
        rowList.add(dataModelId);
        rowList.add("MONTH");  // 默认按月聚合
        rowList.add("yyyy-MM");  // 默认日期格式：yyyy-MM
        tableData.add(rowList.toArray());

        List<String> fieldStrList = Arrays.asList(METRIC_CONFIG_ARRAY);
        List<String> symbolList = Arrays.asList(METRIC_CONFIG_SYMBOL_ARRAY);

        String insertSql = String.format("insert into %s (%s) values (%s)", formId, String.join(",", fieldStrList),
                String.join(",", symbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
    }

    private void showDataModelDetail(Map<String, Object> data) {
        // The name from the "data" param is set first. openDataModel then overwrites both fields
        // with the stored name, so the database value wins.
        getModel().setValue(DATA_MODEL_NEW_NAME, data.get("name"));
        getView().setVisible(false, DATA_MODEL_NEW_NAME);
        long dataModelId = (long) data.get("id");
        DynamicObject dataModel = BusinessDataServiceHelper.loadSingleFromCache(dataModelId, DATA_MODEL);
        getModel().setValue(DATA_MODEL_CONTROL, dataModel);
        openDataModel(data);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 获取操作标识
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (opKey) {
            case SAVE:
                if (operationResult.isSuccess()) {
                    getView().showSuccessNotification("保存成功。");
                    getView().getPageCache().put(IS_NEW_DATA_MODEL_CACHE, "false");
                    getView().invokeOperation(REFRESH);
                    getView().setFormTitle(new LocaleString((String) getModel().getValue(DATA_MODEL_NAME)));

                    // 清除该数据模型已被智能体缓存数据
                    removeAgentDataModel();
                }
                getModel().setValue(DATA_MODEL_NAME, getView().getPageCache().get(DATA_MODEL_NEW_NAME_CACHE));
                getModel().setValue(DATA_MODEL_NEW_NAME, getView().getPageCache().get(DATA_MODEL_NEW_NAME_CACHE));

                // 保存智能体
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                Map<String, Object> data = (Map<String, Object>) formShowParameter.getCustomParam("data");
                long dataModelId = (long) data.get("id");
                AgentService.saveAgentRuleAboutDataModel(dataModelId);
                break;
            case OFFLINE:
                if (operationResult.isSuccess()) {
                    visibleBTN("offline");
                    getView().invokeOperation(REFRESH);
                }
                break;
            case RELEASE:
                if (operationResult.isSuccess()) {
                    visibleBTN("announced");
                    getView().invokeOperation(REFRESH);
                    getView().setFormTitle(new LocaleString((String) getModel().getValue(DATA_MODEL_NAME)));

                    // 清除该数据模型已被智能体缓存数据
                    removeAgentDataModel();
                }
                break;
            case REFRESH:
                Tab tab = this.getControl(TAB_CONTROL);
                tab.activeTab((String) getView().getPageCache().get(CURRENT_TAB_CACHE));
                break;
        }

    }

    /**
     * 清除该数据模型已被智能体缓存数据
     */
    private void removeAgentDataModel() {
        // 数据模型ID
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Clears the cached model for each agent that references it. A failure for one agent is
        // logged and the loop goes on to the next.
        Map<String, Object> data = (Map<String, Object>) formShowParameter.getCustomParam("data");
        long dataModelId = (long) data.get("id");

        // 根据数据模型ID，查询引用该数据模型的智能体ID
        List<Map<String, Object>> agentList = DataModelService.queryIsUsedByAgent(dataModelId);
        if (agentList.isEmpty()) {
            log.info("CbiDataModelDetailPlugin removeAgentDataModel,无智能体引用,无需清除智能体缓存");
            return;
        }

        for (Map<String, Object> agentMap : agentList) {
            // 获取智能体ID
            Long agentId = (Long) agentMap.get("fid");

            // 清除智能体缓存
            try {
                AgentCacheHelper.removeAgentDataModel(String.valueOf(agentId));
            } catch (Exception e) {
                log.error("CbiDataModelDetailPlugin removeAgentDataModel error", e);
            }
        }
    }

    /**
     * 新增数据模型。
     *
     * @param data 数据。
     */
    private void newDataModel(Map<String, Object> data) {
        // Sets both the label and the text field to the name from the "data" param.
        getModel().setValue(DATA_MODEL_NAME, data.get("name"));
        getModel().setValue(DATA_MODEL_NEW_NAME, data.get("name"));
    }

    /**
     * 打开数据模型。
     *
     * @param data 数据。
     */
    private void openDataModel(Map<String, Object> data) {
        // Loads the model from cache and commits its stored name.
        long dataModelId = (long) data.get("id");
        DynamicObject dataModel = BusinessDataServiceHelper.loadSingleFromCache(dataModelId, DATA_MODEL);
        setNewName(dataModel.getString("name"));
    }

    /**
     * 开始编辑名字。
     */
    private void beginEditName() {
        // Copies the label into the editable field and shows it in place of the label. The next
        // change to the field reaches propertyChanged, which commits it.
        getModel().setValue(DATA_MODEL_NEW_NAME, getModel().getValue(DATA_MODEL_NAME));
        getView().setVisible(true, DATA_MODEL_NEW_NAME);
        getView().setVisible(false, DATA_MODEL_NAME, EDITNAME);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Before the tab switch is recorded, changes on the tab being left are saved.
        // CURRENT_TAB_CACHE is set to the new tab before the save, so the refresh after a
        // successful save lands on it. On the first selection the stored key is null, so nothing
        // is saved.
        String subTabKey = tabSelectEvent.getTabKey();
        String currentTab = (String) getView().getPageCache().get(CURRENT_TAB_CACHE);
        if (isTabDataChanged(currentTab)) {
            getView().getPageCache().put(CURRENT_TAB_CACHE, subTabKey);
            getView().getPageCache().put(IS_TAB_SELECTED_SAVE_CACHE, "true");
            getView().invokeOperation("save");
        }

        getView().getPageCache().put(CURRENT_TAB_CACHE, subTabKey);
        getView().getPageCache().put(PREV_TAB_CACHE, subTabKey);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // A Yes under "save_table" saves the model, then runs update on the semantic and
        // semantic-config bills and ignores their results. A Yes under CLOSE_CALLBACK closes
        // without saving, and beforeClosed still deletes a temporary model and releases the lock.
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("save_table", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                save();
                // 同时更新语义解释
                updateSemanticMap();
                updateSemanticConfigMap();
            }
        } else if (CLOSE_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getView().close();
        }
    }

    /**
     * 更新语义注释表
     */
    private void updateSemanticMap() {
        // Finds the child page by the semantic page key and runs its update operation. The result
        // is not checked.
        BillView billView = (BillView) getView().getView((String) getPageCache().get(SEMANTIC_PAGE_ID_CACHE_KEY));
        // 调用更新
        billView.invokeOperation("update");
    }

    /**
     * 更新语义注释配置表更新
     */
    private void updateSemanticConfigMap() {
        // 更新指标配置表
        BillView billView = (BillView) getView().getView((String) getPageCache().get(METRIC_SEMANTIC_CONFIG));
        // 调用更新
        billView.invokeOperation("update");
    }

    /**
     * 在页签容器中打开单据。
     *
     * @param targetKey   目标容器标识。
     * @param captionName 标题。
     * @param billKey     单据标识。
     * @param data        数据。
     * @param mapId       单据主键。
     */
    private void showParameter(String targetKey, String captionName, String billKey, Map<String, Object> data, long mapId) {
        // Opens one bill inside the target container, in the same status as this page, so a
        // view-only page opens view-only children. The page id is 32 hex digits from a random UUID
        // with the target key appended. It is stored in the page cache under that key, which is
        // how later lookups find the child view.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setFormId(billKey);
        showParameter.setPkId(mapId);
        showParameter.setCaption(captionName);
        OperationStatus operationStatus =
                OperationStatus.valueOf(getView().getFormShowParameter().getCustomParam(OPERATE).toString());
        showParameter.setStatus(operationStatus);
        showParameter.setCustomParam("data", data);
        String pageId = UUID.randomUUID().toString().replace("-", "") + targetKey;
        showParameter.setPageId(pageId);
        getView().getPageCache().put(targetKey, pageId);
        IFormView formView = getView();
        formView.showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loads the model and names, then opens the tabs. Resetting dataChanged afterwards keeps
        // these initial setValue calls from counting as user edits.
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) formShowParameter.getCustomParam("data");
        showDataModelDetail(data);
        showTab(data);
        getModel().setDataChanged(false);
    }

    /**
     * 重构保存
     *
     * @return true-保存成功 false-保存失败
     */
    private boolean remakeSave() {
        // 聚合日期配置
        boolean aggDateChanged = isTabDataChanged(DataModelTabEnum.AGGREGATION_DATE.getTabKey());
        // Same steps as save, but with no duplicate-name check and no title update. release
        // performs the name check itself and reports a failed model write as a failed release.
        if (aggDateChanged) {
            boolean arrDateSave = tabSave(DataModelTabEnum.AGGREGATION_DATE.getTabKey());
            if (!arrDateSave) {
                return false;
            }
            //修改维度配置
            boolean dimensionUpdate = tabUpdate(DataModelTabEnum.DIMENSION_CONFIG.getTabKey());
            if (!dimensionUpdate) {
                return false;
            }
            //修改语义注释维度
            boolean dimensionConfigUpdate = tabUpdate(DataModelTabEnum.METRIC_SEMANTIC_CONFIG.getTabKey());
            if (!dimensionConfigUpdate) {
                return false;
            }

        }

        // 维度配置、指标语义、指标语义配置
        Optional<Boolean> saveResult = Arrays.stream(DataModelTabEnum.values())
                .filter(tab -> !(tab.getTabKey().equals(DataModelTabEnum.AGGREGATION_DATE.getTabKey())))
                .filter(tab -> isTabDataChanged(tab.getTabKey())).map(tab -> tabSave(tab.getTabKey()))
                .reduce((a, b) -> a && b);

        // 数据模型名称
        boolean dataModelSaveResult = dataModelSave();
        // An empty result means no tab changed and counts as success. Only a present false aborts.
        if (saveResult.isPresent() && !saveResult.get()) {
            return false;
        }

        if (!dataModelSaveResult) {
            getView().showErrorNotification("发布失败。");
            return false;
        }

        return true;
    }
}
