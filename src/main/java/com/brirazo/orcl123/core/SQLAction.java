/*
 * Builds a SQL statement from text fragments holding #name placeholders and a map of field values,
 * then renders it either as literal SQL or as a parameterized statement with bind values. Callers
 * append fragments with nextSQL, which can be skipped by a condition that test can help evaluate.
 * They fill fields with the set* methods and read the result through sqlstr/toString or cmplStr.
 * The setters store values already in SQL literal form: strings quoted, dates wrapped in TO_DATE,
 * and raw and IN-list text kept verbatim and flagged in rawset. cmplStr relies on that form to
 * turn quoted strings and TO_DATE arguments back into bind values.
 */
package com.brirazo.orcl123.core;

import com.brinotra.logger.ServerLogit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLAction
{
    static final Pattern PATTERN;
    static
    {
        // A placeholder is # followed by a letter and at least one more letter, digit, underscore
        // or hyphen, so #id matches but #a does not.
        String match = "\\#[a-zA-Z]";
        match += "([a-zA-Z]|_|-|[0-9])+";
        PATTERN = Pattern.compile(match );
    }

    /**
     * Field name without the # mapped to its value; string values are stored already as SQL
     * literals, and a null value comes from setNull.
     */
    Map<String, Object> fldmap;
    // fields set through setRawsql/setInclude: their text goes into the statement, not a bind
    Set<String> rawset = new HashSet<>();
    /**
     * Every fragment is appended with a leading space, so the text never starts with a
     * placeholder.
     */
    private StringBuffer buffer = new StringBuffer();
    
    public SQLAction()
    {
        fldmap = new HashMap<>();
    }
    
    /**
     * buffer and rawset are field initializers, so they exist before nextSQL runs; fldmap is only
     * read later when rendering.
     */
    public SQLAction(String action)
    {
        nextSQL(action);
        fldmap = new HashMap<>();
    }

    /**
     * 将Map中的字段值替换sql_str到中
     * 
     * @return String
     */
    public String sqlstr()
    {
        String sqlstr = buffer.toString();
        // The matcher scans the text as it was before any substitution; each replacement rewrites
        // sqlstr while find keeps walking the original, so each placeholder there is visited once,
        // in order.
        Matcher match = PATTERN.matcher( sqlstr );
        while ( true )
        {
            if ( match.find() )
            {
                String mkey = match.group();   // #username
                String fkey = mkey.substring(1);    // username
                // An unset field is logged and its placeholder stays in the output text.
                if (! fldmap.containsKey( fkey ) )
                {
                    StringBuffer logmsg = new StringBuffer();
                    logmsg.append("语句字段不完整[");
                    logmsg.append( mkey ).append("],{");
                    logmsg.append( buffer ).append(" }");
                    ServerLogit.warn( logmsg.toString() );
                    continue;
                }
                Object value = fldmap.get(fkey);
                // Values are written as text: a setString value 'it''s' goes in with its quotes, a
                // number 5 as 5, and a null as the word null.
                String svalue = String.valueOf( value );
                // Quoting the key and forbidding a following name character keeps #id from
                // replacing the start of #idx; replaceAll covers repeated uses, so a later find of
                // the same key has nothing left to replace.
                sqlstr = sqlstr.replaceAll(Pattern.quote(mkey) + "(?![a-zA-Z0-9_-])", Matcher.quoteReplacement(svalue) );
                continue;
            }
            match = PATTERN.matcher( sqlstr );
            // matches() needs the whole text to be one placeholder; since the text begins with a
            // space or is empty, this returns after the single pass.
            if (! match.matches() )
                return sqlstr.trim();
        }
    }

    /**
     * Returns the statement, with ? in place of each bound placeholder, at index 0, followed by
     * the bind values in the order their placeholders appear; a placeholder used twice yields two
     * binds.
     */
    public List<Object> cmplStr()
    {
        List<Object> rslist = new LinkedList<>();

        String sqlstr = buffer.toString();
        Matcher match = PATTERN.matcher( sqlstr );
        while ( true )
        {
            if ( match.find() )
            {
                String mkey = match.group();   // #username
                String fkey = mkey.substring(1);    // username
                if (! fldmap.containsKey( fkey ) )
                {
                    StringBuffer logmsg = new StringBuffer();
                    logmsg.append("语句字段不完整[");
                    logmsg.append( mkey ).append("],{");
                    logmsg.append( buffer ).append(" }");
                    ServerLogit.warn( logmsg.toString() );
                    continue;
                }
                // Raw fields from setRawsql or setInclude are pasted into the text and produce no
                // bind value.
                if ( rawset.contains(fkey) )
                {
                    sqlstr = sqlstr.replaceFirst(mkey, Matcher.quoteReplacement((String)fldmap.get(fkey)) );
                    continue;
                }
                if ( fldmap.get(fkey) instanceof String )
                {
                    String string = (String)fldmap.get(fkey);
                    // A TO_DATE literal keeps its function call but binds the value:
                    // TO_DATE('x','yyyy-MM-dd') becomes TO_DATE(?,'yyyy-MM-dd') with bind 'x'; the
                    // first comma ends the value, and the quotes stay on the bound string.
                    if ( string.startsWith("TO_DATE") )
                    {
                        int coma = string.indexOf(",");
                        String replc = string.substring(0, 8) + "?,";
                        replc += string.substring( coma + 1 );
                        rslist.add( string.substring(8, coma).replace("''", "'") );
                        sqlstr = sqlstr.replaceFirst(mkey, replc );
                        continue;
                    }
                    // Other strings come from setString: the outer quotes are stripped, doubled
                    // apostrophes restored and the quotes put back, so 'it''s' binds as 'it's'.
                    rslist.add( "'" + string.substring(1, string.length() - 1).replace("''", "'") + "'" );
                    sqlstr = sqlstr.replaceFirst(mkey, "?" );
                    continue;
                }
                // Numbers and nulls are bound as they are.
                rslist.add( fldmap.get(fkey) );
                sqlstr = sqlstr.replaceFirst(mkey, "?" );
                continue;
            }
            match = PATTERN.matcher( sqlstr );
            if (! match.matches() )
            {
                // The finished text is placed first so callers find it at index 0.
                rslist.add(0, sqlstr);
                return rslist;
            }
        }
    }

    public String toString()
    {
        return this.sqlstr();
    }

    /**
     * Returns true as soon as one argument is a non-blank String or a Number whose toString is not
     * "0"; nulls and other types are ignored. So 0 and 0L count as empty, but 0.0 does not, since
     * it prints as 0.0.
     */
    public boolean test( Object ... conds )
    {
        for ( Object cond : conds )
        {
            if ( cond != null )
            {
                Class<?> clazz = cond.getClass();
                if ( String.class.equals (clazz) )
                {
                    String target = (String) cond;
                    if ( target.trim().length() > 0 )
                        return true;
                }
                if ( cond instanceof Number )
                    if (! "0".equals(cond.toString() ) )
                        return true;
            }
        }
        return false;
    }

    /**
     * @param sqlstr  nextSQL(true, sqlstr);
     */
    public void nextSQL(String sqlstr)
    {
        nextSQL(true, sqlstr );
    }

    /**
     * @param cond    非空或非零值时返回true
     * @param sqlstr  nextSQL(true, sqlstr);
     */
    public void nextSQL(String cond, String sqlstr)
    {
        // A null or blank cond skips the fragment.
        nextSQL(( cond != null && cond.trim().length() > 0 ), sqlstr );
    }

    /**
     * @param cond    nextSQL(true, sqlstr);
     * @param sqlstr  nextSQL(true, sqlstr);
     */
    public void nextSQL(boolean cond, String sqlstr)
    {
        if ( cond )
        {
            // Trimming and prefixing a space keeps fragments separated; a null sqlstr throws
            // NullPointerException when cond is true.
            buffer.append( " " + sqlstr.trim() );
        }
    }

    public void setNull( String fld )
    {
        // Renders as null in sqlstr and binds a null in cmplStr.
        fldmap.put(fld, null );
    }

    public void setRawsql( String fld, String val )
    { 
        // String.valueOf turns a null val into the text null; the text is inserted unquoted and
        // never bound.
        fldmap.put(fld, String.valueOf(val) );
        rawset.add(fld);
    }

    public void setString( String fld, Object val )
    { 
        fldmap.put(fld, quote(val) );
    }

    private static String quote( Object val )
    {
        // Wraps in single quotes and doubles embedded ones, so it's becomes 'it''s'; a null val
        // becomes 'null'.
        return "'" + String.valueOf(val).replace("'", "''") + "'";
    }

    public void setNumber( String fld, Number val )
    { 
        fldmap.put(fld, val );
    }

    /*
     * E.G. setInclude("order_id", 100, 101, 102);
     * @param fld  field
     * @param vals values
     */
    public void setInclude( String fld, Object ... vals )
    {
        // Builds a comma-separated list stored as raw SQL: ("ids",100,101) gives 100,101 and
        // ("c","a","b") gives 'a','b'. The first value's type picks the quoting for all of them;
        // it must be a String or Number, otherwise append stays empty and substring(1) throws.
        // With no values the field stays unset.
        if ( vals.length > 0 )
        {
            String append = "";
            if ( vals[0] instanceof String )
                for ( Object val : vals )
                {
                    append += "," + quote(val);
                }
            else if ( vals[0] instanceof Number )
                for ( Object val : vals )
                {
                    append += "," + val;
                }
            append = append.substring(1);
            setRawsql(fld, append );
        }
    }

    public void setDateTime( String fld, String val )
    { 
        // Defaults to the yyyy-MM-dd HH24:mi:ss form.
        setDateTime19(fld, val);
    }

    /**
     * datetype: yyyyMMdd
     */
    public void setDateTime08( String fld, String val )
    { 
        StringBuffer buffer = null;

        buffer = new StringBuffer();
        // The TO_DATE( prefix is exactly eight characters, which cmplStr relies on when it cuts
        // the value back out; all four setDateTime variants share this layout.
        buffer.append("TO_DATE(");
        buffer.append(quote(val));
        buffer.append(",'yyyyMMdd')");
        fldmap.put(fld, buffer.toString() );
    }

    /**
     * dateval: yyyy-MM-dd
     */
    public void setDateTime10( String fld, String val )
    { 
        StringBuffer buffer = null;

        buffer = new StringBuffer();
        buffer.append("TO_DATE(");
        buffer.append(quote(val));
        buffer.append(",'yyyy-MM-dd')");
        fldmap.put(fld, buffer.toString() );
    }

    /**
     * dateval: yyyyMMdd HH24miss
     */
    public void setDateTime14( String fld, String val )
    { 
        StringBuffer buffer = null;

        buffer = new StringBuffer();
        buffer.append("TO_DATE(");
        buffer.append(quote(val));
        buffer.append(",'yyyyMMdd HH24miss')");
        fldmap.put(fld, buffer.toString() );
    }

    /**
     * datetype: yyyy-MM-dd HH24:mi:ss
     */
    public void setDateTime19( String fld, String val )
    { 
        StringBuffer buffer = null;

        buffer = new StringBuffer();
        buffer.append("TO_DATE(");
        buffer.append(quote(val));
        buffer.append(",'yyyy-MM-dd HH24:mi:ss')");
        fldmap.put(fld, buffer.toString() );
    }
}
