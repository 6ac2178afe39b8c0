/*
 * Builds the promoted-app lists by SAX-parsing an app-list XML, trying the server copy first, then
 * a saved copy in app storage, then a bundled asset. As the content handler, it gathers one title
 * map, icon link and market link per latestApp element into three parallel public lists, skipping
 * any entry whose market link ends in this app's own package. Attributes on the root element can
 * switch on a first-interstitial promotion. When they do, parseXML picks an image name, stores the
 * promoted package through UIApplication.editor, and fetches or reuses the image. It then scales
 * the image into a static bitmap and notifies the ILoadImage listener. parseXML reports which
 * source succeeded and throws if no entries were kept.
 */
package com.cydelin.dolphins.jigsaw.puzzle.latestApps;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingPhotos;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class LatestAppsParser extends DefaultHandler {

	final String SERVER_ADDRESS_PREFIX = "http://apps-content.example/content/LiveWallpapersAndBackgrounds/";
	Context context;

	/**
	 * icon and marketLink hold the current latestApp's attributes until its end tag; the third
	 * field is the base URL that interstitial image names are appended to.
	 */
	String icon, marketLink, serverIntertitialIconLocation = "";

	/**
	 * Holds every root attribute whose name begins with "firstInterstitial", keyed by that name,
	 * and is recreated at each root start tag.
	 */
	HashMap<String, String> firstInterstitialMetaData;
	/**
	 * Language-to-title map from the latest appTitle element; it is added when the enclosing
	 * latestApp ends, so an app with no appTitle gets the previous map.
	 */
	HashMap<String, String> tempAppTitles;

	public ArrayList<HashMap<String, String>> appTitles;

	public ArrayList<String> appIconLinks, appMarketLinks;

	/**
	 * Counts the kept entries; parseXML throws if it ends at zero.
	 */
	public int sizeOfLists = 0;

	/**
	 * samePackageNameFound marks that this app's own entry was skipped; pesaInterstitialOn marks a
	 * promotion seen on the root; stopParse is set when the interstitial download fails, which
	 * skips the later fallback parses.
	 */
	boolean samePackageNameFound, pesaInterstitialOn, stopParse;

	private ILoadImage listener;

	public static Bitmap interstitialBitmap;

	public static String serverXMLLocation = "";

	/**
	 * Local XML copy, read when the server source fails.
	 */
	public static File file;
	
	/**
	 * Start these from the UIApplication defaults, then let root attributes override them.
	 */
	public String fbInterstitialOnStart, fbInterstitialOnExit;

	public LatestAppsParser(Context context, ILoadImage listener) {

		appTitles = new ArrayList<HashMap<String, String>>();

		appIconLinks = new ArrayList<String>();

		appMarketLinks = new ArrayList<String>();

		this.samePackageNameFound = false;

		this.pesaInterstitialOn = false;

		this.stopParse = false;

		this.context = context;

		this.listener = listener;

		serverXMLLocation = SERVER_ADDRESS_PREFIX
				+ context.getString(R.string.latestAppXMLLoc);

		serverIntertitialIconLocation = SERVER_ADDRESS_PREFIX + "icons/";	
		
		fbInterstitialOnStart = UIApplication.DEFAULT_FB_INTERSTITIAL_ON_START;
		
		fbInterstitialOnExit = UIApplication.DEFAULT_FB_INTERSTITIAL_ON_EXIT;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException, NumberFormatException {
		// A root start tag resets the lists and the flags, so each parse attempt, including a
		// fallback, builds its lists afresh.
		if (qName.equalsIgnoreCase("latestApps")) {
			firstInterstitialMetaData = new HashMap<String, String>();
			// A fallback parse starts over, dropping what a failed parse had read.
			appTitles.clear();
			appIconLinks.clear();
			appMarketLinks.clear();
			sizeOfLists = 0;
			samePackageNameFound = false;
			if (atts.getValue("fbInterstitialOnStart") != null)
				fbInterstitialOnStart = atts.getValue("fbInterstitialOnStart");
			if (atts.getValue("fbInterstitialOnExit") != null)
				fbInterstitialOnExit = atts.getValue("fbInterstitialOnExit");
			// Runs after the fbInterstitialOnStart attribute is read, so a firstInterstitial
			// attribute forces the start flag to "no" regardless of that attribute.
			for (int i = 0; i < atts.getLength(); i++) {
				if (atts.getQName(i).startsWith("firstInterstitial")) {
					firstInterstitialMetaData.put(atts.getQName(i),
							atts.getValue(atts.getQName(i)));
					pesaInterstitialOn = true;
					fbInterstitialOnStart = "no";
				}
			}
		} else if (qName.equalsIgnoreCase("latestApp")) {
			// Missing attributes become "", so endElement's substring never meets a null link.
			if (atts.getValue("appIconLink") != null) {
				icon = atts.getValue("appIconLink");
			} else
				icon = "";
			if (atts.getValue("marketLink") != null) {
				marketLink = atts.getValue("marketLink");
			} else
				marketLink = "";
		} else if (qName.equalsIgnoreCase("appTitle")) {
			// Maps each attribute name to its value, but an empty value takes the "en" attribute's
			// value instead: en="Puzzle" de="" gives de→"Puzzle". If there is no en attribute,
			// that entry maps to null.
			tempAppTitles = new HashMap<String, String>();
			for (int i = 0, length = atts.getLength(); i < length; i++) {
				tempAppTitles.put(atts.getQName(i),
						atts.getValue(
								(atts.getValue(atts.getQName(i)) != null && !atts
										.getValue(atts.getQName(i))
										.equalsIgnoreCase("")) ? atts
										.getQName(i) : "en"));
			}
		}
	}

	/**
	 * All data comes from attributes, so text content is ignored.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {

	}

	public void endElement(String uri, String name, String qName)
			throws SAXException {
		if (qName.equalsIgnoreCase("latestApp")) {
			// Compares the text after the last '=' with this app's package: "...?id=com.x.y" is
			// compared as "com.x.y", and a link with no '=' is compared whole.
			if (!marketLink.substring(marketLink.lastIndexOf("=") + 1).equals(
					context.getPackageName())) {
				this.appTitles.add(tempAppTitles);
				this.appIconLinks.add(icon);
				this.appMarketLinks.add(marketLink);
				this.sizeOfLists++;
			} else {
				this.samePackageNameFound = true;
			}

		} else if (qName.equalsIgnoreCase("latestApps")) {
			// If this app's own entry was never seen, the last kept entry is dropped instead. With
			// no entries kept, remove(-1) throws IndexOutOfBoundsException.
			if (!this.samePackageNameFound) {
				appTitles.remove(appTitles.size() - 1);
				appIconLinks.remove(appIconLinks.size() - 1);
				appMarketLinks.remove(appMarketLinks.size() - 1);
				this.sizeOfLists--;
			}
		}
	}

	/**
	 * Returns 1 for the server XML, 2 for the local copy and 3 for the bundled asset. Any
	 * exception in a step, including while loading the interstitial, moves on to the next source.
	 * The call throws when the asset step itself fails or when no entry was kept.
	 */
	public synchronized Integer parseXML(Context context) throws Exception {

		Integer readFrom = 1;

		// Create the parser
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();

		// ParserAdapter wraps the SAX1 parser so this handler receives SAX2 events.
		ParserAdapter parser = new ParserAdapter(sp.getParser());

		// Set the ContentHandler of the parser
		parser.setContentHandler(this);

		File filesDir = context.getFilesDir();

		// The folder is named after the package inside the files directory and is created if
		// missing.
		File covalentFolder = new File(filesDir.getAbsolutePath()
				+ File.separator + context.getPackageName());

		if (!covalentFolder.exists())
			covalentFolder.mkdirs();

		LatestAppsParser.file = new File(covalentFolder,
				context.getString(R.string.latestAppXMLLoc));

		InputSource is = null;

		try {
			URL serverUrl = new URL(LatestAppsParser.serverXMLLocation);
			InputStream myInputstream = serverUrl.openStream();

			is = new InputSource(myInputstream);
			is.setEncoding("UTF-8");
			try {
				// The finally block closes the stream even when parsing throws.
				parser.parse(is);
			} finally {
				myInputstream.close();
			}

			// If the image load throws, control falls to the local-copy parse, and that parse
			// clears the lists again at the root tag.
			if (pesaInterstitialOn)
				loadInterstitialImage(context,
						getIntertitialImageName(context,
								firstInterstitialMetaData));
		} catch (Exception e) {
			try {

				FileInputStream fis = new FileInputStream(file);

				is = new InputSource(fis);
				is.setEncoding("UTF-8");

				try {
					// After a failed image download, stopParse skips this parse, so the lists
					// still hold what the server parse read, yet readFrom still becomes 2.
					if (!this.stopParse)
						parser.parse(is);
				} finally {
					fis.close();
				}

				readFrom = 2;

				if (pesaInterstitialOn)
					loadInterstitialImage(context,
							getIntertitialImageName(context,
									firstInterstitialMetaData));

			} catch (Exception e1) {

				// A failure to open the asset is only printed; the parse then gets a source with
				// no stream.
				AssetManager assetManager = context.getAssets();
				InputStream input = null;
				try {
					input = assetManager
							.open(context
									.getString(R.string.defaultLatestAppXMLLoc));
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				is = new InputSource(input);
				is.setEncoding("UTF-8");
				try {
					if (!this.stopParse)
						parser.parse(is);
				} finally {
					if (input != null)
						input.close();
				}

				readFrom = 3;
			}

		}

		// A feed that lists only this app parses without error, but it leaves zero entries and so
		// still fails.
		if (sizeOfLists == 0) {
			throw new Exception();
		} else {
			return readFrom;
		}
	}

	/**
	 * When the promoted market link points at this app, the Alt icon and Alt market link are used
	 * instead. The image name is the text after the last '/' of the icon link, and the stored
	 * package is the text after the last '='. A chosen key missing from the map throws
	 * NullPointerException. A null map returns "" and writes nothing.
	 */
	String getIntertitialImageName(Context context,
			HashMap<String, String> map) {
		String imageName = "";
		if (map != null) {
			if (context
					.getPackageName()
					.equalsIgnoreCase(
							map.get("firstInterstitialMarketLink").substring(
									map.get("firstInterstitialMarketLink")
											.lastIndexOf("=") + 1))) {
				imageName = map.get("firstInterstitialAltIconLink").substring(
						map.get("firstInterstitialAltIconLink").lastIndexOf(
								"/") + 1);
				UIApplication.editor.putString(
						"interstitialAdPackageName",
						map.get("firstInterstitialAltMarketLink").substring(
								map.get("firstInterstitialAltMarketLink")
										.lastIndexOf("=") + 1));
			} else {
				imageName = map.get("firstInterstitialIconLink").substring(
						map.get("firstInterstitialIconLink").lastIndexOf("/") + 1);
				UIApplication.editor.putString("interstitialAdPackageName", map
						.get("firstInterstitialMarketLink").substring(
								map.get("firstInterstitialMarketLink")
										.lastIndexOf("=") + 1));
			}
			UIApplication.editor.commit();
		}
		return imageName;
	}

	/**
	 * Reuses a cached file with the same name; otherwise it downloads the image, shrinks it on
	 * narrow screens and saves it as PNG. A download IOException sets stopParse, turns the
	 * promotion off and rethrows.
	 */
	void loadInterstitialImage(Context context, String imageName)
			throws Exception {

		File filesDir = context.getFilesDir();

		File interstitialPhotoFolder = new File(filesDir.getAbsolutePath()
				+ File.separator + context.getPackageName() + File.separator
				+ "interstitial");

		if (!interstitialPhotoFolder.exists())
			interstitialPhotoFolder.mkdirs();

		File photoFile = new File(interstitialPhotoFolder, imageName);

		if (photoFile.exists()) {
			interstitialBitmap = BitmapFactory.decodeFile(photoFile
					.getAbsolutePath());
		} else {
			try {
				URL imageUrl = new URL(serverIntertitialIconLocation
						+ imageName);
				InputStream imageInputStream = (InputStream) imageUrl
						.getContent();
				interstitialBitmap = BitmapFactory
						.decodeStream(imageInputStream);
				imageInputStream.close();
			} catch (IOException e) {
				this.stopParse = true;
				this.pesaInterstitialOn = false;
				throw new IOException();
			}
			if (interstitialBitmap != null) {
				// On a screen 240 px wide, this targets 192 x 192.
				if (UIApplication.screenWidth < 288) {
					interstitialBitmap = ScalingPhotos.scaleBitmapToDimension(
							context, interstitialBitmap,
							UIApplication.screenWidth * 4 / 5,
							UIApplication.screenWidth * 4 / 5);
				}
				saveImageFromServer(context, interstitialBitmap, photoFile);
			}
		}
		if (interstitialBitmap != null) {
			// The margin is 10, 50 or 200 for screens under 5 inches, from 5 to under 8, and 8 or
			// more. It is multiplied by the density and taken off the shorter screen side: 1080 x
			// 1920 at 5.5 inches and density 3 gives 1080 - 150 = 930.
			int interstitaialMargin;
			if (UIApplication.screenInches >= 5
					&& UIApplication.screenInches < 8) {
				interstitaialMargin = 50;
			} else if (UIApplication.screenInches >= 8) {
				interstitaialMargin = 200;
			} else {
				interstitaialMargin = 10;
			}
			if (UIApplication.screenHeight >= UIApplication.screenWidth) {
				interstitialBitmap = ScalingPhotos.scaleBitmapToDimension(
						context,
						interstitialBitmap,
						UIApplication.screenWidth
								- (int) (interstitaialMargin * UIApplication.screenDensity),
						UIApplication.screenWidth
								- (int) (interstitaialMargin * UIApplication.screenDensity));
			} else {
				interstitialBitmap = ScalingPhotos
						.scaleBitmapToDimension(
								context,
								interstitialBitmap,
								UIApplication.screenHeight
										- (int) (interstitaialMargin * UIApplication.screenDensity),
								UIApplication.screenHeight
										- (int) (interstitaialMargin * UIApplication.screenDensity));
			}
			// The listener hears only about a non-null bitmap; if decoding fails, no call is made.
			if (listener != null) {
				listener.onImageLoaded();
			}
		}
	}

	/**
	 * Called synchronously on the thread running parseXML, once the interstitial bitmap has been
	 * scaled.
	 */
	public interface ILoadImage {
		public void onImageLoaded();
	}

	/**
	 * Reads the whole body into memory in 1 KB chunks, then decodes it. An IOException or a
	 * malformed URL returns null, because outstream stays null; undecodable bytes also yield null.
	 */
	public static Bitmap loadImageFromUrl(String url) {
		Bitmap image;

		URL url_value = null;
		ByteArrayOutputStream outstream = null;

		try {
			url_value = new URL(url);
			InputStream in = (InputStream) url_value.getContent();
			BufferedInputStream bis = new BufferedInputStream(in, 1024 * 8);
			outstream = new ByteArrayOutputStream();

			int len = 0;
			byte[] buffer = new byte[1024];
			while ((len = bis.read(buffer)) != -1) {
				outstream.write(buffer, 0, len);
			}
			outstream.close();
			bis.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (outstream == null) {
			return null;
		}
		byte[] byteArray = outstream.toByteArray();

		image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		return image;
	}

	void saveImageFromServer(Context context, Bitmap bitmap, File photoFile)
			throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect; FileOutputStream replaces any
		// earlier file content.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		photoFile.createNewFile();
		FileOutputStream xmlFOS = new FileOutputStream(photoFile);
		xmlFOS.write(stream.toByteArray());
		xmlFOS.flush();
		xmlFOS.close();
	}

	public static void saveXMLFromServer(Context context, String link,
			File xmlFile) throws Exception {
		URL url = new URL(link);
		InputStream is = url.openStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayBuffer baf = new ByteArrayBuffer(5000);
		int current = 0;
		// Rewrites the whole file with all bytes buffered so far after each byte read, so the file
		// ends with the full response. An empty response leaves the file untouched.
		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
			FileOutputStream xmlFOS = new FileOutputStream(xmlFile);
			xmlFOS.write(baf.toByteArray());
			xmlFOS.flush();
			xmlFOS.close();
		}
		bis.close();
	}

}
