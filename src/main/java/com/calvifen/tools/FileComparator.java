package com.calvifen.tools;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts a folder listing in place by the sort code the grid, the viewer and the details screen
 * share: 1 name ascending, 2 name descending, 3 date descending (newest first), 4 date ascending.
 * A null array and any other code leave the listing as it is.
 */
public class FileComparator {

	private static final Comparator<File> BY_NAME = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			int c = f1.getName().compareToIgnoreCase(f2.getName());
			return c != 0 ? c : f1.getName().compareTo(f2.getName());
		}
	};

	private static final Comparator<File> BY_DATE = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			long d1 = f1.lastModified(), d2 = f2.lastModified();
			return d1 < d2 ? -1 : (d1 == d2 ? BY_NAME.compare(f1, f2) : 1);
		}
	};

	public static void compareByType(File[] files, int sorttype) {
		if (files == null)
			return;

		switch (sorttype) {
		case 1:
			Arrays.sort(files, BY_NAME);
			break;
		case 2:
			Arrays.sort(files, java.util.Collections.reverseOrder(BY_NAME));
			break;
		case 3:
			Arrays.sort(files, java.util.Collections.reverseOrder(BY_DATE));
			break;
		case 4:
			Arrays.sort(files, BY_DATE);
			break;
		default:
			break;
		}
	}
}
