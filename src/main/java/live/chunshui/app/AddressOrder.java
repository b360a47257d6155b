/*
 * Reorders a host's address list so IPv4 and IPv6 entries alternate, IPv4 first, with each family
 * keeping its input order. Nothing is dropped or added, and a single-family list comes back as a
 * plain copy.
 */
package live.chunshui.app;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 把 host→IP 表按地址族交错排列：v4 / v6 交替，v4 在先，族内保持原顺序。
 *
 * <p>interleaveByFamily 只重排、永不丢弃。只有一种族时原样返回副本。
 *
 * <p>纯 Java，族判定用 JDK 的 Inet6Address。
 */
public final class AddressOrder {

    private AddressOrder() {}

    public static List<InetAddress> interleaveByFamily(List<InetAddress> addrs) {
        if (addrs == null || addrs.isEmpty()) {
            return Collections.emptyList();
        }
        List<InetAddress> v4 = new ArrayList<>(addrs.size());
        List<InetAddress> v6 = new ArrayList<>(addrs.size());
        for (InetAddress a : addrs) {
            if (a instanceof Inet6Address) {
                v6.add(a);
            } else {
                v4.add(a); // 含 null
            }
        }
        // 单族：原样返回副本。
        if (v6.isEmpty() || v4.isEmpty()) {
            return new ArrayList<>(addrs);
        }
        List<InetAddress> out = new ArrayList<>(addrs.size());
        // The loop runs to the length of the longer list, so extra entries of one family trail at
        // the end: [a4, b4, c4, x6] becomes [a4, x6, b4, c4].
        for (int i = 0; i < v4.size() || i < v6.size(); i++) {
            if (i < v4.size()) out.add(v4.get(i));
            if (i < v6.size()) out.add(v6.get(i));
        }
        return out;
    }
}
