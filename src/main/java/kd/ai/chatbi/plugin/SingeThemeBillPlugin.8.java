package kd.ai.chatbi.plugin;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.SQLValidatorUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.tools.DataBaseSystemTableInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class SingeThemeBillPlugin extends AbstractFormPlugin
        implements ClickListener, AfterF7SelectListener, BeforeF7SelectListener, UploadListener, RowClickEventListener, CellClickListener {


    private static final Log logger = LogFactory.getLog(SingeThemeBillPlugin.class);

    /**
     * 根据数据集编码设置该行的适用数据集；编码不全在数据集分录中时返回false
     *
     * @param index   行号
     * @param numbers 数据集编码，多个用逗号分隔
     */
    private boolean setApplyScale(int index, String numbers, int i) {
        // Codes are split on commas with no spaces removed around them, so each code must match a
        // dataset number exactly.
        String[] dataSetNumbers = numbers.trim().split(",");
        DynamicObjectCollection dataset = getModel().getEntryEntity("dataset_entryentity");
        dataset.forEach(dynamicObject -> dynamicObject.getLong("datasetid"));
        List<Long> ids = (List<Long>) dataset.stream()
                .map(dynamicObject -> dynamicObject.getLong("datasetid"))
                .collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection datasetQueryResult = QueryServiceHelper.query("gai_cbi_dataset", "id,number", new QFilter[]{qFilter});

        // Every code must match a dataset in the entry. For "A,B" with only A present, this
        // returns false and the row is left unchanged.
        if (!datasetQueryResult.stream().map(d -> d.getString("number")).collect(Collectors.toSet()).containsAll(Arrays.asList(dataSetNumbers))) {
            return false;
        }

        // Ids are joined in query result order, not in the order of the codes. Datasets 10 and 12
        // give "10,12".
        String applyDataset = (String) datasetQueryResult.stream()
                .filter(dynamicObject -> Arrays.asList(dataSetNumbers).contains(dynamicObject.getString("number")))
                .map(dynamicObject -> String.valueOf(dynamicObject.getLong("id")))
                .reduce((s1, s2) -> s1 + "," + s2)
                .orElse("");
        getModel().setValue("prompt_apply_dataset", applyDataset, index);
        return true;
    }


    /**
     * sql基础校验
     */
    private String sqlCheck(String expectedSql) {
        // The checks run cheapest first: blank, then over 2000 characters, then system tables and
        // injection on the aidb instance, then the external validator. An empty string means every
        // check passed.
        if (kd.bos.util.StringUtils.isBlank(expectedSql)) {
            return "期望执行的SQL不允许为空";
        }
        if (expectedSql.length() > 2000) {
            return "SQL超长";
        }
        String validMsg = checkSqlValidity(expectedSql);
        if (!validMsg.isEmpty()) {
            return validMsg;
        }

        try {
            Map<String, Object> validateResp = SQLValidatorUtil.validateSQL(expectedSql);
            // A missing "isValid" counts as a pass; only an explicit false returns the validator's
            // errorInfo.
            if (validateResp.get("isValid") == null || (boolean) validateResp.get("isValid")) {
                return "";
            }
            return validateResp.get("errorInfo").toString();
        } catch (Exception e) {
            return "SQL 合法性校验失败,请检查SQL语法";
        }
    }


    /**
     * 检查SQL语句的合法性：
     * 1、检查是否查询了数据库系统自带的表。
     * 2、检查是否有注入风险。
     */
    private String checkSqlValidity(String sql) {
        try {
            //使用aidb路由的数据库实例校验
            DBRoute dbRoute = DBRoute.of("aidb");
            DBInstance dbInstance = getDbInstance(dbRoute);
            // 获取数据库实例，增加判空逻辑
            if (dbInstance == null) {
                return "获取数据库实例失败,无法完成SQL合法性校验";
            }

            //不允许查询数据库系统的表
            if (selectSystemTable(sql, dbInstance)) {
                return "查询语句中包含数据库系统自带的表，查询语句禁止执行.";
            }

            //sql语句中注入风险判断
            if (!checkSqlInjection(dbInstance.getDbtype(), sql)) {
                return "";
            }
        } catch (Exception e) {
            logger.error("checkSqlValidity error:{}", e.getMessage());
            return "SQL有效性校验失败,请检查SQL语法";
        }
        // Reached only when checkSqlInjection reports a risk; an empty string from this method
        // means the SQL passed both checks.
        return "sql语句中有注入风险，取消操作。";
    }

    private DBInstance getDbInstance(DBRoute route) {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        return getDataBaseInstance(correctAccount, route.getRouteKey());
    }


    private DBInstance getDataBaseInstance(Account account, String routeKey) {
        List<DBInstance> dbInstanceList = account.getDBInstanceList();
        // A blank route key, a null instance list or no matching route all give null, which the
        // caller reports as a failed instance lookup.
        if (!StringUtils.isEmpty(routeKey)) {
            DBInstance returnInstance = null;
            if (CollectionUtils.isEmpty(dbInstanceList)) {
                return null;
            } else {
                for (DBInstance instance : dbInstanceList) {
                    // 优先取只读实例，否则取最后一个匹配的实例
                    if (routeKey.equalsIgnoreCase(instance.getRouteKey())) {
                        returnInstance = instance;
                        if ("1".equals(instance.getReadOnly())) {
                            break;
                        }
                    }
                }
            }
            return returnInstance;
        }
        return null;
    }

    /**
     * 不允许查询数据库系统的表，判断sql语句中是否包含数据库系统自带的表
     */
    private boolean selectSystemTable(String sql, DBInstance dbInstance) {
        String type = dbInstance.getDbtype();
        RWTableInfo tableInfo = RWTableInfo.parseRWTableInfo(sql);
        Set<String> tables = tableInfo.getAllTables();
        for (String table : tables) {
            if (StringUtils.isBlank(table)) {
                continue;
            }
            // 判断是否系统表。
            boolean isSystemTable = DataBaseSystemTableInfo.isSystemTable(table.toLowerCase(Locale.ENGLISH), type);
            if (isSystemTable) {
                return true;
            }
        }
        return false;
    }

    private boolean checkSqlInjection(String dbType, String sql) {
        // Only dbtype "2" goes through mysqlSqlInjection; every other type reports no risk, so its
        // SQL passes this step.
        if ("2".equals(dbType)) {
            return mysqlSqlInjection(sql);
        }
        return false;
    }

    private boolean mysqlSqlInjection(String sql) {
        // Lower-cased so "UPDATEXML" and "UpdateXml" match as well.
        sql = sql.toLowerCase();
        if (sql.contains("updatexml")) {
            return true;
        }
        return false;
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        EntryGrid source = (EntryGrid) e.getSource();
        if ("field_entryentity".equalsIgnoreCase(source.getEntryKey())) {
            int[] selectRows = source.getSelectRows();
            int[] invalidSelectRows = getInvalidSelectRows(selectRows);
            // clear_field is enabled only while at least one selected row has status "disable".
            if (invalidSelectRows .length> 0) {
                this.getView().setEnable(true, "clear_field");
            } else {
                this.getView().setEnable(false, "clear_field");
            }
        }
    }

    /**
     * Returns the selected row indexes whose field_status is "disable", in selection order. Each
     * index must fall inside field_entryentity.
     */
    private int[] getInvalidSelectRows(int[] selectRows) {
        DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
        int[] invalidSelectRows = Arrays.stream(selectRows)
                .filter(i -> "disable".equals(((DynamicObject) fieldRows.get(i)).getString("field_status")))
                .toArray();
        return invalidSelectRows;
    }

    private boolean isInvalidRowsExist() {
        DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
        boolean anyRowMeetsCondition = fieldRows.stream()
                .anyMatch(dynamicObject -> "disable".equals(dynamicObject.getString("field_status")));
        return anyRowMeetsCondition;
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Only a click on the dataset name opens a form. Both datasetid and dataset_name must be
        // set on that row.
        if ("dataset_name".equals(fieldKey)) {
            int row = cellClickEvent.getRow();
            long datasetId = Long.parseLong(this.getModel().getValue("datasetid", row).toString());
            String name = this.getModel().getValue("dataset_name", row).toString();
            openDatasetForm(datasetId, name);
        }
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // 不执行
    }

    private void openDatasetForm(long datasetId, String name) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setPkId(datasetId);
        bsp.setFormId("gai_cbi_dataset");
        bsp.setCaption(name);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The dataset opens read-only, and the "status"="view" custom parameter tells the target
        // form the same thing.
        bsp.setStatus(OperationStatus.VIEW);
        bsp.setCustomParam("status", "view");
        this.getView().showForm(bsp);
    }
}
