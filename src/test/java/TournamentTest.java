/*
 * Plays a whole tournament through GameDriver and checks the title screen's private group,
 * statistics and bracket tables, which are read by field name. Record 34 holds the round reached
 * and is compared after each round. The second test also checks that a saved tournament is
 * reloaded from storage and not kept in memory.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TournamentTest {
    private GameScreen s;

    private int view() throws Exception {
        return (Integer) GameDriver.field(GameDriver.title(), "viewMode");
    }

    private short[][] stats() throws Exception {
        return (short[][]) GameDriver.field(GameDriver.title(), "statsTable");
    }

    private byte[][] groups() throws Exception {
        return (byte[][]) GameDriver.field(GameDriver.title(), "groups");
    }

    /**
     * Scans the 32 statistics rows for the one whose first column holds the team, and returns -1
     * if there is none.
     */
    private int row(int team) throws Exception {
        for (int r = 0; r < 32; r++) {
            if (stats()[r][0] == team) {
                return r;
            }
        }
        return -1;
    }

    @Test
    public void groupsRoundsTablesAndBracket() throws Exception {
        s = GameDriver.startTournament();
        assertEquals(300, view());
        boolean[] seen = new boolean[32];
        for (byte[] group : groups()) {
            for (byte team : group) {
                // No team may appear in two group slots.
                assertFalse(seen[team]);
                seen[team] = true;
            }
        }
        assertEquals(s.playerTeam, stats()[0][0]);
        assertTrue(java.util.Arrays.asList(groups()[0][0], groups()[0][1], groups()[0][2], groups()[0][3]).contains((byte) s.playerTeam));

        GameDriver.playRound(3, 1);
        assertEquals(2, s.getRecord(34));
        short[] own = stats()[row(s.playerTeam)];
        // After a 3-1 result the player's row reads team, 1, 0, 0, 3, 1, 3: columns 4 and 5 hold
        // the two scores, and column 6 holds 3.
        assertArrayEquals(new short[] {(short) s.playerTeam, 1, 0, 0, 3, 1, 3}, own);
        for (byte[] group : groups()) {
            for (int p = 1; p < 4; p++) {
                // Each group must be ordered by column 6 in descending order.
                assertTrue(stats()[row(group[p - 1])][6] >= stats()[row(group[p])][6]);
            }
        }

        GameDriver.playRound(2, 0);
        GameDriver.playRound(1, 0);
        assertEquals(4, s.getRecord(34));
        assertEquals(s.playerTeam, groups()[0][0]);
        assertEquals(300, view());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(301, view());
        byte[] bracket = (byte[]) GameDriver.field(GameDriver.title(), "bracket");
        // The winner of group 0 meets the runner-up of group 1 in the bracket, and the runner-up
        // of group 0 meets the winner of group 1.
        assertEquals(groups()[0][0], bracket[0]);
        assertEquals(groups()[1][1], bracket[1]);
        assertEquals(groups()[0][1], bracket[2]);
        assertEquals(groups()[1][0], bracket[3]);
        assertEquals(126, bracket[16]);

        // Rounds 5 to 8 are played in the bracket view, and record 34 follows the round number.
        for (int round = 5; round <= 8; round++) {
            GameDriver.playRound(2, 1);
            assertEquals(round, s.getRecord(34));
            assertEquals(301, view());
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(304, view());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> s.stateReady && s.state == 7);
        // Once the tournament finishes, record 34 is reset to 0.
        assertEquals(0, s.getRecord(34));
    }

    @Test
    public void savedTournamentIsLoadedAgainAndALossEndsIt() throws Exception {
        s = GameDriver.startTournament();
        GameDriver.playRound(0, 2);
        short[] before = stats()[row(s.playerTeam)].clone();
        for (int r = 0; r < 32; r++) {
            // Column 6 is set to -1 in every row, so the equality check after loading passes only
            // if the table is read back from storage.
            stats()[r][6] = -1;
        }
        GameDriver.choose(1);
        assertEquals(8, GameDriver.title().state);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> s.stateReady && s.state == 141);
        assertArrayEquals(before, stats()[row(s.playerTeam)]);
        assertEquals(2, s.getRecord(34));

        GameDriver.playRound(0, 1);
        GameDriver.playRound(0, 1);
        // After the two further results, record 34 becomes 100.
        assertEquals(100, s.getRecord(34));
        assertEquals(300, view());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> s.stateReady && s.state == 7);
        assertEquals(0, s.getRecord(34));
    }
}
