/*
 * Level object that waits until the active cat overlaps it, then plays its triggered animation and
 * completes the level. animate advances the frame as Cat.update does, checks for the cat while
 * latent, and calls game.completeLevel when the triggered row ends. state[3] is both the state and
 * the animation row, so row 0 holds the latent frames and row 1 the triggered frames. Triggering
 * clears the cat's FLAG_ENABLED, and Cat.update sets it again only while the door's state[3] reads
 * STATE_LATENT.
 */
package Mouse2;

import javax.microedition.lcdui.Graphics;

//##############################################################################
//##############################################################################
public final class Trap {
    protected static final int STATE_LATENT = 0;
    protected static final int STATE_TRIGGERED = 1;

    /**
     * 0 and 1 are the cell, 2 the frame in the row, 3 the state and row index (negative hides it).
     */
    protected byte[] state;
    protected int[][] frames;
    /**
     * Same layout as Cat.params: bits 0-3 frame period, 16-23 half width, 24-31 half height.
     */
    protected int info;
    protected short[] pos;

    protected Maze game;

    //--------------------------------------------------------------------------    
    public Trap(Maze game) {
        this.game = game;
        pos = new short[2];
        state = new byte[4];
    }

    //--------------------------------------------------------------------------    
    final void draw(Graphics graphics, short[] clip) {
        if (state[3] < 0) return;

        int x = pos[0] + game.screenPos[6];
        int y = pos[1] + game.screenPos[7];
        game.canvas.drawFrame(
            graphics, 
            frames[state[3]], 
            x, y, 
            Math.min(state[2], frames[state[3]].length-1), 
            -1, 
            clip);
    }

    //--------------------------------------------------------------------------    
    private Cat findCat() {
        // The cat is tested only while timers[1] is 2, using the player at game.activeIndex. Boxes
        // are built as in Cat.hitsGuard.
        if (game.timers[1] != 2)
            return null;

        Cat cat = (Cat)game.players.elementAt(game.activeIndex);

        short[] catPos = game.toCell(cat.pos[0], cat.pos[1], null, false);
        int catHalfW = (cat.params >> 16) & 255;
        int catHalfH = (cat.params >> 24) & 255;
        short[] catBox = { 
            (short)(catPos[0] - catHalfW), 
            (short)(catPos[1] - catHalfH), 
            (short)(catPos[0] + catHalfW), 
            (short)(catPos[1] + catHalfH) };

        int halfW = (info >> 16) & 255;
        int halfH = (info >> 24) & 255;
        // Without frames the size comes from the layout, for example layoutParams[10] of 16 gives
        // a half width of 10.
        if (frames == null) {
            halfW = (game.layoutParams[10] >> 1) + 2;
            halfH = (game.layoutParams[11] >> 1) + 2;
        }
        short[] trapPos = game.toCell(pos[0], pos[1], null, false);
        if (MouseCanvas.intersects( 
            catBox, 
            new short[] { 
                (short)(trapPos[0] - halfW), 
                (short)(trapPos[1] - halfH), 
                (short)(trapPos[0] + halfW), 
                (short)(trapPos[1] + halfH) } ))
            return cat;

        return null;
    }

    //--------------------------------------------------------------------------    
    final boolean animate() {
        boolean frameDone = false;

        if (frames != null) {
            int period;
            if ((period = info & 15) < 2 || game.timers[0] % period == 0) {
                int length = frames[state[3]].length;
                if (state[2] + 1 < length) {
                    state[2]++;
                }
                else { 
                    // Every row loops, so the triggered row ends a cycle each time it wraps.
                    state[2] = 0; 
                    frameDone = true;
                }
            }
            game.stateChanged = true;
        }
        else {
            state[2] = 0; 
            frameDone = true;
        }

        switch (state[3]) {
        case STATE_LATENT:
            Cat cat;
            if ((cat = findCat()) != null) {
                if (game.levelNumber == 2) {
                    for (byte message = 13; message <= 17; message++)
                        game.showMessage(message);
                }
                // Disabling the cat leaves Cat.update only panning the view.
                cat.flags[Cat.FLAG_ENABLED] = false;
                state[3] = STATE_TRIGGERED;
                game.stateChanged = true;
            }
            break;
        case STATE_TRIGGERED:
            // completeLevel is called at every end of the triggered cycle.
            if (frameDone)
                game.completeLevel();
            break;
        }

        return false;
    }

    // --------------------------------------------------------------------------
    final void init(int x, int y, int[][] frameSet, int infoBits) {
        state[0] = (byte)x;
        state[1] = (byte)y;
        game.toScreen(state[0], state[1], pos);
        // Starts latent. info and frames are kept when frameSet is null.
        state[3] = STATE_LATENT;
        if (frameSet != null) {            
            info = infoBits;
            frames = frameSet;
        }
    }

}
