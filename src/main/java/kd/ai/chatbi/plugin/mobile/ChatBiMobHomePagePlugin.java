/*
 * After the mobile page binds its data, reads the web chat page path from config key
 * "webchat_path", passing a relative bundled page as the default, and loads that path into the
 * "iframeap" iframe control.
 */
package kd.ai.chatbi.plugin.mobile;

import java.util.EventObject;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class ChatBiMobHomePagePlugin extends AbstractMobFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
		String webpath = ChatBiConfig.getConfigValue("webchat_path", "./kingdee/chatbi/webbi/webindex.html");
		super.afterBindData(e);
		IFrame iframe = (IFrame) this.getView().getControl("iframeap");
		iframe.setSrc(webpath);
    }

}
