/*
 * Netty handler, shared across channels, that serves a JSON-RPC style API over HTTP request
 * bodies. channelRead0 decodes the UTF-8 body, Base64 too when the f-base64 header is set, and
 * answers ?config and ?ping queries directly. Other bodies go to prepare, which resolves the
 * service and method through RPCCenter, converts arguments with getParam and runs
 * RPCCenter.CENTER.doProcess. welform then adds the jsonrpc and error fields, and each reply is
 * sent with status 200, so errors travel only in the JSON body.
 */
package com.brinotra.service.rpcjson;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brirazo.logging.Loggers;
import com.brirazo.toolkits.TimeUtil;
import com.brinotra.logger.ServerLogit;
import com.brinotra.rpcjson.toolkits.RPCCode;
import com.brinotra.service.rpcjson.hosted.kernal.MetaProto;
import com.brinotra.service.rpcjson.hosted.kernal.RPCCenter;
import com.brinotra.service.rpcjson.hosted.kernal.ReqWapper;
import com.brinotra.service.rpcjson.hosted.kernal.ResWapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.ReadTimeoutException;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import jodd.util.Base64;
import jodd.util.StringUtil;

@ChannelHandler.Sharable
public final class AlphaNetty4 extends SimpleChannelInboundHandler<Object> {
	protected ExecutorService threadpool;
	public AlphaNetty4(int pool) {
	}
	/**
	 * Used both to decode request bodies and to encode replies.
	 */
	Charset charset=Charset.forName("utf-8");
	public final void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
    }
	public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    	// Only a read timeout is acted on: the channel is closed and its peer address logged, and
    	// other causes are not passed on.
    	if (cause instanceof ReadTimeoutException) {
	    	Channel channel = ctx.channel();
	        ctx.close();
	        ServerLogit.warn("服务端链接关闭:"+channel.remoteAddress());
    	}
	}
	protected void channelRead0(ChannelHandlerContext ctx, Object msg)throws Exception {
		SocketAddress address 			= null;
        Channel channel 				= ctx.channel();
        address 						= channel.remoteAddress();
        // Messages other than a complete HTTP request get no reply.
        if(msg instanceof FullHttpRequest){
        	FullHttpRequest request	= (FullHttpRequest) msg;
        	if (HttpHeaders.is100ContinueExpected(request)) {  
        		// Written but not flushed; the final writeAndFlush sends it ahead of the real
        		// response.
        		ctx.write(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));  
        	}
        	String query					= request.getUri();
        	String remote					= address.toString();
        	String input					= null;
        	String output					= "";
            ByteBuf reqbuf							= request.content();
            
            input = reqbuf.toString(charset);

        	DefaultFullHttpResponse response 		= null;

        	response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);  
        	HttpHeaders reqhead=request.headers();
        	// Any non-blank f-base64 header means the body is Base64 and the reply is marked and
        	// encoded the same way.
        	String fbase64=reqhead.get("f-base64");
        	if(StringUtil.isNotBlank(fbase64)){
        		input=Base64.decodeToString(input);
        	}
        	HttpHeaders reshead=response.headers();
        	if(StringUtil.isNotBlank(fbase64)){
        		reshead.add("f-base64", "yes");
        	}
        	
        	RPCCenter RC=RPCCenter.CENTER;
        	ByteBuf resbuf=response.content();
        	try{
	        	
	        	// The config and ping branches skip Base64 encoding, so their text goes out plain
	        	// even when the f-base64 header is echoed.
	        	if(query.endsWith("?config")){
	        		output=RC.getReport().trim();
	        	}else if(query.endsWith("?ping")){
	        		output=TimeUtil.getDateTime();
	        	}else{
		        	// An empty JSON object gets a fixed check reply and is not dispatched.
		        	if("{}".equals(input)){
		        		output="{check:0}";
		        	}else{
		        		output = prepare(query,input,remote);
		        	}
		        	if(StringUtil.isNotBlank(fbase64)){
		        		output=Base64.encodeToString(output);
		        	}
	        	}
	        	byte[] bits=output.getBytes(charset);
	        	resbuf.writeBytes(bits,0,bits.length);
	        }catch(Throwable throwed){
	        	JSONObject resjson=JSON.parseObject("{}");
	    		resjson.put("errno", RPCCode.ERR_EXEC);
	    		resjson.put("errmsg", "执行过程异常");
	    		resjson.put("expdump", throwed);
	    		welform(resjson);
				output=resjson.toJSONString();
				if(StringUtil.isNotBlank(fbase64)){
					output=Base64.encodeToString(output);
				}
				byte[] bits=output.getBytes(charset);
	        	resbuf.writeBytes(bits,0,bits.length);
	        	StringBuffer logmsg=null;logmsg=new StringBuffer("执行http:");
	        	logmsg.append("url=").append(query+":");
				ServerLogit.error(logmsg+remote,throwed);
	        }finally{
	        	// Runs after both paths, so Content-Length matches whatever bytes were written;
	        	// without keep-alive the channel closes once the write completes.
	        	int length = resbuf.readableBytes();  
	        	String contype = "application/json";
	    	    response.headers().set("Content-Type", contype);  
	    	    response.headers().set("Content-Length", length);  
	    	    if (!HttpHeaders.isKeepAlive(request)) {  
	    	    	ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);  
					} else {  
	    	    	response.headers().set("Connection", "keep-alive");  
	    	    	ctx.writeAndFlush(response);  
	    	    }
	        }
        }
	}
	/**
	 * Builds the JSON reply text for one call. Errors are signalled by overwriting errno, which
	 * starts at 0, and each error branch skips the steps after it.
	 */
	private final String prepare(String query,String input,String remote){
		JSONObject resjson  	= JSON.parseObject("{}");
		JSONObject reqjson  	= JSON.parseObject(input);
		resjson.put("errno", 0);
		
		ReqWapper	reqdata		= new ReqWapper(); 
		ResWapper 	resdata 	= new ResWapper();
		String	call			= reqjson.getString("call"); //请求编号
		String	name			= reqjson.getString("name"); //接口名称
		String	vern			= reqjson.getString("vern"); //版本号
		String	sign			= reqjson.getString("sign"); //接口签名
		String	mthd			= reqjson.getString("mthd"); //接口方法
		
		// The id and method keys serve as fallbacks for call and mthd.
		if(StringUtil.isBlank(call)){
			call 				= reqjson.getString("id");
		}
		
		if(StringUtil.isBlank(mthd)){
			mthd 				= reqjson.getString("method");
		}

		// With no name, a dotted method carries both: UserSvc.find gives name UserSvc and mthd
		// find, split at the first dot. A null mthd here throws, which channelRead0 turns into
		// ERR_EXEC.
		if(StringUtil.isBlank(name) && mthd.indexOf(".")!=-1){
			int idx=mthd.indexOf(".");
			name=mthd.substring(0,idx);
			mthd=mthd.substring(idx+1);
		}

		if(StringUtil.isBlank(vern)){
			vern 				= "1.0";
		}
		
		String	client			= reqjson.getString("client"); //请求客户端标志
		String	passwd			= reqjson.getString("passwd"); //请求客户端密码
		resdata.setCall(call);
		resdata.setMethod(mthd);
		resjson.put("id", call);
		resjson.put("call", call);
		
		reqdata.setCall(call);
		reqdata.setQuery(query);
		reqdata.setRemote(remote);
		reqdata.setClient(client);
		reqdata.setPasswd(passwd);

		reqdata.setMethod(mthd);
		reqdata.setService(name);
		reqdata.setVersion(vern);
		reqdata.setItfsign(sign);
		
		JSONArray refer					 	= null;
		MetaProto metaData					= RPCCenter.getItfMeta(name);
		
		refer	=reqjson.getJSONArray("refidx");
		JSONArray param	=reqjson.getJSONArray("params");
		if(param==null){
			param		=new JSONArray();	// no params: a call without arguments
		}
		
		if(metaData==null){
			resjson.put("errno", RPCCode.NO_NAME);
			resjson.put("errmsg", "服务没有定义");
			ServerLogit.error("service ["+name+"] undef.");
		}else{
			String itfsign=metaData.getItfSign();
			// The signature is compared only when the client sent one; an absent sign skips the
			// check.
			if(sign!=null && !itfsign.equals(sign)){
				resjson.put("errno", RPCCode.ERR_SIGN);
				resjson.put("errmsg", "接口签名错误");
				ServerLogit.error("service ["+name+"] unsigned.");
			}else{
				Method method=null;
				// With arguments, a method keyed by name and count is tried first, e.g. find__2
				// for two params, then the plain name.
				if(param.size()>=1){
					int plen=param.size();
					String mkey=mthd+"__"+plen;
					method=metaData.getMethod(mkey);
				}
				if(method==null){
					method=metaData.getMethod(mthd);
				}
				if(method==null){
					resjson.put("errno", RPCCode.NO_MTHD);
					resjson.put("errmsg", "方法没有定义");
					ServerLogit.error("service["+name+"]'s method ["+mthd+"] not find");
				}else{
					reqdata.setDefined(method);
					Class<?>[] types 		= null;
					Type[] gtypes = null;
					types 		= method.getParameterTypes();
					gtypes = method.getGenericParameterTypes();
					// This count check matters because the plain-name lookup can return a method
					// with a different number of parameters.
					if(types.length!=param.size()){
						resjson.put("errno", RPCCode.NO_MTHD);
						resjson.put("errmsg", "参数个数不同");
						ServerLogit.error("service["+name+"]'s method ["+mthd+"] size noteq");
					}else{
						int psize=param.size();
						Object[] array=new Object[psize];
						for(int idx=0;idx<psize;idx++){
							array[idx]=getParam(gtypes[idx], types[idx], param, idx);
						}
						reqdata.setTypes(types);
						reqdata.setParam(array);
						Class<?> rtype 			= method.getReturnType();
						resdata.setType(rtype);
						RPCCenter.CENTER.doProcess(reqdata, resdata);
						// After the call, each index k listed in refidx echoes argument k as refk.
						// For example, refidx [1] adds ref1 holding the second argument as it
						// stands after the call. An index outside the argument list throws.
						if(refer!=null){
							int rsize=refer.size();
							for(int j=0;j<rsize;j++) {
								int k=refer.getIntValue(j);
								resjson.put("ref"+k,array[k]);
							}
						}
						// Void methods and null returns leave result out.
						if(!rtype.equals(Void.TYPE)){
							if(resdata.rtn!=null){
								resjson.put("result", resdata.rtn);
							}
						}
							// A cause recorded during the call overrides errno even when a result
							// was already stored.
							if(resdata.cause != null) {
								resjson.put("errno", RPCCode.ERR_EXEC);
			    				resjson.put("errmsg", "执行过程异常");
			    				resjson.put("expdump",resdata.cause);
							}							
					}
				}
			}		
		}
		welform(resjson);
		return resjson.toJSONString();
	}
	/**
	 * 补全JSON-RPC 2.0 字段及 error 对象
	 * @param result
	 */
	void welform(JSONObject result){
		result.put("jsonrpc", "2.0");
		// expdump is replaced by what Loggers.mergeData returns for the stored throwable, so the
		// raw object is not put into the JSON.
		if(result.containsKey("expdump")){
			Object cause=result.get("expdump");
			String merge=Loggers.mergeData(cause);
			result.put("expdump", merge);
		}
		// An errno of 0 adds no error object; otherwise error.code repeats errno, e.g. 57351 for
		// ERR_CHK.
		if(result.getIntValue("errno")!=0){
			result.put("error", new JSONObject());
			JSONObject e= result.getJSONObject("error");
			e.put("code", result.getIntValue("errno"));
			e.put("message", result.getString("errmsg"));
		}
	}
	/**
	 * Converts element index of array to the declared parameter type. Plain types and raw lists go
	 * through fastjson's getObject. A parameterized List is rebuilt as a LinkedList by converting
	 * each inner element against the first type argument, recursively, so List<List<Long>> given
	 * [[1,2],[3]] yields nested lists of Long.
	 */
	Object getParam(Type type,Class<?> clazz,JSONArray array,int index){
		if(!List.class.isAssignableFrom(clazz)){
			return array.getObject(index, clazz);
		}
		if(!(type instanceof ParameterizedType)){
			return array.getObject(index, clazz);
		}
		ParameterizedType rtype=(ParameterizedType) type;
		Type[] z=rtype.getActualTypeArguments();
		Type zz=z[0];
		JSONArray darray=array.getJSONArray(index);
		List<Object> result=new LinkedList<>();
		for(int idx=0;idx<darray.size();idx++){
			// The element type must be a class or a parameterized type; anything else fails the
			// cast to Class.
			result.add(getParam(zz, (Class<?>) (zz instanceof ParameterizedType ? ((ParameterizedType) zz).getRawType() : zz), darray, idx));
		}
		return result;
	}
}
