/*
 * Builds a small dialog at a fixed size and screen position holding one progress bar that shows
 * its percentage text; the bar stays reachable through the public field or getBar.
 */
package transpo.system.ui.view;

import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class ProgressBar extends JDialog
{
    private static final long serialVersionUID = 1L;
	public JProgressBar jBar;
    public ProgressBar(JFrame parent, String titre) 
    { 
        super(parent);
        this.setTitle(titre);
        this.setSize(250, 75);
        this.setLocation(250, 250);
        this.getContentPane().setLayout(new GridLayout(1, 1));
        this.getContentPane().add(getBar());
        // The dialog appears as soon as it is constructed; JDialog(parent) is modeless, so this
        // call returns without blocking.
        this.setVisible(true);
    }

    public JProgressBar getBar()
    {
        // Creates the bar only on first call, so later calls return the same instance the
        // constructor added.
        if(jBar == null)
        {
        	jBar = new JProgressBar();
        	jBar.setStringPainted(true);
        }
        return jBar;
    }

}
