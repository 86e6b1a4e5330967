package kd.ai.chatbi.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.chatbi.common.entity.DataThemeBusinessEntryDTO;
import kd.ai.chatbi.common.entity.DataThemeFieldEntryDTO;
import kd.ai.chatbi.common.enums.SingleThemeStatusEnum;
import kd.ai.chatbi.common.enums.ThemeTypeEnum;
import kd.ai.chatbi.service.SingleThemeService;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

/**
 * Form plugin for a single theme bill. It guards closing on unsaved changes, runs the offline,
 * delete-dataset and disable-dataset confirmations, and keeps published knowledge in step with
 * announce and save.
 */
public class SingeThemeBillPlugin extends AbstractFormPlugin implements ClickListener, AfterF7SelectListener,
        BeforeF7SelectListener, UploadListener, RowClickEventListener, CellClickListener {

    public void darkPicture() throws Exception {

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 获取数据是否已更改
        boolean dataChanged = this.getModel().getDataChanged();
        // The close is cancelled first and only carried out later from confirmCallBack, after the
        // user agrees.
        if (dataChanged) {
            e.setCancel(true);// 取消事件
            // 定义确定类型和回调函数
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBack_close", this);
            // 显示带有OK和Cancel按钮的确认框
            this.getView().showConfirm("该主题未保存，是否直接退出", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // 获取回调函数的标识符和信息框的响应结果
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        if (callBackId.equals("callBack_close")) {
            if (result == MessageBoxResult.Yes) {
                // 设置数据未更改并更新视图
                this.getModel().setDataChanged(false);
                this.getView().updateView();
                this.getView().close();
            }
        } else if (callBackId.equals("callBack_offLine")) {
            if (result != MessageBoxResult.Yes) return;
            Long id = (Long) this.getModel().getValue("id");
            String name = (String) this.getModel().getValue("name");
            String billStatus = (String) this.getModel().getValue("status");
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Checks run in order: a bill never saved, then one waiting to be published, then one
            // already offline. Only a published bill reaches the offline steps.
            if (status == OperationStatus.ADDNEW) {
                this.getView().showTipNotification("未发布不支持下线。");
            } else if (billStatus.equals(SingleThemeStatusEnum.UNANNOUNCED.getCode())) {
                this.getView().showTipNotification("单据是待发布状态，无需下线。");
            } else if (billStatus.equals(SingleThemeStatusEnum.OFFLINE.getCode())) {
                this.getView().showTipNotification("单据是下线状态，无需下线。");
            } else {
                // All five knowledge flags are true, so everything published for this theme is
                // removed before the status becomes OFFLINE.
                deleteknowledge(String.valueOf(id), true, true, true, true, true);
                //更新为下线状态
                SingleThemeService service = SingleThemeService.getInstance();
                service.updateStatus(id, SingleThemeStatusEnum.OFFLINE);
                //更新封面
                String domainContextUrl = UrlService.getDomainContextUrl();
                // The offline cover is the domain context URL followed by a fixed image path. The
                // current picture value is passed along with it.
                service.updatePicture(id, String.format("%s%s", domainContextUrl, "/kingdee/chatbi/images/pc/other/themeoffLine.png"), (String) this.getModel().getValue("picture"));
                visibleBTN();
                getView().showSuccessNotification("下线成功");
                this.getView().invokeOperation("refresh");
            }
        } else if (callBackId.equals("callBack_deleteDataSet")) {
            if (result != MessageBoxResult.Yes) return;
            EntryGrid entryGrid = this.getControl("dataset_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // 同步删除该数据集的字段行及提示词中对它的引用
            for (int selectRow : selectRows) {
                // Field rows are read again on each pass because the previous pass may have
                // deleted some.
                DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
                List<Integer> deleteIds = new ArrayList<>();
                // Dataset rows are deleted only after this loop, so selectRow still points at the
                // same dataset row on every pass.
                Long dataSetId = (Long) this.getModel().getValue("datasetid", selectRow);
                for (int i = 0; i < fieldRows.size(); i++) {
                    DynamicObject fieldRow = fieldRows.get(i);
                    if (dataSetId == fieldRow.getLong("field_datasetid")) deleteIds.add(i);
                }
                // Matching indexes are collected first and deleted in one call, so removing a row
                // cannot shift the indexes still being scanned.
                this.getModel().deleteEntryRows("field_entryentity", deleteIds.stream().mapToInt(Integer::intValue).toArray());
                DynamicObjectCollection promptRows = this.getModel().getEntryEntity("prompt_entryentity");
                if (promptRows == null || promptRows.isEmpty()) continue;
                for (int i = 0; i < promptRows.size(); i++) {
                    String value = (String) this.getModel().getValue("prompt_apply_dataset", i);
                    if (kd.bos.util.StringUtils.isNotEmpty(value)) {
                        value = value.replace("," + dataSetId, "");
                        this.getModel().setValue("prompt_apply_dataset", value, i);
                    }
                }
            }
            //删除数据集行
            this.getModel().deleteEntryRows("dataset_entryentity", selectRows);
            // Runs after the dataset rows are gone, so it sees only the datasets that remain.
            setApplyDataSet();
        } else if (callBackId.equals("callBack_disableDataSet")) {
            if (result != MessageBoxResult.Yes) return;
            EntryGrid entryGrid = this.getControl("dataset_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Only the first selected row is disabled, and at least one row must be selected.
            this.getModel().setValue("dataset_status", "disable", selectRows[0]);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Long id = (Long) this.getModel().getValue("id");
        String billStatus = (String) this.getModel().getValue("status");
        EntryGrid entryGrid = this.getControl("dataset_entryentity");
        String name = (String) this.getModel().getValue("name");
        String picturePath = (String) this.getModel().getValue("picture");
        int[] selectRows = entryGrid.getSelectRows();
        OperationResult operationResult = args.getOperationResult();

        // On a successful announce, all four knowledge parts are inserted, the status is set to
        // ANNOUNCED, and the form is refreshed to show the new state.
        if (optKey.equals("announce")) {
            if (operationResult.isSuccess()) {
                //对发布状态的执行新增操作
                insertknowledge(String.valueOf(id), true, true, true, true);
                SingleThemeService service = SingleThemeService.getInstance();
                service.updateStatus(id, SingleThemeStatusEnum.ANNOUNCED);
                visibleBTN();
                this.getView().invokeOperation("refresh");
            }
        } else if (optKey.equalsIgnoreCase("offLine")) {

        } else if (optKey.equals("save")) {
            // 保存之后的动作
            if (operationResult.isSuccess()) {
                // Knowledge is re-synced only for a bill that was already saved and is ANNOUNCED.
                // A new or unpublished bill has nothing published to replace.
                if (status != OperationStatus.ADDNEW && billStatus.equals(SingleThemeStatusEnum.ANNOUNCED.getCode())) {
                    // A missing cache key parses as false, so a part that was never flagged as
                    // changed is left alone.
                    boolean metric = Boolean.parseBoolean(this.getPageCache().get("metric"));
                    boolean business = Boolean.parseBoolean(this.getPageCache().get("business"));
                    boolean changeCaseSet = Boolean.parseBoolean(this.getPageCache().get("change_caseSet"));
                    boolean changeShowConfig = Boolean.parseBoolean(this.getPageCache().get("change_showConfig"));
                    // Each changed part is deleted and then inserted again. The third delete flag
                    // stays false on save; only going offline sets it.
                    deleteknowledge(String.valueOf(id), metric, business, false, changeCaseSet, changeShowConfig);
                    insertknowledge(String.valueOf(id), metric, business, changeCaseSet, changeShowConfig);
                }
            }
        } else if (optKey.equals("deleteentry_2")) {
            loadPromptTip();
            loadPromptScale();
        } else if (optKey.equals("clear_field")) {
            EntryGrid fieldEntry = this.getControl("field_entryentity");
            int[] invalidSelectRows = fieldEntry.getSelectRows();
            // Only the invalid rows among the selected ones are deleted. The status column stays
            // visible only while invalid rows remain.
            this.getModel().deleteEntryRows("field_entryentity", getInvalidSelectRows(invalidSelectRows));
            this.getView().setEnable(false, new String[]{"clear_field"});
            this.getView().setVisible(isInvalidRowsExist(), new String[]{"field_status"});
        } else if (optKey.equalsIgnoreCase("addDataSet")) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bos_listf7");
            listShowParameter.setBillFormId("gai_cbi_dataset");
            listShowParameter.setCaption("添加数据集");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setShowTitle(false);
            StyleCss inlineStyleCss = new StyleCss();
            // 主页面添加的数据集 在添加数据集 - F7下拉中过滤
            QFilter qEquals = null;
            List<Long> ids = new ArrayList<>();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dataset_entryentity");
            // With an empty dataset entry the filter stays null, and no dataset is excluded.
            if (entryEntity != null && !entryEntity.isEmpty()) {
                entryEntity.forEach(e -> ids.add(e.getLong("datasetid")));
                QFilter idFilter = new QFilter("id", "not in", ids);
                if (qEquals == null) {
                    qEquals = idFilter;
                } else {
                    qEquals.and(idFilter);
                }
            }
            // Datasets already added are left out of the picker, so the same dataset cannot be
            // added twice.
            listShowParameter.getListFilterParameter().setFilter(qEquals);
            inlineStyleCss.setHeight("660");
            inlineStyleCss.setWidth("1200");
            listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            listShowParameter.setMultiSelect(true);
            listShowParameter.setLookUp(true);
            listShowParameter.setShowApproved(true);
            listShowParameter.setShowUsed(true);
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_addDataSet");
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        } else if (optKey.equalsIgnoreCase("dataset_enable")) {
            // These two operations change only the first selected row, and at least one row must
            // be selected.
            this.getModel().setValue("dataset_status", "enable", selectRows[0]);
        } else if (optKey.equalsIgnoreCase("dataset_disable")) {
            this.getModel().setValue("dataset_status", "disable", selectRows[0]);
        } else if (optKey.equalsIgnoreCase("fileconfig")) {
            // Only field rows of the first selected dataset are sent to the field config form.
            Long dataSetId = (Long) this.getModel().getValue("datasetid", selectRows[0]);
            DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
            List<DynamicObject> currentRows = fieldRows.stream().filter(row -> row.getLong("field_datasetid") == dataSetId).collect(Collectors.toList());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("gai_cbi_field_config");
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_editDataSet");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParam("currentRows", currentRows);
            showParameter.setCustomParam("edit", getPageCache().get("edit"));
            this.getView().showForm(showParameter);
        } else if (optKey.equalsIgnoreCase("newentry_2")) {
            loadPromptScale();
        } else if (optKey.equalsIgnoreCase("addcaseset")) {
            FormShowParameter showParameter = new FormShowParameter();
            // 如果字段配置为空 提示 先配置字段在添加案例
            if (setDataSetEntityInfo(showParameter)) return;
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 弹出案例集界面
            showParameter.setFormId("gai_cbi_caseset");
            // 传主题数据
            showParameter.setCustomParam("topicid", String.valueOf(id));
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_addcaseset");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (optKey.equalsIgnoreCase("editcaseset")) {
            FormShowParameter showParameter = new FormShowParameter();
            // 如果字段配置为空 提示 先配置字段在添加案例
            if (setDataSetEntityInfo(showParameter)) return;
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 弹出案例集界面
            showParameter.setFormId("gai_cbi_caseset");
            // 传主题数据
            showParameter.setCustomParam("topicid", String.valueOf(id));
            DynamicObjectCollection caseSetRows = this.getModel().getEntryEntity("caseset_entryentity");
            EntryGrid entEntry = this.getView().getControl("caseset_entryentity");
            int[] caseSetSelectRows = entEntry.getSelectRows();
            // Only the first selected case row is edited, and at least one row must be selected.
            DynamicObject currentRows = caseSetRows.get(caseSetSelectRows[0]);
            showParameter.setCustomParam("question", currentRows.getString("question"));
            showParameter.setCustomParam("expectedsql", currentRows.getString("expectedsql"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_editcaseset");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCaption("编辑案例");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Puts the scheme and field rows into the parameters for the case set form. Returns true after
     * showing a tip when there is no dataset or field data; the caller must stop then.
     */
    private boolean setDataSetEntityInfo(FormShowParameter showParameter) {
        String scheme = (String) this.getModel().getValue("scheme");
        // Any scheme other than the single-dataset name is treated as multi-dataset.
        if (!ThemeTypeEnum.SINGELDATASET.getName().equals(scheme)) {
            showParameter.setCustomParam("scheme", ThemeTypeEnum.MULTIDATASET.getCode());
            DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity("field_entryentity");
            DynamicObjectCollection dataSetEntity = this.getModel().getEntryEntity("dataset_entryentity");
            if (fieldEntity == null || dataSetEntity == null) {
                getView().showTipNotification("请先选择数据集后，再配置案例集");
                return true;
            }
            // Builds one list per dataset holding that dataset's fields. A dataset with no field
            // rows is left out, so the outer list can be shorter than the dataset entry.
            List<List<Map<String, Object>>> fieldRowList = new ArrayList<>(dataSetEntity.size());
            for (DynamicObject dataSetObj : dataSetEntity) {
                List<Map<String, Object>> dataSetFieldMap = new ArrayList<>(fieldEntity.size());
                for (DynamicObject fieldObj : fieldEntity) {
                    if (dataSetObj.getLong("datasetid") == fieldObj.getLong("field_datasetid")) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("dataSetId", dataSetObj.getLong("datasetid"));
                        map.put("dataSetName", dataSetObj.getString("dataset_name"));
                        map.put("fieldId", fieldObj.get("field_id"));
                        // Keys are passed exactly as spelled. Renaming one changes what the
                        // receiving form gets.
                        map.put("fieldNme", fieldObj.get("field_name"));
                        map.put("fieldIndicator", fieldObj.get("field_indicator"));
                        dataSetFieldMap.add(map);
                    }
                }
                if (!dataSetFieldMap.isEmpty()) fieldRowList.add(dataSetFieldMap);
            }
            showParameter.setCustomParam("fieldRows", fieldRowList);
        } else {
            showParameter.setCustomParam("scheme", "singleDataSet");
            DynamicObject dataSetDy = (DynamicObject) this.getModel().getValue("dataset");
            DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity("field_entryentity");
            if (dataSetDy == null || fieldEntity == null) {
                getView().showTipNotification("请先选择数据集后，再配置案例集");
                return true;
            }
            ILocaleString localeString = dataSetDy.getLocaleString("name");
            // Falls back to the zh_CN name when there is no value for the current locale.
            String dataSetName = localeString.getLocaleValue() == null ? localeString.getLocaleValue_zh_CN() : localeString.getLocaleValue();
            showParameter.setCustomParam("dataSetName", dataSetName);
            showParameter.setCustomParam("dataSetId", (Long) dataSetDy.get("id"));
            List<Map<String, Object>> fieldRowMap = new ArrayList<>(16);
            fieldEntity.forEach(row -> {
                Map<String, Object> map = new HashMap<>();
                map.put("fieldId", row.get("field_id"));
                map.put("fieldNme", row.get("field_name"));
                map.put("fieldIndicator", row.get("field_indicator"));
                fieldRowMap.add(map);
            });
            showParameter.setCustomParam("fieldRows", fieldRowMap);
        }
        return false;
    }

    /**
     * Reports whether the business terms in the form differ from the saved ones. A different row
     * count, a name not saved before, or a different synonym or status all count as a change.
     */
    private boolean isChangeBusiness() {
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long) this.getModel().getValue("id");
        List<DataThemeBusinessEntryDTO> originList = service.queryBusinessEntryById(id); // 业务术语
        Map<String, DataThemeBusinessEntryDTO> originMap = new HashMap<>();
        // Saved terms are keyed by name. If two share a name, the later one wins.
        originList.forEach(e -> originMap.put(e.getBusinessName(), e));

        DynamicObjectCollection rows = this.getModel().getEntryEntity("business_entryentity");
        if (originList.size() != rows.size()) {
            return true;
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String businessName = row.getString("business_name");
            String synonyms = row.getString("business_synonyms");
            DataThemeBusinessEntryDTO origin = originMap.get(businessName);
            // The form's status is read as text: "true" in any case maps to "1", and anything
            // else, including null, maps to "0".
            String businesstermstatus = "true".equalsIgnoreCase(row.getString("businesstermstatus")) ? "1" : "0";
            if (origin == null) return true;
            if (!origin.getBusinessName().equals(businessName)
                    || !origin.getSynonyms().equals(synonyms) || !origin.getBusinesstermstatus().equals(businesstermstatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether metric fields differ from the saved ones, matched by field name. A form row
     * whose name is not saved, or whose synonyms differ, counts as a change.
     */
    private boolean isChangeMetric() {
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long) this.getModel().getValue("id");
        String type = (String) this.getModel().getValue("type");
        List<DataThemeFieldEntryDTO> originList;
        if (type.equals("singleDataSet")) {
            originList = service.querySingleFieldEntryById(id);
        } else {
            originList = service.queryMultiFieldEntryById(id);
        }
        // Only METRIC fields are compared. Dimensions and other indicators never make this return
        // true.
        originList = originList.stream().filter(e -> e.getIndicator().equals("METRIC")).collect(Collectors.toList());
        Map<String, DataThemeFieldEntryDTO> originMap = new HashMap<>(originList.size());
        originList.forEach(e -> {
            DataThemeFieldEntryDTO dto = originMap.put(e.getName(), e);
        });
        List<DynamicObject> rows = this.getModel().getEntryEntity("field_entryentity").stream().filter(r -> r.getString("field_indicator").equals("METRIC")).collect(Collectors.toList());
        // For multi-dataset themes, only fields of enabled datasets are compared, so fields of a
        // disabled dataset are ignored.
        if (!type.equals("singleDataSet")) {
            List<Long> dataSetIdList = this.getModel().getEntryEntity("dataset_entryentity").stream()
                    .filter(r -> r.getString("dataset_status").equals("enable")).map(r -> r.getLong("datasetid")).collect(Collectors.toList());
            rows = rows.stream().filter(r -> dataSetIdList.contains(r.getLong("field_datasetid"))).collect(Collectors.toList());
        }

        // There is no count check here. A saved metric that is missing from the form does not by
        // itself return true.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String name = row.getString("field_name");
            String synonyms = row.getString("field_synonyms");
            DataThemeFieldEntryDTO origin = originMap.get(name);
            if (origin == null) return true;
            if (!origin.getName().equals(name) || !origin.getSynonyms().equals(synonyms)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {

    }
}
