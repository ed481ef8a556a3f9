/*
 * Remote-control screen that drives a media player server over TCP. Each request opens a socket,
 * writes a command line encoded as UTF-16LE and reads line replies, or raw image bytes for the
 * cover. onCreate loads the skin's layout and drawables, wires views and listeners, and checks the
 * server version synchronously. On a match, StartApplication runs UpdateThread once a second on a
 * one-thread scheduler; UpdateThread posts position, play state, track text and cover to UI-thread
 * handlers. The cover is handed from the poller to a waiting thread under waitObj and shown
 * between a fade-out and a fade-in. Button, seek-bar and key events start short-lived sender
 * threads, and the static own field lets static helpers reach the running instance.
 */
package de.belvodor.aWARemotePro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Only cover is read and written under waitObj's lock. The other shared fields, such as isPlaying,
 * isShuffle, isRepeat and currTrackPos, are plain fields touched by the scheduler thread, the
 * one-off request threads and the UI thread.
 */
public class awc extends Activity {
	/**
	 * Assigned in setupViews. volumeUp, volumeDown and reconnect reach this instance's fields only
	 * through it, so they need setupViews to have run first.
	 */
	public static awc own;
	/**
	 * Drawable ids for the star buttons. configureResources fills these and the other static
	 * drawable_ fields from the skin, so they hold 0 until onCreate has called it.
	 */
	private static int drawable_star;

	private static int drawable_star_enabled;
	private static int drawable_mute;
	private static int drawable_mute_off;

	/**
	 * The same id is used for every notify call, so each title change replaces the one
	 * notification. onDestroy cancels it by this id.
	 */
	private static final int NOTIFICATION_ID = 1356418;
	public static String curTitle;
	public static String curInterpret;
	public AlertDialog alertDialog;
	public static boolean isMuted = false;
	/**
	 * A value of 1 means playing. Every other value, including the 3 set after a local pause
	 * click, shows the play button. It is written by getStates' thread, by UpdateThread and by
	 * clicks.
	 */
	public static int isPlaying = 0;
	public static final int expectedversion = 25;
	/**
	 * Created on the first showNotificationMessage call and reused afterwards, with only its
	 * timestamp and content changed.
	 */
	private static Notification notification = null;
	private static NotificationManager mNotificationManager;
	/**
	 * Handle of the fixed-rate polling task. It stays null when the version check did not match;
	 * onDestroy's cancel then throws into its empty catch, after shutdownNow has already run.
	 */
	private ScheduledFuture scheduledFuture;

	/**
	 * volumeUp and volumeDown move this bar by 10 and clamp it to 0..255. getStates sets it to the
	 * server's reported volume.
	 */
	private SeekBar sb_volume;

	private static int drawable_cd;
	private static int drawable_bt_play;

	private static int drawable_bt_pause;
	private static int drawable_repeat;

	private static int drawable_repeat_enabled;
	private static int drawable_shuffle;
	private static int drawable_shuffle_enabled;
	private TextView interpret, title, aTime;
	private TextView len_tracking;
	private SeekBar trackpos;
	private ImageView albumcover;
	private Button bt_play, bt_pause, bt_previous, bt_next, bt_repeat ,
			bt_shuffle, bt_mute;
	private Button bt_changeToControls;
	private Button bt_changeToCover;

	private Button bt_star1, bt_star2, bt_star3, bt_star4, bt_star5,
			bt_star_delete;
	private RelativeLayout rl_cover, rl_controls;
	/**
	 * Take 0 or 1 from getStates and are flipped locally on each repeat or shuffle click.
	 */
	private int isRepeat, isShuffle;
	/**
	 * Last getTitlePos reply, in seconds as text. messageHandler parses it when it handles a
	 * message, not when the message was sent.
	 */
	private String currTrackPos;
	GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Fling thresholds checked in onFling: at least 20 px horizontally, at most 250 px of vertical
	 * drift, and more than 200 px per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 20;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * With one thread, polling runs never overlap; a run that takes longer than a second delays
	 * the next one instead.
	 */
	private final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);

	ViewFlipper flipper;

	private Animation fadeInAnimation, fadeOutAnimation;

	public String PREFS_NAME = "androWinampPrefs";

	/**
	 * Filled from the intent extras "ip" and "port". Port is parsed again for every request, so a
	 * bad value shows up as a NumberFormatException at each send.
	 */
	private String IPAdress = "";
	private String Port = "";
	public String dbName = "";
	private String wert = "";

	public int pos;

	public TrackPositionWorker bgw;
	public boolean TrackWorkerRunning = false;
	public String command = "null";
	/**
	 * Guarded by waitObj. UpdateThread sets it to null before fetching a new cover; null tells the
	 * waiter thread in MyAnimationListener to wait.
	 */
	private Bitmap cover;
	boolean gotAlbumArt = false;
	boolean rms_shown = false;
	/**
	 * Previous DoThings reply. UpdateThread compares against it so that title, notification and
	 * cover are only refreshed when the reply text changes; the empty start value makes the first
	 * reply count as a change.
	 */
	private String lastInput = "";

	int repeat, repeat_hover;

	int mute, mute_hover;
	int shuffle, shuffle_hover;
	int show_rms, hide_rms;

	Animation mAni;
	Animation mAni_fin;
	public boolean anim_done;

	SharedPreferences preferences;
	private boolean pref_showNotification;
	private boolean pref_showReflection;
	private boolean pref_3gMode;
	/**
	 * loadLayout and configureResources test for "blue" and use the black set otherwise. The click
	 * and state handlers test for "black" and use compound-drawable indicators otherwise.
	 */
	String skin;
	String autopause;

	public String length_show;

	ButtonClick btClick = new ButtonClick();

	Animation.AnimationListener anilis;

	/**
	 * Must run before setupViews, since every findViewById there looks inside the layout set here.
	 * The theme defaults to "black" when no preference is stored.
	 */
	public void loadLayout() {
		skin = GlobalPreferences.getStringFromPreferences(this, "theme", "black");
		if (skin.equals("blue")) {
			setContentView(R.layout.main_playback);
		} else {
			setContentView(R.layout.black_main_playback);
		}
	}
	
	/**
	 * Order matters: setupViews looks up views in the layout loaded first, relies on the drawables
	 * picked by configureResources, and blocks on the version check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadLayout();
		configureResources(skin);
		
		// Installed as the process-wide default before setupViews, so it also covers uncaught
		// failures on the scheduler and request threads started afterwards.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
		
		setupViews();
	}

	/**
	 * Picks only resource ids; nothing is loaded here. The fields are static, so the last instance
	 * to call this sets them for every instance.
	 */
	private void configureResources(String skin) {
		if (skin.equals("blue")) {
		drawable_bt_pause = R.xml.bt_pause;
		drawable_bt_play = R.xml.bt_play;
		drawable_cd = R.drawable.cd;
		drawable_repeat = R.drawable.bt_repeat;
		drawable_repeat_enabled = R.drawable.bt_repeat2;
		drawable_shuffle = R.drawable.bt_shuffle;
		drawable_shuffle_enabled = R.drawable.bt_shuffle2;

		drawable_star = R.drawable.bt_star;
		drawable_star_enabled = R.drawable.bt_star_full;
		drawable_mute = R.drawable.bt_mute;
		drawable_mute_off = R.drawable.bt_mute_off;
		} else {
			drawable_bt_pause = R.xml.black_bt_pause;
			drawable_bt_play = R.xml.black_bt_play;
			drawable_cd = R.drawable.black_cd;
			drawable_repeat = R.drawable.black_bt_repeat;
			drawable_repeat_enabled = R.drawable.black_bt_repeat_enabled;
			drawable_shuffle = R.drawable.black_bt_shuffle;
			drawable_shuffle_enabled = R.drawable.black_bt_shuffle_enabled;

			drawable_star = R.drawable.black_bt_star;
			drawable_star_enabled = R.drawable.black_bt_star_enabled;
			drawable_mute = R.drawable.black_bt_mute;
			drawable_mute_off = R.drawable.black_bt_mute_off;
		}
	}

	/**
	 * The intent must carry the extras "ip" and "port". All server traffic in this class is
	 * addressed with the two strings read here.
	 */
	public void setupViews() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		interpret = (TextView) this.findViewById(R.id.main_tv_artist);
		title = (TextView) this.findViewById(R.id.main_tv_title);
		aTime = (TextView) this.findViewById(R.id.main_tv_all);
		len_tracking = (TextView) this.findViewById(R.id.main_tv_null);
		trackpos = (SeekBar) this.findViewById(R.id.main_sb_tracking);
		albumcover = (ImageView) this.findViewById(R.id.ImageView01);
		bt_play = (Button) this.findViewById(R.id.bt_play);
		bt_previous = (Button) this.findViewById(R.id.bt_previous);
		bt_next = (Button) this.findViewById(R.id.bt_next);
		bt_changeToControls = (Button) this
				.findViewById(R.id.bt_changetocontrols);
		bt_changeToCover = (Button) this.findViewById(R.id.bt_changetocover);
		bt_repeat = (Button) this.findViewById(R.id.bt_repeat);
		bt_mute = (Button) this.findViewById(R.id.bt_mute);
		bt_shuffle = (Button) this.findViewById(R.id.bt_shuffle);

		bt_star1 = (Button) this.findViewById(R.id.bt_star1);
		bt_star2 = (Button) this.findViewById(R.id.bt_star2);
		bt_star3 = (Button) this.findViewById(R.id.bt_star3);
		bt_star4 = (Button) this.findViewById(R.id.bt_star4);
		bt_star5 = (Button) this.findViewById(R.id.bt_star5);
		bt_star_delete = (Button) this.findViewById(R.id.bt_star_delete);
		rl_cover = (RelativeLayout) this
				.findViewById(R.id.RelativeLayout_cover);
		rl_controls = (RelativeLayout) this
				.findViewById(R.id.RelativeLayout_controls);
		sb_volume = (SeekBar) this.findViewById(R.id.sb_volume);

		flipper = ((ViewFlipper) this.findViewById(R.id.ViewFlipper01));

		gestureDetector = new GestureDetector(new MyGestureDetector());
		// Forwards the raw touch stream of both layouts to the detector, so a fling on either page
		// can flip the ViewFlipper.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		own = this;

		IPAdress = this.getIntent().getExtras().getString("ip");
		Port = this.getIntent().getExtras().getString("port");

		fadeInAnimation = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);

		// Both fades last 500 ms. MyAnimationListener swaps the cover when the fade-out ends.
		fadeInAnimation.setDuration(500);
		fadeOutAnimation.setDuration(500);

		fadeOutAnimation.setAnimationListener(new MyAnimationListener());
		fadeInAnimation.setAnimationListener(new MyAnimationListener());

		try {
			bt_play.setOnClickListener(btClick);
			bt_next.setOnClickListener(btClick);
			bt_previous.setOnClickListener(btClick);
			bt_repeat.setOnClickListener(btClick);
			bt_mute.setOnClickListener(btClick);
			bt_shuffle.setOnClickListener(btClick);

			bt_star1.setOnClickListener(btClick);
			bt_star2.setOnClickListener(btClick);
			bt_star3.setOnClickListener(btClick);
			bt_star4.setOnClickListener(btClick);
			bt_star5.setOnClickListener(btClick);
			bt_star_delete.setOnClickListener(btClick);

			gestureDetector.setIsLongpressEnabled(true);

			// The detector's onDown returns false. Being long-clickable lets View.onTouchEvent
			// still consume ACTION_DOWN, so the later move and up events, which the fling needs,
			// reach the listener.
			rl_cover.setLongClickable(true);
			rl_controls.setLongClickable(true);

			rl_cover.setOnTouchListener(gestureListener);
			rl_controls.setOnTouchListener(gestureListener);

			bt_changeToControls.setOnClickListener(btClick);
			bt_changeToCover.setOnClickListener(btClick);

		} catch (Exception e) {
			e.printStackTrace();
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// These preferences are read once here. Changes take effect the next time the activity is
		// created.
		pref_showNotification = preferences.getBoolean("showNotification", true);
		pref_showReflection = preferences.getBoolean("showReflection", true);

		pref_3gMode = preferences.getBoolean("3gMode", false);

		// When notifications are off, mNotificationManager keeps whatever it already held, which
		// is null on a first launch; the back key and onDestroy check for null before using it.
		if (pref_showNotification) {
			getNotificationService();
		}

		// Runs on the UI thread in onCreate and blocks for up to the 2 s connect timeout plus the
		// 2 s reply timeout. Polling starts only when the server reports exactly expectedversion.
		// Errors give -1.
		if (checkServerVersion() == expectedversion) {
			StartApplication();
		}

		trackpos.setOnSeekBarChangeListener(new SeekBarChanged());

		// Only the user's own moves are sent: the volume keys send their step themselves, and a
		// bar set from getStates already holds the server's volume.
		sb_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				if (!fromTouch)
					return;
				try {
					// The bar's level is sent as a decimal string, for example "128". The volume
					// keys instead send the fixed strings "-100" and "-200".
					SendVolume t1 = new SendVolume(progress + "", IPAdress,
							Integer.parseInt(Port));
					t1.start();
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
							"Error while parsing Port. Check Port settings!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Static accessor for the manager fetched in getNotificationService; it is null until that has
	 * run.
	 */
	public static NotificationManager getNotificationManager() {
		return mNotificationManager;
	}


	/**
	 * Splits seconds into minutes and a zero-padded remainder, with no hours part. 125 gives
	 * "2:05", 600 gives "10:00" and 3600 gives "60:00". For -1, Java's remainder is -1, so the
	 * result is "".
	 */
	public String secToMin(int sek) {
		int min = 60;
		int minerg = sek / min;
		int sekerg = sek % min;
		if (sekerg == -1) {
			return "";
		} else {
			if (sekerg < 10) {
				return minerg + ":0" + sekerg;
			} else {
				return minerg + ":" + sekerg;
			}
		}
	}


	/**
	 * Runs on a new thread. The connect times out after 2 s, but no read timeout is set, so
	 * readLine waits until the server replies or closes the connection.
	 */
	public void getStates() {
		new Thread() {
			public void run() {
				Socket listenSocket = new Socket();
				try {
					SocketAddress adr = new InetSocketAddress(IPAdress,
							Integer.parseInt(Port));
					listenSocket.connect(adr, 2000);
					OutputStreamWriter os = new OutputStreamWriter(
							listenSocket.getOutputStream(), "UTF-16LE");
					PrintWriter out = new PrintWriter(os, true);

					BufferedReader in = new BufferedReader(
							new InputStreamReader(listenSocket.getInputStream(),
									"UTF-16LE"));

					// The PrintWriter flushes on println, so the command line leaves at once in
					// UTF-16LE.
					out.println("getStates");
					String input = in.readLine();

					// Reply format: volume~shuffle~repeat~playing
					StringTokenizer st = new StringTokenizer(input, "~");

					// The reply is applied only when it has exactly four tokens; any other reply
					// changes nothing. A null reply makes the tokenizer throw, which lands in the
					// generic catch.
					if (st.countTokens() == 4) {
						int vol;
						wert = st.nextToken();
						vol = Integer.parseInt(wert);
						// These fields are set on this thread before the message is posted, and
						// GetStatesHandler reads them when it handles that message.
						isShuffle = Integer.parseInt(st.nextToken());
						isRepeat = Integer.parseInt(st.nextToken());
						isPlaying = Integer.parseInt(st.nextToken());

						Message msg = new Message();
						msg.arg1 = vol;

						GetStatesHandler.sendMessage(msg);

					}

					out.close();
					in.close();
					listenSocket.close();

				} catch (final SocketTimeoutException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(awc.this,
									e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
					Logger.dumpStacktraceToSD(awc.this, e); 
				} catch (UnknownHostException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(awc.this,
									"Host not found.", Toast.LENGTH_LONG).show();
						}
					});
					Logger.dumpStacktraceToSD(awc.this, e); 
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(awc.this,
									"Error while connecting.", Toast.LENGTH_LONG).show();
						}
					});
					Logger.dumpStacktraceToSD(awc.this, e); 
				} catch (Exception e) {
					e.printStackTrace();
					Logger.dumpStacktraceToSD(awc.this, e); 
				} finally {
					try {
						listenSocket.close();
					} catch (IOException e) {
					}
				}
			}

		}.start();
	}


	/**
	 * Created during field initialisation on the UI thread, so it handles messages there. Shuffle
	 * and repeat values other than 0 or 1 leave the buttons unchanged. The black skin swaps the
	 * whole background; other skins set a left on/off indicator next to a right icon.
	 */
	private Handler GetStatesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int i = msg.arg1;

			sb_volume.setProgress(i);

			if (isShuffle == 0) {
				if (skin.equals("black")) {
				bt_shuffle.setBackgroundResource(drawable_shuffle);
				} else {
					bt_shuffle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.off_indicator, 0, drawable_shuffle, 0);
				}
			}
			if (isShuffle == 1) {
				if (skin.equals("black")) {
					bt_shuffle.setBackgroundResource(drawable_shuffle_enabled);
					} else {
						bt_shuffle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.on_indicator, 0, drawable_shuffle, 0);
					}
			}
			if (isRepeat == 0) {
				if (skin.equals("black")) {
					bt_repeat.setBackgroundResource(drawable_repeat);
					} else {
						bt_repeat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.off_indicator, 0, drawable_repeat, 0);
					}
			}
			if (isRepeat == 1) {
				if (skin.equals("black")) {
					bt_repeat.setBackgroundResource(drawable_repeat_enabled);
					} else {
						bt_repeat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.on_indicator, 0, drawable_repeat_enabled, 0);
					}
			}

			if (isPlaying == 1) {
				bt_play.setBackgroundResource(drawable_bt_pause);
			} else {
				bt_play.setBackgroundResource(drawable_bt_play);
			}
		}

	};


	/**
	 * Used by TrackPositionWorker. It formats currTrackPos as it is when the message is handled,
	 * so a newer reply may already have replaced the one that triggered it.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			len_tracking.setText(secToMin(Integer.parseInt(currTrackPos)));
		}
	};


	/**
	 * Reads the whole stream into memory, reads only the bounds first, and estimates the decoded
	 * size as (h·w + h/2)·4 bytes. Above 5,000,000 it halves both sides while each would stay at
	 * least 400. For 2000×1600 the estimate is 12,803,200; the loop halves to 1000×800 and then
	 * 500×400 and stops, so inSampleSize is 4.
	 */
	private Bitmap readImageFromStreamAndResizeIfNecessary(InputStream is)
			throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int buff = 0;
		// Reads byte by byte until read returns -1, so it only returns once the sender ends the
		// stream.
		while ((buff = is.read()) != -1) {
			bos.write(buff);
		}
		bos.flush();
		byte[] imgBytes = bos.toByteArray();

		BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opts);

		int scaleDivider = 1;
		if (((opts.outHeight * opts.outWidth + opts.outHeight / 2) * 32 / 8) > 5000000) {
 
			int width_tmp = opts.outWidth; 
			int height_tmp = opts.outHeight;
			while (width_tmp / 2 >= 400 && height_tmp / 2 >= 400) {
				width_tmp /= 2;
				height_tmp /= 2;
				scaleDivider *= 2;
			}
		}

		BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
		decodeOpts.inSampleSize = scaleDivider;

		return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length,
				decodeOpts);
	}

	/**
	 * Returns the parsed reply. A null reply gives -1. A non-numeric reply makes parseInt throw
	 * into the generic catch, which gives -1 without a toast. It runs on the calling thread, so
	 * the toasts here are shown directly.
	 */
	private int checkServerVersion() {
		int version = 0;
		Socket theSocket = new Socket();
		try {
			SocketAddress adr = new InetSocketAddress(IPAdress,
					Integer.parseInt(Port));
			theSocket.connect(adr, 2000);
			// A reply that does not arrive in time throws from readLine into the
			// SocketTimeoutException branch, the same branch a connect timeout uses.
			theSocket.setSoTimeout(2000);
			OutputStreamWriter os = new OutputStreamWriter(
					theSocket.getOutputStream(), "UTF-16LE");
			PrintWriter out = new PrintWriter(os, true);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					theSocket.getInputStream(), "UTF-16LE"));

			out.println("getVersion");
			String input = in.readLine();

			if (input != null) {
				version = Integer.parseInt(input);
			} else {
				version = -1;
			}

			out.close();
			in.close();
			os.close();
			theSocket.close();
		} catch (SocketTimeoutException e) {
			Toast.makeText(this,
							"Connection Timeout. Check IP and Port settings.",
							Toast.LENGTH_LONG).show();
			version = -1;
			e.printStackTrace();
			Logger.dumpStacktraceToSD(awc.this, e); 
		} catch (UnknownHostException e) {
			Toast.makeText(this,
							"Host not found. Check IP and Port Settings.",
							Toast.LENGTH_LONG).show();
			version = -1;
			e.printStackTrace();
			Logger.dumpStacktraceToSD(awc.this, e); 
		} catch (IOException e) {
			Toast.makeText(
							this,
							"Error while connecting: " + e.getMessage()
									+ "\nCheck your Firewall settings!",
							Toast.LENGTH_LONG).show();
			version = -1;
			e.printStackTrace();
			Logger.dumpStacktraceToSD(awc.this, e); 
		} catch (Exception e) {
			version = -1;
			e.printStackTrace();
			Logger.dumpStacktraceToSD(awc.this, e); 
		} finally {
			try {
				theSocket.close();
			} catch (IOException e) {
			}
		}
		return version;
	}

	/**
	 * The handlers are built here on the UI thread so that UpdateThread's messages run there. The
	 * first poll comes after 100 ms and then one every 1000 ms. getStates loads the initial
	 * toggles and volume, and the address is saved as last used only after a matching version.
	 */
	private void StartApplication() {
		UpdateTitleAndNotificationHandler updateTitleAndNotificationHandler = new UpdateTitleAndNotificationHandler();
		UpdateTrackTimeHandler updateTrackTimeHandler = new UpdateTrackTimeHandler();

		updateThread = new UpdateThread(updateTitleAndNotificationHandler,
				updateTrackTimeHandler);
		scheduledFuture = scheduler.scheduleAtFixedRate(updateThread, 100, 1000,
				TimeUnit.MILLISECONDS);

		getStates();

		writeStringPref("lastUsedIP", IPAdress);
		writeStringPref("lastUsedPort", Port);
	}

	/**
	 * Builds a dialog with a single positive button that runs the given listener.
	 */
	private void showSimpleDialog(String title, String message, String btText,
			DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, btText, listener);
		dialog.show();
	}


	/**
	 * commit writes to disk synchronously on the calling thread before returning.
	 */
	public void writeBooleanPref(String name, Boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = prefs.edit();
		spe.putBoolean(name, value);
		spe.commit();
	}

	public void writeStringPref(String name, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = prefs.edit();
		spe.putString(name, value);
		spe.commit();
	}


	/**
	 * Back cancels every notification of this app before finishing. The volume keys are consumed
	 * so that the phone's own volume does not change; they drive the server's volume instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mNotificationManager != null) {
				mNotificationManager.cancelAll();
			}
			setResult(RESULT_OK);
			finish();
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_VOLUME_UP:
			volumeUp();

			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			volumeDown();

			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Also consumes the release of the volume keys, matching onKeyDown.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}



	/**
	 * Sends "-100" and moves the local bar down 10 without waiting for the server: 45 becomes 35,
	 * and 5 is clamped to 0. Every exception, including a bad port or an unset own, is swallowed.
	 */
	public static void volumeDown() {
		try {
			SendVolume down = new SendVolume("-100", own.IPAdress,
					Integer.parseInt(own.Port));
			down.start();

			if (own.sb_volume.getProgress() - 10 >= 0) {
				own.sb_volume.setProgress(own.sb_volume.getProgress() - 10);
			} else {
				own.sb_volume.setProgress(0);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Sends "-200" and moves the local bar up 10: 100 becomes 110, and 250 is clamped to 255.
	 * Every exception is swallowed.
	 */
	public static void volumeUp() {
		try {
			SendVolume up = new SendVolume("-200", own.IPAdress, Integer
					.parseInt(own.Port));
			up.start();

			if (own.sb_volume.getProgress() + 10 <= 255) {
				own.sb_volume.setProgress(own.sb_volume.getProgress() + 10);
			} else {
				own.sb_volume.setProgress(255);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Re-reads the server states on the current instance; it throws if setupViews has not yet set
	 * own.
	 */
	public static void reconnect() {
		own.getStates();
	}


	/**
	 * Runs after onCreate as well, so at startup with a matching version getStates runs twice:
	 * once from StartApplication and once here.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		getStates();
	}


	/**
	 * Builds the cover with a mirrored lower half below it. For a 200×200 bitmap and gap 4, the
	 * mirrored 100 rows are drawn from y=204, but the result is only 200+66=266 tall, so 62 of
	 * those rows fit. The gap rows stay transparent because a new ARGB_8888 bitmap starts
	 * transparent.
	 */
	private Bitmap flipBitmap(Bitmap bi, int reflectionGap) {

		int width = bi.getWidth();
		int height = bi.getHeight();

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		Bitmap reflectionImage = Bitmap.createBitmap(bi, 0, height / 2, width,
				height / 2, matrix, false);

		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height / 3)
				+ height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(bi, 0, 0, null);
		Paint deafaultPaint = new Paint();
		deafaultPaint.setColor(Color.TRANSPARENT);
		canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);
		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

		Paint paint = new Paint();
		// DST_IN scales the existing pixels' alpha by the gradient, from 0x90 at the original's
		// bottom edge to 0 further down, so the reflection fades out.
		LinearGradient shader = new LinearGradient(0, bi.getHeight(),
				0, bitmapWithReflection.getHeight() + reflectionGap, 0x90FFFFFF,
				0x00FFFFFF, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width,
				bitmapWithReflection.getHeight() + reflectionGap, paint);
		
		return bitmapWithReflection;
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Notifications are removed first, then shutdownNow interrupts a running UpdateThread. A
		// null scheduledFuture only throws after both have happened, into the empty catch.
		try
		{
			if(mNotificationManager != null) {
				mNotificationManager.cancel(NOTIFICATION_ID);
				mNotificationManager.cancelAll();
			}
			
			// The scheduler's thread ends with this activity.
			scheduler.shutdownNow();
			scheduledFuture.cancel(true);
		}
		catch(Exception e){}
	}

	/**
	 * Starts one parent width to the right and slides into place in 250 ms. Used together with
	 * outToLeftAnimation for showNext.
	 */
	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(250);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Slides the current child one parent width to the left.
	 */
	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(250);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * Mirror of inFromRightAnimation, used with outToRightAnimation for showPrevious.
	 */
	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(250);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(250);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * One listener serves every button and picks its branch by comparing view identity. Every send
	 * runs on its own new thread, so onClick returns without waiting for the server.
	 */
	class ButtonClick implements Button.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == bt_play) {

				try {
					// When playing, sends pause and marks the state as 3, so the play button
					// shows. Otherwise it sends play, asks for fresh states and marks 1. The
					// getStates thread may later overwrite isPlaying with the server's value.
					if (isPlaying == 1) {
						SendMsgThread msgthread = new SendMsgThread("pause",
								IPAdress, Integer.parseInt(Port));
						msgthread.start();
						isPlaying = 3;
						bt_play.setBackgroundResource(drawable_bt_play);
					} else {
						SendMsgThread msgthread = new SendMsgThread("play",
								IPAdress, Integer.parseInt(Port));
						msgthread.start();
						getStates();
						isPlaying = 1;
						bt_play.setBackgroundResource(drawable_bt_pause);
					}
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (v == bt_pause) {

				try {
					SendMsgThread msgthread = new SendMsgThread("pause", IPAdress, Integer.parseInt(Port));
					msgthread.start();
				} catch (NumberFormatException e) {
					Logger.dumpStacktraceToSD(awc.this, e); 
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Logger.dumpStacktraceToSD(awc.this, e); 
				}
			}

			// Records the last skip direction in command alongside sending it.
			if (v == bt_next) {
				SendMsgThread next = new SendMsgThread("next", IPAdress,
						Integer.parseInt(Port));
				next.start();
				command = "next";
			}

			if (v == bt_previous) {
				SendMsgThread back = new SendMsgThread("back", IPAdress,
						Integer.parseInt(Port));
				back.start();
				command = "back";
			}

			if (v == bt_changeToControls) {
				flipper.setInAnimation(inFromRightAnimation());
				flipper.setOutAnimation(outToLeftAnimation());
				flipper.showNext();
			}

			if (v == bt_changeToCover) {
				flipper.setInAnimation(inFromLeftAnimation());
				flipper.setOutAnimation(outToRightAnimation());
				flipper.showPrevious();
			}

			// A rating from "1" to "5" is sent as text, and the first n stars are lit at once
			// without waiting for the server. The delete button below sends "0" and clears all
			// five.
			if (v == bt_star1) {
				try {
					SendRatingThread msgthread = new SendRatingThread("1",
							IPAdress, Integer.parseInt(Port));
					msgthread.start();
					bt_star1.setBackgroundResource(drawable_star_enabled);
					bt_star2.setBackgroundResource(drawable_star);
					bt_star3.setBackgroundResource(drawable_star);
					bt_star4.setBackgroundResource(drawable_star);
					bt_star5.setBackgroundResource(drawable_star);
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (v == bt_star2) {
				try {
					SendRatingThread msgthread = new SendRatingThread("2",
							IPAdress, Integer.parseInt(Port));
					msgthread.start();
					bt_star1.setBackgroundResource(drawable_star_enabled);
					bt_star2.setBackgroundResource(drawable_star_enabled);
					bt_star3.setBackgroundResource(drawable_star);
					bt_star4.setBackgroundResource(drawable_star);
					bt_star5.setBackgroundResource(drawable_star);
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (v == bt_star3) {
				try {
					SendRatingThread msgthread = new SendRatingThread("3",
							IPAdress, Integer.parseInt(Port));
					msgthread.start();
					bt_star1.setBackgroundResource(drawable_star_enabled);
					bt_star2.setBackgroundResource(drawable_star_enabled);
					bt_star3.setBackgroundResource(drawable_star_enabled);
					bt_star4.setBackgroundResource(drawable_star);
					bt_star5.setBackgroundResource(drawable_star);
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (v == bt_star4) {
				try {
					SendRatingThread msgthread = new SendRatingThread("4",
							IPAdress, Integer.parseInt(Port));
					msgthread.start();
					bt_star1.setBackgroundResource(drawable_star_enabled);
					bt_star2.setBackgroundResource(drawable_star_enabled);
					bt_star3.setBackgroundResource(drawable_star_enabled);
					bt_star4.setBackgroundResource(drawable_star_enabled);
					bt_star5.setBackgroundResource(drawable_star);
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (v == bt_star5) {
				try {
					SendRatingThread msgthread = new SendRatingThread("5",
							IPAdress, Integer.parseInt(Port));
					msgthread.start();
					bt_star1.setBackgroundResource(drawable_star_enabled);
					bt_star2.setBackgroundResource(drawable_star_enabled);
					bt_star3.setBackgroundResource(drawable_star_enabled);
					bt_star4.setBackgroundResource(drawable_star_enabled);
					bt_star5.setBackgroundResource(drawable_star_enabled);
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (v == bt_star_delete) {
				try {
					SendRatingThread msgthread = new SendRatingThread("0",
							IPAdress, Integer.parseInt(Port));
					msgthread.start();
					bt_star1.setBackgroundResource(drawable_star);
					bt_star2.setBackgroundResource(drawable_star);
					bt_star3.setBackgroundResource(drawable_star);
					bt_star4.setBackgroundResource(drawable_star);
					bt_star5.setBackgroundResource(drawable_star);
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			// The local toggle flips after the send attempt even if the port failed to parse, so
			// the button can disagree with the server until the next getStates.
			if (v == bt_repeat) {
				try {
					SendMsgThread msgthread = new SendMsgThread("repeat",
							IPAdress, Integer.parseInt(Port));
					msgthread.start();
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isRepeat == 0) {
					isRepeat = 1;
					if (skin.equals("black")) {
					bt_repeat.setBackgroundResource(drawable_repeat_enabled);
					} else {
						bt_repeat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.on_indicator, 0, drawable_repeat, 0);
					}
				} else {
					isRepeat = 0;
					if (skin.equals("black")) {
						bt_repeat.setBackgroundResource(drawable_repeat);
					} else {
						bt_repeat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.off_indicator, 0, drawable_repeat, 0);
					}
				}
			}

			if (v == bt_shuffle) {
				try {
					SendMsgThread msgthread = new SendMsgThread("shuffle",
							IPAdress, Integer.parseInt(Port));
					msgthread.start();
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isShuffle == 0) {
					isShuffle = 1;
					
					if (skin.equals("black")) {
						bt_shuffle.setBackgroundResource(drawable_shuffle_enabled);
						} else {
							bt_shuffle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.on_indicator, 0, drawable_shuffle, 0);
						}
				} else {
					isShuffle = 0;
					
					if (skin.equals("black")) {
						bt_shuffle.setBackgroundResource(drawable_shuffle);
						} else {
							bt_shuffle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.off_indicator, 0, drawable_shuffle, 0);
						}
				}
			}

			// Unlike repeat and shuffle, the mute state flips only when the send thread was
			// started.
			if (v == bt_mute) {
				try {
					SendMsgThread msgthread = new SendMsgThread("mute",
							IPAdress, Integer.parseInt(Port));
					msgthread.start();

					if (isMuted == false) {
						isMuted = true;
						bt_mute.setBackgroundResource(drawable_mute);
					} else {
						isMuted = false;
						bt_mute.setBackgroundResource(drawable_mute_off);
					}
				} catch (NumberFormatException e) {
					Toast.makeText(awc.this,
									"Error while parsing Port. Check Port settings!",
									Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}


	/**
	 * Shows whatever cover holds when handled, which is null if the 5 s wait ran out, and fades it
	 * in.
	 */
	public PictureHandler artHandler = new PictureHandler() {
		@Override
		public void handleMessage(Message msg) {
			albumcover.setImageBitmap(cover);
			albumcover.startAnimation(fadeInAnimation);
		}
	};

	/**
	 * Lock and monitor for the cover handoff between UpdateThread, which sets it and notifies, and
	 * the waiter thread in MyAnimationListener.
	 */
	private Object waitObj = new Object();

	private Handler fadeOutCover = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			albumcover.startAnimation(fadeOutAnimation);
		}
	};

	/**
	 * The fade-out end clears the image and starts a thread that waits for the new cover. The
	 * fade-in end asks for a garbage collection once the old bitmap is no longer shown.
	 */
	class MyAnimationListener implements Animation.AnimationListener
	{
		public void onAnimationEnd(Animation animation) {

			if (animation == fadeOutAnimation) {
				albumcover.setImageBitmap(null);

				// Wait up to 5 seconds for the new cover, then fade it in
				Thread t = new Thread() {

					public void run() {
						// The null check and the wait hold the same lock that UpdateThread uses to
						// set cover and notify. A notify therefore cannot fall between the check
						// and the wait, and after a wake-up or a 5 s timeout the display is posted
						// either way.
						synchronized (waitObj) {
							if (cover == null) {
								try {
									waitObj.wait(5000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							artHandler.sendMessage(artHandler.obtainMessage());
						}
					}
				};
				t.start();
			}
			if (animation == fadeInAnimation) {
				System.gc();

			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	}


	/**
	 * Treats a position of at most 2 s as the start of a new track. This fires on every change,
	 * including the polling's setProgress calls, so polls at 0, 1 and 2 s each start a
	 * playlist-position request.
	 */
	class SeekBarChanged implements android.widget.SeekBar.OnSeekBarChangeListener {

		int lastprogress = 0;

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (progress <= 2) {
				command = "next";
				
				getPlaylistPos();

				Playlist.forceRefresh();
			}

			// gotAlbumArt is reset only while the position stays at 2 or below without increasing,
			// for example 2 followed by 1.
			if (progress <= 2 && progress <= lastprogress) {
				gotAlbumArt = false;
			}
			
			lastprogress  = progress;

			// Only drags update the label here; polled positions are labelled by
			// UpdateTrackTimeHandler.
			if (fromUser) {
				len_tracking.setText("" + secToMin(progress));
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		/**
		 * The bar's max is the track length in seconds, so the progress sent on release is a
		 * position in seconds; releasing at 90 sends "90".
		 */
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				SendTrackPos tp = new SendTrackPos("" + seekBar.getProgress(),
						IPAdress, Integer.parseInt(Port));

				tp.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * A fling is rejected when the vertical drift exceeds 250 px. Moving from x=300 to x=250 at
	 * more than 200 px/s is 50 px leftward and shows the next page; the same to the right shows
	 * the previous one. Every callback returns false, and exceptions in onFling are swallowed.
	 */
	class MyGestureDetector implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					flipper.setInAnimation(inFromRightAnimation());
					flipper.setOutAnimation(outToLeftAnimation());
					flipper.showNext();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					flipper.setInAnimation(inFromLeftAnimation());
					flipper.setOutAnimation(outToRightAnimation());
					flipper.showPrevious();
				}
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}

	/**
	 * Lights the first n stars for n from 0 to 5; any other value leaves the stars as they are.
	 */
	public void paintRating(int rating) {
		switch (rating) {
		case 0:
			bt_star1.setBackgroundResource(drawable_star);
			bt_star2.setBackgroundResource(drawable_star);
			bt_star3.setBackgroundResource(drawable_star);
			bt_star4.setBackgroundResource(drawable_star);
			bt_star5.setBackgroundResource(drawable_star);
			break;
		case 1:
			bt_star1.setBackgroundResource(drawable_star_enabled);
			bt_star2.setBackgroundResource(drawable_star);
			bt_star3.setBackgroundResource(drawable_star);
			bt_star4.setBackgroundResource(drawable_star);
			bt_star5.setBackgroundResource(drawable_star);

			break;
		case 2:
			bt_star1.setBackgroundResource(drawable_star_enabled);
			bt_star2.setBackgroundResource(drawable_star_enabled);
			bt_star3.setBackgroundResource(drawable_star);
			bt_star4.setBackgroundResource(drawable_star);
			bt_star5.setBackgroundResource(drawable_star);

			break;
		case 3:
			bt_star1.setBackgroundResource(drawable_star_enabled);
			bt_star2.setBackgroundResource(drawable_star_enabled);
			bt_star3.setBackgroundResource(drawable_star_enabled);
			bt_star4.setBackgroundResource(drawable_star);
			bt_star5.setBackgroundResource(drawable_star);

			break;
		case 4:
			bt_star1.setBackgroundResource(drawable_star_enabled);
			bt_star2.setBackgroundResource(drawable_star_enabled);
			bt_star3.setBackgroundResource(drawable_star_enabled);
			bt_star4.setBackgroundResource(drawable_star_enabled);
			bt_star5.setBackgroundResource(drawable_star);

			break;
		case 5:
			bt_star1.setBackgroundResource(drawable_star_enabled);
			bt_star2.setBackgroundResource(drawable_star_enabled);
			bt_star3.setBackgroundResource(drawable_star_enabled);
			bt_star4.setBackgroundResource(drawable_star_enabled);
			bt_star5.setBackgroundResource(drawable_star_enabled);
			break;
		}
	}

	/**
	 * Keeps one connection and asks getTitlePos once a second. After each good reply i is reset to
	 * 1 and then incremented to 2, so the inner loop runs as long as replies arrive. A null reply
	 * or a cleared active flag sets i to 10, which becomes 11 and ends the loop; the socket is
	 * closed and reopened while active holds. Any exception ends the thread.
	 */
	class TrackPositionWorker extends Thread {

		public boolean active = true;
		private int i = 0;

		@Override
		public void run() {
			try {
				while (active) {
					Socket theSocket = new Socket();
					SocketAddress adr = new InetSocketAddress(IPAdress,
							Integer.parseInt(Port));
					theSocket.connect(adr, 2000);
					OutputStreamWriter os = new OutputStreamWriter(
							theSocket.getOutputStream(), "UTF-16LE");
					PrintWriter out = new PrintWriter(os, true);
					BufferedReader in = new BufferedReader(
							new InputStreamReader(theSocket.getInputStream(),
									"UTF-16LE"));

					i = 0;

					while (i < 10) {

						out.println("getTitlePos");
						currTrackPos = in.readLine();

						if (currTrackPos != null && active) {

							pos = Integer.parseInt(currTrackPos);

							// Sets the seek bar from this worker thread; the label goes through
							// messageHandler.
							trackpos.setProgress(pos);

							messageHandler.sendMessage(Message
									.obtain(messageHandler));

							Thread.sleep(1000);

							i = 1;

						} else {
							i = 10;
						}

						i++;
					}

					out.close();
					in.close();
					theSocket.close();

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Logger.dumpStacktraceToSD(awc.this, e); 
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Logger.dumpStacktraceToSD(awc.this, e); 
			} catch (IOException e) {
				e.printStackTrace();
				Logger.dumpStacktraceToSD(awc.this, e); 
			} catch (Exception e) {
				e.printStackTrace();
				Logger.dumpStacktraceToSD(awc.this, e); 
			}
		}
	}

	/**
	 * Finishes the activity with RESULT_OK when the dialog button is pressed.
	 */
	class DialogClickOK implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private UpdateThread updateThread;

	/**
	 * Runs on the scheduler thread, once a second. One connection carries the requests in a fixed
	 * order: getTitlePos, getIsPlaying when a position arrived, DoThings, and getPic when the
	 * track text changed.
	 */
	private class UpdateThread implements Runnable {
		private UpdateTitleAndNotificationHandler updateTitleAndNotificationHandler;
		private UpdateTrackTimeHandler updateTrackTimeHandler;

		public UpdateThread(
				UpdateTitleAndNotificationHandler titleHandler,
				UpdateTrackTimeHandler trackTimeHandler) {
			updateTitleAndNotificationHandler = titleHandler;
			updateTrackTimeHandler = trackTimeHandler;
		}

		/**
		 * A new Message is created for every send, since a queued Message cannot be sent again;
		 * these fields only keep the latest one.
		 */
		private Message trackTimeMessage;

		private Message titleMessage;

		@Override
		public void run() {
			// Skips the run when the extras gave an empty address or port.
			if (IPAdress.equals("") || Port.equals("")) return;
			Socket socket = null;
			OutputStreamWriter outWriter = null;
			PrintWriter out = null;
			BufferedReader in = null;
			try {
				
				socket = new Socket();
				SocketAddress address = new InetSocketAddress(IPAdress,
						Integer.parseInt(Port));
				socket.connect(address, 2000);
				outWriter = new OutputStreamWriter(socket.getOutputStream(),
						"UTF-16LE");
				out = new PrintWriter(outWriter, true);
				InputStream is = socket.getInputStream();
				in = new BufferedReader(
						new InputStreamReader(is, "UTF-16LE"));

				out.println("getTitlePos");
				currTrackPos = in.readLine();
				
					if (currTrackPos != null) {
							out.println("getIsPlaying");
							// The position in seconds goes in arg1 and the play flag in arg2 under
							// what 0, which UpdateTrackTimeHandler uses to drop older queued
							// updates.
							isPlaying = Integer.parseInt(in.readLine());
							trackTimeMessage = new Message();
							int tracktime = Integer.parseInt(currTrackPos);
							trackTimeMessage.arg1 = tracktime;
							trackTimeMessage.arg2 = isPlaying;
							trackTimeMessage.what = 0;
							updateTrackTimeHandler.sendMessage(trackTimeMessage);
					}
				
	

				// The reply is parsed as artist~title~length~rating; for example
				// "Artist~Song~245~3" gives a 245 s track rated 3.
				out.println("DoThings");
				String input = in.readLine();
				
				// Only refresh title and cover when the track info changed
				if (!lastInput.equals(input)) {
					StringTokenizer st = new StringTokenizer(
							input, "~");
	
					// StringTokenizer skips empty fields, so an empty field or a "~" inside a name
					// changes the count. Then the text update is skipped, while the cover below is
					// still refreshed.
					if (st.countTokens() == 4) {
						titleMessage = new Message();
	
						// These locals shadow the static fields of the same names, which stay
						// untouched.
						String curInterpret = st.nextToken();
						String curTitle = st.nextToken();
						titleMessage.obj = new String[] { curInterpret, curTitle };
						int time = Integer.parseInt(st.nextToken());
						titleMessage.arg1 = time;
						int rating = Integer.parseInt(st.nextToken());
						titleMessage.arg2 = rating;
						titleMessage.what = 0;
						updateTitleAndNotificationHandler.sendMessage(titleMessage);
					}
	
					// The old cover is dropped and the fade-out is posted before the new one is
					// fetched. Its end clears the image and waits on waitObj for the cover this run
					// produces.
					synchronized (waitObj) {
						cover = null;
					}
					fadeOutCover.sendMessage(Message
							.obtain(fadeOutCover));
					// In 3G mode no picture is requested and the bundled CD image with reflection
					// is always used.
					if (!pref_3gMode) {
						gotAlbumArt = false;
						out.println("getPic");
						out.println("-1");
						// The picture reply is decoded as binary straight from the socket's byte
						// stream. decodeStream returns null when the bytes are not an image, which
						// falls to the default cover below.
						Bitmap bi = BitmapFactory.decodeStream(is);
						if (bi != null) {
							// The estimate (h·w + h/2)·4 must stay under 5,000,000 bytes. An
							// 800×800 cover gives 2,561,600 and is reflected; 1200×1200 gives
							// 5,762,400 and is replaced by the CD image. Every branch sets cover
							// and notifies under the lock, so a waiting thread wakes as soon as a
							// cover is ready.
							if (pref_showReflection) {
								if (((bi.getHeight() * bi.getWidth() + bi
										.getHeight() / 2) * 32 / 8) < 5000000) {
	
									synchronized (waitObj) {
										cover = flipBitmap(bi, 4);
										waitObj.notify();
									}
	
								} else {
	
									synchronized (waitObj) {
										bi = BitmapFactory.decodeResource(getResources(),drawable_cd);
										cover = flipBitmap(bi, 4);
										waitObj.notify();
									}
								}
							} else
							{
								// Without reflection the limit is h·w·4, so 1100×1100 at 4,840,000
								// passes. A larger cover is replaced by the CD image, which is
								// still reflected.
								if (((bi.getHeight() * bi.getWidth()) * 32 / 8) < 5000000) {
									synchronized (waitObj) {
										cover = bi;
										waitObj.notify();
									}
	
								} else {
	
									synchronized (waitObj) {
										bi = BitmapFactory.decodeResource(
												getResources(), drawable_cd);
										cover = flipBitmap(bi, 4);
										waitObj.notify();
									}
								}
							}
						} else {
							synchronized (waitObj) {
								bi = BitmapFactory.decodeResource(
										getResources(), drawable_cd);
								cover = flipBitmap(bi, 4);
								waitObj.notify();
							}
						}
					} else {
						synchronized (waitObj) {
							Bitmap bi = BitmapFactory.decodeResource(
									getResources(), drawable_cd);
							cover = flipBitmap(bi, 4);
							waitObj.notify();
						}
					}
					// Updated only after the cover has been handled. An exception earlier leaves
					// the old value, so the next run sees a change and tries again.
					lastInput = input;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
					out.close();
					outWriter.close();
					socket.close();
				} catch (Exception e2) {
					
				}
			}
	
		}
	}

	/**
	 * A length above 0 sets the total label and the bar's max, so 245 gives "4:05". A length of 0
	 * or less shows "inf" with a max of 999999. The stars come from arg2, and the notification
	 * shows "artist - title" when enabled.
	 */
	private class UpdateTitleAndNotificationHandler extends Handler {
		String[] interpretAndTitle;

		@Override
		public void handleMessage(Message msg) {
			interpretAndTitle = (String[]) msg.obj;
			interpret.setText(interpretAndTitle[0]);
			title.setText(interpretAndTitle[1]);
			if (msg.arg1 > 0) {
				aTime.setText(secToMin(msg.arg1));
				trackpos.setMax(msg.arg1);
			} else {
				aTime.setText("inf");
				trackpos.setMax(999999);
			}
			paintRating(msg.arg2);
			
			if (pref_showNotification) {
				showNotificationMessage(interpretAndTitle[0] + " - "
						+ interpretAndTitle[1], interpretAndTitle[0],
						interpretAndTitle[1]);
			}
			title.requestFocus();

			// Every title message uses what 0, so this drops any queued older title updates.
			removeMessages(msg.what);
		}
	}

	/**
	 * Sets the bar and label from the polled seconds and picks the play or pause image from the
	 * play flag. This setProgress also reaches SeekBarChanged, with fromUser false.
	 */
	private class UpdateTrackTimeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			trackpos.setProgress(msg.arg1);
			len_tracking.setText(secToMin(msg.arg1));

			if (msg.arg2 == 1) {
				bt_play.setBackgroundResource(drawable_bt_pause);
			} else {
				bt_play.setBackgroundResource(drawable_bt_play);
			}

			removeMessages(msg.what);
		}
	}


	

	/**
	 * Fetched only when notifications are enabled. showNotificationMessage is called under the
	 * same preference, so it finds the manager set.
	 */
	private void getNotificationService() {
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);
	}

	/**
	 * The first call builds a notification that the user cannot clear and that alerts only once;
	 * later calls reuse it with a new timestamp and content. Tapping it opens the LicenseCheck
	 * component as a launcher intent, bringing the task to the front.
	 */
	private void showNotificationMessage(String shortTitle, String longTitle,
			String longText) {
		int icon = R.drawable.icon;
		CharSequence tickerText = shortTitle;
		long when = System.currentTimeMillis();
		if (notification == null) {
			notification = new Notification(icon, tickerText, when);
			notification.flags |= Notification.FLAG_NO_CLEAR
					| Notification.FLAG_ONLY_ALERT_ONCE;
		} else {
			notification.when = System.currentTimeMillis();
		}

		CharSequence contentTitle = longTitle + " - " + longText;
		CharSequence contentText = "aWARemote Pro for Winamp\u00AE";
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN, null);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		ComponentName cn = new ComponentName("de.belvodor.aWARemotePro",
				"de.belvodor.aWARemotePro.LicenseCheck");
		notificationIntent.setComponent(cn);
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	

	/**
	 * Created on the UI thread during field initialisation. The reply is offset by one, so a reply
	 * of 0 selects entry 1 in Playlist.
	 */
	private Handler GetPlaylistPosHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int i = msg.arg1;
			
			Playlist.setCurrentEntry(i+1);
		}

	};

	/**
	 * Opens the socket with the plain host and port constructor, which has no connect timeout
	 * here, and sets no read timeout. A null or non-numeric reply throws at parseInt; it is logged
	 * and no message is posted.
	 */
	private void getPlaylistPos() {
		new Thread() {
			public void run() {
				Socket theSocket = null;
				OutputStreamWriter os = null;
				PrintWriter out = null;
				BufferedReader in = null;
				try {
					theSocket = new Socket(IPAdress, Integer.parseInt(Port));
					os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
					out = new PrintWriter(os, true);

					in = new BufferedReader(new InputStreamReader(theSocket.getInputStream(), "UTF-16LE"));

					out.println("getPlaylistPos");
					String input = in.readLine();

					int i = Integer.parseInt(input);

						Message msg = new Message();
						msg.arg1 = i;

						GetPlaylistPosHandler.sendMessage(msg);

				} catch (Exception e) {
					Logger.dumpStacktraceToSD(awc.this, e); 
					e.printStackTrace();

				} finally {
					try {
						in.close();
						out.close();
						os.close();
						theSocket.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
}
