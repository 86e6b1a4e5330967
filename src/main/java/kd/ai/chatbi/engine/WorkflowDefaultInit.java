/*
 * Seeds chatbi_workflow records from YAML files under workflow/preset on the class path. presets()
 * maps each file's code to its text, then save() creates or rewrites each code's record with the
 * raw YAML as content and clears that id's cached parsed definition. init() only adds missing
 * records; reload() also rewrites existing ones.
 */
package kd.ai.chatbi.engine;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;

import kd.ai.chatbi.common.utils.YmlFormatUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预置工作流：类路径 workflow/preset/ 下的 yml 文件，文件名（去掉扩展名）为工作流编码，名称取自 app.name
 */
public class WorkflowDefaultInit {

    private static final String FORM = "chatbi_workflow";
    private static final String PRESET_DIR = "workflow/preset";

    /**
     * 缺少的预置工作流补齐，已有的不动
     */
    public static void init() {
        save(false);
    }

    /**
     * 预置工作流按文件内容重写（没有的补齐）
     */
    public static void reload() {
        save(true);
    }

    private static void save(boolean overwrite) {
        // The TreeMap hands codes over in sorted order, so records are written alphabetically, and
        // a save that throws stops the loop with the earlier codes already stored.
        for (Map.Entry<String, String> preset : presets().entrySet()) {
            String number = preset.getKey();
            DynamicObject workflow = BusinessDataServiceHelper.loadSingle(FORM, new QFilter[]{new QFilter("number", "=", number)});
            if (workflow != null && !overwrite) {
                continue;
            }
            // Status "1" is set only on creation; on reload an existing record keeps its status,
            // and only the name, content and preset flag change.
            if (workflow == null) {
                workflow = BusinessDataServiceHelper.newDynamicObject(FORM);
                workflow.set("number", number);
                workflow.set("status", "1");
            }
            JSONObject definition = YmlFormatUtil.convertYamlStringToJson(preset.getValue());
            JSONObject app = definition == null ? null : definition.getJSONObject("app");
            // Falls back to the code when the YAML has no app block or app.name; for example,
            // demo.yml without a name is saved as "demo".
            workflow.set("name", app == null || app.getString("name") == null ? number : app.getString("name"));
            workflow.set("content", preset.getValue());
            workflow.set("ispreset", "1");
            SaveServiceHelper.save(new DynamicObject[]{workflow});
            // Clearing follows the save so the next parse sees the new content.
            if (workflow.getPkValue() != null) {
                new WorkflowMetaDataService().clearMetaDataCache(String.valueOf(workflow.getPkValue()));
            }
        }
    }

    /**
     * 编码 -> yml 文本
     */
    private static Map<String, String> presets() {
        // Content is always read through the class loader by resource path, which returns the
        // first copy on the class path, so a code found in several locations gets that first
        // copy's text.
        Map<String, String> presets = new TreeMap<>();
        ClassLoader loader = WorkflowDefaultInit.class.getClassLoader();
        try {
            Enumeration<URL> dirs = loader.getResources(PRESET_DIR);
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                // Folder roots list only .yml files directly inside; listFiles gives null for an
                // unreadable folder, which is treated as empty.
                if ("file".equals(dir.getProtocol())) {
                    File[] files = new File(dir.toURI()).listFiles((d, name) -> name.endsWith(".yml"));
                    for (File file : files == null ? new File[0] : files) {
                        presets.put(file.getName().substring(0, file.getName().length() - 4), read(loader, PRESET_DIR + "/" + file.getName()));
                    }
                } else if ("jar".equals(dir.getProtocol())) {
                    // Jar roots scan every entry, so nested paths stay in the code:
                    // workflow/preset/a/b.yml becomes "a/b" after cutting 16 leading characters
                    // and the 4-character extension. Other URL protocols are skipped.
                    Enumeration<JarEntry> entries = ((JarURLConnection) dir.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(PRESET_DIR + "/") && name.endsWith(".yml")) {
                            presets.put(name.substring(PRESET_DIR.length() + 1, name.length() - 4), read(loader, name));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure aborts the whole map, so save() writes nothing.
            throw new IllegalStateException("cannot read preset workflows", e);
        }
        return presets;
    }

    private static String read(ClassLoader loader, String resource) throws IOException {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
