/*
 * Runs the static User calls against a StandInServer, with the user ann registered before each
 * test. Tests go by the status in each response: 200 for success, 401 for a wrong password or a
 * key that was logged out, and 404 for an unknown email.
 */
package base.hubble.meapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import base.hubble.meapi.user.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private StandInServer server;
    private UserInformation ann;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0).start();
        PublicDefines.setServerURL(server.getBaseUrl());
        ann = User.register("ann", "ann@example.com", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registersAndLogsInBothWays() throws Exception {
        assertEquals(200, ann.getStatus());
        assertEquals("ann", ann.getName());
        // A name outside ASCII comes back unchanged from register.
        assertEquals("\u0410\u043d\u043d\u0430", User.register("\u0410\u043d\u043d\u0430", "anna@example.com", "secret1").getName());
        assertNotNull(User.login("ann@example.com", "secret1").getAccessToken());
        // login2 by name returns the same authentication token that register gave.
        assertEquals(ann.getAuthenticationToken(), User.login2("ann", "secret1").getAuthenticationToken());
        assertEquals(401, User.login("ann@example.com", "wrong").getStatus());
        assertEquals(401, User.login2("ann", "wrong").getStatus());
    }

    @Test
    public void readsAndUpdatesUserInfoThenLogsOut() throws Exception {
        // login accepts the user name here, as well as the email used above.
        String key = User.login("ann", "secret1").getAccessToken();
        assertEquals("ann@example.com", User.getUserInfo(key).getEmail());
        assertEquals("ann+cam@example.org", User.updateUserInfo(key, "ann+cam@example.org").getEmail());
        assertEquals(200, User.logout(key).getStatus());
        // After logout the same key is refused.
        assertEquals(401, User.getUserInfo(key).getStatus());
    }

    @Test
    public void changesForgetsAndResetsThePassword() throws Exception {
        String key = ann.getAuthenticationToken();
        // The refused change leaves the password as it was, so the next change still needs
        // secret1.
        assertEquals(401, User.changePassword(key, "wrong", "secret2").getStatus());
        assertEquals(200, User.changePassword(key, "secret1", "secret2").getStatus());
        assertEquals(200, User.login("ann", "secret2").getStatus());
        assertEquals(200, User.forgotPassword("ann@example.com").getStatus());
        assertEquals(404, User.forgotPassword("bob@example.com").getStatus());
        // resetPasswordRequest takes the user's numeric id as a string.
        assertEquals(200, User.resetPasswordRequest(String.valueOf(ann.getId())).getStatus());
    }

    @Test
    public void getsAndResetsTheUploadToken() throws Exception {
        String key = ann.getAuthenticationToken();
        String token = User.getUserUploadToken(key).getData().getUpload_token();
        // Reading the upload token twice gives the same value; only resetUserUploadToken changes
        // it.
        assertEquals(token, User.getUserUploadToken(key).getData().getUpload_token());
        assertEquals(200, User.resetUserUploadToken(key).getStatus());
        assertNotEquals(token, User.getUserUploadToken(key).getData().getUpload_token());
    }
}
