/*
 * Listens for mode commands from the peer on port transfer.port + 1 + randPass. run retries
 * opening the server socket until one connection is accepted. It then reads ints and turns each
 * into field changes on main and main.cv, or a show or hide of frag_wait, as the MODE table lists.
 * A failed read raises main.cv.serverClose once and stops command handling.
 */
package pita.phone.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import pita.phone.MainActivity;

/* MODE
 *  1 : hand
 *  2 : brush
 *  3 : hit mode off
 *  4 : hit mode on
 *  5 : show wait page
 *  6 : dismiss wait page
 * 10 and up : val_pro = value - 10
 */
public class Receiver extends Thread {
	DataInputStream input;
	ServerSocket server;
	Socket socket;
	boolean fine;
	MainActivity main;
	int host = 0;

	public Receiver(MainActivity main) {
		this.main = main;
	}

	// Receive mode commands from the peer
	public void run() {

		// Any IOException closes whatever was opened and starts over with a new ServerSocket.
		while (fine == false) {
			try {
				if (input != null) {
					input.close();
				}
				if (socket != null) {
					socket.close();
				}
				if (server != null) {
					server.close();
				}
				server = new ServerSocket(main.transfer.port + 1
						+ main.randPass);
				socket = server.accept();
				input = new DataInputStream(socket.getInputStream());
				fine = true;
			} catch (IOException e) {
				fine = false;
			}
		}

		boolean connected = true;
		while (true) {
			int ins = 0;
			try {
				ins = input.readInt();
			} catch (IOException e) {
				e.printStackTrace();
				if (connected == true){
					main.cv.serverClose = true;
					connected = false;
				}
			}

			if (connected) {
				switch (ins) {
				case 1:
					main.cv.tar = 1;
					main.cv.strokebtnWait = true;
					break;
				case 2:
					main.cv.tar = 2;
					main.cv.strokebtnWait = true;
					break;
				case 3:
					main.cv.tar = 3;
					main.hitmode = 0;
					main.cv.hitbtnWait = true;
					break;
				case 4:
					main.cv.tar = 4;
					main.hitmode = 1;
					main.cv.hitbtnWait = true;
					break;
				case 5:
					main.getSupportFragmentManager().beginTransaction().show(main.frag_wait).commit();
					break;
				case 6:
					main.getSupportFragmentManager().beginTransaction().hide(main.frag_wait).commit(); 
					break;
				}

				// Checked apart from the switch: 13 sets val_pro to 3 and val_mode to 18.
				if (ins >= 10) {
					main.val_pro = (ins - 10);
					main.val_mode = 18;
				}
			} 
			else {
				// readInt is still attempted on each pass, and further failures are caught without
				// raising the flag again. The thread loops here until main.cv.serverClose is
				// cleared, then closes the streams and ends.
				if(main.cv.serverClose){
					// wait until the close notice has been shown
				}
				else {
					try {
						input.close();
						socket.close();
						server.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}
	}
}
