/*
 * Edits an agent's display configuration, a cbi_display_config record whose entry rows hold
 * recommended queries. The caller must pass the agent base id as the Long custom parameter
 * "agentInfo_agentBaseId". preOpenForm uses it to open that agent's existing record, or a new one
 * if none is found, and beforeBindData writes it into "agentbaseid". Queries are trimmed as they
 * are edited and blank rows are dropped before save. After the save operation, the
 * recommended-question keywords for that agent are written through RecallProxyService and the
 * duplicate-submit flag is cleared.
 */
package kd.ai.chatbi.plugin.agent;

import java.util.EventObject;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.DuplicateSubmitHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 智能体
 */
@Deprecated
public class AgentDisplayConfigPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(AgentDisplayConfigPlugin.class);

    //推荐提问服务
    RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 实体绑定数据前监听
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 获取当前单据视图
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        //获取上级页面的参数
        long dataModelId = (Long) showParameter.getCustomParam("agentInfo_agentBaseId");
        // The id is written to the model before the base binding runs. The parameter is unboxed to
        // long, so it must be present.
        this.getModel().setValue("agentbaseid", dataModelId);
        super.beforeBindData(e);

    }

    /**
     * 打开表单时监听
     * 判断是否已有配置，有配置直接带出，无配置新增
     * 参数：dataModelId 当前数据模型ID
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 获取当前单据视图
        BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();
        //获取上级页面的参数
        long dataModelId = (Long) showParameter.getCustomParam("agentInfo_agentBaseId");
        //已有显示配置则打开该配置
        QFilter dataModelFilter = new QFilter("agentbaseid", "=", dataModelId);
        // The lookup is filtered only by agent base id. When nothing matches, no pk is set and the
        // form opens a new record.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cbi_display_config", new QFilter[]{dataModelFilter});
        if (dynamicObject != null) {
            showParameter.setPkId(dynamicObject.getPkValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 点击保存按钮时监听事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 保存操作
        String opKey = FormUtils.getOpKey(args);
        if ("save".equals(opKey)) {
            //在保存前清掉分录中的空行，倒序删除以免跳过相邻空行
            DynamicObjectCollection billEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
            for (int i = billEntry.size() - 1; i >= 0; i--) {
                DynamicObject dynamicObject = billEntry.get(i);
                String recommendedqueries = dynamicObject.getString("recommendedqueries");
                // Rows that StringUtils.isBlank reports as blank are deleted before the save goes
                // ahead.
                if (StringUtils.isBlank(recommendedqueries)) {
                    this.getModel().deleteEntryRow("entryentity", i);
                }
            }
        }
    }

    /**
     * 监听单据字段有变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        //推荐提问去除首尾空白
        if ("recommendedqueries".equals(name)) {
            // Only the first entry of the change set is handled, so only that row is trimmed.
            int index = e.getChangeSet()[0].getRowIndex();
            Object value = this.getModel().getValue(name, index);
            if (value == null) {
                return;
            }
            String changeValue = value.toString();
            // Leading and trailing whitespace is removed, e.g. "  top sales " becomes "top sales";
            // inner spaces stay.
            String userChangeValue = changeValue.trim();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            int size = entryentity.size();//分录总数
            if (size > 0) {
                this.getModel().setValue("recommendedqueries", userChangeValue, index);
            }
        }
    }

    /**
     * 表单操作执行后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 保存操作
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);
        if ("save".equals(opKey)) {
            // 获取当前单据视图
            BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
            //获取上级页面的参数
            long dataModelId = (Long) showParameter.getCustomParam("agentInfo_agentBaseId");
            //写入推荐提问配置关键字
            recallProxyService.writeRcommQuestionConfigKeyword(dataModelId);
            //单据保存后，清除提交标识
            DuplicateSubmitHelper.clean(this.getView());
        }
    }
}
