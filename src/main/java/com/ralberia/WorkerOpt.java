/*
 * Parses command-line options with args4j into this object or a subclass that declares more
 * @Option fields. The fluent methods chain startup steps: sys runs a hook, init hands the object
 * to a consumer, and succ parses the arguments and runs its callback only after parsing returned.
 * Invalid arguments print usage and exit with status 0, while -h prints usage and exits with -1.
 * On any other successful parse the whole option object is logged as JSON. The generic casts are
 * unchecked, so T must match the object's actual class or the caller gets a ClassCastException.
 */
package com.ralberia;

import com.alibaba.fastjson.JSONObject;
import com.brirazo.testage.PerfUtil;
import com.brinotra.logger.ServerLogit;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionHandlerFilter;
import org.kohsuke.args4j.spi.BooleanOptionHandler;

public class WorkerOpt {
	/**
	 * Collects every argument that is not an option, in order.
	 */
	@Argument public List<String> args;
	@Option(name="-h",usage="帮助服务",aliases="--help",handler=BooleanOptionHandler.class) 
	private boolean help = false;
	public WorkerOpt(){
		args = new LinkedList<>();
	}
	public final <T extends WorkerOpt> T sys(Runnable runnable) { if(runnable != null ){ runnable.run(); } return (T)this; }
	public final <T extends WorkerOpt> T init(String[] args,Class<T> clazz, Consumer< T > init) { if(init!=null){ init.accept((T)this); } return (T)this; }
	public final <T extends WorkerOpt> T succ(String[] args, Class<T> clazz, Runnable r) { if (doOption(args)&&r != null){r.run();}return (T) this; }
	public final <T extends WorkerOpt> T succ(String[] args, Class<T> clazz, Consumer< T > succ) { if(doOption(args)&&succ != null){succ.accept((T)this);} return (T)this; }
	public final void close() throws IOException {  }
	public final <T extends WorkerOpt> T down(Class<T> format) { 
		return (T)this;
	} 
	/**命令行选项加载**/
	public final boolean doOption(String[] args){
		// Binding this object makes the parser see the @Option and @Argument fields of the runtime
		// subclass as well.
		final CmdLineParser parser = new CmdLineParser(this); /**命令行解析解析器**/
		try {
			parser.parseArgument(args);
			this.checkOption(parser); return true;
		} catch (CmdLineException e){ // handling of wrong arguments
			System.out.println("格式:" + parser.printExample(OptionHandlerFilter.REQUIRED));
			System.out.println("具体参数选项表格如下:");  parser.printUsage(System.out); 
			// System.exit does not return, so callers see either true or the process ending.
			System.exit(0); return false;
		}
	}
	/**帮助文档选项提取**/
	public final void checkOption(CmdLineParser p){ /*打印帮助和配置,帮助文档模式：HELP列表*/
		if (help) {
			p.printUsage(System.out);
			System.exit(-1);
			PerfUtil.exitAfter(10 * 1000);
		} else {
			// fastjson writes public fields and getter values, so args appears in the log and the
			// private help flag does not.
			String json = JSONObject.toJSONString(this);
			ServerLogit.print("程序启动参数表:" + json);
		}
	}
}
