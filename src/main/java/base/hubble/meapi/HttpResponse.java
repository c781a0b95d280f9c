/*
 * Pairs an HTTP status code with the response body as text, both fixed at construction;
 * Device.sendLocalCommand wraps one into a SendCommandResponse.
 */
package base.hubble.meapi;

public class HttpResponse {
	
	private Exception exception;
	private int httpResponseCode;
	private String httpResponse;
	
	public HttpResponse(int httpResponseCode, String httpResponse){
		this.httpResponseCode = httpResponseCode;
		this.httpResponse =httpResponse;
	}
	
	public int getResponseCode(){
		return httpResponseCode;
	}
	public String getResponse(){
		return httpResponse;
	}
	public Exception getException(){
		return exception;
	}
	
}
