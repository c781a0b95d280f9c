/*
 * Describes where a device can be reached: one remote IP with up to four remote ports and one
 * local IP with up to four local ports, all kept as strings and mapped to snake_case JSON keys
 * through Gson's @SerializedName. Values are set through the two constructors and read back
 * through plain getters.
 */
package base.hubble.devices;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceLocation implements Serializable {

	/**
	 * Starts as an empty string rather than null, so after the two-argument constructor
	 * getRemoteIp returns "" while every unset port returns null.
	 */
	@SerializedName("remote_ip")
	String remoteIp="";
	
	@SerializedName("remote_port_1")
	String remotePort1 = null;
	
	@SerializedName("remote_port_2")
	String remotePort2 = null;
	
	@SerializedName("remote_port_3")
	String remotePort3 = null;
	
	@SerializedName("remote_port_4")
	String remotePort4 = null;
	
	@SerializedName("local_port_1")
	String localPort1 = null;
	
	@SerializedName("local_port_2")
	String localPort2 = null;
	
	@SerializedName("local_port_3")
	String localPort3 = null;
	
	@SerializedName("local_port_4")
	String localPort4 = null;
	
	/**
	 * Has no initializer, so it stays null until a constructor assigns it.
	 */
	@SerializedName("local_ip")
	String localIp;

	/**
	 * Local-only form: sets localIp and the first local port. The remote IP keeps "" and the other
	 * seven ports stay null.
	 */
	public DeviceLocation(String localIp, String localPort1) {
		super();
		this.localIp = localIp;
		this.localPort1 = localPort1;
	}
	
	/**
	 * Assigns all ten fields exactly as passed, so a null or empty argument replaces the field's
	 * default.
	 */
	public DeviceLocation(String remoteIp, String remotePort1,
			String remotePort2, String remotePort3, String remotePort4,
			String localIp, String localPort1, String localPort2,
			String localPort3, String localPort4) {
		super();
		this.remoteIp = remoteIp;
		this.remotePort1 = remotePort1;
		this.remotePort2 = remotePort2;
		this.remotePort3 = remotePort3;
		this.remotePort4 = remotePort4;
		this.localIp = localIp;
		this.localPort1 = localPort1;
		this.localPort2 = localPort2;
		this.localPort3 = localPort3;
		this.localPort4 = localPort4;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public String getRemotePort1() {
		return remotePort1;
	}

	public String getRemotePort2() {
		return remotePort2;
	}

	public String getRemotePort3() {
		return remotePort3;
	}

	public String getRemotePort4() {
		return remotePort4;
	}

	public String getLocalIp() {
		return localIp;
	}

	public String getLocalPort1() {
		return localPort1;
	}

	public String getLocalPort2() {
		return localPort2;
	}

	public String getLocalPort3() {
		return localPort3;
	}

	public String getLocalPort4() {
		return localPort4;
	}
	
	
	
}
