/*
 * Drives one mouse through an action state machine on a maze. place positions it, setIndex marks
 * its cell, and setAction switches its action and animation. update advances the animation on the
 * mouse's own timer and, on a delay boundary after a finished cycle, picks the next action; draw
 * paints the current frame. Actions touch other mice through game.findMouseIndex and game.mice,
 * map cells through getNeighbor, setNeighbor and setCell, and end the level through
 * game.failLevel.
 */
package Mouse2;

import javax.microedition.lcdui.Graphics;

public final class Mouse {
  /**
   * The game object.
   */
  protected Maze game;
  
  protected boolean[] flags;
  // (0) = hidden
  // (1) = moving
  
  protected byte[] state;
  // (0) = mapX
  // (1) = mapY
  // (2) = frame index
  // (3) = animation
  // (4) = last direction
  // (5) = current direction
  // (6) = action
  // (7) = my index
  protected int[][] frames;
  /**
   * Per-mouse tick counter; setAction and place reset it, so each new action waits a full delay
   * before the next decision.
   */
  protected int[] timers;
  /**
   * The low 4 bits are the frame and decision delay in ticks; bits 4 to 9 are the kind returned by
   * getKind.
   */
  protected int info;
  
  protected short[] pos;
  
  public Mouse(Maze game, byte idx) {
    this.game = game;
    pos = new short[2];
    state = new byte[8];
    flags = new boolean[2];
    timers = new int[1];
    state[7] = idx;
  }
  
  /**
   * Setting animation -1 makes both draw and update return at once. Removal from game.mice then
   * detaches the mouse for good.
   */
  private void remove() {
    flags[1] = false;
    markCell(-1);
    state[3] = -1;
    game.mice.removeElement(this);
  }
  
  final void draw(Graphics g, short[] thisClip) {
    if ((state[3] < 0) || flags[0]) {
      return;
    }
    int x, y;
    x = pos[0] + game.screenPos[6];
    y = pos[1] + game.screenPos[7];
    game.canvas.drawFrame(g, frames[state[3]], x, y, Math.min(state[2], (frames[state[3]].length - 1)), -1, thisClip);
  }
  
  final int getKind() {
    return ((info >> 4) & 63);
  }
  
  /**
   * Returns true only on a path that has just called game.failLevel, so the caller can stop
   * processing this tick.
   */
  final boolean update() {
    if (state[3] < 0) {
      return false;
    }
    timers[0]++;
    int kind = ((info >> 4) & 63);
    int frameDone = 0;
    int delay = (info & 15);
    if (flags[1] && (frames != null)) {
      if (delay < 2 || (timers[0] % delay) == 0) {
        int length = frames[state[3]].length;
        // Animation 0 counts as one frame long, so an idle mouse stays on frame 0 and finishes a
        // cycle on every advance.
        if (state[3] == 0) {
          length = 1;
        }
        if ((state[2] + 1) < length) {
          state[2]++;
        } else {
          state[2] = 0;
          frameDone = 1;
        }
        game.stateChanged = true;
      }
    } else {
      state[2] = 0;
      if ((timers[0] % delay) == 0) {
        frameDone = 1;
      }
    }
    // A new action is chosen only on a delay boundary, and only after the current animation cycle
    // has finished (frameDone set).
    if (timers[0] % delay == 0) {
      if (frameDone != 0) {
        // decide the new action here
        switch (state[6]) {
          // Idle: a moving mouse starts its next action by kind. Kind 7 goes to action 2 when
          // game.getNeighbor with argument 2 returns 1 or 4, else to action 6; kind 4 goes to
          // action 1; all others go to action 2.
          case 0:
            if (flags[1]) {
              if (kind == 7) {
                byte result;
                if ((result = game.getNeighbor(state[0], state[1], 2, 0)) == 1 || result == 4) {
                  setAction(state[5], 2);
                }
                else {
                  setAction(state[5], 6);
                }
              }
              else if (kind == 4) {
                if (state[6] == 0) {
                  setAction(state[5], 1);
                }
              }
              else {
                setAction(state[5], 2);
              }
            }
            break;
          // After the action 1 cycle the mouse removes itself, and a kind 4 mouse first zeroes a
          // value at its cell with setNeighbor; the level fails if no mouse is flagged afterwards.
          case 1:
            if (frameDone != 0) {
              if (kind == 4) {
                game.setNeighbor(state[0], state[1], 3, 0, 0);
              }
              remove();
              if (!game.anyMouseFlagged()) {
                game.failLevel();
                return true;
              }
            }
            break;
          case 2:
            byte otherIdx;
            // With nothing ahead in the current direction the mouse goes to action 3. A kind 2
            // mouse ahead turns this one around idle, an idle kind 4 is sent into action 1, and an
            // idle non-moving mouse becomes selected and moving. A moving mouse of another kind
            // leaves this one in action 2 to retry at the next boundary.
            if ((otherIdx = game.findMouseIndex(state[0], state[1], state[5])) < 0) {
              setAction(state[5], 3);
              return false;
            } else {
              Mouse other = (Mouse) game.mice.elementAt(otherIdx);
              if (other.getKind() == 2) {
                setAction(((state[5] == 0) ? 1 : 0), 0);
              }
              else if (other.getKind() == 4) {
                if (other.state[6] == 0) {
                  other.setAction(state[5], 1);
                }
              }
              else if (!other.flags[1]) {
                if (other.state[6] == 0) {
                  game.selectedIndex = other.state[7];
                  other.flags[1] = true;
                  other.setAction(state[5], 0);
                }
                setAction(state[5], 3);
              }
            }
            break;
          case 3:
            // With the way clear, or for kind 7 regardless, the mouse becomes moving and action 4
            // steps it one cell; when blocked it stays moving only if the blocker is kind 5, and
            // the level fails if no mouse is flagged.
            if ((otherIdx = game.findMouseIndex(state[0], state[1], state[5])) < 0 || kind == 7) {
              flags[1] = true;
              setAction(state[5], 4);
              return false;
            } else {
              Mouse other = (Mouse) game.mice.elementAt(otherIdx);
              if (other.getKind() == 5) {
                game.selectedIndex = state[7];
                flags[1] = true;
              } else {
                flags[1] = false;
              }
              if (!game.anyMouseFlagged()) {
                game.failLevel();
                return true;
              }
            }
            break;
          case 4:
            byte result;
            // Kind 7 tests argument 2 and others argument 3; a result of 0 or less sends kind 5
            // through two setNeighbor calls and remove, and every other kind into action 5.
            if ((result = game.getNeighbor(state[0], state[1], ((kind == 7) ? 2 : 3), 0)) <= 0) {
              if (kind == 5) {
                game.setNeighbor(state[0], state[1], ((state[5] == 0) ? 1 : 0), 3, -1);
                game.setNeighbor(state[0], state[1], 3, 0, 1);
                remove();
              }
              else {
                setAction(state[5], 5);
              }
            } else {
              // With a positive result a moving mouse reacts by kind: kinds 5, 1, 7 and 8 stop and
              // may fail the level. Kind 6, when no mouse is ready, sets game.timers[1] and, with
              // a door, disables the active Cat and pans the camera to the door; otherwise it may
              // fail the level. Kind 3 clears a neighbor value and goes to action 7.
              if (flags[1]) {
                switch (kind) {
                  case 5:
                  case 1:
                  case 7:
                  case 8:
                    flags[1] = false;
                    if ((kind == 5) || !game.anyMouseFlagged()) {
                      game.failLevel();
                      return true;
                    }
                    break;
                  case 6:
                    if (!game.anyMouseReady()) {
                      game.timers[1] = 2;
                      if (game.door != null) {
                        game.canvas.resetInput();
                        Cat cat = (Cat) game.players.elementAt(game.activeIndex);
                        cat.flags[Cat.FLAG_ENABLED] = false;
                        game.panCamera(cat.pos[0], cat.pos[1], game.door.pos[0], game.door.pos[1]);
                        if (game.levelNumber == 2) {
                          game.showMessage(12);
                        }
                      }
                    } else if (game.anyMouseReady() || !game.anyMouseFlagged()) {
                      game.failLevel();
                      return true;
                    }
                    break;
                  case 3:
                    game.setNeighbor(state[0], state[1], ((state[5] == 0) ? 1 : 0), 3, -1);
                    setAction(state[5], 7);
                    break;
                }
              }
            }
            break;
          case 5:
          case 6:
            if (frameDone != 0) {
              if (state[6] == 5) {
                game.setNeighbor(state[0], state[1], ((state[5] == 0) ? 1 : 0), 3, -1);
              }
              // The old cell is cleared before the row changes and the new one is marked after; a
              // kind 7 mouse at row 4 moves to row 3, others to row 5, and leaving the grid rows
              // fails the level.
              markCell(-1);
              if (kind == 7) {
                state[1]--;
              } else {
                state[1]++;
              }
              if (state[1] >= (game.cells.length) || state[1] < 0) {
                game.failLevel();
                return true;
              }
              markCell(state[7]);
              game.toScreen(state[0], state[1], pos);
              // A neighbor value of 1 or 4 ends the step (action 2 for kind 7, idle otherwise);
              // else a mouse found in direction 3 joins this one in action 1; else the step
              // repeats with action 6.
              if ((result = game.getNeighbor(state[0], state[1], ((kind == 7) ? 2 : 3), 0)) == 1 || result == 4) {
                setAction(state[5], ((kind == 7) ? 2 : 0));
              }
              else if ((otherIdx = game.findMouseIndex(state[0], state[1], 3)) >= 0) {
                setAction(state[5], 1);
                Mouse other = (Mouse) game.mice.elementAt(otherIdx);
                other.setAction(other.state[5], 1);
              } else {
                setAction(state[5], 6);
              }
            }
            break;
          case 7:
            if (frameDone != 0) {
              setAction(state[5], 2);
            }
            break;
        }
        // The camera follows only the selected mouse, and only when game.redraw is set and its
        // index is odd.
        if (game.redraw && (game.selectedIndex == state[7]) && state[7] % 2 == 1) {
          game.focusCamera(pos[0], pos[1], false, false);
        }
      }
    }
    return false;
  }
  
  final void setAction(int dir, int action) {
    // Any direction above 1 is replaced by game.randomInt(2); state[4] keeps the last direction
    // that was 0 or 1.
    if (dir > 1) {
      dir = game.randomInt(2);
    }
    if (dir != state[4] && (dir >= 0 && dir <= 1)) {
      state[4] = (byte) dir;
    }
    state[5] = (byte) dir;
    state[6] = (byte) action;
    // A hidden mouse always uses animation 0 with the frame picked by direction: direction 0 shows
    // frame 1 and direction 1 shows frame 2.
    if (flags[0]) {
      state[3] = 0;
      state[2] = (byte) (state[5] + 1);
    } else {
      switch (state[6]) {
        case 0:
        case 1:
          state[3] = state[6];
          if (state[6] == 1) {
            game.vanished = true;
            flags[1] = true;
          }
          break;
        case 2:
        case 3:
        case 4:
        case 5:
          // Actions 2 to 5 each have a left and a right animation; action 3 facing 1 gives
          // (3-1)*2+1 = 5, so actions 2 to 7 use animations 2 to 12, with action 6 sharing one at
          // 10.
          state[3] = (byte) ((state[6] - 1) * 2 + state[5]);
          break;
        case 6:
          state[3] = (byte) ((state[6] - 1) * 2);
          break;
        case 7:
          state[3] = (byte) ((state[6] - 2) * 2 + 1 + state[5]);
          break;
      }
      state[2] = 0;
    }
    // Action 4 moves one column in the current direction at once, marks the new cell with this
    // mouse's index and recomputes the screen position.
    if (state[6] == 4) {
      switch (state[5]) {
        case 0:
          state[0]--;
          break;
        case 1:
          state[0]++;
          break;
      }
      markCell(state[7]);
      game.toScreen(state[0], state[1], pos);
    }
    timers[0] = 0;
    game.stateChanged = true;
  }
  
  /**
   * Animation -1 keeps the mouse out of draw and update until setAction runs; null sequences keep
   * the previous frames and info.
   */
  final void place(int mapX, int mapY, int[][] sequences, int infoBits) {
    state[0] = (byte) mapX;
    state[1] = (byte) mapY;
    game.toScreen(state[0], state[1], pos);
    state[3] = -1;
    if (sequences != null) {
      info = infoBits;
      frames = sequences;
    }
    timers[0] = 0;
    flags[1] = false;
  }
  
  /**
   * Stores the index and marks the start cell with it, so the cell finds this mouse.
   */
  final void setIndex(byte idx) {
    state[7] = idx;
    markCell(idx);
  }
  
  public final void markCell(int markerId) {
    // remove and the fall step pass -1 to clear the marker; setIndex and the moves pass this
    // mouse's index.
    game.setCell(state[0], state[1], 3, markerId);
  }
  
}
