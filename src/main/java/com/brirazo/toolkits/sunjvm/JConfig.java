package com.brirazo.toolkits.sunjvm;

import com.brirazo.ShareLogit;
import com.brirazo.clstype.JXMLDat;
import com.brirazo.logging.LogLevel;
import com.brirazo.logging.Loggers;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Framework switches and classpath config files. Switches come from /frmwk-switch.properties;
 * a -D property (or environment variable, see JOption) of the same key overrides the file.
 */
public enum JConfig
{
	CONFIG;
	
	static final String				SWITCH = "/frmwk-switch.properties";
	
	static final Properties			switches = new Properties();
	static final Set<String>		configed = ConcurrentHashMap.newKeySet();
	static final Set<Class<?>>		tried = ConcurrentHashMap.newKeySet();
	static volatile boolean			loaded = false;
	
	public static synchronized void loadConfig()
	{
		if ( loaded )
			return;
		
		String		text = finalStrCfg(SWITCH);
		
		try
		{
			switches.load(new StringReader(text));
		}
		catch (IOException e)
		{
			ShareLogit.error("读取开关配置(" + SWITCH + ")失败", e);
		}
		loaded = true;
		
		ShareLogit.print("加载开关配置(" + SWITCH + ")" + switches);
	}
	
	/**
	 * A blank key names no switch, so it counts as on (@Provider without ifdef).
	 */
	public static boolean isEnable(String key)
	{
		if ( key == null || key.trim().isEmpty() )
			return true;
		
		if ( !loaded )
			loadConfig();
		
		String		val = JOption.OPTION.getEnv(key);
		
		if ( val == null )
			val = switches.getProperty(key);
		
		return JOption.truth(val);
	}
	
	public static void doneConfig(String key)
	{
		if ( configed.add(key) )
			ShareLogit.print("功能配置完成[" + key + "]");
	}
	
	/**
	 * True only the first time for a class, so a component loads its config once.
	 */
	public static boolean tryConfig(Class<?> clazz)
	{
		return tried.add(clazz);
	}
	
	/**
	 * Text of a classpath resource ("/x.xml" and "x.xml" are the same), "" when missing.
	 */
	public static String finalStrCfg(String path)
	{
		String			name = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader		loader = JConfig.class.getClassLoader();
		
		try (InputStream in = loader.getResourceAsStream(name))
		{
			if ( in == null )
			{
				ShareLogit.warn("配置文件(" + path + ")不存在");
				return "";
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			ShareLogit.error("读取配置文件(" + path + ")失败", e);
			return "";
		}
	}
	
	/**
	 * Parsed config file, or an empty node when the file is missing or blank.
	 */
	public static JXMLDat finalXmlCfg(String path)
	{
		String		text = finalStrCfg(path);
		
		if ( text.trim().isEmpty() )
			return new JXMLDat();
		
		return JXMLDat.parse(text);
	}
	
	/**
	 * Reads root/logger.properties: logger class name = LogLevel name.
	 */
	public void configLogger(String root)
	{
		String			path = root + "/logger.properties";
		String			text = finalStrCfg(path);
		Properties		levels = new Properties();
		ClassLoader		loader = JConfig.class.getClassLoader();
		
		try
		{
			levels.load(new StringReader(text));
		}
		catch (IOException e)
		{
			ShareLogit.error("读取日志配置(" + path + ")失败", e);
			return;
		}
		
		for (String name : levels.stringPropertyNames())
		{
			String		lv = levels.getProperty(name).trim();
			
			try
			{
				Class<?>	clazz = Class.forName(name.trim(), false, loader);
				LogLevel	level = LogLevel.valueOf(lv);
				
				Loggers.setLevel(clazz, level);
				ShareLogit.print("日志级别[" + name + "=" + level + "]");
			}
			catch (ClassNotFoundException | IllegalArgumentException e)
			{
				ShareLogit.warn("日志配置项无效[" + name + "=" + lv + "]");
			}
		}
	}
}
