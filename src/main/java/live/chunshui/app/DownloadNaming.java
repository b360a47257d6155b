package live.chunshui.app;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/** File names and types for what the page hands over; the page's name is untrusted. */
final class DownloadNaming {

    /** 80 chars stay under the 255-byte file-name limit even at 3 UTF-8 bytes each. */
    static final int MAX_CHARS = 80;
    /** A longer "extension" is just part of the name. */
    private static final int MAX_EXT_CHARS = 16;
    private static final String RESERVED = "\\/:*?\"<>|";

    private DownloadNaming() {}

    static String sanitize(String name, long nowMillis) {
        String s = name == null ? "" : name;
        // Only the last path segment, whichever separator the page used.
        s = s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isISOControl(c) || RESERVED.indexOf(c) >= 0) continue;
            sb.append(c);
        }
        s = trimDotsAndSpaces(sb.toString());
        if (s.length() > MAX_CHARS) {
            // Cut the base and keep the extension.
            int dot = s.lastIndexOf('.');
            String ext = dot > 0 && s.length() - dot <= MAX_EXT_CHARS ? s.substring(dot) : "";
            int cut = MAX_CHARS - ext.length();
            // Never split a surrogate pair.
            if (Character.isHighSurrogate(s.charAt(cut - 1))) cut--;
            s = trimDotsAndSpaces(s.substring(0, cut)) + ext;
        }
        return s.isEmpty() ? "download-" + nowMillis : s;
    }

    /** The given type, else one guessed from the extension, else application/octet-stream. */
    static String mimeFor(String name, String mime) {
        if (mime != null && !mime.trim().isEmpty()) return mime;
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String guess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (guess != null) return guess;
        }
        return "application/octet-stream";
    }

    private static String trimDotsAndSpaces(String s) {
        int b = 0, e = s.length();
        while (b < e && isTrimmed(s.charAt(b))) b++;
        while (e > b && isTrimmed(s.charAt(e - 1))) e--;
        return s.substring(b, e);
    }

    private static boolean isTrimmed(char c) {
        return c == '.' || Character.isWhitespace(c);
    }
}
