/*
 * Base configuration and per-connection state for Oracle links: timing and timeout settings, URL
 * prefixes, the heartbeat SQL, a table of array-type bindings, and maps keyed by each
 * OracleConnection. Loading the class tries to register the Oracle JDBC driver. The getters and
 * setters read and write the DBIndexor stored for a connection in indexHash, so a connection must
 * be put there before any of them is called, or the lookup yields null and the field access throws
 * NullPointerException.
 */
package com.brirazo.orcl123.driver.oracle;

import com.brirazo.ShareLogit;
import com.brirazo.orcl123.core.ArrMode;
import com.brirazo.orcl123.driver.DBIndexor;

import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.ArrayDescriptor;

public abstract class OraConfig {
    //创建新连接的延时时间
    public int ORA_DELAY_CREATE = 1000;
    //首次心跳检测的延时时间
    public int ORA_DELAY_HEARTBT = 5000;
    //心跳检测的间隔时间
    public int ORA_SPEED_HEARTBT = 10000;
    //超时取不到链路时返回null(否则抛出异常)
    public boolean ORA_TONULL_TIMEOUT = true;
    //OCI连接前缀
    String ORACLE_OCI_PREFIX = "jdbc:oracle:oci:@";
    //网络连接前缀
    String ORACLE_THIN_PREFIX = "jdbc:oracle:thin:@";
    //心跳包发送SQL
    String ORACLE_ALIVE_SQL = "SELECT 1+1 FROM DUAL";

    //oracle 数据库联接驱动加载
    static String ORACLE_DRIVERCLASS = "oracle.jdbc.driver.OracleDriver";

    static {
        try {
            // A failed load is only logged, so the class still initialises.
            Class.forName(ORACLE_DRIVERCLASS);
        } catch (Throwable e) {
            ShareLogit.error("无法引用Oracle链接驱动:" + ORACLE_DRIVERCLASS);
        }
    }
    // 绑定向量类型

    protected Map<String, Object> arrBind = new HashMap<String, Object>();

    public void bindArray(ArrMode arr) {
        String arrmo = "ArrMode.";
        // Keyed by "ArrMode." plus arr's string form with the ArrMode itself as value, whereas
        // two-argument forms store the given type name; rebinding a key replaces the earlier
        // value.
        arrBind.put(arrmo + arr, arr);
    }

    public void bindArray(String varr) {
        // The key is trimmed but the stored value keeps the original spacing.
        arrBind.put(varr.trim(), varr);
    }

    public void bindArray(ArrMode arr, String otype) {
        String arrmo = "ArrMode.";
        arrBind.put(arrmo + arr, otype);
    }

    public void bindArray(String varr, String otype) {
        arrBind.put(varr.trim(), otype);
    }

    // 状态信息存储
    Map<OracleConnection, DBIndexor> indexHash = new HashMap<OracleConnection, DBIndexor>();

    protected String getLinkKey(OracleConnection connect) {
        return indexHash.get(connect).INDEXKEY;
    }

    protected String getLinkUUID(OracleConnection connect) {
        return indexHash.get(connect).LINK_UKUUID;
    }

    // 获取活动时间
    protected final long getActiveTime(OracleConnection connect) {
        return indexHash.get(connect).LAST_ACTIVE;
    }

    protected final void setActiveTime(OracleConnection connect) {
        long curtime = System.currentTimeMillis();
        // Activity also moves the heartbeat time to the same instant, so a recent read or write
        // counts as a heartbeat.
        indexHash.get(connect).LAST_ACTIVE = curtime;
        indexHash.get(connect).LAST_HEARTB = curtime;
    }

    protected final long getHeartbTime(OracleConnection connect) {
        return indexHash.get(connect).LAST_HEARTB;
    }

    protected void setHeartbTime(OracleConnection connect) {
        long curtime = System.currentTimeMillis();
        indexHash.get(connect).LAST_HEARTB = curtime;
    }

    protected boolean isNeedClose(OracleConnection connect) {
        return indexHash.get(connect).NEED_CLOSE;
    }

    protected void setNeedClose(OracleConnection connect) {
        // Only ever set to true here; nothing in this class clears it.
        indexHash.get(connect).NEED_CLOSE = true;
    }
    // 存储类型
    Map<OracleConnection, Map<String, ArrayDescriptor>> arrayHash;
    {
        // Instance initializer runs on construction, giving each configuration its own map of
        // array descriptors per connection.
        arrayHash = new HashMap<OracleConnection, Map<String, ArrayDescriptor>>();
    }
}
