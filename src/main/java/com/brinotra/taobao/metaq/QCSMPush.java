/*
 * Wraps a RocketMQ push consumer. listen subscribes to a topic, and startListen registers a
 * concurrent listener and then starts the consumer once. The listener hands each batch, with queue
 * offset statistics in a QTopicStat, to a QListener and maps its answer to success or a retry,
 * optionally delayed. A positive omitDiff lets the listener acknowledge batches without processing
 * them while the queue lags too far behind. delayLevel turns a retry delay in milliseconds into
 * one of the broker's 18 delay levels.
 */
package com.brinotra.taobao.metaq;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.brirazo.toolkits.CallUtil;
import com.brirazo.toolkits.StrsUtil;
import com.brinotra.logger.ServerLogit;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QCSMPush extends QCSMDef
{
    DefaultMQPushConsumer  inner;
    private long        omitDiff;
    
    /**
     * Broker delay levels 1..18 in seconds (messageDelayLevel: 1s 5s 10s 30s 1m 2m ... 30m 1h 2h).
     */
    private static final int[] LEVELS = {1,5,10,30,60,120,180,240,300,360,420,480,540,600,1200,1800,3600,7200};
    
    /**
     * The first delay level that waits at least the given milliseconds (18 at most).
     */
    static int delayLevel(long millis){
        // For example, 1000 ms gives level 1 (1 s), 7000 ms gives level 3 (10 s), zero or a
        // negative value gives 1, and anything over 3600 s gives 18.
        int level = 1;
        while(level < LEVELS.length && LEVELS[level-1]*1000L < millis) level++;
        return level;
    }
    
    QCSMPush(DefaultMQPushConsumer inner){
        this.inner   = inner;
        this.start   = new AtomicBoolean(false);
        // -1 disables dropping of lagging batches until setOmitDiff sets a positive value.
        this.omitDiff= -1L;
        this.inner.setPullInterval(200L);
        this.inner.setPullBatchSize(500);
         inner.setConsumeMessageBatchMaxSize(32);
    }
    
    /**
     * 获取队列允许落后差值<br>
     * 小于等于0:不丢弃落后消息<br>
     * 正整数:首批消息落后超过该值时直接丢弃
     * @return
     */
    public final long getOmitDiff()
    {
        return omitDiff;
    }

    /**
     * 设置队列允许落后差值<br>
     * 小于等于0:不丢弃落后消息<br>
     * 正整数:首批消息落后超过该值时直接丢弃
     * @param omitDiff
     */
    public void setOmitDiff(long omitDiff)
    {
        this.omitDiff = omitDiff;
    }

    /**
     * 使用默认Match监听消息来源<br>
     * 模式方式:所有消息
     * @param topic
     * @return
     */
    public final boolean listen(String topic){
        return this.listen(topic,"*");
    }

    /**
     * 单次消费消息条数(32):设置推送服务批量最大数量
     * @param  max:单次消费的消息数量
     */
    public final void setBatch(int max){
        inner.setConsumeMessageBatchMaxSize(max);
    }

    /**
     * 拉取消息间隔时间(200):设置推送服务拉取间间隔时间:
     * @param  itv:间隔时长,单位毫秒
     */
    public final void setPullItv(int itv){
        inner.setPullInterval(itv);
    }
    
    /**
     * 设置拉取消息条数:500
     * @param size:最大拉取条数
     */
    public final void setPullSize(int size){
        inner.setPullBatchSize(size);
    }
    
    public final boolean listen(String topic,String match)
    {
        return CallUtil.maskCall(new CallUtil.MaskTask() {
            public void run() throws Throwable{
                // match is the subscription expression; listen(topic) passes "*" to take every
                // tag.
                inner.subscribe(topic, match);
            }
        },true);
    }
    
    public void startListen(QListener ondata){
        // The listener is registered only when ondata is non-null and none is registered yet, so a
        // later call with another QListener keeps the first one. The start step below runs either
        // way.
        if(ondata != null)
        if(inner.getMessageListener() == null){
        inner.registerMessageListener(new MessageListenerConcurrently() {
            // One flag per listener, shared by all queues: once any batch falls within omitDiff,
            // lag checks stop for the rest of this consumer's life.
            AtomicBoolean shift=new AtomicBoolean();
            
            public final ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                    ConsumeConcurrentlyContext ctx)
            {
                int size = msgs.size(); final MessageExt mext = msgs.get(0);
                final QTopicStat stat = new QTopicStat();
                final  String key1="MAX_OFFSET",key2="MIN_OFFSET";
                long offset = mext.getQueueOffset();
                String sminoff = mext.getProperty(key2);
                String smaxoff = mext.getProperty(key1);
                // Offsets are read from the first message's properties only, and parsed before the
                // try, so a parse failure does not go through the retry handling below.
                long   minoff  = Long.parseLong(sminoff, 10);
                long   maxoff  = Long.parseLong(smaxoff, 10);
                ConsumeConcurrentlyStatus succ  = ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                ConsumeConcurrentlyStatus retry = ConsumeConcurrentlyStatus.RECONSUME_LATER;
                String group = QCSMPush.this.inner.getConsumerGroup();
                // For example, with omitDiff 1000, max offset 5000 and batch offset 3500, the lag
                // is 1500, so the batch is acknowledged unprocessed. A later batch at 4200 lags by
                // 800, sets shift and is processed.
                if(QCSMPush.this.omitDiff > 0L && !shift.get()){
                    if(maxoff-offset > QCSMPush.this.omitDiff){
                        long  left =(maxoff-offset);
                        ServerLogit.warn("推送服务["+group+"]差距("+left+")=>丢弃");
                        return succ;
                    } shift.set(true);
                }
                // This loop only traces each message; bodies are decoded with QMessage.GBK_CODEC
                // and line breaks are removed just for the log.
                for (int i=0;i<size;i++)
                {	MessageExt msg = msgs.get(i);
                	long       off = msg.getQueueOffset();
                	String	   data= new String(msg.getBody(), QMessage.GBK_CODEC);
                	data = StrsUtil.replace(data,"\r\n", "");
                    ServerLogit.trace("推送服务["+group+"]("+i+":"+size+","+off+")消息=>"+msg+",body-data=>"+data);
                };
                stat.offset = offset;
                stat.maxOffset=maxoff;
                stat.minOffset=minoff;
                // For example, min 100, offset 350 and max 1000 give leftTodo 650 and beenDone
                // 250.
                stat.leftTodo = maxoff - offset;
                stat.beenDone = offset - minoff;
                try {
                    if(ondata.on(stat, msgs)){
                        return succ;
                    } else if(stat.skipError){
                        ServerLogit.info("推送服务["+group+"]"+"处理失败=>跳过消息");
                        return succ;
                    } else{
                        if(stat.nextDelay > 0){
                           ServerLogit.warn("推送服务["+group+"]"+"处理失败=>等待重试");
                           // nextDelay is in milliseconds; when it is not positive, the context's
                           // delay level is left unchanged.
                           ctx.setDelayLevelWhenNextConsume(delayLevel(stat.nextDelay));
                        } else{
                           ServerLogit.warn("推送服务["+group+"]"+"处理失败=>重新消费");
                        }
                        return retry;
                    }
                } catch(Throwable throwed) {
                    // An exception from the handler always asks for retry after 1000 ms (delay level 1).
                    ctx.setDelayLevelWhenNextConsume(delayLevel(1000));
                    ServerLogit.error("消息推送["+group+"]处理异常=>重新消费",throwed);
                }
                // Reached only after the handler threw; the delay level was already set in the
                // catch.
                return retry;
            }
        });}
        // 启动服务
        if(this.start.compareAndSet(false, true)){
            CallUtil.maskCall(new CallUtil.MaskTask() {
                public void run() throws Throwable{
                    QCSMPush.this.inner.start();
                }
            },true);
        }
    }
}
