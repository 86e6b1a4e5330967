/*
 * Holds the setup of a card list: a localized title, toolbar items and one group of filter radio
 * buttons, with lookups of a toolbar item or radio button by key. The toolbar list is created on
 * first access, but the radio group is not, so a group must be set before getRadioButton is
 * called.
 */
package kd.ai.chatbi.plugin.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.BarItemAp;

/**
 * 卡片列表配置类
 */
public class CardListConfig implements Serializable {
    private LocaleString title;
    private List<BarItemAp> barItems;
    public RadioButtonGroup filterRadioButtonGroup;


    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public List<BarItemAp> getBarItems() {
        // The list is created on first access so callers can add items straight to the returned
        // list, and lookups never see null.
        if (barItems == null) {
            barItems = new ArrayList<>();
        }
        return barItems;
    }

    public void setBarItems(List<BarItemAp> barItems) {
        this.barItems = barItems;
    }

    public RadioButtonGroup getFilterRadioButtonGroup() {
        return filterRadioButtonGroup;
    }

    public void setFilterRadioButtonGroup(RadioButtonGroup filterRadioButtonGroup) {
        this.filterRadioButtonGroup = filterRadioButtonGroup;
    }

    /**
     * Linear scan by key that returns the first match if keys repeat, or null when no item
     * matches.
     */
    public BarItemAp getBarItem(String key) {
        List<BarItemAp> barItemApList = getBarItems();
        for (BarItemAp barItemAp : barItemApList) {
            if (barItemAp.getKey().equals(key)) {
                return barItemAp;
            }
        }
        return null;
    }

    /**
     * Searches the buttons of the filter group in insertion order and returns the first key match,
     * or null when none matches.
     */
    public RadioButtonAp getRadioButton(String key) {
        List<RadioButtonAp> radioButtonApList = getFilterRadioButtonGroup().getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            if (radioButtonAp.getKey().equals(key)) {
                return radioButtonAp;
            }
        }
        return null;
    }

}
