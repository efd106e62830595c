/* Stand-in for the VoIP SDK's account registration states (the SDK is not served). */
package cz.dorvezo.libsoftphone.data;

public enum RegistrationState { NotRegistered, Registering, Registered, Error }
