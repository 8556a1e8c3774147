/*
 * Sorts MainItem objects by star count, highest count first.
 */
package com.lanranex.photoquestion.RecModule;

import java.util.Comparator;

public class MAinItemComparator implements Comparator<MainItem> {
	@Override
	public int compare(MainItem o1, MainItem o2) {
		return (int) (o2.getiCountStar()-o1.getiCountStar());
	}
}
