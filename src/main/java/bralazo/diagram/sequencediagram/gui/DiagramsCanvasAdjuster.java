/*
 * Keeps the diagram canvas, the object canvas and the overview map canvas in step. Clicks and
 * drags on the map are converted from map pixels into object and sequence positions, and the
 * diagram canvas scrolls there. Scrolling the diagram's enclosing scroll pane repaints the map and
 * object canvases. setModel pushes one model to every canvas attached so far, and the object
 * spacing grows with the model's deepest call nesting.
 */
package bralazo.diagram.sequencediagram.gui;

import bralazo.diagram.sequencediagram.SequenceDiagramAdjuster;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollPane;

public class DiagramsCanvasAdjuster extends SequenceDiagramAdjuster{

	private SequenceDiagramCanvas sdc;
	private SequenceObjectCanvas soc;
	private SequenceMapCanvas smc;

	private SequenceDiagramModel model;

	
	/**
	 * Converts a map pixel to a diagram position by subtracting the map margin and dividing by the
	 * map's per-object and per-sequence rates. y gets 1.0 added, so a click on the top margin edge
	 * maps to sequence 1. With a left margin of 10 and an x rate of 4, a click at x 50 gives
	 * object 10.0.
	 */
	private MouseListener smcMouseListener = new MouseAdapter(){
		public void mouseClicked(MouseEvent e) {
			if (smc == null)
				return;

			Point p = e.getPoint();
			Insets margin = SequenceMapCanvas.MARGIN;
			double x = (p.getX() - margin.left) / smc.getXRate();
			double y = (p.getY() - margin.top) / smc.getYRate() + 1.0;

			moveSdc(x, y);
		}
	};
	
	/**
	 * Uses the same conversion as the click listener, so while dragging the diagram keeps
	 * scrolling to the pointer's position.
	 */
	private MouseMotionListener smcMouseMotionListener = new MouseMotionAdapter(){
			public void mouseDragged(MouseEvent e) {
				if (smc == null)
					return;

				Point p = e.getPoint();
				Insets margin = SequenceMapCanvas.MARGIN;
				double x = (p.getX() - margin.left) / smc.getXRate();
				double y = (p.getY() - margin.top) / smc.getYRate() + 1.0;

				moveSdc(x, y);
			}
		};

	/**
	 * Shared by both scroll bars of the diagram's scroll pane, so the map and object canvases are
	 * redrawn after every horizontal or vertical scroll step.
	 */
	private AdjustmentListener sdcScrollListener = new AdjustmentListener(){

			public void adjustmentValueChanged(AdjustmentEvent e) {
				if(smc!= null)
					smc.repaint();
				if(soc != null)
					soc.repaint();
			}
			
		};
	
	// Never returns less than the minimum object spacing of 8
	@Override
	public int getObjectSpace() {
		if ( model == null){
			return MINIMUM_OBJECTS_SPACE;
		}
		// The multiplication happens before the integer division, so depth 3 and called width 5
		// give 15/2 = 7.
		int space = model.getMaxCallDepth()*getCalledWidth()/2;
		if(space > MINIMUM_OBJECTS_SPACE){
			return space;
		}
		else{
			return MINIMUM_OBJECTS_SPACE;
		}
	}

	protected void setDiagramCanvas(SequenceDiagramCanvas _sdc) {
		this.sdc = _sdc;

		if (sdc == null)
			return;

		// The listener goes on the nearest JScrollPane ancestor found at this moment. The canvas
		// must therefore already sit inside its scroll pane, or no scroll listener is added.
		JScrollPane diagramScroll = getParentJScrollPane(this.sdc);
		if (diagramScroll != null) {
			diagramScroll.getHorizontalScrollBar().addAdjustmentListener(
					sdcScrollListener);
			diagramScroll.getVerticalScrollBar().addAdjustmentListener(
					sdcScrollListener);
		}
		
		this.sdc.setSequenceDiagramsAdjuster(this);
	}

	protected void setObjectCanvas(SequenceObjectCanvas soc) {
		this.soc = soc;
		// soc must not be null, because it is dereferenced without a check.
		soc.setSequenceDiagramsAdjuster(this);
	}

	protected void setMapCanvas(SequenceMapCanvas _smc) {
		this.smc = _smc;
		if (this.smc != null) {
			// Unlike the diagram and object canvases, the map canvas is handed the current model
			// when it is attached.
			this.smc.setModel(this.getModel());
			this.smc.addMouseListener(smcMouseListener);
			this.smc.addMouseMotionListener(smcMouseMotionListener);
			this.smc.setSequenceDiagramsAdjuster(this);
		}
	}

	/**
	 * Detaches the listeners added in setMapCanvas and clears the back-reference, so map events
	 * stop scrolling the diagram.
	 */
	protected void removeMapCanvas() {
		if (this.smc != null) {
			this.smc.removeMouseListener(smcMouseListener);
			this.smc.removeMouseMotionListener(smcMouseMotionListener);
			this.smc.setSequenceDiagramsAdjuster(null);
			this.smc = null;
		}
	}

	protected Rectangle getDiagramCanvasViewRange() {
		return sdc.getViewRange();
	}

	public void moveSdc(double objectNum, double sequenceNum) {
		if (sdc == null)
			return;
		// The casts truncate toward zero: 10.9 scrolls to object 10, and -0.5 to 0.
		sdc.scroll((int) objectNum, (int) sequenceNum);
	}

	/**
	 * Scales diagram pixels to map pixels. The x factor is the map rate per object divided by the
	 * diagram width per object, which is space plus object width. The y factor is the map rate per
	 * sequence divided by the sequence spacing. With an x rate of 4, space 20 and width 80, xrate
	 * is 0.04, so x 1000 maps to 40. A map canvas must be attached.
	 */
	public Rectangle translateDiagramCoordinatesToMap(Rectangle sdcCoordinates) {

		double xrate = (double) smc.getXRate()
				/ (getObjectSpace() + getObjectWidth());
		double yrate = (double) smc.getYRate() / getSequenceSpace();

		int x = (int) (sdcCoordinates.x * xrate);
		int y = (int) (sdcCoordinates.y * yrate);
		int width = (int) (sdcCoordinates.width * xrate);
		int height = (int) (sdcCoordinates.height * yrate);

		return new Rectangle(x, y, width, height);
	}

	private JScrollPane getParentJScrollPane(Component comp) {
		// Starts at the parent, not at comp itself, and stops at the nearest JScrollPane ancestor,
		// or at null when there is none.
		while ((comp = comp.getParent()) != null) {
			if (comp instanceof JScrollPane)
				break;
		}
		if (comp != null)
			return (JScrollPane) comp;
		return null;
	}

	public SequenceDiagramModel getModel() {
		return model;
	}

	public void setModel(SequenceDiagramModel model) {
		this.model = model;
		if(sdc != null){
			sdc.setModel(model);
		}
		
		if(smc != null){
			smc.setModel(model);
		}
		
		if (this.soc != null){
			this.soc.setModel(model);
		}
	}

}
