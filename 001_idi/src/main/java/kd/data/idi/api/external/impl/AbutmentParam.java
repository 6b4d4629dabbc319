package kd.data.idi.api.external.impl;

/**
 * @Description 外部API对接参数，不同的对接（快递100等）实现各自的属性
 */
public class AbutmentParam {
}
