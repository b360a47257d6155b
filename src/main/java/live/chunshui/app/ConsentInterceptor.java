/*
 * Applies the consent gate to every OkHttp call. Before consent, a request either fails with
 * Blocked or is sent on without its query string; after consent it passes unchanged.
 */
package live.chunshui.app;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp 隐私同意拦截器：同意前按 {@link ConsentGate#allows(String, String)} 判定，
 * 不放行则抛 {@link Blocked}；放行的请求去掉查询串后再发出。
 */
public final class ConsentInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!ConsentGate.isGranted()) {
            String host = request.url().host();
            String path = request.url().encodedPath();
            if (!ConsentGate.allows(host, path)) {
                // Blocked extends IOException, so OkHttp reports it to the caller as an ordinary
                // call failure.
                throw new Blocked(host, path);
            }
            // 同意前放行的请求不带查询串。
            HttpUrl bare = request.url().newBuilder().query(null).build();
            return chain.proceed(request.newBuilder().url(bare).build());
        }
        return chain.proceed(request);
    }

    /** 同意前被门闩阻断的请求。 */
    public static final class Blocked extends IOException {
        private final String host;
        private final String path;

        public Blocked(String host, String path) {
            super("同意前不得访问 " + host + path);
            this.host = host;
            this.path = path;
        }

        public String getHost() { return host; }
        public String getPath() { return path; }
    }
}
