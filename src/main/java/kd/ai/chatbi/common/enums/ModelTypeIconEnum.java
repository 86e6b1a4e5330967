/*
 * Recognises the form model types that may serve as business-object sources and gives each a
 * Chinese display name. Both public methods rest on the private find, which scans values() for an
 * exact match.
 */
package kd.ai.chatbi.common.enums;

/**
 * Model types of host forms (bos_formmeta.modeltype) that can serve as business-object sources.
 */
public enum ModelTypeIconEnum {
    BILL("BillFormModel", "单据"),
    BASE_DATA("BaseFormModel", "基础资料");

    private final String type;
    private final String name;

    ModelTypeIconEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * True only for "BillFormModel" and "BaseFormModel"; the match is case-sensitive and a null
     * type gives false.
     */
    public static boolean isSupport(String modelType) {
        return find(modelType) != null;
    }

    /**
     * The display name of the model type, or "" for an unsupported type.
     */
    public static String getNameByType(String modelType) {
        ModelTypeIconEnum type = find(modelType);
        // "BillFormModel" gives "单据"; any other type, null included, gives "" rather than null.
        return type == null ? "" : type.name;
    }

    /**
     * equals runs on the constant's type, so a null modelType never throws.
     */
    private static ModelTypeIconEnum find(String modelType) {
        for (ModelTypeIconEnum type : values()) {
            if (type.type.equals(modelType)) {
                return type;
            }
        }
        return null;
    }
}
