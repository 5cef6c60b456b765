/*
 * Builds the application's single main window, which shows logged call trees as sequence diagrams.
 * The window holds a diagram tab pane over an information tab pane, with a sequence map canvas
 * beside them, and menus to load, save, print, sort, compact, search and filter. Loading goes
 * through loadFile, which checks a file's first bytes to choose a binary or text parser, hands the
 * file to LogLoader and opens one diagram tab per loaded call tree. Save, sort and compaction act
 * on the selected tab's diagram. The compaction actions share one progress dialog fed by a worker
 * thread. The file chooser's current directory is where a binary log's Index.dat is looked for.
 */
package bralazo.gui;

import bralazo.LanguageType;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeGroup;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.filter.gui.FilterDialog;
import bralazo.diagram.sequencediagram.gui.InformationTabbedPane;
import bralazo.diagram.sequencediagram.gui.SearchDialog;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramTabbedPane;
import bralazo.diagram.sequencediagram.gui.SequenceMapCanvas;
import bralazo.diagram.sequencediagram.printer.SequenceDiagramPrinter;
import bralazo.logcompactor.CompactorThread;
import bralazo.logcompactor.LoopCompactorThread;
import bralazo.logcompactor.RecursiveCallCompactorThread;
import bralazo.logcompactor.foldrule.MethodMissingLoopRule;
import bralazo.logcompactor.foldrule.ObjectDifferenceLoopRule;
import bralazo.logcompactor.foldrule.SimpleLoopRule;
import bralazo.logcompactor.gui.LogTextAreaFrame;
import bralazo.logloader.BinaryLogFile;
import bralazo.logloader.DefaultBinaryLogParser;
import bralazo.logloader.DefaultLogParser;
import bralazo.logloader.LogLoader;
import bralazo.logloader.TextLogFile;
import bralazo.node.comparator.NodeTreeComparator;
import bralazo.profiler.gui.ProfileDialog;
import bralazo.utility.LineTextFieldPanel;
import bralazo.utility.MyFileFilter;
import bralazo.utility.ProgressDialog;
import bralazo.utility.ProgressListener;
import bralazo.utility.StringMaker;
import bralazo.viewer.SequenceObjectSorter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Only one instance exists: the constructor is private and the instance is made when the class is
 * initialised, so every caller of getInstance gets the same window, dialogs and chooser.
 */
public class MainFrame extends JFrame {

    private static final long serialVersionUID = -6385601153621180051L;

    /**
     * Owned by this frame and created in the constructor. Every compaction action registers it as
     * a progress listener, shows it, and hides it when the run reports its end. Other code can
     * reach it through getProgressDialog.
     */
    private final ProgressDialog progressDialog;

    private final SearchDialog searchDialog = new SearchDialog();

    private final VersionDialog versionDialog = new VersionDialog();

    private final LogTextAreaFrame logWindow = new LogTextAreaFrame();

    /**
     * These panes and the canvas are obtained through their getInstance methods rather than built
     * here; this frame only places them in its layout.
     */
    private final InformationTabbedPane informationTab = InformationTabbedPane.getInstance();

    private final SequenceDiagramTabbedPane diagramTab = SequenceDiagramTabbedPane.getInstance();

    private final SequenceMapCanvas mapCanvas = SequenceMapCanvas.getInstance();

    /**
     * Starts in the working directory. After a choice, its current directory is also where
     * loadFile looks for Index.dat when a file turns out to be binary, so the Load handler sets it
     * to a chosen directory before loading from it.
     */
    private final JFileChooser fileChooser = new JFileChooser(".");

    /**
     * Built after the JFrame constructor has run, as every instance field initialiser is, so the
     * dialog can take this frame as its owner.
     */
    private final CompressedLogLoadDialog compressedLogLoadDailog = new CompressedLogLoadDialog();

    /**
     * Share of the usable screen width given to the diagram and information panes; the map canvas
     * gets the remainder, 1.0 minus this rate.
     */
    private double diagramWidthRate = 0.9;

    /**
     * Share of the usable screen height given to the diagram pane; the information pane gets the
     * remainder, and the map canvas takes the full height.
     */
    private double diagramHeigthRate = 0.85;

    /**
     * Created when the class is initialised, on whichever thread first touches MainFrame, so all
     * Swing components of the window are built at that moment.
     */
    private static final MainFrame singleton = new MainFrame();

    /**
     * Lays out the panes, sizes them from the screen, builds the menus and wires each item to its
     * action. Nothing is shown here; the caller packs and shows the frame.
     */
    private MainFrame() {
        super("Bralazo");
        // Ctrl+F opens the search dialog. The bindings are installed on the outer split pane with
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the shortcut works while focus is anywhere inside
        // the diagram, information or map panes.
        final InputMap input = new InputMap();
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Event.CTRL_MASK), "search");
        final ActionMap action = new ActionMap();
        action.put("search", new AbstractAction() {
            private static final long serialVersionUID = 2965028718207834883L;

            @Override
            public void actionPerformed(final ActionEvent event) {
                MainFrame.this.searchDialog.setVisible(true);
            }
        });
        this.progressDialog = new ProgressDialog(this);

        // Directories can be picked as well as files; the Load handler treats a chosen directory
        // as a batch and loads each .log file in it.
        this.fileChooser.setFileFilter(new MyFileFilter(new String[] { "log" }));
        this.fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        final JSplitPane informationSplit = new JSplitPane();
        informationSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
        informationSplit.setDividerSize(2);
        // When the window is resized, the diagram pane gets 90 percent of the extra height and the
        // information pane the rest.
        informationSplit.setResizeWeight(0.9);
        informationSplit.setLeftComponent(this.diagramTab);
        informationSplit.setRightComponent(this.informationTab);

        final JScrollPane mapScroll = new JScrollPane(this.mapCanvas);
        // The canvas is handed the scroll pane that displays it.
        this.mapCanvas.setScrollPane(mapScroll);
        final JSplitPane mapSplit = new JSplitPane();
        // In the horizontal split, 80 percent of extra width goes to the diagram and information
        // panes and the rest to the map canvas.
        mapSplit.setResizeWeight(0.8);
        mapSplit.setDividerSize(2);
        mapSplit.setLeftComponent(informationSplit);
        mapSplit.setRightComponent(mapScroll);
        mapSplit.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, input);
        mapSplit.setActionMap(action);

        final Dimension screenSize = getToolkit().getScreenSize();
        // The usable area is the screen minus 15 pixels of width and 90 of height. For a 1920x1080
        // screen that is 1905x990, giving a 1714x841 diagram pane, a 1714x148 information pane and
        // a 190x990 map canvas after the int casts truncate.
        screenSize.setSize(screenSize.getWidth() - 15.0, screenSize.getHeight() - 90.0);
        this.diagramTab.setPreferredSize(new Dimension((int) (screenSize.getWidth() * this.diagramWidthRate), (int) (screenSize
                .getHeight() * this.diagramHeigthRate)));
        this.informationTab.setPreferredSize(new Dimension((int) (screenSize.getWidth() * this.diagramWidthRate),
                (int) (screenSize.getHeight() * (1.0 - this.diagramHeigthRate))));
        this.mapCanvas.setPreferredSize(new Dimension((int) (screenSize.getWidth() * (1.0 - this.diagramWidthRate)), (int) screenSize
                .getHeight()));
        // Moves both dividers to match the preferred sizes just set, inner split first so the
        // outer split sees its final preferred size.
        informationSplit.resetToPreferredSizes();
        mapSplit.resetToPreferredSizes();

        final Container cp = getContentPane();
        cp.add(mapSplit);

        final JMenuBar menuBar = new JMenuBar();
        final JMenu fileMenu = new JMenu("File");
        final JMenuItem saveMenuItem = new JMenuItem("Save log");
        final JMenuItem loadMenuItem = new JMenuItem("Load");
        final JMenuItem loadCompressedMenuItem = new JMenuItem("Load compressed log");
        final JMenuItem printMenuItem = new JMenuItem("Print");
        fileMenu.add(saveMenuItem);
        fileMenu.add(loadMenuItem);
        fileMenu.add(loadCompressedMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(printMenuItem);
        fileMenu.addSeparator();
        final JMenuItem profileMenuItem = new JMenuItem("Profile");
        fileMenu.add(profileMenuItem);
        menuBar.add(fileMenu);

        final JMenu editMenu = new JMenu("Edit");
        final JMenu sortMenu = new JMenu("Sort");
        editMenu.add(sortMenu);
        final JMenuItem sortAppearIndex = new JMenuItem("appearance index");
        sortMenu.add(sortAppearIndex);
        final JMenuItem sortClassName = new JMenuItem("class name");
        sortMenu.add(sortClassName);
        final JMenuItem sortId = new JMenuItem("object id");
        sortMenu.add(sortId);
        menuBar.add(editMenu);

        // Compression is a submenu of Edit, next to Sort, Search and Filter; its items are wired
        // further down.
        final JMenu conpactionMenu = new JMenu("Compression");
        final JMenuItem foldMenuItem = new JMenuItem("Simple loop");
        conpactionMenu.add(foldMenuItem);
        conpactionMenu.addSeparator();
        final JMenuItem anotherObjectMenuItem = new JMenuItem("Object difference loop");
        conpactionMenu.add(anotherObjectMenuItem);
        conpactionMenu.addSeparator();
        final JMenuItem includeLoopMenuItem = new JMenuItem("Method missing loop");
        conpactionMenu.add(includeLoopMenuItem);
        conpactionMenu.addSeparator();
        final JMenuItem recursiveMenuItem = new JMenuItem("Recursive call");
        conpactionMenu.add(recursiveMenuItem);
        editMenu.add(conpactionMenu);

        final JMenuItem searchMenuItem = new JMenuItem("Search");
        editMenu.add(searchMenuItem);

        final JMenuItem filterMenuItem = new JMenuItem("Filter");
        editMenu.add(filterMenuItem);

        final JMenu windowMenu = new JMenu("Window");
        final JMenuItem logWindowItem = new JMenuItem("Show a Textual View");
        windowMenu.add(logWindowItem);
        menuBar.add(windowMenu);

        final JMenu helpMenu = new JMenu("Help");
        final JMenuItem versionMenuItem = new JMenuItem("Version");
        helpMenu.add(versionMenuItem);
        menuBar.add(helpMenu);

        this.setJMenuBar(menuBar);

        saveMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                saveLog();
            }
        });

        loadMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                // Nothing happens unless the user approves the dialog; a cancelled or closed
                // chooser leaves everything as it was.
                if (MainFrame.this.fileChooser.showOpenDialog(MainFrame.this) == JFileChooser.APPROVE_OPTION) {
                    // The file is rebuilt from the chooser's current directory and the bare name
                    // of the selection.
                    final File selectedFile = new File(MainFrame.this.fileChooser.getCurrentDirectory(), MainFrame.this.fileChooser
                            .getSelectedFile().getName());

                    if (selectedFile.isDirectory()) {
                        final File[] files = selectedFile.listFiles();

                        final List<File> logFiles = new LinkedList<File>();
                        for (int i = 0; i < files.length; i++) {
                            final File file = files[i];
                            // The extension is the text after the last dot, or the whole name when
                            // there is none: "a.b.log" gives "log", while "README" gives "README"
                            // and is skipped.
                            final String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
                            if (extension.equals("log")) {
                                logFiles.add(file);
                            } else if (extension.equals("dat")) {
                            }
                        }

                        // Each log is loaded as a single chosen file is. The chosen directory
                        // becomes the chooser's directory, where loadFile looks for Index.dat.
                        MainFrame.this.fileChooser.setCurrentDirectory(selectedFile);
                        // Files are loaded one by one on the event thread, each through the same
                        // path as a single chosen file. A file shorter than 16 bytes adds no tab,
                        // and the others still load.
                        for (final File file : logFiles) {
                            MainFrame.this.loadFile(file, -1, -1, null);
                        }
                        return;
                    } else {
                        // Passes -1 for both range bounds and no external thread file, which only
                        // the text branch of loadFile uses.
                        MainFrame.this.loadFile(selectedFile, -1, -1, null);
                    }

                }
            }
        });

        loadCompressedMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // The dialog is modal, so this call returns only after OK or Cancel hides it.
                MainFrame.this.compressedLogLoadDailog.setVisible(true);
            }
        });

        printMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                SequenceDiagramPrinter.printCurrentDiagram(0.2);
            }
        });

        sortAppearIndex.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                // Each sort item does nothing without a selected diagram. Otherwise it reorders
                // that model's objects with the matching SequenceObjectSorter comparator.
                if (MainFrame.this.diagramTab.getSelectedDiagram() == null) {
                    return;
                }
                MainFrame.this.diagramTab.getSelectedDiagram().getModel().sortObject(
                        SequenceObjectSorter.getSorter(SequenceObjectSorter.COMPARE_APPEARANCE));
            }
        });

        sortClassName.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                if (MainFrame.this.diagramTab.getSelectedDiagram() == null) {
                    return;
                }
                MainFrame.this.diagramTab.getSelectedDiagram().getModel().sortObject(
                        SequenceObjectSorter.getSorter(SequenceObjectSorter.COMPARE_CLASS_NAME));
            }
        });

        sortId.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                if (MainFrame.this.diagramTab.getSelectedDiagram() == null) {
                    return;
                }
                MainFrame.this.diagramTab.getSelectedDiagram().getModel().sortObject(
                        SequenceObjectSorter.getSorter(SequenceObjectSorter.COMPARE_ID));
            }
        });

        foldMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                if (MainFrame.this.diagramTab.getSelectedDiagram() == null) {
                    return;
                }
                final SequenceDiagramModel model = MainFrame.this.diagramTab.getSelectedDiagram().getModel();
                // The static flag is set before every compaction and never reset in this class, so
                // it stays true for every later NodeTreeComparator use in the program.
                NodeTreeComparator.compareNotEndedNode = true;
                // A simple-loop rule built with 5 is applied to the model's call tree, starting
                // from the model's target node and target node list.
                final CompactorThread thread = new LoopCompactorThread(new SimpleLoopRule(5), model.getCallTree(), model
                        .getTargetNode(), model.getTargetNodeList());
                // Both listeners are registered before start() so no progress report is missed.
                // The second one hides the dialog on the event thread once value reaches max.
                thread.addProgressListener(MainFrame.this.progressDialog);
                thread.addProgressListener(new ProgressListener() {
                    public void progress(final int value, final int max) {
                        // A report with value equal to max is taken as the end of the run. The
                        // hide is posted to the event thread because the report may arrive on the
                        // worker thread.
                        if (value == max) {
                            SwingUtilities.invokeLater(() -> MainFrame.this.progressDialog.setVisible(false));
                        }
                    }
                });
                // The worker starts from the event queue, which the modal dialog pumps once it is
                // shown, so its end always finds the dialog visible and closes it.
                SwingUtilities.invokeLater(thread::start);

                MainFrame.this.progressDialog.setVisible(true);
            }
        });

        // Same flow as Simple loop, differing only in the rule, an ObjectDifferenceLoopRule built
        // with 5.
        anotherObjectMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                if (MainFrame.this.diagramTab.getSelectedDiagram() == null) {
                    return;
                }
                final SequenceDiagramModel model = MainFrame.this.diagramTab.getSelectedDiagram().getModel();
                NodeTreeComparator.compareNotEndedNode = true;
                final CompactorThread thread = new LoopCompactorThread(new ObjectDifferenceLoopRule(5), model.getCallTree(), model
                        .getTargetNode(), model.getTargetNodeList());
                thread.addProgressListener(MainFrame.this.progressDialog);
                thread.addProgressListener(new ProgressListener() {
                    public void progress(final int value, final int max) {
                        if (value == max) {
                            SwingUtilities.invokeLater(() -> MainFrame.this.progressDialog.setVisible(false));
                        }
                    }
                });
                SwingUtilities.invokeLater(thread::start);

                MainFrame.this.progressDialog.setVisible(true);
            }
        });

        // Same flow again, with a MethodMissingLoopRule built with 5.
        includeLoopMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                if (MainFrame.this.diagramTab.getSelectedDiagram() == null) {
                    return;
                }
                final SequenceDiagramModel model = MainFrame.this.diagramTab.getSelectedDiagram().getModel();
                NodeTreeComparator.compareNotEndedNode = true;
                final CompactorThread thread = new LoopCompactorThread(new MethodMissingLoopRule(5), model.getCallTree(), model
                        .getTargetNode(), model.getTargetNodeList());
                thread.addProgressListener(MainFrame.this.progressDialog);
                thread.addProgressListener(new ProgressListener() {
                    public void progress(final int value, final int max) {
                        if (value == max) {
                            SwingUtilities.invokeLater(() -> MainFrame.this.progressDialog.setVisible(false));
                        }
                    }
                });
                SwingUtilities.invokeLater(thread::start);

                MainFrame.this.progressDialog.setVisible(true);
            }
        });

        recursiveMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                if (MainFrame.this.diagramTab.getSelectedDiagram() == null) {
                    return;
                }
                final SequenceDiagramModel model = MainFrame.this.diagramTab.getSelectedDiagram().getModel();
                NodeTreeComparator.compareNotEndedNode = true;
                // Recursive-call compaction takes only the call tree, not the target node and node
                // list the loop compactors work from.
                final CompactorThread thread = new RecursiveCallCompactorThread(model.getCallTree());
                thread.addProgressListener(MainFrame.this.progressDialog);
                thread.addProgressListener(new ProgressListener() {
                    public void progress(final int value, final int max) {
                        if (value == max) {
                            SwingUtilities.invokeLater(() -> MainFrame.this.progressDialog.setVisible(false));
                        }
                    }
                });
                SwingUtilities.invokeLater(thread::start);

                MainFrame.this.progressDialog.setVisible(true);
            }
        });

        logWindowItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Shows the textual view window created with this frame; its content is managed by
                // LogTextAreaFrame.
                MainFrame.this.logWindow.setVisible(true);
            }
        });

        searchMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                MainFrame.this.searchDialog.setVisible(true);
            }
        });

        filterMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // The filter and profile dialogs are obtained through getInstance each time rather
                // than held in fields of this frame.
                FilterDialog.getInstance().setVisible(true);
            }
        });

        versionMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                MainFrame.this.versionDialog.setVisible(true);
            }
        });

        profileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                ProfileDialog.getInstance().setVisible(true);
            }
        });
    }

    /**
     * Returns the instance built at class initialisation.
     */
    public static MainFrame getInstance() {
        return MainFrame.singleton;
    }

    /**
     * Standalone start: closing the window ends the JVM, and pack sizes the window from the
     * preferred sizes set in the constructor.
     */
    public static void main(final String[] args) {
        final MainFrame frame = MainFrame.getInstance();
        frame.setInprocess(false);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Chooses what closing the window does by adding one window listener per call. In-process, the
     * diagram tab pane is emptied and the frame's default close operation then applies.
     * Standalone, System.exit(0) ends the JVM.
     */
    public void setInprocess(final boolean inProcess) {
        if (inProcess) {
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent e) {
                    MainFrame.this.diagramTab.removeAll();
                }
            });
        } else {
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent e) {
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Collects Graphviz edge lines, one per call node that has a call parent, in the form "parent"
     * -> "child". Each label is the full class name, a DOT line break and the node's ids as
     * StringMaker formats them in brackets. The walk descends through the whole node list depth
     * first.
     */
    public void graphvizTest(final NodeList list, final Collection<String> edges) {
        final CallTreeIterator it = list.nodeIterator();
        while (it.hasNext()) {
            final Node node = it.nextNode();
            if (node instanceof CallNode && ((CallNode) node).getCallParent() != null) {
                final CallNode call = (CallNode) node;
                final CallNode parent = call.getCallParent();
                final StringBuffer buffer = new StringBuffer();
                // For a parent a.B and child c.D this produces "a.B\n[X]" -> "c.D\n[Y]", where X
                // and Y are the IntSetToString forms of their id sets.
                buffer.append("\"" + parent.getFullClassName() + "\\n[" + StringMaker.IntSetToString(parent.getId()) + "]" + "\"");
                buffer.append(" -> ");
                buffer.append("\"" + call.getFullClassName() + "\\n[" + StringMaker.IntSetToString(call.getId()) + "]" + "\"");
                // Edge strings are interned and added to the caller's collection; if that
                // collection is a Set, repeated edges collapse into one.
                edges.add(buffer.toString().intern());
                // Both branches recurse into the children, so call nodes below nodes that are not
                // calls, or below top-level calls, are still reached.
                graphvizTest(node.getChildren(), edges);
            } else {
                graphvizTest(node.getChildren(), edges);
            }
        }
    }

    public ProgressDialog getProgressDialog() {
        return this.progressDialog;
    }

    /**
     * Writes the selected diagram's call tree as indented-free nested text to a file the user
     * picks. Nothing is written if the dialog is cancelled.
     */
    private void saveLog() {
        if (this.fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Built like the Load handler's file: the chooser's current directory plus the bare
            // selected name.
            final File selectedFile = new File(this.fileChooser.getCurrentDirectory(), this.fileChooser.getSelectedFile().getName());
            try {
                // The diagram is looked up before the writer is opened, so with no diagram selected
                // the file is neither created nor truncated. The writer is closed also on an error.
                final CallTree tree = SequenceDiagramTabbedPane.getInstance().getSelectedDiagram().getModel().getCallTree();
                try (final BufferedWriter br = new BufferedWriter(new FileWriter(selectedFile))) {
                    saveLog(br, tree.getTopNodeList().nodeIterator());
                }
            } catch (final IOException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "File can not save.", "Error.", JOptionPane.ERROR_MESSAGE);
            } catch (final NullPointerException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "No diagram is selected.", "Error.", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes one line per call node, "returnType package.Class(ids).method(argTypes){", then its
     * children, then a closing "}". Nodes that are not calls write nothing, but their children are
     * still written at the same level. For ids {3,7}, return type void, package p, class A, method
     * m and argument types int and String, the opening line is "void p.A(3,7).m(int,String){".
     */
    private void saveLog(final BufferedWriter br, final CallTreeIterator it) throws IOException {
        while (it.hasNext()) {
            final Node node = it.nextNode();
            if (node instanceof CallNode) {
                final CallNode call = (CallNode) node;
                StringBuffer buffer = new StringBuffer();
                // Ids are joined with commas in the order the set's iterator yields them.
                final Set<Integer> ids = call.getId();
                Iterator<Integer> it2 = ids.iterator();
                while (it2.hasNext()) {
                    buffer.append(it2.next() + ",");
                }
                // Drops the trailing comma left by the loop above.
                final String idString = buffer.substring(0, buffer.length() - 1);

                buffer = new StringBuffer();
                final String[] types = call.getArgmentTypeNames();
                for (int i = 0; i < types.length; i++) {
                    buffer.append(types[i] + ",");
                }

                // With no argument types the parentheses stay empty, as in "m()"; the substring is
                // only taken when there is a comma to drop.
                String arguments = "";
                if (types.length > 0) {
                    arguments = buffer.substring(0, buffer.length() - 1);
                }

                br.write(call.getReturnTypeName() + " " + call.getPackageName() + "." + call.getClassName() + "(" + idString + ")." + call
                        .getMethodName() + "(" + arguments + "){");
                br.newLine();
            }

            // Children are written by a nested call between the opening line and the closing
            // brace, which is what makes the output nest.
            if (it.hasChildren()) {
                saveLog(br, it.nextIterator());
            }

            if (node instanceof CallNode) {
                br.write("}");
                br.newLine();
            }

        }
    }

    /**
     * Modal dialog for loading a binary log with an index file the user names explicitly. Each
     * file comes from its "..." button or from the path typed in its field, and OK loads the log
     * and opens one tab per call tree.
     */
    private class CompressedLogLoadDialog extends JDialog {

        private static final long serialVersionUID = 3473280794464838317L;

        /**
         * Kept apart from the frame's chooser, so picking files here does not move the directory
         * loadFile searches for Index.dat.
         */
        private final JFileChooser fileChooser = new JFileChooser(".");

        private final LineTextFieldPanel indexField = new LineTextFieldPanel("");

        private final LineTextFieldPanel logField = new LineTextFieldPanel("");

        private final JFrame frame;

        /**
         * Null until a file is chosen or a typed path is accepted on OK. It is never cleared, so
         * after that, later edits to the text field are ignored in favour of this file.
         */
        private File indexFile = null;

        private File logFile = null;

        /**
         * Built as a field initialiser of MainFrame, before the singleton is assigned, so the
         * frame being built is taken as MainFrame.this.
         */
        private CompressedLogLoadDialog() {
            // The true argument makes the dialog modal, blocking input to the main frame while it
            // is shown.
            super(MainFrame.this, true);
            this.frame = MainFrame.this;

            final JButton okButton = new JButton("OK");
            final JButton cancelButton = new JButton("Cancel");
            final JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            final JButton setIndexButton = new JButton("...");
            final JButton setLogButton = new JButton("...");

            this.indexField.add(setIndexButton);
            this.logField.add(setLogButton);
            this.indexField.setBorder(BorderFactory.createTitledBorder("Set index file."));
            this.logField.setBorder(BorderFactory.createTitledBorder("Set log file."));

            final Container cp = getContentPane();
            final GridBagLayout gb = new GridBagLayout();
            final GridBagConstraints cons = new GridBagConstraints();
            cp.setLayout(gb);

            // Every part sits in column 0; with gridy left at its default each one is placed in
            // the next row, so the rows follow the add order: index, log, buttons.
            cons.anchor = GridBagConstraints.NORTHWEST;
            cons.gridx = 0;
            cons.weightx = 1.0;
            cons.weighty = 0.0;
            gb.setConstraints(this.indexField, cons);
            cp.add(this.indexField);

            gb.setConstraints(this.logField, cons);
            cp.add(this.logField);

            // Only the button row has vertical weight, so extra height goes to it and, with the
            // north-west anchor, the fields stay packed at the top.
            cons.weighty = 1.0;
            gb.setConstraints(buttonPanel, cons);
            cp.add(buttonPanel);

            pack();

            setIndexButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    // The chooser is parented to the main frame rather than to this dialog.
                    if (CompressedLogLoadDialog.this.fileChooser.showOpenDialog(MainFrame.this) == JFileChooser.APPROVE_OPTION) {
                        CompressedLogLoadDialog.this.indexFile = new File(
                                CompressedLogLoadDialog.this.fileChooser.getCurrentDirectory(),
                                CompressedLogLoadDialog.this.fileChooser.getSelectedFile().getName());
                        // The field shows the absolute path of the chosen file.
                        CompressedLogLoadDialog.this.indexField.setText(CompressedLogLoadDialog.this.indexFile.getAbsolutePath());
                    }
                }
            });

            setLogButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    if (CompressedLogLoadDialog.this.fileChooser.showOpenDialog(MainFrame.this) == JFileChooser.APPROVE_OPTION) {
                        CompressedLogLoadDialog.this.logFile = new File(CompressedLogLoadDialog.this.fileChooser.getCurrentDirectory(),
                                CompressedLogLoadDialog.this.fileChooser.getSelectedFile().getName());
                        CompressedLogLoadDialog.this.logField.setText(CompressedLogLoadDialog.this.logFile.getAbsolutePath());
                    }
                }
            });

            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    // Without a chosen file, the typed log path is used. An empty field shows an
                    // error and returns, leaving the dialog open with nothing loaded.
                    if (CompressedLogLoadDialog.this.logFile == null) {
                        final String text = CompressedLogLoadDialog.this.logField.getText();
                        if (text.length() <= 0) {
                            JOptionPane.showMessageDialog(MainFrame.this, "File can not open.", "Error.", JOptionPane.ERROR_MESSAGE);
                            return;
                        } else {
                            CompressedLogLoadDialog.this.logFile = new File(text);
                        }
                    }

                    if (CompressedLogLoadDialog.this.indexFile == null) {
                        final String text = CompressedLogLoadDialog.this.indexField.getText();
                        if (text.length() <= 0) {
                            JOptionPane.showMessageDialog(MainFrame.this, "File can not open.", "Error.", JOptionPane.ERROR_MESSAGE);
                            return;
                        } else {
                            CompressedLogLoadDialog.this.indexFile = new File(text);
                        }
                    }

                    // Unlike loadFile, the index file is the one chosen here, and every tree is
                    // titled by its own name, even a single tree with an empty name.
                    final DefaultBinaryLogParser parser = new DefaultBinaryLogParser(CompressedLogLoadDialog.this.indexFile,
                            LanguageType.JAVA);
                    final BinaryLogFile binaryLogFile = new BinaryLogFile(CompressedLogLoadDialog.this.logFile, LanguageType.JAVA, parser
                            .getPrefferedUnitSize(), parser, false);
                    final CallTreeGroup group = LogLoader.load(binaryLogFile);

                    final int num = group.getCallTreeNum();
                    for (int i = 0; i < num; i++) {
                        final SequenceDiagramModel model = new SequenceDiagramModel(group.getCallTree(i));
                        MainFrame.this.diagramTab.addNewDiagram(model, group.getCallTree(i).getName());
                    }

                    // Hidden only after every tree has been added as a tab.
                    CompressedLogLoadDialog.this.setVisible(false);
                }
            });

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    CompressedLogLoadDialog.this.setVisible(false);
                }
            });

        }

        /**
         * Centres the dialog on the main frame each time it is shown, then shows or hides it as
         * asked.
         */
        @Override
        public void setVisible(final boolean visible) {
            if (visible) {
                setLocationRelativeTo(this.frame);
            }
            super.setVisible(visible);
        }
    }

    /**
     * Loads one log file and adds its call trees as diagram tabs. The range bounds and external
     * thread file are passed on only for text logs; binary logs ignore them.
     */
    public void loadFile(final File selectedFile, final int pbegin, final int pend, final File externalThreadFile) {
        boolean isBinary = false;
        try {
            // Reads the first 16 bytes to tell a binary log from a text one.
            final BufferedInputStream stream = new BufferedInputStream(new FileInputStream(selectedFile));
            final byte[] bytes = new byte[16];
            final int result = stream.read(bytes, 0, 16);
            stream.close();
            // A file with fewer than 16 readable bytes, including an empty one, is skipped
            // silently with no tab and no message.
            if (result != 16) {
                return;
            }
            // The file counts as binary only when its first four bytes are 1, 0, 0 and 0; anything
            // else is read as text.
            if (bytes[0] == 1 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0) {
                isBinary = true;
            }
        } catch (final IOException e) {
        }

        if (isBinary) {
            // The index is always Index.dat in the frame chooser's current directory, not
            // necessarily the directory of the log itself.
            final File indexFile = new File(this.fileChooser.getCurrentDirectory(), "Index.dat");
            if (indexFile == null) {
                return;
            }
            final DefaultBinaryLogParser parser = new DefaultBinaryLogParser(indexFile, LanguageType.JAVA);
            final BinaryLogFile binaryLogFile = new BinaryLogFile(selectedFile, LanguageType.JAVA, parser.getPrefferedUnitSize(), parser,
                    false);
            final CallTreeGroup group = LogLoader.load(binaryLogFile);

            final int num = group.getCallTreeNum();
            // Trees are titled by their own names unless there is exactly one tree with an empty
            // name, which is titled by the file name instead. Three trees give three tabs with
            // their names; one unnamed tree from trace.log gives one tab called trace.log.
            if (num != 1 || !group.getCallTree(0).getName().equals("")) {
                for (int i = 0; i < num; i++) {
                    final SequenceDiagramModel model = new SequenceDiagramModel(group.getCallTree(i));
                    this.diagramTab.addNewDiagram(model, group.getCallTree(i).getName());
                }
                return;
            }
            final SequenceDiagramModel model = new SequenceDiagramModel(group.getCallTree(0));
            this.diagramTab.addNewDiagram(model, selectedFile.getName());
        } else {
            // Text logs are parsed with "\n" as the line separator, and the range bounds and
            // external thread file go to the log file object.
            final DefaultLogParser parser = new DefaultLogParser(LanguageType.JAVA);
            final TextLogFile textLogFile = new TextLogFile(selectedFile, LanguageType.JAVA, "\n", parser, false, pbegin, pend,
                    externalThreadFile);
            final CallTreeGroup group = LogLoader.load(textLogFile);

            final int num = group.getCallTreeNum();
            // Same tab-title rule as for binary logs.
            if (num != 1 || !group.getCallTree(0).getName().equals("")) {
                for (int i = 0; i < num; i++) {
                    final SequenceDiagramModel model = new SequenceDiagramModel(group.getCallTree(i));
                    this.diagramTab.addNewDiagram(model, group.getCallTree(i).getName());
                }
                return;
            }
            final SequenceDiagramModel model = new SequenceDiagramModel(group.getCallTree(0));
            this.diagramTab.addNewDiagram(model, selectedFile.getName());
        }

    }

}
