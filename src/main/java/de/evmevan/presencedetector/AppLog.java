package de.evmevan.presencedetector;

import android.util.Log;

/**
 * Wrapper around android.util.Log with the fixed tag "presencedet" and one global level filter.
 */
public class AppLog
{
  /**
   * Higher numbers are more severe. For example, logLevel 3 lets only warn and error through, and
   * any value above 4 silences all output.
   */
  public static final int LOG_DEBUG = 1;
  public static final int LOG_INFO = 2;
  public static final int LOG_WARN = 3;
  public static final int LOG_ERROR = 4;
  
  /**
   * Logging level.
   * <p>
   * Log message are filtered according to this level. A log will be written if
   * the logging level of the request is greater than or equal to the logging level
   * set via this variable.
   * (The log level can be changed via PresenceDetectorJNI.setMinLogLevel(), but is
   * initialized at startup for very early messages.)
   * Set to LOG_DEBUG by default.
   * </p>
   */
  public static int logLevel = LOG_DEBUG; // 1
  
  /**
   * Produce a "Debug" log output.
   * Use this to generate detailed log output useful for unit testing or debugging.
   * @param msg Debug message to log.
   */
  public static void debug(String msg)
  {
    // Each method compares logLevel against its own constant, so the filter is "level of the
    // message >= logLevel".
    if(logLevel <= LOG_DEBUG)
      Log.d("presencedet", msg);
  }
  
  /**
   * Produce an informational log output.
   * Use this to generate informational log messages which are useful for later tracking
   * down an issues or problems in case log files from the user side need to be analyzed.
   * @param msg Informational message to log.
   */
  public static void
  info(String msg)
  {
    if(logLevel <= LOG_INFO)
      Log.i("presencedet", msg);
  }
  
  /**
   * Produce a warning output.
   * Use this to report non-fatal errors, or situations where the app can presumably continue
   * but developers should be aware of the implications.
   * @param msg Warning message to log.
   */
  public static void warn(final String msg)
  {
    if(logLevel <= LOG_WARN)
      Log.w("presencedet", msg);
  }
  
  /**
   * Produce an error output.
   * Use this to generate logging output for fatal errors, e.g. a functionality can not be performed.
   * @param msg Error message to log.
   */
  public static void error(String msg)
  {
    if(logLevel <= LOG_ERROR)
      Log.e("presencedet", msg);
  }
}
