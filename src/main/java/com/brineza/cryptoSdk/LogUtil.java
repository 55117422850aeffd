/*
 * Writes each log message as one line on standard output.
 */
package com.brineza.cryptoSdk;

public class LogUtil {

	//打印一行日志
	public static void Log(String msg){
		System.out.println(msg);
	}
}
