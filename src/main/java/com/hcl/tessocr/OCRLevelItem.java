/*
 * Holds one piece of recognized text with its bounding rectangle and confidence. The OCR code
 * fills it through the setters, and callers read it through the IOCRLevelItem getters. A field
 * that is never set stays null, or zero for confidence.
 */
package com.hcl.tessocr;

import com.rational.test.ft.ocr.IOCRLevelItem;

import java.awt.Rectangle;

public class OCRLevelItem implements IOCRLevelItem{
	private float confidence;
	private Rectangle levelItemTextRect;
	private String levelItemText;
	@Override
	public float getConfidence() {
		return confidence;
	}

	@Override
	public Rectangle getRect() {
		return levelItemTextRect;
	}



	public void setConfidence(float confidence) {
		this.confidence = confidence;
	}

	public void setLevelItemTextRect(Rectangle levelItemTextRect) {
		this.levelItemTextRect = levelItemTextRect;
	}

	public void setLevelItemText(String levelItemText) {
		this.levelItemText = levelItemText;
	}


	@Override
	public String getText() {
		return levelItemText;
	}

	@Override
	public String toString() {
		return "LevelText:"+levelItemText+", Rect:"+levelItemTextRect+", Confidence:"+confidence;
	}
	

}
