/*
 * Lets the user choose a replacement text for each illegal character found in a list of strings
 * passed in as the custom parameter "data", and returns the resulting before-to-after map to the
 * parent form. The platform calls the hooks in order: loadCustomControlMetas, getEntityType, then
 * beforeBindData and afterBindData. loadCustomControlMetas builds one read-only and one editable
 * text field per character and stores their key lists as JSON in the show parameter. getEntityType
 * moves that JSON into the page cache, where every later hook reads it through getCharKetList.
 * propertyChanged recomputes the entry rows' after values whenever a replacement field is edited.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.DataSetBalkReplaceUtil;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;

import org.jetbrains.annotations.NotNull;

public class DataSetReplaceIllegalCharPlugin extends AbstractFormPlugin {

    /**
     * Display names given to the generated illegal-character and replacement fields.
     */
    private static final LocaleString ILLEGAL_CHAR_FIELD_NAME = new LocaleString("非法字符");

    private static final LocaleString REPLACEMENT_CHAR_FIELD_NAME = new LocaleString("替换字符");

    /**
     * Names of the two key lists inside the JSON key map kept under KEYS_MAP_CACHE.
     */
    private static final String ILLEGAL_CHAR_FIELD_KEYS = "illegalCharKeys";

    private static final String REPLACE_CHAR_FIELD_KEYS = "replaceCharKeys";

    // 页面缓存
    private static final String KEYS_MAP_CACHE = "keysMapCache";

    // 非法字符容器
    private static final String ILLEGAL_CHAR_FLEX = "illegal_char_flex";

    // 替换字符容器
    private static final String REPLACE_CHAR_FLEX = "replace_char_flex";

    // 实体字段
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Field keys of the entry rows: the original string and its current replaced form.
     */
    private static final String BEFORE_REPLACE = "before_replace";
    private static final String AFTER_REPLACE = "after_replace";

    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        // Builds the field metadata from "data" here, because later hooks rely on the key map this
        // step writes into the show parameter.
        FormShowParameter source = (FormShowParameter) args.getSource();
        Object data = source.getCustomParam("data");
        List<String> illegalStr = objectMapper.convertValue(data, List.class);
        // 首先获取非法字符字段控件列表  缓存字段key
        List<Character> illegalCharList = DataSetBalkReplaceUtil.getIllegalCharList(illegalStr);
        Map<String, FlexPanelAp> replacementCharField =
            createReplacementCharField(illegalCharList, source);
        FlexPanelAp illegalCharFlex = replacementCharField.get(ILLEGAL_CHAR_FLEX);
        FlexPanelAp replaceCharFlex = replacementCharField.get(REPLACE_CHAR_FLEX);

        // Each item's "id" matches an existing container on the form, so the generated fields are
        // merged into those two panels.
        Map<String, Object> mapHead1 = new HashMap<>();
        mapHead1.put("id", REPLACE_CHAR_FLEX);
        mapHead1.put("items", replaceCharFlex.createControl().get("items"));
        args.getItems().add(mapHead1);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", ILLEGAL_CHAR_FLEX);
        mapHead.put("items", illegalCharFlex.createControl().get("items"));
        args.getItems().add(mapHead);

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Relies on loadCustomControlMetas having already put the key map into the show parameter;
        // the page cache then keeps it available to later requests of this view.
        String cache = formShowParameter.getCustomParam(KEYS_MAP_CACHE).toString();
        // 缓存数据放进页面缓存
        getView().getPageCache().put(KEYS_MAP_CACHE, cache);
        // The original entity type is cloned before extending it, and the model then uses the
        // clone, which holds the dynamic properties.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        // Registers one text property per generated field key, so getModel().setValue on those
        // keys has somewhere to store the value.
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 为控件关联上事件
        this.setFireUpEvt();
        FormShowParameter source = getView().getFormShowParameter();
        Object data = source.getCustomParam("data");
        List<String> illegalStr = objectMapper.convertValue(data, List.class);
        // Rows are created only for non-empty strings, and each row's after value starts as the
        // string with the utility's character pattern already stripped out.
        List<String> illegalStringList = DataSetBalkReplaceUtil.getIllegalStringList(illegalStr);
        // 去空
        List<String> collect =
            illegalStringList.stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
        // 设置子单据
        this.setEntryEntity(collect);
        // 首先获取非法字符字段控件列表  缓存字段key
        List<Character> illegalCharList = DataSetBalkReplaceUtil.getIllegalCharList(illegalStr);
        // 设置默认值
        this.setDefaultValue(illegalCharList);
        // Rebuilding the panels yields the same keys as in loadCustomControlMetas, because they
        // derive only from the character order.
        Map<String, FlexPanelAp> replacementCharField =
            createReplacementCharField(illegalCharList, source);
        FlexPanelAp illegalCharFlex = replacementCharField.get(ILLEGAL_CHAR_FLEX);
        FlexPanelAp replaceCharFlex = replacementCharField.get(REPLACE_CHAR_FLEX);
        Container illegalCharContainer = getView().getControl(ILLEGAL_CHAR_FLEX);
        Container replaceCharContainer = getView().getControl(REPLACE_CHAR_FLEX);
        // Adds the built runtime controls to the live containers and indexes them, so getControl
        // and getModel can reach them by key.
        illegalCharContainer.getItems().addAll(((Container) illegalCharFlex.buildRuntimeControl()).getItems());
        replaceCharContainer.getItems().addAll(((Container) replaceCharFlex.buildRuntimeControl()).getItems());
        getView().createControlIndex(illegalCharContainer.getItems());
        getView().createControlIndex(replaceCharContainer.getItems());
    }

    // 设置子单据
    private void setEntryEntity(List<String> data) {
        // One entry row per string, in list order; for example "a#b" gets before "a#b" and after
        // "a#b" with every pattern match removed.
        data.forEach(item -> {
            int row = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue(BEFORE_REPLACE, item, row);
            getModel().setValue(AFTER_REPLACE, removeIllegalChars(item), row);
        });
    }

    // 设置默认值  替换字符默认为空
    private void setDefaultValue(List<Character> illegalCharList) {
        // The illegal and replacement key lists are index-aligned with illegalCharList, so index i
        // pairs character i with its two fields.
        Map<String, List<String>> keyMap = this.getCharKetList();
        List<String> illegalCharKeyList = keyMap.get(ILLEGAL_CHAR_FIELD_KEYS);
        List<String> replaceCharKeyList = keyMap.get(REPLACE_CHAR_FIELD_KEYS);
        IntStream.range(0, illegalCharList.size()).forEach(i -> {
            getModel().setValue(illegalCharKeyList.get(i), illegalCharList.get(i));
            getModel().setValue(replaceCharKeyList.get(i), "");
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 确定时把替换结果返回到父表单
        String opKey = FormUtils.getOpKey(args);
        if ("ok".equalsIgnoreCase(opKey)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);

            // Only rows with a non-empty after value are returned, keyed by the before value;
            // Collectors.toMap throws IllegalStateException if two such rows share a before value.
            Map<String, String> replaceMap = entryEntity.stream()
                .filter(dynamicObject -> !StringUtils.isEmpty(dynamicObject.getString(AFTER_REPLACE)))
                .map(dynamicObject -> {
                    String afterReplace = dynamicObject.getString(AFTER_REPLACE);
                    String beforeReplace = dynamicObject.getString(BEFORE_REPLACE);
                    return new AbstractMap.SimpleEntry<>(beforeReplace, afterReplace);
                }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
            getView().returnDataToParent(replaceMap);
        }
    }

    private void setEnable() {
        Map<String, List<String>> keyMap = this.getCharKetList();
        List<String> illegalCharKeyList = keyMap.get(ILLEGAL_CHAR_FIELD_KEYS);
        // The illegal-character fields only display their characters; only the replacement fields
        // stay editable.
        getView().setEnable(false, illegalCharKeyList.toArray(new String[0]));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setEnable();
        this.setFireUpEvt();
    }

    // 设置控件的触发更新事件
    private void setFireUpEvt() {
        Map<String, List<String>> keyMap = this.getCharKetList();
        List<String> replaceCharKeyList = keyMap.get(REPLACE_CHAR_FIELD_KEYS);
        List<String> illegalCharKeyList = keyMap.get(ILLEGAL_CHAR_FIELD_KEYS);
        // The "fu" flag is applied to every generated field on both panels through
        // updateControlMetadata.
        replaceCharKeyList.forEach(key -> {
            Map<String, Object> param = new HashMap<>(4);
            param.put("fu", true);
            getView().updateControlMetadata(key, param);
        });
        illegalCharKeyList.forEach(key -> {
            Map<String, Object> param = new HashMap<>(4);
            param.put("fu", true);
            getView().updateControlMetadata(key, param);
        });
    }

    /**
     * For index i it creates "illegal_char" + i (100px, default value the character) and
     * "replacement_char" + i (300px, empty default). For example, ['#', '$'] gives illegal_char0,
     * illegal_char1, replacement_char0 and replacement_char1. As a side effect it writes the two
     * key lists as JSON into the show parameter. Empty input gives empty panels and empty lists.
     */
    private Map<String, FlexPanelAp> createReplacementCharField(final List<Character> illegalCharList,
                                                                FormShowParameter source) {
        // 创建新的FlexPanelAp控件
        FlexPanelAp illegalFlexAp = new FlexPanelAp();
        FlexPanelAp replaceFlexAp = new FlexPanelAp();
        illegalFlexAp.setKey("illegalAp");
        replaceFlexAp.setKey("replaceAp");
        Map<String, List<String>> keyMap = new HashMap<>(4);
        List<String> illegalCharKeyList = new ArrayList<>(illegalCharList.size());
        List<String> replaceCharKeyList = new ArrayList<>(illegalCharList.size());
        // 遍历illegalCharList来生成FlexPanelAp内部的字段控件
        IntStream.range(0, illegalCharList.size()).forEach(i -> {
            // 创建非法字符字段控件
            FieldAp illegalCharField = createFieldAp("illegal_char" + i,
                ILLEGAL_CHAR_FIELD_NAME, "100px", String.valueOf(illegalCharList.get(i)));
            // 将控件添加到FlexPanelAp
            illegalFlexAp.getItems().add(illegalCharField);
            illegalCharKeyList.add("illegal_char" + i);
            // 创建替换字符字段控件
            FieldAp replacementCharField = createFieldAp("replacement_char" + i,
                REPLACEMENT_CHAR_FIELD_NAME, "300px", "");
            // 将控件添加到FlexPanelAp
            replaceFlexAp.getItems().add(replacementCharField);
            replaceCharKeyList.add("replacement_char" + i);

        });
        // 将键的映射放入表单参数
        keyMap.put(ILLEGAL_CHAR_FIELD_KEYS, illegalCharKeyList);
        keyMap.put(REPLACE_CHAR_FIELD_KEYS, replaceCharKeyList);
        source.setCustomParam(KEYS_MAP_CACHE, JSON.toJSONString(keyMap));

        // Panels are returned under the container keys, so callers can look them up by the target
        // container's id.
        Map<String, FlexPanelAp> containerMap = new HashMap<>(4);
        containerMap.put(ILLEGAL_CHAR_FLEX, illegalFlexAp);
        containerMap.put(REPLACE_CHAR_FLEX, replaceFlexAp);
        return containerMap;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies a TextEdit for each replacement field key, because these controls exist only at
        // runtime and have no other control instance behind them.
        Map<String, List<String>> keyMap = this.getCharKetList();
        List<String> replaceCharKeyList = keyMap.get(REPLACE_CHAR_FIELD_KEYS);
        replaceCharKeyList.forEach(key -> {
            if (StringUtils.equals(key, e.getKey())) {
                TextEdit textEdit = new TextEdit();
                textEdit.setKey(key);
                textEdit.setView(getView());
                e.setControl(textEdit);
            }
        });
    }

    // 控件更新的时候  修改子单据的值
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Reacts only to the generated replacement fields; their index suffix links each one to
        // its illegal_char field.
        if (name.startsWith("replacement_char")) {
            // 控件修改后的值
            String replace = e.getChangeSet()[0].getNewValue().toString();
            // An empty value is allowed and means "delete the character"; any other value must
            // match the utility's string pattern or the rows stay as they are.
            if (!replace.isEmpty() && !DataSetBalkReplaceUtil.STRING_PATTERN.matcher(replace).matches()) {
                getView().showTipNotification("替换值仅支持大小写英文字母、汉字、数字、下划线和小数点，请重新修改。");
                return;
            }
            // 获取控件关联的key
            String num = name.replace("replacement_char", "");
            getModel().getValue("illegal_char" + num).toString();

            // 获取子单据的值
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            // Snapshot of every row's before and after values; replace() updates this copy so that
            // successive substitutions build on each other.
            List<Map<String, String>> values = entryEntity.stream()
                .map(dynamicObject -> {
                    Map<String, String> map = new HashMap<>(4);
                    map.put("before_replace", dynamicObject.getString("before_replace"));
                    map.put("after_replace", dynamicObject.getString("after_replace"));
                    return map;
                })
                .collect(Collectors.toList());
            Map<String, List<String>> keyMap = this.getCharKetList();
            List<String> illegalCharKeyList = keyMap.get(ILLEGAL_CHAR_FIELD_KEYS);
            List<String> replaceCharKeyList = keyMap.get(REPLACE_CHAR_FIELD_KEYS);
            // Reapplies every currently valid replacement from the original strings, in field
            // order. For example, with "a#b$c", # -> "_" and $ -> "" the passes give "a_b$c" and
            // then "a_bc". Rows that contain none of the characters keep their previous after
            // value.
            for (int i = 0; i < replaceCharKeyList.size(); i++) {
                String replaceChar = getModel().getValue(replaceCharKeyList.get(i)).toString();
                // 如果字符正确 修改值是相关子单据的值
                if (replaceChar.isEmpty() || DataSetBalkReplaceUtil.STRING_PATTERN.matcher(replaceChar).matches()) {
                    String illegalChar = getModel().getValue(illegalCharKeyList.get(i)).toString();
                    replace(illegalChar, replaceChar, values);
                }
            }
            // 替换后字段的数据已经改了  最后检查 替换后的数据 并粘性的改为正确的值
            IntStream.range(0, values.size()).forEach(i -> {
                String after = getModel().getValue(AFTER_REPLACE, i).toString();
                getModel().setValue(AFTER_REPLACE, removeIllegalChars(after), i);
            });
        }
    }

    // 修改替换后的字段
    private void replace(String search, String replace, List<Map<String, String>> entryEntity) {
        // Row index i in the snapshot equals the model's entry row index, which is why setValue
        // uses i directly.
        IntStream.range(0, entryEntity.size())
            .forEach(i -> {
                Map<String, String> dynamicObject = entryEntity.get(i);
                String beforeReplace = dynamicObject.get(BEFORE_REPLACE);
                if (beforeReplace.contains(search)) {
                    String afterReplace = beforeReplace.replace(search, replace);
                    getModel().setValue(AFTER_REPLACE, afterReplace, i);
                    // Writing the result back into the snapshot's before value makes the next
                    // character's replacement start from this output rather than the original
                    // string.
                    dynamicObject.put(BEFORE_REPLACE, afterReplace);
                }
            });
    }

    private void registerDynamicProps(MainEntityType newMainType) {
        Map<String, List<String>> keyMap = this.getCharKetList();
        List<String> illegalCharKeyList = keyMap.get(ILLEGAL_CHAR_FIELD_KEYS);
        List<String> replaceCharKeyList = keyMap.get(REPLACE_CHAR_FIELD_KEYS);
        illegalCharKeyList.forEach(key -> {
            TextProp textProp = registerTextProp(key);
            newMainType.registerSimpleProperty(textProp);
        });
        replaceCharKeyList.forEach(key -> {
            TextProp textProp = registerTextProp(key);
            newMainType.registerSimpleProperty(textProp);
        });
    }

    // 从页面缓存读取字段key映射
    private Map<String, List<String>> getCharKetList() {
        // Reads the JSON key map that getEntityType cached; a parse failure is rethrown as a
        // RuntimeException.
        String keys = getView().getPageCache().get(KEYS_MAP_CACHE);
        Map<String, List<String>> keyMap = null;
        try {
            keyMap = objectMapper.readValue(keys,
                new TypeReference<HashMap<String, List<String>>>() {
                });
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return keyMap;
    }

    @NotNull
    private static TextProp registerTextProp(String key) {
        TextProp textProp = new TextProp();
        textProp.setName(key);
        textProp.setDisplayName(new LocaleString(key));
        // The dynamic properties are DB-ignored, so their values live only in the form model and
        // are not stored.
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

    private FieldAp createFieldAp(String key, LocaleString name, String width, String value) {
        // 创建一个 FieldAp 控件
        FieldAp field = new FieldAp();
        // Field and control share the key, which is the name of the dynamic property registered
        // for it.
        field.setId(key);
        field.setKey(key);
        field.setName(name);
        field.setFireUpdEvt(true);
        field.setHeight(new LocaleString("30px"));
        field.setWidth(new LocaleString(width));
        field.setShowTitle(false);
        // 创建一个 TextField 字段
        field.setFieldStyle(2);
        TextField textField = new TextField();
        textField.setId(key);
        textField.setKey(key);
        // 设置 TextField 的默认值
        textField.setDefValue(value);
        // 将 TextField 添加到 FieldAp 控件中
        field.setField(textField);
        // 返回设置好的 FieldAp 控件
        return field;
    }

    /**
     * Null passes through unchanged; otherwise every match of the utility's character pattern is
     * deleted.
     */
    private static String removeIllegalChars(String str) {
        if (str == null) {
            return null;
        }
        return DataSetBalkReplaceUtil.CHARACTER_PATTERN.matcher(str).replaceAll("");
    }

    /**
     * Applies removeIllegalChars to each element and returns a new list, keeping nulls as null.
     */
    private static List<String> filterList(List<String> list) {
        return list.stream()
            .map(DataSetReplaceIllegalCharPlugin::removeIllegalChars)
            .collect(Collectors.toList());
    }
}
