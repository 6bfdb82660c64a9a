package ralmetix.MyFair;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
