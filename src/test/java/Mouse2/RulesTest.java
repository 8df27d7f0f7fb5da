/*
 * Checks the rules the play tests rest on, mostly without playing: levels are read into one spare
 * Maze by the game's level reader, and static or private helpers of MouseCanvas are called
 * directly or through reflection. Every call to level() refills that same spare Maze, so each test
 * reads its level right before using it. The camera checks compute the screen offset and the
 * visible columns from 24-pixel cells. The last test also presses a held key on the running main
 * menu to time its repeat.
 */
package Mouse2;

import static Mouse2.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the jobs rest on: the shipped levels, cells and moves, the camera, texts, keys. */
public class RulesTest {

	@Test
	public void everyLevelLoadsAndEachPlayableOneHoldsACatATriggerAndADoor() {
		boot();
		// chunkOffsets[5] has one entry per level; levels 0 and 1 and the last one are scenes, so
		// they are only loaded, not checked for a cat, trigger and door.
		for (int n = 0; n < canvas.chunkOffsets[5].length; n++) {
			Maze maze = level(n);
			assertNotNull("level " + n, maze.cells);
			if (n < 2 || n == canvas.chunkOffsets[5].length - 1)
				continue;
			boolean cat = false, trigger = false, door = false;
			for (int[] row : maze.cells)
				for (int cell : row) {
					// The object code sits at shift layoutParams[3] under mask bitMasks[2]: 1 is
					// the cat, tileIds[1].length the door, and codes from 4 up to that length map
					// through tileIds and ids to a domino kind, 6 being the trigger.
					int code = cell >> maze.layoutParams[3] & maze.bitMasks[2];
					cat |= code == 1;
					door |= code == maze.tileIds[1].length;
					trigger |= code > 3 && code < maze.tileIds[1].length
						&& (canvas.ids[maze.tileIds[1][code - 1]] >> 4 & 63) == 6;
				}
			assertTrue("level " + n + " has a cat, a trigger and a door", cat && trigger && door);
		}
		// loadLevel reports false for the index one past the last level.
		assertFalse("no level past the last", canvas.loadLevel(canvas.chunkOffsets[5].length, level(2), false));
	}

	@Test
	public void cellFieldsAndMoves() {
		boot();
		Maze maze = level(4);
		// walls, the map's edge, the ladder that is climbed from its own cell, floors
		assertTrue(maze.canMove(0, 4, Cat.KEY_RIGHT));
		assertFalse("off the map", maze.canMove(0, 4, Cat.KEY_LEFT));
		assertFalse("a wall", maze.canMove(2, 2, Cat.KEY_RIGHT));
		assertTrue("up a ladder", maze.canMove(2, 4, Cat.KEY_UP));
		assertFalse("up without one", maze.canMove(0, 4, Cat.KEY_UP));
		assertTrue("down a ladder", maze.canMove(2, 3, Cat.KEY_DOWN));
		assertFalse("down through a floor", maze.canMove(3, 1, Cat.KEY_DOWN));
		// Directions run from 0 to 3, so 4 is refused.
		assertFalse("no fifth direction", maze.canMove(1, 1, 4));

		// fields: the marker's all ones read back as -1, values keep to their field's mask
		int before = maze.cells[0][0];
		// Writing -1 sets field 3 to all ones, which reads back as -1, while field 0 keeps its old
		// four bits.
		assertTrue(maze.setCell(0, 0, 3, -1));
		assertEquals(-1, maze.getNeighbor((byte) 0, (byte) 0, -1, 3));
		assertEquals(before & 15, maze.getNeighbor((byte) 0, (byte) 0, -1, 0));
		// 0x1F is wider than the four bits of field 0: it keeps 15, and field 1 still reads 0, so
		// the extra bit did not spill over.
		assertTrue(maze.setCell(0, 0, 0, 0x1F));
		assertEquals(15, maze.getNeighbor((byte) 0, (byte) 0, -1, 0));
		assertEquals(0, maze.getNeighbor((byte) 0, (byte) 0, -1, 1));
		assertFalse("the unused field holds nothing", maze.setCell(0, 0, 4, 1));
		assertEquals("off the grid", -1, maze.getNeighbor((byte) 0, (byte) 0, Cat.KEY_LEFT, 0));
		assertEquals("the neighbour below", 1, maze.getNeighbor((byte) 0, (byte) 4, Cat.KEY_DOWN, 0));
		assertFalse(maze.setNeighbor((byte) 0, (byte) 5, Cat.KEY_DOWN, 0, 0));
	}

	@Test
	public void cameraKeepsTheMapOnScreen() {
		boot();
		Maze maze = level(10);
		// Level 10 is 14 columns by 6 rows of 24-pixel cells.
		int width = 14 * 24, height = 6 * 24;
		maze.focusCamera(0, 0, false, true);
		assertEquals("the left edge", 0, maze.screenPos[6]);
		assertEquals("a low map sits at the bottom", MouseCanvas.screenHeight - height, maze.screenPos[7]);
		maze.focusCamera(width, height, false, true);
		assertEquals("the right edge", MouseCanvas.screenWidth - width, maze.screenPos[6]);
		// The next asserts hold when screenWidth / 2 - 200 is -112, as on a 176-pixel screen: the
		// first visible column is 112 / 24 = 4 and the end column is (176 + 112 + 23) / 24 = 12.
		assertTrue("centred between", maze.focusCamera(200, 72, false, false));
		assertEquals(MouseCanvas.screenWidth / 2 - 200, maze.screenPos[6]);
		assertEquals("first visible column", 112 / 24, maze.screenPos[2]);
		assertEquals("end column", (MouseCanvas.screenWidth + 112 + 23) / 24, maze.screenPos[4]);
		// Focusing again on the same point returns false, as nothing changes.
		assertFalse("no change", maze.focusCamera(200, 72, false, false));
	}

	@Test
	public void texts() throws Exception {
		boot();
		assertEquals("level 12 is missing", MouseCanvas.formatString("level %0 is missing", new String[] { "12" }));
		// %1 with only one substitute is removed, and the rest of the text stays.
		assertEquals("a missing substitute is dropped", "x", MouseCanvas.formatString("%1x", new String[] { "a" }));
		assertEquals("b", MouseCanvas.getLine("a\nb\nc", 1));
		assertEquals("", MouseCanvas.getLine("a\nb", 5));
		assertArrayEquals(new String[] { "a", "b", "c" }, MouseCanvas.splitLines("a\nb\nc"));
		assertArrayEquals("a blank line and a leading break", new String[] { "", "a", "", "b" },
			MouseCanvas.splitLines("\na\n\nb"));

		Method wrap = MouseCanvas.class.getDeclaredMethod("wrapText", String.class, int.class);
		wrap.setAccessible(true);
		String text = "push the dominoes over\n推倒所有骨牌";
		// The width fits "push the domi" but not "push the dominoes", so the wrap has to move
		// "dominoes" whole onto the next line; the Chinese text after the line break is the last
		// line.
		int width = canvas.font.stringWidth("push the domi");
		String[] lines = (String[]) wrap.invoke(canvas, text, width);
		StringBuffer joined = new StringBuffer();
		for (String line : lines) {
			assertTrue("fits: " + line, canvas.font.stringWidth(line) <= width);
			joined.append(line).append(' ');
		}
		for (String word : new String[] { "push", "the", "dominoes", "over" })
			assertTrue("a Latin word moves whole: " + word, (" " + joined).contains(" " + word + " ")
				|| joined.indexOf(word + " ") == 0);
		assertEquals("推倒所有骨牌", lines[lines.length - 1]);
	}

	@Test
	public void cursorsAndKeys() throws Exception {
		Method move = MouseCanvas.class.getDeclaredMethod("moveCursor", int.class, int.class, int.class, int.class);
		move.setAccessible(true);
		// The cases fit flag 1 for left and right, 2 for up and down and 4 for wrapping: with all
		// three, LEFT from 0 of 6 gives 5; flag 1 alone stops at 0 and ignores DOWN; 2 and 4 take
		// DOWN from 5 to 0.
		assertEquals("wraps", 5, move.invoke(null, 0, 6, LEFT, 1 | 2 | 4));
		assertEquals("stops without wrap", 0, move.invoke(null, 0, 6, LEFT, 1));
		assertEquals("down wraps", 0, move.invoke(null, 5, 6, DOWN, 2 | 4));
		assertEquals("up and down ignored", 3, move.invoke(null, 3, 6, DOWN, 1));

		short[] box = { 0, 0, 10, 10 };
		assertTrue(MouseCanvas.intersects(box, new short[] { 5, 5, 15, 15 }));
		// Boxes that only share the edge at 10 do not count as intersecting.
		assertFalse("touching edges", MouseCanvas.intersects(box, new short[] { 10, 0, 20, 10 }));

		// a key held in a menu: one step, a pause of four polls, then a step every poll
		atMenu();
		while (selected() != 0)
			move(RIGHT);
		// The pause lets any earlier press and repeat die out before the timed press.
		sleep(1000);
		canvas.keyPressed(RIGHT);
		await("the first step", () -> selected() == 1);
		sleep(120);
		assertEquals("the repeat waits", 1, selected());
		await("the repeat", () -> selected() >= 3);
		canvas.keyReleased(RIGHT);
		sleep(200);
		// The selection goes back to item 0, where the other menu jobs expect it.
		while (selected() != 0)
			move(RIGHT);
	}
}
