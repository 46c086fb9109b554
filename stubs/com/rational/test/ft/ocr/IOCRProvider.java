// Stand-in for the test tool that loads this plug-in (the host): the interface it loads the
// OCR provider through.
package com.rational.test.ft.ocr;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

public interface IOCRProvider {
	boolean init();

	void cleanUp();

	String getOCRedText(BufferedImage img, String language);

	List<? extends IOCRLevelItem> getOCRedTextByLevel(BufferedImage img, String language, int level);

	Rectangle[] getRectsforWord(BufferedImage img, String language, String stringToSearch);

	String getTextforRect(BufferedImage image, String language, Rectangle rectangle);

	List<String> getAvailableLanguagesData();

	long getPerformanceDetailsForLastCall();
}
