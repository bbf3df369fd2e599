/*
 * Sends drawing-control messages over UDP as a repeating TimerTask. On each run while allowed is
 * true, it reads main.val_mode, builds a space-separated instruction whose first field is the mode
 * number, and sends it to main.serverAddr on port with this instance's ID in front. Modes below 2
 * build a position through sendPos. Other modes build their text inline and then set val_mode
 * through wait_response or wait_response_ex, so some commands go out once and others repeat over
 * several ticks. Mode 500 takes the next mode from special_queue.
 */
package pita.phone.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import pita.phone.MainActivity;

public class Transfer extends TimerTask{
	public boolean allowed = false;
	int flag = 0;
	MainActivity main;
	/**
	 * Destination UDP port. The Sending helpers use ports below it that also subtract
	 * main.randPass, and Broadcast sends to this same port.
	 */
	public int port = 8591;
	/**
	 * Random tag from 0 to 99 that run puts before every message. Two instances can draw the same
	 * value.
	 */
	public int ID;
	int ImageNum = 0;
	int smallNum = 0;
	Sending sending0;
	Sending sending1;
	Sending sending2;
	Sending sending3;
	int ImageTar = 0;
	int init = 0;
	/**
	 * When special is true, modes that end through wait_response move to 500 instead of 0, and run
	 * then takes the next mode from special_queue. The queue is a concurrent one, so other threads
	 * can add to it while the timer polls it.
	 */
	public boolean special = false;
	public Queue<Integer> special_queue = new ConcurrentLinkedQueue<Integer>();
	boolean occupied = false;
	boolean netOccupied = false;
    /**
     * Countdown for wait_response_ex. Every repeating mode shares this one field, so switching
     * modes partway through continues the current count instead of starting again at five.
     */
    int cnt = 0;
	public Transfer(MainActivity main){
		this.main= main ;
		this.ID = (int)(Math.random() * 100);
	}

	byte buffer[];
	
	String Instruction_Str;
	
	/**
	 * Only stores the text, and run sends it afterwards, so calling this on its own sends nothing.
	 */
	public void sendPos(int y,int x , int val_draw,int cnt) throws IOException, SocketException{
		Instruction_Str = "0 " + y+" "+ x+" " +val_draw+" "+ cnt;
	}
	
	public void send_out_message(String Instruction_Str) throws IOException, SocketException{
		buffer = Instruction_Str.getBytes();
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length,
				main.serverAddr, port);
		// Each message gets a new socket, which the finally block closes even when send throws.
		DatagramSocket socket = new DatagramSocket();

		try {
			socket.send(packet);
		} finally {
			socket.close();
		}
	}
	
	/**
	 * Ends a mode: with special on, val_mode goes to 500 so the queue is read next; else to 0.
	 */
	public void wait_response(){
		if(special)
			main.val_mode = 500; //for special mode...
		else
			main.val_mode = 0;//mode = init
	}
	
	/**
	 * Holds a mode for several ticks: on the first call cnt goes 0 to 5, then drops by one per
	 * tick, and when it reaches 1 the mode ends through wait_response. The mode is thus
	 * resent on about five ticks before it ends.
	 */
	public void wait_response_ex(int next){
		if(cnt==1)
			wait_response();
		if(cnt==0){
			cnt = 5;
			main.val_mode = next;			
		}
		if(cnt>0)
			cnt--;
	}
	
	public void run() {
		try {
			if (allowed) {
				// This value is read before the branches run, and the mode-500 check below uses
				// it. A branch that sets val_mode to 500 still sends on this tick, and the queue
				// is read on the next tick.
				int mode = main.val_mode;
				if (main.val_mode < 2) {
					main.val_mode_pre = main.val_mode;
					// In plane mode 0 the offset is the difference from planeX_r and planeY_r. For
					// example, gypos[0]=0.5, toint=100, planeX=30 and planeX_r=10 give 50+20=70 as
					// the first coordinate. main.cnt++ numbers each position message.
					if (main.planeMode == 0)
						sendPos((int) (main.gypos[0] * main.toint)
								+ (main.planeX - main.planeX_r), (int) (main.gypos[1]
								* main.toint)
								- (main.planeY - main.planeY_r), main.val_draw,
								main.cnt++);
					else
						sendPos((int) (main.gypos[0] * main.toint)
								+ (main.planeX), (int) (main.gypos[1]
								* main.toint)
								- (main.planeY), main.val_draw, main.cnt++);
				} else if (main.val_mode == 2) {
					Instruction_Str = "2 " + main.val_color;
					wait_response_ex(2);
				} else if (main.val_mode == 3) {
					Instruction_Str = "3 " + main.val_stroke;
					if (main.val_stroke == 0) {
						Instruction_Str = Instruction_Str
								+ " "
								+ (main.val_eraserSize);
					}
					wait_response_ex(3);
				} else if (main.val_mode == 4) {
					Instruction_Str = "4 " + main.val_background;
					wait_response();
				} else if (main.val_mode == 6) {
					Instruction_Str = "6 ";
					wait_response();
				} else if (main.val_mode == 7) {
					Instruction_Str = "7 ";
					wait_response();
				} else if (main.val_mode == 8) {
					Instruction_Str = "8 ";
					wait_response(); 
				} else if (main.val_mode == 9) {
					Instruction_Str = "9 ";
					wait_response_ex(9);
				} else if (main.val_mode == 10) {
					Instruction_Str = "10 ";
					wait_response();
				} else if (main.val_mode == 5) {
					Instruction_Str = "5 " + getMyIp() + " "
							+ main.isApply + " " + main.voiceChange;
					// The voice Sending is rebuilt only when both flags are 1. Clearing
					// voiceChange stops the next mode-5 message from rebuilding it again. With
					// randPass 7 the port is 8591-1-7=8583.
					if(main.voiceChange ==1 && main.isApply==1 ){
						if(sending0!=null)
							if(sending0.occupied){
								if (sending0.mediaSocket != null)
									sending0.mediaSocket.close();
								if (sending0.mediaServer != null)
									sending0.mediaServer.close();
							}
						sending0 = new Sending(this,port - 1 - main.randPass);
						main.voiceChange = 0;
					}
						
					wait_response();
				} else if (main.val_mode == 11) {
					Instruction_Str = "11 " + getMyIp() + " "
							+ main.val_pro;
					// A previous helper that is still marked occupied has its sockets closed
					// before a new one is created on port-3001-randPass.
					if(sending3!=null)
						if(sending3.occupied){
							if (sending3.imageSocket != null)
								sending3.imageSocket.close();
							if (sending3.imageServer != null)
								sending3.imageServer.close();
						}
					sending3 = new Sending(this, 2,port - 3001 - main.randPass);
					wait_response();
				} else if (main.val_mode == 12) {
					Instruction_Str = "12 " + getMyIp();
					
					// Mode 12 replaces two helpers, with Sending modes 0 and 1, at
					// port-1001-randPass and port-2001-randPass. Each old one is closed first in
					// the same way.
					if(sending1!=null)
						if(sending1.occupied){
							if (sending1.imageSocket != null)
								sending1.imageSocket.close();
							if (sending1.imageServer != null)
								sending1.imageServer.close();
						}
					sending1 = new Sending(this, 0,port - 1001 - main.randPass);
					if(sending2!=null)
						if(sending2.occupied){
							if (sending2.imageSocket != null)
								sending2.imageSocket.close();
							if (sending2.imageServer != null)
								sending2.imageServer.close();
						}
					sending2 = new Sending(this, 1,port - 2001 - main.randPass);				
					wait_response();
				} else if (main.val_mode == 17) {
					Instruction_Str = "17 " + main.val_pro;
					wait_response();
				} else if (main.val_mode == 18) {
					Instruction_Str = "18 " + getMyIp() + " "
							+ main.val_pro;					
					if(sending3!=null)
						if(sending3.occupied){
							if (sending3.imageSocket != null)
								sending3.imageSocket.close();
							if (sending3.imageServer != null)
								sending3.imageServer.close();
						}
					sending3 = new Sending(this, 2,port - 3001 - main.randPass);
					wait_response();
				} else if (main.val_mode == 13) {
					Instruction_Str = "13 " + main.val_template;
					wait_response();
				} 
				else if (main.val_mode == 14) {
			    	// Sends the opposite hit mode, so 0 is sent as 1 and 1 as 0. main.hitmode
			    	// itself is left unchanged.
			    	Instruction_Str = "14 " + (main.hitmode+1)%2;
			    	wait_response();
				} 
				else if (main.val_mode == 15) {
					// Plane type 0 sends the width and then the height, each divided by planeFix.
					// Any other type sends them in the reverse order.
					if(main.planeType ==0)
				    	Instruction_Str = "15 " + (int)(main.currX *main.toint)  + " "+ (int)(main.currY*main.toint) + " " + (int)(main.W/main.planeFix)+ " " + (int)(main.H/main.planeFix);
					else{
				    	Instruction_Str = "15 " + (int)(main.currX *main.toint)  + " "+ (int)(main.currY*main.toint) + " " + (int)(main.H/main.planeFix)+ " " + (int)(main.W/main.planeFix);
					}
			    	wait_response_ex(15);
				}
				else if (main.val_mode == 16) {
			    	Instruction_Str = "16 ";
			    	wait_response_ex(16);
				}
				else if (main.val_mode == 20) {
			    	Instruction_Str = "20 ";
			    	wait_response_ex(20);
				}
				else if (main.val_mode == 21) {
			    	Instruction_Str = "21 " + main.val_scaleRate ;
			    	wait_response();
				}

				// A tick that starts in mode 500 sends nothing; it takes the next queued mode, or
				// clears special and returns to mode 0 once the queue is empty.
				if(mode == 500){
					if(special_queue.peek()!=null)
						main.val_mode = special_queue.poll();
					else{
						special = false;
						wait_response();
					}
				}
				else				
					send_out_message(ID + " " + Instruction_Str);
			}

		} catch (SocketException e) {
		} catch (IOException e) {
			// A SocketException ends the tick with nothing printed, and other I/O errors are
			// printed. Neither one leaves run.
			e.printStackTrace();
		}
	}
	
	
	private void kill(Sending sending){
		if(sending!=null){
			if(sending.occupied){ 
				try {
					sending.imageSocket.close();
					sending.imageServer.close();						
				} catch (IOException e) {
					e.printStackTrace();
				}  
			}
		}
	}
	/**
	 * getIpAddress keeps the first octet in the low byte, so the shifts read the address from low
	 * byte to high. For example, 0x0501A8C0 becomes 192.168.1.5.
	 */
	private String getMyIp() {
		WifiManager wifi_service = (WifiManager) main
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi_service.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		return String.format("%d.%d.%d.%d", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
	}

}
