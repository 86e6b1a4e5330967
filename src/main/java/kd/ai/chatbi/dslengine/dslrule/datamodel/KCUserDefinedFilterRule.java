/*
 * User-defined filter rule built by Jackson when ruleType is "KCUserDefinedFilter"; it adds a
 * nickname and a list of name/value UpdatedWhere pairs to Rule's shared fields.
 */
package kd.ai.chatbi.dslengine.dslrule.datamodel;

import java.util.List;

public class KCUserDefinedFilterRule extends Rule {
    private String nickName;
    private List<UpdatedWhere> updatedWheres;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public List<UpdatedWhere> getUpdatedWheres() {
        return updatedWheres;
    }

    public void setUpdatedWheres(List<UpdatedWhere> updatedWheres) {
        this.updatedWheres = updatedWheres;
    }
}
