/*
 * Reflection helpers for the RPC layer: finding which tagged interfaces an implementation class
 * exposes, hashing an interface's shape into a signature string, converting JSON list elements to
 * a target type, and reading the Protocal and Provider tags. rpcInfs filters with isRPCImpl and
 * isRPCInf, while itfSign gives a value that changes whenever a declared field, method, modifier
 * or type changes.
 */
package com.brinotra.rpcjson.toolkits;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brirazo.secures.MD2;
import com.brirazo.toolkits.Tagging;
import com.brirazo.toolkits.sunjvm.JConfig;
import com.brinotra.rpcjson.Protocal;
import com.brinotra.rpcjson.Provider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class RPCHelper {
	public static final Class<?>[] rpcInfs(Class<?> impl){
		// Only a concrete class tagged with Provider gets a result; null, arrays, interfaces,
		// annotations and untagged classes give an empty array.
		if(impl==null){return new Class<?>[]{};}
		if(impl.isArray()){return new Class<?>[]{};}
		if(impl.isInterface()){return new Class<?>[]{};}
		if(impl.isAnnotation()){return new Class<?>[]{};}
		if(!isRPCImpl(impl)){return new Class<?>[]{};}
		int 			last=0;
		Class<?> 		base=null;
		List<Class<?>> 	itfs=new LinkedList<>();
		List<Class<?>> 	rest=new LinkedList<>();
		itfs.add(impl);
		// Breadth-first walk over every superclass and interface, with itfs serving as both the
		// queue and the visited set. For class A extends B implements X, where B implements Y, the
		// list grows to A, B, X, Object, Y.
		while(last<itfs.size()){
			Class<?> mid=itfs.get(last++);
			base=mid.getSuperclass();
			if(base!=null){
				if(!itfs.contains(base)){itfs.add(base);}
			}
			for(Class<?> itf:mid.getInterfaces()){
				if(!itfs.contains(itf)){itfs.add(itf);}
			}
		}
		// Keeps, in discovery order, only interfaces tagged with Protocal; in the example above
		// that is X then Y when both carry the tag.
		for(Class<?> itf:itfs){
			if(!itf.isInterface()){continue;}
			if(!isRPCInf(itf)){continue;}
			if(rest.contains(itf)){continue;}
			rest.add(itf);
		}
		return rest.toArray(new Class<?>[]{});
	}
	public static String itfSign(Class<?> c){
		StringBuffer raw=new StringBuffer();
		raw.append("c=").append(c.getName());
		// Fields and methods are sorted because reflection returns them in no fixed order, so the
		// same interface always hashes to the same string.
		List<Field> flist=new LinkedList<>();
		List<Method> mlist=new LinkedList<>();
		for(Field field:c.getDeclaredFields()){flist.add(field);}
		for(Method method:c.getDeclaredMethods()){mlist.add(method);}
		Collections.sort(flist, new Comparator<Field>(){
			public final int compare(Field o1, Field o2) {
				return o1.getName().compareTo(o2.getName());
			}

		});
		Collections.sort(mlist, new Comparator<Method>(){
			public int compare(Method o1, Method o2) {
				if(!o1.getName().equals(o2.getName())){
					return o1.getName().compareTo(o2.getName());
				}
				Class<?>[] c1=o1.getParameterTypes();
				Class<?>[] c2=o2.getParameterTypes();
				if(c1.length!=c2.length){return c1.length-c2.length;}
				for(int i=0;i<c1.length;i++){
					if(!c1[i].equals(c2[i])){
						return c1[i].getName().compareTo(c2[i].getName());
					}
				}
				// Reached only when two declared methods share both the name and every parameter
				// type.
				throw new RuntimeException("不可能的异常");
			}
			
		});
		for(Field field:flist){
			// Name and type name are joined with no separator, e.g. a String field ID adds
			// f=IDjava.lang.String.
			raw.append("f="+field.getName());
			raw.append(field.getType().getName());
		}
		for(Method method:mlist){
			raw.append("m="+method.getName());
			// Modifiers go in as their integer value, so a public abstract interface method adds
			// /mod1025.
			raw.append("/mod"+method.getModifiers());		
			raw.append(method.getReturnType().getName());
			for(Class<?> p:method.getParameterTypes()){
				raw.append("p").append(p.getName());
			}
		}
		return MD2.digest2String(raw.toString());
	}
	/**
	 * 将对象数组，转换对应类型
	 * @param list
	 * @param clazz
	 * @return
	 */
	public static <T> List<T> render(List<?> list, Class<T> clazz){
		// A null list gives null, and null elements stay null in their place.
		if(list==null){return null;}
		List<T> rtn=new LinkedList<>();
		for(Object o:list){
			if(o==null){rtn.add(null);continue;}
			if(o instanceof JSONObject){
				JSONObject j=(JSONObject)o;
				T t=JSON.toJavaObject(j, clazz);
				rtn.add(t);
			}else{
				// Elements that are not a JSONObject are cast without a runtime check, so they
				// pass through unchanged whatever their type.
				@SuppressWarnings("unchecked")
				T t=(T)o;
				rtn.add(t);				
			}
		}
		return rtn;
	}
	public static boolean isRPCInf(Class<?> c)	{return Tagging.hasTag(c, Protocal.class);}
	public static boolean isRPCImpl(Class<?> c)	{return Tagging.hasTag(c, Provider.class);}
	public static boolean rpcNeed(Class<?> c){
		// Classes without a Provider tag are always needed; tagged ones depend on whether JConfig
		// enables the feature named by ifdef.
		Provider conf=(Provider)Tagging.getTag(c, Provider.class);
		if(conf!=null){
			String feature=conf.ifdef();
			return JConfig.isEnable(feature);
		}
		return true;
	}
	public static Protocal getProto(Class<?> c)	{return (Protocal)Tagging.getTag(c, Protocal.class);}
	public static Provider getProvd(Class<?> c)	{return (Provider)Tagging.getTag(c, Provider.class);}
}
