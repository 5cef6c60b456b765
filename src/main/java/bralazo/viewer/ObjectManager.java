package bralazo.viewer;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.viewer.filter.FilterSet;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntProcedure;
import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds one SequenceObject per object ID found in a call tree. IDs that appear together on one
 * call node form a group and share a single SequenceObject. Static calls use ID 0 and are tracked
 * per full class name, not per ID.
 */
public class ObjectManager
{
    private Map<String , StaticCall> staticObjects; // key is className
    private TIntIntHashMap firstOccurrenceIndex; // key is objectID, value is the earliest call index number
    private TIntIntHashMap lastOccurrenceIndex; // key is objectID, value is the most recent call index number
    private TIntObjectHashMap<String> objectClassName; // key is objectID, value is its className
    private TIntObjectHashMap<SequenceObject> sequenceObjects; // key is objectID, value is its group SequenceObject.
    /**
     * Group IDs start at 1. A group ID of 0 means "no group", because the Trove maps return 0 for
     * an absent key.
     */
    private int groupCount;
    private TIntIntHashMap objectGroupID = new TIntIntHashMap(); // key is objectID, value is its groupID

    // The case that the object is static
    private static class StaticCall
    {
        private String fullClassName;
        private int firstCallIndex;
        private int lastCallIndex;
        private SequenceObject obj;

        public StaticCall(String fullClassName, int callIndex, SequenceObject seq)
        {
            this.fullClassName = fullClassName;
            firstCallIndex = callIndex;
            lastCallIndex = callIndex;
            obj = seq;
        }

        public void updateLastCall(int callIndex)
        {
            lastCallIndex = callIndex;
        }
    }

    // Creates empty tables
    private ObjectManager()
    {
        firstOccurrenceIndex = new TIntIntHashMap();
        lastOccurrenceIndex = new TIntIntHashMap();
        staticObjects = new HashMap<String, StaticCall>(1024);
        groupCount = 0;
        objectClassName = new TIntObjectHashMap<String>();
        sequenceObjects = new TIntObjectHashMap<SequenceObject>();
    }

    public ObjectManager(Node node, FilterSet filters)
    {
        this();
        // Grouping must finish before makeSequenceObjects sizes its array from groupCount. Filters
        // then run on the finished objects.
        makeObjectGroups(node);
        makeSequenceObjects();
        applyFilters(filters);
    }

    public ObjectManager(NodeList nodes, FilterSet filters)
    {
        this();
        for (CallTreeIterator nit = nodes.nodeIterator(); nit.hasNext();)
        {
            Node node = nit.nextNode();
            makeObjectGroups(node);
        }
        makeSequenceObjects();
        applyFilters(filters);
    }

    /**
     * Visits every node under the given node. Only CallNodes add data, but children are walked for
     * every node type.
     */
    private void makeObjectGroups(Node node)
    {
        // Count the number of occurrences for the CallTree.

        // firstOccurrenceIndex, lastOccurrenceIndex and staticObjects must be created here.
        if (node instanceof CallNode)
        {
            CallNode call = (CallNode) node;
            Set<Integer> idSet = call.getId(); // id set of the call node

            if (idSet.size() > 1)
            {
                // Search the groups in which the objects are included, and merge them into one.
                int groupID = 0;
                // Worked example: call index 7 with IDs {3, 5}, where 3 already spans 2..4. The
                // group then spans 2..7, and that range is written to both IDs.
                int minOccurrence = call.getCallIndex(); // For objects that are never used previously.
                int maxOccurrence = call.getCallIndex();

                for (int objID : idSet)
                {
                    if (objectGroupID.containsKey(objID))
                    {
                        // A second existing group among the IDs of one call is merged into the first.
                        int otherGroupID = objectGroupID.get(objID);
                        if (groupID != 0 && groupID != otherGroupID)
                        {
                            for (int id : objectGroupID.keys())
                            {
                                if (objectGroupID.get(id) == otherGroupID) objectGroupID.put(id, groupID);
                            }
                        }
                        assert (groupID == 0 || groupID == objectGroupID.get(objID)) : "If two groups overlap with each other, the groups must be merged.";
                        groupID = objectGroupID.get(objID);

                        if (firstOccurrenceIndex.containsKey(objID))
                            minOccurrence = Math.min(minOccurrence, firstOccurrenceIndex.get(objID));
                        if (lastOccurrenceIndex.containsKey(objID))
                            maxOccurrence = Math.max(maxOccurrence, lastOccurrenceIndex.get(objID));
                    }
                }

                // If the group does not already exist, make a new one. Groups are mainly identified with their IDs.
                if (groupID == 0)
                {
                    groupCount++;
                    groupID = groupCount;
                }

                // Integrate all the object IDs in the group.
                for (int objID : idSet)
                {
                    objectGroupID.put(objID, groupID);

                    // Set the occurrence boundaries of the group.
                    firstOccurrenceIndex.put(objID, minOccurrence);
                    lastOccurrenceIndex.put(objID, maxOccurrence);
                }
            }
            else
            {
                // The ID set must not be empty; next() on an empty set throws
                // NoSuchElementException.
                int objID = idSet.iterator().next();

                if (objID == 0) // static
                {
                    String className = call.getFullClassName();
                    if (!staticObjects.containsKey(className))
                        staticObjects.put(className, new StaticCall(className, call.getCallIndex(), new SequenceObject(call)));
                    else
                        staticObjects.get(className).updateLastCall(call.getCallIndex());
                }
                else
                {
                    // Only IDs already placed in a group have range entries. A lone ID seen here
                    // for the first time gets none.
                    if (firstOccurrenceIndex.containsKey(objID))
                    {
                        if (firstOccurrenceIndex.get(objID) > call.getCallIndex()) firstOccurrenceIndex.put(objID, call.getCallIndex());
                    }
                    if (lastOccurrenceIndex.containsKey(objID))
                    {
                        if (lastOccurrenceIndex.get(objID) < call.getCallIndex()) lastOccurrenceIndex.put(objID, call.getCallIndex());
                    }
                }
            }

            // Append new IDs
            for (int objID : idSet)
            {
                // ID 0 (static) never gets a name entry, so statics never reach sequenceObjects;
                // they live only in staticObjects.
                if (objID != 0)
                {
                    // The first call seen for an ID fixes its name as "package class". Later calls
                    // never overwrite it.
                    if (!objectClassName.containsKey(objID))
                    {
                        objectClassName.put(objID, call.getPackageName() + " " + call.getClassName());
                    }
                }
            }
        }

        for (CallTreeIterator it = node.nodeIterator(); it.hasNext();)
        {
            makeObjectGroups(it.nextNode());
        }
    }

    private void makeSequenceObjects()
    {
        // Slot 0 stays unused because group IDs start at 1.
        final SequenceObject[] seq = new SequenceObject[groupCount + 1];

        for (int i = 1; i < groupCount + 1; i++)
        {
            seq[i] = new SequenceObject();
        }

        // Grouped objects share their group's SequenceObject; the others get their own.
        objectClassName.forEachKey(new TIntProcedure()
        {
            public boolean execute(int objectID)
            {
                // Every ID of a group receives the same SequenceObject instance, so lookups by any
                // member ID return one shared object.
                if (objectGroupID.containsKey(objectID))
                {
                    int groupID = objectGroupID.get(objectID);
                    seq[groupID].addClassName(objectClassName.get(objectID));
                    seq[groupID].addId(objectID);
                    sequenceObjects.put(objectID, seq[groupID]);
                }
                else
                {
                    SequenceObject obj = new SequenceObject();
                    obj.addClassName(objectClassName.get(objectID));
                    obj.addId(objectID);
                    sequenceObjects.put(objectID, obj);
                }
                return true;
            }
        });
    }

    private void applyFilters(FilterSet filters)
    {
        // Object filters act on the per-ID objects first. Unification then replaces grouped
        // entries with merged objects.
        applyObjectFilters(filters);
        applyUnificationFilters(filters);
    }

    private void applyUnificationFilters(FilterSet filters)
    {
        // Collect the entire objects on which the filter work.
        final ArrayList<SequenceObject> seq = new ArrayList<SequenceObject>();

        sequenceObjects.forEachValue(new TObjectProcedure<SequenceObject>()
        {
            @Override
            public boolean execute(SequenceObject obj)
            {
                seq.add(obj);
                return true;
            }
        });

        for (StaticCall st : staticObjects.values())
        {
            seq.add(st.obj);
        }
        // A filter determines an array of groups that should be unified.
        List<Collection<SequenceObject>> groups = filters.applyObjectUnificationFilters(seq);

        // seqobjToGroupID maps a SequenceObject to a group ID for making new groups.
        TObjectIntHashMap<SequenceObject> seqobjToGroupID = new TObjectIntHashMap<SequenceObject>();

        // Make new groups from the object list and find which groups do not overlap.
        int groupCount = 0;
        for (Collection<SequenceObject> group : groups)
        {
            int groupID = 0;

            // Check whether any of the members already has its group ID.
            for (SequenceObject member : group)
            {
                // A member not yet assigned yields 0, which the check below treats as "no group".
                int existingID = seqobjToGroupID.get(member);

                if (existingID > 0)
                {
                    assert (groupID == 0 || groupID == existingID) : "If two groups overlap with each other, the groups must be merged.";
                    groupID = existingID;
                }
            }

            if (groupID == 0)
            {
                groupCount++;
                groupID = groupCount;
            }
            // Assign the group ID to all members.
            for (SequenceObject member : group)
            {
                seqobjToGroupID.put(member, groupID);
            }
        }

        // Make merged objects.
        SequenceObject newObjects[] = new SequenceObject[groupCount + 1];
        {
            for (int i = 1; i < newObjects.length; i++)
            {
                newObjects[i] = new SequenceObject();
                newObjects[i].setVisibleState(SequenceObject.STATE_DELETED);
            }
        }

        // Each ID's entry is redirected to the merged object. IDs from different original objects
        // can therefore end up sharing one object.
        int keys[] = sequenceObjects.keys();
        for (int i = 0; i < keys.length; i++)
        {
            SequenceObject obj = sequenceObjects.get(keys[i]);
            int groupID = seqobjToGroupID.get(obj);

            if (groupID != 0)
            {
                // Merge the object into the new group object.
                newObjects[groupID].merge(obj);

                sequenceObjects.put(keys[i], newObjects[groupID]);
            }
        }
        for (StaticCall st : staticObjects.values())
        {
            int groupID = seqobjToGroupID.get(st.obj);
            if (groupID != 0)
            {
                newObjects[groupID].merge(st.obj);
                // The static entry is replaced as well, so getObject returns the merged object for
                // static calls.
                st.obj = newObjects[groupID];
            }
        }
    }

    private void applyObjectFilters(final FilterSet filters)
    {
        sequenceObjects.forEachValue(new TObjectProcedure<SequenceObject>()
        {
            @Override
            public boolean execute(SequenceObject obj)
            {
                filters.applyObjectFilters(obj);
                return true;
            }
        });
        for (StaticCall st : staticObjects.values())
        {
            filters.applyObjectFilters(st.obj);
        }
    }

    /**
     * Any ID of the set works, because all IDs of a group map to one object. For a static call,
     * its class must have been recorded while the tree was walked; otherwise get returns null and
     * .obj throws.
     */
    public SequenceObject getObject(CallNode call)
    {
        final Set<Integer> objectIDs = call.getId();
        if (objectIDs.size() >= 1)
        {
            // take the first one in the set
            int objID = objectIDs.iterator().next();

            if (objID == 0) // static
            {
                return staticObjects.get(call.getFullClassName()).obj;
            }
            else
            {
                return sequenceObjects.get(objID);
            }
        }
        else
        {
            assert (false) : "Object IDs must be a non-empty set.";
        }
        // Reached only with an empty ID set when assertions are disabled.
        return null;
    }
}
