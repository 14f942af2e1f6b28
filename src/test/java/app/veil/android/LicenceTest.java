/*
 * Runs Licence.handle against a local LicenceServer. An activation POST comes back refused, with
 * status 403 and ok false. A verify of a made-up payload and signature answers false. The
 * veil.licence.base property points Licence at that server only for the test's duration.
 */
package app.veil.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class LicenceTest {
    @Test
    public void activationIsRefusedAndAForgedLicenceDoesNotVerify() throws Exception {
        LicenceServer server = LicenceServer.start();
        System.setProperty("veil.licence.base", server.base());
        try {
            JSONObject post = (JSONObject) ask(new JSONObject().put("op", "post").put("path", "/api/licence/activate")
                    .put("body", new JSONObject().put("key", "ABCD-1234")));
            assertEquals(403, post.getInt("status"));
            assertFalse(post.getJSONObject("body").getBoolean("ok"));
            // A well-formed signature over a made-up payload: the check runs (API 35) and says no.
            assertEquals(false, ask(new JSONObject().put("op", "verify").put("payload", "{\"key\":\"ABCD-1234\"}")
                    .put("sig", Base64.getEncoder().encodeToString(new byte[64]))));
        } finally {
            // Cleared, and the server stopped, even when an assertion fails, so the property never
            // leaks into later tests in the same process.
            System.clearProperty("veil.licence.base");
            server.stop();
        }
    }

    /**
     * Turns the callback reply into a return value: a JSONObject for a post, a Boolean for verify.
     * A callback that is never called fails the test with a TimeoutException after 30 seconds
     * instead of hanging it.
     */
    private static Object ask(JSONObject message) throws Exception {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        Licence.handle(RuntimeEnvironment.getApplication(), message, reply::complete);
        return reply.get(30, TimeUnit.SECONDS);
    }
}
