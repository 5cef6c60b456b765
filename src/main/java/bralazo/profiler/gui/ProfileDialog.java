/*
 * Collects the settings for a profiling run, builds the launch command line, starts the run in a
 * background thread and loads the resulting log files into the log chooser. Four tabs gather the
 * target main file and its arguments, the profiler library and log options, the classpath and VM
 * options, and the start method and filters. Each edit writes into shared fields (mainFile, args,
 * vmArgs, options, classPathes) and then calls updateCommand, which re-renders the read-only
 * command field from getCommand. profile() turns the options into key=value lines and hands them,
 * with the command, to a ProfileThread whose end callback fills the log chooser. The nested
 * MethodEntryDialog returns package/class/method triples to the filter panels through
 * MethodEntryListener.
 */
package bralazo.profiler.gui;

import bralazo.diagram.sequencediagram.gui.InformationTabbedPane;
import bralazo.gui.MainFrame;
import bralazo.logloader.LogFile;
import bralazo.profiler.ProfileThread;
import bralazo.profiler.Profiler;
import bralazo.profiler.ProfilerPrompt;
import bralazo.utility.CheckTextFieldPanel;
import bralazo.utility.LineTextFieldPanel;
import bralazo.utility.MyFileFilter;
import bralazo.utility.ThreadEndListener;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal dialog owned by the main frame. HIDE_ON_CLOSE only hides it, so every field and panel
 * keeps its values between openings of the single shared instance.
 */
public class ProfileDialog extends JDialog {

	private static final long serialVersionUID = -4257955863929441622L;

	/**
	 * Column count for the command field.
	 */
	private static final int SMALL_TEXT_FIELD_SIZE = 40;

	// settings
	private static final String GET_FILTERED_METHOD = "GetFilteredMethod";
	/**
	 * Together with GET_FILTERED_METHOD, these are the keys of the "key=value" lines that
	 * profile() collects into the init list for ProfileThread.
	 */
	private static final String LOG_FILE_DIRECTORY = "LogfileDirectory";
	private static final String PACKAGE_FILTER = "PackageFilter";
	private static final String CLASS_FILTER = "ClassFilter";
	private static final String METHOD_FILTER = "MethodFilter";
	private static final String START_METHOD = "StartMethod";
	private static final String COMPRESS_LOGFILE = "CompressLogfile";
	private static final String RECORD_THREAD_ID = "RecordThreadID";
	private static final String SEPARATE_LOGFILE = "SeparateLogfilePerThread";

	/**
	 * Index file name used whenever log compression is chosen.
	 */
	private static final String DEFAULT_INDEX_FILENAME = "MethodIndex.dat";

	/**
	 * Created eagerly when the class loads. The constructor reads MainFrame.getInstance() and
	 * InformationTabbedPane.getInstance(), so both must be ready before the first call to
	 * getInstance().
	 */
	private static final ProfileDialog singleton = new ProfileDialog();

	// tabbed pane to select settings
	private final JTabbedPane tab = new JTabbedPane();

	// command 
	private final JTextField commandField;
	/**
	 * In the shown code this list holds only "-jar". TargetPanel adds it when a jar is chosen and
	 * removes it for any other file.
	 */
	private final List<String> vmArgs = new LinkedList<String>();
	/**
	 * Absolute path of the chosen class or jar, or the raw field text if no such file exists.
	 * getCommand turns it into a class name by comparing it with classPathes.
	 */
	private String mainFile = "";
	/**
	 * One entry per space- or tab-separated token of the args field, each stored with a trailing
	 * space.
	 */
	private final List<String> args = new LinkedList<String>();
	/**
	 * Raw text of the VM options field, inserted into the command without parsing.
	 */
	private String options = "";
	/**
	 * Classpath entries as absolute paths. Directories end with a separator; jar and zip files
	 * keep their names.
	 */
	private final List<String> classPathes = new LinkedList<String>();

	// reference for the log file viewer
	private final JFrame owner;
	/**
	 * Fetched once in the constructor. profileEnd skips loading the log files when this is null.
	 */
	private final LogChooser logChooser;

	/**
	 * These are created by field initializers, which run before the constructor body assigns
	 * commandField. Their constructors must not call updateCommand. vmArgs, args and classPathes
	 * are declared above so they already exist when VmOptionPanel fills classPathes.
	 */
	private final TargetPanel targetPanel = new TargetPanel();
	private final ProfilerPanel profilerPanel = new ProfilerPanel();
	private final VmOptionPanel vmOptionPanel = new VmOptionPanel();
	private final FilterPanel filterPanel = new FilterPanel();

	/**
	 * Both values are set by profile() and read afterwards through isLogCompressed and
	 * getIndexFileName.
	 */
	private boolean logCompressed = false;
	private String indexFileName = null;

	private ProfileDialog() {
		super(MainFrame.getInstance(), "Setting profiler option", true);
		owner = MainFrame.getInstance();
		logChooser = InformationTabbedPane.getInstance().getLogChooser();

		tab.setPreferredSize(new Dimension(700, 300));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		Container cp = getContentPane();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cp.setLayout(gb);

		tab.add(targetPanel, "target program");
		tab.add(profilerPanel, "profiler");
		tab.add(vmOptionPanel, "vm option");
		tab.add(filterPanel, "filter");

		JPanel commandPanel = new JPanel();
		commandPanel.setLayout(new GridLayout(1, 1));
		commandPanel.setBorder(BorderFactory.createTitledBorder("Execute command"));
		// Holds only the fixed command prefix until updateCommand runs at the end of the
		// constructor.
		commandField = new JTextField(Profiler.COMMAND_TOP, SMALL_TEXT_FIELD_SIZE);
		commandField.setEditable(false);
		commandField.setBackground(Color.white);
		commandPanel.add(commandField);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		JButton profileButton = new JButton("Profile");
		buttonPanel.add(profileButton);
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);

		// The tabs occupy grid rows 0-2 and take all extra space. The command row (3) and the
		// button row (4) have weighty 0, so they keep their preferred height.
		cons.fill = GridBagConstraints.BOTH;
		cons.gridwidth = 1;
		cons.gridheight = 3;
		cons.gridx = 0;
		cons.gridy = 0;
		cons.weightx = 1.0;
		cons.weighty = 1.0;
		gb.setConstraints(tab, cons);
		cp.add(tab);

		cons.gridheight = 1;
		cons.weighty = 0.0;
		cons.gridy = 3;
		gb.setConstraints(commandPanel, cons);
		cp.add(commandPanel);

		cons.gridy = 4;
		gb.setConstraints(buttonPanel, cons);
		cp.add(buttonPanel);

		profileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				profile();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				setVisible(false);
			}
		});

		// First real rendering of the command. commandField now exists, and classPathes already
		// holds the entries VmOptionPanel read from java.class.path.
		updateCommand();

		pack();
	}

	/**
	 * Returns the instance created when the class loaded. Every caller shares the same settings.
	 */
	public static ProfileDialog getInstance() {
		return singleton;
	}

	/**
	 * Stores the value only. Callers refresh the command field themselves through updateCommand.
	 */
	private void setMainFile(String fileName) {
		mainFile = fileName;
	}

	/**
	 * Builds the launch line in this order: fixed flags, agent path, free options, classpath, VM
	 * arguments, main, then program arguments.
	 */
	public String getCommand() {

		// Every appended part carries its own trailing space, so an empty options field leaves a
		// double space inside the command. Only the ends are trimmed.
		StringBuffer buffer = new StringBuffer(Profiler.COMMAND_TOP);
		buffer.append(profilerPanel.getProfiler() + " ");
		buffer.append(options + " ");

		// classpath
		Iterator<String> it = classPathes.iterator();
		// When the main file lies under a classpath entry, this holds its path below that entry
		// with separators turned into dots, for example "app.Main.class". It stays "" when no
		// entry matches.
		String mainPackagePath = "";
		int mainPackagePathLength = 0;
		if (it.hasNext()) {
			buffer.append("-classpath ");
			while (it.hasNext()) {
				String classPath = it.next();
				// if mainfile exists in the classpath
				if (mainFile.startsWith(classPath)) {
					// The main file counts as found only when a classpath entry is a prefix of its
					// path. Entries end with a separator, so the remainder never starts with one
					// and "C:\bin" cannot match inside "C:\bin2\". Prefix matching is case
					// sensitive, which is why drive letters are upper-cased wherever paths are
					// stored.
					String packagePath = mainFile.substring(classPath.length());
					packagePath = packagePath.replace(File.separatorChar, '.');
					// When several entries are prefixes, the shortest remainder wins. For
					// "C:\w\bin\app\Main.class", the entry "C:\w\" gives "bin.app.Main.class" and
					// "C:\w\bin\" gives "app.Main.class", which is kept.
					if (mainPackagePathLength == 0 || packagePath.length() < mainPackagePathLength) {
						mainPackagePath = packagePath;
						mainPackagePathLength = packagePath.length();
					}
				}
				buffer.append(classPath);
				if (it.hasNext()) {
					buffer.append(File.pathSeparator);
				} else {
					buffer.append(" ");
				}
			}
		}

		// vm args, after the classpath so that "-jar" stands right before the jar
		for (String option : vmArgs) {
			buffer.append(option + " ");
		}

		// main
		int index = mainPackagePath.lastIndexOf(".");
		String extension = mainPackagePath.substring(index + 1);
		if (extension.equals("class")) {
			buffer.append(mainPackagePath.substring(0, index) + " ");
		} else {
			buffer.append(mainFile + " ");
		}

		// program args
		if (mainFile != null && !mainFile.equals("")) {
			it = args.iterator();
			while (it.hasNext()) {
				buffer.append(it.next() + " ");
			}
		}
		// The result is both shown in the command field and passed to ProfileThread. The two
		// therefore always match for the same settings.
		return buffer.toString().trim();
	}

	/**
	 * Reads every panel at click time. The options become the init list: log directory,
	 * compression, filtered-method flag, thread ID, separate log file, an optional start method,
	 * then one line per filter. profile() returns as soon as the thread has started.
	 */
	private void profile() {
		File profiler = new File(profilerPanel.getProfiler().trim());
		// If the library file is missing, an error is shown and the dialog stays open without
		// starting anything.
		if (!profiler.exists()) {
			JOptionPane.showMessageDialog(this, "profiler.dll not found.", "Profile Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		File current = new File(Profiler.DEFAULT_CURRENT);
		File logDirectory;
		// A blank log directory field falls back to Profiler.DEFAULT_CURRENT. Either way, the
		// absolute path is what gets passed on.
		String temp = profilerPanel.getLogDirectory().trim();
		if (!temp.equals("")) {
			logDirectory = new File(temp);
		} else {
			logDirectory = new File(Profiler.DEFAULT_CURRENT);
		}
		List<String> init = new ArrayList<String>();
		init.add(new String(LOG_FILE_DIRECTORY + "=" + logDirectory.getAbsolutePath()));
		logCompressed = profilerPanel.isCompress();
		if (logCompressed) {
			String text = profilerPanel.getMethodIndexFileName();
			// With the shown ProfilerPanel this text is always "MethodIndex.dat". The line becomes
			// "CompressLogfile=MethodIndex.dat", and indexFileName records the same name.
			if (text.length() > 0) {
				init.add(COMPRESS_LOGFILE + "=" + profilerPanel.getMethodIndexFileName());
				indexFileName = text;
			} else {
				init.add(COMPRESS_LOGFILE + "=1");
				indexFileName = DEFAULT_INDEX_FILENAME;
			}
		} else {
			init.add(COMPRESS_LOGFILE + "=0");
		}
		// Follows the "Record only called by a non filtered method." check box.
		if (filterPanel.recordFilteredMethods()) {
			init.add(new String(GET_FILTERED_METHOD + "=1"));
		} else {
			init.add(new String(GET_FILTERED_METHOD + "=0"));
		}
		if (profilerPanel.recordThreadId()) {
			init.add(RECORD_THREAD_ID + "=1");
		} else {
			init.add(RECORD_THREAD_ID + "=0");
		}
		if (profilerPanel.separateLogfile()) {
			init.add(SEPARATE_LOGFILE + "=1");
		} else {
			init.add(SEPARATE_LOGFILE + "=0");
		}
		// Null when the start-method box is off, when the table does not hold exactly one row, or
		// when all three parts are empty. In those cases no StartMethod line is sent.
		Method startMethod = filterPanel.getStartMethod();
		if (startMethod != null) {
			init.add(new String(START_METHOD + "=" + startMethod.toString()));
		}
		// Empty when filtering is switched off, so no filter lines are sent.
		List<Method> filteredMethods = filterPanel.getFilteredMethods();
		Iterator<Method> it = filteredMethods.iterator();
		while (it.hasNext()) {
			Method filteredMethod = it.next();
			// A method part of "*" makes this a package or class filter. Method("java*","*","*")
			// becomes "PackageFilter=java*". Method("a","B","*") becomes "ClassFilter=a.B". Any
			// named method becomes "MethodFilter=" plus the method's toString().
			if (filteredMethod.getMethodName().equals("*")) {
				if (filteredMethod.getClassName().equals("*")) {
					init.add(PACKAGE_FILTER + "=" + filteredMethod.getPackageName());
				} else {
					init.add(CLASS_FILTER + "=" + filteredMethod.getPackageName() + "." + filteredMethod.getClassName());
				}
			} else {
				init.add(METHOD_FILTER + "=" + filteredMethod.toString());
			}
		}
		// Switches to the prompt tab before the run starts, so the ProfilerPrompt output is
		// visible.
		InformationTabbedPane.getInstance().setSelectedIndex(
			InformationTabbedPane.getInstance().getPromptPriterIndex());
		ProfilerPrompt promptManager = new ProfilerPrompt(InformationTabbedPane.getInstance().getPromptPrinter());
		// The command is rebuilt here instead of being read from the field, so the current
		// settings are what get launched.
		ProfileThread thread = new ProfileThread(profiler, logDirectory, getCommand(), init, logCompressed,
				profilerPanel.recordThreadId(), current, promptManager);
		// When the thread reports its end, its log files go to profileEnd.
		thread.addEndListener(new ThreadEndListener() {
			public void threadEnd(Thread thread) {
				profileEnd(((ProfileThread) thread).getLogfiles());
			}
		});
		// The thread starts before the dialog is hidden. The run proceeds while the user is back
		// in the main window.
		thread.start();
		setVisible(false);
	}

	/**
	 * Replaces the chooser's contents with the new log files, sizes its viewport to fit them and
	 * brings its tab to the front. A null chooser or null list leaves everything untouched.
	 */
	private void profileEnd(List<LogFile> logFiles) {
		if (logChooser != null && logFiles != null) {
			LogChooserModel model = (LogChooserModel) logChooser.getModel();
			model.clear();
			model.setLogList(logFiles);
			// The height allows one row per file plus one. For 3 files with 16-pixel rows, that is
			// 16 * 4 = 64 pixels.
			Dimension size = new Dimension(logChooser.getWidth(), logChooser.getRowHeight() * (logFiles.size() + 1));
			logChooser.setPreferredScrollableViewportSize(size);
			InformationTabbedPane.getInstance().setSelectedIndex(
				InformationTabbedPane.getInstance().getLogChooserIndex());
		}
	}

	public LogChooser getLogChooser() {
		return logChooser;
	}

	public boolean isLogCompressed() {
		return logCompressed;
	}

	/**
	 * Assigned only when compression is chosen. It stays null before that, and otherwise keeps the
	 * name from the last compressed run.
	 */
	public String getIndexFileName() {
		return indexFileName;
	}

	/**
	 * Re-centres on the main frame each time the dialog is shown. Hiding skips the positioning.
	 */
	public void setVisible(boolean b) {
		if (b) {
			setLocationRelativeTo(owner);
		}
		super.setVisible(b);
	}

	/**
	 * Tab for the main class or jar and its arguments. Both fields write into the outer dialog's
	 * state and refresh the command.
	 */
	private class TargetPanel extends JPanel {

		private static final long serialVersionUID = 4950905933759356540L;

		private final JTextField mainFileField;
		private final JTextField argsField;

		private TargetPanel() {
			LineTextFieldPanel mainFilePanel = new LineTextFieldPanel("");
			mainFilePanel.setBorder(BorderFactory.createTitledBorder("Main"));
			mainFileField = mainFilePanel.getTextField();
			JButton mainReferenceButton = new JButton("...");
			mainFilePanel.add(mainReferenceButton);
			LineTextFieldPanel argsPanel = new LineTextFieldPanel("");
			argsPanel.setBorder(BorderFactory.createTitledBorder("args"));
			argsField = argsPanel.getTextField();
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			setLayout(gb);
			cons.fill = GridBagConstraints.HORIZONTAL;
			cons.anchor = GridBagConstraints.NORTH;
			cons.gridx = 0;
			cons.weightx = 1.0;
			gb.setConstraints(mainFilePanel, cons);
			add(mainFilePanel);
			cons.weighty = 1.0;
			gb.setConstraints(argsPanel, cons);
			add(argsPanel);

			// The chooser opens in the working directory and offers .class and .jar files.
			mainReferenceButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					JFileChooser fileChooser = new JFileChooser(".");
					fileChooser.setFileFilter(new MyFileFilter(new String[] {"class", "jar"}));
					int result = fileChooser.showOpenDialog(ProfileDialog.this);
					if (result == JFileChooser.APPROVE_OPTION) {
						File file = new File(fileChooser.getCurrentDirectory(), fileChooser.getSelectedFile()
								.getName());
						String fileName = file.getAbsolutePath();
						mainFileField.setText(fileName);
						setMainFile(fileName);
						// Uses the text after the last dot. A name without a dot yields the whole
						// name, which is treated as a non-jar.
						int index = fileName.lastIndexOf('.');
						String extension = fileName.substring(index + 1, fileName.length());
						// A jar adds "-jar" once. The loop checks first, so choosing several jars
						// in a row never duplicates it.
						if (extension.equals("jar")) {
							Iterator<String> it = vmArgs.iterator();
							boolean isInclude = false;
							while (it.hasNext()) {
								String vmOption = it.next();
								if (vmOption.equals("-jar")) {
									isInclude = true;
									break;
								}
							}
							if (!isInclude) {
								vmArgs.add("-jar");
							}
						} else {
							Iterator<String> it = vmArgs.iterator();
							while (it.hasNext()) {
								String vmOption = it.next();
								if (vmOption.equals("-jar")) {
									it.remove();
								}
							}
						}
						// The setText above already fired the field's listener and refreshed the
						// command before "-jar" changed. This second call shows the adjusted VM
						// arguments.
						updateCommand();
					}
				}
			});

			// Keeps mainFile in step with typing. Every document event reruns the same
			// normalization and refresh.
			mainFileField.getDocument().addDocumentListener(new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
					changed(e);
				}

				public void insertUpdate(DocumentEvent e) {
					changed(e);
				}

				public void removeUpdate(DocumentEvent e) {
					changed(e);
				}

				private void changed(DocumentEvent event) {
					String text = mainFileField.getText();
					File mainFile = new File(text);
					// Only a path that exists is made absolute. Anything else is stored exactly as
					// typed.
					if (mainFile.exists()) {
						String absolutePath = mainFile.getAbsolutePath();
						// A path whose second character is ':' gets an upper-case drive letter, so
						// "c:\bin\A.class" becomes "C:\bin\A.class". This keeps the case-sensitive
						// prefix test in getCommand working.
						if (absolutePath.startsWith(":", 1)) {
							absolutePath = Character.toUpperCase(absolutePath.charAt(0)) + absolutePath.substring(1);
						}
						setMainFile(absolutePath);
					} else {
						setMainFile(text);
					}
					updateCommand();
				}
			});

			argsField.getDocument().addDocumentListener(new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
					changed(e);
				}

				public void insertUpdate(DocumentEvent e) {
					changed(e);
				}

				public void removeUpdate(DocumentEvent e) {
					changed(e);
				}

				// Rebuilds args on every edit. Quotes are not recognised, so "a b" in quotes still
				// becomes two arguments.
				private void changed(DocumentEvent event) {
					args.clear();
					String text = argsField.getText();
					StringTokenizer st = new StringTokenizer(text, " \t");
					while (st.hasMoreTokens()) {
						String arg = st.nextToken();
						arg = arg.trim();
						args.add(arg + " ");
					}
					updateCommand();
				}
			});
		}
	}

	/**
	 * Tab for the profiler library path, the log directory and the log-format check boxes. The
	 * outer dialog reads these through its getters only when profile() runs.
	 */
	private class ProfilerPanel extends JPanel {

		private static final long serialVersionUID = -3023582510951337677L;

		private final JTextField profilerField;
		private final JTextField logDirectoryField;
		private final JCheckBox compressCheck = new JCheckBox("Compress logfile");
		/**
		 * Both of these boxes start selected. The thread-ID value is sent as an init line and also
		 * passed to ProfileThread directly.
		 */
		private final JCheckBox recordThreadId = new JCheckBox("Record thread information", true);
		private final JCheckBox separateFilePerThread = new JCheckBox("Separate diagrams per thread", true);

		/**
		 * Stores the chosen library path and refreshes the command, which includes that path right
		 * after the fixed prefix.
		 */
		private void setDLLPathToField(File f) {
			profilerField.setText(f.getAbsolutePath());
			profilerField.repaint();
			updateCommand();
		}

		private ProfilerPanel() {
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			setLayout(gb);
			LineTextFieldPanel profilerPathPanel = new LineTextFieldPanel("");
			profilerPathPanel.setBorder(BorderFactory.createTitledBorder("Profiler path"));
			profilerField = profilerPathPanel.getTextField();

			// Pre-fills the field only when the default library name resolves to an existing file
			// relative to the working directory.
			File profiler = new File(Profiler.DEFAULT_PROFILER_NAME);
			if (profiler.exists()) {
				profilerField.setText(profiler.getAbsolutePath());
			}

			JButton profilerButton = new JButton("...");
			profilerPathPanel.add(profilerButton);
			LineTextFieldPanel logDirectoryPanel = new LineTextFieldPanel(Profiler.DEFAULT_LOG_DIRECTORY);
			logDirectoryPanel.setBorder(BorderFactory.createTitledBorder("Log file Directory"));
			logDirectoryField = logDirectoryPanel.getTextField();
			JButton logDirectoryButton = new JButton("...");
			logDirectoryPanel.add(logDirectoryButton);

			cons.fill = GridBagConstraints.HORIZONTAL;
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.gridx = 0;
			cons.weightx = 1.0;
			gb.setConstraints(profilerPathPanel, cons);
			add(profilerPathPanel);
			gb.setConstraints(logDirectoryPanel, cons);
			add(logDirectoryPanel);
			cons.weighty = 1.0;
			gb.setConstraints(compressCheck, cons);
			add(compressCheck);
			profilerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					JFileChooser fileChooser = new JFileChooser(".");
					fileChooser.setFileFilter(new MyFileFilter(new String[] {"dll"}));
					int result = fileChooser.showOpenDialog(ProfileDialog.this);
					if (result == JFileChooser.APPROVE_OPTION) {
						File file = new File(fileChooser.getCurrentDirectory(), fileChooser.getSelectedFile()
								.getName());
						setDLLPathToField(file);
					}
				}
			});

			// Only directories can be chosen here. The result is written to the field with a
			// trailing separator.
			logDirectoryButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					JFileChooser fileChooser = new JFileChooser(".");
					fileChooser.setFileFilter(new MyFileFilter(new String[] {}));
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int result = fileChooser.showOpenDialog(ProfileDialog.this);
					if (result == JFileChooser.APPROVE_OPTION) {
						File file = new File(fileChooser.getCurrentDirectory(), fileChooser.getSelectedFile()
								.getName());
						String fileName = file.getAbsolutePath();
						// Directory paths are stored with a trailing separator.
						logDirectoryField.setText(fileName + File.separator);
						logDirectoryField.repaint();
					}
				}
			});
		}

		public String getLogDirectory() {
			return logDirectoryField.getText();
		}

		public String getProfiler() {
			return profilerField.getText();
		}

		public boolean isCompress() {
			return compressCheck.isSelected();
		}

		public boolean recordThreadId() {
			return recordThreadId.isSelected();
		}

		public boolean separateLogfile() {
			return separateFilePerThread.isSelected();
		}

		/**
		 * Ignores the panel's state and always returns DEFAULT_INDEX_FILENAME.
		 */
		public String getMethodIndexFileName() {
			return DEFAULT_INDEX_FILENAME;
		}
	}

	/**
	 * Each change handler calls this so the read-only field shows what profile() would launch. It
	 * depends on commandField, so it works only after the constructor has assigned that field.
	 */
	private void updateCommand() {
		commandField.setText(getCommand());
		commandField.repaint();
	}

	/**
	 * Tab for the classpath and free VM options. Its field listeners keep classPathes and options
	 * current.
	 */
	private class VmOptionPanel extends JPanel {

		private static final long serialVersionUID = -5547397994842166997L;

		private final JTextField classpathField;
		private final JTextField optionField;

		private VmOptionPanel() {
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			setLayout(gb);
			LineTextFieldPanel classpathPanel = new LineTextFieldPanel("");
			classpathPanel.setBorder(BorderFactory.createTitledBorder("classpath"));
			classpathField = classpathPanel.getTextField();
			String classPath = System.getProperty("java.class.path");
			StringBuffer buffer = new StringBuffer();
			// The initial classpath comes from this JVM's java.class.path, split on the path
			// separator. Every entry, a jar included, is made absolute and given a trailing
			// separator to meet getCommand's prefix rule.
			StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
			while (st.hasMoreTokens()) {
				String path = st.nextToken();
				File pathFile = new File(path);
				String absolutePath = pathFile.getAbsolutePath();
				// A path that already ends with the separator is left as is, so a root directory
				// does not get a second one.
				if (absolutePath.charAt(absolutePath.length() - 1) != File.separatorChar) {
					absolutePath = absolutePath + File.separator;
				}
				buffer.append(absolutePath);
				classPathes.add(absolutePath);
				if (st.hasMoreTokens()) {
					buffer.append(File.pathSeparator);
				}
			}
			// The listener is attached only later, so this initial text does not trigger a
			// rebuild. That also avoids calling updateCommand while commandField is still unset.
			classpathField.setText(buffer.toString());
			JButton classpathButton = new JButton("add...");
			classpathPanel.add(classpathButton);
			LineTextFieldPanel optionPanel = new LineTextFieldPanel("");
			optionPanel.setBorder(BorderFactory.createTitledBorder("vm options"));
			optionField = optionPanel.getTextField();
			cons.fill = GridBagConstraints.HORIZONTAL;
			cons.anchor = GridBagConstraints.NORTH;
			cons.gridx = 0;
			cons.weightx = 1.0;
			gb.setConstraints(classpathPanel, cons);
			add(classpathPanel);
			cons.weighty = 1.0;
			gb.setConstraints(optionPanel, cons);
			add(optionPanel);

			// The chooser accepts directories as well as .jar and .zip files.
			classpathButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					JFileChooser fileChooser = new JFileChooser(".");
					fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					fileChooser.setFileFilter(new MyFileFilter(new String[] {"jar", "zip"}));
					int result = fileChooser.showOpenDialog(ProfileDialog.this);
					if (result == JFileChooser.APPROVE_OPTION) {
						File file = new File(fileChooser.getCurrentDirectory(), fileChooser.getSelectedFile()
								.getName());
						String absolutePath = file.getAbsolutePath();
						if (file.isDirectory()
								&& absolutePath.charAt(absolutePath.length() - 1) != File.separatorChar) {
							absolutePath = absolutePath + File.separator;
						}
						if (absolutePath.startsWith(":", 1)) {
							absolutePath = Character.toUpperCase(absolutePath.charAt(0)) + absolutePath.substring(1);
						}
						// An entry already in the list is not appended again. The setText call
						// fires changed(), which rebuilds classPathes from the whole text. If the
						// field was empty, the text starts with a separator, and the tokenizer
						// skips it.
						if (!classPathes.contains(absolutePath)) {
							classPathes.add(absolutePath);
							classpathField.setText(classpathField.getText() + File.pathSeparator + absolutePath);
						}
						updateCommand();
					}
				}
			});

			classpathField.getDocument().addDocumentListener(new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
					changed(e);
				}

				public void insertUpdate(DocumentEvent e) {
					changed(e);
				}

				public void removeUpdate(DocumentEvent e) {
					changed(e);
				}

				// classPathes is rebuilt from scratch on every edit, splitting on the path separator
				// or ','.
				// Entries that do not exist on disk are dropped from the list but stay in the
				// text. Entries that are equal after normalization are kept once.
				private void changed(DocumentEvent event) {
					classPathes.clear();
					String text = classpathField.getText();
					// ',' is also accepted as a separator. Empty tokens never appear, because
					// StringTokenizer collapses adjacent delimiters.
					StringTokenizer st = new StringTokenizer(text, File.pathSeparator + ",");
					while (st.hasMoreTokens()) {
						String path = st.nextToken();
						path = path.trim();
						File pathFile = new File(path);
						if (pathFile.exists()) {
							String absolutePath = pathFile.getAbsolutePath();
							// A directory gets the trailing separator. A jar or zip keeps its name
							// as is.
							if (pathFile.isDirectory() && absolutePath.charAt(absolutePath.length() - 1) != File.separatorChar) {
								absolutePath = absolutePath + File.separator;
							}
							if (absolutePath.startsWith(":", 1)) {
								absolutePath = Character.toUpperCase(absolutePath.charAt(0))
										+ absolutePath.substring(1);
							}
							if (!classPathes.contains(absolutePath)) {
								classPathes.add(absolutePath);
							}
						}
					}
					updateCommand();
				}
			});

			optionField.getDocument().addDocumentListener(new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
					changed(e);
				}

				public void insertUpdate(DocumentEvent e) {
					changed(e);
				}

				public void removeUpdate(DocumentEvent e) {
					changed(e);
				}

				// Stored verbatim. getCommand places this text right after the profiler path.
				private void changed(DocumentEvent event) {
					options = optionField.getText();
					updateCommand();
				}
			});
		}
	}

	/**
	 * Holds the start-method panel above the filter table and passes the outer dialog's queries
	 * through to them.
	 */
	private class FilterPanel extends JPanel {

		private static final long serialVersionUID = -8503768460928566389L;

		private final FilteredMethodPanel filteredMethodPanel;
		private final StartMethodPanel startMethodPanel;

		private FilterPanel() {
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			setLayout(gb);

			startMethodPanel = new StartMethodPanel();
			startMethodPanel.setBorder(BorderFactory.createTitledBorder("Loging start method."));
			filteredMethodPanel = new FilteredMethodPanel();
			filteredMethodPanel.setBorder(BorderFactory.createTitledBorder("Filter method"));

			cons.fill = GridBagConstraints.HORIZONTAL;
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.weightx = 1.0;
			cons.weighty = 0.0;
			gb.setConstraints(startMethodPanel, cons);
			add(startMethodPanel);

			// Only the filter panel grows vertically. The start-method panel keeps its preferred
			// height at the top.
			cons.fill = GridBagConstraints.BOTH;
			cons.weighty = 1.0;
			cons.gridx = 0;
			gb.setConstraints(filteredMethodPanel, cons);
			add(filteredMethodPanel);
		}

		public boolean recordFilteredMethods() {
			return filteredMethodPanel.recordFilteredMethods();
		}

		public List<Method> getFilteredMethods() {
			return filteredMethodPanel.getFilteredMethods();
		}

		public Method getStartMethod() {
			return startMethodPanel.getStartMethod();
		}
	}

	/**
	 * Shows a one-row table with the method at which logging starts. The row can be edited only
	 * while the check box is on.
	 */
	private class StartMethodPanel extends JPanel implements MethodEntryListener {

		private static final long serialVersionUID = -2298975761745442553L;

		private final JTable startMethodTable;
		private final JCheckBox startMethodCheck;
		private final JButton setButton;
		private final MethodEntryDialog methodEntry;

		private StartMethodPanel() {
			methodEntry = new MethodEntryDialog(this);
			startMethodCheck = new JCheckBox("Set loging start method.");
			MethodTableModel model = new MethodTableModel();
			// Placeholder row "*", "*", "*". With the box on and no method set, getStartMethod
			// returns this wildcard method.
			model.addMethod(new Method("*", "*", "*"));
			startMethodTable = new JTable(model);
			JScrollPane tableScroll = new JScrollPane(startMethodTable);
			tableScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			startMethodTable.setRowSelectionAllowed(false);
			startMethodTable.setCellSelectionEnabled(false);
			setButton = new JButton("Set");
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			setLayout(gb);
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.gridx = 0;
			cons.gridwidth = 3;
			cons.weightx = 1.0;
			gb.setConstraints(startMethodCheck, cons);
			add(startMethodCheck);
			cons.fill = GridBagConstraints.BOTH;
			cons.weighty = 1.0;
			gb.setConstraints(tableScroll, cons);
			add(tableScroll);
			cons.fill = GridBagConstraints.NONE;
			cons.weightx = 0.0;
			cons.gridwidth = 1;
			cons.gridx = 3;
			cons.gridy = 1;
			gb.setConstraints(setButton, cons);
			add(setButton);
			// Sized to show a single row. Both scroll bars are disabled.
			tableScroll.setMaximumSize(new Dimension(100, 33));
			tableScroll.setMinimumSize(new Dimension(100, 33));
			startMethodTable.setBackground(Color.LIGHT_GRAY);
			// The table stays grey and the Set button disabled until the check box is selected.
			setButton.setEnabled(false);

			setButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					methodEntry.setVisible(true);
				}
			});

			startMethodCheck.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					boolean selected = startMethodCheck.isSelected();
					setButton.setEnabled(selected);
					if (selected) {
						startMethodTable.setBackground(Color.WHITE);
					} else {
						startMethodTable.setBackground(Color.LIGHT_GRAY);
					}
				}
			});
		}

		/**
		 * Replaces the single row with the entered method. A table that somehow held more than one
		 * row is left unchanged.
		 */
		public void entry(Method method) {
			MethodTableModel model = (MethodTableModel) startMethodTable.getModel();
			if (model.size() == 0) {
				model.add(method);
			} else if (model.size() == 1) {
				model.delete(0);
				model.add(method);
			}
		}

		/**
		 * Returns the row only when the box is on, exactly one row exists and at least one part is
		 * non-empty. Every other case gives null.
		 */
		public Method getStartMethod() {
			if (!startMethodCheck.isSelected()) {
				return null;
			}
			MethodTableModel model = (MethodTableModel) startMethodTable.getModel();
			if (model.size() != 1) {
				return null;
			}
			Method method = model.getMethods().get(0);
			if (method.getPackageName().equals("") && method.getClassName().equals("")
					&& method.getMethodName().equals("")) {
				return null;
			}
			return method;
		}
	}

	/**
	 * Table of package, class and method filters with Add, Edit and Del buttons. A check box turns
	 * filtering off as a whole.
	 */
	private class FilteredMethodPanel extends JPanel implements MethodEntryListener {

		private static final long serialVersionUID = -1473730684319366766L;

		/**
		 * Tell entry() whether the shared MethodEntryDialog result should append a row or replace
		 * the selected one.
		 */
		private final int ADD_MODE = 0;
		private final int EDIT_MODE = 1;

		private final JCheckBox libraryCheck;
		private final JCheckBox filterCheck;
		private final JTable filteredMethodTable;
		private final JButton addButton;
		private final JButton deleteButton;
		private final JButton editButton;
		private final MethodEntryDialog methodEntry;

		/**
		 * Set by the Add or Edit handler just before the modal entry dialog opens, and read when
		 * its OK button calls entry().
		 */
		private int entryMode;

		private FilteredMethodPanel() {
			methodEntry = new MethodEntryDialog(this);
			entryMode = ADD_MODE;
			List<Method> defaultFilteredMethods = new ArrayList<Method>();
			// By default, every package whose name starts with java, javax, sun, org or com is
			// filtered.
			defaultFilteredMethods.add(new Method("java*", "*", "*"));
			defaultFilteredMethods.add(new Method("javax*", "*", "*"));
			defaultFilteredMethods.add(new Method("sun*", "*", "*"));
			defaultFilteredMethods.add(new Method("org*", "*", "*"));
			defaultFilteredMethods.add(new Method("com*", "*", "*"));
			filteredMethodTable = new JTable(new MethodTableModel(defaultFilteredMethods));
			JScrollPane tableScroll = new JScrollPane(filteredMethodTable);
			addButton = new JButton("Add");
			deleteButton = new JButton("Del");
			editButton = new JButton("Edit");
			filterCheck = new JCheckBox("Filter method calls.", true);
			libraryCheck = new JCheckBox("Record only called by a non filtered method.", false);
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			setLayout(gb);
			cons.fill = GridBagConstraints.NONE;
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.gridx = 0;
			cons.gridy = 0;
			cons.weightx = 1.0;
			gb.setConstraints(filterCheck, cons);
			add(filterCheck);
			cons.gridy = 1;
			gb.setConstraints(libraryCheck, cons);
			add(libraryCheck);
			cons.fill = GridBagConstraints.BOTH;
			cons.gridy = 2;
			cons.gridwidth = 3;
			cons.gridheight = 3;
			cons.weightx = 1.0;
			cons.weighty = 1.0;
			gb.setConstraints(tableScroll, cons);
			add(tableScroll);
			cons.fill = GridBagConstraints.NONE;
			cons.gridx = 3;
			cons.gridwidth = 1;
			cons.gridheight = 1;
			cons.weightx = 0.0;
			cons.weighty = 0.0;
			gb.setConstraints(addButton, cons);
			add(addButton);
			cons.gridy = 3;
			gb.setConstraints(editButton, cons);
			add(editButton);
			cons.gridy = 4;
			gb.setConstraints(deleteButton, cons);
			add(deleteButton);

			// Add clears the entry dialog so it opens with the defaults and not with the last
			// edited method.
			addButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					entryMode = ADD_MODE;
					methodEntry.clear();
					methodEntry.setVisible(true);
				}
			});

			// Edit loads the selected row into the dialog. entry() later replaces that same row.
			editButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					entryMode = EDIT_MODE;
					int index = filteredMethodTable.getSelectedRow();
					methodEntry.setMethod(((MethodTableModel) filteredMethodTable.getModel()).getMethod(index));
					methodEntry.setVisible(true);
				}
			});

			deleteButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					int index = filteredMethodTable.getSelectedRow();
					((MethodTableModel) filteredMethodTable.getModel()).delete(index);
				}
			});

			// Unticking disables the buttons, the secondary check box and the table, and clears
			// the selection. getFilteredMethods then returns an empty list.
			filterCheck.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					boolean selected = filterCheck.isSelected();
					libraryCheck.setEnabled(selected);
					addButton.setEnabled(selected);
					deleteButton.setEnabled(selected);
					editButton.setEnabled(selected);
					filteredMethodTable.setEnabled(selected);
					if (selected) {
						filteredMethodTable.setBackground(Color.WHITE);
					} else {
						filteredMethodTable.getSelectionModel().clearSelection();
						filteredMethodTable.setBackground(Color.LIGHT_GRAY);
					}
				}
			});
		}

		public boolean recordFilteredMethods() {
			return libraryCheck.isSelected();
		}

		/**
		 * Returns the model's list when filtering is on, or a new empty list otherwise.
		 */
		public List<Method> getFilteredMethods() {
			if (!filterCheck.isSelected()) {
				return new ArrayList<Method>();
			}
			return ((MethodTableModel) filteredMethodTable.getModel()).getMethods();
		}

		/**
		 * Called from the entry dialog's OK handler. It uses the mode set by whichever button
		 * opened the dialog.
		 */
		public void entry(Method method) {
			if (entryMode == ADD_MODE) {
				((MethodTableModel) filteredMethodTable.getModel()).add(method);
			} else if (entryMode == EDIT_MODE) {
				((MethodTableModel) filteredMethodTable.getModel()).set(filteredMethodTable.getSelectedRow(), method);
			}
		}
	}

	/*
	 * ================================ DIALOG For Entering Method
	 * ================================
	 */

	private class MethodEntryDialog extends JDialog {

		private static final long serialVersionUID = 8339236216881801386L;

		/**
		 * Input form for one package/class/method triple. Each part starts as "*", meaning any.
		 * The owner of the entered value is whichever listener was passed at construction.
		 */
		private final CheckTextFieldPanel packageCheck = new CheckTextFieldPanel("Specify target package", "*");
		private final CheckTextFieldPanel classCheck = new CheckTextFieldPanel("Specify target class", "*");
		private final CheckTextFieldPanel methodCheck = new CheckTextFieldPanel("Specify target emthod", "*");

		private final MethodEntryListener listener;

		/**
		 * Modal child of ProfileDialog. setVisible(true) blocks the calling button handler until
		 * OK or Cancel hides the dialog.
		 */
		private MethodEntryDialog(MethodEntryListener listener) {
			super(ProfileDialog.this, "Set Target Method", true);
			this.listener = listener;
			packageCheck.setBorder(BorderFactory.createTitledBorder("Package"));
			classCheck.setBorder(BorderFactory.createTitledBorder("Class"));
			methodCheck.setBorder(BorderFactory.createTitledBorder("Method"));
			JButton okButton = new JButton("OK");
			JButton cancelButton = new JButton("Cancel");
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			setLayout(gb);
			cons.fill = GridBagConstraints.HORIZONTAL;
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.gridx = 0;
			cons.gridwidth = 2;
			cons.weightx = 1.0;
			gb.setConstraints(packageCheck, cons);
			add(packageCheck);
			gb.setConstraints(classCheck, cons);
			add(classCheck);
			gb.setConstraints(methodCheck, cons);
			add(methodCheck);
			cons.weighty = 1.0;
			cons.gridwidth = 1;
			cons.fill = GridBagConstraints.NONE;
			cons.anchor = GridBagConstraints.CENTER;
			gb.setConstraints(okButton, cons);
			add(okButton);
			cons.gridx = 1;
			gb.setConstraints(cancelButton, cons);
			add(cancelButton);
			pack();

			// Hides the dialog first, then sends the trimmed texts as a new Method to the
			// listener. Cancel only hides, so the listener is not called.
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					setVisible(false);
					ProfileDialog.MethodEntryDialog.this.listener.entry(new Method(packageCheck.getText().trim(),
							classCheck.getText().trim(), methodCheck.getText().trim()));
				}
			});

			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					setVisible(false);
				}
			});
		}

		/**
		 * Like the outer dialog, this one re-centres on the main frame each time it is shown.
		 */
		public void setVisible(boolean b) {
			if (b) {
				setLocationRelativeTo(owner);
			}
			super.setVisible(b);
		}

		public void clear() {
			getPackageCheck().clear();
			getClassCheck().clear();
			getMethodCheck().clear();
		}

		/**
		 * Loads an existing method for editing. It calls check() and selected() on each part whose
		 * value is not "*", then fills in all three texts.
		 */
		public void setMethod(Method method) {

			clear();
			if (!method.getPackageName().equals("*")) {
				getPackageCheck().check();
				getPackageCheck().selected();
			}
			if (!method.getClassName().equals("*")) {
				getClassCheck().check();
				getClassCheck().selected();
			}
			if (!method.getMethodName().equals("*")) {
				getMethodCheck().check();
				getMethodCheck().selected();
			}
			getPackageCheck().setText(method.getPackageName());
			getClassCheck().setText(method.getClassName());
			getMethodCheck().setText(method.getMethodName());
		}

		public CheckTextFieldPanel getClassCheck() {
			return classCheck;
		}

		public CheckTextFieldPanel getMethodCheck() {
			return methodCheck;
		}

		public CheckTextFieldPanel getPackageCheck() {
			return packageCheck;
		}
	}

	/**
	 * Callback from MethodEntryDialog's OK button. Both StartMethodPanel and FilteredMethodPanel
	 * implement it, and each decides how the new method replaces or extends its table.
	 */
	private interface MethodEntryListener {

		public void entry(Method method);
	}
}
