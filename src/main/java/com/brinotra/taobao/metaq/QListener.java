package com.brinotra.taobao.metaq;

import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.List;

/**
 * Handles one pushed batch; the answer and the stat fields skipError and nextDelay decide between
 * ack, skip and retry.
 */
public interface QListener
{
    /**
     * <pre>
     * 收到推送消息处理方法 返回值说明: 
     * true 成功,false 失败 	
     * 
     * 处理消息 返回值说明:
     * true 成功,false:当前失败 		
     * 
     * 出现当前失败处理情况时,消息有如下处理方式
     * 
     * - QTopicStat.skipError=true 忽略该问题消息继续后续消息专递
     * 
     *   注意: "必不能本地保存错误信息到数据库,等待估计版处理", 
     *        "应该只有程序逻辑完全明确错误后才可以跳过",
     *        "如果程序出现了无法预料如DB为空属于外部原因,应该进行后续处理",
     *        "版本升级处理,增量处理等操作后，重新拉取消费消息"
     * - QTopicStat.nextDelay=1000 延迟时间记录处理至后续消息重新处理的时间 
     *   注意:如果部分逻辑需要等待情形,而消息接力不会停留则可以使用该方式延时调用
     * 
     * - 直接返回成功false 当前消息会进入重试队列,在一定时间后自动触发重新消费策略
     * 
     * </pre>
     * @param stat 队列消息消费情况统计信息
     * @param msgs 消息列表
     * @return 
     */
    public boolean on(QTopicStat stat,List<MessageExt> msgs);
}
