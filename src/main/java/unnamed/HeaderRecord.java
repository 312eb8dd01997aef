package unnamed;

/**
 * One row of the NPC table: its header from /npc.dat and its strings from /npc.das.
 */
public class HeaderRecord {
	public String nameText;
	public String imageList;
	public String dataPath;

	/**
	 * Reads past this row's header in BinaryReader's buffer: the row's number, which nothing reads.
	 */
	public void readHeader() {
		// Must run once per row, in file order, or every later row reads the wrong two bytes.
		BinaryReader.readShort();
	}

	/**
	 * Takes the row's strings: the speaker's name, the comma list of image paths and the .crd
	 * path.
	 */
	public void setParams(String[] row) {
		nameText = row[0];
		imageList = row[1];
		dataPath = row[2];
	}
}
