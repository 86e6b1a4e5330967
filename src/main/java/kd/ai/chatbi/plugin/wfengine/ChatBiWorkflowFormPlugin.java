/*
 * Turns an uploaded workflow YAML file into form fields and entry rows, and checks the form before
 * it is saved. When the attachment changes, propertyChanged takes the first attachment's URL.
 * getContent reads the configKey and id query parameters from it and fetches the file from the
 * temp file cache, and loadFile turns the file into text. The text is converted to JSON, and the
 * three init methods rebuild the HTTP, LLM and tool grids from workflow.graph.nodes. The model
 * column opens a custom modal list, and closedCallBack writes the chosen key back. Save needs an
 * attachment (unless ispreset is "1") and a tool_model on every tool row, then clears the metadata
 * cache for the record's key.
 */
package kd.ai.chatbi.plugin.wfengine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.chatbi.common.utils.YmlFormatUtil;
import kd.ai.chatbi.engine.WorkflowMetaDataService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作流可视化配置
 * 需要处理：
 * 1、上传工作流文件（yaml）
 * 2、读取工作流配置，获取工作流名称，以及远程调用、大模型调用、自定义工具节点信息
 * 3、保存时校验并回填节点关联的模型和工具
 */
public class ChatBiWorkflowFormPlugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {

    /**
     * Used by loadFile and getContent to record why a file could not be read or its URL could not
     * be parsed.
     */
    private static final Log log = LogFactory.getLog(ChatBiWorkflowFormPlugin.class);

    private static final String ENTITY_CONTENT = "content";
    private static final String ENTITY_NUMBER = "number";
    private static final String ENTITY_ATTACHMENT = "attachment";
    private static final String ENTITY_NAME = "name";
    /**
     * Keys of the three entry grids, one for each node type pulled from the workflow.
     */
    private static final String ENTITY_HTTP_ENTRYENTITY = "entryentity";
    private static final String ENTITY_MODEL_ENTRYENTITY = "entryentity_model";
    private static final String ENTITY_TOOL_ENTRYENTITY = "entryentity_tool";

    /**
     * These keys name the HTTP grid columns and are also the keys of the JSON objects built by
     * getHttpRequestListArray, so initHttpRequestEntity reads each value back under the same name.
     */
    private static final String ENTITY_HTTP_NODEID = "nodeid";
    private static final String ENTITY_HTTP_TITLE = "title";
    private static final String ENTITY_HTTP_URL = "url";
    private static final String ENTITY_HTTP_DESC = "desc";

    /**
     * Column keys of the model grid, also used as the keys of the node objects from
     * getModelRequestListArray; basedatamodel holds the chosen model and takes no part in parsing.
     */
    private static final String ENTITY_MODEL_NODEID = "model_nodeid";
    private static final String ENTITY_MODEL_TITLE = "model_title";
    private static final String ENTITY_MODEL_BASEDATAID = "basedatamodel";
    private static final String ENTITY_MODEL_DESC = "model_desc";

    /**
     * Left empty by parsing and filled on save from the selected model's number.
     */
    private static final String ENTITY_MODEL_NUMBER = "model_number";



    /**
     * Compared case-insensitively with each node's data.type to decide which grid a node goes
     * into.
     */
    private static final String NODETYPE_HTTP_REQUEST = "http-request";
    private static final String NODETYPE_MODEL = "llm";
    private static final String NODETYPE_TOOL = "tool";

    /**
     * Tool grid column keys, shared with the node objects built by getToolArray.
     */
    private static final String ENTITY_TOOL_NODEID = "tool_nodeid";
    private static final String ENTITY_TOOL_TYPE = "tool_type";

    private static final String ENTITY_TOOL_TITLE = "tool_title";

    private static final String ENTITY_TOOL_DESC = "tool_desc";


    /*
     * 启动时配置事件及控件监听
     * */
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin on the model base-data field so that beforeF7Select can replace
        // its standard lookup.
        BasedataEdit modelField = (BasedataEdit) this.getView().getControl(ENTITY_MODEL_BASEDATAID);
        modelField.addBeforeF7SelectListener(this);

    }

    /*
     * 创建数据插入默认值
     * */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a blank number is filled, so a number already present is kept; the value is epoch
        // seconds, for example 1700000000123 ms gives "WF-1700000000".
        String number = (String) getModel().getValue(ENTITY_NUMBER);
        if (StringUtils.isBlank(number)) {
            getModel().setValue(ENTITY_NUMBER, "WF-" + System.currentTimeMillis() / 1000);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 工作流文件上传完成事件，事件中将文件读取，获取对应的工作流信息
     * @param e the event data
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Only the attachment field starts parsing; changes to any other property are left alone.
        if (ENTITY_ATTACHMENT.equals(keyName)) {
           DynamicObjectCollection value = (DynamicObjectCollection) getModel().getValue(ENTITY_ATTACHMENT);
           if (value != null && !value.isEmpty()) {
               try {
                   // Only the first attachment is used; its download URL is read through the
                   // fbasedataId reference.
                   String fileUrl = ((DynamicObject)value.get(0)).getDynamicObject("fbasedataId").getString("url");
                   TempFileCacheDownloadable.Content content = getContent(fileUrl);
                   if (content != null) {
                       String contentText = loadFile(content);
                       if (!StringUtils.isBlank(contentText)) {
                           JSONObject object = YmlFormatUtil.convertYamlStringToJson(contentText);
                           // app.name is written only when the name is blank, so a name the user
                           // typed is not replaced by re-uploading.
                           if (StringUtils.isBlank(getModel().getValue(ENTITY_NAME))) {
                               String name = object.getJSONObject("app").getString("name");
                               getModel().setValue(ENTITY_NAME, name);
                           }
                           // 获取远程调用的节点数据，并填充到列表中
                           initHttpRequestEntity(object);

                           // 获取AI模型调用的节点数据，并填充到列表中
                           initModelRequestEntity(object);

                           // 获取自定义工具的节点数据，并填充到列表中
                           initToolWorkfolwEntity(object);
                       }

                       // The raw text is stored whenever the cache returned content, even when it
                       // was blank and no grids were rebuilt.
                       getModel().setValue(ENTITY_CONTENT, contentText);
                   }
               } catch (Exception exp) {
                   // Any failure while reading the URL, the cache, the YAML conversion or a
                   // missing JSON key ends up here; values the model set before the failure stay
                   // in place.
                   getView().showTipNotification("工作流文件解析失败");
               }

           }
        }
    }

    /**
     *  初始化大模型调用环节
     */
    private void initModelRequestEntity(JSONObject object) {
        // 初始化子表
        getModel().deleteEntryData(ENTITY_MODEL_ENTRYENTITY);
        // Rows follow the order of the nodes in the file, keeping only llm nodes.
        JSONArray modelRequestList = getModelRequestListArray(object);
        if (!modelRequestList.isEmpty()) {
            // The grid was just emptied, so the new rows have indexes 0 to size-1 and match index
            // i in the loop below.
            getModel().batchCreateNewEntryRow(ENTITY_MODEL_ENTRYENTITY, modelRequestList
                    .size());

            for (int i = 0; i<modelRequestList.size();i++) {
                JSONObject jsonObject = modelRequestList.getJSONObject(i);
                // model_nodeid, model_title and model_desc are read back under the keys
                // getModelRequestListArray used when it wrote them.
                getModel().setValue(ENTITY_MODEL_NODEID, jsonObject.getString(ENTITY_MODEL_NODEID), i);
                getModel().setValue(ENTITY_MODEL_TITLE, jsonObject.getString(ENTITY_MODEL_TITLE),i);
                getModel().setValue(ENTITY_MODEL_DESC, jsonObject.getString(ENTITY_MODEL_DESC), i);
            }
        }
    }

    /**
     * 初始化工具
     */
    private void initToolWorkfolwEntity(JSONObject object) {
        // 初始化子表
        getModel().deleteEntryData(ENTITY_TOOL_ENTRYENTITY);
        // The list holds tool nodes, not model nodes; its rows fill the tool grid in node order.
        JSONArray modelRequestList = getToolArray(object);
        if (!modelRequestList.isEmpty()) {
            getModel().batchCreateNewEntryRow(ENTITY_TOOL_ENTRYENTITY, modelRequestList
                    .size());

            for (int i = 0; i<modelRequestList.size();i++) {
                JSONObject jsonObject = modelRequestList.getJSONObject(i);
                getModel().setValue(ENTITY_TOOL_NODEID, jsonObject.getString(ENTITY_TOOL_NODEID), i);
                getModel().setValue(ENTITY_TOOL_TITLE, jsonObject.getString(ENTITY_TOOL_TITLE),i);
                getModel().setValue(ENTITY_TOOL_DESC, jsonObject.getString(ENTITY_TOOL_DESC), i);
                // tool_type comes from the node's provider_type and not from data.type.
                getModel().setValue(ENTITY_TOOL_TYPE, jsonObject.getString(ENTITY_TOOL_TYPE), i);
            }

        }
    }

    /**
     * 获取工作流里面的自定义工具
     */
    private JSONArray getToolArray(JSONObject object) {
        JSONArray array = new JSONArray();
        // With fastjson a missing workflow or graph gives null and then a NullPointerException,
        // which propertyChanged catches; a missing or empty nodes array gives an empty result.
        JSONArray nodes = object.getJSONObject("workflow").getJSONObject("graph").getJSONArray("nodes");
        if (nodes != null && !nodes.isEmpty()) {
            for (int i = 0; i < nodes.size(); i++) {
                JSONObject nodeObj = nodes.getJSONObject(i);
                // Every node is expected to have a data object; one without it throws before the
                // type test.
                String type = nodeObj.getJSONObject("data").getString("type");
                if (NODETYPE_TOOL.equalsIgnoreCase(type)) {
                    JSONObject node = new JSONObject();
                    node.put(ENTITY_TOOL_NODEID, nodeObj.getString("id"));
                    // Tool descriptions come from tool_description, while llm and HTTP nodes use
                    // desc.
                    node.put(ENTITY_TOOL_TYPE, nodeObj.getJSONObject("data").getString("provider_type"));
                    node.put(ENTITY_TOOL_TITLE, nodeObj.getJSONObject("data").getString("title"));
                    node.put(ENTITY_TOOL_DESC, nodeObj.getJSONObject("data").getString("tool_description"));
                    array.add(node);
                }
            }

        }
        return array;
    }

    /**
     * 获取工作流中AI模型调用的节点信息
     */
    private JSONArray getModelRequestListArray(JSONObject object) {
        JSONArray array = new JSONArray();
        // Example: nodes [{id:"a",data:{type:"LLM",title:"T"}},{id:"b",data:{type:"start"}}]
        // yields one object {model_nodeid:"a",model_title:"T",model_desc:null}, because the type
        // check ignores case.
        JSONArray nodes = object.getJSONObject("workflow").getJSONObject("graph").getJSONArray("nodes");
        if (nodes != null && !nodes.isEmpty()) {
            for (int i = 0; i < nodes.size(); i++) {
                JSONObject nodeObj = nodes.getJSONObject(i);
                String type = nodeObj.getJSONObject("data").getString("type");
                if (NODETYPE_MODEL.equalsIgnoreCase(type)) {
                    JSONObject node = new JSONObject();
                    node.put(ENTITY_MODEL_NODEID, nodeObj.getString("id"));
                    node.put(ENTITY_MODEL_TITLE, nodeObj.getJSONObject("data").getString("title"));
                    node.put(ENTITY_MODEL_DESC, nodeObj.getJSONObject("data").getString("desc"));
                    array.add(node);
                }
            }

        }
        return array;
    }

    /**
     * 初始化远程调用环节
     */
    private void initHttpRequestEntity(JSONObject object) {
        // 初始化子表
        getModel().deleteEntryData(ENTITY_HTTP_ENTRYENTITY);
        // The HTTP grid is filled the same way as the model grid, with the url column added.
        JSONArray httpRequestList = getHttpRequestListArray(object);
        if (!httpRequestList.isEmpty()) {
           getModel().batchCreateNewEntryRow(ENTITY_HTTP_ENTRYENTITY, httpRequestList
                    .size());

           for (int i = 0; i<httpRequestList.size();i++) {
               JSONObject jsonObject = httpRequestList.getJSONObject(i);
               getModel().setValue(ENTITY_HTTP_NODEID, jsonObject.getString(ENTITY_HTTP_NODEID), i);
               getModel().setValue(ENTITY_HTTP_TITLE, jsonObject.getString(ENTITY_HTTP_TITLE),i);
               getModel().setValue(ENTITY_HTTP_URL, jsonObject.getString(ENTITY_HTTP_URL),i);
               getModel().setValue(ENTITY_HTTP_DESC, jsonObject.getString(ENTITY_HTTP_DESC), i);
           }

        }
    }

    /**
     * 获取工作流中远程调用环节
     */
    private JSONArray getHttpRequestListArray(JSONObject object) {
        JSONArray array = new JSONArray();
        // Same node path as the other two scanners, so a file that fails here also fails for them.
        JSONArray nodes = object.getJSONObject("workflow").getJSONObject("graph").getJSONArray("nodes");
        if (nodes != null && !nodes.isEmpty()) {
            for (int i = 0; i < nodes.size(); i++) {
                JSONObject nodeObj = nodes.getJSONObject(i);
                String type = nodeObj.getJSONObject("data").getString("type");
                if (NODETYPE_HTTP_REQUEST.equalsIgnoreCase(type)) {
                    JSONObject node = new JSONObject();
                    node.put(ENTITY_HTTP_NODEID, nodeObj.getString("id"));
                    node.put(ENTITY_HTTP_TITLE, nodeObj.getJSONObject("data").getString("title"));
                    // The url is copied from the node's data as written in the file and is not
                    // checked.
                    node.put(ENTITY_HTTP_URL, nodeObj.getJSONObject("data").getString("url"));
                    node.put(ENTITY_HTTP_DESC, nodeObj.getJSONObject("data").getString("desc"));
                    array.add(node);
                }
            }

        }
        return array;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key comes from the event's variable map and not from the operation object.
        String optKey = (String)args.getVarMap().get("source.operateKey");

        if ("save".equals(optKey)) {
            DynamicObjectCollection value = (DynamicObjectCollection) getModel().getValue(ENTITY_ATTACHMENT);
            String ispreset= (String)getModel().getValue("ispreset");

            // Save is blocked only when there is no attachment and the record is not marked preset
            // ("1"); a preset record may be saved without a file.
            if ((value == null || value.isEmpty() )&& !"1".equals(ispreset)) {
                args.setCancel(true);
                getView().showTipNotification("请先上传工作流文件");
                return;
            }

            // For each model row that has a selected model, its number and configmodel are copied
            // into the row; rows with no selection keep whatever values they already had.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY_MODEL_ENTRYENTITY);
            if (entryEntity != null && !entryEntity.isEmpty()) {
                for (int i=0;i<entryEntity.size(); i++) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    DynamicObject model = dynamicObject.getDynamicObject(ENTITY_MODEL_BASEDATAID);
                    if (model != null) {
                        String number = model.getString("number");
                        getModel().setValue(ENTITY_MODEL_NUMBER,number,i);
                        getModel().setValue("configmodel", model.getString("configmodel"), i);
                    }
                }
            }
            //自定义工具子工作流未选择不让提交
          DynamicObjectCollection toolentryEntity =  getModel().getEntryEntity(ENTITY_TOOL_ENTRYENTITY);
            // The first tool row without a tool_model cancels the save and returns, so only one
            // error is shown.
            if (toolentryEntity != null && !toolentryEntity.isEmpty()) {
                for (int i=0;i<toolentryEntity.size(); i++) {
                    DynamicObject dynamicObject = toolentryEntity.get(i);
                  DynamicObject model = dynamicObject.getDynamicObject("tool_model");
                  if (model == null){
                      args.setCancel(true);
                      getView().showErrorNotification("子工具未选择，请选择再提交！");
                      return;
                  }
                }
            }

        }
    }

    /**
     * 保存完成之后清除工作流元数据缓存
     * @param args the event data
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if ("save".equals(optKey)) {
            // The primary key is cast to long; only a positive key is used, as the string key of
            // the workflow metadata cache entry to clear.
            long pkValue = (long)getModel().getDataEntity().getPkValue();
            if (pkValue > 0) {
                // 清除缓存
                WorkflowMetaDataService service = new WorkflowMetaDataService();
                service.clearMetaDataCache(String.valueOf(pkValue));
            }

        }
    }

    /**
     * 从临时文件中获取上传后的文件内容：yaml
     */
    private String loadFile(TempFileCacheDownloadable.Content content) {
        try {
            InputStream inputStream = content.getInputStream();
            StringBuilder result = new StringBuilder();
            // InputStreamReader without a charset decodes with the platform default encoding.
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Each line gets "\n" added, the last one included, so "a\r\nb" becomes "a\nb\n".
            while ((line = br.readLine() )!= null) {
                result.append(line).append("\n");
            }
            // The reader is closed only when reading succeeds; an exception skips this close.
            br.close();
            return result.toString();
        } catch (Exception e) {
            log.error("文件解析失败:{}", e.getMessage());
            // On failure a fixed non-blank message is returned, not null, so the caller goes on
            // and treats it as file content.
            return "文件解析失败";
        }
    }

    /**
     * 从 URL_Key中获取文件流
     */
    private static TempFileCacheDownloadable.Content getContent(String fileUrl) {

        // A blank URL returns null, which makes propertyChanged skip all parsing.
        if (StringUtils.isBlank(fileUrl)) {
            return null;
        }
        String[] queryParams;
        try {
            // Only the query part is used, split on "&" into key=value pairs.
            queryParams = new URL(fileUrl).getQuery().split("&");
        } catch (MalformedURLException e) {
            log.error("获取上传的文件失败:{}", e.getMessage());
            // A malformed URL is logged and thrown again as KDException, which the catch in
            // propertyChanged turns into a tip.
            throw new KDException(new ErrorCode("", e.getMessage()));
        }
        Map<String, String> downloadFileParams = new LinkedHashMap<>(2);

        for (String queryParam : queryParams) {
            // Each pair is split on "=", so "configKey=k1&id=f9" gives {configKey:k1, id:f9}; a
            // key that appears twice keeps its last value.
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }

        // Without configKey no cache lookup is made and the upload is ignored.
        if (downloadFileParams.get("configKey") == null) {
            return null;
        }
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The file is fetched from the common temp file cache using configKey and id.
        return downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
    }

    /**
     * F7 基础资料选择参数设置
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only the model column is handled; other base-data fields keep their normal lookup.
        if (ENTITY_MODEL_BASEDATAID.equals(fieldKey)) {
            // The standard lookup is always cancelled for this field, so a model can only be
            // picked through the dialog below.
            beforeF7SelectEvent.setCancel(true);
            String sourceMethod = beforeF7SelectEvent.getSourceMethod();
            // A value set by number, for example typed or imported, is not resolved; the row's
            // model is cleared instead.
            if (sourceMethod.equals("setItemByNumber")) {
                int row = beforeF7SelectEvent.getRow();
                //清空默认值
                getModel().setValue(ENTITY_MODEL_BASEDATAID,null,row);
                return;
            }
            ListShowParameter showParameter = new ListShowParameter();
            // Opens the aicc_service list in the standard list lookup form as a modal,
            // single-select dialog.
            showParameter.setBillFormId("aicc_service");
            showParameter.setFormId("bos_listf7");
            showParameter.setLookUp(true);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowApproved(true);
            showParameter.setShowUsed(true);
            showParameter.setMultiSelect(false);
            showParameter.setShowTitle(false);
            // The "modelSelect" action id is how closedCallBack tells this dialog's result apart
            // from others.
            showParameter.setCloseCallBack(new CloseCallBack(this, "modelSelect"));

            StyleCss sty = new StyleCss();
            sty.setHeight("620px");
            sty.setWidth("1000px");
            showParameter.getOpenStyle().setInlineStyleCss(sty);

            getView().showForm(showParameter);
        }
    }

    /**
     * 链接对应的模型信息
     * @param e the event data
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
      // Only the first selected row is used; the row to update is the model grid's current row,
      // because the lookup event's row is not passed through the dialog.
      if ("modelSelect".equals(e.getActionId())) {
          ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
          if (returnData != null && !returnData.isEmpty()) {
              ListSelectedRow listSelectedRow = returnData.get(0);
              int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTITY_MODEL_ENTRYENTITY);
              // Only the primary key is stored here; the model's number and configmodel are copied
              // into the row when the form is saved.
              getModel().setValue(ENTITY_MODEL_BASEDATAID, listSelectedRow.getPrimaryKeyValue(), currentRowIndex);
          }
      }

    }
}
