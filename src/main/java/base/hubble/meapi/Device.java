/*
 * Gives static, stateless entry points to the device web API. Most methods construct one request
 * object from their arguments and return that request's getResponse() result. URL building, the
 * network call and parsing therefore live in the request classes, and their IOException subtypes
 * reach the caller unchanged. sendCommand also runs the parsed reply through logResponse before
 * returning it. sendLocalCommand instead targets a local address, takes the raw HttpResponse and
 * wraps it with the command into a SendCommandResponse.
 */
package base.hubble.meapi;

import base.hubble.meapi.device.AddNewDeviceRequest;
import base.hubble.meapi.device.AddNewDeviceResponse;
import base.hubble.meapi.device.CamListRequest;
import base.hubble.meapi.device.CamListResponse;
import base.hubble.meapi.device.ChangeCamNameRequest;
import base.hubble.meapi.device.CheckExistRequest;
import base.hubble.meapi.device.CheckExistResponse;
import base.hubble.meapi.device.CheckStatusRequest;
import base.hubble.meapi.device.CheckStatusResponse;
import base.hubble.meapi.device.CloseSessionRequest;
import base.hubble.meapi.device.CloseSessionResponse;
import base.hubble.meapi.device.CreateSessionKeyRequest;
import base.hubble.meapi.device.CreateSessionKeyRequest2;
import base.hubble.meapi.device.CreateSessionKeyResponse;
import base.hubble.meapi.device.CreateSessionKeyResponse2;
import base.hubble.meapi.device.CreateTalkbackSessionRequest;
import base.hubble.meapi.device.CreateTalkbackSessionResponse;
import base.hubble.meapi.device.DeleteEventRequest;
import base.hubble.meapi.device.DeleteRequest;
import base.hubble.meapi.device.GPRSSendCommandRequest;
import base.hubble.meapi.device.GPRSSendCommandResponse;
import base.hubble.meapi.device.GetCameraInfoRequest;
import base.hubble.meapi.device.GetCameraInfoResponse;
import base.hubble.meapi.device.GetRecordedVideosRequest;
import base.hubble.meapi.device.GetRecordedVideosResponse;
import base.hubble.meapi.device.GetTimelineEventsRequest;
import base.hubble.meapi.device.GetTimelineEventsResponse;
import base.hubble.meapi.device.IsAvailableRequest;
import base.hubble.meapi.device.IsAvailableResponse;
import base.hubble.meapi.device.SendCommandRequest;
import base.hubble.meapi.device.SendCommandResponse;
import base.hubble.meapi.device.Setting;
import base.hubble.meapi.device.SettingRequest;
import base.hubble.meapi.device.SettingResponse;
import base.hubble.meapi.device.StartTalkbackRequest;
import base.hubble.meapi.device.StartTalkbackResponse;
import base.hubble.meapi.device.StopTalkbackRequest;
import base.hubble.meapi.device.StopTalkbackResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class Device {
	/**
	 * Short form: only the API key and registration ID reach GetTimelineEventsRequest; no paging
	 * or filter values are passed.
	 */
	public static GetTimelineEventsResponse getTimelineEvents(String apiKey, String regId) throws SocketTimeoutException, MalformedURLException, IOException{
		return new GetTimelineEventsRequest(apiKey,regId).getResponse();
	}
	
	public static CheckStatusResponse checkStatus(String apiKey, String regId) throws SocketTimeoutException, MalformedURLException, IOException{
		return new CheckStatusRequest(apiKey,regId).getResponse();
	}
	
	public static CheckExistResponse checkCameraExitsInAccount(String apiKey, String regId) throws SocketTimeoutException, MalformedURLException, IOException{
		return new CheckExistRequest(apiKey,regId).getResponse();
	}
	
	/**
	 * Passes before_start_time, event_code, alerts, page and size straight through; nothing here
	 * checks that page or size are positive.
	 */
	public static GetTimelineEventsResponse getTimelineEvents(String apiKey, String regId, String before_start_time, String event_code, String alerts, int page, int size) throws SocketTimeoutException, MalformedURLException, IOException{
		return new GetTimelineEventsRequest(apiKey, regId, before_start_time, event_code, alerts, page, size).getResponse();
	}
	
	/**
	 * Three registration overloads share AddNewDeviceRequest. This one sends name, registration
	 * ID, mode, firmware version and timezone. The next adds host_ssid and host_router, and the
	 * third drops mode and adds imsi and mcc.
	 */
	public static AddNewDeviceResponse registerDevice(String apiKey, String name, String regID, String mode, String fwVersion, String timezone) throws SocketTimeoutException, MalformedURLException, IOException{
		return new AddNewDeviceRequest(apiKey, name, regID, mode, fwVersion, timezone).getResponse();
	}

	public static AddNewDeviceResponse registerDevice(String apiKey, String name, String regID, String mode, String fwVersion, String timezone, String host_ssid, String host_router) throws SocketTimeoutException, MalformedURLException, IOException{
		return new AddNewDeviceRequest(apiKey, name, regID, mode, fwVersion, timezone, host_ssid, host_router).getResponse();
	}
	
	/**
	 * Declares only IOException, which covers the same cases as the other overloads, since
	 * SocketTimeoutException and MalformedURLException are both IOException subclasses.
	 */
	public static AddNewDeviceResponse registerDevice(String apiKey, String name, String regId, String fwVersion, String timeZone,String imsi, String mcc) throws IOException{
		return new AddNewDeviceRequest(apiKey, name, regId,fwVersion,timeZone,imsi,mcc).getResponse();
	}
	
	/**
	 * The own, public and shared list methods differ only in the CamListType they pass.
	 */
	public static CamListResponse getOwnCamList(String apiKey) throws MalformedURLException, SocketTimeoutException, IOException{
		return new CamListRequest(apiKey,CamListRequest.CamListType.OWN).getResponse();
	}
	
	public static CamListResponse getPublicCamList(String apiKey) throws MalformedURLException, SocketTimeoutException, IOException{
		return new CamListRequest(apiKey,CamListRequest.CamListType.PUBLIC).getResponse();
	}
	
	public static CamListResponse getSharedCamList(String apiKey) throws MalformedURLException, SocketTimeoutException, IOException{
		return new CamListRequest(apiKey,CamListRequest.CamListType.SHARED).getResponse();
	}
	
	/**
	 * Runs the parsed reply through logResponse, then returns it unchanged, including when it is
	 * null.
	 */
	public static SendCommandResponse sendCommand(String apiKey, String deviceID, String cmd) throws MalformedURLException, SocketTimeoutException, IOException{
		SendCommandResponse response =  new SendCommandRequest(apiKey, deviceID, cmd).getResponse();
		logResponse(response);
		return response;
		
	}
	/**
	 * Guards both levels, so a null response or a response without data returns quietly and
	 * sendCommand does not fail here on a missing reply.
	 */
	private static void logResponse(SendCommandResponse response) {
		if(response != null){
			SendCommandResponse.SendCommandResponseData data = response.getSendCommandResponseData();
			if(data != null){
				data.getDevice_response();
			}
		}
	}

	/**
	 * Local path: no API key is sent. The request is built from the local address and command, and
	 * its raw HttpResponse is taken instead of a parsed response. cmd is stored with it in the new
	 * SendCommandResponse, and unlike sendCommand, this result is not passed to logResponse.
	 */
	public static SendCommandResponse sendLocalCommand(String localInetAddress, String cmd) throws MalformedURLException, SocketTimeoutException, IOException {
		HttpResponse response = new SendCommandRequest(localInetAddress, cmd).getHttpResponse();
		return new SendCommandResponse(cmd, response);

	}
	/**
	 * getSessionKey and getSessionKey2 take the same three inputs but use different request and
	 * response classes.
	 */
	public static CreateSessionKeyResponse getSessionKey(String apiKey, String deviceID,String client_type) throws MalformedURLException, SocketTimeoutException, IOException{
		return new CreateSessionKeyRequest(apiKey, deviceID, client_type).getResponse();
		

	}
	
	public static CreateSessionKeyResponse2 getSessionKey2(String apiKey, String deviceID,String client_type) throws MalformedURLException, SocketTimeoutException, IOException{
		return new CreateSessionKeyRequest2(apiKey, deviceID, client_type).getResponse();
	}

	/**
	 * Adds the client's NAT IP and port to the three common inputs; the port goes through as an
	 * int with no range check here.
	 */
	public static CreateSessionKeyResponse2 getSessionKey2(String apiKey, String deviceID,String client_type, String client_nat_ip, int client_nat_port) throws MalformedURLException, SocketTimeoutException, IOException{
		return new CreateSessionKeyRequest2(apiKey, deviceID, client_type, client_nat_ip, client_nat_port).getResponse();
	}
	
	public static SimpleJsonResponse delete(String apiKey,String deviceID) throws MalformedURLException, SocketTimeoutException, IOException{
		return new DeleteRequest(apiKey,deviceID).getResponse();
	}
	
	/**
	 * event_id_list is one string handed to DeleteEventRequest as it is; this method does not
	 * split or join IDs.
	 */
	public static SimpleJsonResponse deleteEvents(String apiKey,String deviceID, String event_id_list) throws MalformedURLException, SocketTimeoutException, IOException{
		return new DeleteEventRequest(apiKey,deviceID, event_id_list).getResponse();
	}
	
	/**
	 * changeCameraName, changeBasicInfo and changeBasicInfoMcc all build ChangeCamNameRequest,
	 * with 3, 8 and 9 arguments. The longer two also carry mode, firmware, timezone and host
	 * network, and the Mcc form appends mcc.
	 */
	public static JsonResponse changeCameraName(String apiKey,String deviceID, String newCameraName) throws MalformedURLException, SocketTimeoutException, IOException{
		return new ChangeCamNameRequest(apiKey,deviceID, newCameraName).getResponse();
	}
	
	public static JsonResponse changeBasicInfo(String apiKey,String deviceID, String newCameraName, String mode, String fwVersion, String timezone, String hostssid, String hostrouter) throws MalformedURLException, SocketTimeoutException, IOException{
		return new ChangeCamNameRequest(apiKey, deviceID, newCameraName, mode, fwVersion, timezone, hostssid, hostrouter).getResponse();
	}
	public static JsonResponse changeBasicInfoMcc(String apiKey,String deviceID, String newCameraName, String mode, String fwVersion, String timezone, String hostssid, String hostrouter,String mcc) throws MalformedURLException, SocketTimeoutException, IOException{
		return new ChangeCamNameRequest(apiKey, deviceID, newCameraName, mode, fwVersion, timezone, hostssid, hostrouter,mcc).getResponse();
	}
	
	/**
	 * Sends the whole Setting object for deviceID in one request.
	 */
	public static SettingResponse updateSettings(String apiKey, String deviceID, Setting settings) throws MalformedURLException, SocketTimeoutException, IOException{
		return new SettingRequest(apiKey,deviceID,settings).getResponse();
	}
	
	/**
	 * From here through getRecordedVideos, the device is named by a parameter called mac rather
	 * than deviceID or regId.
	 */
	public static GetCameraInfoResponse getCameraInfo(String apiKey, String mac) throws SocketTimeoutException, MalformedURLException, IOException{
		return new GetCameraInfoRequest(apiKey,mac).getResponse();
	}
	
	public static IsAvailableResponse isAvailable(String apiKey, String mac) throws SocketTimeoutException, MalformedURLException, IOException{
		return new IsAvailableRequest(apiKey, mac).getResponse();
	}
	
	public static CloseSessionResponse closeSession(String apiKey, String mac, String channelID) throws SocketTimeoutException, MalformedURLException, IOException{
		return new CloseSessionRequest(apiKey, mac, channelID).getResponse();
	}
	
	public static GetRecordedVideosResponse getRecordedVideos(String apiKey, String mac, String event) throws SocketTimeoutException, MalformedURLException, IOException{
		return new GetRecordedVideosRequest(apiKey, mac, event).getResponse();
	}
	

	/**
	 * Takes the API key and mac, whereas startTalkback and stopTalkback below take a session key
	 * and stream ID with no API key.
	 */
	public static CreateTalkbackSessionResponse createTalkbackSession(String apiKey,String mac) throws SocketTimeoutException, MalformedURLException, IOException{
		return new CreateTalkbackSessionRequest(apiKey,mac).getResponse();
	}
	
	public static StartTalkbackResponse startTalkback(String session_key, String stream_id) throws SocketTimeoutException, MalformedURLException, IOException{
		return new StartTalkbackRequest(session_key,stream_id).getResponse();
	}
	
	public static StopTalkbackResponse stopTalkback(String session_key, String stream_id) throws SocketTimeoutException, MalformedURLException, IOException{
		return new StopTalkbackRequest(session_key,stream_id).getResponse();
	}
	
	/**
	 * Arguments reach GPRSSendCommandRequest in the order registrationId, commandKey, value,
	 * appID. All are Strings, so swapped arguments compile without warning.
	 */
	public static GPRSSendCommandResponse sendGPRSCommand(String apiKey, String registrationId, String commandKey, String value, String appID) throws MalformedURLException, SocketTimeoutException, IOException{
		return new GPRSSendCommandRequest(apiKey,registrationId,commandKey,value,appID).getResponse();
	}
}
