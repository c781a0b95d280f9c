/*
 * Keeps shared constants and mutable static settings for the API client: server addresses, HTTP
 * method names, preference keys and the read timeout. JsonRequest reads that timeout on each
 * request and sets it back to 30000 ms afterwards.
 */
package base.hubble.meapi;

public class PublicDefines {

    public static final int BM_SERVER_CONNECTION_TIMEOUT = 10000;
    public static final int BM_SERVER_READ_TIMEOUT = 10000;

    public static final String HTTP_MEHOD_GET = "GET";
    public static final String HTTP_METHOD_PUT = "PUT";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_DELETE = "DELETE";

    private static final int VERSION = 64;

    public static String SERVER_URL ="https://api.vendor.example" ;
    public static String UPLOAD_SERVER_URL = "http://upload.vendor.example/v1";

    public static String RELAY_TALKBACK_SERVER_URL = "http://203.0.113.10";

    public static final String PREFS_NAME = "MBP_SETTINGS";
    public static final String PREFS_CAMERA_NEED_UPGRADE_FIRMWARE_BEFORE_SETUP = "camera_need_upgrade_firmware_before_setup";

    private static int HTTP_TIME_OUT = 30000; 

    public static int getVersion() {
        return VERSION;
    }

    
    public static void setServerURL(String sURL){
    	SERVER_URL = sURL;
    }
     

    /**
     * The value is in milliseconds and is meant to be set just before a request, since the next
     * completed request resets it. The field is a plain static with no synchronization, so
     * concurrent requests can see each other's value.
     */
    public static void setHttpTimeout(int iTimeout){
    	HTTP_TIME_OUT = iTimeout;
    }
    
    public static int getHttpTimeout(){
    	return HTTP_TIME_OUT;
    }
}
