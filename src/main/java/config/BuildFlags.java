package config;

/**
 * Flags of this build. "a" tells whether it is a debug build; App.isDebugBuild reads it by
 * reflection.
 */
public final class BuildFlags {
    public static final boolean a = false;

    private BuildFlags() {
    }
}
