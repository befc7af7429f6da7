/*
 * Logs each collected statistic as one info line: event name, then key, then milliseconds. For
 * example, PHASE with key compile.core and 2 seconds gives maven.phase.compile.core,2000.
 */
package com.atlassian.plugins.maven.statistics;

import com.google.common.annotations.VisibleForTesting;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.codehaus.plexus.component.annotations.Component;

@Component(role = StatsCollector.class)
public class DefaultStatsCollector implements StatsCollector {
    private static final Logger LOG = Logger.getLogger(DefaultStatsCollector.class);
    /**
     * MessageFormat is not thread-safe, so each thread gets its own instance; the # pattern prints
     * a whole number without grouping separators.
     */
    private static final ThreadLocal<MessageFormat> messageFormat = new ThreadLocal<MessageFormat>() {
        @Override
        protected MessageFormat initialValue() {
            return new MessageFormat("{0}.{1},{2,number,#}");
        }
    };

    @Override
    public void collect(Statistic type, String messageKey, long duration, TimeUnit timeUnit) {
        // A null unit means the duration is taken as already being in milliseconds.
        long durationInMs = timeUnit == null ? duration : timeUnit.toMillis(duration);
        String eventName = type == null ? null : type.eventName();

        outputMessage(messageFormat.get().format(new Object[]{eventName, messageKey, durationInMs}));
    }

    @VisibleForTesting
    void outputMessage(String message) {
        LOG.info(message);
    }
}
