// Plays the part of the host (the test tool that loads this plug-in): creates the real provider
// and prints what each of its calls returns for an image file.
// Usage: HostExample <image> [language, default eng] [word]
package example;

import com.hcl.tessocr.TessOCRProviderImpl;
import com.rational.test.ft.ocr.IOCRLevelItem;
import com.rational.test.ft.ocr.IOCRProvider;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class HostExample {
	public static void main(String[] args) throws Exception {
		BufferedImage img = ImageIO.read(new File(args[0]));
		String language = args.length > 1 ? args[1] : "eng";
		IOCRProvider provider = new TessOCRProviderImpl();
		System.out.println("init: " + provider.init());
		System.out.println("languages: " + provider.getAvailableLanguagesData());
		System.out.println("text: " + provider.getOCRedText(img, language));
		for (IOCRLevelItem item : provider.getOCRedTextByLevel(img, language, 3))
			System.out.println("word: " + item.getText() + " " + item.getRect() + " " + item.getConfidence());
		if (args.length > 2) {
			Rectangle[] rects = provider.getRectsforWord(img, language, args[2]);
			System.out.println("rects for " + args[2] + ": " + Arrays.toString(rects));
			if (rects != null)
				System.out.println("text in first rect: " + provider.getTextforRect(img, language, rects[0]));
		}
		System.out.println("last call (ms): " + provider.getPerformanceDetailsForLastCall());
		provider.cleanUp();
	}
}
