/*
 * Holds an action's header fields (trade number, index, version and sender node) and records which
 * of them have been set. Each setter first adds the field's name to a lazily created set. Each
 * getter throws a RuntimeException carrying the field name unless that field's setter has run. A
 * header must therefore be filled in before it is read or copied.
 */
package com.brinotra.action;

import java.util.HashSet;

public class ActionHeader {
	private int          tradeNo;
	private String       tradeIdx;
	private String       tradeVern;
    private String       senderNode;
    /**
     * Null until the first setter runs, so a getter called before any setter fails with a
     * NullPointerException instead of the named RuntimeException.
     */
    HashSet<String>      fieldBind;
    
    //------------------- Getting
	public final int getTradeNo() {
    	checkFieldBinded("tradeNo");
		return tradeNo;
	}

	public final String getTradeIdx() {
    	checkFieldBinded("tradeIdx");
		return tradeIdx;
	}

	public final String getTradeVern() {
    	checkFieldBinded("tradeVern");
		return tradeVern;
	}

	public final String getSenderNode() {
    	checkFieldBinded("senderNode");
		return senderNode;
	}

	//------------------- Setting
	public void setTradeNo(int tradeNo) {
    	setFieldBinded("tradeNo");
		this.tradeNo = tradeNo;
	}

	public void setTradeIdx(String tradeIdx) {
    	setFieldBinded("tradeIdx");
		this.tradeIdx = tradeIdx;
	}

	public void setTradeVern(String tradeVern) {
    	setFieldBinded("tradeVern");
		this.tradeVern = tradeVern;
	}
    
    public void setSenderNode(String senderNode) {
    	setFieldBinded("senderNode");
		this.senderNode = senderNode;
	}

	private void setFieldBinded(String field) {
    	if( fieldBind==null )
    		fieldBind=new HashSet<String>();
    	fieldBind.add(field);
    }
    private void checkFieldBinded(String field) {
    	// The exception message is only the field name, for example "tradeIdx".
    	if( !fieldBind.contains(field) ){
    		throw new RuntimeException(field);
    	}
    }

	/**
	 * @param src
	 */
	public void copyHeaderFrom(ActionHeader src) {
		// Reads the four fields through src's getters, so src must have all four set. If a later
		// getter throws, the fields before it have already been copied onto this header.
		setTradeNo(src.getTradeNo());
		setTradeIdx(src.getTradeIdx());
		setTradeVern(src.getTradeVern());
		setSenderNode(src.getSenderNode());
	}
}
