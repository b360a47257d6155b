/*
 * Checks through the shown verdicts that verify() stops at the first failing check, in the order
 * malformed input, package, certificate, hash, version, and pins the two metadata helpers.
 */
package live.chunshui.app;

import static live.chunshui.app.ApkUpdateVerifier.Verdict.*;
import static live.chunshui.app.ApkUpdateVerifier.metadataIsNewer;
import static live.chunshui.app.ApkUpdateVerifier.metadataTrusted;
import static org.junit.Assert.*;

import org.junit.Test;

public class ApkUpdateVerifierTest {

    private static ApkUpdateVerifier.Verdict v(String sha, String want, String cert, String pkg,
            long ver, String ownCert, long ownVer) {
        // Fixes the app's own package so each case varies only the downloaded file's facts.
        return ApkUpdateVerifier.verify(
                new ApkUpdateVerifier.Facts(sha, want, cert, pkg, ver, ownCert, "live.chunshui.app", ownVer));
    }

    /** The checks run in order and the first failing one is the verdict. */
    @Test
    public void firstFailingCheckIsTheVerdict() {
        String app = "live.chunshui.app";
        // Hashes and certificates match regardless of case, colons and spaces.
        assertEquals(OK, v("AB:CD", "ab cd", "EE:FF", app, 8, "eeff", 7));
        assertEquals(MALFORMED, v(" ", "abcd", "ee", "other", 8, "ff", 7));
        // An own version of 0 is malformed too, and this is checked before the package mismatch.
        assertEquals(MALFORMED, v("ab", "abcd", "ee", "other", 8, "ff", 0));
        assertEquals(PACKAGE_MISMATCH, v("00", "abcd", "ee", "other", 8, "ff", 7));
        assertEquals(CERT_MISMATCH, v("00", "abcd", "ee", app, 7, "ff", 7));
        // The hash mismatch is reached only once package and certificate agree.
        assertEquals(HASH_MISMATCH, v("00", "abcd", "ee", app, 7, "ee", 7));
        assertEquals(NOT_NEWER, v("abcd", "abcd", "ee", app, 7, "ee", 7));

        assertTrue(metadataTrusted("AB:cd", "ab CD"));
        assertFalse(metadataTrusted("ab", "ac"));
        assertFalse(metadataTrusted(null, "ab"));
        assertTrue(metadataIsNewer(8, 7));
        assertFalse(metadataIsNewer(7, 7));
        assertFalse(metadataIsNewer(8, 0));
    }
}
