/*
 * Holds a playlist in memory along with its binary file form. PlaylistFile.write and load share
 * one fixed layout: the save time as a long, six nullable strings for the id, the name and the
 * four attribute ids, a track count, then four nullable strings per track. The two methods must
 * change together. Both nested helpers have a volatile state that another thread sets to cancel
 * them, and their loops check it between tracks.
 */
package net.talnevik.soundtrackofpes2013;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/*
 * 
 * A playlist: its id, name, attribute ids and tracks in order. PlaylistFile saves and loads it,
 * PlaylistBuilder makes it from track arrays.
 * 
 */
public class Playlist {

	String id;
	String name;
	String playlistIdAttribute;
	String locationIdAttribute;
	String startIdAttribute;
	String detailIdAttribute;
	final ArrayList<Track> tracks = new ArrayList<Track>();

	
	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	
	/**
	 * Takes the playlist that playlistFile has loaded.
	 */
	Playlist(PlaylistFile playlistFile, Context context) {
		// The loaded playlist's fields are copied. The tracks list is new but holds the same Track
		// objects, whose fields are final.
		this(playlistFile.playlist.id, playlistFile.playlist.name);
		playlistIdAttribute = playlistFile.playlist.playlistIdAttribute;
		locationIdAttribute = playlistFile.playlist.locationIdAttribute;
		startIdAttribute = playlistFile.playlist.startIdAttribute;
		detailIdAttribute = playlistFile.playlist.detailIdAttribute;
		tracks.addAll(playlistFile.playlist.tracks);
	}
	
	
	static class Track {
		final String file;
		final String title;
		final String description;
		final String trackType;
		
		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}
	
	
	/*
	 * 
	 * A playlist file: the time it was saved, the ids, the name and the tracks. Setting state to
	 * CANCELLED stops a load between tracks.
	 * 
	 */
	static class PlaylistFile {
		enum PlaylistFileState { LOADING, SAVING, FINISHED, FAILED, CANCELLED }
		
		volatile PlaylistFileState state;
		long timestamp;
		Playlist playlist;
		
		PlaylistFile() {
		}
		
		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}
		
		boolean isCancelled() {
			return (state == PlaylistFileState.CANCELLED);
		}
		
		void write(DataOutputStream dos) throws IOException {
			// The save time is stamped when the file is written, and PlaylistManager.loadPlaylist
			// measures the playlist's age from it.
			timestamp = System.currentTimeMillis();
			dos.writeLong(timestamp);
			writeString(dos, playlist.id);
			writeString(dos, playlist.name);
			writeString(dos, playlist.playlistIdAttribute);
			writeString(dos, playlist.locationIdAttribute);
			writeString(dos, playlist.startIdAttribute);
			writeString(dos, playlist.detailIdAttribute);
			dos.writeInt(playlist.tracks.size());
			for (Track track : playlist.tracks) {
				writeString(dos, track.file);
				writeString(dos, track.title);
				writeString(dos, track.description);
				writeString(dos, track.trackType);
			}
		}
		
		/**
		 * Throws FileNotFoundException for a missing file and another IOException for a
		 * truncated or unreadable one.
		 */
		void load(Context context, String filename) throws IOException {
			state = PlaylistFileState.LOADING;
			DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				// A file shorter than the layout ends in EOFException, which leaves state at
				// LOADING and playlist unchanged.
				timestamp = dis.readLong();
				Playlist result = new Playlist(readString(dis), readString(dis));
				result.playlistIdAttribute = readString(dis);
				result.locationIdAttribute = readString(dis);
				result.startIdAttribute = readString(dis);
				result.detailIdAttribute = readString(dis);
				// Cancellation is checked before each track. With a count of 3 and a cancel after
				// the first track, the playlist holds one track and state stays CANCELLED rather
				// than FINISHED.
				for (int count = dis.readInt(); (count > 0) && !isCancelled(); count--) {
					result.tracks.add(new Track(readString(dis), readString(dis), readString(dis), readString(dis)));
				}
				// The playlist is assigned even when cancelled, so callers must check isCancelled
				// rather than test playlist for null.
				playlist = result;
				if (!isCancelled()) {
					state = PlaylistFileState.FINISHED;
				}
			} finally {
				dis.close();
			}
		}
		
		private static void writeString(DataOutputStream dos, String value) throws IOException {
			// A presence flag comes before each string, so null and the empty string load back as
			// different values. null is a single false, while the empty string is true plus a zero
			// length. writeUTF throws UTFDataFormatException when a string's encoded form exceeds
			// 65535 bytes.
			dos.writeBoolean(value != null);
			if (value != null) {
				dos.writeUTF(value);
			}
		}
		
		private static String readString(DataInputStream dis) throws IOException {
			return dis.readBoolean() ? dis.readUTF() : null;
		}
	}
	
	
	/*
	 * 
	 * Makes a playlist from parallel track arrays. cancel() stops a running addTracks or build.
	 * 
	 */
	static class PlaylistBuilder {
		enum PlaylistBuilderState { PENDING, RUNNING, FINISHED, CANCELLED }
		
		volatile PlaylistBuilderState state = PlaylistBuilderState.PENDING;
		String playlistIdAttribute;
		String locationIdAttribute;
		String startIdAttribute;
		String detailIdAttribute;
		private final Playlist playlist;
		/**
		 * addTracks and build check this flag rather than state, because addTracks overwrites
		 * state with RUNNING. A cancel that comes before addTracks therefore still makes it add
		 * nothing and makes build return null.
		 */
		private volatile boolean cancelled;
		
		PlaylistBuilder(String id, String name) {
			playlist = new Playlist(id, name);
		}
		
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistBuilderState.RUNNING;
			// files sets the count. The other three arrays must be at least as long or indexing
			// throws ArrayIndexOutOfBoundsException, and any extra elements are ignored.
			for (int i = 0; (i < files.length) && !cancelled; i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}
		
		/**
		 * Returns null once cancelled.
		 */
		Playlist build() {
			if (cancelled) {
				return null;
			}
			// The attribute fields are read only here, so they must be set before build.
			playlist.playlistIdAttribute = playlistIdAttribute;
			playlist.locationIdAttribute = locationIdAttribute;
			playlist.startIdAttribute = startIdAttribute;
			playlist.detailIdAttribute = detailIdAttribute;
			state = PlaylistBuilderState.FINISHED;
			return playlist;
		}
		
		void cancel() {
			cancelled = true;
			state = PlaylistBuilderState.CANCELLED;
		}
		
		boolean isCancelled() {
			return cancelled;
		}
	}
}
