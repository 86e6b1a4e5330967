/*
 * Hosts an H5 chat page by pointing the iframeap iframe at the webchat_path config value, or at a
 * relative default path when none is configured.
 */
package kd.ai.chatbi.plugin;

import java.util.EventObject;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description 容纳H5页面的页面
 */
public class ChatBiHomePagePlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        String webpath = ChatBiConfig.getConfigValue("webchat_path", "./kingdee/chatbi/webbi/webindex.html");
        super.afterBindData(e);

        IFrame iframe = this.getView().getControl("iframeap");
        iframe.setSrc(webpath);
    }
}
