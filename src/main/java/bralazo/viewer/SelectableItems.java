/*
 * Keeps selectable diagram elements in one sorted set per priority index and answers hit tests
 * with the first element whose range contains the point.
 */
package bralazo.viewer;

import bralazo.diagram.sequencediagram.ISequenceElement;
import bralazo.diagram.sequencediagram.gui.SelectableElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class SelectableItems
{
    private ArrayList<SortedSet<SelectableElement>> selectables = new ArrayList<SortedSet<SelectableElement>>( SelectableElement.PRIORITY_NUM );

    public SelectableItems() {
        for( int i = 0; i < SelectableElement.PRIORITY_NUM; i++ ) {
            selectables.add( new TreeSet<SelectableElement>() );
        }
    }

    public void addItems( List <SelectableElement> elems ) {
        for( SelectableElement e : elems ) {
            // getPriority() must lie in 0..PRIORITY_NUM-1, since exactly that many sets exist; a
            // TreeSet drops an element that compares equal to one already stored.
            selectables.get( e.getPriority() ).add( e );
        }
    }

    /**
     * Scans sets from priority index 0 upward, each in TreeSet order, so a lower index wins where
     * ranges overlap; null when nothing covers (x, y).
     */
    public ISequenceElement findElement( int x, int y ) {
        for( Iterator<SortedSet<SelectableElement>> it = selectables.iterator(); it.hasNext(); ) {
            SortedSet<SelectableElement> tree = it.next();
            for( Iterator<SelectableElement> i = tree.iterator(); i.hasNext(); ) {
                SelectableElement element = i.next();
                if( element.isInRange( x, y ) ) {
                    return element.getElement();
                }
            }
        }
        return null;
    }
}
