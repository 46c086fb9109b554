/*
 * Runs the Tesseract provider end to end on rendered text, sharing one provider that is
 * initialised before all tests and cleaned up after them. Expected strings come straight from the
 * lines drawn into the 500 x 160 screen image. Several checks are repeated on the image after a
 * PNG round trip, so both the TYPE_INT_RGB original and the type ImageIO returns are covered.
 * Tests that change a static setting or a system property restore it in finally, so later tests
 * see the defaults.
 */
package com.hcl.tessocr;

import static org.junit.jupiter.api.Assertions.*;

import com.rational.test.ft.ocr.IOCRLevelItem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TessOCRProviderImplTest {
	static TessOCRProviderImpl provider;
	static BufferedImage screen = draw(500, 160, 32, "Hello OCR World", "second line 42");
	@TempDir
	static Path dir;

	/** Black text on white, as a screen capture gives it (TYPE_INT_RGB). */
	static BufferedImage draw(int width, int height, int fontSize, String... lines) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fontSize));
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 10, fontSize + 10 + i * fontSize * 3 / 2);
		g.dispose();
		return img;
	}

	static BufferedImage throughPng(BufferedImage img) throws Exception {
		File file = dir.resolve("screen.png").toFile();
		ImageIO.write(img, "png", file);
		return ImageIO.read(file);
	}

	static List<String> texts(List<? extends IOCRLevelItem> items) {
		List<String> texts = new ArrayList<String>();
		for (IOCRLevelItem item : items)
			texts.add(item.getText().trim());
		return texts;
	}

	@BeforeAll
	static void init() {
		provider = new TessOCRProviderImpl();
		assertTrue(provider.init());
	}

	@AfterAll
	static void cleanUp() {
		provider.cleanUp();
	}

	@Test
	void initCopiesTheBundledNativeFilesToTheTempFolder() {
		File folder = new File(System.getProperty("java.io.tmpdir"), "tess4j/win32-x86-64");
		// The test expects the 64-bit Windows library names under the tess4j/win32-x86-64 folder
		// of java.io.tmpdir.
		assertTrue(new File(folder, "libtesseract520.dll").isFile());
		assertTrue(new File(folder, "liblept1820.dll").isFile());
	}

	@Test
	void getOCRedTextReadsLargeAndSmallImagesWhateverRanBefore() {
		assertEquals("Hello OCR World\nsecond line 42", provider.getOCRedText(screen, "eng").trim());
		assertTrue(provider.getPerformanceDetailsForLastCall() > 0);
		BufferedImage small = draw(90, 30, 16, "Save 7");
		// A word-level call on the large image runs between the two reads, to check that the small
		// image's result does not depend on what the provider did before.
		provider.getOCRedTextByLevel(screen, "eng", 3);
		assertEquals("Save 7", provider.getOCRedText(small, "eng").trim());
	}

	@Test
	void doOCR_Tesseract1ReadsTheImageWithItsOwnTesseractInstance() {
		String text = Tess4jOCR.getInstance().doOCR_Tesseract1(screen, Tess4jOCR.getLocOfTessdataFolder(), "eng");
		assertEquals("Hello OCR World\nsecond line 42", text.trim());
	}

	@Test
	void configuredSequencesReplaceTheBuiltInOnes() {
		try {
			// Scaling by 0.1 shrinks the 500 x 160 image to 50 x 16, too small for Hello to be
			// read.
			TessOCRProviderImpl.OCR_IMAGE_PREPROCESSING_LISTOFTECHSEQUENCE = "scale%0.1";
			assertFalse(provider.getOCRedText(screen, "eng").contains("Hello"));
			TessOCRProviderImpl.OCR_IMAGE_PREPROCESSING_LISTOFTECHSEQUENCE = "sharp+bright|scale%2.0+border+bright";
			assertEquals("Hello OCR World\nsecond line 42", provider.getOCRedText(screen, "eng").trim());
		} finally {
			// The field is static, so leaving a value set would change every later test on the
			// shared provider.
			TessOCRProviderImpl.OCR_IMAGE_PREPROCESSING_LISTOFTECHSEQUENCE = null;
		}
	}

	@Test
	void getOCRedTextByLevelGivesEachItemOnceAtItsRectangle() throws Exception {
		for (BufferedImage img : new BufferedImage[] { screen, throughPng(screen) }) {
			List<? extends IOCRLevelItem> words = provider.getOCRedTextByLevel(img, "eng", 3);
			assertEquals(java.util.Arrays.asList("Hello", "OCR", "World", "second", "line", "42"), texts(words));
			Rectangle hello = words.get(0).getRect();
			// Hello is drawn at x = 10 with its baseline at 42, so its box should start near x =
			// 10 and, above the ascent, between y = 10 and 25.
			assertTrue(hello.x >= 5 && hello.x <= 15 && hello.y >= 10 && hello.y <= 25, hello.toString());
			assertTrue(hello.width > 50 && hello.width < 110 && hello.height > 15 && hello.height < 40, hello.toString());
			assertTrue(words.get(1).getRect().x > hello.x + hello.width);
			assertTrue(words.get(3).getRect().y > hello.y + hello.height);
			assertTrue(words.get(0).getConfidence() > 80);
			assertEquals(java.util.Arrays.asList("Hello OCR World", "second line 42"), texts(provider.getOCRedTextByLevel(img, "eng", 2)));
			// Level 4 items may split words further, so only their concatenation is compared. This
			// checks that nothing is lost or repeated.
			assertEquals("HelloOCRWorldsecondline42", String.join("", texts(provider.getOCRedTextByLevel(img, "eng", 4))));
		}
	}

	@Test
	void getRectsforWordMatchesIgnoringCaseAndGivesNullForNoMatch() {
		// Index 2 is World, and searching in lower case must return exactly that rectangle.
		Rectangle world = provider.getOCRedTextByLevel(screen, "eng", 3).get(2).getRect();
		assertArrayEquals(new Rectangle[] { world }, provider.getRectsforWord(screen, "eng", "world"));
		// No match must yield null, not an empty array.
		assertNull(provider.getRectsforWord(screen, "eng", "absent"));
	}

	@Test
	void getTextforRectReadsOnlyInsideTheRectangle() throws Exception {
		// This rectangle spans y = 55 to 105, enclosing the second baseline at 90 and missing the
		// first line at 42.
		Rectangle secondLine = new Rectangle(5, 55, 400, 50);
		assertEquals("second line 42", provider.getTextforRect(screen, "eng", secondLine).trim());
		assertEquals("second line 42", provider.getTextforRect(throughPng(screen), "eng", secondLine).trim());
	}

	@Test
	void getAvailableLanguagesDataListsTheTessdataFolderOrGivesNull() {
		assertTrue(provider.getAvailableLanguagesData().contains("eng"));
		String location = System.getProperty(Tess4jOCR.getOcrjarsPluginName());
		try {
			// Pointing this property at the empty temp folder must make the language list null.
			System.setProperty(Tess4jOCR.getOcrjarsPluginName(), dir.toString());
			assertNull(provider.getAvailableLanguagesData());
		} finally {
			System.setProperty(Tess4jOCR.getOcrjarsPluginName(), location);
		}
	}

	@Test
	void cleanUpThenInitMakesTheProviderUsableAgain() {
		provider.cleanUp();
		assertTrue(provider.init());
		assertEquals("Hello OCR World", texts(provider.getOCRedTextByLevel(screen, "eng", 2)).get(0));
		provider.cleanUp();
		// The second init leaves the provider initialised, so the @AfterAll cleanUp still has
		// something to release.
		assertTrue(provider.init());
		assertEquals("Hello OCR World\nsecond line 42", provider.getOCRedText(screen, "eng").trim());
	}
}
