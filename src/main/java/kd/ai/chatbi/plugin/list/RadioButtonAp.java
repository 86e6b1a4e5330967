/*
 * Button metadata with a checked flag that chooses between two inline CSS styles, each encoded
 * through CustomStyle.styleToCustomStyle. RadioButtonGroup sets the flag so that it matches the
 * group's current key.
 */
package kd.ai.chatbi.plugin.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.ButtonAp;

/**
 * 单选按钮
 */
public class RadioButtonAp extends ButtonAp {
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    private RadioButtonAp() {
    }

    /**
     * The key is used as both the control id and the control key.
     */
    public RadioButtonAp(String key, LocaleString name, String operateKey) {
        setId(key);
        setKey(key);
        setName(name);
        setOperationKey(operateKey);
    }

    /**
     * The style is rebuilt on every call, so it follows whatever checked holds at call time.
     */
    public String getCustomeStyles() {
        if (this.checked) {
            return getCheckedCustomStyle();
        } else {
            return getUnCheckedCustomStyle();
        }

    }

    //选中状态的按钮css样式
    private String getCheckedCustomStyle() {
        // Differs from the unchecked style by a 2px theme-coloured border, theme-coloured text,
        // weight 600 and a stronger shadow (15% against 8%).
        StringBuilder cssStyle = new StringBuilder();
        cssStyle.append(
            "${\n" +
                "    height: 28px;\n" +
                "    min-width: 76px !important;\n" +
                "    background: #FFFFFF;\n" +
                "    border: 2px solid var(--theme-color);\n" +
                "    box-shadow: 0px 1px 8px 0px rgb(0 0 0 / 15%);\n" +
                "    border-radius: 16px;\n" +
                "    color: var(--theme-color);\n" +
                "    font-family: MicrosoftYaHeiSemibold;\n" +
                "    font-size: 14px;\n" +
                "    letter-spacing: 0;\n" +
                "    text-align: center;\n" +
                "    line-height: 21px;\n" +
                "    font-weight: 600;\n" +
                "    margin-right:16px;\n" +
                "}"
        );

        return CustomStyle.styleToCustomStyle(cssStyle.toString());
    }

    //未选中状态的按钮css样式
    private String getUnCheckedCustomStyle() {

        // No border, grey #666666 text at weight 400; height, minimum width, radius and margin
        // match the checked style, so toggling does not shift the layout.
        StringBuilder cssStyle = new StringBuilder();
        cssStyle.append(
            "${\n" +
                "    height: 28px;\n" +
                "    min-width: 76px !important;\n" +
                "    background: #FFFFFF;\n" +
                "    box-shadow: 0px 2px 8px 0px rgb(0 0 0 / 8%);\n" +
                "    border-radius: 16px;\n" +
                "    font-family: MicrosoftYaHei;\n" +
                "    font-size: 14px;\n" +
                "    color: #666666;\n" +
                "    letter-spacing: 0;\n" +
                "    text-align: center;\n" +
                "    line-height: 21px;\n" +
                "    font-weight: 400;\n" +
                "    border: none;\n" +
                "    margin-right:16px;\n" +
                "}"
        );

        return CustomStyle.styleToCustomStyle(cssStyle.toString());
    }
}
