package cern.fesa.plugin.core;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * log4j appender that forwards warnings and errors to the Eclipse error log of the plug-in. The
 * platform log is thread-safe and needs no workbench, so events from jobs and from start-up are
 * accepted as well.
 */
public class FesaPluginAppender extends AppenderSkeleton {

	public FesaPluginAppender() {
		setThreshold(Level.WARN);
	}

	@Override
	protected void append(LoggingEvent event) {
		int severity = event.getLevel().isGreaterOrEqual(Level.ERROR) ? IStatus.ERROR : IStatus.WARNING;
		ThrowableInformation info = event.getThrowableInformation();
		String message = event.getRenderedMessage() != null ? event.getRenderedMessage() : "";
		Platform.getLog(FesaPluginAppender.class).log(new Status(severity, FesaPluginConfigurator.PLUGIN_ID,
				event.getLoggerName() + ": " + message, info != null ? info.getThrowable() : null));
	}

	public void close() {
		closed = true;
	}

	public boolean requiresLayout() {
		return false;
	}
}
