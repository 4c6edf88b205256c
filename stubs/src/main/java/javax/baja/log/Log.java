/* Stand-in for the host framework: a named log on java.util.logging (trace is FINE). */
package javax.baja.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log
{
  /**
   * Each call wraps the java.util.logging logger of that name.
   */
  public static Log getLog(String name) { return new Log(Logger.getLogger(name)); }
  private Log(Logger logger) { this.logger = logger; }

  public boolean isTraceOn() { return logger.isLoggable(Level.FINE); }
  public void trace(String msg) { logger.fine(msg); }
  public void message(String msg) { logger.info(msg); }
  public void warning(String msg) { logger.warning(msg); }
  public void error(String msg) { logger.severe(msg); }
  public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }

  private final Logger logger;
}
