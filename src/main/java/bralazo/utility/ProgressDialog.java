/*
 * A modal, undecorated dialog that shows a percentage label above a progress bar and serves as a
 * ProgressListener. progress may be called from any thread: it re-posts itself to the event
 * thread, updates the bar and label, and hides the dialog once value reaches max. setVisible
 * centres the dialog on its owner each time it is shown.
 */
package bralazo.utility;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class ProgressDialog extends JDialog implements ProgressListener {
	private static final long serialVersionUID = -6163302554952441028L;
	private final JProgressBar progressBar = new JProgressBar();
    private final Component owner;
    private final JLabel percentage;

    public ProgressDialog(JFrame owner) {
        // Because the dialog is modal, setVisible(true) blocks its caller until the dialog is
        // hidden, which progress does when value reaches max.
        super(owner, "Progress", true);
        this.setValue(0);
        this.owner = owner;
        Container cp = this.getContentPane();
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        panel.setLayout(new GridLayout(2, 1));
        this.percentage = new JLabel("0%");
        this.percentage.setHorizontalAlignment(JLabel.CENTER);
        panel.add(this.percentage);
        panel.add(this.progressBar);
        cp.add(panel);
        this.setSize(200, 50);
        this.setResizable(false);
        this.setUndecorated(true);
    }

    public void setMaximum(int i) {
        this.progressBar.setMaximum(i);
    }

    public void setMinimun(int i) {
        this.progressBar.setMinimum(i);
    }

    public void setValue(int i) {
        this.progressBar.setValue(i);
    }

    @Override
	public void setVisible(boolean b) {
        if (b) {
            this.setLocationRelativeTo(this.owner);
        }
        super.setVisible(b);
    }

    @Override
    public void progress(int value, int max) {
        // Compactor threads report here, so the dialog is updated on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> progress(value, max));
            return;
        }
        this.setMaximum(max);
        this.setValue(value);
        // Multiplying before dividing keeps small ratios from truncating to zero. For example,
        // value 1 of max 3 gives 100/3 = 33%.
        this.percentage.setText(Integer.toString(value * 100 / max) + "%");
        this.percentage.repaint();
        this.progressBar.repaint();
        if (value >= max) {
            this.setVisible(false);
        }
    }

}
