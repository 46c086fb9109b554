// Stand-in for the test tool that loads this plug-in (the host): one recognized item.
package com.rational.test.ft.ocr;

import java.awt.Rectangle;

public interface IOCRLevelItem {
	float getConfidence();

	Rectangle getRect();

	String getText();
}
