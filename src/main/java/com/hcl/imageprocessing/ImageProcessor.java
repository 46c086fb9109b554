/*
 * Puts tess4j ImageHelper calls and the OpenCV routines of OpenCVImageProcessingTechniques behind
 * the IImageProcessor operations, each returning the resulting image.
 * getImageAfterUsingImageTechniquesInSequence drives the others: it walks a list of technique
 * names and feeds each result into the next step. It catches each step's failure so the previous
 * image carries on. Skew correction rotates with ImageHelper, flattens transparency onto white
 * through fillTransparentPixels and round-trips the image through a temporary PNG file.
 * writeToFile saves an image as a temporary PNG and returns its absolute path, or null on
 * IOException.
 */
package com.hcl.imageprocessing;

import com.rational.test.ft.util.FtDebug;
import com.recognition.software.jdeskew.ImageDeskew;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.util.ImageHelper;

public class ImageProcessor implements IImageProcessor {
  private FtDebug debug = new FtDebug(ImageProcessor.class.getName());
  
  @Override
  public BufferedImage convertToBinary(BufferedImage buffImg) {
    buffImg = ImageHelper.convertImageToBinary(buffImg);
    if(FtDebug.DEBUG) debug.debug("convertToBinary Done");
    return buffImg;
  }
  
  @Override
  public BufferedImage convertToGray(BufferedImage buffImg) {
    buffImg = ImageHelper.convertImageToGrayscale(buffImg);
    if(FtDebug.DEBUG) debug.debug("convertToGray Done");
    return buffImg;
  }
  
  @Override
  public BufferedImage invertImageColor(BufferedImage buffImg) {
   buffImg = ImageHelper.invertImageColor(buffImg);
   if(FtDebug.DEBUG) debug.debug("invertImageColor Done");
   return buffImg;
  }
  
  @Override
  public BufferedImage getSharpenedImage(BufferedImage buffImg) {
    try{
    // Errors are caught as well as exceptions, for example a failed class initialisation of the
    // OpenCV helper, so the input image is then returned unchanged.
    buffImg = OpenCVImageProcessingTechniques.sharpOpencv(buffImg);
    }catch(Throwable e) {
      if(FtDebug.DEBUG) {
        debug.error("Throwable caught in getSharpenedImage, cause-"+e.getCause());
      }
    }
    if(FtDebug.DEBUG) debug.debug("getSharpenedImage Done");
    return buffImg;
  }
  
  /**
   * Fills the whole canvas with fillColor first and draws the image over it, so transparent pixels
   * take fillColor and partly transparent ones blend with it; the TYPE_INT_RGB result has no alpha
   * channel.
   */
  private BufferedImage fillTransparentPixels(BufferedImage image, Color fillColor) {
    int w = image.getWidth();
    int h = image.getHeight();
    BufferedImage image2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image2.createGraphics();
    g.setColor(fillColor);
    g.fillRect(0, 0, w, h);
    g.drawRenderedImage(image, null);
    g.dispose();
    return image2;
 }

  @Override
  public BufferedImage correctImageSkew(BufferedImage buffImg, double[] skewCorrectionAngle) throws IOException {
    ImageDeskew id = new ImageDeskew(buffImg);
	  double imageSkewAngle = id.getSkewAngle();
	  // Small skews are left alone: an angle of 2.0 rotates the image by -2.0, while 1.0 or -1.5
	  // leaves it unrotated.
	  if (imageSkewAngle > 1.5 || imageSkewAngle < -1.5) {
	    buffImg = ImageHelper.rotateImage(buffImg, -imageSkewAngle);
	  }
		// The detected angle is reported even when no rotation happened; an empty array makes this
		// line throw ArrayIndexOutOfBoundsException.
		skewCorrectionAngle[0] = imageSkewAngle;
		// Any image whose colour model is not opaque is flattened onto white before it is saved.
		if(buffImg.getColorModel().getTransparency() != Transparency.OPAQUE) {
			buffImg = fillTransparentPixels(buffImg, Color.WHITE);
		}    
		// Round-trip through a PNG file to get a freshly decoded image
		File f = File.createTempFile("transRem", ".png");
		// An IOException from creating, writing or reading the temporary file propagates to the
		// caller.
		ImageIO.write(buffImg, "PNG", f);
		buffImg = ImageIO.read(f);
		f.delete();
	  if(FtDebug.DEBUG) debug.debug("correctImageSkew Done");
	  return buffImg;
  }
  
  @Override
  public BufferedImage getscaledImage(BufferedImage buffImg, float scaleFactor) {
    // zoomUp returns the input unchanged if the OpenCV conversion or resize throws an Exception.
    buffImg = OpenCVImageProcessingTechniques.zoomUp(buffImg,scaleFactor);
    if(FtDebug.DEBUG) debug.debug("getscaledImage Finished");
    return buffImg; 
  }
  
  @Override
  public BufferedImage enhanceImageContrast(BufferedImage buffImg) {
    buffImg = OpenCVImageProcessingTechniques.enhanceImageContrast(buffImg);
    if(FtDebug.DEBUG) debug.debug("enhanceImageContrast Finished");
    return buffImg; 
  }
  
  @Override
  public BufferedImage enhanceImageBrightness(BufferedImage buffImg) {
    buffImg = OpenCVImageProcessingTechniques.enhanceImageBrightness(buffImg);
    if(FtDebug.DEBUG) debug.debug("enhanceImageBrightness Finished");
    return buffImg; 
  }
  
  @Override
  public BufferedImage addBorder(BufferedImage buffImg) {
    buffImg = OpenCVImageProcessingTechniques.addBorder(buffImg);
    if(FtDebug.DEBUG) debug.debug("addBorder Finished");
    return buffImg; 
  }
  
  /**
   * The prefix must be at least three characters, or createTempFile throws
   * IllegalArgumentException. Only IOException is caught here, and then null is returned.
   */
  public File writeToFile(BufferedImage buff,String fileNamePrefix) {
    File f = null;
    
    try {
      f = File.createTempFile(fileNamePrefix, ".png");
    } catch (IOException e1) {
      if(FtDebug.DEBUG)debug.error("IOException in writeToFile(), cause-"+e1.getCause());
      return null;
    }
    
    try {
      ImageIO.write(buff, "png", f);
    }catch(IOException e) {
      if(FtDebug.DEBUG)debug.error("IOException in writeToFile() while doing ImageIO.write, cause-"+e.getCause());
      return null;
    }
    
    if(FtDebug.DEBUG)debug.error(fileNamePrefix+"file-"+f.getAbsolutePath());
    
    return f.getAbsoluteFile();
  }
  
  @Override
  public BufferedImage getImageAfterUsingImageTechniquesInSequence(BufferedImage buffImg,List<String> listOfTechniques) {
    // Steps run in list order, each output feeding the next, so ["gray", "binary"] binarises the
    // grayscale image. Names match ignoring case and unknown names are skipped. A null list or
    // null entry throws, since only the individual calls are guarded.
    for(int i=0;i<listOfTechniques.size();i++) {
      String technique = listOfTechniques.get(i);
      if(technique.equalsIgnoreCase("binary")) {
        try {
        buffImg = convertToBinary(buffImg);
        }catch(Throwable e) {
          if(FtDebug.DEBUG)debug.error("Throwable in convertToBinary-"+e.getCause());
        }
      }
      else if(technique.equalsIgnoreCase("gray")) {
        try {
        buffImg = convertToGray(buffImg);
        }catch(Throwable e) {
          if(FtDebug.DEBUG)debug.error("Throwable in convertToGray-"+e.getCause());
        }
      }
      else if(technique.equalsIgnoreCase("invert")) {
        try {
        buffImg = invertImageColor(buffImg);
        }catch(Throwable e) {
          if(FtDebug.DEBUG)debug.error("Throwable in invertImageColor-"+e.getCause());
        }
      }
      else if(technique.equalsIgnoreCase("sharp")) {
        try {
        buffImg = getSharpenedImage(buffImg);
        }catch(Throwable e) {
          if(FtDebug.DEBUG)debug.error("Throwable in getSharpenedImage-"+e.getCause());
        }
      }
      else if(technique.equalsIgnoreCase("contrast")) {
        try {
        buffImg = enhanceImageContrast(buffImg);
        }catch(Throwable e) {
          if(FtDebug.DEBUG)debug.error("Throwable in enhanceImageContrast-"+e.getCause());
        }
      }
      else if(technique.equalsIgnoreCase("bright")) {
        try {
        buffImg = enhanceImageBrightness(buffImg);
        }catch(Throwable e) {
          if(FtDebug.DEBUG)debug.error("Throwable in enhanceImageBrightness-"+e.getCause());
        }
      }
      else if(technique.equalsIgnoreCase("border")) {
        try {
        buffImg = addBorder(buffImg);
        }catch(Throwable e) {
          if(FtDebug.DEBUG)debug.error("Throwable in addBorder-"+e.getCause());
        }
      }
      
      else if(technique.equalsIgnoreCase("skewCorrection")) {
        try {
        // The detected skew angle goes into a throwaway array and is not reported to the caller.
        buffImg = correctImageSkew(buffImg,new double[1]);
        }catch(Throwable e) {
          if(FtDebug.DEBUG)debug.error("Throwable in correctImageSkew-"+e.getCause());
        }
      }
      else if(technique.toLowerCase().contains("scale")) {
        try {
        // the scale factor follows the last '%'
        String[] params = technique.split("%");
        // For "scale%2.5" the split gives ["scale", "2.5"] and the factor is 2.5; plain "scale"
        // leaves only ["scale"], parseFloat throws NumberFormatException and the step is skipped.
        float scaleFactor = Float.parseFloat(params[params.length-1]);
        buffImg = getscaledImage(buffImg,scaleFactor);
        }catch(Throwable e) {
          if(FtDebug.DEBUG)debug.error("Throwable in getscaledImage-"+e.getCause());
        }
      }
    }
    if(FtDebug.DEBUG)debug.debug("getImageAfterUsingImageTechniquesInSequence Done");
    return buffImg;    
  }
}
