/*
 * Holds the status, code, message and more_info fields that Gson fills from a server reply.
 * Success means the status field in the body equals 200, not that the HTTP code did.
 */
package base.hubble.meapi;

public class JsonResponse {
	private int status;

	private int code;
	private String message;
	private String more_info;

	public int getStatus() {
		return status;
	}

	public boolean isSucceed() {
		return (status == 200);
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getMoreInfo() {
		return more_info;
	}
	
	public void setStatus(int stt) {
		this.status = stt;
	}
	
	public void setMessage(String msg) {
		this.message = msg;
	}
}
