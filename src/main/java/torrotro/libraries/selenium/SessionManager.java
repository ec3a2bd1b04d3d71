package torrotro.libraries.selenium;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Selenium Session manager.
 */
public class SessionManager {

  /**
   * Keyed by session name. ConcurrentHashMap rejects null keys, so null session names throw
   * NullPointerException.
   */
  private static final Map<String, RemoteWebDriver> DRIVERS = new ConcurrentHashMap<>();

  /**
   * Checks whether a Selenium session exists or not.
   *
   * @param session The session to check for.
   * @return true if the session exists.
   */
  public static boolean checkIfDriverExists(final String session) {
    return DRIVERS.containsKey(session);
  }

  /**
   * Retrieves a Selenium session.
   *
   * @param session The session to retrieve.
   * @return The session.
   * @exception RuntimeException
   */
  public static RemoteWebDriver getDriver(final String session) {
    RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
    if (remoteWebDriver == null)
      throw new RuntimeException(String.format("Session %s does not exist", session));

    return remoteWebDriver;
  }

  /**
   * Closes a session.
   *
   * @param session The session to close.
   * @exception RuntimeException
   */
  public static void closeSession(final String session) {
    RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
    if (remoteWebDriver == null)
      throw new RuntimeException(String.format("Cannot close session %s since it does not exist", session));

    // quit runs before removal, so if quit throws, the session stays registered.
    remoteWebDriver.quit();
    DRIVERS.remove(session);
  }

  /**
   * Quits a session.
   *
   * @param session The session to quit.
   * @exception RuntimeException
   */
  public static void quitSession(final String session) {
    RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
    if (remoteWebDriver == null)
      throw new RuntimeException(String.format("Cannot quit session %s since it does not exist", session));

    remoteWebDriver.quit();
    DRIVERS.remove(session);
  }

  /**
   * Closes all open sessions.
   */
  public static void closeAll() {

    // Iterates over a copy because closeSession removes entries from the live map.
    Map<String, RemoteWebDriver> copyDrivers = new HashMap<>(DRIVERS);

    RuntimeException failure = null;
    for (String key : copyDrivers.keySet()) {
      try {
        // A failure does not stop the loop, so every session gets a quit attempt. Only the first
        // exception is rethrown, and only after the map is cleared.
        closeSession(key);
      } catch (RuntimeException e) {
        if (failure == null)
          failure = e;
      }
    }
    DRIVERS.clear();
    if (failure != null)
      throw failure;
  }

  /**
   * Replaces any driver already stored under the same session name without quitting it.
   */
  public static void setDriver(String session, RemoteWebDriver driver) {
    DRIVERS.put(session, driver);
  }

}
