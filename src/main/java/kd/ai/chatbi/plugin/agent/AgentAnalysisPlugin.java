/*
 * Editor for an agent's analysis framework, which is drawn and edited by the custom control
 * "custom_analysis". After binding, the record's header fields and every "entryentity" row are
 * packed into JSON, together with the agent's measure and dimension config from AgentInfoService,
 * and handed to the control. The control answers with a "change" event that replaces all rows plus
 * the name and keyword, or with a "back" event that reopens the framework list for the same agent
 * base. Before save, the keyword is required, and so are the measure and default date on each
 * "analysis" row.
 */
package kd.ai.chatbi.plugin.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.SearchConfigDTO;
import kd.ai.chatbi.common.enums.AgentTabEnum;
import kd.ai.chatbi.common.utils.CbiUtils;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class AgentAnalysisPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取当前数据
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        JSONObject source = new JSONObject();
        String name = dynamicObject.getString("name");
        String pictureField = dynamicObject.getString("pictureField");
        String keyword = dynamicObject.getString("keyword");
        // The agent base id is read through the reference field. It is used both for the config
        // lookup and for the "agentBaseId" sent to the control.
        long agentBaseId = dynamicObject.getLong("agentbaseid.id");
        // The primary key is sent as a string, as are the agent base id and each entry id below.
        source.put("id", String.valueOf(dynamicObject.getPkValue()));
        source.put("name", name);
        source.put("agentBaseId", String.valueOf(agentBaseId));
        // The stored picture path is prefixed with the value of CbiUtils.getHost() before being
        // sent.
        source.put("pictureField", CbiUtils.getHost() + pictureField);
        source.put("keyword", keyword);
        // 表单状态
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The form's open status is passed to the control unchanged as "operation".
        Object operate = formShowParameter.getStatus();
        source.put("operation", operate);
        // 获取度量和维度
        AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        // The measure and dimension config is fetched by agent base id and sent unchanged under
        // "measureAndDimension".
        SearchConfigDTO agentSearchConfigInfo = agentInfoService.getAgentSearchConfigInfo(agentBaseId);
        // 分析框架
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // With no entry rows, the "analysiss" key is left out of the payload entirely rather than
        // sent as an empty list.
        if (CollectionUtils.isNotEmpty(entryentity)) {
            List<JSONObject> details = entryentity.stream().map(entry -> {
                JSONObject detail = new JSONObject();
                detail.put("entryId", String.valueOf(entry.getPkValue()));
                detail.put("title", entry.getString("title"));
                detail.put("type", entry.getString("type"));
                detail.put("prompt", entry.getString("prompt_tag"));
                detail.put("dateType", entry.getString("datetype"));
                detail.put("dateValue", entry.getString("datevalue"));
                String measure = entry.getString("measure");
                if (StringUtils.isNotEmpty(measure)) {
                    // Measures are stored wrapped in commas by customEvent. For example,
                    // ",m1,m2,".split(",") gives ["", "m1", "m2"], and the filter drops the empty
                    // entry, leaving ["m1","m2"]. An empty stored value leaves "measure" out of
                    // the row's JSON.
                    List<String> measures = Arrays.stream(measure.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                    detail.put("measure", measures);
                }
                String dimension = entry.getString("dimension");
                if (StringUtils.isNotEmpty(dimension)) {
                    // Dimensions are parsed the same way as measures.
                    List<String> dimensions = Arrays.stream(dimension.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                    detail.put("dimension", dimensions);
                }
                detail.put("customFormat", entry.getString("customformat"));
                detail.put("outFormat", entry.getString("outformat_tag"));
                return detail;
            }).collect(Collectors.toList());
            source.put("analysiss", details);
        }
        // The same control key, "custom_analysis", is checked in customEvent to pick up the
        // control's replies.
        CustomControl customcontrol = (CustomControl) (Object) getView().getControl("custom_analysis");
        Map<String, Object> data = new HashMap<>(2);
        data.put("data", source);
        data.put("measureAndDimension", agentSearchConfigInfo);
        customcontrol.setData(data);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        // Only "save" is validated. Each check shows a single tip and cancels the save at the
        // first failure, so later problems are reported on a later attempt.
        if ("save".equals(opKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String agentPageId = (String) formShowParameter.getCustomParam("agentPageId");
            // Tips are shown on the view whose page id the caller passed as "agentPageId", not on
            // this form's own view.
            IFormView view = this.getView().getView(agentPageId);
            String keyword = (String) this.getModel().getValue("keyword");
            if (StringUtils.isEmpty(keyword)) {
                view.showTipNotification("\u3010\u5206\u6790\u6846\u67b6\u3011\u89e6\u53d1\u8bcd\u4e0d\u80fd\u4e3a\u7a7a");
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isNotEmpty(entryentity)) {
                for (DynamicObject entry : entryentity) {
                    String type = entry.getString("type");
                    // Only rows of type "analysis" need a measure and a default date; rows of any
                    // other type pass unchecked.
                    if ("analysis".equals(type)) {
                        String measure = entry.getString("measure");
                        if (StringUtils.isEmpty(measure)) {
                            view.showTipNotification("\u3010\u5206\u6790\u6846\u67b6\u3011\u5206\u6790\u6307\u6807\u4e0d\u80fd\u4e3a\u7a7a");
                            args.setCancel(true);
                            return;
                        }
                        String datetype = entry.getString("datetype");
                        String datevalue = entry.getString("datevalue");
                        // The date type and the date value are both required; either one empty
                        // cancels the save.
                        if (StringUtils.isEmpty(datetype) || StringUtils.isEmpty(datevalue)) {
                            view.showTipNotification("\u3010\u5206\u6790\u6846\u67b6\u3011\u9ed8\u8ba4\u5206\u6790\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        // The agent base id is read before the event is dispatched, but only the "back" branch
        // uses it.
        long agentBaseId = dynamicObject.getLong("agentbaseid.id");
        if (e.getKey().equals("custom_analysis")) {
            switch (e.getEventName()) {
                case "change": {
                    // 清除已有分析框架数据
                    JSONObject data = JSON.parseObject(e.getEventArgs());
                    // All existing rows are deleted first, so the control's payload fully replaces
                    // the entry. Rows are recreated in payload order, and the "entryId" sent in
                    // afterBindData is not read back.
                    this.getModel().deleteEntryData("entryentity");
                    JSONObject analysisInfo = data.getJSONObject("data");
                    String name = analysisInfo.getString("name");
                    String keyword = analysisInfo.getString("keyword");
                    JSONArray analysiss = analysisInfo.getJSONArray("analysiss");
                    for (int i = 0; i < analysiss.size(); i++) {
                        JSONObject analysis = analysiss.getJSONObject(i);
                        // Each new row's index returned here addresses every setValue call for
                        // that row.
                        int rowIndex = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("title", analysis.get("title"), rowIndex);
                        this.getModel().setValue("type", analysis.get("type"), rowIndex);
                        // When "measure" is absent from the payload, the new row's measure field
                        // is not set.
                        if (null != analysis.get("measure")) {
                            String measure = analysis.getJSONArray("measure").stream().map(Object::toString).filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
                            // The list is joined and wrapped in commas, e.g. ["m1","","m2"]
                            // becomes ",m1,m2,". A list that is empty after filtering stores an
                            // empty string.
                            this.getModel().setValue("measure", Optional.of(measure).filter(StringUtils::isNotEmpty).map(s -> "," + s + ",").orElse(""), rowIndex);
                        }
                        if (null != analysis.get("dimension")) {
                            String dimension = analysis.getJSONArray("dimension").stream().map(Object::toString).filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
                            // Joined like measure, e.g. ["d1","","d2"] becomes ",d1,d2,", but a
                            // list that is empty after filtering stores a single space instead of
                            // an empty string.
                            this.getModel().setValue("dimension", Optional.of(dimension).filter(StringUtils::isNotEmpty).map(s -> "," + s + ",").orElse(" "), rowIndex);
                        }
                        this.getModel().setValue("prompt_tag", analysis.get("prompt"), rowIndex);
                        this.getModel().setValue("datetype", analysis.get("dateType"), rowIndex);
                        this.getModel().setValue("datevalue", analysis.get("dateValue"), rowIndex);
                        this.getModel().setValue("customformat", analysis.get("customFormat"), rowIndex);
                        this.getModel().setValue("outformat_tag", analysis.get("outFormat"), rowIndex);
                    }
                    // The header name and keyword are written after all rows are rebuilt.
                    this.getModel().setValue("name", name);
                    this.getModel().setValue("keyword", keyword);
                    break;
                }
                case "back": {
                    //返回分析框架列表
                    ListShowParameter bsp = new ListShowParameter();
                    // The list opens inside the current form, in the tab container given by
                    // AgentTabEnum.agent_analysis, filtered to this agent base.
                    bsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    bsp.getOpenStyle().setTargetKey(AgentTabEnum.agent_analysis.getTabKey());
                    bsp.setBillFormId(AgentTabEnum.agent_analysis.getBillKey());
                    bsp.setShowTitle(false);
                    // The current open status is carried over, both as the list's status and as
                    // the "operate" custom parameter.
                    bsp.setStatus(this.getView().getFormShowParameter().getStatus());
                    ListFilterParameter listFilterParameter = new ListFilterParameter();
                    listFilterParameter.setFilter(new QFilter("agentbaseid", "=", agentBaseId));
                    bsp.setListFilterParameter(listFilterParameter);
                    bsp.setCustomParam("agentInfo_agentBaseId", agentBaseId);
                    bsp.setCustomParam("operate", this.getView().getFormShowParameter().getStatus());
                    String pageId = this.getView().getPageId();
                    bsp.setCustomParam("pageId", pageId);
                    // The list is given this form's page id, which is also passed as the "pageId"
                    // custom parameter.
                    bsp.setPageId(pageId);
                    this.getView().showForm(bsp);
                }
            }
        }
    }
}
