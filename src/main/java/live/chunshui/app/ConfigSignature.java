/*
 * Verifies an ECDSA signature over a remote configuration JSON object. verify reads the sig and
 * keyId envelope fields, looks up the base64 public key for that keyId, and rebuilds the signed
 * bytes with canonicalize before checking them. The signer must therefore produce byte-identical
 * canonical text. canonicalize drops the envelope fields only at the top level, sorts keys, and
 * writes values without whitespace through writeValue and writeString.
 */
package live.chunshui.app;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 配置 JSON 的 ECDSA（SHA256withECDSA）签名校验。 */
public final class ConfigSignature {
    // 信封字段不参与顶层规范化。
    private static final List<String> ENVELOPE =
            Collections.unmodifiableList(Arrays.asList("sig", "keyId"));

    private ConfigSignature() {}

    /**
     * 规范化序列化：跳过顶层信封字段，键按字典序排序，值递归写出。
     */
    static String canonicalize(JSONObject obj) {
        StringBuilder b = new StringBuilder();
        b.append('{');
        boolean first = true;
        for (String k : keysOf(obj)) {
            // Envelope keys are skipped only here, at the top level. A nested object that contains
            // sig or keyId keeps them, and they are signed.
            if (ENVELOPE.contains(k)) continue;
            if (!first) b.append(',');
            writeString(k, b);
            b.append(':');
            writeValue(obj.opt(k), b);
            first = false;
        }
        b.append('}');
        return b.toString();
    }

    /** 按字典序排好的全部键。 */
    private static List<String> keysOf(JSONObject obj) {
        List<String> ks = new ArrayList<>();
        Iterator<String> it = obj.keys();
        while (it.hasNext()) ks.add(it.next());
        // Natural String order compares UTF-16 code units, so "B" sorts before "a".
        Collections.sort(ks);
        return ks;
    }

    private static void writeValue(Object v, StringBuilder b) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            b.append('{');
            boolean first = true;
            for (String k : keysOf(o)) {
                if (!first) b.append(',');
                writeString(k, b);
                b.append(':');
                writeValue(o.opt(k), b);
                first = false;
            }
            b.append('}');
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            b.append('[');
            for (int i = 0; i < a.length(); i++) {
                if (i > 0) b.append(',');
                writeValue(a.opt(i), b);
            }
            b.append(']');
        } else if (v == null || v == JSONObject.NULL) {
            b.append("null");
        } else if (v instanceof String) {
            writeString((String) v, b);
        } else if (v instanceof Boolean) {
            b.append(((Boolean) v) ? "true" : "false");
        } else if (v instanceof Number) {
            // 0.0 and -0.0 stored as a Double or Float both become "0". An Integer or Long zero is
            // written by String.valueOf, which also gives "0".
            if (((Number) v).doubleValue() == 0.0) {
                // 浮点零（含 -0.0）统一写成 0，其余零值按 String.valueOf 写出。
                b.append(((v instanceof Double) || (v instanceof Float)) ? "0" : String.valueOf(v));
            } else {
                try {
                    // Nonzero numbers take the text from org.json's numberToString; if it throws
                    // JSONException, String.valueOf is used instead.
                    b.append(JSONObject.numberToString((Number) v));
                } catch (JSONException e) {
                    b.append(String.valueOf(v));
                }
            }
        } else {
            writeString(String.valueOf(v), b);
        }
    }

    /**
     * JSON 字符串转义；/ 不转义，其余控制字符写成 \\uXXXX。
     */
    private static void writeString(String s, StringBuilder b) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        b.append('"');
    }

    /**
     * 签名有效返回 true；配置或公钥表为空、缺信封字段、keyId 未知或校验中出任何异常都返回 false。
     */
    static boolean verify(JSONObject config, Map<String, String> signingKeys) {
        if (config == null) return false;
        if (signingKeys == null || signingKeys.isEmpty()) return false;
        // With a null fallback, optString returns null for an absent field, so a missing field and
        // an empty one both fail.
        String sig = config.optString("sig", null);
        String kid = config.optString("keyId", null);
        if (sig == null || sig.isEmpty() || kid == null || kid.isEmpty()) return false;
        String keyB64 = signingKeys.get(kid);
        if (keyB64 == null || keyB64.isEmpty()) return false; // 未知 keyId
        try {
            byte[] der = Base64.getDecoder().decode(keyB64);
            // The key must be an X.509 SubjectPublicKeyInfo DER encoding of an EC key, written in
            // standard base64.
            PublicKey pk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pk);
            s.update(canonicalize(config).getBytes("UTF-8"));
            // The JCA SHA256withECDSA verifier expects a DER-encoded ECDSA signature, decoded here
            // from standard base64.
            return s.verify(Base64.getDecoder().decode(sig));
        } catch (Exception e) {
            return false;
        }
    }
}
