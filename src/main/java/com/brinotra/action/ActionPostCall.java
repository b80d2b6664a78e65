/*
 * Completion callback for an action: subclasses implement success, and onError by default prints
 * the getErrer text to standard error.
 */
package com.brinotra.action;

public abstract class ActionPostCall {
	/**
	 * 不捕获 ActionSupport.getErrer()的异常，
	 * 用户也可以重写本方法进行错误处理！
	 * @param action
	 */
	public void onError(ActionSupport action) {
		String einfo=action.getErrer();
		System.err.println( einfo );
	}
	
	public abstract void success(ActionSupport action);
}
