/*
 * Drives the running game through its start, menus and exit by pressing keys with the Phone
 * helpers, and checks what it shows by reading canvas and logic fields through reflection. The
 * state codes the waits name are 0 splash, 1 title page, 2 help, 3 key settings, 4 about page, 100
 * main menu, 101 in play and 102 thank-you screen. The methods run in name order, so job01 boots a
 * fresh game that the later jobs share, and job15, which ends the MIDlet, comes last. Saves and
 * settings are checked in the record store "mouse2".
 */
package Mouse2;

import static Mouse2.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the menus and their screens, and the exit, as the player reaches them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

	@Test
	public void job01_splashTitlePageAndMainMenu() {
		restart();
		// The wait for more than one tick makes sure the press lands while the splash countdown is
		// already running.
		await("the splash", () -> state() == 0 && (Integer) get(canvas, "ticks") > 1);
		tap(FIRE);
		assertTrue("a key shortens the countdown", (Integer) get(canvas, "ticks") <= 7);
		await("the title page", () -> state() == 1);
		await("the title page's last frame", () -> (Integer) get(canvas, "ticks") >= 3);
		atMenu();
		// Six items with one visible at a time, so RIGHT and LEFT, and UP too, step the selection.
		assertEquals(6, ((String[]) get(canvas, "menuItems")).length);
		assertEquals("one item at a time", 1, ((Byte) get(canvas, "visibleCount")).intValue());
		move(RIGHT);
		assertEquals(1, selected());
		move(UP);
		assertEquals(0, selected());
		move(LEFT);
		assertEquals("the menu wraps around", 5, selected());
		move(RIGHT);
		assertEquals(0, selected());
	}

	@Test
	public void job10_inGameMenu() throws Exception {
		playLevel(3);
		Cat cat = cat();
		step(RIGHT);
		// Item 0 restarts the level; the settle waits for a new Cat object, because the old one
		// has moved and a bare phase check could pass before the level is rebuilt.
		inGameMenu(0);
		settle("the restart", () -> phase() == 1 && cat() != cat);
		assertEquals("restart puts the cat back", 1, cat().state[0]);

		inGameMenu(1);
		await("help", () -> state() == 2);
		hold(FIRE, "help to close", () -> state() == 101);

		inGameMenu(2);
		await("key settings", () -> state() == 3);
		hold(SOFT1, "key settings to close", () -> state() == 101);

		// saving fails on a slot that the store does not hold: it says so and stays
		((int[]) get(logic(), "recordIds"))[0] = 999;
		inGameMenu(3);
		await("the question", () -> dialog() != null);
		// Both texts are compared with the dialog's first line: string 7,0 is the save question
		// and string 4,5 the failure.
		assertEquals(canvas.getString(7, 0), dialog()[0]);
		answer(FIRE);
		await("the failure message", () -> dialog() != null);
		assertEquals(canvas.getString(4, 5), dialog()[0]);
		answer(FIRE);
		assertEquals(101, state());

		((int[]) get(logic(), "recordIds"))[0] = -1;
		inGameMenu(3);
		answer(FIRE);
		await("the main menu", () -> state() == 100);
		int slot = ((int[]) get(logic(), "recordIds"))[0];
		RecordStore store = RecordStore.openRecordStore("mouse2", false);
		assertEquals("the slot holds the level", 3, store.getRecord(slot)[0]);
		store.closeRecordStore();
	}

	@Test
	public void job11_continue() throws Exception {
		// Continue with a slot that holds level 3
		open(3);
		toMenu();

		((int[]) get(logic(), "recordIds"))[0] = -1;
		choose(0);
		await("the message", () -> dialog() != null);
		assertEquals(canvas.getString(4, 2), dialog()[0]);
		answer(FIRE);
		await("a new game", () -> state() == 101 && logic().levelNumber == 0);
		// Closing the intro's dialogs lets it run on into level 1, the title scene.
		closeDialogs(600);
		settle("the title scene", () -> logic().levelNumber == 1);
		toMenu();
	}

	@Test
	public void job12_helpScrollsAndLeaves() {
		atMenu();
		choose(2);
		await("help", () -> state() == 2);
		move(DOWN);
		// In help, selectedIndex serves as the scroll position.
		assertTrue("it scrolls", selected() > 0);
		hold(SOFT2, "help to close", () -> state() == 100);
		choose(2);
		hold(FIRE, "help to close", () -> state() == 100);
	}

	@Test
	public void job13_keySettings() throws Exception {
		atMenu();
		// The codes and the sound flag are kept so they can be restored and saved at the end,
		// since the Phone key constants assume the default layout.
		int[] codes = canvas.keyCodes.clone();
		boolean sound = logic().soundOn;
		choose(3);
		await("key settings", () -> state() == 3);
		hold(DOWN, "the cursor", () -> (Byte) get(canvas, "menuCursor") == 1);
		hold(SOFT2, "edit mode", () -> (Boolean) get(canvas, "editingKeys"));
		// 55 is given to row 1; pressing PUSH then, a code row 4 already holds, swaps them, so row
		// 4 takes 55.
		hold(55, "the new code", () -> canvas.keyCodes[1] == 55);
		hold(PUSH, "the swap", () -> canvas.keyCodes[1] == PUSH);
		assertEquals("the push row takes the old code", 55, canvas.keyCodes[4]);
		hold(SOFT2, "edit mode off", () -> !(Boolean) get(canvas, "editingKeys"));
		hold(UP, "the cursor", () -> (Byte) get(canvas, "menuCursor") == 0);
		// UP from row 0 wraps to row 7, the sound row.
		hold(UP, "the sound row", () -> (Byte) get(canvas, "menuCursor") == 7);
		hold(SOFT2, "the sound to toggle", () -> logic().soundOn != sound);
		hold(SOFT1, "the settings to be saved", () -> state() == 100);

		RecordStore store = RecordStore.openRecordStore("mouse2", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// Byte 0 is 1 with the sound on and 0 with it off; bytes 5 to 8, read as a big-endian int,
		// give 49, the code now on row 1.
		assertEquals(sound ? 0 : 1, record[0]);
		assertEquals(PUSH, (record[5] & 255) << 24 | (record[6] & 255) << 16 | (record[7] & 255) << 8 | record[8] & 255);

		System.arraycopy(codes, 0, canvas.keyCodes, 0, codes.length);
		logic().soundOn = sound;
		logic().saveProgress();
	}

	@Test
	public void job14_aboutPage() {
		atMenu();
		choose(4);
		await("the about page", () -> state() == 4);
		// The about page adds its picture as a second sprite.
		assertTrue("its picture", canvas.sprites.size() == 2);
		move(DOWN);
		hold(FIRE, "the about page to close", () -> state() == 100);
	}

	@Test
	public void job15_exitSavesAndEnds() throws Exception {
		atMenu();
		// Sound off before Exit, so that reading 0 from byte 0 of record 1 proves the exit saved
		// the flag.
		logic().soundOn = false;
		choose(5);
		await("the thank-you screen", () -> state() == 102 && (Integer) get(canvas, "ticks") < 5);
		// A null static instance means the MIDlet has ended; the next boot() then starts a new
		// one.
		await("the MIDlet to end", () -> get(CatMID.class, null, "instance") == null);
		RecordStore store = RecordStore.openRecordStore("mouse2", false);
		assertEquals("the sound flag was saved", 0, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
