/*
 * Guards the save of a data source configuration form: before saving it checks whether datasets
 * reference this record and whether another record already uses the same name, then prefixes the
 * number and registers the source, cancelling the save on any failure. When datasets reference the
 * record, the save is cancelled and a confirmation is shown instead. confirmCallBack then repeats
 * the name check, the prefix and the registration, sets an "isSave" page-cache flag and re-invokes
 * save. beforeDoOperation consumes that flag on the re-invoked save, so the save passes straight
 * through without the checks running twice.
 */
package kd.ai.chatbi.plugin;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description :数据源配置插件，用于处理保存
 */
public class ChatBiDbConfigPlugin extends AbstractFormPlugin {

    private static final String ENTITY_NUMBER = "number";
    private static final String ENTITY_STATUS = "status";
    private static final String number_prefix = "cbi_ext_";
    private static final String CHATBI_DB_CONFIG_BASE = "chatbi_dbconfig_base";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
            // The operation key is read from the variable map; only "save" is handled here, and
            // every other operation proceeds untouched.
            String optKey = (String) args.getVarMap().get("source.operateKey");
            if("save".equals(optKey)){
               //再次保存不校验
                String isSave = getView().getPageCache().get("isSave");
                // The flag is removed as soon as it is read, so only the one save re-invoked from
                // confirmCallBack skips the checks; a later manual save runs them all again. On
                // this path the registration and prefix were already done in the callback.
                if(StringUtils.isNotEmpty(isSave)&&"true".equalsIgnoreCase(isSave)){
                    getView().getPageCache().remove("isSave");
                    return;
                }
                if(isRef()){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBack_save", this);
                    this.getView().showConfirm("该数据源已被数据集引用，修改会影响所有引用了该数据源的数据集，请确定是否需要修改。",
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    // Cancelling stops this save; the record is stored only if the user confirms
                    // and confirmCallBack re-invokes the save.
                    args.setCancel(true);
                    return;
                }
                // After the name check passes, the number is prefixed and then the source is
                // registered, in that order, so registration sees the prefixed number.
                if(duplicateNameCheck()){
                    this.getView().showTipNotification(ResManager.loadKDString("数据源名称重复，请修改。", "ChatBiDbConfigPlugin_0", "ai-gai-cbi", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                //生成number
                complementNumber();
                //注册数据源，并更新状态
                if(!dbSourceRegister()){
                    // When registration fails, status has already been set to "0", and cancelling
                    // keeps the record from being stored with an unusable connection.
                    this.getView().showTipNotification("连接不可用");
                    args.setCancel(true);
                }
            }
    }

    private boolean isRef(){
        // The id of the record being edited is matched against the dbconfigid field of
        // gai_cbi_dataset rows; any single match counts as a reference.
        Long id = (Long) this.getModel().getValue("id");
        //判断数据源是否被数据集引用
        QFilter qFilter = new QFilter("dbconfigid", "=", id);
        return QueryServiceHelper.exists("gai_cbi_dataset", new QFilter[]{qFilter});
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        // Cancelling or closing the box leaves the original save cancelled, with nothing changed.
        if (result != MessageBoxResult.Yes) {
            return;
        }
        String actionId = evt.getCallBackId();
        if (actionId.equals("callBack_save")) {
            if(duplicateNameCheck()){
                this.getView().showTipNotification(ResManager.loadKDString("数据源名称重复，请修改。", "ChatBiDbConfigPlugin_0", "ai-gai-cbi", new Object[0]));
            }else{
                //生成number
                complementNumber();
                //注册数据源，并更新状态
                if(dbSourceRegister()){
                    // The flag must be put before invokeOperation, so that the nested
                    // beforeDoOperation sees it and skips the reference confirmation instead of
                    // showing it again.
                    getView().getPageCache().put("isSave","true");
                    getView().invokeOperation("save");
                }else{
                    this.getView().showTipNotification("连接不可用");
                }
            }
        }
    }

    private boolean duplicateNameCheck(){
        String name = this.getModel().getValue("name").toString();
        long id = (long) this.getModel().getValue("id");
        //判断数据源名称是否重复
        QFilter nameFilter = new QFilter("name", "=", name);
        // Excluding the record's own id lets an unchanged name be saved again. For example, record
        // 5 named "sales" conflicts only with some other record named "sales".
        QFilter idQfilter = new QFilter("id", "!=", id);
        QFilter qFilter = nameFilter.and(idQfilter);
        return QueryServiceHelper.exists(CHATBI_DB_CONFIG_BASE, new QFilter[]{qFilter});
    }

    private void complementNumber(){
        String value = (String) this.getModel().getValue("number");
        // A blank number is left as it is.
        if(StringUtils.isBlank(value)){
            return;
        }
        // The prefix is added only when it is absent, so repeated saves do not stack it: "orders"
        // becomes "cbi_ext_orders", and a second pass leaves that unchanged.
        if(value.startsWith(number_prefix)){
            return;
        }else{
            getModel().setValue("number",number_prefix+value);
        }
    }

    private boolean dbSourceRegister(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DBSourceService dbSourceService = new DBSourceService();
        // Status is written to the model as "1" on success or "0" on failure, so it is stored with
        // the record when the save goes through.
        boolean isSuccess = dbSourceService.registerDbSource(dataEntity);
        if(isSuccess){
            this.getModel().setValue(ENTITY_STATUS,"1");
            return true;
        }else{
            this.getModel().setValue(ENTITY_STATUS,"0");
            return false;
        }
    }

}
