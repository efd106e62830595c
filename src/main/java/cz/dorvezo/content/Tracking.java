package cz.dorvezo.content;

/** The SDK's usage tracking handle (made by AppContext.createTracking); the app calls nothing on it. */
public class Tracking {
}
