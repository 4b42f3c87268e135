// Stand-in for the platform: the log feed, the warnings and worse in teamserver-feed.log in the temporary directory.
package com.ibm.team.repository.service.internal;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public class LogFeedAppender extends FileAppender {

	private static LogFeedAppender instance;

	private LogFeedAppender(String fileName) throws IOException {
		super(new PatternLayout("%d %-5p [%c{1}] %m%n"), fileName); //$NON-NLS-1$
		setThreshold(Level.WARN);
	}

	public static synchronized LogFeedAppender getInstance() throws IOException {
		if (instance == null) {
			File file = new File(System.getProperty("java.io.tmpdir"), "teamserver-feed.log"); //$NON-NLS-1$ //$NON-NLS-2$
			instance = new LogFeedAppender(file.getPath());
		}
		return instance;
	}
}
