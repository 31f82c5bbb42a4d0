/*
 * Each test swaps a fresh MatchScene into the running GameScreen's private match field and steps
 * that scene directly. inMatch does the swap while synchronized on the screen, and puts back the
 * previous match when the check ends, even on failure. park and ball place players and ball in
 * pixels, stored as fixed point with 8 fraction bits. The tests then assert the restart kind, the
 * scorer, the owner of the ball or the player's state.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

/** The match rules, on a MatchScene of the running GameScreen (its match while the test runs). */
public class MatchSceneTest {
    /**
     * Checks run inside lambdas, so run declares Exception to let reflection and assertion
     * failures pass through.
     */
    interface Check {
        void run(MatchScene m) throws Exception;
    }

    /** Runs check on a fresh match in open play, the ball loose, every player far from it. */
    private static void inMatch(Check check) throws Exception {
        GameScreen s = GameDriver.screen();
        // A null font is taken to mean the game has not reached the menu yet, so toMenu restarts
        // it and answers the sound question first.
        if (s.font == null) {
            s = GameDriver.toMenu(false);
        }
        Field matchField = GameScreen.class.getDeclaredField("match");
        matchField.setAccessible(true);
        synchronized (s) {
            Object old = matchField.get(s);
            MatchScene m = new MatchScene(s);
            matchField.set(s, m);
            // The finally block restores the old match, so a failing check does not leave the test
            // match in the running game.
            try {
                // not flipped: player 1, the human, plays team B
                m.startMatch(1, 70, 70, false, 0, 1, 0, "PLAYER1", "PLAYER2");
                m.setState(1);
                m.active = null;
                m.playMode = 3;
                m.setPiece = 0;
                m.restricted = false;
                // Team A is lined up at y 40 and team B at y 440, with x from 360 to 400 in steps
                // of 4, well away from the balls the checks place.
                for (int i = 0; i < 11; i++) {
                    park(m, m.teamA[i], 360 + i * 4, 40);
                    park(m, m.teamB[i], 360 + i * 4, 440);
                }
                check.run(m);
            } finally {
                matchField.set(s, old);
            }
        }
    }

    private static void park(MatchScene m, Player p, int x, int y) {
        p.hasForcedPos = true;
        // Shifting by 8 gives fixed point: x 360 becomes 92160. Position, target and forced spot
        // are set equal, so the player has nowhere to walk.
        p.forcedX = p.posX = p.targetX = x << 8;
        p.forcedY = p.posY = p.targetY = y << 8;
    }

    private static void ball(MatchScene m, int x, int y, int z, int vx, int vy, Player lastTouch) {
        m.ballX = x << 8;
        m.ballY = y << 8;
        m.ballZ = z << 8;
        m.ballVx = vx << 8;
        m.ballVy = vy << 8;
        // The ball counts as grounded only when its height is exactly zero.
        m.ballGrounded = z == 0;
        m.previousPlayer = lastTouch;
    }

    /** Steps until the restart is set up; returns its setPiece. */
    private static int restartAfter(MatchScene m) {
        // Gives up after 60 steps and still returns setPiece, so a restart that never comes shows
        // up as a wrong set-piece value.
        for (int t = 0; t < 60 && m.playMode != 1; t++) {
            m.stepGame();
        }
        return m.setPiece;
    }

    @Test
    public void directionsFollowPlayerMoveAndMirror() throws Exception {
        // Row d is a vector that directionOf must map to d. Its negation must map to
        // mirrorDirection(d), and mirroring twice must give d back.
        int[][] vectors = {{-9, 0}, {-9, -9}, {-9, 9}, {9, 0}, {9, -9}, {9, 9}, {0, -9}, {0, 9}};
        for (int d = 0; d < 8; d++) {
            assertEquals(d, MatchScene.directionOf(vectors[d][0], vectors[d][1]));
            assertEquals(MatchScene.mirrorDirection(d), MatchScene.directionOf(-vectors[d][0], -vectors[d][1]));
            assertEquals(d, MatchScene.mirrorDirection(MatchScene.mirrorDirection(d)));
        }
        inMatch(m -> {
            Player p = m.teamA[5];
            for (int d = 0; d < 8; d++) {
                // Each move is checked against the position just before it, so the eight steps
                // need no reset in between.
                int x = p.posX;
                int y = p.posY;
                p.direction = d;
                p.move();
                assertEquals("direction " + d, d, MatchScene.directionOf(p.posX - x, p.posY - y));
            }
            // one 45-degree step, the short way round the ring 0, 1, 6, 4, 3, 5, 7, 2
            assertEquals(1, m.adjustDirection(6, 0));
            // From 0 toward 7 the first step goes to 2, which sits next to 0 where the ring wraps
            // round.
            assertEquals(2, m.adjustDirection(7, 0));
            assertEquals(4, m.adjustDirection(4, 4));
            m.active = p;
            // 3 is four steps from 0 on the ring, which is a sharp turn; 1 is one step away, which
            // is not.
            assertTrue(m.isSharpTurn(3, 0, p));
            assertFalse(m.isSharpTurn(1, 0, p));
        });
    }

    @Test
    public void goalOnlyBetweenThePostsAndUnderTheBar() throws Exception {
        inMatch(m -> {
            // Starting at x 12 and moving 6 a step, the ball crosses the line within the 10 steps,
            // 4 pixels inside the post.
            ball(m, 12, 240 + m.goalWidth / 2 - 4, 0, -6, 0, m.teamB[9]);
            for (int t = 0; t < 10; t++) {
                m.stepGame();
            }
            assertEquals(1, m.getGoals(true));
            assertEquals(0, m.getGoals(false));
        });
        inMatch(m -> {
            // Six pixels outside the post, it counts as no goal: restart 3, with teamA[0] on the
            // ball.
            ball(m, 12, 240 + m.goalWidth / 2 + 6, 0, -6, 0, m.teamB[9]);
            assertEquals(3, restartAfter(m));
            assertEquals(0, m.getGoals(true));
            assertSame(m.teamA[0], m.active);
        });
        inMatch(m -> {
            // A height of 60 clears the bar, so the ball at the middle of the goal gives the same
            // restart 3.
            ball(m, 12, 240, 60, -6, 0, m.teamB[9]);
            assertEquals(3, restartAfter(m));
            assertEquals(0, m.getGoals(true));
        });
    }

    @Test
    public void ballOutGivesTheRestartToTheOtherSide() throws Exception {
        inMatch(m -> {
            // Last touched by team A, each ball out below gives team B the restart: 13 off the
            // left end away from the goal, 4 off the right end to teamB[0], and 8 over the top
            // side line.
            ball(m, 12, 60, 0, -6, 0, m.teamA[3]);
            assertEquals(13, restartAfter(m));
            assertSame(m.teamB, m.active.team);
        });
        inMatch(m -> {
            ball(m, 756, 400, 0, 6, 0, m.teamA[3]);
            assertEquals(4, restartAfter(m));
            assertSame(m.teamB[0], m.active);
        });
        inMatch(m -> {
            ball(m, 300, 6, 0, 0, -6, m.teamA[4]);
            assertEquals(8, restartAfter(m));
            assertSame(m.teamB, m.active.team);
            assertEquals(4, m.active.state);
        });
    }

    @Test
    public void keeperTakesTheBallOnlyInHisBoxAndReach() throws Exception {
        inMatch(m -> {
            ball(m, 40, 240, 0, 0, 0, m.teamB[9]);
            // At x 40 and ground height, the ball is in teamA[0]'s box and reach. Claiming it
            // gives him the ball and sets playMode 2.
            assertTrue(m.claimBall(m.teamA[0], false));
            assertSame(m.teamA[0], m.active);
            assertEquals(2, m.playMode);
        });
        inMatch(m -> {
            // Just past pitchWidth/8, the keeper may not claim. At height 50 he cannot reach the
            // ball, and the outfield teamA[5] is too far away.
            ball(m, m.pitchWidth / 8 + 20, 240, 0, 0, 0, m.teamB[9]);
            assertFalse(m.claimBall(m.teamA[0], false));
            ball(m, 40, 240, 50, 0, 0, m.teamB[9]);
            assertFalse(m.claimBall(m.teamA[0], false));
            assertFalse(m.claimBall(m.teamA[5], false));
            assertNull(m.active);
        });
    }

    @Test
    public void computerCarrierAimsAboveAndBelowTheMiddle() throws Exception {
        inMatch(m -> {
            Player carrier = m.teamA[9];
            // half is half the pitch height in fixed point: with pitchHeight 480 it is 61440.
            // above needs targetY + 61440 < 30720, and below needs more than 92160.
            int half = m.pitchHeight << 7;
            boolean above = false;
            boolean below = false;
            // Each of the 60 tries resets carrier and ball, so the two outcomes need only appear
            // in some tries, not in one.
            for (int i = 0; i < 60; i++) {
                park(m, carrier, 400, 240);
                ball(m, 400, 240, 0, 0, 0, carrier);
                m.claimBall(carrier, true);
                carrier.setState(0);
                carrier.update();
                above |= carrier.targetY + half < half / 2;
                below |= carrier.targetY + half > half * 3 / 2;
            }
            assertTrue(above && below);
        });
    }

    @Test
    public void slideTackleTakesTheBall() throws Exception {
        inMatch(m -> {
            Player carrier = m.teamA[9];
            Player tackler = m.teamB[5];
            park(m, carrier, 400, 240);
            // The tackler starts 14 pixels left of the carrier and is set sliding. At most 8 steps
            // are allowed for him to win the ball.
            park(m, tackler, 386, 240);
            ball(m, 400, 240, 0, 0, 0, carrier);
            assertTrue(m.claimBall(carrier, true));
            tackler.setState(3);
            assertEquals(3, tackler.state);
            for (int t = 0; t < 8 && m.active == carrier; t++) {
                m.stepGame();
            }
            assertNotSame(carrier, m.active);
            // A carrier who has lost the ball to a tackle must be in one of states 13 to 16.
            assertTrue(carrier.state >= 13 && carrier.state <= 16);
        });
    }
}
