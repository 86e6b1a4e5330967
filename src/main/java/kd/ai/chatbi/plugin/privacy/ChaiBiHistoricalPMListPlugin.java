/*
 * Shows the saved records that match one creator and one code, with each creator's name and phone
 * masked. The caller passes both values as strings in the "data" custom parameter of the form.
 * setFilter adds a filter built from them on top of the standard filters.
 * beforeCreateListDataProvider installs BillListDataProvider, so every page the list loads is
 * masked row by row before it is shown.
 */
package kd.ai.chatbi.plugin.privacy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class ChaiBiHistoricalPMListPlugin extends AbstractListPlugin {

    /**
     * One shared Jackson mapper, used only to turn the "data" custom parameter into a string map.
     */
    private  static final ObjectMapper objectMapper = new ObjectMapper();



    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();

        QFilter qFilter= getqFilter();
        qFilters.add(qFilter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 返回自定义的数据提供者
        args.setListDataProvider(new BillListDataProvider());
    }

    /**
     * Needs both "createrfield" and "code" in the parameter map. The creator value is parsed as a
     * long id, and both conditions must hold for a row to be kept.
     */
    private QFilter getqFilter() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        Object data= formShowParameter.getCustomParam("data");
        Map<String, String> param = objectMapper.convertValue(data, Map.class);
        QFilter qFilter0= new QFilter("createrfield", "=", Long.parseLong(param.get("createrfield")));
        QFilter qFilter1= new QFilter("code","=",param.get("code"));
        return qFilter0.and(qFilter1);
    }

    /**
     * Wraps the standard provider. It fetches the requested page first and then masks the creator
     * reference in each row, so filtering and paging still run on the real data.
     */
    public static class BillListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
           DynamicObjectCollection rows= super.getData(start, limit);
            rows.forEach(dynamicObject -> {
                // 获取动态对象的属性值
                DynamicObject creator= dynamicObject.getDynamicObject("createrfield");

                // 替换为脱敏后的值
             dynamicObject.set("createrfield",createDesensitize(creator));
            });
            return rows;
        }

        /**
         * Edits a clone from CloneUtils rather than the loaded reference, and that clone is then
         * set into the row. A null creator stays null.
         */
        private DynamicObject createDesensitize(DynamicObject source) {
            if(source==null){return null;}
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject cloned = (DynamicObject)cloneUtils.clone(source);

            cloned.set("phone", desensitizePhone(source.get("phone").toString()));
            cloned.set("name", desensitizeName(source.get("name").toString()));
            return  cloned;
        }

        /**
         * Keeps only the first character and puts one star in place of each remaining character,
         * so "abc" becomes "a**". Null or empty input gives an empty string.
         */
        private  String desensitizeName(String name) {
            if (name == null || name.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(name.charAt(0));
            for (int i = 1; i < name.length(); i++) {
                sb.append("*");
            }
            return sb.toString();
        }
        /**
         * Keeps the first three characters and everything from index 7, so "13812345678" becomes
         * "138****5678". Values shorter than seven characters become four stars.
         */
        private  String desensitizePhone(String phone) {
            if (phone == null || phone.isEmpty()) {
                return phone;
            }
            if (phone.length() < 7) {
                return "****";
            }
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }

    }




}
