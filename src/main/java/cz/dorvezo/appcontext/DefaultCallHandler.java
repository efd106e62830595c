package cz.dorvezo.appcontext;

/** The base app's call handling. */
public class DefaultCallHandler implements CallHandler {
}
