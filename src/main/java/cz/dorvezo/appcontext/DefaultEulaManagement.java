package cz.dorvezo.appcontext;

/** The base app's EULA handling. */
public class DefaultEulaManagement implements EulaManagement {
}
