package transpo.system.jsmartcard;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a .C1B written by JSmartCard: blocks of a 2-byte file id, a type byte (0 data,
 * 1 signature), a 2-byte length, then that many bytes. The card's identity is in the data of
 * EF 0520: the issuing member state, then the 16-character card number.
 */
public class CardDataProcessing {
	/**
	 * NationAlpha by NationNumeric, from 0x00 (no information) to 0x33.
	 */
	private static final String[] NATIONS = { "", "A", "AL", "AND", "ARM", "AZ", "B", "BG", "BIH", "BY",
			"CH", "CY", "CZ", "D", "DK", "E", "EST", "F", "FIN", "FL", "FR", "UK", "GE", "GR", "H", "HR",
			"I", "IRL", "IS", "KZ", "L", "LT", "LV", "M", "MC", "MD", "MK", "N", "NL", "P", "PL", "RO",
			"RSM", "RUS", "S", "SK", "SLO", "TM", "TR", "UA", "V", "YU" };

	private byte[] identification = null;

	public CardDataProcessing(File file) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			while (identification == null) {
				int efId = in.readUnsignedShort();
				int type = in.readUnsignedByte();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				if (efId == 0x0520 && type == 0)
					identification = data;
			}
		} finally {
			in.close();
		}
	}

	public String getCardNumber() {
		return new String(identification, 1, 16, StandardCharsets.ISO_8859_1);
	}

	public String getNationCard() {
		int nation = identification[0] & 0xff;
		switch (nation) {
		case 0xFD:
			return "EC";
		case 0xFE:
			return "EUR";
		case 0xFF:
			return "WLD";
		default:
			return nation < NATIONS.length ? NATIONS[nation] : "";
		}
	}
}
