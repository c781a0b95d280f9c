/*
 * Offers static wrappers for account operations such as login, registration, profile changes,
 * password handling and upload tokens. Each method builds the matching request object from the
 * user package with its arguments and returns that object's getResponse result directly. No state
 * is kept between calls, and network exceptions pass straight to the caller.
 */
package base.hubble.meapi;

import base.hubble.meapi.user.ChangePasswordRequest;
import base.hubble.meapi.user.ForgotPasswordRequest;
import base.hubble.meapi.user.LoginRequest;
import base.hubble.meapi.user.LoginRequest2;
import base.hubble.meapi.user.LoginResponse;
import base.hubble.meapi.user.LoginResponse2;
import base.hubble.meapi.user.LogoutRequest;
import base.hubble.meapi.user.RegisterRequest;
import base.hubble.meapi.user.ResetPasswordRequest;
import base.hubble.meapi.user.ResetUploadTokenRequest;
import base.hubble.meapi.user.ResetUploadTokenResponse;
import base.hubble.meapi.user.UpdateUserInfoRequest;
import base.hubble.meapi.user.UploadTokenRequest;
import base.hubble.meapi.user.UploadTokenResponse;
import base.hubble.meapi.user.UserInfoRequest;
import base.hubble.meapi.user.UserInformation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class User {

    public static LoginResponse login(String usr, String pwd)
            throws MalformedURLException, SocketTimeoutException, IOException {
        LoginRequest req = new LoginRequest(usr, pwd);
        return req.getResponse();
    }

    public static LoginResponse2 login2(String usr, String pwd)
            throws SocketTimeoutException, MalformedURLException, IOException {
        LoginRequest2 req = new LoginRequest2(usr, pwd);
        return req.getResponse();
    }

    /**
     * The argument order differs between the two calls: this method takes the email before the
     * password, but RegisterRequest is given the password before the email, so reordering either
     * side swaps the two values.
     */
    public static UserInformation register(String usr, String email, String pwd)
            throws MalformedURLException, SocketTimeoutException, IOException {
        RegisterRequest req = new RegisterRequest(usr, pwd, email);
        return req.getResponse();
    }

    public static UserInformation getUserInfo(String apiKey)
            throws MalformedURLException, SocketTimeoutException, IOException {
        UserInfoRequest req = new UserInfoRequest(apiKey);
        return req.getResponse();
    }

    public static SimpleJsonResponse logout(String apiKey)
            throws MalformedURLException, SocketTimeoutException, IOException {
        LogoutRequest req = new LogoutRequest(apiKey);
        return req.getResponse();
    }

    public static UserInformation updateUserInfo(String apiKey, String newEmail)
            throws MalformedURLException, SocketTimeoutException, IOException {
        UpdateUserInfoRequest req = new UpdateUserInfoRequest(apiKey, newEmail);
        return req.getResponse();
    }

    public static SimpleJsonResponse resetPasswordRequest(String user_id)
            throws MalformedURLException, SocketTimeoutException, IOException {
        ResetPasswordRequest req = new ResetPasswordRequest(user_id);
        return req.getResponse();
    }

    public static UserInformation changePassword(String apiKey,
            String currentPassword, String newPassword)
            throws MalformedURLException, SocketTimeoutException, IOException {
        // Both passwords are passed on as given, together with the api key, and any checks on them
        // happen in ChangePasswordRequest or on the server.
        ChangePasswordRequest req = new ChangePasswordRequest(apiKey,
                currentPassword, newPassword);
        return req.getResponse();
    }

    public static SimpleJsonResponse forgotPassword(String userID)
            throws SocketTimeoutException, MalformedURLException, IOException {
        return new ForgotPasswordRequest(userID).getResponse();
    }

    public static UploadTokenResponse getUserUploadToken(String apiKey)
            throws MalformedURLException, SocketTimeoutException, IOException {
        // A fresh request object is built on every call, so repeated calls each go to the server
        // and nothing is cached here.
        return new UploadTokenRequest(apiKey).getResponse();
    }

    public static ResetUploadTokenResponse resetUserUploadToken(String apiKey)
            throws MalformedURLException, SocketTimeoutException, IOException {
        return new ResetUploadTokenRequest(apiKey).getResponse();
    }
}
