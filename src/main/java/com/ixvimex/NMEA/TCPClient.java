/*
 * Keeps one TCP connection to a host and port: Connect opens it on a background thread, a send
 * thread writes queued byte arrays to it, and a receive thread reads text from it line by line.
 * Callers must call Connect and wait for OnConnectSuccess before calling WriteData, WriteCommand
 * or ReceiveNMEA, because each of these returns without effect while isConnected is false. The
 * send and receive threads share the socket, the setToBeSent queue and the running flags.
 * stopThreads interrupts the threads, and Disconnect also closes the socket, so the loops stop at
 * their next isConnected check. All results reach the caller through NMEAReceivedListener
 * callbacks.
 */
package com.ixvimex.NMEA;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public class TCPClient {

	private static String TAG = "TCPClient";
	private Socket connectionSocket;
	private DatagramSocket udpsocket;
	/**
	 * Each field holds the most recently started thread of its kind, so stopThreads can interrupt
	 * it.
	 */
	private Thread connectionThread, sendThread, receiveThread;
	private NMEAReceivedListener mListener;
	/**
	 * The receive loop sets this on its first pass and clears it when it ends, so isReceiving
	 * turns true only once the loop has started.
	 */
	boolean receiveThreadRunning = false;
	boolean sendThreadRunning = false;
	private SendRunnable sendRunnable;
	private ReceiveRunnable receiveRunnable;

	private long startTime = 0;
	private String severIp = "192.168.0.2";
	private int serverPort = 1234;

	/**
	 * This is an unbounded FIFO queue filled by SendRunnable.Send and drained by the send thread,
	 * so put never waits. It is not cleared on Connect, so items still queued are written by the
	 * next send thread.
	 */
	private LinkedBlockingQueue<byte[]> setToBeSent = new LinkedBlockingQueue<byte[]>();

	public TCPClient(NMEAReceivedListener listener) {
		mListener = listener;

	}

	/**
	 * Socket.isConnected stays true after close, so the isClosed check is what makes this false
	 * after Disconnect.
	 */
	public boolean isConnected() {
		if (connectionSocket != null && connectionSocket.isConnected() && !connectionSocket.isClosed())
			return true;
		return false;
	}

	/**
	 * Returns at once. Success or failure arrives later through the listener, called on the
	 * connection thread, and connectionSocket is replaced without closing the previous one.
	 */
	public void Connect(String ip, int port) {
		severIp = ip;
		serverPort = port;
		dataToSend = null;

		connectionThread = new Thread(new ConnectRunnable());
		connectionThread.start();
	}

	/**
	 * Interrupting does not unblock a socket read, but closing the socket makes a blocked readLine
	 * throw. The receive thread then calls Disconnect again, and closing an already closed socket
	 * does nothing.
	 */
	public void Disconnect() {
		stopThreads();
		try {
			if (connectionSocket != null)
				connectionSocket.close();
			Log.d(TAG, "Disconnected!");
		} catch (IOException e) {

		}

	}

	byte[] dataToSend;



	public void WriteData(byte[] cmd)  {
		if (!isConnected()) {
			return;
		}

		Log.d(TAG, "AUTOPILOT: Sending sentence");

		if (!sendThreadRunning)
			startSending();

		sendRunnable.Send(cmd);
	}


	public void WriteCommand(String cmd) {
		if (!isConnected()) {
			return;
		}

		// Starts the send thread only if it is not running yet.
		if (!sendThreadRunning)
			startSending();
		sendRunnable.Send(cmd.getBytes());
	}

	/**
	 * Each call starts a new receive thread, so callers check isReceiving first to avoid running
	 * two readers on one socket.
	 */
	public void ReceiveNMEA() {
		if (!isConnected()) {
			return;
		}

		startReceiving();
	}

	public boolean isReceiving() {
		return receiveThreadRunning;
	}

	/**
	 * Only interrupts the threads. A receive thread blocked in readLine stops only after its
	 * current read returns.
	 */
	public void StopNMEA() {
		if (!isConnected()) {
			return;
		}

		stopThreads();
	}

	private void stopThreads() {
		if (receiveThread != null)
			receiveThread.interrupt();

		if (sendThread != null)
			sendThread.interrupt();

		if (connectionThread != null)
			connectionThread.interrupt();
	}

	private void startSending() {
		Log.d(TAG, "AUTOPILOT Starting sending  sentence to the output stream");
		// Takes the output stream of the current socket, so the sender must be restarted after a
		// reconnect.
		sendRunnable = new SendRunnable(connectionSocket);

		sendThread = new Thread(sendRunnable);
		sendThreadRunning = true;   // before it runs, so that the next sentence does not start another thread
		sendThread.start();
	}

	private void startReceiving() {
		receiveRunnable = new ReceiveRunnable(connectionSocket);
		receiveThread = new Thread(receiveRunnable);
		receiveThread.start();
	}

	public class ConnectRunnable implements Runnable {

		/**
		 * Name resolution and the connect both block, which is why they run on this thread. An
		 * unknown host, a refusal or the 5000 ms timeout all end in OnConnectionerror.
		 */
		public void run() {
			try {
				Log.d(TAG, "C: Connecting...");

				InetAddress serverAddr = InetAddress.getByName(severIp);

				startTime = System.currentTimeMillis();

				connectionSocket = new Socket();
				SocketAddress sockaddr = new InetSocketAddress(serverAddr, serverPort);
				connectionSocket.connect(sockaddr, 5000);

				long endTime = System.currentTimeMillis();
				long duration = endTime - startTime;
				Log.d(TAG, "Connected! Current duration: " + duration+ "ms");
				if (mListener != null) {
					mListener.OnConnectSuccess();
				}

			} catch (Exception e) {
				if (mListener != null) {
					mListener.OnConnectionerror();
				}
			}

			Log.d(TAG, "Connection thread stopped");

		}
	}

	public class SendRunnable implements Runnable {
		private OutputStream out;
		byte[] data;


		private boolean hasMessage = false;

		int dataType = 1;

		/**
		 * If getOutputStream fails, out stays null and the listener is told of the error.
		 */
		public SendRunnable(Socket sock) {
			try {
				out = sock.getOutputStream();
				Log.d(TAG, "AUTOPILOT send runnable Set the output stream");
			} catch (IOException e1) {
				Log.d(TAG, "AUTOPILOT Error send runnable setting the output stream");
				if (mListener != null) {
					mListener.OnConnectionerror();
				}

			}
		}

		public void Send(byte[] data) {
			Log.d(TAG, "AUTOPILOT Called send on byte stream " + data.toString());
			String cc = new String(data, StandardCharsets.UTF_8);
			Log.d(TAG, "AUTOPILOT TCP TIME set message true - At time " + System.currentTimeMillis() + " for " + cc);

			try {
				// Items are written in the order they were queued. The caller's array is queued as
				// given, without a copy.
				setToBeSent.put(data);
			} catch (InterruptedException e) {
				Log.d(TAG, "AUTOPILOT TCP interrupted exception putting on queue ");
			}

			dataType = 2;
			hasMessage = true;
		}

		public void SendCMD(byte[] data) {
			this.data = data;

			dataType = 1;
			hasMessage = true;
		}

		public void run() {
			Log.d(TAG, "Sending started");

			if (!sendThreadRunning)
				sendThreadRunning = true;

			while (!Thread.currentThread().isInterrupted() && isConnected()) {

				try {
					// take blocks until an item arrives. An interrupt from stopThreads wakes it,
					// and the interrupt flag is then restored so the loop condition ends the
					// thread.
					data = setToBeSent.take();
				} catch (InterruptedException e) {
					Log.d(TAG, "AUTOPILOT TCP interrupted exception polling from queue ");
					// keep the interrupt so the loop can stop
					Thread.currentThread().interrupt();
				}

				// data is set to null after every write, so after an interrupt nothing is written
				// twice.
				if (data != null) {
					startTime = System.currentTimeMillis();
					try {
						out.write(data, 0, data.length);
						out.flush();
					} catch (IOException e) {
						Log.d(TAG, "AUTOPILOT TCP error writing to the output stream");
						// On a write failure the item is dropped and the loop goes on; it ends
						// once the socket reports closed.
						if (mListener != null) {
							mListener.OnConnectionerror();
						}
						hasMessage = false;
						data = null;
						continue;
					}

					String cc = new String(data, StandardCharsets.UTF_8);

					hasMessage = false;
					data = null;

					long endTime = System.currentTimeMillis();
					long duration = endTime - startTime;
					Log.d(TAG, "Command has been sent TCP ! Current duration: " + duration+ "ms");
					Log.d(TAG, "AUTOPILOT TCP TIME Command has been sent! " + cc + "Current duration: " + duration+ "ms");
					mListener.OnMessageSent(cc);

				}
			}

			Log.d(TAG, "Sending stopped");
			// Cleared so that the next WriteData call starts a new sender.
			sendThreadRunning = false;


		}
	}

	public class ReceiveRunnable implements Runnable {

		private InputStream input;

		private BufferedReader input2;
		private Socket sock;

		public ReceiveRunnable(Socket sock) {
			this.sock = sock;
			try {
				input = sock.getInputStream();
				// Decodes with the platform default charset.
				input2 = new BufferedReader(new InputStreamReader(input));
			} catch (Exception e) {
				if (mListener != null) {
					mListener.OnConnectionerror();
				}
			}

		}

		public void run() {
			Log.d(TAG, "Receiving started");

			while (!Thread.currentThread().isInterrupted() && isConnected()) {

				if (!receiveThreadRunning)
					receiveThreadRunning = true;

				startTime = System.currentTimeMillis();

				try {

					// At end of stream readLine returns null; the socket is then closed and
					// receiving stops.
					String data = input2.readLine();

					if (data == null) {
						Disconnect();
						break;
					}

					if (mListener != null)
						mListener.OnMessageReceived(data);

					long endTime = System.currentTimeMillis();
					long duration = endTime - startTime;
				} catch (Exception e) {
					// Any failure, including the exception raised by a close from another thread,
					// disconnects. The next loop check then sees the closed socket and exits.
					Disconnect();
				}
			}

			receiveThreadRunning = false;
			Log.d(TAG, "Receiving stopped");
		}
	}


}
