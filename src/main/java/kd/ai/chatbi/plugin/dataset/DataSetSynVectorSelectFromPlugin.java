/*
 * Offers a transfer control listing candidate dimension fields and sends the chosen ones back to
 * the parent form. When the opener's openSourceType equals "覆盖更新向导", the nodes come directly from
 * the newDimensionFields map it passed. Otherwise the dataset named by dataSetId is loaded and its
 * text dimension fields are listed. Both paths end in the same setTransferListData call with the
 * opener's labelKeyList. btnok returns an isSelect/selectData map and closes the view.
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

public class DataSetSynVectorSelectFromPlugin extends AbstractFormPlugin {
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

        List<TransferNode> transferNodeListData = new ArrayList<>(16);
        String openSourceType = (String) customParams.get("openSourceType");

        // In this mode no dataset is loaded. Each map entry becomes a node, with the entry key as
        // node key and the entry value as its text, in the map's own iteration order.
        if("覆盖更新向导".equals(openSourceType)){
            Map<String, String> newDimensionFieldMap =(Map<String, String>) customParams.get("newDimensionFields");
            for(Map.Entry<String,String> entry:newDimensionFieldMap.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();
                transferNodeListData.add(new TransferNode(key,value,false));
            }

        }else{
            DynamicObject load = BusinessDataServiceHelper.loadSingle(customParams.get("dataSetId"), "gai_cbi_dataset");
            DynamicObjectCollection dycFieldMetas = load.getDynamicObjectCollection("fieldmeta");

            for(DynamicObject dyo:dycFieldMetas){
                String fieldCode = dyo.getString("fieldcode");
                String indexType = dyo.getString("indextype");
                String fieldType = dyo.getString("fieldtype");
                String displayname = dyo.getString("displayname");

                // 如果是文本维度的字段
                if ("DIMENSION".equals(indexType) && "TEXT".equals(fieldType)){
                    transferNodeListData.add(new TransferNode(fieldCode,displayname,false));
                }
            }
        }

        // 已减选的字段集合
        List<String> labelKeyList = (List<String>) customParams.get("labelKeyList");

        // 获取穿梭框控件
        TransferContainer transfercontainer =(TransferContainer) this.getControl("transfercontainerap");
        // labelKeyList is read the same way in both branches, so its entries must match the node
        // keys built above, which are field codes in one branch and map keys in the other.
        transfercontainer.setTransferListData(transferNodeListData,labelKeyList);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if("btnok".equals(key)){
            TransferContainer transfercontainerap = (TransferContainer)this.getControl("transfercontainerap");
            List<Object> selectedData = transfercontainerap.getSelectedData();

            // A null selection gives isSelect=false with an empty list. Otherwise isSelect=true is
            // sent with the selection, and an empty selection is swapped for a fresh empty list.
            if(selectedData==null){
                Map<String,Object> map = new HashMap<>(2);
                map.put("isSelect",false);
                map.put("selectData",new ArrayList<>(16));

                this.getView().returnDataToParent(map);
            }else{
                Map<String,Object> map = new HashMap<>(2);
                map.put("isSelect",true);
                map.put("selectData",selectedData.isEmpty()?new ArrayList<>(16):selectedData);

                this.getView().returnDataToParent(map);
            }

            this.getView().close();
        }
    }
}
