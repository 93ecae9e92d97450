/*
 * Reads the type arguments a class passes to its direct generic superclass, for example Bar for
 * class Foo extends Base<Bar>. An out-of-range index, a superclass without type arguments or an
 * argument that is not a plain class gives Object.class, not an exception.
 */
package com.norvivel.core.utils;

import com.norvivel.core.bean.Page;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GenericTypeUtils {
	/**
	 * The first generic argument must declare a public no-argument get(). Otherwise an
	 * IllegalArgumentException names the missing method.
	 */
	public static Class getGetterReturnType(Class entityClass)  {
		Method method=null;
		try {
			 // getMethod also finds a public get() that the argument class inherits.
			 method= getFirstGenericArgument(
					entityClass).getMethod("get");
		}catch (NoSuchMethodException e){
			throw new IllegalArgumentException(e);
		}
		return method.getReturnType();
	}
	public static Class getFirstGenericArgument(Class entityClass){
		return getGenericArgument(entityClass,0);
	}
	@SuppressWarnings("rawtypes")
	public static Class getGenericArgument(Class clazz,int index) throws IndexOutOfBoundsException {
		Class real;
		Type genType = clazz.getGenericSuperclass();
		if(!(genType instanceof ParameterizedType)) {
			real=Object.class;
		}else{
			Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
			// Unlike the strict variant, an argument whose string form equals the given Page class
			// name maps to the local Page class.
			real= index >= params.length || index<0? Object.class : StringUtils.isEqual(params[index].toString(),"com.alnora.training.bean.Page")?Page.class:!(params[index] instanceof Class)?Object.class:((Class) params[index]);
		}
		return real;

	}
	@SuppressWarnings("rawtypes")
	public static Class getGenericArgumentStrict(Class clazz,int index) throws IndexOutOfBoundsException {
		Class real;
		Type genType = clazz.getGenericSuperclass();
		if(!(genType instanceof ParameterizedType)) {
			real=Object.class;
		}else{
			Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
			// A parameterized argument such as List<String> is not a Class, so it yields
			// Object.class.
			real= index >= params.length || index<0? Object.class :!(params[index] instanceof Class)?Object.class:((Class) params[index]);
		}
		return real;

	}
}
