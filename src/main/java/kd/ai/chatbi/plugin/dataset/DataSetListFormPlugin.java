/*
 * Runs the list view of dataset records. Delete is guarded twice: preset records owned by someone
 * else cannot be removed, and datasets referenced by themes cannot be removed. Once a delete
 * passes those checks, the code clears the dataset's knowledge entries, drops its table and
 * removes its related configuration. Copy clones one selected record with a fresh id, makes the
 * current user its creator, copies its "odsfile" attachments, saves it and opens it for editing.
 * Modal forms for adding a dataset and starting a vector sync report back through closedCallBack
 * by action id, and most of those callbacks refresh the list. A custom list data provider marks
 * preset rows and turns a single-valued "predata" filter into an in or not in filter on number.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DataSetUtil;
import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.entity.DataThemeDTO;
import kd.ai.chatbi.common.enums.ThemeTypeEnum;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.DataSetService;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.service.SingleThemeService;
import kd.ai.chatbi.service.TopicService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 数据集 列表插件
 */
public class DataSetListFormPlugin extends AbstractListPlugin {
    /**
     * Key of the list control that initialize attaches the row-packaging listener to.
     */
    private static final String BILLLISTAP = "billlistap";

    /**
     * Operation key that opens the dataset selection modal; afterCreateNewData opens the same
     * modal when the "isNewAdd" parameter is "True".
     */
    private static final String BAR_TBLNEW = "bar_new";

    private static final String BAR_COPY = "bar_copy";


    /**
     * Operation key that opens the vector sync form. initialize keeps it visible on every row.
     */
    public static final String ASYVECTOR = "asyvector";
    /**
     * Entity number used to load dataset records, to look up preset numbers and to tag copied
     * attachments.
     */
    public static final String GAI_CBI_DATASET = "gai_cbi_dataset";

    /**
     * Form id of the dataset selection modal. It also serves as the close-callback action id, so
     * closing the modal refreshes the list.
     */
    public static final String CBI_DATASET_SELECT = "gai_cbi_dataset_select";

    public static final String STOPASYVECTOR = "stopasyvector";

    /**
     * Operation key that shows a row's stored failure message. initialize shows it only on rows
     * with status "2".
     */
    public static final String FAILVIEW = "failview";

    public static final String CONTINUEASY = "continueasy";

    private static final String GAI_CBI_SOLUTION_CALLBACK = "gai_cbi_solution_callback";

    private static final String GAI_CBI_THEME_SINGLEDATA = "gai_cbi_theme_singledata";

    private static final String GAI_CBI_TOPIC_CALLBACK = "gai_cbi_topic_callback";

    /**
     * Action id given to the cloned record's edit tab, so that closing the tab refreshes the list.
     */
    private static final String GAI_DATASET_BILL = "gai_cbi_dataset_bill";

    /**
     * Holds copied attachment files during cloning; saveAsTempFile stores each one with a 7200
     * second lifetime.
     */
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Attachment storage that saveAsTempFile reads the source file contents from, by path.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    @Override
    public void registerListener(EventObject e) {
        // Registers both the click and the item-click listener for "tbldel", so beforeClick can
        // check preset ownership before the delete runs.
        super.registerListener(e);
        this.addClickListeners("tbldel");
        this.addItemClickListeners("tbldel");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The "predata" control is shown only in the exp environment, which matches
        // DataSetListDataProvider, because it fills predata only when isExpEnv is true.
        boolean expEnv = ChatBiConstant.isExpEnv();
        this.getView().setVisible(expEnv,"predata");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The first check runs when delete is clicked, before the operation starts. It loads the
        // selected rows through the list's bill form metadata.
        String key = ((Control) evt.getSource()).getKey();
        if(key.equals("tbldel")){
            List<Object> ids = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            String billFormId = ((IListView)this.getView()).getBillFormId();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), entityType);

            for (DynamicObject mainDynamicObject : load) {
                String id = String.valueOf(mainDynamicObject.getPkValue());
                String name = mainDynamicObject.getString("name");
                String number = mainDynamicObject.getString("number");
                DynamicObject creator = mainDynamicObject.getDynamicObject("creator");

                // The ownership check applies when exp permission is on or the user is not an
                // admin. The creator may always delete their own record. Anyone else is blocked if
                // the number is in the preset list. The first blocked row cancels the whole click
                // and stops the loop.
                if (ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()) {
                    long currUserId = RequestContext.get().getCurrUserId();
                    if (currUserId == creator.getLong("id")) {
                        // 有权限，不判断
                    }else {
                        boolean preData = ChatBiConstant.isPreData(GAI_CBI_DATASET,number);
                        if (preData) {
                            this.getView().showTipNotification("不允许删除预置数据");
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String billFormId = ((IListView)this.getView()).getBillFormId();
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        if (BAR_TBLNEW.equals(formOperate.getOperateKey())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            String formId = CBI_DATASET_SELECT;
            formShowParameter.setFormId(formId);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("960");
            styleCss.setHeight("580");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            formShowParameter.setCaption("新增数据集");
            // The close-callback id equals the form id, so closedCallBack refreshes the list when
            // this modal closes.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
            this.getView().showForm(formShowParameter);
        }
        else if ("delete".equals(formOperate.getOperateKey())) {
            TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");

            // Repeats the preset check from beforeClick, this time on the operation's own selected
            // data, then adds the theme-reference check.
            List<Object> ids = args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), entityType);

            // Theme conflicts are collected over all selected rows, so every blocked dataset is
            // reported in one message. The preset check above stops at the first hit.
            List<String> messages = new ArrayList<>(16);
            for (DynamicObject mainDynamicObject : load) {
                String id = String.valueOf(mainDynamicObject.getPkValue());
                String name = mainDynamicObject.getString("name");
                String number = mainDynamicObject.getString("number");
                DynamicObject creator = mainDynamicObject.getDynamicObject("creator");

                if (ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()) {
                    long currUserId = RequestContext.get().getCurrUserId();
                    if (currUserId == creator.getLong("id")) {
                        // 有权限，不判断
                    }else {
                        boolean preData = ChatBiConstant.isPreData(GAI_CBI_DATASET,number);
                        if (preData) {
                            this.getView().showTipNotification("不允许删除预置数据");
                            args.setCancel(true);
                            return;
                        }
                    }
                }


                // Looks up the themes that use the dataset. Their names are joined with "、", so
                // themes A and B give "A、B" in the message.
                List<DataThemeDTO> topicVOs = SingleThemeService.getInstance().queryByDataSet(Long.parseLong(id));
                if (CollectionUtils.isNotEmpty(topicVOs)) {
                    String names = topicVOs.stream().map(DataThemeDTO::getName).collect(Collectors.joining("、"));
                    messages.add("【" + mainDynamicObject.getString("name") + "】已被主题库【" + names + "】引用，不允许删除");
                }
            }

            // A single conflict cancels the whole batch, so no selected dataset is deleted and no
            // cleanup runs.
            if (CollectionUtils.isNotEmpty(messages)) {
                String message = String.join("\n", messages);
                this.getView().showMessage(message);
                args.cancel = true;
            }else {
                // Cleanup runs in this before-operation hook, ahead of the platform's own delete,
                // for every selected record.
                DataSetService dataSetService = new DataSetService();
                for (DynamicObject mainDynamicObject : load) {
                    String sourceType = mainDynamicObject.getString("sourcetype");
                    String id = String.valueOf(mainDynamicObject.getPkValue());
                    // Knowledge entries are deleted for every dataset, keyed by its source type
                    // and id.
                    searchService.batchDeleteKnowledgeByDataSet(sourceType,id);
                    // Only datasets with source type "2" have a table, named by their "tablename"
                    // field, dropped.
                    if ("2".equals(mainDynamicObject.getString("sourcetype"))) {
                        String tablename = mainDynamicObject.getString("tablename");
                        dataSetService.dropDataSetTable(tablename);
                    }

                    //删除维度属性配置
                    DataSetUtil.delDataSetDimensionAttrConfigByDataSetId((Long) mainDynamicObject.getPkValue());

                    DataSetUtil.delDataSetDmdetails((Long) mainDynamicObject.getPkValue());

                    DataSetUtil.delDatasetVectorRecordByDataSetId((Long) mainDynamicObject.getPkValue());
                }
            }
        }
        else if (FAILVIEW.equals(formOperate.getOperateKey())){
            List<Object> ids = args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Only the first selected row is used. A blank stored message falls back to the
            // default retry text.
            long pkId = (long) ids.get(0);
            DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, GAI_CBI_DATASET);
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("datasetList_status_callBack", this);
            String messageStr = rowData.getString("message");
            messageStr = StringUtils.isBlank(messageStr) ? "向量同步失败,请重试" : messageStr;
            this.getView().showMessage(messageStr);
        }
        else if (BAR_COPY.equals(formOperate.getOperateKey())) {
            // copyDataSet returns null when more than one row is selected; in that case no edit
            // tab opens.
            DynamicObject clone = copyDataSet();
            if (clone != null) {
                this.editClone(clone.getLong("id"));
            }
        }else if (ASYVECTOR.equals(formOperate.getOperateKey())){

            // All selected rows are loaded, but only the first id and the first row's source type
            // are passed on to the vector form.
            List<Object> ids = args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), entityType);

            FormShowParameter formShowParameter = new FormShowParameter();
            //页面以模态显示
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            //单据标识
            String formId = "gai_cbi_sys_vector";
            formShowParameter.setFormId(formId);
            //标题
            formShowParameter.setCaption("新增同步向量库任务");

            long dataSetId = (long) ids.get(0);
            formShowParameter.setCustomParam("dataSetId",dataSetId);
            formShowParameter.setCustomParam("dataSetSourceType",load[0].getString("sourcetype"));
            // closedCallBack recognises this action id, shows a success notice when the form
            // reports a start, and refreshes the list.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_dataSetList_vector_select_callBack"));
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * Opens the saved clone in edit status on a new main tab. Closing the tab returns
     * GAI_DATASET_BILL, which refreshes the list.
     */
    private void editClone(Long id) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(id);
        showParameter.setFormId("gai_cbi_dataset");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, GAI_DATASET_BILL));
        this.getView().showForm(showParameter);
    }

    /**
     * Allows a single selected row only; with more than one it shows a tip and returns null. The
     * chosen record is loaded in full before it is cloned.
     */
    private DynamicObject copyDataSet() {
        List<Object> ids = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        if (ids.size() > 1) {
            this.getView().showTipNotification("不支持批量复制，请重新选择数据。");
            return null;
        }
        Long id = (Long) ids.get(0);
        DynamicObject prototype = BusinessDataServiceHelper.loadSingle(id,GAI_CBI_DATASET);
        return createClone(prototype);
    }

    /**
     * Copies the source record and gives the copy a new id, no number, an empty name, status "4",
     * and the current user as creator and modifier. Because setFilter hides rows with an empty
     * name, the saved clone stays out of the list until it gets a name in the edit tab.
     */
    private DynamicObject createClone(DynamicObject source) {
        // 创建克隆工具，配置克隆选项
        CloneUtils cloneUtils = new CloneUtils(false, true);
        // 执行克隆操作，获取原型对象的克隆数据
        DynamicObject cloned = (DynamicObject) cloneUtils.clone(source);
        // 获取当前请求上下文
        RequestContext rc = RequestContext.get();
        // 获取当前用户ID
        long currUserId = rc.getCurrUserId();
        // 获取用户实体元数据
        MainEntityType userDT = EntityMetadataCache.getDataEntityType("bos_user");
        // 加载当前用户对象
        DynamicObject creator = (DynamicObject) BusinessDataReader.loadSingle(currUserId, userDT);
        // 生成新的唯一标识符
        long id = ID.genLongId();
        // 设置克隆数据的ID
        cloned.set("id", id);
        // 清空克隆数据的编号
        cloned.set("number", null);
        // 清空克隆数据的名称
        cloned.set("name", "");
        cloned.set("status", "4");
        // 设置克隆数据的创建人为当前用户
        cloned.set("creator", creator);
        // 设置克隆数据的修改人为当前用户
        cloned.set("modifier", creator);
        // 设置克隆数据的创建时间为当前时间
        cloned.set("createtime", new Date());


        // 绑定附件到克隆数据
        this.bindAttachment(id, source.getLong("id"));
        // 保存克隆数据
        SaveServiceHelper.save(new DynamicObject[]{cloned});
        // 返回克隆数据
        return cloned;
    }

    /**
     * Copies the source record's "odsfile" attachments to the target. Each file is re-saved as a
     * temp file, uploaded against the target id, and also registered as a temp attachment under
     * app "ai".
     */
    private void bindAttachment(long targetId, long originId) {
        String appId = "ai";
        String formId = "gai_cbi_dataset";
        List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(formId, String.valueOf(originId), "odsfile");

        List<Map<String, Object>> newAttachments = this.attachmentsTrans(attachmentData);
        // The map holds a single key, "odsfile", which carries the converted attachment list.
        Map<String, Object> attachmentMap = new HashMap(1);

        AttachmentServiceHelper.upload(formId, targetId, "odsfile", newAttachments);

        attachmentMap.put("odsfile", newAttachments);
        AttachmentServiceHelper.saveTempAttachments(formId, targetId, appId, attachmentMap);
    }

    /**
     * Builds one new attachment map per source attachment. The url points at a fresh temp copy,
     * and size and status are carried over.
     */
    private List<Map<String, Object>> attachmentsTrans(List<Map<String, Object>> attachments) {
        List<Map<String, Object>> newAttachments = new ArrayList(attachments.size());

        for(Map<String, Object> attachment : attachments) {
            Map<String, Object> newAttachment = new HashMap(16);
            String url = (String)attachment.get("url");
            String name = (String)attachment.get("name");
            String tempUrl = this.saveAsTempFile(url, name);
            newAttachment.put("url", tempUrl);
            // The uid takes the form "rc-upload-<millis>-<0..99>", for example
            // "rc-upload-<millis>-37". Two copies made in the same millisecond can draw the same
            // number.
            newAttachment.put("uid", "rc-upload-" + System.currentTimeMillis() + "-" + (new SecureRandom()).nextInt(100));
            newAttachment.put("name", name);
            newAttachment.put("size", attachment.get("size"));
            newAttachment.put("status", attachment.get("status"));
            newAttachment.put("entityNum", GAI_CBI_DATASET);
            // The type is the text after the last dot, so "report.xlsx" gives "xlsx". A name with
            // no dot gives the whole name, because lastIndexOf returns -1.
            String type = name.substring(name.lastIndexOf(".") + 1);
            newAttachment.put("type", type);
            newAttachment.put("billPkId", "0");
            newAttachments.add(newAttachment);
        }

        return newAttachments;
    }

    /**
     * Expects the url to contain "download.do?path=" and takes the text after it as the storage
     * path. For example, "…/download.do?path=/x/a.xlsx" gives "/x/a.xlsx".
     */
    private String saveAsTempFile(String url, String name) {
        String path = url.split("download.do\\?path=")[1];
        InputStream inputStream = fileService.getInputStream(path);
        String tempUrl = tempFileCache.saveAsUrl(name, inputStream, 7200);
        String address = RequestContext.get().getClientFullContextPath();
        if (!address.endsWith("/")) {
            address = address + "/";
        }

        tempUrl = address + tempUrl;
        return tempUrl;
    }


    /**
     * Handles each row whose status is not "1". The row is first set to "0" and saved. Then the
     * vector retry is started for every field whose index type is DIMENSION and whose field type
     * is TEXT. If the row has no such field, it is set to "1" straight away. A row whose status is
     * already "1" only gets a tip.
     */
    private void handleAsyVector(SearchService searchService, DynamicObject[] load) {
        for (DynamicObject mainDynamicObject : load) {
            String status = mainDynamicObject.getString("status");
            if (!"1".equals(status)){
                mainDynamicObject.set("status","0");
                // 保存实体的数据
                SaveServiceHelper.update(mainDynamicObject);
                ((IListView)this.getView()).refresh();
                String id = String.valueOf(mainDynamicObject.getPkValue());
                String sourceType = mainDynamicObject.getString("sourcetype");
                DynamicObjectCollection fieldmeta = (DynamicObjectCollection)mainDynamicObject.getDynamicObjectCollection("fieldmeta");

                boolean hasTextDimension = false;

                for (DynamicObject entryDynamicObject : fieldmeta) {
                    String indexType = entryDynamicObject.getString("indextype");
                    String fieldType = entryDynamicObject.getString("fieldtype");
                    if ("DIMENSION".equals(indexType)&&"TEXT".equals(fieldType)) {
                        String fieldCode = entryDynamicObject.getString("fieldcode");
                        searchService.retryKnowledge(VectorTypeEnum.dimension.name(), sourceType, id, fieldCode, false);
                        hasTextDimension = true;
                    }
                }

                if (!hasTextDimension){
                    mainDynamicObject.set("status","1");
                    // 保存实体的数据
                    SaveServiceHelper.update(mainDynamicObject);
                    ((IListView)this.getView()).refresh();
                }
                this.getView().showTipNotification("正在进行向量同步，请稍等");
            }else {
                this.getView().showTipNotification("请选择状态为非成功的向量同步任务");
            }
        }
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        HyperLinkClickEvent clickEvent = args.getHyperLinkClickEvent();
        BillList billList = (BillList) clickEvent.getSource();
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        long pkId = (long) selectedRow.getPrimaryKeyValue();
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, GAI_CBI_DATASET);
        if ("name".equals(fieldName)) {
            if (rowData != null) {
                this.getView().invokeOperation("VIEW");
            }
        } else if ("status".equals(fieldName)) {
            args.setCancel(true);
            if("2".equals(rowData.getString("status"))){
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("datasetList_status_callBack", this);
                String messageStr = rowData.getString("message");
                messageStr = StringUtils.isBlank(messageStr) ? "向量同步失败,请重试" : messageStr;
                this.getView().showMessage(messageStr);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        Object result = evt.getResult();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CBI_DATASET_SELECT.equals(actionId)){
            this.getView().invokeOperation("refresh");
        }else if ("gai_cbi_dataSetList_vector_select_callBack".equals(actionId)){
            Map<String, Boolean> returnData = (Map<String, Boolean>) closedCallBackEvent.getReturnData();

            if (returnData != null && !returnData.isEmpty()){
                // A notice is shown only when the returned map is non-empty and its
                // "dataSetVectorStartSuccess" value is true. The refresh below runs either way.
                if (returnData.get("dataSetVectorStartSuccess")){
                    this.getView().showSuccessNotification("发起向量化任务成功");
                }
            }
            this.getView().invokeOperation("refresh");
        } else if (GAI_CBI_SOLUTION_CALLBACK.equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                JSONObject jsonObject = JSON.parseObject(returnData.toString());
                String type = "singleDataSet";
                // A "DataType" of "SingleDataType" keeps the type "singleDataSet"; any other value
                // uses the MULTIDATASET code.
                if (!jsonObject.get("DataType").equals("SingleDataType")) {
                    type = ThemeTypeEnum.MULTIDATASET.getCode();
                }
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(GAI_CBI_THEME_SINGLEDATA);
                showParameter.setCaption("主题");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Opens the theme form in the "_submaintab_" target. Closing it returns
                // GAI_CBI_TOPIC_CALLBACK, for which closedCallBack has no branch.
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setCustomParam("type", type);
                showParameter.setCloseCallBack(new CloseCallBack(this, GAI_CBI_TOPIC_CALLBACK));
                this.getView().showForm(showParameter);
            }
        } else if (GAI_DATASET_BILL.equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void initialize() {
        BillList list = (BillList) getView().getControl(BILLLISTAP);
        // Sets up each row's operation column as it is packaged. Rows with status "2" show only
        // asyvector and failview; all other rows show only asyvector. Hidden items are also
        // locked, so they cannot be triggered.
        list.addPackageDataListener(e -> {
            DynamicObject rowData = (DynamicObject)e.getRowData();
            if (e.getSource() instanceof ListOperationColumnDesc) {
                List<OperationColItem> operationColItems = (List<OperationColItem>)e.getFormatValue();
                String status = rowData.getString("status");
                if ("2".equals(status)) {
                    operationColItems.forEach((colItem) -> {
                        if (!"asyvector".equalsIgnoreCase(colItem.getOperationKey())&&!"failview".equalsIgnoreCase(colItem.getOperationKey())) {
                            colItem.setVisible(false);
                            colItem.setLocked(true);
                        } else {
                            colItem.setVisible(true);
                            colItem.setLocked(false);
                        }

                    });
                } else {
                    operationColItems.forEach((colItem) -> {
                        if ("asyvector".equalsIgnoreCase(colItem.getOperationKey())) {
                            colItem.setVisible(true);
                            colItem.setLocked(false);
                        } else {
                            colItem.setVisible(false);
                            colItem.setLocked(true);
                        }

                    });
                }
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent args) {
        // Adds a filter that excludes records whose name is an empty string, which includes fresh
        // clones until they are named.
        super.setFilter(args);
        List<QFilter> qFilters = args.getQFilters();
        // 创建一个新的查询过滤器，筛选出名称不等于空字符串的记录
        QFilter qFilter = new QFilter("name", "!=", "");
        // 将新的过滤器添加到过滤器列表中
        qFilters.add(qFilter);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Only the exact string "True" opens the dataset selection modal. Any other value,
        // including null, does nothing.
        String isnew = (String) showParameter.getCustomParam("isNewAdd");
        if ("True".equals(isnew)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            String formId = CBI_DATASET_SELECT;
            formShowParameter.setFormId(formId);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("960");
            styleCss.setHeight("580");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            formShowParameter.setCaption("新增数据集");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
            this.getView().showForm(formShowParameter);
        } else if (isnew == null) {
            return;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider, so the predata marking and the filter rewrite below apply
        // to this list.
        args.setListDataProvider(new DataSetListFormPlugin.DataSetListDataProvider());
    }
    /**
     * Loads the list data in the normal way, then marks preset rows and translates filters on the
     * virtual "predata" column.
     */
    static class DataSetListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // In the exp environment, each row whose number is in the preset list gets predata
            // "1". Any exception is printed and the unmarked page is still returned.
            DynamicObjectCollection data = super.getData(start, limit);
            try {
                boolean expEnv = ChatBiConstant.isExpEnv();
                if (expEnv) {
                    List<String> preDataList = ChatBiConstant.getPreData(GAI_CBI_DATASET);
                    for (DynamicObject row : data) {
                        String name = row.getString("number");
                        if (preDataList.contains(name)) {
                            row.set("predata","1");
                        }
                    }
                }
            }catch (Exception e) {
                System.out.println(e.getMessage());
            }
            return data;
        }

        @Override
        public List<QFilter> getQFilters() {
            // Each "predata" filter with exactly one value is rewritten into a filter on number
            // against the preset list. A value of ["1"] becomes "number in preset", and any other
            // single value becomes "not in". Filters with two values are left unchanged.
            List<QFilter> qFilters = super.getQFilters();
            List<String> preData = ChatBiConstant.getPreData(GAI_CBI_DATASET);

            if (qFilters == null) {
                qFilters = new ArrayList<>();
            }else {
                for (QFilter qFilter : qFilters) {
                    if (qFilter.getProperty().equals("predata")) {
                        List<String> value = (List<String>) qFilter.getValue();
                        if (value.size() == 1) {
                            qFilter.__setProperty("number");
                            qFilter.__setValue(preData.toArray());
                            if (value.contains("1")) {
                                qFilter.__setCP("in");
                            }else {
                                qFilter.__setCP("not in");
                            }
                        }
                    }
                }
            }
            return qFilters;
        }

    }
}
