package com.brirazo.toolkits.sunjvm;

/**
 * Runtime options: a -D system property first, then the environment (the key as is, then
 * upper-cased with '.' turned into '_', e.g. magent.open -> MAGENT_OPEN).
 */
public enum JOption
{
	OPTION;
	
	public String getEnv(String key)
	{
		String		val = System.getProperty(key);
		
		if ( val == null )
			val = System.getenv(key);
		if ( val == null )
			val = System.getenv(key.toUpperCase().replace('.', '_'));
		
		return val;
	}
	
	public boolean boolEnv(String key)
	{
		return truth(getEnv(key));
	}
	
	public int intEnv(String key, int def)
	{
		String		val = getEnv(key);
		
		if ( val == null || val.trim().isEmpty() )
			return def;
		try
		{
			return Integer.parseInt(val.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}
	
	// true/1/yes/on, any case
	static boolean truth(String val)
	{
		if ( val == null )
			return false;
		
		switch ( val.trim().toLowerCase() )
		{
			case "true": case "1": case "yes": case "on":
				return true;
			default:
				return false;
		}
	}
}
