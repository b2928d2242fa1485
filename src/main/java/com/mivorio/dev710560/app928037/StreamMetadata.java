package com.mivorio.dev710560.app928037;

/**
 * A stream's status, as a Shoutcast-style server reports it on its /7.html page:
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamMetadata
{
	/**
	 * Six zeros and an empty title. Its streamStatus of 0 reads as down.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

	public final int currentListeners;
	/** 1 while the stream is up, 0 when it is down. */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	private StreamMetadata(int[] numbers, String songTitle)
	{
		currentListeners = numbers[0];
		streamStatus = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.songTitle = songTitle;
	}

	/** "No status": shown as no status at all. */
	public static StreamMetadata empty()
	{
		return EMPTY;
	}

	/** The song playing now, or "". */
	public String getSongTitle()
	{
		return songTitle;
	}

	/** Reads a 7.html page; the song title is the rest of the line and may hold commas. */
	static StreamMetadata parse(String page)
	{
		// Tags are stripped before splitting, and the limit of 7 keeps later commas in the title.
		// "<body>12,1,40,500,9,128,A, B</body>" gives 12 listeners, status 1, bitrate 128 and the
		// title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six fields, or a non-number among the first six, throws
		// IllegalArgumentException.
		if (fields.length < 6)
			throw new IllegalArgumentException("Not a stream status page");
		int[] numbers = new int[6];
		for (int i = 0; i < 6; i++)
			numbers[i] = Integer.parseInt(fields[i].trim());
		// With exactly six fields there is no title, and "" is used rather than null.
		return new StreamMetadata(numbers, fields.length == 7 ? fields[6].trim() : "");
	}
}
