package unnamed;

/**
 * The application as the canvas host hands it out; the Application class implements it.
 */
public interface AppProvider {
}
