/*
 * Exercises each ImageProcessor operation on small synthetic images and checks the sizes, types
 * and pixel values that follow from known inputs. Most tests build a two-tone image whose left
 * half is gray 100 and right half gray 200, so each expected number can be traced from those two
 * levels. One processor instance serves all the tests.
 */
package com.hcl.imageprocessing;

import static org.junit.jupiter.api.Assertions.*;

import com.recognition.software.jdeskew.ImageDeskew;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.util.ImageHelper;

import org.junit.jupiter.api.Test;

class ImageProcessorTest {
	ImageProcessor processor = new ImageProcessor();

	/** Left half gray 100, right half gray 200. */
	static BufferedImage twoTone(int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				img.setRGB(x, y, x < width / 2 ? 0x646464 : 0xc8c8c8);
		return img;
	}

	/**
	 * Reads band 0 only. For the gray inputs used here that is the gray level, and for a
	 * TYPE_BYTE_BINARY image it is the 0 or 1 bit.
	 */
	static int gray(BufferedImage img, int x, int y) {
		return img.getRaster().getSample(x, y, 0);
	}

	@Test
	void binaryGrayAndInvertUseTess4jHelpers() {
		BufferedImage img = twoTone(100, 100);
		BufferedImage binary = processor.convertToBinary(img);
		assertEquals(BufferedImage.TYPE_BYTE_BINARY, binary.getType());
		// A pixel from the dark half must become 0 and one from the light half 1. Inverting gray
		// 100 gives 255 - 100 = 155, which is 0x9b in each channel.
		assertEquals(0, gray(binary, 10, 10));
		assertEquals(1, gray(binary, 90, 10));
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, processor.convertToGray(img).getType());
		assertEquals(0x9b9b9b, processor.invertImageColor(img).getRGB(10, 10) & 0xffffff);
	}

	@Test
	void sharpenOvershootsAtAnEdge() {
		BufferedImage sharp = processor.getSharpenedImage(twoTone(100, 100));
		// Columns 45 and 55 lie five pixels either side of the edge at x = 50, so sharpening must
		// push them past their original levels of 100 and 200.
		assertTrue(gray(sharp, 45, 50) < 100);
		assertTrue(gray(sharp, 55, 50) > 200);
	}

	@Test
	void scaleContrastBrightnessAndBorderUseOpenCV() {
		// Scaling by 1.5 turns 200 x 300 into 300 x 450.
		BufferedImage scaled = processor.getscaledImage(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), 1.5f);
		assertEquals(300, scaled.getWidth());
		assertEquals(450, scaled.getHeight());

		BufferedImage contrast = processor.enhanceImageContrast(twoTone(100, 100));
		// Contrast enhancement must stretch the two levels to the full range, 0 and 255.
		assertEquals(0, gray(contrast, 10, 10));
		assertEquals(255, gray(contrast, 90, 10));

		BufferedImage bright = processor.enhanceImageBrightness(twoTone(2, 1));
		// The dark pixel rises from 100 to 150, while a light pixel of 220 saturates at 255 rather
		// than wrapping.
		assertEquals(150, gray(bright, 0, 0));
		BufferedImage light = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		light.setRGB(0, 0, 0xdcdcdc);
		assertEquals(255, gray(processor.enhanceImageBrightness(light), 0, 0));

		// A 400 x 600 image gains 20 pixels left and right and 30 top and bottom, giving 440 x 660
		// with black corners. Pixel (30, 40) of the result therefore maps back to source pixel
		// (10, 10), which is gray 100.
		BufferedImage bordered = processor.addBorder(twoTone(400, 600));
		assertEquals(440, bordered.getWidth());
		assertEquals(660, bordered.getHeight());
		assertEquals(0, bordered.getRGB(0, 0) & 0xffffff);
		assertEquals(0, bordered.getRGB(439, 659) & 0xffffff);
		assertEquals(100, gray(bordered, 20 + 10, 30 + 10));
	}

	@Test
	void correctImageSkewTurnsBackOnlyAnglesOver1Point5() throws Exception {
		BufferedImage text = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = text.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 600, 300);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
		for (int i = 0; i < 6; i++)
			g.drawString("The quick brown fox jumps over", 40, 50 + i * 40);
		g.dispose();
		// This one-element array serves as an out-parameter that correctImageSkew fills with the
		// measured angle.
		double[] angle = new double[1];

		BufferedImage straight = processor.correctImageSkew(text, angle);
		assertEquals(0, angle[0], 0.5);
		// The drawn lines are level, so the angle is near zero and the width stays 600, showing
		// that no rotation was applied.
		assertEquals(600, straight.getWidth());

		// A 5 degree rotation must be both reported and undone: a fresh ImageDeskew on the result
		// measures near zero.
		BufferedImage corrected = processor.correctImageSkew(ImageHelper.rotateImage(text, 5), angle);
		assertEquals(5, angle[0], 0.5);
		assertEquals(0, new ImageDeskew(corrected).getSkewAngle(), 0.5);
	}

	@Test
	void techniquesInSequenceApplyInOrderAndSkipUnknownOnes() {
		BufferedImage img = twoTone(200, 300);
		// Scale 2.0 gives 400 x 600, the border then gives 440 x 660, and invert turns the black
		// corner white, so the list order decides the final pixels.
		BufferedImage out = processor.getImageAfterUsingImageTechniquesInSequence(img, Arrays.asList("scale%2.0", "border", "invert"));
		assertEquals(440, out.getWidth());
		assertEquals(660, out.getHeight());
		assertEquals(0xffffff, out.getRGB(0, 0) & 0xffffff);
		// An unknown name and a factor that does not parse must leave the very same instance, not
		// a copy.
		assertSame(img, processor.getImageAfterUsingImageTechniquesInSequence(img, Arrays.asList("nothing", "scale%abc")));
	}

	@Test
	void writeToFileWritesATemporaryPng() throws Exception {
		File file = processor.writeToFile(twoTone(30, 20), "ocrtest");
		file.deleteOnExit();
		// Canonical files are compared because the temp directory property may differ in form from
		// the parent path, for example by a trailing separator or a link.
		assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), file.getParentFile().getCanonicalFile());
		assertEquals(0x646464, ImageIO.read(file).getRGB(0, 0) & 0xffffff);
	}
}
