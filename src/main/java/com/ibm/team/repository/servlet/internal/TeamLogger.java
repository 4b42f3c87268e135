/*
 * Attaches the log feed appender to the log4j root logger at most once per class load. The class's
 * own logger serves as the lock guarding the flag.
 */
package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.service.internal.LogFeedAppender;

import java.io.IOException;

import org.apache.log4j.Logger;

public class TeamLogger {
    private static boolean hasInitializedLog4j = false;
    private static Logger logger = Logger.getLogger(TeamLogger.class);
    
    public static void init() {
        synchronized (logger) {
            if (!hasInitializedLog4j) { 
                try {
                    LogFeedAppender appender = LogFeedAppender.getInstance();
                    Logger.getRootLogger().addAppender(appender);
					
                } catch (IOException exp) {
					
                    logger.warn(Messages.getServerString("TeamLogger.FailedCreatingLogFeedAppender"), exp); //$NON-NLS-1$
                }
                // The flag is set even when creating the appender failed, so later calls do not
                // retry.
                hasInitializedLog4j = true;
            }
        }
    }
}
