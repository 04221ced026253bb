/*
 * Loads SMTP settings from the configuration file in the user data directory, decrypts the stored
 * password with Securite, picks a fixed recipient from debug mode and the company system property,
 * and builds a JavaMail session that logs its protocol exchange to a file. Callers construct an
 * instance and then call one send method. Each send method builds a fresh message with createMail,
 * adds attachments with joinFile or joinFiles, connects over SMTP with user and password, and
 * reports the result in a dialog. The message and session fields are shared between these steps,
 * so createMail must run before joinFile or joinFiles.
 */
package mail.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JOptionPane;

public class Mail {

	/**
	 * Read from the "smtp" key, which may carry a ":port" suffix that the constructor splits off.
	 */
	public String host = null;//smtp
	/**
	 * Stays "25" unless host had a suffix; sendOneFile and sendMail connect without it and rely on
	 * the mail.smtp.port property instead.
	 */
	public String port = "25";
	public String from = null;//expéditeur
	public String user = null;//login
	public String to = null;
	public String alias = null;
	public String password = null;
	/**
	 * When true, createMail asks for read and delivery receipts sent back to the from address.
	 */
	private boolean returnRecept = false;
	
	public File fDebug = null;	
	public PrintStream psDebug = null;
	/**
	 * Replaced by each createMail call; joinFile and joinFiles write its content.
	 */
	private MimeMessage message = null;
	private Session session = null;
	
	//flag pour l'auth d'envoi de mail
	private boolean authRequired = false;
	
	/**
	 * When true, sendMail sends one message per file instead of one message holding all files.
	 */
	private boolean separateSend = false;
	
	private Properties props = new Properties();
	
	public Mail(){
		try {
			FileInputStream in = new FileInputStream(MainMail.userDir+"/configuration.properties");
			props.load(in);
			in.close();
		        
		} catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainMail.getInstance(), "Fichier de configuration introuvable, un nouvelle configuration est nécessaire.", "Erreur configuration", JOptionPane.WARNING_MESSAGE);
			// The constructor fails after the warning, so no instance exists without settings; the
			// send button handler in MainMail catches this.
			throw new IllegalStateException(e);
		}
		
		user = props.getProperty("user");
		host = props.getProperty("smtp");
		from = props.getProperty("emetteur");
		alias = props.getProperty("societe");
		// The password is stored encrypted in the properties; if decryption fails, Securite prints
		// the error and returns an empty string.
		password = Securite.decrypter("tims",props.getProperty("password"));
		returnRecept = Boolean.parseBoolean(props.getProperty("returnRecept"));
		// Debug mode overrides the company system property, which MainMail.main sets from a
		// "company=" argument.
		if(MainMail.debug)
			to = "debug@dev.example";
		else{
			if(("XPO").equals(System.getProperty("company")))
				to = "support@client.example";
			else
				to = "contact@vendor.example";
		}
		authRequired = Boolean.parseBoolean(props.getProperty("auth"));
		separateSend = Boolean.parseBoolean(props.getProperty("separate"));
        // This is the live system property set, so the entries put below stay visible to the whole
        // JVM.
        Properties mailProps = System.getProperties();
		
		System.out.println(" host = "+host+" host.contains(\":\") = "+host.contains(":"));
		// un port peut etre indique apres le nom d'hote (hote:port)
		if(host.contains(":")) {
			System.out.println(" host.substring(0,host.indexOf(\":\")) "+host.substring(0,host.indexOf(":"))+" host.indexOf(\":\") = "+host.indexOf(":")); 
			port = host.substring(host.indexOf(":")+1);
			host = host.substring(0,host.indexOf(":"));
			mailProps.put("mail.smtp.port", port);
		}
		
		mailProps.put("mail.smtp.host", this.host);
		
		mailProps.put("mail.smtp.auth", Boolean.toString(authRequired)); 

		
        // Returns the JVM-wide default session; once it exists, later calls get that same session.
        session = Session.getDefaultInstance(mailProps);
        try {
        	// The log file is overwritten at each construction and starts with a timestamp line;
        	// if it cannot be opened, the error is only printed.
        	fDebug = new File(MainMail.userDir+"/logMailTo.txt");
			psDebug = new PrintStream(new FileOutputStream(fDebug));
			psDebug.print(new Date()+"\r\n");
			session.setDebug(true);
			session.setDebugOut(psDebug);			
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
        
		
	}
	
	
	
	/**
	 * Création du mail
	 * 
	 * @param isTest
	 * @throws MessagingException
	 */
	public void createMail(boolean isTest) throws MessagingException{
		// Each call starts a new message and drops any earlier content.
		message = new MimeMessage(session);
		
		try {
			message.setFrom( new InternetAddress(from, alias) );
	        message.addRecipient( Message.RecipientType.TO, new InternetAddress(to) );
				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Only test mails get body text; file mails get their content from joinFile or joinFiles.
		if(isTest){
			message.setSubject( "Message test de "+alias );	    	    
			message.setText("Test d'envoi de mail.\nDate et heure de la machine à l'origine de l'envoi : "+DateFormat.getDateTimeInstance().format(new Date()));
		}else
			message.setSubject("Fichier carte a puce de "+alias);	
		
		if(this.returnRecept){
			message.setHeader("Disposition-Notification-To", this.from);
			message.setHeader("Return-Receipt-To", this.from);
		}
      
	}
	
	/**
	 * Builds a two-part body: a short text part, then the file as an attachment named after the
	 * file.
	 */
	public void joinFile(File file) throws MessagingException{
		Multipart multipart = new MimeMultipart();
	    BodyPart messageBodyPart = new MimeBodyPart();
	    messageBodyPart.setText("Fichier cap de "+alias);	    
	    multipart.addBodyPart(messageBodyPart);
	    
		messageBodyPart = new MimeBodyPart();
    	DataSource source = new FileDataSource(file);
    	messageBodyPart.setDataHandler(new DataHandler(source));
    	messageBodyPart.setFileName(file.getName());
    	multipart.addBodyPart(messageBodyPart);		    

        message.setContent(multipart);
	}
	
	
	public void joinFiles(File[] files) throws MessagingException{
		Multipart multipart = new MimeMultipart();
	    BodyPart messageBodyPart = new MimeBodyPart();
	    messageBodyPart.setText("Fichier cap de "+alias);	    
	    multipart.addBodyPart(messageBodyPart);
	    // One attachment part per file after the text part; an empty array leaves only the text
	    // part.
	    for( int x = 0;x < files.length; x++) {	    	   	
	    	messageBodyPart = new MimeBodyPart();
	    	DataSource source = new FileDataSource(files[x]);
	    	messageBodyPart.setDataHandler(new DataHandler(source));
	    	messageBodyPart.setFileName(files[x].getName());
	    	multipart.addBodyPart(messageBodyPart);		    
		}
	    
        message.setContent(multipart);
	}
	
	
	
	public boolean sendEmptyMail(){
		boolean result = false;
		//envoi du mail
		try {
			this.createMail(true);
			message.saveChanges(); // don't forget this
			
			Transport transport = session.getTransport("smtp");
			// A non-numeric port throws NumberFormatException, which this catch does not handle,
			// so it reaches the caller.
			transport.connect(host, Integer.parseInt(port) , user, password);
			
	      
	        transport.sendMessage(message, message.getAllRecipients());
	        transport.close();
	        result = true;
            // The success dialog is shown here, while sendOneFile leaves it to sendMail.
            JOptionPane.showMessageDialog(MainMail.getInstance(), "Mail envoyé", "Service mail", JOptionPane.INFORMATION_MESSAGE);
            
            
        } catch (MessagingException e) {
        	System.out.println("MessagingException");
        	JOptionPane.showMessageDialog(MainMail.getInstance(), "Echec d'envoi. "+e.getMessage(), "Service mail", JOptionPane.ERROR_MESSAGE);        	
			e.printStackTrace();
		}	
        psDebug.close();
		return result;
	}

	
	
	/**
	 * Returns true only when connect and send both complete; on MessagingException it shows the
	 * error and returns false.
	 */
	public boolean sendOneFile(File file){
		boolean result = false;
		//envoi du mail
		try {
			this.createMail(false);			
			
			joinFile(file);

			Transport transport = session.getTransport("smtp");
			transport.connect(host, user, password);

	
	        transport.sendMessage(message, message.getAllRecipients());
	        transport.close();
	        result = true;
	       
        } catch (MessagingException e) {
        	JOptionPane.showMessageDialog(MainMail.getInstance(), "Echec d'envoi. "+e.getMessage(), "Service mail", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}	
        psDebug.close();
		return result;
	}
		

	public boolean sendMail(File...  files){
		boolean result = false;
			    
	   
	    // Example with three files and separate sending: if the second send fails, the loop stops,
	    // the third file is not sent and result is false. With an empty array, the loop does
	    // nothing and result stays false; without separate sending, the else branch sends a
	    // message holding only the text part.
	    if(this.separateSend||files.length==1){
	    		for( int x = 0 ;x < files.length;x++) {
	    			result = sendOneFile(files[x]);
		    	 	if(!result)
		    			break;
			   }	    		   
	    	    
	    }else{
			
			try {
				this.createMail(false);
								
				joinFiles(files);			

				Transport transport = session.getTransport("smtp");
		        transport.connect(host, user, password);

		        
		        transport.sendMessage(message, message.getAllRecipients());
		        transport.close();	        
		        result = true;
	            		        			
	        } catch (MessagingException e) {
	        	JOptionPane.showMessageDialog(MainMail.getInstance(), "Echec d'envoi. "+e.getMessage(), "Service mail", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}		
	    }
	    psDebug.close();
	    // One success dialog covers the whole call, whatever the number of messages sent.
	    if(result)
	    	JOptionPane.showMessageDialog(MainMail.getInstance(), "Mail envoyé", "Service mail", JOptionPane.INFORMATION_MESSAGE);
	    
	    return result;
	}
	

	
	/**
	 * Asks for the password in a dialog each time JavaMail requests credentials, paired with the
	 * user name given at construction.
	 */
	public class MyAuthenticator extends Authenticator {
	    private String username;
	    private String password;
	    
	    public MyAuthenticator(String user) {
	        this.username = user;
	    }
	    
	    public PasswordAuthentication getPasswordAuthentication() {
	        this.password = JOptionPane.showInputDialog("Entrer votre mot de passe de messagerie : ");
            return new PasswordAuthentication(this.username, this.password);
	    }
	}
	
}
