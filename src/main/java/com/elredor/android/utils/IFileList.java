/*
 * One listing row, stored as a map under the static key constants and ordered so that directories
 * come before files and names are compared within each group.
 */
package com.elredor.android.utils;

import java.util.HashMap;

public class IFileList extends HashMap<String, Object> implements Comparable<HashMap<String, Object>>{
	
	private static final long serialVersionUID = 1L;

	public static String FILE_NAME = "name";
	public static String FILE_PATH = "path";
	public static String FILE_TYPE = "type";
	public static String FILE_ICON = "icon";
	public static String FILE_SIZE = "size";
	
	public static int DIR = 0;
	public static int FILE = 1;

	/**
	 * Type decides first: DIR is 0 and FILE is 1, so a folder sorts ahead of a file. Equal types
	 * fall back to case-sensitive name order. A null other, or one missing the type (or, for equal
	 * types, the name), throws IllegalArgumentException.
	 */
	@Override
	public int compareTo(HashMap<String, Object> other) {
		if (other != null)
			if (other.get(FILE_TYPE) != null) {
				int thisType = (Integer) this.get(FILE_TYPE);
				int otherType = (Integer) other.get(FILE_TYPE);
				if (thisType != otherType)
					return (thisType > otherType ? 1 : -1);
				else
					if (other.get(FILE_NAME) != null)
						return ((String) this.get(FILE_NAME)).compareTo((String) other.get(FILE_NAME));
			}
		throw new IllegalArgumentException();
	}
}
