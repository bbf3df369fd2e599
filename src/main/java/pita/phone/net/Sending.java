/*
 * Serves one file transfer per thread. A listening socket on the given port accepts one
 * connection, then either sends WavRecord.wav from the Downloads folder or receives an image into
 * the PitA folder and hands its path to main.cv. The two- and three-argument constructors choose
 * the direction and start the thread at once; the one-argument constructor leaves it unstarted for
 * a later connect. occupied stays true from construction until the transfer ends, including after
 * a caught IOException.
 */
package pita.phone.net;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import pita.phone.MainActivity;

public class Sending extends Thread {

	MainActivity main;
	Transfer transfer;
	Socket mediaSocket, imageSocket;
	ServerSocket mediaServer, imageServer;
	int TCPmode_media = 0, TCPmode_image = 0, fileMode = 0;
	boolean occupied = true;
	int port;

	public Sending(Transfer trans) {
		main = trans.main;
		transfer = trans;
		occupied = true;
	}

	public Sending(Transfer trans, int port) {
		main = trans.main;
		transfer = trans;
		TCPmode_media = 1;
		this.port = port;
		occupied = true;
		this.start();
	}

	public Sending(Transfer trans, int mode, int port) {
		main = trans.main;
		transfer = trans;
		TCPmode_image = 1;
		fileMode = mode;
		this.port = port;
		occupied = true;
		this.start();
	}

	/**
	 * Each connect calls start, which a Thread allows only once, so call it once and only on an
	 * instance from the one-argument constructor.
	 */
	public void connect(Transfer trans, int port) {
		TCPmode_media = 1;
		this.port = port;
		occupied = true;
		this.start();
	}

	public void connect(Transfer trans, int mode, int port) {
		TCPmode_image = 1;
		fileMode = mode;
		this.port = port;
		occupied = true;
		this.start();
	}

	public void run() {
		if (TCPmode_media == 1) {
			TCPmode_media = 0;
			transferMedia();
		} else if (TCPmode_image == 1) {
			TCPmode_image = 0;
			transferImage(fileMode);
		}
	}

	private void transferMedia() {
		try {
			if (mediaSocket != null)
				mediaSocket.close();
			if (mediaServer != null)
				mediaServer.close();
			mediaServer = new ServerSocket(port);
			mediaSocket = mediaServer.accept();
			OutputStream os = mediaSocket.getOutputStream();
			String File_wav = "WavRecord.wav";
			File SDCardpath = Environment.getExternalStorageDirectory();
			File myFile = new File(SDCardpath.getAbsolutePath() + "/"
					+ Environment.DIRECTORY_DOWNLOADS + "/" + File_wav);
			// When the file is missing nothing is sent; the connection is still closed, so the
			// peer reads an immediate end of stream.
			if (myFile.exists()) {
				byte[] mybytearray = new byte[(int) myFile.length()];
				FileInputStream fis = new FileInputStream(myFile);
				BufferedInputStream bis = new BufferedInputStream(fis, 8192);
				bis.read(mybytearray, 0, mybytearray.length);
				os.write(mybytearray, 0, mybytearray.length);
				os.flush();
				fis.close();
				bis.close();
			} else {
				Log.i("hihi", "file doesn't exist!");
			}
			os.close();
			mediaSocket.close();
			mediaServer.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		occupied = false;
	}

	private void transferImage(int mode) {
		try {
			Log.v("hihi", "transfer image");
			if (imageSocket != null)
				imageSocket.close();
			if (imageServer != null)
				imageServer.close();
			imageServer = new ServerSocket(port);
			imageSocket = imageServer.accept();

			DataInputStream din = new DataInputStream(
					imageSocket.getInputStream());
			
			File SDCardpath = Environment.getExternalStorageDirectory();
			File myFile = new File(SDCardpath.getAbsolutePath() + "/" 
					+ "PitA" + "/");

			if (myFile.exists() == false) {
				myFile.mkdirs();
			}
			
			// Mode 0 tries screenShoot numbers starting at transfer.ImageNum and advances it on
			// every try: with 3 taken and 4 free, it writes screenShoot4.png and leaves ImageNum
			// at 5.
			if (mode == 0) {
				do {
					StringBuilder string = new StringBuilder();
					string.append(SDCardpath.getAbsolutePath()).append("/")	
							.append("PitA").append("/")	
							.append("screenShoot")	
							.append(transfer.ImageNum++) 
							.append(".png");
					myFile = new File(string.toString()); 
				} while (myFile.exists() == true);
				
			} else if (mode == 1) {
				// Mode 1 overwrites small<smallNum>.png; smallNum advances only after a successful
				// receive.
				StringBuilder string = new StringBuilder();	
				string.append(SDCardpath.getAbsolutePath()).append("/")	
						.append("PitA").append("/")	
						.append("small")	
						.append(transfer.smallNum) 
						.append(".png");
				myFile = new File(string.toString());
				
			} else if (mode == 2) { 
				// In mode 2 the first four bytes give the target index, and the rest of the stream
				// is the image.
				transfer.ImageTar = din.readInt();

				StringBuilder string = new StringBuilder();	
				string.append(SDCardpath.getAbsolutePath()).append("/") 
						.append("PitA").append("/") 
						.append("myProject_") 
						.append(transfer.ImageTar)
						.append(".png");

				myFile = new File(string.toString());
			}

			// Any other mode leaves myFile as the PitA directory, so opening it for output throws
			// and is caught.
			OutputStream output = new FileOutputStream(myFile);
			byte[] buffer = new byte[1024];
			int len;

			// Copies until the peer closes its side; the end of stream marks the end of the image.
			while ((len = din.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			
			output.close();
			din.close();
			imageSocket.close();
			imageServer.close();

			if (mode == 1) { // 小圖
				// smallNum cycles from 0 to 6, so 6 becomes 0, giving seven thumbnail targets. tar
				// and file are set before imagbtnWait so they are ready when the flag is seen.
				main.cv.tar = transfer.smallNum; 
				transfer.smallNum = (transfer.smallNum + 1) % 7;
				main.cv.file = myFile.getAbsolutePath();
				Log.v("hihi", "set to " + main.cv.file);
				main.cv.imagbtnWait = true;
			}
			if (mode == 2) { // 作品
				main.cv.tar = transfer.ImageTar; 
				
				main.cv.file = myFile.getAbsolutePath();
				Log.v("hihi", "set to " + main.cv.file);
				main.cv.probtnWait = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		occupied = false;
	}
}
