/*
 * Parses a YAML text with SnakeYAML and converts the result to a fastjson JSONObject.
 */
package kd.ai.chatbi.common.utils;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads YAML texts (such as workflow DSL files) as JSON.
 */
public class YmlFormatUtil {

    /**
     * The YAML document as a JSON object; an empty document gives an empty object.
     *
     * @throws org.yaml.snakeyaml.error.YAMLException when the text is no YAML
     * @throws ClassCastException when the document is no mapping
     */
    public static JSONObject convertYamlStringToJson(String yaml) {
        // SafeConstructor builds only standard types such as maps, lists, strings and numbers,
        // never classes named by tags in the text.
        Object document = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        if (document == null) {
            return new JSONObject();
        }
        // A mapping becomes a JSONObject. A top-level list or scalar converts to another type, and
        // the cast fails.
        return (JSONObject) JSON.toJSON(document);
    }
}
