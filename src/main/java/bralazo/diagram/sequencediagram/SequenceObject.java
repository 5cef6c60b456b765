/*
 * A diagram lifeline standing for one or more runtime objects, identified by a set of integer ids,
 * with a class name and namespace for its label. During a model build the caller pairs call() and
 * ret(): call pushes an activation's start position, and ret pops it and stores a Called record
 * with its nesting level, so the two must match in stack order. make and used mark the positions
 * of creation and last use, which isVisible and isActive compare against. merge folds other
 * objects into this one, and getObjectIDLabels condenses the ids into range labels.
 */
package bralazo.diagram.sequencediagram;

import bralazo.calltree.CallNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

public class SequenceObject implements ISequenceElement {
	
	public static final int STATE_VISIBLE = 0;
	public static final int STATE_HIDDEN = 1;
	public static final int STATE_DELETED = 2;
	
	/**
	 * Holds one of the STATE_ constants; merge keeps the smaller value, so a visible object wins
	 * over a hidden or deleted one.
	 */
	private int state;
	
	//最終的なオブジェクトリストのインデックス -> ダイアグラムモデルのなかでセットする
	private int index;
	
	/**
	 * Zero means creation has not been marked.
	 */
	private int madeIndex;
	private int lastUsedIndex;
	private int appearanceNum;
	private String className;	

	private String nameSpace;
	
	//配下のオブジェクト
	private Set<Integer> ids = new TreeSet<Integer>();
	
	private List<Called> calledList = new ArrayList<Called>();
	/**
	 * Start positions of the open activations; its size is the current nesting level.
	 */
	private final Stack<Integer> callStack = new Stack<Integer>();
	
	private final List<Sequence> calledSequences = new LinkedList<Sequence>();
	private final List<Sequence> callSequences = new LinkedList<Sequence>();
	
	/**
	 * When false, the renaming methods do nothing; merge does not check it.
	 */
	private boolean renewable = true;
	
	private List<SequenceObject> children = null;
	
	public SequenceObject(){
		this.state = STATE_VISIBLE;
		className = null;
		nameSpace = null;
	}
	
	public void addClassName(String signature){
		if(renewable){
			// The signature needs at least one space, because the token after the first space
			// becomes the class name.
			String[] args = signature.split(" ");
			this.nameSpace = args[0];
			this.className = args[1];
		}
	}
	
	public SequenceObject(CallNode call) {
		this();
		renewClassName(call);
		ids.addAll(call.getId());
	}
	
	public void renewClassName(CallNode call){
		if(renewable){
			this.className = call.getClassName();
			this.nameSpace = call.getPackageName();
		}
	}
	
	public void setIndex(int index){
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
	
	public void addId(int i) {
		ids.add(new Integer(i));
	}
	
	public void addId(Integer i) {
		ids.add(i);
	}
	
	public void addIds(Set<Integer> ids){
		Iterator<Integer> it = ids.iterator();
		while(it.hasNext()){
			this.ids.add(it.next());
		}
	}

	final static private Integer ZERO = new Integer(0);
	final static public String CLASS_OBJECT_LABEL = "<CLASS>";
 	/**
 	 * True only when the single id is 0, the id labelled CLASS_OBJECT_LABEL; a merged object
 	 * holding 0 plus other ids is not static.
 	 */
 	public boolean isStaticObject(){
 		if (( getIds().size() == 1) && ( getIds().contains(ZERO))){
 			return true;
 		}
 		return false;
 	}

	public Set<Integer> getIds() {
		return ids;
	}

	public String getClassName() {
		return className;
	}
	
	public String getNameSpace() {
		return this.nameSpace;
	}
	
	public void call(Sequence seq, int start) {
		callStack.push(new Integer(start));
		calledSequences.add(seq);
	}
	
	public void ret(Sequence seq, int end) {
		// Each ret needs an earlier call, since popping an empty stack throws EmptyStackException.
		// The level is taken after the pop, so an outermost activation gets 0.
		Integer start = callStack.pop();
		calledList.add(new Called(this,seq.getPareSequence(),seq,start.intValue(), end, callStack.size()));
		calledSequences.add(seq);
	}

	public void addCallSequence(Sequence seq) {
		callSequences.add(seq);
	}
	
	public int getCalledNum() {
		return calledList.size();
	}

	public Called getCalled(int index) {
		return calledList.get(index);
	}
	
	public int getLevel() {
		return callStack.size();
	}
	
	public void make(int index) {
		madeIndex = index;
	}
	
	public int getMadeIndex() {
		return madeIndex;
	}
	
	public void used(int index) {
		lastUsedIndex = index;
	}
	
	public int getLastUsedIndex() {
		return lastUsedIndex;
	}
	
	public int getAppearanceNum() {
		return appearanceNum;
	}

	public boolean isVisible(int index) {
		// The last-use position itself still counts as visible.
		if (index > lastUsedIndex) 
			return false;
		return true;
	}
	
	public boolean isActive(int start, int end) {
		// True if creation or last use falls within start..end, or if the lifetime strictly
		// encloses that range. With made 3 and last use 10, the range 5..7 matches the third test.
		if(
			(start <= madeIndex) &&
			(madeIndex <= end) ||
			(start <= lastUsedIndex) &&
			(lastUsedIndex <= end) ||
			(madeIndex < start) &&
			(end < lastUsedIndex)) return true;
		return false;
	}
	
	public void setAppearanceIndex(int i) {
		// Sets both the fixed appearance number and the current index; only the index is later
		// changed, for example by sorting.
		appearanceNum = i;
		index = i;
	}

	public void setNameSpace(String packageName) {
		if(renewable){
			this.nameSpace = packageName;
		}
	}

	public void setClassName(String className) {
		if(renewable){
			this.className = className;
		}
	}

	public void setRenewable(boolean b) {
		this.renewable = b;
	}
	
	public void setVisibleState(int state){
		this.state = state;
	}
	
	public boolean isHidden(){
		if(state == STATE_HIDDEN)
			return true;
		return false;
	}
	
	public boolean isDeleted(){
		if(state == STATE_DELETED)
			return true;
		return false;
	}
	
	/**
	 * Unions the ids, joins differing class names with "/", and turns differing namespaces into
	 * "*". Merging B into A gives "A/B", and then merging A gives "A/B/A", because the comparison
	 * is against the whole joined name.
	 */
	public void merge(SequenceObject another){
		if(children == null) children = new ArrayList<SequenceObject>();
		children.add(another);
		
			addIds(another.getIds());
			if(className == null){
				className = another.className;
			} else if(!className.equals(another.className)){
				className = className + "/" + another.className;
			}
			if(nameSpace == null){
				nameSpace = another.nameSpace;
			} else if(!nameSpace.equals(another.nameSpace)){
				nameSpace = "*";
			}
		if(state > another.state) 
			state = another.state;
	}
	
	public boolean isUnified(){
		// Needs two or more merged children, so a single merge alone reports false.
		if(children == null || children.size() <= 1)
			return false;
		return true;
	}
	
	public List<SequenceObject> getUnifiedObjects(){
		return children;
	}
	
	public String getObjectCountString(){ 
		return "(" + Integer.toString(ids.size()) + " objects)";
	}
	
	// 連番のIDをまとめて範囲ラベルにする
	List<String> label = null;
	public List <String> getObjectIDLabels() {
		// Built once and cached, so ids added afterwards are not reflected. There must be at least
		// one id. For ids 1, 2, 3, 7, 9 and 10, the labels are "1-3", "7" and "9-10".
		if (label == null ) {
			label = new ArrayList<String>();
			int idlist[] = new int[ids.size()];
			int idx = 0;
			for (Integer id : ids) {
				idlist[idx] = id;
				idx++;
			}
			if (ids.size() == 1){
				if (idlist[0] == 0) 
					label.add(SequenceObject.CLASS_OBJECT_LABEL);
				else 
					label.add(Integer.toString(idlist[0]));
			} else {
				Arrays.sort(idlist);
				int start = idlist[0];
				int last = start;
				for (int i = 1; i < idlist.length; i++ ){
					// A consecutive id extends the current run; a gap closes the run as a label
					// and starts a new one.
					if ( (last + 1) == idlist[i]){
						last = idlist[i];
					} else {
						label.add(createLabel(start, last));
						start = last = idlist[i];
					}
				}
				label.add(createLabel(start, last));
			}
		}
		return label;
	}
	
	private String createLabel(int start, int last) {
		if (start == last)
			return Integer.toString(start);
		else
			return Integer.toString(start) + "-" + Integer.toString(last);
	}
}
