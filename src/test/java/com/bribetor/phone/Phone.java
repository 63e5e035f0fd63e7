package com.bribetor.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import stubs.contacts.ContactsProvider;

/**
 * The phone and its user, for the tests and for the start program (PhoneMain). It launches the app's
 * activities in Robolectric, acts on the screen as a user does and, after each action, runs background
 * work and the main looper until quiet. Like a phone it starts the activities and services the app starts,
 * hands results back to the caller, gives bound services' binders (through PhoneContextImpl), lets
 * broadcasts be delivered and keeps the requests meant for other apps, which {@link #reply} answers.
 * Views are named by their R.id name ("android:list" for framework ids), by their visible text or by their tag.
 */
public class Phone {
	static final String PACKAGE = "com.bribetor.ydjw.activity";
	/** Longest wait for background work after one action. */
	private static final long QUIET_MILLIS = 30000;
	/** The phone in use, for PhoneContextImpl. */
	static Phone current;

	/** A started activity or a request to another app, with who asked for a result. */
	private static class Request {
		Intent intent;
		Screen caller;
		int requestCode;
	}

	/** An activity on the stack. */
	private static class Screen extends Request {
		ActivityController<? extends Activity> controller;
		boolean stopped;

		Activity activity() {
			return controller.get();
		}
	}

	private final PrintStream out;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Screen> stack = new ArrayList<Screen>();
	private final List<Request> outside = new ArrayList<Request>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final Map<String, Integer> startIds = new HashMap<String, Integer>();
	private final Map<String, IBinder> binders = new HashMap<String, IBinder>();
	/** Bind intents, which also show up among the started services. */
	private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	private final Set<View> pagesLoaded = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
	/** The AsyncTasks the app started, which reach the network at the end of the next frame (see frame()). */
	private final List<Runnable> requests = Collections.synchronizedList(new ArrayList<Runnable>());
	/** Frames the requests have waited for a layout. */
	private int held;
	private int toastsSeen;
	private Object shownBefore;

	/** A silent phone (for tests). */
	public Phone() {
		this(null);
	}

	/** A phone that tells on out what each action changed. */
	public Phone(PrintStream out) {
		this.out = out;
		current = this;
		// a phone with its storage card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// and its own contacts, empty
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// and a SIM: subscriber and device ids, software version
		ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		sim.setSubscriberId("460001234567890");
		sim.setDeviceId("860123456789012");
		sim.setDeviceSoftwareVersion("01");
		// the app's AsyncTasks (all started by execute(), serially) go out with the frames
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		toastsSeen = shadowOf(app).getShownToasts().size();
	}

	// ---- actions ----

	/** Starts an activity as the launcher does; extras are "key=value" strings. */
	public Activity start(Class<? extends Activity> cls, String... extras) {
		Intent intent = new Intent(app, cls);
		for (String kv : extras) intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		launch(intent, null, -1);
		settle();
		return current();
	}

	/** Name relative to com.bribetor.ydjw.activity ("sys.AboutActivity") or fully qualified. */
	@SuppressWarnings("unchecked")
	public Activity start(String name, String... extras) {
		for (String n : new String[] { PACKAGE + "." + name, name }) {
			try {
				return start((Class<? extends Activity>) Class.forName(n), extras);
			} catch (ClassNotFoundException e) {
				// try the next form
			}
		}
		throw new AssertionError("no activity " + name);
	}

	public void type(String id, String text) {
		View v = find(id);
		if (!(v instanceof EditText) || !v.isEnabled() || ((EditText) v).getKeyListener() == null) {
			throw new AssertionError(id + " takes no typing");
		}
		v.requestFocus();
		// Robolectric's activity answers getCurrentFocus() from its own record
		shadowOf(top().activity()).setCurrentFocus(v);
		((EditText) v).setText(text);
		settle();
	}

	public void tap(String idOrText) {
		touch(find(idOrText), false);
		settle();
	}

	public void longtap(String idOrText) {
		touch(find(idOrText), true);
		settle();
	}

	public void check(String id) {
		View v = find(id);
		if (!(v instanceof CompoundButton)) throw new AssertionError(id + " is not a check box or radio button");
		touch(v, false);
		say(id + (((CompoundButton) v).isChecked() ? " [x]" : " [ ]"));
		settle();
	}

	/** A finger on the view (not a click): taps it n times in quick succession at (x, y) of its own pixels. */
	public void tapAt(String id, float x, float y, int times) {
		View v = find(id);
		for (int i = 0; i < times; i++) {
			long down = SystemClock.uptimeMillis();
			finger(v, down, MotionEvent.ACTION_DOWN, x, y);
			finger(v, down, MotionEvent.ACTION_UP, x, y);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// the finger stays off long enough for the tap not to be taken for the first of a double tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		settle();
	}

	/** A finger swiping across the view from (x1, y1) to (x2, y2) of its own pixels in a tenth of a second. */
	public void swipe(String id, float x1, float y1, float x2, float y2) {
		View v = find(id);
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			finger(v, down, action, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		settle();
	}

	/** Swipes a list up its height until its last row shows and no more rows load. */
	public void scrollToEnd(String id) {
		AdapterView<?> list = (AdapterView<?>) find(id);
		for (int count = -1, i = 0; i < 20 && (count != list.getCount() || list.getLastVisiblePosition() < count - 1); i++) {
			count = list.getCount();
			swipe(id, list.getWidth() / 2f, list.getHeight() - 5, list.getWidth() / 2f, 5);
		}
	}

	/** Item n (from 0) of a list, grid or gallery (tapped) or of a spinner (chosen). */
	public void row(String id, int n) {
		View v = find(id);
		if (!(v instanceof AdapterView) || n < 0 || n >= ((AdapterView<?>) v).getCount()) {
			throw new AssertionError(id + " is not a list with an item " + n);
		}
		AdapterView<?> av = (AdapterView<?>) v;
		Object item = av.getItemAtPosition(n);
		if (av instanceof AbsSpinner || av.getChildAt(n - av.getFirstVisiblePosition()) == null) {
			av.setSelection(n);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// selecting a list's footer may already have loaded more rows: then n is another item, not tapped
		if ((!(av instanceof AbsSpinner) || av instanceof Gallery) && av.getItemAtPosition(n) == item) {
			av.performItemClick(av.getChildAt(n - av.getFirstVisiblePosition()), n, av.getItemIdAtPosition(n));
		}
		settle();
	}

	/** Chooses an item of the options menu. */
	public void menu(String title) {
		Activity a = top().activity();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				settle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Taps a button or item of the open dialog, popup or context menu. */
	public void dialog(String text) {
		View root = dialogRoot();
		if (root == null) throw new AssertionError("no dialog open on " + where());
		View v = byText(root, text);
		if (v == null) throw new AssertionError("the dialog has no \"" + text + "\": " + texts(root));
		touch(v, false);
		settle();
	}

	/** The back key: closes the popup (one that takes focus) or goes to the dialog, else to the activity. */
	public void back() {
		if (openPopup() != null && openPopup().isFocusable()) {
			openPopup().dismiss();
		} else {
			Window.Callback target = openDialog() != null ? openDialog() : top().activity();
			target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	/** Lets time pass (the looper's clock and real time), then waits for background work. */
	public void waitFor(double seconds) {
		for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(50);
		}
		settle();
	}

	/**
	 * Answers the last request for a result made to another app. Code "ok", "cancel" or a number; extras
	 * "key=value", where uri=... sets the data and an image file's path gives a Bitmap (the camera's "data").
	 */
	public void reply(String code, String... extras) {
		Request r = null;
		for (int i = outside.size() - 1; i >= 0 && r == null; i--) {
			r = outside.get(i).requestCode >= 0 ? outside.remove(i) : null;
		}
		if (r == null || !stack.contains(r.caller)) throw new AssertionError("no request waits for a reply");
		Intent data = new Intent();
		for (String kv : extras) {
			String key = kv.substring(0, kv.indexOf('=')), value = kv.substring(kv.indexOf('=') + 1);
			if (key.equals("uri")) {
				data.setData(Uri.parse(value));
			} else if (value.matches("(?i).*\\.(png|jpe?g)") && new File(value).isFile()) {
				data.putExtra(key, BitmapFactory.decodeFile(value));
			} else {
				data.putExtra(key, value);
			}
		}
		int resultCode = code.equals("ok") ? Activity.RESULT_OK
				: code.startsWith("cancel") ? Activity.RESULT_CANCELED : Integer.parseInt(code);
		shadowOf(r.caller.activity()).receiveResult(r.intent, resultCode, data);
		settle();
	}

	/** The current activity, each visible view, the open dialog, the last toast, a waiting request. */
	public String screen() {
		if (stack.isEmpty()) return "no activity (app closed)\n";
		StringBuilder sb = new StringBuilder("activity: " + name(top().activity()) + "\n");
		walk(top().activity().getWindow().getDecorView(), "", sb);
		if (dialogRoot() != null) {
			sb.append(openPopup() != null ? "popup:\n" : "dialog:\n");
			walk(dialogRoot(), "", sb);
		}
		if (lastToast() != null) sb.append("last toast: ").append(lastToast()).append('\n');
		for (Request r : outside) {
			if (r.requestCode >= 0 && stack.contains(r.caller)) {
				sb.append("waits for reply: ").append(describe(r.intent)).append('\n');
			}
		}
		return sb.toString();
	}

	/** A picture of the window and the open dialog (needs @GraphicsMode(NATIVE), else it comes out blank). */
	public void shot(String file) {
		View decor = top().activity().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		for (View v : dialogRoot() == null ? Arrays.asList(decor) : Arrays.asList(decor, dialogRoot())) {
			canvas.save();
			canvas.translate((bmp.getWidth() - v.getWidth()) / 2f, (bmp.getHeight() - v.getHeight()) / 2f);
			v.draw(canvas);
			canvas.restore();
		}
		try (OutputStream os = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (IOException e) {
			throw new AssertionError("cannot write " + file + ": " + e);
		}
		say("saved " + file + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
	}

	/** Runs one command line of the start program and tells what it changed, or why it failed. */
	public void command(String line) {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#")) return;
		if (out != null) out.println("> " + line);
		String[] w = line.split("\\s+", 2);
		String rest = w.length > 1 ? w[1] : "";
		String[] args = rest.split("\\s+", w[0].equals("type") ? 2 : 0);
		try {
			switch (w[0]) {
			case "start": start(args[0], Arrays.copyOfRange(args, 1, args.length)); break;
			case "type": type(args[0], args.length > 1 ? args[1] : ""); break;
			case "tap": tap(rest); break;
			case "longtap": longtap(rest); break;
			case "tapat": tapAt(args[0], Float.parseFloat(args[1]), Float.parseFloat(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 1); break;
			case "swipe": swipe(args[0], Float.parseFloat(args[1]), Float.parseFloat(args[2]), Float.parseFloat(args[3]), Float.parseFloat(args[4])); break;
			case "check": check(rest); break;
			case "row": row(args[0], Integer.parseInt(args[1])); break;
			case "menu": menu(rest); break;
			case "dialog": dialog(rest); break;
			case "back": back(); break;
			case "wait": waitFor(rest.isEmpty() ? 1 : Double.parseDouble(rest)); break;
			case "screen": say(screen().trim().replace("\n", "\n  ")); break;
			case "shot": shot(rest); break;
			case "reply": reply(args[0], Arrays.copyOfRange(args, 1, args.length)); break;
			default: say("commands: start type tap longtap tapat swipe check row menu dialog back wait screen shot reply");
			}
		} catch (AssertionError e) {
			say("! " + e.getMessage());
		} catch (Throwable e) {
			String where = "";
			for (StackTraceElement el : e.getStackTrace()) {
				where += where.isEmpty() && el.getClassName().matches("(com\\.bribetor\\.(?!phone)|org\\.elderen).*") ? " at " + el : "";
			}
			say("! " + e + where);
		}
	}

	// ---- what a test reads ----

	/** The activity on top, or null when the app is closed. */
	public Activity current() {
		return stack.isEmpty() ? null : top().activity();
	}

	public String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The dialog showing over the current activity, or null. */
	public Dialog openDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Activity owner = activityOf(shown.get(i).getContext());
			if (shown.get(i).isShowing() && (owner == null || owner == current())) return shown.get(i);
		}
		return null;
	}

	/** A visible view by id name or text, in the open popup or dialog if there is one. */
	public View view(String idOrText) {
		return find(idOrText);
	}

	public String text(String idOrText) {
		return String.valueOf(((TextView) find(idOrText)).getText());
	}

	/** The error a field shows, or null. */
	public String error(String id) {
		CharSequence error = ((TextView) find(id)).getError();
		return error == null ? null : error.toString();
	}

	/** What a WebView shows: the page given to it, else the address it loads. */
	public String page(String id) {
		ShadowWebView web = shadowOf((WebView) find(id));
		return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl();
	}

	/** The last intent meant for another app, or null. */
	public Intent lastOutside() {
		return outside.isEmpty() ? null : outside.get(outside.size() - 1).intent;
	}

	// ---- the phone ----

	private Screen top() {
		if (stack.isEmpty()) throw new AssertionError("no activity (app closed)");
		return stack.get(stack.size() - 1);
	}

	/** Starts an activity of the app over the current one, or keeps an intent meant for another app. */
	@SuppressWarnings("unchecked")
	private void launch(Intent intent, Screen caller, int requestCode) {
		ComponentName cn = intent.getComponent();
		ResolveInfo ri = cn == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
		if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		Request r = cn != null && cn.getPackageName().equals(app.getPackageName()) ? new Screen() : new Request();
		r.intent = intent;
		r.caller = caller;
		r.requestCode = requestCode;
		if (!(r instanceof Screen)) {
			outside.add(r);
			say("other app: " + describe(intent) + (requestCode >= 0 ? " (waits for reply)" : ""));
			return;
		}
		Screen s = (Screen) r, below = stack.isEmpty() ? null : top();
		try {
			s.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cn.getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("no activity class " + cn.getClassName());
		}
		for (int i = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ? stack.size() - 1 : -1; i >= 0; i--) {
			// CLEAR_TOP: the earlier instance and the screens above it close (it is not kept for SINGLE_TOP)
			if (stack.get(i).activity().getClass().getName().equals(cn.getClassName())) {
				for (Screen above : stack.subList(i, stack.size())) above.activity().finish();
				break;
			}
		}
		if (below != null) below.controller.pause();
		stack.add(s);
		say("now: " + name(s.activity()));
		s.controller.setup();
		if (below != null && !s.activity().getWindow().isFloating()) {
			below.controller.stop();
			below.stopped = true;
		}
	}

	/** After an action: runs the looper and background work until quiet, and does what the app asked for. */
	private void settle() {
		boolean busy = true;
		for (int round = 0; busy && round < 50; round++) {
			runUntilQuiet();
			ShadowApplication sa = shadowOf(app);
			Screen from = stack.isEmpty() ? null : top();
			List<IntentForResult> started = new ArrayList<IntentForResult>();
			for (IntentForResult i = sa.getNextStartedActivityForResult(); i != null; i = sa.getNextStartedActivityForResult()) {
				sa.getNextStartedActivity();
				started.add(i);
			}
			for (IntentForResult i : started) launch(i.intent, from, i.requestCode);
			busy = !started.isEmpty() | services() | popFinished() | loadPages();
		}
		report();
	}

	/** Idles the main looper until it and the background work stay quiet. */
	private void runUntilQuiet() {
		long deadline = System.currentTimeMillis() + QUIET_MILLIS;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int quiet = 0, frames = 0; quiet < 3;) {
			frame();
			List<String> busy = busyThreads();
			boolean idle = main.isIdle() && busy.isEmpty() && requests.isEmpty();
			// an animation (a page sliding into place) draws frame after frame: waited for a second at most
			boolean animating = draw() && ++frames < 60;
			quiet = idle && !animating ? quiet + 1 : 0;
			sleep(idle && animating ? 0 : 10);
			if (System.currentTimeMillis() > deadline) {
				say("still busy after " + QUIET_MILLIS / 1000 + " s: " + busy);
				return;
			}
		}
	}

	/**
	 * One frame of the main thread, as a phone's display gives them while the app waits for the network:
	 * 16 ms on the looper's clock (due work, layout; draw() then draws what changed).
	 * The tasks started before the frame then go out once the screen is laid out: like replies over a
	 * phone's network, theirs come after the layout the screen waits for (the stand-in's server answers
	 * within a frame); a screen that asks for layout after layout holds them a second at most.
	 */
	private void frame() {
		int before = requests.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		View decor = stack.isEmpty() ? null : top().activity().getWindow().getDecorView();
		held = decor != null && decor.isLayoutRequested() && held < 60 ? held + 1 : 0;
		for (int i = 0; i < before && held == 0; i++) AsyncTask.SERIAL_EXECUTOR.execute(requests.remove(0));
	}

	/** Draws the current screen if it changed (a scroller moves on as it draws); true if it did. */
	private boolean draw() {
		View decor = stack.isEmpty() ? null : top().activity().getWindow().getDecorView();
		if (decor == null || !decor.isDirty()) return false;
		decor.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		return true;
	}

	/** Running AsyncTasks and running plain threads ("Thread-n") of the app. */
	private static List<String> busyThreads() {
		List<String> busy = new ArrayList<String>();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) busy.add("AsyncTask");
		// a task of execute() counts from its start to its end, also while an idle pool thread wakes up for it
		if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) busy.add("AsyncTask (serial)");
		ThreadGroup g = Thread.currentThread().getThreadGroup();
		while (g.getParent() != null) g = g.getParent();
		Thread[] all = new Thread[g.activeCount() + 16];
		for (Thread t : Arrays.copyOf(all, g.enumerate(all))) {
			if (t.getName().startsWith("Thread-") && t.getState() == Thread.State.RUNNABLE) busy.add(t.getName());
		}
		return busy;
	}

	/** Like the phone's browser engine, finishes loading the pages given to the current screen's WebViews. */
	private boolean loadPages() {
		boolean loaded = false;
		if (stack.isEmpty()) return false;
		for (View v : shown(top().activity().getWindow().getDecorView(), new ArrayList<View>())) {
			if (!(v instanceof WebView) || pagesLoaded.contains(v)) continue;
			ShadowWebView web = shadowOf((WebView) v);
			if (web.getLastLoadedUrl() == null && web.getLastLoadDataWithBaseURL() == null) continue;
			pagesLoaded.add(v);
			if (web.getWebChromeClient() != null) web.getWebChromeClient().onProgressChanged((WebView) v, 100);
			loaded = true;
		}
		return loaded;
	}

	/** Takes finished activities off the stack, giving results to their callers. */
	private boolean popFinished() {
		boolean changed = false;
		Screen before = stack.isEmpty() ? null : top();
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			if (!s.activity().isFinishing()) continue;
			stack.remove(i);
			if (s == before) s.controller.pause();
			// like a phone, no result for a caller that is finishing too: it never comes back to the front
			if (s.requestCode >= 0 && stack.contains(s.caller) && !s.caller.activity().isFinishing()) {
				ShadowActivity sh = shadowOf(s.activity());
				shadowOf(s.caller.activity()).receiveResult(s.intent, sh.getResultCode(), sh.getResultIntent());
			}
			if (s == before && !stack.isEmpty()) {
				if (top().stopped) {
					top().controller.restart();
					top().stopped = false;
				}
				top().controller.resume();
			}
			if (!s.stopped) s.controller.stop();
			s.controller.destroy();
			changed = true;
		}
		if (changed && (stack.isEmpty() || top() != before)) {
			say(stack.isEmpty() ? "now: no activity (app closed)" : "now: " + name(top().activity()));
		}
		return changed;
	}

	/** Starts and stops the services the app asked for (stopService or stopSelf). */
	private boolean services() {
		boolean changed = false;
		ShadowApplication sa = shadowOf(app);
		for (Intent i = sa.getNextStartedService(); i != null; i = sa.getNextStartedService()) {
			ServiceController<? extends Service> c = bindIntents.remove(i) ? null : service(i);
			if (c != null) {
				String name = c.get().getClass().getName();
				startIds.put(name, startIds.containsKey(name) ? startIds.get(name) + 1 : 1);
				c.withIntent(i).startCommand(0, startIds.get(name));
				changed = true;
			}
		}
		for (Intent i = sa.getNextStoppedService(); i != null; i = sa.getNextStoppedService()) {
			changed |= i.getComponent() != null && stopService(i.getComponent().getClassName());
		}
		for (String name : new ArrayList<String>(services.keySet())) {
			ShadowService ss = shadowOf(services.get(name).get());
			int id = Math.max(ss.getStopSelfId(), ss.getStopSelfResultId());
			if (ss.isStoppedBySelf() && (id == 0 || Integer.valueOf(id).equals(startIds.get(name)))) {
				changed |= stopService(name);
			}
		}
		return changed;
	}

	/** The running service for an intent of the app, created when needed; null for another app's. */
	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> service(Intent intent) {
		ComponentName cn = intent.getComponent();
		ResolveInfo ri = cn == null ? app.getPackageManager().resolveService(intent, 0) : null;
		if (ri != null) cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			say("other app: service " + describe(intent));
			return null;
		}
		String name = cn.getClassName();
		if (!services.containsKey(name)) {
			try {
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent));
			} catch (ClassNotFoundException e) {
				throw new AssertionError("no service class " + name);
			}
			say("service started: " + name.substring(name.lastIndexOf('.') + 1));
			services.get(name).create();
			runningServices();
		}
		return services.get(name);
	}

	private boolean stopService(String name) {
		ServiceController<? extends Service> c = services.remove(name);
		if (c != null) {
			startIds.remove(name);
			binders.remove(name);
			c.destroy();
			runningServices();
			say("service stopped: " + name.substring(name.lastIndexOf('.') + 1));
		}
		return c != null;
	}

	/** Tells the ActivityManager which services run, as a phone's getRunningServices does. */
	private void runningServices() {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/** Called by PhoneContextImpl before a bindService: creates the service and hands over its binder. */
	static void bindRequested(Intent intent) {
		Phone phone = current;
		if (phone == null || RuntimeEnvironment.getApplication() != phone.app) return;
		ServiceController<? extends Service> c = phone.service(intent);
		if (c != null) {
			String name = c.get().getClass().getName();
			if (!phone.binders.containsKey(name)) phone.binders.put(name, c.get().onBind(intent));
			phone.bindIntents.add(intent);
			shadowOf(phone.app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(phone.app, name), phone.binders.get(name));
		}
	}

	/** Called by PhoneContextImpl after a stopService: carries out the requests so far, so that a start asked next comes after it. */
	static void stopRequested() {
		Phone phone = current;
		if (phone != null && RuntimeEnvironment.getApplication() == phone.app) phone.services();
	}

	/** Tells what an action changed besides activities and services: toast, dialog. */
	private void report() {
		ShadowApplication sa = shadowOf(app);
		if (sa.getShownToasts().size() > toastsSeen) say("toast: " + lastToast());
		toastsSeen = sa.getShownToasts().size();
		Object shown = openPopup() != null ? openPopup() : openDialog();
		if (shown != shownBefore) {
			say(shown == null ? "dialog closed" : (shown instanceof PopupWindow ? "popup: " : "dialog: ") + texts(dialogRoot()));
		}
		shownBefore = shown;
	}

	// ---- views ----

	private PopupWindow openPopup() {
		PopupWindow p = stack.isEmpty() ? null : shadowOf(app).getLatestPopupWindow();
		return p != null && p.isShowing() && p.getContentView() != null
				&& activityOf(p.getContentView().getContext()) == current() ? p : null;
	}

	/** The root view of the open popup or dialog (a dialog is above a popup that takes no focus), or null. */
	private View dialogRoot() {
		if (openPopup() != null && (openPopup().isFocusable() || openDialog() == null)) return openPopup().getContentView();
		return openDialog() == null ? null : openDialog().getWindow().getDecorView();
	}

	private static Activity activityOf(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
		return c instanceof Activity ? (Activity) c : null;
	}

	/** A shown view by id or text; while a dialog or popup is open only its views can be reached. */
	private View find(String idOrText) {
		View root = dialogRoot() != null ? dialogRoot() : top().activity().getWindow().getDecorView();
		int id = 0;
		try {
			id = idOrText.startsWith("android:") ? android.R.id.class.getField(idOrText.substring(8)).getInt(null)
					: Class.forName(PACKAGE + ".R$id").getField(idOrText).getInt(null);
		} catch (Exception e) {
			// not an id: a text
		}
		View v = id == 0 ? null : byId(root, id);
		v = v != null ? v : byText(root, idOrText);
		v = v != null ? v : root.findViewWithTag(idOrText); // fields the app builds in code carry their name as tag
		v = v != null && v.isShown() && onScreen(v) ? v : null;
		if (v == null && openPopup() != null && !openPopup().isFocusable()) {
			// a popup that takes no focus (an EditText's error) leaves the screen under it usable
			root = top().activity().getWindow().getDecorView();
			v = id == 0 ? null : byId(root, id);
			v = v != null ? v : byText(root, idOrText);
		}
		if (v == null) throw new AssertionError("no view \"" + idOrText + "\" on " + where());
		return v;
	}

	/** The first shown view with the id (each list row holds its own views with the row layout's ids). */
	private static View byId(View root, int id) {
		for (View v : shown(root, new ArrayList<View>())) {
			if (v.getId() == id) return v;
		}
		return null;
	}

	/** The first shown view whose text is the given one; failing that, the first that contains it. */
	private static View byText(View root, String text) {
		List<View> all = shown(root, new ArrayList<View>());
		for (View v : all) {
			if (text.equals(textOf(v).trim())) return v;
		}
		for (View v : all) {
			if (textOf(v).contains(text)) return v;
		}
		return null;
	}

	/** The shown views under v that are on the screen. */
	private static List<View> shown(View v, List<View> all) {
		if (v.isShown()) {
			if (onScreen(v)) all.add(v);
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				shown(((ViewGroup) v).getChildAt(i), all);
			}
		}
		return all;
	}

	/**
	 * Whether the view's middle is within its window's width: a flow view's pages beside the shown one are
	 * not (a user scrolls a form or list to what is below it, but switches pages first).
	 */
	private static boolean onScreen(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		int width = v.getRootView().getWidth(), middle = at[0] + v.getWidth() / 2;
		return width == 0 || middle >= 0 && middle < width;
	}

	private static String textOf(View v) {
		CharSequence cs = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
		return cs == null ? "" : cs.toString();
	}

	/** One touch event at (x, y) of the view's pixels, given to its window as the screen does. */
	private static void finger(View v, long downTime, int action, float x, float y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
		v.getRootView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger's (long) tap: the nearest (long-)clickable view, or else the list row the view is in. */
	private void touch(View v, boolean longPress) {
		for (View u = v; u != null; u = u.getParent() instanceof View ? (View) u.getParent() : null) {
			if (longPress ? u.isLongClickable() : u.isClickable() || u.hasOnClickListeners()) {
				if (!u.isEnabled()) {
					say((idName(u) == null ? textOf(u) : idName(u)) + " is disabled: nothing happens");
				} else if (longPress) {
					u.performLongClick();
				} else {
					u.performClick();
				}
				return;
			}
			if (u.getParent() instanceof AdapterView && !(u.getParent() instanceof AbsSpinner)) {
				AdapterView<?> av = (AdapterView<?>) u.getParent();
				int pos = av.getPositionForView(u);
				if (!longPress) {
					av.performItemClick(u, pos, av.getItemIdAtPosition(pos));
				} else if (av.getOnItemLongClickListener() == null
						|| !av.getOnItemLongClickListener().onItemLongClick(av, u, pos, av.getItemIdAtPosition(pos))) {
					u.performLongClick();
				}
				return;
			}
		}
		say("nothing there reacts to a " + (longPress ? "long tap" : "tap"));
	}

	/** One line per shown view with an id of the app, a text, a list or a check box. */
	private void walk(View v, String row, StringBuilder sb) {
		if (!v.isShown()) return;
		String id = idName(v);
		String text = v instanceof TextView ? clip(((TextView) v).getText()) : "";
		if (onScreen(v) && ((id != null && !id.startsWith("android:")) || !text.isEmpty() || v instanceof AdapterView || v instanceof CompoundButton)) {
			sb.append("  ").append(row).append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
			sb.append(v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "");
			sb.append(v instanceof TextView ? " \"" + text + "\"" : "");
			if (v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null) {
				sb.append(" (hint \"").append(clip(((EditText) v).getHint())).append("\")");
			}
			sb.append(v instanceof AdapterView ? " (" + ((AdapterView<?>) v).getCount() + " items)" : "");
			sb.append(v.isEnabled() ? "\n" : " (disabled)\n");
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			walk(((ViewGroup) v).getChildAt(i),
					v instanceof AdapterView ? "[" + (((AdapterView<?>) v).getFirstVisiblePosition() + i) + "] " : row, sb);
		}
	}

	private static String idName(View v) {
		if (v.getId() == View.NO_ID) return null;
		try {
			String entry = v.getResources().getResourceEntryName(v.getId());
			return "android".equals(v.getResources().getResourcePackageName(v.getId())) ? "android:" + entry : entry;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The texts of the shown views under root, on one line. */
	private static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		for (View v : shown(root, new ArrayList<View>())) {
			String t = v instanceof TextView ? clip(((TextView) v).getText()) : "";
			sb.append(t.isEmpty() ? "" : (sb.length() == 0 ? "" : " | ") + t);
		}
		return sb.toString();
	}

	private static String clip(CharSequence cs) {
		String s = String.valueOf(cs).replace("\n", " / ");
		return s.length() > 60 ? s.substring(0, 57) + "..." : s;
	}

	private static String describe(Intent intent) {
		StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()).replace("android.intent.action.", ""));
		sb.append(intent.getData() != null ? " " + intent.getData() : "");
		sb.append(intent.getType() != null ? " type " + intent.getType() : "");
		sb.append(intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : "");
		for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : Collections.<String>emptySet()) {
			sb.append(' ').append(key).append('=').append(intent.getExtras().get(key));
		}
		return sb.toString();
	}

	private String where() {
		return name(top().activity()) + (dialogRoot() != null ? " (a dialog is open: " + texts(dialogRoot()) + ")" : "");
	}

	private static String name(Activity a) {
		String n = a.getClass().getName();
		return n.startsWith(PACKAGE + ".") ? n.substring(PACKAGE.length() + 1) : n;
	}

	private void say(String s) {
		if (out != null) out.println("  " + s);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
