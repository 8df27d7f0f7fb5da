/*
 * Plays whole levels through the Phone key helpers: a new game, walking, climbing, carrying and
 * pushing dominoes, failing, switching cats, the guard, look-around, hints and the credits. Each
 * job opens its level through a save slot, acts, checks fields of Maze, Cat and Mouse, and returns
 * to the main menu with toMenu so the next job starts from there. Expected dialogue is read from
 * the level scripts with the game's own reader and looked up in shown, the buffer filled by
 * Phone's watcher thread, which is cleared before the part being checked.
 */
package Mouse2;

import static Mouse2.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** New game, play, carrying, failing, switching cats, the guard, look-around, hints, credits. */
public class PlayJobsTest {

	@Test
	public void job02_newGamePlaysIntroTitleThenLevel2() {
		atMenu();
		choose(1);
		// New Game plays level 0, the intro, then level 1, the title scene, which STAR skips to
		// level 2.
		await("the intro", () -> logic().levelNumber == 0 && state() == 101);
		answer(FIRE);
		answer(FIRE);
		await("the last line", () -> dialog() != null);
		Cat second = (Cat) logic().players.elementAt(1);
		assertEquals("the second cat walked to the end of its row", 7, second.state[0]);
		// A negative state[3] is what the test takes as the second cat being gone.
		assertTrue("and is gone", second.state[3] < 0);
		answer(FIRE);
		await("the title scene", () -> logic().levelNumber == 1 && phase() >= 2);
		hold(STAR, "the title to be skipped", () -> logic().levelNumber == 2);
		toMenu();
	}

	@Test
	public void job03_playALevel() throws Exception {
		playLevel(4);
		walkTo(2);
		climb(3);
		assertEquals("climbed the ladder", 1, cat().state[1]);
		step(RIGHT);
		step(LEFT);
		push();
		settle("the chain to fall and the door to open", () -> phase() == 2);
		for (int i = 0; i < logic().mice.size(); i++)
			assertNotEquals(0, ((Mouse) logic().mice.elementAt(i)).state[6]);
		closeDialogs(300);
		hold(RIGHT, "the cat to wake", () -> cat().flags[Cat.FLAG_ENABLED]);
		walkTo(8);
		settle("the fall", () -> cat().state[1] == 4 && cat().state[6] == Cat.STATE_STAND);
		// Cleared just before the last step, so the watcher's dialogue texts and wipe seen
		// afterwards can only come from the level's end and the change to level 5.
		shown.setLength(0);
		wiped = false;
		step(RIGHT);
		settle("the next level", () -> logic().levelNumber == 5 && phase() == 1);
		assertTrue("the success dialogue", shown.indexOf(dialogue(4, 3)) >= 0);
		assertTrue("the next level starts with a wipe", wiped);
		toMenu();
	}

	@Test
	public void job04_carryADominoToMendTheChain() throws Exception {
		playLevel(16);
		walkTo(1);
		// The spare stands at column 1, row 4; once carried it has flags[0] set and no cell holds
		// it, and set down at column 4, row 1 it is the same object.
		Mouse spare = logic().getMouseAt((byte) 1, (byte) 4);
		carry();
		assertTrue("carried out of sight", spare.flags[0]);
		assertNull(logic().getMouseAt((byte) 1, (byte) 4));
		walkTo(2);
		climb(3);
		walkTo(4);
		carry();
		assertSame("set down in the gap", spare, logic().getMouseAt((byte) 4, (byte) 1));
		walkTo(2);
		push();
		settle("the mended chain to fall", () -> phase() == 2);
		toMenu();
	}

	/** Each way to fail brings the failure dialogue and the same level again. */
	@Test
	public void job05_failLevel() throws Exception {
		// the chain stops at a gap, with dominoes standing
		playLevel(16);
		walkTo(2);
		climb(3);
		step(RIGHT);
		step(LEFT);
		// The spare is not moved this time, so the push leaves the chain stopped at the gap job04
		// mends.
		failsBy(Phone::push, 16);

		// the trigger falls while a domino stands aside
		playLevel(3);
		walkTo(3);
		// Moves the domino at column 3 to column 1, where it stands aside while the trigger falls.
		carry();
		walkTo(1);
		carry();
		walkTo(3);
		failsBy(Phone::push, 3);

		// the cat falls off the map
		playLevel(11);
		failsBy(() -> hold(RIGHT, "the fall", () -> phase() == 3), 11);

		// the guard catches the cat
		playLevel(13);
		failsBy(() -> hold(RIGHT, "the guard", () -> cat().state[6] == Cat.STATE_DEATH), 13);
	}

	/**
	 * The failure text is the first line of dialogue 2 of the level; the settle waits for phase 1
	 * again with that text seen, and then the level must be the same one with all of its dominoes
	 * standing again.
	 */
	private void failsBy(Runnable move, int level) {
		shown.setLength(0);
		move.run();
		String failure = dialogue(level, 2);
		settle("the level to start again", () -> phase() == 1 && shown.indexOf(failure) >= 0);
		assertEquals(level, logic().levelNumber);
		for (int i = 0; i < logic().mice.size(); i++)
			assertEquals("the dominoes stand again", 0, ((Mouse) logic().mice.elementAt(i)).state[6]);
		toMenu();
	}

	@Test
	public void job07_switchCatPansTheView() throws Exception {
		playLevel(10);
		// screenPos[6] is the view's horizontal offset; after the switch it becomes screenWidth /
		// 2 minus the new cat's pixel x, which puts that cat in the middle, and a smaller offset
		// means the view moved right.
		short scroll = logic().screenPos[6];
		switchCat();
		assertEquals(1, logic().activeIndex);
		await("the view to pan to the other cat", () -> logic().screenPos[6] == MouseCanvas.screenWidth / 2 - cat().pos[0]);
		assertTrue(logic().screenPos[6] < scroll);
		walkTo(7);
		push();
		settle("the other cat's push", () -> phase() == 2);
		toMenu();
	}

	@Test
	public void job08_guardBossAndPortal() throws Exception {
		playLevel(13);
		int min = 99, max = -1;
		boolean left = false, right = false;
		long end = System.currentTimeMillis() + 6000;
		// Samples the guard every 10 ms for six seconds, keeping its lowest and highest column and
		// whether state[5] took both 0 and 1, so one full patrol from column 6 to column 9 and
		// back is seen.
		while (System.currentTimeMillis() < end) {
			Cat2 guard = logic().guard;
			min = Math.min(min, guard.state[0]);
			max = Math.max(max, guard.state[0]);
			left |= guard.state[5] == 0;
			right |= guard.state[5] == 1;
			sleep(10);
		}
		assertEquals("the guard turns where its floor ends", 6, min);
		assertEquals("and at the map's edge", 9, max);
		assertTrue(left && right);
		toMenu();

		// the boss level's guard shows only at the end, the portal level's door from the start
		open(9);
		await("the opening dialogue", () -> dialog() != null);
		// While the opening dialogue waits, the boss's colour is not yet painted; after the door
		// is reached it is.
		assertFalse(shows(0xB22222));
		closeDialogs(600);
		walkTo(1);
		push();
		walkRightIntoTheDoor();
		assertTrue("the boss shows", shows(0xB22222));
		assertEquals("and has acted", 1, logic().guard.state[6]);
		toMenu();

		open(18);
		await("the opening dialogue", () -> dialog() != null);
		assertTrue("the portal shows", shows(0x8B4513));
		toMenu();
	}

	/** Paints the level, while the game waits in a dialog, and looks for the colour. */
	private static boolean shows(int rgb) {
		// getRGB includes alpha, so only the low 24 bits are compared with the colour.
		Image image = Image.createImage(MouseCanvas.screenWidth, MouseCanvas.screenHeight);
		logic().paint(image.getGraphics());
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int p : pixels)
			if ((p & 0xFFFFFF) == rgb)
				return true;
		return false;
	}

	@Test
	public void job09_lookAround() throws Exception {
		playLevel(3);
		Cat cat = cat();
		hold(SOFT2, "look-around mode", () -> logic().moveMode);
		byte[] cursor = (byte[]) get(logic(), "cursor");
		// The look-around cursor starts on the cat's column, 1.
		assertEquals(1, cursor[0]);
		hold(RIGHT, "the view to move", () -> cursor[0] != 1);
		sleep(200);
		// A step moves the cursor by two cells, so from column 1 it reads 3, 5, 7 and so on,
		// always odd.
		assertTrue("two cells a step", cursor[0] > 1 && cursor[0] % 2 == 1);
		hold(RIGHT, "the view's edge", () -> cursor[0] == 9);
		sleep(200);
		assertEquals("the cursor stays on the map", 9, cursor[0]);
		// Column 9 is the last on the map; an offset of screenWidth - 240 puts the right edge of
		// ten 24-pixel columns on the screen's right edge.
		assertEquals("the view stops at the map's edge", MouseCanvas.screenWidth - 240, logic().screenPos[6]);
		assertEquals("the cat stays", 1, cat.state[0]);
		hold(SOFT2, "play mode", () -> !logic().moveMode);
		step(RIGHT);
		assertEquals(2, cat.state[0]);
		toMenu();
	}

	@Test
	public void job16_hints() throws Exception {
		String[] lesson = lines(2);
		// Zeroing the level's entry in levelProgress makes the game show the level's hints again.
		progress()[2] = 0;
		shown.setLength(0);
		playLevel(2);
		walkTo(3);
		carry();
		walkTo(6);
		carry();
		walkTo(4);
		push();
		leaveBy(9);
		int at = -1;
		// Hints must appear in this order, by their index in the hint lines: each one is found
		// after the previous one, and indexOf equal to lastIndexOf shows it appeared once.
		for (int hint : new int[] { 0, 1, 2, 3, 11, 4, 6, 7, 8, 9, 5, 12, 10, 13, 14, 15, 16, 17 }) {
			// The first character of a script line is dropped before the text is looked up.
			String text = lesson[hint].substring(1);
			int next = shown.indexOf(text);
			assertTrue("hint " + hint + " in its place", next > at);
			assertEquals("hint " + hint + " once", next, shown.lastIndexOf(text));
			at = next;
		}
		toMenu();

		// level 4: the ladder and the second standard's cell; level 5: the trigger's cell
		String[] four = lines(4);
		progress()[4] = 0;
		shown.setLength(0);
		playLevel(4);
		walkTo(2);
		assertTrue(shown.indexOf(four[0].substring(1)) >= 0);
		climb(3);
		walkTo(5);
		assertTrue(shown.indexOf(four[1].substring(1)) >= 0);
		toMenu();
		progress()[5] = 0;
		shown.setLength(0);
		playLevel(5);
		walkTo(3);
		assertTrue(shown.indexOf(lines(5)[0].substring(1)) >= 0);
		toMenu();

		// the openings of 9, 11, 18 and 19
		for (int level : new int[] { 9, 11, 18, 19 }) {
			progress()[level] = 0;
			shown.setLength(0);
			playLevel(level);
			assertTrue("level " + level, shown.indexOf(lines(level)[0].substring(1)) >= 0);
			toMenu();
		}
	}

	private static byte[] progress() {
		return (byte[]) get(logic(), "levelProgress");
	}

	/** The hint lines of a level, read by the game's own level reader. */
	private static String[] lines(int level) {
		// Entry 7 of script block 0 holds the level's hint lines, one per line.
		return MouseCanvas.splitLines(script(level)[7]);
	}

	/** The first line of a level's dialogue: 2 failure, 3 success. */
	private static String dialogue(int level, int which) {
		String[] script = script(level);
		// The first line of the entry named by which is the index of the dialogue's first line
		// within the same block; so which 2 gives the failure dialogue and 3 the success.
		return script[Integer.parseInt(MouseCanvas.getLine(script[which], 0))].substring(1);
	}

	@Test
	public void job17_creditsAfterTheLastLevel() throws Exception {
		playLevel(19);
		push();
		leaveBy(8);
		// Leaving level 19 opens level 20, the credits scene, which goes from phase 1 to phase 2
		// and then to the main menu.
		assertEquals("the credits scene", 20, logic().levelNumber);
		await("the credits to scroll", () -> phase() == 1);
		await("the end animation", () -> phase() == 2);
		await("the main menu", () -> state() == 100);
	}
}
