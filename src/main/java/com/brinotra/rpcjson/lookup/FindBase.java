/*
 * Keeps the RPC deployment picture: known hosts by address, the protocol name of each RPC
 * interface, and the name/version keys of locally implemented and announced services. For each key
 * it also keeps the list of hosts that serve it, with a round-robin counter. It is filled by local
 * registration (addLocal, setHosts, setDebug) and by update, which merges a JSON configuration and
 * clears everything except interface names and local implementations when the config's clear value
 * grows. Callers call getHosts for an interface and version, then balance to pick a healthy host
 * from that list, falling back to the local implementation.
 */
package com.brinotra.rpcjson.lookup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brinotra.logger.ServerLogit;
import com.brinotra.rpcjson.Protocal;
import com.brinotra.rpcjson.Provider;
import com.brinotra.rpcjson.lookup.rpccore.Status;
import com.brinotra.rpcjson.lookup.rpccore.VHost;
import com.brinotra.rpcjson.toolkits.RPCHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 部署类
 */
public class FindBase
{
    /**
     * Largest clear value seen; update does a full reset only when the incoming value is greater,
     * so a repeated or lower value only merges.
     */
    private long clear=0; // 集群配置更新时间戳
    /**
     * Set by any registration or merge that changes state; update resets it on entry and prints
     * all maps when it ends up true.
     */
    boolean change=false; // 集群配置更新标志

    /**
     * Service keys of the form name/vern, from addLocal and from the verns section of update.
     */
    HashSet<String> itfvs;
    Map<String, VHost> vhmap;
    /**
     * Protocol name per interface class, without a version; update never clears it.
     */
    Map<Class<?>, String> itfmap;
    /**
     * Local implementation class per name/vern key; this map is also kept across a full reset.
     */
    Map<String, Class<?>> locate;
    /**
     * Round-robin counter per topomap key; setHosts creates one with each new key, but setDebug's
     * * entry gets none.
     */
    Map<String, AtomicLong> atlmap;
    Map<String, List<VHost>> topomap;
    /**
     * True only while update is clearing and rebuilding after a clear increase; FindAlpha.callHttp
     * waits while it is set.
     */
    protected AtomicBoolean cfglock;


    /*
     *   *: 全部接口共用的主机组合
     * path/1.0: 接口名定义+版本号
     */
    public FindBase()
    {
        this.itfvs=new HashSet<String>();

        this.vhmap=new HashMap<String, VHost>();
        this.itfmap=new HashMap<Class<?>, String>();
        this.locate=new HashMap<String, Class<?>>();

        this.atlmap=new HashMap<String, AtomicLong>();
        this.topomap=new HashMap<String, List<VHost>>();

        this.cfglock=new AtomicBoolean(false);
    }

    //==================================================
    public void addItf(Class<?> itf)
    {
        // 默认由当前的版本号注册接口(不同版本号要不同的接口对象)
        if(RPCHelper.isRPCInf(itf))
        {
            // Only interfaces accepted by RPCHelper.isRPCInf are recorded; adding one again just
            // overwrites the same name.
            Protocal p=null;

            // 获取接口的协议定义
            p=RPCHelper.getProto(itf);

            // 记录接口关联的服务名
            this.itfmap.put(itf, p.name());
        }
    }

    public void addHost(String... addr)
    {
        for(String host:addr)
        {
            // An already known address keeps its existing VHost, status included; only new
            // addresses set change.
            if(this.vhmap.containsKey(host)==false)
            {
                VHost vhost=new VHost();
                vhost.setAddr(host);
                this.vhmap.put(host, vhost);

                this.change=true;
                ServerLogit.info("添加服务机器:"+host);
            }
        }
    }

    public final void setDebug(String addr)
    {
        // 调试模式
        this.addHost(addr);
        // Replaces the * entry with just this host and marks it Ok, so any interface without its
        // own topomap key routes there; a later full reset in update removes it.
        List<VHost> list=new LinkedList<VHost>();
        list.add(this.getHost(addr));
        this.topomap.put("*", list);

        this.getHost(addr).setStatus("Ok");
    }

    public final void addLocal(Class<?> impl)
    {
        Protocal p=null;
        Provider d=null;
        Class<?>[] itfs=null;
        String itfkey=null;

        // A null class is ignored. The key joins the interface's protocol name with the Provider's
        // vern, so name user/find and vern 2.0 give user/find/2.0; the Protocal vern plays no
        // part.
        if(impl!=null)
        {
            // 注意接口字典的制作方式
            d=RPCHelper.getProvd(impl);
            itfs=RPCHelper.rpcInfs(impl);
            for(Class<?> itf:itfs)
            {
                this.addItf(itf);

                p=RPCHelper.getProto(itf);
                itfkey=p.name().trim();
                itfkey+="/";
                itfkey+=d.vern().trim();
                this.locate.put(itfkey, impl);
                this.itfvs.add(itfkey);

                // 增加了部署
                this.change=true;
            }
        }
    }

    public void setHosts(String name, String vern, String... addr)
    {
        List<VHost> tlist=null;

        this.addHost(addr);

        // 分析策略
        String pkey=name.trim();
        pkey+="/";
        pkey+=vern.trim();
        // A new key gets an empty host list and a counter starting at 0; an existing key keeps
        // both, so hosts are only ever appended.
        if(this.topomap.containsKey(pkey)==false)
        {
            tlist=new LinkedList<VHost>();
            AtomicLong atlong=new AtomicLong(0L);
            this.topomap.put(pkey, tlist);
            this.atlmap.put(pkey, atlong);

            this.change=true;
        }
        else
        {
            tlist=this.topomap.get(pkey);
        }

        for(String address:addr)
        {
            boolean has=false;
            VHost vhost=null;

            // Present because addHost above registered every address.
            vhost=this.vhmap.get(address);
            // Hosts already in the list, matched through VHost.isEqual, are skipped, so repeating
            // a call adds nothing.
            for(VHost vtobj:tlist)
            {
                if(vtobj.isEqual(address))
                {
                    has=true;
                    break;
                }
            }

            if(has==false)
            {
                tlist.add(vhost);
                this.change=true;
            }
        }
    }

    /**
     * Expects an object with clear, hosts [{api, host, last, test}], verns [{name, vern[]}] and
     * topos [{name, vern, host[]}]. It is synchronized with getHosts and balance, but the
     * registration methods are not synchronized.
     */
    public synchronized void update(String config)
    {
        this.change=false;
        JSONObject root=null;

        // 解析远程配置
        root=JSONObject.parseObject(config);

        // 检测是否更新配置
        long nclear=root.getLongValue("clear");
        // Full reset: hosts, service keys, counters and routes are dropped, while itfmap and
        // locate survive, so local implementations stay registered.
        if(clear<nclear)
        {
            clear=nclear;

            // 全量刷新
            this.cfglock.set(true);
            this.vhmap.clear();
            this.itfvs.clear();
            this.atlmap.clear();
            this.topomap.clear();

            ServerLogit.info("服务重配置命令:"+config);
        }

        try
        {
            // 解析此刻状态
            JSONArray hosts=root.getJSONArray("hosts");
            JSONArray verns=root.getJSONArray("verns");
            JSONArray topos=root.getJSONArray("topos");

            // 刷新主机
            JSONObject item=null;
            for(int idx=0, size=hosts.size(); idx<size;idx++)
            {
                item=hosts.getJSONObject(idx);
                String api=item.getString("api");
                String host=item.getString("host");
                long last=item.getLongValue("last");
                String test=item.getString("test");

                // Calling addHost first ensures the vhmap lookups below find an entry; an existing
                // host's api, last and status are overwritten in place.
                this.addHost(host);
                this.vhmap.get(host).setApi(api);
                this.vhmap.get(host).setLast(last);

                // 状态改变了
                Status s=this.vhmap.get(host).getStatus();
                this.vhmap.get(host).setStatus(test);
                if(s!=this.vhmap.get(host).getStatus())
                {
                    this.change=true;
                }
            }

            // 刷新接口
            JSONObject item1=null;
            for(int idx=0, size=verns.size(); idx<size;idx++)
            {
                item1=verns.getJSONObject(idx);
                String name=item1.getString("name");
                JSONArray list=item1.getJSONArray("vern");
                for(int j=0; j<list.size();j++)
                {
                    String vern=list.getString(j);
                    String itfkey=name+"/"+vern;
                    // Set.add returns false for a known key, so only new name/vern pairs count as
                    // a change.
                    if(this.itfvs.add(itfkey))
                    {
                        this.change=true;
                    }
                }
            }

            // 刷新部署
            JSONObject item2=null;
            for(int idx=0, size=topos.size(); idx<size;idx++)
            {
                item2=topos.getJSONObject(idx);
                JSONArray list=item2.getJSONArray("host");
                String name=item2.getString("name");
                String vern=item2.getString("vern");

                // 归并可用主机
                for(int j=0; j<list.size();j++)
                {
                    String host=list.getString(j);
                    // One host at a time; setHosts skips hosts already routed under this key.
                    this.setHosts(name, vern, host);
                }
            }

            if(this.change)
            {
                ServerLogit.print("cfg="+config);
                ServerLogit.print("vhmap="+this.vhmap);
                ServerLogit.print("itfvs="+this.itfvs);
                ServerLogit.print("itfmap="+this.itfmap);
                ServerLogit.print("locate="+this.locate);
                ServerLogit.print("topomap="+this.topomap);
            }
        }
        finally
        {
            // 放开
            this.cfglock.set(false);
        }
    }

    //===========================================
    public VHost getHost(String addr)
    {
        return this.vhmap.get(addr);
    }

    /**
     * An interface seen for the first time is registered here; one that isRPCInf rejects gets a
     * null name and the key null/vern. The returned list is the live internal one, and on no match
     * the same shared empty list is returned each time, so callers must not add to either.
     */
    public synchronized List<VHost> getHosts(Class<?> itf, String vern)
    {
        String pkey=null;
        String name=null;

        if(itf!=null)
        {
            // 没有的怎么办(无法Debug和测试)
            if(this.itfmap.containsKey(itf)==false)
            {
                this.addItf(itf);
            }

            name=this.itfmap.get(itf);
            pkey=name+"/"+vern;

            /*
             1. 本机对应这个接口 => topomap.get(pkey)
             2. 其它主机对应 => topomap.get("*")
            */
            if(this.topomap.containsKey(pkey))
            {
                return this.topomap.get(pkey);
            }

            // 非必要不返回NULL
            if(this.topomap.containsKey("*"))
            {
                return this.topomap.get("*");
            }
        }

        // 必须返回空列表(方便内循环的检测)
        return this.empty;
    }

    /**
     * 负载均衡
     */
    public synchronized VHost balance(Class<?> itf, String vern, List<VHost> hosts)
    {
        VHost vhost=null;
        // Reads itfmap without registering, so getHosts should have run for this interface first;
        // otherwise the key becomes null/vern.
        String name=itfmap.get(itf);
        String pkey=name+"/"+vern;

        // 循环次数为0则返回NULL
        int loops=hosts.size();
        // Round robin: the counter is bumped once per call and the scan starts at counter mod
        // size. Hosts [A,B,C] with the counter moving from 4 to 5 start at index 2 (C), then try A
        // and B; the first isOK host wins.
        if(loops>0)
        {
            // 循环算法计算索引下标
            AtomicLong atlong=null;

            atlong=this.atlmap.get(pkey);
            int size=hosts.size();
            long idx=0L;
            // Without a counter, as for the * list from setDebug, idx stays 0 and the scan always
            // starts at the first host.
            if(atlong!=null)
            {
                idx=atlong.addAndGet(1);
            }
            int jdx=(int)(idx%size);

            for(int i=0; i<size;i++)
            {
                // i永远不会超界(哪怕就一个IP)
                int pdx=(jdx+i)%size;
                vhost=hosts.get(pdx);
                if(vhost.isOK())
                {
                    return vhost;
                }
            }
        }

        // 检测是否有本地则直接取本地
        if(this.locate.containsKey(pkey))
        {
            // Reached when the list is empty or has no OK host: a local implementation under the
            // same key gives VHost.LOCAL, otherwise the result is null.
            vhost=VHost.LOCAL;
        }
        else
        {
            vhost=null;
        }

        // 最后返回NULL
        return vhost;
    }

    /**
     * The labels nspmap and inners stand for topomap and locate; itfvs is not printed.
     */
    @Override
    public String toString()
    {
        StringBuffer buff=null;

        buff=new StringBuffer();
        buff.append("vhmap="+this.vhmap);
        buff.append("\r\nitfmap="+this.itfmap);
        buff.append("\r\natlmap="+this.atlmap);
        buff.append("\r\nnspmap="+this.topomap);
        buff.append("\r\ninners="+this.locate);
        return buff.toString();
    }

    //=======================================================
    private List<VHost> empty=new LinkedList<VHost>();
}
