package ph.dorrorex.httpwww.dorrorex;

/**
 * Hook called before the AudioTrack builder is used on API 26 and later.
 */
public abstract class SdkCompat {

    /**
     * Has no effect; AudioRenderer calls it before it creates the builder.
     */
    public static void prepare() {
        // Intentionally empty.
    }
}
