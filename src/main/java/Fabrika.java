/*
 * Serves as the MIDlet entry point and a shared static toolbox for the game: the constructor fills
 * the menu and info text tables and a pool of random numbers, and startApp builds the single
 * MainCanvas that the other methods later drive through the static Menu reference. pauseApp and
 * ExitToMenu move control between ConcertGame and the menus, setting MainCanvas flags before
 * asking for a repaint. loadImageRes reads a packed resource of images that are stored one after
 * another. A set of static Player fields plays background music, short effects and notes.
 * PlayMusic and PlaySound share LastTimeSoundPlay to decide when an effect may cut into the music.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Fabrika extends MIDlet {
	public static MainCanvas Menu;
	public static Fabrika Instance;
	public static Random Rnd;
	public static int CurRnd;
	public static int[] MasRnd;
	/**
	 * Holds 100 non-negative values taken from Rnd once in the constructor; nextInt hands them out
	 * in a fixed cycle.
	 */
	public static final long SHOW_LOGO_TIME = 4000;
	public static Image ImgFont;
	public static String[] MenuMain, MenuMainResume, MenuOption, MenuHelp,
			MenuRecords, Info, Info1, Help;

	public static final int LEFTTOP = Graphics.LEFT | Graphics.TOP;
	public static final int HCENTERVCENTER = Graphics.HCENTER | Graphics.VCENTER;
	public static final int RIGHTTOP = Graphics.RIGHT | Graphics.TOP;
	public static final String STR_SOUND_ON = "Звук включен";
	public static final String STR_SOUND_OFF = "Звук выключен";

	public static final String StrImageFolder = "/176/";
	public static final int SCREEN_W = 176;
	public static final int SCREEN_H = 208;
	public static final int PICT_W = 176;
	public static final int PICT_H = 208;

	public static final int D = 10;

	public static boolean loading = false;

	private static Player musicPlayer = null;
	private static Player notePlayer = null;
	private static Player sound1Player = null;
	private static Player sound2Player = null;
	private static Player sound3Player = null;
	private static Player sound4Player = null;

	public static final int SOUND_1 = 1;
	public static final int SOUND_2 = 2;
	public static final int SOUND_3 = 3;
	public static final int SOUND_4 = 4;

	public static long LastTimeSoundPlay = 0;

	public static void drawStringImage(Graphics g, String str, int x, int y,
			int color) {
		// Wraps the text within the full screen width of SCREEN_W pixels by handing the work to
		// TextBox.drawString.
		TextBox.drawString(g, str, x, y, SCREEN_W, color, 101);

	}

	public Fabrika() {
		super();

		Rnd = new Random();
		MasRnd = new int[100];
		for (int i = 0; i < MasRnd.length; i++) {
			MasRnd[i] = abs(Rnd.nextInt());

		}
		int i = 0;
		MenuMain = new String[6];
		MenuMain[i++] = "Играть";
		// Uses the same text as STR_SOUND_ON, so this entry starts in the sound-on state.
		MenuMain[i++] = "Звук включен";
		MenuMain[i++] = "Рекорды";
		MenuMain[i++] = "Помощь";
		MenuMain[i++] = "Об авторах";
		MenuMain[i++] = "Выход";

		i = 0;
		// Holds one extra first entry followed by the six MainMenu entries, so each shared item
		// sits one index higher here than in MenuMain.
		MenuMainResume = new String[7];
		MenuMainResume[i++] = "Продолжить";
		MenuMainResume[i++] = MenuMain[0];
		MenuMainResume[i++] = MenuMain[1];
		MenuMainResume[i++] = MenuMain[2];
		MenuMainResume[i++] = MenuMain[3];
		MenuMainResume[i++] = MenuMain[4];
		MenuMainResume[i++] = MenuMain[5];

		MenuRecords = new String[1];
		MenuRecords[0] = "Назад";

		i = 0;
		Info = new String[4];
		Info[i++] = "Разработка:";
		Info[i++] = "Pixelworks";
		Info[i++] = "www.pixelworks.example";
		Info[i++] = "(c) 2007";

		i = 0;
		Info1 = new String[8];
		Info1[i++] = "Главный разработчик:";
		Info1[i++] = "Иванов Пётр";
		Info1[i++] = "";
		Info1[i++] = "Геймдизайн:";
		Info1[i++] = "Петров Сергей";
		Info1[i++] = "";
		Info1[i++] = "Графика:";
		Info1[i++] = "Сидоров Николай";

	}

	public void startApp() {
		// Treats a second call, which happens on resume after a pause, as a restart of music only,
		// so the canvas and Instance keep their first values.
		if (Menu != null) {
			if (ConcertGame.running) {
				ReplayMusic();
			}
			return;
		}
		// Sets Instance before anything else, because loadImageRes and the sound methods call
		// getClass on it.
		Instance = this;
		Menu = new MainCanvas();
		Display.getDisplay(this).setCurrent(Menu);
	}

	public void ExitToMenu() {

		// Does nothing when no game is running, so calling it twice has no extra effect.
		if (ConcertGame.running) {
			ConcertGame.running = false;

			System.gc();

			Menu.showMainMenu();
			MainCanvas.needsClear = true;
			MainCanvas.isReady = true;

			ReplayMusic();
			Menu.refresh();

		}

	}

	public void pauseApp() {
		if (!ConcertGame.running) {
			return;
		}
		// Saves the scene to return to only when it is not already 2, so a second pause in a row
		// does not overwrite the saved scene with 2.
		if (ConcertGame.scene != 2) {
			MainCanvas.engine.nextScene = ConcertGame.scene;
		}
		ConcertGame.scene = 2;

		System.gc();

		Menu.showResumeMenu();
		MainCanvas.needsClear = true;
		MainCanvas.isReady = true;
		// Stops the music here, and startApp starts it again with ReplayMusic when the game
		// resumes.
		StopMusic();
		Menu.refresh();
	}

	public void destroyApp(boolean unconditional) {

	}

	public static int abs(int a) {
		if (a < 0)
			return -a;
		return a;
	}

	/**
	 * Returns the squared length with no square root, so callers must compare it with squared
	 * distances; for example len(3, 4) gives 25, not 5.
	 */
	public static int len(int x, int y) {
		return x * x + y * y;
	}

	public static int nextInt() {
		// Wraps back to the start after the last slot, so the 101st call returns the same value as
		// the first.
		if (CurRnd == MasRnd.length)
			CurRnd = 0;
		return MasRnd[CurRnd++];

	}

	/**
	 * Reads a pack laid out as an int count, then one int byte size per entry, then the entry
	 * bytes in order. A null needLoadRes loads every entry. Otherwise only flagged entries that
	 * are still null are decoded.
	 */
	public static void loadImageRes(Image[] masImage, boolean[] needLoadRes,
			String nameImgPack, boolean progress) {

		loading = true;
		DataInputStream dis = new DataInputStream(Instance.getClass()
				.getResourceAsStream(nameImgPack));

		try {
			int size = dis.readInt();

			if (progress) {
				// Sets the progress bar range to the highest entry index; for a pack of 12 entries
				// it is 11, and nameIndex climbs from 0 to 11 as the loop runs.
				ConcertGame.roundCount = size - 1;
			}

			int[] words = new int[size];

			for (int i = 0; i < size; i++) {
				words[i] = dis.readInt();
			}

			// Drops the images that are not needed and runs the collector before decoding
			// anything, so the memory they used is free for the new images.
			if (needLoadRes != null)
				for (int i = 0; i < size; i++) {
					if (!needLoadRes[i]) {
						if (masImage[i] != null) {
							masImage[i] = null;
						}
					}
				}
			System.gc();
			for (int i = 0; i < size; i++) {
				if (needLoadRes != null) {
					if (!needLoadRes[i]) {
						// не нужно - пропускаем
						dis.skipBytes(words[i]);
						masImage[i] = null;
					} else {
						if (masImage[i] != null) {
							// ничего не грузим, оно и так есть
							dis.skipBytes(words[i]);
						} else {
							// грузим
							masImage[i] = loadImage(dis, words[i]);
						}
					}
				}

				else {
					// грузим
					masImage[i] = loadImage(dis, words[i]);
				}

				if (progress) {
					ConcertGame.nameIndex = i;
					Menu.refresh();
				}
			}

			dis.close();
		} catch (Exception e) {

			// A read error stops the loop, so entries after the failing one keep whatever image
			// they held before.
			loading = false;
			e.printStackTrace();
		}
		System.gc();
		loading = false;

	}

	private static Image loadImage(DataInputStream dis, int size) {
		byte[] buff = new byte[size];
		Image img = null;
		try {
			// A short read only prints the error, so the buffer may be partly empty when the image
			// is built.
			dis.readFully(buff);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// entries of 10 bytes or less are placeholders without an image
		if (size > 10) {
			img = Image.createImage(buff, 0, buff.length);
			return img;
		} else
			return null;

	}

	public static void PlayMusic() {
		if (!MainCanvas.soundOn) {
			return;
		}
		try {
			InputStream is = Instance.getClass().getResourceAsStream(
					"/midi/x.mid");
			musicPlayer = Manager.createPlayer(is, "audio/midi");

			if (musicPlayer.getState() != Player.STARTED) {
				musicPlayer.start();
			}

			// keep sound effects from interrupting the music for a while
			LastTimeSoundPlay = System.currentTimeMillis() + 45000;

		} catch (Exception e) {
		}
	}

	public static void PlaySoundNote(int note) {

		try {
			System.out.println(" PLAY NOTE " + note);
			// Drops the new note when the previous note is still playing, instead of cutting that
			// note off.
			if (notePlayer != null) {
				if (notePlayer.getState() == Player.STARTED) {
					return;
				}
				notePlayer.close();
				System.gc();
			}

			InputStream is = Instance.getClass().getResourceAsStream(
					"/sound/" + (note - 1) + ".mid");

			notePlayer = Manager.createPlayer(is, "audio/midi");
			Thread.yield();
			notePlayer.start();
			if (is != null) {
				is.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void PlaySound(int sound) {
		if (!MainCanvas.soundOn) {
			return;
		}

		// With the 45000 ms head start set by PlayMusic, no effect can play for the first 47
		// seconds after the music starts; after that, effects must be at least 2 seconds apart.
		if (System.currentTimeMillis() < LastTimeSoundPlay + 2000) {
			return;
		}
		LastTimeSoundPlay = System.currentTimeMillis();

		try {
			// Stops the background music before each effect; an unknown sound number still stops
			// it and resets the timer, even though nothing plays.
			StopMusic();

			switch (sound) {
				case SOUND_1 : {

					// Creates each effect player on first use and keeps it, so later calls replay
					// the same player and skip it while it is still playing.
					if (sound1Player == null) {
						InputStream is = Instance.getClass().getResourceAsStream("/midi/1.mid");
						sound1Player = Manager.createPlayer(is, "audio/midi");
					}

					if (sound1Player.getState() != Player.STARTED) {
						sound1Player.start();
					}
					break;
				}

				case SOUND_2 : {
					if (sound2Player == null) {
						InputStream is = Instance.getClass().getResourceAsStream("/midi/2.mid");
						sound2Player = Manager.createPlayer(is, "audio/midi");
					}

					if (sound2Player.getState() != Player.STARTED) {
						sound2Player.start();
					}
					break;
				}
				case SOUND_3 : {

					if (sound3Player == null) {
						InputStream is = Instance.getClass().getResourceAsStream("/midi/3.mid");
						sound3Player = Manager.createPlayer(is, "audio/midi");
					}

					if (sound3Player.getState() != Player.STARTED) {
						sound3Player.start();
					}

					break;
				}

				case SOUND_4 : {

					if (sound4Player == null) {
						InputStream is = Instance.getClass().getResourceAsStream("/midi/4.mid");
						sound4Player = Manager.createPlayer(is, "audio/midi");
					}

					if (sound4Player.getState() != Player.STARTED) {
						sound4Player.start();
					}
					break;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void StopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				// Sets the field to null after closing, so the next PlayMusic creates a new player
				// and the music starts from the beginning.
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch (Exception e) {
		}
	}

	public static void ReplayMusic() {
		StopMusic();
		PlayMusic();
	}
}
