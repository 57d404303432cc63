/*
 * Runs logcat to dump the current system log in threadtime format and returns it as text with one
 * entry per line, or a placeholder message if the command cannot be read.
 */
package app.diagnostics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LogcatReader {

  public static String readLogcat() {
    Process process = null;
    try {
      // The -d flag makes logcat dump the buffer and exit, so the read loop ends instead of
      // blocking.
      process = Runtime.getRuntime().exec("logcat -v threadtime -d");
      try (BufferedReader bufferedReader = new BufferedReader(
        new InputStreamReader(process.getInputStream()))) {

        StringBuilder log = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
          log.append(line).append('\n');
        }
        return log.toString();
      }
    } catch (IOException e) {
      // fall back to the placeholder text
    } finally {
      // Destroying the process in finally ends it on both the success path and the failure path.
      if (process != null) {
        process.destroy();
      }
    }

    return "No system log data";
  }
}
