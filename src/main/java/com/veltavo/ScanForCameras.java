/*
 * Finds network cameras on the phone's Wi-Fi subnet and reports where each one answers. run()
 * first derives the broadcast and own addresses from DHCP info, then verifies known profiles or
 * calls send_page_request, which broadcasts text queries over UDP and parses fixed-offset replies,
 * with HTTP and TCP fallbacks. Each confirmed camera is posted to the handler as it is found, and
 * all of them end up in reduced_scan_results. onPostExecute hands these to the IScanner and then
 * sets isFinished, which the blocking getScanResults methods poll, so setProfiles belongs before
 * each run.
 */
package com.veltavo;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

/**
 * The whole scan happens inside run() on whatever thread executes it; other threads read the
 * finished flag and results and may set the cancel flag.
 */
class ScanForCameras implements Runnable {
	
	/**
	 * Used only to reach the Wi-Fi system service for DHCP details.
	 */
	private Context mContext;
	/**
	 * May be null, in which case progress messages are dropped.
	 */
	private Handler mHandler;
	private int index;
	/**
	 * Subnet broadcast address and own IPv4 address, both filled by getAddresses at the start of
	 * run; the request builders read own_ip.
	 */
	private InetAddress broadcast;
	private InetAddress own_ip;
	/**
	 * Output of a run: one profile per confirmed camera, or left unassigned when none was
	 * confirmed.
	 */
	private ScanProfile[] reduced_scan_results = null;
	/**
	 * Input of a run: the profiles to verify; for the full scan, null means collect every replying
	 * device.
	 */
	private ScanProfile[] scanned_profiles = null; 
	private int status;
	private IScanner scanner;
	private boolean silence;
	private boolean shouldGetSnapshot;
	private boolean isQuickScan = false;
	
	private boolean isCancelled = false;
	/**
	 * Set only as the last step of onPostExecute; the getScanResults methods poll it.
	 */
	private boolean isFinished = false;
	
	public ScanForCameras(Context context, Handler handler, IScanner sc) {
		mContext = context;
		mHandler = handler;
		scanner = sc;
		silence = true;
		shouldGetSnapshot = false;
	}
	
	public void setShouldGetSnapshot(boolean b) {
		shouldGetSnapshot = b;
	}
	
	/**
	 * Set before each run: the last run's results and finished flag are cleared with it.
	 */
	public void setProfiles(ScanProfile[] profiles) {
		scanned_profiles = profiles;
		// Cleared because a run that confirms no camera never assigns it, so a previous run's
		// array would otherwise be returned.
		reduced_scan_results = null;
		isFinished = false;
	}
	
	/**
	 * In local network, the scan operation will stop when cancel() is eventually called.
	 */
	public void cancel() {
		isCancelled = true;
	}
	
	public boolean isCancelled() {
		return isCancelled;
	}
	
	public boolean isFinished() {
		return isFinished;
	}
	
	/**
	 * Execute this method synchronously where the caller will block until
	 * the scan stops.
	 */
	
	public ScanProfile[] getScanResults() throws CancellationException {
		// Only a cancel made before this call throws; a cancel during the wait still ends in
		// onPostExecute, which sets isFinished and releases the loop.
		if (isCancelled) {
			throw new CancellationException();
		} 
		// Polls every 500 ms with no upper bound; the returned array may be null when no camera
		// was confirmed.
		while (!isFinished) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return reduced_scan_results;
	}
	
	/**
	 * Execute this method synchronously where the caller will get a TimeoutException after the
	 * defined milliseconds
	 * 
	 * @param milliseconds The maximum amount of time that this method allows.
	 */
	public ScanProfile[] getScanResults(long milliseconds) throws TimeoutException {
		if (isCancelled) {
			throw new CancellationException();
		}
		// The deadline is checked only between 500 ms sleeps, so the wait can overrun it; with
		// 1200 ms, checks at 0, 500 and 1000 ms pass and the method gives up at about 1500 ms.
		long endTime = System.currentTimeMillis() + milliseconds;
		while (!isFinished && System.currentTimeMillis() <= endTime) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!isFinished) {
			// We have not finished yet, but the timeout!
			throw new TimeoutException();
		}
		return reduced_scan_results;
	}

	protected void onPreExecute() {	}
	
	protected void onProgressUpdate(ScanProfile ... args) {
		if (mHandler != null) {
			// Message code 3 carries only the first profile as its object; every call here passes
			// exactly one.
			mHandler.sendMessage(Message.obtain(mHandler, 3, args[0]));
		}
	}


	/**
	 * Reports the results, possibly null, to the IScanner; run reaches this after a normal end and
	 * after a cancelled scan alike.
	 */
	protected void onPostExecute(ScanProfile[] li_m_profile) {
		scanner.updateScanResult(li_m_profile, status, index);
		// Changing this to true should always be the last operation because isFinished()
		// is used like a lock that protects the public side results.
		isFinished = true;
	}
	
	protected void onCancelled() {}

	/**
	 * With cameras null it sends one query-all broadcast and collects up to 50 replies until a
	 * receive times out; otherwise it verifies each profile in turn by subnet check, HTTP MAC
	 * check, up to two UDP queries and one TCP fallback, stopping at the first that confirms it.
	 * Confirmed entries go into three parallel arrays indexed by next_channel and become
	 * reduced_scan_results at the end.
	 */
	private void send_page_request(ScanProfile[] cameras){
		DatagramSocket socket = null;
		byte[] page_req;
		DatagramPacket req_packet;
		byte[] buf;
		DatagramPacket recv_packet;
		// One-element array used as an out-parameter so receiveResponseViaTCP can hand back the
		// sender's address.
		InetAddress[] clientAddr = new InetAddress[1];
		InetAddress[] scan_results = null;
		String[] scan_results_mac = null ;
		int[] scan_results_port = null;
		int next_channel = 0;
		
		// Up to three attempts to bind local port 10001; every pass, a successful one included,
		// sleeps one second before the loop test, so success still costs a one-second delay.
		int retry_create_sock = 3;

		/* retry 3 times in 3 seconds */
		
		while(retry_create_sock>0){
			try {
				socket = new DatagramSocket(10001);
				socket.setBroadcast(true);
				socket.setSoTimeout(1000); //milliseconds
			} catch (SocketException e1) {
				socket = null;
			} finally {
				if(socket!=null){
					/* success to create socket, stop retrying */
					retry_create_sock = 0;
				}
			}
			
			if (isCancelled()) {
				if (socket != null) {
					socket.close();
				}
				onCancelled();
				return; // Exit the function
			}
			
			try{
				Thread.sleep(1000);
			}catch (InterruptedException e) {}
			
			retry_create_sock--;
		}
				
		// If no socket could be bound, nothing is collected and reduced_scan_results is left as it
		// was.
		if(socket!=null){
			if (cameras == null) {
				/* search all the devices */
				scan_results = new InetAddress[50];
				scan_results_mac = new String[50];
				scan_results_port = new int[50];
	
				int retry = 1;
				while(retry>0){
					try {
						// Replies use a fixed 41-byte layout: bytes 0-6 identifier, 9-14 model,
						// 16-23 port as padded text, 24-40 the MAC with colons.
						byte[] buf_reserve = new byte[41];
						page_req = build_page_request_query_all();
						req_packet = new DatagramPacket(page_req, page_req.length, broadcast, 10000);
						recv_packet = new DatagramPacket(buf_reserve, buf_reserve.length);
						socket.send(req_packet);
						
						boolean shouldContinue = true;
						// Keeps receiving until an IOException that is not a SocketException, such
						// as the timeout raised when no reply arrives within one second; a
						// SocketException is logged and the loop goes on.
						do {
							if (isCancelled()) {
								socket.close();
								onCancelled();
								return; // Exit the function
							}
							
							try {
								socket.receive(recv_packet);
								buf = recv_packet.getData();
								String iden = new String(buf, 0, 7, "UTF-8");
								// Replies past the 50th are read but dropped.
								if (iden.equalsIgnoreCase("Mot-Cam") && next_channel < scan_results.length) {	
									String mac = new String(buf, 24, 17, "UTF-8");
									String st_port = new String(buf, 16, 8, "UTF-8");
									// The port field is space-padded text, so it is trimmed first;
									// e.g. '  8080  ' parses to 8080.
									int port_ = Integer.parseInt(st_port.trim());
									InetAddress iAddress = recv_packet.getAddress();
									String model = new String(recv_packet.getData(), 9,	6, "UTF-8");
									
									scan_results[next_channel] = iAddress;
									scan_results_mac[next_channel] = mac;
									scan_results_port[next_channel] = port_;
									next_channel += 1;
								}
							} catch (SocketException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								shouldContinue = false;
							}
						} while (shouldContinue) ;
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {}
					
					if (isCancelled()) {
						socket.close();
						onCancelled();
						return; // Exit the function
					}
					
					retry--;
				}
			} else {
				/* query each device of profiles which is all the scanned profiles */
				scan_results = new InetAddress[cameras.length];
				scan_results_mac = new String[cameras.length];
				scan_results_port = new int[cameras.length];
				
				for (ScanProfile camera: cameras) {
					// A profile whose stored address lies outside the phone's subnet is reported
					// as not local and not probed at all.
					if (shouldSkipScannning(camera)) {
						ScanProfile scanned_camera = new ScanProfile(camera.get_inetAddress(), camera.get_port(), camera.get_MAC());
						scanned_camera.setInLocal(false);
						onProgressUpdate(scanned_camera);
						continue;
					}
					
					if (isCancelled()) {
						socket.close();
						onCancelled();
						return; // Exit the function
					}
					
					try {
						// Built before the HTTP check; a MAC that is not 17 characters skips the
						// profile with no progress report.
						page_req = build_page_request(camera.get_MAC());
					} catch (InvalidObjectException ioe) {
						continue;
					}
					
					// Fast path: if the camera answers at its stored address with the same MAC,
					// colons removed and case included, it is confirmed without any broadcast.
					if (camera.get_inetAddress()!=null) {
						/* check mac from original device over http */
						String http_get_mac_address = "http://"+camera.get_inetAddress().getHostAddress()+":"+
						camera.get_port()+"/?action=command&command=get_mac_address";
						String response = HTTPRequestSendRecv.getMacAddress(http_get_mac_address);
						String cam_mac_address = camera.get_MAC().replaceAll(":", "");
						
						if (response != null && response.equals(cam_mac_address)) {
							scan_results[next_channel] = camera.get_inetAddress();
							scan_results_mac[next_channel] = camera.get_MAC();
							scan_results_port[next_channel] = camera.get_port();
							next_channel += 1;
							ScanProfile scanned_camera = new ScanProfile(camera.get_inetAddress(), camera.get_port(), camera.get_MAC());
							scanned_camera.setInLocal(true);
							onProgressUpdate(scanned_camera);
							/* same mac found, nothing to do */
							continue;
						}
					}

					/* address unknown or mac different, find the device */  
					boolean hasFoundDeviceOnUDP = false;
					int retry = 1;
					// retry starts at 1 and the post-decrement test allows at most two passes: 1 >
					// 0 repeats, 0 > 0 stops.
					do {
						
						if (isCancelled()) {
							socket.close();
							onCancelled();
							return; // Exit the function
						}
						
						try {
							byte[] buf_reserve = new byte[41];
							req_packet = new DatagramPacket(page_req, page_req.length, broadcast, 10000);
							recv_packet = new DatagramPacket(buf_reserve, buf_reserve.length);
							socket.send(req_packet);
							socket.receive(recv_packet);
							buf = recv_packet.getData();
							String iden = new String(buf, 0, 7, "UTF-8");
							if (iden.equalsIgnoreCase("Mot-Cam")) {
								// Upper-cased before comparing, so a match needs the profile's MAC
								// stored in upper case with colons.
								String mac_ = new String(buf, 24, 17, "UTF-8").toUpperCase();
								/* one found match, succeed */
								if (mac_.equals(camera.get_MAC())) {
									String st_port = new String(buf, 16, 8, "UTF-8");
									int port_ = Integer.parseInt(st_port.trim());
									InetAddress iAddress = recv_packet.getAddress();
									String model = new String(recv_packet.getData(), 9, 6, "UTF-8");
									
									scan_results[next_channel] = iAddress;
									scan_results_mac[next_channel] = mac_;
									scan_results_port[next_channel] = port_;
									next_channel += 1;
									
									ScanProfile scanned_camera = new ScanProfile(iAddress, port_, mac_);
									scanned_camera.setInLocal(true);
									onProgressUpdate(scanned_camera);
									
									hasFoundDeviceOnUDP = true;
									
									break;	//break retry
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {}
						
						if (isCancelled()) {
							socket.close();
							onCancelled();
							return; // Exit the function
						}
					} while (retry-- > 0);

					/*
					 * if udp failed, it may be blocked by router or
					 * firewall, try tcp
					 * */
					if (!hasFoundDeviceOnUDP) {
						if (isCancelled()) {
							socket.close();
							onCancelled();
							return; // Exit the function
						}
						
						// With retry at 0 this body runs once: the UDP query is sent again and the
						// answer is awaited on TCP port 10002 instead.
						retry = 0;
						do {
							byte[] buf_reserve = new byte[41];
							req_packet = new DatagramPacket(page_req, page_req.length, broadcast, 10000);
							try {
								socket.send(req_packet);
							} catch (IOException e) {}
							
							// When nothing is received, buf_reserve stays unfilled, the identifier
							// test below fails and the profile goes unconfirmed.
							int res = receiveResponseViaTCP(buf_reserve, clientAddr);
							if (res != -1) {
								if (res == buf_reserve.length) {
								}
							}

							try {
								String iden = new String(buf_reserve, 0, 7, "UTF-8");
								if (iden.equalsIgnoreCase("Mot-Cam")) {
									String mac_ = new String(buf_reserve, 24, 17, "UTF-8").toUpperCase();
									if (mac_.equals(camera.get_MAC())) {
										String st_port = new String(	buf_reserve, 16, 8, "UTF-8");
										int port_ = Integer.parseInt(st_port.trim());
										// clientAddr[0] holds the address of the TCP peer that
										// sent this reply.
										scan_results[next_channel] = clientAddr[0];
										scan_results_mac[next_channel] = mac_;
										scan_results_port[next_channel] = port_;
										next_channel += 1;
										
										ScanProfile scanned_camera = new ScanProfile(clientAddr[0], port_, mac_);
										scanned_camera.setInLocal(true);
										onProgressUpdate(scanned_camera);
										break;
									}
								}
							} catch (UnsupportedEncodingException e) {}
						} while (retry-- > 0);
					}
					
				} // end for
			}
			socket.close();
		}

		// Copies only the filled slots; with none filled, reduced_scan_results is left untouched.
		if (next_channel > 0) {
			reduced_scan_results = new ScanProfile[next_channel];
			for (int i = 0; i < next_channel; i++) {
				reduced_scan_results[i] = new ScanProfile(scan_results[i], scan_results_port[i], scan_results_mac[i]);
			}
		}
	}
	
	private boolean shouldSkipScannning(ScanProfile cp) {
		
		if (cp.get_inetAddress()!=null) {
			WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi.getDhcpInfo();
			int int_dhcp_network_addr = dhcp.ipAddress & dhcp.netmask;
			
			byte[] array_cam_addr = cp.get_inetAddress().getAddress();
			int int_cam_addr = 0x0000;
			for (int k = 0; k < array_cam_addr.length; k++) {
				int_cam_addr |= ((int) array_cam_addr[k] & 0xff) << k*8;
			}
			int int_cam_network_addr = int_cam_addr & dhcp.netmask;
			if (int_dhcp_network_addr != int_cam_network_addr) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Waits up to two seconds on TCP port 10002 for one connection, reads once into out_DataBuff
	 * and stores the peer address in from[0]. Returns that single read's byte count, which can be
	 * less than the buffer, or -1 when no connection arrives or an I/O step fails; sockets are
	 * closed on both paths.
	 */
	private int receiveResponseViaTCP(byte[] out_DataBuff, InetAddress[] from) {
		ServerSocket srvSock = null;
		Socket client = null;
		
		int byte_read = -1;
		try {
			srvSock = new ServerSocket(10002);
			srvSock.setSoTimeout(2000); // 2 seconds

			client = srvSock.accept();

			if (client != null) {
				DataInputStream inputStream = new DataInputStream(new BufferedInputStream(client.getInputStream(), 1024));

				byte_read = inputStream.read(out_DataBuff);
				from[0] = client.getInetAddress();
				client.close();
				client = null;
			}
			srvSock.close();
			srvSock = null;
			
		} catch (IOException e) {
			if (srvSock != null) {
				try {
					srvSock.close();
				} catch (IOException e1) {}
			}
			
			if (client != null) {
				try {
					client.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} 
		return byte_read;
	}
	
	private void getAddresses() throws IOException {
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		
		DhcpInfo dhcp = wifi.getDhcpInfo();
		int broadcast_addr = (dhcp.ipAddress & dhcp.netmask) | (~dhcp.netmask);
		
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast_addr >> k * 8) & 0xFF);
		}
		
		broadcast = InetAddress.getByAddress(quads);
		
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((dhcp.ipAddress >> k * 8) & 0xFF);
		}
		
		own_ip = InetAddress.getByAddress(quads);
	}
	
	/**
	 * Builds the fixed query header, the own IP padded with spaces, then the target MAC in lower
	 * case; throws InvalidObjectException unless the MAC has 17 characters, as 'AA:BB:CC:DD:EE:FF'
	 * does.
	 */
	private byte[] build_page_request(String device_mac_with_colon) throws InvalidObjectException {
		String scan_request = "Mot-Cam QUERY   *               ";
		
		String padded_own_ip = own_ip.toString().substring(1);
		int blank_chars = 16 - own_ip.toString().length();
		if(blank_chars>0){ 
			for (int i = 0; i < blank_chars; i++) {
				padded_own_ip += " ";
			}
		}
		scan_request+= padded_own_ip;
		if (device_mac_with_colon.length() != 17) {
			throw new InvalidObjectException("Invalid Device Mac : "+device_mac_with_colon);
		}
		scan_request += device_mac_with_colon.toLowerCase();
		
		try {
			return scan_request.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same header and padded own IP as build_page_request but with no MAC; the full scan sends it
	 * when collecting every replying device.
	 */
	private byte[] build_page_request_query_all(){
		String scan_request = "Mot-Cam QUERY   *               ";
		
		String padded_own_ip = own_ip.toString().substring(1);
		int blank_chars = 16 - own_ip.toString().length();
		if(blank_chars>0){ 
			for (int i = 0; i < blank_chars; i++) {
				padded_own_ip += " ";
			}
		}
		scan_request += padded_own_ip;
		try {
			return scan_request.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void run() {
		onPreExecute();
		try {
			// A failure here is only logged and the scan continues.
			getAddresses();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (isQuickScan) {
			/* quick  scan : search for all original devices */
			DatagramSocket socket = null;
			byte[] buf;
			DatagramPacket recv_packet;
			InetAddress[] scan_results = null;
			String[] scan_results_mac = null;
			int[] scan_results_port = null;
			int next_channel = 0;
			
			// This branch checks only profiles that carry an address and never sends a query-all
			// request.
			ScanProfile[] cameras = scanned_profiles;
			
			if(cameras!=null){
				scan_results = new InetAddress[cameras.length];
				scan_results_mac = new String[cameras.length];
				scan_results_port = new int[cameras.length];
				
				// A single bind attempt on port 10001 with no sleep; if it fails, no profile is
				// checked.
				int retry_create_sock = 1;

				/* only try once, search for original devices */
				while(retry_create_sock>0){
					try {
						socket = new DatagramSocket(10001);
						socket.setBroadcast(true);
						socket.setSoTimeout(1000); //milliseconds
					} catch (SocketException e1) {
						socket = null;
					} finally {
						if(socket!=null){
							/* success to create socket */
							break; /* break retry_create_sock */
						}
					}
					

					retry_create_sock--;
				}
						
				if(socket!=null){
					for (ScanProfile camera: cameras) {
						if (camera.get_inetAddress()!=null){
							if (shouldSkipScannning(camera)) {
								ScanProfile scanned_camera = new ScanProfile(camera.get_inetAddress(), camera.get_port(), camera.get_MAC());
								scanned_camera.setInLocal(false);
								onProgressUpdate(scanned_camera);
								continue;
							}
							// Model '0036' is probed with one UDP query; other models get only the
							// HTTP MAC check at their stored address.
							if (camera.getModelId().equalsIgnoreCase("0036")) {
								byte[] page_req;
								try {
									page_req = build_page_request(camera.get_MAC());
								} catch (InvalidObjectException ioe) {
									continue;
								}
								int retry = 1;
								while (retry>0) {
									// Cancellation here ends only this profile's attempt; the loop
									// over profiles continues.
									if (isCancelled()) {
										break;
									}

									try {
										byte[] buf_reserve = new byte[41];
										DatagramPacket req_packet = new DatagramPacket(page_req, page_req.length, broadcast, 10000);
										recv_packet = new DatagramPacket(buf_reserve, buf_reserve.length);
										socket.send(req_packet);
										socket.receive(recv_packet);
										buf = recv_packet.getData();
										String iden = new String(buf, 0, 7, "UTF-8");
										if (iden.equalsIgnoreCase("Mot-Cam")) {
											String mac_ = new String(buf, 24, 17, "UTF-8").toUpperCase();
											/* one found match, succeed */
											if (mac_.equals(camera.get_MAC())) {
												String st_port = new String(buf, 16, 8, "UTF-8");
												int port_ = Integer.parseInt(st_port.trim());
												InetAddress iAddress = recv_packet.getAddress();
												String model = new String(recv_packet.getData(), 9, 6, "UTF-8");

												scan_results[next_channel] = iAddress;
												scan_results_mac[next_channel] = mac_;
												scan_results_port[next_channel] = port_;
												next_channel += 1;

												ScanProfile scanned_camera = new ScanProfile(iAddress, port_, mac_);
												scanned_camera.setInLocal(true);
												onProgressUpdate(scanned_camera);

												break;	//break from retry
											}
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									} finally {}
									
									if (isCancelled()) {
									}
									
									retry--;
								}
							} else {
								String http_get_mac_address = "http://"+camera.get_inetAddress().getHostAddress()+":"+
								camera.get_port()+"/?action=command&command=get_mac_address";
								String response = HTTPRequestSendRecv.getMacAddress(http_get_mac_address);
								String cam_mac_address = camera.get_MAC().replaceAll(":", "");
	
								if (response != null && response.equals(cam_mac_address)) {
									scan_results[next_channel] = camera.get_inetAddress();
									scan_results_mac[next_channel] = camera.get_MAC();
									scan_results_port[next_channel] = camera.get_port();
									next_channel += 1;
									ScanProfile scanned_camera = new ScanProfile(camera.get_inetAddress(), camera.get_port(), camera.get_MAC());
									scanned_camera.setInLocal(true);
									onProgressUpdate(scanned_camera);
									/* same mac found, nothing to do */
								}
							}
						}			
					} // end for(ScanProfile camera: cameras )
				} // endif (socket!=null)
				
				if(socket!=null){
					socket.close();
				}
			}

			if (next_channel > 0) {
				reduced_scan_results = new ScanProfile[next_channel];
				for (int i = 0; i < next_channel; i++) {
					reduced_scan_results[i] = new ScanProfile(scan_results[i], scan_results_port[i], scan_results_mac[i]);
				}
			}
		} else {
			// Returns early on cancellation, but control still reaches onPostExecute below.
			send_page_request(scanned_profiles);
		}
		
		// Reached unless an unchecked exception escapes run, so waiting callers are released.
		onPostExecute(reduced_scan_results);
	}	
}
