/*
 * Turns the bottom-operations config into a single-record form. Before opening, it loads a
 * cbi_bottom_opt_config record with no filter; if none exists, it inserts an empty row with a new
 * global id in the "aidb" database. It then opens that record in edit status.
 */
package kd.ai.chatbi.plugin.agent;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: 主智能体 问答底部运营配置
 */
public class AgentBottomOptConfigPlugin extends AbstractFormPlugin {

    /**
     * @description 打开单据前做校验，单据中存在数据则展示，否则新建一条数据展示
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("cbi_bottom_opt_config", new QFilter[]{});
        Object pkId;
        if (ObjectUtils.isEmpty(bill)) {
            // 新建一条数据
            String sql = "insert into `cbi_bottom_opt_config` (fid) values (?)";
            // The id comes from DB.genGlobalLongId, and the insert sets only fid, so every other
            // column takes its database default.
            pkId = DB.genGlobalLongId();
            DBRoute dbRoute = DBRoute.of("aidb");
            DB.execute(dbRoute, sql, new Object[]{pkId});
        } else {
            pkId = bill.getPkValue();
        }
        BillShowParameter parameter = (BillShowParameter) e.getFormShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setPkId(pkId);
    }
}
