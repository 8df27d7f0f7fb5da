/*
 * Drives the player cat on a grid maze. update takes the current key and, in order, shows level
 * hints, checks the guard, advances the animation, moves the pixel position, and handles leaving
 * the stage, falling and death; then applyAction turns the key into a state change. setState
 * derives the animation row (state[3]) from facing, direction, action and the holding flag, and
 * grab, drop and push call it too. The cat shares cell, screen and camera state with game and
 * changes the mice it grabs, drops or pushes. After init the cat stays hidden until setState gives
 * it a row.
 */
package Mouse2;

import javax.microedition.lcdui.Graphics;

//##############################################################################
//##############################################################################
public final class Cat {
    /**
     * Command indexes. applyAction matches a key against game.canvas.keyCodes and switches on its
     * position, so these values must follow that array's order.
     */
    protected static final int KEY_LEFT = 0;
    protected static final int KEY_RIGHT = 1;
    protected static final int KEY_UP = 2;
    protected static final int KEY_DOWN = 3;
    protected static final int KEY_ACTION1 = 4;
    protected static final int KEY_ACTION2 = 5;

    /**
     * Values of state[6]. STATE_DEATH must stay the highest, because update and applyAction treat
     * any state below it as alive, and setState derives rows from these numbers.
     */
    protected static final int STATE_STAND = 0;
    protected static final int STATE_FALL = 1;
    protected static final int STATE_MOVE = 2;
    protected static final int STATE_LEAN = 3;
    protected static final int STATE_ACTION = 4;
    protected static final int STATE_DEATH = 5;

    /**
     * Indexes into flags. grab, drop and push use the same indexes on a mouse's flags.
     */
    protected static final int FLAG_HOLDING = 0;
    protected static final int FLAG_ENABLED = 1;
    
    protected boolean[] flags;    
    /**
     * Per-cat state: 0 and 1 cell column and row, 2 frame within the row, 3 animation row
     * (negative hides the cat), 4 horizontal facing (left or right only), 5 current direction, 6
     * action state, 7 the held mouse's state[7], or -1.
     */
    protected byte[] state;
    /**
     * Animation rows indexed by state[3]. When null, frames never advance, every update ends a
     * cycle, and hitsGuard sizes the cat from the layout.
     */
    protected int[][] frames;
    /**
     * Bit layout: 0-3 frame period, 4-9 kind, 10-15 passed to computeScreenPos, 16-23 half width,
     * 24-31 half height.
     */
    protected int params;
    /**
     * Pixel position. game.toScreen sets it from the cell and game.computeScreenPos moves it. Only
     * pos[0] and pos[1] are read here.
     */
    protected short[] pos;

    protected Maze game;

    /**
     * The grabbed mouse, read only by draw. drop finds the mouse through state[7] instead.
     */
    private Mouse held = null;

    //--------------------------------------------------------------------------    
    public Cat(Maze game) {
        this.game = game;
        pos = new short[3];
        state = new byte[8];
        flags = new boolean[2];
    }
    
    //--------------------------------------------------------------------------    
    private void resetFrame() {
        // A negative row makes draw skip the cat.
        state[3] = -1;
    }

    //--------------------------------------------------------------------------
    private byte findDirection() {
        // Looks for a free mouse in the cell beside the cat, first in the current direction and
        // then in the opposite one, and returns that direction or -1. A mouse counts only with
        // state[6] of 0 and a kind other than 2 or 6. Example: facing left at column 5 checks
        // column 4, then column 6.
        byte direction = -1;
        
        if (state[5] < KEY_LEFT || state[5] > KEY_RIGHT) 
            return -1;
            
        // Pass 2 runs first and tries state[5]. Pass 1 tries the opposite direction.
        for (byte pass = 2; pass > 0; pass--) {
            switch (pass) {
            case 1:
                direction = (byte)(state[5] == KEY_LEFT ? KEY_RIGHT : KEY_LEFT);
                break;
            case 2: 
                direction = state[5];
            }

            byte nextX = state[0];
            switch (direction) {
            case KEY_LEFT: nextX--; break;
            case KEY_RIGHT: nextX++; break;
            }
            
            Mouse neighbor;
            int kind;
            if ((neighbor = game.getMouseAt(nextX, state[1])) != null 
            && neighbor.state[6] == 0
            && (kind = neighbor.getKind()) != 2
            && kind != 6)
                return direction;
        }
        
        return -1;
    }

    //--------------------------------------------------------------------------   
    private void grab() {
        // Grabs the mouse on the cat's own cell only when the cat stands and holds nothing, and
        // the mouse is not kind 6, not held and in state 0. On level 2 two hints are shown.
        if (state[6] != STATE_STAND) return;
        if (flags[FLAG_HOLDING]) return;
        Mouse mouse;
        if ((mouse = game.getMouseAt(state[0], state[1])) == null) return;
        if (mouse.getKind() == 6) return;
        if (mouse.flags[FLAG_HOLDING]) return;
        if (mouse.state[6] != 0) return;

        if (game.levelNumber == 2) {
            game.showMessage(8);
            game.showMessage(9);
        }

        held = mouse;
        // Stores the mouse's index so that drop can find it again in game.mice.
        state[7] = mouse.state[7];
        flags[FLAG_HOLDING] = true;
        mouse.flags[FLAG_HOLDING] = true;
        // The grabbed mouse's cell is marked with -1. drop marks the new cell with the mouse's
        // index again.
        held.markCell(-1);
        held.setAction(state[5], held.state[6]);
        // Reapplying the same direction and action recomputes the row, now shifted by 3 for
        // holding.
        setState(state[5], state[6]);
    }

    //--------------------------------------------------------------------------    
    private void push() {
        // Pushing works only in STATE_LEAN and only on a not yet enabled mouse in the next
        // cell in the current direction.
        if (state[6] != STATE_LEAN) return;

        byte nextX = state[0];
        switch (state[5]) {
        case KEY_LEFT: nextX--; break;
        case KEY_RIGHT: nextX++; break;
        }

        Mouse mouse;
        if ((mouse = game.getMouseAt(nextX, state[1])) == null) return;
        int kind;
        if ((kind = mouse.getKind()) == 2 || kind == 6) return;
        if (mouse.flags[FLAG_ENABLED]) return;

        mouse.flags[FLAG_ENABLED] = true;
        mouse.setAction(state[5], 0);
        setState(state[5], STATE_ACTION);
        game.selectedIndex = mouse.state[7];
        // Pauses play with the pushed mouse selected. The input reset stops the triggering key
        // from being processed again.
        game.paused = true;
        game.canvas.resetInput();
    }

    //--------------------------------------------------------------------------   
    private void drop() {
        // Dropping needs an idle, holding cat on an empty cell. The mouse is found among the
        // mice by the index stored in state[7].
        if (state[6] != STATE_STAND) return;
        if (!flags[FLAG_HOLDING]) return;
        if (game.getMouseAt(state[0], state[1]) != null) return;

        // Linear search for the mouse whose state[7] matches. If that mouse is not flagged as
        // held, nothing changes.
        for (byte index = 0; index < game.mice.size(); index++) {
            Mouse other;
            if ((other = (Mouse)game.mice.elementAt(index)).state[7] == state[7]) {
                if (!other.flags[FLAG_HOLDING]) return;
                state[7] = -1;
                flags[FLAG_HOLDING] = false;
                other.flags[FLAG_HOLDING] = false;
                // The mouse takes the cat's cell, and toScreen recomputes its pixel position from
                // that cell.
                other.state[0] = state[0];
                other.state[1] = state[1];
                game.toScreen(other.state[0], other.state[1], other.pos);
                other.markCell(other.state[7]);
                held = null;
                // Recomputes the row without the holding shift.
                setState(state[5], state[6]);
                return;
            }
        }
    }

    //--------------------------------------------------------------------------   
    private void startAction() {
        // Starting an action is refused while holding and only begins from STATE_STAND.
        if (flags[FLAG_HOLDING]) return;

        if (state[6] == STATE_STAND) {
            byte direction;
            // Leans toward an adjacent free mouse. Without one nothing happens.
            if ((direction = findDirection()) < 0) return;
            if (game.levelNumber == 2)
                game.showMessage(5);
            setState(direction, STATE_LEAN);
            game.canvas.resetInput();
        }
    }

    //--------------------------------------------------------------------------    
    final void draw(Graphics graphics, short[] clip) {
        // A negative row hides the cat.
        if (state[3] < 0)
            return;

        // The drawing point is the pixel position offset by screenPos[6] and screenPos[7].
        int x = pos[0] + game.screenPos[6];
        int y = pos[1] + game.screenPos[7];

        // Rows 3, 4, 9 and 10 are the left and right stand, move and fall rows shifted by 3 for
        // holding. On these rows the held mouse is drawn first, behind the cat, with frame
        // state[4]+1.
        if (held != null && flags[FLAG_HOLDING]       
        && (state[3] == 3 || state[3] == 4 || state[3] == 9 || state[3] == 10))
            game.canvas.drawFrame(graphics, held.frames[0], x, y, state[4]+1, -1, clip);

        // A falling cat shows the last frame of its row. Other states clamp state[2] to the row
        // length.
        game.canvas.drawFrame(
            graphics, 
            frames[state[3]], 
            x, y, 
            state[6] == STATE_FALL ? frames[state[3]].length - 1 : Math.min(state[2], frames[state[3]].length - 1), 
            -1, 
            clip);

        // Rows 5 and 11 come from stand row 2 and move row 8 shifted for holding. On these rows
        // the mouse is drawn after the cat, with frame 3.
        if (held != null && flags[FLAG_HOLDING] && (state[3] == 5 || state[3] == 11))
            game.canvas.drawFrame(graphics, held.frames[0], x, y, 3, -1, clip);
    }

    //--------------------------------------------------------------------------    
    final int getKind() {
        // Six bits, so the kind is 0 to 63.
        return (params >> 4) & 63;
    }

    //--------------------------------------------------------------------------    
    private boolean hitsGuard() {
        // Overlap test between two boxes. Each box is centred on the position that game.toCell
        // returns for a pixel position and is sized by half width and half height.
        if (game.guard == null) return false;
        short[] guardPos = game.toCell(game.guard.pos[0], game.guard.pos[1], null, false);
        // Half sizes come from bits 16-23 and 24-31 of guard.info, the same layout that params
        // uses for the cat.
        int guardHalfW = (game.guard.info >> 16) & 255;
        int guardHalfH = (game.guard.info >> 24) & 255;
        short[] guardBox = { 
            (short)(guardPos[0] - guardHalfW),
            (short)(guardPos[1] - guardHalfH),
            (short)(guardPos[0] + guardHalfW),
            (short)(guardPos[1] + guardHalfH) };
        int halfW = (params >> 16) & 255;
        int halfH = (params >> 24) & 255;
        // Without frames the size comes from the layout. A layoutParams[10] of 16 gives 16/2 + 2 =
        // 10.
        if (frames == null) {
            halfW = (game.layoutParams[10] >> 1) + 2;
            halfH = (game.layoutParams[11] >> 1) + 2;
        }
        short[] myPos = game.toCell(pos[0], pos[1], null, false);
        return MouseCanvas.intersects( 
            guardBox, 
            new short[] { 
                (short)(myPos[0] - halfW), 
                (short)(myPos[1] - halfH), 
                (short)(myPos[0] + halfW),
                (short)(myPos[1] + halfH) } );
    }

    // --------------------------------------------------------------------------
    final boolean update(int key) {
        // Show messages triggered by nearby cells
        if (game.levelNumber == 2 || game.levelNumber == 4 || game.levelNumber == 5) {
            // Layers 0, 1 and 2 are read with direction -1. Each level checks its conditions in
            // order and shows only the first one that holds.
            byte cellA = game.getNeighbor(state[0], state[1], -1, 0);
            byte cellB = game.getNeighbor(state[0], state[1], -1, 1);
            byte cellC = game.getNeighbor(state[0], state[1], -1, 2);
            switch (game.levelNumber) {
            case 2:
                if (cellA == 2)
                    game.showMessage(4);
                else  if (cellC == 4) {
                    game.showMessage(6);
                    game.showMessage(7);
                }
                else  if (cellC == 5)
                    game.showMessage(10);
                else  if (state[0] == 1 && state[1] == 4)
                    game.showMessage(11);
                break;
            case 4: 
                if (cellB == 1) 
                    game.showMessage(0);
                else if (cellC == 5) 
                    game.showMessage(1);
                break;
            case 5: 
                if (cellC == 6) 
                    game.showMessage(0);
                break;
            }
        }

        // Disabled while the view shows the opened door, and once the cat has gone in
        if (!flags[FLAG_ENABLED]) {
            // A key press while timers[1] is 2 pans the view from the door back to the cat. The
            // cat is enabled again while door.state[3] reads 0 (latent).
            if (key != 0 
            && game.timers[1] == 2 
            && game.door != null) {
                game.panCamera(game.door.pos[0], game.door.pos[1], pos[0], pos[1]);
                if (game.door.state[3] == Trap.STATE_LATENT)
                    flags[FLAG_ENABLED] = true;
            }
            // A disabled cat does nothing else in this call.
            return false;
        }

        boolean frameDone = false;

        // Check for collision with the guard
        if (state[6] != STATE_DEATH && game.levelNumber != game.bossLevel) {
            if (hitsGuard()) {
                game.focusCamera(pos[0], pos[1], false, false);
                // The guard's action gets direction 1 when the cat's column is right of the
                // guard's column, else 0.
                int dir = 0;
                if (state[0] > game.guard.state[0])
                    dir = 1;
                game.guard.setAction(dir, 0);
                // The death row follows the current facing.
                setState(state[4], STATE_DEATH);
                return false;
            }
        }

        // Stop when the current direction is blocked
        if (state[6] < STATE_DEATH && state[2] == 0      
        && !game.canMove(state[0], state[1], state[5]))
            setState(state[5], STATE_STAND);

        if (frames != null) {
            int period;
            // A period below 2 advances on every call; otherwise the frame advances only when
            // timers[0] is a multiple of the period. With period 3, frames advance at timer values
            // 0, 3, 6 and so on.
            if ((period = params & 15) < 2 || game.timers[0] % period == 0) {
                int length = frames[state[3]].length;
                if (state[2] + 1 < length)
                    state[2]++;
                else { 
                    // LEAN and DEATH hold their last frame. Other rows loop back to frame 0.
                    // frameDone marks the end of a cycle either way.
                    state[2] = (byte)((state[6] == STATE_LEAN || state[6] == STATE_DEATH) ? length - 1 : 0);
                    frameDone = true;
                }
            }
            // Set on every call that has frames, whether or not the frame advanced.
            game.stateChanged = true;
        }
        else {
            // Without frames, each call counts as a finished cycle.
            state[2] = 0;
            frameDone = true;
        }

        switch (state[6]) {
        // Move along the current direction
        case STATE_FALL:
        case STATE_MOVE:
            {
                int period;
                // Movement uses the same period test as the animation, so it never happens while
                // frames is null.
                if (frames != null && ((period = params & 15) < 2 || game.timers[0] % period == 0)) {
                    // Bits 10-15 of params and a direction go to computeScreenPos. A fall always
                    // passes 3 (down).
                    int bits = (params >> 10) & 63;
                    short[] cellPos = 
                        game.computeScreenPos(
                            pos[0], 
                            pos[1], 
                            bits, 
                            state[6] == STATE_MOVE ? state[5] : 3);
                    pos[0] = cellPos[0];
                    pos[1] = cellPos[1];
                    // The new pixel position is mapped back to a cell, with true as the last
                    // argument, so that state[0] and state[1] follow pos.
                    short[] mapped = game.toCell(pos[0], pos[1], null, true);
                    state[0] = (byte)mapped[0];
                    state[1] = (byte)mapped[1];
                    game.focusCamera(pos[0], pos[1], false, false);
                }
                break;
            }
        case STATE_ACTION:
            // An action moves the cat one cell along its facing only when its cycle ends, then
            // snaps pos to that cell.
            if (frameDone) {
                if (state[4] == KEY_LEFT)
                    state[0]--;
                else if (state[4] == KEY_RIGHT)
                    state[0]++;
                game.toScreen(state[0], state[1], pos);
                game.focusCamera(state[0], state[1], true, false);
            }
            break;
        case STATE_DEATH:
            // When the death cycle ends, levels above 0 fail. On level 0 the cat is only hidden.
            if (frameDone) {
                if (game.levelNumber > 0)
                    game.failLevel();
                else
                    resetFrame();
                return false;
            }
        }

        if (state[6] < STATE_DEATH) {
            // Detect exit of stage
            if (frameDone) {
                // Reaching the row bound in screenPos[11] fails the level. With screenPos[11] of
                // 10, row 9 already fails.
                if (state[1] + 1 >= game.screenPos[11]) {
                    game.failLevel();
                    return false;
                }

                // Fall when there is no support below
                byte cell;
                // Support means layer 0 of the cell below is 1 or 4, or layer 1 there is positive.
                // The fall keeps the facing.
                if (!((cell = game.getNeighbor(state[0], state[1], 3, 0)) == 1 || cell == 4
                || game.getNeighbor(state[0], state[1], 3, 1) > 0)) {
                    setState(state[4], STATE_FALL);
                    return false;
                }

                // A fall that finds support lands as a stand.
                if (state[6] == STATE_FALL)
                    setState(state[4], STATE_STAND);
            }

            // frameDone is passed as pressed, so keys are acted on only when a cycle ends.
            applyAction(key, frameDone);
        }

        return false;
    }

    // --------------------------------------------------------------------------   
    private void applyAction(int key, boolean pressed) {
        // Input is ignored in mid-cycle and while falling.
        if (!pressed || state[6] == STATE_FALL) 
            return;

        // With no key held, any state other than stand or lean returns to stand.
        if (key == 0) {
            if (state[6] != STATE_STAND && state[6] != STATE_LEAN)
                setState(state[5], STATE_STAND);
            return;
        }

        if (game.paused)
            game.redraw = false;

        byte dir = -1;
        // The key's position in keyCodes is its command.
        for (byte index = 0; index < game.canvas.keyCodes.length; index++) {
            if (key == game.canvas.keyCodes[index]) {
                switch (index) {
                case KEY_LEFT:
                case KEY_RIGHT:
                case KEY_UP:
                    // While leaning, left, right and up are ignored, and down turns the lean into
                    // an action.
                    if (state[6] == STATE_LEAN)
                        return;
                    dir = index;
                    break;
                case KEY_DOWN:
                    if (state[6] == STATE_LEAN) {
                        setState(state[5], STATE_ACTION);
                        game.canvas.resetInput();
                        return;
                    }
                    dir = KEY_DOWN;
                    break;
                case KEY_ACTION1:
                    if (state[6] == STATE_STAND) {
                        startAction();
                        return;
                    }
                    // Action 1 starts a lean from standing or pushes from a lean. In any other
                    // state it does nothing.
                    if (state[6] == STATE_LEAN)
                        push();
                    return;
                case KEY_ACTION2:
                    // Action 2 toggles between drop and grab.
                    if (flags[FLAG_HOLDING])
                        drop();
                    else
                        grab();
                    game.canvas.resetInput();
                    return;
                }
            }
        }

        if (dir >= 0) {
            // On support, a new left or right key only turns the cat and keeps its state.
            // Otherwise the cat moves if canMove allows it, or stands facing its current
            // direction. Example: standing right on a cell above floor 1 and pressing left turns
            // the cat left without moving it.
            byte cell = game.getNeighbor(state[0], state[1], 3, 0);
            if (state[5] != dir && dir < KEY_UP && (cell == 1 || cell == 4))
                setState(dir, state[6]);
            else if (game.canMove(state[0], state[1], dir))
                setState(dir, STATE_MOVE);
            else 
                setState(state[5], STATE_STAND);
        }
    }

    //--------------------------------------------------------------------------    
    final void setState(int direction, int action) {
        // Any direction above 3 is replaced by game.randomInt(2) before it is stored.
        if (direction > 3)
            direction = game.randomInt(2);

        // Only left and right update the facing in state[4]. Up and down keep the last
        // horizontal facing.
        if (direction != state[4] && (direction >= KEY_LEFT && direction <= KEY_RIGHT))
            state[4] = (byte)direction;

        state[5] = (byte)direction;
        state[6] = (byte)action;
        // Every state change restarts the row at frame 0.
        state[2] = 0;

        switch (state[6]) {
        case STATE_STAND:
            // The standing row follows the direction, with down (3) mapped to row 2.
            state[3] = state[5];
            if (state[5] > KEY_UP) state[3]--;
            // The cat keeps its facing row when supported. If layer 1 is positive but there is no
            // support below, it uses row 2. With neither, standing becomes a fall.
            if (game.getNeighbor(state[0], state[1], -1, 1) > 0) {
                byte cellB;
                if ((cellB = game.getNeighbor(state[0], state[1], 3, 0)) == 1 || cellB == 4)
                    state[3] = state[4];
                else
                    state[3] = 2;
            }
            else {
                byte cellC;
                if ((cellC = game.getNeighbor(state[0], state[1], 3, 0)) == 1 || cellC == 4)
                    state[3] = state[4];
                else {
                    state[6] = STATE_FALL;
                    // The fall row is 6 plus the facing, as in the STATE_FALL case.
                    state[3] = (byte)(state[4]+6);
                }
            }
            break;
        case STATE_FALL:
            // Fall rows are 6 for left and 7 for right, the same rows as moving left and right.
            state[3] = (byte)(state[4]+6);
            break;
        case STATE_MOVE:
            // Move rows start at 6. Left gives 6, right 7, up 8, and down is also reduced to
            // 8.
            state[3] = (byte)(state[5]+6);
            if (state[5] > KEY_UP) state[3]--;
            break;
        case STATE_LEAN:
        case STATE_ACTION:
        case STATE_DEATH:
            // LEAN facing right gives 1 + 12 = 13. ACTION gives 14 or 15, and DEATH 16 or 17.
            state[3] = (byte)(state[4] + ((state[6] + 3) * 2));
            break;
        }

        // Stand, fall and move rows are shifted by 3 while holding.
        if (state[6] <= STATE_MOVE && flags[FLAG_HOLDING])
            state[3] += 3;

        game.stateChanged = true;
    }

    // --------------------------------------------------------------------------
    final void init(int x, int y, int[][] frameSet, int paramBits) {
        // Places the cat on a cell, hidden with row -1. params and frames change only when
        // frameSet is non-null, so a null keeps the earlier ones.
        state[0] = (byte)x;
        state[1] = (byte)y;
        game.toScreen(state[0], state[1], pos);
        state[3] = -1;
        if (frameSet != null) {
            params = paramBits;
            frames = frameSet;
        }
        // The cat starts holding nothing and enabled.
        held = null;
        flags[FLAG_HOLDING] = false;
        flags[FLAG_ENABLED] = true;
        state[7] = -1;
    }
}
