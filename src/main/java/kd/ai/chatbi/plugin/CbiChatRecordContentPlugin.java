/*
 * Shows one chat record in detail. On creation it loads the cbi_chat_record named by the pkid
 * custom parameter, copies its fields into the form, and fetches the question and answer text by
 * request id through ChatRecordService for both fields and a custom control. After binding, the
 * log toolbar item is visible only for the workflowengine service type, and only when a tenant
 * property or a flag cached for the session allows it. The showlog operation opens
 * chatbi_workflow_log modally with the stored request id, and toolbar item baritemap1 refreshes
 * the view.
 */
package kd.ai.chatbi.plugin;

import java.sql.SQLException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.ChatRecordService;
import kd.ai.chatbi.utils.CacheUtils;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CbiChatRecordContentPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(CbiChatRecordContentPlugin.class);
    private ChatRecordService chatRecordService = new ChatRecordService();
    /**
     * A non-null cache entry under this key for the current global session id makes the log button
     * visible.
     */
    private static final String cacheKey = "workflow_userIdentifyKey";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl("toolbarap");
        // Toolbar clicks are routed to click below.
        toolbar.addClickListener(this);
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (StringUtils.equals("baritemap1", control.getKey())) {
           this.getView().updateView();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // servicetype is copied in afterCreateNewData on both the success path and the
        // SQLException path, so it is filled here.
        String servicetype = (String) this.getModel().getValue("servicetype");
        //只有当 服务类型为workflowengine 并且在日志属性值满足的情况下，展示日志按钮
        if ("workflowengine".equals(servicetype)) {
            if (isShowLogBtn()) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"baritemap_log"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"baritemap_log"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"baritemap_log"});
        }
    }

    private boolean isShowLogBtn() {
        // The property defaults to "false" when the tenant has not set it, and only the exact text
        // "true" turns the button on.
        String propertyByTenant = SystemPropertyUtils.getPropertyByTenant("cbi_chat_record_log_show", "false");
        //如果租户级别是配置为true就直接显示日志按钮
        if ("true".equals(propertyByTenant)){
            return true;
        }
        // Any non-null cached value for this session counts; a missing entry hides the button.
        String cachedValue = CacheUtils.get(cacheKey, RequestContext.get().getGlobalSessionId());
        //当前会话在缓存中存在标识时展示日志按钮，否则不展示
        if (cachedValue != null) {
            return true;
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //当前界面内容的对应的formid
        String text = ((String)formShowParameter.getCustomParam("formId"));
        Object pkid = formShowParameter.getCustomParam("pkid");

        // pkid must name an existing record, because the toString and getString calls below use
        // the loaded object directly.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkid, "cbi_chat_record");
        logger.info("查询数据详情为：{}",dynamicObject.toString());

        String traceid = dynamicObject.getString("traceid");
        this.getModel().setValue("traceid",traceid);

        String user_name = dynamicObject.getString("user_name");
        this.getModel().setValue("user_name",user_name);

        String topicName = dynamicObject.getString("topic_name");
        this.getModel().setValue("topic_name",topicName);

        String repeatrequest = dynamicObject.getString("repeatrequest");
        this.getModel().setValue("repeatrequest",repeatrequest);

        String isError = dynamicObject.getString("isError");
        this.getModel().setValue("isError",isError);

        String stoprequest = dynamicObject.getString("stoprequest");
        this.getModel().setValue("stoprequest",stoprequest);

        String dialogue_type = dynamicObject.getString("dialogue_type");
        this.getModel().setValue("dialogue_type",dialogue_type);

        String asktime = dynamicObject.getString("asktime");
        this.getModel().setValue("asktime",asktime);

        String answer_begin_time = dynamicObject.getString("answer_begin_time");
        this.getModel().setValue("answer_begin_time",answer_begin_time);

        String answerendtime = dynamicObject.getString("answerendtime");
        this.getModel().setValue("answerendtime",answerendtime);

        // The record field startanswercosttime is copied to the form field named
        // start_answer_cost_time.
        String start_answer_cost_time = dynamicObject.getString("startanswercosttime");
        this.getModel().setValue("start_answer_cost_time",start_answer_cost_time);

        String answer_cost_time = dynamicObject.getString("answer_cost_time");
        this.getModel().setValue("answer_cost_time",answer_cost_time);

        String feedbacktype = dynamicObject.getString("feedbacktype");
        this.getModel().setValue("feedbacktype",feedbacktype);

        //根据request_id查询问题/答案内容
        String frequest_id = dynamicObject.getString("request_id");
        // requestid is kept on the form because beforeDoOperation passes it to the log page.
        this.getModel().setValue("requestid",frequest_id);
        // If either content query throws SQLException, the error is logged and the content set so
        // far stays, and servicetype is still copied for the log-button check.
        try {
            String fcontentProblem = chatRecordService.getFcontentProblem(frequest_id);
            logger.info("fcontentProblem:{}",fcontentProblem);
            this.getModel().setValue("content1",fcontentProblem);
            String fcententAnswer = chatRecordService.getFcontentAnswer(frequest_id);
            logger.info("fcententAnswer:{}",fcententAnswer);
            this.getModel().setValue("fcontentanswer",fcententAnswer);
            // The keys question and displayText form the data handed to the custom control.
            Map<String, String> histroyConetent = new HashMap<>(16);
            histroyConetent.put("question", fcontentProblem);
            histroyConetent.put("displayText", fcententAnswer);
            // 初始化自定义控件customcontrolap
            this.setCustomControl(histroyConetent);


            String servicetype = dynamicObject.getString("servicetype");
            this.getModel().setValue("servicetype",servicetype);
        } catch (SQLException ex) {
            logger.error("SQLException:{}",ex.getMessage());

            String servicetype = dynamicObject.getString("servicetype");
            this.getModel().setValue("servicetype",servicetype);
        }

    }

    private void setCustomControl(Map<String, String> content) {
        CustomControl customcontrolap = (CustomControl) this.getControl("customcontrolap");
        customcontrolap.setData(content);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String optKey = (String) args.getVarMap().get("source.operateKey");
        //显示日志按钮，弹框展示日志页面
        if (optKey.equalsIgnoreCase("showlog")){
            FormShowParameter showParameter= new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("chatbi_workflow_log");
            //设置页面为浏览态
            showParameter.setStatus(OperationStatus.VIEW);
            //以request_id作为会话标识传给日志页面
            String request = (String) this.getModel().getValue("requestid");
            // The request id is handed over under the name conversationId, and the log page opens
            // in view mode.
            showParameter.getCustomParams().put("conversationId",request);
            this.getView().showForm(showParameter);
        }

    }
}
