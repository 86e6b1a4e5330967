/*
 * Builds delete-then-insert KSQL scripts from the current rows of configuration entities and
 * stores each script as a temporary file. getSystemScript and getAgentScript choose the entities
 * and keys. entityScript finds an entity's main table and entry tables from metadata and calls
 * tableScript for each table. tableScript reads the rows and writes one DELETE plus one INSERT per
 * row, with every value turned into a literal. addFile skips empty scripts and appends to both
 * lists together, so urls and fileNames stay aligned by index.
 */
package kd.ai.chatbi.service;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DateFormatUtil;
import kd.ai.chatbi.common.enums.AgentTabEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 生成配置数据的预置脚本（KSQL，先删后插），保存为临时文件。
 * 返回 urls（临时文件地址）与 fileNames（文件名）两个一一对应的列表。
 */
public class ScriptService {

    private static final DBRoute ROUTE = DBRoute.of("aidb");
    private static final int TIMEOUT = 300;

    public Map<String, List<String>> getSystemScript(List<String> sysConfigIds, List<String> workflowIds, String connId, List<String> connEntryIds) {
        List<String> urls = new ArrayList<>(4);
        List<String> fileNames = new ArrayList<>(4);
        if (sysConfigIds != null && !sysConfigIds.isEmpty()) {
            // Each kind of id becomes its own file, and a null or empty list gives no file. The
            // ids arrive as strings and must parse as longs, or NumberFormatException ends the
            // call.
            addFile(urls, fileNames, "chatbi_config.sql", entityScript("chatbi_config", "fid", toLongs(sysConfigIds), null));
        }
        if (workflowIds != null && !workflowIds.isEmpty()) {
            addFile(urls, fileNames, "chatbi_workflow.sql", entityScript("chatbi_workflow", "fid", toLongs(workflowIds), null));
        }
        // The assistant file needs both the main id and entry ids. Its entry tables are limited to
        // those entry ids.
        if (connId != null && connEntryIds != null && !connEntryIds.isEmpty()) {
            addFile(urls, fileNames, "chatbi_assistant.sql",
                    entityScript("chatbi_assistant", "fid", Collections.singletonList(Long.parseLong(connId)), toLongs(connEntryIds)));
        }
        return result(urls, fileNames);
    }

    public Map<String, List<String>> getAgentScript(Long agentId) {
        StringBuilder script = new StringBuilder(entityScript("cbi_agent_base", "fid", Collections.singletonList(agentId), null));
        String number = DB.query(ROUTE, "select fnumber from t_cbi_agent_base where fid = ?", new Object[]{agentId},
                rs -> rs.next() ? rs.getString("fnumber") : null);
        // A missing agent throws before any file is saved.
        if (number == null) {
            throw new KDBizException(new ErrorCode("chatbi.script.agent", "智能体不存在：" + agentId));
        }
        // Every agent tab except operations management adds its bill's rows, keyed by
        // fagentbaseid. The agent's rule rows follow, keyed by fagentid. All of it ends up in one
        // file named after the agent number.
        for (AgentTabEnum tab : AgentTabEnum.values()) {
            if (tab != AgentTabEnum.agent_operations_management) {
                script.append(entityScript(tab.getBillKey(), "fagentbaseid", Collections.singletonList(agentId), null));
            }
        }
        script.append(tableScript("t_cbi_agent_rule", "fagentid", Collections.singletonList(agentId)));
        List<String> urls = new ArrayList<>(1);
        List<String> fileNames = new ArrayList<>(1);
        addFile(urls, fileNames, "cbi_agent_" + number + ".sql", script.toString());
        return result(urls, fileNames);
    }

    /**
     * 实体的主表行（按 keyColumn 取）及其分录行；entryIds 不为空时只取这些分录行
     */
    private static String entityScript(String entityId, String keyColumn, List<Long> keys, List<Long> entryIds) {
        // An unknown entity id gives an empty string, which addFile skips.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        if (type == null) {
            return "";
        }
        // When the key column is fid, the keys already are the ids. Otherwise they are first
        // mapped to main-table fids; for example, fagentbaseid 10 might give fids 31 and 32.
        List<Long> ids = "fid".equals(keyColumn) ? keys : DB.query(ROUTE,
                "select fid from " + type.getAlias() + " where " + keyColumn + " in (" + marks(keys.size()) + ")", keys.toArray(), rs -> {
                    List<Long> found = new ArrayList<>(4);
                    while (rs.next()) {
                        found.add(rs.getLong("fid"));
                    }
                    return found;
                });
        if (ids.isEmpty()) {
            return "";
        }
        StringBuilder script = new StringBuilder(tableScript(type.getAlias(), "fid", ids));
        // Only EntryProp properties add tables. Entry rows are selected by fid (the parent id),
        // unless entryIds limits them by fentryid.
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType entryType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                script.append(entryIds == null ? tableScript(entryType.getAlias(), "fid", ids)
                        : tableScript(entryType.getAlias(), "fentryid", entryIds));
            }
        }
        return script.toString();
    }

    /**
     * 表中 keyColumn 取这些值的行：先删后插
     */
    private static String tableScript(String table, String keyColumn, List<Long> keys) {
        if (keys.isEmpty()) {
            return "";
        }
        // The DELETE lists the key values inline, while the SELECT binds them as parameters. The
        // DELETE is written only once a row exists, so an empty result gives an empty string.
        String in = keys.stream().map(String::valueOf).collect(Collectors.joining(","));
        return DB.query(ROUTE, "select * from " + table + " where " + keyColumn + " in (" + marks(keys.size()) + ")", keys.toArray(), rs -> {
            StringBuilder sb = new StringBuilder();
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>(meta.getColumnCount());
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Column labels are lower-cased and used as the INSERT column list in result
                // order, matching the values read by index below.
                columns.add(meta.getColumnLabel(i).toLowerCase());
            }
            boolean any = false;
            while (rs.next()) {
                if (!any) {
                    sb.append("DELETE FROM ").append(table).append(" WHERE ").append(keyColumn).append(" IN (").append(in).append(");\n");
                    any = true;
                }
                List<String> values = new ArrayList<>(columns.size());
                for (int i = 1; i <= columns.size(); i++) {
                    values.add(literal(rs.getObject(i)));
                }
                sb.append("INSERT INTO ").append(table).append(" (").append(String.join(",", columns)).append(") VALUES (")
                        .append(String.join(",", values)).append(");\n");
            }
            return sb.toString();
        });
    }

    /**
     * null becomes NULL and numbers are written bare. Dates become KSQL timestamp escapes to the
     * second, and anything else becomes a quoted string with single quotes doubled, so O'Neil
     * becomes 'O''Neil'.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof java.util.Date) {
            return "{ts '" + DateFormatUtil.format((java.util.Date) value, "yyyy-MM-dd HH:mm:ss") + "'}";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    private static void addFile(List<String> urls, List<String> fileNames, String fileName, String script) {
        if (script.isEmpty()) {
            return;
        }
        // The script is stored as UTF-8 bytes, with TIMEOUT passed as the temporary file's
        // timeout.
        urls.add(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, script.getBytes(StandardCharsets.UTF_8), TIMEOUT));
        fileNames.add(fileName);
    }

    private static Map<String, List<String>> result(List<String> urls, List<String> fileNames) {
        Map<String, List<String>> result = new HashMap<>(2);
        result.put("urls", urls);
        result.put("fileNames", fileNames);
        return result;
    }

    private static List<Long> toLongs(List<String> ids) {
        return ids.stream().map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * One placeholder per key: marks(3) gives ?,?,?.
     */
    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }
}
