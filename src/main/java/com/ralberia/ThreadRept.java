package com.ralberia;

import com.brirazo.clstype.jsonops.JSONDo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Alarm records from the thread monitor (JMonite), each with a "valid" expiry in epoch ms,
 * drained by KafkaTask.doReport.
 */
public class ThreadRept
{
	public static BlockingQueue<JSONDo>		Queue = new LinkedBlockingQueue<JSONDo>(1000);
}
