/*
 * Filters resolved addresses down to ones an external host could reach, keeping their order.
 * keepUsable calls isBogus on each entry. isBogus first uses embeddedV4 to unwrap IPv4 carried
 * inside IPv6 (mapped, compatible, or the NAT64 prefix 64:ff9b::/96) and judges that as IPv4. It
 * then applies the JDK range predicates, then byte checks for the ranges the JDK does not flag.
 */
package live.chunshui.app;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 把主机解析结果里混进去的坏地址过滤掉。
 *
 * <p>"坏"即不可能是外部主机可达目标的地址：未指定 / 回环 / 链路本地 / 站点本地 /
 * 多播、0.0.0.0/8、受限广播、100.64.0.0/10，以及 IPv6 ULA（fc00::/7）。
 * IPv6 里内嵌的 IPv4 按 IPv4 判。
 *
 * <p>纯 Java，不依赖 Android。
 */
public final class AddressFilter {

    private AddressFilter() {}

    /** 这个地址是否不可能是外部主机的可达目标；null 视为坏地址。 */
    public static boolean isBogus(InetAddress addr) {
        if (addr == null) {
            return true;
        }
        if (addr instanceof Inet6Address) {
            // IPv4-mapped(::ffff:a.b.c.d)、IPv4-compatible(::a.b.c.d) 与 RFC 6052 的 NAT64 前缀
            // (64:ff9b::/96) 内嵌的 IPv4 按 IPv4 判。
            InetAddress v4 = embeddedV4((Inet6Address) addr);
            if (v4 != null) {
                return isBogus(v4);
            }
        }
        if (addr.isAnyLocalAddress()
                || addr.isLoopbackAddress()
                || addr.isLinkLocalAddress()
                || addr.isSiteLocalAddress()
                || addr.isMulticastAddress()) {
            return true;
        }
        byte[] b = addr.getAddress();
        if (addr instanceof Inet4Address) {
            int b0 = b[0] & 0xFF;
            int b1 = b[1] & 0xFF;
            // 0.0.0.0/8
            if (b0 == 0) {
                return true;
            }
            // 255.255.255.255 受限广播
            if (b0 == 0xFF && b1 == 0xFF && (b[2] & 0xFF) == 0xFF && (b[3] & 0xFF) == 0xFF) {
                return true;
            }
            // 100.64.0.0/10 运营商级 NAT 共享地址
            return b0 == 100 && b1 >= 64 && b1 <= 127;
        }
        // Only IPv6 reaches this line. Masking off the low bit makes both fc and fd match; for
        // example fd12:: gives 0xFD & 0xFE = 0xFC.
        return (b[0] & 0xFE) == 0xFC; // fc00::/7 IPv6 ULA（站点本地已在上面拦过）
    }

    /**
     * 过滤出可用的地址，保持原有顺序，只删坏地址。null 或空表返回空表。
     */
    public static List<InetAddress> keepUsable(List<InetAddress> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }
        List<InetAddress> good = new ArrayList<>(candidates.size());
        for (InetAddress a : candidates) {
            if (!isBogus(a)) {
                good.add(a);
            }
        }
        return good;
    }

    /** 抽出 IPv6 地址里内嵌的 IPv4，没有则为 null。 */
    private static InetAddress embeddedV4(Inet6Address v6) {
        byte[] b = v6.getAddress();
        boolean prefixZero = true;
        for (int i = 0; i < 10; i++) {
            if (b[i] != 0) {
                prefixZero = false;
                break;
            }
        }
        if (!prefixZero) {
            // 64:ff9b::/96 —— RFC 6052 NAT64 知名前缀。
            return isNat64WellKnownPrefix(b) ? v4From(b) : null;
        }
        int b10 = b[10] & 0xFF;
        int b11 = b[11] & 0xFF;
        if (!((b10 == 0xFF && b11 == 0xFF) || (b10 == 0 && b11 == 0))) {
            return null;
        }
        return v4From(b);
    }

    private static InetAddress v4From(byte[] b) {
        try {
            return InetAddress.getByAddress(new byte[] {b[12], b[13], b[14], b[15]});
        } catch (UnknownHostException e) {
            return null; // 不可能：四个字节的长度总是合法的
        }
    }

    /**
     * Matches 00 64 ff 9b followed by zero bytes through index 11, which is the /96 prefix; bytes
     * 12 to 15 are then the IPv4 part.
     */
    private static boolean isNat64WellKnownPrefix(byte[] b) {
        if ((b[0] & 0xFF) != 0x00
                || (b[1] & 0xFF) != 0x64
                || (b[2] & 0xFF) != 0xFF
                || (b[3] & 0xFF) != 0x9B) {
            return false;
        }
        for (int i = 4; i < 12; i++) {
            if (b[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
