package live.chunshui.app;

/** 闸门上的版本行, 与诊断报告同一写法. */
public final class ShellVersion {

    private ShellVersion() {}

    /** "1.0.1" 和 7 → "1.0.1 (7)". */
    public static String label(String versionName, int versionCode) {
        return versionName + " (" + versionCode + ")";
    }
}
