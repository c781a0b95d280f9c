/*
 * Entry that pairs a snapshot URL, a title and a file path, all set once in the constructor and
 * never changed, since there are no setters. getSnapshotURL reads the field named image.
 */
package base.hubble.meapi.device;

public class Playlist {
	private String image;
	private String title;
	private String file;
	
	public Playlist(String snapshotURL, String title, String filePath)
	{
		this.image = snapshotURL;
		this.title = title;
		this.file = filePath;
	}

	/**
	 * @return the snapshotURL
	 */
	public String getSnapshotURL() {
		return image;
	}
	
	public String getFilePath()
	{
		return file;
	}
	
	public String getTitle()
	{
		return title;
	}
}
