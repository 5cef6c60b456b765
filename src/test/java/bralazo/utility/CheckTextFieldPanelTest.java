/*
 * Checks that CheckTextFieldPanel, built on the Swing thread through MainWindow.get, shows the
 * text typed while its box was ticked again, in an enabled field, when check() ticks the box in
 * code.
 */
package bralazo.utility;

import static bralazo.gui.MainWindow.find;
import static bralazo.gui.MainWindow.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Test;

public class CheckTextFieldPanelTest {

	/** Ticking the box in code brings back the entry made before it was unticked, for editing. */
	@Test
	public void checkEnablesTheFieldWithTheLastEntry() throws Exception {
		JTextField field = get(() -> {
			CheckTextFieldPanel panel = new CheckTextFieldPanel("Specify class name.", "*");
			// The first click ticks the box, so "Shop" is entered while ticked; the second click
			// unticks it, leaving that entry for check() to bring back.
			find(panel, JCheckBox.class, null).doClick(0);
			panel.setText("Shop");
			find(panel, JCheckBox.class, null).doClick(0);
			panel.check();
			return find(panel, JTextField.class, null);
		});
		assertTrue(field.isEnabled());
		assertEquals("Shop", field.getText());
	}
}
