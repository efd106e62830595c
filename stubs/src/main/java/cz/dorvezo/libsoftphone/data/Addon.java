/* Stand-in for the VoIP SDK's add-on descriptor (the SDK is not served). */
package cz.dorvezo.libsoftphone.data;

public class Addon {
    public final String id;

    public Addon(String id) {
        this.id = id;
    }
}
