/*
 * Converts between byte arrays and lowercase hex strings with Bouncy Castle's Hex encoder.
 */
package com.brineza.cryptoSdk;

import org.bouncycastle.util.encoders.Hex;

public class Util {

	//字节数组转十六进制字符串
	public static String byteToHex(byte[] b){
		return Hex.toHexString(b);
	}

	//十六进制字符串转字节数组
	public static byte[] hexStringToBytes(String hex){
		return Hex.decode(hex);
	}
}
