/*
 * Checks that removing a call tree group by its key through the CallTreeManager singleton drops
 * the group from key lookup and from the indexed group list, and leaves the group with no trees.
 */
package bralazo.calltree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CallTreeManagerTest
{
	@Test
	public void removingAGroupByItsKeyTakesItOutOfTheGroupList()
	{
		CallTreeManager manager = CallTreeManager.getInstance();
		Object key = new Object();
		CallTreeGroup keyed = manager.makeCallTreeGroup(key);
		manager.makeCallTree(keyed, 1);
		// The group made after the keyed one marks where the indexed scan below stops.
		CallTreeGroup later = manager.makeCallTreeGroup();

		manager.removeCallTreeGroupe(key);

		assertNull(manager.getCallTreeGroupe(key));
		// The keyed group held the one tree made in it, and removal leaves it with none.
		assertEquals(0, keyed.getCallTreeNum());
		// the groups made before the later one no longer include the removed one
		for (int i = 0; manager.getCallTreeGroupe(i) != later; i++)
		{
			assertNotSame(keyed, manager.getCallTreeGroupe(i));
		}
	}
}
