package com.galvitix.electroserver.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: the level and the message, then the stack trace if there is one.
 */
public class VerySimpleLogFormatter extends Formatter {
    /**
     * Platform line separator, so each record ends the way other lines on this system do.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public String format(LogRecord record) {
        StringBuffer sb = new StringBuffer();
        sb.append(record.getLevel()).append(": ").append(formatMessage(record)).append(LINE_SEPARATOR);
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            // printStackTrace ends each of its own lines, so no separator is added after the
            // trace.
            sb.append(sw);
        }
        return sb.toString();
    }
}
