/*
 * Wraps a single string and converts it to int, long, double or boolean, parsing on each call.
 */
package com.brirazo.orcl123.nbwap;

public class DataWap {
	private String value;
	
	public DataWap(String value) {
		super();
		this.value = value;
	}


	
	public String getValue(){
		return value;
	}
	
	public final int asInt(){
		String val=getValue();
		// Integer.valueOf throws NumberFormatException for null or non-numeric text.
		return Integer.valueOf(val);
	}
	
	public final long asLong(){
		String val=getValue();
		return Long.valueOf(val);
	}
	
	public final String asString(){
		return getValue();
	}

	public final double asDouble(){
		String val=getValue();
		return Double.valueOf(val);
	}
	
	public final boolean asBoolean(){
		String val=getValue();
		// Only the exact text "0" is false; null, "false" and every other value count as true.
		return !"0".equals(val);
	}

	@Override
	public final String toString() {
		return value;
	}
}
