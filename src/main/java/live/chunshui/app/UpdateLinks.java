package live.chunshui.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** 在 App 外打开更新链接. */
public final class UpdateLinks {

    private UpdateLinks() {}

    /** 非 http(s) 链接提示无效; 没有能打开它的应用时提示不可用. */
    public static void open(Context context, String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        String scheme = uri == null ? null : uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            Toast.makeText(context, live.chunshui.core.R.string.external_link_invalid,
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, live.chunshui.core.R.string.external_share_unavailable,
                    Toast.LENGTH_LONG).show();
        }
    }
}
