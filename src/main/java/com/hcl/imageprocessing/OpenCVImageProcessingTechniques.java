/*
 * Runs OpenCV filters on BufferedImages: sharpening, scaling, histogram equalisation, brightening
 * and bordering. Each filter converts its input to a Mat through in-memory PNG bytes, processes it
 * and converts back the same way. On an Exception it returns the input image instead. The static
 * initialiser loads the native OpenCV library when the class is first used, and every filter needs
 * that load to have succeeded.
 */
package com.hcl.imageprocessing;

import com.hcl.ocr.fileutil.FileCopyUtil;
import com.rational.test.ft.util.FtDebug;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

class OpenCVImageProcessingTechniques {
  private static FtDebug debug = new FtDebug(OpenCVImageProcessingTechniques.class.getName());

	static {
		String openCVDllName = "opencv_java320.dll";
		try {
			if(FtDebug.DEBUG)debug.debug("Going to save opencv files to temp");
			String folderInsideJar = null;
      // JVM bitness picks the jar folder the DLL is copied from and, below, the folder it is
      // loaded from.
      if(FileCopyUtil.is64xJVM())
        folderInsideJar = "/lib/x64/";
      else
        folderInsideJar = "/lib/x86/";
			FileCopyUtil.saveDLLsWithInJarToDir(System.getProperty("java.io.tmpdir"),folderInsideJar, OpenCVImageProcessingTechniques.class,new String[] {openCVDllName},"opencv",false);
			if(FtDebug.DEBUG)debug.debug("Finished saveOpenCVDLLsToTemp(), No saving if exists");
		}catch(Throwable e1) {
			if(FtDebug.DEBUG)debug.debug("Throwable in saveOpenCVDLLsToTemp-"+e1.getCause());
		}
		// A failed copy is only logged, and the load below is still attempted.
		try {
	        // The path is built from the same temp directory, the "opencv" name and the
	        // architecture folder passed to the copy call.
	        if(FileCopyUtil.is64xJVM())
	            System.load(System.getProperty("java.io.tmpdir")+File.separator+"opencv"+File.separator+"lib"+File.separator+"x64"+File.separator+openCVDllName);
	          else
	        	System.load(System.getProperty("java.io.tmpdir")+File.separator+"opencv"+File.separator+"lib"+File.separator+"x86"+File.separator+openCVDllName);
		}catch(Throwable e) {
			if(FtDebug.DEBUG)debug.debug("Throwable in OpenCV dll loading "+e.getCause());
			// Without the bundled DLL, OpenCV's natives for this platform come from org.openpnp:opencv.
			nu.pattern.OpenCV.loadLocally();
		}
	}
	
	// Unsharp mask: subtract a blurred copy from the original
	public static BufferedImage sharpOpencv(BufferedImage buffImgInput) {
		try {
			Mat destination = null; 
			try {
				// Decoded as single-channel grayscale, so the sharpened result is grayscale
				// whatever the input's colours.
				Mat source = BufferedImage2Mat(buffImgInput, Imgcodecs.IMREAD_GRAYSCALE);
				destination = new Mat(source.rows(), source.cols(), source.type());
				// Size(0, 0) lets OpenCV derive the kernel size from the sigma of 10.
				Imgproc.GaussianBlur(source, destination, new Size(0, 0), 10);
				// result = 1.5*source - 0.5*blur, saturated to 0..255: a pixel of 100 over a
				// blurred 80 becomes 110, so edges gain contrast.
				Core.addWeighted(source, 1.5, destination, -0.5, 0, destination);
			}catch(Throwable e) {
				if(FtDebug.DEBUG) debug.debug("Throwable in sharp-"+e.getCause());
			}
			// Inner failures are only logged, so the conversion runs on whatever destination
			// holds; if it throws, the outer catch returns the input.
			buffImgInput = Mat2BufferedImage(destination);
		}
		catch (Exception e) {
		}
		return buffImgInput;
	}
	
	public static BufferedImage zoomUp(BufferedImage buffImgInput,float zoomFactor){
		try {
			Mat source = BufferedImage2Mat(buffImgInput, Imgcodecs.IMREAD_UNCHANGED);
	
			// The target size truncates the product: 100 rows at 1.5 give 150, and a factor below
			// 1 shrinks the image.
			int matZoomedRows = (int) (source.rows() * zoomFactor);
			int matZoomedCols = (int) (source.cols() * zoomFactor);
	
			Mat destination = new Mat(matZoomedRows, matZoomedCols, source.type());
	
			// Nearest-neighbour interpolation repeats source pixels instead of blending them.
			Imgproc.resize(source, destination, destination.size(), (int)zoomFactor,(int)zoomFactor,Imgproc.INTER_NEAREST);
			buffImgInput = Mat2BufferedImage(destination);
		} catch (IOException e) {
			if (FtDebug.DEBUG)debug.debug("IOException in zoomUp, Input Image is returned back-" + e.getCause());
		} catch (Exception e) {
			if (FtDebug.DEBUG)debug.debug("Exception in zoomUp, Input Image is returned back-" + e.getCause());
		}
		return buffImgInput;
	}
	
	public static BufferedImage enhanceImageContrast(BufferedImage buffImgInput) {
		try {
			 // equalizeHist needs a single-channel 8-bit image, hence the grayscale decode; the
			 // output is grayscale too.
			 Mat source = BufferedImage2Mat(buffImgInput, Imgcodecs.IMREAD_GRAYSCALE);

			 Mat destination = new Mat(source.rows(),source.cols(),source.type());

			 Imgproc.equalizeHist(source, destination);
			 buffImgInput = Mat2BufferedImage(destination);
		}catch(Exception e) {
			if(FtDebug.DEBUG)debug.debug("Exception in enhanceImageContrast, Input Image is returned back-"+e.getCause());
		}
		return buffImgInput;
	}
	public static BufferedImage enhanceImageBrightness(BufferedImage buffImgInput) {
		double alpha = 1.0; 
		double beta = 50.0;
		try {
			Mat source = BufferedImage2Mat(buffImgInput,Imgcodecs.IMREAD_UNCHANGED);
			Mat destination = new Mat(source.rows(),source.cols(), source.type()) ;
			// rtype -1 keeps the Mat type. Each channel value becomes value*1.0 + 50, saturated,
			// so 100 becomes 150 and 220 clips to 255. A decoded alpha channel is raised too.
			source.convertTo(destination,-1 , alpha,beta);
			buffImgInput = Mat2BufferedImage(destination);
		}catch(Exception e) {
			if(FtDebug.DEBUG)debug.debug("Exception in enhanceImageBrightness, Input Image is returned back-"+e.getCause());
		}
		return buffImgInput;
	}
	
	public static BufferedImage addBorder(BufferedImage buffImgInput) {
		try {
			Mat source = BufferedImage2Mat(buffImgInput,Imgcodecs.IMREAD_UNCHANGED);
			Mat destination = new Mat(source.rows(),source.cols(), source.type()) ;
			int borderType = Core.BORDER_CONSTANT;
			// Each border is 5% of the matching dimension, truncated: 100 rows by 200 columns gets
			// 5 rows top and bottom and 10 columns per side, giving 110 by 220.
			int top = (int) (0.05 * source.rows()); int bottom = (int) (0.05 * source.rows());
			int left = (int) (0.05 * source.cols()); int right = (int) (0.05 * source.cols());
			destination = source;
			Core.copyMakeBorder(source, destination, top, bottom, left, right, borderType);
			buffImgInput = Mat2BufferedImage(destination);
		}catch(Exception e) {
			if(FtDebug.DEBUG)debug.debug("Exception in addBorder, Input Image is returned back-"+e.getCause());
		}
		return buffImgInput;
	}

  	/**
  	 * PNG is lossless, so pixel values survive the trip; the flag chooses grayscale or unchanged
  	 * channels on decode.
  	 */
  	public static Mat BufferedImage2Mat(BufferedImage image, int flag) throws IOException { 
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ImageIO.write(image, "png", byteArrayOutputStream);
		byteArrayOutputStream.flush(); 
		return Imgcodecs.imdecode(new MatOfByte(byteArrayOutputStream.toByteArray()), flag); 
	}
	
	/**
	 * Reverses BufferedImage2Mat, again through PNG bytes that ImageIO decodes into a new image.
	 */
	public static BufferedImage Mat2BufferedImage(Mat matrix) throws IOException {
		MatOfByte mob = new MatOfByte();
		Imgcodecs.imencode(".png", matrix, mob); 
		return ImageIO.read(new ByteArrayInputStream(mob.toArray()));
	}

}
