/*
 * Dispatches a JSON message by its "op" field and answers through the Done callback. It reads and
 * writes a JSON file in app storage, builds a hashed device identity, checks an Ed25519 signature
 * against the embedded key, opens links under one fixed prefix, and posts JSON to licence API
 * paths. Every operation except "post" replies before handle returns; "post" replies later from
 * its own thread. An unknown op, and any exception thrown while handling an operation, is answered
 * with null.
 */
package app.veil.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/** Licence bridge: keeps the licence file, identifies the device, checks signatures and posts to the licence API. */
final class Licence {
    /**
     * URL-safe Base64 of the raw public key, decoded in verify without padding or line wrapping.
     */
    static final String PUBLIC_KEY = "F76wpfMYS9eL8rxz_UlXjHNViHzni6NjHxZF_XIHPc0";

    /**
     * Receives each operation's answer: a JSONObject, a Boolean or null. For "post" it is called
     * on a background thread.
     */
    interface Done { void reply(Object result); }

    static void handle(Context context, JSONObject message, Done done) {
        String operation = message.optString("op");
        try {
            switch (operation) {
                case "load": {
                    File file = file(context);
                    // An absent file answers null. A file that is not a JSON object throws, and
                    // the catch below also answers null.
                    done.reply(file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null);
                    break;
                }
                case "save": {
                    Object value = message.opt("value");
                    try (OutputStream output = new FileOutputStream(file(context))) {
                        // The value is written as its string form. A missing value is therefore
                        // stored as the text null, which a later load cannot parse as an object,
                        // so that load answers null.
                        output.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                    }
                    done.reply(true);
                    break;
                }
                case "device":
                    done.reply(device(context));
                    break;
                case "verify":
                    done.reply(verify(message.optString("payload"), message.optString("sig")));
                    break;
                case "open": {
                    String url = message.optString("url");
                    // Only links starting with the fixed site prefix are opened. Anything else is
                    // refused with false, and no activity starts.
                    if (!url.startsWith("https://exampleco.example/")) {
                        done.reply(false);
                        break;
                    }
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not
                    // itself an Activity.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    done.reply(true);
                    break;
                }
                case "post": {
                    String path = message.optString("path");
                    Object body = message.opt("body");
                    // The network call runs on a new thread, so handle returns at once and the
                    // reply comes later from that thread. post catches its own failures, so the
                    // outer catch never sees them.
                    new Thread(() -> done.reply(post(path, body))).start();
                    break;
                }
                default:
                    done.reply(null);
            }
        } catch (Exception ignored) {
            done.reply(null);
        }
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "licence.json");
    }

    private static JSONObject device(Context context) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is missing or empty, the model name stands in, so devices of the same
        // model then share one id.
        String seed = androidId == null || androidId.isEmpty() ? "no-id-" + Build.MODEL : androidId;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(("exampleco-device:" + seed).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Only the first 16 of the 32 digest bytes are used, giving 32 hex digits, so the id is
        // "and-" plus 32 characters, 36 in all.
        for (int index = 0; index < 16; index++) hex.append(String.format("%02x", hash[index]));
        JSONObject identity = new JSONObject();
        identity.put("id", "and-" + hex);
        identity.put("name", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        identity.put("test", false);
        return identity;
    }

    private static Object verify(String payload, String signature) {
        // Below API 33 nothing is checked and null is returned rather than false, which keeps "not
        // checked" apart from "rejected".
        if (Build.VERSION.SDK_INT < 33) return null;
        try {
            byte[] key = Base64.decode(PUBLIC_KEY, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // The fixed prefix is placed before the decoded key bytes, and the combined array is
            // what X509EncodedKeySpec is given.
            byte[] prefix = {0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00};
            byte[] spki = new byte[prefix.length + key.length];
            System.arraycopy(prefix, 0, spki, 0, prefix.length);
            System.arraycopy(key, 0, spki, prefix.length, key.length);
            PublicKey publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
            Signature check = Signature.getInstance("Ed25519");
            check.initVerify(publicKey);
            check.update(payload.getBytes(StandardCharsets.UTF_8));
            // The signature is read as standard Base64 while the key uses the URL-safe form. A
            // malformed signature or key throws here, and the catch turns that into null.
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static JSONObject post(String path, Object body) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", 0);
            // Status 0 is returned for any path outside /api/licence/ or containing "..". It also
            // stays 0 if the connection fails before a response code arrives.
            if (!path.startsWith("/api/licence/") || path.contains("..")) return result;
            // A system property can replace the base address; the checked path is appended
            // unchanged.
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("veil.licence.base", "https://exampleco.example") + path).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "VeilE2/2.0.50 (Android; EXAMPLECO)");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(String.valueOf(body).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Responses of 400 and above are read from the error stream, so their body is still
            // returned.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (input != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // Copies 8 KB chunks until read returns 0 or -1.
                for (int read; (read = input.read(chunk)) > 0; ) buffer.write(chunk, 0, read);
                input.close();
                text = buffer.toString("UTF-8");
            }
            result.put("status", status);
            // A body that is not a JSON object, including an empty one, comes back as
            // JSONObject.NULL next to the real status.
            try { result.put("body", new JSONObject(text)); } catch (Exception ignored) { result.put("body", JSONObject.NULL); }
        } catch (Exception ignored) {
        }
        return result;
    }
}
