package com.alnora.training.service.interf;

/**
 * The result is untyped, so callers must cast it to the type the operation produces.
 */
public interface ResultCallback {
    /**
     * 回调方法
     * @param result 执行操作后返回的对象
     */
    void onResult(Object result);
}
