/*
 * Checks that AgentDiagnosticLoggingFormatter renders a record as one bracketed line of time,
 * level, thread, logger and source, followed by the formatted message and the exception, with the
 * exception's stack frames on the lines after it.
 */
package oracle.cloud.cpi.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class AgentDiagnosticLoggingFormatterTest {

	@Test
	void formatsOneLinePerRecordThenTheStackTrace() {
		LogRecord rec = new LogRecord(Level.WARNING, "Agent {0} failed");
		rec.setParameters(new Object[] {"restart"});
		// Epoch zero fixes the timestamp, and the expected text shows that it is printed in UTC
		// whatever the host zone.
		rec.setMillis(0);
		rec.setThreadID(7);
		rec.setLoggerName("agent.Logger");
		rec.setSourceClassName("agent.Source");
		rec.setSourceMethodName("run");
		rec.setThrown(new IllegalStateException("no module"));

		// Splitting on \R accepts any platform's line ending.
		String[] lines = new AgentDiagnosticLoggingFormatter().format(rec).split("\\R");

		assertEquals("[1970-01-01T00:00:00Z] [WARNING] [ThreadID: 7] [Logger: agent.Logger] "
				+ "[SRC Class: agent.Source; Method: run] Agent restart failed java.lang.IllegalStateException: no module", lines[0]);
		// The exception was built inside this test method, so its first frame names this test
		// class.
		assertTrue(lines[1].startsWith("\tat oracle.cloud.cpi.agent.AgentDiagnosticLoggingFormatterTest."), lines[1]);
	}
}
