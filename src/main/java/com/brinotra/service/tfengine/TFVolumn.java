/*
 * Groups one named storage area of an engine: its folder under the engine root, one FileStore
 * opened there by initVolumn, and maps from classes to type numbers and from type numbers to
 * codecs. setVolumn must come before initVolumn, since the folder path is built from the name.
 * saveTypeDef adds String and Integer as types 0 and 1 to the class map, then writes both maps as
 * JSON into a file in that folder.
 */
package com.brinotra.service.tfengine;

import com.brirazo.clstype.JSONOps;
import com.brinotra.service.tfengine.internal.FileStore;

import it.unimi.dsi.fastutil.io.BinIO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类型分区管理，每个分组对应一个存储
 */
public class TFVolumn {
	
	private String volumn;
	private TFEngine engine;
	private FileStore storage;
	private List<TFDevice> bakList;
	Map<Class<?>, Integer> typeMap;
	Map<Integer, TFCodec<?>> codecMap;

	public TFVolumn(TFEngine engine) {
		this.engine = engine;
		this.bakList = new LinkedList<>();
		this.typeMap = new ConcurrentHashMap<>();
		this.codecMap = new ConcurrentHashMap<>();
	}
	
	public final String getVolumn() {
		return volumn;
	}
	
	public void setVolumn(String volumn) {
		this.volumn = volumn;
	}
	
	/**
	 * For root "/data" and volume "master" this gives "/data/master".
	 */
	public final String getPath() {
		Path path = Paths.get(engine.getRoot());
		path = path.resolve(volumn);
		return path.toString();
	}
	
	public final TFConfig getConfig() {
		return engine.getConfig();
	}
	
	public final FileStore getStorage() {
		return storage;
	}
	
	/**
	 * The directory must exist before FileStore opens its files there. An IOException is passed on
	 * as an UncheckedIOException.
	 */
	public final void initVolumn() {
		try {
			String path = getPath();
			Path vpath = Paths.get(path);
			Files.createDirectories(vpath);
			storage = new FileStore(this);
			storage.initDevice();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * A class given a second time, or a type number reused, replaces the earlier mapping.
	 */
	public void registType(Class<?> clazz, int type, TFCodec<?> codec) {
		typeMap.put(clazz, type);
		codecMap.put(type, codec);
	}
	
	public void saveTypeDef() {
		// 内置对象
		typeMap.put(String.class, 0);
		typeMap.put(Integer.class, 1);
		JSONOps json = new JSONOps();
		json.putStrTime("save");
		json.putItem("types", typeMap);
		json.putItem("codecs", codecMap);
		String tosave = json.toString();
		String savepath = getPath();
		savepath = Paths.get(savepath, "group-partion.type").toString();
		try {
			byte[] bytes = tosave.getBytes();
			BinIO.storeBytes(bytes, savepath);
		} catch (IOException e) {
			// A failed write is only printed, and the caller sees no error.
			e.printStackTrace();
		}
	}
	
}
