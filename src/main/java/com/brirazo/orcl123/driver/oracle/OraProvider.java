/*
 * Pools Oracle JDBC connections for one configured data source. The constructor reads limits and
 * credentials. readyService starts one timer thread that first opens the minimum number of links
 * and then regularly prunes or health-checks idle ones. requestConnect hands out a link bound to
 * the calling thread and wrapped in OraConnect; releaseConnect unbinds it and either requeues it
 * or destroys it. The idle queue, the atomic link count and the per-connection maps inherited from
 * OraConfig are shared between caller threads and the timer thread. Call readyService before
 * handing out links; until the initial links exist, every requestConnect waits out its full
 * timeout.
 */
package com.brirazo.orcl123.driver.oracle;

import com.brirazo.clstype.JXMLDat;
import com.brirazo.metrics.OrclSpin;
import com.brirazo.orcl123.OracleLink;
import com.brirazo.orcl123.core.ArrMode;
import com.brirazo.orcl123.driver.DBIndexor;
import com.brirazo.orcl123.toolkit.DBSecure;
import com.brirazo.toolkits.CallUtil;
import com.brirazo.toolkits.TimeUtil;
import com.brinotra.logger.ServerLogit;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.ArrayDescriptor;

/********************************************************
* ORACLE连接供应商
*********************************************************/
public final class OraProvider extends OraConfig {

	private int maxCount; // 允许连接的最大数量
	private int minCount; // 保持活动连接的最小数量
	private long keepIdle; // 连接的最大空闲时间(秒)

	private final	String provId;	//供应商ID

	private AtomicInteger linkCount;	// 原子累积连接数量
	private AtomicBoolean initReady;	// 初始连接是否完成

	/**
	 * Statistics record shared through OrclSpin under this provider's id; the waited, request,
	 * release, create and destroy counters and the active count are updated here.
	 */
	private OrclSpin.OrclStats statRefer;
	/**
	 * A java.util.Timer runs its tasks one after another on a single thread, so the heartbeat task
	 * cannot start while the initial fill task is still blocking.
	 */
	private final Timer provCheck;

	/**
	 * User name, password and URL used for every new link; the password is held already decoded.
	 */
	private final ConnectURL linkParam;

	ThreadLocal<OracleConnection> linkLocal; // 链路与当前线程绑定
	BlockingQueue<OracleConnection> idleQueue; // 空闲链路队列


	// 读取初始化供应商
	public OraProvider(JXMLDat config) {

		// 读取供应商ID
		provId = config.strAttr("@id");

		OracleLink link = OracleLink.MANAGER;
		OrclSpin spiner = link.getSpiner();
		statRefer = spiner.getInfo(provId);

		linkParam = new ConnectURL(this);

		linkCount = new AtomicInteger(0);
		provCheck = new Timer("ORA连接池检测");
		initReady = new AtomicBoolean(false);


		linkParam.uname = config.strValue("uname");
		linkParam.passwd = config.strValue("passwd");
		linkParam.urlstr = config.strValue("oraurl");

		// 检查密码加密
		if(linkParam.passwd.startsWith(":")) {
			// A password starting with ":" is stored encoded (the hex DBSecure prints follows the ":")
			// and is recovered using the user name.
			String passwd = linkParam.passwd.substring(1);
			linkParam.passwd = DBSecure.recover(linkParam.uname, passwd);
		}

		// Each limit is raised to at least 1, so @min="0" becomes 1. minCount is not checked
		// against maxCount.
		minCount = Math.max(1, config.intAttr("@min"));
		maxCount = Math.max(1, config.intAttr("@max"));
		keepIdle = Math.max(1, config.intAttr("@idle"));

		statRefer.name = provId;

		statRefer.keepIdle = keepIdle;
		statRefer.minConfig = minCount;
		statRefer.maxConfig = maxCount;

		linkLocal = new ThreadLocal<OracleConnection>();
		idleQueue = new LinkedBlockingQueue<OracleConnection>();
	}


	public final String getProvId() {
		return provId;
	}
	public String providerInfo() {

		// Produces text such as 数据源[id=A,min=2,max=10,idle=60]信息项.
		StringBuffer logmsg = new StringBuffer("数据源[");

		logmsg.append("id=").append(provId);
		logmsg.append(",min=").append(minCount);
		logmsg.append(",max=").append(maxCount);
		logmsg.append(",idle=").append(keepIdle);

		return logmsg.append("]信息项").toString();
	}


	// 开启初始化服务
	public OraProvider readyService() {

		// 更新初始数据链
		provCheck.schedule(
				new TimerTask() {

					@Override
					public void run() {
						// This loop body finishes in one pass: it only ends once the queue holds
						// minCount links and initReady is set. A failed open is retried after one
						// second, with no limit on attempts.
						while (!initReady.get()) {
							OracleConnection oraconn = createOracleConnect();

							if (oraconn == null) {
								TimeUtil.block(1000L);
								continue;
							}
							linkCount.incrementAndGet();
							idleQueue.offer(oraconn);

							while (idleQueue.size() < minCount) {
								oraconn = createOracleConnect();

								if (oraconn != null) {
										linkCount.incrementAndGet();
										idleQueue.offer(oraconn);
								}
								else TimeUtil.block(1000L);
							}
							initReady.set(true);
						}
					}
				},
				ORA_DELAY_CREATE);


		// 存活状态检测
		provCheck.scheduleAtFixedRate(
				new TimerTask() {

					// A link counts as alive only if the alive query returns at least one row
					// within 2 seconds. Any SQLException counts as dead.
					boolean check(OracleConnection oraconn) {

						Statement statement = null;

						try {

							statement = oraconn.createStatement();
							statement.setQueryTimeout(2);

							// 进行存活检测处理
							ResultSet rst = statement.executeQuery(ORACLE_ALIVE_SQL);

							return (rst != null && rst.next());
						}

						// 连接超时
						catch (SQLException sqlex) {
							return false;
						}

						// 资源释放
						finally {
							try { if (statement != null) statement.close(); }
							catch (Throwable exception) { }
						}
					}

					@Override
					public void run() {

						// 心跳间隔为空闲时间的1/3,最多30秒
						long heartb = keepIdle / 3L; heartb = Math.min(heartb, 30L);
						long current = System.currentTimeMillis();

						// Links are scanned from the head of the FIFO queue. The scan stops at the
						// first link that needs no work and is put back. Probed links go back at
						// the tail, so the scan always ends: a reinserted link later has a fresh
						// heartbeat.
						while (idleQueue.size() > 0) {
							OracleConnection oraconn = idleQueue.poll();
							if (oraconn == null) continue;

							long active = getActiveTime(oraconn);
							// 空闲时间超过设置时回收
							if (current - active > keepIdle * 1000L) {

								// 小于最小连接数量
								if (idleQueue.size() < minCount) {

									active = getHeartbTime(oraconn);
									if (current - active <= heartb * 1000L) {
										idleQueue.offer(oraconn);
										break;
									}
								}

								// 大于最小连接数量
								else {
									String dbuuid = getLinkUUID(oraconn);

										StringBuffer logmsg = new StringBuffer("维护数据源[");
										logmsg.append(provId).append(",UUID=");
										logmsg.append(dbuuid).append("]");
										logmsg.append("空闲过长");
										logmsg.append(",THRD=");
										logmsg.append("链路维护");
									ServerLogit.trace(logmsg.toString());

									// The count is lowered together with every destroy so that
									// requestConnect can open replacements up to maxCount.
									linkCount.decrementAndGet();
									destroyOracleConnect(oraconn);
									continue;
								}
							}

							// 连接最新活动事件
							active = getHeartbTime(oraconn);
							// 超过心跳间隔
							if (current - active > heartb * 1000L) {
								// 进行存活检测处理
								if (check(oraconn) == true) {
									setHeartbTime(oraconn);
									idleQueue.offer(oraconn);

									String dbuuid = getLinkUUID(oraconn);

										StringBuffer logmsg = new StringBuffer("测试数据源[");
										logmsg.append(provId).append(",UUID=");
										logmsg.append(dbuuid).append("]");
										logmsg.append("检测成功");
										logmsg.append(",THRD=");
										logmsg.append("链路维护");
									ServerLogit.trace(logmsg.toString());
								}
								else {
									String dbuuid = getLinkUUID(oraconn);

										StringBuffer logmsg = new StringBuffer("测试数据源[");
										logmsg.append(provId).append(",UUID=");
										logmsg.append(dbuuid).append("]");
										logmsg.append("连接失效");
										logmsg.append(",THRD=");
										logmsg.append("链路维护");
									ServerLogit.warn(logmsg.toString());
									linkCount.decrementAndGet();
									destroyOracleConnect(oraconn);
								}
							}
							else {
								idleQueue.offer(oraconn);
								break;
							}
						}
					}
				},
				ORA_DELAY_HEARTBT,
				ORA_SPEED_HEARTBT);

		return this;
	}


	// 返回统计请求数量
	public OrclSpin.OrclStats fetchCounter() { return statRefer; }

	// 从供应商中获取一条可用链路
	public OraConnect requestConnect() {
		// Integer.MAX_VALUE milliseconds is about 24.8 days, so both the start-up wait and the
		// pool-full wait are effectively unbounded.
		return requestConnect(Integer.MAX_VALUE);
	}

	// 从供应商中获取一条可用链路
	public OraConnect requestConnect(long timeout) {

		// waited counts callers currently inside this method; the finally block lowers it on every
		// exit path, including exceptions.
		statRefer.waited.incrementAndGet();

		// Callers block here in one-second steps until the initial links exist, at most for the
		// timeout; then they try to open a link of their own (null or an exception if that fails).
		try {

			long waitEnd = System.currentTimeMillis() + timeout;
			while(initReady.get() == false && System.currentTimeMillis() < waitEnd) TimeUtil.block(1000L);

			// 确保一个链路只能被同一个线程使用
			if (linkLocal.get() != null) {

				// A second request from a thread that still holds a link is refused with an
				// exception, because linkLocal can hold only one link per thread.
				Thread thread = Thread.currentThread();
				String thname = thread.getName().trim();

					StringBuffer logmsg = new StringBuffer("申请数据源");
					logmsg.append("[").append(provId).append("]");
					logmsg.append("已经获取");
					logmsg.append(",THRD=").append(thname);

					String stack = CallUtil.callerInfo();
					ServerLogit.error(logmsg, stack);

				throw new RuntimeException(logmsg.toString());
			}

			OracleConnection oraconn = idleQueue.poll();

			// 没有空闲链路
			if (oraconn == null) {

				// 超过最大数量时等待空闲链路,否则建立新链路
				if (maxCount < linkCount.addAndGet(1)) {

					linkCount.decrementAndGet();

					// 等待超时
					try { oraconn = idleQueue.poll(timeout,TimeUnit.MILLISECONDS);}
					catch (InterruptedException e) { }

					// 进入空行队列获取失败
					if (oraconn == null) {

						Thread thread = Thread.currentThread();
						String thname = thread.getName().trim();

							StringBuffer logmsg = new StringBuffer("申请数据源[");
							logmsg.append(provId).append("]连接失败");
							logmsg.append(",THRD=").append(thname);
							String message = logmsg.toString();

						ServerLogit.warn(message);
						// ORA_TONULL_TIMEOUT chooses between returning null and throwing when no
						// link is available.
						if (ORA_TONULL_TIMEOUT == false) {
							throw new RuntimeException(message);
						}

						return null;
					}

				}
				else {
					oraconn = createOracleConnect();

					// 链路创建失败
					if (oraconn == null) {

						// Gives back the slot reserved above, since no link was created.
						linkCount.decrementAndGet();

						Thread thread = Thread.currentThread();
						String thname = thread.getName().trim();

							StringBuffer logmsg = new StringBuffer("申请数据源[");
							logmsg.append(provId).append("]连接失败");
							logmsg.append(",THRD=").append(thname);
							String message = logmsg.toString();

						ServerLogit.warn(message);
						if (ORA_TONULL_TIMEOUT == false) {
							throw new RuntimeException(message);
						}

						return null;
					}
				}
			}

			// 将当前获取的链路绑定在当前线程
			linkLocal.set(oraconn);

			String dbuuid = getLinkUUID(oraconn);
			Thread thread = Thread.currentThread();
			String thname = thread.getName().trim();

				StringBuffer logmsg = new StringBuffer("申请数据源");
				logmsg.append("[").append(provId).append(",UUID=");
				logmsg.append(dbuuid).append("]");
				logmsg.append("连接成功");
				logmsg.append(",THRD=").append(thname);

			ServerLogit.trace(logmsg.toString());

			// 设置活动时间
			setActiveTime(oraconn);

			statRefer.updateActive(1);
			statRefer.request.incrementAndGet();

			return new OraConnect(oraconn, this);

		} finally {

			statRefer.waited.decrementAndGet();
		}
	}


	// 释放数据链路
	protected void releaseConnect(OracleConnection connect) {

		// The thread binding is cleared even when connect is null, so the thread can request
		// again.
		linkLocal.remove();

		if (connect != null) {

			statRefer.updateActive(-1);
			statRefer.release.incrementAndGet();

			// A link flagged for closing is destroyed instead of requeued, and its slot is freed.
			if (isNeedClose(connect) == false) {

				String dbuuid = getLinkUUID(connect);
				Thread thread = Thread.currentThread();
				String thname = thread.getName().trim();

					StringBuffer logmsg = new StringBuffer("释放数据源");
					logmsg.append("[").append(provId).append(",UUID=");
					logmsg.append(dbuuid).append("]");
					logmsg.append("连接成功");
					logmsg.append(",THRD=").append(thname);


				ServerLogit.trace(logmsg.toString());

				idleQueue.offer(connect);
			}
			else {
				linkCount.decrementAndGet();
				destroyOracleConnect(connect);
			}
		}
	}


	// 获取索引下的结构
	protected ArrayDescriptor arrayOracleRefer(String refer, OracleConnection connect) {
		// Looks up the descriptors built for this connection in createOracleConnect, then the one
		// for refer. A connection that was never indexed or has already been destroyed has no
		// entry here.
		return arrayHash.get(connect).get(refer);
	}


	// 创建ORACLE链路链接
	protected OracleConnection createOracleConnect() {

		ConnectURL config = linkParam;
		OracleConnection connection = null;

		try {

			StringBuffer buffer = new StringBuffer();

			// The URL is the OCI or thin prefix followed by the configured urlstr.
			if (config.useoci) {
				buffer.append(ORACLE_OCI_PREFIX);
			}
			else {
				buffer.append(ORACLE_THIN_PREFIX);
			}

			buffer.append(config.urlstr);
			String dburl = buffer.toString();

			Properties propext = new Properties();

			propext.setProperty("user", config.uname);
			propext.setProperty("password", config.passwd);
			propext.setProperty("oracle.jdbc.V8Compatible", "true");
			connection = (OracleConnection)DriverManager.getConnection(dburl, propext);

			// Per-connection bookkeeping is created right after the connection opens. The flags,
			// creation time, UUID, heartbeat time and source URL are stored on the DBIndexor.
			indexHash.put(connection, new DBIndexor());

			DBIndexor indexor = indexHash.get(connection);
				   indexHash.get(connection).NEED_CLOSE = false;
				   indexor.TIME_CREATE = TimeUtil.getDateTime();

			// 创建一个UUID
			String newuuid = UUID.randomUUID().toString();
						   // Removing the dashes leaves a 32-character upper-case hex id, which is
						   // used to name the link in log lines.
						   newuuid = newuuid.replace("-", "").toUpperCase();
			indexHash.get(connection).LINK_UKUUID = newuuid;

			// 获取当前时间
			long lastActive = System.currentTimeMillis();
				 indexHash.get(connection).LAST_HEARTB = lastActive;
				 indexHash.get(connection).LAST_HEARTB = lastActive;

			// 保存原始信息
			indexHash.get(connection).LINK_CONFIG = config.urlstr;

			// 初始化数据绑定
			arrayHash.put(connection, new HashMap<String, ArrayDescriptor>());
			// 遍历所有的数组
			for (String arrkey : arrBind.keySet()) {

				// 绑定多种方式
				boolean bindsucc = CallUtil.paramCall(
						new CallUtil.ParamTask() {

							@Override
							public void run(Object... params) throws Throwable {

								Object object = params[2];
								String arrkey = (String)params[1];
								OracleConnection connect = (OracleConnection)params[0];

								// 支持枚举/字符串类型
								if (object instanceof ArrMode) {
									String oname = "ORA" + object;
									String otype = oname.toUpperCase();
									arrayHash.get(connect).put(arrkey, ArrayDescriptor.createDescriptor(otype, connect));
								}
								else {
									String oname = object.toString();
									String otype = oname.toUpperCase();
									arrayHash.get(connect).put(arrkey, ArrayDescriptor.createDescriptor(otype, connect));
								}
							}
						},
						true,
						new Object[] {connection, arrkey, arrBind.get(arrkey)});

				// A failed binding is only logged; the connection is still returned without that
				// descriptor.
				if(bindsucc == true) {
					StringBuffer logmsg = new StringBuffer();
						logmsg.append("ORACLE-数组绑定{").append(newuuid);
						logmsg.append(",KEY=").append(arrkey).append("");
						logmsg.append(",OTYPE=").append(arrBind.get(arrkey));
						logmsg.append("}类型成功");
					ServerLogit.info(logmsg.toString());
				}
				else{
					StringBuffer logmsg = new StringBuffer();
					logmsg.append("ORACLE-数组绑定{").append(newuuid);
					logmsg.append(",KEY=").append(arrkey).append("");
					logmsg.append(",OTYPE=").append(arrBind.get(arrkey));
					logmsg.append("}类型失败");
					ServerLogit.error(logmsg.toString());
				}
			}

			StringBuffer logmsg = new StringBuffer("创建数据源[");

				logmsg.append(provId).append(",");
				logmsg.append(newuuid + "]连接成功.....");

			String dbextinfo = ORACLE_DRIVERCLASS + " -> ";
			if (config.useoci) dbextinfo += "#" + ORACLE_OCI_PREFIX;
			else                                              dbextinfo += "#" + ORACLE_THIN_PREFIX;
						   dbextinfo += config.uname + "@" + config.urlstr.trim();
			ServerLogit.info(logmsg, "\t" + dbextinfo);
			statRefer.create.incrementAndGet();
			return connection;
		}
		catch (Throwable throwed) {

			StringBuffer logmsg = new StringBuffer("创建数据源[");

				logmsg.append(provId).append("]连接失败");
				logmsg.append(".......").append(".......");

			String dbextinfo = ORACLE_DRIVERCLASS + "->";
						   dbextinfo += config.uname + "@" + config.urlstr;

			ServerLogit.warn(logmsg, "\t" + dbextinfo, throwed);

			// If DriverManager.getConnection threw, connection is still null, and callers treat
			// null as a failed open.
			return connection;
		}
	}


	// 销毁JDBC数据链
	protected void destroyOracleConnect(OracleConnection connect) {

		statRefer.destroy.incrementAndGet();

		// The UUID is read first, while this connection's index entries still exist, so the
		// closing log can name it.
		String dbuuid = getLinkUUID(connect);

		arrayHash.remove(connect);
		indexHash.remove(connect);

		try {

			connect.close();
		}
		catch (Throwable thex) {

			// A failed close is only printed; the maps are already cleared, and the 连接成功 log line
			// is still written.
			thex.printStackTrace();
		}
		finally {

			StringBuffer logmsg = new StringBuffer("断开数据源[");

				logmsg.append(provId).append(",UUID=");
				logmsg.append(dbuuid).append("]连接成功");
				logmsg.append(".......").append(".......");

			ServerLogit.info(logmsg.toString());
		}
	}
}
