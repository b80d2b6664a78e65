/*
 * Encodes a database password against a user name and recovers it again. The console main reads a
 * name and a password, passes the trimmed password through CodeUtil.enhex, XORs each resulting
 * byte with the MD5 digest of the trimmed name and prints the enhex form. recover runs the
 * matching steps in reverse: unhex, the same XOR, then unhex. XOR with the same key byte restores
 * the original byte, so the two only match when both use the same name bytes.
 */
package com.brirazo.orcl123.toolkit;

import com.brirazo.secures.MD5;
import com.brirazo.toolkits.CodeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import jodd.util.StringUtil;

public class DBSecure {
	
	public static String recover(String uname,String passwd){
		byte[] buname=uname.getBytes();
		byte[] passbs=CodeUtil.unhex(passwd);
		byte[] bm5key=MD5.digest2Bytes(buname);
		//MD5
		for(int idx=0;idx<passbs.length;idx++){
			// Key bytes repeat every 16 positions, the size of an MD5 digest, so byte 17 is XORed
			// with key byte 1.
			int       md5=bm5key[idx%16];
			passbs[idx]^=md5;
		}
		// The XOR result is decoded with the platform default charset before the second unhex.
		String       passwdx=new String(passbs);
		return new String(CodeUtil.unhex(passwdx));
	}
	
	public static void main(String[] args) {
		System.out.println("*********************************************************************");
		BufferedInputStream ioin=new BufferedInputStream(System.in);
		BufferedReader reader=new BufferedReader(new InputStreamReader(ioin));
		System.out.print("");
		try {
			String uname=reader.readLine();
			if( StringUtil.isNotBlank(uname)  ){
				System.out.print( "" );
				String passwd=reader.readLine();
				if( StringUtil.isNotBlank(passwd) ){
					// The key comes from the trimmed name, and the printed line shows the key in
					// enhex form next to the result.
					byte[] bm5key=MD5.digest2Bytes(uname.trim().getBytes());
					byte[] passbs=passwd.trim().getBytes();
					passbs=CodeUtil.enhex(passbs).getBytes();
					for(int idx=0;idx<passbs.length;idx++){
						int       md5=bm5key[idx%16];
						passbs[idx]^=md5;
					}
					System.out.println(
							"uname="+uname+""+CodeUtil.enhex(bm5key)+"\r\npasswd="+passwd+" " +
							" ->(DES2)  "+CodeUtil.enhex(passbs));
					System.out.println("*********************************************************************");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
