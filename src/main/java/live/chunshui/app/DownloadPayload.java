package live.chunshui.app;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message from the page's download script: {name, mime, data} with data in
 * base64, or {name, error} when the page could not read the file.
 */
final class DownloadPayload {

    final String name;
    final String mime;
    /** Decoded data; null for a failure. */
    final byte[] bytes;
    /** The page's failure reason; null on success. */
    final String error;

    private DownloadPayload(String name, String mime, byte[] bytes, String error) {
        this.name = name;
        this.mime = mime;
        this.bytes = bytes;
        this.error = error;
    }

    boolean isFailure() {
        return error != null;
    }

    /**
     * @throws IllegalArgumentException for malformed JSON, a missing or undecodable data
     *         field, or more than {@code maxBytes} decoded
     */
    static DownloadPayload parse(String json, long maxBytes) {
        JSONObject o;
        try {
            // A message without string data arrives as null.
            o = new JSONObject(json == null ? "" : json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("malformed JSON");
        }
        String name = o.optString("name", "");
        // A page-side failure carries no data.
        if (!o.isNull("error")) {
            return new DownloadPayload(name, null, null, o.optString("error"));
        }
        if (o.isNull("data")) {
            throw new IllegalArgumentException("missing data");
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(o.optString("data"), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("undecodable data");
        }
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException("too large: " + bytes.length + " > " + maxBytes);
        }
        String mime = o.isNull("mime") ? null : o.optString("mime");
        return new DownloadPayload(name, mime, bytes, null);
    }
}
