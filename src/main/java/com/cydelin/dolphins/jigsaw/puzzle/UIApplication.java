/*
 * Holds state shared across the app. On start it opens the "shared_prefs" preferences, records the
 * screen metrics and sizes derived from them, counts the puzzles in both packs, initializes
 * Universal Image Loader and loads two sounds. Screens exchange data through its static fields,
 * such as prefs, the selected game and the current bitmaps. It stores each category's puzzle
 * states as a Properties file keyed by puzzle index, keeps a separate "backup" file of the alarm
 * counter as "counter+total", and offers helpers for sounds, the tiled background and a font.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.PuzzleGame;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

public class UIApplication extends Application {

	// In each pack the puzzles below this index are open from the start; the daily alarm unlocks
	// the others one by one.
	public static final int FIRST_INDEX_OF_LOCKED_PUZZLE = 5;

	public static final String DEFAULT_FB_INTERSTITIAL_ON_START = "no";
	public static final String DEFAULT_FB_INTERSTITIAL_ON_EXIT = "no";

	/**
	 * loadTiledBackground cycles through these tiles in order and stores the index under the
	 * "backgroundTile" preference.
	 */
	private static final int[] TILES = { R.drawable.tile_sand, R.drawable.tile_sky, R.drawable.tile_mint };

	/**
	 * totalNumOfPuzzles stays 0 if listing either pack fails.
	 */
	public static int brojacNotifikacija, totalNumOfPuzzles;

	public static SharedPreferences prefs;
	/**
	 * A single editor is shared; each writer commits its own changes.
	 */
	public static SharedPreferences.Editor editor;

	public static int screenWidth, screenHeight, HOLDER_WIDTH, ITEM_WIDTH;
	public static float screenDensity;
	public static double screenInches;

	public static int puzzleDim;
	public static Bitmap puzzleGameImage, bluredBitmap;
	public static PuzzleGame selectedPuzzleGame;

	SoundPool soundPool;
	int tickSound, startSound;
	Typeface typeface;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
		editor = prefs.edit();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenDensity = metrics.density;
		// Divides each pixel dimension by its dpi and takes the hypotenuse: 1080 x 1920 at 420 dpi
		// gives about 2.57 and 4.57 inches, a diagonal of about 5.25.
		screenInches = Math.hypot(screenWidth / metrics.xdpi, screenHeight / metrics.ydpi);
		// Multiplying before dividing keeps the integer result precise: a 1080-pixel screen gives
		// 524 for HOLDER_WIDTH and 520 for ITEM_WIDTH.
		HOLDER_WIDTH = (screenWidth * 328) / 676;
		ITEM_WIDTH = (screenWidth * 326) / 676;

		try {
			// With 10 images in each pack this is 20, the total that the alarm backup records.
			totalNumOfPuzzles = getAssets().list("categories/pack1").length + getAssets().list("categories/pack2").length;
		} catch (IOException e) {
			e.printStackTrace();
		}

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// At most two sounds play at the same time.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		tickSound = soundPool.load(this, R.raw.tick, 1);
		startSound = soundPool.load(this, R.raw.start, 1);
	}

	/** The file that keeps the puzzle states of one category. */
	public String path(String categoryName) {
		// For example, "pack1" maps to pack1.states in the files directory.
		return new File(getFilesDir(), categoryName + ".states").getPath();
	}

	/** The file where the game keeps an unfinished game of one image at one size. */
	public String path(String puzzleGameLocation, int dimension) {
		// Slashes are replaced so the whole asset path becomes a single file name.
		return new File(getFilesDir(), puzzleGameLocation.replace('/', '_') + "_" + dimension).getPath();
	}

	/**
	 * Loads the whole file, sets one entry such as "3=PAUSED" and rewrites every entry; if loading
	 * fails, the file is rewritten with only this entry.
	 */
	public void savePuzzleGameState(Context context, String path, int id, PuzzleGameState state) {
		Properties states = loadStates(path);
		states.setProperty(String.valueOf(id), state.name());
		try (FileOutputStream out = new FileOutputStream(path)) {
			states.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The saved state of each puzzle, else NONE below FIRST_INDEX_OF_LOCKED_PUZZLE and LOCKED from it. */
	public PuzzleGameState[] readPuzzleGameStates(String path, int count) {
		Properties states = loadStates(path);
		PuzzleGameState[] result = new PuzzleGameState[count];
		for (int i = 0; i < count; i++) {
			String saved = states.getProperty(String.valueOf(i));
			// valueOf throws IllegalArgumentException for a saved name that is not a constant.
			// With no file and a count of 10, indices 0 to 4 come out NONE and 5 to 9 LOCKED.
			result[i] = saved != null ? PuzzleGameState.valueOf(saved)
					: i < FIRST_INDEX_OF_LOCKED_PUZZLE ? PuzzleGameState.NONE : PuzzleGameState.LOCKED;
		}
		return result;
	}

	private Properties loadStates(String path) {
		Properties states = new Properties();
		// A missing or unreadable file leaves the Properties empty, so every index takes its
		// default.
		try (FileInputStream in = new FileInputStream(path)) {
			states.load(in);
		} catch (IOException e) {
			// no state saved yet
		}
		return states;
	}

	/** The alarm counter's backup as {counter, total}; throws when there is none. */
	public int[] readFromFile() throws IOException {
		try (Scanner scanner = new Scanner(new File(getFilesDir(), "backup"))) {
			// Reads the first whitespace-separated token and splits it at '+', so "6+20" gives {6,
			// 20}. An empty file or a token without '+' throws unchecked exceptions rather than
			// IOException.
			String[] fields = scanner.next().split("\\+");
			return new int[] { Integer.parseInt(fields[0]), Integer.parseInt(fields[1]) };
		}
	}

	public void writeToFile(String text) {
		// Each write replaces the whole file.
		try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "backup"))) {
			out.write(text.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 111 the tick of the size bar, 115 the start of a game. */
	public void playSound(int sound) {
		// Any value other than 111 plays the start sound. It plays at full volume on both
		// channels, priority 1, without looping and at normal rate.
		soundPool.play(sound == 111 ? tickSound : startSound, 1, 1, 1, 0, 1);
	}

	/** Tiles root's background; next moves on to the next tile and remembers it. */
	public void loadTiledBackground(View root, boolean next) {
		int tile = prefs.getInt("backgroundTile", 0);
		if (next) {
			// Wraps around: with 3 tiles, index 2 moves on to 0.
			tile = (tile + 1) % TILES.length;
			// commit writes synchronously, so a read straight afterwards sees the new index.
			editor.putInt("backgroundTile", tile).commit();
		}
		BitmapDrawable background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), TILES[tile]));
		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		root.setBackground(background);
	}

	public void setCustomFontText(TextView textView, boolean bold) {
		// The font is loaded on first use and then reused.
		if (typeface == null)
			typeface = Typeface.createFromAsset(getAssets(), "fonts/DejaVuSans.ttf");
		textView.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
	}
}
