/*
 * Creates named SLF4J loggers backed by logback that write to rolling text files in the app's Logs
 * folder on external storage. getInstance returns an existing logger by name, or creates one and
 * configures it. configure builds a RollingFileAppender, attaches the size trigger, the
 * fixed-window roller and the pattern encoder, starts it, and adds it to the logger at TRACE
 * level. All loggers share the logback LoggerContext obtained from the SLF4J binding.
 */
package com.obrinex.cordova;

import android.os.Environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.obrinex.core.ApplicationContext;
import com.obrinex.core.fs.FSUtils;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.StaticLoggerBinder;

public class FileLogger {

	/**
	 * Day-first timestamp with milliseconds, the level padded to five characters, then the
	 * message.
	 */
	private static String defaultPattern = "%d{dd-MM-yyyy HH:mm:ss.SSS} %-5level %msg%n";
	private static String defaultSize = "10MB";

	private static String getFilePath(String fileName) {
		// The path is external storage root / app root directory / Logs / fileName; for example,
		// the name sync gives Logs/sync.txt there.
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String appDirectory = ApplicationContext.getApplicationConfiguration().getRootAppDirectoryName();
		return FSUtils.combinePath(rootPath, appDirectory, "Logs", fileName);
	}
	
	private static ILoggerFactory getLoggerFactory() {
		ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
		// Falls back to the static binder when the SLF4J factory is not logback's; callers cast
		// the result to LoggerContext either way.
		if (!(iLoggerFactory instanceof LoggerContext)) {
			iLoggerFactory = StaticLoggerBinder.getSingleton().getLoggerFactory();
		}
		return iLoggerFactory;
	}
	
	private static void configure(Logger logger, String name, String pattern, String size) {
		LoggerContext loggerContext = (LoggerContext) getLoggerFactory();
		
		RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<ILoggingEvent>();
		fileAppender.setAppend(true);
	    fileAppender.setContext(loggerContext);
	    fileAppender.setName(name);
	    fileAppender.setFile(getFilePath(name + ".txt"));
	    
	    // Policies and the encoder are attached before start(), because the appender takes up its
	    // setup when it starts.
	    addPolicy(fileAppender, loggerContext, size, name);

	    fileAppender.setEncoder(getEncoder(loggerContext, pattern));
	    fileAppender.start();
	    
	    ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger)logger;
	    logbackLogger.setLevel(Level.TRACE);
	    logbackLogger.addAppender(fileAppender);
	    
	}
	
	private static PatternLayoutEncoder getEncoder(LoggerContext loggerContext, String pattern) {
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
	    encoder.setContext(loggerContext);
	    encoder.setPattern(pattern);
	    encoder.start();
		return encoder;
	}
	
	private static void addPolicy(RollingFileAppender<ILoggingEvent> fileAppender, LoggerContext loggerContext, String size, String logName) {
		SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
	   
		triggerPolicy.setMaxFileSize(FileSize.valueOf(size));
	    triggerPolicy.setContext(loggerContext);
	    triggerPolicy.start();
	    
	    FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
	    rollingPolicy.setContext(loggerContext);
	    rollingPolicy.setParent(fileAppender);
	    // Rolled files take indexes 1 to 10, for example log.1.txt through log.10.txt; on a roll,
	    // the file at index 10 is dropped.
	    rollingPolicy.setFileNamePattern(getFilePath(logName + ".%i.txt"));
	    rollingPolicy.setMinIndex(1);
	    rollingPolicy.setMaxIndex(10);
	    
	    rollingPolicy.start();

	    fileAppender.setTriggeringPolicy(triggerPolicy);
	    fileAppender.setRollingPolicy(rollingPolicy);
	}

	public static Logger getInstance() {
		return getInstance("log");
	}

	public static Logger getInstance(String name) {
		return getInstance(name, defaultPattern, defaultSize);
	}

	public static synchronized Logger getInstance(String name, String pattern, String size) {
		LoggerContext loggerContext = (LoggerContext) getLoggerFactory();		
		// Reusing an existing logger stops a second call from attaching another appender and
		// doubling every line; synchronized keeps two threads from both configuring the same name.
		ch.qos.logback.classic.Logger fileLogger = loggerContext.exists(name);
		if (fileLogger == null) {
			fileLogger = loggerContext.getLogger(name);
			configure(fileLogger, name, pattern, size);
		}
		return fileLogger;
	}

}
