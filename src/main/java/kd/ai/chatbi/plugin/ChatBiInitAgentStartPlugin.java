/*
 * Runs a four-step wizard that checks system configuration, data sources and metric models, then
 * initializes the selected agents, using a progress bar as its clock. On each progress tick,
 * onProgress reads the step index and status from the page cache. While steps remain and no status
 * is set, it clicks the next button. beforeDoOperation then takes a distributed lock for this page
 * and user and runs the current step on a background thread, which releases the lock when it ends.
 * The steps pass their results back through the page cache keys idx, status and showMsg, and
 * afterCreateNewData must seed idx before the first tick.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSONArray;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.recallengine.common.utils.RecallThreadUtils;
import kd.ai.chatbi.service.AgentService;
import kd.ai.chatbi.service.agent.util.DataModelUtil;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dlock.DLock;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Also registers itself as the progress listener, so onProgress is called back on the same plugin
 * instance that holds the page cache.
 */
public class ChatBiInitAgentStartPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log log = LogFactory.getLog(ChatBiInitAgentStartPlugin.class);

    /**
     * Without this registration, onProgress never fires and the wizard never gets past the start.
     */
    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressBar = this.getControl("progressbarap");
	progressBar.addProgressListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.getView().setFormTitle(new LocaleString("智能体初始化进程中"));
    }

    /**
     * Seeds the state machine: the step index starts at 0, and the OK button stays hidden until
     * the final step reports finish.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"btnok"});
        this.getPageCache().put("idx", "0");
        // The agent ids come from the caller's show parameter. The step methods read the same
        // parameter again, so they see the same list.
        JSONArray agentIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("Init_agentIds");
        // With no ids, the bar is never started, so no tick fires and no step runs.
        if(agentIds == null || agentIds.size() == 0) return;
        // Only agents whose initstatus is not 1 count here, so agents that are already initialized
        // are filtered out before any step starts.
        DynamicObject agentObjs[] = BusinessDataServiceHelper.load("cbi_agent_base", "id, number, name",
                new QFilter[]{
                        new QFilter("id", "in", agentIds),
                        new QFilter("initstatus", "!=", "1")
                });
        // If every requested agent is already initialized, the form shows an error on wizard step
        // 0 and never starts the bar.
        if (agentObjs == null || agentObjs.length == 0) {
            this.getModel().setValue("text", "请勿重复初始化。\n");
            this.updateWizard(this.getView(), 0, "error");
            return;
        }
        // Resets the client-side percent to 0 before starting, so the bar ticks from the
        // beginning.
        ProgressBar bar = this.getView().getControl("progressbarap");
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(bar.getKey(), "percent", 0);
        bar.start();
        this.updateWizard(this.getView(), 0, "process");
        // showMsg is the cumulative log that every step appends to and that onProgress copies into
        // the text field.
        this.getView().getPageCache().put("showMsg","开始初始化检查系统配置。\n");
        this.getModel().setValue("text", "开始初始化检查系统配置。\n");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * A next click runs one step, chosen by the cached index. An ok click closes the form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("next".equals(formOperate.getOperateKey())) {
            // only one step runs at a time per page and user
            final String lockKey = "ChatBI_" + this.getView().getPageId() + "_" +  RequestContext.get().getCurrUserId();
            DLock clock = null;
            boolean flag = false;
            try {
                // If tryLock fails, the method returns and runs nothing. This happens while the
                // previous step's thread still holds the lock, and the next progress tick tries
                // again.
                clock = DLock.create(lockKey);
                flag = clock.tryLock(500);
                if (!flag) {
                    return;
                }
            } catch (Exception e) {
                DLock.forceUnlock(new String[]{lockKey});
                return;
            }
            try {
                // Copies into effectively final locals so the lambdas can capture them and release
                // the same lock from the worker thread.
                DLock finalClock = clock;
                boolean finalFlag = flag;
                final IFormView view = this.getView();
                // The cached idx is read at click time, so a step that has not yet advanced idx is
                // simply run again on the next successful lock.
                final int idx = Integer.parseInt(this.getPageCache().get("idx"));
                if(idx > 3) return;
                // Marks the step as in process on the wizard before the work starts, because the
                // work runs asynchronously and this method returns at once.
                this.updateWizard(this.getView(), idx, "process");
                if(0 == idx){
                    // Step 0 checks system configuration. The lock is released in the worker's
                    // finally block, not here, so no second step can start while this one runs.
                    RecallThreadUtils.execute(() -> {
                        try {
                            checkSystemConfig(view, idx);
                        } catch (Exception ex) {
                            StringBuilder sb = new StringBuilder(view.getPageCache().get("showMsg"));
                            sb.append("系统异常！\n");
                            view.getPageCache().put("showMsg", sb.toString());
                            view.getPageCache().put("status", "error");
                            return;
                        } finally {
                            ChatBiInitAgentStartPlugin.unLock(lockKey, finalClock, finalFlag);;
                        }
                    });
                    return;
                }
                // Step 1 checks that each agent's data model has a dataSources entry.
                if(1 == idx){
                    RecallThreadUtils.execute(() -> {
                        try {
                            checkDataSource(view, idx);
                        } catch (Exception ex) {
                            StringBuilder sb = new StringBuilder(view.getPageCache().get("showMsg"));
                            sb.append("系统异常！\n");
                            view.getPageCache().put("showMsg", sb.toString());
                            view.getPageCache().put("status", "error");
                            return;
                        } finally {
                            ChatBiInitAgentStartPlugin.unLock(lockKey, finalClock, finalFlag);;
                        }
                    });
                    return;
                }
                // Step 2 checks that each agent has a data model.
                if(2 == idx){
                    RecallThreadUtils.execute(() -> {
                        try {
                            checkMetricModel(view, idx);
                        } catch (Exception ex) {
                            StringBuilder sb = new StringBuilder(view.getPageCache().get("showMsg"));
                            sb.append("系统异常！\n");
                            view.getPageCache().put("showMsg", sb.toString());
                            view.getPageCache().put("status", "error");
                            return;
                        } finally {
                            ChatBiInitAgentStartPlugin.unLock(lockKey, finalClock, finalFlag);;
                        }
                    });
                    return;
                }
                // Step 3 initializes the agents. It sets status to finish instead of advancing
                // idx.
                if(3 == idx){
                    RecallThreadUtils.execute(() -> {
                        try {
                            checkAgent(view, idx);
                        } catch (Exception ex) {
                            StringBuilder sb = new StringBuilder(view.getPageCache().get("showMsg"));
                            sb.append("系统异常！\n");
                            view.getPageCache().put("showMsg", sb.toString());
                            view.getPageCache().put("status", "error");
                            return;
                        } finally {
                            ChatBiInitAgentStartPlugin.unLock(lockKey, finalClock, finalFlag);;
                        }
                    });
                }
            } catch (Exception e){
                return;
            }

        }
        if ("ok".equals(formOperate.getOperateKey())) {
            this.getView().close();
        }
    }

    /**
     * Agents are handled one by one. A failed agent is logged, marked as an error and skipped, so
     * the others are still tried.
     */
    private static void checkAgent(IFormView view, int idx) {
        StringBuilder sb = new StringBuilder(view.getPageCache().get("showMsg"));
        sb.append("-----------------------\n开始初始化智能体。\n");
        view.getPageCache().put("showMsg", sb.toString());
        log.info("ChatBiInitAgentStartPlugin.checkAgent 开始初始化智能体。");
        JSONArray agentIds = (JSONArray) view.getFormShowParameter().getCustomParam("Init_agentIds");
        // Each agent is reloaded with the initstatus filter. An agent marked as initialized
        // earlier in this run, or by someone else, is skipped.
        for (Object agentIdObj: agentIds) {
            Long agentId = (Long) agentIdObj;
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                    "cbi_agent_base",
                    "id, number, name",
                    new QFilter[]{
                            new QFilter("id", "=", agentId),
                            new QFilter("initstatus", "!=", "1")
                    }
            );
            if(null == dynamicObject) continue;
            String agentName = dynamicObject.getString("name");
            // Only after initAgentDataConfig succeeds is the agent's finitstatus set to 1 directly
            // in SQL. That flag is what the initstatus filters test.
            boolean success = AgentService.initAgentDataConfig(agentId);
            if (!success) {
                sb.append("未初始化智能体【").append(agentName).append("】\n");
                view.getPageCache().put("showMsg", sb.toString());
                view.getPageCache().put("status", "error");
                continue;
            }
            SQLUtil.execute("update t_cbi_agent_base set finitstatus = '1' where fid = ?", new Object[]{agentId});
            sb.append("智能体【").append(agentName).append("】已初始化\n");
            view.getPageCache().put("showMsg", sb.toString());
        }
        // If any agent failed, the step stops here: the global init flag is not written and status
        // stays error.
        if ("error".equals(view.getPageCache().get("status"))) return;
        // The global init-status config row is inserted only if it is missing, so a second full
        // run does not duplicate it.
        boolean init = QueryServiceHelper.exists("chatbi_config",
                new QFilter[]{new QFilter("code", "=", "AppGlobal_SYS_INITSTATUS")});
        if(!init){
            List<Object> params = new ArrayList<>(16);
            // The 15 values are bound in the same order as the 15 columns of the INSERT below.
            // Adding or reordering one without the other shifts every value.
            params.add(ID.genLongId());
            params.add("AppGlobal_SYS_INITSTATUS");
            params.add("系统初始化状态");
            params.add("0");
            params.add("1");
            params.add("1");
            //创建信息
            params.add(RequestContext.get().getCurrUserId());
            params.add(Timestamp.valueOf(LocalDateTime.now()));
            //修改信息
            params.add(RequestContext.get().getCurrUserId());
            params.add(Timestamp.valueOf(LocalDateTime.now()));
            //是否启用
            params.add("1");
            //配置信息
            params.add("1");
            //配置密文、配置图片
            params.add(" ");
            params.add(" ");
            params.add("1");
            SQLUtil.execute("INSERT INTO t_cbi_config (fid, fcode, fdesc, fcategory, ftype, fvalue, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fenable, ftextvalue, fencodevalue, fpicturevalue, fsystem) "
                    + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", params.toArray());
        }
        // A finish status makes onProgress stop the bar, show the success notice and reveal the OK
        // button.
        view.getPageCache().put("status", "finish");
        log.info("ChatBiInitAgentStartPlugin.checkAgent 完成初始化智能体。");
    }

    /**
     * Step 2 checks each agent that is not yet initialized for a cached data model. A missing
     * model is logged as an error for that agent.
     */
    private void checkMetricModel(IFormView view, int idx) {
        StringBuilder sb = new StringBuilder(view.getPageCache().get("showMsg"));
        sb.append("-----------------------\n开始初始化指标模型。\n");
        view.getPageCache().put("showMsg",sb.toString());
        log.info("ChatBiInitAgentStartPlugin.checkMetricModel 开始初始化指标模型。");
        JSONArray agentIds = (JSONArray)view.getFormShowParameter().getCustomParam("Init_agentIds");
        for(Object agentIdObj : agentIds){
            Long agentId = (Long) agentIdObj;
            Map<String, Object> dataModelInfo = DataModelUtil.getDataModelForCache(String.valueOf(agentId));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                    "cbi_agent_base",
                    "id, number, name",
                    new QFilter[]{
                            new QFilter("id", "=", agentId),
                            new QFilter("initstatus", "!=", "1")
                    }
            );
            if(null == dynamicObject) continue;
            String agentName = dynamicObject.getString("name");
            // A null model from getDataModelForCache is taken to mean the metric model is not
            // initialized.
            if(null == dataModelInfo){
                sb.append("未初始化智能体【").append(agentName).append("】关联的指标模型\n");
                view.getPageCache().put("showMsg", sb.toString());
                view.getPageCache().put("status", "error");
                continue;
            }
            sb.append("智能体【").append(agentName).append("】关联的指标模型已初始化\n");
            view.getPageCache().put("showMsg", sb.toString());
        }
        // idx advances even if some agent failed. In that case the error status, not the index,
        // stops the loop in onProgress.
        this.getPageCache().put("idx", String.valueOf(idx + 1));
        log.info("ChatBiInitAgentStartPlugin.checkMetricModel 完成初始化指标模型。");
    }

    /**
     * Step 1 checks each agent that is not yet initialized for a data model that has a dataSources
     * entry.
     */
    private void checkDataSource(IFormView view, int idx) {
        StringBuilder sb = new StringBuilder(view.getPageCache().get("showMsg"));
        sb.append("-----------------------\n开始初始化数据源。\n");
        view.getPageCache().put("showMsg",sb.toString());
        log.info("ChatBiInitAgentStartPlugin.checkDataSource 开始初始化数据源。");
        JSONArray agentIds = (JSONArray)view.getFormShowParameter().getCustomParam("Init_agentIds");
        for(Object agentIdObj : agentIds){
            Long agentId = (Long) agentIdObj;
            Map<String, Object> dataModelInfo = DataModelUtil.getDataModelForCache(String.valueOf(agentId));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                    "cbi_agent_base",
                    "id, number, name",
                    new QFilter[]{
                            new QFilter("id", "=", agentId),
                            new QFilter("initstatus", "!=", "1")
                    }
            );
            if(null == dynamicObject) continue;
            // A missing model and a model without dataSources produce the same error.
            Map<String, Object> dataSourceInfo = null == dataModelInfo ? null : (Map<String, Object>) dataModelInfo.get("dataSources");
            String agentName = dynamicObject.getString("name");
            if(null == dataSourceInfo) {
                sb.append("未初始化智能体【").append(agentName).append("】关联的数据源\n");
                view.getPageCache().put("showMsg", sb.toString());
                view.getPageCache().put("status", "error");
                continue;
            };
            sb.append("智能体【").append(agentName).append("】关联的数据源已初始化\n");
            view.getPageCache().put("showMsg", sb.toString());
        }
        // As in step 2, idx advances whatever the outcome. An error status set above still stops
        // the loop.
        this.getPageCache().put("idx", String.valueOf(idx + 1));
        log.info("ChatBiInitAgentStartPlugin.checkDataSource 完成初始化数据源。");
    }

    /**
     * The checks run in a fixed order, and the first failure returns at once with status error.
     * idx is not advanced, so the later checks are not run or reported.
     */
    private void checkSystemConfig(IFormView view, int idx) {
        log.info("ChatBiInitAgentStartPlugin.checkSystemConfig 开始初始化检查系统配置。");
        StringBuilder sb = new StringBuilder(view.getPageCache().get("showMsg"));
        // The vector store is counted as configured when the tenant property ai.vdb.default is
        // non-empty.
        if(StringUtils.isEmpty(SystemPropertyUtils.getPropertyByTenant("ai.vdb.default"))){
            sb.append("未配置向量库！\n");
            view.getPageCache().put("showMsg",sb.toString());
            view.getPageCache().put("status", "error");
            return;
        }
        sb.append("向量库已配置\n");
        view.getPageCache().put("showMsg",sb.toString());
        // Passes if any gai_cbi_config row has a non-null indexservice.
        boolean embeddingExsist = QueryServiceHelper.exists("gai_cbi_config",
                new QFilter[]{new QFilter("indexservice","is not null",null)});
        if(!embeddingExsist){
            sb.append("未配置向量模型！\n");
            view.getPageCache().put("showMsg",sb.toString());
            view.getPageCache().put("status", "error");
            return;
        }
        sb.append("向量模型已配置\n");
        view.getPageCache().put("showMsg",sb.toString());
        DynamicObjectCollection configs = QueryServiceHelper.query("chatbi_config","code,textvalue",
                new QFilter[]{new QFilter("code","in", Arrays.asList("cbi_aicc_llm_default_number","cbi_chat_followup_config", "AppGlobal_SSE_URL"))});
        // Collectors.toMap throws IllegalStateException if two rows share a code. The worker's
        // catch block turns that into an error status.
        Map<String, DynamicObject> configMap = configs.stream().collect(Collectors.toMap(c->c.getString("code"), c->c));
        DynamicObject llmDo = configMap.get("cbi_aicc_llm_default_number");
        if(null == llmDo || StringUtils.isEmpty(llmDo.getString("textvalue"))){
            sb.append("未配置问数大模型！\n");
            view.getPageCache().put("showMsg",sb.toString());
            view.getPageCache().put("status", "error");
            return;
        }
        // The configured model number must also match an existing aicc_service record. A non-empty
        // value alone is not enough.
        boolean llmExists = QueryServiceHelper.exists("aicc_service",
                new QFilter[]{new QFilter("number","=",llmDo.getString("textvalue"))});
        if(!llmExists){
            sb.append("未配置问数大模型！\n");
            view.getPageCache().put("showMsg",sb.toString());
            view.getPageCache().put("status", "error");
            return;
        }
        sb.append("问数大模型已配置\n");
        view.getPageCache().put("showMsg",sb.toString());
        // At least one connection row with a non-null fnumber is required.
        List<Map<String, Object>> conns = SQLUtil.queryData("select fnumber from t_gai_cbi_assistant_conn where fnumber is not null", Collections.singletonList("fnumber"), null);
        if(conns.isEmpty()){
            sb.append("未配置问数连接！\n");
            view.getPageCache().put("showMsg",sb.toString());
            view.getPageCache().put("status", "error");
            return;
        }
        sb.append("问数连接已配置\n");
        view.getPageCache().put("showMsg",sb.toString());
        DynamicObject followupDo = configMap.get("cbi_chat_followup_config");
        DynamicObject sseDo = configMap.get("AppGlobal_SSE_URL");
        // The follow-up and SSE URL entries only need to exist. Their text values are not checked.
        if(null == followupDo || null == sseDo){
            sb.append("未配置系统默认信息！\n");
            view.getPageCache().put("showMsg",sb.toString());
            view.getPageCache().put("status", "error");
            return;
        }
        sb.append("系统默认信息已配置\n");
        view.getPageCache().put("showMsg",sb.toString());
        // idx is advanced only when every check has passed.
        this.getPageCache().put("idx", String.valueOf(idx + 1));
    }

    /**
     * Fires on each progress tick. While idx is below 4 and no status is set, it triggers the next
     * step. Otherwise it stops the bar at 100.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        ProgressBar bar = this.getView().getControl("progressbarap");
        int newIdx = Integer.parseInt(this.getPageCache().get("idx"));
        String status = this.getPageCache().get("status");
        // An empty status means no step has failed or finished, so another click is safe. The lock
        // in beforeDoOperation stops overlapping steps.
        if(newIdx < 4 && StringUtils.isEmpty(status)) {
            IFormView view = this.getView();
            // Clicking the button, rather than calling a step directly, routes the work through
            // beforeDoOperation and its lock.
            Button kdps_buttonap = view.getControl("next");
            kdps_buttonap.click();
        }else{
            evt.setProgress(100);
            bar.stop();
        }
        // Refreshes the log on every tick, so messages written by the worker thread appear even
        // while a step is still running.
        this.getModel().setValue("text", this.getPageCache().get("showMsg"));
        TextAreaEdit  text = this.getControl("text");
        text.setFocus(true);
        // The wizard marker is placed at the current idx. After step 3, idx is still 3, so finish
        // is shown on the last step.
        if ("error".equals(status)) {
            this.updateWizard(this.getView(), newIdx, "error");
        } else if ("finish".equals(status)) {
            this.getView().showSuccessNotification("初始化成功");
            this.updateWizard(this.getView(), newIdx, "finish");
            this.getView().setVisible(true, new String[]{"btnok"});
        }
    }

    /**
     * Sets the wizard's current step and status, then pushes the change to the client with
     * updateView. Without that push, the client does not change.
     */
    private void updateWizard(IFormView view, int currentStep, String step) {
        Wizard wizard = view.getControl("wizardap");
        Map<String, Object> currentStepMap = new HashMap<>(4);
        currentStepMap.put("currentStep", currentStep);
        currentStepMap.put("currentStatus", step);
        wizard.setWizardCurrentStep(currentStepMap);
        view.updateView("wizardap");
    }

    /**
     * Unlocks only if the lock was both created and acquired. This guards against releasing a lock
     * this caller never held.
     */
    private static void unLock(String lockKey, DLock finalClock, boolean finalFlag){
        if(finalClock != null && finalFlag){
            try {
                finalClock.unlock();
            } catch (Exception e){
                // If unlock throws, the key is force-unlocked so the next step's tryLock can
                // succeed.
                DLock.forceUnlock(new String[]{lockKey});
            }
        }
    }
}
