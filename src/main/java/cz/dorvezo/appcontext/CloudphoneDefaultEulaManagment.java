package cz.dorvezo.appcontext;

/** The cloud variant's EULA handling. */
public class CloudphoneDefaultEulaManagment extends DefaultEulaManagement {
}
