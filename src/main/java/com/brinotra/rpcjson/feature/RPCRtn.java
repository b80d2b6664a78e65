/*
 * Base RPC response carrying a warning code, an error code and a message, serialized by fastjson
 * under the annotated names and order. Setting either code also overwrites the message with
 * ErrorProxy's explanation of that code, so a custom message must be set afterwards. Zero counts
 * as success and as no warning.
 */
package com.brinotra.rpcjson.feature;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.brirazo.clstype.tagging.process.ErrorProxy;

/**
 * RPC返回基类
 */
public class RPCRtn implements RPCRes
{
    /**
     * All three start at zero or null, so a fresh instance reports success and no warning.
     */
    protected int warn=0;
    protected int errno=0;
    protected String errmsg=null;

    public RPCRtn()
    {
    }

    /**
     * 获取警告码
     */
    @Override
    @JSONField(name = "warn")
    public final int warn()
    {
        return warn;
    }

    /**
     * 获取错误码
     */
    @Override
    @JSONField(name = "errno", ordinal = 1)
    public final int errno()
    {
        return errno;
    }

    /**
     * 获取错误消息
     */
    @Override
    @JSONField(name = "errmsg", ordinal = 2)
    public final String errmsg()
    {
        return errmsg;
    }

    @JSONField(serialize = false)
    public final String errinfo()
    {
        // Formats as errno:warn/errmsg; errno 3, warn 1 and message "bad" give "3:1/bad", and a
        // null message appears as the text null.
        String einfo=errno+":";
        einfo+=warn+"/";
        return (einfo+errmsg);
    }

    @Override
    @JSONField(name = "warn")
    public void warn(int warn)
    {
        this.warn=warn;
        // The message now explains the warning code, replacing whatever an earlier errno call set.
        this.errmsg(ErrorProxy.errnoExplain(warn));
    }

    @Override
    @JSONField(name = "errno", ordinal = 1)
    public void errno(int errno)
    {
        this.errno=errno;
        this.errmsg(ErrorProxy.errnoExplain(errno));
    }

    @Override
    @JSONField(name = "errmsg", ordinal = 2)
    public void errmsg(String errmsg)
    {
        this.errmsg=errmsg;
    }

    @JSONField(serialize=false)
    public boolean isWarn(int code)
    {
        return this.warn!=code;
    }

    @JSONField(serialize=false)
    public boolean isSuccess(int code)
    {
        return this.errno==code;
    }

    // 方便使用的简写
    @JSONField(serialize=false)
    public final boolean isWarned()
    {
        // True whenever warn is nonzero.
        return this.isWarn(0);
    }

    @JSONField(serialize=false)
    public final boolean isSuccess()
    {
        // True only while errno is still zero.
        return this.isSuccess(0);
    }

    //==========================================================================
    public final String jsonString()
    {
        // errinfo, isWarned and isSuccess are left out of this output by serialize=false.
        return JSON.toJSONString(this);
    }
}
