package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Facebook app events, the analytics service the SDK reports to: it records each
 * event with its value, and whether the app's session is active.
 */
public class AppEvents {
    public static final List<String> LOGGED = new ArrayList<>();
    public static boolean active = false;

    public static synchronized void logEvent(String name, String value) {
        LOGGED.add(name + "=" + value);
    }

    public static synchronized void activateApp() {
        active = true;
    }

    public static synchronized void deactivateApp() {
        active = false;
    }
}
