package com.brinotra.service.tcpnetty.pipeline;

import io.netty.channel.ChannelDuplexHandler;

/**双工I/O处理器
 * 当前未做任何处理,数据原样传递
 * */
public class DataTranslog extends ChannelDuplexHandler{

}
