/*
 * Eclipse job that carries out autosave by rescheduling itself. startSaveJob sets the runnable
 * flag and the delay and schedules the job at once. Each run, while the flag is set, queues a save
 * of the current FESA editor on the UI thread and reschedules itself after scheduleDelay
 * milliseconds. stopSaveJob clears the flag, so the next run does nothing, does not reschedule,
 * and the loop ends.
 */
package cern.fesa.plugin.job;

import cern.fesa.plugin.actions.fileBase.FesaSaveAction;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class FesaSaveJob extends Job {

    private static final Logger LOGGER = Logger.getLogger(FesaSaveJob.class);
    /**
     * Delay in milliseconds between two runs, as passed to Job.schedule.
     */
    private long scheduleDelay = FesaPluginConstants.AUTOSAVE_DEFAULT_DELAY;

    public long getScheduleDelay() {
	return scheduleDelay;
    }

    public void setScheduleDelay(long scheduleDelay) {
	this.scheduleDelay = scheduleDelay;
    }

    private boolean runnable = false;

    public FesaSaveJob(String name) {

	super(name);
    }

    protected IStatus run(IProgressMonitor monitor) {
	if (isRunnable()) {
	    monitor.beginTask("SaveJob Starting", 0);
	    Display.getDefault().asyncExec(new Runnable() {

		public void run() {
		    FesaSaveAction saveAction = new FesaSaveAction();
		    try {
			if (FesaPluginConfigurator.getDefault()
				.getCurrentFesaEditor() != null) {

			    // Skipped when no FESA editor is open, but the loop keeps going.
			    saveAction.saveFile();
			}
		    } catch (final Exception e) {
			// The error is caught inside the UI runnable, so a failed save is reported and the
			// autosave loop continues.
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());

		    }
		}
	    });

	    monitor.done();

	    // loop execution
	    this.schedule(scheduleDelay);
	}

	return Status.OK_STATUS;
    }

    public void setRunnable(boolean runnable) {
	this.runnable = runnable;
    }

    public boolean isRunnable() {
	return runnable;
    }

    public void startSaveJob(long delay) {
	// The flag is set before scheduling so that the first run already sees it.
	setRunnable(true);
	setScheduleDelay(delay);
	this.schedule();
    }

    public void stopSaveJob() {
	setRunnable(false);
    }

}
