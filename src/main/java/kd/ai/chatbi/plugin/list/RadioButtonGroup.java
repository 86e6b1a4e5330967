/*
 * Keeps an ordered list of radio buttons and the key of the checked one, and keeps each button's
 * checked flag in line with that key. Adding a button that is already checked makes it current and
 * unchecks the others. updateControlMetadata sends each button's createControl map to the view
 * under the button's key, so the view shows the current flags.
 */
package kd.ai.chatbi.plugin.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/**
 * 一组单选按钮
 */
public class RadioButtonGroup {
    //当前选中的控件标识
    private String currentCheckButtonKey;
    private List<RadioButtonAp> buttonApList;

    public String getCurrentCheckButtonKey() {
        return currentCheckButtonKey;
    }

    /**
     * Each button's flag is reset by comparing keys; with keys a, b, c and "b", only b stays
     * checked, and a key not in the list unchecks all of them.
     */
    public void setCurrentCheckButtonKey(String currentCheckButtonKey) {
        this.currentCheckButtonKey = currentCheckButtonKey;
        List<RadioButtonAp> radioButtonApList = getButtonApList();
        for(RadioButtonAp buttonAp : radioButtonApList){
            buttonAp.setChecked(buttonAp.getKey().equals(currentCheckButtonKey));
        }
    }

    public List<RadioButtonAp> getButtonApList() {
        if(buttonApList == null) {
            buttonApList = new ArrayList<>(1);
        }
        return buttonApList;
    }

    public void addButton(RadioButtonAp buttonAp){
        getButtonApList().add(buttonAp);
        // A later checked button takes over from an earlier one, because setCurrentCheckButtonKey
        // clears the others.
        if(buttonAp.isChecked()){
            setCurrentCheckButtonKey(buttonAp.getKey());
        }
    }

    public void addButton(String key, LocaleString name, String operateKey){
        RadioButtonAp buttonAp = new RadioButtonAp(key, name, operateKey);
        this.addButton(buttonAp);
    }

    /**
     * Call this after the checked key changes so that the view gets each button's metadata as
     * built from its current flag.
     */
    public void updateControlMetadata(IFormView view){
        List<RadioButtonAp> radioButtonApList = getButtonApList();

        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            Map<String, Object> map = radioButtonAp.createControl();
            view.updateControlMetadata(radioButtonAp.getKey(), map);
        }
    }
}
