/*
 * Defines a database connection whose subclasses supply the raw string and SQLAction query,
 * update, stored-procedure call, SQLAction paging and release, while this class layers convenience
 * overloads on top. StringBuffer overloads convert with toString, and SQLAction overloads either
 * go through sqlstr() or call the abstract SQLAction methods. Paging of plain SELECT text is built
 * here by wrapping it in Oracle rownum subqueries, and row counts by wrapping it in select
 * count(*); both end in the abstract query(String). Batch methods run their statements one at a
 * time in array order.
 */
package com.brirazo.orcl123.driver;

import com.brirazo.orcl123.DataPager;
import com.brirazo.orcl123.QueryResult;
import com.brirazo.orcl123.core.SQLAction;
import com.brirazo.orcl123.core.SQLSpcall;

import java.util.ArrayList;
import java.util.List;

public abstract class IDBConnect{
    
    protected int errcode=0;
    protected String message=null;
    protected String db_uuid=null;
    
    public abstract QueryResult query(String query);
    public abstract QueryResult query(SQLAction query);
    public final QueryResult query(StringBuffer query){
        return query(query.toString());}
    
    /**
     * Subclasses page SQLAction queries themselves; string queries are paged by the final rownum
     * wrapper further down.
     */
    public abstract QueryResult pquery(SQLAction query,int qpage,int psize);
    
    public abstract int update(String action);
    public final int update(StringBuffer action){
        return update(action.toString());}
    public final int update(SQLAction action){
        // Goes through sqlstr(), so a subclass only has to implement the string update.
        return update(action.sqlstr());}
    
    public abstract SQLSpcall callsp(SQLSpcall spcall);
    
    public abstract void release();
    
    //批量执行 SQL 语句接口/////////////////////////////////////////////////////////////////////////
    public QueryResult[] batch(String...array){
        // Null or empty input yields an empty array rather than null.
        if(array==null||array.length==0) return new QueryResult[0];
        int length=array.length;
        List<QueryResult> results=new ArrayList<QueryResult>();
        for(int idx=0;idx<length;idx++){
            // Each statement runs separately through query(String), so the returned array keeps
            // the input order.
            results.add(this.query(array[idx]));
        }
        return results.toArray(new QueryResult[0]);
    }
    public QueryResult[] batch(SQLAction...array){
        if(array==null||array.length==0) return new QueryResult[0];
        int length=array.length;
        List<QueryResult> results=new ArrayList<QueryResult>();
        for(int idx=0;idx<length;idx++){
            results.add(this.query(array[idx]));
        }
        return results.toArray(new QueryResult[0]);
    }
    /**
     * Results of callsp are discarded, and null or empty input does nothing.
     */
    public void batch(SQLSpcall...array){
        if(array!=null&&array.length>0)
             for(SQLSpcall spccall:array){
                  this.callsp(spccall);}
    }
    
    //由 SQL SELECT 查询转换 SQL COUNT() 统计查询/////////////////////////////////////////////////////////////////////////
    public final DataPager pcount(String query){
        // Defaults to 10 rows per page; the StringBuffer form below inherits this default.
        return pcount(query,10);}
    public final DataPager pcount(StringBuffer query){
        return pcount(query.toString());}
    public final DataPager pcount(SQLAction query){
        return pcount(query.sqlstr(),10);}
    public final DataPager pcount(SQLAction query,int psize){
        return pcount(query.sqlstr(),psize);
    }
    // 提供字符串的情况方法
    public final DataPager pcount(String query,int psize){
        StringBuffer buffer=new StringBuffer();
        buffer.append("select count(*) from");
        // Wraps the select as a subquery, e.g. "select a from t" becomes "select count(*) from
        // (select a from t )".
        buffer.append(" ("+query).append(" )");
        QueryResult result=this.query(buffer.toString());
        // The single count value is read with intValue and combined with the page size to build
        // the pager.
        return new DataPager(psize,result.intValue());
    }
    //由则页条件进行统计总页数
    public final DataPager pcount(String query,DataPager pager){
        int psize=pager.getPageSize();
        // Counts with the caller's page size, then returns whatever pager.copyFrom yields for the
        // fresh count.
        DataPager result=pcount(query,psize);
        return pager.copyFrom(result);
    }
    //由则页条件进行统计总页数
    public final DataPager pcount(StringBuffer query,int psize){
        return pcount(query.toString(),psize);
    }
    //由则页条件进行统计总页数
    public final DataPager pcount(SQLAction query,DataPager pager){
        return pcount(query.sqlstr(),pager);
        }
    //由则页条件进行统计总页数
    public final DataPager pcount(StringBuffer query,DataPager pager){
        return pcount(query.toString(),pager);
    }
    //分页查询 SQL SELECT 定页查询/////////////////////////////////////////////////////////////////////////
    public final QueryResult pquery(String query,int psize){
        // Fetches page 1 at the given size.
        return pquery(query,1,psize);
    }
    public final QueryResult pquery(StringBuffer query,int psize){
        return pquery(query.toString(),psize);
    }
    public final QueryResult pquery(SQLAction query,int psize){
        return pquery(query,1,psize);
    }
    // 提供分页操作的接口
    public final QueryResult pquery(String query,DataPager pager){
        // Page index and size both come from the pager, which is then handed to the result through
        // newPager.
        int psize=pager.getPageSize();
        int index=pager.getPageIndex();
        QueryResult result=pquery(query,index,psize);
        result.newPager(pager);
        return result;
    }
    //提供分页操作的接口
    public final QueryResult pquery(StringBuffer query,DataPager pager){
        return pquery(query.toString(),pager);
    }
    //提供分页操作的接口
    public final QueryResult pquery(SQLAction query,DataPager pager){
        int psize=pager.getPageSize();
        int index=pager.getPageIndex();
        QueryResult result=pquery(query,index,psize);
        result.newPager(pager);
        return result;
    }
    //提供定页查询的接口
    public final QueryResult pquery(String select,int qpage,int psize) {
        // Example: qpage 3 and psize 10 give max 30 and min 21, so rows 21 to 30 are returned;
        // qpage 1 gives rows 1 to psize.
        int max=qpage*psize;
        int min=(qpage-1)*psize+1;
        StringBuffer buffer=new StringBuffer("select * from ");
        buffer.append("(select tbl.*,rownum locrow from ");
        // The caller's select is nested intact, so any ORDER BY in it is applied before rownum
        // numbers the rows.
        buffer.append("( ").append(select).append(" ) tbl");
        // rownum is only filtered with <= in the inner query and saved as locrow, because in
        // Oracle a direct rownum>=min test drops every row when min is above 1.
        buffer.append(" where rownum<="+max+") ");
        // The outer query trims the leading rows by the saved locrow number.
        buffer.append(" where locrow>="+min+"  ");
        return query(buffer.toString());
    }
    //提供定页查询的接口
    public final QueryResult pquery(StringBuffer select,int qpage,int psize) {
        return pquery(select.toString(),qpage,psize);
    }
}
