/*
 * Parses a text response body as JSON with fastjson into the handler's target type and passes the
 * result to overridable hooks. onSuccessWithArgs gets it when the handler was built with extra
 * arguments, otherwise onSuccessObject does. Transport failures and bodies that parse to null go
 * to onError instead.
 */
package com.norvivel.core.services.http;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.TextHttpResponseHandler;
import com.norvivel.core.utils.GenericTypeUtils;
import com.norvivel.core.utils.ServiceConfig;

import cz.msebera.android.httpclient.Header;

import java.util.List;

/**
 * HTTP 响应(JSON)
 * 
 */
public class JsonResponseHandler<T> extends TextHttpResponseHandler{

	public static final int MODE_SINGLE = 0;
    public static final int MODE_LIST = 1;
    
    private Class type;
    
    private Object[] args;
    
    public JsonResponseHandler() {
    }
    
    
    /**
     * Chosen over the varargs constructor when a single Class is passed, since overload resolution
     * prefers matches that need no varargs.
     */
    public JsonResponseHandler(Class type) {
    	this.type = type;
    }
    
    public JsonResponseHandler(Object... args) {
    	this.args = args;
    }

    @Override
	public void onSuccess(final int statusCode, final Header[] headers, final String content) {
		ServiceConfig.log(content);
		// Without an explicit type, the first generic argument of the concrete subclass is used,
		// so the handler must be subclassed, for example new JsonResponseHandler<User>(){}.
		if(type==null){
        	type = GenericTypeUtils.getFirstGenericArgument(getClass());
        }
		Object object;
		if(type.isAssignableFrom(List.class)){
			object = JSON.parseArray(content, GenericTypeUtils.getGetterReturnType(type));
		}else{
			object = JSON.parseObject(content, type);
		}
		
		if (object == null) {
			onError("返回对象为空.");
		} else {
			if (args != null) {
				onSuccessWithArgs(statusCode, (T)object, args);
			} else {
				onSuccessObject(statusCode, (T)object);
			}
		}

    }

	public void onSuccessWithArgs(int statusCode, T object, Object... args) {
	}

	public void onSuccessObject(int statusCode, T object) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		ServiceConfig.logError("[HttpResponseHandler]" + throwable.getMessage());
		onError(throwable.getMessage());
    }
	
	public void onError(String error){
	}
}
