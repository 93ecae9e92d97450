package com.norvivel.core.bean;

/**
 * 接口操作结果：code (0 = 成功) 与提示信息，不带数据
 */
public class Result extends Entity {

    private static final long serialVersionUID = 1L;
}
