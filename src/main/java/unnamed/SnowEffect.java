package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Snow falling over the main menu: each flake drifts down at its own speed and starts again at
 * the top once it leaves the screen.
 */
public class SnowEffect {
	private int width;
	private int height;
	private int[][] flakes;

	public SnowEffect(int width, int height) {
		this.width = width;
		this.height = height;
		// Each flake holds x, y, fall speed and size.
		flakes = new int[40][];
		// The 40 flakes start spread over the whole screen rather than all at the top.
		for (int i = 0; i < flakes.length; i++) {
			flakes[i] = new int[] { GameScreen.randomRange(0, width),
					GameScreen.randomRange(0, height), GameScreen.randomRange(1, 4),
					GameScreen.randomRange(1, 3) };
		}
	}

	public void update() {
		for (int i = 0; i < flakes.length; i++) {
			flakes[i][1] += flakes[i][2];
			// x is never kept within width. A flake that drifts off a side only comes back once it
			// falls past the bottom.
			flakes[i][0] += GameScreen.randomRange(-1, 2);
			// Uses > rather than >=, so a flake on the last row is still drawn once.
			if (flakes[i][1] > height) {
				flakes[i][0] = GameScreen.randomRange(0, width);
				flakes[i][1] = 0;
			}
		}
	}

	public void paint(Graphics graphics) {
		graphics.setColor(16777215);
		for (int i = 0; i < flakes.length; i++) {
			graphics.fillRect(flakes[i][0], flakes[i][1], flakes[i][3], flakes[i][3]);
		}
	}

	public void release() {
		flakes = null;
	}
}
