/*
 * Shares app-wide strings: two web addresses, the current version label and two parameter names.
 */
package com.rentabex.ClientTerminalAppcan.util;

public class ConstantManager {

	/**
	 * These fields are static but not final, so a reassignment anywhere changes the value for the
	 * whole app.
	 */
	public static String webUrl = "https://www.vendor-portal.example/phone.php?app_type=android";
	public static String getVerUrl = "https://www.vendor-portal.example/phone.php/Base/showVersion";
	public static String curVersion = "1.5.0";
	public static String param = "param";
	public static String paramVer = "paramVer";
}
