/*
 * Runs the title menu: update spreads loading over several frames behind a LoadingScreen layer,
 * then scrolls the background each frame. paint draws the gradient, sprite, tile layers, mirrored
 * logos and the current menu label, plus a panel when menuActive is set. keyPressed routes keys to
 * the open panel, the shared DialogBox or menu navigation. Choices needing confirmation store a
 * code in dialog.value before showing a yes/no prompt, and resume reads that code to start or load
 * the game.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Screen implements DialogHost {

	private boolean needsInit = true;
	/**
	 * Counts 0 to 4 across update calls; loading is finished only after the call that sees 4.
	 */
	private int initStep = 0;
	private DialogBox dialog;
	/**
	 * Indexes 0 to 5 select menuItems; 10 is the link entry, shown with linkName instead.
	 */
	private int menuIndex;
	/**
	 * While set, keys go to the panel for menuIndex instead of moving through the menu.
	 */
	private boolean menuActive;
	private String[] menuItems = {
		"新游戏", "继续游戏", "设置",
		"帮助", "关于", "退出游戏"
	};
	private int scrollIndex;
	private FontRenderer fontRenderer;
	private MusicPlayer musicPlayer;
	private Image[] tileImages; // 背景瓦片图
	/**
	 * Per-layer scroll in pixels, advanced by tileSpeeds and wrapped at the first tile's width.
	 */
	private int[] tileOffsets = {0, 0, 0};
	private int[] tileSpeeds = {2, 1, 1};
	private Image logoImage;
	/**
	 * One-frame nudges set by left and right keys; paint clears them after drawing.
	 */
	private int logoOffsetX = 0;
	private int logoShift = 0;
	private int animPhase = 0; // animation toggle
	private Sprite bgSprite;
	private int exitCount;
	private char[] initPrompt;
	private char[] openLabel;
	private char[] closeLabel;
	private char[] cancelLabel;
	private boolean hasPlatformLink = false;
	private char[] linkPrompt = null;
	private String linkName = null;

	public MainMenuScreen() {
		this.visible = true;
		// The dialog is a shared instance, so this screen registers itself as its listener; update
		// registers it again on every loading call.
		this.dialog = DialogBox.getInstance();
		this.dialog.listener = this;
	}

	/**
	 * Restarts staged loading behind a loading layer; update pops that layer once initStep reaches
	 * 4.
	 */
	public final void onShow() {
		LoadingScreen loading = new LoadingScreen();
		Clock.pushLayer(loading);
		this.needsInit = true;
	}

	/**
	 * Only dialog codes 13 and 6 act here; any other value leaves the menu unchanged.
	 */
	public final void resume() {
		if (this.dialog.value == 13) {// new game confirm
			if (Game.screen == null) {
				Game.screen = new GameScreen();
			}
			this.menuActive = false;
			GameScreen.resetEventFlags();
			// Images are released before this layer is popped and the game screen pushed, and
			// startGame runs only once that screen is on the stack.
			releaseImages();
			Clock.popLayer();
			Clock.pushLayer(Game.screen);
			Game.screen.startGame();
		} else if (this.dialog.value == 6) {// load save confirm
			releaseImages();
			Clock.popLayer();
			GameScreen gs = new GameScreen();
			gs.gameState = 3;
			Clock.pushLayer(gs);
			Game.screen = gs;
			gs.startNewGame();
		}
	}

	@Override
	public DialogListener getItem() {
		return null;
	}

	/**
	 * paint and animateBackground read tileImages, so this runs only as the menu hands over to a
	 * game screen.
	 */
	private void releaseImages() {
		Bootstrap loader = Bootstrap.getInstance();
		loader.releaseImage(this.logoImage);
		Image[] tiles = this.tileImages;
		for (int l = 0; l < tiles.length; l++) {
			loader.releaseImage(tiles[l]);
		}
		this.tileImages = null;
		this.bgSprite.dispose();
	}

	public final void paint(Graphics g) {
		GraphicsUtil.clear(g, 0);
		// draw gradient background
		g.setColor(0x1C162E);
		g.fillRect(0, 27, 176, 7);
		g.setColor(0x2F1D4D);
		g.fillRect(0, 34, 176, 9);
		g.setColor(0x593678);
		g.fillRect(0, 43, 176, 26);

		// draw background sprite
		this.bgSprite.paint(g, 0, 0);

		// draw tiled background layers
		int tileW = this.tileImages[0].getWidth();
		// One extra column on each side keeps the strip covering the screen while it scrolls: with
		// a 32-pixel tile this draws 7 columns from offset-32 to offset+192, enough for any offset
		// from 0 to 31.
		int tileCount = 176 / tileW + 2;
		int[] tileY = {27, 33, 41};
		// Layers are drawn from last to first, so layer 0 ends on top; their top edges sit at 193,
		// 187 and 179.
		for (int layer = this.tileImages.length - 1; layer >= 0; layer--) {
			for (int col = 0; col < tileCount; col++) {
				int tx = this.tileOffsets[layer] + col * tileW - tileW;
				g.drawImage(this.tileImages[layer], tx, 220 - tileY[layer], 0);
			}
		}

		int textW = FontRenderer.font.charsWidth("QQ游戏中心".toCharArray(), 0, 6);
		// (176 - textW) >> 1 is where the fixed label would start if centred, and the logo sits 10
		// pixels left of that; with textW 72 and a 20-pixel logo, x is 22 and the transformed copy
		// lands at 176 - 22 - 20 = 134, mirroring it.
		int logoLeftX = (176 - textW >> 1) - this.logoImage.getWidth() - 10;
		g.drawImage(this.logoImage, this.logoOffsetX + logoLeftX, 190, 0);
		GraphicsUtil.drawTransformed(g, this.logoImage, 0, 0, this.logoImage.getWidth(), this.logoImage.getHeight(),
				3, 176 - logoLeftX - this.logoImage.getWidth() + this.logoShift, 190, 0);
		this.logoOffsetX = 0;
		this.logoShift = 0;

		// Centres the label text vertically against the logo image.
		int textY = 190 + (this.logoImage.getHeight() - FontRenderer.font.getHeight() >> 1);
		char[] textChars;
		if (this.menuIndex == 10) {
			textChars = this.linkName.toCharArray();
		} else {
			textChars = this.menuItems[this.menuIndex].toCharArray();
		}
		int textX = 176 - FontRenderer.font.charsWidth(textChars, 0, textChars.length) >> 1;
		this.fontRenderer.drawText(g, textChars, 0, textChars.length, textX, textY, 9437176, 0);

		// Only indexes 2, 3, 4 and 10 have a panel here.
		if (this.menuActive) {
			switch (this.menuIndex) {
				case 2 :
					paintHud(g);
					String optPrompt = new String(this.initPrompt);
					int promptX = 176 - FontRenderer.font.stringWidth(optPrompt) >> 1;
					g.setColor(15985094);
					g.drawString(optPrompt, promptX, 42, 0);
					paintOptions(g, this.openLabel, this.closeLabel, 180);
					break;
				case 10 :
					paintHud(g);
					paintText(g, this.linkPrompt);
					// With a platform link, number badges replace the 开启 and 取消 labels.
					if (this.hasPlatformLink) {
						paintIndicator(g, 0, 1, 180);
					} else {
						paintOptions(g, this.openLabel, this.cancelLabel, 180);
					}
					break;
				case 3 :
					paintHud(g);
					paintText(g, Game.guideText);
					break;
				case 4 :
					paintHud(g);
					paintText(g, Game.infoText);
					break;
			}
		}
		if (this.dialog.isActive()) {
			this.dialog.paint(g);
		}
	}

	private final void paintHud(Graphics g) {
		this.dialog.drawFrameColored(g, 4, 15, 170, 164, 0);
	}

	/**
	 * animPhase flips every call and the last layer moves only when it is 1, so per update layer 0
	 * moves 2 pixels, layer 1 moves 1, and layer 2 moves 1 every second update.
	 */
	private void animateBackground() {
		this.animPhase = (this.animPhase == 0 ? 1 : 0);
		for (int l = 0; l < this.tileImages.length; l = l + 1) {
			if ((l == this.tileImages.length - 1) && (this.animPhase == 0)) {
				break;
			}
			int offset = this.tileOffsets[l] += this.tileSpeeds[l];
			// All layers wrap at the first image's width: with width 32, layer 0 goes 0, 2, ...
			// 30, then 32 resets to 0.
			if (offset >= this.tileImages[0].getWidth()) {
				this.tileOffsets[l] = 0;
			}
		}
	}

	public final void update() {
		if (this.needsInit) {
			// Case 0 has no break, so the first call stops music, runs Clock.initGame and also
			// does the case 1 loading; calls with initStep 1, 2 and 3 run their own case, and the
			// call with initStep 4 matches none and finishes below.
			switch (this.initStep) {
				case 0 :
					MusicPlayer.getInstance().stop();
					Clock.initGame();
				case 1 :
					Game.player = null;
					if (Game.screen != null) {
						Game.screen.resetState();
					}
					Game.screen = new GameScreen();
					Bootstrap bs = Bootstrap.getInstance();
					ResourceLoader loader = ResourceLoader.getInstance();
					this.logoImage = bs.loadImage((short) 52);
					this.tileImages = new Image[3];
					for (int i = 0; i < this.tileImages.length; i = i + 1) {
						this.tileImages[i] = bs.loadImage((short) (49 + i));
					}
					this.bgSprite = new Sprite();
					loader.loadSprite((short) 25, this.bgSprite);
					this.bgSprite.x = 93;
					this.bgSprite.y = 86;
					FontRenderer.font.stringWidth("QQ游戏中心");
					break;
				case 2 :
					this.fontRenderer = FontRenderer.getInstance();
					this.musicPlayer = MusicPlayer.getInstance();
					this.initPrompt = "是否开启音乐?".toCharArray();
					this.openLabel = "开启".toCharArray();
					this.closeLabel = "关闭".toCharArray();
					this.cancelLabel = "取消".toCharArray();
					this.linkName = Game.defaultLinkName;
					// When the platform supplies a desktop link, its name replaces the default in
					// the label and in the prompt built below.
					this.hasPlatformLink = Game.cost.isDesktopLink();
					if (this.hasPlatformLink) {
						this.linkName = Game.cost.desktopLinkName();
					}
					StringBuffer sb = new StringBuffer();
					sb.append("是否登录“");
					sb.append(this.linkName);
					sb.append("”？会自动打开网络链接，");
					sb.append("是否确定？");
					this.linkPrompt = sb.toString().toCharArray();
					break;
				// Steps run once each for initStep 0 to 3. Step 3 reads the save, which step 4's
				// hasSaveData check needs.
				case 3 :
					Game.initSave();
					break;
			}
			if (this.initStep < 4) {
				this.initStep = this.initStep + 1;
			} else {
				// With a save present, the menu opens on 继续游戏.
				if (Game.hasSaveData()) {
					this.menuIndex = 1;
				}
				this.needsInit = false;
				MusicPlayer.getInstance().play("main.mid");
				Clock.popLayer();
			}
			this.dialog.listener = this;
			return;
		}
		// After loading, each update scrolls the background and advances any open dialog.
		animateBackground();
		if (this.dialog.isActive()) {
			this.dialog.update();
		}
	}

	/**
	 * A negative x skips the left badge; the right badge always gets 1 and 125.
	 */
	private final void paintIndicator(Graphics g, int x, int y, int baseY) {
		if (x >= 0) {
			this.dialog.drawNumberBadge(g, x, 9, baseY);
		}
		this.dialog.drawNumberBadge(g, 1, 125, baseY);
	}

	/**
	 * A null label skips that side; left labels go at 9 and right labels at 125, matching the soft
	 * keys read in keyPressed.
	 */
	private final void paintOptions(Graphics g, char[] left, char[] right, int baseY) {
		if (left != null) {
			this.dialog.drawLabel(g, left, 9, baseY);
		}
		if (right != null) {
			this.dialog.drawLabel(g, right, 125, baseY);
		}
	}

	private final void paintText(Graphics g, char[] text) {
		if (text == null) {
			paintIndicator(g, -1, 1, 180);
			return;
		}
		// The clip confines the marquee to the text box, and resetting it to the full 176 by 220
		// screen lets the indicator and dialog draw outside it.
		g.setClip(10, 22, 156, 150);
		g.setColor(16777215); // white
		this.dialog.drawMarquee(g, text, 10, 22, 156, 150);
		g.setClip(0, 0, 176, 220);
		paintIndicator(g, -1, 1, 180);
	}

	/**
	 * An open panel takes keys first, and an active dialog inside it takes them before the panel;
	 * with no panel, an active dialog still takes keys before menu navigation.
	 */
	public final void keyPressed(int keyCode) {
		if (this.menuActive) {
			if (this.dialog.isActive()) {
				this.dialog.handleKey(keyCode);
				return;
			}
			switch (this.menuIndex) {
				case 4 :
					handleSoftKey(keyCode);
					break;
				case 2 :
					switch (keyCode) {
						// -7 matches the 关闭 label on the right and -6 the 开启 label on the left;
						// both close the panel.
						case -7 :
							this.musicPlayer.musicEnabled = false;
							this.menuActive = false;
							break;
						case -6 :
							this.musicPlayer.musicEnabled = true;
							this.menuActive = false;
							break;
					}
					break;
				case 3 :
					handleSoftKey(keyCode);
					break;
				case 1 :
					switch (keyCode) {
						// The negated char literals are the key codes -1, -2, -5, -6 and -7
						// alongside the digit keys.
						case -'\001' :
						case '2' :
							{ // up key
								if (this.scrollIndex > 0) {
									this.scrollIndex = this.scrollIndex - 1;
								}
							}
							break;
						case -'\002' :
						case '8' :
							{ // down key
								// scrollIndex stays within 0 to 2.
								if (this.scrollIndex < 2) {
									this.scrollIndex = this.scrollIndex + 1;
								}
							}
							break;
						case '5' :
						case -'\005' :
						case -'\006' :
							{ // fire key
								char[] msg = "没有存档".toCharArray();
								this.dialog.showMessage(msg);
							}
							break;
						case -'\007' :
							this.menuActive = false;
							break;
					}
					break;
				case 10 :
					switch (keyCode) {
						// Returns at once, as openPlatformLink may already have stopped the canvas
						// loop.
						case -'\006' :
							openPlatformLink();
							return;
						case -'\007' :
							if (this.hasPlatformLink) {
								this.menuActive = false;
								break;
							} else {
								// Without a platform link this prompt comes from 退出游戏, so the
								// right soft key quits without opening the link.
								Game.canvas.running = false;
								break;
							}
					}
					break;
			}
		} else if (this.dialog.isActive()) {
			this.dialog.handleKey(keyCode);
		} else {
			// With a platform link, right moves 0, 1, 2, 3, 4, 10, 5 and wraps to 0, and left
			// walks the same order back, since 5 minus 1 maps to 10 and 10 minus 1 maps to 4;
			// without one it cycles 0 to 5.
			switch (keyCode) {
				case -4 :
				case '6' :
					this.menuIndex = this.menuIndex + 1;
					if (this.hasPlatformLink && (this.menuIndex == 5)) {
						this.menuIndex = 10;
					} else if (this.hasPlatformLink && (this.menuIndex == 11)) {
						this.menuIndex = 5;
					} else if ((this.hasPlatformLink) && (this.menuIndex > 6)) {
						this.menuIndex = 0;
					} else if (this.menuIndex >= 6) {
						this.menuIndex = 0;
					}
					this.logoShift = 2;
					break;
				case -3 :
				case '4' :
					this.menuIndex = this.menuIndex - 1;
					if (this.hasPlatformLink && (this.menuIndex == 4)) {
						this.menuIndex = 10;
					} else if ((this.hasPlatformLink) && (this.menuIndex == 9)) {
						this.menuIndex = 4;
					} else if (this.menuIndex < 0) {
						this.menuIndex = 5;
					}
					this.logoOffsetX = -2;
					break;
				case -5 :
				case '5' :
					switch (this.menuIndex) {
						// Code 6 is stored before the prompt so resume can load the save once it
						// is confirmed.
						case 1 :
							if (!Game.hasSaveData()) {
								char[] msg = "没有存档".toCharArray();
								this.dialog.showMessage(msg);
							} else {
								this.dialog.value = 6;
								char[] q = "是否读取存档?".toCharArray();
								this.dialog.showYesNo(q);
							}
							break;
						case 0 :
							if (Game.hasSaveData()) {
								this.menuActive = true;
								char[] q = "开始新游戏将会覆盖原有数据。是否重新开始?".toCharArray();
								this.dialog.showYesNo(q);
								// The value is set after showYesNo, which suggests showYesNo may
								// reset it. resume reacts to 13.
								this.dialog.value = 13;
							} else {
								// With no save to overwrite, the game starts directly, by the same
								// steps resume uses for code 13.
								if (Game.screen == null) {
									Game.screen = new GameScreen();
								}
								GameScreen.resetEventFlags();
								releaseImages();
								Clock.popLayer();
								Clock.pushLayer(Game.screen);
								Game.screen.startGame();
							}
							break;
						case 2 :
							this.menuActive = true;
							break;
						case 10 :
							this.menuIndex = 10;
							this.menuActive = true;
							this.dialog.resetScroll();
							break;
						case 4 :
							this.menuActive = true;
							this.dialog.resetScroll();
							break;
						case 3 :
							this.menuActive = true;
							this.dialog.resetScroll();
							break;
						case 5 :
							// Without a usable link URL, either null or the text "null", quitting
							// just stops the canvas loop; otherwise it first shows the link prompt
							// under index 10.
							if ((Game.linkUrl == null)
								|| (Game.linkUrl.equals("null"))) {
								Game.canvas.running = false;
								break;
							}
							this.menuIndex = 10;
							this.menuActive = true;
							this.dialog.resetScroll();
							break;
					}
					break;
			}
		}
	}

	/**
	 * A platform link is opened while the game keeps running; otherwise the loop is stopped before
	 * the plain URL is requested. Exceptions from platformRequest are caught and dropped.
	 */
	private final void openPlatformLink() {
		try {
			if (this.hasPlatformLink) {
				Game.midlet.platformRequest(Game.cost.desktopLink());
				return;
			}
			Game.canvas.running = false;
			Game.midlet.platformRequest(Game.linkUrl);
		} catch (Exception ex) {
		}
	}

	/**
	 * Only -7 acts, closing the panel and zeroing exitCount; the other listed keys fall into empty
	 * branches.
	 */
	private final void handleSoftKey(int keyCode) {
		switch (keyCode) {
			case -'\001' :
			case '2' :
				break;
			case -'\002' :
			case '8' :
				break;
			case '5' :
			case -'\005' :
			case -'\006' :
				break;
			case -'\007' :
				this.menuActive = false;
				this.exitCount = 0;
				break;
		}
	}

	/**
	 * Leaving while the new-game prompt is pending closes the menu panel.
	 */
	public final void pause() {
		if (this.dialog.value == 13) {
			this.menuActive = false;
		}
	}
}
