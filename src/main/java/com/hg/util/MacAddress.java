/*
 * Finds a hardware address of the local machine and returns it as upper-case text. getMacAddress
 * first asks the network interface bound to the local host address and formats its bytes as
 * dash-separated hex pairs. If that throws anything, it runs a system command chosen by OS name
 * and scrapes the address from the output: ipconfig /all on Windows, ifconfig eth0 elsewhere.
 * Every failure ends in an empty string instead of an exception.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * 网卡相关操作类
 */
public class MacAddress {
	
	private static String getOsName() {
		// The empty default stops toLowerCase from failing when os.name is unset. Lowercasing lets
		// the "windows" prefix test match any case.
		return System.getProperty("os.name", "").toLowerCase();
	}
	 
	/**
	 * 通过ifconfig获得本机MAC地址
	 * @return
	 */
	private static String getMacFromIfconfig(){
		String line;
		BufferedReader bufReader = null;
		try{
			Process process = Runtime.getRuntime().exec("ifconfig eth0");
			bufReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			int index2 = -1;
			int index = -1;
			// Each line is tested for three labels, and the first match wins: the Chinese
			// hardware-address label (the text after its four characters), "hwaddr" (skipping one
			// separator), then "ether". For "ether", exactly 18 characters are taken. A shorter
			// line throws StringIndexOutOfBoundsException, which is not caught here.
			while ((line = bufReader.readLine()) != null) { 
				index = line.toLowerCase().indexOf("硬件地址");   
				if(index != -1){
					return line.substring(index + 4).trim();
				}
				
				index = line.toLowerCase().indexOf("hwaddr");   
				if(index != -1){
					return line.substring(index + "hwaddr".length() + 1).trim();
				}
				
				index = line.toLowerCase().indexOf("ether");   
				if(index != -1){
					index2 = index + "ether".length() + 1;
					return line.substring(index2, index2 + 18).trim();
				}
			}
		}
		catch(IOException e){
			HgLogger.error(e);
		}
		finally{
			try{
				if(bufReader != null){
					bufReader.close();
					bufReader = null;
				}
			}
			catch(java.io.IOException e){
			}
		}
		
		// Null when no line matched or the command failed.
		return null;
	}
	
	private static String getMacFromIpconfig(){
		String mac = "";
		
		String line;
		BufferedReader bufReader = null;

		try{
			Process process = Runtime.getRuntime().exec("ipconfig /all");
			bufReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			int index1 = -1;
			// Only the first line carrying a physical-address label, in English or Chinese, is
			// used. The text after its first colon is kept, and the loop stops even if that line
			// has no colon.
			while ((line = bufReader.readLine()) != null) {
				if(line.toLowerCase().indexOf("physical address") != -1){
					index1 = line.indexOf(":");
					if(index1 != -1){
						mac = line.substring(index1 + 1).trim();
					}
					break;
				}
				
				if(line.toLowerCase().indexOf("物理地址") != -1){
					index1 = line.indexOf(":");
					if(index1 != -1){
						mac = line.substring(index1 + 1).trim();
					}
					break;
				}
			}
		}
		catch(Throwable e){
			HgLogger.error(e);
		}
		finally{
			try{
				if(bufReader != null){
					bufReader.close();
					bufReader = null;
				}
			}
			catch(java.io.IOException e){
			}
		}
		return mac;
	}

	public static String getMacAddress() {
		String mac = "";
		
		try {
			// getHardwareAddress is invoked reflectively
			Object networkInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
	        // If no byte array comes back, address.length throws and control moves to the
	        // command-line fallback below.
	        byte[] address = (byte[]) ClsUtil.invoke(networkInterface, "getHardwareAddress", new Object[0]);
	        
	        // Transform Mac address to string
	        StringBuffer sbAddress = new StringBuffer();
	        
	        for (int i = 0; i < address.length; i++) {
	        	// Masking with 0xff removes the sign, and single digits get a leading zero. Bytes
	        	// 0, 26, -1 give "00-1a-ff", which becomes "00-1A-FF" on return.
	        	String addr = Integer.toHexString(address[i] & 0xff);
	        	
	        	if (i > 0) {
		            sbAddress.append("-");
	        	}

	            sbAddress.append(addr.length() == 1 ? "0" + addr : addr);
	        }
	        
	        mac = sbAddress.toString();
		}
		catch (Throwable e) {
			try{
   				if(getOsName().startsWith("windows")){
   					mac = getMacFromIpconfig();
   				}
   				else{
   					mac = getMacFromIfconfig();
   				}
			} catch(Throwable e2){}
		}
		// The ifconfig path can return null; that case becomes an empty string.
		return mac != null ? mac.toUpperCase() : "";
    }
}
