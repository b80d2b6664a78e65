/*
 * Spring AspectJ advice that wraps each method annotated with FlumeAction, runs it, and emits one
 * Flume record per call through ServerLogit.flume. The annotation bound by the pointcut is copied
 * into a FlumeSetting. runAndCollect then times the call, traces its arguments and result, and
 * builds the record in the finally block, so a throwing call is still recorded before its
 * exception is rethrown. The record puts timing and caller metadata under "a", arguments and
 * result under "b", and a sequence id with method and class under "c". The sequence counter is
 * FlumeCollect.ids, which FlumeCollect.action also uses.
 */
package com.brinotra.taobao.dubbo;

import com.alibaba.fastjson.JSONObject;
import com.brirazo.toolkits.CDCUtil;
import com.brirazo.toolkits.TimeUtil;
import com.brirazo.toolkits.ViewUtil;
import com.brinotra.logger.ITestError;
import com.brinotra.logger.ServerLogit;

import jodd.util.StringUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class FlumeAspect
{
	/**
	 * Binds the annotation instance to the parameter named flume, so the advice receives the
	 * concrete func, modl and vern values of the called method.
	 */
	@Pointcut("@annotation(flume)")
	public void focusFlume(FlumeAction flume) {
	    
	}
	
	@Around("focusFlume(flume)")
	public Object collectFlume(ProceedingJoinPoint pjp,FlumeAction flume) throws Throwable {
	    return runAndCollect(pjp,FlumeSetting.of(flume));
	}

    /**
     * Takes a FlumeSetting rather than the annotation, and rethrows whatever proceed throws,
     * unchanged, once the record has been handed to ServerLogit.flume.
     */
    Object runAndCollect(ProceedingJoinPoint pjp, FlumeSetting flume)  throws Throwable{
        ServerLogit.trace("call="+pjp+",arg="+ViewUtil.print(pjp.getArgs()));
        
        String     succ = null; // 类型
        Object     rtn  = null; // 返回结果
        final long t_from = System.nanoTime();
        final String reqtime = TimeUtil.getDateTime();
		try
		{
		    // 执行原有方法
			rtn = pjp.proceed(); 
		} catch (Throwable throwed) {
		    // 方法接口异常
		    succ = "throw"; 
			ServerLogit.error("执行函数过程异常:"+pjp, throwed);
			throw throwed;
		} finally{
		    // Runs for both outcomes. The success flag below is null for a normal return, "fail"
		    // for an ITestError result whose isSuccess is false, and "throw" when proceed threw,
		    // since rtn then stays null.
		    ServerLogit.trace("call="+pjp+",rtn="+ViewUtil.print(rtn));
		    // 如果是测试数据则修改succ字段值
		    Object rslt = rtn; final String test = rslt instanceof ITestError ? ((ITestError) rslt).isSuccess()?null:"fail":succ;
		    // 发送数据
		    final long offnano = System.nanoTime();
		    // ms holds elapsed microseconds (nanos divided by 1000). For example, 2,500,000 ns
		    // gives 2500, and toff below divides again to give 2 whole milliseconds.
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
                ja.put("func", flume.func()); // 调用信息:功能描述
                ja.put("modl", flume.modl()); // 调用信息:模块标识
                ja.put("vern", flume.vern()); // 调用信息:模块版本
                // A null or blank flag leaves succ out of the record, so a normal successful call
                // carries no succ key.
                if(StringUtil.isNotBlank(test)) 
                ja.put("succ", test.trim());  // 调用信息:成功标志
                ja.put("cdc1", CDCUtil.getCDC());
                ja.put("cdc2", CDCUtil.getCDC2());
                ja.put("zhou", CDCUtil.getZHOU());
                ja.put("week", TimeUtil.getWeek());
                jb.put("args", pjp.getArgs());     // 调用信息:调用参数
                // rslt is omitted for null or void returns and for calls that threw.
                if(rslt!=null)
                jb.put("rslt", rslt);         // 调用信息:调用结果
		        Signature sig = pjp.getSignature();
		        long idtmp = FlumeCollect.ids.getAndIncrement();
		        long idnew = System.currentTimeMillis();
		        // Drops the low 10 bits of the millisecond clock and shifts the rest up 20,
		        // leaving the low 20 bits for the counter remainder. For example, millis 5120
		        // gives 5<<20 = 5242880, and counter 65537 adds 1.
		        idnew = (idnew >>> 10) << 20;
		        jc.put("iseq",idnew + (idtmp % 65536L));  // 调用信息:序列号
		        jc.put("mthd",sig.getName().trim());      // 调用信息:请求方法
		        jc.put("class",sig.getDeclaringTypeName());      // 调用信息:请求类
		    });
		}
		return rtn;
    }
}
