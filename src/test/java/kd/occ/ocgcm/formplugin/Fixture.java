package kd.occ.ocgcm.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Base records the tests play the host with: an org with its currency and rate table, and shops.
 */
public class Fixture {

    public final DynamicObject currency;
    public final DynamicObject rateTable;
    public final DynamicObject org;
    public final DynamicObject shop;

    /** A fresh store holding an org (currency, rate table) and one enabled shop, the request set to the org. */
    public Fixture() {
        Store.clear();
        currency = save("bd_currency", "number", "CNY", "name", "CNY");
        rateTable = save("bd_exratetable", "number", "ER01", "name", "Rates");
        org = save("bos_org", "number", "O01", "name", "Org", "currency", currency, "exratetable", rateTable);
        shop = shop("S01", currency, "1");
        RequestContext.set(new RequestContext("tester", (Long) org.getPkValue()));
    }

    public DynamicObject shop(String number, DynamicObject shopCurrency, String enable) {
        return save("ocdbd_channel", "number", number, "name", number, "saleorg", org, "currency", shopCurrency, "enable", enable);
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
