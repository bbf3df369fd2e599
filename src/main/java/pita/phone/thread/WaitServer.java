/*
 * Waits for one TCP connection, reads one UTF string and, if it is a PITA_IP_RESPOND reply, stores
 * the reported IP, an ID and a mode in shared activity state. run first closes leftovers through
 * bye, accepts a single client, then closes everything. received becomes true once a message is
 * read, whether or not it matched.
 */
package pita.phone.thread;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import pita.phone.MainActivity;

public class WaitServer extends Thread{
	MainActivity main;
	final int SIZE = 1024*8;
	ServerSocket PhoneGot;
	Socket connection_with_PC;
	DataInputStream phone_wait_response;
	InetAddress broadcastIP;
	byte[] buffer = new byte[SIZE];
	byte[] IP_message;
	public boolean received = false;
	public WaitServer(MainActivity main_flow) {
		main = main_flow;
	}
	/**
	 * Tokens: tag, IP, integer ID, mode; e.g. "PITA_IP_RESPOND <ip> 7 0" sets ID 7 and tar 3, and
	 * any nonzero mode gives tar 4.
	 */
	private boolean message_interpretation(String message){
		boolean matched = true;
		String[] message_sp = message.split(" ");
		if (message_sp[0].equals("PITA_IP_RESPOND")) {
			main.gotIP = message_sp[1];
			main.transfer.ID = Integer.parseInt(message_sp[2]);
			if(Integer.parseInt(message_sp[3])==0){
				main.cv.tar = 3;
				main.cv.hitbtnWait = true;
			} else {
				main.cv.tar = 4;
				main.cv.hitbtnWait = true;
			}
		}else matched = false;
		return matched;
	}
	public void bye() {
		try{
			if(phone_wait_response != null) phone_wait_response.close();
			if(connection_with_PC != null) connection_with_PC.close();
			if(PhoneGot != null) PhoneGot.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void run(){
		bye();
		try {
			// Listen port sits below transfer.port by 1 plus randPass, e.g. 5000 and 3 give 4996.
			PhoneGot = new ServerSocket(main.transfer.port-1-main.randPass);
			connection_with_PC = PhoneGot.accept();
			phone_wait_response = new DataInputStream(connection_with_PC.getInputStream());
			String message = phone_wait_response.readUTF();
			message_interpretation(message);
			received = true;
			phone_wait_response.close();
			connection_with_PC.close();
			PhoneGot.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
