/* Stand-in for the VoIP SDK's build information (the SDK is not served). */
package cz.dorvezo.libsoftphone;

public class SDK {
    public static final int build = 1000;
}
