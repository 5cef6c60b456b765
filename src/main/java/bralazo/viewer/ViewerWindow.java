/*
 * Builds the SWT viewer window for Bralazo trace logs and wires its menus to the diagram tabs. A
 * log file is parsed into a group of call trees, and each tree becomes a SequenceDiagramModel
 * shown in its own tab. createTab lays out each tab's object header, diagram and overview panes,
 * and connects them to one shared drawer and set of sliders. Menu actions (search, filters,
 * compaction, sorting) always act on the selected tab's model, which is found through the view
 * object stored on the tab. Work that runs off the UI thread, such as compaction progress and
 * model changes, is passed back to the UI thread with asyncExec before any widget is touched.
 */
package bralazo.viewer;

import bralazo.LanguageType;
import bralazo.calltree.CallTreeGroup;
import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.logcompactor.CompactorThread;
import bralazo.logcompactor.LoopCompactorThread;
import bralazo.logcompactor.RecursiveCallCompactorThread;
import bralazo.logcompactor.foldrule.MethodMissingLoopRule;
import bralazo.logcompactor.foldrule.ObjectDifferenceLoopRule;
import bralazo.logcompactor.foldrule.SimpleLoopRule;
import bralazo.logloader.DefaultLogParser;
import bralazo.logloader.LogLoader;
import bralazo.logloader.TextLogFile;
import bralazo.logmanager.BralazoProperty;
import bralazo.logmanager.LogFileName;
import bralazo.node.comparator.NodeTreeComparator;
import bralazo.utility.ProgressListener;
import bralazo.utility.SelectionChangeListener;
import bralazo.viewer.filter.FilterChangeListener;
import bralazo.viewer.filter.FilterDialog;
import bralazo.viewer.filter.FilterManager;
import bralazo.viewer.filter.FilterSet;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;

/**
 * The main window class of Bralazo viewer. This class is also a utility class for
 * ViewerWindow functionalities.
 */
public class ViewerWindow {
	/**
	 * Key under which every tab created by createTab stores its SequenceDiagramView. updateAllTabs
	 * and getActiveView read it back with a cast.
	 */
	private static final String KEY_DIAGRAM_VIEW = "BRALAZO_SEQUENCE_DIAGRAM_VIEW";
	/**
	 * Status text shown whenever the selected tab has no model, such as the placeholder tab or no
	 * tab at all.
	 */
	private static final String LABEL_STATUS_OK = "Open a log file from [File]-[Open a log file].";
	private Shell shell;
	private SearchDialog searchDialog;
	private CTabFolder tabFolder;
	/**
	 * Placeholder tab with a null model, shown until the first diagram opens. openNewDiagram
	 * disposes it and sets this field to null.
	 */
	private CTabItem defaultTab;
	/**
	 * Stays hidden except while a compaction thread is reporting progress.
	 */
	private ProgressBar progress;
	/**
	 * A single filter manager serves the whole window. Each diagram's FilterSet is registered with
	 * it under its tab caption and released again when that tab is disposed.
	 */
	private FilterManager filterManager;
	private Label statusLabel;
	/**
	 * One search state object for the window, so its cursor positions are shared by all tabs.
	 */
	private TextSearch search;

	/**
	 * Run the viewer
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Standard SWT event loop: the window is dispatched until its shell is disposed, and then
		// the display is released.
		Display display = new Display();
		ViewerWindow window = new ViewerWindow(display);
		window.shell.open();
		while (!window.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Open a viewer window
	 * 
	 * @param parent
	 *            the parent window
	 * @param file
	 *            the log file to load, or null
	 */
	public static void open(Shell parent, LogFileName file) {
		// A new top-level window is built on the parent's display rather than as a child shell.
		// The given log is then loaded with its phase bounds and thread declaration file.
		ViewerWindow window = new ViewerWindow(parent.getDisplay());
		window.shell.open();

		if (file != null) {
			window.loadFile(new File(file.getLogfile()), file.getPhaseBegin(),
					file.getPhaseEnd(), new File(file.getThreadDecl()));
		}

	}

	/**
	 * ViewerWindow should be constructed from static functions open()/main().
	 * 
	 * @param display
	 *            the display instance.
	 */
	private ViewerWindow(Display display) {
		shell = new Shell(display);
		constructWindow();
	}

	/**
	 * Constructs the window as a child of the given shell.
	 * 
	 * @param parent
	 *            the parent shell of the viewer window.
	 */
	private ViewerWindow(Shell parent) {
		// APPLICATION_MODAL blocks input to the application's other windows while this shell is
		// open.
		shell = new Shell(parent, SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.MAX | SWT.APPLICATION_MODAL);
		constructWindow();
	}

	/**
	 * Construct the whole window.
	 */
	public void constructWindow() {
		// Single column: the tab folder fills the space above a status bar that only grows
		// horizontally.
		shell.setLayout(new GridLayout(1, false));

		filterManager = new FilterManager();

		// constructTabs must run first, because it assigns tabFolder, which the next line uses.
		constructTabs(shell);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite statusbar = new Composite(shell, SWT.NONE);
		statusbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two columns: the status label keeps its natural width and the progress bar takes the
		// rest.
		statusbar.setLayout(new GridLayout(2, false));
		statusLabel = new Label(statusbar, SWT.NONE);
		statusLabel.setText(LABEL_STATUS_OK);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		progress = new ProgressBar(statusbar, SWT.NONE);
		progress.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		progress.setVisible(false);

		// SearchDialog
		search = new TextSearch();
		searchDialog = new SearchDialog(shell);
		// The dialog forwards each search request to TextSearch, which runs it against the
		// selected tab's model.
		searchDialog.setSearchListener(search);

		final Listener searchKeys = new Listener() {
			public void handleEvent(Event e) {
				// F3 repeats the last search. With Shift held, it searches in the opposite
				// direction. Keys go to the focused control, so the display's filter catches them
				// for every control of this window.
				if (e.keyCode == SWT.F3 && e.widget instanceof Control && ((Control) e.widget).getShell() == shell) {
					searchDialog.search((e.stateMask & SWT.SHIFT) == 0);
				}
			}
		};
		// A display-wide filter sees key events before the focused control does. Because it is
		// registered on the display and not the shell, it has to be removed when this window goes
		// away.
		shell.getDisplay().addFilter(SWT.KeyDown, searchKeys);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Removing the filter on dispose stops the display, which can outlive this window
				// when it was opened through open(), from calling into a disposed window.
				e.display.removeFilter(SWT.KeyDown, searchKeys);
			}
		});

		constructMenu();

		shell.setText("Bralazo Viewer");
		shell.pack();
		// The size set here replaces whatever size pack computed, so the window always opens at
		// 640 by 400.
		shell.setSize(640, 400);
	}

	private void constructMenu() {
		// Construct menubar
		Menu menubar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menubar);

		// Construct "File" menu
		MenuItem mnuFile = new MenuItem(menubar, SWT.CASCADE);
		mnuFile.setText("File(&F)");
		Menu fileChildrenMenu = new Menu(mnuFile);
		mnuFile.setMenu(fileChildrenMenu);
		MenuItem mnuFileOpen = new MenuItem(fileChildrenMenu, SWT.PUSH);
		mnuFileOpen.setText("Open a log file (&O) ...\tCTRL+O");
		// The accelerator only fires the item; the tab text after it only labels the shortcut.
		mnuFileOpen.setAccelerator(SWT.CTRL + 'O');
		new MenuItem(fileChildrenMenu, SWT.SEPARATOR);
		MenuItem mnuQuit = new MenuItem(fileChildrenMenu, SWT.PUSH);
		mnuQuit.setText("Quit (&X)");

		mnuFileOpen.addSelectionListener(new SelectionAdapter() {
			// Only the first dialog opened from this item starts in the configured log directory.
			// Later dialogs leave the filter path unset.
			private boolean isFirst = true;

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				if (isFirst) {
					dialog.setFilterPath(BralazoProperty.getInstance().getLogDir());
					isFirst = false;
				}
				dialog.setFilterExtensions(new String[] { "*.log", "*.*" });
				String path = dialog.open();
				if (path != null) {
					File f = new File(path);
					// Logs opened from the menu get -1 for both phase bounds and no thread
					// declaration file.
					loadFile(f, -1, -1, null);
				}
			}

		});

		mnuQuit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// Construct "Tool" menu
		MenuItem toolMenu = new MenuItem(menubar, SWT.CASCADE);
		toolMenu.setText("Tool(&T)");
		Menu toolChildrenMenu = new Menu(toolMenu);
		toolMenu.setMenu(toolChildrenMenu);

		MenuItem mnuFindDialog = new MenuItem(toolChildrenMenu, SWT.PUSH);
		mnuFindDialog.setText("Search ... \tCTRL+F");
		mnuFindDialog.setAccelerator(SWT.CTRL + 'F');
		mnuFindDialog.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				searchDialog.open();
			}
		});

		MenuItem mnuFilterDialog = new MenuItem(toolChildrenMenu, SWT.PUSH);
		mnuFilterDialog.setText("Filters ...\tCTRL+E");
		mnuFilterDialog.setAccelerator(SWT.CTRL + 'E');
		mnuFilterDialog.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// When the filters change, every open model is renewed so that all tabs reflect
				// the new filter state.
				FilterDialog.open(shell, filterManager, new FilterChangeListener() {

					@Override
					public void changed() {
						updateAllTabs();
					}
				});

			}
		});

		MenuItem conpactionMenu = new MenuItem(toolChildrenMenu, SWT.CASCADE);
		conpactionMenu.setText("Compaction");
		Menu compactionChildrenMenu = new Menu(conpactionMenu);
		conpactionMenu.setMenu(compactionChildrenMenu);

		MenuItem mnuSimpleLoop = new MenuItem(compactionChildrenMenu, SWT.PUSH);
		mnuSimpleLoop.setText("Simple Loop Detection");

		MenuItem mnuObjectLoop = new MenuItem(compactionChildrenMenu, SWT.PUSH);
		mnuObjectLoop.setText("Object difference loop");

		MenuItem mnuMissingLoop = new MenuItem(compactionChildrenMenu, SWT.PUSH);
		mnuMissingLoop.setText("Method missing loop");

		MenuItem mnuRecursiveLoop = new MenuItem(compactionChildrenMenu, SWT.PUSH);
		mnuRecursiveLoop.setText("Recursive call detection");

		// The numbers 1 to 4 select the rule in CompactionProcess.widgetSelected's switch; any
		// other number would make the item do nothing.
		mnuSimpleLoop.addSelectionListener(new CompactionProcess(1));
		mnuObjectLoop.addSelectionListener(new CompactionProcess(2));
		mnuMissingLoop.addSelectionListener(new CompactionProcess(3));
		mnuRecursiveLoop.addSelectionListener(new CompactionProcess(4));

		// Sorter (kinds: 0 timestamp, 1 object ID, 2 package name, 3 class name)
		MenuItem mnuSort = new MenuItem(toolChildrenMenu, SWT.CASCADE);
		mnuSort.setText("Sort Objects");
		Menu mnuSortChildren = new Menu(mnuSort);
		mnuSort.setMenu(mnuSortChildren);

		MenuItem mnuSortNatural = new MenuItem(mnuSortChildren, SWT.PUSH);
		mnuSortNatural.setText("Timestamp");
		// These kinds are passed straight to SequenceObjectSorter.getSorter.
		mnuSortNatural.addSelectionListener(new ObjectSorter(SequenceObjectSorter.COMPARE_APPEARANCE));

		MenuItem mnuSortID = new MenuItem(mnuSortChildren, SWT.PUSH);
		mnuSortID.setText("Object ID");
		mnuSortID.addSelectionListener(new ObjectSorter(SequenceObjectSorter.COMPARE_ID));

		MenuItem mnuSortPackage = new MenuItem(mnuSortChildren, SWT.PUSH);
		mnuSortPackage.setText("Package Name");
		mnuSortPackage.addSelectionListener(new ObjectSorter(SequenceObjectSorter.COMPARE_PACKAGE_NAME));

		MenuItem mnuSortClass = new MenuItem(mnuSortChildren, SWT.PUSH);
		mnuSortClass.setText("Class Name");
		mnuSortClass.addSelectionListener(new ObjectSorter(SequenceObjectSorter.COMPARE_CLASS_NAME));
	}

	/**
	 * Renews the model of every tab. The placeholder tab has a null model and is skipped.
	 */
	private void updateAllTabs() {
		for (int i = 0; i < tabFolder.getItemCount(); i++) {
			CTabItem tab = tabFolder.getItem(i);
			// The cast relies on createTab having stored a SequenceDiagramView on every tab.
			SequenceDiagramModel model = ((SequenceDiagramView) tab.getData(KEY_DIAGRAM_VIEW)).getModel();
			if (model != null) {
				model.renew();
			}
		}
		// redraw is needed for default tab
		tabFolder.redraw();
	}

	/**
	 * Construct a tab folder
	 * 
	 * @param parent
	 *            the parent composite
	 */
	private void constructTabs(Composite parent) {
		// SWT.CLOSE gives each tab a close button. Closing a tab disposes it, which runs the
		// dispose listener added in createTab.
		tabFolder = new CTabFolder(parent, SWT.CLOSE);
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateStatusLabel();
			}
		});
		// The placeholder tab has no model, so createTab gives it no popups, selection handling or
		// model listeners.
		defaultTab = createTab(tabFolder, "(Default)", null);
	}

	/**
	 * Builds one tab. The outer horizontal sash holds a vertical sash, with the object header
	 * above the diagram, on the left and the overview on the right. Every pane paints through the
	 * one drawer, and the diagram's horizontal slider is shared by the object header and the
	 * overview so that all three stay aligned.
	 */
	private CTabItem createTab(CTabFolder folder, final String caption, final SequenceDiagramModel model) {
		CTabItem tab = new CTabItem(folder, SWT.NONE);
		tab.setText(caption);

		// Here, this top SashForm is actually used as "Composite".
		// Its children are arranged by ratios of this SashForm
		SashForm overviewSplitter = new SashForm(folder, SWT.HORIZONTAL);
		tab.setControl(overviewSplitter);

		SashForm objectSplitter = new SashForm(overviewSplitter, SWT.VERTICAL);

		Composite objectComposite = new Composite(objectSplitter, SWT.NO_BACKGROUND);
		objectComposite.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		Composite overviewScrollCanvas = new Composite(overviewSplitter, SWT.NONE);
		// Two columns: the content pane with its vertical slider beside it, then the horizontal
		// slider on the next row under the content.
		overviewScrollCanvas.setLayout(new GridLayout(2, false));

		Composite overviewComposite = new Composite(overviewScrollCanvas, SWT.NO_BACKGROUND);
		overviewComposite.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		overviewComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Slider vOverviewSlider = new Slider(overviewScrollCanvas, SWT.VERTICAL);
		vOverviewSlider.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		final Slider hOverviewSlider = new Slider(overviewScrollCanvas, SWT.HORIZONTAL);
		hOverviewSlider.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Composite diagramScrollCanvas = new Composite(objectSplitter, SWT.NONE);
		diagramScrollCanvas.setLayout(new GridLayout(2, false));
		final Composite diagramComposite = new Composite(diagramScrollCanvas, SWT.NO_BACKGROUND);
		diagramComposite.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		diagramComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Slider vDiagramSlider = new Slider(diagramScrollCanvas, SWT.VERTICAL);
		vDiagramSlider.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		final Slider hDiagramSlider = new Slider(diagramScrollCanvas, SWT.HORIZONTAL);
		hDiagramSlider.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Calling fireRedraw on the updater repaints all three panes of this tab together.
		final ViewUpdater updater = new ViewUpdater(new Composite[] { diagramComposite,
				objectComposite, overviewComposite });

		// Here the drawer is intentionally kept as "final" to be referred
		// from inner classes.
		final SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(model, updater);

		// Any scroll of either slider pair repaints all three panes, because each pane's drawing
		// depends on the diagram slider positions.
		SelectionListener scrollUpdater = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updater.fireRedraw();
			}
		};

		hDiagramSlider.addSelectionListener(scrollUpdater);
		vDiagramSlider.addSelectionListener(scrollUpdater);
		hOverviewSlider.addSelectionListener(scrollUpdater);
		vOverviewSlider.addSelectionListener(scrollUpdater);

		// Define redrawing functions

		// Sequence
		diagramComposite.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				// Draw the whole client area to a temporary buffer first; the paint's clip keeps the
				// output to the damaged area
				Rectangle area = diagramComposite.getClientArea();
				// The buffer covers the whole client area, so each paint redraws the entire
				// diagram before copying it to the screen in one step.
				Image bufferedImage = new Image(e.display, area.width, area.height);
				GC bufferedGC = new GC(bufferedImage);

				// Define the region
				Rectangle region = new Rectangle(area.x, area.y, area.width, area.height);

				// Define the view by using sliders
				Rectangle view = new Rectangle(area.x + hDiagramSlider.getSelection(), area.y + vDiagramSlider.getSelection(),
						area.width, area.height);

				// Draw actual image
				drawer.drawDiagram(e.display, bufferedGC, view, region);

				// Flush the result
				e.gc.drawImage(bufferedImage, 0, 0);

				// The GC and image hold native resources, so they are released at the end of every
				// paint.
				bufferedGC.dispose();
				bufferedImage.dispose();
			}
		});

		// Object
		objectComposite.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				// Draw to a temporary buffer first
				Rectangle area = objectComposite.getClientArea();
				Image bufferedImage = new Image(e.display, area.width, area.height);
				GC bufferedGC = new GC(bufferedImage);

				// Only the horizontal scroll offset moves the header's view, which keeps the
				// object columns above their lifelines. The vertical offset is passed separately
				// to drawTopObject.
				Rectangle view = new Rectangle(area.x + hDiagramSlider.getSelection(), area.y, area.width, area.height);
				drawer.drawTopObject(e.display, bufferedGC, view, vDiagramSlider.getSelection());

				e.gc.drawImage(bufferedImage, 0, 0);

				bufferedGC.dispose();
				bufferedImage.dispose();
			}
		});

		// Overview
		overviewComposite.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// Draw to a temporary buffer first
				Rectangle area = overviewComposite.getClientArea();
				Image bufferedImage = new Image(e.display, area.width, area.height);
				GC bufferedGC = new GC(bufferedImage);

				// The overview is scrolled by its own sliders. It also receives the diagram's
				// visible rectangle.
				Rectangle overviewView = new Rectangle(hOverviewSlider.getSelection(),
						vOverviewSlider.getSelection(), area.width, area.height);
				// The diagram's visible rectangle is passed so that the overview can show where
				// the main view currently is.
				Rectangle view = new Rectangle(hDiagramSlider.getSelection(), vDiagramSlider.getSelection(),
						diagramComposite.getBounds().width, diagramComposite.getBounds().height);

				drawer.drawSequenceOverview(e.display, bufferedGC, overviewView, view);

				e.gc.drawImage(bufferedImage, 0, 0);

				bufferedGC.dispose();
				bufferedImage.dispose();
			}
		});

		// Mouse presses and drags on the overview go to this handler, which is given both slider
		// pairs, the drawer and the updater.
		OverviewCanvasMouseHandler handler = new OverviewCanvasMouseHandler(hDiagramSlider, vDiagramSlider,
				overviewComposite, hOverviewSlider, vOverviewSlider, drawer, updater);
		overviewComposite.addMouseListener(handler);
		overviewComposite.addMouseMoveListener(handler);

		// Initialize sliders from the computed sizes
		Point size = drawer.computeOverviewSize();
		// The slider ranges are set from the drawer's computed sizes, first here and again after
		// each model change.
		hOverviewSlider.setMaximum(size.x);
		vOverviewSlider.setMaximum(size.y);

		Point diagramSize = drawer.computeDiagramSize();
		hDiagramSlider.setMaximum(diagramSize.x);
		vDiagramSlider.setMaximum(diagramSize.y);

		// Handle dispose event
		tab.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				// The placeholder tab has no model and needs no cleanup. For a real tab, the
				// filter set is released and the status label updated before the model itself is
				// disposed.
				if (model != null) {
					filterManager.disposeFilter(model.getFilters());
					updateStatusLabel();
					model.dispose();
				}
			}
		});

		// Stores the model, drawer, diagram pane and diagram sliders together, so that the search
		// and the menu actions can scroll and select within the active tab.
		tab.setData(KEY_DIAGRAM_VIEW, new SequenceDiagramView(model, drawer, diagramComposite, hDiagramSlider,
				vDiagramSlider));

		// The diagram side gets 9 parts of the width and the overview 1. In the next line, the
		// object header gets 1 part of the height and the diagram 6.
		overviewSplitter.setWeights(new int[] { 9, 1 });

		objectSplitter.setWeights(new int[] { 1, 6 });

		// Selection, popups and change tracking are only wired for tabs that have a model.
		if (model != null) {
			Menu popup = new Menu(shell, SWT.NONE);
			diagramComposite.setMenu(popup);

			MenuItem mnuExtractDiagram = new MenuItem(popup, SWT.PUSH);
			mnuExtractDiagram.setText("Extract a diagram");
			mnuExtractDiagram.addSelectionListener(new SelectionAdapter() {
				// Builds a caption from the source tab's caption and an index, for example "main"
				// with 2 gives "main-2".
				private String makeCaption(int idx) {
					return caption + "-" + Integer.toString(idx);
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Finds the smallest index from 1 whose caption no open tab already uses. For
					// example, with tabs "main-1" and "main-2" open, the loop stops at 3 and
					// produces "main-3".
					int idx = 1;
					while (true) {
						boolean found = false;
						for (int i = 0; i < tabFolder.getItemCount(); i++) {
							CTabItem t = tabFolder.getItem(i);
							found = found || t.getText().equals(makeCaption(idx));
						}
						if (!found)
							break;
						idx++;
					}

					// The caption is fixed before the extraction runs. If the drawer returns null,
					// no tab is opened.
					SequenceDiagramModel newModel = drawer.extractSelectedModel();
					if (newModel != null) {
						openNewDiagram(newModel, makeCaption(idx));
					}
				}
			});

			diagramComposite.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					// Clicks land in pane coordinates without scroll offsets, and the drawer
					// receives them as they are.
					drawer.selectElement(e.x, e.y, e.button);

				}

				public void mouseDoubleClick(MouseEvent e) {
					drawer.processDoubleClick(e.x, e.y, e.button);

				}
			});

			Menu objectPopup = new Menu(shell, SWT.NONE);
			objectComposite.setMenu(objectPopup);
			MenuItem mnuObjectHide = new MenuItem(objectPopup, SWT.PUSH);
			MenuItem mnuObjectDelete = new MenuItem(objectPopup, SWT.PUSH);
			mnuObjectHide.setText("Hide selected objects");
			mnuObjectDelete.setText("Delete selected objects");
			mnuObjectHide.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					drawer.createObjectHideFilter();
				}
			});
			mnuObjectDelete.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					drawer.createObjectDeleteFilter();
				}
			});

			objectComposite.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDown(MouseEvent e) {
					// The x coordinate is shifted by the horizontal scroll offset. The y
					// coordinate stays in pane coordinates, with the pane heights and the vertical
					// offset passed alongside. Shift and Ctrl are passed as modifier flags, and
					// button 3 is passed as a separate flag.
					drawer.selectObject(e.x + hDiagramSlider.getSelection(), e.y,
							objectComposite.getClientArea().height, vDiagramSlider.getSelection(),
							diagramComposite.getClientArea().height, (e.stateMask & SWT.SHIFT) != 0,
							(e.stateMask & SWT.CONTROL) != 0, e.button == 3);
				}

			});
			// A change in selection only needs a repaint; the slider ranges stay as they are.
			drawer.getSelectionModel().addSelectionListener(new SelectionChangeListener() {

				@Override
				public void selectionChanged() {
					updater.fireRedraw();
				}
			});

			// After the model changes, the diagram and overview sizes may differ, so the slider
			// maximums are recomputed before and after the repaint.
			model.addModelChangeListener(new ModelChangeListener() {

				@Override
				public void changing(SequenceDiagramModel model) {
				}

				@Override
				public void changed(SequenceDiagramModel model) {
					if (!shell.isDisposed()) {
						// asyncExec runs the update on the UI thread whichever thread reported the
						// change. The check for a disposed shell avoids posting work to a window
						// that has been closed.
						shell.getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								Point diagramSize = drawer.computeDiagramSize();
								hDiagramSlider.setMaximum(diagramSize.x);
								vDiagramSlider.setMaximum(diagramSize.y);

								updater.fireRedraw();

								Point size = drawer.computeOverviewSize();
								hOverviewSlider.setMaximum(size.x);
								vOverviewSlider.setMaximum(size.y);
							}
						});
					}
				}
			});
		}
		return tab;
	}

	/**
	 * The filter set is registered under the tab name before the tab is built. The new tab is then
	 * selected and the placeholder tab removed, so the placeholder tab only ever exists until the
	 * first diagram opens.
	 */
	private void openNewDiagram(SequenceDiagramModel model, String name) {
		filterManager.registerFilterSet(model.getFilters(), name);
		CTabItem newTab = createTab(tabFolder, name, model);
		tabFolder.setSelection(newTab);
		if (defaultTab != null) {
			defaultTab.dispose();
			defaultTab = null;
		}

		updateStatusLabel();
	}

	/**
	 * Menu action that starts one compaction thread on the selected tab's call tree. The number
	 * given to it chooses the rule.
	 */
	private class CompactionProcess extends SelectionAdapter {
		private int ruleNumber;

		public CompactionProcess(int ruleNumber) {
			this.ruleNumber = ruleNumber;
		}

		public void widgetSelected(SelectionEvent e) {
			SequenceDiagramModel model = getActiveModel();
			if (model == null)
				return;
			// The shared static flag is set before every compaction, and nothing in this window
			// sets it back.
			NodeTreeComparator.compareNotEndedNode = true;
			CompactorThread thread;
			// Cases 1 to 3 run a loop compactor over the model's target node and node list, each
			// with a different rule. Case 4 runs the recursive-call compactor over the whole call
			// tree.
			switch (ruleNumber) {
			case 1:
				thread = new LoopCompactorThread(new SimpleLoopRule(5), model.getCallTree(),
						model.getTargetNode(), model.getTargetNodeList());
				break;
			case 2:
				thread = new LoopCompactorThread(new ObjectDifferenceLoopRule(5), model.getCallTree(),
						model.getTargetNode(), model.getTargetNodeList());
				break;
			case 3:
				thread = new LoopCompactorThread(new MethodMissingLoopRule(5), model.getCallTree(),
						model.getTargetNode(), model.getTargetNodeList());
				break;
			case 4:
				thread = new RecursiveCallCompactorThread(model.getCallTree());
				break;
			default:
				return;
			}
			// Progress is reported from the compactor thread, so widget updates are posted to the
			// UI thread.
			thread.addProgressListener(new ProgressListener() {

				@Override
				public void progress(int value, int max) {
					if (!shell.isDisposed()) {
						Display display = shell.getDisplay();
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								// On the first report the status bar is laid out again before the
								// bar is shown.
								if (!progress.getVisible()) {
									progress.getParent().layout();
									progress.setVisible(true);
								}
								progress.setMaximum(max);
								progress.setSelection(value);
								// The bar hides once a report has value equal to max, for example
								// progress(10, 10).
								if (max == value) {
									progress.setVisible(false);
								}
							}
						});

					}
				}

			});
			// The compaction runs in its own thread, so this handler returns at once.
			thread.start();
		}
	}

	/**
	 * Returns null when the folder is disposed, when no tab is selected, or when the selected tab
	 * is disposed. Otherwise it returns the view stored on that tab.
	 */
	private SequenceDiagramView getActiveView() {
		if (tabFolder.isDisposed())
			return null;
		CTabItem tab = tabFolder.getSelection();
		if (tab == null)
			return null;
		if (tab.isDisposed())
			return null;
		return (SequenceDiagramView) tab.getData(KEY_DIAGRAM_VIEW);
	}

	private SequenceDiagramModel getActiveModel() {
		SequenceDiagramView view = getActiveView();
		if (view == null)
			return null;
		return view.getModel();
	}

	/**
	 * Shows the selected model's file name, or the default prompt when there is none. The label's
	 * parent is laid out again because the text width changes.
	 */
	private void updateStatusLabel() {
		SequenceDiagramModel model = getActiveModel();
		if (model != null) {
			statusLabel.setText(model.getFileName());
			statusLabel.getParent().layout();
		} else if (!statusLabel.isDisposed()) {
			statusLabel.setText(LABEL_STATUS_OK);
			statusLabel.getParent().layout();
		}
	}

	/**
	 * Parses the file as a Java trace and opens one tab per call tree in the resulting group. Each
	 * tab gets its own empty FilterSet, and every model records the file's absolute path for the
	 * status label.
	 */
	private void loadFile(File f, long start, long end, File externalLog) {
		// Load a trace.
		DefaultLogParser parser = new DefaultLogParser(LanguageType.JAVA);
		// The long phase bounds are narrowed to int for TextLogFile.
		TextLogFile textLogFile = new TextLogFile(f, LanguageType.JAVA, "\n", parser, false,
				(int) start, (int) end, externalLog);
		CallTreeGroup group = LogLoader.load(textLogFile);

		// Create some tabs.
		for (int i = 0; i < group.getCallTreeNum(); i++) {
			FilterSet filters = new FilterSet();
			SequenceDiagramModel model = new SequenceDiagramModel(f.getAbsolutePath(),
					group.getCallTree(i), filters);
			// Each tab is captioned with its call tree's name.
			openNewDiagram(model, group.getCallTree(i).getName());
		}
	}

	/**
	 * Menu action that replaces the selected model's sorter with the one chosen by its kind. It
	 * does nothing when the selected tab has no model.
	 */
	private class ObjectSorter extends SelectionAdapter {
		private int kind;

		public ObjectSorter(int kind) {
			this.kind = kind;
		}

		public void widgetSelected(SelectionEvent e) {
			SequenceDiagramModel model = getActiveModel();
			if (model != null) {
				model.setSorter(SequenceObjectSorter.getSorter(kind));
			}
		}
	}

	/**
	 * Ties a tab's model to its drawer, diagram pane and diagram sliders, so that code outside
	 * createTab can scroll the tab and select within it.
	 */
	private class SequenceDiagramView {
		private SequenceDiagramModel model;
		private SequenceDiagramDrawer drawer;
		private Composite diagramComposite;
		private Slider horizontal;
		private Slider vertical;

		public SequenceDiagramView(SequenceDiagramModel model, SequenceDiagramDrawer drawer,
				Composite diagramComposite, Slider horizontal, Slider vertical) {
			this.model = model;
			this.drawer = drawer;
			this.diagramComposite = diagramComposite;
			this.horizontal = horizontal;
			this.vertical = vertical;
		}

		public SequenceDiagramModel getModel() {
			return model;
		}

		/**
		 * Centres the object horizontally: the drawer position for objIndex - 1, minus half the
		 * pane width, clamped at 0. For example, a position of 800 in a 600-wide pane gives a
		 * scroll value of 500.
		 */
		private void showObject(int objIndex) {
			int x = drawer.getObjectPosition(objIndex - 1);
			x -= diagramComposite.getSize().x / 2;
			if (x < 0)
				x = 0;
			horizontal.setSelection(x);
		}

		public void selectAndShowObject(int objIndex) {
			showObject(objIndex);
			drawer.selectObjectByIndex(objIndex);
		}

		/**
		 * Scrolls horizontally to the sequence's end object, then centres the y value of index
		 * seqIndex + 1 vertically in the same way, also clamped at 0.
		 */
		public void selectAndShowSequence(int seqIndex) {
			Sequence seq = model.getSequence(seqIndex);
			showObject(seq.getEndIndex());
			int y = drawer.getSequenceY(seqIndex + 1);
			y -= diagramComposite.getSize().y / 2;
			if (y < 0)
				y = 0;
			vertical.setSelection(y);
			// For a return (1) or exception return (5), select the paired call
			if (seq.getType() == Sequence.RETURN
					|| seq.getType() == Sequence.RETURN_EXCEPTION) {
				seqIndex = seq.getPareSequence().getIndex();
			}
			drawer.selectSequenceByIndex(seqIndex);
		}
	}

	/**
	 * Keeps one cursor for object searches and one for call and return searches. Each search
	 * starts next to its last hit and moves in the requested direction, without wrapping around.
	 */
	private class TextSearch implements SearchListener {
		private int objectPos;
		private int sequencePos;

		/**
		 * Sentinel meaning no hit yet. Forward searches start from 0 and backward searches from
		 * the last element.
		 */
		private static final int OBJECT_POS_NOSELECT = Integer.MIN_VALUE;

		public TextSearch() {
			reset();
		}

		public void reset() {
			objectPos = OBJECT_POS_NOSELECT;
			sequencePos = OBJECT_POS_NOSELECT;
		}

		@Override
		public void searchObject(String searchString, boolean useRegex, boolean forward) {
			SequenceDiagramModel model = getActiveModel();
			if (model == null)
				return;
			// Hit indexes are never negative, so any negative value here is the sentinel. For
			// example, a last hit at 3 makes the next forward search start at 4.
			int last = objectPos;
			if (forward) {
				// The MIN_VALUE sentinel (nothing found yet) restarts at 0.
				if (objectPos < 0)
					objectPos = 0;
				else
					objectPos++;
				for (int i = objectPos; i < model.getObjectNum(); i++) {
					SequenceObject obj = model.getObject(i);
					if (matchObject(obj, searchString, useRegex)) {
						getActiveView().selectAndShowObject(obj.getIndex());
						objectPos = i;
						return;
					}
				}
			} else {
				// For 10 objects, the sentinel starts the search at 9, and a last hit at 4 starts
				// the next search at 3.
				if (objectPos == OBJECT_POS_NOSELECT || objectPos > model.getObjectNum()) {
					objectPos = model.getObjectNum() - 1;
				} else {
					objectPos--;
				}

				for (int i = objectPos; i >= 0; i--) {
					SequenceObject obj = model.getObject(i);
					if (matchObject(obj, searchString, useRegex)) {
						getActiveView().selectAndShowObject(obj.getIndex());
						objectPos = i;
						return;
					}
				}
			}
			// A search that finds nothing leaves the position as it was.
			objectPos = last;
		}

		private void searchSequence(String searchString, boolean useRegex, boolean call, boolean forward) {
			SequenceDiagramModel model = getActiveModel();
			if (model == null)
				return;
			int last = sequencePos;
			if (forward) {
				if (sequencePos < 0)
					sequencePos = 0;
				else
					sequencePos++;
				for (int i = sequencePos; i < model.getSequenceNum(); i++) {
					Sequence seq = model.getSequence(i);
					if (matchSequence(seq, searchString, useRegex, call)) {
						getActiveView().selectAndShowSequence(seq.getIndex());
						sequencePos = i;
						return;
					}
				}
			} else {
				// Same start rule as for objects, applied to the sequence count.
				if (sequencePos == OBJECT_POS_NOSELECT || sequencePos > model.getSequenceNum()) {
					sequencePos = model.getSequenceNum() - 1;
				} else {
					sequencePos--;
				}
				for (int i = sequencePos; i >= 0; i--) {
					Sequence seq = model.getSequence(i);
					if (matchSequence(seq, searchString, useRegex, call)) {
						getActiveView().selectAndShowSequence(seq.getIndex());
						sequencePos = i;
						return;
					}
				}
			}
			sequencePos = last;
		}

		@Override
		public void searchCall(String searchString, boolean useRegex, boolean forward) {
			searchSequence(searchString, useRegex, true, forward);
		}

		@Override
		public void searchReturn(String searchString, boolean useRegex, boolean forward) {
			searchSequence(searchString, useRegex, false, forward);
		}

		/**
		 * In regex mode the whole namespace or class name must match, because String.matches
		 * anchors the pattern. Otherwise a substring match is enough. For example, "List" finds
		 * "ArrayList" as plain text, but as a regex it needs ".*List".
		 */
		private boolean matchObject(SequenceObject obj, String searchString, boolean useRegex) {
			if (useRegex) {
				if (obj.getNameSpace().matches(searchString) || obj.getClassName().matches(searchString)) {
					return true;
				}
			} else if (obj.getNameSpace().indexOf(searchString) >= 0 || obj.getClassName().indexOf(searchString) >= 0) {
				return true;
			}
			return false;
		}

		/**
		 * A call search looks only at CALL sequences, using their call label. A return search
		 * looks at RETURN sequences by return type name and at RETURN_EXCEPTION sequences by
		 * exception name. Any other type never matches.
		 */
		private boolean matchSequence(Sequence seq, String searchString, boolean useRegex, boolean call) {
			String s;
			// Sequence types: 0 call, 1 return, 5 exception return
			if (call) {
				if (seq.getType() != Sequence.CALL)
					return false;
				s = seq.getCallLabel();
			} else {
				if (seq.getType() == Sequence.RETURN) {
					s = seq.getNode().getReturnTypeName();
				} else if (seq.getType() == Sequence.RETURN_EXCEPTION) {
					s = seq.getNode().getExceptionName();
				} else {
					return false;
				}
			}
			// A missing label or name never matches. The regex and plain-text rules are the same
			// as in matchObject.
			if ((s != null && !useRegex && s.indexOf(searchString) >= 0)
					|| (s != null && useRegex && s.matches(searchString))) {
				return true;
			}
			return false;
		}
	}
}
