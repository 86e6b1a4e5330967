/*
 * Rule built by Jackson when ruleType is "RelateMetric", with the same user field and updated
 * field lists as NARule and NVRule; only the type code tells them apart.
 */
package kd.ai.chatbi.dslengine.dslrule.datamodel;

import java.util.List;

public class RelateMetricRule extends Rule {
    private List<UserField> userFields;
    private List<UpdatedField> updatedFields;

    public List<UserField> getUserFields() {
        return userFields;
    }

    public void setUserFields(List<UserField> userFields) {
        this.userFields = userFields;
    }

    public List<UpdatedField> getUpdatedFields() {
        return updatedFields;
    }

    public void setUpdatedFields(List<UpdatedField> updatedFields) {
        this.updatedFields = updatedFields;
    }
}
