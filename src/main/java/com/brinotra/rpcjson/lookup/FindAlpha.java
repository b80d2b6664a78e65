/*
 * Sends RPC calls over HTTP through a pool of reusable HttpCaller objects, kept in one queue per
 * remote address. callHttp waits while the shared FindBase is being fully reconfigured, then takes
 * an idle caller or builds and pings a new one. It posts the Base64-encoded input, appends the
 * decoded reply to output and returns the caller to its queue. A daemon thread, started only when
 * JConfig.tryConfig accepts this class, periodically sweeps each queue to close idle or failed
 * callers and requeue healthy ones.
 */
package com.brinotra.rpcjson.lookup;

import com.brirazo.toolkits.CodeUtil;
import com.brirazo.toolkits.TimeUtil;
import com.brirazo.toolkits.sunjvm.JConfig;
import com.brirazo.toolkits.sunjvm.JGlobal;
import com.brinotra.logger.ServerLogit;
import com.brinotra.rpcjson.lookup.rpccore.VHost;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import jodd.http.HttpException;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;
import jodd.util.Base64;

public class FindAlpha implements _FindTodo, Runnable
{
    /**
     * Shared deployment registry; only its cfglock is read here, to hold calls back during a full
     * refresh.
     */
    private FindBase config;

    // 远端地址 => 链接队列
    Map<String, BlockingQueue<HttpCaller>> callmap;

    public FindAlpha(FindBase base)
    {
        this.config=base;
        // Keyed by host address as given by VHost.getAddr; a queue is added on the first call to
        // an address, and no queue is removed here.
        this.callmap=new ConcurrentHashMap<String, BlockingQueue<HttpCaller>>();

        // If this check fails, no sweep thread runs, and idle callers stay pooled until a call
        // takes them.
        if(JConfig.tryConfig(FindAlpha.class))
        {
            Thread thread=new Thread(this);

            thread.setName("RPC-IN-10-SECOND");
            // Daemon so the sweeper does not keep the JVM alive at shutdown.
            thread.setDaemon(true);
            thread.start();
        }
    }

    //==========================================================================
    public FindBase getConfig()
    {
        return this.config;
    }

    @Override
    public final void run()
    {
        // Initial delay of 10000 before the first sweep; the loop then repeats every 5000 until
        // JGlobal.isRunning turns false.
        TimeUtil.block(10000);
        while(JGlobal.isRunning())
        {
            TimeUtil.block(5000); // 5秒

            // 轮询检测所有通道
            HttpCaller caller=null; // 通道
            // Iterating a ConcurrentHashMap key set is weakly consistent, so an address added by a
            // concurrent callHttp may first appear in the next sweep; callHttp keeps polling and
            // offering the same queues while this runs.
            for(String addr:this.callmap.keySet())
            {
                BlockingQueue<HttpCaller> reqblq=this.callmap.get(addr); // 这里获取所有的连接
                // At most 20 callers are examined per address in one sweep; the ones left at the
                // head of a longer queue come first in the next sweep.
                int size=Math.min(reqblq.size(), 20);

                // 取出头部做哨兵
                caller=reqblq.poll();
                // Sentinel: the first caller put back in this sweep; polling it again means the
                // whole queue has been seen once.
                HttpCaller nexthead=null;
                // size is decremented before the test, so a count of 2 allows two passes. With
                // queue [A,B] and neither idle, A is requeued and becomes the sentinel, then B is
                // requeued, then A is polled again, matches the sentinel, goes back, and the loop
                // breaks.
                while(--size>=0&&caller!=null)
                {
                    // 此处检测空闲链接
                    String url=caller.getURL();
                    // The longer threshold is tested first; a caller past it is closed and not
                    // requeued, so it leaves the pool whether or not closing succeeds.
                    if(caller.idleRequest(2*60))
                    {
                        if(caller.closeRequest())
                        {
                            ServerLogit.info("关闭空闲链接成功:"+url);
                        }
                        else
                        {
                            ServerLogit.warn("关闭空闲链接失败:"+url);
                        }
                    }
                    else
                    if(caller.idleRequest(20))
                    {
                        // 执行过了，做一次链接探针检测
                        if(caller.pingRequest())
                        {
                            // 正常的，否则设置哨兵
                            if(nexthead==null)
                            {
                                nexthead=caller;
                            }

                            // 正常的重回对列
                            reqblq.offer(caller);
                            ServerLogit.info("当前链接状态正常:"+url);
                        }
                        else
                        {
                            // A failed ping closes the caller and drops it from the pool.
                            if(caller.closeRequest())
                            {
                                ServerLogit.warn("关闭无效链接成功:"+url);
                            }
                            else
                            {
                                ServerLogit.error("关闭无效链接失败:"+url);
                            }
                        }
                    }
                    else
                    {
                        // 新设置有用处哨兵
                        if(nexthead==null)
                        {
                            nexthead=caller;
                        }

                        // 重回对列
                        reqblq.offer(caller);
                    }

                    // 有用处的再次更新哨兵
                    caller=reqblq.poll();

                    // 回到哨兵，重回队列
                    if(caller==nexthead)
                    {
                        // Both are null when every polled caller was dropped and the queue is
                        // empty; LinkedBlockingQueue.offer rejects null, hence this check.
                        if(caller!=null)
                        {
                            reqblq.offer(caller); // 重回列表
                        }
                        // Leaving through break keeps size at zero or above, so the requeue after
                        // the loop does not offer this caller a second time.
                        break; // 一圈了，退出
                    }
                }
                // The per-sweep limit ran out: the caller polled last goes back unchecked.
                if(size<0&&caller!=null)
                {
                    reqblq.offer(caller);
                }
            }
        }
    }

    /**
     * Returns true only for an HTTP 200 reply, after appending its decoded body to output; output
     * is appended to, not cleared. The caller goes back into the pool whenever a response arrives,
     * but not when an exception is thrown.
     */
    @Override
    public boolean callHttp(VHost host, String input, StringBuffer output)
    {
        // 等待配置更新完成
        while(this.config.cfglock.get()==true)
        {
            // Polls every 10 while FindBase.update holds cfglock, so no call starts against maps
            // that are being cleared.
            TimeUtil.block(10);
        }

        HttpCaller caller=null;
        HttpRequest request=null;
        HttpResponse response=null;

        String address=host.getAddr();
        if(this.callmap.containsKey(address)==false)
        {
            // The second check under the lock stops two threads that see a new address at once
            // from both putting queues, which would replace a queue that may already hold a
            // caller.
            synchronized(FindAlpha.class)
            {
                if(this.callmap.containsKey(address)==false)
                {
                    BlockingQueue<HttpCaller> lqueue=new LinkedBlockingQueue<HttpCaller>();
                    this.callmap.put(address,lqueue); // 新建这个远端
                }
            }
        }

        BlockingQueue<HttpCaller> reqblq=this.callmap.get(address);
        // Non-blocking: with no idle caller, each concurrent call builds its own, so a queue grows
        // to the peak number of parallel calls.
        caller=reqblq.poll(); // 取出有用的
        if(caller==null)
        {
            // 注意这里添加一个
            String url="http://";
            url+=host.getAddr();
            url+="/";
            url+=host.getApi();
            String uuid=CodeUtil.newUUID("RPC");
            url+="?";
            url+=uuid.trim();

            caller=new HttpCaller(url);
            caller.setCallId(uuid.trim());
            // A new caller is used only after a successful ping; on failure the call returns false
            // and the caller is discarded.
            if(caller.pingRequest()==false)
            {
                ServerLogit.warn("链接不可用:"+url);
                return false;
            }

            // 成功链接的才加进来
            ServerLogit.info("创建新的链接:"+url);
        }

        request=caller.getHttpReq();

        // The POST body is the Base64 text of input, and a 200 body is Base64-decoded before it is
        // appended.
        String binput=Base64.encodeToString(input);
        ServerLogit.trace("url="+request.url());
        // Runs at most twice: only a SocketException on the first pass continues to a second send,
        // and every other path returns from inside the loop.
        for(int loop_count=0; ++loop_count<=2;)
        {
            try
            {
                // The body is set on every pass because a retry may have switched to a fresh
                // caller's request.
                request.body(binput); // 发送POST请求
                response=request.send(); // 执行取内容
                if(response.statusCode()==200)
                {
                    // 执行正常
                    String body=response.body();
                    output.append(Base64.decodeToString(body));

                    // 最终放回去
                    reqblq.offer(caller); // 重回列表
                    return true;
                }

                // 最终放回去
                reqblq.offer(caller); // 重回列表
                // A non-200 status fails the call, but the caller is still requeued for reuse.
                return false;
            }
            catch(HttpException e)
            {
                // 触发了Http通讯错误
                ServerLogit.error("执行过程异常:"+request.url(),e);
                Throwable inner=e.getCause();
                if(inner instanceof SocketTimeoutException)
                {
                    ServerLogit.warn("远程响应超时:"+request.url(),e);
                    return false;
                }

                // ConnectException is a subclass of SocketException, so it must be tested first or
                // it would be retried below.
                if(inner instanceof ConnectException)
                {
                    ServerLogit.error("远程链接失效:"+request.url(),e);
                    return false;
                }

                if(inner instanceof SocketException)
                {
                    // Retry path: the old caller is abandoned and a fresh caller with a new id is
                    // pinged. The second pass sends through it, and it is pooled only if that pass
                    // gets a response.
                    if(loop_count==1)
                    {
                        // 注意这里添加一个
                        String url="http://";
                        url+=host.getAddr();
                        url+="/";
                        url+=host.getApi();
                        String uuid=CodeUtil.newUUID("RPC");
                        url+="?";
                        url+=uuid.trim();

                        caller=new HttpCaller(url);
                        caller.setCallId(uuid.trim());
                        if(caller.pingRequest()==false)
                        {
                            ServerLogit.warn("链接不可用:"+url);
                            return false;
                        }

                        // 成功链接的才加进来
                        ServerLogit.info("创建新的链接:"+url);

                        // 以此更新
                        request=caller.getHttpReq();

                        continue; // 重试一次
                    }
                    return false;
                }

                // Any other HttpException cause fails without a retry.
                ServerLogit.error("执行过程异常:"+request.url(),e);
                return false;
            }
            catch(Throwable e)
            {
                // 触发了System通讯错误
                ServerLogit.error("执行过程异常:"+request.url(),e);
                return false;
            }
        }

        ServerLogit.error("执行多数失败:"+request.url());
        return false;
    }
}
