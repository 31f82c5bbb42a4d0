/*
 * Plays whole matches by key presses through GameDriver, reading and setting GameScreen's private
 * fields by reflection. The tests jump the match clock forward, set the ball or the score by hand,
 * and then wait for the phase, milestoneMask, state or saved records they expect. Tournament tests
 * first win three group rounds through GameDriver, which brings record 34 to 4 and leads to a
 * knockout match.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

/** Matches played through GameScreen as the MIDlet runs it: friendly, pause, knockout, resume. */
public class MatchTest {
    private GameScreen s;

    private Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private Object get(String name) throws Exception {
        return field(name).get(s);
    }

    private MatchScene match() throws Exception {
        return (MatchScene) get("match");
    }

    /** Moves the game clock on to just before the given minute and lets it run. */
    private void clockTo(int minute) throws Exception {
        // Writing minute-1 and 59 seconds means the next clock second reaches the minute.
        // Unfreezing is needed, or the clock would stay there.
        synchronized (s) {
            field("minutesPart").setInt(s, minute - 1);
            field("secondsPart").setInt(s, 59);
            field("clockFrozen").setBoolean(s, false);
        }
    }

    private void waitForMatch() throws Exception {
        // The pause lets the match screen settle before FIRE starts play.
        GameDriver.waitFor(() -> s.stateReady && s.state == 200);
        Thread.sleep(300);
        GameDriver.press(GameDriver.FIRE);
    }

    private void friendly() throws Exception {
        GameDriver.choose(0);
        s = GameDriver.screen();
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE);
        waitForMatch();
    }

    /** A tournament whose own team has won its three group matches: the round of 16 is played. */
    private void knockoutMatch() throws Exception {
        s = GameDriver.startTournament();
        for (int round = 1; round <= 3; round++) {
            GameDriver.playRound(1, 0);
        }
        // Record 34 is 4 after three group wins. shootOut later expects 5 after a shoot-out win
        // and 100 after a loss.
        assertEquals(4, s.getRecord(34));
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE);
        waitForMatch();
    }

    @Test
    public void friendlyScoresChangesEndsAtHalfTimeAndEndsInTheMenu() throws Exception {
        friendly();
        // Waits until the clock has moved off 00:00, so the ball set below is not reset by
        // kick-off.
        GameDriver.waitFor(() -> !"00:00".equals(get("clockText")));
        synchronized (s) {
            MatchScene m = match();
            m.active = null;
            m.playMode = 3;
            m.ballX = 2 << 8;
            // Shifts bind after the arithmetic: with pitchHeight 480 and goalWidth 60, this is
            // (540 >> 1) - 6 = 264 pixels, then 67584 in fixed point, inside one post.
            m.ballY = (m.pitchHeight + m.goalWidth >> 1) - 6 << 8;
            m.ballZ = 0;
            m.ballVx = -6 << 8;
            m.ballVy = 0;
        }
        GameDriver.waitFor(() -> s.scoreA + s.scoreB == 1);
        assertEquals(match().getGoals(true), s.scoreA);
        boolean flipped = (Boolean) get("flipped");
        clockTo(45);
        // milestoneMask 1 marks half time. Ends must swap and both scores must survive it.
        GameDriver.waitFor(() -> s.milestoneMask == 1);
        assertEquals(!flipped, get("flipped"));
        assertEquals(s.scoreA, match().getGoals(true));
        assertEquals(s.scoreB, match().getGoals(false));
        clockTo(90);
        // Full time reaches phase 214, and the game then returns to the menu state 7.
        GameDriver.waitFor(() -> s.phase == 214);
        GameDriver.waitFor(() -> s.stateReady && s.state == 7);
    }

    @Test
    public void pauseResumesOrQuitsAndHidingPauses() throws Exception {
        friendly();
        GameDriver.press(GameDriver.SOFT_LEFT);
        // 202 is the pause state, and the same SOFT_LEFT returns to play. hideNotify must pause,
        // and showNotify must drop a fire press still held.
        assertEquals(202, s.state);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(200, s.state);
        s.hideNotify();
        assertEquals(202, s.state);
        s.firePressed = true;
        s.showNotify();
        assertFalse(s.firePressed);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> s.stateReady && s.state == 7);
    }

    @Test
    public void quitTournamentMatchIsResumedAfterARestart() throws Exception {
        knockoutMatch();
        synchronized (s) {
            s.scoreA = 2;
            s.scoreB = 1;
            field("minutesPart").setInt(s, 30);
        }
        int opponent = s.opponentTeam;
        int formation = s.formationIndex;
        boolean flipped = (Boolean) get("flipped");
        // Pause, then quit. The quit is saved: record 220 is set to 1 and record 221 keeps the
        // opponent.
        GameDriver.press(GameDriver.SOFT_LEFT, GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> s.stateReady && s.state == 7);
        assertEquals(1, s.getRecord(220));
        assertEquals(opponent, s.getRecord(221));

        // Wrong values are set here, so the checks below prove that resuming reloads the opponent,
        // formation, score, minute and ends.
        s.scoreA = 0;
        s.opponentTeam = -1;
        s.formationIndex = (formation + 1) % 10;
        GameDriver.choose(1);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> s.stateReady && s.state == 200);
        assertEquals(opponent, s.opponentTeam);
        assertEquals(formation, s.formationIndex);
        assertEquals(2, s.scoreA);
        assertEquals(1, s.scoreB);
        assertEquals(2, match().getGoals(true));
        assertEquals(30, get("minutesPart"));
        assertEquals(flipped, get("flipped"));
    }

    /** A level knockout match: extra time, then a shoot-out in which the loser's kicks all miss. */
    private void shootOut(boolean humanWins) throws Exception {
        knockoutMatch();
        clockTo(90);
        // A level score at 90 sets milestoneMask 3 while phase stays 200, the extra time. Time 120
        // then leads to phase 219 and, after FIRE, the shoot-out phase 220.
        GameDriver.waitFor(() -> s.milestoneMask == 3);
        assertEquals(200, s.phase);
        clockTo(120);
        GameDriver.waitFor(() -> s.phase == 219);
        Thread.sleep(2000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> s.phase == 220);
        long end = System.currentTimeMillis() + 300000;
        while (s.phase == 220 && System.currentTimeMillis() < end) {
            synchronized (s) {
                MatchScene m = match();
                // currentSide 31 is taken as team A's turn, so it is the human's kick when the
                // human team is team A.
                boolean humanKicks = ((Integer) get("currentSide") == 31) == (m.humanTeam == m.teamA);
                if (humanKicks == humanWins) {
                    // The side meant to win holds right for the first 8 ticks of its kick, then
                    // fire. The other side's kick gets penaltyFlag once it has run over 20 ticks.
                    s.rightPressed = (Integer) get("roundTicks") < 8;
                    s.firePressed = !s.rightPressed;
                } else if ((Integer) get("roundTicks") > 20) {
                    m.penaltyFlag = true;
                }
            }
            Thread.sleep(100);
        }
        assertEquals(214, s.phase);
        GameDriver.waitFor(() -> s.stateReady && s.state == 141);
        assertEquals(humanWins ? 5 : 100, s.getRecord(34));
    }

    @Test
    public void shootOutWonGoesOnInTheTournament() throws Exception {
        shootOut(true);
    }

    @Test
    public void shootOutLostEndsTheTournament() throws Exception {
        shootOut(false);
    }
}
