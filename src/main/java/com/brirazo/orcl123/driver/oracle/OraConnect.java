/*
 * Runs SQL for the Oracle driver over one OracleConnection obtained from an OraProvider, covering
 * plain queries, bound queries, rownum-paged queries, updates and stored procedure calls. Each
 * operation follows the same path: it bumps the provider's counters, logs the request with the
 * connection UUID and thread name, runs a statement under a timeout, logs the response, and closes
 * the statement in finally. A SQLException flags the connection to the provider, stores the
 * message and code, moves one count from success to failure, and is logged and rethrown wrapped in
 * a RuntimeException. release returns the connection to the provider.
 */
package com.brirazo.orcl123.driver.oracle;

import com.brirazo.metrics.OrclSpin;
import com.brirazo.orcl123.QueryResult;
import com.brirazo.orcl123.core.SQLAction;
import com.brirazo.orcl123.core.SQLSpcall;
import com.brirazo.orcl123.driver.IDBConnect;
import com.brinotra.logger.ServerLogit;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.ARRAY;

/**
 * Holds one raw connection for its lifetime. The db_uuid, message and errcode fields it writes are
 * not declared here, so they come from IDBConnect.
 */
public class OraConnect extends IDBConnect {
	/**
	 * The provider is the source of the counter, the link UUID and the Oracle array descriptors,
	 * and it takes the connection back on release or on error flagging.
	 */
	protected OraProvider provider;
	/**
	 * Counters obtained once from the provider. Every operation increments query or spcall and
	 * success up front, and undoes success only when a SQLException is caught.
	 */
	protected OrclSpin.OrclStats count_stat;
	/**
	 * The connection every statement runs on. It is also the key passed back to the provider in
	 * release and setNeedClose.
	 */
	protected OracleConnection rawconnect;
	
	/**
	 * Package-private, so only code in this package, such as the provider, can wrap a connection.
	 * The UUID is computed once here and reused in every log line.
	 */
	OraConnect(OracleConnection connect,OraProvider provider){
		this.provider=provider;
		this.rawconnect=connect;
		count_stat=provider.fetchCounter();
		db_uuid=provider.getLinkUUID(connect);
	}

	@Override
	public final void release() {
		// Guards against a missing provider or connection so that release is a no-op rather than a
		// NullPointerException in that case.
		if(provider!=null&&rawconnect!=null)
		provider.releaseConnect(rawconnect);
	}

	@Override
	public QueryResult query(String select) {
		// Success is counted before the attempt. The catch below decrements it again, so a
		// SQLException leaves the success count unchanged and adds one to failure.
		count_stat.query.incrementAndGet();
		count_stat.success.incrementAndGet();
		ServerLogit.info(()->{
			StringBuilder logmsg=new StringBuilder("数据库");
			Thread thread = Thread.currentThread();
			String thname=thread.getName().trim();
			logmsg.append("执行[ACT=QUERY]请求,");
			logmsg.append("UUID=").append(db_uuid);
			logmsg.append(",THRD=").append(thname);
			return (logmsg+"\t=> "+select).trim();
		});
		// The SQL string is executed verbatim through a plain Statement, with no parameter
		// binding.
		Connection connect=rawconnect;
		ResultSet resultset=null;
		Statement statement=null;
		try {
			statement = connect.createStatement();
            // The timeout is in seconds per JDBC, so a query still running after 10 seconds is
            // cancelled by the driver.
            statement.setQueryTimeout(10);
            resultset = statement.executeQuery(select);
            // QueryResult is built before the finally block closes the result set, so it must take
            // what it needs from the cursor inside this constructor call.
            QueryResult result = new QueryResult(select, resultset);
            ServerLogit.info(()->{
    			StringBuilder logmsg=new StringBuilder("数据库");
    			Thread thread = Thread.currentThread();
    			String thname=thread.getName().trim();
    			logmsg.append("执行[ACT=QUERY]响应,");
    			logmsg.append("UUID=").append(db_uuid);
    			logmsg.append(",THRD=").append(thname);
    			return (logmsg+""+result).trim();
    		});
            return result;
            
            
		} catch (SQLException sqlex) {
			// Any SQL error, including a bad statement text, flags this connection with the
			// provider before the failure is counted.
			provider.setNeedClose(rawconnect);
            try {
                // ENO/MSG in the log come from the exception itself.
                message = sqlex.getMessage();
                errcode = sqlex.getErrorCode();
            } catch (Throwable throwed) {}
            count_stat.failure.incrementAndGet();
            count_stat.success.decrementAndGet();
            ServerLogit.error(()->{
    			StringBuilder logmsg=new StringBuilder("数据库");
    			logmsg.append("执行[ACT=QUERY]异常,");
    			logmsg.append("UUID=").append(db_uuid);
    			logmsg.append(",ENO=").append(errcode);
    			logmsg.append(",MSG=").append(message);
    			logmsg.append("\r\n\t=> ").append(select);
    			return (logmsg+"\r\n"+sqlex).trim();
    		});
            // Callers see an unchecked exception, and the SQLException is kept as its cause.
            throw new RuntimeException("[DBQUERY]异常", sqlex);
		}finally {
			// Close errors are swallowed so that they cannot replace the returned result or the
			// exception already being thrown.
			try {
                if (resultset != null) {
                    resultset.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception th) {}
		}
	}

	@Override
	public QueryResult query(SQLAction query) {
		count_stat.query.incrementAndGet();
		count_stat.success.incrementAndGet();
		// sqlstr is used only for logging and for QueryResult. The statement text actually
		// prepared comes from cmplStr below.
		String sqlstr = query.sqlstr();
		StringBuilder logmsg=new StringBuilder("数据库");
		Thread thread = Thread.currentThread();
		String thname=thread.getName().trim();
		logmsg.append("执行[ACT=QUERY]请求,");
		logmsg.append("UUID=").append(db_uuid);
		logmsg.append(",THRD=").append(thname);
		ServerLogit.info(logmsg,"\t=> "+sqlstr);
		PreparedStatement statement=null;
		Connection connect=rawconnect;
		ResultSet resultset=null;
		try {
			List<Object> cmplist=query.cmplStr();
			String sql=cmplist.get(0).toString();
			statement=connect.prepareStatement(sql);
			// Element 0 of cmplist is the SQL text, and elements 1.. bind to placeholders 1.. by
			// position. A null entry (setNull) binds SQL NULL.
			for(int idx=1;idx<cmplist.size();idx++){
				Object idxobj=cmplist.get(idx);
				// A null value is bound as a VARCHAR null, whatever the column type.
				if(idxobj==null){statement.setNull(idx,Types.VARCHAR);continue;}
				if(idxobj instanceof Long){
					statement.setLong(idx,(Long)idxobj);
				}else if(idxobj instanceof Integer){
					statement.setInt(idx,(Integer)idxobj);
				}else if(idxobj instanceof Double){
					statement.setDouble(idx,(Double)idxobj);
				}else if(idxobj instanceof String){
					String strobj=(String)idxobj;
					// A string that starts with a quote has its first and last characters
					// stripped. For example, "'abc'" has length 5, so substring(1, 4) binds abc.
					if(strobj.startsWith("'")){
						int strlen=strobj.length()-1;
						statement.setString(idx,strobj.substring(1, strlen));
					}else{
						statement.setString(idx,(String)idxobj);
					}
				}else{
					// Unknown types are bound by their toString text and also produce a warning
					// that names the class, so the query still runs.
					statement.setString(idx,idxobj.toString());
					StringBuilder warnlog=new StringBuilder("数据库");
					Thread warnthread = Thread.currentThread();
					String warnname=warnthread.getName().trim();
					warnlog.append("执行[ACT=QUERY]请求,");
					warnlog.append("UUID=").append(db_uuid);
					warnlog.append(",THRD=").append(warnname);
					warnlog.append(",未知:"+idxobj.getClass());
					ServerLogit.warn(warnlog,"\t=> "+sqlstr);
				}
			}
			// The same 10-second timeout as the plain query applies to bound queries.
			statement.setQueryTimeout(10);
			resultset=statement.executeQuery();
            QueryResult result = new QueryResult(sqlstr, resultset);
            StringBuilder reslog=new StringBuilder("数据库");
            Thread resthread = Thread.currentThread();
			String resname=resthread.getName().trim();
			reslog.append("执行[ACT=QUERY]响应,");
			reslog.append("UUID=").append(db_uuid);
			reslog.append(",THRD=").append(resname);
			ServerLogit.info(reslog,""+result);
            return result;
		} catch (SQLException sqlex) {
			// The error path matches the plain query, except that the logged text is sqlstr rather
			// than the compiled SQL.
			provider.setNeedClose(rawconnect);
            try {
                message = sqlex.getMessage();
                errcode = sqlex.getErrorCode();
            } catch (Throwable throwed) {}
            count_stat.failure.incrementAndGet();
            count_stat.success.decrementAndGet();
			StringBuilder errlog=new StringBuilder("数据库");
			errlog.append("执行[ACT=QUERY]异常,");
			errlog.append("UUID=").append(db_uuid);
			errlog.append(",ENO=").append(errcode);
			errlog.append(",MSG=").append(message);
			errlog.append("\r\n\t=> ").append(sqlstr);
			ServerLogit.error(errlog.toString(),sqlex);
            throw new RuntimeException("[DBQUERY]异常", sqlex);
		}finally {
			try {
                if (resultset != null) {
                    resultset.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception th) {}
		}
	}
	
	
	

	/**
	 * Returns one page of rows by wrapping the compiled SQL in two rownum filters. Pages are
	 * numbered from 1, and binding works exactly as in query(SQLAction).
	 */
	@Override
	public QueryResult pquery(SQLAction query, int qpage, int psize) {
		count_stat.query.incrementAndGet();
		count_stat.success.incrementAndGet();
		String sqlstr = query.sqlstr();
		StringBuilder logmsg=new StringBuilder("数据库");
		Thread thread = Thread.currentThread();
		String thname=thread.getName().trim();
		logmsg.append("执行[ACT=PQUERY]请求,");
		logmsg.append("UUID=").append(db_uuid);
		logmsg.append(",THRD=").append(thname);
		ServerLogit.info(logmsg,"\t=> "+sqlstr);
		PreparedStatement statement=null;
		Connection connect=rawconnect;
		ResultSet resultset=null;
		try {
			List<Object> cmplist=query.cmplStr();
			String sql=cmplist.get(0).toString();
			//最大抓取行
			int max=qpage*psize;
			//最小抓取行
			int min=(qpage-1)*psize+1;
			//外层排除
			StringBuilder buffer=new StringBuilder("select * from ");
			// The inner level caps rownum at max and exposes it as locrow. The outer level drops
			// rows below min, because rownum cannot be filtered with a lower bound at the level
			// where it is assigned.
			buffer.append("(select tbl.*,rownum locrow from ");
			buffer.append("( ").append(sql).append(" ) tbl");
			buffer.append(" where rownum<=").append(max).append(") ");
			buffer.append(" where locrow>=").append(min).append("  ");
			StringBuilder pagelog=new StringBuilder("数据库");
			Thread pagethread = Thread.currentThread();
			String pagename=pagethread.getName().trim();
			pagelog.append("执行[ACT=PQUERY]分页请求,");
			pagelog.append("UUID=").append(db_uuid);
			pagelog.append(",THRD=").append(pagename);
			ServerLogit.info(pagelog,"\t=> "+buffer);
			// Only the page bounds are inlined, as numbers. The user parameters still bind by
			// position into the wrapped text, which keeps their order.
			statement=connect.prepareStatement(buffer.toString());
			for(int idx=1;idx<cmplist.size();idx++){
				Object idxobj=cmplist.get(idx);
				if(idxobj==null){statement.setNull(idx,Types.VARCHAR);continue;}
				if(idxobj instanceof Long){
					statement.setLong(idx,(Long)idxobj);
				}else if(idxobj instanceof Integer){
					statement.setInt(idx,(Integer)idxobj);
				}else if(idxobj instanceof Double){
					statement.setDouble(idx,(Double)idxobj);
				}else if(idxobj instanceof String){
					String strobj=(String)idxobj;
					if(strobj.startsWith("'")){
						int strlen=strobj.length()-1;
						statement.setString(idx,strobj.substring(1, strlen));
					}else{
						statement.setString(idx,(String)idxobj);
					}
				}else{
					statement.setString(idx,idxobj.toString());
					StringBuilder warnlog=new StringBuilder("数据库");
					Thread warnthread = Thread.currentThread();
					String warnname=warnthread.getName().trim();
					warnlog.append("执行[ACT=PQUERY]请求,");
					warnlog.append("UUID=").append(db_uuid);
					warnlog.append(",THRD=").append(warnname);
					warnlog.append(",未知:"+idxobj.getClass());
					ServerLogit.warn(warnlog,"\t=> "+sqlstr);
				}
			}
			statement.setQueryTimeout(10);
			resultset=statement.executeQuery();
            // The result is labelled with the caller's original sqlstr, not the wrapped paging SQL
            // that was logged above.
            QueryResult result = new QueryResult(sqlstr, resultset);
            StringBuilder reslog=new StringBuilder("数据库");
            Thread resthread = Thread.currentThread();
			String resname=resthread.getName().trim();
			reslog.append("执行[ACT=PQUERY]响应,");
			reslog.append("UUID=").append(db_uuid);
			reslog.append(",THRD=").append(resname);
			ServerLogit.info(reslog,""+result);
            return result;
		} catch (SQLException sqlex) {
			provider.setNeedClose(rawconnect);
            try {
                message = sqlex.getMessage();
                errcode = sqlex.getErrorCode();
            } catch (Throwable throwed) {}
            count_stat.failure.incrementAndGet();
            count_stat.success.decrementAndGet();
			StringBuilder errlog=new StringBuilder("数据库");
			errlog.append("执行[ACT=PQUERY]异常,");
			errlog.append("UUID=").append(db_uuid);
			errlog.append(",ENO=").append(errcode);
			errlog.append(",MSG=").append(message);
			errlog.append("\r\n\t=> ").append(sqlstr);
			ServerLogit.error(errlog.toString(),sqlex);
            throw new RuntimeException("[DBQUERY]异常", sqlex);
		}finally {
			try {
                if (resultset != null) {
                    resultset.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception th) {}
		}
	}

	/**
	 * Executes a DML or DDL string verbatim and returns the driver's affected-row count. It is
	 * counted under query, like reads.
	 */
	@Override
	public int update(String action) {
		count_stat.query.incrementAndGet();
		count_stat.success.incrementAndGet();
		StringBuilder logmsg=new StringBuilder("数据库");
		Thread thread = Thread.currentThread();
		String thname=thread.getName().trim();
		logmsg.append("执行[ACT=UPDATE]请求,");
		logmsg.append("UUID=").append(db_uuid);
		logmsg.append(",THRD=").append(thname);
		ServerLogit.info(logmsg," "+action);
		Statement statement = null;
        Connection connect = rawconnect;
        try {
        	statement = connect.createStatement();
            // Updates get a far larger timeout, in seconds, than the 10 used by the query methods.
            statement.setQueryTimeout(30000);
            int upt=statement.executeUpdate(action);
            StringBuilder reslog=new StringBuilder("数据库");
            Thread resthread = Thread.currentThread();
			String resname=resthread.getName().trim();
			reslog.append("执行[ACT=UPDATE]响应,");
			reslog.append("UUID=").append(db_uuid);
			reslog.append(",THRD=").append(resname);
			ServerLogit.info(reslog+" => "+upt);
			return upt;
        	
        } catch (SQLException sqlex) {
        	provider.setNeedClose(rawconnect);
        	try {
        		message = sqlex.getMessage();
        		errcode = sqlex.getErrorCode();
        	} catch (Exception th) {}
        	count_stat.failure.incrementAndGet();
            count_stat.success.decrementAndGet();
			StringBuilder errlog=new StringBuilder("数据库");
			errlog.append("执行[ACT=UPDATE]异常,");
			errlog.append("UUID=").append(db_uuid);
			errlog.append(",ENO=").append(errcode);
			errlog.append(",MSG=").append(message);
			errlog.append("\r\n\t=> ").append(action);
			ServerLogit.error(errlog.toString(),sqlex);
        	throw new RuntimeException("[DBUPDATE]异常", sqlex);
		}finally {
			try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception th) {}
		}
	}

	/**
	 * Calls a stored procedure described by spcall. It binds each parameter by type, registers out
	 * parameters, executes, then writes the converted out values back into the same spcall and
	 * returns it.
	 */
	@Override
	public SQLSpcall callsp(SQLSpcall spcall) {
		count_stat.spcall.incrementAndGet();
		count_stat.success.incrementAndGet();
		StringBuilder logmsg=new StringBuilder("数据库");
		Thread thread = Thread.currentThread();
		String thname=thread.getName().trim();
		logmsg.append("执行[ACT=SPCALL]请求,");
		logmsg.append("UUID=").append(db_uuid);
		logmsg.append(",THRD=").append(thname);
		// The request log uses explain(false). The response log uses explain(true) after the
		// results are set.
		String explain=spcall.explain(false);
		ServerLogit.info(logmsg," "+explain);
		Connection connect=this.rawconnect;
		CallableStatement procedure=null;
		try{
			int count=spcall.getCount();
			String sqlstr=spcall.sqlstr();
			procedure = connect.prepareCall(sqlstr);
			procedure.setQueryTimeout(30000);
			int spidx;
            for (int idx = 0; idx < count; idx++) {
                Object param = spcall.getParam(idx);
                // spcall indexes parameters from 0, while JDBC indexes from 1, so parameter 0
                // binds to position 1.
                spidx = (idx + 1);
                
                int vtype=Types.OTHER;
                // A null parameter is bound with setString(null) and, if it is an out parameter,
                // registered as VARCHAR.
                if (param == null) {vtype=Types.VARCHAR;
	                procedure.setString(spidx, (String) param);
                }else {
                	if (param instanceof Long) {vtype=Types.NUMERIC;
		                procedure.setLong(spidx, (Long) param);
		            } else if (param instanceof Short) {vtype=Types.SMALLINT;
		                procedure.setInt(spidx, (Short) param);
		            } else if (param instanceof String) {vtype=Types.VARCHAR;
		                procedure.setString(spidx, (String) param);
		            } else if (param instanceof Integer) {vtype=Types.INTEGER;
		                procedure.setInt(spidx, (Integer) param);
		            } else if (param instanceof Double) {vtype=Types.DOUBLE;
		                procedure.setDouble(spidx, (Double) param);
		            } else if (param instanceof Boolean) {vtype=Types.BOOLEAN;
		                procedure.setBoolean(spidx, (Boolean) param);
		                
		            } else if (param instanceof Collection||param instanceof Object[]||param.getClass().isArray()) {
		            	// Collections, object arrays and primitive arrays are all converted to
		            	// Object[] and bound as an Oracle ARRAY.
		            	vtype=Types.ARRAY;
		            	/*orcl类型*/
		            	String refer=spcall.arrMode(param);
		                if (param instanceof Collection) {
		                    param = ((Collection) param).toArray();
		                }
		                // Primitive arrays cannot be cast to Object[], so each element is boxed
		                // through reflection. For example, int[]{1,2} becomes Object[]{1,2}.
		                if (param.getClass().isArray() && !(param instanceof Object[])) {
		                    List<Object> plist = new ArrayList<>();
		                    int size = Array.getLength(param);
		                    for (int zdx = 0; zdx < size; zdx++) {
		                        plist.add(Array.get(param, zdx));
		                    }
		                    param = plist.toArray();
		                }
		                // The provider resolves the descriptor for the type name on this
		                // connection, and the ARRAY is built from the boxed elements.
		                procedure.setArray(spidx,new ARRAY(provider.arrayOracleRefer(refer, this.rawconnect), this.rawconnect, (Object[]) param));
		            } else {
		            	// Any other type is left to the driver's setObject mapping.
		            	procedure.setObject(spidx, param);
		            }
                }
	                // Out parameters are registered with the SQL type chosen above. Values bound
	                // through setObject register as OTHER, null ones as VARCHAR.
	                if (spcall.isOutParam(idx)) {
	                    procedure.registerOutParameter(spidx, vtype);
	                }
            }
            // Out values are only readable after execute, so collection happens in a second pass
            // over the same indexes.
            procedure.execute();
            Object value;
            // Only positions flagged as out parameters are read. In-only positions keep whatever
            // result spcall already holds.
            for (int idx = 0; idx < count; idx++) {
                if (spcall.isOutParam(idx)) {
                    value = procedure.getObject(idx+1);
                    if (value == null){
                    	spcall.setResult(idx, null);
                    } else if (value instanceof Long) {
                        Long val = (Long) value;
                        spcall.setResult(idx, val.longValue());
                    } else if (value instanceof Double){
                        Double val = (Double) value;
                        spcall.setResult(idx, val.doubleValue());
                    }  else if (value instanceof BigDecimal) {
                        BigDecimal val = (BigDecimal) value;
                        spcall.setResult(idx, val.longValue());
                    } else {
                        spcall.setResult(idx, value);
                    }
                }
            }
            StringBuilder reslog=new StringBuilder("数据库");
            Thread resthread = Thread.currentThread();
			String resname=resthread.getName().trim();
			reslog.append("执行[ACT=SPCALL]响应,");
			reslog.append("UUID=").append(db_uuid);
			reslog.append(",THRD=").append(resname);
			// explain(true) runs after setResult, so the response log can show the out values.
			String resexplain=spcall.explain(true);
			ServerLogit.info(reslog," "+resexplain);
            return spcall;
		} catch (SQLException sqlex) {
			// The same failure accounting as the query methods applies, and the whole spcall is
			// appended to the error log.
			provider.setNeedClose(rawconnect);
            try {
                message = sqlex.getMessage();
                errcode = sqlex.getErrorCode();
            } catch (Throwable throwed) {}
            count_stat.failure.incrementAndGet();
            count_stat.success.decrementAndGet();
			StringBuilder errlog=new StringBuilder("数据库");
			errlog.append("执行[ACT=SPCALL]异常,");
			errlog.append("UUID=").append(db_uuid);
			errlog.append(",ENO=").append(errcode);
			errlog.append(",MSG=").append(message);
			// The spcall object is logged instead of sqlstr, so the error line can carry the
			// parameters as well as the call text.
			errlog.append("\r\n ").append(spcall);
			ServerLogit.error(errlog.toString(),sqlex);
            throw new RuntimeException("[DBSPCALL]异常", sqlex);
		}finally {
			try {
                if (procedure != null) {
                    procedure.close();
                }
            } catch (Exception th) {}
		}
	}

	
	
}
