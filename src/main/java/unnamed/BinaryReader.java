package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Reads the NPC table: data holds /npc.dat (a short row count, then each row's header), read in
 * file order; /npc.das holds each row's strings as DataInputStream.readUTF reads them.
 */
public class BinaryReader {
	public static byte[] data;
	private static int position = 0;

	public static short readShort() {
		// Big-endian, as DataOutputStream writes it. The low byte is masked so its sign stays out
		// of the high bits: bytes 0x01, 0xFF give 511.
		short value = (short) ((data[position] << 8) | (data[position + 1] & 0xFF));
		position += 2;
		return value;
	}

	/**
	 * Fills every column of every row with the strings of the entry at path.
	 */
	public static void loadTable(CompressedResources pack, String path, String[][] rows) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack.getBytes(path)));
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < rows[i].length; j++) {
					// A short entry ends in an EOFException, caught below, which leaves the later
					// cells as they were.
					rows[i][j] = in.readUTF();
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also rewinds position, so the next buffer is read from its start.
	 */
	public static void release() {
		data = null;
		position = 0;
	}
}
