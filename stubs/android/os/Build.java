// Stand-in for the device firmware's android.os.Build, seen only by javac (no class is written for it):
// the members LogExtractor reads. At run time the platform's Build is used.
package android.os;

public class Build {
    /** The device name, inlined by javac; this host is Robolectric. */
    public static final String RALTATRO_DEVICE = "robolectric";
    /** No constant: the platform's build type is read at run time. */
    public static String TYPE;
}
