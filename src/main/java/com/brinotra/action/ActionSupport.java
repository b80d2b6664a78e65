/*
 * Base class for network actions. A subclass builds its request into an ActionMessage and parses
 * the response, while this class clears the error state, passes itself to
 * ActionKernel.fireNettyCall and uses the future's syncSucesss result. The callback variants pick
 * success or onError from that result, running them either on the calling thread or through
 * AppShare's "bi-action" schedule. Verification failures are recorded as errno 57346, which also
 * stops further verification.
 */
package com.brinotra.action;

import com.brirazo.AppShare;
import com.brirazo.toolkits.TimeUtil;
import com.brinotra.FrmwkConst;
import com.brinotra.action.kernel.ActionFuture;
import com.brinotra.action.kernel.ActionKernel;

/**
 * 通讯交易抽象类(反尾调用Callback)
 */
public abstract class ActionSupport extends AtomicSupport implements FrmwkConst.NETTY_CONFIG {
	
	public final void syncAction(ActionPostCall call){
		syncAction( true, call );
	}
	
	public final void syncAction(boolean self, final ActionPostCall call){
		if( syncAction() ){
			if( call != null ){
				String group="bi-action";
				AppShare CFG=AppShare.SHARE;
				// When self is true the callback runs on the calling thread; otherwise it is
				// handed to AppShare.SHARE.schedRunnable under the "bi-action" group.
				if( self ){
					call.success(this);
				}else{
		            CFG.schedRunnable(group, new Runnable(){
		            	public final void run(){
		                	call.success( ActionSupport.this );
		            	}
		            });
				}
			}
		}else{
			if( call != null ){
				String group="bi-action";
				AppShare CFG=AppShare.SHARE;
				if( self ){
					call.onError(this);
				}else{
		            CFG.schedRunnable(group, new Runnable(){
		            	public final void run(){
		                	call.onError( ActionSupport.this );
		            	}
		            });
	            }
			}
		}
	}
	/**
	 * 同步调用
	 * @return true-success
	 */
	public final boolean syncAction(){
		return asynAction().syncSucesss();
	}

	/**
	 * 异步调用
	 */
	public final void asynAction(ActionPostCall call){
		// Checks syncSucesss on the future before choosing the callback, then runs the callback on
		// the calling thread, as syncAction(true, call) does.
		ActionFuture future=asynAction();
		if( future.syncSucesss() )
				call.success( this );
		else    call.onError( this );
	}
	
	public final ActionFuture asynAction(){
		// Clears errno, errmsg and result.succ first so that a reused action carries no outcome
		// from its previous call.
		errno=0; errmsg=null; result.succ=true;
		return ActionKernel.KERNEL.fireNettyCall(this);
	}
	

	/**
	 * 即用即抛：
	 * 在测试中同步调用动作，
	 * 若失败，会打印错误日志并返回!
	 * 
	 * @return
	 */
	public final boolean debugAction(){
		if( syncAction() )
			return true;
		else{
			String einfo=getErrer();
			System.err.println( einfo );
			return false;
		}
	}
	
	/**
	 * 即用即抛：
	 * 在测试中同步调用动作，
	 * 若失败，会打印错误日志并返回!
	 * 
	 * @return
	 */
	public final boolean debugAction(final long toexit){
		// A positive toexit starts a thread that waits toexit seconds (5 gives 5000 ms) and then
		// calls System.exit(0), ending the JVM whether or not the action has finished.
		if( toexit > 0 ){
		    new Thread("TO-CLOSER"){
		    	public final void run(){
		    		TimeUtil.block(toexit*1000);
		    		System.exit(0);
		    	}
		    }.start();
		}
		
		if( syncAction() )
			return true;
		else{
			String einfo=getErrer();
			System.err.println( einfo );
			return false;
		}
	}
	
	/**
	 * 读取应答报文
	 * @param message
	 * @return
	 */
	protected final boolean readResult(ActionMessage message){
		// Reads the status int first; a message string follows only for a nonzero status, matching
		// writeSuccess and writeFailure on the sending side.
		errno=message.readInt();
		if( errno != 0 )
				errmsg=message.readStr();
		return isSuccess();
	}
	
	@Override
	protected final void onVerifyError(int errno, String errmsg){
		// Any errno passed in is replaced by 57346 and only the message is kept; a null message
		// becomes the text "null".
		this.errmsg=String.valueOf(errmsg);
        this.errno=57346;
	}

	public void onActionVerify(VerifySupport verify){
		//{todo: 预留 }
		return ;
	}
	
	@Override
	protected final boolean needNextVerify(){
		// Returns false once a verify error has set 57346, so verification stops after the first
		// failure.
		return errno != 57346;
	}
	
	
	/**
	 * 拼请求包(埋点)
	 * @param message
	 */
	public abstract void buildRequest(ActionMessage message);

	/**
	 * 解析应答包报
	 * @param message
	 */
	public abstract void parseResponse(ActionMessage message);
}
