/*
 * Entry point for batch courier lookups; getInstance returns a new CourierServiceImpl on each
 * call.
 */
package kd.data.idi.engine.courier.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 快递查询接口
 *
 */
public interface ICourierService {

    List<DynamicObject> query(List<CourierParam> params);

    static ICourierService getInstance() {
        return new CourierServiceImpl();
    }

}
