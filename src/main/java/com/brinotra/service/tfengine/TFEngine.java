package com.brinotra.service.tfengine;

import com.brirazo.toolkits.StrsUtil;
import com.brinotra.service.tfengine.internal.FileStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jodd.util.StringUtil;

/**
 * 每个分组创建一个文件管理
 */
public class TFEngine {
	private String fsroot = null;				// 根路径
	private TFConfig config = null;				// 配置
	
	private AtomicBoolean inited = null;
	private Map<String, TFVolumn> volmap;
	
	public TFEngine(String fsroot) {
		assert fsroot != null;
		config = new TFConfig();
		this.fsroot = fsroot;
		this.inited = new AtomicBoolean(false);
		this.volmap = new ConcurrentHashMap<>();
	}
	
	public final String getRoot() {
		return fsroot;
	}
	
	public final TFConfig getConfig() {
		return config;
	}
	
	public void initEngine() {
		// compareAndSet makes the volume setup run only once. A second caller returns at once,
		// even while the first is still setting up.
		if (inited.compareAndSet(false, true)) {
			// 主区
			newVolumn("master");
			// 子区
			Path rpath = Paths.get(fsroot);
			File rfile = rpath.toFile();
			// fsroot must be an existing directory, because File.list() returns null otherwise.
			for (String sub : rfile.list()) {
				// "default" is always skipped. Other entries become volumes only if they hold
				// index-current.meta, the file every volume writes.
				if ("default".equals(sub)) continue;
				Path spath = Paths.get(fsroot, sub, "index-current.meta");
				if (Files.exists(spath)) newVolumn(sub);
			}
		}
	}
	
	public TFVolumn rootVolumn() {
		return volmap.get("master");
	}
	
	TFVolumn getVolumn(String volumn) {
		// A blank name falls back to master.
		if (StringUtil.isAllBlank(volumn)) return getVolumn("master");
		return volmap.get(volumn);
	}
	
	/**
	 * 创建一个新分组
	 * 
	 * @param volumn
	 * @return
	 */
	public TFVolumn newVolumn(String volumn) {
		// Nothing is created until initEngine has set inited, so an earlier call returns null. A
		// name that already exists returns the existing volume; a new one is initialised here.
		if (inited.get() && !volmap.containsKey(volumn)) {
			TFVolumn tfvol = new TFVolumn(this);
			tfvol.setVolumn(volumn);
			tfvol.initVolumn();
			// 保存
			volmap.put(volumn, tfvol);
		}
		return volmap.get(volumn);
	}
	
	/**
	 * 额外增加存储
	 * 
	 * @param volumn
	 */
	public void addStore(String volumn) {
	}

	public void backStore(String volumn) {
	}

	/**
	 * This demo writes ten chunks of 1 KiB to 10 KiB of "F" into the master volume of the
	 * existing folder given as the first argument (the current folder when none is given).
	 */
	public static void main(String[] args) {
		TFEngine engine = new TFEngine(args.length > 0 ? args[0] : ".");

		engine.initEngine();

		// root
		TFVolumn volumn = engine.rootVolumn();
		FileStore store = volumn.getStorage();

		for (int idx = 0; idx < 10; idx++) {
			TFChunk chunk = new TFChunk();
			chunk.setChunkFlag(1);
			chunk.setChunkType(1000 + idx);
			String ex = StrsUtil.padboth(0x400 * (idx + 1), "", "F");
			chunk.getContent().put(ex.getBytes());
			store.writeChunk(chunk);
		}

	}

}
