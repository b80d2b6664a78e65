/*
 * Runs as a periodic worker that moves agent records to Kafka in two stages. Each round first
 * forwards pending alarm reports from ThreadRept.Queue. It then either resends records still
 * waiting in the Flume, Error, Event and Throw stores, or, when all four are empty, drains new
 * records from the Target store into them. Records are sent only through sendData, one Kafka
 * message per store per call. beforeAction must run first, because it seeds the message key
 * sequence and builds the single producer that every send reuses.
 */
package com.ralberia;

import com.brirazo.QuickTool;
import com.brirazo.ShareLogit;
import com.brirazo.clstype.jsonops.JSONDo;
import com.brirazo.toolkits.CallUtil;
import com.brirazo.toolkits.TimeUtil;
import com.brirazo.toolkits.sunjvm.JOption;
import com.brinotra.logger.AgentDBS;
import com.brinotra.logger.ServerLogit;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaTask extends WorkerTask{
	public static void startTask(){
		task.setDelay(10 * 1000L); task.setInterval(10L);task.startIsolate("*/5");
	}
	/**
	 * Single shared instance; startTask configures and starts this object, so its fields live for
	 * the whole process.
	 */
	static KafkaTask task = new KafkaTask();
	/**
	 * Message key counter, seeded in beforeAction with the start time in the bits above the low
	 * 24, so one run can issue 16,777,215 keys before the count reaches the start-time bits.
	 */
	AtomicLong idseq = new AtomicLong();
	Properties props = new Properties();
	/**
	 * Per-kind buffers that loopAction fills from the Target store and then offers to the matching
	 * store.
	 */
	List<String> tqflume = new LinkedList<>();
	List<String> tqerror = new LinkedList<>();
	List<String> tqthrow = new LinkedList<>();
	List<String> tqevent = new LinkedList<>();
	String startTime = TimeUtil.getDateTimeEx();
	
	/**
	 * Set only when magent.open is on at startup; sendData checks it for null before any send.
	 */
	private KafkaProducer<String, String> kafka;
	
	public String schedGroup(){ return null; }
	
	@Override public void fillDetail(StringBuffer detail) {}
	
	@Override 
	protected void beforeAction(WorkerEnv ctx) throws Exception, Error {
		// Long.valueOf requires the start time string to be all digits, otherwise a
		// NumberFormatException ends beforeAction before the producer exists.
		idseq.set(Long.valueOf(startTime) << 24);
		props.put("key.serializer",StringSerializer.class.getName());
		props.put("value.serializer",StringSerializer.class.getName());
		props.put("request.timeout.ms","4000"); /*gives up within the 5 s ack wait below: a failed batch is not also delivered late, then resent*/
		// Kafka requires this to be at least request.timeout.ms plus linger.ms, otherwise the
		// KafkaProducer constructor rejects the properties.
		props.put("delivery.timeout.ms","4500");
		// With the agent switched off at startup the routine is stopped and no producer is
		// created.
		if(!JOption.OPTION.boolEnv("magent.open") ){
			this.stopRoutine();
		}else{
			AgentDBS.initAll(); /*初始化表*/
			String rkey = "magent.kafka.bklist";
			String bklist = JOption.OPTION.getEnv(rkey);
			if(bklist != null) props.put("bootstrap.servers",bklist); /*unset: KafkaProducer names the missing setting*/
			kafka = new KafkaProducer<String, String>(props);
			ServerLogit.print("Kafka配置属性="+QuickTool.print(props));
		}
	}
	
	/**
	 * magent.open is read again on every round. When it is off, the Target store is committed and
	 * the thread waits 10,000 time units without sending anything.
	 */
	@Override
	protected void loopAction(WorkerEnv ctx, long loop) throws Exception,Error{
		AgentDBS dflume = AgentDBS.Flume;
		AgentDBS derror = AgentDBS.Error;
		AgentDBS dthrow = AgentDBS.Throw;
		AgentDBS devent = AgentDBS.Event;
		AgentDBS target = AgentDBS.Target;
		if( !JOption.OPTION.boolEnv("magent.open") ){
			AgentDBS.Target.commit(true); TimeUtil.block(10 * 1000L);
		}else{
			/*1.发送报警的事件类数据*/
			doReport();
			/*2.发送链式调用数据*/
			long block_time = 0L;
			// Backlog has priority: while any of the four stores still holds records, nothing new
			// is drained from Target, so a Kafka outage also halts intake.
			if ((dflume!=null && dflume.hasData()) || derror.hasData() || devent.hasData() || dthrow.hasData() ) {
				ServerLogit.info("Flume队列中存在未发送的历史消息需要发送");
				this.sendData(true); TimeUtil.block(20L);
			}else{
				try{
					// The lock covers draining Target and offering to the stores, and the finally
					// block releases it even when a drain or offer throws.
					AgentDBS.Target.lockDBS();
					int cnt1 = 0, cnt2 = 0 , cnt3 = 0, cnt4 = 0; /*底层一次抓取的次数*/
					// Each kind takes at most 20 records per round, so one round moves at most 80.
					cnt1 = target.drain("p_flume",20,tqflume);
					cnt2 = target.drain("p_error",20,tqerror);
					cnt3 = target.drain("p_event",20,tqevent);
					cnt4 = target.drain("p_throw",20,tqthrow);
					// The queue name must equal the refer value in sendData, otherwise the offered
					// records are never drained for sending.
					final String qname =  "c_queue"; final String []exptpl = new String[] {};
					if(cnt1 + cnt2 + cnt3 + cnt4 > 0){
						if(tqflume.size() > 0){
							dflume.offer(qname,tqflume.toArray(exptpl));
							dflume.commit(true);
						}
						if(tqerror.size() > 0){
							derror.offer(qname,tqerror.toArray(exptpl));
							derror.commit(true);
						}
						if(tqevent.size() > 0){
							devent.offer(qname,tqevent.toArray(exptpl));
							devent.commit(true);
						}
						if(tqthrow.size() > 0){
							dthrow.offer(qname,tqthrow.toArray(exptpl));
							dthrow.commit(true);
						}
						// Target is committed only after every non-empty buffer was offered and
						// committed; a throw earlier skips this commit and falls to the long wait.
						block_time = 10L; AgentDBS.Target.commit(true);
					}else{
						// Nothing was drained, so the thread waits longer before polling again.
						block_time = 10 * 1000L;
					}
				}catch(Throwable throwed){
					ServerLogit.warn("依次发送缓存的Flume消息过程失败",throwed); block_time = 10 * 1000L;
				}finally{
					AgentDBS.Target.unlockDBS();
				}
				if(block_time > 0){ TimeUtil.block(block_time); }
			}
		}
	}
	/*上报KAFKA*/
	private void sendData(boolean retry){
		// Every store follows the same steps: up to 200 records are drained from c_queue, joined
		// with CRLF into one message, and sent with the next idseq value as the key. The store is
		// committed only if the broker acknowledges within 5 seconds, and a failure is logged with
		// the data and left uncommitted. When no route is configured for a kind, its store is
		// committed without any send.
		if(this.kafka == null){
			ShareLogit.warn("Kafka发送器没有正确初始化"); return;
		}
		String refer = "c_queue";
		AgentDBS dflume = AgentDBS.Flume;
		AgentDBS devent = AgentDBS.Event;
		AgentDBS derror = AgentDBS.Error;
		AgentDBS dthrow = AgentDBS.Throw;
		List<String> tqueue = new LinkedList<>();
		final JOption OPTION = JOption.OPTION;
		final String q_send_flume_happen = OPTION.getEnv("magent.kafka.route.flume");
		final String q_send_error_happen = OPTION.getEnv("magent.kafka.route.error");
		final String q_send_throw_happen = OPTION.getEnv("magent.kafka.route.throw");
		final String q_send_event_happen = OPTION.getEnv("magent.kafka.route.event");
		
		if(dflume.drain(refer,200 * 1,tqueue) > 0){ // 发送FLUME数据
			if (null == q_send_flume_happen) { dflume.commit(true); }else{
				String alldata = String.join("\r\n", tqueue);
				long msgno = idseq.incrementAndGet();
				// The key wraps the sequence number in brackets; for example, msgno 42 gives the
				// key "[42]".
				ProducerRecord<String, String> rcd = new ProducerRecord<String, String>(q_send_flume_happen, "["+msgno+"]",alldata);
				Future<RecordMetadata> back = kafka.send(rcd);
				// The get inside the lambda is what waits for the acknowledgement; maskCall's
				// result decides whether the store is committed.
				Boolean hsend = CallUtil.maskCall(()->{
					RecordMetadata meta = back.get(5, TimeUnit.SECONDS);
					ServerLogit.info("发送FLUME成功[topic="+meta.topic()+",pos="+meta.offset()+",part="+meta.partition()+"],data="+alldata.replace("\r\n", ";"));
				},true);
				if(hsend){ dflume.commit(true); }else { ServerLogit.warn("发送FLUME失败[topic="+q_send_flume_happen+",data="+alldata.replace("\r\n", ";"));}
			}
		}
		// Event records are handled the same way and go to the magent.kafka.route.event topic.
		if(devent.drain(refer,200 * 1,tqueue) > 0){ // 发送EVENT数据
			if (null == q_send_event_happen) { devent.commit(true); }else{
				String alldata = String.join("\r\n", tqueue);
				long msgno = idseq.incrementAndGet();
				ProducerRecord<String, String> rcd = new ProducerRecord<String, String>(q_send_event_happen, "["+msgno+"]",alldata);
				Future<RecordMetadata> back = kafka.send(rcd);
				Boolean hsend = CallUtil.maskCall(()->{
					RecordMetadata meta = back.get(5, TimeUnit.SECONDS);
					ServerLogit.info("发送EVENT成功[topic="+meta.topic()+",pos="+meta.offset()+",part="+meta.partition()+"],data="+alldata.replace("\r\n", ";"));
				},true);
				if(hsend){ devent.commit(true); }else { ServerLogit.warn("发送EVENT失败[topic="+q_send_event_happen+",data="+alldata.replace("\r\n", ";"));}
			}
		}
		// Error records follow the same pattern and go to magent.kafka.route.error.
		if(derror.drain(refer,200 * 1,tqueue) > 0){ // 发送ERROR错误数据
			if (null == q_send_error_happen) { derror.commit(true); }else{
				String alldata = String.join("\r\n", tqueue);
				long msgno = idseq.incrementAndGet();
				ProducerRecord<String, String> rcd = new ProducerRecord<String, String>(q_send_error_happen, "["+msgno+"]",alldata);
				Future<RecordMetadata> back = kafka.send(rcd);
				Boolean hsend = CallUtil.maskCall(()->{
					RecordMetadata meta = back.get(5, TimeUnit.SECONDS);
					ServerLogit.info("发送ERROR成功[topic="+meta.topic()+",pos="+meta.offset()+",part="+meta.partition()+"],data="+alldata.replace("\r\n", ";"));
				},true);
				if(hsend){ derror.commit(true); }else { ServerLogit.warn("发送ERROR失败[topic="+q_send_error_happen+",data="+alldata.replace("\r\n", ";"));}
			}
		}
		// Throw records follow the same pattern and go to magent.kafka.route.throw.
		if(dthrow.drain(refer,200 * 1,tqueue) > 0){ // 发送THROW异常数据
			if (null == q_send_throw_happen) { dthrow.commit(true); }else{
				String alldata = String.join("\r\n", tqueue);
				long msgno = idseq.incrementAndGet();
				ProducerRecord<String, String> rcd = new ProducerRecord<String, String>(q_send_throw_happen, "["+msgno+"]",alldata);
				Future<RecordMetadata> back = kafka.send(rcd);
				Boolean hsend = CallUtil.maskCall(()->{
					RecordMetadata meta = back.get(5, TimeUnit.SECONDS);
					ServerLogit.info("发送THROW成功[topic="+meta.topic()+",pos="+meta.offset()+",part="+meta.partition()+"],data="+alldata.replace("\r\n", ";"));
				},true);
				if(hsend){ dthrow.commit(true); }else { ServerLogit.warn("发送THROWR失败[topic="+q_send_throw_happen+"data="+alldata.replace("\r\n", ";"));}
			}
		}
	}
	/*发送告警等信息*/
	private final void doReport(){
		// Polls ThreadRept.Queue until a 10 ms poll returns nothing. Each report is sent only if
		// its valid timestamp is later than the time taken before the loop and an alarm route is
		// set. Any other polled report is dropped, and a failed send is only logged.
		final JOption OPTION = JOption.OPTION;
		final String q_send_alarm_report = OPTION.getEnv("magent.kafka.route.alarm");
		final TimeUnit UNITS = TimeUnit.MILLISECONDS;
		final BlockingQueue<JSONDo> Queue = ThreadRept.Queue;
		JSONDo jdata = null; 
		if(Queue.peek() != null){
			// The cutoff is read once: a report with valid 999 against a curr of 1000 is polled
			// and dropped.
			long curr = TimeUtil.now();
			do{ 
				// An interrupt restores the thread's flag and makes jdata null, which ends the
				// loop.
				try { jdata = Queue.poll(10L, UNITS); } catch (InterruptedException e) { jdata = null; Thread.currentThread().interrupt(); }
				if( jdata != null  && jdata.getLong("valid") > curr && q_send_alarm_report != null){
					String alldata = jdata.export();
					long msgno = idseq.incrementAndGet();
					ProducerRecord<String, String> rcd = new ProducerRecord<String,String>(q_send_alarm_report, "["+msgno+"]",alldata);
					Future<RecordMetadata> back = kafka.send(rcd); Boolean hsend = CallUtil.maskCall(()->{ 
						RecordMetadata meta = back.get(5, TimeUnit.SECONDS);
						ServerLogit.info("发送REPORT成功[topic="+meta.topic()+",pos="+meta.offset()+",part="+meta.partition()+"],data="+alldata.replace("\r\n", ";"));
					}, true); if(!hsend){ ServerLogit.warn("发送REPORTE失败[topic="+q_send_alarm_report+",data="+alldata.replace("\r\n", ";")); }
				}
			}while(jdata != null);
		}
	}
}
