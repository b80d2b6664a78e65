/*
 * Copies a JDBC ResultSet into memory and then reads that copy through a cursor, by position or by
 * column name. The constructor stores the trimmed, upper-cased column names in meta_arr and stores
 * each row as a String array in data_arr. CLOB text is copied as is, BLOB bytes are decoded as
 * UTF-8, and other values go through String.valueOf. The ResultSet is closed whether or not the
 * copy succeeds. The fields rcurrent and ccurrent are shared by nextRow/prevRow, the cursor
 * getters and mapList, while the typed getters parse the stored strings.
 */
package com.brirazo.orcl123;

import com.brirazo.orcl123.nbwap.BeanMap;
import com.brirazo.orcl123.nbwap.DataRow;
import com.brirazo.orcl123.nbwap.DataWap;
import com.brirazo.toolkits.ViewUtil;
import com.brinotra.logger.ServerLogit;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 内存中的查询结果集
 */
public class QueryResult {

    /**
     * Row cursor, ranging from -1 to rowCount. The value -1 means before the first row and
     * rowCount means after the last, so the first nextRow() lands on row 0.
     */
    protected int rcurrent = -1;  //行当前游标
    /**
     * Column cursor for the no-argument current*() getters; every successful row move resets it to
     * 0.
     */
    protected int ccurrent = 0;   //列当前游标

    /**标题集合*/
    public String[] meta_arr; // 首行元数据
    /**数据集合*/
    public List<String[]> data_arr; // 每行数据

    /**数据条数*/
    protected int rowCount;
    /**列条数*/
    protected int colCount;

    /**
     * protected 只能本类内部和子类构造|供子类结果集做模拟使用,默认为空数据
     */
    protected QueryResult() {
        // Leaves meta_arr null and rowCount/colCount at 0, so a subclass must set these fields
        // itself before the cursor and index checks will reach any rows.
        data_arr = new ArrayList<String[]>();
    }

    /**
     * 根据查询的结果集创建一个内存使用的结果集快照和调用对象
     * @param select 首条sql语句基本可视为中文描述替代
     * @param result 数据库结果集对象
     */
    public QueryResult(String select, ResultSet result) {
        try {
            // JDBC columns are 1-based, hence cdx + 1 here and in getObject below.
            ResultSetMetaData meta = result.getMetaData();
            int colcnt = meta.getColumnCount();
            meta_arr = new String[colcnt];
            for (int cdx = 0; cdx < colcnt; cdx++) {
                String cname = meta.getColumnName(cdx + 1);
                // Names are stored upper-cased so the by-name lookups, which upper-case their
                // argument, match regardless of case.
                meta_arr[cdx] = cname.trim().toUpperCase();
            }

            data_arr =new ArrayList<String[]>();
            String[] rowdata;

            // Every row is read in full before the constructor returns, so memory grows with the
            // size of the result.
            while (result.next()) {
                rowdata = new String[colcnt];
                for (int cdx = 0; cdx < colcnt; cdx++) {
                    // A SQL NULL stays null in the row. The parse-based getters then fail on it,
                    // while the bool getters return false.
                    Object o = result.getObject(cdx + 1);
                    if (o == null) rowdata[cdx] = null;
                    else if(o instanceof Clob) {
                        Clob clob = (Clob)o;
                        Reader reader = null;   //得到流
                        // The CLOB length is cast to int to size a single char buffer for the
                        // whole value.
                        long blen = clob.length();
                        int barr = (int) blen;
                        char[] chars = new char[barr];//缓冲区
                        long read_len = 0;  //已读取的长度
                        reader = clob.getCharacterStream();   //得到流
                        // A read may return fewer chars than asked, so the loop continues at
                        // offset read_len. For example, with blen 10, a first read of 6 leads to a
                        // second read of 4 chars at offset 6.
                        while (read_len < blen) {
                            read_len += reader.read(chars, (int) read_len, (int) (blen - read_len));
                        }

                        // The reader is closed and the LOB freed only after its content has been
                        // copied into chars.
                        reader.close();
                        clob.free();
                        rowdata[cdx] = new String(chars, 0, barr);
                    }
                    else if(o instanceof Blob) {
                        Blob blob = (Blob)o;
                        long read_len = 0L;  //已读取的长度
                        long blen = blob.length();
                        InputStream stream = null;
                        int barr = (int) blen;
                        byte[] bytes = new byte[barr];  //缓冲区

                        stream = blob.getBinaryStream();

                        // The same partial-read loop as for CLOB, filling bytes from offset
                        // read_len.
                        while (read_len < blen) {
                            read_len += stream.read(bytes, (int) read_len, (int) (blen - read_len));
                        }

                        Charset charset = Charset.forName("UTF-8");

                        stream.close();
                        blob.free();
                        // Binary content is decoded as UTF-8 text, so a BLOB column is exposed as
                        // a string like every other column.
                        rowdata[cdx] = new String(bytes, charset);
                    }
                    else rowdata[cdx] = String.valueOf(o);
                }

                data_arr.add(rowdata);
            }

            // 语句执行成功
            rowCount = data_arr.size();
            // The counts are set only after all rows are read. colCount comes from the metadata
            // even when no rows exist.
            colCount = meta_arr.length;
        }
        catch(Throwable throwed) {

            // Any failure, including a SQLException or an IOException while reading a LOB, is
            // logged with the thread name and the select text.
            Thread thread = Thread.currentThread();
            String thname = thread.getName().trim();
            StringBuffer logmsg = new StringBuffer("结果集导出");
            logmsg.append("异常,THRD=").append(thname);
            ServerLogit.warn(logmsg, select, throwed);

            // The failure is wrapped unchecked, so callers see a RuntimeException whose cause is
            // the original error.
            throw new RuntimeException("数据导出", throwed);
        }
        finally {
            // Runs on both success and failure, so the caller does not need to close the
            // ResultSet; errors from close are ignored.
            if (null != result) {
                try { result.close(); }
                catch (SQLException e) { }
            }
        }
    }


    /*   ######## 以下为游标的操作方法  ######  */

    /**
     * 获取数据行条数
     */
    public final int rowCount() {
        return rowCount;
    }


    /**
     * 获取数据列条数
     */
    public final int colCount() {
        return colCount;
    }

    /**
     * 当前行索引
     * @return
     */
    public final int rowIndex() {
        // Returns -1 before the first nextRow() and rowCount after nextRow() has returned false.
        return rcurrent;
    }

    /**
     * 至少存在1条数据
     */
    public boolean atLeastOne() {
        return atLeast(1);
    }

    /**
     * 至少存在N条数据
     */
    public boolean atLeast(int count) {
        // Compares only the stored row count, so atLeast(0) is always true.
        return rowCount >= count;
    }

    /**
     * 当前游标上移
     */
    public final boolean prevRow() {
        // An empty result returns false without moving the cursor.
        if(rowCount <= 0) return false;
        // The cursor stops at -1. From row 0 this sets -1 and returns false; ccurrent is reset
        // only when the move lands on a real row.
        if(--rcurrent <=-1) {
            rcurrent = -1;
            return false;
        }
        ccurrent = 0;
        return true;
    }

    /**
     * 检测当前行偏移是否可用
     * 不可用时偏移刷新
     */
    public final boolean nextRow() {
        // An empty result returns false and leaves rcurrent untouched.
        if(rowCount <= 0) return false;
        // With rowCount 3, successive calls give rows 0, 1 and 2 with true, then rcurrent becomes
        // 3 and the call returns false; later calls stay at 3.
        if(++rcurrent >= rowCount) {
            rcurrent = rowCount;
            return false;
        }
        ccurrent = 0;
        return true;
    }

    /**
     * 移动到头部
     */
    public final void moveHead() {
        // Sets row 0 without checking rowCount. A following nextRow() moves to row 1, so use
        // prevHead() to iterate from the start.
        rcurrent = 0;
        ccurrent = 0;
    }

    /**
     * 移动到最后
     */
    public final void moveLast() {
        ccurrent = 0;
        // On an empty result this gives -1, the same position as prevHead().
        rcurrent = rowCount - 1;
    }


    /**
     * 移动到上边界
     */
    public final void prevHead() {
        ccurrent = 0;
        // Resets the cursor so the next nextRow() or mapList() starts at row 0.
        rcurrent = -1;
    }

    /**
     * 移动到下边界
     */
    public final void nextLast() {
        ccurrent = 0;
        // Places the cursor past the end so the next prevRow() yields the last row.
        rcurrent = rowCount;
    }



    /*   ######### 分页处理方法块 ######  */

    /**
     * 获取分页对象
     */
    public DataPager newPager(int psize) {
        return newPager(new DataPager(psize));
    }


    /**
     * 获取分页对象
     */
    public DataPager newPager(DataPager pager) {
        // Only rowCount is handed to the pager; no row data is passed.
        pager.setRecordCount(rowCount); // 只读取条数信息|实际不进行读取
        return pager;
    }




    /*  #########  以下为游标的取值方法  ########  */


    /**
     * 获取当前行的数据
     */
    public final String[] curtrow() {
        // Throws when the cursor sits on a border, that is, before any nextRow() or after
        // nextRow() has returned false.
        checkRowIndex(rcurrent); //index
        return data_arr.get(rcurrent);

    }




    /**
     * 获取当前行当前列的字符串值
     */
    public final String current() {
        // Post-increment reads column ccurrent and then advances it. Right after nextRow(), two
        // calls return column 0 and then column 1.
        return current(ccurrent++);
    }





    /**
     * 获取当前行指定列的字符串值
     *
     * @param column 列序号(0-n)
     */
    public final String current(int column) {
        // The column is checked against colCount before curtrow() checks the row.
        checkColIndex(column);
        return curtrow()[column];
    }


    /**
     * 获取当前行指定列的字符串值
     *
     * @param column 列名称
     */
    public final String current(String column) {
        // The assert runs only when assertions are enabled; otherwise a null name fails at
        // toUpperCase.
        assert column != null;
        checkRowIndex(rcurrent); //index

        // Linear scan over the names; with duplicate names the first matching column wins.
        String upColumn = column.toUpperCase();
        for(int idx =0; idx <colCount;idx++){
            if(meta_arr[idx].equals(upColumn)) return data_arr.get(rcurrent)[idx];
        }

        // An unknown name throws instead of returning null, which keeps it apart from a SQL NULL
        // value.
        String message = "非法的列索引";
        message += "[" + column + "]..";
        throw new RuntimeException(message);

    }



    /*          ##################  以下为其他数据类型的快捷取值方法  #######################    */

    /**
     * 获取当前行当前列的整形值
     */
    public final int currentInt() {
        // ccurrent++ is evaluated before the parse, so the column cursor advances even when
        // parsing throws.
        return currentInt(ccurrent++);
    }

    /**
     * 获取当前行|指定字段的整形值
     */
    public final int currentInt(int column) {
        // Integer.parseInt throws NumberFormatException on text such as "12.0" or on a null cell.
        return Integer.parseInt(current(column));
    }

    /**
     * 获取当前行|指定字段的整形值
     */
    public final int currentInt(String column) {
        return Integer.parseInt(current(column));
    }

    /**
     * 获取当前行当前列的布尔值
     * 真为字串T, 其他均为假
     */
    public final boolean currentBool() {
        return currentBool(ccurrent++);
    }

    /**
     * 获取当前行|指定字段的布尔值
     * 真为字串T, 其他均为假
     */
    public final boolean currentBool(int column) {
        // A case-sensitive match on "T": "t", "TRUE" and null all yield false.
        return "T".equals(current(column));
    }

    /**
     * 获取当前行|指定字段的布尔值
     * 真为字串T, 其他均为假
     */
    public final boolean currentBool(String column) {
        return "T".equals(current(column));
    }

    /**
     * 获取当前行当前列的长整形值
     */
    public final long currentLong() {
        return currentLong(ccurrent++);
    }

    /**
     * 获取当前行|指定字段的长整形值
     */
    public final long currentLong(int column) {
        // Long.parseLong has the same failure cases as the int getters.
        return Long.parseLong(current(column));
    }

    /**
     * 获取当前行|指定字段的长整形值
     */
    public final long currentLong(String column) {
        return Long.parseLong(current(column));
    }

    /**
     * 获取当前行当前列的双精度值
     */
    public final double currentDouble() {
        return currentDouble(ccurrent++);
    }

    /**
     * 获取当前行|指定字段的双精度值
     */
    public final double currentDouble(int column) {
        // Double.parseDouble accepts "12.0" but throws on a null cell.
        return Double.parseDouble(current(column));
    }

    /**
     * 获取当前行|指定字段的双精度值
     */
    public final double currentDouble(String column) {
        return Double.parseDouble(current(column));
    }


    /*          ##################  以下为其他数据类型的快捷取值方法  #######################    */

    /**
     * 获取首行|首字段的字符串值
     */
    public final String value() {
        // Ignores the cursor and always reads row 0, column 0; an empty result throws from
        // checkRowIndex.
        return value(0, 0);
    }


    /**
     * 获取首行首列的整形值
     * 字串转换错误直接抛出异常
     */
    public final int intValue() {
        return intValue(0, 0);
    }


    /**
     * 获取首行首列的长整形值
     * 字串转换错误直接抛出异常
     */
    public final long longValue() {
        return longValue(0, 0);
    }


    /**
     * 获取首行首列的布尔值
     * 真为字串T, 其他均为假
     */
    public final boolean boolValue() {
        return boolValue(0, 0);
    }


    /**
     * 获取首行首列的字符串值
     */
    public final String stringValue() {
        return value();
    }


    /**
     * 获取首行首列的双精度值
     */
    public final double doubleValue() {
        return doubleValue(0, 0);
    }


    /**
     * 获取首行指定列的字符串值
     *
     * @param jndex 列序号(0-n)
     */
    public final String value(int jndex) {
        return value(0, jndex);
    }


    /**
     * 获取首行指定列的整形值
     * 字串转换错误直接抛出异常
     *
     * @param jndex 列序号(0-n)
     */
    public final int intValue(int jndex) {
        return intValue(0, jndex);
    }


    /**
     * 获取首行指定列的长整形值
     * 字串转换错误直接抛出异常
     *
     * @param jndex 列序号(0-n)
     */
    public final long longValue(int jndex) {
        return longValue(0, jndex);
    }


    /**
     * 获取首行指定列的布尔值
     * 真为字串T, 其他均为假
     *
     * @param jndex 列序号(0-n)
     */
    public final boolean boolValue(int jndex) {
        return boolValue(0, jndex);
    }


    /**
     * 获取首行指定列的字符串值
     *
     * @param jndex 列序号(0-n)
     */
    public final String strValue(int jndex) {
        return value(jndex);
    }


    /**
     * 获取首行指定列的双精度值
     *
     * @param jndex 列序号(0-n)
     */
    public final double doubleValue(int jndex) {
        return doubleValue(0, jndex);
    }


    /**
     * 指定行列的整形值
     * 字串转换错误直接抛出异常
     */
    public final int intValue(int index, int jndex) {
        // Reads by absolute position, so none of the value/intValue/... getters move rcurrent or
        // ccurrent.
        return Integer.parseInt(value(index, jndex));
    }


    /**
     * 指定行指定列名的整形值
     * 字串转换错误直接抛出异常
     */
    public final int intValue(int index, String column) {
        return Integer.parseInt(value(index, column));
    }


    /**
     * 指定行列的长整形值
     * 字串转换错误直接抛出异常
     */
    public final long longValue(int index, int jndex) {
        return Long.parseLong(value(index, jndex));
    }


    /**
     * 指定行指定列名的长整形值
     * 字串转换错误直接抛出异常
     */
    public final long longValue(int index, String column) {
        return Long.parseLong(value(index, column));
    }


    /**
     * 指定行列的布尔值
     * 真为字串T, 其他均为假
     */
    public final boolean boolValue(int index, int jndex) {
        return "T".equals(value(index, jndex));
    }


    /**
     * 指定行指定列名的布尔值
     * 真为字串T, 其他均为假
     */
    public final boolean boolValue(int index, String column) {
        return "T".equals(value(index, column));
    }


    /**
     * 指定行列的字符串值
     */
    public final String strValue(int index, int jndex) {
        return value(index, jndex);
    }


    /**
     * 指定行指定列名的字符串值
     */
    public final String strValue(int index, String column) {
        return value(index, column);
    }



    /**
     * 指定行列的双精度值
     */
    public final double doubleValue(int index, int jndex) {
        return Double.parseDouble(value(index, jndex));
    }


    /**
     * 指定行指定列名的双精度值
     */
    public final double doubleValue(int index, String column) {
        return Double.parseDouble(value(index, column));
    }


    /**
     * 指定行列的字符串值
     *
     * @param rndex 目标行号(0-n)
     * @param cndex 目标列号(0-n)
     */
    public final String value(int rndex, int cndex) {
        // Both indexes are checked against rowCount and colCount rather than against the list and
        // array sizes.
        checkRowIndex(rndex); //index
        checkColIndex(cndex); //index
        return  data_arr.get(rndex)[cndex];
    }
    /**
     * 指定行指定列名的字符串值
     *
     * @param rndex 目标行号(0-n)
     * @param column 目标列名称
     */
    public final String value(int rndex, String column) {
        checkRowIndex(rndex); //index

        // The same first-match, case-insensitive lookup as current(String), applied to row rndex.
        String upColumn = column.toUpperCase();
        for(int idx =0; idx <colCount;idx++){
            if(meta_arr[idx].equals(upColumn)) return data_arr.get(rndex)[idx];
        }

        String message = "非法的列索引";
        message += "[" + column + "]....";
        throw new RuntimeException(message);

    }


    /*
     *              ######### 数据映射转换转换方法块 #########
     */


    /**
     * 首行的原始数据转换成目标类型对象
     */
    public <T> T mapData(BeanMap<T> wapper) {
        // Reads data_arr.get(0) with no row check, so an empty result throws
        // IndexOutOfBoundsException from the list.
        return wapper.mapRow(new DataRow(data_arr.get(0)));
    }


    /**
     * 游标之后各行的原始数据转换成目标类型对象集
     */
    public <T> List<T> mapList(BeanMap<T> wapper) {
        List<T> resultList = new ArrayList<T>();

        // Starts at the row after the cursor and leaves the cursor at rowCount. On a fresh 3-row
        // result it maps rows 0 to 2, but a second call returns an empty list unless prevHead() is
        // called first.
        while (nextRow()) {
            String[] crow = curtrow();
            DataRow dtrow = new DataRow(crow);
            resultList.add(wapper.mapRow(dtrow));
        }

        return resultList;
    }


    /**
     * 将结果转换成字串映射集合
     */
    public List<Map<String, String>> asList() {
        // Ignores the cursor and converts every row, keeping row order in the list.
        List<Map<String, String>> resultList = new LinkedList<Map<String, String>>();

        for(String[] datarow: data_arr){
            Map<String, String> rowmap = new HashMap<String, String>();
            for (int idx = 0; idx < datarow.length; idx++) {
                // Keys are the upper-cased column names; with duplicate names the later column
                // overwrites the earlier one in the row map.
                rowmap.put(meta_arr[idx], datarow[idx]);
            }
            resultList.add(rowmap);
        }

        return resultList;
    }


    /**
     * 将结果转换成字串映射集合
     */
    public List<Map<String, DataWap>> asList2() {
        List<Map<String, DataWap>> resultList = new LinkedList<Map<String, DataWap>>();

        for(String[] datarow: data_arr){
            Map<String, DataWap> rowmap = new HashMap<String, DataWap>();
            for (int idx = 0; idx < datarow.length; idx++) {
                // Every cell, null included, is wrapped in a new DataWap.
                rowmap.put(meta_arr[idx], new DataWap(datarow[idx]));
            }
            resultList.add(rowmap);
        }

        return resultList;
    }


    /**
     * 将结果转换成字串映射集合
     *
     * @param names 不使用数据库默认列名称
     */
    public List<Map<String, String>> asList(String... names) {
        List<Map<String, String>> resultList = new LinkedList<Map<String, String>>();

        for(String[] datarow: data_arr){
            Map<String, String> rowmap = new HashMap<String, String>();
            for (int idx = 0; idx < datarow.length; idx++) {
                // Names are positional, with a DB-name fallback. Given {"ID", null}, column 0 is
                // keyed "ID", column 1 keeps its column name, and columns beyond names.length also
                // keep their names.
                if (idx < names.length && names[idx] != null) rowmap.put(names[idx], datarow[idx]);
                else rowmap.put(meta_arr[idx], datarow[idx]);
            }
            resultList.add(rowmap);
        }

        return resultList;
    }


    /**
     * 将结果转换成字串映射集合
     *
     * @param names 不使用数据库默认列名称
     */
    public List<Map<String, DataWap>> asList2(String... names) {
        List<Map<String, DataWap>> resultList = new LinkedList<Map<String, DataWap>>();

        for(String[] datarow: data_arr){
            Map<String, DataWap> rowmap = new HashMap<String, DataWap>();
            for (int idx = 0; idx < datarow.length; idx++) {
                // The same positional renaming as asList(String...), with each cell wrapped in
                // DataWap.
                if (idx < names.length && names[idx] != null) rowmap.put(names[idx], new DataWap(datarow[idx]));
                else rowmap.put(meta_arr[idx], new DataWap(datarow[idx]));
            }
            resultList.add(rowmap);
        }
        return resultList;
    }



    /**
     * 将结果转换成字串映射|仅仅针对kcol列自使用默认名称
     *
     * @param kcol   生成MAP键值的列 / 多个键相同直接覆盖
     */
    public Map<String, Map<String, String>> asMap(String kcol) {
        Map<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();

        for(String[] datarow: data_arr){
            Map<String, String> rowmap = new HashMap<String, String>();

            for (int idx = 0; idx < datarow.length; idx++) {
                // The key column is matched case-insensitively. The row map is registered as soon
                // as that column is reached and is filled further afterwards, because the same map
                // object is referenced. A repeated key value replaces the earlier row, and if kcol
                // matches no column the result is empty.
                if (meta_arr[idx].equalsIgnoreCase(kcol)) resultMap.put(datarow[idx], rowmap);
                rowmap.put(meta_arr[idx], datarow[idx]);
            }
        }


        return resultMap;
    }


    /**
     * 将结果转换成字串映射|仅仅针对kcol列自使用默认名称
     *
     * @param kcol   生成MAP键值的列 / 多个键相同直接覆盖
     */
    public Map<String, Map<String, DataWap>> asMap2(String kcol) {
        Map<String, Map<String, DataWap>> resultMap = new HashMap<String, Map<String, DataWap>>();

        for(String[] datarow: data_arr){
            Map<String, DataWap> rowmap = new HashMap<String, DataWap>();

            for (int idx = 0; idx < datarow.length; idx++) {
                // The same keying as asMap(String), storing DataWap cells.
                if (meta_arr[idx].equalsIgnoreCase(kcol)) resultMap.put(datarow[idx], rowmap);
                rowmap.put(meta_arr[idx], new DataWap(datarow[idx]));
            }
        }
        return resultMap;
    }



    /**
     * 将结果转换成字串映射集合
     *
     * @param kcol   生成MAP键值的列 / 多个键相同直接覆盖
     * @param names 不使用数据库默认列名称
     */
    public Map<String, Map<String, String>> asMap(String kcol, String... names) {
        Map<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();

        for(String[] datarow: data_arr){
            Map<String, String> rowmap = new HashMap<String, String>();

            for (int idx = 0; idx < datarow.length; idx++) {
                // The key column is found by its DB name, even when names renames that column
                // inside the row map.
                if (meta_arr[idx].equalsIgnoreCase(kcol)) resultMap.put(datarow[idx], rowmap);
                if (idx < names.length && names[idx] != null) rowmap.put(names[idx], datarow[idx]);
                else rowmap.put(meta_arr[idx], datarow[idx]);
            }
        }
        return resultMap;
    }

    /**
     * 将结果转换成字串映射集合
     *
     * @param kcol   生成MAP键值的列 / 多个键相同直接覆盖
     * @param names 不使用数据库默认列名称
     */
    public Map<String, Map<String, DataWap>> asMap2(String kcol, String... names) {
        Map<String, Map<String, DataWap>> resultMap = new HashMap<String, Map<String, DataWap>>();

        for(String[] datarow: data_arr){
            Map<String, DataWap> rowmap = new HashMap<String, DataWap>();

            for (int idx = 0; idx < datarow.length; idx++) {
                // The key is chosen by DB name and the cells are renamed positionally, as in
                // asMap(String, String...).
                if (meta_arr[idx].equalsIgnoreCase(kcol)) resultMap.put(datarow[idx], rowmap);
                if (idx < names.length && names[idx] != null) rowmap.put(names[idx], new DataWap(datarow[idx]));
                else rowmap.put(meta_arr[idx], new DataWap(datarow[idx]));
            }
        }

        return resultMap;
    }


    @Override
    public String toString() {
        // Row numbers start at 1 and are right-aligned to a width of 5 by "%5s".
        int idx = 0;
        StringBuffer buffer = new StringBuffer();

        String format = "%5s";
        for(String[] dtrow: data_arr){
            // Rows are separated by CRLF with no trailing newline; an empty result gives an empty
            // string.
            if (buffer.length() > 0) buffer.append("\r\n"); // 换行
            buffer.append("\t=> " + String.format(format, ++idx) + " (idx)\t ")
                    .append(ViewUtil.print(dtrow, " | "));
        }
        return buffer.toString();
    }




    /**
     * 行范围索引检测
     */
    private void checkRowIndex(int index) {
        // Valid rows are 0 to rowCount - 1, so both cursor borders, -1 and rowCount, are rejected
        // here.
        if (index >=0 && index < rowCount) return;

        String message = "非法的行索引";
        message += "[" + index + "]....";
        throw new RuntimeException(message);
    }

    /**
     * 列范围索引检测
     */
    private void checkColIndex(int index) {
        // Valid columns are 0 to colCount - 1. When colCount is 0, as with the protected
        // constructor, every column index is rejected.
        if (index >=0 && index < colCount) return;
        String message = "非法的列索引";
        message += "[" + index + "]....";
        throw new RuntimeException(message);
    }


}
