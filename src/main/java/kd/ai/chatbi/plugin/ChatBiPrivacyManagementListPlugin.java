/*
 * Masks the creator's personal data in a list of chatbi_privacy_agreement records and adds two row
 * operations. The list uses its own data provider: on each fetched page the creator field is
 * swapped for a masked copy, with the name cut to its first character and the phone partly
 * starred. setFilter narrows the list to rows whose ishistorical is "A". After "inspect", the
 * selected record's creator id and code are passed to a nonmodal list of chatbi_historical_pm.
 * After "privacy", the view opens the record's stored url.
 */
package kd.ai.chatbi.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChatBiPrivacyManagementListPlugin extends AbstractListPlugin {
    private static final String CHATBI_LEGAL_DOCUMENT = "chatbi_privacy_agreement";
    /**
     * Wraps the standard list provider, so masking is applied to every page the list fetches and
     * never to the stored records.
     */
    public static class BillListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // A null creator stays null, because createDesensitize returns null for it.
            rows.forEach(dynamicObject -> {
                DynamicObject creator = dynamicObject.getDynamicObject("createrfield");
                dynamicObject.set("createrfield",createDesensitize(creator));
            });
            return rows;
        }

        /**
         * Returns a masked copy, so the object the row referred to keeps its real name and phone;
         * only the row's reference is replaced by the copy.
         */
        private DynamicObject createDesensitize(DynamicObject source) {
            if (source == null) {
                return null;
            }
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject cloned = (DynamicObject) cloneUtils.clone(source);
            Object phone = source.get("phone");
            Object name = source.get("name");
            cloned.set("phone",desensitizePhone(phone == null ? null : phone.toString()));
            cloned.set("name",desensitizeName(name == null ? null : name.toString()));
            return cloned;
        }

        /**
         * Keeps the first character and adds one star for each remaining character, so "Alice"
         * becomes "A****". Null or empty gives an empty string, unlike desensitizePhone, which
         * returns them unchanged.
         */
        private String desensitizeName(String name) {
            if(name == null || name.isEmpty()){
                return "";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(name.charAt(0));
            for(int i=1;i<name.length();i++){
                sb.append("*");
            }
            return sb.toString();

        }

        /**
         * Keeps the first three characters and everything from index 7, and puts four stars in
         * between. So "12345678901" becomes "123****8901". Null and empty are returned unchanged.
         * Values shorter than seven characters become four stars.
         */
        private String desensitizePhone(String phone) {
            if(phone == null || phone.isEmpty()){
                return phone;
            }
            if(phone.length() < 7){
                return "****";
            }
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Installing the provider here, before the list builds its data source, is what makes
        // getData above run for each page.
        args.setListDataProvider(new BillListDataProvider());
    }

    @Override
    public void setFilter(SetFilterEvent args) {
        // super runs first so the filters it adds are kept, and the ishistorical condition is
        // appended to them.
        super.setFilter(args);
        List<QFilter> qFilters = args.getQFilters();
        QFilter qFilter = new QFilter("ishistorical", "=", "A");
        qFilters.add(qFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if("inspect".equals(args.getOperateKey())){
            IListView view = ((IListView)this.getView());
            ListSelectedRow listSelectedRow = view.getCurrentSelectedRowInfo();
            // Both operations need a current row; without one they do nothing.
            if (listSelectedRow == null) {
                return;
            }
            Object pkId = listSelectedRow.getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, CHATBI_LEGAL_DOCUMENT);
            IFormView iview = this.getView();
            ListShowParameter showParameter = new ListShowParameter();
            Map<String, String> data = new HashMap<>(2);
            // The creator goes in as its id converted to a string, and the code as a plain string,
            // both inside the "data" custom parameter of the opened list.
            data.put("createrfield", String.valueOf(dynamicObject.getDynamicObject("createrfield").getLong("id")));
            data.put("code",dynamicObject.getString("code"));
            showParameter.setCustomParam("data", data);
            showParameter.setFormId("bos_listf7");
            showParameter.setBillFormId("chatbi_historical_pm");
            // Opens nonmodal, in a fixed frame of 1100 by 650 pixels.
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            StyleCss sty = new StyleCss();
            sty.setHeight("650px");
            sty.setWidth("1100px");
            showParameter.getOpenStyle().setInlineStyleCss(sty);
            iview.showForm(showParameter);
        } else if ("privacy".equals(args.getOperateKey())) {
            IListView view = ((IListView)this.getView());
            ListSelectedRow listSelectedRow = view.getCurrentSelectedRowInfo();
            if (listSelectedRow == null) {
                return;
            }
            Object pkId = listSelectedRow.getPrimaryKeyValue();

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, CHATBI_LEGAL_DOCUMENT);
            // The url comes from the freshly loaded record, not from the masked list row.
            String url = dynamicObject.get("url").toString();
            this.getView().openUrl(url);
        }
    }
}
