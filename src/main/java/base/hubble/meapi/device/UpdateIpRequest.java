/*
 * Declares a device location update request whose getResponse casts the parsed result to
 * AddNewDeviceResponse. The constants describe a PUT to a location path keyed by a numeric device
 * id and an api key, with query fragments for a local IP and four local and four remote ports.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class UpdateIpRequest extends JsonRequest {
	/**
	 * %d needs an integer argument; String.format throws IllegalFormatConversionException if it is
	 * given a String.
	 */
	private static final String UPDATE_IP_REQUEST_URI = "/v1/devices/%d/location.json?api_key=%s";
	private static final String UPDATE_IP_PARAM1 = "PUT";
	/**
	 * Each fragment starts with "&" so that it can follow the api_key query value; formatting with
	 * "v" gives "&location[local_ip]=v".
	 */
	private static final String UPDATE_IP_PARAM2 = "&location[local_ip]=%s";
	private static final String UPDATE_IP_PARAM3 = "&location[local_port_1]=%s";
	private static final String UPDATE_IP_PARAM4 = "&location[local_port_2]=%s";
	private static final String UPDATE_IP_PARAM5 = "&location[local_port_3]=%s";
	private static final String UPDATE_IP_PARAM6 = "&location[local_port_4]=%s";
	private static final String UPDATE_IP_PARAM7 = "&location[remote_port_1]=%s";
	private static final String UPDATE_IP_PARAM8 = "&location[remote_port_2]=%s";
	private static final String UPDATE_IP_PARAM9 = "&location[remote_port_3]=%s";
	private static final String UPDATE_IP_PARAM10 = "&location[remote_port_4]=%s";
	
	public UpdateIpRequest (String apiKey, String name, String regID, String deviceType, String model, String mode, String fwVersion, String timeZone) {

	}

	public AddNewDeviceResponse getResponse() throws MalformedURLException,
			SocketTimeoutException, IOException {
		return (AddNewDeviceResponse)this.getResponse(AddNewDeviceResponse.class);
	}

}
