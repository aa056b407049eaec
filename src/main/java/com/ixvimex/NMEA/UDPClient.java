/*
 * Runs the same connect, send and receive scheme over UDP. Connect binds a broadcast-enabled
 * DatagramSocket on all local addresses at the given port. The send thread sends each queued
 * payload to that same port on the learned peer, or by broadcast while no peer is known. The
 * receive thread reads datagrams, learns the peer from the first qualifying sender and splits each
 * payload on newlines for the listener. mHostAddress is shared state: the receive thread writes it
 * and the send thread reads it. The calling order matches the TCP client: Connect, wait for
 * OnConnectSuccess, then write or receive.
 */
package com.ixvimex.NMEA;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public class UDPClient {

	private static String TAG = "UDPClient";
	private DatagramSocket connectionSocket;
	private Thread connectionThread, sendThread, receiveThread;
	private NMEAReceivedListener mListener;
	boolean receiveThreadRunning = false;
	boolean sendThreadRunning = false;
	private SendRunnable sendRunnable;
	private ReceiveRunnable receiveRunnable;

	private long startTime = 0;
	private long startsendingtime = 0;
	private long endsendingtime = 0;
	/**
	 * Resolved during Connect only. Sends never go here; they go to mHostAddress or to broadcast.
	 */
	private String severIp = "";
	private int serverPort = 1234;
	/**
	 * Stays empty until the receive thread learns the peer's address from an incoming datagram.
	 */
	private String mHostAddress = "";
	private String myIP = "";

	private LinkedBlockingQueue<byte[]> setToBeSent = new LinkedBlockingQueue<byte[]>();

	public UDPClient(NMEAReceivedListener listener) {
		mListener = listener;
		WifiManager wm = (WifiManager) ApplicationContextProvider.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		myIP = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
		Log.d(TAG, "AUTOPILOT UDP My IP "  + myIP);
		// Any value shorter than 9 characters, or the loopback address, leaves myIP empty. An
		// empty myIP stops the peer from ever being learned, so every send stays a broadcast.
		if (myIP.equalsIgnoreCase("127.0.0.1") || myIP.length() < 9)
			myIP = "";
	}

	/**
	 * A bound, open socket counts as connected, because UDP has no handshake.
	 */
	public boolean isConnected() {
		if (connectionSocket != null && connectionSocket.isBound() && !connectionSocket.isClosed())
			return true;
		return false;
	}

	public void Connect(String ip, int port) {
		severIp = ip;
		serverPort = port;
		dataToSend = null;

		connectionThread = new Thread(new UDPClient.ConnectRunnable());
		connectionThread.start();
	}

	/**
	 * DatagramSocket.close declares no IOException. It also makes a receive call blocked on the
	 * receive thread throw, which ends that loop.
	 */
	public void Disconnect() {
		stopThreads();

		if (connectionSocket != null)
			connectionSocket.close();

		Log.d(TAG, "Disconnected!");
	}

	byte[] dataToSend;



	public void WriteData(byte[] cmd)  {
		if (!isConnected()) {
			return;
		}

		if (!sendThreadRunning)
			startSending();
		Log.d(TAG, "AUTOPILOT UDP Write data : Sending ");
		sendRunnable.Send(cmd);
	}


	public void WriteCommand(String cmd) {
		if (!isConnected()) {
			return;
		}

		if (!sendThreadRunning)
			startSending();
		sendRunnable.Send(cmd.getBytes());
	}

	public void ReceiveNMEA() {
		if (!isConnected()) {
			return;
		}

		startReceiving();
	}

	public boolean isReceiving() {
		return receiveThreadRunning;
	}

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
		sendRunnable = new UDPClient.SendRunnable(connectionSocket);
		// Set before the thread starts, so a second write arriving at once does not start another
		// sender.
		sendThreadRunning = true;

		sendThread = new Thread(sendRunnable);
		sendThread.start();
	}

	private void startReceiving() {
		receiveRunnable = new UDPClient.ReceiveRunnable(connectionSocket);
		receiveThread = new Thread(receiveRunnable);
		receiveThread.start();
	}

	public class ConnectRunnable implements Runnable {

		public void run() {
			try {
				Log.d(TAG, "C: Connecting...UDP ");

				//UDP
				InetAddress serverAddr = InetAddress.getByName(severIp);

				startTime = System.currentTimeMillis();

				// The socket is created unbound so that setReuseAddress takes effect before bind,
				// and broadcast is enabled so the broadcast destination can be used.
				connectionSocket = new DatagramSocket(null);
				connectionSocket.setReuseAddress(true);
				connectionSocket.setBroadcast(true);
				// Binds to the wildcard address at serverPort. If the port cannot be bound, bind
				// throws and the catch reports OnConnectionerror.
				connectionSocket.bind(new InetSocketAddress(serverPort));

				// fall back to connecting when the bind did not take
				if (!connectionSocket.isBound()) {
					connectionSocket.connect(new InetSocketAddress(serverPort));
					connectionSocket.isConnected();
				}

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

		}
	}

	public class SendRunnable implements Runnable {
		private OutputStream out;
		byte[] data;

		DatagramSocket myServer ;

		private boolean hasMessage = false;

		int dataType = 1;

		public SendRunnable(DatagramSocket sock) {
			// Sends through the bound socket that was current when the sender was created.
			myServer = sock;
		}

		public void Send(byte[] data) {
			try {
				setToBeSent.put(data);
			} catch (InterruptedException e) {
				Log.d(TAG, "AUTOPILOT UDP Exception while putting in queue");
			}

			dataType = 2;

			String cc = new String(data, StandardCharsets.UTF_8);
			Log.d(TAG, "AUTOPILOT SND TIME set message true - At time " + System.currentTimeMillis() + " for " + cc);
			hasMessage = true;
		}

		public void SendCMD(byte[] data) {
			this.data = data;

			dataType = 1;
			hasMessage = true;
		}

		public void run() {
			Log.d(TAG, "AUTOPILOT SND Sending started");

			if (!sendThreadRunning)
				sendThreadRunning = true;

			while (!Thread.currentThread().isInterrupted() && isConnected()) {

				try {

					// Blocks until an item is queued. An interrupt ends the wait, and the restored
					// flag stops the loop.
					data = setToBeSent.take();

				} catch (InterruptedException e) {
					Log.d(TAG, "AUTOPILOT UDP Exception while polling from queue");
					// keep the interrupt so the loop can stop
					Thread.currentThread().interrupt();
				}

				if (data != null) {
					String cc = "";
					startsendingtime = System.currentTimeMillis();

					try {
						// broadcast until the remote host address is known
						InetAddress host = InetAddress.getByName("255.255.255.255");
						// An empty mHostAddress, of length 0, keeps the broadcast destination.
						// Once the receive thread has stored the peer's text address, every later
						// send goes to that host.
						if (mHostAddress.length() > 4)
							host = InetAddress.getByName(mHostAddress);

						Log.d(TAG, "AUTOPILOT UDP sending packet : " + host.toString() + " port " + serverPort);

						cc = new String(data, StandardCharsets.UTF_8);

						Log.d(TAG, "AUTOPILOT SND Sending  " +  cc);

						DatagramPacket sendPacket = new DatagramPacket(data, data.length, host, serverPort);

						myServer.send(sendPacket);

						// The listener is told only after send returns without an exception.
						mListener.OnMessageSent(cc);

						long duration = System.currentTimeMillis() - startsendingtime;
						Log.d(TAG, "AUTOPILOT SND TIME Command has been sent UDP ! " + cc + "Current duration: " + duration+ " ms");

					} catch (IOException e) {
						// Send failures are only logged, and the loop goes on to the next item.
						Log.d(TAG, "AUTOPILOT SND TIME : Error Sending  " + cc + "  " + e.getMessage());
					}

					hasMessage = false;
					data = null;


				}
			}

			Log.d(TAG, "AUTOPILOT SND Sending stopped");
			sendThreadRunning = false;


		}
	}

	public class ReceiveRunnable implements Runnable {

		private InputStream input;
		private DatagramSocket sock;
		/**
		 * One 1024-byte buffer is reused for every datagram, and a longer datagram is cut to fit
		 * it.
		 */
		byte[] receiveData = new byte[1024];
		final DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

		/**
		 * Receiving happens on the receive thread. The first datagram from another host is used to
		 * learn the peer address and is also passed to the listener.
		 */
		public ReceiveRunnable(DatagramSocket sock) {
			this.sock = sock;
			if (sock.isClosed()) {
				Log.d(TAG, "socket closed at the beginning of receiving runnable");
			} else {
				Log.d(TAG, "socket is open at the beginning of receiving runnable");
			}
		}

		public void run() {
			Log.d(TAG, "Receiving started");

			while (!Thread.currentThread().isInterrupted() && isConnected()) {

				if (!receiveThreadRunning)
				{
					receiveThreadRunning = true;
				}

				startTime = System.currentTimeMillis();

				try {
					boolean isOpen = false;
					if (sock.isBound()) {
						isOpen = !sock.isClosed();
						if (isOpen) {
							Log.d(TAG, "socket is open while reading");
						} else {
							Log.d(TAG, "socket closed while reading");
						}
					}

					String chunk = null;
					if (isOpen) {
						Log.d(TAG, "calling socket receive to fill the datapacket");
						// Blocks until a datagram arrives. The packet then holds the sender's
						// address and the received length.
						sock.receive( receivePacket );
						InetAddress sourceIP = receivePacket.getAddress();
						boolean anyIP = sourceIP.isAnyLocalAddress();
						String packetIP = sourceIP.getHostAddress();
						// A peer is adopted only if none is stored yet, the sender is not a
						// wildcard address, the sender is not this device, and this device's own
						// address is known. For example, while myIP is empty the condition always
						// fails.
						if (!anyIP &&mHostAddress.length() < 3 &&  packetIP.length() > 4 && !packetIP.equals(myIP) && myIP.length() >= 9) {
							mHostAddress = sourceIP.getHostAddress();
							if (mListener != null)
								mListener.OnHostIPReceived(mHostAddress);
							Log.d(TAG, "AUTOPILOT UDP assigned remote hos address " + mHostAddress);
						}
						if (receivePacket.getLength() > 0) {
							Log.d(TAG, "Read a datagram packet of size " + receivePacket.getLength());
							// Decodes with the platform default charset and uses only the received
							// length of the shared buffer.
							chunk = new String(receivePacket.getData(), 0, receivePacket.getLength());
							Log.d(TAG, "Read a datagram packet: " + chunk);
						}
					}

					if (chunk != null) {
						Log.d(TAG, "riceived line " + chunk);
					} else {
						Log.d(TAG, "riceived null line ");
					}

					if (mListener != null && chunk != null) {
							// One datagram can carry several sentences. split drops trailing empty
							// pieces, and any carriage return stays at the end of each piece.
							String[] chunks= chunk.split("\n");
							if (chunks != null) {
								for (String oneChunk : chunks) {
									mListener.OnMessageReceived(oneChunk);
								}

							}

					}
					long endTime = System.currentTimeMillis();
					long duration = endTime - startTime;
				} catch (Exception e) {
					Log.d(TAG, "Exception: " + e.getMessage());
					// Any failure closes the socket, so the loop condition ends the thread.
					Disconnect();
				}
			}

			receiveThreadRunning = false;
			Log.d(TAG, "Receiving stopped");
		}
	}


}
