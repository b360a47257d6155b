/*
 * Splits an authority into host and port, falling back to the scheme's default port when none is
 * given.
 */
package live.chunshui.app;

/** Splits an authority into host and explicit-or-default port. */
final class HostPort {
    final String host;
    final Integer port;

    private HostPort(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    static HostPort split(String authority, int schemeDefaultPort) {
        // The search starts after the last ']', so "[::1]:8443" finds the colon at index 5, while
        // a bare "[::1]" has no port.
        int colon = authority.indexOf(':', authority.lastIndexOf(']') + 1);
        if (colon < 0) return new HostPort(authority, schemeDefaultPort);
        return new HostPort(authority.substring(0, colon),
                DestinationPolicy.parsePort(authority.substring(colon + 1), schemeDefaultPort));
    }
}
