package Mouse2;

import static Mouse2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: every domino kind that Mouse.update knows, each on the level that teaches it. */
public class DominoKindsTest {

	private static Mouse kind(int kind) {
		for (int i = 0; i < logic().mice.size(); i++)
			if (((Mouse) logic().mice.elementAt(i)).getKind() == kind)
				return (Mouse) logic().mice.elementAt(i);
		return null;
	}

	private static void chainFalls() {
		push();
		settle("the trigger to fall last", () -> phase() == 2);
	}

	@Test
	public void eachKindBehavesAsItsBranchSays() throws Exception {
		// stopper: the chain turns back and runs to the trigger on the other side
		playLevel(6);
		walkTo(3);
		Mouse stopper = kind(2), trigger = kind(6);
		chainFalls();
		assertEquals("the stopper stands", 0, stopper.state[6]);
		assertEquals("the trigger fell to the left", 1, trigger.state[0]);
		toMenu();

		// tumbler: it gets up after falling and pushes on over the gap
		playLevel(7);
		Mouse tumbler = kind(3);
		chainFalls();
		assertEquals("the tumbler rolled over the gap", 2, tumbler.state[0]);
		toMenu();

		// vanisher: it goes with the floor under it, and the chain drops to the floor below
		playLevel(8);
		walkTo(1);
		Mouse vanisher = kind(4);
		chainFalls();
		assertFalse(logic().mice.contains(vanisher));
		assertEquals("the floor under it is gone", 0, logic().getNeighbor((byte) 3, (byte) 2, -1, 0));
		assertTrue("the vanish sound was asked for", logic().vanished);
		toMenu();

		// bridger: it falls into the gap and becomes floor
		playLevel(11);
		Mouse bridger = kind(5);
		chainFalls();
		assertFalse(logic().mice.contains(bridger));
		assertEquals("the gap is bridged", 1, logic().getNeighbor((byte) 3, (byte) 3, -1, 0));
		toMenu();

		// ascender: it rises to the ceiling and pushes the chain up there
		playLevel(12);
		Mouse ascender = kind(7);
		chainFalls();
		assertEquals("it rose three rows", 2, ascender.state[1]);
		toMenu();

		// the standard of the second kind, in a long chain sent back by a stopper
		playLevel(15);
		settle("the cat to land", () -> cat().state[1] == 2 && cat().state[6] == Cat.STATE_STAND);
		Mouse second = kind(8);
		chainFalls();
		assertEquals("it fell back to the left", 0, second.state[5]);
		toMenu();
	}
}
