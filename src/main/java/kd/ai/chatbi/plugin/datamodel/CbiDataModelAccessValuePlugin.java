/*
 * Shows a list of value sources passed in by the parent form and returns the one the user picks.
 * afterCreateNewData sets the display-name column header, passes the "ismul" flag into the grid
 * metadata and fills one entry row per item of "accessValueList". beforeDoOperation handles
 * "btnok" by sending back the first selected row together with the parent's "row" parameter.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CbiDataModelAccessValuePlugin extends AbstractFormPlugin {

    // ObjectMapper 实例
    private static final ObjectMapper objectMapper = new ObjectMapper();
    // 实体名称
    private static final String ENTITY = "entryentity";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        //给操作列展示取数名称
        String column = formShowParameter.getCustomParam("displayname").toString();
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.setColumnProperty("displayname", "header", new LocaleString(column));
        Map<String, Object> isMulti = new HashMap<>();
        isMulti.put("ismul", (Boolean)formShowParameter.getCustomParam("ismul"));
        this.getView().updateControlMetadata("entryentity", isMulti);


        Object valList = formShowParameter.getCustomParam("accessValueList");
        // Jackson converts the untyped parameter into a list of string maps, and each map supplies
        // "displayname" and "fieldcode" for one row.
        List<Map<String,String>> vals = objectMapper.convertValue(valList,
                new TypeReference<List<Map<String, String>>>() {});
        // Rows are created in one batch first so the loop can set values by index i, which matches
        // the position in the list.
        this.getModel().batchCreateNewEntryRow(ENTITY,vals.size());

        IntStream.range(0,vals.size()).forEach(i->{
            Map<String , String> entry = vals.get(i);
            this.getModel().setValue("displayname",entry.get("displayname"),i);
            this.getModel().setValue("fieldcode",entry.get("fieldcode"),i);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        // 校验通知
        if ("btnok".equals(opKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With nothing selected, a tip is shown and nothing is returned, so the form stays
            // open.
            if(selectRows.length == 0){
                this.getView().showTipNotification("请选择数据");
                return;
            }
            // The parent's "row" parameter is sent back so the caller can tell which of its own
            // rows the choice belongs to.
            String row = this.getView().getFormShowParameter().getCustomParam("row").toString();
            Map<String ,String> map = new HashMap<>(4);
            // Only the first selected row is returned, even when several are selected.
            map.put("displayname",this.getModel().getValue("displayname",selectRows[0]).toString());
            map.put("fieldcode",this.getModel().getValue("fieldcode",selectRows[0]).toString());
            map.put("row",row);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
