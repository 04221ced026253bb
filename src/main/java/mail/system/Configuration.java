/*
 * Shows a non-resizable dialog for editing the mail settings kept in configuration.properties
 * under MainMail.userDir. The constructor builds the form, and loadProprietes copies the stored
 * properties into its fields before the dialog is shown. The props field is shared by load and
 * save; save clears it and rewrites every key from the form. The buttons save the form, save and
 * then send an empty test mail, resend every file left in the to directory, copy logMailTo.txt to
 * a chosen folder, or close the dialog. Widgets are created lazily by getters, and getJContentPane
 * lays them out on a nine-row grid.
 */
package mail.system;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * super(owner) uses the JDialog(Frame) constructor, which makes the dialog modeless, so the code
 * that creates it carries on as soon as it is shown.
 */
public class Configuration extends JDialog {

	private static final long serialVersionUID = 1L;

	private JPanel jContentPane = null;

	private JTextField txtEmetteur = null;

	private JLabel lblEmetteur = null;

	private JLabel lblNomUser = null;

	private JTextField txtNomUser = null;

	private JTextField txtSociete = null;

	private JLabel lblSociete = null;

	private JLabel lblSmtp = null;

	private JTextField txtSmtp = null;

	private JButton btnSave = null;

	private JButton btnTest = null;

	/**
	 * Holds the last loaded or saved settings. saveProprietes clears it first, so keys the form
	 * does not write are dropped from the file.
	 */
	private Properties props = new Properties();

	private JCheckBox cbAuthentification = null;
	
	private JButton btnRenvoyer = null;

	private JButton btnQuitter = null;

	private JButton btnLog = null;

	private JCheckBox cbReturnRecept = null;
	
	private JCheckBox cbSeparateSend = null;
	
	private JLabel lblMdp = null;

	private JPasswordField txtMdp = null;

	/**
	 * Builds, fills and shows the dialog in one step, which is why ConfigurationAction only has to
	 * call new.
	 */
	public Configuration(Frame owner) {
		super(owner);
		initialize();
	}

	private void initialize() {
		this.setSize(480, 230);
		this.setMinimumSize(new Dimension(250, 155));
		this.setPreferredSize(new Dimension(250, 155));
		this.setResizable(false);
		this.setTitle("Configuration");
		this.setLocation(new Point(420, 200));
		// The content pane must exist before loadProprietes runs, because that method writes
		// straight into the fields getJContentPane creates; swapping the two calls would leave
		// those fields null.
		this.setContentPane(getJContentPane());
		this.loadProprietes();
		this.setVisible(true);
	}

	private void loadProprietes() {
		FileInputStream in;
		try {
			in = new FileInputStream(MainMail.userDir + "/configuration.properties");
			props.load(in);
			in.close();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Fichier de configuration introuvable, un nouvelle configuration est nécessaire.",
					"Erreur configuration", JOptionPane.WARNING_MESSAGE);
		}
		this.txtSociete.setText(props.getProperty("societe"));
		this.txtNomUser.setText(props.getProperty("user"));
		this.txtSmtp.setText(props.getProperty("smtp"));
		this.txtEmetteur.setText(props.getProperty("emetteur"));
		// Boolean.parseBoolean returns false for a missing key or for any text other than true
		// (ignoring case), so an absent setting leaves the box unchecked.
		this.cbAuthentification.setSelected(Boolean.parseBoolean(props.getProperty("auth")));
		this.cbSeparateSend.setSelected(Boolean.parseBoolean(props.getProperty("separate")));
		this.cbReturnRecept.setSelected(Boolean.parseBoolean(props.getProperty("returnRecept")));
		// The stored password goes through Securite.decrypter with the same literal first argument
		// that saveProprietes passes to Securite.crypter, so the value written there is what is
		// read back here.
		this.txtMdp.setText(Securite.decrypter("tims", props.getProperty("password")));
	}

	/**
	 * Returns true only when the file was written and closed. Any exception shows an error dialog
	 * and returns false, and the Tester button relies on that to stop before sending.
	 */
	private boolean saveProprietes() {
		FileOutputStream out;
		try {
			out = new FileOutputStream(MainMail.userDir + "/configuration.properties");
			// After clearing, the file holds exactly the eight keys set below.
			this.props.clear();
			this.props.setProperty("user", this.getTxtNomUser().getText());
			this.props.setProperty("smtp", this.txtSmtp.getText());
			this.props.setProperty("emetteur", this.txtEmetteur.getText());
			this.props.setProperty("societe", this.txtSociete.getText());
			this.props.setProperty("auth", Boolean.toString(this.cbAuthentification.isSelected()));
			this.props.setProperty("separate", Boolean.toString(this.cbSeparateSend.isSelected()));
			// getPassword returns a char array, which is wrapped in a String before being handed
			// to Securite.crypter.
			this.props.setProperty("password", Securite.crypter("tims", new String(getTxtMdp().getPassword())));
			this.props.setProperty("returnRecept", Boolean.toString(this.cbReturnRecept.isSelected()));
			// Booleans are written as the text true or false, which parseBoolean in loadProprietes
			// reads back.
			this.props.store(out, "Fichier de propriétés de mailTo");
			out.close();
			JOptionPane.showMessageDialog(this, "Enregistrement effectué", "Configuration",
					JOptionPane.INFORMATION_MESSAGE);
			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Configuration non enregistrée", "Enregistrement echoué",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Built once; later calls return the same panel. Rows 0 to 4 put a label in columns 0-1 and
	 * its field in columns 2-3, stretched horizontally. Row 5 holds the log button across all four
	 * columns, rows 6 and 7 hold the check boxes, and row 8 holds the four action buttons, one per
	 * column.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			lblMdp = new JLabel("Mot de passe (si authentification requise)");
			lblSmtp = new JLabel();
			lblSmtp.setText("Serveur SMTP");
			lblSociete = new JLabel();
			lblSociete.setText("Societe");
			lblNomUser = new JLabel();
			lblNomUser.setText("Nom d\'utilisateur");
			lblEmetteur = new JLabel();
			lblEmetteur.setText("Emetteur");
			GridBagConstraints gcbL0C0 = new GridBagConstraints();
			gcbL0C0.gridy = 0;
			gcbL0C0.gridx = 0;
			gcbL0C0.weightx = 1.0D;
			gcbL0C0.weighty = 1.0D;
			gcbL0C0.gridwidth = 2;
			GridBagConstraints gcbL0C1 = new GridBagConstraints();
			gcbL0C1.gridy = 0;
			gcbL0C1.gridx = 2;
			gcbL0C1.fill = GridBagConstraints.HORIZONTAL;
			gcbL0C1.weightx = 1.0D;
			gcbL0C1.weighty = 1.0D;
			gcbL0C1.gridwidth = 2;			
			GridBagConstraints gcbL1C0 = new GridBagConstraints();
			gcbL1C0.gridy = 1;
			gcbL1C0.gridx = 0;
			gcbL1C0.weightx = 1.0D;
			gcbL1C0.weighty = 1.0D;
			gcbL1C0.gridwidth = 2;
			GridBagConstraints gcbL1C1 = new GridBagConstraints();
			gcbL1C1.gridy = 1;
			gcbL1C1.gridx = 2;
			gcbL1C1.fill = GridBagConstraints.HORIZONTAL;
			gcbL1C1.weightx = 1.0D;
			gcbL1C1.weighty = 1.0D;
			gcbL1C1.gridwidth = 2;			
			GridBagConstraints gcbL2C0 = new GridBagConstraints();
			gcbL2C0.gridy = 2;
			gcbL2C0.gridx = 0;
			gcbL2C0.weightx = 1.0D;
			gcbL2C0.weighty = 1.0D;
			gcbL2C0.gridwidth = 2;
			GridBagConstraints gcbL2C1 = new GridBagConstraints();
			gcbL2C1.gridy = 2;
			gcbL2C1.gridx = 2;
			gcbL2C1.fill = GridBagConstraints.HORIZONTAL;
			gcbL2C1.weightx = 1.0D;
			gcbL2C1.weighty = 1.0D;
			gcbL2C1.gridwidth = 2;
			// Unlike the other labels, this one gets no weight, so its cell keeps its natural
			// size.
			GridBagConstraints gcbL3C0 = new GridBagConstraints();
			gcbL3C0.gridy = 3;
			gcbL3C0.gridx = 0;
			gcbL3C0.gridwidth = 2;
			GridBagConstraints gcbL3C1 = new GridBagConstraints();
			gcbL3C1.gridy = 3;
			gcbL3C1.gridx = 2;
			gcbL3C1.fill = GridBagConstraints.HORIZONTAL;
			gcbL3C1.weightx = 1.0D;
			gcbL3C1.gridwidth = 2;
			gcbL3C1.weighty = 1.0D;
			GridBagConstraints gcbL4C0 = new GridBagConstraints();
			gcbL4C0.gridy = 4;
			gcbL4C0.gridx = 0;
			gcbL4C0.weightx = 1.0D;
			gcbL4C0.weighty = 1.0D;
			gcbL4C0.fill = GridBagConstraints.NONE;
			gcbL4C0.gridwidth = 2;
			GridBagConstraints gcbL4C1 = new GridBagConstraints();
			gcbL4C1.gridy = 4;
			gcbL4C1.gridx = 2;
			gcbL4C1.fill = GridBagConstraints.HORIZONTAL;
			gcbL4C1.weightx = 1.0D;
			gcbL4C1.weighty = 1.0D;
			gcbL4C1.gridwidth = 2;
			
			// Spanning all four columns with the default centre anchor and no fill places the log
			// button alone in the middle of its row.
			GridBagConstraints gcbL5C0 = new GridBagConstraints();
			gcbL5C0.gridy = 5;
			gcbL5C0.gridx = 0;
			gcbL5C0.gridwidth = 4;
					
			GridBagConstraints gcbL6C0 = new GridBagConstraints();
			gcbL6C0.gridy = 6;
			gcbL6C0.gridx = 0;
			gcbL6C0.gridwidth = 2;
			GridBagConstraints gcbL6C1 = new GridBagConstraints();
			gcbL6C1.gridy = 6;
			gcbL6C1.gridx = 2;
			gcbL6C1.gridwidth = 2;
			gcbL6C1.gridheight = 1;
			gcbL6C1.fill = GridBagConstraints.NONE;
			// The EAST anchor pushes the authentication box to the right edge of columns 2-3
			// instead of centring it.
			gcbL6C1.anchor = GridBagConstraints.EAST;
			
			GridBagConstraints gcbL7C0 = new GridBagConstraints();
			gcbL7C0.gridy = 7;
			gcbL7C0.gridx = 0;
			gcbL7C0.gridwidth = 2;
			
			// Every row 8 cell has 10-pixel left and right insets. Only the outer cells, for
			// Tester and Enregistrer, carry weight.
			GridBagConstraints gcbL8C2 = new GridBagConstraints();
			gcbL8C2.gridy = 8;
			gcbL8C2.gridx = 2;
			gcbL8C2.insets = new Insets(0, 10, 0, 10);
			gcbL8C2.fill = GridBagConstraints.HORIZONTAL;
			
			GridBagConstraints gcbL8C1 = new GridBagConstraints();
			gcbL8C1.gridy = 8;
			gcbL8C1.gridx = 1;
			gcbL8C1.insets = new Insets(0, 10, 0, 10);
			gcbL8C1.fill = GridBagConstraints.HORIZONTAL;			
			
			GridBagConstraints gcbL8C0 = new GridBagConstraints();
			gcbL8C0.gridy = 8;
			gcbL8C0.gridx = 0;
			gcbL8C0.weightx = 1.0D;
			gcbL8C0.weighty = 1.0D;
			gcbL8C0.fill = GridBagConstraints.HORIZONTAL;
			gcbL8C0.insets = new Insets(0, 10, 0, 10);
			GridBagConstraints gcbL8C3 = new GridBagConstraints();
			gcbL8C3.gridy = 8;
			gcbL8C3.gridx = 3;
			gcbL8C3.weightx = 1.0D;
			gcbL8C3.weighty = 1.0D;
			gcbL8C3.insets = new Insets(0, 10, 0, 10);
			gcbL8C3.fill = GridBagConstraints.HORIZONTAL;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(lblSmtp, gcbL0C0);
			jContentPane.add(getTxtSmtp(), gcbL0C1);
			jContentPane.add(lblEmetteur, gcbL1C0);
			jContentPane.add(getTxtEmetteur(), gcbL1C1);
			jContentPane.add(lblNomUser, gcbL2C0);
			jContentPane.add(getTxtNomUser(), gcbL2C1);
			jContentPane.add(lblMdp, gcbL3C0);
			jContentPane.add(getTxtMdp(), gcbL3C1);
			jContentPane.add(lblSociete, gcbL4C0);
			jContentPane.add(getTxtSociete(), gcbL4C1);
			jContentPane.add(getBtnLog(), gcbL5C0);
			jContentPane.add(getCbReturnRecept(), gcbL6C0);
			jContentPane.add(getCbAuthentification(), gcbL6C1);
			jContentPane.add(getCbSeparateSend(), gcbL7C0);
			jContentPane.add(getBtnTest(), gcbL8C0);
			jContentPane.add(getBtnRenvoyer(), gcbL8C1);
			jContentPane.add(getBtnQuitter(), gcbL8C2);
			jContentPane.add(getBtnSave(), gcbL8C3);
		}
		return jContentPane;
	}

	/**
	 * Lazy getter that creates the field on its first call and returns the same instance
	 * afterwards. The other get methods below follow the same pattern.
	 */
	private JTextField getTxtEmetteur() {
		if (txtEmetteur == null) {
			txtEmetteur = new JTextField();
		}
		return txtEmetteur;
	}

	private JTextField getTxtNomUser() {
		if (txtNomUser == null) {
			txtNomUser = new JTextField();
		}
		return txtNomUser;
	}

	private JTextField getTxtSociete() {
		if (txtSociete == null) {
			txtSociete = new JTextField();
		}
		return txtSociete;
	}

	private JTextField getTxtSmtp() {
		if (txtSmtp == null) {
			txtSmtp = new JTextField();
		}
		return txtSmtp;
	}

	/**
	 * Saving does not close the dialog, so the user can still test or resend afterwards.
	 */
	private JButton getBtnSave() {
		if (btnSave == null) {
			btnSave = new JButton();
			btnSave.setText("Enregistrer");
			btnSave.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveProprietes();
				}

			});
		}
		return btnSave;
	}

	private JButton getBtnTest() {
		if (btnTest == null) {
			btnTest = new JButton();
			btnTest.setText("Tester");
			btnTest.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Saving first puts the values just typed on disk before the test mail is
					// built. A failed save returns early and keeps the dialog open; after
					// sendEmptyMail the dialog is disposed.
					if (!saveProprietes())
						return;
					Mail mailVide = new Mail();
					mailVide.sendEmptyMail();
					Configuration.this.dispose();
				}
			});
		}
		return btnTest;
	}

	private JCheckBox getCbAuthentification() {
		if (cbAuthentification == null) {
			cbAuthentification = new JCheckBox();
			cbAuthentification.setText("Authentification requise");
		}
		return cbAuthentification;
	}

	private JButton getBtnRenvoyer() {
		if (btnRenvoyer == null) {
			btnRenvoyer = new JButton();
			btnRenvoyer.setText("Renvoyer");
			btnRenvoyer.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					renvoyerMail();
				}
			});
		}
		return btnRenvoyer;
	}
	
	/**
	 * Resends every entry found in MainMail.userDir/to in one Mail.sendMail call. All of them are
	 * deleted only when that call returns true; on false every file stays for a later try. An
	 * empty or missing directory shows an information message instead.
	 */
	private void renvoyerMail() {
		File fichierData = new File(MainMail.userDir + "/to");
		File[] filesToSend = fichierData.listFiles();
		// listFiles() returns null when the directory does not exist
		if (filesToSend != null && filesToSend.length != 0) {
			Mail mailVide = new Mail();
			if (mailVide.sendMail(filesToSend))
				for (int x = 0; x < filesToSend.length; x++)
					filesToSend[x].delete();
		} else {
			JOptionPane.showMessageDialog(this, "Pas de fichier à envoyer.", "Service mail", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private JButton getBtnQuitter() {
		if (btnQuitter == null) {
			btnQuitter = new JButton();
			btnQuitter.setText("Quitter");
			btnQuitter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Closes without saving, so edits not stored with Enregistrer are lost.
					Configuration.this.dispose();
				}
			});
		}
		return btnQuitter;
	}

	/**
	 * Copies logMailTo.txt from MainMail.userDir into a folder the user picks, keeping the same
	 * file name. The chooser accepts only directories, so getSelectedFile is the target folder
	 * itself. If the log does not exist, only a warning is shown.
	 */
	private JButton getBtnLog() {
		if (btnLog == null) {
			btnLog = new JButton();
			btnLog.setText("Fichier Log");
			btnLog.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (new File(MainMail.userDir + "/logMailTo.txt").exists()) {
						JFileChooser choix = new JFileChooser();
						choix.setDialogTitle("où desirez-vous sauvegarger le rapport ?");
						choix.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						if (choix.showSaveDialog(MainMail.getInstance()) == JFileChooser.APPROVE_OPTION) {
							try {
								// FileOutputStream opens the destination for overwrite, so an
								// existing logMailTo.txt in the chosen folder is replaced.
								copy(MainMail.userDir + "/logMailTo.txt", choix.getSelectedFile().getAbsolutePath()
										+ "/logMailTo.txt");
								JOptionPane.showMessageDialog(MainMail.getInstance(), "Fichier enregistré dans "
										+ choix.getSelectedFile().getAbsolutePath(), "Enregistrement effectué",
										JOptionPane.INFORMATION_MESSAGE);
							} catch (Exception e1) {
								JOptionPane.showMessageDialog(MainMail.getInstance(), "Fichier non enregistré ",
										"Enregistrement echoué", JOptionPane.ERROR_MESSAGE);
								e1.printStackTrace();
							}
						}
					} else
						JOptionPane.showMessageDialog(MainMail.getInstance(), "Aucun fichier disponible",
								"Pas d'enregistrement", JOptionPane.WARNING_MESSAGE);
				}
			});
		}
		return btnLog;
	}

	/**
	 * Copies source to destination with one FileChannel.transferTo call that asks for the whole
	 * source size from position 0; a 4096-byte log gives transferTo(0, 4096, out). A missing
	 * source throws before the destination is opened, so no file is created. Exceptions reach the
	 * caller after the finally block closes whichever channels were opened.
	 */
	public static void copy(String source, String destination) throws Exception {
		FileChannel in = null, out = null;
		try {
			in = new FileInputStream(source).getChannel();
			out = new FileOutputStream(destination).getChannel();
			long size = in.size();
			in.transferTo(0L, size, out);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}

	private JCheckBox getCbReturnRecept() {
		if (cbReturnRecept == null) {
			cbReturnRecept = new JCheckBox();
			cbReturnRecept.setText("Demander un accusé de réception");
		}
		return cbReturnRecept;
	}

	private JCheckBox getCbSeparateSend() {
		if (cbSeparateSend == null) {
			cbSeparateSend = new JCheckBox();
			cbSeparateSend.setText("Séparer les envois");
		}
		return cbSeparateSend;
	}

	private JPasswordField getTxtMdp() {
		if (txtMdp == null) {
			txtMdp = new JPasswordField();
		}
		return txtMdp;
	}

}
