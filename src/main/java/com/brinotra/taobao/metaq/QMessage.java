/*
 * Holds the topic, tags, keys, flag, user properties and a RocketMQ MessageExt for one queue
 * message. QProducer.sendMessage copies these into an outgoing Message, reading props directly,
 * and uses toBytes as the body.
 */
package com.brinotra.taobao.metaq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import jodd.util.StringUtil;

public class QMessage 
{
	private int     				  flag;
	private String 					 tags;
	private String 					 keys;
	private String 					topic;
	Map<String,String>				props;
	private MessageExt			   extend;
	
	public final int 			getFlag()
	{
		return	flag;
	}
	
	public final String 		getKeys()
	{
		return	keys;
	}	
	
	public final String 		getTags()
	{
		return	tags;
	}	

	public final String 		getTopic()
	{
		return	topic;
	}
	
	public MessageExt			getExtend()
	{
		return	extend;
	}	
	
	public void		setFlag(int vv)
	{
		flag = vv;
	}
	
	public void		setKeys(String vv)
	{
		keys = vv;
	}
	
	public void		setTags(String vv)
	{
		tags = vv;
	}

	public void		setTopic(String vv)
	{
		topic = vv;
	}
	
	public void		setExtend(MessageExt vv)
	{
		extend = vv;
	}
	
	/**
	 * Blank keys are dropped silently. The map is created on first use, so props stays null until
	 * one valid property is set, and a repeated key replaces the earlier value.
	 */
	public void		setProp(String ks , String ds)
	{
		if ( StringUtil.isBlank(ks) )
		{
			return;
		}
		
		if ( props == null )
		{
			props = new HashMap<String,String>();
		}
		
		props.put(ks, ds);
	}	
	
	
	static	final Charset 		GBK_CODEC = Charset.forName("GBK");
	static	final Charset 		UTF_CODEC = Charset.forName("utf8");	
	
	/**
	 * fastjson writes the bean with its fields sorted by name, and the text is encoded as GBK
	 * bytes.
	 */
	public byte[]	toBytes()
	{
		return	JSON.toJSONString(this,SerializerFeature.SortField).getBytes(GBK_CODEC);
	}
}
