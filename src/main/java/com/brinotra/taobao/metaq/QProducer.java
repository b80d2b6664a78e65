/*
 * Wraps a RocketMQ DefaultMQProducer and sends QMessage objects through it. sendMessage copies a
 * message's topic, tags, flag, keys and properties into a RocketMQ Message with the QMessage JSON
 * as body, sends it synchronously, logs the outcome under the producer group and returns the
 * result. isSendOK is the shared test for success.
 */
package com.brinotra.taobao.metaq;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.Message;
import com.brinotra.logger.ServerLogit;

import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

final public class QProducer 
{
	DefaultMQProducer		inner;
	
	QProducer(DefaultMQProducer v)
	{
		inner = v;
		// 1048576 is 1024 × 1024, so the client's message size limit becomes 1 MiB.
		inner.setMaxMessageSize(1048576);
		//1M
	}
	
	public SendResult 	sendMessage(QMessage v)
	{
		Message					nmsg = new Message();
		nmsg.setTopic(v.getTopic());
		nmsg.setTags(v.getTags());
		nmsg.setFlag(v.getFlag());
		nmsg.setBody(v.toBytes());
		
		// Keys are copied only when non-blank.
		if ( StringUtil.isNotBlank(v.getKeys()) )
	    {
	      nmsg.setKeys(v.getKeys());
	    }
		
		if ( StringUtil.isNotBlank(v.getTags()) )
	    {
	      nmsg.setTags(v.getTags());
	    }
		
		// Each QMessage property becomes a RocketMQ user property with the same name.
		if (v.props != null)
	    {
			Map<String,String>		ps = v.props;
			Set<String>             ks = ps.keySet();
			
			for (String k:ks)
			{
				String		vd = v.props.get(k);
				nmsg.putUserProperty(k, vd);
			}
	    }
		
		SendResult 			grs = null;
		String 				group = inner.getProducerGroup();
		
		// Any Throwable is logged and becomes a null return. Callers therefore get null for an
		// exception, but a non-null result with a non-OK status for a failed send.
		try
		{
			grs = inner.send(nmsg);
			
			if ( isSendOK(grs) )
				ServerLogit.info("发送服务[" + group + "]消息发送成功",nmsg);
			else
				ServerLogit.warn("发送服务[" + group + "]消息发送失败",nmsg);
			
		}
		catch (Throwable e)
		{
			ServerLogit.warn("发送服务[" + group + "]消息发送异常",nmsg,e);	
			return null;
		}
		
		return	grs;
	}
	
	
	/**
	 * True only for a non-null result whose status is SEND_OK; every other status counts as
	 * failure.
	 */
	public static final boolean		isSendOK(SendResult rst)
	{
    	if ( rst != null )
    	{
    		SendStatus rss = rst.getSendStatus();
    		
    		if ( rss == SendStatus.SEND_OK )
    			return true;
    		
    		return false;
    	}
    	
		return false;	    	
	}	
}
