/*
 * Runs once as a thread and sends a PITA_IP_REQUEST datagram with this device's Wi-Fi address and
 * main.randPass to main.transfer.port. If the constructor's ip is four dot-separated numbers from
 * 0 to 255, the request goes to that address only. Otherwise it goes to hosts 1 through 254 of the
 * device's /24 subnet. Sending errors are logged and end the attempt.
 */
package pita.phone.thread;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;
import java.nio.channels.IllegalBlockingModeException;

import pita.phone.MainActivity;

public class Broadcast extends Thread  {
	MainActivity main;
	String ip;

	public Broadcast(MainActivity main, String ip) {
		this.main = main;
		this.ip = ip;
	}
	
	private String getMyIp() {
		WifiManager wifi_service = (WifiManager) main
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi_service.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		return String.format("%d.%d.%d.%d", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
	}

	private String getTarIp(int num) {
		WifiManager wifi_service = (WifiManager) main
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi_service.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		return String.format("%d.%d.%d.%d", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), num);
	}
	
	private void broadcastIP(String IP_str) throws UnknownHostException{

		byte[] IP_message = IP_str.getBytes();
		
		try {
			String []input_ip = this.ip.split("\\.");
			
			boolean isIP = true;
			int count = 0;
			for( String ip : input_ip) {
				int iip = 0;
				try {
					iip = Integer.parseInt(ip);
				}
				catch(NumberFormatException e) {
					isIP = false;
					break;
				}
				if(iip<0 || iip>255) {
					isIP = false;
					break;
				}
				count += 1;
			}
			if(count != 4){
				isIP = false;
			}
			if(isIP){
				// The address has already passed the checks above as a numeric literal, so
				// getByName parses it without a name lookup.
				InetAddress tar_server = InetAddress.getByName(this.ip);
				
				DatagramPacket packet = new DatagramPacket(IP_message,
						IP_message.length, tar_server, main.transfer.port);
				DatagramSocket socket = new DatagramSocket();

				try {
					socket.send(packet);
				} finally {
					socket.close();
				}
			}
			else{
				// no valid address given: try every host of the local /24 subnet
				for(int i=1;i<255;i++){
					// The loop skips 0 and 255, the network and broadcast addresses of a /24, and
					// includes the device's own address. The catches sit outside the loop, so one
					// failed send stops the rest of the hosts.
					InetAddress tar_server = InetAddress
							.getByName(getTarIp(i));
					DatagramPacket packet = new DatagramPacket(IP_message,
							IP_message.length, tar_server, main.transfer.port);
					DatagramSocket socket = new DatagramSocket();
					try {
						socket.send(packet);
					} finally {
						socket.close();
					}
				}
			}
		} catch (PortUnreachableException e) {
			Log.v("hihi", "pe");
		} catch (SecurityException e) {
			Log.v("hihi", "se");
		} catch (IllegalBlockingModeException e) {
			Log.v("hihi", "ibe");
		} catch (IllegalArgumentException e) {
			Log.v("hihi", "iae");
		} catch (IOException e) {
			Log.v("hihi", "ioe");
		}
	}	
	
	public void run() {
		try {
			this.broadcastIP("PITA_IP_REQUEST " + getMyIp() + " " + main.randPass);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
