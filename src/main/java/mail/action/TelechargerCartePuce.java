/*
 * Gets a file from JSmartCard.lireCaP on a separate thread and mails it with Mail.sendMail. The
 * file is deleted only when sendMail returns true, and a null file skips mailing.
 */
package mail.action;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import mail.system.Mail;

import transpo.system.jsmartcard.JSmartCard;

public class TelechargerCartePuce extends AbstractAction {

	@Override
	public void actionPerformed(ActionEvent e) {
		Thread traitementLecture = new Thread() {
			@Override
			public void run() {
				JSmartCard carte = new JSmartCard();				
				File file = carte.lireCaP();
				if (file != null) {
					Mail mailJoint = new Mail();
					if (mailJoint.sendMail(file))
						file.delete();
				}
				System.gc();
			};
		};
		traitementLecture.start();
	}
}
