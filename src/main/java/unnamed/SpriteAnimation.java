package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite. Its .crd file holds, as DataInputStream writes them: baseX and baseY as
 * shorts; a short frame count, then each frame as a byte image index and shorts x, y, width and
 * height of its region in that image; a short track count, then each track as a short length and
 * that many short frame indices. Images are shared by all sprites through one cache.
 */
public class SpriteAnimation {
	/**
	 * Shared by every sprite and keyed by path. Images stay here after a sprite's release until
	 * clearCache.
	 */
	private static Hashtable imageCache = new Hashtable();

	public Frame frameRegion;
	public int baseX;
	public int baseY;

	private String[] imagePaths;
	private Image[] images;
	private Frame[] frames;
	private short[][] tracks;
	private int trackIndex = 0;
	private int step = 0;

	/**
	 * One frame: the region of one of the sprite's images.
	 */
	public static class Frame {
		public int image;
		public int x;
		public int y;
		public int width;
		public int height;
	}

	/**
	 * Every caller passes null as owner.
	 */
	public SpriteAnimation(String[] imagePaths, String dataPath, Object owner) {
		this.imagePaths = imagePaths;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dataPath));
			baseX = in.readShort();
			baseY = in.readShort();
			frames = new Frame[in.readShort()];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new Frame();
				// readByte is signed, so an image index must be 0 to 127.
				frames[i].image = in.readByte();
				frames[i].x = in.readShort();
				frames[i].y = in.readShort();
				frames[i].width = in.readShort();
				frames[i].height = in.readShort();
			}
			tracks = new short[in.readShort()][];
			for (int i = 0; i < tracks.length; i++) {
				tracks[i] = new short[in.readShort()];
				for (int j = 0; j < tracks[i].length; j++) {
					tracks[i][j] = in.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Shows track 0's first frame until another track is set, so track 0 needs at least one
		// frame.
		frameRegion = frames[tracks[0][0]];
	}

	/**
	 * Steps the current track one frame on, starting it again after its last frame.
	 */
	public void update() {
		// A 3-frame track plays steps 0, 1, 2, 0, 1 and so on.
		step++;
		if (step >= tracks[trackIndex].length) {
			step = 0;
		}
		frameRegion = frames[tracks[trackIndex][step]];
	}

	public void paint(Graphics graphics, int x, int y) {
		// Images load on the first paint and again on the first paint after release.
		if (images == null) {
			images = new Image[imagePaths.length];
			for (int i = 0; i < images.length; i++) {
				images[i] = loadImage(imagePaths[i]);
			}
		}
		// In MIDP an anchor of 0 counts as TOP|LEFT, so (x, y) is the region's top-left corner.
		graphics.drawRegion(images[frameRegion.image], frameRegion.x, frameRegion.y,
				frameRegion.width, frameRegion.height, Sprite.TRANS_NONE, x, y, 0);
	}

	/**
	 * Plays another track from its first frame; the track already playing goes on.
	 */
	public void setTrackIndex(int index) {
		// Setting the same index every frame does not restart the track.
		if (index != trackIndex) {
			trackIndex = index;
			step = 0;
			frameRegion = frames[tracks[trackIndex][0]];
		}
	}

	/**
	 * Lets go of the images; a later paint takes them from the cache again.
	 */
	public void release() {
		images = null;
	}

	public static void clearCache() {
		// Sprites that already hold their images keep them; only later loads read the jar again.
		imageCache.clear();
	}

	private static Image loadImage(String path) {
		Image image = (Image) imageCache.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				// A failed load is not cached, so the next load of that path tries again.
				imageCache.put(path, image);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return image;
	}
}
