/*
 * Prints a sequence diagram model across a grid of pages. The static entry points build a scaled
 * layout adjuster, ask the user for a page format, size the grid from the diagram's extent and
 * hand the job a printer instance. The job then calls print once per page, which maps the page
 * index to a row and column and draws that slice. The top row of pages also carries the object
 * header above the diagram.
 */
package bralazo.diagram.sequencediagram.printer;

import bralazo.diagram.sequencediagram.SequenceDiagramAdjuster;
import bralazo.diagram.sequencediagram.SequenceDiagramDrawer;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramPanel;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramTabbedPane;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

public class SequenceDiagramPrinter implements Printable {
	private static final double DEFAULT_RATE = 1.0;

	private final SequenceDiagramModel model;
	private final SequenceDiagramAdjuster adjuster;
	/**
	 * Total pages in the grid, which is the horizontal page count times the vertical page count.
	 */
	private final int pageNumber;
	/**
	 * Pages per row; print uses it to split a page index into a row and a column.
	 */
	private final int horizontalPageNumber;

	private SequenceDiagramPrinter(SequenceDiagramModel model, SequenceDiagramAdjuster adjuster, int horizontalPage,
			int pageNumber) {
		this.model = model;
		this.adjuster = adjuster;
		horizontalPageNumber = horizontalPage;
		this.pageNumber = pageNumber;
	}

	public int getNumberOfPages() {
		return pageNumber;
	}

	@Override
	public int print(Graphics g, PageFormat format, int page) throws PrinterException {
		if ((page < 0) || (page >= pageNumber)) {
			return Printable.NO_SUCH_PAGE;
		}

		// Pages are numbered row by row: with 3 pages across, page 4 is row 1, column 1.
		int row = page / horizontalPageNumber;
		int column = page % horizontalPageNumber;

		// Only the first row draws the object boxes, so later rows must shift up by the header
		// height to continue where it left off.
		if (row == 0) {
			Rectangle objectViewRange = new Rectangle((int) (column * format.getImageableWidth()), 0, (int) format
					.getImageableWidth(), (int) format.getImageableHeight());
			Graphics imagableGraphics = g.create((int) format.getImageableX(), (int) format.getImageableY(),
					(int) format.getImageableWidth(), (int) format.getImageableHeight());
			SequenceDiagramDrawer.drawTopObject(model, adjuster, imagableGraphics, objectViewRange);
			imagableGraphics.dispose();

			// Below the header, only the imageable height minus the object height of diagram fits,
			// starting at diagram y 0.
			Rectangle diagramViewRange = new Rectangle((int) (column * format.getImageableWidth()), (int) (row
					* format.getImageableHeight()), (int) format.getImageableWidth(), (int) format.getImageableHeight()
					- adjuster.getObjectHeight());
			Rectangle diagramDrawRange = new Rectangle((int) format.getImageableX(), (int) format.getImageableY()
					+ adjuster.getObjectHeight(), (int) format.getImageableWidth(), (int) format.getImageableHeight()
					- adjuster.getObjectHeight());
			SequenceDiagramDrawer.drawDiagram(model, adjuster, g, diagramViewRange, diagramDrawRange);
		} else {
			// Row 0 showed diagram y up to H minus the object height, so row r starts at r*H minus
			// the object height and fills the full page height H.
			Rectangle diagramViewRange = new Rectangle((int) (column * format.getImageableWidth()),
					(int) (row * format.getImageableHeight() - adjuster.getObjectHeight()),
					(int) format.getImageableWidth(), (int) format.getImageableHeight());
			Rectangle diagramDrawRange = new Rectangle((int) format.getImageableX(), (int) format.getImageableY(),
					(int) format.getImageableWidth(), (int) format.getImageableHeight());
			SequenceDiagramDrawer.drawDiagram(model, adjuster, g, diagramViewRange, diagramDrawRange);
		}
		return Printable.PAGE_EXISTS;
	}

	public static void printCurrentDiagram() {
		printCurrentDiagram(DEFAULT_RATE);
	}

	public static void printCurrentDiagram(double rate) {
		SequenceDiagramPanel diagram = SequenceDiagramTabbedPane.getInstance().getSelectedDiagram();
		if (diagram == null) {
			return;
		}
		SequenceDiagramModel model = diagram.getModel();
		if (model == null) {
			return;
		}
		printDiagram(model, rate);
	}

	public static void printDiagram(SequenceDiagramModel model) {
		printDiagram(model, DEFAULT_RATE);
	}

	public static void printDiagram(SequenceDiagramModel model, double rate) {
		PrintLayoutAdjuster adjuster = new PrintLayoutAdjuster(rate);

		PrinterJob job = PrinterJob.getPrinterJob();
		PageFormat defaultPage = job.defaultPage();
		// The page dialog returns the same object when cancelled, so identity equality means the
		// user aborted.
		PageFormat format = job.pageDialog(defaultPage);
		if (format == defaultPage) {
			return;
		}

		Insets margin = adjuster.getMargin();
		// Diagram extent in scaled units, plus the unscaled margin.
		int maxX = margin.left + margin.right + model.getObjectNum() * (adjuster.getObjectSpace() + adjuster.getObjectWidth());
		int maxY = margin.top + margin.bottom + adjuster.getObjectHeight() + model.getSequenceNum()
				* adjuster.getSequenceSpace();

		// Ceiling division: a width of 1000 over an imageable width of 468 gives 2 with a
		// remainder, so 3 pages across.
		int horizontalPage = (int) (maxX / format.getImageableWidth());
		if (maxX % format.getImageableWidth() != 0) {
			horizontalPage++;
		}
		int verticalPage = (int) (maxY / format.getImageableHeight());
		if (maxY % format.getImageableHeight() != 0) {
			verticalPage++;
		}
		int pageNum = horizontalPage * verticalPage;
		SequenceDiagramPrinter printer = new SequenceDiagramPrinter(model, adjuster, horizontalPage, pageNum);
		job.setPrintable(printer, format);

		// The book gives the job the exact page count together with the chosen format.
		Book book = new Book();
		book.append(printer, format, pageNum);
		job.setPageable(book);

		// Printing starts only if the user confirms the dialog. A printer failure is written to
		// stderr and shown in a message box.
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, e.getMessage(), "Error.", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
