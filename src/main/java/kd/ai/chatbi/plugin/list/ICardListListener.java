/*
 * Callbacks for filling in a card list's setup and for supplying filters when a radio button is
 * checked.
 */
package kd.ai.chatbi.plugin.list;

/**
 * 卡片列表回调
 */
public interface ICardListListener {

    void onInitCardListConfig(CardListConfig cardListConfig);

    void onRadioButtonCheckFilter(RadioButtonFilterEvent event);
}
