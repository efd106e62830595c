package cz.dorvezo.jni;

/** Receives the answer of JNI's HTTPS requests; the app makes none. */
public interface HttpsCallback {
}
