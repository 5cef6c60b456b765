/*
 * Runs Profiler.profile on a separate thread with the settings passed to the constructor, keeps
 * the returned logs, and then notifies every registered end listener with this thread. A
 * ProfilerException is shown in an error dialog instead of being thrown, and listeners are still
 * notified afterwards.
 */
package bralazo.profiler;

import bralazo.logloader.LogFile;
import bralazo.utility.PromptManager;
import bralazo.utility.ThreadEndListener;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

public class ProfileThread extends Thread {
	private List<ThreadEndListener> endListeners;
	private PromptManager prompt;
	private File profiler;
	private File logDirectory;
	private File newCurrentDirectory;
	private String command;
	private List<String> profilerInit;
	private List<LogFile> logFiles;
	private boolean logComperssed;
	private boolean recordThreadId;
	
	public ProfileThread(File profiler, File logDirectory, String command, List<String> profilerInit, boolean compressLog, boolean recordThreadID, File newCurrentDirecotry, PromptManager prompt) {
		endListeners = new LinkedList<ThreadEndListener>();
		
		this.profiler = profiler;
		this.logDirectory = logDirectory;
		this.command = command;
		this.profilerInit = profilerInit;
		this.newCurrentDirectory = newCurrentDirecotry;
		this.prompt = prompt;
		logComperssed = compressLog;
		recordThreadId = recordThreadID;
	}
	/**
	 * Listeners must be added before start(); a listener added after threadEnd has run is never
	 * called.
	 */
	public void addEndListener(ThreadEndListener listener)
	{
		endListeners.add(listener);
	}
	private void threadEnd() {
		for ( Iterator<ThreadEndListener> i = endListeners.iterator(); i.hasNext(); ){
			ThreadEndListener listener = i.next();
			listener.threadEnd(this);
		}
	}
	/**
	 * Returns null until run finishes, and stays null when profiling failed with a
	 * ProfilerException.
	 */
	public List<LogFile> getLogfiles() {
		return logFiles;
	}
	public void run() {
		try {
			logFiles = Profiler.profile(profiler, logDirectory, command, profilerInit, logComperssed, recordThreadId, newCurrentDirectory, prompt);
		} catch (ProfilerException e) {
			JOptionPane.showMessageDialog(null,
					e.getMessage(),
					"Profile Error",
					JOptionPane.ERROR_MESSAGE);
		}
		// Runs on this worker thread, not the Swing event thread, once profile has returned or
		// failed.
		threadEnd();
	}
}
