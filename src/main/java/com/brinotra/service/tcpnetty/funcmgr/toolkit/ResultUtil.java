package com.brinotra.service.tcpnetty.funcmgr.toolkit;

import com.brirazo.orcl123.DataPager;
import com.brirazo.orcl123.QueryResult;
import com.brirazo.orcl123.core.SQLSpcall;
import com.brinotra.FrmwkCode;
import com.brinotra.action.ActionMessage;

/**结果写入工具*/
public final class ResultUtil {

	/**逐行处理编辑二进制响应的实现*/
	public static abstract class EachBinRow{
		/**记录集获取成功的处理*/
		public void onSuccess(QueryResult result,ActionMessage ansdata){
			// The default writes the success marker before any row data. Override it to write
			// something else or nothing at all.
			ansdata.writeSuccess(); 
		}
		
		/**逐行处理*/
		public abstract void onProcess(QueryResult result,ActionMessage ansdata);
		
		/**逐行写入键值的处理,默认未实现,调用时抛出异常*/
		public void keyProcess(QueryResult result,ActionMessage ansdata){
			// Processors used with writeListMap or writePageMap must override this, because the
			// default throws on the first row.
			throw new RuntimeException("keyProcess");
		} 
	}
	
	/**写入SQL过程的执行的整数结果到响应包,多个参数写入相同结果的响应包
	 * @param result SQL过程的调用结果
	 * @param ansdata 请求需要响应给客户端的响应数据包
	 * @param datakey 数据引用名称,自动类型与对象类型进行转换,转换失败会抛出异常
	 * */
	public static final void writeInt(SQLSpcall result,ActionMessage ansdata,String... datakey){
		// One value is written per key, in the order given. An empty key list writes nothing.
		for(String dataref : datakey){
			ansdata.writeInt(result.intResult(dataref));
		}
	}
	
	/**写入SQL过程的执行的字符串结果到响应包,多个字符串结果的写入
	 * @param result SQL过程的调用结果
	 * @param ansdata 请求需要响应给客户端的响应数据包
	 * @param datakey 数据引用名称,自动类型与对象类型进行转换,转换失败会抛出异常
	 * */
	public static final void writeStr(SQLSpcall result,ActionMessage ansdata,String... datakey){
		for(String dataref : datakey){
			ansdata.writeStr(result.strResult(dataref));
		}
	}
	
	/**写入SQL过程的执行的长整型结果到响应包,多个长整型结果的写入
	 * @param result SQL过程的调用结果
	 * @param ansdata 请求需要响应给客户端的响应数据包
	 * @param datakey 数据引用名称,自动类型与对象类型进行转换,转换失败会抛出异常
	 * */
	public static final void writeLong(SQLSpcall result,ActionMessage ansdata,String... datakey){
		for(String dataref : datakey){
			ansdata.writeLong(result.longResult(dataref));
		}
	}

	/**写入SQL过程的执行的浮点型结果到响应包,多个浮点型结果的写入
	 * @param result SQL过程的调用结果
	 * @param ansdata 请求需要响应给客户端的响应数据包
	 * @param datakey 数据引用名称,自动类型与对象类型进行转换,转换失败会抛出异常
	 * */
	public static final void writeDouble(SQLSpcall result,ActionMessage ansdata,String... datakey){
		for(String dataref : datakey){
			ansdata.writeDouble(result.doubleResult(dataref));
		}
	}
	
	/**写入过程执行判断执行是否成功,成功写入DATA("success"),否则错误码和错误信息
	 * @return 结果是否正常
	 * */
	public static final boolean writeResult(SQLSpcall result,ActionMessage ansdata){
		// On failure the layout is the int code 57356 followed by the error text, in place of the
		// success marker.
		if(result.isSuccess()){
			ansdata.writeSuccess();
		}else{
			ansdata.writeInt(FrmwkCode.ERR_PROC);
			String errmsg = result.getErrInfo();
			ansdata.writeStr(errmsg);
		}
		return result.isSuccess();
	}
	
	/**写入过程执行判断执行是否成功,成功写入DATA("success")
	 * 失败写入写入错误码和错误信息,成功后执行if_succ
	 * @param result 过程结果调用结果
	 * @param ansdata 过程调用结果输出目标
	 * @param if_succ 成功后执行的处理
	 */
	public static final void writeResult(SQLSpcall result,ActionMessage ansdata,Runnable if_succ){
		// if_succ runs only when the call succeeded, after the success marker is written. A null
		// if_succ is skipped.
		if(writeResult(result, ansdata) && if_succ != null){
			if_succ.run();
		}
	}
	
	/**根据记录集输出BIN响应数据包,错误码为0,
	 *记录集为空时按成功处理
	 * @param processor 记录集处理方法
	 * @param result 记录集
	 * @param target 响应数据包
	 */
	public static final void writeResult(
			EachBinRow processor,QueryResult result,ActionMessage target){
		// Error code 0 means an empty record set is still answered as success.
		writeResult(processor, result, target, 0);
	}
	
	/**根据记录集输出BIN响应数据包,如果记录集获取为空,
	 *写入指定错误码,错误信息自动转换
	 * @param processor 记录集处理方法
	 * @param result 记录集
	 * @param target 响应数据包
	 * @param nerrno 错误码
	 */
	public static final void writeResult(
			EachBinRow processor,QueryResult result,ActionMessage target,Integer nerrno){
		String text = FrmwkCode.errnoExplain(nerrno);
		writeResult(processor, result, target, nerrno, text);
	}

	/**根据记录集输出BIN响应数据包,如果记录集获取为空,
	 *默认错误码为:57367
	 * @param processor 记录集处理方法
	 * @param result 记录集
	 * @param target 响应数据包
	 * @param nerrmsg 错误信息
	 */
	public static final void writeResult(
			EachBinRow processor,QueryResult result,ActionMessage target,String nerrmsg){
		// Uses the fixed code 57367 with the caller's message.
		int nerrno = FrmwkCode.NO_DATA;
		writeResult(processor, result, target, nerrno, nerrmsg);
	}

	/**根据记录集输出BIN响应数据包,如果记录集获取为空且错误码不为0,
	 *写入错误码和错误信息,错误码为0时按成功处理
	 * @param processor 记录集处理方法
	 * @param result 记录集
	 * @param target 响应数据包
	 * @param nerrno 错误码
	 * @param nerrmsg 错误信息
	 */
	public static final void writeResult(
			EachBinRow processor,QueryResult result,ActionMessage target,Integer nerrno,String nerrmsg){
		// A null processor or result writes nothing, so the response body stays empty.
		if(processor == null || result == null) return;
		//查询逻辑不带分页,无需处理分页逻辑
		result.prevHead();
		if(result.nextRow()){
			processor.onSuccess(result,target);
			// onProcess is called once, with the first row already current. Any further rows must
			// be read inside onProcess.
			processor.onProcess(result,target);
		}else if(nerrno != 0){
			target.writeInt(nerrno);
			// With a null message only the int code is written.
			if(nerrmsg != null)  target.writeStr(nerrmsg);
		}else{
			processor.onSuccess(result,target);
		}
	}
	
	/**写入记录集编辑二进制响应ActionBin数据包<br>
	 * 用于编写整组记录内容于body的方法,其中包括:<br>
	 * 1]整组序列数,int类型数据写入,流传递描述为NODE数据类型<br>
	 * 2]逐次请求的每一组记录内的具体数据内容<br> 
	 * 3]整组记录结构为数组结构,如果用JSON描述类似以下:<br> 
	 * [{a1-field:data,a2-field,data,...},{b-field:data...}]<br>
	 * @param processor 处理处理实现 
	 * @param result 数据记录集
	 * @param target 请求需要响应给客户端的响应数据包
	 */
	public static final void writeListSet(
			EachBinRow processor,QueryResult result,ActionMessage target){
		if(processor == null || result == null) return;
		// The layout is the onSuccess output, then the row count as an int (written even when it
		// is 0), then one onProcess block per row. For example, 3 rows give a success marker, the
		// int 3 and three row blocks.
		processor.onSuccess(result, target);
		int count = result.rowCount();
		target.writeInt(count);
		result.prevHead();
		while(result.nextRow()){ processor.onProcess(result, target); }
	}
	
	/**写入记录集编辑二进制响应ActionBin数据包<br>
	 * 用于编写整组记录内容于body的方法,其中包括:<br>
	 * 1]整组序列数,int类型数据写入,流传递描述为NODE数据类型<br>
	 * 2]逐次请求的每一组记录内的键值与具体数据内容<br> 
	 * 3]整组记录结构为数组结构,如果用JSON描述类似以下:<br> 
	 * [{a1-field:data,a2-field,data,...},{b-field:data...}]<br>
	 * @param processor 处理处理实现 
	 * @param result 数据记录集
	 * @param target 请求需要响应给客户端的响应数据包
	 */
	public static void writeListMap(EachBinRow processor, QueryResult result, ActionMessage target){
		if(processor == null || result == null) return;
		processor.onSuccess(result, target);
		int count = result.rowCount();
		target.writeInt(count);
		result.prevHead();
		while(result.nextRow()){
			// For every row the key block is written before the row data.
			processor.keyProcess(result, target);
			processor.onProcess(result, target);
		}
	}

	/**每行输出带分页参数的数据集,输出的BIN包结构为标准返回<br>
	 * 1]第一步,输出EachBinRow.onSuccess();<br>
	 * 常规情况写入 writeSuccess(),也有可能写入返回结果 writeStr()
	 * ,也有可能什么都不写如
	 * 2]第二步,分页信息写入 {@link ActionMessage#writePager(DataPager)}
	 * 3]第三步,逐行循环输出逐行处理过程{@link EachBinRow#onProcess(QueryResult, ActionMessage)}
	 * */
	public static final void writePageSet(
			EachBinRow processor,DataPager pager,QueryResult result,ActionMessage target){
		if(processor == null || result == null) return;
		//数据成功获取后逐行获取写入处理
		processor.onSuccess(result, target);
		//写入相关分页参数
		result.newPager(pager);
		target.writePager(pager);
		result.prevHead();
		while(result.nextRow()){ processor.onProcess(result,target); }
	}
	
	/**每行输出带分页参数的数据集,输出的BIN包结构为标准返回<br>
	 * 1]第一步,输出EachBinRow.onSuccess();<br>
	 * 常规情况写入 writeSuccess(),也有可能写入返回结果 writeStr()
	 * ,也有可能什么都不写如
	 * 2]第二步,分页信息写入 {@link ActionMessage#writePager(DataPager)}
	 * 3]第三步,逐行循环输出键值处理{@link EachBinRow#keyProcess(QueryResult, ActionMessage)}
	 * 与逐行处理过程{@link EachBinRow#onProcess(QueryResult, ActionMessage)}
	 * */
	public static void writePageMap(
			EachBinRow processor,DataPager pager, QueryResult result, ActionMessage target){
		if(processor == null || result == null) return;
		//数据成功获取后逐行获取写入处理
		processor.onSuccess(result, target);
		//写入相关分页参数
		result.newPager(pager);
		target.writePager(pager);
		result.prevHead();
		// Same order as writePageSet, but each row gets keyProcess before onProcess.
		while(result.nextRow()){
			processor.keyProcess(result, target);
			processor.onProcess(result,target);
		}
	}
}
