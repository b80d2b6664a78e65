/*
 * Mutable record of one RPC host: its address, an API string, a last timestamp, a ping state and a
 * status. Status and pings can be set from enum values or from case-insensitive text, and a shared
 * LOCAL instance stands for the local host.
 */
package com.brinotra.rpcjson.lookup.rpccore;

public class VHost {
	private long 	last;
	private String 	api;
	private String 	addr;
	private Status 	pings;
	private Status 	status;
	public VHost(){pings=Status.Ok;status=Status.Off;}
	/**
	 * Starts with status Off, while pings stays null here, unlike the no-argument constructor.
	 */
	public VHost(String addr){status=Status.Off;this.addr = addr;}

	public final long 	getLast(){return this.last;}
	public final String getApi(){return this.api;}
	public final String getAddr(){return this.addr;}
	public final Status getPings(){return this.pings;}
	public final Status getStatus(){return this.status;}

	
	public final boolean isOK(){return status==Status.Ok;}
	public final boolean isOff(){return status==Status.Off;}
	public final boolean isMiss(){return status==Status.Miss;}
	
	public void setLast(long last){this.last=last;}
	public void setApi(String api){this.api = api;}
	public void setAddr(String addr){this.addr=addr;}
	/**
	 * Accepts only OK and Miss, in any case; any other text, null included, leaves pings
	 * unchanged.
	 */
	public void setPings(String test){
		if("OK".equalsIgnoreCase(test)){setPings(Status.Ok);}
		if("Miss".equalsIgnoreCase(test)){setPings(Status.Miss);}
	}
	/**
	 * Matches OK, OFF, Miss and STOP ignoring case; unmatched or null text keeps the current
	 * status.
	 */
	public void setStatus(String test){
		if("OK".equalsIgnoreCase(test)){setStatus(Status.Ok);}
		if("OFF".equalsIgnoreCase(test)){setStatus(Status.Off);}
		if("Miss".equalsIgnoreCase(test)){setStatus(Status.Miss);}
		if("STOP".equalsIgnoreCase(test)){setStatus(Status.Stop);}		
	}
	public void setPings(Status status){this.pings=status;}
	public void setStatus(Status status){this.status = status;}
	/**
	 * The argument must not be null, since equals is called on it.
	 */
	public boolean isEqual(String addr){return addr.equals(this.addr);}
	public final String toString(){
		return "VHost:"+addr+"/"+status;
	}
	/**
	 * One shared, mutable instance with address local, starting with status Off.
	 */
	public static VHost LOCAL= new VHost("local");
}
