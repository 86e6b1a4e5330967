/*
 * Fills a transfer control with the metric fields of one dataset and sends the user's picks back
 * to the form that opened it. afterCreateNewData reads dataSetId and labelKeyList from the custom
 * parameters, loads the dataset's fieldmeta rows and turns each METRIC row into a node. click
 * answers the btnok button by handing an isSelect/selectData map to the parent and then closing
 * the view.
 */
package kd.ai.chatbi.plugin.dataset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 数据集选择用户指定字段插件
 */
public class DataSetSelectNeedMetricPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        // 为按钮添加被点击事件的监听
        this.addClickListeners( "transfercontainerap","btnok");
        super.registerListener(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // The dataset is looked up by the dataSetId custom parameter, and its fieldmeta entries
        // supply the candidate fields.
        DynamicObject load = BusinessDataServiceHelper.loadSingle(customParams.get("dataSetId"), "gai_cbi_dataset");
        DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection("fieldmeta");

        TransferContainer transfercontainer =(TransferContainer) this.getControl("transfercontainerap");
        List<TransferNode> transferNodeListData = new ArrayList<>(16);

        // labelKeyList is passed straight to setTransferListData together with the nodes, so it
        // holds node keys (field codes) supplied by the opener.
        List<String> labelKeyList = (List<String>) customParams.get("labelKeyList");
        for(DynamicObject tmpDo:dynamicObjectCollection){
            String indextype = tmpDo.getString("indextype");

            // 如果是指标字段
            if("METRIC".equals(indextype)){
                String fieldcode = tmpDo.getString("fieldCode");
                String displayname = tmpDo.getString("displayName");

                // 以字段编码为key、展示名称为文本添加穿梭框节点
                transferNodeListData.add(new TransferNode(fieldcode,displayname,false));
            }
        }

        transfercontainer.setTransferListData(transferNodeListData,labelKeyList);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // Only btnok is handled here; a click reported from transfercontainerap, though registered
        // above, falls through and does nothing.
        if("btnok".equals(key)){
            TransferContainer transfercontainer = (TransferContainer)this.getControl("transfercontainerap");
            List<Object> selectedData = transfercontainer.getSelectedData();

            // A null selection is reported as isSelect=false with an empty list. The parent can
            // then tell this apart from a confirmed empty choice, which comes back as
            // isSelect=true with an empty list.
            if(selectedData==null){
                Map<String,Object> map = new HashMap<>(16);
                map.put("isSelect",false);
                map.put("selectData",new ArrayList<>(16));

                this.getView().returnDataToParent(map);
            }else{
                Map<String,Object> map = new HashMap<>(2);
                map.put("isSelect",true);
                // An empty selection is replaced by a new empty list, and a non-empty one is
                // passed on as the control returned it.
                map.put("selectData",selectedData.isEmpty()?new ArrayList<>(16):selectedData);

                this.getView().returnDataToParent(map);
            }

            this.getView().close();
        }
    }
}
