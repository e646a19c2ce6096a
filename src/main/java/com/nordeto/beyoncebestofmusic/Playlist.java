/*
 * Holds a playlist's metadata and ordered tracks, and offers two ways to produce one.
 * PlaylistLoader writes a playlist to a private app file and reads it back; the file starts with a
 * timestamp, and open reads only that, so a saved copy's age is known without parsing the rest.
 * PlaylistExpander fills a new playlist from parallel arrays. Both helpers expose volatile flags
 * and a cancel switch, so another thread can watch a long job and stop it between tracks. Every
 * path keeps the same track field order: title, location, description, type.
 */
package com.nordeto.beyoncebestofmusic;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader saves it to and reads it from a file of the app's
 * own; PlaylistExpander builds one from parallel arrays of track data.
 */
public class Playlist {
	public String id;
	public String title;
	public String author;
	public String category;
	public String description;
	public String coverImage;
	/**
	 * The list is final and created here, so a playlist always has a non-null track list, and
	 * loaders and expanders append to it in place.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * A saved file is its head, the time it was written, then the playlist's fields and its
	 * tracks, each string written as a flag for null and the UTF text.
	 */
	public static class PlaylistLoader {
		public enum CancelMode { NONE, CANCEL }

		/**
		 * Set to CANCEL from another thread to stop a read or write at the next track; nothing in
		 * this class sets it back to NONE, so a loader stays cancelled once told.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the opened file was saved, in milliseconds since the epoch. */
		public long lastModified;
		/**
		 * The playlist that write saves; a successful read replaces it with what it parsed, so one
		 * loader can read a file and then write it under another name.
		 */
		private Playlist playlist;
		/**
		 * Remembered by open and write because read takes no name, so one of them must run before
		 * read.
		 */
		private String filename;
		/**
		 * Volatile, so a thread polling isReading, isWriting or isFailed sees changes made by the
		 * worker thread; reading and writing drop back to false in every finally.
		 */
		private volatile boolean reading;
		private volatile boolean writing;
		/**
		 * Set on any IOException except a missing file at open; nothing here clears it, so one
		 * failure marks the loader for good.
		 */
		private volatile boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads only the leading timestamp into lastModified. A file shorter than eight bytes ends
		 * in EOFException, which marks the loader failed, unlike a missing file.
		 */
		public void open(Context context, String filename) throws IOException {
			this.filename = filename;
			reading = true;
			try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
				lastModified = in.readLong();
			} catch (FileNotFoundException e) {
				// no saved file is not a failure: the managers report it as NOT_FOUND
				throw e;
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				reading = false;
			}
		}

		/** Returns the playlist of the opened file, or null when cancelled part way. */
		public Playlist read(Context context) throws IOException {
			// Parses the whole file in the order write produced it: timestamp, id, title, four
			// metadata strings, a track count, then four strings per track.
			reading = true;
			// Buffered here, unlike open, because read makes many small reads of one or two bytes
			// each.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				lastModified = in.readLong();
				// Java evaluates constructor arguments left to right, so the first string read is
				// the id and the second the title, as write stored them.
				Playlist result = new Playlist(readString(in), readString(in));
				result.author = readString(in);
				result.category = readString(in);
				result.description = readString(in);
				result.coverImage = readString(in);
				// A count of zero gives a playlist with no tracks; a count larger than the tracks
				// stored runs into EOFException, which marks the loader failed.
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					// Checked before each track, so a cancel discards the partial playlist and
					// leaves the loader's playlist as it was; reading still drops to false in
					// finally.
					if (isCancelled()) return null;
					// The four reads run in argument order and give title, location, description
					// and type, which is the order write uses and the order PlaylistExpander
					// passes to AudioItem.
					result.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				playlist = result;
				return result;
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				reading = false;
			}
		}

		/**
		 * Needs a playlist from the constructor or from an earlier read; with none, playlist.id
		 * throws NullPointerException, which this catch does not handle. MODE_PRIVATE replaces any
		 * existing file of that name.
		 */
		public void write(Context context, String filename) throws IOException {
			this.filename = filename;
			writing = true;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				// Stores the time of writing; this loader's lastModified field is left as it was
				// and changes only in open or read.
				out.writeLong(System.currentTimeMillis());
				writeString(out, playlist.id);
				writeString(out, playlist.title);
				writeString(out, playlist.author);
				writeString(out, playlist.category);
				writeString(out, playlist.description);
				writeString(out, playlist.coverImage);
				// Example: a playlist with two tracks writes the count 2 here and then eight
				// strings.
				out.writeInt(playlist.tracks.size());
				for (AudioItem item : playlist.tracks) {
					// Checked once per track, so a playlist with no tracks is never checked;
					// InterruptedIOException is an IOException, so the catch below marks a
					// cancelled write as failed too.
					if (isCancelled()) throw new InterruptedIOException("cancelled");
					writeString(out, item.title);
					writeString(out, item.location);
					writeString(out, item.description);
					writeString(out, item.type);
				}
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				writing = false;
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean isFailed() {
			return failed;
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}

		/**
		 * Each string is stored as a boolean flag and, when the flag is true, a modified UTF-8
		 * string with a two-byte length, so null values survive the round trip. Example: "abc"
		 * takes 1 + 2 + 3 = 6 bytes; null takes 1.
		 */
		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		/**
		 * writeUTF throws UTFDataFormatException when a string's encoding exceeds 65535 bytes;
		 * write treats that like any other IOException and marks the loader failed.
		 */
		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null) out.writeUTF(value);
		}
	}

	/**
	 * Builds a playlist with the given id, title and metadata from parallel arrays: one track per
	 * file, with the title, description and type at the same index.
	 */
	public static class PlaylistExpander {
		public String author;
		public String category;
		public String description;
		public String coverImage;
		/**
		 * Created once in the constructor and returned by every build that is not cancelled, so
		 * repeated builds hand back the same object.
		 */
		private final Playlist playlist;
		private volatile boolean running;
		private volatile boolean built;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		/**
		 * Walks files by index and reads the other three arrays at the same index, so each must be
		 * at least as long as files or an ArrayIndexOutOfBoundsException escapes. Tracks are
		 * appended, so two calls add both sets, and it returns this for chaining into build.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			try {
				// The cancel flag is read before each track, so a cancel from another thread stops
				// the loop after the track in hand; tracks already added stay in the playlist.
				for (int i = 0; i < files.length && !cancelled; i++) {
					playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
				}
			} finally {
				running = false;
			}
			return this;
		}

		/** Returns the playlist, or null when the expansion was cancelled. */
		public Playlist build() {
			// Marked built before the cancel check, so isPending turns false even when build
			// returns null.
			built = true;
			if (cancelled) return null;
			// The metadata fields are copied only here, so values set on the expander after
			// addTracks still reach the playlist.
			playlist.author = author;
			playlist.category = category;
			playlist.description = description;
			playlist.coverImage = coverImage;
			return playlist;
		}

		public boolean isRunning() {
			return running;
		}

		/** True until build is called. */
		public boolean isPending() {
			return !built;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}
}
