/*
 * Owns a two-thread scheduler that runs ReportJob instances at a fixed rate. start schedules
 * RelationReport and File404Report and creates the single FilePublishListener. reset stops all
 * jobs, replaces the scheduler and shuts down the listener, so that start can be called again.
 */
package com.taobao.filesync.client.report;

import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.middleware.logger.Logger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * this class contains a thread pool that execute all reportJob.
 */
public class ReportPool {
	private Logger logger = LoggerUtil.getLogger();
	private ScheduledThreadPoolExecutor sched;
	private FilePublishListener publishListener;
	private final int DEFAULT_SIZE = 2;
	private boolean running = false;

	public ReportPool() {
		this.sched = new ScheduledThreadPoolExecutor(DEFAULT_SIZE);
	}

	public void startJob(ReportJob job) {
		logger.warn("startJob","ReportPool schedule job [{}]",job.getName());
		if(job.isDisabled()) {
			logger.warn("startJob","ReportPool schedule ignore, because job [{}] disabled",job.getName());
			return;
		}
		// Delay and interval are taken in seconds.
		sched.scheduleAtFixedRate(job, job.getDelay(), job.getInterval(), TimeUnit.SECONDS);
	}
	
	public void start() {
		startDefaultJobs();
		// Prevents a second listener from registering with Diamond when start is called again
		// without reset.
		if(null==publishListener) {
			publishListener = new FilePublishListener();
		}
	}
	
	public void reset() {
		running = false;
		logger.warn("reset report pool jobs now");
		if (null != sched && !sched.isShutdown()) {
			sched.shutdownNow();
		}
		// A shut-down executor rejects new tasks, so a fresh one is needed before start can
		// schedule jobs again.
		this.sched = new ScheduledThreadPoolExecutor(DEFAULT_SIZE);
		
		// reset must follow start; without a listener this call throws NullPointerException.
		publishListener.shutdown();
		publishListener = null;
	}

	// start the relation report and file 404 report jobs.
	private void startDefaultJobs() {
		running = true;
		startJob(new RelationReport());
		startJob(new File404Report());
	}
	
	public boolean isRunning() {
		return running;
	}
}
