// Stand-in for the budget's control service (epm/eb BgControlService), reached through service dispatch.
// queryBalance takes a bill and answers {"balance": ...}: the budget still available to bills of its type, the
// budgeted amounts less the amounts used over the store's eb_bgbalance rows of that type (entitynumber, amount,
// used), in two decimals.
package kd.epm.eb.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BgControlServiceImpl {

    public String queryBalance(DynamicObject bill) {
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject row : BusinessDataServiceHelper.load("eb_bgbalance", null,
                new QFilter[] {new QFilter("entitynumber", "=", bill.getDataEntityType().getName())})) {
            balance = balance.add(amount(row, "amount")).subtract(amount(row, "used"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("balance", balance.setScale(2, RoundingMode.HALF_UP));
        return JSON.toJSONString(result);
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
