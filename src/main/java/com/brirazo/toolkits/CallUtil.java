package com.brirazo.toolkits;

import com.brirazo.ShareLogit;

import java.lang.reflect.Field;

public class CallUtil {
	public interface MaskTask {
		void run() throws Throwable;
	}
	public interface ParamTask {
		void run(Object... params) throws Throwable;
	}

	// true when the task ran without throwing
	public static boolean maskCall(MaskTask task, boolean logErr) {
		try {
			task.run();
			return true;
		} catch (Throwable e) {
			if (logErr) {
				ShareLogit.error("调用异常[" + task.getClass().getName() + "]", e);
			}
			return false;
		}
	}
	public static boolean paramCall(ParamTask task, boolean logErr, Object... params) {
		try {
			task.run(params);
			return true;
		} catch (Throwable e) {
			if (logErr) {
				ShareLogit.error("调用异常[" + task.getClass().getName() + "]", e);
			}
			return false;
		}
	}
	public static Class<?> loadClass(String name) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = CallUtil.class.getClassLoader();
		}
		return Class.forName(name, true, loader);
	}
	// new instance by class name, null (logged) on failure
	@SuppressWarnings("unchecked")
	public static <T> T newIns(String name) {
		try {
			return (T) newIns(loadClass(name));
		} catch (ClassNotFoundException e) {
			ShareLogit.error("创建对象失败[" + name + "]", e);
			return null;
		}
	}
	public static <T> T newIns(Class<T> clazz) {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			ShareLogit.error("创建对象失败[" + clazz.getName() + "]", e);
			return null;
		}
	}
	// frame of whoever called the method that calls callerInfo
	public static String callerInfo() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// 0 getStackTrace, 1 callerInfo, 2 the asking method, 3 its caller
		int idx = Math.min(3, stack.length - 1);
		return String.valueOf(stack[idx]);
	}
	// reads a (private) field by name up the class chain, null when absent
	public static Object getField(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (ReflectiveOperationException | RuntimeException e) {
				ShareLogit.error("读取字段失败[" + c.getName() + "." + name + "]", e);
				return null;
			}
		}
		return null;
	}
}
