package Mouse2;

import static Mouse2.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 18 and 19: what persists across restarts, and the sounds of each phase. */
public class SaveAndSoundTest {

	@Test
	public void job18_settingsProgressAndSlotPersist() throws Exception {
		atMenu();
		int[] defaults = canvas.keyCodes.clone();
		byte[] progress = (byte[]) get(logic(), "levelProgress");
		int[] slots = (int[]) get(logic(), "recordIds");
		logic().soundOn = false;
		canvas.keyCodes[6] = Phone.STAR;
		progress[5] = 3;
		slots[0] = 7;
		// the host calls destroyApp when the MIDlet ends
		((CatMID) get(CatMID.class, null, "instance")).destroyApp(true);

		// a restart builds a new Maze on a canvas with the default key codes
		canvas.keyCodes[6] = defaults[6];
		Maze restarted = new Maze(canvas);
		assertFalse(restarted.soundOn);
		assertEquals(Phone.STAR, canvas.keyCodes[6]);
		assertEquals(3, ((byte[]) get(restarted, "levelProgress"))[5]);
		assertEquals(7, ((int[]) get(restarted, "recordIds"))[0]);

		logic().soundOn = true;
		System.arraycopy(defaults, 0, canvas.keyCodes, 0, defaults.length);
		slots[0] = -1;
		logic().saveProgress();
	}

	private static boolean playing(int sound) {
		return ((Player[]) get(logic(), "sounds"))[sound].getState() == Player.STARTED;
	}

	@Test
	public void job19_soundsOfEachPhase() throws Exception {
		playLevel(3);
		await("the play music", () -> playing(1));
		logic().soundOn = false;
		await("silence", () -> !playing(1) && !playing(2) && !playing(3));
		sleep(300);
		assertFalse("none while the sound is off", playing(1));
		logic().soundOn = true;
		await("the play music again", () -> playing(1));

		// the trigger falls while a domino stands aside: the failure jingle
		walkTo(3);
		carry();
		walkTo(1);
		carry();
		walkTo(3);
		push();
		await("the failure jingle", () -> phase() == 3 && dialog() != null && playing(2) && !playing(1));
		closeDialogs(600);

		walkTo(2);
		push();
		walkRightIntoTheDoor();
		assertTrue("the success jingle", playing(3) && !playing(1));
		closeDialogs(600);
		toMenu();
	}
}
