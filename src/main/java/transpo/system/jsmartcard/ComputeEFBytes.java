package transpo.system.jsmartcard;

import java.util.Arrays;

/**
 * The driver card's elementary files in the order JSmartCard reads them, and the READ BINARY
 * commands that read each.
 */
public class ComputeEFBytes {
	private static final int MAX_LE = 255;

	private final String[] efIds = { "0002", "0005", "C100", "C108", "0501", "0502", "0503", "0504",
			"0505", "0506", "0507", "0508", "050E", "0520", "0521", "0522" };
	/**
	 * Sizes in bytes; those of 0502 to 0506 are set once 0501 is read.
	 */
	private final int[] sizes = { 25, 8, 194, 194, 10, 0, 0, 0, 0, 0, 19, 46, 4, 143, 53, 280 };

	/**
	 * One row per file: its id, its size in decimal, then offset high, offset low and Le, in hex,
	 * for each read of at most 255 bytes.
	 */
	public String[][] arrayRead;

	public void makeTable() {
		arrayRead = new String[efIds.length][];
		for (int i = 0; i < efIds.length; i++) {
			int reads = (sizes[i] + MAX_LE - 1) / MAX_LE;
			String[] row = new String[2 + 3 * reads];
			row[0] = efIds[i];
			row[1] = Integer.toString(sizes[i]);
			for (int r = 0; r < reads; r++) {
				int offset = r * MAX_LE;
				row[2 + 3 * r] = String.format("%02X", offset >> 8);
				row[3 + 3 * r] = String.format("%02X", offset & 0xff);
				row[4 + 3 * r] = String.format("%02X", Math.min(MAX_LE, sizes[i] - offset));
			}
			arrayRead[i] = row;
		}
	}

	public void setSize(String efId, int size) {
		sizes[Arrays.asList(efIds).indexOf(efId)] = size;
	}
}
