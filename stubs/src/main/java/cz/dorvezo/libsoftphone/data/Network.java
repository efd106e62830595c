/* Stand-in for the VoIP SDK's network types (the SDK is not served). */
package cz.dorvezo.libsoftphone.data;

public enum Network { NoneAvailable, Wifi, Mobile }
