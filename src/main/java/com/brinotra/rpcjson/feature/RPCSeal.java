/*
 * Response that wraps either a single item or a list of items. The two are kept apart by checking,
 * which throws a RuntimeException when setList, addItem or size meets a held item, or when setItem
 * meets an existing list.
 */
package com.brinotra.rpcjson.feature;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.LinkedList;
import java.util.List;

/**
 * RPC封装返回类(单项或列表)
 */
public class RPCSeal<E> extends RPCRtn
{
    private E item=null;
    private List<E> list=null;

    public final E getItem()
    {
        return this.item;
    }

    public E setItem(E item)
    {
        // Passes only while list is still null; addItem(a) followed by setItem(b) throws, because
        // addItem created the list.
        this.checking(false);
        this.item=item;
        return item;
    }

    public final List<E> getList()
    {
        return this.list;
    }

    public void setList(List<E> list)
    {
        this.checking(true);
        this.list=list;
    }

    @JSONField(serialize = false)
    public final boolean isList()
    {
        // With nothing set, the seal reports itself as a list, which matches size returning 0.
        if (this.list!=null)
        {
            return true;
        }
        if (this.item==null)
        {
            return true;
        }
        return false;
    }

    public final List<E> asList()
    {
        if (this.list==null)
        {
            // Created lazily as a LinkedList, so getList stays null until setList, asList or
            // addItem runs.
            this.list=new LinkedList<E>();
        }
        return this.list;
    }

    public final E addItem(E item)
    {
        this.checking(true);
        this.asList().add(item);
        return item;
    }

    public final int size()
    {
        // Throws when a single item is held; a seal with nothing set is an empty list.
        this.checking(true);
        return this.list==null ? 0 : this.list.size();
    }

    private void checking(boolean list)
    {
        if (list && this.item!=null)
        {
            String emsg="封存对象并非LIST类型";
            throw new RuntimeException(emsg);
        }
        if (!list && this.list!=null)
        {
            String emsg="封存对象并非ITEM类型";
            throw new RuntimeException(emsg);
        }
    }
}
