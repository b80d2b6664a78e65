/*
 * Programmatic counterpart of FlumeAspect: callers pass a Supplier or Runnable to an action
 * overload, which runs it, times it and emits the same a/b/c Flume record through
 * ServerLogit.flume. Every overload funnels into action(Supplier, Class, FlumeSetting), and
 * FlumeSetting.of replaces a null modl or vern with its default. The record's arguments come from
 * getArgs, and its method and class from fields named mthd and clazz, which Proxy fills from the
 * call stack when built by of. ids and meter are static and shared by all callers, and ids also
 * feeds FlumeAspect.
 */
package com.brinotra.taobao.dubbo;

import com.alibaba.fastjson.JSONObject;
import com.brirazo.toolkits.CDCUtil;
import com.brirazo.toolkits.CallUtil;
import com.brirazo.toolkits.TimeUtil;
import com.brinotra.logger.ITestError;
import com.brinotra.logger.ServerLogit;
import com.codahale.metrics.Meter;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import jodd.util.StringUtil;

public interface FlumeCollect
{
    FlumeCollect UNQ = new FlumeCollect() { };
    
    /**
     * 构建需要发送给FLUME的日志内容的参数代理化对象<br>
     * 用于构建长时间引用和无法静态化调用的对象
     * @return
     */
    default Object[] getArgs() { return new Object[0]; };
    
    class Proxy implements FlumeCollect
    {
        public String   mthd;
        public String   clazz;
        public Object[] args;
        
        /**
         * A zero-length varargs array is replaced by a fresh empty array; any other array is kept
         * as passed.
         */
        Proxy(Object...args){
             if(args.length==0){
                 this.args = new Object[0];
             } else{
                 this.args =args;
             }
        }

        
        public Object[] getArgs(){
            return this.args;
        }
    }
    
    public static Proxy of(Object...args){
        Proxy proxy = new Proxy(args);
        Thread t = Thread.currentThread();
        // Index 0 is getStackTrace and index 1 is this method, so index 2 is the frame that called
        // of; its method and class names are recorded.
        StackTraceElement cstack = t.getStackTrace()[2];
        proxy.mthd = cstack.getMethodName();
        proxy.clazz= cstack.getClassName();
        return proxy;
    }

    /**
     * 唯一编号值
     */
    static AtomicLong  ids = new AtomicLong(System.nanoTime());
    /**
     * Marked at the start of every action call, before the task runs, so calls that throw are
     * counted too.
     */
    static Meter meter     = new Meter();

    public default <T> T action(Supplier<T> task, Class<T> clazz, String func){
        return action(task,clazz,func,null,null);
    }
    
    public default <T> T action(Supplier<T> task, Class<T> clazz, String func, String modl){
        return action(task,clazz,func,modl,null);
    }
    
	public default <T> T action(Supplier<T> task, Class<T> clazz, String func,String modl,String vern){
	    FlumeSetting config = FlumeSetting.of(func,modl,vern);
	    return action(task,clazz,config);
	}
    
    public default void action(Runnable task, String func){
        action(task,func,null,null);
    }
    
    public default void action(Runnable task, String func, String modl){
        action(task,func,modl,null);
    }
    
	public default void action(Runnable task, String func,String modl,String vern){
	    FlumeSetting config = FlumeSetting.of(func,modl,vern);
	    action(task,config);
	}
	
    /**
     * Adapts the Runnable to a Supplier that returns null, so the record has no rslt entry.
     */
    public default void action(Runnable task, FlumeSetting config){
        action(()->{
            task.run();
            return null;
        }, Void.class, config);
    }
    
	@SuppressWarnings("unchecked") 
	public default <T> T action(Supplier<T> task, Class<T> clazz, FlumeSetting config)
	{
		meter.mark();
		String     succ = null; // 类型
		Object     rtn  = null; // 返回结果
		final long t_from = System.nanoTime();
		final String reqtime = TimeUtil.getDateTime();
		
		try{
			rtn = task.get(); 
		} catch (Throwable throwed) {
		    // 方法接口异常
		    succ = "throw"; 
			ServerLogit.error("执行函数过程异常:", throwed);
			// Any throwable, checked or not, reaches the caller wrapped in a RuntimeException,
			// after the finally block has sent the record with succ "throw".
			throw new RuntimeException(throwed);
		} finally{
		    // 如果是测试数据则修改succ字段值
		    Object rslt = rtn; if(rslt instanceof ITestError){ ITestError i = (ITestError) rslt; succ = i.isSuccess()?succ:"fail"; };
		    // 发送数据
		    final String test = succ; 
		    // At this point succ is "throw" after an exception, "fail" for an ITestError result
		    // that reports failure, and null otherwise. A null succ leaves the succ key out of the
		    // record.
		    final long offnano = System.nanoTime();
		    // Same arithmetic as FlumeAspect: ms is elapsed microseconds, and toff is whole
		    // milliseconds.
		    final long ms= (offnano - t_from) / (1000L); 
		    final String restime = TimeUtil.getDateTime();
		    ServerLogit.flume(json->{
		        json.put("a", new JSONObject()); 
		        json.put("b", new JSONObject()); 
		        json.put("c", new JSONObject()); 
		        JSONObject ja = json.getJSONObject("a");
		        JSONObject jb = json.getJSONObject("b");
		        JSONObject jc = json.getJSONObject("c");
		        ja.put("treq", reqtime);    // 时间信息：请求时间
		        ja.put("tres", restime);    // 时间信息：响应时间
		        ja.put("toff", ms/1000L);   // 时间信息：毫秒偏差
		        ja.put("nano", offnano-t_from);   // 时间信息：纳秒偏差
		        ja.put("func", config.func()); // 调用信息:功能描述
		        ja.put("modl", config.modl()); // 调用信息:模块标识
		        ja.put("vern", config.vern()); // 调用信息:模块版本
		        if(StringUtil.isNotBlank(test)) 
		        ja.put("succ", test.trim());  // 调用信息:成功标志
		        ja.put("cdc1", CDCUtil.getCDC());
		        ja.put("cdc2", CDCUtil.getCDC2());
		        ja.put("zhou", CDCUtil.getZHOU());
                ja.put("week", TimeUtil.getWeek());
		        // Uses this instance's getArgs, so a Proxy records the arguments given to of,
		        // while the default records an empty array.
		        jb.put("args", getArgs());     // 调用信息:调用参数
		        if(rslt!=null)
		        jb.put("rslt", rslt);         // 调用信息:调用结果
		        long idtmp = ids.getAndIncrement();
		        long idnew = System.currentTimeMillis();
		        idnew = (idnew >>> 10) << 20;
		        jc.put("iseq",idnew + (idtmp % 65536L));  // 调用信息:序列号
		        // Passes this, with the field names mthd and clazz, to CallUtil.getField; Proxy
		        // declares both fields and of sets them.
		        jc.put("mthd",CallUtil.getField(this, "mthd")); // 调用信息:请求方法
		        jc.put("class",CallUtil.getField(this, "clazz")); // 调用信息:请求类
		    });
		}
		return (T) rtn;
	}
}
