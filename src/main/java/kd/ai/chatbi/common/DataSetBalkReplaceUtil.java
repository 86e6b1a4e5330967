/*
 * Holds the bulk replace form's key and heights, and checks field names against a rule allowing
 * letters, digits, point, underscore and CJK ideographs from 4E00 to 9FA5.
 */
package kd.ai.chatbi.common;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 用于判断数据集中的批量替换中的一些常量
 *
 */
public class DataSetBalkReplaceUtil {


    /**
     * 批量替换表单基础高度
     */
    public static final int BULK_EDIT_FORM_BASE_HEIGHT = 390;


    /**
     * 批量替换表单总高度
     */
    public static final int BULK_EDIT_FORM_TOTAL_HEIGHT = 800;


    /**
     * 批量编辑增高基数
     */
    public static final int BULK_EDIT_FORM_INCREASE_HEIGHT = 53;

    /**
     * 批量替换表单标识
     */
    public static final String GAI_CBI_DATASET_BULKREP = "gai_cbi_dataset_bulkrep";

    /**
     * 非法字符准则
     */
    public static final Pattern CHARACTER_PATTERN = Pattern.compile("[^a-zA-Z0-9._\\u4e00-\\u9fa5]");

    /**
     * 合法字符串准则
     */
    public static final Pattern STRING_PATTERN = Pattern.compile("^[a-zA-Z0-9._\\u4e00-\\u9fa5]+$");





    /**
     * 获取非法字符列表
     */
    public static List<Character> getIllegalCharList(List<String> fieldNameList){
        // Tests each character alone and keeps first-seen order without repeats, e.g. ["a-b", "c
        // d-"] gives ['-', ' ']; a character outside the BMP is tested as two surrogates.
        return fieldNameList.stream()
                // 将每个 fieldName 转换为字符流 ,并装箱
                .flatMap(fieldName -> fieldName.chars().mapToObj(c -> (char) c))
                // 过滤非法字符
                .filter(c -> CHARACTER_PATTERN.matcher(String.valueOf(c)).matches())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 获取包含非法字符的字段名列表
     */
    public static List<String> getIllegalStringList(List<String> fieldNameList){

        // A name must match whole, so an empty name fails the one-or-more rule and is reported, as
        // is "a b".
        return fieldNameList.stream()
                .filter(fieldName -> !STRING_PATTERN.matcher(fieldName).matches()).collect(Collectors.toList());

    }
}
