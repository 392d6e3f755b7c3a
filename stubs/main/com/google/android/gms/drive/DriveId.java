// Stand-in for the retired Google Play services Drive API's DriveId, which no registry serves: decodes the stored "DriveId:<resource id>" form back to the resource id.
package com.google.android.gms.drive;

public class DriveId {
	private static final String PREFIX = "DriveId:";

	private final String resourceId;

	private DriveId(String resourceId) {
		this.resourceId = resourceId;
	}

	public static DriveId decodeFromString(String s) {
		if (s == null || !s.startsWith(PREFIX))
			throw new IllegalArgumentException("Invalid DriveId: " + s);
		// Play services decodes bytes here; this stub keeps the text.
		String id = s.substring(PREFIX.length());
		return new DriveId(id.isEmpty() ? null : id);
	}

	public String getResourceId() {
		return resourceId;
	}
}
