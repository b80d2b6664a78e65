/*
 * Enum singleton that configures RocketMQ name-server access and hands out one client wrapper per
 * group. It keeps producers, broadcasting pull consumers and clustering push consumers, each
 * created lazily and cached in its own ConcurrentHashMap. Methods called without a group use
 * JGlobal.appSuite() as the group. Producers are started when created, pull consumers on their
 * first pullMessage, and push consumers in startListen. The two setters write JVM system
 * properties that RocketMQ client configs read when a client object is constructed, so they must
 * be set before the first client for a group is created.
 */
package com.brinotra.taobao.metaq;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.brirazo.clstype.JXMLDat;
import com.brirazo.toolkits.CallUtil;
import com.brirazo.toolkits.sunjvm.JGlobal;
import com.brinotra.AppLinkOut;
import com.brinotra.logger.ServerLogit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 链接器统一控制单元
 */
public enum MetaQLink implements AppLinkOut
{
    /**
     * 统一控制单元
     */
    MANAGER("RocketMQ::链接器统一控制单元");
    
    /**
     * 推送模式链接器
     */
    private Map<String,QCSMPush> pushmap;
    
    /**
     * 拉取模式链接器 
     */
    private Map<String,QCSMPull> pullmap;
    
    /**
     * 发送消息链接器 
     */
    private Map<String,QProducer> prodmap;
    
    private MetaQLink(String un) {
        // Concurrent maps let the unlocked containsKey and get fast paths in the getters run
        // alongside a locked creation.
        this.pushmap = new ConcurrentHashMap <>();
        this.pullmap = new ConcurrentHashMap <>();
        this.prodmap = new ConcurrentHashMap <>();
    }
    
    @Override
    public void configure(JXMLDat config) {
        // Joins every namesvr node with ';' and strips the leading separator, so nodes "n1" and
        // "n2" give "n1;n2". With no nodes, substring(1) on the empty string throws
        // StringIndexOutOfBoundsException.
        String names = "";
        for(JXMLDat citem:config.listNodes("namesvr")){ names+=";"+citem.getString();
        } this.setNameAddr(names.substring(1));
    }
    
    public void setNameAddr(String addr) {
        String key = "rocketmq.namesrv.addr";
        System.setProperty(key, addr.trim());
    }
    
    public void setInstance(String myname) {
        String key = "rocketmq.client.name";
        System.setProperty(key, myname.trim());
    }
    
    public QProducer getProducer(){
        String suite = JGlobal.appSuite();
        return this.getProducer(suite);
    }
    
    public QProducer getProducer(String group){
        // Double-checked creation: the unlocked check skips the lock once a group exists, and the
        // recheck under the lock keeps two threads from building two producers for one group.
        if (prodmap.containsKey(group) == false)
            synchronized (prodmap) {
                if (prodmap.containsKey(group) == false) {
                    DefaultMQProducer p = new DefaultMQProducer(group);
                    QProducer wap = new QProducer(p);
                    // The producer goes into the map only once started, so no other thread gets it unstarted;
                    // one that fails to start is handed back this once (its sends return null), not kept.
                    if (!CallUtil.maskCall(new CallUtil.MaskTask() {
                        public void run() throws Throwable{ p.start(); }
                    }, true)) return wap;
                    prodmap.put(group, wap);
                    ServerLogit.print("创建RMQV3-Producer:"+group);
                }
            }
        // After a failed start nothing was cached, so a later call for the group builds and starts
        // a new producer.
        return prodmap.get(group);
    }
    
    public QCSMPull getMsgPuller(){
        String suite = JGlobal.appSuite();
        return this.getMsgPuller(suite);
    }
    
    public QCSMPull getMsgPuller(String group){
        if (pullmap.containsKey(group) == false)
            synchronized (pullmap) {
                if (pullmap.containsKey(group) == false) {
                    // Broadcasting means every instance of the group reads every message; QCSMPull
                    // tracks its own offsets in memory.
                    MessageModel mode = MessageModel.BROADCASTING;
                    DefaultMQPullConsumer c = new DefaultMQPullConsumer(group);
                                          c.setMessageModel(mode);
                    QCSMPull wap = new QCSMPull(c);
                    pullmap.put(group, wap);
                    ServerLogit.print("创建RMQV3-MsgPuller:"+group);
                }
            }
        return pullmap.get(group);
    }
    
    public QCSMPush getMsgPusher(){
        String suite = JGlobal.appSuite();
        return this.getMsgPusher(suite);
    }
    
    public QCSMPush getMsgPusher(String group){
        if (pushmap.containsKey(group) == false)
        synchronized (pushmap) {
            if (pushmap.containsKey(group) == false) {
                // Clustering means instances of the same group share the queues, and each message
                // goes to one of them.
                MessageModel mode = MessageModel.CLUSTERING;
                DefaultMQPushConsumer c = new DefaultMQPushConsumer(group);
                QCSMPush wap = new QCSMPush(c);
                         // The consumer is not started here; QCSMPush.startListen starts it after
                         // a listener is registered.
                         c.setMessageModel(mode);
                         pushmap.put(group, wap);
                         ServerLogit.print("创建RMQV3-MsgPusher:"+group);
            }
        }
        return pushmap.get(group);
    }

    public SendResult sendMessage(QMessage qmsg) {
        String suite  = JGlobal.appSuite();
        return this.sendMessage(suite, qmsg);
    }
    
    public SendResult sendMessage(String group,QMessage qmsg) {
        // Creates and starts the group's producer on first use, then hands the send to QProducer.
        QProducer producer = this.getProducer(group);
        return    producer.sendMessage(qmsg);
    }
}
