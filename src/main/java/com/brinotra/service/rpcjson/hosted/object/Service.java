/*
 * Describes a hosted service by its name, interface class, version and overload flag. A new
 * instance starts with version "*" and overload false until the setters change them.
 */
package com.brinotra.service.rpcjson.hosted.object;

/**
 * RmiService
 *
 */
public class Service
{
	protected String name;
	protected String version;
	protected Class<?> itfType;
	private boolean overload;
	
	public Service() {
		this.version = "*";
		this.overload = false;
	}

	public String getName() {return name;}
	public boolean isOverload() {return overload;}
	public Class<?> getItfType() {return itfType;}
	public String getVersion() {return this.version;}

	public void setName(String name) {this.name = name;}
	public void setItfType(Class<?> cls) {this.itfType = cls;}
	public void setVersion(String v) {this.version = v;}
	public void setOverload(boolean ol) {this.overload=ol;}
}
