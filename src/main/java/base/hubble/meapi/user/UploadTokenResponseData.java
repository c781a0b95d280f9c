/*
 * Holds an upload token and the Date at which it expires, each with a plain getter and setter.
 */
package base.hubble.meapi.user;

import java.util.Date;

public class UploadTokenResponseData {

	private Date expire_at;

	private String upload_token;

	public String getUpload_token() {
		return this.upload_token;
	}

	public void setUpload_token(String upload_token) {
		this.upload_token = upload_token;
	}

	public Date getExpire_at() {
		return this.expire_at;
	}

	public void setExpire_at(Date expire_at) {
		this.expire_at = expire_at;
	}
}
