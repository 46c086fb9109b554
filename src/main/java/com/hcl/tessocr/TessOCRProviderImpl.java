package com.hcl.tessocr;

import com.hcl.imageprocessing.IImageProcessor;
import com.hcl.imageprocessing.ImageProcessor;
import com.rational.test.ft.ocr.IOCRLevelItem;
import com.rational.test.ft.ocr.IOCRProvider;
import com.rational.test.ft.services.FtInstallOptions;
import com.rational.test.ft.util.FtDebug;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class TessOCRProviderImpl implements IOCRProvider {
	
	private static FtDebug debug = new FtDebug(TessOCRProviderImpl.class.getName());

	public static final String FTInstallOptions_OCRImgPreprocessingtechniques = "rational.test.ft.image.ocrimgpreprecessingtech";
	/**
	 * Read once when the class is initialised, so a changed option takes effect only after a
	 * restart.
	 */
	static String OCR_IMAGE_PREPROCESSING_LISTOFTECHSEQUENCE = FtInstallOptions.getOption(FTInstallOptions_OCRImgPreprocessingtechniques);
	
	//Tess4jOCR is what we are using for now
	Tess4jOCR ocrInstance = null;
	// Milliseconds that the last OCR call took
	private long timeOfLastCall = 0;

	public TessOCRProviderImpl() {
		ocrInstance = Tess4jOCR.getInstance();
	}

	@Override
	public List<? extends IOCRLevelItem> getOCRedTextByLevel(BufferedImage img, String language, int level) {
		long startTime = System.currentTimeMillis();
		if(FtDebug.DEBUG) debug.debug("Goind to call getLocOfTessdataFolder methos for "+language+","+ "level-"+level);
		return timed(startTime, ocrInstance.getOCRedTextByLevel(img, Tess4jOCR.getLocOfTessdataFolder(), language, level));
	}

	private <T> T timed(long startTime, T result) {
		timeOfLastCall = System.currentTimeMillis() - startTime;
		return result;
	}
	
	@Override
	public boolean init() {
		if(FtDebug.DEBUG) debug.debug("Going to do init OCR");
		return ocrInstance.initOcr();
	}
	
	@Override
	public void cleanUp() {
		ocrInstance.cleanUp();
	}

	@Override
	public long getPerformanceDetailsForLastCall() {
		return timeOfLastCall;
	}

	@Override
	public String getOCRedText(BufferedImage img, String language) {
		long startTime = System.currentTimeMillis();
	
		// The image is OCRed after several sequences of image processing techniques (sharp, scale, contrast, invert, etc.),
		// and the text with the highest confidence value is returned.

		if(FtDebug.DEBUG) debug.debug("Going to call getOCRedText method for language-"+language);
		
		//create list of list, we want to maintain sequence of characters as well as techniques
		ArrayList<ArrayList<String>> listOfList = new ArrayList<ArrayList<String>>();
		ArrayList<String> listOfTechStr = new ArrayList<String>();
		
		
		// A configured value replaces all built-in sequences, including the size-based choices
		// below.
		if(!(OCR_IMAGE_PREPROCESSING_LISTOFTECHSEQUENCE == null) && !(OCR_IMAGE_PREPROCESSING_LISTOFTECHSEQUENCE.equalsIgnoreCase(""))){
			
			//add different preprocessing sequences and techniques inside as provided by user in ivory.prop
			if(FtDebug.DEBUG) debug.debug("String of Image Techniques read from Ivory.prop-"+OCR_IMAGE_PREPROCESSING_LISTOFTECHSEQUENCE);
			
			//a technique sequence can be as separated as "+", and different sequences are seprated with "|"
			//Format:-
			//sharp+bright|contrast+bright|scale%2.0+border+bright|bright+contrast+sharp
			String[] imgProcessingTechSequence = null;
			String[] imgProcessingTechList=null;
			
			try{
				// For example, "sharp+bright|contrast+bright" gives [[sharp, bright], [contrast,
				// bright]]. Trailing empty sequences after a final "|" are dropped by split, but a
				// leading "|" yields a sequence holding one empty technique.
				imgProcessingTechList = OCR_IMAGE_PREPROCESSING_LISTOFTECHSEQUENCE.split("\\|");  //different sequences are seprated with "|"
				
				//now split each technique sequence on techniques list
				for(int i=0;i<imgProcessingTechList.length;i++){
					imgProcessingTechSequence = imgProcessingTechList[i].split("\\+"); //different techniques are seprated with "+"
					listOfTechStr = new ArrayList<String>(); //we want to add different sequences one by one in different lists
					for(int j=0;j<imgProcessingTechSequence.length;j++){
						 //Add the splitted technique string in list
						 listOfTechStr.add(imgProcessingTechSequence[j]);
					}
					listOfList.add(listOfTechStr);
				}
			}catch (Throwable e){
				// Sequences parsed before the failure stay in listOfList and are still tried.
				if(FtDebug.DEBUG) debug.debug("Throwable in split of OCR_IMAGE_PREPROCESSING_LISTOFTECHSEQUENCE-"+e.getCause());
			}
		}else{
			//trying it on image as it was input
			//Going to apply sequence of image processing techniques from here only if not overridden in Ivory.prop
			//Step 1
			ArrayList<String> listOftech0 = new ArrayList<String>();
			listOftech0.add("");
			listOfList.add(listOftech0);
			
			//Step 2
			ArrayList<String> listOftech01 = new ArrayList<String>();
			listOftech01.add("invert");
			listOftech01.add("sharp");
			listOfList.add(listOftech01);
			
			// Only images at least 100 pixels in both dimensions get the bright/contrast and 2.0
			// scale sequences. Any smaller image gets the border/gray and 1.9 scale sequences
			// instead. For example, a 120x80 image runs four sequences, and a 30x80 image runs
			// five.
			if(img.getWidth() >= 100 && img.getHeight() >= 100){
				//Step 3
				ArrayList<String> listOftech1 = new ArrayList<String>();
				listOftech1.add("bright");
				listOftech1.add("contrast");
				listOfList.add(listOftech1);
				
				//Step 4
				ArrayList<String> listOftech2 = new ArrayList<String>();
				listOftech2.add("scale%2.0");
				listOftech2.add("border");
				listOftech2.add("bright");
				listOfList.add(listOftech2);
			}else{
				if(FtDebug.DEBUG) debug.debug("Height of input image-"+img.getHeight());
				if(FtDebug.DEBUG) debug.debug("Width of input image-"+img.getWidth());
				// Either dimension under 40 adds an extra, larger 2.9 upscale on top of the
				// sequences for small images.
				if(img.getWidth() < 40 || img.getHeight() < 40) {
					//this step is important to handle cases where Y and 9 or "l" and "|" confusions are there
					//Step 3
					ArrayList<String> listOftech1 = new ArrayList<String>();
					listOftech1.add("scale%2.9");
					listOftech1.add("border");
					listOftech1.add("bright");
					listOfList.add(listOftech1);
				}
				
				//Step 5
				ArrayList<String> listOftech2 = new ArrayList<String>();
				listOftech2.add("border");
				listOftech2.add("gray");
				listOfList.add(listOftech2);
				
				//Step 6
				ArrayList<String> listOftech5 = new ArrayList<String>();
				listOftech5.add("scale%1.9");
				listOftech5.add("gray");
				listOftech5.add("sharp");
				listOfList.add(listOftech5);
			}
		}
		
		if(FtDebug.DEBUG) debug.debug("List of image processing technique sequence to be applied-"+listOfList.toString());
		
		//different sequences of techniques give different output, so each sequence is tried
		IImageProcessor iImageProcessing = new ImageProcessor();
		
		//copy of given image
		BufferedImage originalImg = img;
		
		String[] textAndConfidence = null;
		
		try {
			TreeMap<Integer,String> textByConfidence = new TreeMap<Integer,String>();
			for(int i=0;i<listOfList.size();i++){
				//Applying techniques in sequence as read from String and given in ArrayList<String>
                img = iImageProcessing.getImageAfterUsingImageTechniquesInSequence(originalImg, listOfList.get(i));
				
				//trying to find which image processing technique is giving best returns, take the confidence values and stick with best return
				textAndConfidence = ocrInstance.getOCRText(img, Tess4jOCR.getLocOfTessdataFolder(), language);
				// Keys are confidence values, so a later sequence with the same confidence
				// replaces the earlier text, and ties go to the sequence tried last. If the confidence is
				// not an integer, the Throwable handler below returns null.
				textByConfidence.put(Integer.valueOf(textAndConfidence[1]), textAndConfidence[0]);
				
				//Output of different glyphs vs different image processing techniques sequences vs confidence values. 
				if(FtDebug.DEBUG) debug.debug("OCRed Text-"+textAndConfidence[0]+", Confidence-"+textAndConfidence[1]+", SequenceOfTechApplied-"+listOfList.get(i).toString());
			}
			if(FtDebug.DEBUG) debug.debug("Chosen OCR Text-"+textByConfidence.lastEntry().getValue());
			// The TreeMap keeps keys in ascending order, so the last entry holds the text with the
			// highest confidence. If no sequence was run, the map is empty and the caller gets
			// null.
			return timed(startTime, textByConfidence.lastEntry().getValue());
		} catch (FileNotFoundException e) {
			if(FtDebug.DEBUG) debug.debug("FileNotFoundException for getOCRText() with cause-"+e.getCause());
		} catch (IOException e) {
			if(FtDebug.DEBUG) debug.debug("IOException for getOCRText() with cause-"+e.getCause());
		}catch (Throwable e) {
			if(FtDebug.DEBUG) debug.debug("Throwable for getOCRText() with cause-"+e.getCause());
		}
		// Any failure is only logged, when debugging is on, and the caller gets null instead of an
		// exception.
		return timed(startTime, null);
	}

	
	@Override
	public List<String> getAvailableLanguagesData() {
		return ocrInstance.getAllLanguagesDataCurrentlyAvilable();
	}

    @Override
    public Rectangle[] getRectsforWord(BufferedImage img, String language, String stringToSearch) {
        long startTime = System.currentTimeMillis();
        return timed(startTime, ocrInstance.getRectsforWord(img, language, stringToSearch));
   }

    @Override
    public String getTextforRect(BufferedImage image, String language, Rectangle rectangle) {
        long startTime = System.currentTimeMillis();
        return timed(startTime, ocrInstance.getTextforRect(image, language, rectangle));
    }
}
