/*
 * Describes a stored-procedure call: parameters are added in order as inputs, arrays or named
 * outputs, and sqlstr renders them as a JDBC-style { CALL name(?,...) } escape. Their returned
 * values are read back after an executor stores them with setResult. Each parameter sits in kvhash
 * under two keys, its position key @i$ plus either ^@i$ for inputs or the given name for outputs,
 * which is why getCount halves the map size. Parameters must be added in procedure order, and
 * results are then read by position, by name, or in sequence through the next*Result cursor. Error
 * reporting depends on bindErrParam having added C_ERRNO and C_ERRMSG and on their results being
 * set.
 */
package com.brirazo.orcl123.core;

import com.brirazo.orcl123.nbwap.BeanMap;
import com.brirazo.orcl123.nbwap.DataRow;
import com.brirazo.toolkits.ViewUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public
class SQLSpcall
{
    private String spname;
    /**
     * Cursor for the next*Result methods; it starts at -1 so the first call reads position 0, and
     * all four methods share it and nothing resets it.
     */
    private int    locate = -1;

    /**
     * Array or list object mapped to its type label, looked up by the same object in arrMode.
     */
    Map<Object, String> arrmap;
    /**
     * Each SPCParam is stored under two keys, position key and ^-key or name, so the size is
     * normally twice the parameter count.
     */
    Map<String, SPCParam> kvhash;
    
    public SQLSpcall(String spname)
    {
        this.spname = spname;
        arrmap = new HashMap<>();
        kvhash = new HashMap<>();
    }

    public final String getName()
    {
        return spname;
    }

    public final int getCount()
    {
        return kvhash.size() / 2;
    } 
    
    public final String sqlstr()
    {
        StringBuffer buffer = new StringBuffer();

        int size = getCount();
        buffer.append("{ CALL ");
        buffer.append(spname);
        // With no parameters the result is { CALL name }; with three it is { CALL name(?,?,?) }.
        for (int i=0; i<size; i++)
        {
            if (i==0)
                buffer.append("(?");
            else
                buffer.append(",?");
            if (i==size-1)
                buffer.append(")");
        }
        return buffer.append(" }").toString();
    }

    /*
     * @Description 输出包体语句.
     * @param value true 包体返回值,false 包体传入值.
     */
    public String explain(boolean value)
    {
        // Renders the call with values inlined: out parameters are prefixed (+), strings are
        // wrapped in quotes without escaping, and other values go through ViewUtil.print.
        // value=true shows results, which stay null for out parameters until setResult is called.
        StringBuffer buffer = new StringBuffer();
        SPCParam cparam = null;

        int size = getCount();
        buffer.append("{ CALL ");
        buffer.append(spname);
        for (int i=0; i<size; i++)
        {
            String vk = keyIndex(i);
            cparam = kvhash.get(vk);
            if (i==0)
                buffer.append("(");
            else
                buffer.append(",");

            if (cparam.setout)
                buffer.append("(+)");

            Object val = cparam.input;
            if (value)
                val = cparam.result;
            if ( val instanceof String )
            {
                buffer.append("'");
                buffer.append(val + "'");
            }
            else
                buffer.append(ViewUtil.print(val));
            if (i==size-1)
                buffer.append(")");
        }
        buffer.append(" }");
        return buffer.toString();
    }

    public String keyIndex(int index)
    {
        // Position key; position 2 gives @2$.
        return "@" + index + "$";
    }

    public Object getParam(int index)
    {
        return getParam(keyIndex(index));
    }

    public Object getParam(String pvkey)
    {
        checkParamByPVKey(pvkey);
        return kvhash.get(pvkey).input;
    }
    
    public boolean isOutParam(int index)
    {
        return isOutParam(keyIndex(index));
    }

    public boolean isOutParam(String pvkey)
    {
        checkParamByPVKey(pvkey);      
        return kvhash.get(pvkey).setout;
    }
    
    public boolean isBindParam(int index)
    {
        return isBindParam(keyIndex(index));
    }

    public boolean isBindParam(String pvkey)
    {
        checkParamByPVKey(pvkey);      
        return kvhash.get(pvkey).setout;
    }

    public String getParamName(int index)
    {
        // Only out parameters carry a name; in-parameters are stored without one, so this returns
        // null for them.
        String pvkey = keyIndex(index);
        checkParamByPVKey(pvkey);
        return kvhash.get(pvkey).pvkey;
    }
    
    public String arrMode(Object object)
    {
        return arrmap.get(object);
    }    

    public final boolean isSuccess()
    { 
        // Needs bindErrParam and a stored C_ERRNO result; a null result fails on unboxing with
        // NullPointerException.
        return getErrNo() == 0; 
    }    

    public final int getErrNo()
    {
        return intResult("C_ERRNO");
    }

    public final String getErrMsg()
    {
        return strResult("C_ERRMSG");
    }

    public final String getErrInfo()
    {
        return getErrNo() + ":" + getErrMsg();
    }

    public final SQLSpcall bindErrParam()
    {
        // Adds C_ERRNO and C_ERRMSG at the next two positions, so call it at the point where the
        // procedure declares them.
        bindIntOutParam("C_ERRNO");
        bindStrOutParam("C_ERRMSG");
        return this;
    }
    
    public void setResult(int index, Object result)
    {
        String pvkey = keyIndex(index);
        setResult(pvkey, result);
    }

    public void setResult(String pvkey, Object result)
    {
        checkParamByPVKey(pvkey);
        // Only result changes; input keeps the value sent, so explain(false) still shows it.
        kvhash.get(pvkey).result = result;
    }

    public SQLSpcall nextInParam(Object ... param )
    {
        for ( Object object : param )
        {
            // Inputs get a result equal to the input, so reading an input position back returns
            // what was sent until setResult replaces it.
            SPCParam po = new SPCParam();
            po.setout  = false;
            po.input   = object;
            po.result  = object;
            po.binded  = false;

            // The count is taken before inserting, so the first input is @0$; its twin ^@0$ keeps
            // the entry count even.
            int index = getCount();
            String pvkey = keyIndex( index );
            kvhash.put(pvkey, po);
            kvhash.put("^"+pvkey, po);
        }
        return this;
    }

    public SQLSpcall nextInArray(String refer, Object array )
    {
        SPCParam po = new SPCParam();
        po.setout  = false;
        po.input   = array;
        po.result  = array;
        po.binded  = false;
        // The label is keyed by the array object; a second call with the same object overwrites
        // its label.
        arrmap.put(array, refer);

        int index = getCount();
        String pvkey = keyIndex( index );
        kvhash.put(pvkey, po);
        kvhash.put("^"+pvkey, po);
        return this;
    }

    public SQLSpcall nextInArray(ArrMode mode, Object array )
    {
        // The label is ArrMode. plus the constant name, for example ArrMode.IntArr.
        String name = ArrMode.class.getSimpleName();
        name += "." + mode;

        return nextInArray(name, array);
    }

    public SQLSpcall updateParam(String pvkey, Object param)
    {
        if (pvkey != null)
        {
            checkParamByPVKey(pvkey);
            // Only input is replaced; result keeps the earlier value until setResult is called.
            kvhash.get(pvkey).input = param;
        }
        return this;
    }

    SQLSpcall bindAnyOutParam(String pvkey, Object value)
    {
        if (pvkey != null)
        {
            SPCParam po = new SPCParam();
            po.setout = true;
            po.input  = value;
            po.pvkey  = pvkey;
            po.binded = true;
            // The name is put first, making the size odd, so getCount rounds down to the new
            // position: after two inputs (four entries) the name makes five, and the position key
            // is @2$.
            kvhash.put(pvkey, po);
            pvkey = keyIndex( getCount() );
            kvhash.put(pvkey, po);
        }
        return this;
    }

    public SQLSpcall bindStrOutParam(String pvkey)
    {
        // The typed zero or empty string is stored as input, where getParam and explain(false) see
        // it; the result starts null.
        return bindAnyOutParam(pvkey, "");
    }

    public SQLSpcall bindIntOutParam(String pvkey)
    {
        return bindAnyOutParam(pvkey, 0 );
    }

    public SQLSpcall bindLongOutParam(String pvkey)
    {
        return bindAnyOutParam(pvkey, 0L);
    }

    public SQLSpcall bindDoubleOutParam(String pvkey)
    {
        return bindAnyOutParam(pvkey, 0.00d);
    }

    public <T> T mapData(BeanMap<T> wapper )
    {
        // Converts every result to its string form, keeping nulls as null, and hands them by
        // position to the BeanMap as one DataRow.
        int size = getCount();
        List<String> dalist = new LinkedList<>();        
        for ( int i = 0; i<size;i++ )
        {
            dalist.add( java.util.Objects.toString(getResult(i), null) );
        }
        String[] template = {};
        String[] result = dalist.toArray(template);
        return wapper.mapRow(new DataRow(result));
    }

    public Object getResult(int index)
    {
        checkParamByPVKey(keyIndex(index));
        String refkey = keyIndex(index);
        return kvhash.get(refkey).result;
    }

    @SuppressWarnings("unchecked")
	private <T> T getResult(int index, Class<T> clazz)
    {
        // The cast is unchecked: the typed accessors below fail with ClassCastException if the
        // stored result has another type, and the numeric ones with NullPointerException on a null
        // result.
        return (T)getResult(index);
    }

    public Object getResult(String pvkey)
    {
        checkParamByPVKey(pvkey);
        return kvhash.get(pvkey).result;
    }
    
    @SuppressWarnings("unchecked")
	private <T> T getResult(String pvkey, Class<T> clazz)
    {
        return (T)getResult(pvkey);
    }

    public final int intResult(int index)
    {
        return getResult(index, Integer.class);
    }

    public final String strResult(int index)
    {
        return getResult(index, String.class);
    }

    public final long longResult(int index)
    {
        return getResult(index, Long.class);
    }

    public final double doubleResult(int index)
    {
        return getResult(index, Double.class);
    }
    //-----------------------------------------
    public final int intResult(String index)
    {
        return getResult(index, Integer.class);
    }

    public final String strResult(String index)
    {
        return getResult(index, String.class);
    }

    public final long longResult(String index)
    {
        return getResult(index, Long.class);
    }

    public double doubleResult(String index)
    {
        return getResult(index, Double.class);
    }

    //-----------------------------------------
    // nextResult until no more data.
    public final int nextIntResult()
    {
        // Each call advances the shared cursor; past the last position checkParamByPVKey throws.
        return intResult(++locate);
    }

    // nextResult until no more data.
    public final String nextStrResult()
    {
        return strResult(++locate);
    }

    // nextResult until no more data.
    public final long nextLongResult()
    {
        return longResult(++locate);
    }
        
    // nextResult until no more data.
    public double nextDoubleResult()
    {
        return doubleResult(++locate);
    }

    void checkParamByPVKey(String pvkey)
    {
        // Unknown positions or names throw a RuntimeException carrying the key.
        if (!kvhash.containsKey(pvkey))
        {
            String message = "指定参数的索引";
            message += "[" + pvkey + "]....";
            throw new RuntimeException(message);
        }
    }
    
    //----------------------------------------------------------
    public static void main(String[] args)
    {
        SQLSpcall spcall = new SQLSpcall( "uac_passwd_modfy" );
        spcall.nextInParam( "string", 10, "sysd'" );
        System.out.println(spcall.explain(false));
        // Prints 3, since the three inputs occupy six entries.
        System.out.println(spcall.getCount());
        System.out.println(spcall.getParam("aaa"));
        System.out.println(spcall.getResult(2));
        spcall.setResult("errcode", 100);
        System.out.println(spcall.getParam("errcode"));
        System.out.println(spcall.getResult("errcode"));
    }
}
