package org.miralor.and.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.miralor.and.datamanager.Miralor;

/**
 * The answer of "set_get": the requested sets with their scanwords and media archive URL.
 */
public class SkanwordsSetDataObject {
	private List<ScanwordSet> sets;

	public ScanwordSet getFristScanwordSet() {
		return sets == null || sets.isEmpty() ? null : sets.get(0);
	}

	public static class ScanwordSet {
		@SerializedName("media_url")
		private String mediaUrl;
		private List<Miralor> scanwords;

		public String getMediaUrl() {
			return mediaUrl;
		}

		public List<Miralor> getScanwords() {
			return scanwords;
		}
	}
}
