/*
 * Loads the chat web page into the iframeap frame after data binding, using the webchat_path
 * config value with the given relative webindex.html path as default.
 */
package kd.ai.chatbi.plugin;

import java.util.EventObject;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CbiDataQueryPageFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        String webpath = ChatBiConfig.getConfigValue("webchat_path", "./kingdee/chatbi/webbi/webindex.html");
        super.afterBindData(e);
        IFrame iframe = (IFrame) this.getView().getControl("iframeap");
        iframe.setSrc(webpath);
    }
}
