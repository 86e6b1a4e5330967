/*
 * Before the save operation runs on the rule form, copies the ruledetail_tag field value into
 * ruledetail, so ruledetail holds the tag's value at save time.
 */
package kd.ai.chatbi.plugin.agent;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AgentRuleFormPlugin extends AbstractFormPlugin{
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String optKey = (String)args.getVarMap().get("source.operateKey");
		if("save".equals(optKey)) {
			String ruleDetailTag = (String)this.getModel().getValue("ruledetail_tag");
			this.getModel().setValue("ruledetail",ruleDetailTag);
		}
	}
}
