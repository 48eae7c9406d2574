// Stand-in for uk.org.simonsite.log4j.appender.TimeAndSizeRollingAppender (the log4j 1.2 time-and-size
// rolling appender), which no registry serves. It rolls by size only, through log4j's own RollingFileAppender,
// which already carries what the subclass overrides (setFile, setMaxFileSize) and what log4j.properties sets.
package uk.org.simonsite.log4j.appender;

import org.apache.log4j.RollingFileAppender;

public class TimeAndSizeRollingAppender extends RollingFileAppender {
}
