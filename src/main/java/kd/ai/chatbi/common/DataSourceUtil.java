/*
 * Screens database names for listed characters and configuration keywords, and maps loose type
 * names to the data type codes TEXT, NUM, DATE or BASE_DATA.
 */
package kd.ai.chatbi.common;

import java.util.regex.Pattern;

public class DataSourceUtil
{

    // 非法字符模式（排除数据库名称中常见的合法符号）
    private static final Pattern ILLEGAL_CHARS_PATTERN = Pattern.compile("[?=&;'\"<>#%{}|\\\\^~\\[\\]`]");

    // 安全敏感关键字列表（包含常见攻击向量）
    private static final String[] SECURITY_SENSITIVE_KEYWORDS = {
            // 基础攻击向量
            "socketFactory", "socketFactoryClass",
            "sslSocketFactory", "sslSocketFactoryClass",
            "URLClassLoader", "classLoader",
            "protocolHandler", "protocolHandlerClass",
            "serialization", "deserialization", "JNDI",
            "lookup", "initialContextFactory",
            // 危险连接参数
            "autoDeserialize", "allowUrlInRemoteLocation",
            "useLocalSessionState", "allowMultiQueries",
            "allowLoadLocalInfile", "rmi:"
    };

    /**
     * 判断dbname是否安全
     */
    public static boolean validateDatabaseName(String dbName)
    {
        // A name passes only if both checks pass; null fails both, so it returns false.
        if (containsIllegalCharacters(dbName)) {
            return false;
        }
        if (containsDangerousKeywords(dbName)) {
            return false;
        }
        return true;
    }


    /**
     * 检查是否包含非法字符
     */
    public static boolean containsIllegalCharacters(String dbName) {
        if (dbName == null) {
            return true; // null值视为不安全
        }
        // find() rejects a name holding any single listed character anywhere, e.g. db;x.
        return ILLEGAL_CHARS_PATTERN.matcher(dbName).find();
    }

    /**
     * 检查是否包含危险关键字
     */
    public static boolean containsDangerousKeywords(String dbName) {
        if (dbName == null) {
            return true; // null值视为不安全
        }

        // Keywords match case-insensitively as substrings anywhere, so a name such as mylookupdb
        // is rejected for containing lookup.
        String lowerCaseDbName = dbName.toLowerCase();
        for (String keyword : SECURITY_SENSITIVE_KEYWORDS) {
            if (lowerCaseDbName.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 项目业务数据类型 BASE_DATA("BASE_DATA") 基础数据 TEXT
     * ("TEXT") 文本 NUMBER("NUM") 数字 DATE("DATE") 日期
     */
    public static String formatDataType(String type){
        // All comparisons ignore case and null matches none, so null and unlisted names such as
        // varchar fall through to TEXT; Integer and INT both give NUM.
        if ("bd".equalsIgnoreCase(type)||"base".equalsIgnoreCase(type)){
            return "BASE_DATA";
        }
        if ("number".equalsIgnoreCase(type)||"num".equalsIgnoreCase(type)||"int".equalsIgnoreCase(type)||"Integer".equalsIgnoreCase(type)){
            return "NUM";
        }
        if ("date".equalsIgnoreCase(type)||"dateTime".equalsIgnoreCase(type)||
                "time".equalsIgnoreCase(type)||"timestamp".equalsIgnoreCase(type)){
            return "DATE";
        }
        return "TEXT";
    }


}
