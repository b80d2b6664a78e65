/*
 * Wraps a RocketMQ pull consumer and pulls messages from every queue of a topic into a caller's
 * list, converting each one into a QMessage. The consumer is started on the first pull. Read
 * positions are kept per queue in qpmap, in memory only. A queue seen for the first time starts at
 * offset 0, and each pull stores the broker's next begin offset whatever the status. backMessage
 * sends a consumed message back to the broker with a delay level.
 */
package com.brinotra.taobao.metaq;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.brirazo.toolkits.CallUtil;
import com.brinotra.logger.ServerLogit;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QCSMPull extends QCSMDef
{
    DefaultMQPullConsumer inner;
    Map<MessageQueue,Long>   qpmap;
    
    QCSMPull(DefaultMQPullConsumer inner){
        this.inner = inner;
        this.start = new AtomicBoolean(false);
        this.qpmap = new ConcurrentHashMap<>();
    }
    
    public int  pullMessage(String topic,List<QMessage> list){
        return pullMessage(100,topic,"*",list);
    }
    
    public int  pullMessage(int maxum,String topic,List<QMessage> list){
        return pullMessage(maxum,topic,"*",list);
    }
    
    public int  pullMessage(int maxum,String topic,String match,List<QMessage> list){
        // 启动服务
        if(this.start.compareAndSet(false, true)){
            CallUtil.maskCall(new CallUtil.MaskTask() {
                public void run() throws Throwable{
                    QCSMPull.this.inner.start();
                }
            },false);
        }
        
        // 创建集合
        if(list == null){
            // A list created here is local, so the caller learns only the count returned.
            list = new LinkedList<>();
        }
        
        // 处理消息
        String  group = inner.getConsumerGroup();
        try {
            Set<MessageQueue> queues = inner.fetchSubscribeMessageQueues(topic);
            for (MessageQueue queue : queues) {
                if(qpmap.get(queue)==null){
                   qpmap.put(queue,0L);
                }
                // Fills the list across queues until it holds maxum messages. With maxum 100, a
                // first queue yielding 60 leaves 40 to ask of the next. Queues reached after the
                // list is full are not pulled, but they still get offset 0 recorded.
                if(list.size()<maxum){
                   long start = qpmap.get(queue);
                   int  toget = maxum - list.size();
                   PullResult result = inner.pull(queue, match, start, toget);
                   // Stored before the status check, so OFFSET_ILLEGAL and empty results also move
                   // the position.
                   qpmap.put(queue,result.getNextBeginOffset());
                   switch (result.getPullStatus()) {
                   case FOUND:
                       for (MessageExt newmsg : result.getMsgFoundList()) {
                           // setExtend keeps the original MessageExt; only keys, flag, tags and
                           // topic are copied onto the QMessage.
                           QMessage mymsg = new QMessage(); mymsg.setExtend(newmsg);
                           mymsg.setKeys(newmsg.getKeys());
                           mymsg.setFlag(newmsg.getFlag());
                           mymsg.setTags(newmsg.getTags());
                           mymsg.setTopic(newmsg.getTopic());
                           list.add(mymsg);
                           ServerLogit.error("消息拉取["+group+"]接受消息内容", newmsg);
                       }
                       break;
                   case NO_MATCHED_MSG:;
                   case NO_NEW_MSG:;
                   case OFFSET_ILLEGAL:
                       break;
                   }
                }
            }
        } catch(Throwable throwed) {
            ServerLogit.error("消息拉取["+group+"]处理异常=>重新消费", throwed);
            // list is non-null here, so the result is -1; messages added before the failure stay
            // in the list.
            return list != null ? -1 : -2;
        }
        return list.size();
    }
    
    /**
     * 消息退换
     * @param delay
     * @param message
     * @return
     */
    public boolean backMessage(int delay,MessageExt message){
        // A null message counts as success, and nothing is sent.
        if(message==null)return true;
        return CallUtil.maskCall(new CallUtil.MaskTask() {
            public void run() 
              throws Throwable{
                // delay is passed to sendMessageBack as a broker delay level, not as a duration.
                inner.sendMessageBack(message, delay);
            }
        },false);
    }
}
