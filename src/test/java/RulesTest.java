/*
 * Checks three rules of GameScreen: records survive into a new instance, every text index the game
 * uses resolves with the version filled in, and nextInt stays within bounds for zero, negative and
 * byte-sized limits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    @Test
    public void recordsAreKeptAcrossARestart() throws Exception {
        GameScreen s = GameDriver.screen();
        s.setRecord(235, 123456);
        // saveRecords must come before constructing a new GameScreen, which reads the stored value
        // back.
        s.saveRecords();
        assertEquals(123456, new GameScreen().getRecord(235));
    }

    @Test
    public void textTableHasEveryIndexAndExpandsVersion() throws Exception {
        GameScreen s = GameDriver.toMenu(false);
        int[] used = {0, 1, 2, 3, 9, 10, 12, 14, 19, 20, 21, 22, 27, 29, 73, 77, 78, 79, 80, 81, 82, 84, 86, 87, 88, 90,
            93, 95, 96, 97, 98, 99, 100, 108, 109, 191, 200, 201, 202, 203, 209, 228};
        for (int i = 0; i < used.length; i++) {
            assertNotNull("text " + used[i], s.getText(used[i]));
        }
        // Indices 51 to 63 are checked as a run, in addition to the scattered list above.
        for (int i = 51; i <= 63; i++) {
            assertNotNull("text " + i, s.getText(i));
        }
        assertTrue(s.getText(203).endsWith("1.0.0"));
        // The <VER> placeholder must be replaced in both texts that show the version.
        assertFalse(s.getText(203).contains("<VER>"));
        assertFalse(s.getText(200).contains("<VER>"));
    }

    @Test
    public void randomStaysInBoundsForZeroNegativeAndBytes() throws Exception {
        GameScreen s = GameDriver.screen();
        for (int i = 0; i < 1000; i++) {
            assertEquals(0, s.nextInt(0));
            int negative = s.nextInt(-5);
            // For a negative limit the result falls in the range (limit, 0], so -5 yields a value
            // from -4 to 0.
            assertTrue(negative > -5 && negative <= 0);
            int small = s.nextInt((byte) 3);
            assertTrue(small >= 0 && small < 3);
        }
    }
}
