// Stand-in for the general ledger's balance service (fi/gl BalanceService), reached through service dispatch.
// getBalance takes the query as JSON (orgId, bookTypeId, currencyId, periodId, accountAssgrp = {account id: [{flex
// field: dimension value}]}, selector) and answers a JSON array: per account with balances, the account id and each
// selected amount (decimal fields) summed over the store's gl_balance rows of that org, book type, period, account and currency
// (currencyId 0: every currency) whose dimension values (held under their flex field names) match one of the
// account's dimension maps.
package kd.fi.gl.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BalanceServiceImpl {

    public String getBalance(String param) {
        JSONObject query = JSON.parseObject(param);
        JSONObject accountAssgrp = query.getJSONObject("accountAssgrp");
        List<Map<String, Object>> balances = new ArrayList<>();
        for (String account : accountAssgrp.keySet()) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", query.getLong("orgId")));
            filters.add(new QFilter("booktype", "=", query.getLong("bookTypeId")));
            filters.add(new QFilter("period", "=", Long.valueOf(query.getString("periodId"))));
            filters.add(new QFilter("account", "=", Long.valueOf(account)));
            if (query.getLongValue("currencyId") != 0L) {
                filters.add(new QFilter("currency", "=", query.getLong("currencyId")));
            }
            Map<String, Object> balance = null;
            for (DynamicObject row : BusinessDataServiceHelper.load("gl_balance", null, filters.toArray(new QFilter[0]))) {
                if (!matches(row, accountAssgrp.getJSONArray(account))) {
                    continue;
                }
                if (balance == null) {
                    balance = new LinkedHashMap<>();
                    balance.put("account", Long.valueOf(account));
                    balances.add(balance);
                }
                for (Object field : query.getJSONArray("selector")) {
                    Object value = row.get((String) field);
                    if (value instanceof BigDecimal) {
                        BigDecimal sum = (BigDecimal) balance.getOrDefault(field, BigDecimal.ZERO);
                        balance.put((String) field, sum.add((BigDecimal) value));
                    }
                }
            }
        }
        return JSON.toJSONString(balances);
    }

    private static boolean matches(DynamicObject row, JSONArray dimensionMaps) {
        for (Object dimensions : dimensionMaps) {
            boolean all = true;
            for (Map.Entry<String, Object> e : ((JSONObject) dimensions).entrySet()) {
                all &= Objects.equals(DataStore.key(row.get(e.getKey())), DataStore.key(e.getValue()));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
