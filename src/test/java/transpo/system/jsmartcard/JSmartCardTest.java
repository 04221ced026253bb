/*
 * Tests the smart card download, with the card read from the .C1B file named by the smartcard.card
 * property and the reader names taken from smartcard.readers. setUp saves a working mail
 * configuration and copies stubs/carte.C1B into a temporary folder, so each test can rewrite the
 * card freely. The helpers blocks and write parse and build the block layout that
 * CardDataProcessing reads: a 2-byte file id, a type byte (1 marks a signature), a 2-byte length,
 * then the data. The tests check the mailed .C1B against the card's blocks, the failure paths that
 * must leave no .C1B behind, the sizing of EF 0502 to 0506 from EF 0501, and the identity found in
 * EF 0520.
 */
package transpo.system.jsmartcard;

import static mail.system.SwingDriver.click;
import static mail.system.SwingDriver.configure;
import static mail.system.SwingDriver.messages;
import static mail.system.SwingDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;

import mail.system.MainMail;
import mail.system.SwingDriver;

public class JSmartCardTest {
	private static final String ERROR = "Erreur de lecture de la carte à puce";
	private static final String SIGNATURE = " signature";

	@Rule
	public final GreenMailRule server = SwingDriver.smtpServer();
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private File userDir;
	private File card;

	@Before
	public void setUp() throws Exception {
		userDir = SwingDriver.reset(folder.newFolder("Tims Mail"), server);
		new File(userDir, "to").mkdir();
		// A saved configuration lets the download mail its file; clearing the messages makes each
		// list start with the download.
		click(configure("secret"), "Enregistrer");
		messages.clear();
		card = folder.newFile("carte.C1B");
		// A copy, because tests rewrite the card's blocks and the download updates EF 050E.
		Files.copy(new File("stubs/carte.C1B").toPath(), card.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("smartcard.card", card.getPath());
		// Two readers make the program ask which one to use (Choisir le lecteur); with one reader
		// that dialog does not appear.
		System.setProperty("smartcard.readers", "Lecteur A;Lecteur B");
	}

	/**
	 * The blocks of a .C1B by file id, a signature block under the id followed by " signature".
	 */
	private static Map<String, byte[]> blocks(byte[] c1b) {
		// Insertion order keeps the file's block order, which the order check and write rely on.
		Map<String, byte[]> blocks = new LinkedHashMap<String, byte[]>();
		ByteBuffer in = ByteBuffer.wrap(c1b);
		while (in.hasRemaining()) {
			String id = String.format("%04X", in.getShort());
			String key = in.get() == 1 ? id + SIGNATURE : id;
			// Masking keeps lengths above 32767 positive, e.g. 0xFF80 gives 65408 rather than
			// -128.
			byte[] data = new byte[in.getShort() & 0xffff];
			in.get(data);
			blocks.put(key, data);
		}
		return blocks;
	}

	private static void write(File file, Map<String, byte[]> blocks) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Map.Entry<String, byte[]> block : blocks.entrySet()) {
			// The first four characters of a key are the hex id, with or without the signature
			// suffix.
			out.writeShort(Integer.parseInt(block.getKey().substring(0, 4), 16));
			out.writeByte(block.getKey().endsWith(SIGNATURE) ? 1 : 0);
			out.writeShort(block.getValue().length);
			out.write(block.getValue());
		}
		Files.write(file.toPath(), bytes.toByteArray());
	}

	private Map<String, byte[]> onCard() throws IOException {
		return blocks(Files.readAllBytes(card.toPath()));
	}

	private void assertNoCardFileLeft() {
		for (File dir : new File[] { userDir, new File(userDir, "to") })
			for (String name : dir.list())
				assertTrue(name, !name.endsWith(".C1B"));
	}

	@Test
	public void downloadReadsTheCardIntoAC1BAndMailsIt() throws Exception {
		Map<String, byte[]> before = onCard();
		// In seconds, to compare with the time stored in EF 050E.
		long start = System.currentTimeMillis() / 1000;
		click(MainMail.getInstance(), "Telecharger une carte à puce");
		// waitFor gives up after 600 × 50 ms = 30 s without failing, so a timeout shows up as a
		// failed message check.
		waitFor("Mail envoyé");

		assertEquals(Arrays.asList("Choisir le lecteur", "la lecture de la carte à puce est terminée avec succès",
				"Mail envoyé"), messages);
		BodyPart attachment = ((Multipart) server.getReceivedMessages()[0].getContent()).getBodyPart(1);
		assertTrue(attachment.getFileName(), attachment.getFileName().matches("F10000012345678\\d{10}\\.C1B"));
		Map<String, byte[]> file = blocks(attachment.getInputStream().readAllBytes());
		List<String> expected = new ArrayList<String>();
		// In the mailed file, each card block is in its card order; from the fifth onward each is
		// followed by its signature, e.g. 0002, 0005, C100, C108, then 0501 and "0501 signature".
		for (String id : before.keySet()) {
			expected.add(id);
			if (expected.size() > 4)
				expected.add(id + SIGNATURE);
		}
		assertEquals(expected, new ArrayList<String>(file.keySet()));
		for (String id : before.keySet())
			assertArrayEquals(id, before.get(id), file.get(id));
		assertEquals(128, file.get("0522" + SIGNATURE).length);

		// Allows up to 100 × 50 ms = 5 s for the sent file to leave the to folder.
		for (int i = 0; i < 100 && new File(userDir, "to").list().length > 0; i++)
			Thread.sleep(50);
		assertArrayEquals(new String[0], new File(userDir, "to").list());
		// EF 050E's first four bytes, read as an unsigned count of seconds, must fall within the
		// time of this download.
		long downloaded = ByteBuffer.wrap(onCard().get("050E")).getInt() & 0xffffffffL;
		assertTrue(downloaded >= start && downloaded <= System.currentTimeMillis() / 1000);
	}

	@Test
	public void aCardLackingAFileOrAFolderThatIsGoneGivesAnErrorAndLeavesNoTrace() throws Exception {
		Map<String, byte[]> blocks = onCard();
		// Without EF 0522 the read must fail.
		blocks.remove("0522");
		write(card, blocks);
		click(MainMail.getInstance(), "Telecharger une carte à puce");
		waitFor(ERROR);

		assertEquals(Arrays.asList("Choisir le lecteur", ERROR), messages);
		assertNoCardFileLeft();
		// A failed download leaves EF 050E as four zero bytes.
		assertArrayEquals(new byte[4], onCard().get("050E"));

		Files.copy(new File("stubs/carte.C1B").toPath(), card.toPath(), StandardCopyOption.REPLACE_EXISTING);
		messages.clear();
		// A folder that does not exist must also end in the read error.
		MainMail.userDir = new File(folder.getRoot(), "absent").getPath();
		click(MainMail.getInstance(), "Telecharger une carte à puce");
		waitFor(ERROR);
		assertEquals(Arrays.asList("Choisir le lecteur", ERROR), messages);
		assertArrayEquals(new byte[4], onCard().get("050E"));
	}

	@Test
	public void noCardInTheReaderGivesAnError() throws Exception {
		// A missing card file and a single reader: no chooser, only the error, and nothing mailed.
		System.setProperty("smartcard.card", new File(folder.getRoot(), "absente.C1B").getPath());
		System.setProperty("smartcard.readers", "Lecteur A");
		click(MainMail.getInstance(), "Telecharger une carte à puce");
		waitFor(ERROR);

		assertEquals(Arrays.asList(ERROR), messages);
		assertNoCardFileLeft();
		assertEquals(0, server.getReceivedMessages().length);
	}

	@Test
	public void applicationIdentificationSizesTheFilesReadAfterIt() throws Exception {
		Map<String, byte[]> blocks = onCard();
		// 2 events and 3 faults per type, a 400-byte activity area, 5 vehicles, 7 places
		blocks.put("0501", new byte[] { 1, 0, 1, 2, 3, 0x01, (byte) 0x90, 0, 5, 7 });
		// Each block is sized by the CardProperty formulas without their 5-byte header: 288, 144,
		// 404, 157 and 71 bytes.
		blocks.put("0502", new byte[6 * 2 * 24]);
		blocks.put("0503", new byte[2 * 3 * 24]);
		blocks.put("0504", new byte[4 + 400]);
		blocks.put("0505", new byte[2 + 5 * 31]);
		blocks.put("0506", new byte[1 + 7 * 10]);
		write(card, blocks);
		File read = new File(folder.getRoot(), "lu.C1B");

		// lireTachygraph must return 0 and write its .C1B to the given path.
		assertEquals(0, new JSmartCard().lireTachygraph(read.getPath()));
		Map<String, byte[]> file = blocks(Files.readAllBytes(read.toPath()));
		// The lengths can only match if the sizes were taken from EF 0501 before these files were
		// read.
		for (String id : new String[] { "0502", "0503", "0504", "0505", "0506" })
			assertEquals(id, blocks.get(id).length, file.get(id).length);
	}

	@Test
	public void cardDataProcessingFindsNumberAndNationInEF0520() throws Exception {
		// CardDataProcessing must skip the 0501 data and signature blocks before it reaches EF
		// 0520.
		Map<String, byte[]> blocks = new LinkedHashMap<String, byte[]>();
		blocks.put("0501", new byte[10]);
		blocks.put("0501" + SIGNATURE, new byte[128]);
		byte[] identification = new byte[143];
		// Index 13 of NATIONS is D.
		identification[0] = 0x0D;
		// The card number fills bytes 1 to 16, right after the nation byte.
		System.arraycopy("D123456789012301".getBytes(), 0, identification, 1, 16);
		blocks.put("0520", identification);
		File file = folder.newFile("D.C1B");
		write(file, blocks);

		CardDataProcessing data = new CardDataProcessing(file);
		assertEquals("D123456789012301", data.getCardNumber());
		assertEquals("D", data.getNationCard());
	}
}
