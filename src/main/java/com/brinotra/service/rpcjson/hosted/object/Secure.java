/*
 * A plain holder for a remote client's user name and password, read and written through getters
 * and setters.
 */
package com.brinotra.service.rpcjson.hosted.object;

/**
 * Remoter Client Secure
 *
 */
public class Secure {
	
	private String user,paswd;
	
	public String getUser(){
		return this.user;
	}
	public String getPaswd(){
		return this.paswd;
	}
	
	public void setUser(String s){
		this.user = s;
	}
	public void setPaswd(String s){
		this.paswd= s;
	}
}
