package kd.ai.chatbi.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.DataSetEntryDTO;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.service.SingleThemeService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.PathUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SingeThemeBillPlugin extends AbstractFormPlugin implements ClickListener, AfterF7SelectListener, BeforeF7SelectListener, UploadListener, RowClickEventListener, CellClickListener {
    /**
     * The action id comes out as "callback_editText_prompt_name_tag". closedCallBack matches it
     * case-insensitively.
     */
    private static final String CALLBACK_EDITTEXT_PROMPTNAME = String.format("%s_%s", "callback_editText", "prompt_name_tag");
    private static final String CALLBACK_EDITTEXT_QUESTION = String.format("%s_%s", "callback_editText", "prompt_question_tag");

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        super.beforePropertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        IDataEntityType parent = property.getParent();
        String parentName = parent.getName();
        // Only the first change in the set gives the row. Every later use of rowIndex in this
        // method refers to that row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.getView().getFormShowParameter().getStatus();

        if ("field_entryentity".equals(parentName)) {
            // 指标列表
            if (!checkFieldName(false) || !checkFieldSynonyms()) {
                return;
            }
        } else if ("business_entryentity".equals(parentName)) {
            // A page cache value of "load" means rows are being filled by an import. The name and
            // synonym checks are skipped then, so loaded data is taken as it is.
            String importStatus = this.getPageCache().get("import");
            if (kd.bos.util.StringUtils.isNotEmpty(importStatus) && "load".equals(importStatus)) {
                // 加载逻辑不走校验
                return;
            }
            if (!checkBusinessName() || !checkBusinessSynonyms()) {
                return;
            }
        } else if ("prompt_entryentity".equals(parentName)) {
            //当修改了适用范围时，清空适用数据集
            if ("prompt_applyscale".equalsIgnoreCase(name)) {
                // This clear runs before the import check below, so changing the scope also
                // empties the applied dataset while loading.
                getModel().setValue("prompt_apply_dataset", null, rowIndex);
                this.loadPromptScale();
            }
            String importStatus = this.getPageCache().get("import");
            if (kd.bos.util.StringUtils.isNotEmpty(importStatus) && "load".equals(importStatus)) {
                // 加载逻辑不走校验
                return;
            }
            if (name.equals("prompt_name_tag") || name.equals("prompt_question_tag")) {
                int maxSize = getMaxSize();
                int usedSize = 0;
                String text = "";
                DynamicObjectCollection rows = getModel().getEntryEntity("prompt_entryentity");
                if (rows != null && !rows.isEmpty()) {
                    for (int i = 0; i < rows.size(); i++) {
                        DynamicObject row = (DynamicObject) rows.get(i);
                        String prompt = row.getString("prompt_name_tag");
                        String question = row.getString("prompt_question_tag");
                        // The edited row is counted apart from the others, so the value just typed
                        // is measured against the rest rather than counted twice.
                        if (i != rowIndex) {
                            usedSize = usedSize + prompt.length() + question.length();
                        } else {
                            //计算当前修改的值
                            if (name.equals("prompt_name_tag")) {
                                usedSize = usedSize + question.length();
                            } else {
                                usedSize = usedSize + prompt.length();
                            }
                            text = row.getString(name);
                        }
                    }
                    // Budget check for the edited cell: it may use only what the other rows and
                    // the other field of its own row leave over. With a limit of 100, other rows
                    // summing to 70 and the sibling field holding 10, usedSize is 80. A
                    // 30-character entry is cut to 20, and the label then shows 0 left.
                    if (text.length() > (maxSize - usedSize)) {
                        text = text.substring(0, (maxSize - usedSize));
                        this.getView().showTipNotification(String.format("提示词总字数不允许超过%s", getMaxSize()));
                        getModel().setValue(name, text, rowIndex);
                    }
                    usedSize = usedSize + text.length();
                    setPromptLimitLabel(maxSize, (maxSize - usedSize));
                }
            }
        } else if ("dataset_entryentity".equals(parentName)) {
        }

        // Trims the theme name in place. Setting the trimmed value back into "name" runs through
        // the same model update.
        if ("name".equals(name)) {
            String nameValue = (String) this.getModel().getValue("name");
            this.getModel().setValue("name", nameValue.trim());
        }
    }

    /**
     * Sums the name and question lengths of every prompt row, refreshes the remaining-count label
     * and reports whether the total is within getMaxSize(). With no prompt rows it returns true
     * and leaves the label unchanged.
     */
    private boolean checkPrompt() {
        int maxSize = getMaxSize();
        int usedSize = 0;
        String text = "";
        DynamicObjectCollection rows = getModel().getEntryEntity("prompt_entryentity");
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String prompt = row.getString("prompt_name_tag");
                String question = row.getString("prompt_question_tag");
                usedSize = usedSize + prompt.length() + question.length();
            }
            // text stays empty here, so this fails only when the summed length of all prompts
            // already exceeds the limit. The label then shows 0 instead of a negative number.
            if (text.length() > (maxSize - usedSize)) {
                setPromptLimitLabel(maxSize, 0);
                return false;
            }
            setPromptLimitLabel(maxSize, (maxSize - usedSize));
        }
        return true;
    }

    /**
     * The label wording depends on isSingleData(). Both forms show the limit and the remaining
     * count as given, with no clamping here.
     */
    private void setPromptLimitLabel(int maxSize, int leftSize) {
        Label label = this.getControl("label_prompt_limit");
        if (isSingleData()) {
            label.setText(String.format("限制提示词总字数为%s字，剩余字数：%s", maxSize, leftSize));
        } else {
            label.setText(String.format("限制总字数为%s字，剩余字数：%s", maxSize, leftSize));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // 判断是哪个弹框回调
        SingleThemeService service = SingleThemeService.getInstance();
        if (actionId.equals("callback_addDataSet")) {//新增数据集
            // 获取返回数据
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            if (returnData == null) return;
            List<Long> ids = returnData.stream().map(r -> Long.parseLong(r.getPrimaryKeyValue() + "")).collect(Collectors.toList());
            // 根据ids 查询出名称
            List<DataSetDTO> dataSetList = service.queryDataSetByIds(ids);
            DynamicObjectCollection rows = getModel().getEntryEntity("dataset_entryentity");
            // The new rows are appended, so the current sizes are the indexes of the first new
            // dataset row and the first new field row. Both counters advance as rows are filled.
            int count = rows.size();

            DynamicObjectCollection fieldRows = getModel().getEntryEntity("field_entryentity");
            int fieldEntrySize = 0;
            if (fieldRows != null) {
                fieldEntrySize = fieldRows.size();
            }
            if (dataSetList == null || dataSetList.isEmpty()) return;

            Map<Long, DataSetDTO> dataSetMap = dataSetList.stream().collect(Collectors.toMap(DataSetDTO::getId, d -> d));

            getModel().batchCreateNewEntryRow("dataset_entryentity", dataSetList.size());
            for (int i = 0; i < dataSetList.size(); i++) {
                DataSetDTO row = dataSetList.get(i);
                getModel().setValue("datasetid", row.getId(), count);
                getModel().setValue("dataset_name", row.getName(), count);
                getModel().setValue("dataset_type", row.getType(), count);
                getModel().setValue("dataset_status", "enable", count);
                getModel().setValue("dataset_syncstatus", row.getStatus(), count);
                List<DataSetEntryDTO> dataSetEntryList = service.queryDataSetEntryById(row.getId());
                // Field rows are appended per dataset in the order the datasets are returned.
                // field_datasetid is the only link back to the owning dataset row.
                getModel().batchCreateNewEntryRow("field_entryentity", dataSetEntryList.size());
                for (int j = 0; j < dataSetEntryList.size(); j++) {
                    DataSetEntryDTO entry = dataSetEntryList.get(j);
                    getModel().setValue("field_id", entry.getEntryId(), fieldEntrySize);
                    getModel().setValue("field_originname", entry.getName(), fieldEntrySize);
                    getModel().setValue("field_indicator", entry.getIndicator(), fieldEntrySize);
                    getModel().setValue("field_name", entry.getName(), fieldEntrySize);
                    getModel().setValue("field_number", entry.getNumber(), fieldEntrySize);
                    getModel().setValue("field_datasetid", row.getId(), fieldEntrySize);
                    fieldEntrySize++;
                }
                count++;
            }
            // count is now the total number of dataset rows, including the ones just added.
            setApplyDataSet(count);
        } else if (actionId.equals("callback_editDataSet")) {
            //编辑数据集
            DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
            if (returnData == null) return;
            Map<String, DynamicObject> fieldMap = new HashMap<>();
            returnData.forEach(r -> fieldMap.put(r.getString("field_number"), r));
            // The dataset id comes from the first returned row. All returned rows are taken to
            // belong to that one dataset.
            DynamicObject dynamicObject = returnData.get(0);
            Long dataSetId = dynamicObject.getLong("field_datasetid");

            DynamicObjectCollection fieldRows = getModel().getEntryEntity("field_entryentity");
            if (fieldRows.isEmpty()) return;
            for (int i = 0; i < fieldRows.size(); i++) {
                // Only field rows of the edited dataset are touched. Rows of other datasets keep
                // their values.
                if (dataSetId != ((DynamicObject) fieldRows.get(i)).getLong("field_datasetid")) continue;
                // Returned rows are matched by field_number. A row of this dataset whose number is
                // missing from the dialog result is deleted, and every other row is overwritten
                // with the returned values.
                DynamicObject row = fieldMap.get(fieldRows.get(i).getString("field_number"));
                if (row == null) {
                    getModel().deleteEntryRow("field_entryentity", i);
                    // 删除后后续行前移，需重新检查当前下标
                    i--;
                } else {
                    getModel().setValue("field_id", row.getLong("field_id"), i);
                    getModel().setValue("field_originname", row.getString("field_originname"), i);
                    getModel().setValue("field_indicator", row.getString("field_indicator"), i);
                    getModel().setValue("field_name", row.getString("field_name"), i);
                    getModel().setValue("field_synonyms", row.getString("field_synonyms"), i);
                    getModel().setValue("field_desc", row.getString("field_desc"), i);
                    getModel().setValue("field_number", row.getString("field_number"), i);
                    getModel().setValue("field_datasetid", row.getString("field_datasetid"), i);
                    getModel().setValue("field_id", row.getString("field_id"), i);
                }
            }
        } else if (actionId.equalsIgnoreCase(CALLBACK_EDITTEXT_PROMPTNAME)) {
            //提示词名称
            String returnData = (String) evt.getReturnData();
            if (returnData == null) return;
            EntryGrid entryGrid = this.getControl("prompt_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // The returned text goes to the first selected prompt row, which must be the row whose
            // edit dialog was opened.
            getModel().setValue("prompt_name_tag", returnData, selectRows[0]);

        } else if (actionId.equalsIgnoreCase(CALLBACK_EDITTEXT_QUESTION)) {
            //提示词问题
            String returnData = (String) evt.getReturnData();
            if (returnData == null) return;
            EntryGrid entryGrid = this.getControl("prompt_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            getModel().setValue("prompt_question_tag", returnData, selectRows[0]);

        } else if (actionId.equalsIgnoreCase("callback_addcaseset")) {
            //添加案例推荐
            Map<String, String> returnMap = (Map<String, String>) evt.getReturnData();
            if (returnMap == null || returnMap.isEmpty()) return;
            int rowIndex = getModel().createNewEntryRow("caseset_entryentity");
            getModel().setValue("question", returnMap.get("question"), rowIndex);
            getModel().setValue("expectedsql", returnMap.get("expectedsql"), rowIndex);
        } else if (actionId.equalsIgnoreCase("callback_editcaseset")) {
            //编辑案例推荐
            Map<String, String> returnMap = (Map<String, String>) evt.getReturnData();
            if (returnMap == null || returnMap.isEmpty()) return;
            EntryGrid entryGrid = this.getControl("caseset_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // The edit result replaces the first selected case row. The add callback above instead
            // always appends a new row.
            getModel().setValue("question", returnMap.get("question"), selectRows[0]);
            getModel().setValue("expectedsql", returnMap.get("expectedsql"), selectRows[0]);
        } else if (actionId.equalsIgnoreCase("iconPickerBack")) {
            //获取返回的信息
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData == null) return;
            Object name = returnData.get("name");
            // iconinfo stores name and color joined by an underscore, e.g. "bar" and "blue" give
            // "bar_blue".
            getModel().setValue("iconinfo", name + "_" + returnData.get("color"));
            String imageUrl = (String) returnData.get("imageUrl");
            getModel().setValue("picture", imageUrl);
            Image iconPickers = this.getView().getControl("image_icon");
            iconPickers.setUrl(PathUtil.getImageFullUrl(imageUrl));
        }

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        SingleThemeService service = SingleThemeService.getInstance();
        DynamicObject dataSet = (DynamicObject) getModel().getValue("dataset");
        if (dataSet == null) return;
        Long entryId = dataSet.getLong("id");
        String dataSetStatus = service.queryDataSetStatus(entryId);
        getModel().setValue("syncstatus", dataSetStatus);
        // Ordering by fseq keeps the field rows in the dataset's defined sequence.
        String querySql = "select fdisplayname,fentryid,findextype,ffieldcode from t_gai_cbi_dataset_meta where fid = ? order by fseq";

        //先把数据查询出来,再赋值
        List<Map<String, Object>> data = new ArrayList<>();
        // The page cache flag is "false" while fields are loading and becomes "true" only once
        // rows were written. An empty query result leaves it "false" and keeps the existing field
        // rows.
        this.getView().getPageCache().put("singeTheme_add_dataSetField_end", "false");
        DB.query(DBRoute.of("aidb"), querySql, new Object[]{entryId}, resultSet -> {
            while (resultSet.next()) {
                Map<String, Object> field = new HashMap<>();
                String displayName = resultSet.getString("fdisplayname");
                field.put("name", displayName);
                field.put("indexType", resultSet.getString("findextype"));
                field.put("id", resultSet.getString("fentryid"));
                field.put("number", resultSet.getString("ffieldcode"));
                data.add(field);
            }
            return null;
        });

        if (!data.isEmpty()) {
            DynamicObjectCollection rows = getModel().getEntryEntity("field_entryentity");
            if (rows != null && !rows.isEmpty()) {
                // Every field row is replaced, not only those of one dataset, because this path
                // handles the single dataset picked in the "dataset" field.
                getModel().deleteEntryData("field_entryentity");
            }
            getModel().batchCreateNewEntryRow("field_entryentity", data.size());
            for (int i = 0; i < data.size(); i++) {
                Map<String, Object> map = data.get(i);
                getModel().setValue("field_id", map.get("id"), i);
                getModel().setValue("field_originname", map.get("name"), i);
                getModel().setValue("field_indicator", map.get("indexType"), i);
                getModel().setValue("field_name", map.get("name"), i);
                getModel().setValue("field_number", map.get("number"), i);
            }
            this.getView().getPageCache().put("singeTheme_add_dataSetField_end", "true");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    @Override
    public void initialize() {
        super.initialize();
        //查看状态下锁定分录的操作列
        EntryGrid entryGrid = this.getControl("dataset_entryentity");
        // Operation columns are locked only in VIEW status when the page cache has no "edit"
        // entry. Any non-null "edit" value unlocks them.
        entryGrid.addPackageDataListener(e -> {
            DynamicObject rowData = e.getRowData();
            String status = rowData.getString("dataset_status");
            // Rows without a dataset_status keep their operation column as packaged.
            if (status != null) {
                if (e.getSource() instanceof OperationColumn) {
                    OperationStatus formStatus = ((OperationColumn) e.getSource()).getView().getFormShowParameter().getStatus();
                    String edit = this.getPageCache().get("edit");
                    List<OperationColItem> operationColItems = (List) e.getFormatValue();
                    if (formStatus == OperationStatus.VIEW && null == edit) {
                        operationColItems.forEach(colItem -> {
                            String operationKey = colItem.getOperationKey();
                            // "fileconfig" stays usable even in view mode. Every other operation
                            // in the dataset grid is locked.
                            if (!"fileconfig".equalsIgnoreCase(operationKey)) {
                                colItem.setLocked(true);
                            }

                        });

                    } else {
                        operationColItems.forEach(colItem -> {
                            colItem.setLocked(false);
                        });
                    }
                }
            }
        });


        EntryGrid bentryGrid = this.getControl("business_entryentity");
        // Business rows follow the same view/edit rule, with no exception for any operation.
        bentryGrid.addPackageDataListener(e -> {
            if (e.getSource() instanceof OperationColumn) {
                OperationStatus status = ((OperationColumn) e.getSource()).getView().getFormShowParameter().getStatus();
                String edit = this.getPageCache().get("edit");
                List<OperationColItem> operationColItems = (List) e.getFormatValue();
                if (status == OperationStatus.VIEW && null == edit) {
                    operationColItems.forEach(colItem -> colItem.setLocked(true));
                } else {
                    operationColItems.forEach(colItem -> colItem.setLocked(false));
                }
            }
        });

        //设置提示词的编辑
        EntryGrid entryPrompt = this.getControl("prompt_entryentity");
        entryPrompt.addPackageDataListener(e -> {
            Object source = e.getSource();
            DynamicObject rowData = e.getRowData();
            rowData.getString("prompt_applyscale");
            String promptApplyscale = rowData.getString("prompt_applyscale");
            if (source instanceof OperationColumn) {
                OperationStatus status = ((OperationColumn) e.getSource()).getView().getFormShowParameter().getStatus();
                String edit = this.getPageCache().get("edit");
                List<OperationColItem> operationColItems = (List) e.getFormatValue();
                if (status == OperationStatus.VIEW && null == edit) {
                    operationColItems.forEach(colItem -> {
                        colItem.setLocked(true);
                    });

                } else {
                    operationColItems.forEach(colItem -> {
                        colItem.setLocked(false);
                    });
                }
            } else if (source instanceof ComboEdit) {
                // 仅当适用范围为部分时，适用数据集可编辑
                ComboEdit comboEdit = (ComboEdit) source;
                String key = comboEdit.getKey();
                e.getRowIndex();
                if (key.equals("prompt_apply_dataset")) {
                    // The applied-dataset combo can be edited only when the row's scope is "part".
                    // propertyChanged clears that combo whenever the scope changes.
                    if ("part".equalsIgnoreCase(promptApplyscale)) {
                        comboEdit.setEnable("s", true, e.getRowIndex());
                    } else {
                        comboEdit.setEnable("s", false, e.getRowIndex());
                    }
                }
            }

        });

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /**
     * Sends one insertKnowledge call for each true flag, all for the same id. With every flag
     * false, nothing is sent.
     */
    private void insertknowledge(String id, boolean metric, boolean business, boolean changeCaseSet, boolean changeShowConfig) {
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        if (metric) {
            searchService.insertKnowledge(VectorTypeEnum.metric.name(), null, id, null);
        }
        if (business) {
            searchService.insertKnowledge(VectorTypeEnum.business.name(), null, id, null);
        }
        if (changeCaseSet) {
            searchService.insertKnowledge(VectorTypeEnum.caseSet.name(), null, id, null);
        }

        if (changeShowConfig) {
            searchService.insertKnowledge(VectorTypeEnum.showConfig.name(), null, id, null);
        }
    }

    /**
     * Same per-type pattern as insertknowledge. delDb is passed unchanged to every deleteKnowledge
     * call.
     */
    private void deleteknowledge(String id, boolean metric, boolean business, boolean delDb, boolean changeCaseSet, boolean changeShowConfig) {
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        if (metric) {
            searchService.deleteKnowledge(VectorTypeEnum.metric.name(), null, id, null, delDb);
        }
        if (business) {
            searchService.deleteKnowledge(VectorTypeEnum.business.name(), null, id, null, delDb);
        }
        if (changeCaseSet) {
            searchService.deleteKnowledge(VectorTypeEnum.caseSet.name(), null, id, null, delDb);
        }

        if (changeShowConfig) {
            searchService.deleteKnowledge(VectorTypeEnum.showConfig.name(), null, id, null, delDb);
        }
    }
}
