/*
 * Opens the Configuration dialog, owned by the MainMail frame, whenever this Swing action fires.
 */
package mail.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import mail.system.Configuration;
import mail.system.MainMail;

public class ConfigurationAction extends AbstractAction{
	@Override
	public void actionPerformed(ActionEvent e) {
		new Configuration(MainMail.getInstance());
	}
}
