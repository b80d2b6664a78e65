/*
 * Wraps one POST endpoint URL and keeps an activity time for idle checks. getHttpReq adds an
 * f-base64 header and, once pingRequest has kept its first response, reuses that connection;
 * before that it only asks for keep-alive. pingRequest and closeRequest send the same fixed body,
 * return true only on status 200 and turn exceptions into false. Only pingRequest refreshes the
 * activity time.
 */
package com.brinotra.rpcjson.lookup;

import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

public class HttpCaller {
	  private long			active = 0 ;
	  private HttpResponse 	hfirst ;
	  private String		callId = null;
	  private String		callUrl= null;
	  public HttpCaller(String url) {
		  this.callUrl=url;
		  this.active =System.currentTimeMillis();
	  }
	  final
	  public String getURL(){
		  return this.callUrl ;
	  }
	  final
	  public String getCallId(){
		  return this.callId ;
	  }
	  public void setCallId(String callId) {
		this.callId = callId;
	}
	/**
	 * True once more than sec seconds have passed since construction or the last ping, e.g. sec 30
	 * after 30001 ms.
	 */
	public boolean idleRequest(int sec){
		  long	x = System.currentTimeMillis();
		        x-= this.active ;
		  return x>sec*1000 ;
	  }
	  public boolean closeRequest(){
		  try{
			  HttpRequest httpReq = null ;
			  HttpResponse httpRes= null ;
			  httpReq = this.getHttpReq();
			  //send a default
			  httpReq.body("e30=");
			  httpRes = httpReq.send();
			  return httpRes.statusCode()==200;
		  }catch(Exception x){
			  return false ;
		  }
	  }
	  public boolean pingRequest(){
		  try{
			  HttpRequest httpReq = null ;
			  HttpResponse httpRes= null ;
			  httpReq = this.getHttpReq();
			  //send a default
			  httpReq.body("e30=");
			  httpRes = httpReq.send();
			  if(null==this.hfirst){
				  this.hfirst =httpRes ;
			  }
			  this.active = System.currentTimeMillis();
			  return httpRes.statusCode()==200;
		  }catch(Exception trx){
			  return false ;
		  }
	  }
	  public HttpRequest getHttpReq(){
		 HttpRequest httpReq=null;
		 String		 url = this.callUrl ;
		 httpReq = HttpRequest.post(url);
		 httpReq.header("f-base64","yes");
		    	  if(null!=this.hfirst){
		    		  httpReq.keepAlive(this.hfirst,true);
		    	  }
		    	  else{
		    		 httpReq.connectionKeepAlive(true);
		    	  }
		 return httpReq ;
	  }
  }
