package kd.occ.ocbase.business.helper.changemodel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * An org's currency and rate table, and the exchange rate between two currencies.
 */
public class CurrencyHelper {

    public static DynamicObject getCurrency(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("currency");
    }

    public static DynamicObject getExRateTable(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("exratetable");
    }

    /**
     * 1 for the same currency, else the rate of the table's latest entry for the pair that is
     * already in effect; null when there is none.
     */
    public static BigDecimal getExChangeRate(Long fromCurrencyId, Long toCurrencyId, Long tableId) {
        if (fromCurrencyId != null && fromCurrencyId.equals(toCurrencyId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", tableId)
                .and("currency", "=", fromCurrencyId)
                .and("tocurrency", "=", toCurrencyId)
                .and("effectdate", "<=", TimeServiceHelper.now());
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "rate,effectdate", filter.toArray());
        DynamicObject latest = null;
        for (DynamicObject rate : rates) {
            Date effectDate = rate.getDate("effectdate");
            if (latest == null || !effectDate.before(latest.getDate("effectdate"))) {
                latest = rate;
            }
        }
        return latest == null ? null : latest.getBigDecimal("rate");
    }
}
