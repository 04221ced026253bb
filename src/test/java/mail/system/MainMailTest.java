package mail.system;

import static mail.system.SwingDriver.click;
import static mail.system.SwingDriver.configure;
import static mail.system.SwingDriver.field;
import static mail.system.SwingDriver.find;
import static mail.system.SwingDriver.lastMessage;
import static mail.system.SwingDriver.messages;
import static mail.system.SwingDriver.openConfiguration;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;

public class MainMailTest {
	/**
	 * Both rules start afresh for each test, so received mail and files never carry over between
	 * tests.
	 */
	@Rule
	public final GreenMailRule server = SwingDriver.smtpServer();
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Expected whenever the Configuration dialog opens, or a send starts, in a folder with no
	 * saved configuration.
	 */
	private static final String NO_CONFIGURATION = "Fichier de configuration introuvable, un nouvelle configuration est nécessaire.";

	private File userDir;

	@Before
	public void setUp() throws Exception {
		userDir = SwingDriver.reset(folder.newFolder("Tims Mail"), server);
	}

	@Test
	public void startCreatesToFolderAndOpensConfigurationWhenThereIsNone() throws Exception {
		// MainMail keeps its main window in the static field principal; disposing it and clearing
		// the field makes main build a new window, as it would on a first start.
		Field principal = MainMail.class.getDeclaredField("principal");
		principal.setAccessible(true);
		if (principal.get(null) != null)
			((MainMail) principal.get(null)).dispose();
		principal.set(null, null);
		// Reset starts with debug on, so turning it off here lets the check below prove that main
		// read "debug=true".
		MainMail.debug = false;

		// Arguments are key=value pairs; company ends up as a system property.
		MainMail.main(new String[] { "debug=true", "company=XPO" });

		assertTrue(MainMail.debug);
		assertEquals("XPO", System.getProperty("company"));
		assertTrue(new File(userDir, "to").isDirectory());
		assertEquals(Arrays.asList(NO_CONFIGURATION), messages);
		for (String text : new String[] { "Telecharger une carte à puce", "Envoyer des fichiers", "Configurer", "Quitter" })
			assertNotNull(text, find(MainMail.getInstance(), JButton.class, text));
		assertTrue(MainMail.getInstance().isShowing());
		// Exactly one Configuration dialog must be showing, opened because no configuration exists
		// yet.
		assertEquals(1, Arrays.stream(java.awt.Window.getWindows()).filter(w -> w instanceof Configuration && w.isShowing()).count());
	}

	@Test
	public void configurationIsSavedWithAnEncryptedPasswordAndShownAgain() throws Exception {
		Configuration configuration = configure("secret", "Séparer les envois");
		click(configuration, "Enregistrer");
		click(configuration, "Quitter");

		assertFalse(configuration.isShowing());
		Properties saved = new Properties();
		saved.load(new FileInputStream(new File(userDir, "configuration.properties")));
		assertEquals("jdupont", saved.getProperty("user"));
		assertEquals("127.0.0.1:3525", saved.getProperty("smtp"));
		assertEquals("true", saved.getProperty("separate"));
		// The password must not be stored as plain text, yet reopening the dialog must show it as
		// typed.
		assertFalse(saved.getProperty("password").contains("secret"));
		Configuration again = openConfiguration();
		assertEquals("secret", field(again, "txtMdp").getText());
		assertEquals("jdupont@transport.example", field(again, "txtEmetteur").getText());
		assertEquals("Transports Dupont", field(again, "txtSociete").getText());
		assertTrue(find(again, JCheckBox.class, "Séparer les envois").isSelected());
		// The reopen adds no second NO_CONFIGURATION, since the properties file now exists.
		assertEquals(Arrays.asList(NO_CONFIGURATION, "Enregistrement effectué"), messages);
	}

	@Test
	public void testerSendsATestMailWithReceiptHeaders() throws Exception {
		Configuration configuration = configure("secret", "Demander un accusé de réception");
		// Tester saves first (Enregistrement effectué), then sends, then closes the dialog.
		click(configuration, "Tester");

		assertEquals(Arrays.asList(NO_CONFIGURATION, "Enregistrement effectué", "Mail envoyé"), messages);
		assertFalse(configuration.isShowing());
		MimeMessage mail = server.getReceivedMessages()[0];
		assertEquals("Message test de Transports Dupont", mail.getSubject());
		// Debug is on, so the test mail goes to the debug address and not to a company address.
		assertEquals("debug@dev.example", mail.getAllRecipients()[0].toString());
		// With the receipt box ticked, both receipt headers carry the sender address.
		assertEquals("jdupont@transport.example", mail.getHeader("Disposition-Notification-To")[0]);
		assertEquals("jdupont@transport.example", mail.getHeader("Return-Receipt-To")[0]);
	}

	@Test
	public void testerWithAWrongPasswordOrNoServerFails() throws Exception {
		// The server only knows password secret, so faux fails authentication.
		click(configure("faux"), "Tester");
		assertTrue(lastMessage(), lastMessage().startsWith("Echec d'envoi. "));

		// With the server stopped, even the right password must fail, and nothing is received in
		// either attempt.
		server.stop();
		messages.clear();
		click(configure("secret"), "Tester");
		assertTrue(lastMessage(), lastMessage().startsWith("Echec d'envoi. "));
		assertEquals(0, server.getReceivedMessages().length);
	}

	@Test
	public void recipientDependsOnDebugAndCompany() throws Exception {
		click(configure("secret"), "Enregistrer");
		// Debug decides first; once it is off, the company property picks the recipient.
		assertEquals("debug@dev.example", new Mail().to);
		MainMail.debug = false;
		System.setProperty("company", "XPO");
		assertEquals("support@client.example", new Mail().to);
		System.setProperty("company", "AUTRE");
		assertEquals("contact@vendor.example", new Mail().to);
	}

	@Test
	public void envoyerDesFichiersSendsOneMailOrOneMailAFile() throws Exception {
		File a = folder.newFile("a.txt"), b = folder.newFile("b.txt");
		Files.write(a.toPath(), "premier".getBytes());
		// The next file chooser approves both files at once.
		SwingDriver.toChoose = new File[] { a, b };
		MainMail.getInstance();
		// Cleared once the main window exists, so only what the send reports is kept.
		messages.clear();
		click(MainMail.getInstance(), "Envoyer des fichiers");
		// Without a saved configuration nothing is sent.
		assertEquals(Arrays.asList(NO_CONFIGURATION), messages);
		assertEquals(0, server.getReceivedMessages().length);

		click(configure("secret"), "Enregistrer");
		click(MainMail.getInstance(), "Envoyer des fichiers");

		assertEquals("Mail envoyé", lastMessage());
		MimeMessage mail = server.getReceivedMessages()[0];
		assertEquals("Fichier carte a puce de Transports Dupont", mail.getSubject());
		Multipart parts = (Multipart) mail.getContent();
		// One text part followed by one attachment per chosen file: 1 + 2 = 3.
		assertEquals(3, parts.getCount());
		assertEquals("Fichier cap de Transports Dupont", parts.getBodyPart(0).getContent());
		assertEquals("a.txt", parts.getBodyPart(1).getFileName());
		assertEquals("premier", parts.getBodyPart(1).getContent());
		assertEquals("b.txt", parts.getBodyPart(2).getFileName());

		// With Séparer ticked each file goes in its own mail, so the first mail plus two more
		// makes 3, the last one carrying b.txt.
		click(configure("secret", "Séparer les envois"), "Enregistrer");
		click(MainMail.getInstance(), "Envoyer des fichiers");
		assertEquals(3, server.getReceivedMessages().length);
		assertEquals("b.txt", ((Multipart) server.getReceivedMessages()[2].getContent()).getBodyPart(1).getFileName());
	}

	@Test
	public void renvoyerMailsWaitingFilesThenDeletesThem() throws Exception {
		Configuration configuration = configure("secret");
		click(configuration, "Enregistrer");
		click(configuration, "Renvoyer");
		// The to folder is still empty here.
		assertEquals("Pas de fichier à envoyer.", lastMessage());

		File to = new File(userDir, "to");
		to.mkdir();
		new File(to, "F1.C1B").createNewFile();
		new File(to, "F2.C1B").createNewFile();
		click(configuration, "Renvoyer");
		assertEquals("Mail envoyé", lastMessage());
		assertEquals(3, ((Multipart) server.getReceivedMessages()[0].getContent()).getCount());
		// Files waiting in the to folder go out in one mail (text plus 2 attachments) and are then
		// deleted.
		assertArrayEquals(new String[0], to.list());
	}

	@Test
	public void fichierLogCopiesTheLogOfTheLastSend() throws Exception {
		click(openConfiguration(), "Fichier Log");
		// Before any send there is no log to copy.
		assertEquals(Arrays.asList(NO_CONFIGURATION, "Aucun fichier disponible"), messages);

		click(configure("secret"), "Tester");
		File destination = folder.newFolder("rapport");
		SwingDriver.toChoose = new File[] { destination };
		click(openConfiguration(), "Fichier Log");
		assertEquals("Fichier enregistré dans " + destination.getAbsolutePath(), lastMessage());
		String log = new String(Files.readAllBytes(new File(destination, "logMailTo.txt").toPath()));
		// The copied log holds the SMTP dialogue of the Tester send.
		assertTrue(log, log.contains("RCPT TO:<debug@dev.example>"));
	}
}
