/*
 * Runs a scripted visual-novel game on a MIDP Canvas. The constructor starts a game thread that
 * loops updateGame, runScript and repaint every frameDelay milliseconds, while key and pointer
 * events from the platform change the same static state. The integer gameState selects both what
 * paint draws and which handler keyPressed calls, and switchState frees the images of the screen
 * being left and loads those of the next. A script is a list of lines with a three-digit command
 * number, read from a resource pack. runScript executes one line per frame while scriptState is 3;
 * commands that open a dialog, menu or effect set it to 4 until a key handler or the effect's end
 * sets it back to 3. Script variables live in a shared Vector, and progress is kept in three
 * record stores: the story save, a snapshot taken around gallery visits, and counters with unlock
 * levels.
 */
package unnamed;

import com.mellerio.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Screen, game loop and script interpreter in one Canvas; most fields are static and so are shared
 * by every instance.
 */
public class GameScreen extends Canvas implements Runnable {
	/**
	 * Layout on every screen is computed from these two values; barWidth copies screenWidth when
	 * the instance is built, so a later change to screenWidth does not resize the loading bar.
	 */
	public static int screenWidth = 320;
	public static int screenHeight = 240;

	/**
	 * Selects what paint draws and which key handler runs: 1 sound prompt, 2 main menu, 3 loading,
	 * 4 to 9 and 15 in-game layers over the scene, 10, 11 and 17 text pages, 12 and 13 gallery, 16
	 * paused, 100 splash.
	 */
	static int gameState;
	/**
	 * State to resume after the pause screen 16 that hideNotify enters; set to -1 once the pause
	 * is left with a key.
	 */
	static int savedState;
	/**
	 * State that settings (state 9) returns to on continue or back.
	 */
	static int previousState;
	/**
	 * State that the text pages, the link page, the exit prompt and the gallery return to when
	 * closed.
	 */
	static int returnState;

	/**
	 * While true, keyPressed and pointerPressed drop all input; set by saves, locked gallery cells
	 * and script command 56, and cleared when drawToast finishes or by command 56 or 76.
	 */
	private static boolean inputLocked = false;

	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of a wide glyph, used as the widest character: the typewriter row spacing and its
	 * default wrap width derive from it.
	 */
	static final int smallCharWidth = smallFont.charWidth('宽');
	static final int fontHeight = smallFont.getHeight();

	static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);
	static final int largeCharWidth = largeFont.charWidth('宽');
	static final int largeFontHeight = largeFont.getHeight();

	static final int lineHeight = fontHeight + 3;
	public int counter = 0;

	MidiPlayer bgm;
	static boolean musicOn;
	/**
	 * N of /mid/bgN.mid for the current music; it is saved with the game so a loaded save plays
	 * the same track, and 4 is the track the menu plays.
	 */
	private static int bgmIndex = 4;

	SnowEffect snow;

	private Image menuBg;
	private Image indexImage;
	/**
	 * bounce walks between -1 and 5 one step per painted frame (bounceDir -1 counts up, 1 counts
	 * down); drawMenu, drawPlace and drawRoleSelectNarrow all advance this same pair, which moves
	 * the pointer arrows in and out.
	 */
	private int bounce = 0;
	private int bounceDir = -1;
	private Image menuImage;
	private SpriteAnimation selectSprite;
	private Image selectBg;
	private String[] spritePaths = { "/S1.png" };
	private String spriteDataPath = "/S1.crd";
	/**
	 * cursorRow is the highlighted row among the four visible menu entries and menuScroll the
	 * index of the top one, so the chosen entry is cursorRow + menuScroll.
	 */
	private int cursorRow = 0;
	private int menuScroll = 0;
	/**
	 * Row numbers of 24-pixel strips in menu.png, one per entry; slot 3 is switched between strips
	 * 3 and 4 to show whether music is on.
	 */
	private byte[] menuOrder;
	/**
	 * Loading bar fill in pixels; updateGame adds 10 per frame in state 3 and leaves the loading
	 * screen once it reaches barWidth.
	 */
	private int progress = 2;
	private int barWidth = screenWidth - 40;
	private Image loadingImage;
	private int startIndex;
	private static Random random = new Random();
	/**
	 * Hint texts; entering the loading screen wraps the one chosen by randomRange(0, 5) into
	 * loadingLines.
	 */
	private static String[] tipTexts = {
			"游戏中可按5键/确定键或右软键继续剧情",
			"当出现选择菜单时通过“2”键“8”键或方向键进行剧情和场景选择",
			"爱之回廊里可欣赏精美人物插画及经典剧情回放",
			"某些经典的剧情回放需要在游戏通关后开启",
			"追求不同的女孩会得到不同的剧情",
			"游戏对话中按左软键弹出系统菜单" };
	private static String[] loadingLines;
	private int tipIndex = 0;
	private SpriteAnimation mainSprite;
	private int spriteX = 35;
	private int spriteY = 150;
	/**
	 * Visibility, NPC row and animation track of the main sprite; static because saveGame and
	 * saveCgProgress write them and their loaders restore them.
	 */
	private static boolean spriteShown = false;
	private static int spriteId;
	private static int spriteFrame = 0;
	private Image titleBg;
	private int titleHeight = 0;
	private static String titleText = "";
	private Image mapImage;
	/**
	 * N of /map/mapN.png for the scene; command 62 loads an image only for values above 0, and
	 * several numbers get their own layout or animation in drawGameFrame.
	 */
	private static int mapId;

	/**
	 * Frames counted by updateGame while a lightning weather plays on maps 1, 3, 5 or 6.
	 */
	public static int elapsed = 0;
	private static int effectLevel = 0;

	private SpriteAnimation[] characterSprites;
	/**
	 * -1 when none of the three map-3 characters plays its alternate track, otherwise the index 0
	 * to 2 of the one that does.
	 */
	private int characterState;
	private int characterTimer = 0;
	private String[] characterImages = { "/xing.png" };

	private Image[] mapLayers;
	/**
	 * Vertical offsets and their speeds of +1 or -1 for the four drifting layers of map 1; loadMap
	 * sets them and updateMapScroll bounces each inside its own band.
	 */
	public static int[] scrollOffsets;
	public static int[] scrollSpeeds;
	private Image weatherImage;
	/**
	 * Cell of Weather.png (30 pixels wide) shown in the title bar; values 2 and 3 also draw
	 * lightning on maps 1, 3, 5 and 6.
	 */
	private static int weather;
	private static boolean mapEnabled = false;

	private boolean overlayOn = false;
	/**
	 * -1 when idle; command 65 sets 0 and drawGameFrame counts it up to 30 while the map is shown.
	 */
	private int shakeTimer = -1;
	private int shakeOffset = 0;
	private boolean flashing = false;
	private int flashTick = 0;
	/**
	 * A fade runs while fadeActive: fadeAlpha jumps once to 225 and then falls by 20 per frame,
	 * fadeShown marks the turn, and fadeMode decides when the script resumes.
	 */
	private boolean fadeActive = false;
	private int fadeMode;
	private boolean fadeShown = false;
	private int fadeAlpha = 0;
	private Image tileBg;
	private String[] dialogLines;
	/**
	 * Page of dialogLines or messageLines being typed; each page holds two wrapped lines.
	 */
	private int lineIndex = 0;
	private String speakerName = "";
	private Image sayBg;
	private boolean clearFlag = false;
	private Image sayArrow;
	private int arrowTick = 0;
	private Image messageBg;
	private String[] messageLines;
	private int textColor;
	private int textX = 13;
	private int textY;
	String alignMode;
	private String[] menuItems;
	private int selectIndex = 0;
	int selectX;
	int selectY;
	private Image selectImage;
	private int placeGap = 5;
	/**
	 * Highlighted strip 0 to 3 of the place choice.
	 */
	private int placeIndex = 0;
	/**
	 * False while a place choice from command 71 is open and until command 50 switches scripts;
	 * hides the system key image and keeps dialogs from opening settings.
	 */
	private boolean showArrow = true;
	private Image systemKey;
	private int mainIndex = 0;
	private String[] onOffLabels = { "开", "关" };
	private String[] settingItems = { "保存游戏", "继续游戏", "音乐设置:", "爱之回廊", "操作说明",
			"返回主菜单" };
	private Image systemBg;
	/**
	 * Set when the role screen loads and cleared when it is left with key 7; hides the system key
	 * image in dialogs.
	 */
	private boolean hideArrow = false;
	private boolean registerHint = false;
	private SpriteAnimation roleSprite1;
	private SpriteAnimation roleSprite2;
	private Image patternImage;
	/**
	 * 1 chooses the left role (roleSprite1, scenes from /cg1.pak), 0 the right one (roleSprite2,
	 * /cg2.pak).
	 */
	private int selectedSide = 1;
	private Image[] lockImages;
	private Image[] lockOverlays;
	private Image lockBg;
	private int lockCursor = 0;
	/**
	 * True while a gallery scene plays; keeps dialogs from opening settings and is cleared by
	 * command 78.
	 */
	private boolean replaying = false;
	/**
	 * Number of gallery scenes opened on each side: cell i plays when i is below the count.
	 * Command 79 raises them and saveSendTimes persists them.
	 */
	private static int unlockedA = 0;
	private static int unlockedB = 0;
	private static boolean lockedMessage = false;
	private Image galleryImage;
	private String[] aboutLines;
	private String[] operationLines;
	private String[] storyLines;
	private int infoCursor = 0;
	private String[] infoMenuItems = { "故事简介", "操作说明", "游戏关于" };
	private Image gplusLogo;
	private boolean pendingFlag = false;

	/**
	 * Pack and script a save starts from, and in savedCmdPos the command index to resume at, -1
	 * meaning the top; saveGame and saveCgProgress write these three.
	 */
	private static String packPath = "/co.pak";
	private static String scriptPath = "/start.s";
	private static int savedCmdPos = -1;

	/**
	 * Pack and script last switched to by commands 51 and 50; the settings save copies them into
	 * packPath and scriptPath before writing.
	 */
	private static String savedPackPath = "/co.pak";
	private static String savedScriptPath = "/start.s";
	/**
	 * -1 for no message, 1 saved, 2 failed; drawSettings shows it as a toast and drawToast resets
	 * it to -1.
	 */
	private static int saveResult = -1;
	/**
	 * Clip height and timer of the toast animation; 1 means no toast has started.
	 */
	private int toastHeight = 1;
	private int toastTimer = 1;
	private String verifyLabel;
	private String[] verifyLines;
	private String verifyLeft;
	private String verifyRight;
	/**
	 * Paging of the text screens: rows per page, current page, last page index and the first and
	 * end line of the page on screen.
	 */
	private int pageRows;
	private int pageIndex;
	private int pageMax;
	int pageStart;
	/**
	 * Key pressed on the verify page, handled by updateGame on the game thread through
	 * handleSmsKey; -1000 means none.
	 */
	private static int pendingKey = -1000;
	private static int sendCount = 0;

	/**
	 * Copies of the script variables select1_ID and Interlude, persisted by saveSendTimes and
	 * written back into the variables after every load.
	 */
	private static int select1Id = 0;
	private static int interlude = 0;

	/**
	 * currentPack holds story scripts and scene data; mainPack (/240_320.pak) holds shared files
	 * and is searched when a script is not in currentPack.
	 */
	static CompressedResources currentPack;
	static CompressedResources mainPack;
	public static HeaderRecord[] npcs;

	Thread gameThread;
	/**
	 * Minimum milliseconds per pass of run; the shake lowers it to 50 and its end restores 60.
	 */
	private int frameDelay = 60;
	int lockCellW = 72;
	int lockCellH = 68;
	int pageEnd = 0;

	/**
	 * Per-character colour of the text being typed, or -1 for the default colour.
	 */
	static int[] textColors;
	/**
	 * '{' opens a coloured span, '}' closes it, and '#' replaces the colour digit so the digit is
	 * stripped with the braces.
	 */
	static char[] markerChars = new char[] { '{', '}', '#' };
	/**
	 * Span colours, indexed by the digit after '{'; a span without a digit uses entry 0.
	 */
	static int[] colorTable = new int[] { 16739328, 851712, 16773120, 16773120,
			3077641, 2236962, 255, 16711680, 16711680, 16711680 };
	/**
	 * Last text whose markers were parsed, so drawTypewriterText parses each text only once.
	 */
	static String lastText = "";
	static char[] textChars = "0".toCharArray();
	/**
	 * Characters of the current page shown so far, shared by every typed text; showSay,
	 * showMessage and new dialog screens reset it to 0.
	 */
	static int revealCount = 0;

	private static String[][] npcData;
	private static int npcCount;

	boolean scriptLoading;
	/**
	 * commandList holds the trimmed lines of the script being run; variables holds NamedValue
	 * entries declared by scripts.
	 */
	static Vector commandList;
	static Vector variables;
	static Vector eventList;

	boolean autoRun = true;
	/**
	 * Index of the next line to run; during runScriptLine it still holds the index of the running
	 * line, because runScript advances it afterwards.
	 */
	private static int commandPointer;
	/**
	 * Line index marked by command 74 and jumped back to by command 73.
	 */
	private static int savedCommandPointer;
	public int blockLength;
	/**
	 * 3 runs one command per frame, 4 waits for input or an effect, 5 means the script has ended
	 * or is being replaced.
	 */
	public static int scriptState;
	String currentScript;
	String numberedScript;
	/**
	 * Number of further lines runScript runs in the same frame after the current one.
	 */
	int skipCount;
	/**
	 * Set by hideNotify and cleared when the pause screen is left; keeps the loading screen from
	 * finishing while paused.
	 */
	private boolean wasHidden = false;
	private Image gameLogo;

	static Image splashBg;
	static Image[] splashLogos = new Image[9];
	static String splashPath = "/logo";
	static int splashTick;

	/**
	 * Reads the counters first, picks the menu entries by AppConfig.showLink, opens the shared
	 * pack, builds the three map-3 sprites, and starts on the sound prompt; the thread is started
	 * last, after all of this is set up.
	 */
	public GameScreen() {
		loadSendTimes();
		setFullScreenMode(true);
		gameThread = new Thread(this);
		AppConfig.loadConfig();
		if (AppConfig.showLink) {
			// Seven entries with the link item at index 4 (strip 2); the cases of
			// handleMainMenuKey follow this order.
			menuOrder = new byte[] { 0, 1, 5, 4, 2, 6, 8 };
		} else {
			// Six entries without the link; the cases of handleStartMenuKey follow this order.
			menuOrder = new byte[] { 0, 1, 5, 4, 6, 8 };
		}
		LightningEffect.setupLevel(effectLevel);
		mainPack = new CompressedResources("/240_320.pak", true);
		characterSprites = new SpriteAnimation[3];
		for (int i = 0; i < characterSprites.length; i++) {
			characterSprites[i] = new SpriteAnimation(characterImages,
					"/xing.crd", null);
		}
		switchState(1, -1, true, true);
		gameThread.start();
	}

	/**
	 * Clears to black, draws the screen of gameState, then lays the fade tint and the flash over
	 * it, so both effects cover whatever state is showing.
	 */
	public void paint(Graphics graphics) {
		fillScreen(graphics, 0);
		switch (gameState) {
		case 1:
			drawSoundPrompt(graphics);
			break;

		case 2:
		case 18:
			drawMenu(graphics);
			drawInfoMenu(graphics);
			break;

		case 3:
			drawLoading(graphics);
			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 15:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// In-game states share one stack: the scene, an optional tint, then the layers, each
			// of which draws only when gameState is its own state, so at most one dialog, menu or
			// box shows.
			drawGameFrame(graphics);
			if (overlayOn) {
				drawTiledBg(graphics);
			}
			drawSay(graphics);
			drawMessage(graphics);
			drawSelect(graphics);
			drawPlace(graphics);
			drawVerify(graphics);
			drawSettings(graphics);
			break;

		case 10:
			drawOperationList(graphics);
			break;

		case 11:
			drawAboutList(graphics);
			break;

		case 12:
			if (screenWidth < 240) {
				drawRoleSelectNarrow(graphics);
			} else {
				drawRoleSelect(graphics);
			}
			break;

		case 13:
			drawLock(graphics);
			break;

		case 14:
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawOutlinedText(graphics, "爱之回廊", (screenWidth - smallFont
					.stringWidth("爱之回廊")) >> 1, 20, 0, 16777215, 0);
			graphics.drawImage(galleryImage, screenWidth >> 1, screenHeight >> 1, 3);
			graphics.setColor(16777215);
			graphics.drawString("返回", screenWidth - 10,
					screenHeight - 10, 40);
			break;

		case 16:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			graphics.drawString("任意键返回", screenWidth >> 1,
					screenHeight >> 1, 17);
			break;

		case 17:
			drawStoryList(graphics);
			break;

		case 19:
			graphics.drawImage(gplusLogo, 0, 0, 0);
			graphics.setColor(16777215);
			if (returnState != 2) {
				graphics.drawString("更多精彩游戏", screenWidth >> 1,
						screenHeight >> 1, 33);
				graphics.drawString("尽在游戏频道", screenWidth >> 1,
						screenHeight >> 1, 17);
				graphics.drawString("wap.gamesite.example", screenWidth >> 1,
						(screenHeight >> 1) + fontHeight, 17);
				graphics.drawString("确定", 5, screenHeight - 10, 36);
				graphics.drawString("退出", screenWidth - 5, screenHeight - 10, 40);
			} else {
				graphics.drawString("你确定要访问", screenWidth >> 1,
						screenHeight >> 1, 33);
				graphics.drawString("游戏频道并退", screenWidth >> 1,
						screenHeight >> 1, 17);
				graphics.drawString("出游戏吗？", screenWidth >> 1,
						(screenHeight >> 1) + fontHeight, 17);
				graphics.drawString("是", 5, screenHeight - 10, 36);
				graphics.drawString("否", screenWidth - 5, screenHeight - 10, 40);
			}
			break;

		case 20:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			graphics.drawString("是否返回主菜单", screenWidth >> 1,
					screenHeight >> 1, 33);
			graphics.drawString("是", 5, screenHeight - 10, 36);
			graphics.drawString("否", screenWidth - 5, screenHeight - 10, 40);
			break;

		case 21:
			if (gplusLogo == null) {
				try {
					gplusLogo = Image.createImage("/G+logo.png");
				} catch (IOException e1) {
				}
			}
			graphics.drawImage(gplusLogo, 0, 0, 0);
			graphics.setColor(16777215);
			// The prompt text depends on whether the menu cursor is on the last entry, the exit
			// item.
			if (cursorRow + menuScroll == menuOrder.length - 1) {
				graphics.drawString("确认退出？", screenWidth >> 1,
						screenHeight >> 1, 33);
			} else {
				graphics.drawString("连接网络", screenWidth >> 1,
						screenHeight >> 1, 33);
				graphics.drawString("并退出游戏？", screenWidth >> 1,
						screenHeight >> 1, 17);
			}
			graphics.drawString("是", 5, screenHeight - 10, 36);
			graphics.drawString("否", screenWidth - 5, screenHeight - 10, 40);
			break;

		case 22:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			graphics.drawString("请使用竖屏模式", screenWidth >> 1,
					screenHeight >> 1, 17);
			break;

		case 100:
			drawSplash(graphics);
			break;
		}
		if (fadeActive) {
			// The fade tint is rebuilt each frame with fadeAlpha as alpha, so it darkens while
			// fadeAlpha rises past the 130 threshold of createTintedImage.
			tileBg = createTintedImage(0, fadeAlpha, 16, 16);
			drawTiledBg(graphics);
		}

		// Alternates black and white on every paint; after the 15th frame the flash stops and the
		// script resumes.
		if (flashing) {
			flashTick++;
			if (flashTick % 2 == 0) {
				graphics.setColor(0);
			} else {
				graphics.setColor(16777215);
			}
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (flashTick > 14) {
				flashing = false;
				setScriptState(3);
			}
		}
	}

	private void drawSoundPrompt(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (gameLogo == null) {
			try {
				gameLogo = Image.createImage("/logo/gameLogo.png");
			} catch (Exception e1) {
			}
		}
		graphics.drawImage(gameLogo, screenWidth >> 1, 0, 17);
		graphics.setColor(16777215);
		graphics.drawString("是否开启音效？", screenWidth >> 1,
				(screenHeight / 10) * 8, 17);
		graphics.drawString("是", 5, screenHeight - 10, 36);
		graphics.drawString("否", screenWidth - 5, screenHeight - 10, 40);
	}

	/**
	 * Draws the four visible menu strips and advances the bounce; the pointer pair is drawn only
	 * in state 2, since state 18 uses the menu as a backdrop under the info box.
	 */
	private void drawMenu(Graphics graphics) {
		int startY = 110;
		if (menuBg != null) {
			graphics.drawImage(menuBg, 0, 0, 0);
		}
		for (int i = menuScroll; i < 4 + menuScroll; i++) {
			graphics.drawRegion(menuImage, 0, menuOrder[i] * 24,
					menuImage.getWidth(), 24, Sprite.TRANS_NONE, screenWidth >> 1, startY
							+ ((i - menuScroll) * 24), 17);
		}
		if (bounce < 0) {
			bounceDir = -1;
		} else if (bounce >= 5) {
			bounceDir = 1;
		}
		if (bounceDir > 0) {
			bounce--;
		} else if (bounceDir < 0) {
			bounce++;
		}
		// Pointers sit symmetrically around the strip width plus 34 pixels; a larger bounce moves
		// each outward by half a pixel per step.
		int cursorX = (screenWidth - menuImage.getWidth() - 34 - bounce) >> 1;
		int cursorY = startY + 3 + cursorRow * 24;
		if (gameState == 2) {
			graphics.drawImage(indexImage, cursorX, cursorY, 0);
			// TRANS_ROT180 turns the pointer around so the right copy faces the left one; its x
			// mirrors cursorX across the screen.
			graphics.drawRegion(indexImage, 0, 0, indexImage.getWidth(),
					indexImage.getHeight(), Sprite.TRANS_ROT180, screenWidth - cursorX
							- indexImage.getWidth(), cursorY, 0);
		}
		snow.update();
		snow.paint(graphics);
		if (registerHint) {
			drawToast(graphics, "注册后开启");
		}
	}

	/**
	 * Only in state 18: dims the menu with the tile tint and centres the three entries in the
	 * system box, which loadScreenImages scales to 100 pixels wide, the width used for the pointer
	 * position.
	 */
	private void drawInfoMenu(Graphics graphics) {
		if (gameState == 18) {
			int startY = 110;
			drawTiledBg(graphics);
			graphics.drawImage(systemBg, screenWidth >> 1, startY, 17);
			graphics.setFont(smallFont);
			// Centres the three rows, each fontHeight+5 high, within the height of systemBg.
			int baseY = startY
					+ (systemBg.getHeight() - (infoMenuItems.length * (fontHeight + 5))) / 2;
			for (int i = 0; i < infoMenuItems.length; i++) {
				graphics.drawString(infoMenuItems[i], screenWidth >> 1, baseY
						+ (i * (fontHeight + 5)), 17);
				drawOutlinedText(graphics, infoMenuItems[i], (screenWidth - smallFont
						.stringWidth(infoMenuItems[i])) >> 1, baseY + (i * (fontHeight + 5)),
						16777215, 94364, 0);
			}
			int markX = (screenWidth - 100 - 34 - bounce) >> 1;
			int markY = baseY + infoCursor * (fontHeight + 5);
			graphics.drawImage(indexImage, markX, markY, 0);
			graphics.drawRegion(indexImage, 0, 0, indexImage.getWidth(),
					indexImage.getHeight(), Sprite.TRANS_ROT180, screenWidth - markX
							- indexImage.getWidth(), markY, 0);
		}
	}

	/**
	 * Draws a framed progress bar near the bottom, the load image, the wrapped tip centred between
	 * them, and the loading caption just above the bar.
	 */
	private void drawLoading(Graphics graphics) {
		graphics.setColor(5402032);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int barX = (screenWidth - barWidth) >> 1;
		int barY = screenHeight - 30;
		graphics.setColor(26265);
		graphics.fillRect(barX - 3, barY - 3, barWidth + 6, 16);
		graphics.setColor(10092543);
		graphics.fillRect(barX - 2, barY - 2, barWidth + 4, 14);
		graphics.setColor(26265);
		graphics.fillRect(barX - 1, barY - 1, barWidth + 2, 12);
		graphics.setColor(0);
		graphics.fillRect(barX, barY, barWidth, 10);
		// progress can pass barWidth on the last loading frame, so the fill is held to the bar
		// width.
		if (progress > barWidth) {
			drawGradient(graphics, barX, barY, barWidth, 10, 16774656, 16757760);
		} else {
			drawGradient(graphics, barX, barY, progress, 10, 16774656, 16757760);
		}
		int imageY = 45;
		// Screens under 320 pixels high have less room, so the image moves up to y 5.
		if (screenHeight < 320) {
			imageY = 5;
		}
		graphics.drawImage(loadingImage, screenWidth >> 1, imageY, 17);
		// Starts the tip block halfway down the gap between the image bottom and the caption line.
		int textY = imageY + loadingImage.getHeight()
				+ ((barY - fontHeight - 5 - (imageY + loadingImage.getHeight()) - (loadingLines.length * fontHeight)) / 2);
		graphics.setFont(smallFont);
		graphics.setColor(16777215);
		for (int i = 0; i < loadingLines.length; i++) {
			graphics.drawString(loadingLines[i], screenWidth >> 1, textY + (i * fontHeight), 17);
		}
		graphics.setColor(65484);
		graphics.drawString("读取中...", screenWidth >> 1, barY - fontHeight - 5, 17);
	}

	/**
	 * Settings box over the scene: rows fontHeight+2 apart centred as a block, the selected row
	 * red, and the music row followed by the on or off label.
	 */
	private void drawSettings(Graphics graphics) {
		if (gameState == 9) {
			drawTiledBg(graphics);
			graphics.drawImage(systemBg, screenWidth >> 1, screenHeight >> 1, 3);
			graphics.setFont(smallFont);
			for (int i = 0; i < settingItems.length; i++) {
				if (i == mainIndex) {
					graphics.setColor(16711680);
				} else {
					graphics.setColor(0);
				}
				if (i == 2) {
					if (musicOn) {
						graphics.drawString(settingItems[i] + onOffLabels[0], screenWidth >> 1, (screenHeight - (settingItems.length * (fontHeight + 2))) / 2 + i * (fontHeight + 2), 17);
					} else {
						graphics.drawString(settingItems[i] + onOffLabels[1], screenWidth >> 1, (screenHeight - (settingItems.length * (fontHeight + 2))) / 2 + i * (fontHeight + 2), 17);
					}
				} else {
					graphics.drawString(settingItems[i], screenWidth >> 1, (screenHeight - (settingItems.length * (fontHeight + 2))) / 2 + i * (fontHeight + 2), 17);
				}
			}
			graphics.setColor(0);
			graphics.drawString("确定", 0, screenHeight - 5, 36);
			graphics.drawString("返回", screenWidth, screenHeight - 5, 40);
			if (saveResult == 1) {
				drawToast(graphics, "保存成功");
			} else if (saveResult == 2) {
				drawToast(graphics, "保存失败");
			}
			if (registerHint) {
				drawToast(graphics, "注册后开启");
			}
		}
	}

	private void drawOperationList(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		// Pages the wrapped text: pageRows lines fit between top and bottom margins of
		// 10+fontHeight each, and pageMax, the last page index, is one lower when the lines fill
		// the last page exactly. With 11 rows, 25 lines give pageMax 2 (three pages) and 22 lines
		// give pageMax 1.
		pageRows = (screenHeight - ((10 + fontHeight) * 2)) / fontHeight;
		pageMax = operationLines.length / pageRows;
		if (operationLines.length % pageRows == 0) {
			pageMax--;
		}
		pageStart = pageIndex * pageRows;
		pageEnd = (pageIndex * pageRows) + pageRows;
		// pageEnd is cut to the line count inside the loop before the first row is drawn, so a
		// short last page stops at the final line.
		for (int row = pageStart; row < pageEnd; row++) {
			if (pageEnd > operationLines.length) {
				pageEnd = operationLines.length;
			}
			int x = (screenWidth - smallFont.stringWidth(operationLines[row]) >> 1);
			int y = (10 + fontHeight + (row % pageRows) * fontHeight);
			graphics.drawString(operationLines[row], x, y, 0);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		String pageText = "←" + (pageIndex + 1) + "/" + (pageMax + 1) + "→";
		graphics.setColor(16711680);
		graphics.drawString(pageText, (screenWidth - smallFont.stringWidth(pageText)) / 2, screenHeight - fontHeight - 10, 0);
		graphics.setColor(16777215);
		graphics.drawString("返回", screenWidth - 2,
				screenHeight - 10, 40);
	}

	private void drawAboutList(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		// Same paging as drawOperationList, for the about text.
		pageRows = (screenHeight - ((10 + fontHeight) * 2)) / fontHeight;
		pageMax = aboutLines.length / pageRows;
		if (aboutLines.length % pageRows == 0) {
			pageMax--;
		}
		pageStart = pageIndex * pageRows;
		pageEnd = (pageIndex * pageRows) + pageRows;
		for (int row = pageStart; row < pageEnd; row++) {
			if (pageEnd > aboutLines.length) {
				pageEnd = aboutLines.length;
			}
			int x = (screenWidth - smallFont.stringWidth(aboutLines[row]) >> 1);
			int y = (10 + fontHeight + (row % pageRows) * fontHeight);
			graphics.drawString(aboutLines[row], x, y, 0);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		String pageText = "←" + (pageIndex + 1) + "/" + (pageMax + 1)
				+ "→";
		graphics.setColor(16711680);
		graphics.drawString(pageText, (screenWidth - smallFont
				.stringWidth(pageText)) / 2, screenHeight - fontHeight - 10, 0);
		graphics.setColor(16777215);
		graphics.drawString("返回", screenWidth - 2, screenHeight - 10, 40);
	}

	private void drawStoryList(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		// Same paging as drawOperationList, for the story text.
		pageRows = (screenHeight - (2 * (10 + fontHeight))) / fontHeight;
		pageMax = storyLines.length / pageRows;
		if (storyLines.length % pageRows == 0) {
			pageMax--;
		}
		pageStart = pageIndex * pageRows;
		pageEnd = (pageIndex * pageRows) + pageRows;
		for (int row = pageStart; row < pageEnd; row++) {
			if (pageEnd > storyLines.length) {
				pageEnd = storyLines.length;
			}
			int x = (screenWidth - smallFont.stringWidth(storyLines[row]) >> 1);
			int y = (10 + fontHeight + (row % pageRows) * fontHeight);
			graphics.drawString(storyLines[row], x, y, 0);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		String pageText = "←" + (pageIndex + 1) + "/" + (pageMax + 1)
				+ "→";
		graphics.setColor(16711680);
		graphics.drawString(pageText, (screenWidth - smallFont
				.stringWidth(pageText)) / 2, screenHeight - fontHeight - 10, 0);
		graphics.setColor(16777215);
		graphics.drawString("返回", screenWidth - 2, screenHeight - 10, 40);
	}

	/**
	 * Shows both roles side by side and covers the unchosen half with the translucent pattern:
	 * selectedSide 1 offsets the pattern by half a screen, leaving the left half with roleSprite1
	 * clear.
	 */
	private void drawRoleSelect(Graphics graphics) {
		int roleY = 146;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setFont(smallFont);
		drawOutlinedText(graphics, "爱之回廊", (screenWidth - smallFont
				.stringWidth("爱之回廊")) >> 1, 5, 0, 16777215, 0);
		roleSprite1.update();
		roleSprite1.paint(graphics,
				(screenWidth >> 1) - roleSprite1.frameRegion.width + 15,
				roleY);
		roleSprite2.update();
		roleSprite2.paint(graphics,
				(screenWidth >> 1) + (roleSprite2.frameRegion.width / 2) - 19,
				roleY);
		// On narrow screens each tile is one pixel wider so ten of them still span the half width;
		// at width 176 the half is 88, and 88/10 = 8 gives 80 pixels while 9 gives 90.
		if (screenWidth < 240) {
			for (int col = 0; col < 10; col++) {
				for (int row = 0; row < 21; row++) {
					graphics.drawImage(patternImage,
							(col * ((screenWidth >> 1) / 10 + 1))
									+ (selectedSide * (screenWidth >> 1)),
							35 + row * 12, 0);
				}
			}
		} else {
			for (int col = 0; col < 10; col++) {
				for (int row = 0; row < 21; row++) {
					graphics.drawImage(patternImage,
							(col * ((screenWidth >> 1) / 10))
									+ (selectedSide * (screenWidth >> 1)),
							35 + row * 12, 0);
				}
			}
		}
		drawOutlinedText(graphics, "确定", 5, screenHeight - 5, 16777215, 0, 36);
		drawOutlinedText(graphics, "返回",
				screenWidth - 5, screenHeight - 5, 16777215, 0, 40);
	}

	/**
	 * Narrow variant: only the chosen role is drawn, centred, with bouncing arrows at both edges.
	 */
	private void drawRoleSelectNarrow(Graphics graphics) {
		int roleY = 142;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setFont(smallFont);
		drawOutlinedText(graphics, "爱之回廊", (screenWidth - smallFont
				.stringWidth("爱之回廊")) >> 1, 5, 0, 16777215, 0);
		if (selectedSide == 1) {
			roleSprite1.update();
			roleSprite1.paint(graphics, (screenWidth >> 1) - 30, roleY);
		} else {
			roleSprite2.update();
			roleSprite2.paint(graphics, (screenWidth >> 1) - 30, roleY);
		}
		if (bounce < 0) {
			bounceDir = -1;
		} else if (bounce >= 5) {
			bounceDir = 1;
		}
		if (bounceDir > 0) {
			bounce--;
		} else if (bounceDir < 0) {
			bounce++;
		}
		int px = 10 - bounce;
		int py = (screenHeight >> 1);
		// indexImage may have been released by another screen, so it is loaded here when missing.
		if (indexImage == null) {
			try {
				indexImage = Image.createImage("/menuIndex.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		graphics.drawRegion(indexImage, 0, 0, indexImage.getWidth(),
				indexImage.getHeight(), Sprite.TRANS_ROT180, px, py, 0);
		graphics.drawImage(indexImage, screenWidth - 10
				- indexImage.getWidth() + bounce, py, 0);
		drawOutlinedText(graphics, "确定", 5, screenHeight - 5, 16777215, 0, 36);
		drawOutlinedText(graphics, "返回", screenWidth - 5, screenHeight - 5, 16777215, 0, 40);
	}

	/**
	 * Draws the six gallery cells in three columns with a pitch of lockCellW+32 by lockCellH+12
	 * and covers each cell whose index is not below the unlock count of the current side with
	 * lockBg and a lock icon. With unlockedA 2 on side 1, cells 0 and 1 are open and cells 2 to 5
	 * are covered.
	 */
	private void drawLock(Graphics graphics) {
		int cols = 3;
		int originX = 20;
		graphics.setColor(0);
		graphics.setFont(smallFont);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawOutlinedText(graphics, "爱之回廊", (screenWidth - smallFont.stringWidth("爱之回廊")) >> 1, 5, 0, 16777215, 0);
		graphics.setColor(16775034);
		// Highlight is drawn first and 3 pixels larger on every side, so it shows as a frame
		// around the cursor cell.
		graphics.fillRoundRect(originX - 3 + (lockCursor % cols)
				* (32 + lockCellW), 32 + (lockCursor / cols)
				* (12 + lockCellH), lockCellW + 6, lockCellH + 6, 3, 3);
		for (int i = 0; i < lockImages.length; i++) {
			graphics.drawImage(lockImages[i], originX + (i % cols)
					* (32 + lockCellW), 35 + (i / cols) * (12 + lockCellH), 0);
			if (selectedSide == 1) {
				if (i >= unlockedA) {
					graphics.drawImage(lockBg, originX + (i % cols)
							* (32 + lockCellW), 35 + (i / cols)
							* (12 + lockCellH), 0);
					// Cell 5 gets the second lock icon, all others the first.
					if (i == 5) {
						graphics.drawImage(lockOverlays[1], originX + (i % cols)
								* (32 + lockCellW), 35 + (i / cols)
								* (12 + lockCellH), 0);
					} else {
						graphics.drawImage(lockOverlays[0], originX + (i % cols)
								* (32 + lockCellW), 35 + (i / cols)
								* (12 + lockCellH), 0);
					}
				}
			} else if (i >= unlockedB) {
				graphics.drawImage(lockBg, originX + (i % cols)
						* (32 + lockCellW), 35 + (i / cols) * (12 + lockCellH),
						0);
				if (i == 5) {
					graphics.drawImage(lockOverlays[1], originX + (i % cols)
							* (32 + lockCellW), 35 + (i / cols)
							* (12 + lockCellH), 0);
				} else {
					graphics.drawImage(lockOverlays[0], originX + (i % cols)
							* (32 + lockCellW), 35 + (i / cols)
							* (12 + lockCellH), 0);
				}
			}
		}
		if (lockedMessage) {
			drawToast(graphics, "未开启");
		}
		graphics.setColor(16777215);
		graphics.drawString("确定", 5, screenHeight - 5, 36);
		graphics.drawString("返回", screenWidth - 5, screenHeight - 5, 40);
	}

	/**
	 * Draws the scene only while a map is loaded and enabled: shake step, title bar, map image,
	 * map animations, lightning, main sprite and dialog box background.
	 */
	private void drawGameFrame(Graphics graphics) {
		if (mapImage != null && mapEnabled) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// screen shake: alternate the horizontal offset for 30 frames
			if (shakeTimer >= 0) {
				shakeTimer++;
				// Offsets alternate +3 and -3 on ticks 1 to 29; on tick 30 the frame delay and
				// offset are restored and the script resumes.
				if (shakeTimer < 30) {
					if (shakeTimer % 2 == 0) {
						shakeOffset = 3;
					} else {
						shakeOffset = -3;
					}
				} else {
					frameDelay = 60;
					shakeTimer = -1;
					shakeOffset = 0;
					setScriptState(3);
				}
			}
			// During a shake the title bar, sprite and dialog box are left out, so only the
			// shaking map shows.
			if (shakeTimer < 0) {
				if (screenHeight >= 320) {
					graphics.drawImage(titleBg, 0, 0, 0);
					graphics.drawString(titleText, screenWidth - 15
							- (weatherImage.getWidth() / 4), (titleHeight >> 1)
							- (fontHeight >> 1), 24);
					// Weather.png holds one 30x23 cell per weather value, drawn right-aligned and
					// vertically centred in the title bar (anchor 10).
					graphics.drawRegion(weatherImage, weather * 30, 0, 30, 23,
							Sprite.TRANS_NONE, screenWidth - 10, titleHeight >> 1, 10);
				}
			}
			// These maps are centred between title bar and dialog box (anchor 6: left, vertical
			// centre); all others stand on top of the dialog box (anchor 36: left, bottom).
			if (mapId != 2 && mapId != 12 && mapId != 17 && mapId != 25 && mapId != 26 && mapId != 27) {
				graphics.drawImage(mapImage, shakeOffset, screenHeight
						- sayBg.getHeight(), 36);
			} else {
				graphics.drawImage(mapImage, shakeOffset,
						((screenHeight - sayBg.getHeight() - titleHeight) >> 1) + titleHeight, 6);
			}
			// Map 3 animates three characters: characterTimer counts frames, at 30 one character
			// is picked at random and plays its alternate track until the timer passes 45, then
			// the timer returns to 0 and none is picked.
			if (mapId == 3 && shakeTimer < 0) {
				if (characterState == 0) {
					if (characterTimer > 45) {
						characterTimer = 0;
						characterState = -1;
					}
					characterSprites[0].setTrackIndex(2);
				} else {
					characterSprites[0].setTrackIndex(3);
				}
				characterSprites[0].update();
				characterSprites[0].paint(graphics, 23, 38 + titleHeight);
				if (characterState == 1) {
					if (characterTimer > 45) {
						characterTimer = 0;
						characterState = -1;
					}
					characterSprites[1].setTrackIndex(1);
				} else {
					characterSprites[1].setTrackIndex(0);
				}
				characterSprites[1].update();
				characterSprites[1].paint(graphics, 95, 20 + titleHeight);
				if (characterState == 2) {
					if (characterTimer > 45) {
						characterTimer = 0;
						characterState = -1;
					}
					characterSprites[2].setTrackIndex(2);
				} else {
					characterSprites[2].setTrackIndex(3);
				}
				characterSprites[2].update();
				characterSprites[2].paint(graphics, 130, 29 + titleHeight);
				characterTimer++;
				if (characterTimer == 30) {
					// randomRange(0, 3) gives 0, 1 or 2, one of the three characters.
					characterState = randomRange(0, 3);
				}
			}
			// Map 1 in weather 0 draws three drifting layers, and layer 0 again at the fourth
			// offset.
			if (mapId == 1 && weather == 0) {
				for (int i = 0; i < 3; i++) {
					graphics.drawImage(mapLayers[i], 0, scrollOffsets[i], 0);
				}
				graphics.drawImage(mapLayers[0], 0, scrollOffsets[3], 0);
			}
			// Clip keeps the lightning out of the title bar.
			graphics.setClip(0, titleHeight, screenWidth, screenHeight);
			if (weather == 2) {
				if (mapId == 1 || mapId == 3 || mapId == 5 || mapId == 6) {
					LightningEffect.drawChains(graphics, effectLevel);
				}
			} else if (weather == 3) {
				if (mapId == 1 || mapId == 3 || mapId == 5 || mapId == 6) {
					LightningEffect.drawChains(graphics, effectLevel);
					LightningEffect.drawBolt(graphics);
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawMainSprite(graphics);
			if (shakeTimer < 0) {
				graphics.drawImage(sayBg, 0, screenHeight, 36);
			}
		}
	}

	/**
	 * Message layer (state 6): types the current page at textX and textY in textColor, blinks the
	 * continue arrow when more pages follow and this one is fully shown, and draws the system key
	 * hint.
	 */
	private void drawMessage(Graphics graphics) {
		if (gameState == 6 && shakeTimer < 0) {
			// Centred messages with no map get their own full-screen background.
			if (!mapEnabled && alignMode.compareTo("C") == 0) {
				graphics.drawImage(messageBg, 0, 0, 0);
			}
			graphics.setFont(smallFont);
			try {
				if (lineIndex < messageLines.length) {
					drawTypewriterText(graphics, messageLines[lineIndex],
							textX, textY, screenWidth - 30, 0, textColor);
				}
				if (lineIndex < messageLines.length - 1
						&& revealCount >= textChars.length) {
					// arrowTick runs 0 to 10; at 0, 5 and 10 the arrow sits 3 pixels lower, which
					// makes it bob.
					arrowTick++;
					if (arrowTick > 10) {
						arrowTick = 0;
					}
					if (arrowTick % 5 == 0) {
						graphics.drawImage(sayArrow, screenWidth,
								screenHeight - 2, 40);
					} else {
						graphics.drawImage(sayArrow, screenWidth,
								screenHeight - 5, 40);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (!hideArrow && showArrow) {
				graphics.drawImage(systemKey, 2, screenHeight - 5, 36);
			}
		}
	}

	/**
	 * Dialog layer (state 5): outlined speaker name on the first row of the dialog box, the typed
	 * page below it, and the same arrow and hint as drawMessage.
	 */
	private void drawSay(Graphics graphics) {
		if (gameState == 5 && shakeTimer < 0) {
			graphics.setFont(smallFont);
			graphics.setColor(0);
			try {
				int nameY = screenHeight - sayBg.getHeight() + 3;
				int textLineY = screenHeight - sayBg.getHeight() + 5
						+ fontHeight;
				drawOutlinedText(graphics, speakerName, 13, nameY,
						16246455, 10395, 0);
				if (lineIndex < dialogLines.length) {
					drawTypewriterText(graphics, dialogLines[lineIndex], 13,
							textLineY, screenWidth - 30, 0, 0);
				}
				if (lineIndex < dialogLines.length - 1
						&& revealCount >= textChars.length) {
					arrowTick++;
					if (arrowTick > 10) {
						arrowTick = 0;
					}
					if (arrowTick % 5 == 0) {
						graphics.drawImage(sayArrow, screenWidth,
								screenHeight - 2, 40);
					} else {
						graphics.drawImage(sayArrow, screenWidth,
								screenHeight - 5, 40);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (!hideArrow && showArrow) {
				graphics.drawImage(systemKey, 2, screenHeight - 5, 36);
			}
		}
	}

	/**
	 * Redraws the dialog box before the sprite so the sprite appears in front of it.
	 */
	private void drawMainSprite(Graphics graphics) {
		if (spriteShown && mainSprite != null && shakeTimer < 0) {
			graphics.drawImage(sayBg, 0, screenHeight, 36);
			mainSprite.update();
			mainSprite.paint(graphics, spriteX, spriteY);
		}
	}

	/**
	 * Script menu (state 7): background centred on screen, or centred above the dialog box on
	 * screens 160 pixels high or more; items are outlined at selectX plus the cursor sprite's
	 * baseX, lineHeight apart, and the cursor sprite marks selectIndex.
	 */
	private void drawSelect(Graphics graphics) {
		if (gameState == 7) {
			if (screenHeight < 160) {
				graphics.drawImage(selectBg, screenWidth >> 1,
						screenHeight >> 1, 3);
				if (menuItems != null) {
					graphics.setFont(smallFont);
					for (int i = 0; i < menuItems.length; i++) {
						drawOutlinedText(graphics, menuItems[i], selectX
								+ selectSprite.baseX, selectY + i * lineHeight,
								16777215, 0, 0);
					}
					selectSprite.update();
					selectSprite.paint(graphics, selectX, selectY
							+ selectIndex * (fontHeight + 2)
							+ (selectSprite.baseY >> 1));
				}
			} else {
				graphics.drawImage(selectBg, screenWidth >> 1,
						screenHeight - sayBg.getHeight() >> 1, 3);
				if (menuItems != null) {
					graphics.setFont(smallFont);
					for (int i = 0; i < menuItems.length; i++) {
						drawOutlinedText(graphics, menuItems[i], selectX
								+ selectSprite.baseX, selectY + i * lineHeight,
								16777215, 0, 0);
					}
					selectSprite.update();
					selectSprite.paint(graphics, selectX, selectY
							+ selectIndex * (fontHeight + 2)
							+ (selectSprite.baseY >> 1));
				}
			}
		}
	}

	/**
	 * Place choice (state 8): select.png holds four strips of equal height, drawn stacked below
	 * the title bar placeGap apart, with the bouncing pointer pair beside placeIndex.
	 */
	private void drawPlace(Graphics graphics) {
		if (gameState == 8) {
			int width = selectImage.getWidth();
			int cellH = selectImage.getHeight() >> 2;
			for (int i = 0; i < 4; i++) {
				graphics.drawRegion(selectImage, 0, i * cellH, width, cellH, Sprite.TRANS_NONE,
						screenWidth >> 1, titleHeight + 13 + i
								* (cellH + placeGap), 17);
			}
			if (bounce < 0) {
				bounceDir = -1;
			} else if (bounce >= 5) {
				bounceDir = 1;
			}
			if (bounceDir > 0) {
				bounce--;
			} else if (bounceDir < 0) {
				bounce++;
			}
			int markX = (screenWidth - selectImage.getWidth() - 34 - bounce) >> 1;
			// Pointer y centres indexImage within the first strip and steps 32 pixels plus that
			// half margin per index.
			int markY = titleHeight + 13
					+ ((cellH - indexImage.getHeight()) >> 1) + placeIndex
					* (32 + ((cellH - indexImage.getHeight()) >> 1));
			graphics.drawImage(indexImage, markX, markY, 0);
			graphics.drawRegion(indexImage, 0, 0, indexImage.getWidth(),
					indexImage.getHeight(), Sprite.TRANS_ROT180, screenWidth - markX
							- indexImage.getWidth(), markY, 0);
		}
	}

	/**
	 * Verify page (state 15): title, paged body as in drawOperationList, and the two key labels
	 * given by command 75.
	 */
	private void drawVerify(Graphics graphics) {
		if (gameState == 15) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			graphics.setFont(smallFont);
			graphics.drawString(verifyLabel, screenWidth >> 1, 8, 17);
			pageRows = (screenHeight - (2 * (10 + fontHeight))) / fontHeight;
			pageMax = verifyLines.length / pageRows;
			if (verifyLines.length % pageRows == 0) {
				pageMax--;
			}
			pageStart = pageIndex * pageRows;
			pageEnd = (pageIndex * pageRows) + pageRows;
			for (int row = pageStart; row < pageEnd; row++) {
				if (pageEnd > verifyLines.length) {
					pageEnd = verifyLines.length;
				}
				int x = (screenWidth - smallFont.stringWidth(verifyLines[row]) >> 1);
				int y = (10 + fontHeight + (row % pageRows) * fontHeight);
				graphics.drawString(verifyLines[row], x, y, 0);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			String pageText = "←" + (pageIndex + 1) + "/" + (pageMax + 1)
					+ "→";
			graphics.setColor(16711680);
			graphics.drawString(pageText, (screenWidth - smallFont.stringWidth(pageText)) / 2, screenHeight - fontHeight - 10, 0);
			graphics.drawString(verifyLeft, 5, screenHeight - 15, 36);
			graphics.drawString(verifyRight, screenWidth - 5, screenHeight - 15, 40);
		}
	}

	/**
	 * Takes the absolute key code, so for example -5 and 5 act alike, and routes it by gameState;
	 * pointerPressed feeds codes 5, 6 and 7 into this same method.
	 */
	protected void keyPressed(int key) {
		if (!inputLocked) {
			int code = Math.abs(key);
			switch (gameState) {
			case 1:
				handleSoundKey(code);
				break;

			case 2:
				// The handler must match the menuOrder chosen in the constructor.
				if (AppConfig.showLink) {
					handleMainMenuKey(code);
				} else {
					handleStartMenuKey(code);
				}
				break;

			case 5:
				handleDialogKey(code);
				break;

			case 6:
				handleMessageKey(code);
				break;

			case 7:
				handleSelectKey(code);
				break;

			case 8:
				handlePlaceKey(code);
				break;

			case 9:
				handleSettingsKey(code);
				break;

			case 10:
				// Text pages: codes 3 and 102 go back a page, 4 and 104 forward, held to 0 and
				// pageMax; 7 returns to returnState.
				switch (code) {

				case 3:
				case 102:
					pageIndex--;
					if (pageIndex < 0) {
						pageIndex = 0;
					}
					break;

				case 4:
				case 104:
					pageIndex++;
					if (pageIndex > pageMax) {
						pageIndex = pageMax;
					}
					break;

				case 7:
					pageIndex = 0;
					gameState = returnState;
					break;

				}
				break;

			case 11:
				switch (code) {

				case 3:
				case 102:
					pageIndex--;
					if (pageIndex < 0) {
						pageIndex = 0;
					}
					break;

				case 4:
				case 104:
					pageIndex++;
					if (pageIndex > pageMax) {
						pageIndex = pageMax;
					}
					break;

				case 7:
					pageIndex = 0;
					gameState = returnState;
					break;

				}
				break;

			case 12:
				handleGalleryKey(code);
				break;

			case 13:
				handleLockKey(code);
				break;

			case 14:
				switch (code) {

				case 7:
					switchState(13, 14, true, true);
					break;

				}
				break;

			case 15:
				// The verify page only records the key; updateGame passes it to handleSmsKey on
				// the game thread.
				pendingKey = code;
				break;

			case 16:
				// Leaving the pause screen rebuilds the music if hideNotify dropped it, but does
				// not start it when the splash was interrupted, since the splash starts the music
				// when it ends.
				if (musicOn) {
					if (bgm == null) {
						bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid",
								MidiPlayer.MIME_TYPE, true);
					}
					if (savedState != 100) {
						bgm.play();
					}
				}
				wasHidden = false;
				gameState = savedState;
				savedState = -1;
				break;

			case 17:
				switch (code) {

				case 3:
				case 102:
					pageIndex--;
					if (pageIndex < 0) {
						pageIndex = 0;
					}
					break;

				case 4:
				case 104:
					pageIndex++;
					if (pageIndex > pageMax) {
						pageIndex = pageMax;
					}
					break;

				case 7:
					pageIndex = 0;
					gameState = returnState;
					break;

				}
				break;

			case 18:
				handleInfoMenuKey(code);
				break;

			case 19:
				switch (code) {

				// Code 6 opens the configured link and quits; code 7 quits when reached from the
				// exit prompt and goes back to the menu when reached from the link entry
				// (returnState 2).
				case 6:
					MainMidlet.instance.launchUrl(AppConfig.linkUrl);
					MainMidlet.instance.shutdown();
					break;

				case 7:
					if (returnState != 2) {
						MainMidlet.instance.shutdown();
					} else {
						switchState(2, 19, true, true);
					}
					break;

				}
				break;

			case 20:
				switch (code) {

				case 6:
					switchState(2, 20, true, true);
					break;

				case 7:
					switchState(9, 20, true, true);
					break;

				}
				break;

			case 21:
				switch (code) {

				case 6:
					// Confirming exit either shows the link page first or stops the music and
					// shuts down.
					if (AppConfig.showExitLink) {
						returnState = gameState;
						switchState(19, 21, true, true);
					} else {
						gameState = -1;
						bgm.stop();
						bgm.close();
						MainMidlet.instance.shutdown();
					}
					break;

				case 7:
					gameState = returnState;
					break;

				}
				break;
			}
		}
	}

	/**
	 * Turns taps into key codes: the 30-pixel squares in the lower corners act as code 6 (left)
	 * and 7 (right), where most screens draw their two labels.
	 */
	public void pointerPressed(int x, int y) {
		if (!inputLocked) {
			switch (gameState) {

			case 1:
			case 2:
			case 9:
			case 10:
			case 11:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
				if (x < 30 && y > screenHeight - 30) {
					keyPressed(6);
				} else if (x > screenWidth - 30 && y > screenHeight - 30) {
					keyPressed(7);
				}
				break;

			case 5:
			case 6:
				// In dialogs a tap in the lower-left corner opens settings, and a tap right of x
				// 40 in the bottom 90 pixels advances the text.
				if (x < 30 && y > screenHeight - 30) {
					keyPressed(6);
				} else if (x > 40 && y > screenHeight - 90) {
					keyPressed(5);
				}
				break;

			case 7:
				if (x < 30 && y > screenHeight - 30) {
					keyPressed(5);
				}
				break;

			case 8:
				// The four place strips are fixed pixel bands between x 58 and 180; a tap in the
				// lower-left corner confirms.
				if (x < 30 && y > screenHeight - 30) {
					keyPressed(5);
				} else if (x > 58 && x < 180) {
					if (y > 44 && y < 80) {
						placeIndex = 0;
					} else if (y > 85 && y < 122) {
						placeIndex = 1;
					} else if (y > 126 && y < 163) {
						placeIndex = 2;
					} else if (y > 168 && y < 204) {
						placeIndex = 3;
					}
				}
				break;

			case 12:
				// A tap on the left half chooses side 1 and on the right half side 0; x exactly
				// 120 changes nothing.
				if (y > 90 && y < 277) {
					if (x < 120) {
						selectedSide = 1;
					} else if (x > 120) {
						selectedSide = 0;
					}
				}
				if (x < 30 && y > screenHeight - 30) {
					keyPressed(6);
				} else if (x > screenWidth - 30 && y > screenHeight - 30) {
					keyPressed(7);
				}
				break;

			case 13:
				if (x < 30 && y > screenHeight - 30) {
					keyPressed(6);
				} else if (x > screenWidth - 30 && y > screenHeight - 30) {
					keyPressed(7);
				}
				break;

			case 16:
				// Unlike the key path, a tap on the pause screen always builds a new player and
				// does not reset savedState.
				bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid",
						MidiPlayer.MIME_TYPE, true);
				if (musicOn) {
					bgm.play();
				}
				wasHidden = false;
				gameState = savedState;
				break;
			}
		}
	}

	/**
	 * Yes (code 6) turns music on and shows strip 3 for the music entry, no (7) turns it off with
	 * strip 4; both go on to the splash, which starts the music when it ends.
	 */
	private void handleSoundKey(int key) {
		if (key == 6) {
			musicOn = true;
			menuOrder[3] = 3;
			if (bgm == null) {
				bgm = new MidiPlayer("/mid/bg4.mid", MidiPlayer.MIME_TYPE, true);
			}
			switchState(100, 1, true, true);
		} else if (key == 7) {
			menuOrder[3] = 4;
			musicOn = false;
			bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid",
					MidiPlayer.MIME_TYPE, true);
			switchState(100, 1, true, true);
		}
	}

	private void handleMainMenuKey(int key) {
		// Moves the four-row window: up from row 0 scrolls, and above the top it wraps to the last
		// window with the cursor on its last row; down mirrors this. With seven entries menuScroll
		// runs 0 to 3.
		switch (key) {
		case 1:
		case 116:
			cursorRow--;
			if (cursorRow < 0) {
				cursorRow = 0;
				menuScroll--;
				if (menuScroll < 0) {
					menuScroll = menuOrder.length - 4;
					cursorRow = 3;
				}
			}
			break;
		case 2:
		case 98:
			cursorRow++;
			if (cursorRow >= 4) {
				cursorRow = 3;
				menuScroll++;
				if (menuScroll > menuOrder.length - 4) {
					cursorRow = 0;
					menuScroll = 0;
				}
			}
			break;
		case 6:
		case 5:
		case 103:
			switch (cursorRow + menuScroll) {
			// New game: NPC table, start script and pack, weather 0 and track 0, then the loading
			// screen, whose end runs the script.
			case 0:
				loadNpcData();
				savedCmdPos = -1;
				scriptPath = "/start.s";
				currentPack = new CompressedResources("/co.pak", true);
				weather = 0;
				if (musicOn) {
					bgm.stop();
					bgm.close();
					bgm = new MidiPlayer("/mid/bg0.mid", MidiPlayer.MIME_TYPE,
							true);
					bgmIndex = 0;
					bgm.play();
				} else {
					bgm = new MidiPlayer("/mid/bg0.mid", MidiPlayer.MIME_TYPE,
							true);
					bgmIndex = 0;
				}
				switchState(3, 2, true, true);
				break;
			case 1:
				// Continue: restore the save, rebuild the music from the saved track, open the
				// saved pack, show the loading screen, and reload map and sprite so the first
				// frame shows the saved scene.
				loadNpcData();
				loadGame();
				if (musicOn) {
					bgm.stop();
					bgm.close();
					bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid",
							MidiPlayer.MIME_TYPE, true);
					bgm.play();
				} else {
					if (bgm == null) {
						bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid",
								MidiPlayer.MIME_TYPE, true);
					}
				}
				// The settings save writes savedPackPath and savedScriptPath, so they start out
				// equal to the loaded values.
				savedPackPath = packPath;
				savedScriptPath = scriptPath;
				currentPack = new CompressedResources(packPath, true);
				switchState(3, 2, true, true);
				if (mapId > 0) {
					loadMap(mapId);
				}
				loadSprite(spriteId);
				mainSprite.setTrackIndex(spriteFrame);
				break;
			case 2:
				saveCgProgress();
				returnState = gameState;
				switchState(12, 2, true, true);
				break;
			case 3:
				// Toggles music and swaps the strip of this entry between 3 (on) and 4 (off).
				musicOn = !musicOn;
				if (musicOn) {
					if (bgm == null) {
						bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid",
								MidiPlayer.MIME_TYPE, true);
					}
					menuOrder[3] = 3;
					bgm.play();
				} else {
					menuOrder[3] = 4;
					bgm.stop();
				}
				break;
			case 4:
				returnState = gameState;
				switchState(19, 21, true, true);
				break;
			case 5:
				// Menu images are kept (releaseScreen false) because state 18 still draws the menu
				// under the info box.
				pageIndex = 0;
				switchState(18, 2, true, false);
				break;
			case 6:
				returnState = gameState;
				gameState = 21;
				break;
			}
			break;
		}
	}

	/**
	 * Same navigation as handleMainMenuKey for the six-entry menu without the link; entries 4 and
	 * 5 are info and exit.
	 */
	private void handleStartMenuKey(int key) {
		switch (key) {
		case 1:
		case 116:
			cursorRow--;
			if (cursorRow < 0) {
				cursorRow = 0;
				menuScroll--;
				if (menuScroll < 0) {
					menuScroll = menuOrder.length - 4;
					cursorRow = 3;
				}
			}
			break;
		case 2:
		case 98:
			cursorRow++;
			if (cursorRow >= 4) {
				cursorRow = 3;
				menuScroll++;
				if (menuScroll > menuOrder.length - 4) {
					cursorRow = 0;
					menuScroll = 0;
				}
			}
			break;
		case 6:
		case 5:
		case 103:
			switch (cursorRow + menuScroll) {
			case 0:
				loadNpcData();
				savedCmdPos = -1;
				scriptPath = "/start.s";
				currentPack = new CompressedResources("/co.pak", true);
				if (musicOn) {
					bgm.stop();
					bgm.close();
					bgm = new MidiPlayer("/mid/bg0.mid", MidiPlayer.MIME_TYPE,
							true);
					bgmIndex = 0;
					bgm.play();
				} else {
					bgm = new MidiPlayer("/mid/bg0.mid", MidiPlayer.MIME_TYPE,
							true);
					bgmIndex = 0;
				}
				switchState(3, 2, true, true);
				break;
			case 1:
				loadNpcData();
				loadGame();
				if (musicOn) {
					bgm.stop();
					// Track 4 is the menu music, so continuing with it switches to track 0.
					if (bgmIndex == 4) {
						bgmIndex = 0;
					}
					bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid",
							MidiPlayer.MIME_TYPE, true);
					bgm.play();
				} else {
					bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid",
							MidiPlayer.MIME_TYPE, true);
				}
				savedPackPath = packPath;
				savedScriptPath = scriptPath;
				currentPack = new CompressedResources(packPath, true);
				switchState(3, 2, true, true);
				if (mapId > 0) {
					loadMap(mapId);
				}
				loadSprite(spriteId);
				mainSprite.setTrackIndex(spriteFrame);
				break;
			case 2:
				saveCgProgress();
				returnState = gameState;
				switchState(12, 2, true, true);
				break;
			case 3:
				musicOn = !musicOn;
				if (musicOn) {
					menuOrder[3] = 3;
					bgm.play();
				} else {
					menuOrder[3] = 4;
					bgm.stop();
				}
				break;
			case 4:
				pageIndex = 0;
				switchState(18, 2, true, false);
				break;
			case 5:
				returnState = gameState;
				gameState = 21;
				break;
			}
			break;
		}
	}

	/**
	 * Cycles through the three entries, wraps the chosen AppConfig text to screenWidth-30 and
	 * opens its page with returnState 18; back returns to the menu without reloading it, since
	 * loadScreen is false.
	 */
	private void handleInfoMenuKey(int key) {
		switch (key) {
		case 1:
		case 116:
			infoCursor--;
			if (infoCursor < 0) {
				infoCursor = infoMenuItems.length - 1;
			}
			break;
		case 2:
		case 98:
			infoCursor++;
			if (infoCursor > infoMenuItems.length - 1) {
				infoCursor = 0;
			}
			break;
		case 5:
		case 103:
			switch (infoCursor) {
			case 0:
				returnState = gameState;
				storyLines = wrapText(AppConfig.synopsis, screenWidth - 30);
				gameState = 17;
				return;
			case 1:
				returnState = gameState;
				operationLines = wrapText(AppConfig.extraText, screenWidth - 30);
				gameState = 10;
				return;
			case 2:
				returnState = gameState;
				aboutLines = wrapText(AppConfig.aboutText, screenWidth - 30);
				gameState = 11;
				return;
			}
			break;
		case 7:
			switchState(2, 18, false, true);
			break;
		}
	}

	/**
	 * First confirm shows the whole page at once, the next moves to the following page; past the
	 * last page the dialog closes to state 4 and the script resumes. Code 6 opens settings unless
	 * a replay runs or showArrow is off.
	 */
	private void handleDialogKey(int key) {
		switch (key) {
		case 5:
		case 7:
		case 103:
			if (revealCount < textChars.length) {
				revealCount = textChars.length;
				break;
			} else if (revealCount >= textChars.length) {
				revealCount = 0;
				lineIndex++;
				if (lineIndex >= dialogLines.length) {
					lineIndex = 0;
					gameState = 4;
					setScriptState(3);
				}
			}
			break;

		case 6:
			if (!replaying && showArrow) {
				previousState = gameState;
				switchState(9, 5, true, true);
			}
			break;
		}
		if (savedCmdPos != -1) {
			savedCmdPos = -1;
		}
	}

	/**
	 * Same as handleDialogKey, for the message layer.
	 */
	private void handleMessageKey(int key) {
		switch (key) {
		case 5:
		case 7:
		case 103:
			if (revealCount < textChars.length) {
				revealCount = textChars.length;
				break;
			} else if (revealCount >= textChars.length) {
				revealCount = 0;
				lineIndex++;
				if (lineIndex >= messageLines.length) {
					lineIndex = 0;
					gameState = 4;
					setScriptState(3);
				}
			}
			break;

		case 6:
			if (!replaying && showArrow) {
				previousState = gameState;
				switchState(9, 5, true, true);
			}
			break;
		}
		if (savedCmdPos != -1) {
			savedCmdPos = -1;
		}
	}

	/**
	 * Wraps selectIndex over menuItems; confirm stores it in the script variable menuIndex and
	 * resumes the script.
	 */
	private void handleSelectKey(int key) {
		switch (key) {
		case 1:
		case 116:
			selectIndex--;
			if (selectIndex < 0) {
				selectIndex = menuItems.length - 1;
			}
			break;
		case 2:
		case 98:
			selectIndex++;
			if (selectIndex > menuItems.length - 1) {
				selectIndex = 0;
			}
			break;
		case 5:
		case 103:
			setVariable("menuIndex", selectIndex);
			setScriptState(3);
			break;
		}
	}

	/**
	 * Wraps placeIndex over the four strips; confirm stores it in the variable placeIndex, resumes
	 * the script and returns to state 4.
	 */
	private void handlePlaceKey(int key) {
		switch (key) {
		case 1:
		case 116:
			placeIndex--;
			if (placeIndex < 0) {
				placeIndex = 3;
			}
			break;
		case 2:
		case 98:
			placeIndex++;
			if (placeIndex > 3) {
				placeIndex = 0;
			}
			break;
		case 5:
		case 103:
			setVariable("placeIndex", placeIndex);
			setScriptState(3);
			switchState(4, 8, true, true);
			break;
		}
	}

	/**
	 * Moves over the six settings rows with wrap; codes 6, 5 and 103 run the selected row and 7
	 * returns to previousState.
	 */
	private void handleSettingsKey(int key) {
		switch (key) {
		case 1:
		case 116:
			mainIndex--;
			if (mainIndex < 0) {
				mainIndex = 5;
			}
			break;
		case 2:
		case 98:
			mainIndex++;
			if (mainIndex > 5) {
				mainIndex = 0;
			}
			break;
		case 6:
		case 5:
		case 103:
			switch (mainIndex) {
			case 0:
				// Save: writes the last switched pack and script with the index of the line that
				// opened the current dialog; commandPointer is already past it, hence -1. A say
				// command at index 10 leaves the pointer at 11 and saves 10, so loading runs that
				// command again.
				packPath = savedPackPath;
				scriptPath = savedScriptPath;
				savedCmdPos = commandPointer - 1;
				saveGame();
				break;
			case 1:
				switchState(previousState, 9, false, true);
				break;
			case 2:
				musicOn = !musicOn;
				if (musicOn) {
					if (bgm == null) {
						bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid",
								MidiPlayer.MIME_TYPE, true);
					}
					menuOrder[3] = 3;
					bgm.play();
				} else {
					menuOrder[3] = 4;
					bgm.stop();
				}
				break;
			case 3:
				// Before the gallery the current position is snapshotted with saveCgProgress;
				// handleGalleryKey restores it on return and resumes through the loading screen.
				packPath = savedPackPath;
				scriptPath = savedScriptPath;
				savedCmdPos = commandPointer - 1;
				saveCgProgress();
				returnState = gameState;
				switchState(12, 9, true, true);
				break;
			case 4:
				pageIndex = 0;
				returnState = gameState;
				operationLines = wrapText(AppConfig.extraText, screenWidth - 30);
				gameState = 10;
				break;
			case 5:
				switchState(20, 9, true, true);
				break;
			}
			break;
		case 7:
			switchState(previousState, 9, false, true);
			break;
		}
	}

	/**
	 * Codes 3, 102, 4 and 104 all toggle selectedSide between 0 and 1; confirm opens the scene
	 * grid of that side.
	 */
	private void handleGalleryKey(int key) {
		switch (key) {
		case 3:
		case 102:
			selectedSide++;
			if (selectedSide > 1) {
				selectedSide = 0;
			}
			break;
		case 4:
		case 104:
			selectedSide--;
			if (selectedSide < 0) {
				selectedSide = 1;
			}
			break;
		case 6:
		case 5:
		case 103:
			switchState(13, 12, true, true);
			break;
		case 7:
			// From the main menu there is no story to resume; otherwise the snapshot taken on
			// entry is restored, map and sprite are reloaded, and the loading screen reruns the
			// script from the restored position.
			if (returnState == 2) {
				switchState(returnState, 12, true, true);
			} else {
				loadCgProgress();
				if (mapId > 0) {
					loadMap(mapId);
				}
				if (mapId >= 0) {
					loadSprite(spriteId);
					mainSprite.setTrackIndex(spriteFrame);
				}
				switchState(3, 12, true, true);
			}
			hideArrow = false;
			break;
		}
	}

	/**
	 * Up and down both swap rows in the 2x3 grid (0 with 3, 1 with 4, 2 with 5); left and right
	 * step through all six cells with wrap.
	 */
	private void handleLockKey(int key) {
		switch (key) {
		case 1:
		case 116:
			if (lockCursor == 0) {
				lockCursor = 3;
			} else if (lockCursor == 1) {
				lockCursor = 4;
			} else if (lockCursor == 2) {
				lockCursor = 5;
			} else {
				lockCursor -= 3;
			}
			break;
		case 2:
		case 98:
			if (lockCursor == 0) {
				lockCursor = 3;
			} else if (lockCursor == 1) {
				lockCursor = 4;
			} else if (lockCursor == 2) {
				lockCursor = 5;
			} else {
				lockCursor -= 3;
			}
			break;
		case 3:
		case 102:
			lockCursor--;
			if (lockCursor < 0) {
				lockCursor = 5;
			}
			break;
		case 4:
		case 104:
			lockCursor++;
			if (lockCursor > 5) {
				lockCursor = 0;
			}
			break;
		case 6:
		case 5:
		case 103:
			// Confirm on cell n plays /(n+1).s from /cg1.pak on side 1 or /cg2.pak on side 0 when
			// that side's count is at least n+1; otherwise input locks until the toast ends.
			// releaseScreen false keeps the grid images so command 78 can return to state 13
			// without reloading them.
			mapEnabled = false;
			spriteShown = false;
			if (selectedSide == 1) {
				switch (lockCursor) {
				case 0:
					if (unlockedA >= 1) {
						replaying = true;
						// NPC records are loaded only when coming from the menu; from a running
						// story they are already present.
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg1.pak";
						scriptPath = "/1.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				case 1:
					if (unlockedA >= 2) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg1.pak";
						scriptPath = "/2.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				case 2:
					if (unlockedA >= 3) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg1.pak";
						scriptPath = "/3.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				case 3:
					if (unlockedA >= 4) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg1.pak";
						scriptPath = "/4.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				case 4:
					if (unlockedA >= 5) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg1.pak";
						scriptPath = "/5.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				case 5:
					if (unlockedA >= 6) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg1.pak";
						scriptPath = "/6.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				}
			} else {
				switch (lockCursor) {
				case 0:
					if (unlockedB >= 1) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg2.pak";
						scriptPath = "/1.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				case 1:
					if (unlockedB >= 2) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg2.pak";
						scriptPath = "/2.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				case 2:
					if (unlockedB >= 3) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg2.pak";
						scriptPath = "/3.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				case 3:
					if (unlockedB >= 4) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg2.pak";
						scriptPath = "/4.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				case 4:
					if (unlockedB >= 5) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg2.pak";
						scriptPath = "/5.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				case 5:
					if (unlockedB >= 6) {
						replaying = true;
						if (returnState == 2) {
							loadNpcData();
						}
						savedCmdPos = -1;
						packPath = "/cg2.pak";
						scriptPath = "/6.s";
						currentPack = new CompressedResources(packPath, true);
						switchState(3, 13, true, false);
					} else {
						inputLocked = true;
						lockedMessage = true;
					}
					break;
				}
			}
			break;
		case 7:
			switchState(12, 13, true, true);
			break;
		}
	}

	/**
	 * Handles the verify page; -1000 matches no case. Paging as on the text pages. For code 6 with
	 * AppConfig.isEnabled(0), the label 正版验证 counts a send, persists it, copies it to sendtimes
	 * and sets sms to 1 from the second send on, while other labels set sms 1. Otherwise that
	 * label returns to the menu and other labels set sms 0, as code 7 does.
	 */
	private void handleSmsKey(int key) {
		switch (key) {
		case 3:
		case 102:
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = 0;
			}
			break;
		case 4:
		case 104:
			pageIndex++;
			if (pageIndex > pageMax) {
				pageIndex = pageMax;
			}
			break;
		case 6:
			if (AppConfig.isEnabled(0)) {
				if (verifyLabel.equals("正版验证")) {
					sendCount++;
					saveSendTimes();
					setVariable("sendtimes", sendCount);
					if (sendCount >= 2) {
						setVariable("sms", 1);
					}
					setScriptState(3);
					switchState(4, 15, false, false);
				} else {
					setVariable("sms", 1);
					setScriptState(3);
					switchState(4, 15, false, false);
				}
			} else if (verifyLabel.equals("正版验证")) {
				switchState(2, 4, true, true);
			} else {
				setVariable("sms", 0);
				setScriptState(3);
				switchState(4, 15, false, false);
			}
			break;

		case 7:
			if (verifyLabel.equals("正版验证")) {
				switchState(2, 4, true, true);
			} else {
				setVariable("sms", 0);
				setScriptState(3);
				switchState(4, 15, false, false);
			}
			break;
		}
	}

	/**
	 * Game loop: one update, at most one script line and a repaint per pass, then yields until
	 * frameDelay milliseconds have passed since the pass began. The script step is skipped while
	 * runStartScript runs var.s to completion.
	 */
	public void run() {
		long startMillis;
		while (true) {
			System.out.println("state=" + gameState);
			startMillis = System.currentTimeMillis();
			updateGame();
			if (!scriptLoading) {
				runScript();
			}
			repaint();
			while (System.currentTimeMillis() - startMillis < frameDelay) {
				Thread.yield();
			}
		}
	}

	public void updateGame() {
		switch (gameState) {
		case 3:
			// Loading ends once the bar is full and the app is not paused: variables and the story
			// script are loaded, then the persisted select1_ID and Interlude and the platform type
			// are written into the new variables, which var.s must declare.
			if (progress >= barWidth && !wasHidden) {
				loadScriptStart(false);
				switchState(4, 3, true, true);
				setVariable("select1_ID", select1Id);
				setVariable("Interlude", interlude);
				setVariable("type", AppConfig.platformType);
			}
			progress += 10;
			break;

		case 4:
		case 5:
		case 6:
		case 7:
			// Map drift and lightning ticks advance only in the scene and dialog states 4 to 7.
			if (mapId == 1 && weather == 0) {
				updateMapScroll();
			}
			if (weather == 3 || weather == 2) {
				if (mapId == 1 || mapId == 3 || mapId == 5 || mapId == 6) {
					elapsed++;
				}
			}
			break;

		case 15:
			handleSmsKey(pendingKey);
			pendingKey = -1000;
			break;
		}
		// After the jump the fade falls 225, 205, ..., 5, -15, ending on the 12th decrease; the
		// tint tile is opaque while fadeAlpha is above 130, which is five frames.
		if (fadeActive) {
			if (!fadeShown) {
				// fadeAlpha jumps straight to 225, above the 225 threshold, then falls by 20 per
				// frame until it goes negative.
				fadeAlpha += 225;
			} else {
				fadeAlpha -= 20;
			}
			if (fadeAlpha >= 225) {
				fadeShown = true;
				// Mode 1 resumes the script once the tint is fully shown and again closes when it
				// drops below zero; other modes resume only when it has closed.
				if (fadeMode == 1) {
					setScriptState(3);
				}
			}
			if (fadeAlpha < 0) {
				if (fadeMode == 1) {
					fadeActive = false;
				}
			}
			if (fadeAlpha < 0) {
				if (fadeMode != 1) {
					fadeActive = false;
					pageEnd = 0;
					setScriptState(3);
				}
			}
		}
	}

	/**
	 * Each offset moves one pixel per frame and reverses when it leaves its band; offset 0 starts
	 * at 49, climbs to 53, turns down to 45 and turns up again, so it bobs between 45 and 53.
	 */
	protected void updateMapScroll() {
		scrollOffsets[0] += scrollSpeeds[0];
		scrollOffsets[1] += scrollSpeeds[1];
		scrollOffsets[2] += scrollSpeeds[2];
		scrollOffsets[3] += scrollSpeeds[3];
		if (scrollOffsets[0] < 46) {
			scrollSpeeds[0] = 1;
		}
		if (scrollOffsets[0] > 52) {
			scrollSpeeds[0] = -1;
		}
		if (scrollOffsets[1] <= 32) {
			scrollSpeeds[1] = 1;
		}
		if (scrollOffsets[1] > 37) {
			scrollSpeeds[1] = -1;
		}
		if (scrollOffsets[2] < 35) {
			scrollSpeeds[2] = 1;
		}
		if (scrollOffsets[2] > 39) {
			scrollSpeeds[2] = -1;
		}
		if (scrollOffsets[3] < 63) {
			scrollSpeeds[3] = 1;
		}
		if (scrollOffsets[3] > 71) {
			scrollSpeeds[3] = -1;
		}
	}

	/**
	 * Resets paging, optionally frees the images of releaseType (normally the state being left)
	 * and, when going to the menu, every in-game image and the sprite cache, then optionally loads
	 * the images of state. gameState is written last, so paint on the other thread sees the new
	 * screen only after loadScreenImages has run.
	 */
	public void switchState(int state, int releaseType, boolean loadScreen,
			boolean releaseScreen) {
		pageIndex = 0;
		if (releaseScreen) {
			if (state == 2) {
				if (mapImage != null) {
					mapImage = null;
				}
				if (mapLayers != null) {
					for (int i = 0; i < mapLayers.length; i++) {
						mapLayers[i] = null;
					}
				}
				if (sayBg != null) {
					sayBg = null;
				}
				if (mainSprite != null) {
					mainSprite = null;
					SpriteAnimation.clearCache();
				}
				if (titleBg != null) {
					titleBg = null;
				}
				if (weatherImage != null) {
					weatherImage = null;
				}
			}
			releaseScreenImages(releaseType);
			System.gc();
		}
		if (loadScreen) {
			loadScreenImages(state);
		}
		gameState = state;
	}

	/**
	 * Drops the images loaded for one state; states without a case have nothing freed here.
	 */
	private void releaseScreenImages(int kind) {
		switch (kind) {

		case 1:
			gameLogo = null;
			break;

		case 2:
			menuBg = null;
			menuImage = null;
			// The snow effect is built again the next time the menu loads.
			snow.release();
			snow = null;
			indexImage = null;
			break;

		case 3:
			loadingImage = null;
			break;

		case 7:
			selectSprite.release();
			SpriteAnimation.clearCache();
			selectBg = null;
			break;

		case 8:
			selectImage = null;
			indexImage = null;
			break;

		case 9:
			systemBg = null;
			break;

		case 12:
			SpriteAnimation.clearCache();
			roleSprite1 = null;
			roleSprite2 = null;
			break;

		case 13:
			for (int i = 0; i < lockImages.length; i++) {
				lockImages[i] = null;
			}
			for (int i = 0; i < lockOverlays.length; i++) {
				lockOverlays[i] = null;
			}
			lockImages = null;
			lockOverlays = null;
			lockBg = null;
			break;

		case 14:
			galleryImage = null;
			break;

		case 18:
			systemBg = null;
			infoCursor = 0;
			break;

		case 100:
			splashBg = null;
			for (int i = 0; i < splashLogos.length; i++) {
				splashLogos[i] = null;
			}
			break;
		}
	}

	private void loadScreenImages(int kind) {
		String[] roleImages2;
		String[] roleImages1;
		switch (kind) {
		case 1:
			bgmIndex = 4;
			break;

		// Entering the menu resets its cursor, restarts track 4 (played only if music is on) and
		// hides the map.
		case 2:
			cursorRow = 0;
			menuScroll = 0;
			if (musicOn) {
				try {
					bgm.stop();
					bgm.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				bgm = new MidiPlayer("/mid/bg4.mid", MidiPlayer.MIME_TYPE, true);
				bgmIndex = 4;
				bgm.play();
			} else {
				bgm = new MidiPlayer("/mid/bg4.mid", MidiPlayer.MIME_TYPE, true);
				bgmIndex = 4;
			}
			mapEnabled = false;
			try {
				if (snow == null) {
					snow = new SnowEffect(screenWidth, screenHeight);
				}
				menuBg = Image.createImage("/menuBg.png");
				menuImage = Image.createImage("/menu.png");
				indexImage = Image.createImage("/menuIndex.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;

		case 3:
			// Loading screen: new random tip, bar emptied.
			startIndex = randomRange(0, 3);
			tipIndex = randomRange(0, 5);
			loadingLines = wrapText(tipTexts[tipIndex],
					screenWidth - 20);
			progress = 0;
			try {
				loadingImage = Image.createImage("/load.png");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;

		case 4:
			try {
				systemKey = Image.createImage("/systemKey.png");
				// Weather icons are used only in the title bar, which exists on screens 320 pixels
				// high or more.
				if (screenHeight >= 320) {
					if (weatherImage == null) {
						weatherImage = Image.createImage("/Weather.png");
					}
				}
				if (sayArrow == null) {
					sayArrow = Image.createImage("/say.png");
				}
				if (sayBg == null) {
					sayBg = Image.createImage("/sayBg.png");
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;

		case 5:
		case 6:
			try {
				if (messageBg == null) {
					messageBg = Image.createImage("/messageBg.png");
				}
				if (sayArrow == null) {
					sayArrow = Image.createImage("/say.png");
				}
				if (sayBg == null) {
					sayBg = Image.createImage("/sayBg.png");
				}
				// Every new dialog or message starts typing from its first character.
				revealCount = 0;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;

		case 7:
			if (selectSprite == null) {
				selectSprite = new SpriteAnimation(spritePaths, spriteDataPath,
						null);
			}
			try {
				selectBg = Image.createImage("/selectBg.png");
			} catch (IOException e1) {
			}
			// Needs menuItems set beforehand (command 61 does so) and, on taller screens, sayBg
			// loaded; the item block is centred above the dialog box, and selectX centres the
			// first item plus the cursor width.
			if (screenHeight < 160) {
				selectY = (screenHeight - (menuItems.length * lineHeight)) >> 1;
			} else {
				selectY = ((screenHeight - sayBg.getHeight() - (menuItems.length * lineHeight)) >> 1);
			}
			selectX = (screenWidth - smallFont.stringWidth(menuItems[0]) - selectSprite.baseX >> 1);
			break;

		case 8:
			placeIndex = 0;
			try {
				if (selectImage == null) {
					selectImage = Image.createImage("/select.png");
					indexImage = Image.createImage("/menuIndex.png");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;

		case 9:
			mainIndex = 0;
			try {
				// Translucent black tile (alpha 100) dims the scene behind the settings box.
				tileBg = createTintedImage(0, 100, 16, 16);
				systemBg = Image.createImage("/systemBg.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;

		case 12:
			hideArrow = true;
			// Role sprites are built once and kept until state 12 is released.
			if (roleSprite1 == null || roleSprite2 == null) {
				roleImages1 = new String[] { "/role1.png", "/role1_1.png" };
				roleImages2 = new String[] { "/role2.png" };
				roleSprite1 = new SpriteAnimation(roleImages1, "/role1.crd",
						null);
				roleSprite2 = new SpriteAnimation(roleImages2, "/role2.crd",
						null);
			}
			if (screenWidth < 240) {
				patternImage = createTintedImage(0, 100,
						(screenWidth >> 1) / 10 + 1, 12);
			} else {
				patternImage = createTintedImage(0, 100, (screenWidth >> 1) / 10, 12);
			}
			break;

		case 13:
			lockCursor = 0;
			try {
				lockBg = Image.createImage("/lockBg.png");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			lockOverlays = new Image[2];
			try {
				lockOverlays[0] = Image.createImage("/lock1.png");
				lockOverlays[1] = Image.createImage("/lock2.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Each side has its own six scene images, shrunk to lockCellW by lockCellH with
			// stretchImage.
			lockImages = new Image[6];
			if (selectedSide == 1) {
				try {
					lockImages[0] = Image.createImage("/map/map10.png");
					lockImages[0] = stretchImage(lockImages[0], lockCellW,
							lockCellH);
					lockImages[1] = Image.createImage("/map/map1.png");
					lockImages[1] = stretchImage(lockImages[1], lockCellW,
							lockCellH);
					lockImages[2] = Image.createImage("/map/map15.png");
					lockImages[2] = stretchImage(lockImages[2], lockCellW,
							lockCellH);
					lockImages[3] = Image.createImage("/map/map6.png");
					lockImages[3] = stretchImage(lockImages[3], lockCellW,
							lockCellH);
					lockImages[4] = Image.createImage("/map/map5.png");
					lockImages[4] = stretchImage(lockImages[4], lockCellW,
							lockCellH);
					lockImages[5] = Image.createImage("/map/map13.png");
					lockImages[5] = stretchImage(lockImages[5], lockCellW,
							lockCellH);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				try {
					lockImages[0] = Image.createImage("/map/map7.png");
					lockImages[0] = stretchImage(lockImages[0], lockCellW,
							lockCellH);
					lockImages[1] = Image.createImage("/map/map8.png");
					lockImages[1] = stretchImage(lockImages[1], lockCellW,
							lockCellH);
					lockImages[2] = Image.createImage("/map/map1.png");
					lockImages[2] = stretchImage(lockImages[2], lockCellW,
							lockCellH);
					lockImages[3] = Image.createImage("/map/map16.png");
					lockImages[3] = stretchImage(lockImages[3], lockCellW,
							lockCellH);
					lockImages[4] = Image.createImage("/map/map18.png");
					lockImages[4] = stretchImage(lockImages[4], lockCellW,
							lockCellH);
					lockImages[5] = Image.createImage("/map/map11.png");
					lockImages[5] = stretchImage(lockImages[5], lockCellW,
							lockCellH);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			break;

		case 14:
			// Only cursors 0, 2 and 4 load an image; other cells keep the previous galleryImage.
			if (selectedSide == 1) {
				switch (lockCursor) {
				case 0:
					try {
						galleryImage = Image.createImage("/map/map7.png");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					break;
				case 2:
					try {
						galleryImage = Image.createImage("/map/map10.png");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					break;
				case 4:
					try {
						galleryImage = Image.createImage("/map/map11.png");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					break;
				}
			} else {
				switch (lockCursor) {
				case 0:
					try {
						galleryImage = Image.createImage("/map/map7.png");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					break;
				case 2:
					try {
						galleryImage = Image.createImage("/map/map10.png");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					break;
				case 4:
					try {
						galleryImage = Image.createImage("/map/map11.png");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					break;
				}
			}
			break;

		case 18:
			tileBg = createTintedImage(0, 100, 16, 16);
			try {
				systemBg = Image.createImage("/systemBg.png");
			} catch (IOException e1) {
			}
			// Scales the info box to 100 by 120, the width drawInfoMenu places its pointer by.
			systemBg = scaleImage(systemBg, 100, 120);
			break;

		case 19:
			try {
				gplusLogo = Image.createImage("/G+logo.png");
			} catch (IOException e1) {
			}
			break;

		case 100:
			loadLogoImages();
			break;
		}
	}

	/**
	 * Draws the text four times one pixel up, down, left and right in outlineColor, then once in
	 * fillColor on top, giving a one-pixel outline.
	 */
	private void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor,
			int outlineColor, int anchor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, anchor);
	}

	// Text may carry "{n ... }" colour markers; they are stripped once and the
	// colour of every remaining character is kept in textColors.
	public static void drawTypewriterText(Graphics graphics, String text,
			int x, int y, int maxWidth, int extra, int defaultColor) {
		// Draws the first revealCount characters and then reveals one more, so each frame types
		// one character; key handlers jump revealCount to the end. A maxWidth of 0 or less falls
		// back to 176 minus two wide glyphs.
		if (maxWidth <= 0) {
			maxWidth = 176 - smallCharWidth * 2;
		}
		Vector vector = new Vector();
		if (text == null) {
			return;
		}
		// Markers are parsed only when the text changes from the cached lastText.
		if (!lastText.equals(text)) {
			lastText = text;
			textChars = text.toCharArray();
			textColors = new int[textChars.length];
			for (int i = 0; i < textColors.length; i++) {
				textColors[i] = -1;
			}
			for (int i = 0; i < textChars.length; i++) {
				// Each brace is recorded as position and colour; an opening brace followed by a
				// digit takes that digit as its colour and the digit becomes '#' so it is stripped
				// with the braces.
				if (textChars[i] == markerChars[0] || textChars[i] == markerChars[1]) {
					int colorIndex = -1;
					if (textChars[i] == markerChars[0]) {
						int digit = textChars[i + 1] - 48;
						if (digit >= 0 && digit <= 9) {
							colorIndex = digit;
							textChars[i + 1] = markerChars[2];

						}
					}
					vector.addElement(new int[] { i, colorIndex });
				}
			}
			int removed = 0;
			// Recorded braces are walked in open and close pairs. from places the first coloured
			// character in the stripped text by subtracting the braces before it (the vector index
			// i) and the digits before it. In ab{3cd}e the pair is [2,3] and [6,-1], giving from 2
			// and to 4, so c and d of abcde get colorTable[3].
			for (int i = 0; i < vector.size(); i += 2) {
				int[] start = (int[]) vector.elementAt(i);
				int[] end = (int[]) vector.elementAt(i + 1);
				int digitFlag = 0;
				if (start[1] >= 0 && start[1] <= 9) {
					digitFlag = 1;
					removed++;
				}
				int from = start[0] - i - removed + digitFlag;
				int to = from + end[0] - start[0] - 1 - digitFlag;
				for (int k = from; k < to; k++) {
					if (start[1] >= 0) {
						textColors[k] = colorTable[start[1]];
					} else {
						textColors[k] = colorTable[0];
					}
				}
			}
			String cleaned = new String(textChars);
			for (int i = 0; i < markerChars.length; i++) {
				cleaned = replaceChar(cleaned, markerChars[i], "");
			}
			textChars = cleaned.toCharArray();
		}
		int penX = 0;
		int line = 0;
		// A line breaks once the pen has passed maxWidth, so a line can run one character past it;
		// rows are smallCharWidth+3 apart.
		for (int i = 0; i < revealCount; i++) {
			if (penX > maxWidth) {
				penX = 0;
				line++;
			}
			graphics.setColor(16777215);
			if (i < textChars.length) {
				if (textColors[i] != -1) {
					graphics.setColor(textColors[i]);
					graphics.drawChar(textChars[i], x + penX, y
							+ line * (smallCharWidth + 3), 0);
				} else {
					graphics.setColor(defaultColor);
					graphics.drawChar(textChars[i], x + penX, y
							+ line * (smallCharWidth + 3), 0);
				}
			}
			if (i < textChars.length) {
				penX += smallFont.charWidth(textChars[i]);
			}
		}
		// revealCount stops at the stripped length, which the key handlers compare with to know
		// the page is complete.
		revealCount++;
		if (revealCount > textChars.length) {
			revealCount = textChars.length;
		}
	}

	/**
	 * Replaces every occurrence of a character with a string; drawTypewriterText passes "" to strip
	 * markers.
	 */
	public static String replaceChar(String s, char from, String to) {
		// Collects the text before each match with to appended, then the tail after the last
		// match, and joins them; replaceChar("a{b}", '{', "") gives "ab}", and no match returns
		// the whole string.
		Vector vector = new Vector();
		int start = 0;
		int mark = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == from) {
				String piece = s.substring(start, i);
				vector.addElement(piece + to);
				start = i + 1;
				mark = start;
			}
		}
		vector.addElement(s.substring(mark, s.length()));
		String result = new String();
		for (int i = 0; i < vector.size(); i++) {
			result += (String) vector.elementAt(i);
		}
		vector.removeAllElements();
		return result;
	}

	/**
	 * Splits s into lines no wider than maxWidth pixels of smallFont; a backslash in the text
	 * forces a break.
	 */
	public static String[] wrapText(String s, int maxWidth) {
		String flat = replaceCharPair(s, '\\', '\n');
		int lineStart = 0;
		int lastBreak = 0;
		int lineWidth = 0;
		int lineCount = 0;
		int count = 0;
		// At most one line per character and the remainder, so this array is always large enough;
		// the result is cut to the real count.
		String[] lines = new String[flat.length() + 1];
		for (int i = 0; i < flat.length(); i++) {
			lineWidth += smallFont.charWidth(flat.charAt(i));
			// The character that reaches maxWidth starts the next line and its width is not
			// carried over, while a break character is skipped. With 10-pixel glyphs and maxWidth
			// 25, abcd reaches 30 at c and splits into ab and cd.
			if (lineWidth >= maxWidth || flat.charAt(i) == '\n') {
				lastBreak = i;
				lines[count] = flat.substring(lineStart, lastBreak);
				lineStart = i;
				if (flat.charAt(i) == '\n') {
					lineStart++;
				}
				lineCount++;
				lineWidth = 0;
				count++;
			}
		}
		// The tail after the last break becomes the last line; text ending in a break character
		// gets an empty last line, and an empty string gives no lines.
		if (lastBreak < flat.length()) {
			if (flat.charAt(lastBreak) == '\n') {
				lastBreak++;
			}
			lines[count] = flat.substring(lastBreak, flat.length());
			count++;
		}
		String[] trimmed = new String[count];
		for (int i = 0; i < count; i++) {
			trimmed[i] = lines[i];
		}
		return trimmed;
	}

	/**
	 * Replaces every from character with to; wrapText turns backslashes into line breaks with it.
	 */
	public static String replaceCharPair(String s, char from, char to) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == from) {
				chars[i] = to;
			}
		}
		return new String(chars);
	}

	/**
	 * Joins each run of perLine consecutive parts into one string, the last group taking what
	 * remains; fewer parts than perLine give one group, and no parts give one empty string. Five
	 * parts with perLine 2 give p0p1, p2p3 and p4; dialog pages are built this way and re-wrapped
	 * by drawTypewriterText.
	 */
	private String[] joinLines(String[] parts, int perLine) {
		int groups;
		if (parts.length < perLine) {
			groups = 1;
		} else {
			groups = parts.length / perLine;
			if (parts.length % perLine > 0) {
				groups++;
			}
		}
		String[] joined = new String[groups];
		for (int g = 0; g < groups; g++) {
			int end = (g + 1) * perLine;
			if (end > parts.length) {
				end = parts.length;
			}
			StringBuffer buffer = new StringBuffer();
			for (int k = g * perLine; k < end; k++) {
				buffer.append(parts[k]);
			}
			joined[g] = buffer.toString();
		}
		return joined;
	}

	/**
	 * Returns a width by height image of color; for alpha up to 130 the pixels are rebuilt as ARGB
	 * with that alpha, above it the opaque mutable image is returned.
	 */
	public Image createTintedImage(int color, int alpha, int width, int height) {
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		if (alpha <= 130) {
			int[] pixels = new int[width * height];
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < width * height; i++) {
				pixels[i] = alpha << 24 | (pixels[i] >> 16 & 255) << 16
						| (pixels[i] >> 8 & 255) << 8 | pixels[i] & 255;
			}
			image = Image.createRGBImage(pixels, width, height, true);
		}
		return image;
	}

	/**
	 * Covers the screen with 16x16 tiles of tileBg, one extra row and column so sizes not
	 * divisible by 16 are still covered; nothing is drawn before a tile exists.
	 */
	private void drawTiledBg(Graphics graphics) {
		if (tileBg != null) {
			int rows = screenHeight / 16 + 1;
			int cols = screenWidth / 16 + 1;
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					graphics.drawImage(tileBg, c * 16, r * 16, 0);
				}
			}
		}
	}

	/**
	 * Nearest-neighbour resize in two passes through clipping: for destination column i a
	 * one-pixel clip is set and the source drawn shifted so its column i*width/w lands at i, then
	 * rows are stretched the same way. Shrinking 144 columns to 72 copies source columns 0, 2, 4
	 * and so on.
	 */
	public static final Image stretchImage(Image image, int w, int h) {
		int width = image.getWidth();
		int height = image.getHeight();
		Image rowImage = Image.createImage(w, height);
		Graphics graphics = rowImage.getGraphics();
		for (int i = 0; i < w; i++) {
			graphics.setClip(i, 0, 1, height);
			graphics.drawImage(image, i - i * width / w, 0, 20);
		}
		Image tiled = Image.createImage(w, h);
		Graphics graphics1 = tiled.getGraphics();
		for (int i = 0; i < h; i++) {
			graphics1.setClip(0, i, w, 1);
			graphics1.drawImage(rowImage, 0, i - i * height / h, 20);
		}
		Image result = Image.createImage(w, h);
		result.getGraphics().drawImage(tiled, 0, 0, 0);
		return result;
	}

	/**
	 * Resizes through ARGB arrays: rowMap and colMap give a source index for every destination row
	 * and column by stepping two accumulators over max(source, target) steps, and each destination
	 * row is filled through colMap, or copied from the row above when it maps to the same source
	 * row. The result keeps alpha.
	 */
	public static Image scaleImage(Image image, int w, int h) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] src = new int[width * height];
		image.getRGB(src, 0, width, 0, 0, width, height);
		int[] rowMap = new int[h];
		int[] colMap = new int[w];
		int rowSrc = 0;
		int rowDst = 0;
		int rowAcc = 0;
		int rowAcc2 = 0;
		int rowMax = height > h ? height : h;
		for (int i = 0; i <= rowMax; i++) {
			rowMap[rowDst] = rowSrc;
			rowAcc += height;
			rowAcc2 += h;
			if (rowAcc > rowMax) {
				rowAcc -= rowMax;
				rowSrc++;
			}
			if (rowAcc2 > rowMax) {
				rowAcc2 -= rowMax;
				rowDst++;
			}
		}
		int colSrc = 0;
		int colDst = 0;
		int colAcc = 0;
		int colAcc2 = 0;
		int colMax = width > w ? width : w;
		for (int i = 0; i <= colMax; i++) {
			colMap[colDst] = (short) colSrc;
			colAcc += width;
			colAcc2 += w;
			if (colAcc > colMax) {
				colAcc -= colMax;
				colSrc++;
			}
			if (colAcc2 > colMax) {
				colAcc2 -= colMax;
				colDst++;
			}
		}
		int[] dst = new int[w * h];
		int dstPos = 0;
		int srcPos = 0;
		int srcRowBase = 0;
		int lastRow = -1;
		for (int y = 0; y < h; y++) {
			if (lastRow == rowMap[y]) {
				System.arraycopy(dst, dstPos - w, dst, dstPos, w);
			} else {
				int k = 0;
				for (int x = 0; x < w; x++) {
					dst[dstPos + k] = src[srcRowBase + colMap[x]];
					k++;
				}
				srcRowBase += (rowMap[y] - lastRow) * width;
			}
			lastRow = rowMap[y];
			dstPos += w;
		}
		return Image.createRGBImage(dst, w, h, true);
	}

	/**
	 * Draws steps horizontal lines of the given width; each channel moves from fromColor toward
	 * toColor by its difference divided by steps per line, at least 1, and stays within 0 to 255,
	 * with the first line already one step in. A channel going from 200 to 100 over 10 lines steps
	 * by 10 and gives 190, 180, ..., 100.
	 */
	public static void drawGradient(Graphics graphics, int x, int y, int width, int steps,
			int fromColor, int toColor) {
		int fromR = (fromColor & 16711680) >> 16;
		int fromG = (fromColor & 65280) >> 8;
		int fromB = fromColor & 255;
		int toR = (toColor & 16711680) >> 16;
		int toG = (toColor & 65280) >> 8;
		int toB = toColor & 255;
		int stepR = Math.abs(fromR - toR) / steps;
		int stepG = Math.abs(fromG - toG) / steps;
		int stepB = Math.abs(fromB - toB) / steps;
		// A channel with no difference still moves by 1 per line, upward, since the else branches
		// add.
		if (stepR <= 0) {
			stepR = 1;
		}
		if (stepG <= 0) {
			stepG = 1;
		}
		if (stepB <= 0) {
			stepB = 1;
		}
		for (int i = 0; i < steps; i++) {
			if (fromR > toR) {
				fromR -= stepR;
			} else {
				fromR += stepR;
			}
			if (fromG > toG) {
				fromG -= stepG;
			} else {
				fromG += stepG;
			}
			if (fromB > toB) {
				fromB -= stepB;
			} else {
				fromB += stepB;
			}
			if (fromR < 0) {
				fromR = 0;
			}
			if (fromR > 255) {
				fromR = 255;
			}
			if (fromG < 0) {
				fromG = 0;
			}
			if (fromG > 255) {
				fromG = 255;
			}
			if (fromB < 0) {
				fromB = 0;
			}
			if (fromB > 255) {
				fromB = 255;
			}
			graphics.setColor(fromR, fromG, fromB);
			graphics.drawLine(x, y + i, x + width - 1, y + i);
		}
	}

	/**
	 * Called every frame while a message is due: the clip grows 5 pixels per call up to 24, and a
	 * timer adding 5 per call ends the toast on the 13th call, clearing every message flag and the
	 * input lock. The gradient box is always full size; only the clip reveals it.
	 */
	private void drawToast(Graphics graphics, String text) {
		graphics.setClip(screenWidth - 90 >> 1, screenHeight - toastHeight >> 1, 90,
				toastHeight);
		if (toastHeight >= 24) {
			toastHeight = 24;
		} else {
			toastHeight += 5;
		}
		if (toastTimer >= 60) {
			toastHeight = 1;
			saveResult = -1;
			lockedMessage = false;
			registerHint = false;
			toastTimer = 1;
			inputLocked = false;
		} else {
			toastTimer += 5;
		}
		drawGradient(graphics, screenWidth - 90 >> 1, screenHeight - 24 >> 1, 90, 24,
				8646911, 1222883);
		graphics.setColor(16777215);
		graphics.drawString(text, screenWidth - smallFont.stringWidth(text) >> 1,
				screenHeight - fontHeight >> 1, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Returns a value from min to max-1 taken from the absolute remainder of nextInt, or 0 when
	 * max is 0 or the range is empty; randomRange(0, 3) gives 0, 1 or 2.
	 */
	public static int randomRange(int min, int max) {
		if (max == 0 || max - min == 0) {
			return 0;
		}
		return Math.abs(random.nextInt() % (max - min)) + min;
	}

	private void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void loadNpcData() {
		// npc.dat starts with the row count; npc.das supplies three strings per row, which
		// loadNpcRecords merges into npcs before npcData is dropped.
		BinaryReader.data = mainPack.getBytes("/npc.dat");
		npcCount = BinaryReader.readShort();
		npcData = new String[npcCount][3];
		BinaryReader.loadTable(mainPack, "/npc.das", npcData);
		loadNpcRecords(npcCount, npcData);
		npcData = null;
	}

	public void setScriptState(int state) {
		scriptState = state;
	}

	/**
	 * Declares variables through var.s, then, unless reset is set, loads the story script at
	 * scriptPath, resuming at savedCmdPos, and sets it running.
	 */
	private void loadScriptStart(boolean reset) {
		runStartScript();
		if (!reset) {
			runScriptFrom(currentPack, scriptPath);
			scriptState = 3;
		}
	}

	/**
	 * Clears the variable, command and event lists and runs var.s synchronously until it ends;
	 * scriptLoading keeps run from stepping commands meanwhile.
	 */
	public void runStartScript() {
		scriptLoading = true;
		variables = new Vector();
		commandList = new Vector();
		eventList = new Vector();
		runScriptFrom(mainPack, "/var.s");
		scriptState = 3;
		while (scriptState != 5) {
			runScript();
		}
		scriptLoading = false;
	}

	/**
	 * Loads a script into commandList: the path is looked for in currentPack and then mainPack,
	 * lines are split at carriage returns, trimmed and empty ones dropped, and the pointer starts
	 * at savedCmdPos unless that is -1 or the script is var.s. Returns false when neither pack has
	 * the file.
	 */
	private boolean runScriptFrom(CompressedResources pack, String path) {
		CompressedResources activePack = currentPack;
		// A path like /3.s also sets numberedScript to /3.s; a name that is not a number, such as
		// /start.s, parses to -1 and leaves it unchanged.
		int numbered = parseInt(path.substring(1, path.indexOf(".")));
		if (numbered >= 0) {
			numberedScript = "/" + numbered + ".s";
		}
		blockLength = 0;
		if (path == null) {
			return false;
		}
		if (activePack.indexOf(path) < 0) {
			activePack = mainPack;
			if (activePack.indexOf(path) < 0) {
				return false;
			}
		}
		// State 4 keeps runScript from running lines while commandList is rebuilt.
		scriptState = 4;
		this.currentScript = path;
		String text = activePack.getString(path) + '\r';
		int lineBreak = 0;
		int lineStart = 0;
		if (savedCmdPos != -1 && path != "/var.s") {
			commandPointer = savedCmdPos;
		} else {
			commandPointer = 0;
		}
		commandList.removeAllElements();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r') {
				String line = text.substring(lineStart, i).trim();
				// lineStart stays on the carriage return, which the trim removes from the next
				// line.
				lineStart = i;
				if (line.trim().length() > 0) {
					commandList.addElement(line);
				}
			}
		}
		computeCommandRange();
		scriptState = 3;
		return true;
	}

	/**
	 * blockLength spans from the last line with command number 24 to the last with 25, both
	 * included; numbers come from the first three characters plus 48, as in runScriptLine.
	 */
	public void computeCommandRange() {
		int startLabel = 0;
		int endLabel = 0;
		for (int i = 0; i < commandList.size(); i++) {
			int code = parseInt(((String) commandList.elementAt(i))
					.substring(0, 3));
			code += 48;
			if (code == 72) {
				startLabel = i;
			}
			if (code == 73) {
				endLabel = i;
			}
		}
		blockLength = endLabel - startLabel + 1;
	}

	// The first three characters of a script line hold the command number,
	// the comma separated arguments follow.
	public final boolean runScriptLine(String line) {
		// Lines ending in ':' are labels and do nothing. Otherwise the first three characters,
		// parsed and offset by 48, select the case: 000 is case 48, and 007 (55) matches no case,
		// so it only serves as the end marker for case 54. A prefix that is not a number parses to
		// -1 and matches nothing.
		if (line.charAt(line.length() - 1) == ':') {
			return true;
		}
		NamedValue entry = new NamedValue();
		int code = parseInt(line.substring(0, 3));
		code += 48;
		System.out.println("commandID=" + code + " ---- " + line);
		switch (code) {

		case 48:
			// Say: NPC index and text; 00012,hello gives the speaker npcs[12] and the text hello.
			showSay(parseInt(getToken(line, 1)), getToken(line, 2));
			break;

		case 49:
			// Message: text, colour code 1 to 3, and alignment U, C or D.
			String text = getToken(line, 1);
			int colorCode = parseInt(getToken(line, 2));
			alignMode = getToken(line, 3);
			showMessage(text, colorCode, alignMode);
			break;

		case 50:
			showArrow = true;
			// Switches to another script in the current pack and restores the system key hint.
			savedScriptPath = getToken(line, 1);
			switchScript(savedScriptPath);
			break;

		case 51:
			savedPackPath = getToken(line, 1);
			setPack(savedPackPath);
			break;

		case 52:
			// Declares a variable; a repeated name is appended again and findVariable finds the
			// first. A variable named sendtimes takes the persisted send count at once.
			String name = getToken(line, 1);
			int value = getIntToken(line, 2);
			entry.name = name;
			entry.value = value;
			variables.addElement(entry);
			if (name.equals("sendtimes")) {
				setVariable("sendtimes", sendCount);
			}
			break;

		case 53:
			// Assigns to a variable that must already be declared.
			NamedValue found = (NamedValue) variables.elementAt(findVariable(getToken(line, 1)));
			setVariable(found.name, getIntToken(line, 2));
			break;

		case 54:
			// a false condition skips forward to the next "007" line
			if (!evalCondition(getToken(line, 1))) {
				// commandPointer still indexes this condition line, so the loop moves it onto the
				// next line equal to 007 and runScript then steps past it; with no marker the
				// pointer reaches the end and the script finishes.
				for (int pos = commandPointer; pos < commandList.size()
						&& ((String) commandList.elementAt(pos))
								.compareTo("007") != 0; pos++) {
					commandPointer++;
				}
			}
			break;

		case 56:
			if (getToken(line, 1).compareTo("true") == 0) {
				// true locks all input until a later false, command 76, or the end of a toast.
				inputLocked = true;
			} else {
				inputLocked = false;
			}
			break;

		case 57:
			if (mainSprite != null) {
				mainSprite.release();
				SpriteAnimation.clearCache();
			}
			// Replaces the main sprite with the one of NPC row N.
			spriteId = getIntToken(line, 1);
			loadSprite(spriteId);
			break;

		case 58:
			spriteFrame = getIntToken(line, 1);
			mainSprite.setTrackIndex(spriteFrame);
			break;

		case 59:
			if (getToken(line, 1).compareTo("true") == 0) {
				spriteShown = true;
			} else {
				spriteShown = false;
			}
			break;

		case 60:
			spriteShown = false;
			if (mainSprite != null) {
				mainSprite.release();
				SpriteAnimation.clearCache();
			}
			break;

		case 61:
			// Menu: a count and that many item tokens; the items are set before switchState(7)
			// because loadScreenImages lays them out.
			int count = getIntToken(line, 1);
			menuItems = new String[count];
			for (int i = 0; i < count; i++) {
				menuItems[i] = getToken(line, i + 2);
			}
			selectIndex = 0;
			switchState(7, 4, true, true);
			setScriptState(4);
			break;

		case 62:
			mapId = getIntToken(line, 1);
			if (mapId > 0) {
				loadMap(mapId);
			}
			break;

		case 63:
			if (getToken(line, 1).compareTo("true") == 0) {
				mapEnabled = true;
			} else {
				mapEnabled = false;
			}
			break;

		case 64:
			if (getToken(line, 1).compareTo("true") == 0) {
				// Tint over the scene with alpha from the second token; above 130 it is opaque.
				tileBg = createTintedImage(0, getIntToken(line, 2), 16, 16);
				overlayOn = true;
			} else {
				overlayOn = false;
			}
			break;

		case 65:
			// Shake: faster frames and a wait until drawGameFrame ends it.
			frameDelay = 50;
			shakeTimer = 0;
			setScriptState(4);
			break;

		case 66:
			flashing = true;
			flashTick = 0;
			setScriptState(4);
			break;

		case 67:
			// Fade: gameState is set directly, so no images change, and the script waits for
			// updateGame.
			fadeMode = getIntToken(line, 1);
			fadeActive = true;
			fadeShown = false;
			fadeAlpha = 0;
			gameState = 4;
			setScriptState(4);
			break;

		case 69:
			try {
				if (musicOn) {
					bgm.stop();
					bgm.close();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Replaces the music with track N and plays it if music is on.
			bgmIndex = getIntToken(line, 1);
			bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid", MidiPlayer.MIME_TYPE, true);
			if (musicOn) {
				bgm.play();
			}
			break;

		case 70:
			weather = getIntToken(line, 1);
			break;

		case 71:
			// Place choice: hides the system key hint and waits for handlePlaceKey.
			showArrow = false;
			switchState(8, 4, true, true);
			setScriptState(4);
			break;

		case 73:
			// Jumps back to the line marked by command 74, and runScript's increment resumes right
			// after that marker; a mark at index 5 and this command at index 9 resume at 6.
			commandPointer = savedCommandPointer;
			break;

		case 74:
			savedCommandPointer = commandPointer;
			break;

		case 75:
			// Verify page: sms starts at 0 and the keys decide it in handleSmsKey.
			setVariable("sms", 0);
			verifyLabel = getToken(line, 1);
			verifyLines = wrapText(getToken(line, 2), screenWidth - 30);
			verifyLeft = getToken(line, 3);
			verifyRight = getToken(line, 4);
			switchState(15, 4, false, true);
			setScriptState(4);
			break;

		case 76:
			// true resets the save to a new game at /start.s in /co.pak; saveResult is cleared so
			// no toast shows, and input is unlocked here because saveGame locks it and no toast
			// will clear it.
			if (getToken(line, 1).compareTo("true") == 0) {
				packPath = "/co.pak";
				bgmIndex = 0;
				savedCmdPos = -1;
				scriptPath = "/start.s";
				currentPack = new CompressedResources("/co.pak", true);
				saveGame();
				saveResult = -1;
			}
			inputLocked = false;
			switchState(2, 4, true, true);
			break;

		case 77:
			titleText = getToken(line, 1);
			break;

		case 78:
			if (musicOn) {
				bgm.stop();
				bgm.close();
			}
			// End of a gallery replay: restore the story snapshot, rebuild the music, reopen the
			// saved pack and return to the grid, whose images were kept when the replay started.
			replaying = false;
			loadCgProgress();
			if (musicOn) {
				bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid", MidiPlayer.MIME_TYPE, true);
				bgm.play();
			} else {
				bgm = new MidiPlayer("/mid/bg" + bgmIndex + ".mid", MidiPlayer.MIME_TYPE, true);
			}
			savedPackPath = packPath;
			savedScriptPath = scriptPath;
			currentPack = new CompressedResources(packPath, true);
			switchState(13, 4, false, true);
			break;

		case 79:
			// Raises the unlock count of side 1 or of the other side to at least the given number
			// and persists it; a smaller number leaves it unchanged.
			int limit = getIntToken(line, 2);
			if (getIntToken(line, 1) == 1) {
				if (unlockedA < limit) {
					unlockedA = limit;
				}
			} else {
				if (unlockedB < limit) {
					unlockedB = limit;
				}
			}
			saveSendTimes();
			break;

		case 80:
			// Copies two script variables into the persisted fields and saves them.
			select1Id = getVariableValue("select1_ID");
			interlude = getVariableValue("Interlude");
			saveSendTimes();
			break;

		}
		return true;
	}

	/**
	 * Runs the line at commandPointer and advances past it, plus skipCount further lines, but only
	 * while scriptState is 3; once the pointer leaves the list the script ends with state 5 and an
	 * empty list.
	 */
	public final void runScript() {
		if (commandList == null) {
			return;
		}
		if (scriptState == 3) {
			// A pointer of -1 comes from switchScript when no save position is pending and
			// means start at the top.
			if (commandPointer == -1) {
				// Resets the pointer to the first line.
				commandPointer = 0;
			}
			if (commandPointer < commandList.size() && commandPointer >= 0) {
				System.out.println("command=" + commandList.elementAt(commandPointer));
				runScriptLine((String) commandList.elementAt(commandPointer));
				commandPointer++;
				while (skipCount > 0) {
					runScriptLine((String) commandList.elementAt(commandPointer));
					commandPointer++;
					skipCount--;
				}
			} else {
				scriptState = 5;
				commandList.removeAllElements();
				blockLength = 0;
			}
		}
	}

	/**
	 * Returns 0 for an empty string and -1 for text that is not a number.
	 */
	public static int parseInt(String s) {
		if (s.equals("") || s == null) {
			return 0;
		}
		try {
			return Integer.valueOf(s).intValue();
		} catch (Exception e1) {
			return -1;
		}
	}

	/**
	 * Returns the comma token with 1-based index after the three-character command number; a comma
	 * is appended so the last token ends like the others. For 00012,hello, index 1 is 12 and index
	 * 2 is hello. Errors print and give null.
	 */
	public final String getToken(String line, int index) {
		try {
			String trimmed = line.substring(3, line.length()).trim();
			return getPart(trimmed + ",", index, ",");
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * null when s has fewer separators than the token needs.
	 */
	public static String getPart(String s, int index, String sep) {
		int from = findTokenStart(s, index, sep);
		if (from == -1) {
			return null;
		}
		return s.substring(from, findTokenEnd(s, index, sep));
	}

	/**
	 * Position just after separator index-1, 0 for index 1, -1 when there are fewer separators; in
	 * 12,hello, index 2 starts at 3.
	 */
	public static int findTokenStart(String s, int index, String sep) {
		if (index == 1) {
			return 0;
		}
		int pos = 0;
		int count = 1;
		while (true) {
			int found = s.indexOf(sep, pos);
			count++;
			if (found == -1) {
				return -1;
			}
			pos = found + sep.length();
			if (count == index) {
				return pos;
			}
		}
	}

	/**
	 * Position of separator number index, or the end of s when there are fewer; in 12,hello, index
	 * 2 ends at 8.
	 */
	public static int findTokenEnd(String s, int index, String sep) {
		int count = 0;
		int pos = 0;
		while (true) {
			int found = s.indexOf(sep, pos);
			count++;
			if (found == -1) {
				return s.length();
			}
			if (count == index) {
				return found;
			}
			pos = found + sep.length();
		}
	}

	public void setPack(String path) {
		currentPack = new CompressedResources(path, true);
	}

	/**
	 * Marks the running script as ended, loads path, then sets the pointer to savedCmdPos; a value
	 * of -1 there is turned into 0 by runScript.
	 */
	public void switchScript(String path) {
		scriptState = 5;
		runScriptFrom(currentPack, path);
		commandPointer = savedCmdPos;
	}

	/**
	 * A missing token makes parseInt throw, which is caught here and gives 0.
	 */
	public final int getIntToken(String line, int index) {
		try {
			return parseInt(getToken(line, index));
		} catch (Exception e1) {
			e1.printStackTrace();
			return 0;
		}
	}

	/**
	 * Case-insensitive; returns the first matching index, or -1.
	 */
	public final int findVariable(String name) {
		for (int i = 0; i < variables.size(); i++) {
			if (((NamedValue) variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Overwrites the value, except that e9 adds to it; the name must be declared, since the found
	 * index is used directly.
	 */
	public void setVariable(String name, int value) {
		int index = findVariable(name);
		if (name.equals("e9")) {
			((NamedValue) variables.elementAt(index)).value += value;
		} else {
			((NamedValue) variables.elementAt(index)).value = value;
		}
	}

	/**
	 * Parses name, operator and number with the operator one of < = > !, searched in that list
	 * order rather than by position, and compares the variable's value with the number. For e1>3
	 * the first two are absent and > is at 2, so it tests e1 > 3; an unknown variable reads as 0.
	 */
	public final boolean evalCondition(String expr) {
		String[] ops = { "<", "=", ">", "!" };
		int opKind = 0;
		int opPos = 0;
		for (int i = 0; i < ops.length; i++) {
			opPos = expr.indexOf(ops[i]);
			if (opPos >= 0) {
				opKind = i;
				break;
			}
		}
		int left = getVariableValue(expr.substring(0, opPos));
		int right = parseInt(expr.substring(opPos + 1, expr.length()));
		if (opPos < 0) {
			return false;
		}
		switch (opKind) {

		case 0:
			return left < right;

		case 1:
			return left == right;

		case 2:
			return left > right;

		case 3:
			return left != right;
		}
		return true;
	}

	/**
	 * Case-insensitive lookup; 0 when the table does not exist yet or the name is not declared.
	 */
	public static final int getVariableValue(String name) {
		if (variables == null) {
			return 0;
		}
		for (int i = 0; i < variables.size(); i++) {
			NamedValue entry = (NamedValue) variables.elementAt(i);
			if (entry.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return entry.value;
			}
		}
		return 0;
	}

	/**
	 * Opens a dialog: speaker from npcs[index], text wrapped to screenWidth-30 and joined into
	 * two-line pages, then state 5 with the script waiting.
	 */
	private void showSay(int index, String text) {
		lineIndex = 0;
		revealCount = 0;
		speakerName = npcs[index].nameText;
		dialogLines = joinLines(wrapText(text, screenWidth - 30), 2);
		switchState(5, 4, true, true);
		setScriptState(4);
	}

	/**
	 * Colour codes 1 to 3 set textColor and other codes keep the previous one; U places the text
	 * at the top, C centres three lines, D puts it in the dialog box like a say.
	 */
	private void showMessage(String text, int colorCode, String align) {
		lineIndex = 0;
		revealCount = 0;
		switch (colorCode) {

		case 1:
			textColor = 10395;
			break;

		case 2:
			textColor = 13408512;
			break;

		case 3:
			textColor = 5701632;
			break;
		}
		String[] parts = wrapText(text, screenWidth - 30);
		messageLines = joinLines(parts, 2);
		if (align.compareTo("U") == 0) {
			textY = 10;
		} else if (align.compareTo("C") == 0) {
			textY = (screenHeight - lineHeight * 3) >> 1;
		} else if (align.compareTo("D") == 0) {
			textY = screenHeight - sayBg.getHeight() + 5 + fontHeight;
		}
		switchState(6, 4, true, true);
		setScriptState(4);
	}

	/**
	 * Loads the map image, the title bar once on tall screens, and for map 1 the three layer
	 * images with their starting offsets and speeds.
	 */
	private void loadMap(int mapNo) {
		try {
			mapImage = Image.createImage("/map/map" + mapNo + ".png");
			if (screenHeight >= 320 && titleBg == null) {
				titleBg = Image.createImage("/title.png");
				titleHeight = titleBg.getHeight();
			}
			if (mapNo == 1) {
				mapLayers = new Image[3];
				scrollSpeeds = new int[4];
				scrollSpeeds[3] = 1;
				scrollSpeeds[2] = 1;
				scrollSpeeds[1] = 1;
				scrollSpeeds[0] = 1;
				scrollOffsets = new int[4];
				scrollOffsets[0] = 49;
				scrollOffsets[1] = 35;
				scrollOffsets[2] = 37;
				scrollOffsets[3] = 67;
				try {
					mapLayers[0] = Image.createImage("/map/suny1.png");
					mapLayers[1] = Image.createImage("/map/suny2.png");
					mapLayers[2] = Image.createImage("/map/suny3.png");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Splits at every comma, keeping empty parts: a,b, gives a, b and an empty string, and text
	 * without commas gives a one-element array.
	 */
	private String[] splitList(String text) {
		char[] chars = text.toCharArray();
		int commas = 0;
		int from = 0;
		int pos = 0;
		int idx = 0;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == ',') {
				commas++;
			}
		}
		String[] parts;
		if (commas > 0) {
			parts = new String[commas + 1];
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == ',') {
					parts[idx] = text.substring(from, i);
					idx++;
					from = i + 1;
				}
			}
			parts[idx] = text.substring(from, chars.length);
		} else {
			parts = new String[] { text };
		}
		return parts;
	}

	/**
	 * Builds mainSprite from the NPC row spriteNo: imageList is the comma list of image paths and
	 * dataPath the frame data path.
	 */
	private void loadSprite(int spriteNo) {
		// Sprites 13 and 14 stand further right; the second test reads spriteId, which every
		// caller passes in, so it equals spriteNo.
		if (spriteNo == 13) {
			spriteX = 85;
			if (screenHeight <= 240) {
				spriteY = 133;
			} else {
				spriteY = 190;
			}
		} else if (spriteId == 14) {
			spriteX = 85;
			if (screenHeight <= 240) {
				spriteY = 133;
			} else {
				spriteY = 190;
			}
		} else {
			if (screenHeight <= 240) {
				spriteX = 80;
				spriteY = 110;
			} else {
				spriteX = 35;
				spriteY = 150;
			}
		}
		// npcs must already be loaded by loadNpcData, and spriteNo must be below its length.
		String[] paths = splitList(npcs[spriteNo].imageList);
		String dataPath = npcs[spriteNo].dataPath;
		mainSprite = new SpriteAnimation(paths, dataPath, null);
	}

	/**
	 * Each record calls readHeader in index order while BinaryReader still holds npc.dat and then
	 * takes its row of strings; the reader is released only after the last one.
	 */
	public void loadNpcRecords(int count, String[][] rows) {
		npcs = new HeaderRecord[count];
		for (int i = 0; i < npcs.length; i++) {
			npcs[i] = new HeaderRecord();
			npcs[i].readHeader();
			npcs[i].setParams(rows[i]);
		}
		BinaryReader.release();
	}

	/**
	 * Writes story position, scene and music into record 1 of the save store, replacing it if
	 * present; the order must match loadGame and loadCgProgress. Success and failure both lock
	 * input and set saveResult, which drawSettings shows as a toast that unlocks input.
	 */
	public static void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeUTF(packPath);
			data.writeUTF(scriptPath);
			data.writeInt(savedCmdPos);
			data.writeBoolean(mapEnabled);
			data.writeInt(mapId);
			data.writeInt(weather);
			data.writeUTF(titleText);
			data.writeBoolean(spriteShown);
			data.writeInt(spriteId);
			data.writeInt(spriteFrame);
			data.writeInt(bgmIndex);
			RecordStore store = RecordStore.openRecordStore("Firstlove", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes.toByteArray(), 0,
						bytes.toByteArray().length);
			} else {
				store.addRecord(bytes.toByteArray(), 0,
						bytes.toByteArray().length);
			}
			bytes.close();
			data.close();
			store.closeRecordStore();
			saveResult = 1;
			inputLocked = true;
		} catch (Exception e1) {
			saveResult = 2;
			inputLocked = true;
			e1.printStackTrace();
		}
	}

	/**
	 * Reads the fields in saveGame's order; without a record it sets new-game defaults. A failure
	 * partway leaves the fields read before it changed.
	 */
	public static void loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("Firstlove", true);
			if (store.getNumRecords() <= 0) {
				bgmIndex = 0;
				savedCmdPos = -1;
				scriptPath = "/start.s";
				packPath = "/co.pak";
				weather = 0;
				store.closeRecordStore();
				return;
			}
			byte[] record = store.getRecord(1);
			ByteArrayInputStream bytes = new ByteArrayInputStream(record);
			DataInputStream data = new DataInputStream(bytes);
			packPath = data.readUTF();
			scriptPath = data.readUTF();
			savedCmdPos = data.readInt();
			mapEnabled = data.readBoolean();
			mapId = data.readInt();
			weather = data.readInt();
			titleText = data.readUTF();
			spriteShown = data.readBoolean();
			spriteId = data.readInt();
			spriteFrame = data.readInt();
			bgmIndex = data.readInt();
			bytes.close();
			data.close();
			store.closeRecordStore();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Persists the send count, both unlock counts and the two story variables in a store of their
	 * own.
	 */
	public static void saveSendTimes() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1 = new DataOutputStream(stream);
			stream1.writeInt(sendCount);
			stream1.writeInt(unlockedA);
			stream1.writeInt(unlockedB);
			stream1.writeInt(select1Id);
			stream1.writeInt(interlude);
			RecordStore store = RecordStore.openRecordStore("FirstloveSendTimes", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
			} else {
				store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
			}
			stream.close();
			stream1.close();
			store.closeRecordStore();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Called from the constructor before anything reads these values; with no record the defaults
	 * stay.
	 */
	public static void loadSendTimes() {
		try {
			RecordStore store = RecordStore.openRecordStore("FirstloveSendTimes", true);
			if (store.getNumRecords() <= 0) {
				store.closeRecordStore();
				return;
			}
			byte[] record = store.getRecord(1);
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream stream1 = new DataInputStream(stream);
			sendCount = stream1.readInt();
			unlockedA = stream1.readInt();
			unlockedB = stream1.readInt();
			select1Id = stream1.readInt();
			interlude = stream1.readInt();
			stream.close();
			stream1.close();
			store.closeRecordStore();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Same layout as saveGame in its own store, written before the gallery so a replay, which
	 * changes packPath and scriptPath, leaves the story save alone.
	 */
	public static void saveCgProgress() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeUTF(packPath);
			data.writeUTF(scriptPath);
			data.writeInt(savedCmdPos);
			data.writeBoolean(mapEnabled);
			data.writeInt(mapId);
			data.writeInt(weather);
			data.writeUTF(titleText);
			data.writeBoolean(spriteShown);
			data.writeInt(spriteId);
			data.writeInt(spriteFrame);
			data.writeInt(bgmIndex);
			RecordStore store = RecordStore.openRecordStore("FirstloveCG", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
			} else {
				store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
			}
			bytes.close();
			data.close();
			store.closeRecordStore();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Restores the gallery snapshot in saveGame's field order; with no record nothing changes.
	 */
	public static void loadCgProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("FirstloveCG", true);
			if (store.getNumRecords() <= 0) {
				store.closeRecordStore();
				return;
			}
			byte[] record = store.getRecord(1);
			ByteArrayInputStream bytes = new ByteArrayInputStream(record);
			DataInputStream data = new DataInputStream(bytes);
			packPath = data.readUTF();
			scriptPath = data.readUTF();
			savedCmdPos = data.readInt();
			mapEnabled = data.readBoolean();
			mapId = data.readInt();
			weather = data.readInt();
			titleText = data.readUTF();
			spriteShown = data.readBoolean();
			spriteId = data.readInt();
			spriteFrame = data.readInt();
			bgmIndex = data.readInt();
			bytes.close();
			data.close();
			store.closeRecordStore();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * When the app is hidden, music is stopped and dropped, the current state remembered and the
	 * pause screen shown; wasHidden holds the loading screen until the player returns.
	 */
	public void hideNotify() {
		if (gameState != 16) {
			wasHidden = true;
			if (musicOn) {
				bgm.stop();
				bgm.close();
				bgm = null;
			}
			savedState = gameState;
			gameState = 16;
		}
	}

	/**
	 * Returning from the pause screen is left to keyPressed and pointerPressed.
	 */
	public void showNotify() {
		if (gameState == 16) {
		}
	}

	/**
	 * Loads bg.png and logo0 to logo8 from splashPath and restarts the splash timer.
	 */
	public static void loadLogoImages() {
		try {
			splashTick = 0;
			splashBg = Image.createImage(splashPath + "/bg.png");
			for (int i = 0; i < splashLogos.length; i++) {
				splashLogos[i] = Image.createImage(splashPath + "/logo" + i
						+ ".png");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * One frame of the splash: ticks 0 to 9 show logos 0 to 2, tick 10 dips them, ticks 11 to 29
	 * cycle images 5 to 7 in the three slots, ticks 30 to 32 settle the slots one by one on images
	 * 8, 3 and 4, and they stay until tick 59. Past 60 the music starts if on and the menu opens.
	 */
	public void drawSplash(Graphics graphics) {
		if (splashTick > 60) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int originX = 0;
		int originY = 0;
		int logoX = 36;
		int logoY = 103;
		if (splashBg != null) {
			originX = ((screenWidth - splashBg.getWidth()) / 2);
			originY = ((screenHeight - splashBg.getHeight()) / 2);
			graphics.drawImage(splashBg, originX, originY, 0);
		}
		if (splashLogos != null && splashLogos[0] != null
				&& splashLogos[1] != null && splashLogos[2] != null) {
			if (splashTick < 10) {
				for (int i = 0; i < 3; i++) {
					graphics.drawImage(splashLogos[i], originX + logoX + i
							* 52, originY + logoY, 3);
				}
			} else if (splashTick >= 10 && splashTick < 11) {
				for (int i = 0; i < 3; i++) {
					graphics.drawImage(splashLogos[i], originX + logoX + i
							* 52, originY + 112, 3);
				}
			} else if (splashTick >= 11 && splashTick < 30) {
				graphics.drawImage(splashLogos[5 + (splashTick % 3)],
						originX + 35 + 0, originY + logoY, 3);
				graphics.drawImage(splashLogos[5 + ((splashTick + 1) % 3)],
						originX + 35 + 52, originY + logoY, 3);
				graphics.drawImage(splashLogos[5 + ((splashTick + 2) % 3)],
						originX + 35 + 104, originY + logoY, 3);
			} else if (splashTick >= 30 && splashTick < 31) {
				graphics.drawImage(splashLogos[8], originX + logoX + 0,
						originY + 98, 3);
				graphics.drawImage(splashLogos[5 + ((splashTick + 1) % 3)],
						originX + 35 + 52, originY + logoY, 3);
				graphics.drawImage(splashLogos[5 + ((splashTick + 2) % 3)],
						originX + 35 + 104, originY + logoY, 3);
			} else if (splashTick >= 31 && splashTick < 32) {
				graphics.drawImage(splashLogos[8], originX + logoX + 0,
						originY + logoY, 3);
				graphics.drawImage(splashLogos[3], originX + logoX + 52,
						originY + 98, 3);
				graphics.drawImage(splashLogos[5 + ((splashTick + 2) % 3)],
						originX + 35 + 104, originY + logoY, 3);
			} else if (splashTick >= 32 && splashTick < 33) {
				graphics.drawImage(splashLogos[8], originX + logoX + 0,
						originY + logoY, 3);
				graphics.drawImage(splashLogos[3], originX + logoX + 52,
						originY + logoY, 3);
				graphics.drawImage(splashLogos[4], originX + logoX + 104,
						originY + 98, 3);
			} else if (splashTick >= 33 && splashTick < 60) {
				graphics.drawImage(splashLogos[8], originX + logoX + 0,
						originY + logoY, 3);
				graphics.drawImage(splashLogos[3], originX + logoX + 52,
						originY + logoY, 3);
				graphics.drawImage(splashLogos[4], originX + logoX + 104,
						originY + logoY, 3);
			}
		}
		splashTick++;
		if (splashTick > 60) {
			splashTick = 0;
			if (musicOn) {
				bgm.play();
			}
			switchState(2, 100, true, true);
		}
	}
}
