/*
 * Holds one activation of a sequence object as unchanging data: the object, the sequence that
 * opened it, its span and its depth, all read back through getters.
 */
package bralazo.diagram.sequencediagram;

/**
 * オブジェクトの一回の活性区間（呼ばれてから戻るまで）を表すクラスです。<br>
 * start と end はシーケンスの番号で、両端を含みます（ret は end の戻りです）。level は入れ子の深さです。
 */
public class Called implements ISequenceElement {
	private final SequenceObject object;
	/**
	 * The sequence that opened this activation, passed in as the call argument.
	 */
	private final Sequence callSequence;
	private final int start;
	private final int end;
	private final int level;

	public Called(SequenceObject object, Sequence call, Sequence ret, int start, int end, int level) {
		this.object = object;
		this.callSequence = call;
		this.start = start;
		this.end = end;
		this.level = level;
	}

	public SequenceObject getObject() {
		return object;
	}

	public Sequence getCallSequence() {
		return callSequence;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getLevel() {
		return level;
	}
}
