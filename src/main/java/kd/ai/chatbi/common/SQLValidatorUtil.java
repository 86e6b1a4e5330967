/*
 * Screens a SQL string with text and regex checks and reports the verdict as a map holding isValid
 * and errorInfo; it also pulls the main table name out of a query. validateSQL and
 * simpleValidateSQL run the same ordered chain, and each step returns at its first failure. The
 * steps are: blank input, comment or backslash characters in the raw text, whitespace collapsing
 * and quote stripping, presence of select and from, a bare *, blocked keywords, then the WHERE
 * tail. Only validateSQL adds a whole-statement scan with CONSTANT_TRUE_CONDITION.
 */
package kd.ai.chatbi.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.utils.StringUtils;

public class SQLValidatorUtil {
    // 危险关键词集合
    private static final Set<String> DANGEROUS_KEYWORDS = new HashSet<>(16);

    // 恒真条件正则（不区分大小写）
    private static final Pattern CONSTANT_TRUE_CONDITION =
            Pattern.compile("(\\b1\\b\\s*=\\s*\\b1\\b|(?<![=<>]\\s?)\\bTRUE\\b|\\b1\\b\\s*!=\\s*\\b0\\b|" +
                            "\\b1\\b\\s*OR\\s*\\b1\\b|\\b1\\b\\s*AND\\s*\\b1\\b|\\b'[^']*'\\s*LIKE\\s*'%[^']*%')" +
                            "|(\\b\\d+\\s*=\\s*\\d+)"
                            + "|('([^']*)'\\s*=\\s*'\\4')",
                    Pattern.CASE_INSENSITIVE);

    static {
        // DANGEROUS_KEYWORDS holds lowercase phrases that containsKeyword matches as whole words.
        // The multi-word entries match only because the validators first collapse whitespace to
        // single spaces. HashSet order is unspecified, so when several keywords are present, the
        // one named in errorInfo is not fixed.
        DANGEROUS_KEYWORDS.add("drop");
        DANGEROUS_KEYWORDS.add("alter");
        DANGEROUS_KEYWORDS.add("exec");
        DANGEROUS_KEYWORDS.add("union select"); // 联合查询注入
        DANGEROUS_KEYWORDS.add("union all select"); // 联合查询注入
        DANGEROUS_KEYWORDS.add("insert into");
        DANGEROUS_KEYWORDS.add("update");
        DANGEROUS_KEYWORDS.add("delete");
    }


    /**
     * 验证SQL语句
     *
     * @param sql 待验证的SQL
     * @return 验证结果 map  isValid: 是否为有效SQL; errorInfo: 错误原因
     */
    public static Map<String, Object> validateSQL(String sql) {
        Map<String, Object> result = new HashMap<>(2);
        if (sql == null || sql.trim().isEmpty()) {
            result.put("isValid", false);
            result.put("errorInfo", "SQL 为空或只包含空白字符");
            return result;
        }

        //检查 特殊字符，字段注释和转译符
        if (containsCommentOrEscapeChar(sql)) {
            result.put("isValid", false);
            result.put("errorInfo", "SQL 中不允许包含注释和转义符");
            return result;
        }

        // 去除空白并转小写进行检测
        sql = sql.replaceAll("[\\s\\n\\r]+", " ")
                .replace("\"", "")
                .replace("'", "");
        // sql now has single spaces and no quotes. It keeps its case for extraction, while
        // lowerSql serves every search, so DROP or Update are caught as well.
        String lowerSql = sql.toLowerCase();

        // 1. 基础语法：必须包含 select 和 from
        if (!lowerSql.contains("select") || !lowerSql.contains("from")) {
            result.put("isValid", false);
            result.put("errorInfo", "SQL 语法结构不完整，缺少 select 或 from 子句");
            return result;
        }

        // 判断 select 子句中是否是 * 查询所有列的语法
        int selectIndex = lowerSql.indexOf("select");
        int fromIndex = lowerSql.indexOf("from");
        // Indexes found in lowerSql are applied to sql, and +7 skips select plus the one space
        // after it. Example: select * from t gives indexes 0 and 9 and selectPart *, which fails,
        // while select t.* from t passes.
        String selectPart = sql.substring(selectIndex + 7, fromIndex).trim();
        if (selectPart.equals("*")) {
            result.put("isValid", false);
            result.put("errorInfo", "不允许使用 * 查询所有列，必须指定具体列名");
            return result;
        }

        // The first keyword found ends validation and is named in the message.
        for (String keyword : DANGEROUS_KEYWORDS) {
            if (containsKeyword(lowerSql, keyword)) {
                result.put("isValid", false);
                result.put("errorInfo", "SQL 包含未经授权的操作：【" + keyword + "】，无权限执行该操作");
                return result;
            }
        }

        // 3. 检查 where 后内容（非括号提取）
        int whereIndex = lowerSql.indexOf("where");
        if (whereIndex != -1) {
            // This is the tail after the first where, trimmed; +5 is the length of where. A
            // statement ending in where leaves the tail empty and is rejected.
            String wherePart = lowerSql.substring(whereIndex + 5).trim();
            if (wherePart.isEmpty()) {
                result.put("isValid", false);
                result.put("errorInfo", "查询条件不能为空");
                return result;
            }

            // 恒真条件检测 - 直接针对 wherePart 进行检测
            //考虑特殊情况
            //1.  5=5 类似于恒真的注入语句
            //2. 'abc' = 'abc' 类似于恒真的注入语句
            if (wherePart.matches("^(\\d+\\s*=\\s*\\d+)$")
                    || wherePart.matches("^\\s*'([^']*)'\\s*=\\s*'\\1'\\s*$")
                    || wherePart.matches("^\\s*1\\s*=\\s*1\\s*$")
                    || wherePart.matches("^\\s*TRUE\\s*$")
                    || wherePart.matches("^\\s*1\\s*!=\\s*0\\s*$")
                    || wherePart.matches("^\\s*1\\s*OR\\s*1\\s*$")
                    || wherePart.matches("^\\s*1\\s*AND\\s*1\\s*$")) {

                // Each matches call must cover the whole tail, so only a WHERE that is nothing but
                // a constant comparison is caught here, as in where 5 = 5. A mixed tail such as a
                // = 1 and 5 = 5 is left to the scan below.
                result.put("isValid", false);
                result.put("errorInfo", "不允许使用恒真条件（如 1=1）进行查询，可能存在数据泄露风险");
                return result;
            }

        }


        // CONSTANT_TRUE_CONDITION is used with find() over the whole lowercased statement, so a
        // constant condition anywhere fails, not just a whole WHERE tail; CASE_INSENSITIVE lets
        // its uppercase TRUE, OR and AND match. Example: where a = 1 and 5 = 5 hits the numeric
        // branch on 5 = 5, while where flag = true passes because the lookbehind skips TRUE right
        // after =, < or >.
        if (CONSTANT_TRUE_CONDITION.matcher(lowerSql).find()) {
            result.put("isValid", false);
            result.put("errorInfo", "不允许使用恒真条件（如 1=1）进行查询，可能存在数据泄露风险");
            return result;
        }

        // 4. 基础语法检查（引号）
        long singleQuoteCount = lowerSql.chars().filter(ch -> ch == '\'').count();
        long doubleQuoteCount = lowerSql.chars().filter(ch -> ch == '\"').count();
        if (singleQuoteCount % 2 != 0 || doubleQuoteCount % 2 != 0) {
            result.put("isValid", false);
            result.put("errorInfo", "SQL 中单引号或双引号未正确闭合");
            return result;
        }

        // 所有检查通过
        result.put("isValid", true);
        result.put("errorInfo", "");
        return result;
    }


    /**
     * 验证SQL语句
     *
     * @param sql 待验证的SQL
     * @return 验证结果 map  isValid: 是否为有效SQL; errorInfo: 错误原因
     */
    public static Map<String, Object> simpleValidateSQL(String sql) {
        // Runs the same steps as validateSQL minus the whole-statement CONSTANT_TRUE_CONDITION
        // scan, so where a = 1 or 1 = 1 passes here but fails validateSQL.
        Map<String, Object> result = new HashMap<>(2);
        if (sql == null || sql.trim().isEmpty()) {
            result.put("isValid", false);
            result.put("errorInfo", "SQL 为空或只包含空白字符");
            return result;
        }

        //检查 特殊字符，字段注释和转译符
        if (containsCommentOrEscapeChar(sql)) {
            result.put("isValid", false);
            result.put("errorInfo", "SQL 中不允许包含注释和转义符");
            return result;
        }

        // 去除空白并转小写进行检测
        sql = sql.replaceAll("[\\s\\n\\r]+", " ")
                .replace("\"", "")
                .replace("'", "");
        String lowerSql = sql.toLowerCase();

        // 1. 基础语法：必须包含 select 和 from
        if (!lowerSql.contains("select") || !lowerSql.contains("from")) {
            result.put("isValid", false);
            result.put("errorInfo", "SQL 语法结构不完整，缺少 select 或 from 子句");
            return result;
        }

        // 判断 select 子句中是否是 * 查询所有列的语法
        int selectIndex = lowerSql.indexOf("select");
        int fromIndex = lowerSql.indexOf("from");
        String selectPart = sql.substring(selectIndex + 7, fromIndex).trim();
        if (selectPart.equals("*")) {
            result.put("isValid", false);
            result.put("errorInfo", "不允许使用 * 查询所有列，必须指定具体列名");
            return result;
        }

        for (String keyword : DANGEROUS_KEYWORDS) {
            if (containsKeyword(lowerSql, keyword)) {
                result.put("isValid", false);
                result.put("errorInfo", "SQL 包含未经授权的操作：【" + keyword + "】，无权限执行该操作");
                return result;
            }
        }

        // 3. 检查 where 后内容（非括号提取）
        int whereIndex = lowerSql.indexOf("where");
        if (whereIndex != -1) {
            String wherePart = lowerSql.substring(whereIndex + 5).trim();
            if (wherePart.isEmpty()) {
                result.put("isValid", false);
                result.put("errorInfo", "查询条件不能为空");
                return result;
            }

            // 恒真条件检测 - 直接针对 wherePart 进行检测
            //考虑特殊情况
            //1.  5=5 类似于恒真的注入语句
            //2. 'abc' = 'abc' 类似于恒真的注入语句
            if (wherePart.matches("^(\\d+\\s*=\\s*\\d+)$")
                    || wherePart.matches("^\\s*'([^']*)'\\s*=\\s*'\\1'\\s*$")
                    || wherePart.matches("^\\s*1\\s*=\\s*1\\s*$")
                    || wherePart.matches("^\\s*TRUE\\s*$")
                    || wherePart.matches("^\\s*1\\s*!=\\s*0\\s*$")
                    || wherePart.matches("^\\s*1\\s*OR\\s*1\\s*$")
                    || wherePart.matches("^\\s*1\\s*AND\\s*1\\s*$")) {

                result.put("isValid", false);
                result.put("errorInfo", "不允许使用恒真条件（如 1=1）进行查询，可能存在数据泄露风险");
                return result;
            }

        }


        // 4. 基础语法检查（引号）
        long singleQuoteCount = lowerSql.chars().filter(ch -> ch == '\'').count();
        long doubleQuoteCount = lowerSql.chars().filter(ch -> ch == '\"').count();
        if (singleQuoteCount % 2 != 0 || doubleQuoteCount % 2 != 0) {
            result.put("isValid", false);
            result.put("errorInfo", "SQL 中单引号或双引号未正确闭合");
            return result;
        }

        // 所有检查通过
        result.put("isValid", true);
        result.put("errorInfo", "");
        return result;
    }


    /**
     * 验证SQL是否包含注释符或转义符
     */
    public static boolean containsCommentOrEscapeChar(String sql) {

        // Uses plain contains checks with no notion of string literals. Both validators call it on
        // the raw text, before quotes are stripped, so a literal such as 'a--b' also fails. sql
        // must be non-null, which the validators ensure by testing for null first.
        boolean hasEscapeChar = false;
        boolean hasComment = false;
        // 检查转义字符（反斜杠）
        if (sql.contains("\\")) {
            hasEscapeChar = true;
        }

        // 检查单行注释（--）
        if (sql.contains("--")) {
            hasComment = true;
        }

        // 检查多行注释（/* 和 */）
        if (sql.contains("/*") || sql.contains("*/")) {
            hasComment = true;
        }

        return hasEscapeChar || hasComment;
    }

    private static boolean containsKeyword(String sql, String keyword) {
        // Compiles a pattern on every call. Pattern.quote keeps the keyword literal, inner space
        // included, and the \b anchors need non-word characters around it, so update matches
        // update t set but not updated_at or last_update.
        return Pattern.compile("\\b" + Pattern.quote(keyword) + "\\b").matcher(sql).find();
    }


    /**
     * 获取SQL语句中主表名
     */
    public static String getSqlTableName(String sql) {
        // Returns an empty string when StringUtils.isBlank accepts the input or when the text has
        // no from followed by a space.
        if (StringUtils.isBlank(sql)) {
            return "";
        }

        // Applies the same normalisation as the validators, so quoted identifiers come back
        // unquoted and a from split across lines still matches from plus a space.
        sql = sql.replaceAll("[\\s\\n\\r]+", " ")
                .replace("\"", "")
                .replace("'", "");
        String lowerSql = sql.toLowerCase();

        // 找到 FROM 关键字的位置
        int fromIndex = lowerSql.indexOf("from ");
        if (fromIndex == -1) {
            return "";
        }

        // 找到 WHERE 关键字的位置
        int whereIndex = lowerSql.indexOf("where ", fromIndex);

        // 确定表名部分的结束位置
        int endIndex = (whereIndex == -1) ? lowerSql.length() : whereIndex;

        // 提取表名部分
        String tablePart = sql.substring(fromIndex + "from ".length(), endIndex).trim();

        // 检查是否存在 "AS" 关键字并提取实际表名
        int asIndex = tablePart.toLowerCase().indexOf(" as ");
        // The text between the first from and the next where, or the end, is cut at as, or else at
        // the first space. Example: from Orders AS o where x = 1 and from Orders o group by k both
        // give Orders, in original case because the slice comes from sql.
        if (asIndex != -1) {
            tablePart = tablePart.substring(0, asIndex).trim();
        } else {
            // 处理没有 "AS" 但可能有别名的情况
            if (tablePart.contains(" ")) {
                // Anything after the first space is dropped, so from a join b on a.id=b.id reduces
                // to a.
                tablePart = tablePart.split(" ")[0].trim();
            }
        }

        return tablePart;
    }


}
