import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 6, screen 47: a statement a op b (=, >, <, not equal) c [op d] (equationTerms) drawn in
 * the symbols of sheet /6 6; left picks True, right False, 5 answers. The right answer scores (result screen 9,
 * bonusTimer), the wrong one is a miss (bonusCount2); each answer brings a new statement.
 */
public class TrueFalseTest
{
    @Test
    public void answersOneStatementRightAndOneWrong() throws Exception
    {
        Emulator.practise(2, 2, 0);
        int[] terms = statement();
        Emulator.screenshot("game47-statement");
        // Answers truthfully from the shown terms: left is True, right is False.
        Emulator.keys(holds(terms) ? Emulator.LEFT : Emulator.RIGHT, Emulator.FIRE);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(47, 60));
        assertEquals("scored", 1, Emulator.get("bonusTimer"));
        int[] next = statement();
        // assertNotSame compares references only, so a new array holding the same terms would
        // still pass.
        assertNotSame("a new statement", terms, next);
        // Deliberately the opposite answer, so the round is a miss and bonusTimer stays at 1.
        Emulator.keys(holds(next) ? Emulator.RIGHT : Emulator.LEFT, Emulator.FIRE);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(47, 60));
        assertEquals("missed", 1, Emulator.get("bonusCount2"));
        assertEquals("no score", 1, Emulator.get("bonusTimer"));
    }

    /** Waits until a statement is shown and waits for its answer (width 0). */
    private static int[] statement() throws Exception
    {
        // Polls at most 60 single frames. The assertion below catches a board that never reached
        // width 0.
        for (int i = 0; i < 60 && !(Emulator.get("boardShown").equals(true) && Emulator.get("width").equals(0)); i++)
            Emulator.frames(1);
        Emulator.frames(2);
        assertEquals("waits for an answer", 0, Emulator.get("width"));
        return (int[]) Emulator.get("equationTerms");
    }

    private static boolean holds(int[] t)
    {
        // t is {a, op, b, relation, c, op, d}. When t[5] is 4 the right side is c alone, e.g.
        // {3,2,4,1,10,4,0} gives 12 > 10, which is true.
        int left = apply(t[0], t[1], t[2]), right = t[5] == 4 ? t[4] : apply(t[4], t[5], t[6]);
        return t[3] == 0 ? left == right : t[3] == 1 ? left > right : t[3] == 2 ? left < right : left != right;
    }

    private static int apply(int a, int op, int b)
    {
        // Op 3 is Java integer division, which truncates toward zero and throws
        // ArithmeticException when b is 0.
        return op == 0 ? a + b : op == 1 ? a - b : op == 2 ? a * b : a / b;
    }
}
