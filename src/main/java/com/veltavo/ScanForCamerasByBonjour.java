/*
 * Finds cameras on the local Wi-Fi network by mDNS service discovery and confirms each one by
 * asking it for its MAC over HTTP. A caller sets the profiles to look for with setProfiles, runs
 * run on a worker thread, then polls getScanResults or receives the array through the IScanner's
 * updateScanResult. Confirmed cameras of listed profiles are also posted one by one to the
 * Handler. With no profiles, each advertised camera whose HTTP reply matches its advertised MAC is
 * collected. With profiles, each profile is matched by MAC, and a profile on another subnet is
 * reported as not local without a lookup.
 */
package com.veltavo;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import base.hubble.PublicDefineGlob;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

class ScanForCamerasByBonjour implements Runnable {
	private Context mContext;
	private Handler mHandler = null;
	private int status;
	private InetAddress intf = null;
	private String cameraService = null;
	private JmDNS jmdns = null;
	private SampleListener sl = null;
	private boolean silence = true;
	private int index;
	private boolean isCancelled = false;
	private IScanner scanner;
	private boolean shouldGetSnapshot = false; //Deny snapshot

	private ScanProfile[] scanned_profiles = null;
	private ScanProfile[] scan_results = null;

	private boolean isFinished = false;

	public ScanForCamerasByBonjour(Context mContext, Handler handler, IScanner scanner) {
		this.mContext = mContext;
		this.mHandler = handler;
		// The same service type is used for the listener, for the listing and for removing the
		// listener.
		this.cameraService = "_camera._tcp.local.";
		this.scanner = scanner;
		
	}

	public InetAddress getLocalIpAddress() throws Exception {
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wm.getConnectionInfo();
		int intaddr = wifiinfo.getIpAddress();
		byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
		return InetAddress.getByAddress(byteaddr);
	}

	/**
	 * Set before each run: the last run's results and finished flag are cleared with it.
	 */
	public void setProfiles(ScanProfile[] profiles) {
		scanned_profiles = profiles;
		scan_results = null;
		isFinished = false;
	}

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
	 * Polls every 500 ms until onPostExecute or onCancelled sets isFinished.
	 */
	public ScanProfile[] getScanResults() throws CancellationException {
		// Cancellation is only checked on entry; a cancel seen later by run ends this wait through
		// onCancelled setting isFinished.
		if (isCancelled) {
			throw new CancellationException();
		}
		while (!isFinished) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return scan_results;
	}

	/**
	 * The timeout is in milliseconds and is checked every 500 ms, so the wait can run up to about
	 * 500 ms past it; a timeout of 0 still sleeps once before throwing.
	 */
	public ScanProfile[] getScanResults(long timeout) throws CancellationException, TimeoutException {
		if (isCancelled) {
			throw new CancellationException();
		}
		long endTime = System.currentTimeMillis() + timeout;
		while (!isFinished && System.currentTimeMillis() <= endTime) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!isFinished) {
			throw new TimeoutException();
		}
		return scan_results;
	}

	private boolean shouldSkipScannning(ScanProfile cp){
		boolean shouldSkipCamera = false;

		if(cp.get_inetAddress()!=null){
			//check dhcp network information

			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi.getDhcpInfo();
			int int_dhcp_network_addr = dhcp.ipAddress & dhcp.netmask;
			byte[] array_cam_addr = cp.get_inetAddress().getAddress();
			int int_cam_addr = 0;

			for(int k = 0; k<array_cam_addr.length; k++){
				int_cam_addr |= (array_cam_addr[k] & 0xff) << (k * 8);
			}
			int int_cam_network_addr = int_cam_addr & dhcp.netmask;
			if(int_dhcp_network_addr!=int_cam_network_addr){
				shouldSkipCamera = true;
			}
		}
		return shouldSkipCamera;
	}

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(ScanProfile... progress) {
		if (mHandler != null) {
			// Only the first profile is sent, in a message with what set to 3.
			mHandler.sendMessage(Message.obtain(mHandler, 3, progress[0]));
		}
	}

	protected void onPostExecute(ScanProfile[] result) {
		// Results go to the scanner before isFinished is set, so they are delivered before a
		// polling caller wakes.
		scanner.updateScanResult(result, status, index);
		isFinished = true;
		removeJmDNS();
	}

	protected void onCancelled() {
		removeJmDNS();
		isFinished = true;
	}

	private void removeJmDNS() {
		if (jmdns != null) {
			// The listener is removed before closing; jmdns is nulled only if close does not
			// throw.
			jmdns.removeServiceListener(cameraService, sl);
			try {
				jmdns.close();
				jmdns = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only logs events; the results come from the blocking list call in run, not from these
	 * callbacks.
	 */
	private class SampleListener implements ServiceListener, ServiceTypeListener {
		public void serviceAdded(ServiceEvent event) {
			System.out.println("ADD: " + event.getName());
			return;
		}

		public void serviceRemoved(ServiceEvent event) {
			System.out.println("REMOVE: " + event.getName());
			return;
		}

		public void serviceResolved(ServiceEvent event) {
			System.out.println("RESOLVED: " + event.getName());
			return;
		}

		public void serviceTypeAdded(ServiceEvent event) {
			System.out.println("TYPE: " + event.getType());
			return;
		}

		public void subTypeForServiceTypeAdded(ServiceEvent arg0) {
		}
	}
	
	public void setShouldGetSnapshot(boolean b){
		shouldGetSnapshot = b;
	}

	public void run() {
		ScanProfile[] cps = scanned_profiles;
		InetAddress[] scan_results_address = null;
		String[] scan_results_mac = null;
		int[] scan_results_port = null;
		int next_index = 0;
		onPreExecute();

		// The local address is looked up once and kept for later runs, while jmdns is rebuilt each
		// run because removeJmDNS nulls it.
		if (intf == null) {
			try {
				intf = getLocalIpAddress();
			} catch (Exception e) {
				e.printStackTrace();
				onPostExecute(null);
				return;
			}
		}

		if (jmdns == null) {
			try {
				jmdns = JmDNS.create(intf);
			} catch (IOException e) {
				e.printStackTrace();
				onPostExecute(null);
				return;
			}
		}

		if (jmdns == null) {
			onPostExecute(null);
		} else {

			sl = new SampleListener();

			jmdns.addServiceListener(cameraService, sl);
			String cam_ip;
			String cam_mac_address;
			int cam_port;
			String cp_mac;

			// list will block for 3000ms collecting service replies
			ServiceInfo[] serviceInfos = jmdns.list(cameraService, 3000);

			if (serviceInfos != null && serviceInfos.length > 0) {
				// With no profiles, the camera address is taken from the advertised "ip" property
				// rather than the resolved host address.
				if (cps == null || cps.length == 0) {
					scan_results_address = new InetAddress[serviceInfos.length];
					scan_results_mac = new String[serviceInfos.length];
					scan_results_port = new int[serviceInfos.length];

					String http_get_mac_address;
					String response;
					for (ServiceInfo info : serviceInfos) {
						if (info != null) {
							cam_ip = info.getPropertyString("ip");
							cam_mac_address = info.getPropertyString("mac");
							cam_port = info.getPort();
							if (isCancelled()) {
								onCancelled();
								return;
							}
							// Entries with no ip, an empty ip or the text "null" are skipped.
							if (cam_ip == null || (cam_ip.equalsIgnoreCase("null") || cam_ip.equalsIgnoreCase(""))) {
								continue;
							}
							http_get_mac_address = "http://" + cam_ip + ":" + cam_port + "/?action=command&command=" + "get_mac_address";
							response = HTTPRequestSendRecv.getMacAddress(http_get_mac_address);
							if (response == null) {
								continue;
							}
							// The camera's reply must equal the advertised MAC, ignoring case, or
							// the entry is dropped.
							if (!response.equalsIgnoreCase(cam_mac_address)) {
								continue;
							}
							try {
								// If the name cannot be resolved the slot stays null but the entry
								// is still counted.
								scan_results_address[next_index] = InetAddress.getByName(cam_ip);
							} catch (UnknownHostException e) {
								e.printStackTrace();
							}
							scan_results_port[next_index] = cam_port;
							// Stored with colons added; this branch sends no progress messages.
							scan_results_mac[next_index] = PublicDefineGlob.add_colon_to_mac(cam_mac_address);
							next_index++;

						}
					}
				} else {
					// Arrays are sized by the profile count since each profile yields at most one
					// result.
					scan_results_address = new InetAddress[cps.length];
					scan_results_mac = new String[cps.length];
					scan_results_port = new int[cps.length];

					boolean is_finished = false;
					int i;
					String http_get_mac_address;
					String response;
					for (ScanProfile cp : cps) {
						// Off-subnet profiles are reported with inLocal false and are left out of
						// the results.
						if(shouldSkipScannning(cp)){
							ScanProfile scanned_camera = new ScanProfile(cp.get_inetAddress(), cp.get_port(), cp.get_MAC());
							scanned_camera.setInLocal(false);
							onProgressUpdate(scanned_camera);	
							continue;
						}
						// Colons are stripped so the MAC can be compared with the advertised "mac"
						// property.
						cp_mac = PublicDefineGlob.strip_colon_from_mac(cp.get_MAC());
						is_finished = false;
						for (i = 0; !is_finished && i < serviceInfos.length; i++) {
							if (serviceInfos[i] == null) {
								continue;
							}
							cam_ip = serviceInfos[i].getHostAddress();
							cam_mac_address = serviceInfos[i].getPropertyString("mac");
							cam_port = serviceInfos[i].getPort();
							if (isCancelled()) {
								onCancelled();
								return;
							}
							if (cam_ip == null || (cam_ip.equalsIgnoreCase("null") || cam_ip.equalsIgnoreCase(""))) {
								continue;
							}
							// A missing advertised MAC makes equalsIgnoreCase return false, so
							// that entry is skipped.
							if (!(cp_mac.equalsIgnoreCase(cam_mac_address))) {
								continue;
							}
							http_get_mac_address = "http://" + cam_ip + ":" + cam_port + "/?action=command&command=" + "get_mac_address";
							response = HTTPRequestSendRecv.getMacAddress(http_get_mac_address);
							if (response == null) {
								continue;
							}
							if (!response.equalsIgnoreCase(cam_mac_address)) {
								continue;
							}
							try {
								scan_results_address[next_index] = InetAddress.getByName(cam_ip);
							} catch (UnknownHostException e) {
								e.printStackTrace();
							}
							scan_results_port[next_index] = cam_port;
							// Keeps the profile's own MAC text rather than the advertised form.
							scan_results_mac[next_index] = cp.get_MAC();
							ScanProfile scanned_camera = new ScanProfile(scan_results_address[next_index], scan_results_port[next_index], scan_results_mac[next_index]);
							scanned_camera.setInLocal(true);
							onProgressUpdate(scanned_camera);
							// Both the flag and the break stop the search, so the first confirmed
							// advertisement wins.
							is_finished = true;
							next_index++;
							break;
						}// end serviceInfos
					}// end cps
				}
			}
			// When nothing is found scan_results stays null rather than an empty array, and
			// callers receive null.
			if (next_index > 0) {
				scan_results = new ScanProfile[next_index];
				for (int i = 0; i < next_index; i++) {
					scan_results[i] = new ScanProfile(scan_results_address[i], scan_results_port[i], scan_results_mac[i]);
				}
			}
			onPostExecute(this.scan_results);
		}
	}

}
