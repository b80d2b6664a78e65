/*
 * Wraps one row of string cells, read either with a forward cursor through the next methods or by
 * position through the get methods; both parse the text on every call.
 */
package com.brirazo.orcl123.nbwap;

public class DataRow {
	/**
	 * Each next call advances the cursor by one, and hasNext compares it against the number of
	 * cells.
	 */
	private int idx=0;
	private String[] data;
	
	
	public DataRow(String[] data) {
		super();
		this.data = data;
	}

	public final boolean hasNext(){
		return idx<data.length;
	}
	
	
	public final int nextInt(){
		// A cell that is null or not an integer throws NumberFormatException, and reading past the
		// last cell throws ArrayIndexOutOfBoundsException.
		return Integer.valueOf(data[idx++]);
	}

	public final long nextLong(){
		return Long.valueOf(data[idx++]);
	}

	public final double nextDouble(){
		return Double.valueOf(data[idx++]);
	}
	
	public final String nextString(){
		// A null cell comes back as the text "null".
		return String.valueOf(data[idx++]);
	}
	
	
	public final int getInt(int index){
		return Integer.valueOf(data[index]);
	}

	public final long getLong(int index){
		return Long.valueOf(data[index]);
	}

	public final double getDouble(int index){
		return Double.valueOf(data[index]);
	}
	
	public final String getString(int index){
		return String.valueOf(data[index]);
	}
	
}
