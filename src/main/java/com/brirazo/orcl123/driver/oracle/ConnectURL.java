/*
 * Holds one Oracle link's user, password, URL and OCI flag for its provider, ordered by URL
 * string.
 */
package com.brirazo.orcl123.driver.oracle;

class ConnectURL implements
	Comparable<ConnectURL>
{
	final OraProvider provider;
	protected String uname;
	protected String passwd;
	protected String urlstr;
	protected boolean useoci;
	
	ConnectURL(OraProvider provider){
		this.provider=provider;}
	
	@Override
	public int compareTo(ConnectURL o) {
		return this.urlstr.compareTo(o.urlstr);
	}
}
