package com.lanronia.common.datasource.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Creates commons-logging logs that write into a plug-in's Eclipse log.
 */
public final class ETLogFactory {

    private ETLogFactory() {
    }

    /**
     * Returns a log whose entries, at the enabled levels, land in the plug-in's log with their
     * message and exception.
     *
     * @param plugin the plug-in whose log is written
     * @param clazz the class that logs
     * @return the log
     */
    public static Log getLog(final Plugin plugin, Class<?> clazz) {
        return new SimpleLog(clazz.getName()) {
            // SimpleLog is Serializable, hence the field in this anonymous subclass.
            private static final long serialVersionUID = 1L;

            @Override
            protected void log(int type, Object message, Throwable t) {
                // Error and fatal map to ERROR, warn maps to WARNING, and info, debug and trace
                // map to INFO. The >= relies on fatal being the only level above error.
                int severity = type >= LOG_LEVEL_ERROR ? IStatus.ERROR
                        : type == LOG_LEVEL_WARN ? IStatus.WARNING : IStatus.INFO;
                // The bundle's symbolic name becomes the status's plug-in id; a null message
                // becomes the text "null".
                plugin.getLog().log(new Status(severity, plugin.getBundle().getSymbolicName(),
                        String.valueOf(message), t));
            }
        };
    }
}
