/*
 * Immutable holder for one fragment page: its tag, display label, the class to instantiate and the
 * argument Bundle handed to it, all fixed once by the constructor.
 */
package com.alnora.training.bean;

import android.os.Bundle;

/** Fragment标识*/
public final class FragmentSpec {
    /** 标签 */
    public final String tag;
    /** 标题 */
    public final String label;
    /** Fragment Clazz*/
    public final Class<?> pageClass;
    /** Fragment传入参数 */
    public final Bundle args;
 
    /**
     * 构造
     * @param tag tag
     * @param label label
     * @param pageClass 页面对象
     * @param args 传入参数
     */
    public FragmentSpec(String tag, String label, Class<?> pageClass, Bundle args) {
        this.tag = tag;
        this.label = label;
        this.pageClass = pageClass;
        this.args = args;
    }
}
