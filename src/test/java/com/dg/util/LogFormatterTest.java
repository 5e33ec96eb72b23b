/*
 * Pins LogFormatter's line for a WARNING record: the letter A, the time as dd/MM/yyyy HH:mm:ss.SSS
 * in the JVM's zone, the thread id, class.method(), the parameters in braces, then the message and
 * a newline.
 */
package com.dg.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LogFormatterTest {

	@Test
	public void formatsLevelTimeThreadSourceCallAndMessage() {
		LogRecord record = new LogRecord(Level.WARNING, "Recebido frame");
		record.setMillis(1000000000000L);
		record.setThreadID(7);
		record.setSourceClassName("com.dg.iax.Call");
		record.setSourceMethodName("run");
		record.setParameters(new Object[] { "0x0001" });
		String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date(1000000000000L));
		assertEquals("[A] " + time + " (7)[com.dg.iax.Call.run()] {0x0001} Recebido frame\n",
				new LogFormatter().format(record));
	}
}
