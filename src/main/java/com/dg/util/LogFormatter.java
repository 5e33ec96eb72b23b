/*
 * Formats each java.util.logging record as one text line: a one-letter level code from name, a
 * day/month/year timestamp with milliseconds, the thread id, the source class and method, the
 * first log parameter in braces when there is one, and then the message.
 */
package com.dg.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class LogFormatter extends Formatter {
	
	private final static SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
	
	/* (non-Javadoc)
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public synchronized String format(LogRecord r) {

        String msg = String.format("[%s] %s (%d)[%s.%s()] ",
        		name(r.getLevel()),
        		df.format(new Date(r.getMillis())),
        		r.getThreadID(),
        		r.getSourceClassName(),
        		r.getSourceMethodName());
        
        // Only the first parameter is printed, and getMessage returns the raw text, so
        // placeholders such as {0} in the message are not filled in.
        if ((r.getParameters() != null) && (r.getParameters().length > 0)) {
        	msg += String.format("{%s} ",r.getParameters()[0]);
        }
        
        msg += r.getMessage() + "\n";
		
		return msg;
	}
	
	/**
	 * Substitui o n&iacute;vel por uma sigla mais curta
	 * @param level N&iacute;vel do log a ser convertido
	 * @return Sigla do n&iacute;vel
	 */
	public char name(Level level) {
		// Levels are matched by name, so a custom level with any other name, or a renamed one,
		// becomes '-'.
		if (level.getName().equals("SEVERE")) {
			return 'E';
		} else if (level.getName().equals("WARNING")) { 
			return 'A';
		} else if (level.getName().equals("INFO")) {
			return 'I';
		} else if (level.getName().equals("FINE")) {
			return 'D';
		} else if (level.getName().equals("FINER")) {
			return 'X';
		} else if (level.getName().equals("FINEST")) {
			return 'S';
		} else if (level.getName().equals("CONFIG")) {
			return 'C';
		} else {
			return '-';
		}
	}
	
}
