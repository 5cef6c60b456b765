/*
 * Holds the sizes used to lay out a sequence diagram. The constants are defaults copied into
 * per-instance fields when an adjuster is created, and each setter changes only that instance, so
 * an instance's getters can differ from the constants once a setter has run.
 */
package bralazo.diagram.sequencediagram;

import java.awt.Insets;

/**
 * シーケンス図における各要素の大きさなどの諸パラメータを保持します。<br>
 * 各要素の大きさを変更する場合はこのクラスの各パラメータを変更させる
 */
public class SequenceDiagramAdjuster {

	protected final static int MINIMUM_OBJECTS_SPACE=8;
	protected final static int OBJECT_WIDTH=120;
	protected final static int OBJECT_HEIGHT=80;
	protected final static int SEQUENCE_SPACE=30;
	protected final static int CALLED_SIZE=8;
	protected final static float DEFAULT_FONT_SIZE=12;
	protected final static int DOTTEDLINE_SIZE=10;
	protected final static int ARROW_POINT_SIZE=5;
	/**
	 * The only constant with no instance field, so it can't be changed per adjuster.
	 */
	public static final int BLOCK_TAG_WIDTH=120;

	private int objectWidth=OBJECT_WIDTH;
	private int objectHeight=OBJECT_HEIGHT;
	private int objectSpace=MINIMUM_OBJECTS_SPACE;
	private int sequenceSpace=SEQUENCE_SPACE;
	private int calledWidth=CALLED_SIZE;
	private int dottedLineSize=DOTTEDLINE_SIZE;
	/**
	 * Float, unlike the other sizes, so fractional font sizes are allowed.
	 */
	private float fontSize = DEFAULT_FONT_SIZE;
	private int arrowPointSize = ARROW_POINT_SIZE;

	/**
	 * getMargin returns this Insets object itself, so changing its fields changes this adjuster's
	 * margin.
	 */
	private Insets margin=new Insets(5,20,10,10);

	/**
	 * オブジェクトやシーケンス線が描画される範囲のマージンです。
	 * @return 初期値は top 5, left 20, bottom 10, right 10
	 */
	public Insets getMargin() {
		return margin;
	}

	public void setMargin(Insets margin) {
		this.margin = margin;
	}
	
	public int getCalledWidth() {
		return calledWidth;
	}	

	public void setCalledWidth(int calledWidth) {
		this.calledWidth = calledWidth;
	}

	public int getObjectHeight() {
		return objectHeight;
	}

	public void setObjectHeight(int objectHeight) {
		this.objectHeight = objectHeight;
	}

	public int getObjectSpace() {
		return objectSpace;
	}

	public void setObjectSpace(int objectSpace) {
		this.objectSpace = objectSpace;
	}

	public int getObjectWidth() {
		return objectWidth;
	}

	public void setObjectWidth(int objectWidth) {
		this.objectWidth = objectWidth;
	}

	public int getSequenceSpace() {
		return sequenceSpace;
	}

	public void setSequenceSpace(int sequenceSpace) {
		this.sequenceSpace = sequenceSpace;
	}
	
	public  float getFontSize(){
		return fontSize;
	}
	public  void setFontSize(float fontSize){
		this.fontSize=fontSize;
	}
	
	public int getDottedLineSize(){
		return dottedLineSize;
	}
	
	public void setDottedLineSize(int size){
		this.dottedLineSize=size;
	}
	
	public int getArrowPointSize(){
		return this.arrowPointSize;
	}
	
	public void setArrowPointSize(int point){
		this.arrowPointSize=point;
	}
}
