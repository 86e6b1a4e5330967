/*
 * Calls the stateless helpers of the common package directly, with no database or form host. They
 * cover SQL checking and table-name extraction, expression and formula shape checks, scans of
 * field names for illegal characters, data-source name and type rules, lookups from Chinese names
 * to codes, and a few string utilities. Each test calls a static method and compares what it
 * returns, so the tests share no state and can run in any order. Validation results come back as
 * maps, read through their isValid and errorInfo keys.
 */
package kd.ai.chatbi.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.entity.ExpressionTreeNode;

/**
 * The pure public calls of common.
 */
class CommonLogicTest {

    /**
     * Returns the isValid entry as Object, so assertEquals compares it with the Boolean true or
     * false exactly; a missing key gives null and fails both.
     */
    private static Object valid(Map<String, Object> result) {
        return result.get("isValid");
    }

    @Test
    void validateSqlAcceptsAQueryAndRejectsUnsafeOnes() {
        // validateSQL is the full check and simpleValidateSQL the lighter one. A grouped query
        // with a Chinese table name and a Chinese literal passes, while a line comment is refused
        // with its own message.
        assertEquals(true, valid(SQLValidatorUtil.validateSQL(
                "select region, sum(amt) from 销售 where region='华东' group by region")));
        assertEquals("SQL 中不允许包含注释和转义符",
                SQLValidatorUtil.validateSQL("select a from t -- x").get("errorInfo"));
        // A condition such as 1=1, which is always true, fails the full check.
        assertEquals(false, valid(SQLValidatorUtil.validateSQL("select a from t where 1=1")));
        // a bare TRUE is rejected by the full check only; a column compared to true is a plain condition
        assertEquals(true, valid(SQLValidatorUtil.validateSQL("select a from t where flag = true")));
        // Here true stands alone as an OR operand, so the full check fails it, although flag =
        // true on its own passes.
        assertEquals(false, valid(SQLValidatorUtil.validateSQL("select a from t where flag = 1 or true")));
        // a column named like a keyword, and a digit-ending column compared to a number, are plain reads
        assertEquals(true, valid(SQLValidatorUtil.validateSQL("select update_time from t where col1 = 5")));
        // The simple check also accepts the comparison to true, but it still refuses a union
        // select and quotes the matched phrase in its message.
        assertEquals(true, valid(SQLValidatorUtil.simpleValidateSQL("select a from t where flag = true")));
        assertEquals("SQL 包含未经授权的操作：【union select】，无权限执行该操作",
                SQLValidatorUtil.simpleValidateSQL("select a from t where x = 1 union select b from u").get("errorInfo"));
    }

    @Test
    void validateSqlReportsAnEmptyCondition() {
        // A where with nothing after it gets the same empty-condition message from both checks, so
        // neither check reads it as a valid query.
        assertEquals("查询条件不能为空", SQLValidatorUtil.validateSQL("select a from t where").get("errorInfo"));
        assertEquals("查询条件不能为空", SQLValidatorUtil.simpleValidateSQL("select a from t where").get("errorInfo"));
    }

    @Test
    void sqlTableName() {
        // The name after FROM comes back as written, with its case kept and a Chinese name
        // included, and without the alias after AS. With no FROM clause the result is the empty
        // string, not null.
        assertEquals("Sales_Data", SQLValidatorUtil.getSqlTableName("select a from Sales_Data where x=1"));
        assertEquals("销售", SQLValidatorUtil.getSqlTableName("SELECT a FROM 销售 AS s"));
        assertEquals("", SQLValidatorUtil.getSqlTableName("select 1"));
    }

    @Test
    void expressionShape() {
        // Identifiers may be Latin or Chinese words. A trailing operator or an unclosed bracket
        // makes the expression invalid.
        assertTrue(ExpressionValidator.isValidExpression("(a + b) * (c - d)"));
        assertTrue(ExpressionValidator.isValidExpression("销售额 / 订单数"));
        assertFalse(ExpressionValidator.isValidExpression("A + B -"));
        assertFalse(ExpressionValidator.isValidExpression("(A + B"));
    }

    @Test
    void parseFormulaIntoIndicatorsAndOperators() {
        // Brackets become no nodes of their own. In (12+3) the opening one is the prefix of
        // indicator 12 and the closing one the suffix of the last node, so three nodes remain: 12,
        // + and the second indicator.
        List<ExpressionTreeNode> nodes = ExpressionParser.parse("(12+3)");
        assertEquals(3, nodes.size());
        assertEquals("indicator", nodes.get(0).getType());
        assertEquals("12", nodes.get(0).getId());
        assertEquals("(", nodes.get(0).getPrefix());
        assertEquals("+", nodes.get(1).getValue());
        assertEquals(")", nodes.get(2).getSuffix());
        // letters are no indicator ids and are dropped
        List<ExpressionTreeNode> mixed = ExpressionParser.parse("abc + 7");
        // In abc + 7 the letters give no node, so only the operator and indicator 7 remain, in
        // source order.
        assertEquals(Arrays.asList("operator", "indicator"), Arrays.asList(mixed.get(0).getType(), mixed.get(1).getType()));
    }

    @Test
    void formulaCheck() {
        Set<String> fields = Collections.singleton("a");
        // An empty formula is valid even with no known fields. A braced name must be in the given
        // field set, and doubled braces are refused even when the inner name is known.
        assertTrue(FormulaValidator.isValidFormula("", Collections.emptySet()));
        assertTrue(FormulaValidator.isValidFormula("{a} * 2", fields));
        assertFalse(FormulaValidator.isValidFormula("{a} * 2", Collections.emptySet()));
        assertFalse(FormulaValidator.isValidFormula("{{a}} * 2", fields));
    }

    @Test
    void illegalCharactersOfFieldNames() {
        List<String> names = Arrays.asList("a b", "c-d", "ok", "金额.元");
        // The character list holds each illegal character once, in order of first appearance: the
        // space from a b, then the hyphen from c-d. The dot and the Chinese letters of 金额.元 are
        // not counted, so that name is not in the string list either.
        assertEquals(Arrays.asList(' ', '-'), DataSetBalkReplaceUtil.getIllegalCharList(names));
        assertEquals(Arrays.asList("a b", "c-d"), DataSetBalkReplaceUtil.getIllegalStringList(names));
    }

    @Test
    void dataSourceNamesAndTypes() {
        // A semicolon makes a name illegal, while underscore, hyphen and dot don't. A null name
        // also counts as illegal.
        assertTrue(DataSourceUtil.containsIllegalCharacters("db;1"));
        assertFalse(DataSourceUtil.containsIllegalCharacters("my_db-1.x"));
        assertTrue(DataSourceUtil.containsIllegalCharacters(null));
        // The keyword check flags MyLookupDb and passes sales.
        assertTrue(DataSourceUtil.containsDangerousKeywords("MyLookupDb"));
        assertFalse(DataSourceUtil.containsDangerousKeywords("sales"));
        // Source type names fall into four categories. Note that decimal lands in TEXT, not NUM.
        assertEquals("BASE_DATA", DataSourceUtil.formatDataType("bd"));
        assertEquals("NUM", DataSourceUtil.formatDataType("Integer"));
        assertEquals("DATE", DataSourceUtil.formatDataType("timestamp"));
        assertEquals("TEXT", DataSourceUtil.formatDataType("decimal"));
    }

    @Test
    void nameToCodeEnums() {
        // Each lookup takes the Chinese display name and returns the stored code as a string. An
        // unknown name gives null, not an exception.
        assertEquals("maxdate", AggregationMethod.fromCnName("最大日期记录"));
        assertEquals("2", EvaluationMethod.fromCnName("越低越好"));
        assertEquals("1", ReachRule.fromCnName("指标对比"));
        assertEquals("1", IsUseSecondComputer.fromCnName("是"));
        assertEquals("RATE", IndicatorType.fromCnName("比率"));
        assertEquals("WEEK", UserTrendListboxEnum.fromCnName("按周"));
        assertNull(ReachRule.fromCnName("未知"));
    }

    @Test
    void uncalledUtilities() {
        // Masking keeps a head and a tail and stars the middle. An 11-character number keeps 3 and
        // 4 characters with four stars, an 8-character value keeps 2 and 3 with three stars, a
        // 2-character value keeps its first character, and a single space comes back unchanged.
        assertEquals("138****5678", DataTransitionUtil.fieldDesensitization("13812345678"));
        assertEquals("ab***fgh", DataTransitionUtil.fieldDesensitization("abcdefgh"));
        assertEquals("a*", DataTransitionUtil.fieldDesensitization("ab"));
        assertEquals(" ", DataTransitionUtil.fieldDesensitization(" "));
        // Tags and their attributes are stripped while the text keeps the spacing of the source.
        // isTrdDataModel gives false for a null object rather than throwing.
        assertEquals("Hello World", RichTextEditorUtil.getTextByHtml("<p class='x'>Hello <b>World</b></p>"));
        assertFalse(TrdDataModelUtils.isTrdDataModel((kd.bos.dataentity.entity.DynamicObject) null));
    }
}
