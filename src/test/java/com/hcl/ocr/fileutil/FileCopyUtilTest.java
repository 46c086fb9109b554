/*
 * Checks that FileCopyUtil copies named class-path resources into a subfolder of a target
 * directory, and that it leaves an existing copy alone unless the last flag forces an overwrite.
 * Also checks that its 64-bit test agrees with os.arch.
 */
package com.hcl.ocr.fileutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCopyUtilTest {
	@TempDir
	Path dir;

	@Test
	void copiesIntoANewFolderKeepsAnExistingFileUnlessForced() throws Exception {
		String[] files = { "FileCopyUtil.class" };
		File copy = dir.resolve("copies/com/hcl/ocr/fileutil/FileCopyUtil.class").toFile();
		// The class's own compiled file serves as a resource known to exist. Turning its URL into
		// a File needs the classes to sit in a directory, not a jar.
		byte[] original = Files.readAllBytes(new File(FileCopyUtil.class.getResource("FileCopyUtil.class").toURI()).toPath());

		FileCopyUtil.saveDLLsWithInJarToDir(dir.toString(), "/com/hcl/ocr/fileutil/", FileCopyUtil.class, files, "copies", false);
		assertArrayEquals(original, Files.readAllBytes(copy.toPath()));

		// Replacing the copy with a single byte shows which of the later calls rewrote it.
		Files.write(copy.toPath(), new byte[] { 1 });
		FileCopyUtil.saveDLLsWithInJarToDir(dir.toString(), "/com/hcl/ocr/fileutil/", FileCopyUtil.class, files, "copies", false);
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(copy.toPath()));
		FileCopyUtil.saveDLLsWithInJarToDir(dir.toString(), "/com/hcl/ocr/fileutil/", FileCopyUtil.class, files, "copies", true);
		assertArrayEquals(original, Files.readAllBytes(copy.toPath()));
	}

	@Test
	void is64xJVMFollowsTheJVMsDataModel() {
		// An architecture such as amd64, ending in 64, counts as 64-bit.
		assertEquals(System.getProperty("os.arch").endsWith("64"), FileCopyUtil.is64xJVM());
	}
}
