/*
 * Scales the base sequence diagram layout sizes by one fixed rate for printing, so a diagram can
 * be shrunk or enlarged on paper. Margins are not overridden and stay at the base size.
 */
package bralazo.diagram.sequencediagram.printer;

import bralazo.diagram.sequencediagram.SequenceDiagramAdjuster;

public class PrintLayoutAdjuster extends SequenceDiagramAdjuster {
	private final double rate;

	protected PrintLayoutAdjuster(double rate) {
		super();
		this.rate = rate;
	}

	@Override
	public int getCalledWidth() {
		// Integer sizes are truncated after scaling: at rate 0.5 a base value of 75 becomes 37.
		return (int) (super.getCalledWidth() * rate);
	}

	@Override
	public int getObjectHeight() {
		return (int) (super.getObjectHeight() * rate);
	}

	@Override
	public int getObjectSpace() {
		return (int) (super.getObjectSpace() * rate);
	}

	@Override
	public int getObjectWidth() {
		return (int) (super.getObjectWidth() * rate);
	}

	@Override
	public int getSequenceSpace() {
		return (int) (super.getSequenceSpace() * rate);
	}

	@Override
	public float getFontSize() {
		return (float) (super.getFontSize() * rate);
	}

	@Override
	public int getDottedLineSize() {
		return (int) (super.getDottedLineSize() * rate);
	}

	@Override
	public int getArrowPointSize() {
		return (int) (super.getArrowPointSize() * rate);
	}
}
