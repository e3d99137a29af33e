/*
 * Full-screen prompt that asks whether to turn music on, with a yes label at the left and a no
 * label at the right. Key -6 or -7 stores the answer in the shared MusicPlayer's musicEnabled
 * flag. It then pops this layer and pushes and shows a new main menu.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class SoundSettingScreen extends Screen {

	/**
	 * 标题
	 */
	private char[] title;
	/**
	 * 确认
	 */
	private char[] yesLabel;
	private int yesX;
	/**
	 * 取消
	 */
	private char[] noLabel;
	private int noX;
	/**
	 * 标签Y坐标
	 */
	private int labelY;
	private FontRenderer textRenderer;
	private MusicPlayer settings;

	public SoundSettingScreen() {
		super.visible = true;
		settings = MusicPlayer.getInstance();
		title = "关闭音乐可以提高游戏流畅度&是否开启音乐？".toCharArray();
		yesLabel = "是".toCharArray();
		noLabel = "否".toCharArray();
		textRenderer = FontRenderer.getInstance();
		labelY = 176 + 31;
		yesX = 1 + 1;
		// Right-aligns the no label so it ends 2 pixels left of x = 176, mirroring yesX's 2-pixel
		// left margin.
		noX = 176 - 1 - 1 - textRenderer.charsWidth(noLabel);
	}

	public final void paint(Graphics g) {
		GraphicsUtil.clear(g, 0);
		g.setColor(0xFFFFFF);
		GraphicsUtil.drawText(g, title, 60, 170);
		SoundSettingScreen scr = this;
		scr.textRenderer.drawChars(g, scr.yesLabel, 0, scr.yesLabel.length, scr.yesX,
				scr.labelY);
		scr.textRenderer.drawChars(g, scr.noLabel, 0, scr.noLabel.length, scr.noX,
				scr.labelY);
	}

	/**
	 * Only codes -6 and -7 act; every other key is ignored and the prompt stays up.
	 */
	public final void keyPressed(int cmd) {
		switch (cmd) {
		// -6: 是

		case -6: {
			SoundSettingScreen scr = this;
			// The two branches differ only in the flag value they store.
			Clock.popLayer();
			MusicPlayer settings = scr.settings;
			settings.musicEnabled = true;
			MainMenuScreen menu;
			Clock.pushLayer(menu = new MainMenuScreen());
			menu.onShow();
		}
			break;
		// -7: 否
		case -7: {
			SoundSettingScreen scr = this;
			Clock.popLayer();
			MusicPlayer settings = scr.settings;
			settings.musicEnabled = false;
			MainMenuScreen menu;
			Clock.pushLayer(menu = new MainMenuScreen());
			menu.onShow();
		}
			break;

		default:
			break;
		}
	}

}
