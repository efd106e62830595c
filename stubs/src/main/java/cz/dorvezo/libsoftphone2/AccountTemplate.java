/* Stand-in for the VoIP SDK's account template type (the SDK is not served). */
package cz.dorvezo.libsoftphone2;

public class AccountTemplate {
}
