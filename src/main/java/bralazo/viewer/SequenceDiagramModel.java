/*
 * Builds sequence-diagram data for a call tree, a single node or a node list, and rebuilds it
 * whenever the tree reports a change. renew creates an ObjectManager for the target, then walks
 * the nodes recursively, appending call/return sequence pairs, participating objects, loops and
 * blocks to temporary lists. It optionally sorts the objects, then swaps the temporary lists in
 * under the lock the accessors use. Listeners get changing before a rebuild and changed after it.
 * Calls that are hidden still contribute their children, attached to the nearest visible caller.
 */
package bralazo.viewer;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.diagram.sequencediagram.RecursiveCallBlock;
import bralazo.diagram.sequencediagram.SeparateBlock;
import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceBlock;
import bralazo.diagram.sequencediagram.SequenceLoop;
import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.utility.DataChangeListener;
import bralazo.viewer.filter.FilterSet;
import bralazo.viewer.filter.MethodFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

public class SequenceDiagramModel implements DataChangeListener
{
    private String filename;
    private List<ModelChangeListener> modelChangeListeners = new LinkedList<ModelChangeListener>();

    private CallTree callTree;
    private Node targetNode;
    private NodeList targetNodeList;
    /**
     * Published results; replaced only by reflectNewData and read through the synchronized
     * accessors.
     */
    private List<SequenceObject> objectList;
    private List<Sequence> sequenceList;
    private List<SequenceLoop> loopList;
    private List<SequenceBlock> blockList;
    private int maxLoopDepth = 0;
    private ObjectManager objectManager = null;
    private FilterSet filters = null;

    /**
     * Build buffers for renew; renew allocates fresh ones before each build, so lists already
     * published are not mutated afterwards.
     */
    private List<SequenceObject> tmpObjectList;
    private List<Sequence> tmpSequenceList;
    private List<SequenceLoop> tmpLoopList;
    private List<SequenceBlock> tmpBlockList;
    private int tmpMaxLoopDepth;

    private Comparator<SequenceObject> sorter;

    /**
     * Callers of the loops currently being built, innermost on top; used to count how many
     * enclosing loops share a caller.
     */
    private Stack<SequenceObject> loopStack = new Stack<SequenceObject>();

    /**
     * Index the next created Sequence receives; it rises with every append to tmpSequenceList, so
     * it equals that list's size between appends.
     */
    private int sequenceCount = 0;

    public SequenceDiagramModel(String filename, CallTree tree, FilterSet filters)
    {
        this.filename = filename;
        this.callTree = tree;
        // Registering makes every change the tree reports rebuild the model through dataChanged;
        // dispose undoes it.
        this.callTree.addDataChangeListener(this);
        this.filters = filters;
        renew();
    }

    public SequenceDiagramModel(String filename, Node node, FilterSet filters)
    {
        this.filename = filename;
        this.targetNode = node;
        this.callTree = node.getCallTree();
        this.callTree.addDataChangeListener(this);
        this.filters = filters;
        renew();
    }

    public SequenceDiagramModel(String filename, NodeList list, FilterSet filters)
    {
        this.filename = filename;
        this.targetNodeList = list;
        this.callTree = list.getCallTree();
        this.callTree.addDataChangeListener(this);
        this.filters = filters;
        renew();
    }

    public void dispose()
    {
        // After this the model stops following tree changes and keeps its last published data.
        callTree.removeDataChangeListener(this);
    }

    /**
     * Setting a sorter rebuilds everything because object order is applied only at the end of
     * renew; null keeps objects in order of first appearance.
     */
    public void setSorter(Comparator<SequenceObject> sorter)
    {
        this.sorter = sorter;
        renew();
    }

    public void renew()
    {
        // Nothing to build without a target.
        if (targetNodeList == null
        		&& targetNode == null
        		&& (callTree == null || callTree.getTopNodeList() == null))
		{
            // Returns before notifying listeners, so the published lists stay as they were.
            return;
        }
        
        fireModelChanging();

        tmpLoopList = new ArrayList<SequenceLoop>();
        tmpObjectList = new ArrayList<SequenceObject>();
        tmpSequenceList = new ArrayList<Sequence>();
        tmpBlockList = new ArrayList<SequenceBlock>();
        tmpMaxLoopDepth = 0;
        // These are fields shared across builds, so each build must start at index 0 with no
        // enclosing loop.
        loopStack.clear();
        sequenceCount = 0;
        
        NodeList nodes = null;
        Node node = null;
        
        // A single target node takes precedence over a node list, and a node list over the tree's
        // top-level nodes.
        if (targetNode != null)
        {
        	node = targetNode;
        	objectManager = new ObjectManager(node, filters);
            makeSequenceModel(node, null, loopStack, 0, null);
        }
        else if (targetNodeList != null
                 || callTree != null)
        {
        	if (targetNodeList != null)
            {
                nodes = targetNodeList;
            }
        	else
            {
                nodes = callTree.getTopNodeList();
            }
        	objectManager = new ObjectManager(nodes, filters);
            makeSequenceModel(nodes, null, loopStack, 0, null);
        }

        if (sorter != null)
        {
            Collections.sort(tmpObjectList, sorter);
            ListIterator<SequenceObject> it = tmpObjectList.listIterator();
            while (it.hasNext())
            {
                // After next() the iterator's nextIndex is the element's position plus one, so
                // sorted objects are numbered 1, 2, 3 and so on.
                it.next().setIndex(it.nextIndex());
            }
        }

        // Publishing comes before fireModelChanged so listeners reading the accessors in changed()
        // see the new data.
        reflectNewData();
        fireModelChanged();
    }

    /**
     * Processes siblings in list order, each with the same caller, loop stack, block depth and
     * hidden-call chain.
     */
    private void makeSequenceModel(NodeList list, SequenceObject callParent, Stack<SequenceObject> loopStack, int blockDepth, Stack<Sequence> passThroughParent)
    {
        for(CallTreeIterator it = list.nodeIterator(); it.hasNext();)
        {
            Node node = it.next();
            makeSequenceModel(node, callParent, loopStack, blockDepth, passThroughParent);
        }
    }

    /**
     * Dispatches on node kind: a visible call appends a call/return pair, a hidden call only
     * recurses, a loop or block records the range of sequences its children produced, and any
     * other node just recurses. callParent is the object issuing the calls; passThroughParent
     * holds the hidden calls between it and this node, or null.
     */
    private void makeSequenceModel(Node node, SequenceObject callParent, Stack<SequenceObject> loopStack, int blockDepth, Stack<Sequence> passThroughParent)
    {
        if (node instanceof CallNode)
        {
            CallNode call = (CallNode) node;

            SequenceObject object = objectManager.getObject(call);

            // Objects deleted by object or unification filters drop the call together with its
            // whole subtree.
            if (object.isDeleted())
            {
                return;
            }

            if (call.isConstructor() && object.getMadeIndex() == 0)
            {
                object.renewClassName(call); // For correcting the difference between full class name and short class name.
            }
	
	        // make new sequence
	        Sequence newSequence;
	        // A recursive call with no children becomes a BLOCK sequence, gets a block-style
	        // return, and skips the object's call and ret bookkeeping.
	        if (call.isRecursive() && !call.hasChildren())
	        {
	            newSequence = new Sequence(call, callParent, object, Sequence.BLOCK, sequenceCount);
	        }
	        else
	        {
	            newSequence = new Sequence(call, callParent, object, Sequence.CALL, sequenceCount);
	        }
	
	        // apply filters: 3 drops the call, 2 hides it but keeps its children, 0 shows everything
            int filtered = filters.applyMethodFilters(newSequence);
            
            // Nothing has been appended yet, so the call's children vanish with it.
            if (filtered == MethodFilter.TYPE_DELETE)
            {
            	return;
            }
            else
            {
            	// Children of a hidden object or method keep the same callParent, so they appear
            	// as calls from the visible caller; push and pop bracket the recursion so siblings
            	// do not inherit this entry.
            	if (object.isHidden()
            			|| filtered == MethodFilter.TYPE_HIDE)
            	{
            		if (passThroughParent == null)
            		{
            			passThroughParent = new Stack<Sequence>();
            		}
            		passThroughParent.push(newSequence);
	                    makeSequenceModel(node.getChildren(), callParent, loopStack, blockDepth, passThroughParent);
	                passThroughParent.pop();
            		
            	}
            	else
            	{
		            // make new Object
		            if (object.getIndex() <= 0)
		            {
		                // getIndex() <= 0 marks an object not yet placed; appearance indexes are
		                // 1-based, e.g. the third newly placed object gets 3.
		                object.setAppearanceIndex(tmpObjectList.size() + 1);
		                tmpObjectList.add(object);
		            }
		            
		            // Incrementing alongside the add keeps sequenceCount equal to the list size;
		            // newSequence already received the old value.
		            sequenceCount++;
		            tmpSequenceList.add(newSequence);
		            
		            if (callParent != null)
		            {
		                callParent.addCallSequence(newSequence);
		            }
		            if (!call.isRecursive() || call.hasChildren())
		            {
		                // size() here is the call's own position plus one.
		                object.call(newSequence, tmpSequenceList.size());
		            }
		
		            if (call.isBranch())
		            {
		                newSequence.setBranch(true);
		            }
		
		            if (passThroughParent != null)
		            {
		                // Copied because passThroughParent is pushed and popped later; a Stack
		                // iterates bottom-up, so the list runs from outermost to innermost hidden
		                // call.
		                List<Sequence> clone = new ArrayList<Sequence>(passThroughParent.size());
		                clone.addAll(passThroughParent);
		                newSequence.setIndirectSequence(clone);
		            }
		
		            // Id 0 marks a static receiver, which is never created; other objects record
		            // creation at a visible call while their made index is still 0.
		            if (!object.getIds().contains(new Integer(0))
		                    && object.getMadeIndex() == 0)
		            {
		                object.make(tmpSequenceList.size());
		            }
		            
		            int tmpBlockDepth = 0;
		            if (call.isRecursive() && call.hasChildren())
		            {
		                // Post-increment: the recursive block keeps the current depth while its
		                // children are walked one level deeper, e.g. depth 0 gives a block at 0
		                // and children at 1.
		                tmpBlockDepth = blockDepth++;
		            }
		            
		            // process child nodes
		            if (filtered == MethodFilter.TYPE_SHOW)
		            {
		                // Only TYPE_SHOW descends, so any other non-delete, non-hide result keeps
		                // the call but omits its subtree; passThroughParent is null because this
		                // call is visible.
		                makeSequenceModel(node.getChildren(), object, loopStack, blockDepth, null);
		            }
		
		            // Runs after the children, so sequenceCount is the index the return sequence
		            // is about to get.
		            object.used(sequenceCount);
		            
		            // make ret sequence
		            Sequence newSequence2 = null;
		            
		            // The return goes from the callee object back to callParent: an exception exit
		            // comes first, a non-void call gets RETURN only if it ended, and anything else
		            // gets a NULL partner so every call still has a pair.
		            if (call.getExitMode() == CallNode.EXIT_EXCEPTION)
		            {
		                if (call.isRecursive() && !call.hasChildren())
		                {
		                    newSequence2 = new Sequence(call, object, callParent, Sequence.RETURN_BLOCK_EXCEPTION, sequenceCount++);
		                }
		                else
		                {
		                    newSequence2 = new Sequence(call, object, callParent, Sequence.RETURN_EXCEPTION, sequenceCount++);
		                }
		            }
		            else if (!call.getReturnTypeName().equals("void")
		                    && call.isEnded())
		            {
		                if (call.isRecursive() && !call.hasChildren())
		                {
		                    newSequence2 = new Sequence(call, object, callParent, Sequence.RETURN_BLOCK, sequenceCount++);
		                }
		                else
		                {
		                    newSequence2 = new Sequence(call, object, callParent, Sequence.RETURN, sequenceCount++);
		                }
		            }
		            else
		            {
		                newSequence2 = new Sequence(call, object, callParent, Sequence.NULL, sequenceCount++);
		            }
		
		            tmpSequenceList.add(newSequence2);
		
		            if (callParent != null)
		            {
		                callParent.addCallSequence(newSequence2);
		            }
		
		            newSequence.setPareSequence(newSequence2);
		            if (!call.isRecursive() || call.hasChildren())
		            {
		                // size() - 1 is the return sequence's own position.
		                object.ret(newSequence2, tmpSequenceList.size() - 1);
		            }
		            
		            if (call.isRecursive() && call.hasChildren())
		            {
		                // The block spans the call through its return inclusive; the subList view
		                // is copied because later appends to tmpSequenceList would invalidate it.
		                SequenceBlock recursiveBlock = new RecursiveCallBlock(tmpBlockDepth, callParent);
		                recursiveBlock.setStartIndex(newSequence.getIndex());
		                recursiveBlock.setEndIndex(newSequence2.getIndex());
		                recursiveBlock.setSequenceList(new ArrayList<Sequence>(tmpSequenceList.subList(newSequence.getIndex(), newSequence2.getIndex() + 1)));
		                tmpBlockList.add(recursiveBlock);
		            }
        		}
            }           
        }
        else if (node instanceof LoopNode)
        {
            int loopStart;
            int loopEnd;
            int count;
            // The loop covers whatever its children append, positions loopStart through loopEnd -
            // 1.
            loopStart = tmpSequenceList.size();
            loopStack.push(callParent);
            makeSequenceModel(node.getChildren(), callParent, loopStack, blockDepth, null);
            loopStack.pop();
            loopEnd = tmpSequenceList.size();
            // A loop whose body produced no sequences gets no SequenceLoop.
            if (loopStart != loopEnd)
            {
                Iterator<SequenceObject> stackEntry = loopStack.iterator();
                // One for this loop plus one per enclosing loop with the same callParent; e.g. a
                // loop inside two loops of the same caller gets 3, while a different caller's loop
                // adds nothing.
                count = 1;
                while (stackEntry.hasNext())
                {
                    SequenceObject object;
                    object = stackEntry.next();
                    if (callParent == object)
                    {
                        count++;
                    }
                }

                if (count > tmpMaxLoopDepth)
                {
                    tmpMaxLoopDepth = count;
                }

                tmpLoopList.add(new SequenceLoop((LoopNode) node, loopStart, loopEnd - 1, callParent, count));
            }
        }
        else if (node instanceof BlockNode)
        {
            BlockNode block = (BlockNode) node;
            if (block.hasChildren())
            {
                // start is the index of the block's first sequence; blockDepth is a parameter, so
                // the increment affects only this block and its children.
                int start = sequenceCount;
                blockDepth++;
                makeSequenceModel(node.getChildren(), callParent, loopStack, blockDepth, null);
                int end = sequenceCount - 1;

                // Needs at least two appended sequences, e.g. start 4 and one visible call (4 and
                // its return 5) gives 1; if nothing was appended, end is start - 1 and no block is
                // made.
                if (end - start > 0)
                {
                    SequenceBlock separateBlock = new SeparateBlock(block, blockDepth, callParent);
                    separateBlock.setStartIndex(start);
                    separateBlock.setEndIndex(end);
                    separateBlock.setSequenceList(new ArrayList<Sequence>(tmpSequenceList.subList(start, end + 1)));
                    tmpBlockList.add(separateBlock);
                }
            }
            else
            {
                // A childless block still gets an empty block at the current index plus two linked
                // NULL sequences from callParent to itself, so it takes two slots.
                SequenceBlock separateBlock = new SeparateBlock(block, blockDepth, callParent);
                separateBlock.setStartIndex(sequenceCount);
                separateBlock.setEndIndex(sequenceCount);
                separateBlock.setSequenceList(new ArrayList<Sequence>());
                tmpBlockList.add(separateBlock);
                Sequence one = new Sequence(null, callParent, callParent, Sequence.NULL, sequenceCount++);
                Sequence two = new Sequence(null, callParent, callParent, Sequence.NULL, sequenceCount++);
                one.setPareSequence(two);
                tmpSequenceList.add(one);
                tmpSequenceList.add(two);
            }
        }
        else
        {
            // Other nodes add nothing themselves; passThroughParent is reset here, as for loops
            // and blocks, so hidden-call chains do not reach past them.
            makeSequenceModel(node.getChildren(), callParent, loopStack, blockDepth, null);
        }
    }

    /**
     * The tmp fields keep pointing at the published lists, which stay untouched until renew
     * allocates new ones.
     */
    private synchronized void reflectNewData()
    {
        loopList = tmpLoopList;
        objectList = tmpObjectList;
        sequenceList = tmpSequenceList;
        blockList = tmpBlockList;
        maxLoopDepth = tmpMaxLoopDepth;
    }

    // アクセッサ

    public synchronized Sequence getSequence(int i)
    {
        return sequenceList.get(i);
    }

    public synchronized int getSequenceNum()
    {
        return sequenceList.size();
    }

    public synchronized List<SequenceObject> getObjectList()
    {
        // Read-only view; a later renew publishes a new list rather than changing this one.
        return Collections.unmodifiableList(objectList);
    }

    public synchronized SequenceObject getObject(int i)
    {
        return objectList.get(i);
    }

    public synchronized int getObjectNum()
    {
        return objectList.size();
    }

    public synchronized SequenceLoop getLoop(int i)
    {
        return loopList.get(i);
    }

    public synchronized int getLoopNum()
    {
        return loopList.size();
    }

    public synchronized SequenceBlock getBlock(int i)
    {
        return blockList.get(i);
    }

    public synchronized int getBlockNum()
    {
        return blockList.size();
    }

    public synchronized int getMaxLoopDepth()
    {
        return maxLoopDepth;
    }

    @Override
    public void dataChanged()
    {
        // Rebuilds synchronously on the notifying thread; only reflectNewData and the accessors
        // take the lock.
        renew();
    }

    // event handling
    public void addModelChangeListener(ModelChangeListener listener)
    {
        modelChangeListeners.add(listener);
    }

    public void removeModelChangeListener(ModelChangeListener listener)
    {
        modelChangeListeners.remove(listener);
    }

    private void fireModelChanging()
    {
        // Listeners are notified in registration order.
        Iterator<ModelChangeListener> it = modelChangeListeners.iterator();
        while (it.hasNext())
        {
            ModelChangeListener listener = it.next();
            listener.changing(this);
        }
    }

    private void fireModelChanged()
    {
        Iterator<ModelChangeListener> it = modelChangeListeners.iterator();
        while (it.hasNext())
        {
            ModelChangeListener listener = it.next();
            listener.changed(this);
        }
    }

    public CallTree getCallTree()
    {
        return this.callTree;
    }

    public Node getTargetNode()
    {
        return this.targetNode;
    }

    public NodeList getTargetNodeList()
    {
        return this.targetNodeList;
    }

    public FilterSet getFilters()
    {
        return this.filters;
    }

    public String getFileName()
    {
        return this.filename;
    }
}
