/*
 * Formats each log record as one line holding the timestamp, level, thread ID, logger name, source
 * class, source method and message. When the record carries a throwable, its full stack trace
 * follows.
 */
package oracle.cloud.cpi.agent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class AgentDiagnosticLoggingFormatter extends Formatter {
	@Override
	public String format(LogRecord rec) {
		// The stack trace stays empty when nothing was thrown, so the line then ends with a
		// trailing space before the line separator.
		String stacktrace = "";
		
		Throwable t = rec.getThrown();
		if (t != null) {
			StringWriter sw = new StringWriter();		
			t.printStackTrace(new PrintWriter(sw));
			stacktrace = sw.toString();	
		}

		return String.format(
				"[%1$s] [%4$s] [ThreadID: %6$s] [Logger: %7$s] [SRC Class: %3$s; Method: %2$s] %5$s %8$s%n"
				, Instant.ofEpochMilli(rec.getMillis())
				, rec.getSourceMethodName()
				, rec.getSourceClassName()
				, rec.getLevel().getLocalizedName()
				, formatMessage(rec)
				, rec.getThreadID()
				, rec.getLoggerName()
				, stacktrace
				);
	}

}
