// Stand-in for the invoice cloud's input service (imc/rim InputService), reached through service dispatch: the
// invoices of an expense bill, from the store's rim_expense_invoice rows (one row per invoice an expense uses:
// expenseid, expensenum, status, serialno, invoice = the invoice's fields as JSON); each invoice's expenseInfo lists
// every expense whose row has its serialno.
package kd.imc.rim.mservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InputServiceImpl {

    private static final String ENTITY = "rim_expense_invoice";

    public JSONObject queryInvoiceByExpenseId(String expenseId) {
        JSONArray data = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "serialno,invoice",
                new QFilter[] {new QFilter("expenseid", "=", expenseId)})) {
            JSONObject invoice = JSONObject.parseObject(row.getString("invoice"));
            invoice.put("serialNo", row.getString("serialno"));
            JSONArray users = new JSONArray();
            for (DynamicObject use : QueryServiceHelper.query(ENTITY, "expenseid,expensenum,status",
                    new QFilter[] {new QFilter("serialno", "=", row.getString("serialno"))})) {
                JSONObject info = new JSONObject();
                info.put("expenseId", use.getString("expenseid"));
                info.put("expenseNum", use.getString("expensenum"));
                info.put("status", use.getString("status"));
                users.add(info);
            }
            invoice.put("expenseInfo", users);
            data.add(invoice);
        }
        JSONObject result = new JSONObject();
        result.put("errcode", "0000");
        result.put("data", data);
        return result;
    }
}
