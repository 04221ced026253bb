/*
 * Reads a smart card through native commands into a timestamped file, then renames that file from
 * parsed card data and writes a download time back to the card. lireCaP drives the flow:
 * lireTachygraph opens a session, walks the rows of tableFichier.arrayRead, and for each row
 * selects the file, writes a 5-byte header and appends the read chunks, plus a signature block for
 * rows from index 4 on. The static readerName, buffer and hbuffer are shared by the command
 * methods, so a session must be opened by lireTachygraph before WriteFECardDownLoad or
 * closeSession run. The nested sound class loads and plays audio, and SelectSource is the modal
 * dialog used to pick a reader.
 */
package transpo.system.jsmartcard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import mail.system.MainMail;

import transpo.system.ui.view.ProgressBar;

public class JSmartCard {
	/**
	 * Set by lireTachygraph through initSession and read by every command method afterwards.
	 */
	private static String readerName;
	/**
	 * Holds the latest response from readBinary, sendCommandSmartCard or the select in
	 * WriteFECardDownLoad; its last two bytes are the card status.
	 */
	private static byte[] buffer = null;
	/**
	 * Holds the signature response from computeDigitalSignature, or the write response in
	 * WriteFECardDownLoad.
	 */
	private static byte[] hbuffer = null;
	
	/**
	 * Each row of arrayRead holds a hex file id, then a decimal number used in the header, then
	 * triples of p1, p2 and le for readBinary.
	 */
	ComputeEFBytes  tableFichier = new ComputeEFBytes();
	
	public native byte[] readFile(String ficname);

	/**
	 * Returns the moved file, or null if the card read fails, or the read file cannot be parsed or
	 * renamed. A failed read deletes the partial file.
	 */
	public File lireCaP()  {
		// The minute-level stamp is used in both the temporary and the final name, so two reads in
		// the same minute give the same names.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyMMddHHmm");
		Date date = new Date();
		String time = formatter.format(date);
		String fileName = MainMail.userDir+"/"+time+".C1B" ;
		File destination = null;
		// Seconds since the epoch as hex text, taken before the read starts; for example, 4096
		// seconds gives "1000".
		String LastCardDownload  = Long.toHexString((date.getTime()/1000));
		
		if ( lireTachygraph(fileName) != 0 ) {
			JOptionPane.showMessageDialog(MainMail.getInstance(),
					"Erreur de lecture de la carte à puce",
					"Erreur fonctionnelle", JOptionPane.ERROR_MESSAGE);
			new File(fileName).delete();
			return null;
		}
		try {
			File source = new File(fileName);
			
			System.out.println(source.getAbsolutePath());
			// Parsing the written file supplies the nation and card number; any exception here,
			// including a card number shorter than 14 characters in the substring below, returns
			// null.
			CardDataProcessing  fileData = new CardDataProcessing(source);
			String Numcard = fileData.getCardNumber();
			String pays = fileData.getNationCard();

			// For nation "F" and card number "12345678901234AB", the name becomes
			// "F12345678901234" followed by the same time and ".C1B", under the "to" subfolder.
			fileName = MainMail.userDir+"/to/"+pays+Numcard.substring(0, 14)+time+".C1B" ;
			destination = new File(fileName);
			System.out.println(destination.getAbsolutePath());

			// renameTo reports failure by returning false rather than throwing, so it is checked
			// here.
			if ( !source.renameTo(destination) ) {
				System.out.println("Erreur de déplacement du fichier");
				return null;
			}
		} catch (Exception e) {
			System.out.println("il y a une exception");
			return null;
		}
		// The card write runs only after the rename succeeds; its failures are only logged, so the
		// success dialog still shows.
		WriteFECardDownLoad(LastCardDownload);
		JOptionPane.showMessageDialog(MainMail.getInstance(),
				"la lecture de la carte à puce est terminée avec succès",
				"message d'information",
				JOptionPane.INFORMATION_MESSAGE);
		return destination;	
	}
	/**
	 * Returns 0 on success and -1 when no session opens, the DF select fails or the file cannot be
	 * written. Any other failure returns the status of the failing command. Every failure after
	 * the file is opened closes and deletes the partial file.
	 */
	public int lireTachygraph (String fileName) {
		System.out.println(fileName);
		
		// Builds arrayRead from the current sizes; it is rebuilt after the 0501 row changes them.
		tableFichier.makeTable();
		int code = 0;
		// initSession also powers the card, and the chosen reader is kept in the static field for
		// all later commands.
		if ((readerName = initSession()) == null) {
			System.out.println("erreur d'ouverture de session ...");
			return -1;
		}
		FileOutputStream dest = null;
		try
		{
			dest  = new FileOutputStream(fileName);
			ProgressBar progressBar = new ProgressBar(null,"Lecture CAP");
			progressBar.getBar().setMinimum(0);
			progressBar.getBar().setMaximum(tableFichier.arrayRead.length);
			for (int i = 0; i < tableFichier.arrayRead.length; i++) {
				progressBar.getBar().setValue(i);
				// Before the row at index 2 is selected, a fixed command selects the DF; a failure
				// aborts the whole read with -1.
				if (i == 2) {
					if ((code = sendCommandSmartCard(readerName, "00A4040C06", "FF544143484F")) != JSmartNatif.RTC_SUCCESS)
					{
						System.out.println(code + " : Error for selecting the DF file .... \n");
						progressBar.dispose();
						dest.close();
						
						new File(fileName).delete();
						return -1;
					}
				}
				if ((code = selectFile(tableFichier.arrayRead[i][0])) != JSmartNatif.RTC_SUCCESS) {
					System.out.println("selectFile " + tableFichier.arrayRead[i][0] + " returns " + code);
					progressBar.dispose();
					dest.close();
					new File(fileName).delete();
					return code;
				}
				progressBar.getBar().setString("Lecture du fichier "+tableFichier.arrayRead[i][0]+" .......");
				// Rows from index 4 on get a hash before their data is read and a signature block
				// after it.
				if ( i >= 4) {
					if ((code = performHashOfFile ()) != JSmartNatif.RTC_SUCCESS) {
						System.out.println("hashOfFile returns " + code);
						progressBar.dispose();
						dest.close();
						new File(fileName).delete();
						return code;
					}
				}
				// Header is a 2-byte id, a 0 byte and a 2-byte value, big-endian by default; id
				// "0501" with "10" gives 05 01 00 0A. flip() sets the limit to 5 so that exactly
				// these bytes are written.
				ByteBuffer buff = ByteBuffer.allocate(5);
				short al1 = (short)Integer.parseInt(tableFichier.arrayRead[i][0],16);
				short al2 = (short)Integer.parseInt(tableFichier.arrayRead[i][1]);
	
				buff.putShort(al1);
				buff.put((byte)0x0);
				buff.putShort(al2);
				buff.flip();
	
				// The channel shares the stream's file position, so headers and data written
				// through dest stay in order.
				dest.getChannel().write(buff);
				
				// Walks the triples after index 1, so a row's length is taken to be 2 plus a
				// multiple of 3.
				int j = 2;
				while( j <   tableFichier.arrayRead[i].length) {
					String p1 = tableFichier.arrayRead[i][j++];
					String p2 = tableFichier.arrayRead[i][j++];
					String le = tableFichier.arrayRead[i][j++];
					if ((code = readBinary (p1,p2,le)) != JSmartNatif.RTC_SUCCESS) {
						System.out.println("readBinary " + p1 + "," + p2+ "," + le + " returns " + code);
						progressBar.dispose();
						dest.close();
						new File(fileName).delete();
						return code;
					}
					// Drops the 2 status bytes so only the card data is stored.
					dest.write(buffer, 0, buffer.length - 2);
					// The 0501 data gives record counts at offsets 3, 4, 5-6, 7-8 and 9. These set
					// the sizes of rows 0502 to 0506 before the table is rebuilt, and because the
					// loop rereads arrayRead, later rows use the new chunk triples.
					if( tableFichier.arrayRead[i][0].equals("0501")) {
						int  NumberOfEventsPerType = CardProperty.bytesToInt(buffer, 3, 1);
						CardProperty.setNumberOfEventsData(NumberOfEventsPerType);
						tableFichier.setSize("0502",CardProperty.tailleEventsData-5);
						
						int  NumberOfFaultsPerType = CardProperty.bytesToInt(buffer, 4, 1);
						CardProperty.setNumberOfFaultsData(NumberOfFaultsPerType);
						tableFichier.setSize("0503",CardProperty.tailleFaultsData-5);
						
						int  ActivityStructureLength = CardProperty.bytesToInt(buffer, 5, 2);
						
						CardProperty.setActiviteStructureLength(ActivityStructureLength);
						tableFichier.setSize("0504",CardProperty.tailleDriverActivityData-5);
					
						int  NumberOfVehicleRecords = CardProperty.bytesToInt(buffer, 7,2);
						
						CardProperty.setNumberOfVehicleRecords(NumberOfVehicleRecords);
						tableFichier.setSize("0505",CardProperty.tailleVehiclesUsedData-5);
						
						int  NumberOfCardPlaceRecords = CardProperty.bytesToInt(buffer, 9,1);
						
						CardProperty.setNumberOfPlaceRecords(NumberOfCardPlaceRecords);
						tableFichier.setSize("0506",CardProperty.taillePlacesData-5);
						
						tableFichier.makeTable();
					}
				}
				if ( i >= 4) {
				// Signature header: the same id, a 1 byte, then 128 as the length.
				ByteBuffer hbuff = ByteBuffer.allocate(5);
				short hal1 = (short)Integer.parseInt(tableFichier.arrayRead[i][0],16);
	
				hbuff.putShort(hal1);
				hbuff.put((byte)0x1);
				hbuff.putShort((short)128);
				hbuff.flip();
	
				dest.getChannel().write(hbuff);
	
				// The signature follows the hash computed for this row earlier in the same pass.
				if ((code = computeDigitalSignature ()) != JSmartNatif.RTC_SUCCESS) {
					System.out.println("computeDigitalSignature returns " + code);
					progressBar.dispose();
					dest.close();
					new File(fileName).delete();
					return code;
				}
				// The 128 signature bytes, without the 2 status bytes.
				dest.write(hbuffer, 0, hbuffer.length - 2);
				}
			}
			progressBar.dispose();
			dest.close();
			return 0;
		}
		catch(IOException e){
			System.err.println("Erreur création du fichier : "+e);
			try {
				if (dest != null)
					dest.close();
			} catch (IOException ex) {
			}
			new File(fileName).delete();
		}
			
		return -1;
	}
	/**
	 * Appends the hex id to the command prefix and returns the status code, or -1 if the native
	 * call throws.
	 */
	public int selectFile (String file) {
		try {
			System.out.println("try to select file : " + file);
			return returnIntCode(JSmartNatif.OnReadFile(readerName,"00A4020C02"+file));
		} catch (JSmartException ex) {
			ex.printStackTrace();
			return -1;
		}
	}
	/**
	 * Keeps the whole response in the static buffer so lireTachygraph can write its data bytes;
	 * only the status is returned.
	 */
	public int readBinary (String p1,String p2,String le) {
		try {
			System.out.println("try to read file : " + p1 + " " + p2 + " " + le);
			buffer = JSmartNatif.OnReadFile(readerName, "00B0"+p1+p2+le);
			return returnIntCode(buffer);
		} catch (JSmartException ex) {
			ex.printStackTrace();
			return -1;
		}
	}
	/**
	 * Only the status is used; the response bytes are not kept.
	 */
	public int performHashOfFile () {
		try {
			System.out.println("perform hash of file");
			return returnIntCode(JSmartNatif.OnReadFile(readerName,"802A9000"));
		} catch (JSmartException ex) {
			ex.printStackTrace();
			return -1;
		}
	}
	/**
	 * Stores the response in hbuffer for lireTachygraph to write.
	 */
	public int computeDigitalSignature () {
		try {
			System.out.println("computeDigitalSignature");
			hbuffer = JSmartNatif.OnReadFile(readerName,"002A9E9A80");
			return returnIntCode(hbuffer);
		} catch (JSmartException ex) {
			ex.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Selects file 050E and then writes the hex time to it. Each failure is only logged, and the
	 * caller gets no result. It overwrites both shared buffers.
	 */
	public void WriteFECardDownLoad (String LastDownLoad) {
		String command = null;
		int code = 0;
		
		command = "00A4020C02050E";
		try {
			if((buffer = JSmartNatif.OnReadFile(readerName, command)) == null) {
				System.out.println("00A4020C02050E buffer null...");
				return;
			}
			if ( (code = returnIntCode(buffer)) != JSmartNatif.RTC_SUCCESS )
			{
				System.out.println(code + " : Error for selecting the file .... \n");
				return ;
			}
			command = "00D6000004" + LastDownLoad;
			if((hbuffer = JSmartNatif.OnReadFile(readerName, command)) == null) {
				System.out.println("00D6000004 buffer null...");
				return;
			}
			if ( (code = returnIntCode(hbuffer)) != JSmartNatif.RTC_SUCCESS )
			{
				System.out.println(code + " : Error for Write in the file .... \n");
				return ;
			}
			System.out.println(code + " : OK for writting in the file .... \n");
	
		} catch (JSmartException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 for null or fewer than 2 bytes. Otherwise it returns the first status byte plus
	 * 256 times the second, each read as 0 to 255, so only status 90 00 gives
	 * JSmartNatif.RTC_SUCCESS.
	 */
	public int returnIntCode (byte[] buffer) {
		int len = 0;
		if (buffer == null || (len = buffer.length) < 2) {
			System.out.println("buffer null");
			return -1;
		}
		
		// For status 6A 82 this gives 0x6A + 0x82*256 = 106 + 33280 = 33386.
		return (buffer[len-2] & 0xff) + ((buffer[len-1] & 0xff) << 8);
	}
	/**
	 * Returns JSmartNatif.RTC_SUCCESS on success, the status otherwise, and 0 if the native call
	 * throws.
	 */
	public int sendCommandSmartCard(String readerName,String command,String Octets) {
		int code = 0;
		// Clears the shared buffer so it holds only this command's response.
		buffer = null;
		try {
			buffer = JSmartNatif.OnReadFile(readerName, command + Octets);
			
			if ( (code = returnIntCode(buffer)) == JSmartNatif.RTC_SUCCESS )
			{
				return code;
			}
			System.out.println(code + " : Error for selecting the file .... \n");
		} catch (JSmartException e) {
		}
		return code;
	}
	/**
	 * Loads the native library, lists readers as a ';'-separated string, asks the user to choose
	 * only when there are two or more, then powers the chosen card.
	 */
	public String initSession() {
		String value = null;
		if (!JSmartNatif.init()) {
			System.out.println("JSmartNatif: SmartCard not supported");
			return value;
		} else
			System.out.println("JSmartCard: SmartCard is supported");
		
		try {
			String readers;
			if ((readers = JSmartNatif.initSession()) == null) {
				System.out.println("Sorry, Communication Error\n");
				return value;
			}
			System.out.println(readers);
			System.out.println(readers.split(";").length);
			String[] tmp = readers.split(";");
			if (tmp.length >= 2) {
				SelectSource ss = new SelectSource(null,tmp);
				// The dialog is modal, so setVisible blocks until Ok or Cancel and the choice can
				// be read next.
				ss.setVisible(true);
				if ( ss.isCanceled() == false) {
					value = ss.getSrcName();
				}
			} else {
				value = tmp[0];
			}
			if (JSmartNatif.OnPowerOnCard(value) != 0)
	        {
	            System.out.println(" On Power On Card Failure Error\n");
	            return null;
	        }
			System.out.println("OK Establish contact OK ...\n");
		
		} catch (JSmartException e) {
			e.printStackTrace();
			value = null;
		}
		return value;
	}

	/**
	 * Uses the reader chosen by the last lireTachygraph call.
	 */
	public void closeSession() {
		try {
			JSmartNatif.waitForRelease(readerName);
		} catch (JSmartException e) {
			e.printStackTrace();
		}
	}
/**
 * Reads a whole audio file into samples at construction; play streams any InputStream through a
 * line in chunks of about a tenth of a second, so 44100 Hz with 4-byte frames gives 4410 frames,
 * or 17640 bytes.
 */
public class sound {
		
		private AudioFormat format;
		private byte[] samples;

		public sound(String filename) {
			try {
				AudioInputStream stream = AudioSystem.getAudioInputStream(new File(filename));
				format = stream.getFormat();
				samples = getSamples(stream);
				stream.close();
			} catch (UnsupportedAudioFileException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public byte[] getSamples() {
			return samples;
		}

		public byte[] getSamples(AudioInputStream stream) {
			
			// The byte count is the frame count times the frame size, cast to int.
			int length = (int)(stream.getFrameLength() * format.getFrameSize());
			byte[] samples = new byte[length];
			DataInputStream in = new DataInputStream(stream);
			try {
				in.readFully(samples);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return samples;
		}

		public void play(InputStream source) {
			int bufferSize = format.getFrameSize() * Math.round(format.getSampleRate() / 10);
			byte[] buffer = new byte[bufferSize];

			SourceDataLine line;
			try {
				DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
				line = (SourceDataLine) AudioSystem.getLine(info);
				line.open(format, bufferSize);
			} catch (LineUnavailableException e) {
				e.printStackTrace();
				return;
			}

			line.start();

			int numBytesRead = 0;
			try {
				// Reads until end of stream; drain waits for queued audio to finish playing before
				// the line is closed.
				while (numBytesRead != -1) {
					numBytesRead = source.read(buffer, 0, buffer.length);
					if (numBytesRead != -1) {
						line.write(buffer, 0, numBytesRead);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			line.drain();
			line.close();
		}
	}
	/**
	 * Modal list of reader names. Ok stores the selection, and Cancel sets canceled. Closing the
	 * window with neither button leaves canceled false and srcName null.
	 */
	public class SelectSource extends JDialog {
		private static final long serialVersionUID = 1L;
		private String srcName;
		private boolean canceled;

		SelectSource(JFrame f,String[] defSrcName) {
			super(f, "Choisir le lecteur",true);
			Vector<String> srcNames = new Vector<String>();
			for (int i = 0; i < defSrcName.length; i++) {
				srcNames.add(defSrcName[i]);

			}
			JPanel panel = new JPanel();
			final JList<String> list = new JList<String>(srcNames);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Preselects the first reader, so pressing Ok at once returns it.
			if( srcNames.size() != 0)
				list.setSelectedValue(defSrcName[0], true);
			panel.add(new JScrollPane(list));
			getContentPane().add(panel,BorderLayout.NORTH);

			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			JButton button = new JButton("Ok");
			panel.add(button);
			getRootPane().setDefaultButton(button);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					canceled = false;
					srcName = list.getSelectedValue();
					dispose();
				}});
			button = new JButton("Cancel");
			panel.add(button);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					canceled = true;
					dispose();
				}});
			
			getContentPane().add(panel, BorderLayout.SOUTH);
			
			pack();
			setLocationRelativeTo(f);
		}

		// return value is null if canceled is true
		String getSrcName() {
			return srcName;
		}

		boolean isCanceled() {
			return canceled;
		}
	}
}
