/*
 * Restricts the list to records whose code equals the "code" entry in the form's "data" custom
 * parameter. ChatBiLegalDocumentListPlugin opens this list with that parameter when its
 * "updatelog" operation runs, so the list shows the rows stored under the selected document's
 * code.
 */
package kd.ai.chatbi.plugin.privacy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ChatBiHistoricalLDListPlugin extends AbstractListPlugin {

    private  static final ObjectMapper objectMapper = new ObjectMapper();



    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();

        QFilter qFilter= getqFilter();
        qFilters.add(qFilter);
    }

    private QFilter getqFilter() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        Object data= formShowParameter.getCustomParam("data");
        Map<String, String> param = objectMapper.convertValue(data, Map.class);
        // Compares code only. Creator and the ishistorical flag are not checked here.
        QFilter qFilter= new QFilter("code","=",param.get("code"));
        return qFilter;
    }



}
