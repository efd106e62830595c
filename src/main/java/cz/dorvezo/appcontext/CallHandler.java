package cz.dorvezo.appcontext;

/** How the app handles calls; AppContext.callHandler() gives the variant's. */
public interface CallHandler {
}
