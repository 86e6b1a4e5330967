/*
 * Holds one dimension value and a link to the value above it, so calling getSuperior() repeatedly
 * walks up the hierarchy until a null superior ends the chain.
 */
package kd.ai.chatbi.common.entity;

/**
 * A dimension value with the chain of its superiors in the model's dimension hierarchy.
 */
public class UserIdentityTree {
    private String dimension;
    private String value;
    /**
     * Null for a value with nothing above it; every other node points one level up.
     */
    private UserIdentityTree superior;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public UserIdentityTree getSuperior() {
        return superior;
    }

    public void setSuperior(UserIdentityTree superior) {
        this.superior = superior;
    }
}
