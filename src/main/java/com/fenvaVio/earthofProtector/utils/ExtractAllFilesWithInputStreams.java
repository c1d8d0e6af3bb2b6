package com.fenvaVio.earthofProtector.utils;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Synchronous extraction helper. Unlike MainActivity.unzip, it blocks the calling thread until
 * extraction finishes.
 */
public class ExtractAllFilesWithInputStreams {

	/*
	 * This function will extract all the files in a ZIP file.
	 */
	public static boolean unzip(String zipFile, String destFolder, String passwordTxt) {
		boolean xong = false;
		try {
			//Check folder is exists
			if(!(new File(destFolder).exists())) {
				if(new File(destFolder).mkdirs()) {
					Log.i("Create folder before extract");
				}
			}

			ZipFile z = new ZipFile(zipFile);

			if (z.isEncrypted()) {
				z.setPassword(passwordTxt);
			}
			z.extractAll(destFolder);

			// This is reached only if extractAll returned without a ZipException.
			xong = true;
		} catch (ZipException e) {
			e.printStackTrace();
			xong = false;
		} 
		return xong;
	}
}
