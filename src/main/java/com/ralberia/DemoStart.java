/*
 * Sample entry point. It parses the command line into WorkerOpt, builds the boot singleton,
 * registers two sample tasks under the ids test.id and test.id2, then boots the system. A
 * command-line error prints usage to standard output instead of booting.
 */
package com.ralberia;

import com.brirazo.pthread.TaskCenter;
import com.brirazo.pthread.crontab.sample.Loop10Task;
import com.brirazo.pthread.crontab.sample.LoopFLTask;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class DemoStart
{
    public static void main(String[] args)
    {
    	CmdLineParser 		$cmdp = null;
    	WorkerOpt 		   $wopt = new WorkerOpt();
    	
    	$cmdp = new CmdLineParser($wopt);
    	
    	try
		{
    		/*
			 * 解析命令行参数
			 */
    		$cmdp.parseArgument(args);
    		$wopt.checkOption($cmdp);
			
			/**
			 * 配置您自己的系统服务组件
			 */
    		Bootstrap.THEONE.prepare();
    		
    		/**
    		 * 配置您自己的任务及触发器
    		 */
			TaskCenter TC = TaskCenter.CENTER; 
			
			TC.regist("test.id", Loop10Task.maker);	
			TC.regist("test.id2", LoopFLTask.maker);
			
			/**
			 * 启动服务
			 */
			Bootstrap.THEONE.bootSystem($wopt);
		}
		catch (CmdLineException e)
		{
			$cmdp.printUsage(System.out);
		}    	
    }	
    
 
}
