package Mouse2;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs CatMID in MicroEmulator's headless mode, in this JVM, and presses its keys the way the
 * phone does. One boot is shared by the tests; boot() starts a new one once the MIDlet has ended.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static final int STAR = 42, PUSH = 49, CARRY = 51, SWITCH = 53;

	static MouseCanvas canvas;

	private Phone() {
	}

	/** What the watcher saw since it was last cleared: the dialogs' texts, and a wipe. */
	static final StringBuffer shown = new StringBuffer();
	static volatile boolean wiped;

	static {
		Thread watcher = new Thread(() -> {
			String[] last = null;
			while (true) {
				if (canvas != null) {
					String[] lines = dialog();
					if (lines != null && lines != last)
						shown.append(String.join("", lines)).append('\n');
					last = lines;
					wiped |= (Byte) get(canvas, "wipeDirection") >= 0;
				}
				sleep(2);
			}
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	/** The running game, booted once and again after the MIDlet has ended. */
	static synchronized MouseCanvas boot() {
		if (canvas == null || get(CatMID.class, null, "instance") == null) {
			canvas = null;
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Mouse2.CatMID" });
			await("the MIDlet", () -> get(CatMID.class, null, "instance") != null);
			canvas = (MouseCanvas) get(CatMID.class, get(CatMID.class, null, "instance"), "canvas");
		}
		return canvas;
	}

	/** The running game, brought back to its main menu from wherever it is. */
	static MouseCanvas atMenu() {
		boot();
		long end = System.currentTimeMillis() + 60000;
		while (state() != 100 || get(canvas, "menuItems") == null) {
			assertTrue("timed out waiting for the main menu", System.currentTimeMillis() < end);
			if (dialog() != null)
				tap(FIRE);
			else if (state() == 101 && phase() != 0 && !logic().levelOver)
				toMenu();
			else if (state() == 2 || state() == 4)
				tap(SOFT2);
			else if (state() == 3)
				tap(SOFT1);
			else
				sleep(20);
		}
		return canvas;
	}

	static Maze logic() {
		return canvas.logic;
	}

	static int state() {
		return ((Byte) get(canvas, "state")).intValue();
	}

	static String[] dialog() {
		return (String[]) get(canvas, "textLines");
	}

	static Cat cat() {
		return (Cat) logic().players.elementAt(logic().activeIndex);
	}

	static int phase() {
		return logic().timers[1];
	}

	// --- keys ---------------------------------------------------------------------------------

	/** A short press, long enough for one poll of a menu or a dialog. */
	static void tap(int key) {
		canvas.keyPressed(key);
		sleep(120);
		canvas.keyReleased(key);
		sleep(120);
	}

	/**
	 * Holds the key until the game has acted on it, then lets it go. A dialog that opens on the
	 * way is closed and the key pressed again.
	 */
	static void hold(int key, String what, Condition acted) {
		hold(key, what, acted, true);
	}

	static void hold(int key, String what, Condition acted, boolean closing) {
		long end = System.currentTimeMillis() + 20000;
		try {
			for (int i = 0; !holds(acted); i++) {
				if (closing && dialog() != null)
					closeDialogs(300);
				// pressed again now and then, in case the press fell into an input reset
				if (key != 0 && i % 100 == 0)
					canvas.keyPressed(key);
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				sleep(5);
			}
		} finally {
			if (key != 0) {
				canvas.keyReleased(key);
				// the game's next poll takes the release
				for (int i = 0; i < 100 && (Integer) get(canvas, "heldKey") != 0; i++)
					sleep(5);
			}
		}
	}

	/** Waits for the condition, closing the dialogs that open meanwhile. */
	static void settle(String what, Condition condition) {
		hold(0, what, condition);
	}

	/** Closes every dialog that opens until none has opened for the given time. */
	static void closeDialogs(long quietMillis) {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			if (dialog() != null) {
				tap(FIRE);
				quietSince = System.currentTimeMillis();
			} else
				sleep(20);
		}
	}

	/** Walks the active cat one cell in a direction (LEFT, RIGHT, UP, DOWN). */
	static void step(int key) {
		Cat cat = cat();
		int x = cat.state[0], y = cat.state[1];
		hold(key, "the cat to start moving", () -> cat.state[6] == Cat.STATE_MOVE || cat.state[0] != x
			|| cat.state[1] != y);
		settle("the cat to stop", () -> cat.state[6] == Cat.STATE_STAND || !cat.flags[Cat.FLAG_ENABLED]
			|| logic().players.indexOf(cat) < 0);
	}

	/** Climbs the ladder the cat stands on by the given number of cells. */
	static void climb(int cells) {
		for (int i = 0; i < cells; i++)
			step(UP);
	}

	static void walkTo(int col) {
		while (cat().state[0] != col)
			step(cat().state[0] < col ? RIGHT : LEFT);
	}

	/** Leans on the domino beside the cat and pushes it over. */
	static void push() {
		Cat cat = cat();
		hold(PUSH, "the cat to lean", () -> cat.state[6] == Cat.STATE_LEAN);
		sleep(150);
		hold(PUSH, "the cat to push", () -> cat.state[6] != Cat.STATE_LEAN);
	}

	/** Picks up or sets down a domino with the carry key. */
	static void carry() {
		Cat cat = cat();
		boolean holding = cat.flags[Cat.FLAG_HOLDING];
		hold(CARRY, "the carry key to act", () -> cat.flags[Cat.FLAG_HOLDING] != holding);
	}

	// --- levels -------------------------------------------------------------------------------

	/** From the main menu, Continue with a save slot that holds the given level. */
	static void open(int level) throws Exception {
		atMenu();
		RecordStore store = RecordStore.openRecordStore("mouse2", true);
		int id = store.addRecord(new byte[] { (byte) level }, 0, 1);
		store.closeRecordStore();
		((int[]) get(logic(), "recordIds"))[0] = id;
		choose(0);
		await("level " + level, () -> logic().levelNumber == level && state() == 101 && !logic().levelOver);
	}

	/** Opens the level and closes its opening dialogue and hints. */
	static void playLevel(int level) throws Exception {
		open(level);
		await("the opening dialogue", () -> dialog() != null);
		closeDialogs(600);
		await("play", () -> phase() == 1 && !(Boolean) get(logic(), "loading"));
	}

	static int selected() {
		return ((Integer) get(canvas, "selectedIndex")).intValue();
	}

	/** Moves the selection of a menu or a scroll view with one press of the key. */
	static void move(int key) {
		int before = selected();
		hold(key, "the selection to move", () -> selected() != before);
	}

	/** Takes item index of the menu on screen. */
	static void choose(int index) {
		await("a menu", () -> get(canvas, "menuItems") != null);
		while (selected() != index)
			move(index < selected() ? UP : DOWN);
		hold(FIRE, "the menu to close", () -> get(canvas, "menuItems") == null);
	}

	/** Opens the in-game menu and takes item index. */
	static void inGameMenu(int index) {
		hold(SOFT1, "the in-game menu", () -> get(canvas, "menuItems") != null && state() == 101);
		choose(index);
	}

	/** Answers the dialog on screen with the key. */
	static void answer(int key) {
		await("a dialog", () -> dialog() != null);
		String[] open = dialog();
		hold(key, "the dialog to close", () -> dialog() != open, false);
	}

	/** After the trigger fell last: wake the cat and walk it into the door, then the next level. */
	static void leaveBy(int doorCol) {
		int level = logic().levelNumber;
		settle("the door to open", () -> phase() == 2);
		closeDialogs(600);
		Cat cat = cat();
		hold(cat.state[0] < doorCol ? RIGHT : LEFT, "the cat to wake", () -> cat.flags[Cat.FLAG_ENABLED]);
		sleep(100);
		while (phase() == 2 && cat.flags[Cat.FLAG_ENABLED] && cat.state[0] != doorCol)
			step(cat.state[0] < doorCol ? RIGHT : LEFT);
		settle("the next level", () -> logic().levelNumber != level || state() == 100);
	}

	/** After the push: waits for the door, wakes the cat and walks it right up to the end phase. */
	static void walkRightIntoTheDoor() {
		settle("the door", () -> phase() == 2);
		closeDialogs(300);
		hold(RIGHT, "the cat to wake", () -> cat().flags[Cat.FLAG_ENABLED]);
		hold(RIGHT, "the end phase", () -> phase() == 4 && dialog() != null);
	}

	/** From a level, back to the main menu through the in-game menu, without saving. */
	static void toMenu() {
		if (state() == 101) {
			inGameMenu(3);
			answer(SOFT2);
		}
		await("the main menu", () -> state() == 100 && get(canvas, "menuItems") != null);
	}

	/** Ends the running game through its Exit item and boots a new one. */
	static MouseCanvas restart() {
		if (canvas != null && get(CatMID.class, null, "instance") != null) {
			if (state() == 101)
				toMenu();
			atMenu();
			choose(5);
			await("the MIDlet to end", () -> get(CatMID.class, null, "instance") == null);
		}
		return boot();
	}

	static void switchCat() {
		int active = logic().activeIndex;
		hold(SWITCH, "the other cat", () -> logic().activeIndex != active);
	}

	private static Maze spare;

	/** A level read by the game's own level reader into a Maze of the tests. */
	static Maze level(int level) {
		if (spare == null)
			spare = new Maze(boot());
		canvas.loadLevel(level, spare, false);
		return spare;
	}

	/** A level's script block 0. */
	static String[] script(int level) {
		return level(level).script[0];
	}

	// --- waiting and reading ------------------------------------------------------------------

	interface Condition {
		boolean holds() throws Exception;
	}

	static void await(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!holds(condition)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	/** The game changes under the test: a condition that meets a half-built state is not met yet. */
	private static boolean holds(Condition condition) {
		try {
			return condition.holds();
		} catch (Exception e) {
			return false;
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object target, String name) {
		return get(target.getClass(), target, name);
	}

	static Object get(Class<?> type, Object target, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
