package com.hcl.ocr.fileutil;

import com.rational.test.ft.util.FtDebug;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileCopyUtil {
	private static FtDebug debug = new FtDebug(FileCopyUtil.class.getName());
	/**
	 * Copies one resource into destinationDirToCopy, keeping the file name from the resource URL
	 * path. The whole resource is read into memory before anything is written. A missing resource
	 * makes getResource return null, so the call fails with a NullPointerException. An existing
	 * file is replaced; the caller decides whether to copy.
	 */
	private static void copyJarFileResource(Class<?> aClassInSrcJar, String resFullPathInJar, String destinationDirToCopy) throws IOException {
		
		if(FtDebug.DEBUG)
			debug.debug("Inside copyJarFileResource()");
		URL resourceUrl = aClassInSrcJar.getResource(resFullPathInJar);
		if(FtDebug.DEBUG)
			debug.error("Resource path in Jar: "+resourceUrl);
		String resUrlPath = resourceUrl.getPath();
		File resFile = new File(resUrlPath);
		if(FtDebug.DEBUG)
			debug.debug("resFile:"+resFile.toString());
		String resFileName =resFile.getName();
		InputStream in = aClassInSrcJar.getResourceAsStream(resFullPathInJar);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int bytesRead;
		while ((bytesRead = in.read(buffer, 0, bufferSize)) > -1) {
			// pass the bytes to the ByteArrayOutputStream
			bytes.write(buffer, 0, bytesRead);
		}
		bytes.close();

		buffer = bytes.toByteArray();
		in.close();
		File outputResFile = new File(destinationDirToCopy, resFileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputResFile));
		bos.write(buffer);
		bos.flush();
		bos.close();
		if(FtDebug.DEBUG)
			debug.debug("Resource file copied to "+outputResFile.getAbsolutePath());
	}
	/**
	 * The destination is the folder inside the directory, then the jar folder. For example, "/tmp",
	 * "tess4j" and "/win32-x86/" give "/tmp/tess4j/win32-x86". The jar folder doubles as an
	 * absolute resource prefix, so it must start and end with "/".
	 */
	public static void saveDLLsWithInJarToDir(String directoryToSave, String folderPathInsideJarWithoutFileName,
			Class<?> aClassInSrcJar, String[] filesToSave, String folderInsideDirectoryToSave, boolean forceCopy) throws IOException {
		String folderInsideJar = folderPathInsideJarWithoutFileName;
		if(FtDebug.DEBUG)
			debug.debug("Folder Inside jar-"+folderInsideJar);
		for (int i = 0; i < filesToSave.length; i++) {
			String filePathInjar = folderInsideJar + filesToSave[i];
			String destDirToCopy = new File(directoryToSave, folderInsideDirectoryToSave+folderInsideJar).getPath();
			File destFolder = new File(destDirToCopy);
			if(!destFolder.exists()){
				// The result of mkdirs is ignored; a failure shows up later when the file is
				// opened for writing.
				destFolder.mkdirs();
			}
			File fileToCopy = new File(destDirToCopy+File.separator+filesToSave[i]);
			if(!forceCopy && fileToCopy.exists()){
				if(FtDebug.DEBUG)
					debug.debug("not copying the file "+fileToCopy+", as file exists");
			}else{
				if(FtDebug.DEBUG)
					debug.debug("filePathInjar-"+filePathInjar);
				if(FtDebug.DEBUG)
					debug.debug("destDirToCopy-"+destDirToCopy);
				copyJarFileResource(aClassInSrcJar, filePathInjar, destDirToCopy);
			}
		}
		
	}
	

	/**
	 * If the property is absent, this returns false and the JVM is treated as 32-bit.
	 */
	public static boolean is64xJVM(){
		return "64".equalsIgnoreCase(System.getProperty("sun.arch.data.model"));
	}

	
}
