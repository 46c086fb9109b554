/*
 * Declares image operations that each take a BufferedImage and return the processed image, plus a
 * method that runs named operations in order.
 */
package com.hcl.imageprocessing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

public interface IImageProcessor {
  BufferedImage convertToBinary(BufferedImage buffImg);
  BufferedImage convertToGray(BufferedImage buffImg);
  BufferedImage invertImageColor(BufferedImage buffImg);
  BufferedImage getSharpenedImage(BufferedImage buffImg);
  /**
   * ImageProcessor writes the detected skew angle into element 0, so callers pass an array of
   * length at least one.
   */
  BufferedImage correctImageSkew(BufferedImage buffImg, double[] skewCorrectionAngle) throws IOException;
  BufferedImage getscaledImage(BufferedImage buffImg, float scaleFactor);
  BufferedImage getImageAfterUsingImageTechniquesInSequence(BufferedImage buffImg, List<String> techniques);
  BufferedImage enhanceImageContrast(BufferedImage buffImg);
  BufferedImage enhanceImageBrightness(BufferedImage buffImg);
  BufferedImage addBorder(BufferedImage buffImg);
}
