/*
 * Per-connection bookkeeping record holding an index key, heartbeat and activity times, a close
 * flag, creation time, link parameters and a generated UUID tag.
 */
package com.brirazo.orcl123.driver;

import com.eaio.uuid.UUID;

public class DBIndexor {
    //连接UKE索引标识
    public String INDEXKEY;
    //心跳修改时间
    public long LAST_HEARTB;
    //最后一次读写时间
    public long LAST_ACTIVE;
    //是否需要关闭连接
    public boolean NEED_CLOSE;
    //创建时间
    public String TIME_CREATE;
    //连接参数
    public String LINK_CONFIG;
    //UKEUUID 标记
    public String LINK_UKUUID;
    
    public DBIndexor() {
        UUID uuid=new UUID();
        String uidstr=uuid.toString();
        // Dashes are dropped and the text upper-cased, so the tag holds only the UUID's hex
        // digits.
        uidstr=uidstr.replace("-", "");
        LINK_UKUUID=uidstr.toUpperCase();
    }
}
