/* Stand-in for the maker's component library (not served by any registry). */
package com.pritera.componentes.template.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

	/* nombres de las entradas de un directorio */
	public static String[] getFilesFrom(String dir) {
		String[] list = new File(dir).list();
		return list == null ? new String[0] : list;
	}

	public static byte[] getBytesFrom(String file) throws IOException {
		return Files.readAllBytes(new File(file).toPath());
	}
}
