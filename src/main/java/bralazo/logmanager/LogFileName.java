package bralazo.logmanager;

/**
 * Names one phase of a log file: the file, the character range of the phase, and the file that
 * declares the threads of the whole log (their start lines usually lie outside the phase).
 */
public class LogFileName
{
	private String logfile;
	private long phaseBegin;
	private long phaseEnd;
	private String threadDecl;

	/**
	 * @param logfile the log file
	 * @param phaseBegin the first character of the phase; below 0 for the whole file
	 * @param phaseEnd the character after the phase
	 * @param threadDecl the file of thread declarations
	 */
	public LogFileName(String logfile, long phaseBegin, long phaseEnd, String threadDecl)
	{
		this.logfile = logfile;
		this.phaseBegin = phaseBegin;
		this.phaseEnd = phaseEnd;
		this.threadDecl = threadDecl;
	}

	public String getLogfile()
	{
		return logfile;
	}

	public long getPhaseBegin()
	{
		return phaseBegin;
	}

	public long getPhaseEnd()
	{
		return phaseEnd;
	}

	public String getThreadDecl()
	{
		return threadDecl;
	}
}
