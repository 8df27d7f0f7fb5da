/*
 * Runs one level at a time, stepping it once per tick through update and drawing it through paint.
 * Level data arrives through canvas.loadLevel into cells, layoutParams, bitMasks, tileIds and
 * script, after which loadLevel builds the cats, guard, mice and door from each cell's packed
 * actor field. Each tick, update dispatches on timers[1] (0 opening dialogue, 1 intro messages, 2
 * play, 3 failed, 4 won); player keys drive the cats, and focusCamera keeps screenPos and the
 * visible cell range current. startLevel sets loading, which pauses painting and scene updates
 * until the end of the next update plays the wipe and clears it. Settings and per-level counters
 * live in record 1 of the RecordStore, while save slots are separate records whose ids recordIds
 * keeps.
 */
package Mouse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Holds one level's state: the packed cell grid, the cats, mice, guard and door, the camera, the
 * scripted title and credits scenes, the sounds, and the settings and save slots kept in a
 * RecordStore. Level 1 is the title scene and the last entry of canvas.chunkOffsets[5] is the
 * credits scene.
 */
final public class Maze {

	/**
	 * Player 0 comes from /s0.wav and players 1 to 3 from /s1.mid to /s3.mid. The try wraps the
	 * whole loop, so an IOException or MediaException stops it and leaves the later entries null;
	 * playSound and stopSounds check for null.
	 */
	private void loadSounds() {
		try
		{
			sounds = new Player[4];
			for(byte i = 0; i < sounds.length; i++)
				if(i == 0)
				{
					sounds[i] = Manager.createPlayer(getClass().getResourceAsStream("/s" + i + ".wav"), "audio/x-wav");
				} else
				{
					sounds[i] = Manager.createPlayer(getClass().getResourceAsStream("/s" + i + ".mid"), "audio/midi");
				}

		}
		catch(IOException ioexception) { }
		catch(MediaException mediaexception) { }
	}

	/**
	 * Stops every non-null player, ignoring errors from stop; sounds is already allocated by the
	 * time loadSounds can fail, so the array itself is never null here.
	 */
	private void stopSounds() {
		for(byte byte0 = 0; byte0 < sounds.length; byte0++)
			if(sounds[byte0] != null)
				try
				{
					sounds[byte0].stop();
				}
				catch(MediaException mediaexception) { }
	}

	/**
	 * Index 0 is played after a mouse has vanished, 1 during play and scenes, 2 on failure and 3
	 * on success. Stopping every other player before start means at most one sound runs at a time.
	 */
	public final void playSound(int i)
	{
		if(soundOn)
		{
			// Only an UNREALIZED or PREFETCHED player is started. A STARTED one is left alone, so
			// calling this on every tick keeps the current sound going instead of restarting it.
			if(sounds[i] != null && (sounds[i].getState() == Player.PREFETCHED || sounds[i].getState() == Player.UNREALIZED))
				try
				{
					stopSounds();
					sounds[i].start();
				}
				catch(MediaException mediaexception)
				{
				}
		} else
		{
			// With sound off, each call stops all players, so turning soundOn off takes effect on
			// the next tick.
			stopSounds();
		}
	}

	/**
	 * Field defaults are set first; levelProgress and recordIds must be sized before loadProgress,
	 * because it reads exactly one byte per level and one int per slot from the settings record.
	 */
	public Maze(MouseCanvas canvas) {
		soundOn = true;
		storeName = "mouse2";
		tileSize = (new byte[] {
					24, 24
				});
		levelOver = true;
		timers = new int[4];
		random = new Random();
		loading = false;
		// Both save slots start as -1, meaning the slot has no record yet.
		recordIds = (new int[] {
					-1, -1
				});
		directionCount = 4;
		players = new Vector();
		guard = null;
		door = null;
		activeIndex = 0;
		levelNumber = 0;
		stateChanged = false;
		path = null;
		moveMode = false;
		cursor = (new byte[] {
					0, 0
				});
		// In move mode, each key press shifts the cursor by this many cells.
		moveStep = 2;
		levelSprites = new Vector[5];
		levelIndex = 0;
		bossLevel = 9;
		portalLevel = 18;
		selectedIndex = -1;
		redraw = true;
		paused = false;
		sceneLayout = null;
		scrollStep = 3;
		sceneLines = null;
		sounds = null;
		vanished = false;
		messages = null;
		bigText = false;
		levelProgress = null;
		this.canvas = canvas;
		screenPos = new short[12];
		tileIds = new byte[2][];
		// The viewport starts as the full screen: left, top, right, bottom.
		viewport = new short[4];
		viewport[0] = 0;
		viewport[1] = 0;
		viewport[2] = MouseCanvas.screenWidth;
		viewport[3] = MouseCanvas.screenHeight;
		mice = new Vector();
		for(byte byte0 = 0; byte0 < levelSprites.length; byte0++)
			levelSprites[byte0] = new Vector();

		// One progress byte per level, as many as canvas.chunkOffsets[5] has entries; changing the
		// level count changes the size of the stored settings record.
		levelProgress = new byte[canvas.chunkOffsets[5].length];
		for(byte byte1 = 0; byte1 < levelProgress.length; byte1++)
			levelProgress[byte1] = 0;
		loadProgress();
		loadSounds();
		random.setSeed(System.currentTimeMillis());
	}

	/**
	 * True when some mouse has flags[1] set; false with no mice.
	 */
	public final boolean anyMouseFlagged() {
		for(byte index = 0; index < mice.size(); index++)
		{
			Mouse mouse = (Mouse)mice.elementAt(index);
			if(mouse.flags[1])
				return true;
		}
		return false;
	}

	/**
	 * True when some mouse's state[6] is 6, or is 0 for a mouse whose kind is not 2; false with no
	 * mice.
	 */
	public final boolean anyMouseReady() {
		for(byte index = 0; index < mice.size(); index++)
		{
			Mouse mouse = (Mouse)mice.elementAt(index);
			if(mouse.state[6] == 6 || mouse.getKind() != 2 && mouse.state[6] == 0)
				return true;
		}
		return false;
	}

	/**
	 * Centres the viewport on (cx, cy) and clamps the scroll so no area outside the map shows.
	 * With inCells set, (cx, cy) are cells converted by toScreen, which overwrites screenPos[0..1].
	 * Returns true when the scroll changed or force asks for the visible cell range to be
	 * recomputed.
	 */
	final boolean focusCamera(int cx, int cy, boolean inCells, boolean force) 
	{
		// screenPos holds: [0..1] a scratch position, [2..5] the visible first column, first row,
		// end column and end row, [6..7] the scroll offset, [8..9] the map's pixel width and
		// height, and [10..11] its column and row counts.
		if(inCells)
		{
			toScreen(cx, cy, screenPos);
			cx = screenPos[0];
			cy = screenPos[1];
		}
		short sscrx = screenPos[6];
		short sscry = screenPos[7];
		// The scroll offset puts the target at the viewport centre and is then clamped to both map
		// edges. Example: viewport 0..240, cx 500, map width 600: 120 - 500 = -380, which passes
		// the first clamp, but 240 + 380 = 620 > 600, so the scroll becomes 240 - 600 = -360.
		screenPos[6] = (short)(((viewport[2] + viewport[0]) >> 1) - cx);
		if(screenPos[6] > viewport[0])
			screenPos[6] = viewport[0];
		if(viewport[2] - screenPos[6] > screenPos[8])
			screenPos[6] = (short)(viewport[2] - screenPos[8]);
		screenPos[7] = (short)(((viewport[3] + viewport[1]) >> 1) - cy);
		if(screenPos[7] > viewport[1])
			screenPos[7] = viewport[1];
		if(viewport[3] - screenPos[7] > screenPos[9])
			screenPos[7] = (short)(viewport[3] - screenPos[9]);
		if(force || sscrx != screenPos[6] || sscry != screenPos[7])
		{
			// Layouts 0 and 1 are rectangular, so the visible range is computed directly: with
			// scroll -360 and tile width 24, the first column is 360 / 24 = 15 and the end column
			// (240 + 360 + 23) / 24 = 25. Other layouts mark the whole map visible, and the paint
			// loops cull each tile against the viewport instead.
			if(layoutParams[0] < 2)
			{
				screenPos[2] = (short)((viewport[0] - screenPos[6]) / layoutParams[10]);
				screenPos[4] = (short)((viewport[2] - screenPos[6] + layoutParams[10] - 1) / layoutParams[10]);
				screenPos[3] = (short)((viewport[1] - screenPos[7]) / layoutParams[11]);
				screenPos[5] = (short)((viewport[3] - screenPos[7] + layoutParams[11] - 1) / layoutParams[11]);
				if(screenPos[2] < 0)
					screenPos[2] = 0;
				if(screenPos[3] < 0)
					screenPos[3] = 0;
				if(screenPos[5] > screenPos[11])
					screenPos[5] = screenPos[11];
				if(screenPos[4] > screenPos[10])
					screenPos[4] = screenPos[10];
			} else
			{
				screenPos[3] = (screenPos[2] = 0);
				screenPos[4] = screenPos[10];
				screenPos[5] = screenPos[11];
			}
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * dir 0 to 3 steps left, right, up or down; any other dir leaves the cell unchanged. Returns
	 * false when the neighbour is off the grid or setCell rejects the field.
	 */
	public final boolean setNeighbor(byte col, byte row, int dir, int index, int val) {
		switch(dir)
		{
			case 0:
				col--;
				break;

			case 1:
				col++;
				break;

			case 2:
				row--;
				break;

			case 3:
				row++;
				break;
		}
		if((col < 0) || (row < 0) || (row >= cells.length) || (col >= cells[row].length))
			return false;
		else
			return setCell(col, row, index, val);
	}

	/**
	 * Returns the result of a cell test on the neighbour in dir, bounded by the map size in
	 * screenPos[10..11]. Left and right return true unless the target's floor field is 1 or 4. Up
	 * returns hasObject, which adds one to the row again and so tests the starting cell's object
	 * field. Down returns true unless the target's floor is 1 or 4 with an empty object field.
	 */
	protected final boolean canMove(int col, int row, int dir) {
		if(dir < 0 || dir > 3)
			return false;
		switch(dir)
		{
			case 0:
				col--;
				break;

			case 1:
				col++;
				break;

			case 2:
				row--;
				break;

			case 3:
				row++;
				break;

			default:
				break;
		}
		if((col < 0) || (row < 0) || (row >= screenPos[11]) || (col >= screenPos[10]))
			return false;
		// directionCount is 4, so while it keeps that value this check never rejects dir 0 to 3.
		if(dir < 0 || dir >= directionCount)
			return false;
		switch(dir)
		{
			case 0:
			case 1:
				return (isSolid(col, row));

			case 2:
				return (hasObject(col, row));

			case 3:
				return (isBlocked(col, row));

			default:
				return true;
		}
	}

	// Each cell packs several bit fields: layoutParams[bits + 1] is the shift, bitMasks[bits] the mask.
	final boolean setCell(int col, int row, int bits, int val) {
		// Fields 0 to 4 are valid. val is masked before being stored, so an out-of-range value
		// wraps: with mask 7, val -1 stores 7, which is how loadLevel fills field 3 with all ones.
		// Example: shift 4, mask 0xF, val 3 clears bits 4 to 7 and then ORs in 0x30.
		if((bits < 0) || (bits > 4))
			return false;
		int mask = bitMasks[bits];
		if(mask == 0)
			return false;
		byte byte0 = layoutParams[bits + 1];
		if((col < 0) || (row < 0) || (row >= cells.length) || (col >= cells[row].length))
			return false;
		val &= mask;
		cells[row][col] &= ~(mask << byte0);
		cells[row][col] |= val << byte0;
		return true;
	}

	/**
	 * Returns -1 off the grid; a dir outside 0 to 3, as getMouseAt passes, reads the cell itself.
	 * The byte cast turns a field value above 127 negative, so it would look like an off-grid
	 * result.
	 */
	public final byte getNeighbor(byte col, byte row, int dir, int bits) {
		switch(dir)
		{
			case 0:
				col--;
				break;

			case 1:
				col++;
				break;

			case 2:
				row--;
				break;

			case 3:
				row++;
				break;

			default:
				break;
		}
		if((col < 0) || (row < 0) || (row >= cells.length) || (col >= cells[row].length))
			return -1;
		return (byte)getCellBits(col, row, bits);
	}

	/**
	 * Outside the boss level the guard moves every play tick; on the boss level, update's phase 4
	 * drives it instead.
	 */
	private void handleKey(int keycode) 
	{
		if(guard != null && levelNumber != bossLevel)
			guard.update();
		// The switch key cycles the active cat, wrapping from the last back to 0, and pans the
		// camera from the old cat's pos to the new one's as pixel coordinates.
		if(keycode == canvas.keyCodes[6])
		{
			canvas.resetInput();
			stateChanged = true;
			short fromX = ((Cat)players.elementAt(activeIndex)).pos[0];
			short fromY = ((Cat)players.elementAt(activeIndex)).pos[1];
			activeIndex++;
			if(activeIndex >= players.size())
				activeIndex = 0;
			panCamera(fromX, fromY, ((Cat)players.elementAt(activeIndex)).pos[0], ((Cat)players.elementAt(activeIndex)).pos[1]);
			canvas.refresh();
			return;
		}
		// Mice move only in phase 1, and the door animates in phase 2, or in phase 1 on the portal
		// level.
		switch(timers[1])
		{
			case 1:
				updateActors();
				if(levelNumber == portalLevel && door != null)
					door.animate();
				break;

			case 2:
				if(door != null)
					door.animate();
				break;
		}
		// The other cats get update(0), meaning no key, before the active cat gets the real key,
		// so the active cat always moves last in a tick.
		int n = players.size();
		if(n > 1)
		{
			for(byte byte1 = 0; byte1 < n; byte1++)
			{
				if(byte1 == activeIndex)
					continue;
				((Cat)players.elementAt(byte1)).update(0);
			}

		}
		if(n > 0)
			((Cat)players.elementAt(activeIndex)).update(keycode);
	}

	/**
	 * Command 0 restarts the level, 1 and 2 open canvas screens, and 3 leaves the level after an
	 * optional save; if that save fails, the level goes on unchanged.
	 */
	final void handleCommand(int command) {
		switch(command)
		{
			case 0:
				startLevel(false);
				return;

			case 1:
				canvas.openScrollView();
				return;

			case 2:
				canvas.openKeySettings();
				return;

			case 3:
				if(leaveLevel(true))
				{
					levelOver = true;
					return;
				}
				break;
		}
	}

	/**
	 * Returns true once the level is over, which tells the caller to stop ticking; it returns
	 * false on every other path.
	 */
	final boolean update(int keycode) {
		if(levelOver)
		{
			return true;
		} else
		{
			// KEY_STAR skips the title or credits scene.
			if((levelNumber == 1 || levelNumber == canvas.chunkOffsets[5].length - 1) && keycode == MouseCanvas.KEY_STAR)
			{
				startLevel(true);
				return false;
			}
			if(levelNumber == 1)
			{
				playSound(1);
				updateTitle();
			} else
			if(levelNumber == canvas.chunkOffsets[5].length - 1)
			{
				playSound(1);
				updateCredits();
			} else
			{
				boolean acceptInput = true;
				stateChanged = false;
				switch(timers[1])
				{
					case 0:
						acceptInput = false;
						// script[0][1] holds the first and last dialogue line numbers for the
						// opening. A negative first number jumps straight to phase 4, so the next
						// tick plays the success lines and moves on to the next level.
						String openingLines[] = MouseCanvas.splitLines(script[0][1]);
						int opening[] = new int[openingLines.length];
						for(byte byte0 = 0; byte0 < opening.length; byte0++)
							opening[byte0] = Integer.parseInt(openingLines[byte0]);

						if(opening[0] < 0)
						{
							timers[1] = 4;
							break;
						}
						// While a load is still pending, phase 0 waits; the block at the end of
						// this method clears loading, so the dialogue runs on the following tick,
						// after the level has been shown.
						if(loading)
							break;
						playDialogue(opening[0], opening[1]);
						timers[1]++;
						if(script[0][3] == null)
							break;
						String hintLines[] = MouseCanvas.splitLines(script[0][3]);
						// The second number of the success range plus one is the index of the hint
						// block that follows the success lines. Hints are kept only when
						// levelProgress for this level is at most 1; since loadLevel increments it
						// on each load, that means the first load since progress was reset.
						int hintBlock = Integer.parseInt(hintLines[1]) + 1;
						if(hintBlock < script[0].length)
						{
							if(levelProgress[levelNumber] <= 1)
								messages = MouseCanvas.splitLines(script[0][hintBlock]);
							script[0][hintBlock] = null;
						}
						break;

					case 1:
						showIntroMessages();
						break;

					case 2:
						break;

					case 3:
						// Failure plays the lines named by script[0][2], then reloads the same
						// level from phase 0.
						String failureLines[] = MouseCanvas.splitLines(script[0][2]);
						int failure[] = new int[failureLines.length];
						for(byte byte1 = 0; byte1 < failure.length; byte1++)
							failure[byte1] = Integer.parseInt(failureLines[byte1]);

						playDialogue(failure[0], failure[1]);
						startLevel(false);
						acceptInput = false;
						break;

					case 4:
						// On the boss level the success dialogue waits while the guard's state[6]
						// is 2, and the guard keeps updating until that changes.
						if(levelNumber == bossLevel && guard != null && guard.state[6] == 2)
						{
							guard.update();
							acceptInput = false;
							break;
						}
						String successLines[] = MouseCanvas.splitLines(script[0][3]);
						int success[] = new int[successLines.length];
						for(byte byte2 = 0; byte2 < success.length; byte2++)
							success[byte2] = Integer.parseInt(successLines[byte2]);

						playDialogue(success[0], success[1]);
						startLevel(true);
						acceptInput = false;
						break;

					default:
						acceptInput = false;
						break;
				}
				if(acceptInput)
				{
					playSound(vanished ? 0 : 1);
					// Key -7 toggles move mode. On entry, the cursor starts at the active cat's
					// cell (state[0..1]) and the camera centres on it.
					if(keycode == -7)
					{
						Cat cat = (Cat)players.elementAt(activeIndex);
						cursor[0] = cat.state[0];
						cursor[1] = cat.state[1];
						if(focusCamera(cursor[0], cursor[1], true, true))
							stateChanged = true;
						moveMode = !moveMode;
						canvas.resetInput();
					} else
					if(moveMode)
					{
						// In move mode, direction keys move the cursor moveStep cells while it
						// stays inside the map; the cats get no key. Example: with the cursor at
						// column 1, left fails 1 >= 2, so the cursor stays put.
						for(byte index = 0; index < canvas.keyCodes.length; index++)
						{
							if(keycode != canvas.keyCodes[index])
								continue;
							switch(index)
							{
								case Cat.KEY_LEFT:
									if(cursor[0] >= moveStep)
										cursor[0] -= moveStep;
									break;

								case Cat.KEY_RIGHT:
									if(cursor[0] < screenPos[10] - moveStep)
										cursor[0] += moveStep;
									break;

								case Cat.KEY_UP:
									if(cursor[1] >= moveStep)
										cursor[1] -= moveStep;
									break;

								case Cat.KEY_DOWN:
									if(cursor[1] < screenPos[11] - moveStep)
										cursor[1] += moveStep;
									break;
							}
						}

						if(focusCamera(cursor[0], cursor[1], true, true))
							stateChanged = true;
					} else
					{
						handleKey(keycode);
					}
				}
			}
			// timers[0] is the frame counter that the animation and scene code read.
			timers[0]++;
			// On the first tick after a load, the wipe plays, loading is cleared and pending input
			// is dropped.
			if(loading)
			{
				canvas.playWipe(-1);
				loading = false;
				canvas.playWipe(1);
				canvas.resetInput();
			}
			if(stateChanged)
				canvas.refresh();
			return false;
		}
	}

	/**
	 * Each sceneLayout row holds x, y and a frame or variant number, and timers[1] steps the title
	 * scene from 0 to 8. The title text scrolls up, an animation plays, one figure walks in from
	 * the right to a third of the width and another from the left to two thirds, a 20-tick pause
	 * follows, two more animations play, and after another 20 ticks the next level starts.
	 */
	private void updateTitle() {
		if(loading)
			return;
		switch(timers[1])
		{
			case 0:
				sceneLines = new String[1][];
				sceneLines[0] = MouseCanvas.splitLines(script[0][0]);
				sceneLayout[0][0] = (short)(MouseCanvas.screenWidth / 2);
				sceneLayout[0][1] = MouseCanvas.screenHeight;
				timers[1]++;
				break;

			case 1:
				// The title rises scrollStep pixels per tick: with a screen height of 320 and a
				// step of 3, that takes about 107 ticks.
				if(sceneLayout[0][1] > 0)
					sceneLayout[0][1] -= scrollStep;
				else
				{
					sceneLayout[0][1] = 0;
					sceneLayout[1][0] = (short)(MouseCanvas.screenWidth / 2);
					sceneLayout[1][1] = (short)(MouseCanvas.screenHeight / 3);
					sceneLayout[1][2] = 0;
					timers[1]++;
				}
				break;

			case 2:
				if(sceneLayout[1][2] < canvas.animations[3][0].length - 1)
				{
					// Frames advance only on even timers[0] values, so these animations run at
					// half the tick rate.
					if(timers[0] % 2 == 0)
						sceneLayout[1][2]++;
				} else
				{
					sceneLayout[1][2] = (short)(canvas.animations[3][0].length - 1);
					sceneLayout[2][0] = (short)(MouseCanvas.screenWidth + 20);
					sceneLayout[2][1] = (short)(MouseCanvas.screenHeight / 2);
					sceneLayout[2][2] = 1;
					timers[1]++;
				}
				break;

			case 3:
				if(sceneLayout[2][0] > MouseCanvas.screenWidth / 3)
					sceneLayout[2][0] -= scrollStep;
				else
				{
					sceneLayout[2][2] = 0;
					sceneLayout[2][0] = (short)(MouseCanvas.screenWidth / 3);
					sceneLayout[3][0] = -20;
					sceneLayout[3][1] = (short)((MouseCanvas.screenHeight * 3) / 4);
					sceneLayout[3][2] = 1;
					timers[1]++;
				}
				break;

			case 4:
				if(sceneLayout[3][0] < (MouseCanvas.screenWidth * 2) / 3)
					sceneLayout[3][0] += scrollStep;
				else
				{
					sceneLayout[3][2] = 0;
					sceneLayout[3][0] = (short)((MouseCanvas.screenWidth * 2) / 3);
					sceneLayout[4][0] = (short)(MouseCanvas.screenWidth / 2);
					sceneLayout[4][1] = (short)(MouseCanvas.screenHeight / 3);
					sceneLayout[4][2] = 0;
					timers[1]++;
				}
				break;

			case 5:
				sceneLayout[4][2]++;
				if(sceneLayout[4][2] < 20)
					break;
				sceneLayout[4][2] = 0;
				timers[1]++;
				break;

			case 6:
				if(sceneLayout[4][2] < canvas.animations[6][0].length - 1)
				{
					if(timers[0] % 2 == 0)
						sceneLayout[4][2]++;
				} else
				{
					sceneLayout[4][2] = (short)(canvas.animations[6][0].length - 1);
					sceneLayout[5][0] = (short)(MouseCanvas.screenWidth / 2);
					sceneLayout[5][1] = (short)(MouseCanvas.screenHeight / 2);
					sceneLayout[5][2] = 1;
					sceneLayout[0][2] = 0;
					timers[1]++;
				}
				break;

			case 7:
				// sceneLayout[0][2] serves as the frame counter for row 5. Row 5's variant 1 plays
				// to its last frame, then the variant switches to 0 and plays until the counter
				// reaches that variant's last frame, and then the scene moves to step 8.
				if(sceneLayout[0][2] < (short)(canvas.animations[7][sceneLayout[5][2]].length - 1))
				{
					if(timers[0] % 2 == 0)
						sceneLayout[0][2]++;
				} else
				if(sceneLayout[5][2] == 0)
				{
					sceneLayout[0][2] = 0;
					timers[1]++;
				} else
				{
					sceneLayout[5][2] = 0;
				}
				break;

			case 8:
				sceneLayout[0][2]++;
				if(sceneLayout[0][2] < 20)
				{
					break;
				} else
				{
					sceneLayout[0][2] = 0;
					startLevel(true);
				}
				break;
		}
	}

	/**
	 * Credits have four rows: three text blocks and a closing animation in the last row. Step 0
	 * stacks the blocks from 30 px below the screen; step 1 scrolls them up; step 2 plays the
	 * closing animation and then ends the game.
	 */
	private void updateCredits() {
		if(loading)
			return;
		switch(timers[1])
		{
			case 0:
				sceneLines = new String[3][];
				for(byte byte0 = 0; byte0 < sceneLines.length; byte0++)
					sceneLines[byte0] = MouseCanvas.splitLines(script[0][byte0]);

				for(byte byte1 = 0; byte1 < sceneLayout.length; byte1++)
					sceneLayout[byte1][0] = (short)(MouseCanvas.screenWidth / 2);

				sceneLayout[0][1] = (short)(MouseCanvas.screenHeight + 30);
				// Each block sits 80 px plus (its predecessor's line count + 1) line steps below
				// the one before, where a line step is 1.25 font heights. Example: with font
				// height 16 the step is 20, so after a 3-line block the next starts 80 + 4 * 20 =
				// 160 px lower.
				for(byte byte2 = 1; byte2 < sceneLayout.length - 1; byte2++)
					sceneLayout[byte2][1] = (short)(sceneLayout[byte2 - 1][1] + 80 + (sceneLines[byte2 - 1].length + 1) * ((canvas.font.getHeight() * 5) / 4));

				sceneLayout[sceneLayout.length - 1][1] = (short)(MouseCanvas.screenHeight / 2);
				sceneLayout[sceneLayout.length - 1][2] = 0;
				timers[1]++;
				break;

			case 1:
				// Scrolling stops once the last text block's y passes -80, which leaves it fully
				// above the screen.
				if(sceneLayout[sceneLines.length - 1][1] > -80)
					for(byte byte3 = 0; byte3 < sceneLayout.length - 1; byte3++)
						sceneLayout[byte3][1] -= scrollStep;
				else
					timers[1]++;
				break;

			case 2:
				if(sceneLayout[sceneLayout.length - 1][2] < (short)(canvas.animations[sceneLayout.length - 1 + 19][0].length - 1))
				{
					if(timers[0] % 2 == 0)
						sceneLayout[sceneLayout.length - 1][2]++;
				} else
				{
					levelOver = true;
				}
				break;
		}
	}

	// Converts a pixel position back to cell coordinates.
	final short[] toCell(int mapx, int mapy, short screen[], boolean flag) {
		if(screen == null)
			screen = screenPos;
		int x = layoutParams[7] * mapx + layoutParams[6] * mapy - screenPos[10] * layoutParams[7] * layoutParams[6];
		if(!flag)
			x *= tileSize[1];
		if(x < 0 && flag)
			screen[1] = -1;
		else
			screen[1] = (short)(x / (layoutParams[7] * layoutParams[9] + layoutParams[6] * layoutParams[8]));
		if(layoutParams[0] == 5)
			mapx -= layoutParams[10] >> 1;
		int y = layoutParams[8] * mapx - layoutParams[9] * mapy + layoutParams[9] * layoutParams[7] * screenPos[10];
		if(!flag)
			y *= tileSize[0];
		if(y < 0 && flag)
			screen[0] = -1;
		else
			screen[0] = (short)(y / (layoutParams[6] * layoutParams[8] + layoutParams[9] * layoutParams[7]));
		return screen;
	}

	/**
	 * Returns the pixel centre of a cell in map space, before scrolling. Columns step by
	 * (layoutParams[6], -layoutParams[7]) and rows by (layoutParams[9], layoutParams[8]), with the
	 * column mirrored as count - col - 1. Example: with [6] = [8] = 24, [7] = [9] = 0 and 24-px
	 * tiles, cell (2, 3) maps to (60, 84).
	 */
	final short[] toScreen(int mapx, int mapy, short screen[]) {
		if(screen == null)
			screen = screenPos;
		screen[0] = (short)(layoutParams[6] * mapx + layoutParams[9] * mapy);
		screen[1] = (short)(layoutParams[8] * mapy + layoutParams[7] * (screenPos[10] - mapx - 1));
		if(layoutParams[0] == 5)
			screen[0] += layoutParams[10] >> 1;
		screen[0] += layoutParams[10] >> 1;
		screen[1] += layoutParams[11] >> 1;
		return screen;
	}

	/**
	 * Moves (x, y) dirtype units along directions[dirval] through the same axes as toScreen,
	 * scaled by the tile height. Example: with [6] = [8] = [11] = 24, dirtype 12 and dir 1, x
	 * grows by 12. The result overwrites screenPos[0..1].
	 */
	final short[] computeScreenPos(int x, int y, int dirtype,  int dirval) {
		int ax = dirtype * directions[dirval][0];
		int ay = dirtype * directions[dirval][1];
		int rx = ax * layoutParams[6] / layoutParams[11] + ay * layoutParams[9] / layoutParams[11];
		int ry = ay * layoutParams[8] / layoutParams[11] + -ax * layoutParams[7] / layoutParams[11];
		screenPos[0] = (short)(x + rx);
		screenPos[1] = (short)(y + ry);
		return screenPos;
	}

	/**
	 * Draw order is floor, then mice, then objects, then door, then cats and guard, so each
	 * layer covers the one before.
	 */
	final void paint(Graphics g) {
		// Nothing is drawn while a load is pending. The title and credits levels have their own
		// painters, and mice are drawn from the last index to the first.
		if(loading)
			return;
		if(levelNumber == 1)
		{
			paintIntro(g);
			return;
		}
		if(levelNumber == canvas.chunkOffsets[5].length - 1)
		{
			paintEnding(g);
			return;
		}
		paintFloor(g);
		int n = mice.size();
		if(n > 0)
		{
			for(byte byte1 = (byte)(n - 1); byte1 >= 0; byte1--)
				((Mouse)mice.elementAt(byte1)).draw(g, viewport);
		}
		paintTiles(g);
		if((timers[1] == 2 || levelNumber == portalLevel) && door != null)
			door.draw(g, viewport);
		paintActors(g);
	}

	protected final int randomInt(int i) 
	{
		// For i > 0 the result lies in 0 to i - 1; for i <= 0 the raw non-negative value is
		// returned.
		int j = Math.abs(random.nextInt());
		if(i > 0)
			j %= i;
		return j;
	}

	/**
	 * With ask set, the player is asked first, and answering no returns true. Returns false when
	 * the slot was never saved (record id -1).
	 */
	public final boolean loadSlot(boolean ask, int slot)
	{
        // A slot record holds only the level number as one byte; startLevel(false) then reloads
        // that level from its start.
        if(ask && !canvas.askYesNo(canvas.getString(6, 0)))
		{
			return true;
		} else
		{
			boolean ret = false;
			try
			{
				loading = true;
				RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
				if(recordIds[slot] < 0)
				{
					recordstore.closeRecordStore();
					return false;
				}
				byte abyte0[] = recordstore.getRecord(recordIds[slot]);
				if(abyte0 == null)
				{
					recordstore.closeRecordStore();
					return false;
				}
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0, 0, abyte0.length);
				DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
				try
				{
					levelNumber = datainputstream.readByte();
					startLevel(false);
					ret = true;
					levelOver = false;
				}
				catch(Exception exception1)
				{
					datainputstream.close();
					recordstore.closeRecordStore();
				}
				datainputstream.close();
				recordstore.closeRecordStore();
			}
			catch(Exception exception) { }
			return ret;
		}
	}

	/**
	 * Draws the object field (field 1) of each visible cell, walking the rows downward and the
	 * columns from the end column back to the first. It starts at the top-right visible cell plus
	 * scroll and applies toScreen's column and row steps incrementally, so each tile lands where
	 * toScreen would place it. Layout 5 shifts even rows half a tile to the right.
	 */
	private void paintTiles(Graphics g)
	{
		if(cells == null)
			return;
		toScreen(screenPos[4] - 1, screenPos[3], screenPos);
		int i = screenPos[0] + screenPos[6];
		int j = screenPos[1] + screenPos[7];
		int k = layoutParams[10] >> 1;
		int l = layoutParams[11] >> 1;
		for(int i1 = screenPos[3]; i1 < screenPos[5]; i1++)
		{
			int j1 = i;
			int k1 = j;
			if(layoutParams[0] == 5 && i1 % 2 == 0)
				j1 += layoutParams[10] >> 1;
			for(int l1 = screenPos[4] - 1; l1 >= screenPos[2]; l1--)
			{
				// An index outside cells ends the whole pass, not just the current row.
				if(i1 < 0 || i1 >= cells.length || l1 < 0 || l1 >= cells[i1].length)
					return;
				// In layouts 0 and 1 the visible range was already clipped by focusCamera; in the
				// others, a tile is drawn only if its half-size box overlaps the viewport.
				if(layoutParams[0] < 2 || j1 + k > viewport[0] && k1 + l > viewport[1] && j1 - k < viewport[2] && k1 - l < viewport[3])
                {
    	            int i2;
	                // An object value v above 0 draws animation tileIds[0][v - 1], animated by
	                // timers[0].
	                if((i2 = (cells[i1][l1] >> layoutParams[2] & bitMasks[1])) > 0)
					    canvas.drawFrame(g, canvas.animations[tileIds[0][i2 - 1]][0], j1, k1, timers[0], -1, viewport);
				}
                j1 -= layoutParams[6];
				k1 += layoutParams[7];
			}

			i += layoutParams[9];
			j += layoutParams[8];
		}

	}

	/**
	 * Draws the background animation from levelSprites[levelIndex - 5] at the screen centre, then
	 * the floor field (field 0) of each visible cell, using the same walk as paintTiles.
	 * levelIndex must lie in 5 to 9 to index levelSprites.
	 */
	private void paintFloor(Graphics g)
	{
		if(cells == null)
			return;
		// The background frame advances every 5 ticks, or every 2 ticks when levelIndex is 7.
		if(timers[0] % (levelIndex != 7 ? 5 : 2) == 0)
			timers[3]++;
		canvas.drawFrameFromVector(g, levelSprites[levelIndex - 5], MouseCanvas.screenWidth / 2, MouseCanvas.screenHeight / 2, timers[3], -1);
		toScreen(screenPos[4] - 1, screenPos[3], screenPos);
		int i = screenPos[0] + screenPos[6];
		int j = screenPos[1] + screenPos[7];
		int k = layoutParams[10] >> 1;
		int l = layoutParams[11] >> 1;
		for(int i1 = screenPos[3]; i1 < screenPos[5]; i1++)
		{
			int j1 = i;
			int k1 = j;
			if(layoutParams[0] == 5 && i1 % 2 == 0)
				j1 += layoutParams[10] >> 1;
			for(int l1 = screenPos[4] - 1; l1 >= screenPos[2]; l1--)
			{
				if(i1 < 0 || i1 >= cells.length || l1 < 0 || l1 >= cells[i1].length)
					return;
				if(layoutParams[0] < 2 || j1 + k > viewport[0] && k1 + l > viewport[1] && j1 - k < viewport[2] && k1 - l < viewport[3])
                {
		            int i2;
                    // A floor value v draws sprites[2v - 2], so only even entries are read, and
                    // any v above sprites.length / 2 is skipped.
                    if((i2 = 2 * (cells[i1][l1] >> layoutParams[1] & bitMasks[0])) > 0 && i2 <= sprites.length)
	                	canvas.drawSprite(g, sprites[i2 - 2], j1, k1, viewport, 0);
				}
                j1 -= layoutParams[6];
				k1 += layoutParams[7];
			}

			i += layoutParams[9];
			j += layoutParams[8];
		}

	}

	/**
	 * On level 2 the failure also shows messages 13 to 17, each only if it has not already been
	 * shown. Phase 3 makes the next update play the failure lines and restart the level.
	 */
	public final void failLevel() {
		if(levelNumber == 2)
		{
			for(byte i = 13; i <= 17; i++)
				showMessage(i);
		}
		timers[1] = 3;
		playSound(2);
	}

	/**
	 * Phase 4 makes the next update play the success lines and load the next level.
	 */
	public final void completeLevel() {
		timers[1] = 4;
		playSound(3);
	}

	/**
	 * The active cat is drawn last, on top of the others. On the boss level the guard stays hidden
	 * until phase 4.
	 */
	private void paintActors(Graphics g) {
		int i = players.size();
		if(i > 1)
		{
			for(byte byte0 = 0; byte0 < players.size(); byte0++)
			{
				if(byte0 == activeIndex)
					continue;
				((Cat)players.elementAt(byte0)).draw(g, viewport);
			}

		}
		if(i > 0)
			((Cat)players.elementAt(activeIndex)).draw(g, viewport);
		if(guard != null)
			if(levelNumber != bossLevel || timers[1] >= 4)
				guard.draw(g, viewport);
	}

	/**
	 * During the scroll step, each text row's animation is drawn with its lines beneath it; after
	 * that, only the closing animation at its current frame is drawn.
	 */
	private void paintEnding(Graphics g) {
		g.setColor(0);
		g.fillRect(viewport[0], viewport[1], viewport[2] - viewport[0], viewport[3] - viewport[1]);
		if(timers[1] < 1)
			return;
		if(timers[1] == 1)
		{
			for(byte byte0 = 0; byte0 < sceneLayout.length - 1; byte0++)
			{
				canvas.drawFrame(g, canvas.animations[tileIds[1][byte0]][0], sceneLayout[byte0][0], sceneLayout[byte0][1], 0, -1, viewport);
				g.setClip(0, 0, MouseCanvas.screenWidth, MouseCanvas.screenHeight);
				g.setColor(0xffffff);
				// Lines are spaced 1.25 font heights apart, starting one line below the block's y.
				for(byte byte1 = 0; byte1 < sceneLines[byte0].length; byte1++)
					g.drawString(sceneLines[byte0][byte1], sceneLayout[byte0][0], sceneLayout[byte0][1] + (byte1 + 1) * ((canvas.font.getHeight() * 5) / 4), Graphics.HCENTER | Graphics.TOP);

			}

		} else
		{
			canvas.drawFrame(g, canvas.animations[tileIds[1][sceneLayout.length - 1]][0], sceneLayout[sceneLayout.length - 1][0], sceneLayout[sceneLayout.length - 1][1], sceneLayout[sceneLayout.length - 1][2], -1, viewport);
		}
	}

	/**
	 * timers[1] decides what appears: the title from step 1, the first animation and the two
	 * walkers through step 5, then row 4 from step 6 and row 5 from step 7.
	 */
	private void paintIntro(Graphics g) {
		g.setColor(0);
		g.fillRect(viewport[0], viewport[1], viewport[2] - viewport[0], viewport[3] - viewport[1]);
		if(timers[1] < 1)
			return;
		canvas.drawFrame(g, canvas.animations[tileIds[1][0]][0], sceneLayout[0][0], sceneLayout[0][1], 0, -1, viewport);
		if(timers[1] < 2)
			return;
		if(timers[1] < 6)
		{
			canvas.drawFrame(g, canvas.animations[tileIds[1][1]][0], sceneLayout[1][0], sceneLayout[1][1], sceneLayout[1][2], -1, viewport);
			if(timers[1] >= 3)
			{
				canvas.drawFrame(g, canvas.animations[tileIds[1][2]][sceneLayout[2][2]], sceneLayout[2][0], sceneLayout[2][1], timers[0], -1, viewport);
				if(sceneLayout[2][2] == 0)
				{
					g.setClip(0, 0, MouseCanvas.screenWidth, MouseCanvas.screenHeight);
					g.setColor(0xffffff);
					// A caption shows only once its walker's variant drops to 0, on arrival.
					g.drawString(sceneLines[0][0], MouseCanvas.screenWidth / 2, sceneLayout[2][1] - canvas.font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
				}
			}
			if(timers[1] >= 4)
			{
				canvas.drawFrame(g, canvas.animations[tileIds[1][3]][sceneLayout[3][2]], sceneLayout[3][0], sceneLayout[3][1], timers[0], -1, viewport);
				if(sceneLayout[3][2] == 0)
				{
					g.setClip(0, 0, MouseCanvas.screenWidth, MouseCanvas.screenHeight);
					g.setColor(0xffffff);
					// The first caption starts at the screen centre and this one ends there,
					// because they use LEFT and RIGHT anchors at the same x.
					g.drawString(sceneLines[0][1], MouseCanvas.screenWidth / 2, sceneLayout[3][1] - canvas.font.getHeight() / 2, Graphics.RIGHT | Graphics.TOP);
				}
			}
		} else
		{
			canvas.drawFrame(g, canvas.animations[tileIds[1][4]][0], sceneLayout[4][0], sceneLayout[4][1], sceneLayout[4][2], -1, viewport);
			if(timers[1] > 6)
			{
				// Row 5 uses the shared counter sceneLayout[0][2] as its frame while variant 1
				// plays, and timers[0] otherwise.
				canvas.drawFrame(g, canvas.animations[tileIds[1][5]][sceneLayout[5][2]], sceneLayout[5][0], sceneLayout[5][1], sceneLayout[5][2] != 1 ? timers[0] : sceneLayout[0][2], -1, viewport);
				if(sceneLayout[5][2] == 0)
				{
					g.setClip(0, 0, MouseCanvas.screenWidth, MouseCanvas.screenHeight);
					g.setColor(0xffffff);
					g.drawString(sceneLines[0][2], MouseCanvas.screenWidth / 2, sceneLayout[5][1] + 20 + canvas.font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Tests the object field of the row below; there is no bounds check, so row + 1 must be inside
	 * cells. canMove meets this by passing a row that it has already decremented.
	 */
	private boolean hasObject(int col, int row)
	{
		row++;
		if((cells[row][col] >> layoutParams[2] & bitMasks[1]) > 0)
			return true;
		else
			return false;
	}

	/**
	 * False only when the floor field is 1 or 4 and the object field is empty.
	 */
	private boolean isBlocked(int col, int row) {
		int n;
		if((((n = (cells[row][col] >> layoutParams[1] & bitMasks[0])) == 1) || (n == 4)) && ((n = (cells[row][col] >> layoutParams[2] & bitMasks[1])) <= 0))
			return false;
		else
			return true;
	}

	/**
	 * False only when the floor field is 1 or 4.
	 */
	private boolean isSolid(int col, int row)
	{
		int n;
		if((n = (cells[row][col] >> layoutParams[1] & bitMasks[0])) == 1 || n == 4)
			return false;
		else
			return true;
	}

	/**
	 * Bad field numbers, zero masks and off-grid cells all return 0, the same value as an empty
	 * field.
	 */
	private int getCellBits(int col, int row, int bits) {
		if((bits < 0) || (bits > 4))
			return 0;
		int mask = bitMasks[bits];
		if(mask == 0)
			return 0;
		byte byte0 = layoutParams[bits + 1];
		if((col < 0) || (row < 0) || (row >= cells.length) || (col >= cells[row].length))
			return 0;
		else
			return (cells[row][col] >> byte0) & mask;
	}

	/**
	 * Loads level index and builds its actors from the actor field (field 2): 1 and 2 are cats, 3
	 * the guard, 4 up to tileIds[1].length - 1 mice, and tileIds[1].length the door.
	 */
	private boolean loadLevel(int index) {
		// On failure, formatted texts[9] is shown with the level index and the level is marked
		// over.
		if(!canvas.loadLevel(index, this, true))
		{
			String args[] = {
				"" + index
			};
			canvas.showMessage(MouseCanvas.formatString(canvas.texts[9], args), null);
			levelOver = true;
			return false;
		}
		// For layouts 2 to 4, tileSize scales the tile width so the layout's native width maps to
		// 24. Example: in layout 2, a width of 44 gives 24 and a width of 22 gives 12.
		switch(layoutParams[0])
		{
			case 2:
				tileSize[0] = tileSize[1] = (byte)(layoutParams[10] * 24 / 44);
				break;

			case 3:
				tileSize[0] = tileSize[1] = (byte)(layoutParams[10] * 24 / 42);
				break;

			case 4:
				tileSize[0] = tileSize[1] = (byte)(layoutParams[10] * 24 / 33);
				break;

			case 5:
				tileSize[0] = tileSize[1] = layoutParams[10];
				break;

			default:
				tileSize[0] = layoutParams[10];
				tileSize[1] = layoutParams[11];
				break;
		}
		players.removeAllElements();
		// This counter rises on every load, restarts included, and update's hint rule depends on
		// it.
		levelProgress[index]++;
		sceneLayout = null;
		sceneLines = null;
		messages = null;
		guard = null;
		door = null;
		mice.removeAllElements();
		// The title gets six scene rows and the credits four; neither gets actors.
		if(levelNumber == 1 || levelNumber == canvas.chunkOffsets[5].length - 1)
		{
			stateChanged = true;
			sceneLayout = new short[levelNumber != 1 ? 4 : 6][3];
		} else
		{
			// levelText names the background set. Its frames are loaded once into the matching
			// vector and reused by later levels that name the same set.
			levelIndex = (byte)Integer.parseInt(levelText);
			if(levelSprites[levelIndex - 5].size() <= 0)
				canvas.loadPage(levelIndex, levelSprites[levelIndex - 5], true);
			String starts[] = MouseCanvas.splitLines(script[0][0]);
			byte mouseIndex = 0;
			for(int y = 0; y < cells.length; y++)
			{
				for(int x = 0; x < cells[y].length; x++)
				{
					int mask;
					byte animIndex;
					// Field 3, the mouse-id field, is first set to all ones in every cell.
					setCell(x, y, 3, -1);
					if((mask = (cells[y][x] >> layoutParams[3] & bitMasks[2])) <= 0)
						continue;
					if(mask == 1 || mask == 2)
					{
						animIndex = tileIds[1][mask - 1];
						Cat cat = new Cat(this);
						cat.init(x, y, canvas.animations[animIndex], canvas.ids[animIndex]);
						// A cat or guard is kept only when its getKind matches the cell's actor
						// value; otherwise it is dropped. When several cells hold the guard or the
						// door, the last one scanned wins.
						if(mask == cat.getKind())
						{
							cat.setState(Integer.parseInt(starts[mask - 1]), Cat.STATE_STAND);
							players.addElement(cat);
						}
						continue;
					}
					if(mask == 3)
					{
						animIndex = tileIds[1][mask - 1];
						guard = new Cat2(this);
						guard.place(x, y, canvas.animations[animIndex], canvas.ids[animIndex]);
						if(mask == guard.getKind())
						{
							guard.setAction(1, 2);
						} else
						{
							guard = null;
						}
						continue;
					}
					if(mask > 3 && mask < tileIds[1].length)
					{
						if(mask > 1)
							mask = tileIds[1][mask - 1];
						// Mice are numbered in row-major scan order, and that number also decides
						// their order in mice.
						Mouse mouse = new Mouse(this, mouseIndex);
						mouse.place(x, y, canvas.animations[mask], canvas.ids[mask]);
						mouse.setAction(0, 0);
						mouse.setIndex(mouseIndex++);
						mice.addElement(mouse);
					} else
					if(mask == tileIds[1].length)
					{
						if(mask > 1)
							mask = tileIds[1][mask - 1];
						door = new Trap(this);
						door.init(x, y, canvas.animations[mask], canvas.ids[mask]);
					}
				}

			}

		}
		return true;
	}

	/**
	 * Each message is shown at most once, because its entry is nulled. The first character is a
	 * speaker digit: 0 gives no portrait, 1 and 2 use portrait variant 1, 3 uses variant 3, and
	 * above 3 uses variant 0 with bigText set. Example: "2Hi" shows "Hi" with
	 * animations[tileIds[1][1]][1].
	 */
	public final void showMessage(int typeId) {
		if(levelNumber == 1 || levelNumber == canvas.chunkOffsets[5].length - 1 || messages == null)
			return;
		if(typeId < 0 || typeId >= messages.length || messages[typeId] == null)
			return;
		String s = messages[typeId];
		messages[typeId] = null;
		int speaker = Integer.parseInt(String.valueOf(s.charAt(0)));
		if(speaker == 3)
			typeId = 3;
		else
		if(speaker > 3)
			typeId = 0;
		else
			typeId = 1;
		s = canvas.getString(8, 0) + "\n" + s.substring(1);
		bigText = false;
		if(speaker > 3)
			bigText = true;
		canvas.showMessage(s, speaker > 0 ? canvas.animations[tileIds[1][speaker - 1]][typeId] : null);
	}

	/**
	 * Runs every tick in phase 1, but only levels 2, 9, 11, 18 and 19 show anything: entries 0 to
	 * 3 on level 2 and entry 0 elsewhere. Because entries are nulled once shown, later calls show
	 * nothing.
	 */
	private void showIntroMessages() {
		if(levelNumber == 1 || levelNumber == canvas.chunkOffsets[5].length - 1 || messages == null)
			return;
		if(messages == null)
			return;
		if(levelNumber != 2 && levelNumber != 9 && levelNumber != 11 && levelNumber != 18 && levelNumber != 19)
			return;
		byte range[] = {
			0, 0
		};
		if(levelNumber == 2)
			range[1] = 3;
		for(byte i = range[0]; i <= range[1]; i++)
			showMessage(i);

	}

	// Shows the script lines first..last; on level 0 the second cat walks across before the last line.
	private void playDialogue(int first, int last) {
		// This blocks inside the tick. On level 0, before the last line, the second cat walks
		// right one step every 50 ms until it reaches the last column, then plays its death state
		// until state[3] drops below 0. Level 0 therefore needs at least two cats.
		for(int line = first; line <= last; line++)
		{
			if(levelNumber == 0 && line == last)
			{
				Cat cat = (Cat)players.elementAt(1);
				cat.setState(Cat.KEY_RIGHT, Cat.STATE_MOVE);
				while(cat.state[0] < cells[cat.state[1]].length - 1)
				{
					cat.update(canvas.keyCodes[Cat.KEY_RIGHT]);
					timers[0]++;
					canvas.refresh();
					canvas.sleepMillis(50);
				}
				cat.setState(Cat.KEY_RIGHT, Cat.STATE_DEATH);
				while(cat.state[3] >= 0)
				{
					cat.update(0);
					timers[0]++;
					canvas.refresh();
					canvas.sleepMillis(50);
				}
			}
			String s = MouseCanvas.getLine(script[0][line], 0);
			// The first character of each line is the speaker digit: speakers 1 and 2 use portrait
			// variant 1, higher speakers use variant 3, and 0 shows no portrait.
			int speaker = Integer.parseInt(String.valueOf(s.charAt(0)));
			String text = s.substring(1, s.length());
			canvas.showMessage(text, speaker <= 0 ? null : canvas.animations[tileIds[1][speaker - 1]][speaker <= 2 ? 1 : 3]);
		}
	}

	/**
	 * Record 1 holds, in order, the sound flag, one int per key code, one byte per level and one
	 * int per save slot. An empty store gets these defaults written, and a read that fails partway
	 * keeps the values read up to that point.
	 */
	private void loadProgress() {
		stateChanged = true;
		try
		{
			loading = true;
			RecordStore recordstore;
			if((recordstore = RecordStore.openRecordStore(storeName, true)).getNumRecords() <= 0)
			{
				recordstore.closeRecordStore();
				saveProgress();
				return;
			}
			byte abyte0[] = recordstore.getRecord(1);
			if(abyte0 != null)
			{
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0, 0, abyte0.length);
				DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
				try
				{
					soundOn = datainputstream.readBoolean();
					for(int i = 0; i < canvas.keyCodes.length; i++)
						canvas.keyCodes[i] = datainputstream.readInt();

					for(int i = 0; i < levelProgress.length; i++)
						levelProgress[i] = datainputstream.readByte();

					for(int i = 0; i < recordIds.length; i++)
						recordIds[i] = datainputstream.readInt();

				}
				catch(Exception exception1) { }
			}
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
	}

	/**
	 * Writes the layout that loadProgress reads. The first addRecord in an empty store gets id 1,
	 * as RMS numbers records from 1, so record 1 is overwritten after that.
	 */
	final boolean saveProgress() {
		boolean ret = false;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try
		{
			try
			{
				dataoutputstream.writeBoolean(soundOn);
				for(int i = 0; i < canvas.keyCodes.length; i++)
					dataoutputstream.writeInt(canvas.keyCodes[i]);

				for(int i = 0; i < levelProgress.length; i++)
					dataoutputstream.writeByte(levelProgress[i]);

				for(int i = 0; i < recordIds.length; i++)
					dataoutputstream.writeInt(recordIds[i]);

			}
			catch(Exception exception1)
			{
				dataoutputstream.close();
			}
			dataoutputstream.close();
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
			if(recordstore.getNumRecords() <= 0)
				recordstore.addRecord(abyte0, 0, abyte0.length);
			else
				recordstore.setRecord(1, abyte0, 0, abyte0.length);
			recordstore.closeRecordStore();
			ret = true;
		}
		catch(Exception exception) { }
		return ret;
	}

	private boolean leaveLevel(boolean askSave) {
		// Answering no leaves the level without saving. Answering yes leaves only if slot 0 saves;
		// if the save fails, an error is shown and the player stays.
		if(askSave && canvas.askYesNo(canvas.getString(7, 0)) && !saveSlot(0))
		{
			canvas.showMessage(canvas.getString(4, 5), null);
			return false;
		}
		canvas.unloadLevel(this);
		return true;
	}

	private void startLevel(boolean nextlevel)
	{
		// Setting loading first pauses painting and scene updates until update's wipe clears it.
		// Going past the last level keeps the last level number and ends the game.
		loading = true;
		if(nextlevel)
		{
			levelNumber++;
			// Moving past the last level keeps the last level number and ends the canvas.
			if(levelNumber >= canvas.chunkOffsets[5].length)
			{
				levelNumber--;
				levelOver = true;
				return;
			}
		}
		if(!loadLevel(levelNumber))
		{
			levelOver = true;
			return;
		}
		// Zeroing the timers returns the level to phase 0 and restarts the frame counter; the
		// camera then centres on the first cat.
		for(int i = 0; i < timers.length; i++)
			timers[i] = 0;
		activeIndex = 0;
		if(players.size() > 0)
		{
			Cat cat1 = (Cat)players.elementAt(activeIndex);
			focusCamera(cat1.state[0], cat1.state[1], true, true);
		}
		selectedIndex = -1;
		redraw = true;
		vanished = false;
		paused = false;
		bigText = false;
		canvas.refresh();
		levelOver = false;
	}

	final boolean resetGame()
	{
		// Progress is cleared only in memory here; it reaches the store at the next saveProgress.
		for(byte byte1 = 0; byte1 < levelProgress.length; byte1++)
			levelProgress[byte1] = 0;

		levelNumber = 0;
		startLevel(false);
		return true;
	}

	private void updateActors() {
		int mouseCount = mice.size();
		if(mouseCount <= 0)
			return;
		// Mice update from last to first; an update that returns true skips the rest for this
		// tick.
		for(byte x = (byte)(mouseCount - 1); x >= 0; x--)
		{
			if(((Mouse)mice.elementAt(x)).update())
				return;
		}

	}

	/**
	 * Returns false when no level grid is loaded. On a slot's first save, the new record id goes
	 * into recordIds, which reaches the settings record only when saveProgress next runs.
	 */
	final boolean saveSlot(int slot) {
		boolean flag = false;
		if(cells == null)
			return false;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try
		{
			try
			{
				dataoutputstream.writeByte(levelNumber);
			}
			catch(Exception exception1) { }
			dataoutputstream.close();
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
			if(recordIds[slot] < 0)
				recordIds[slot] = recordstore.addRecord(abyte0, 0, abyte0.length);
			else
				recordstore.setRecord(recordIds[slot], abyte0, 0, abyte0.length);
			recordstore.closeRecordStore();
			flag = true;
		}
		catch(Exception exception) { }
		return flag;
	}

	public final void panCamera(int fromX, int fromY, int toX, int toY) {
		// A long move, of at least twice the map's column or row count, pans through about ten
		// evenly spaced points on a Bresenham line, refreshing at each; shorter moves jump.
		// Example: a 95-point path gives n = 9 and stops at i = 0, 9, ..., 81, which is ten
		// frames.
		if(Math.abs(fromX - toX) >= screenPos[10] * 2 ||
				Math.abs(fromY - toY) >= screenPos[11] * 2)
		{
			buildPath(fromX, fromY, toX, toY);
			if(path == null)
				return;
			int n = Math.max(1, path.length / 10);
			for(int i = 0; i < path.length - (n) + 1; i += n)
			{
				focusCamera(path[i].x, path[i].y, false, false);
				canvas.refresh();
			}

			path = null;
        }
		focusCamera(toX, toY, false, false);
	}

	private void buildPath(int x1, int y1, int x2, int y2) {
		Point line[] = findPath(x1, y1, x2, y2);
		path = new Point[line.length];
		System.arraycopy(line, 0, path, 0, path.length);
	}

	// Bresenham line from (x1, y1) towards (x2, y2).
	private static Point[] findPath(int x1, int y1, int x2, int y2) {
		boolean flag = false;
		short i = 0;
		if(x1 == x2 && y1 == y2)
		{
			return new Point[] { new Point(x1, y1) };
		}
		Point af1[] = new Point[5];
		int j = Math.abs(x2 - x1);
		int k = Math.abs(y2 - y1);
		if(j < k)
		{
			flag = true;
			int l = x1;
			x1 = y1;
			y1 = l;
			l = x2;
			x2 = y2;
			y2 = l;
			l = j;
			j = k;
			k = l;
		}
		int i1 = x2 - x1 <= 0 ? -1 : 1;
		int j2 = y2 - y1 <= 0 ? -1 : 1;
		int y = y1;
		int l2 = 2 * k;
		int i3 = 2 * (k - j);
		int j3 = l2 - j;
		for(int i2 = x1; i2 != x2; i2 += i1)
		{
			if(j3 < 0)
			{
				j3 += l2;
			} else
			{
				y += j2;
				j3 += i3;
			}
			Point f2;
			if(flag)
				f2 = new Point(y, i2);
			else
				f2 = new Point(i2, y);
			// The buffer grows five entries at a time.
			if(i >= af1.length)
			{
				Point af2[] = new Point[af1.length + 5];
				System.arraycopy(af1, 0, af2, 0, af1.length);
				af1 = af2;
			}
			af1[i] = f2;
			i++;
		}

		Point cellsf[];
		if(i - 1 < af1.length)
		{
			Point af3[] = new Point[i - 1];
			System.arraycopy(af1, 0, af3, 0, af3.length);
			cellsf = af3;
		} else
		{
			cellsf = af1;
		}
		return cellsf;
	}

	/**
	 * Returns the index in mice of the mouse whose state[7] equals the neighbour's field 3. If
	 * none matches it returns that field value itself, and -1 off the grid.
	 */
	public final byte findMouseIndex(byte col, byte row, int dir) {
		byte id;
		if((id = getNeighbor(col, row, dir, 3)) >= 0)
		{
			for(byte index = 0; index < mice.size(); index++)
			{
				Mouse mouse = (Mouse)mice.elementAt(index);
				if(mouse.state[7] == id)
					return index;
			}
			return id;
		}
		return id;
	}

	/**
	 * Reads field 3 of the cell itself, passing dir -1; returns null when that field is negative
	 * or no mouse's state[7] matches it.
	 */
	public final Mouse getMouseAt(byte col, byte row) {
		byte id;
		if((id = getNeighbor(col, row, -1, 3)) >= 0)
		{
			for(byte index = 0; index < mice.size(); index++)
			{
				Mouse mouse = (Mouse)mice.elementAt(index);
				if(mouse.state[7] == id)
					return mouse;
			}
			return null;
		}
		return null;
	}

	/**
	 * Entry order follows the dir codes 0 to 3: left, right, up and down.
	 */
	static byte directions[][] = {
			{
				-1, 0
			}, {
				1, 0
			}, {
				0, -1
			}, {
				0, 1
			}
		};

	/**
	 * [0] is the frame counter, [1] the phase or scene step, and [3] the background frame.
	 */
	protected int timers[];
	protected MouseCanvas canvas;
	/**
	 * [0] is the layout kind, [1..5] the bit shifts of fields 0 to 4, [6..9] the axis steps used
	 * by toScreen, and [10..11] the tile width and height.
	 */
	protected byte layoutParams[];
	/**
	 * [0] maps object values to animations; [1] maps actor kinds, speakers and scene rows to
	 * animations.
	 */
	protected byte tileIds[][];
	protected short screenPos[];
	protected short spriteFrames[];
	protected int bitMasks[];
	/**
	 * Indexed [row][col]; each int packs fields 0 to 4, as described at setCell.
	 */
	protected int cells[][];
	protected short sprites[];
	protected byte tileSize[];
	protected Vector mice;
	private byte directionCount;
	/**
	 * script[0][0] holds the cat starts or scene text, [1] to [3] the opening, failure and success
	 * line ranges, and later entries the dialogue and hint lines.
	 */
	protected String script[][];
	protected String levelText;
	public Vector players;
	public boolean vanished;
	public boolean levelOver;
	public boolean paused;
	public byte selectedIndex;
	public boolean redraw;
	public boolean moveMode;
	private byte scrollStep;
	/**
	 * Each row holds x, y and a frame or variant number for one title or credits element.
	 */
	private short sceneLayout[][];
	private String sceneLines[][];
	public boolean stateChanged;
	private Point path[];
	private Player sounds[];
	public boolean soundOn;
	private short viewport[];
	private String storeName;
	/**
	 * Save-slot record ids; -1 means the slot has never been saved.
	 */
	private int recordIds[];
	public byte levelNumber;
	private byte levelIndex;
	public Trap door;
	private boolean loading;
	/**
	 * Counts loads per level, stored as one byte each in the settings record.
	 */
	private byte levelProgress[];
	private Random random;
	/**
	 * Background frames for levelIndex 5 to 9, loaded on first use.
	 */
	private Vector levelSprites[];
	public byte bossLevel;
	public byte portalLevel;
	public Cat2 guard;
	public byte activeIndex;
	/**
	 * Cell column and row of the move-mode cursor.
	 */
	private byte cursor[];
	private byte moveStep;
	public boolean bigText;
	private String messages[];

}
