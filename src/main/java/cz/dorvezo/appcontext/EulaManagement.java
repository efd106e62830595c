package cz.dorvezo.appcontext;

/** How the app handles its end-user licence agreement; AppContext.eulaManagement() gives the variant's. */
public interface EulaManagement {
}
