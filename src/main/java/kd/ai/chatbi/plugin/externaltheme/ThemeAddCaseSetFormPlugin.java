/*
 * Backs a dialog where a user enters a question and an expected SQL statement for a theme case,
 * then runs, formats or saves that SQL. Clicks on the run, save and format buttons reach
 * beforeDoOperation, which checks the editor text and cancels the operation with a message in the
 * resultpre field when a check fails. Operations that pass reach afterDoOperation: save hands the
 * question and SQL back to the parent form and closes, run goes through queryData to an ORMService
 * query whose first 100 rows fill the resultpreentity grid, and format rewrites the editor text.
 * The topic id is put in the page cache by beforeBindData and read later by queryData; dataset
 * metadata comes from the form's custom parameters.
 */
package kd.ai.chatbi.plugin.externaltheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.SQLValidatorUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.FieldVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.service.ORMService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.CodeEditListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.tools.BasicFormatterImpl;
import kd.bos.form.plugin.tools.DDLFormatterImpl;
import kd.bos.form.plugin.tools.DataBaseSystemTableInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

/**
 * Form plugin and code-editor listener; all SQL is read from the CodeEdit control, not from the
 * model, so every step sees the text as currently typed.
 */
public class ThemeAddCaseSetFormPlugin extends AbstractFormPlugin implements CodeEditListener {
    private static final Log log = LogFactory.getLog(ThemeAddCaseSetFormPlugin.class);
    /**
     * Used both as the key of the returned data map on save and as the name of the prefill custom
     * parameter read in afterBindData.
     */
    public static final String EXPECTED_SQL = "expectedsql";
    /**
     * Same string serves as the click control key and the operation key matched in
     * before/afterDoOperation.
     */
    public static final String EXECUTE_SQL = "executesql";
    public static final String FORMAT_SQL = "formatsql";
    private static final String NO_USE_SQL = "没有可使用的SQL语句。";
    private static final String HAVE_SYSTEM_TABLE = "查询语句中包含数据库系统自带的表，查询语句禁止执行.";
    private static final String HAVE_SQL_INJECTION = "sql语句中有注入风险，取消操作。";
    /**
     * Key of the CodeEdit control holding the SQL; every read and write of the statement goes
     * through this control.
     */
    private static final String TEXTAREA_SQLAREA = "sqlarea";
    private static final String DATAINDEX = "dataIndex";
    private static final String HEADER = "header";
    private static final String SQL_SYNTAX_ERROR = "SQL有效性校验失败,请检查SQL语法";

    /**
     * Wires the three button clicks and registers this plugin for the SQL editor's hint callbacks,
     * which arrive in customHints.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[] { EXECUTE_SQL, "savecase", FORMAT_SQL });
        CodeEdit codeEdit = this.getControl(TEXTAREA_SQLAREA);
        codeEdit.addCustomHintsListerner(this);
    }



    /**
     * Run and save share the blank, length and checkSqlValidity gates; any failure sets args
     * cancel so afterDoOperation never fires for that click. They differ in the last step: run
     * always calls validateSQL and blocks on an exception, while save calls simpleValidateSQL only
     * when enabled by config and lets an exception through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = FormUtils.getOpKey(args);
        if (EXECUTE_SQL.equals(operateKey)) {
            CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
            String expectedSql = sqlEditor.getText();
            if (StringUtils.isBlank(expectedSql)) {
                this.getView().showTipNotification("期望执行的SQL不允许为空");
                this.getModel().setValue("resultpre", "没有可执行的SQL语句");
                this.getView().setVisible(true, "resultpre");
                this.getView().setVisible(false, "resultpreentity");
                args.setCancel(true);
                return;
            }
            // The limit counts the raw editor text, comments and whitespace included, so 2001
            // characters are rejected even if the statement itself is short.
            if (expectedSql.length() > 2000) {
                this.getView().showTipNotification("SQL超长,请修改后再点击保存");
                this.getModel().setValue("resultpre", "SQL超长,请修改后再点击保存");
                this.getView().setVisible(true, "resultpre");
                this.getView().setVisible(false, "resultpreentity");
                args.setCancel(true);
                return;
            }
            // checkSqlValidity already writes its own tip and resultpre message, so only the
            // cancel is needed here.
            if (!this.checkSqlValidity(expectedSql)) {
                args.setCancel(true);
                return;
            }
            //增加校验执行SQL
            try {
                Map<String, Object> validateResp = SQLValidatorUtil.validateSQL(expectedSql);
                // A missing isValid key counts as a pass; only an explicit false blocks, and
                // errorInfo is shown as the reason.
                if (validateResp.get("isValid") != null && !(Boolean) validateResp.get("isValid")) {
                    this.getModel().setValue("resultpre", (String) validateResp.get("errorInfo"));
                    this.getView().setVisible(true, "resultpre");
                    this.getView().setVisible(false, "resultpreentity");
                    args.setCancel(true);
                    return;
                }
            } catch (Exception e) {
                log.error("SQLValidatorUtil.validateSQL error",e);
                this.getModel().setValue("resultpre", "SQL 合法性校验失败,请检查SQL语法");
                this.getView().setVisible(true, "resultpre");
                this.getView().setVisible(false, "resultpreentity");
                args.setCancel(true);
                return;
            }
        }
        if ("savecase".equals(operateKey)) {
            String question = (String) this.getModel().getValue("question");
            if (StringUtils.isBlank(question)) {
                this.getView().showTipNotification("用户问题不允许为空");
                args.setCancel(true);
                return;
            }
            CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
            String expectedSql = sqlEditor.getText();
            if (StringUtils.isBlank(expectedSql)) {
                this.getView().showTipNotification("期望执行的SQL不允许为空");
                this.getModel().setValue("resultpre", "没有可执行的SQL语句");
                this.getView().setVisible(true, "resultpre");
                this.getView().setVisible(false, "resultpreentity");
                args.setCancel(true);
                return;
            }
            if (expectedSql.length() > 2000) {
                this.getView().showTipNotification("SQL超长,请修改后再点击保存");
                this.getModel().setValue("resultpre", "SQL超长,请修改后再点击保存");
                this.getView().setVisible(true, "resultpre");
                this.getView().setVisible(false, "resultpreentity");
                args.setCancel(true);
                return;
            }
            if (!this.checkSqlValidity(expectedSql)) {
                args.setCancel(true);
                return;
            }
            // Read on every save with default "true"; any value other than exactly "true" skips
            // the simple validation.
            String openValidateSql = ChatBiConfig.getConfigValue("open_caseset_validate_sql", "true");
            if ("true".equals(openValidateSql)){
                //增加校验执行SQL
                try {
                    Map<String, Object> validateResp = SQLValidatorUtil.simpleValidateSQL(expectedSql);
                    if (validateResp.get("isValid") != null && !(Boolean) validateResp.get("isValid")) {
                        this.getView().showTipNotification((String) validateResp.get("errorInfo"));
                        this.getModel().setValue("resultpre", (String) validateResp.get("errorInfo"));
                        this.getView().setVisible(true, "resultpre");
                        this.getView().setVisible(false, "resultpreentity");
                        args.setCancel(true);
                        return;
                    }
                } catch (Exception e) {
                    log.error("SQLValidatorUtil.simpleValidateSQL error",e);
                }
            }

        }
    }

    /**
     * Runs only for operations that beforeDoOperation did not cancel. Save re-reads the editor
     * text, so the returned SQL is exactly what passed validation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("savecase".equals(operateKey)) {
            CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
            Map<String, Object> data = new HashMap<>(2);
            String question = (String) this.getModel().getValue("question");
            data.put("question", question);
            data.put(EXPECTED_SQL, sqlEditor.getText());

            // The parent receives a two-entry map keyed question and expectedsql, then the dialog
            // closes.
            this.getView().returnDataToParent(data);
            this.getView().close();
        } else if (EXECUTE_SQL.equals(operateKey)) {
            log.info("执行sql");
            CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
            String sql = sqlEditor.getText();
            this.queryData(sql);
        }else if (FORMAT_SQL.equals(operateKey)) {
            log.info("执行格式化sql");
            this.formatSql();
        }
    }

    /**
     * Stores the topicid custom parameter in the page cache so queryData can read it after later
     * round trips; the result grid starts hidden and the question is prefilled only when supplied.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String topicid = (String) customParams.get("topicid");
        this.getView().getPageCache().put("cbi_caseset_topicid_value", topicid);
        this.getView().setVisible(false, "resultpreentity");
        String question = (String) customParams.get("question");
        if (question != null) {
            this.getModel().setValue("question", question);
        }
    }


    /**
     * Fills the SQL editor from the expectedsql custom parameter after binding; when it is absent
     * the editor keeps its existing content.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String expectedSql = (String) customParams.get("expectedsql");
        if (expectedSql != null) {
            CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
            sqlEditor.setText(expectedSql);
        }
    }

    /**
     * Flattens the SQL to one line and drops every semicolon before querying, so "select a\nfrom
     * t;" becomes "select a from t". It stops with a message when no fieldRows were passed, or
     * when the table name parsed from the cleaned SQL is blank or differs from dataSetName.
     * Otherwise it runs the query and shows either the grid or an empty-result message.
     */
    private void queryData(String sql) {
        ORMParamVO paramDto = new ORMParamVO();
        paramDto.setTopicId(this.getView().getPageCache().get("cbi_caseset_topicid_value"));
        // Both ASCII and full-width semicolons are removed wherever they occur in the text.
        paramDto.setSql(sql.replace("\n", " ").replace("\r", " ").replace(";", "").replace("；", ""));
        // 获取数据集的元数据
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        List<Map<String, Object>> fieldRowList = (List) customParams.get("fieldRows");
        if (CollectionUtils.isEmpty(fieldRowList)) {
            this.getModel().setValue("resultpre", "请先选择数据集后，再新增案例");
            this.getView().setVisible(true, "resultpre");
            this.getView().setVisible(false, "resultpreentity");
            return;
        }
        // 验证SQL 的表名与数据集名称是否一致
        paramDto.setEntity((String) customParams.get("dataSetName"));
        Long dataSetId = (Long) customParams.get("dataSetId");
        String sqlTableName = SQLValidatorUtil.getSqlTableName(paramDto.getSql());
        // String equals is case-sensitive, so a table written as T_SALES does not match a dataset
        // named t_sales.
        if (StringUtils.isBlank(sqlTableName) || !sqlTableName.equals(paramDto.getEntity())) {
            String resultPre = StringUtils.isBlank(sqlTableName)
                    ? "SQL语法错误，未检测到SQL表名"
                    : "SQL语法错误，查询的表名与数据集名称不一致";
            this.getModel().setValue("resultpre", resultPre);
            this.getView().setVisible(true, "resultpre");
            this.getView().setVisible(false, "resultpreentity");
            return;
        }
        SearchData data = new SearchData();
        String errorMsg = "SQL执行异常,请检查后重试";
        try {
            data = this.getSearchData(paramDto, dataSetId, fieldRowList);
        } catch (Exception e) {
            log.error("CaseSetFormPlugin queryData 单数据集查询数据异常", e);
            // Error mapping: a message containing the position marker is cut just before it; a
            // KDException whose error-code template contains %s, or a message containing "Unknown
            // column", becomes the field-not-found message; anything else keeps the generic text.
            String message = e.getMessage() == null ? "" : e.getMessage();
            if (message.contains("位置：")) {
                errorMsg = message.substring(0, message.indexOf("位置："));
            } else if ((e instanceof KDException && ((KDException) e).getErrorCode().getMessage().contains("%s"))
                    || message.contains("Unknown column")) {
                errorMsg = "SQL语法错误，查询的字段不存在，请检查后重试";
            }
            this.getModel().setValue("resultpre", errorMsg);
            this.getView().setVisible(true, "resultpre");
            this.getView().setVisible(false, "resultpreentity");
            return;
        }
        // A null result or one without fields is reported as empty rather than drawing an empty
        // grid.
        if (null == data || CollectionUtils.isEmpty(data.getFields())) {
            this.getModel().setValue("resultpre", "查询结果为空");
            this.getView().setVisible(true, "resultpre");
            this.getView().setVisible(false, "resultpreentity");
        } else {
            this.setViewVal(data);
        }
    }

    /**
     * 获取数据结果
     *
     * @param paramDto
     * @return
     */
    private SearchData getSearchData(ORMParamVO paramDto, Long dataSetId,
                                     List<Map<String, Object>> fieldRowList) {
        ORMService ormService = new ORMService();
        DataSetDTO dataSet = ormService.getDataSet(dataSetId);
        Map<String, Object> extMap = new HashMap<>(2);
        extMap.put("dataSet", dataSet);
        List<FieldVO> fieldVOList = this.queryFields(dataSetId, fieldRowList);
        List<Field> fields = fieldVOList.stream().map(f -> {
            Field field = new Field();
            field.setFieldCode(f.getFieldCode());
            field.setFieldName(f.getFieldName());
            field.setDisplayName(f.getDisplayName());
            field.setShowName(f.getShowName());
            field.setFieldType(f.getFieldType());
            field.setMetric(f.isMetric());
            field.setFormat(f.getFormat());
            field.setAggMethod(f.getAggMethod());
            field.setDefaultvalue(f.getDefaultValue());
            return field;
        }).collect(Collectors.toList());
        extMap.put("fields", fields);
        paramDto.setExtMap(extMap);
        return ormService.queryChartDataByCaseSet(paramDto);
    }

    /**
     * Maps each selected field row to a FieldVO built from the dataset's current field with the
     * same id, keeping the row order. Returns an empty list for a null id or no rows. The display
     * name shown comes from the row's fieldNme entry, and the metric flag is set only when
     * fieldIndicator equals METRIC.
     */
    public List<FieldVO> queryFields(Long dsId, List<Map<String, Object>> fieldEntryEntity) {
        if (null == dsId || CollectionUtils.isEmpty(fieldEntryEntity)) {
            return Collections.emptyList();
        }
        // 数据集获取数据集所有字段
        ORMService ormService = (ORMService) ServiceFactory.getService("ORMService");
        List<Field> sourceFields = ormService.getFields(dsId);
        // 获取已选择的字段
        return fieldEntryEntity.stream().map(k -> {
            // Both ids are parsed with Long.parseLong, so a non-numeric id throws
            // NumberFormatException instead of being skipped.
            long fieldId = Long.parseLong((String) k.get("fieldId"));
            // Linear scan of the source fields per row; the first field with a matching numeric id
            // wins.
            Field field = sourceFields.stream().filter(f -> Long.parseLong(f.getId()) == fieldId).findFirst()
                    .orElse(null);
            // 不是数据集中得字段，数据集删除或修改
            if (null == field) {
                // Rows whose field no longer exists in the dataset become null and are filtered
                // out below; distinct then drops duplicates according to FieldVO equality.
                return null;
            }
            FieldVO fieldVO = new FieldVO();
            fieldVO.setFieldCode(field.getFieldCode());
            fieldVO.setFieldName(field.getFieldName());
            fieldVO.setDisplayName(field.getDisplayName());
            fieldVO.setShowName((String) k.get("fieldNme"));
            fieldVO.setMetric("METRIC".equals(k.get("fieldIndicator")));
            fieldVO.setAggMethod(field.getAggMethod());
            fieldVO.setDefaultValue(field.getDefaultvalue());
            fieldVO.setFieldType(field.getFieldType());
            fieldVO.setFormat(field.getFormat());
            return fieldVO;
        }).filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    /**
     * Reads the editor, strips comments and joins lines through oneCompleteSql, splits on
     * semicolons and formats each non-blank statement, ending each with ";\n". If any statement
     * fails to format, an error is shown and the editor is left untouched.
     */
    public void formatSql() {

        IFormView formView = this.getView();

        String sqlStrs = this.getAllSQLText();

        if (sqlStrs == null || sqlStrs.length() == 0) {
            formView.showTipNotification(NO_USE_SQL);
            return;
        }

        // Text made only of comments comes back empty here, so it gets the same no-SQL tip as an
        // empty editor.
        sqlStrs = this.oneCompleteSql(sqlStrs);
        if (sqlStrs.length() == 0) {
            formView.showTipNotification(NO_USE_SQL);
            return;
        }

        StringBuilder newSql = new StringBuilder();
        // For example "select 1; select 2" gives two pieces, each formatted on its own and
        // followed by ";\n".
        String[] sqls = sqlStrs.split(";");
        for (int i = 0; i < sqls.length; i++) {

            if (!StringUtils.isBlank(sqls[i])) {
                try {
                    String sqlLine = sqls[i].trim();
                    newSql.append(this.getSqlFormatter(sqlLine)).append(";\n");
                } catch (Exception e) {
                    formView.showErrorNotification("格式化失败");
                    return;
                }
            }
        }

        CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
        sqlEditor.setText(newSql.toString());
    }

    private String getAllSQLText() {
        CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
        return sqlEditor.getText();
    }

    private String oneCompleteSql(String oriSQL) {
        oriSQL = oriSQL.trim();
        if (oriSQL.toLowerCase(Locale.ENGLISH).startsWith("/*specialchar*/select")
                || oriSQL.toLowerCase(Locale.ENGLISH).startsWith("/*specialchar*//*no_sharding*/select")) {
            oriSQL = oriSQL.split("/\\*specialchar\\*/")[1];
            return oriSQL;
        }

        StringBuilder sb = new StringBuilder();
        String tmpResult;
        boolean isStart = false;

        String[] tempSqls = oriSQL.split("\\n");
        for (int j = 0; j < tempSqls.length; j++) {
            tmpResult = tempSqls[j].trim();

            if (tmpResult != null) {
                if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("*/") != -1) {
                    // 一行中包含注释
                    tmpResult = tmpResult.replaceAll("\\/\\*.*?\\*\\/", "");
                } else if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("*/") == -1
                        && tmpResult.indexOf("--") == -1) {
                    // 多行注释
                    isStart = true;
                } else if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("--") != -1
                        && tmpResult.indexOf("--") < tmpResult.indexOf("/*")) {
                    // 一行中先包含单行注释，再包含多行注释
                    tmpResult = tmpResult.replaceAll("--.*", "");
                }

                if (isStart && tmpResult.indexOf("*/") != -1) {
                    // 多行注释终止
                    isStart = false;
                    continue;
                }

                // --一行中只包含单行注释，并过滤单行注释后的所有字符
                tmpResult = tmpResult.replaceAll("--.*", "").trim();
            }
            if (!isStart && tmpResult != null && tmpResult.length() > 0) {
                sb.append(tmpResult).append(" ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Chooses a formatter by the statement's leading keyword, ignoring case: create or alter use
     * the DDL formatter, select, insert, delete and update use the basic one, and anything else
     * such as a WITH query is returned unchanged.
     */
    protected String getSqlFormatter(String sql) {
        if (sql.toLowerCase(Locale.ENGLISH).startsWith("create")
                || sql.toLowerCase(Locale.ENGLISH).startsWith("alter")) {
            return new DDLFormatterImpl().format(sql);
        } else if (sql.toLowerCase(Locale.ENGLISH).startsWith("select")
                || sql.toLowerCase(Locale.ENGLISH).startsWith("insert")
                || sql.toLowerCase(Locale.ENGLISH).startsWith("delete")
                || sql.toLowerCase(Locale.ENGLISH).startsWith("update")) {
            return new BasicFormatterImpl().format(sql);
        } else {
            return sql;
        }
    }

    /**
     * Resolves the aidb route's database instance, then rejects SQL that touches a system table or
     * matches the injection keyword check. Each rejection shows the same text as a tip and in
     * resultpre, hides the grid and returns false. Any exception, for example from table parsing,
     * is reported as a syntax error. Returns true only when every check passes.
     */
    private Boolean checkSqlValidity(String sql) {
        boolean isValid = true;
        try {
            DBRoute dbRoute = DBRoute.of("aidb");
            DBInstance dbInstance = this.getDbInstance(dbRoute);
            if (dbInstance == null) {
                this.getView().showTipNotification("获取数据库实例失败,无法完成SQL合法性校验");
                this.getModel().setValue("resultpre", "获取数据库实例失败,无法完成SQL合法性校验");
                this.getView().setVisible(true, "resultpre");
                this.getView().setVisible(false, "resultpreentity");
                return false;
            }
            if (this.selectSystemTable(sql, dbInstance)) {
                this.getView().showTipNotification(HAVE_SYSTEM_TABLE);
                this.getModel().setValue("resultpre", HAVE_SYSTEM_TABLE);
                this.getView().setVisible(true, "resultpre");
                this.getView().setVisible(false, "resultpreentity");
                return false;
            }
            if (this.checkSqlInjection(dbInstance.getDbtype(), sql)) {
                this.getView().showTipNotification(HAVE_SQL_INJECTION);
                this.getModel().setValue("resultpre", HAVE_SQL_INJECTION);
                this.getView().setVisible(true, "resultpre");
                this.getView().setVisible(false, "resultpreentity");
                return false;
            }
        } catch (Exception e) {
            log.error("checkSqlValidity error:{}", e.getMessage());
            this.getView().showTipNotification(SQL_SYNTAX_ERROR);
            this.getModel().setValue("resultpre", SQL_SYNTAX_ERROR);
            this.getView().setVisible(true, "resultpre");
            this.getView().setVisible(false, "resultpreentity");
            return false;
        }
        return isValid;
    }

    /**
     * Parses every table referenced by the SQL with RWTableInfo and checks each lowercased name
     * against the system-table list for the instance's database type; blank names are skipped and
     * the first match returns true.
     */
    private boolean selectSystemTable(String sql, DBInstance dbInstance) {
        String type = dbInstance.getDbtype();
        RWTableInfo tableInfo = RWTableInfo.parseRWTableInfo(sql);
        Set<String> tables = tableInfo.getAllTables();
        for (String table : tables) {
            if (StringUtils.isBlank(table)) {
                continue;
            }
            // 判断是否是系统表
            if (DataBaseSystemTableInfo.isSystemTable(table.toLowerCase(Locale.ENGLISH), type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only instances whose type code is "2" get the keyword check; every other type returns false.
     */
    private boolean checkSqlInjection(String dbType, String sql) {
        if ("2".equals(dbType)) {
            // mysql
            return this.mysqlSqlInjection(sql);
        } else {
            return false;
        }
    }

    /**
     * Lowercases with the default locale and returns true when "updatexml" appears anywhere in the
     * text, including inside literals or identifiers.
     */
    private boolean mysqlSqlInjection(String sql) {
        sql = sql.toLowerCase();
        if (sql.contains("updatexml")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the account and tenant of the current RequestContext to resolve the account, then picks
     * its instance for the route key.
     */
    private DBInstance getDbInstance(DBRoute route) {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        return getDataBaseInstance(correctAccount, route.getRouteKey());
    }

    /**
     * Returns null when the route key is empty or the account has no instances. Among instances
     * whose route key matches ignoring case, the first with readOnly "1" is returned at once;
     * otherwise the last match wins. For matches [A writable, B readOnly, C writable] the result
     * is B; for [A, C] both writable it is C.
     */
    private DBInstance getDataBaseInstance(Account account, String routeKey) {
        List<DBInstance> dbInstanceList = account.getDBInstanceList();
        if (StringUtils.isEmpty(routeKey)
                || CollectionUtils.isEmpty(dbInstanceList)) {
            return null;
        }
        DBInstance returnInstance = null;
        // 只读的数据库访问请求返回
        for (DBInstance instance : dbInstanceList) {
            if (routeKey.equalsIgnoreCase(instance.getRouteKey())) {
                returnInstance = instance;
                if ("1".equals(instance.getReadOnly())) {
                    break;
                }
            }
        }
        return returnInstance;
    }

    /**
     * Hint requests from the SQL editor registered in registerListener arrive here; the body adds
     * no hints.
     */
    @Override
    public void customHints(Map<String, Object> word) {
    }

    /**
     * Flattens tableNames, whose elements must each be a List of names, into strings, then builds
     * for each non-blank name a map with key name and, when columns are found, a child entry
     * holding them.
     */
    private List<Map<String, Object>> getTableColumns(List tableNames, DBRoute dbRoute, DBInstance dbInstance,
            String dbtype) {
        List<Map<String, Object>> idsList = new ArrayList<>(8);
        List<String> names = new ArrayList<>(8);
        for (Object objects : tableNames) {
            List tables = (List) objects;
            for (Object name : tables) {
                names.add(name.toString());
            }
        }
        if (CollectionUtils.isEmpty(names)) {
            return idsList;
        }
        for (String tableName : names) {

            try {
                // A blank name is skipped, and a failure on one table is logged so the remaining
                // tables are still processed.
                if (kd.bos.dataentity.utils.StringUtils.isBlank(tableName)) {
                    continue;
                }
                Map<String, Object> nameMap = new HashMap<>(8);
                nameMap.put("name", tableName);
                idsList.add(nameMap);
                List<Map<String, Object>> columnsList =
                        this.getDateBaseTableColumns(dbRoute, tableName, dbInstance, dbtype);

                if (!CollectionUtils.isEmpty(columnsList)) {
                    nameMap.put("child", columnsList);
                    idsList.add(nameMap);
                }
            } catch (Exception e) {
                log.error("sql customHints " + e.getMessage());
            }
        }
        return idsList;
    }

    /**
     * Runs a query on the given route through DB.query; inside the result handler each row's
     * second column is wrapped in a map under key name and added to childList, which is what the
     * method returns.
     */
    private List<Map<String, Object>> getDateBaseTableColumns(DBRoute dbRoute, String tableName, DBInstance dbInstance,
            String dbtype) throws Exception {
        List<Map<String, Object>> childList = new ArrayList<>();
        String sql = "";
        List<String> ids = DB.query(dbRoute, sql, (resultSet) -> {
            List<String> fids = new ArrayList<>(resultSet.getFetchSize());
            while (resultSet.next()) {
                Map<String, Object> columnsMap = new HashMap<>(1);
                columnsMap.put("name", resultSet.getString(2));
                childList.add(columnsMap);
            }
            return fids;
        });
        return childList;

    }

    /**
     * Fills the grid from a query result: with no fields only a message is set, otherwise the text
     * area is hidden, the grid shown, columns created and then rows sent. Columns go first because
     * rows are matched to them by the data index.
     */
    private void setViewVal(SearchData data) {
        List<Field> fields = data.getFields();
        List<Map<String, Object>> values = data.getValues();
        if (CollectionUtils.isEmpty(fields)) {
            this.getModel().setValue("resultpre", "查询不到返回结果字段，请检查SQL后重新尝试");
            return;
        }
        this.getView().setVisible(false, "resultpre");
        this.getView().setVisible(true, "resultpreentity");
        this.createGrid(fields, "resultpreentity");
        this.setGridData(fields, values);

    }

    /**
     * Asks the client to call createGridColumns on the given entry control, passing a one-element
     * args array whose map holds the column definitions.
     */
    private void createGrid(List<Field> colNames, String gridKey) {
        Map<String, Object> meta = new HashMap<>(8);
        meta.put("key", gridKey);
        meta.put("methodname", "createGridColumns");
        Map<String, Object> args = new HashMap<>(2);
        args.put("columns", this.createColumns(colNames));
        meta.put("args", new Map[] { args });
        // 创建列
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * 创建列以及数据索引key
     *
     * @param colNames 列名
     * @return 列定义列表
     */
    public List<Map<String, Object>> createColumns(List<Field> colNames) {
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        List<Map<String, Object>> cols = new ArrayList<>(8);

        cols.add(genRKColumn());

        for (int i = 0; i < colNames.size(); i++) {
            Field field = colNames.get(i);
            // 显示名称
            String key = field.getAlias() == null ? field.getDisplayName() : field.getAlias();
            String dataIndexKey = field.getDisplayName();
            String viewKey = key;
            if (dataIndex.containsKey(dataIndexKey)) {
                dataIndexKey = dataIndexKey + "_" + i;
            }
            // The positions stored here only serve the duplicate-name check within this method.
            dataIndex.put(dataIndexKey, i + 2);
            cols.add(this.createColumn(dataIndexKey, viewKey));
        }
        return cols;
    }

    /**
     * Row-number column definition shared by every generated grid, keyed rk with header No and
     * width 10.
     */
    public static Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap<>(16);
        map.put("dataIndex", "rk");
        map.put("header", new LocaleString("No"));
        map.put("visible", Boolean.TRUE);
        map.put("width", "10");
        return map;
    }

    /**
     * Wraps the header in a LocaleString, as the grid expects for column captions.
     */
    public Map<String, Object> createColumn(String dataIndexKey, String viewKey) {
        Map<String, Object> map = new HashMap<>(3);
        map.put("visible", true);
        map.put("dataIndex", dataIndexKey);
        map.put(HEADER, new LocaleString(viewKey));
        return map;
    }

    /**
     * Sends at most the first 100 result rows to the grid while datacount holds the full size, so
     * 250 results show 100 rows with datacount 250. Each row list starts with its 1-based number,
     * followed by the values in colOrder, which getDataIndex fills with the fields' codes. Paging
     * values are fixed to a single page.
     */
    private void setGridData(List<Field> colNames, List<Map<String, Object>> rs) {
        Map<String, Object> data = new HashMap<>(10);
        List<String> colOrder = new ArrayList<>(16);
        data.put("dataindex", this.getDataIndex(colNames, colOrder));
        List<Map<String, Object>> mapList = rs.subList(0, Math.min(rs.size(), 100));
        List<List<Object>> respMap = new ArrayList<>(16);
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, Object> row = mapList.get(i);
            List<Object> rowData = new ArrayList<>(colOrder.size() + 1);
            rowData.add(i + 1);
            for (String code : colOrder) {
                // Values are read by field code, not display name; position ties them to columns,
                // since rowData index k matches dataindex value k.
                Object value = row.get(code);
                rowData.add(value);
            }
            respMap.add(rowData);
        }

        data.put("rows", respMap);
        data.put("datacount", rs.size());
        data.put("isSelectedAll", Boolean.FALSE);
        data.put("isSplitPage", Boolean.FALSE);
        data.put("pagerows", "1");
        data.put("pageindex", 1);
        data.put("pagecount", 1);
        data.put("realPageCount", 1);
        data.put("rowcount", 50);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty("resultpreentity", "data", data);

    }

    /**
     * Gives rk position 0 and field i position i+1, using the same displayName and "_i" suffix
     * rule as createColumns so data indexes line up with the columns. colOrder is an output
     * parameter and receives each field's code in the same order.
     */
    private Map<String, Integer> getDataIndex(List<Field> colNames, List<String> colOrder) {
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        dataIndex.put("rk", 0);
        for (int i = 0; i < colNames.size(); i++) {
            Field field = colNames.get(i);
            // 字段名称
            String key = field.getDisplayName();
            if (dataIndex.containsKey(key)) {
                key = key + "_" + i;
            }
            dataIndex.put(key, i + 1);
            colOrder.add(field.getFieldCode());
        }
        return dataIndex;
    }
}
