/*
 * Keeps one sprite that walks along a maze row. place sets its map cell and hides it with
 * animation -1, and setAction chooses its direction, action and animation. update advances frames
 * on the shared game timer and moves the sprite while action 1 runs, and draw paints the current
 * frame. The byte array state carries these values between calls, and pos holds the screen
 * position derived from the cell.
 */
package Mouse2;

import javax.microedition.lcdui.Graphics;

public final class Cat2 {
  /**
   * The game object.
   */
  protected Maze game;
  
  protected boolean[] flags;
  // (0) = hidden
  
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
   * Packed settings: the low 4 bits are the frame delay in ticks, bits 4 to 9 are the kind
   * returned by getKind, and bits 10 to 15 are the face point passed to game.computeScreenPos.
   */
  protected int info;
  
  protected short[] pos;
  
  public Cat2(Maze game) {
    this.game = game;
    pos = new short[2];
    state = new byte[8];
    flags = new boolean[1];
  }
  
  final void draw(Graphics g, short[] thisClip) {
    if (state[3] < 0) {
      return;
    }
    int x, y;
    x = pos[0] + game.screenPos[6];
    y = pos[1] + game.screenPos[7];
    // An idle sprite (action 0) always shows frame 0; otherwise the frame index is clamped to the
    // last frame of the current animation.
    game.canvas.drawFrame(g, frames[state[3]], x, y, ((state[6] == 0) ? 0 : Math.min(state[2], (frames[state[3]].length - 1))), -1, thisClip);
  }
  
  final int getKind() {
    return ((info >> 4) & 63);
  }
  
  /**
   * Direction 0 steps one cell left and 1 one cell right; the result is the opposite direction
   * when that column falls outside the row or when game.getNeighbor on the target cell does not
   * return 1.
   */
  private byte nextDirection() {
    byte newDir = state[5],
    newX = state[0], newY = state[1];
    if (state[5] == 0) {
      newX--;
    }
    else if (newDir == 1) {
      newX++;
    }
    if (newX < 0 || newX >= game.cells[newY].length) {
      return (byte)((state[5] == 0) ? 1 : 0);
    }
    if (game.getNeighbor(newX, newY, 3, 0) != 1) {
      newDir = (byte)((state[5] == 0) ? 1 : 0);
    }
    return newDir;
  }
  
  final boolean update() {
    int frameDone = 0;
    if (state[6] > 0 && frames != null) {
      int delay;
      // A delay below 2 advances every tick; with delay 3 the frame moves only when game.timers[0]
      // is a multiple of 3, and wrapping from the last frame to 0 sets frameDone, which ends a
      // walk step or action 2.
      if ((delay = (info & 15)) < 2 || (game.timers[0] % delay) == 0) {
        int length = frames[state[3]].length;
        if ((state[2] + 1) < length) {
          state[2]++;
        } else {
          state[2] = 0;
          frameDone = 1;
        }
      }
      game.stateChanged = true;
    } else {
      state[2] = 0;
      frameDone = 1;
    }
    
    short[] buf;
    switch (state[6]) {
      case 1:
        if (frames != null) {
          int delay;
          if ((delay = (info & 15)) < 2 || (game.timers[0] % delay) == 0) {
            int facePoint = (info >> 10) & 63;
            buf = game.computeScreenPos(pos[0], pos[1], facePoint, ((state[6] == 1) ?
              state[5] : 3));
            pos[0] = buf[0]; pos[1] = buf[1];
            buf = game.toCell(pos[0], pos[1], null, true);
            state[0] = (byte) buf[0]; state[1] = (byte) buf[1];
          }
          if (frameDone != 0) {
            setAction(nextDirection(), 1);
          }
        }
        break;
      case 2:
        if (frameDone != 0) {
          setAction(1, 1);
        }
        break;
    }
    return false;
  }
  
  final void setAction(int dir, int action) {
    if (dir > 3) {
      dir = game.randomInt(2);
    }
    if (dir != state[4] && (dir >= 0 && dir <= 1)) {
      state[4] = (byte) dir;
    }
    state[5] = (byte) dir;
    state[6] = (byte) action;
    state[2] = 0;
    switch (state[6]) {
      case 0:
      case 1:
        state[3] = state[5];
        break;
      case 2:
        state[3] = state[6];
        break;
    }
    game.stateChanged = true;
  }
  
  final void place(int mapX, int mapY, int[][] sequences, int infoBits) {
    state[0] = (byte) mapX;
    state[1] = (byte) mapY;
    game.toScreen(state[0], state[1], pos);
    state[3] = -1;
    if (sequences != null) {
      info = infoBits;
      frames = sequences;
    }
    flags[0] = false;
    state[7] = -1;
  }
  
}
