package transpo.system.jsmartcard;

/**
 * Sizes of the driver card's variable files, from the counts that EF 0501 (application
 * identification) holds. Each taille... field is the room that the file takes in the .C1B: its
 * data and the 5-byte header before it.
 */
public class CardProperty {
	private static final int HEADER = 5;

	public static int tailleEventsData;
	public static int tailleFaultsData;
	public static int tailleDriverActivityData;
	public static int tailleVehiclesUsedData;
	public static int taillePlacesData;

	/**
	 * Reads length bytes from offset as an unsigned big-endian number.
	 */
	public static int bytesToInt(byte[] buffer, int offset, int length) {
		int value = 0;
		for (int i = offset; i < offset + length; i++)
			value = (value << 8) | (buffer[i] & 0xff);
		return value;
	}

	/**
	 * EF 0502: 6 event types, 24 bytes a record.
	 */
	public static void setNumberOfEventsData(int numberOfEventsPerType) {
		tailleEventsData = 6 * numberOfEventsPerType * 24 + HEADER;
	}

	/**
	 * EF 0503: 2 fault types, 24 bytes a record.
	 */
	public static void setNumberOfFaultsData(int numberOfFaultsPerType) {
		tailleFaultsData = 2 * numberOfFaultsPerType * 24 + HEADER;
	}

	/**
	 * EF 0504: two 2-byte pointers, then the activity area.
	 */
	public static void setActiviteStructureLength(int activityStructureLength) {
		tailleDriverActivityData = 4 + activityStructureLength + HEADER;
	}

	/**
	 * EF 0505: a 2-byte pointer, then 31 bytes a vehicle record.
	 */
	public static void setNumberOfVehicleRecords(int numberOfVehicleRecords) {
		tailleVehiclesUsedData = 2 + numberOfVehicleRecords * 31 + HEADER;
	}

	/**
	 * EF 0506: a 1-byte pointer, then 10 bytes a place record.
	 */
	public static void setNumberOfPlaceRecords(int numberOfPlaceRecords) {
		taillePlacesData = 1 + numberOfPlaceRecords * 10 + HEADER;
	}
}
