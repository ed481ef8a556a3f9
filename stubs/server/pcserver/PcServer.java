/*
 * STAND-IN for the PC side: the desktop media player and the remote server program that commands
 * it, neither of which can be had here. It answers the app's TCP protocol (see ../shared/PROTOCOL.md)
 * from an in-memory player, and reads its media library from library.txt beside this file (one song
 * a line, tab-separated: path, title, artist, album, genre, track number, album artist, seconds).
 * Every cover is the one placeholder image cover.png.
 *
 *   java stubs/server/pcserver/PcServer.java [port] [folder]      (default 8769, stubs/server/pcserver)
 */
package pcserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PcServer {
	public static final int VERSION = 25;

	public static class Song {
		public final String path, title, artist, album, genre, trackNo, albumArtist;
		public final int seconds;

		Song(String[] f) {
			path = f[0]; title = f[1]; artist = f[2]; album = f[3]; genre = f[4]; trackNo = f[5];
			albumArtist = f[6]; seconds = Integer.parseInt(f[7]);
		}
	}

	private final File folder;
	private final ServerSocket server;
	private final Random random = new Random();

	public List<Song> library = new ArrayList<Song>();
	public List<Song> playlist = new ArrayList<Song>();
	public final Map<String, List<Song>> savedPlaylists = new LinkedHashMap<String, List<Song>>();
	private final Map<String, Integer> ratings = new HashMap<String, Integer>();
	public int current = 0;
	/** 1 playing, 3 paused, 0 stopped. */
	public int state = 0;
	private int positionAtStart = 0;
	private long startedAt = 0;
	public int volume = 128;
	public boolean shuffle, repeat, mute, visualization, eqOn, poweredOff;
	public final int[] eq = new int[10];

	public PcServer(int port, File folder) throws IOException {
		this.folder = folder;
		readLibrary();
		playlist.addAll(library);
		for (int i = 0; i < eq.length; i++)
			eq[i] = 31;
		server = new ServerSocket(port);
		Thread accept = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread() {
							public void run() {
								serve(s);
							}
						}.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	private synchronized void readLibrary() throws IOException {
		List<Song> songs = new ArrayList<Song>();
		for (String line : Files.readAllLines(new File(folder, "library.txt").toPath(), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty())
				songs.add(new Song(line.split("\t")));
		library = songs;
	}

	private void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_16LE));
			OutputStream raw = s.getOutputStream();
			PrintWriter out = new PrintWriter(new OutputStreamWriter(raw, StandardCharsets.UTF_16LE), true);
			String command;
			while ((command = in.readLine()) != null) {
				byte[] image = handle(command, in, out);
				if (image != null) {
					raw.write(image);
					raw.flush();
					break;
				}
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Answers one command; returns image bytes when the reply is a picture. */
	private synchronized byte[] handle(String command, BufferedReader in, PrintWriter out) throws IOException {
		tick();
		Song song = currentSong();
		switch (command) {
		case "getVersion": out.println(VERSION); break;
		case "getStates": out.println(volume + "~" + (shuffle ? 1 : 0) + "~" + (repeat ? 1 : 0) + "~" + state); break;
		case "getTitlePos": out.println(position()); break;
		case "getIsPlaying": out.println(state); break;
		case "DoThings":
			out.println(song == null ? "~~0~0" : song.artist + "~" + song.title + "~" + song.seconds + "~" + rating(song));
			break;
		case "getPic":
			in.readLine();
			return cover();
		case "getAlbumPicture": {
			String path = in.readLine();
			for (Song x : library)
				if (x.path.equals(path))
					return cover();
			return new byte[0];
		}
		case "getPlaylistPos": out.println(current); break;
		case "getTitleWidget": out.println(song == null ? "~~0" : song.artist + "~" + song.title + "~" + state); break;
		case "getPL":
			out.println(playlist.size());
			for (Song x : playlist)
				out.println(x.artist + "~" + x.title);
			out.println(current);
			break;
		case "getPlaylists":
			out.println(savedPlaylists.size());
			for (Map.Entry<String, List<Song>> e : savedPlaylists.entrySet()) {
				int seconds = 0;
				for (Song x : e.getValue())
					seconds += x.seconds;
				out.println(e.getKey());
				out.println(e.getValue().size());
				out.println(seconds);
			}
			break;
		case "getMediaLibrary":
			out.println(library.size());
			for (Song x : library) {
				String[] f = { x.path, x.title, x.artist, x.album, x.genre, x.trackNo, x.albumArtist };
				StringBuilder line = new StringBuilder();
				for (String t : f)
					line.append(t.length()).append(';');
				for (String t : f)
					line.append(t);
				out.println(line);
			}
			break;
		case "updateML": readLibrary(); out.println("finished"); break;
		case "startWA": out.println("WAstarted"); break;
		case "getEQ":
			for (int v : eq)
				out.println(v);
			break;
		case "getEQStatus": out.println(eqOn ? 1 : 0); break;
		case "play":
			if (state == 0)
				seek(0);
			setState(1);
			break;
		case "pause": setState(3); break;
		case "playpause": setState(state == 1 ? 3 : 1); break;
		case "next": jump(shuffle ? random.nextInt(Math.max(1, playlist.size())) : current + 1); break;
		case "back": jump(current - 1); break;
		case "repeat": repeat = !repeat; break;
		case "shuffle": shuffle = !shuffle; break;
		case "mute": mute = !mute; break;
		case "startstopVis": visualization = !visualization; break;
		case "enableEQ": eqOn = true; break;
		case "disableEQ": eqOn = false; break;
		case "clearPlaylist": playlist.clear(); current = 0; setState(0); break;
		case "poweroff": poweredOff = true; break;
		case "setVolume":
		case "v": {
			int v = Integer.parseInt(in.readLine().trim());
			volume = v == -200 ? Math.min(255, volume + 10) : v == -100 ? Math.max(0, volume - 10) : v;
			break;
		}
		case "setPos": seek(Integer.parseInt(in.readLine().trim())); break;
		case "setRating": {
			int n = Integer.parseInt(in.readLine().trim());
			if (song != null)
				ratings.put(song.path, n);
			break;
		}
		case "jumpTo": jump(Integer.parseInt(in.readLine().trim())); setState(1); break;
		case "deleteFromPlaylist": {
			int i = Integer.parseInt(in.readLine().trim());
			if (i >= 0 && i < playlist.size()) {
				playlist.remove(i);
				if (i < current)
					current--;
			}
			break;
		}
		case "moveItem": {
			int from = Integer.parseInt(in.readLine().trim());
			int to = Integer.parseInt(in.readLine().trim());
			if (from >= 0 && from < playlist.size() && to >= 0 && to < playlist.size()) {
				Song playing = currentSong();
				playlist.add(to, playlist.remove(from));
				current = playlist.indexOf(playing);
			}
			break;
		}
		case "savePlaylist": savedPlaylists.put(in.readLine(), new ArrayList<Song>(playlist)); break;
		case "pl_playnow":
		case "pl_enqueue":
		case "pl_enqueue_after_current": {
			List<Song> saved = savedPlaylists.get(in.readLine());
			if (saved != null)
				add(command, new ArrayList<Song>(saved));
			break;
		}
		case "ml_playnow":
		case "ml_enqueue":
		case "ml_enqueue_after_current": {
			int n = Integer.parseInt(in.readLine().trim());
			List<Song> songs = new ArrayList<Song>();
			for (int i = 0; i < n; i++) {
				String path = in.readLine();
				for (Song x : library)
					if (x.path.equals(path))
						songs.add(x);
			}
			add(command, songs);
			break;
		}
		default:
			if (command.startsWith("setEQ") && command.length() == 6)
				eq[command.charAt(5) - '0'] = Integer.parseInt(in.readLine().trim());
		}
		return null;
	}

	/** Play now replaces the playlist and plays it, enqueue appends, after current inserts behind the current entry. */
	private void add(String command, List<Song> songs) {
		if (command.endsWith("_playnow")) {
			playlist = songs;
			current = 0;
			seek(0);
			setState(1);
		} else if (command.endsWith("_enqueue")) {
			playlist.addAll(songs);
		} else {
			playlist.addAll(Math.min(current + 1, playlist.size()), songs);
		}
	}

	private Song currentSong() {
		return current >= 0 && current < playlist.size() ? playlist.get(current) : null;
	}

	private int rating(Song song) {
		Integer r = ratings.get(song.path);
		return r == null ? 0 : r;
	}

	private int position() {
		if (state != 1)
			return positionAtStart;
		return positionAtStart + (int) ((System.currentTimeMillis() - startedAt) / 1000);
	}

	private void seek(int seconds) {
		positionAtStart = seconds;
		startedAt = System.currentTimeMillis();
	}

	private void setState(int newState) {
		positionAtStart = position();
		startedAt = System.currentTimeMillis();
		state = playlist.isEmpty() ? 0 : newState;
	}

	private void jump(int index) {
		if (playlist.isEmpty())
			return;
		current = (index % playlist.size() + playlist.size()) % playlist.size();
		seek(0);
	}

	/** A playing song that has run to its end gives way to the next one. */
	private void tick() {
		Song song = currentSong();
		if (state == 1 && song != null && position() >= song.seconds)
			jump(current + 1);
	}

	private byte[] cover() throws IOException {
		return Files.readAllBytes(new File(folder, "cover.png").toPath());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8769;
		File folder = new File(args.length > 1 ? args[1] : "stubs/server/pcserver");
		PcServer s = new PcServer(port, folder);
		System.out.println("PC server stand-in listening on port " + s.getPort() + " with " + s.library.size() + " songs");
		Thread.currentThread().join();
	}
}
