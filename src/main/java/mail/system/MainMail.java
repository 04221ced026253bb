/*
 * Builds the application's main window: four buttons stacked in one column to download a smart
 * card file, configure, send files and quit. main reads "debug=" and "company=" arguments into a
 * static flag and a system property, both used later by Mail, then creates the single window
 * through getInstance. Building the window checks write access to the data directory, opens
 * Configuration if no configuration file exists, and only then shows the frame. The send button
 * lets the user pick several files and passes them to a new Mail. userDir is the shared root for
 * the configuration file, the mail log and the write test.
 */
package mail.system;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import mail.action.ConfigurationAction;
import mail.action.TelechargerCartePuce;

/**
 * Cette classe est la fenetre principale de l'application
 */
public class MainMail extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Filled lazily by getInstance; the constructor is public, so calling new directly makes a
	 * window that is not stored here.
	 */
	private static MainMail principal = null;	
	
	/**
	 * Set only by main; Mail reads it to choose the recipient.
	 */
	public static boolean debug = false;
	/**
	 * Mail reads configuration.properties and writes logMailTo.txt under this directory.
	 */
	public static String userDir = System.getProperty("user.home")+"/appData/Local/Tims Mail";
	
	private JPanel jContentPane = null;
	private JButton btnTelecharger = null;
	private JButton btnConfigurer = null;
	private JButton btnEnvoyer = null;
	private JButton btnQuitter = null;
	
	/**
	 * Affiche la fenetre principale
	 * @return référence sur la fenetre
	 */
	public static MainMail getInstance(){
		// Has no locking; it is called from main and to get the parent for dialogs.
		if(principal==null)
			principal = new MainMail();
		return principal;
	}
	
	/**
	 * Constructeur de la fenetre
	 *
	 */
	public MainMail() {
		super();
		initialize();
		
	}

	
	private void initialize() {
		
		this.setLocation(200,200);
		this.setResizable(false);	
		
		this.setSize(240, 180);
		
		this.setContentPane(getJContentPane());
		this.setTitle("MailTo v2.1");
		// Closing the window ends the JVM instead of only hiding the frame.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
						
				System.exit(0);
			}
		});
		
		// The icon is loaded relative to the working directory; a missing file gives no icon but
		// does not throw.
		ImageIcon im = new ImageIcon("tims.gif"); 
		this.setIconImage(im.getImage());
		
		// Runs before setVisible, so it can exit the application or open Configuration before the
		// window appears.
		checkCfg();
		
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			
				System.exit(0);
			}
		});
		
		this.setVisible(true);
	
	}

	
	/**
	 * Verifie les droits en ecriture sur le repertoire de l'application
	 * et la presence d'un fichier de configuration, ouvre la configuration si absent
	 *
	 */
	public void checkCfg(){		
		boolean right = true;
		// Write test: create the "to" directory if needed, create the test file, then delete it;
		// any failure or exception ends the application.
		File tmp = new File(userDir+"/to/test.txt");
		try{
			// mkdirs is only tried when the directory is missing; createNewFile returns false if
			// test.txt already exists, and that also counts as missing rights.
			if( (!tmp.getParentFile().exists() && !tmp.getParentFile().mkdirs()) || !tmp.createNewFile())
				right = false;
			else
				tmp.delete();
				
		}catch(Exception ex){	
			ex.printStackTrace();
			right = false;
		}
		if(!right){
			JOptionPane.showMessageDialog(null, "Les droits d'accès sur le répertoire d'installation sont insuffisants, les droits en écriture sont nécessaires.", "", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
				
		
		File cfgFile = new File(userDir+"/configuration.properties");
		// Without this file the Mail constructor throws, so configuration is requested up front.
		if(!cfgFile.exists())
			new Configuration(this);
	}
	
	
	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		// All buttons sit in column 0 with equal weights, so they share the height evenly; rows
		// are download 0, send 1, configure 2, quit 3, which does not follow the constraint
		// variable names.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.weightx = 1.0;
			gridBagConstraints11.weighty = 1.0;
			gridBagConstraints11.fill = GridBagConstraints.BOTH;
			gridBagConstraints11.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints11.gridy = 3;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			gridBagConstraints3.weightx = 1.0;
			gridBagConstraints3.weighty = 1.0;
			gridBagConstraints3.gridy = 1;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.weighty = 1.0;
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints1.ipadx = 0;
			gridBagConstraints1.gridy = 2;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.gridy = 0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getBtnTelecharger(), gridBagConstraints);
			jContentPane.add(getBtnConfigurer(), gridBagConstraints1);
			jContentPane.add(getBtnEnvoyer(), gridBagConstraints3);
			jContentPane.add(getBtnQuitter(), gridBagConstraints11);
		}
		return jContentPane;
	}

	/**
	 * This method initializes btnTelecharger	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnTelecharger() {
		if (btnTelecharger == null) {
			btnTelecharger = new JButton();
			btnTelecharger.setText("Telecharger une carte à puce");
			btnTelecharger.addActionListener(new TelechargerCartePuce());
		}
		return btnTelecharger;
	}

	/**
	 * This method initializes btnConfigurer	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnConfigurer() {
		if (btnConfigurer == null) {
			btnConfigurer = new JButton();
			btnConfigurer.setText("Configurer");
			btnConfigurer.addActionListener(new ConfigurationAction());
		}
		return btnConfigurer;
	}

	/**
	 * This method initializes btnEnvoyer	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnEnvoyer() {
		if (btnEnvoyer == null) {
			btnEnvoyer = new JButton();
			btnEnvoyer.setText("Envoyer des fichiers");
			// Runs on the Swing event thread, so the window does not respond until the send
			// finishes.
			btnEnvoyer.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser choix = new JFileChooser();
						choix.setDialogTitle("Selectionner les fichier à envoyer");
						choix.setApproveButtonText("Envoyer");
						choix.setFileSelectionMode(JFileChooser.FILES_ONLY);
						choix.setMultiSelectionEnabled(true);
						
						int reponse = choix.showOpenDialog(MainMail.getInstance());
						// Cancel or closing the chooser sends nothing.
						if (reponse != JFileChooser.APPROVE_OPTION) return;
						
						File[] filesToSend = choix.getSelectedFiles();
						if( filesToSend.length == 0 )
							return;
						// Throws IllegalStateException when the configuration file is missing; the
						// catch below only prints it.
						Mail mailVide = new Mail();
						
						mailVide.sendMail(filesToSend);

						
			    	} catch (Exception ex) { System.out.println("MainMail.getFile(  )  : "+ex); }			
					
				}
			});
		}
		return btnEnvoyer;
	}

	/**
	 * Selection et envoi de fichiers
	 */
	class GetFile implements Runnable {
		  /**
		   * Same selection and send steps as the send button handler, packaged as a Runnable.
		   */
		  public void run() {
		    try {
		    	JFileChooser choix = new JFileChooser();
		    	choix.setDialogTitle("Selectionner les fichier à envoyer");
				choix.setApproveButtonText("Envoyer");
				choix.setFileSelectionMode(JFileChooser.FILES_ONLY);
				choix.setMultiSelectionEnabled(true);
				
				int reponse = choix.showOpenDialog(MainMail.getInstance());
				if (reponse != JFileChooser.APPROVE_OPTION) return;
				
				File[] filesToSend = choix.getSelectedFiles();
				if( filesToSend.length == 0 )
					return;
				Mail mailVide = new Mail();
				
				mailVide.sendMail(filesToSend);
					

		    } catch (Exception ex) { System.out.println("MainMail.getFile(  )  : "+ex); }
		  }
	}


	/**
	 * This method initializes btnQuitter	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnQuitter() {
		if (btnQuitter == null) {
			btnQuitter = new JButton();
			btnQuitter.setText("Quitter");
			btnQuitter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
			
					System.exit(0);
				}
			});
		}
		return btnQuitter;
	}

	public static void main(String[] args) {
		// Each argument has the form key=value with a case-insensitive key prefix. Example:
		// "DEBUG= true" turns debug on. A bare "debug" has no "=", so indexOf gives -1,
		// substring(0) keeps "debug", and debug stays false.
		if(args.length>0){			
			for(int i = 0; i<args.length;i++){
				if(args[i].toLowerCase().startsWith("debug")){
			        if((args[i].substring(args[i].indexOf("=")+1)).trim().equalsIgnoreCase("true"))
			        	debug = true;
			    }
				if(args[i].toLowerCase().startsWith("company")){
					System.setProperty("company", (args[i].substring(args[i].indexOf("=")+1)).trim());
					System.out.println("company = "+System.getProperty("company"));
				}
			}
		}			
			
		
		System.out.println(System.getProperty("java.version")+" "+userDir);		
		if(debug)
			System.out.println("mode debug ON");
		
			
		// Builds and shows the window; main then returns while the Swing threads keep the JVM
		// running.
		getInstance();
		   
	}
	



}
