/*
 * A lazily created singleton that runs Tesseract OCR through tess4j's native bindings and
 * Leptonica. The constructor calls initOcr. That method copies the native libraries matching the
 * JVM's bitness from the tess4j jar into a tess4j folder under the temp directory, then creates
 * one native handle, the Leptonica instance and a Tesseract object. The doOCR_Tesseract1 overloads
 * use the Tesseract object. Every other recognition path shares the one native handle,
 * initializing it with the tessdata path and language and setting the page mode before each
 * recognition. After cleanUp deletes the handle, initOcr must run again before the instance is
 * used.
 */
package com.hcl.tessocr;

import com.hcl.ocr.fileutil.FileCopyUtil;
import com.rational.test.ft.util.FtDebug;
import com.rational.test.ft.util.PluginUtilities;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.sourceforge.lept4j.Leptonica;
import net.sourceforge.lept4j.Pix;
import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import net.sourceforge.tess4j.util.ImageIOHelper;

public class Tess4jOCR{

	private static FtDebug debug = new FtDebug(Tess4jOCR.class.getName());
	/**
	 * The native Tesseract handle. It is created in initOcr, reused by every handle-based method
	 * and deleted in cleanUp.
	 */
	private ITessAPI.TessBaseAPI handle ;
	private Leptonica leptInstance = null;
	/**
	 * The image last loaded by getOCRText(Image). It stays alive until the next such call or
	 * cleanUp frees it.
	 */
	private Pix pix;
	/**
	 * Used only by the doOCR_Tesseract1 overloads, which do not touch the native handle.
	 */
	private ITesseract instance;
	/**
	 * Set to true only once the handle, Leptonica and the Tesseract object have all been created.
	 * It lets initOcr skip repeat calls.
	 */
	private boolean initOCR = false;
	private static String nameOftessdataFolder="tessdata";
	private static String OCRJARS_PLUGIN = "com.hcl.ft.vp.ocrjars";
	private static Tess4jOCR ocrInstance = null;
	
	
	/**
	 * initOCR is always false in a new object, so construction always runs initOcr; a failure
	 * there is only logged.
	 */
	private Tess4jOCR() {
		if (!initOCR) {
			initOcr();
			if(FtDebug.DEBUG)
				debug.debug("initOcr() done");
		}
	}

	public static String getOcrjarsPluginName(){
		if(FtDebug.DEBUG)
			debug.debug("OcrjarsPluginName is-"+OCRJARS_PLUGIN);
		return OCRJARS_PLUGIN;
	}
	/**
	 * Builds the single instance on the first call and returns the same object afterwards.
	 */
	public static Tess4jOCR getInstance(){
		if(ocrInstance==null){
			ocrInstance = new Tess4jOCR();
		}
		return ocrInstance;
	}

	/**
	 * Derives language names by cutting ".traineddata" off the file names in the tessdata folder,
	 * so "eng.traineddata" gives "eng". Returns null when no tessdata folder is found.
	 */
	List<String> getAllLanguagesDataCurrentlyAvilable(){
		String locationOfTessDataDir = Tess4jOCR.getLocOfTessdataFolder();
		if(locationOfTessDataDir!=null){
			String fileEndingWith=".traineddata";
			File [] fileNamesWithtrainedData = getTextFilesInFolder(new File(locationOfTessDataDir), fileEndingWith);
			ArrayList<String> listOfLanguages = new ArrayList<String>();
			for(int i=0;i<fileNamesWithtrainedData.length;i++){
				String fileName = fileNamesWithtrainedData[i].getName();
				listOfLanguages.add(fileName.substring(0,fileName.lastIndexOf(fileEndingWith)));
			}
			return listOfLanguages;
		}
		return null;
	}
	/**
	 * Compares the lower-cased file name against the suffix, so the suffix must be passed in lower
	 * case.
	 */
	private File [] getTextFilesInFolder(File directory, final String fileEndsWith){
		return  directory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(fileEndsWith);
			}
		});
	}
	
	
	/**
	 * The location reported for the ocrjars plugin, returned only when a tessdata subfolder exists
	 * there; otherwise null.
	 */
	static String getParentLocOfTessdataFolder(){
	
		String locOfTessdataFolder = PluginUtilities.getPluginLocation(Tess4jOCR.getOcrjarsPluginName(), false);
		if(!new File(locOfTessdataFolder+File.separator+nameOftessdataFolder).exists()){
			locOfTessdataFolder=null;
		}
		if(FtDebug.DEBUG)
			debug.debug("Location for parent of tessdata folder-"+locOfTessdataFolder);
		return locOfTessdataFolder;
	}

	/**
	 * The tessdata folder itself, which Tesseract 5 wants as its data path. Null when there is no
	 * parent, so that Tesseract falls back to its own default.
	 */
	static String getLocOfTessdataFolder(){
		String parentLocOfTessdataFolder = getParentLocOfTessdataFolder();
		return parentLocOfTessdataFolder == null ? null : parentLocOfTessdataFolder + File.separator + nameOftessdataFolder;
	}
	
	boolean initOcr(){
		if (!initOCR) {
			try {
				if (FtDebug.DEBUG)
					debug.debug(" going to call saveFilesToTemp()");
				String folderInsideJar = null;
				// The folder name also becomes part of the copy destination, giving for example
				// tmpdir/tess4j/win32-x86-64. With forceCopy false, libraries already present
				// there are left as they are.
				if (FileCopyUtil.is64xJVM()) {
					folderInsideJar = "/win32-x86-64/";
				} else {
					folderInsideJar = "/win32-x86/";
				}

				FileCopyUtil.saveDLLsWithInJarToDir(System.getProperty("java.io.tmpdir"), folderInsideJar,
						TessAPI1.class, new String[]{"libtesseract520.dll","liblept1820.dll"}, "tess4j", false);
			} catch (IOException e1) {
				if (FtDebug.DEBUG) {
					debug.error("IOException in initOcr(), " + "cause-" + e1.getCause());
				}
			}

			// The catch takes Throwable rather than Exception, so an Error such as a failed native
			// library load also leaves initOCR false.
			try {
				handle = TessAPI1.TessBaseAPICreate();
				leptInstance = Leptonica.INSTANCE;
				instance = new Tesseract();
				initOCR = true;
			} catch (Throwable e) {
				// any exception, set initOCR = false
				if (FtDebug.DEBUG) {
					debug.error("Throwable caught in initOcr(), " + "initOcr= false, cause-" + e.getCause());
				}
				initOCR = false;
			}
		}
		return initOCR;
	
	
	}
	
	/**
	 * Recognizes the file through the Tesseract object. A TesseractException is swallowed, and the
	 * result is then null.
	 */
	String doOCR_Tesseract1(String imagePath, String tessdataPath, String language){

		File imageFile = new File(imagePath);
		String result=null;
		try {
			instance.setDatapath(tessdataPath);
			instance.setLanguage(language);
			result = instance.doOCR(imageFile);
		} catch (TesseractException e) {
		}
		return result;
	}
	
	String doOCR_Tesseract1(BufferedImage buffImage, String tessdataPath, String language){
		String result=null;
		try {
			instance.setDatapath(tessdataPath);
			instance.setLanguage(language);
			result = instance.doOCR(buffImage);
		} catch (TesseractException e) {
		}
		return  result;
	}

	/**
	 * Decodes the file with ImageIO and hands the image to getOCRText(Image, ...).
	 */
	String[] getOCRText(String imagePath, String tessdataPath, String language) throws FileNotFoundException, IOException{
		File tiff = new File(imagePath);
		BufferedImage img;
		try (FileInputStream in = new FileInputStream(tiff)) {
			img = ImageIO.read(in);
		}
		return getOCRText(img, tessdataPath, language);
	}

	/**
	 * Decodes the file with ImageIO and delegates to the BufferedImage overload.
	 */
	List<OCRLevelItem> getOCRedTextByLevel(String imagePath, String tessdataPath, String language, int levelValue) throws FileNotFoundException, IOException{
		File tiff = new File(imagePath);
		BufferedImage img;
		try (FileInputStream in = new FileInputStream(tiff)) {
			img = ImageIO.read(in);
		}
		return getOCRedTextByLevel(img, tessdataPath, language, levelValue);
	}
	/**
	 * Levels 0 to 4 are mapped to block, paragraph, line, word and symbol; for example, 3 becomes
	 * RIL_WORD. Any other value is passed on unchanged as the iterator level.
	 */
	List<OCRLevelItem> getOCRedTextByLevel(BufferedImage buffimg, String tessdataPath, String language, int level){
		switch (level) {
		case 0:
			level = TessAPI1.TessPageIteratorLevel.RIL_BLOCK;
			break;
		case 1:
			level = TessAPI1.TessPageIteratorLevel.RIL_PARA;
			break;
		case 2:
			level = TessAPI1.TessPageIteratorLevel.RIL_TEXTLINE;
			break;
		case 3:
			level = TessAPI1.TessPageIteratorLevel.RIL_WORD;
			break;
		case 4:
			level = TessAPI1.TessPageIteratorLevel.RIL_SYMBOL;
			break;
		default:
			break;
		}
		Pointer ptr;
		OCRLevelItem levelItem=null;
		List<OCRLevelItem>  listOfLevelItems= new ArrayList<OCRLevelItem>();
		ByteBuffer buf = ImageIOHelper.convertImageData(buffimg);
		// convertImageData turns a raster that is not a DataBufferByte into 8-bit gray.
		int bpp = buffimg.getRaster().getDataBuffer() instanceof DataBufferByte ? buffimg.getColorModel().getPixelSize() : 8;
		// For example, a 3-byte BGR image 100 pixels wide has a pixel size of 24, giving 3 bytes
		// per pixel and 300 bytes per line. An int-packed RGB image of the same width counts as
		// 8-bit gray, giving 1 and 100.
		int bytespp = bpp / 8;
		int bytespl = (int) Math.ceil(buffimg.getWidth() * bpp / 8.0);
		// Tesseract keeps the loaded model when the tessdata path and language are the same as
		// before; the page mode is set on every call since the handle is shared.
		TessAPI1.TessBaseAPIInit3(handle, tessdataPath, language);
		TessAPI1.TessBaseAPISetPageSegMode(handle, TessAPI1.TessPageSegMode.PSM_AUTO);
		TessAPI1.TessBaseAPISetImage(handle, buf, buffimg.getWidth(), buffimg.getHeight(), bytespp, bytespl);

		TessAPI1.TessBaseAPIRecognize(handle, null);
		ITessAPI.TessResultIterator ri = TessAPI1.TessBaseAPIGetIterator(handle);
		ITessAPI.TessPageIterator pi = TessAPI1.TessResultIteratorGetPageIterator(ri);
		// The page iterator is the result iterator viewed as a page iterator, so advancing pi also
		// moves ri.
		TessAPI1.TessPageIteratorBegin(pi);
		StringBuffer sb = new StringBuffer();
		do {
			levelItem = new OCRLevelItem();
			// Null text ends the walk early: the iterator is freed and the items gathered so far
			// are returned, so an image with no text gives an empty list.
			ptr = TessAPI1.TessResultIteratorGetUTF8Text(ri, level);
			if (ptr == null) {
				TessAPI1.TessResultIteratorDelete(ri);
				return listOfLevelItems;
			}
			String textAsLevelSpecified = ptr.getString(0);
			sb.append(textAsLevelSpecified);
			switch (level) {
			case TessAPI1.TessPageIteratorLevel.RIL_BLOCK:
				sb.append(System.lineSeparator());
				break;
			case TessAPI1.TessPageIteratorLevel.RIL_PARA:
				sb.append(System.lineSeparator());
				break;
			case TessAPI1.TessPageIteratorLevel.RIL_TEXTLINE:
				sb.append(System.lineSeparator());
				break;
			case TessAPI1.TessPageIteratorLevel.RIL_WORD:
				sb.append(" ");
				break;
			}


			// The native string is freed once it has been copied into a Java string.
			TessAPI1.TessDeleteText(ptr);

			float confidence = TessAPI1.TessResultIteratorConfidence(ri, level);
			IntBuffer leftB = IntBuffer.allocate(1);
			IntBuffer topB = IntBuffer.allocate(1);
			IntBuffer rightB = IntBuffer.allocate(1);
			IntBuffer bottomB = IntBuffer.allocate(1);

			// Corners are turned into x, y, width and height. For example, left 10, top 20, right
			// 60 and bottom 35 give Rectangle(10, 20, 50, 15).
			TessAPI1.TessPageIteratorBoundingBox(pi, level, leftB, topB, rightB, bottomB);
			int left = leftB.get();
			int top = topB.get();
			int right = rightB.get();
			int bottom = bottomB.get();
			levelItem.setLevelItemTextRect(new Rectangle(left, top, right - left, bottom - top));
			levelItem.setLevelItemText(textAsLevelSpecified);
			levelItem.setConfidence(confidence);
			if(FtDebug.DEBUG)
				debug.debug("LevelItem-"+levelItem);
			listOfLevelItems.add(levelItem);
		} while (TessAPI1.TessPageIteratorNext(pi, level) == ITessAPI.TRUE);
		TessAPI1.TessResultIteratorDelete(ri);
		return listOfLevelItems;
	}
	/**
	 * The image is written to a temporary PNG so that Leptonica can read it from disk, and the
	 * cast requires the image to be a RenderedImage. The result holds the text and the mean
	 * confidence as a string, for example {"Hello\n", "87"}.
	 */
	String[] getOCRText(Image image, String tessdataPath, String language) throws IOException{
		File tempFile = File.createTempFile("tmp", ".png");
		ImageIO.write((RenderedImage) image, "png", tempFile);
		// The image read by the previous call is freed before it is replaced.
		if (pix != null)
			leptInstance.pixDestroy(new PointerByReference(pix.getPointer()));
		pix = leptInstance.pixRead(tempFile.getAbsolutePath());
		// Routes Tesseract's debug output to /dev/null.
		TessAPI1.TessBaseAPISetVariable(handle, "debug_file", "/dev/null");
		TessAPI1.TessBaseAPIInit3(handle, tessdataPath, language);
		// The mode a fresh handle uses, whatever other calls set on the shared handle before.
		TessAPI1.TessBaseAPISetPageSegMode(handle, TessAPI1.TessPageSegMode.PSM_SINGLE_BLOCK);
		TessAPI1.TessBaseAPISetImage2(handle, pix);
		int res= TessAPI1.TessBaseAPIGetSourceYResolution(handle);
		// A reported resolution under 70 DPI, such as 0, is raised to 70 before recognition.
		if(res<70)
			TessAPI1.TessBaseAPISetSourceResolution(handle, 70);
		Pointer utf8Text = TessAPI1.TessBaseAPIGetUTF8Text(handle);
		String result = utf8Text.getString(0);
		// The mean confidence over the recognized text.
		int confidence = TessAPI1.TessBaseAPIMeanTextConf(handle);
		if(FtDebug.DEBUG)
			debug.debug("Confidence in getOCRText recognition-"+confidence);
		TessAPI1.TessDeleteText(utf8Text);
		// The temporary PNG is removed once the image has been read and recognized.
		tempFile.delete();
		return new String[]{result,""+confidence};
	}

	/**
	 * Frees the last image read by getOCRText(Image), if any, and deletes the native handle; the
	 * next initOcr() creates a new one.
	 */
	void cleanUp(){
		if (pix != null) {
			PointerByReference pRef = new PointerByReference();
			pRef.setValue(pix.getPointer());
			leptInstance.pixDestroy(pRef);
			pix = null;
		}
		TessAPI1.TessBaseAPIDelete(handle);
		initOCR = false;
	}
	
	
	/**
	 * Searches at level 3, which is word level, comparing whole words without regard to case.
	 * Returns null, never an empty array, both when nothing matches and when anything is thrown.
	 */
	public Rectangle[] getRectsforWord(BufferedImage img, String language, String stringToSearch) {
		ArrayList<Rectangle> listOfRect = null;
		int level = 3;
		try {
			List<OCRLevelItem> list = getOCRedTextByLevel(img, Tess4jOCR.getLocOfTessdataFolder(), language, level);
			for (int i = 0; i < list.size(); i++) {
				OCRLevelItem item = list.get(i);
				if (item.getText().equalsIgnoreCase(stringToSearch)) {
					if(listOfRect==null)
						listOfRect= new ArrayList<Rectangle>();
					listOfRect.add(item.getRect());
					if(FtDebug.DEBUG)
						debug.debug("matching OCRLevelItem for queried string details-"+item.toString());
				}
			}
		} catch (Throwable e) {
			if(FtDebug.DEBUG)
				debug.debug("Throwable in getRectforWord(), returning null");
		}
		
		if(listOfRect!=null)
			return listOfRect.toArray(new Rectangle[listOfRect.size()]);
		return null;
	}
	
	
	/**
	 * Recognition is limited to the given rectangle of the image. Any Throwable gives an empty
	 * string instead of text.
	 */
	public String getTextforRect(BufferedImage image, String language, Rectangle rectangle) {
		try {
			ByteBuffer buf = ImageIOHelper.convertImageData(image);
			int bpp = image.getRaster().getDataBuffer() instanceof DataBufferByte ? image.getColorModel().getPixelSize() : 8;
			int bytespp = bpp / 8;
			int bytespl = (int) Math.ceil(image.getWidth() * bpp / 8.0);
			TessAPI1.TessBaseAPIInit3(handle, getLocOfTessdataFolder(), language);
			TessAPI1.TessBaseAPISetPageSegMode(handle, TessAPI1.TessPageSegMode.PSM_AUTO);
			TessAPI1.TessBaseAPISetImage(handle, buf, image.getWidth(), image.getHeight(), bytespp, bytespl);
			// The rectangle's double coordinates are cut to int, and this must follow SetImage,
			// because setting an image resets the recognition area.
			TessAPI1.TessBaseAPISetRectangle(handle, (int) rectangle.getX(), (int) rectangle.getY(),
					(int) rectangle.getWidth(), (int) rectangle.getHeight());
			Pointer utf8Text = TessAPI1.TessBaseAPIGetUTF8Text(handle);
			String result = utf8Text.getString(0);
			TessAPI1.TessDeleteText(utf8Text);
			if(FtDebug.DEBUG)
				debug.debug("String falling in given rect-"+result);
			return result;
		} catch (Throwable e) {
			return "";
		}
	}

}
