/*
 * Each test drives the emulated game through GameDriver and checks the menu by reading screen
 * state numbers, persisted records, soft-key labels and captured frames. JUnit runs the tests in
 * ascending method-name order, so that order is fixed from run to run. Most tests wait with
 * waitFor until stateReady is set and state reaches the expected number before reading anything.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void introFillsBarThenAsksForSound() throws Exception {
        GameScreen s = GameDriver.screen();
        synchronized (s) {
            s.restart();
        }
        // least starts at the widest possible count and most at zero, so the first sampled frame
        // sets both.
        int least = s.width;
        int most = 0;
        // Samples one frame per pass for as long as the screen stays in state 1, counting opaque
        // pure-red pixels on the second-to-last row.
        while (s.state == 1) {
            int[] pixels = GameDriver.frame();
            int red = 0;
            for (int x = 0; x < s.width; x++) {
                red += pixels[(s.height - 2) * s.width + x] == 0xFFFF0000 ? 1 : 0;
            }
            least = Math.min(least, red);
            most = Math.max(most, red);
        }
        // The bar has to be seen both short and full: with a width of 240, some frame must have
        // fewer than 120 red pixels and another must have all 240.
        assertTrue(least < s.width / 2);
        assertEquals(s.width, most);
        GameDriver.waitFor(() -> s.stateReady && s.state == 5);
        // The two soft labels must match text entries 1 and 2.
        assertEquals(s.getText(1), s.leftLabel);
        assertEquals(s.getText(2), s.rightLabel);
    }

    @Test
    public void soundQuestionYesAndNo() throws Exception {
        GameScreen s = GameDriver.toMenu(true);
        assertTrue(s.soundEnabled);
        // Answering yes stores 1 in record 2, and answering no stores 3.
        assertEquals(1, s.getRecord(2));
        s = GameDriver.toMenu(false);
        assertFalse(s.soundEnabled);
        assertEquals(3, s.getRecord(2));
        // with the answer saved, the question is not asked again
        GameScreen asked = s;
        synchronized (asked) {
            // Going to screen 5 again must land in state 7, which shows that the stored answer
            // skips the question.
            asked.setScreen(5);
        }
        GameDriver.waitFor(() -> asked.stateReady && asked.state == 7);
    }

    @Test
    public void menuMovesBlinksAndChooses() throws Exception {
        GameScreen s = GameDriver.toMenu(false);
        TitleScreen t = GameDriver.title();
        assertEquals(0, t.selectedItem);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.UP);
        // DOWN, DOWN, UP from item 0 goes to 2 and back to 1.
        assertEquals(1, t.selectedItem);
        int[] first = GameDriver.frame();
        boolean blinked = false;
        // Polls for up to 20 times 50 ms, about one second, until a frame differs from the first,
        // which shows that the selected item is animating.
        for (int i = 0; i < 20 && !blinked; i++) {
            Thread.sleep(50);
            blinked = !Arrays.equals(first, GameDriver.frame());
        }
        assertTrue(blinked);
        GameDriver.press(GameDriver.FIRE);
        // Firing on item 1 is expected to lead to state 190.
        GameDriver.waitFor(() -> s.stateReady && s.state == 190);
    }

    @Test
    public void soundItemTogglesAndIsRecorded() throws Exception {
        GameScreen s = GameDriver.toMenu(true);
        TitleScreen t = GameDriver.title();
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertFalse(s.soundEnabled);
        // The selection stays on the sound item, so a second FIRE toggles it back on.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(s.soundEnabled);
        assertEquals(1, s.getRecord(2));
        // A newly built GameScreen reads the same value, so the toggle was written to storage and
        // not only held in memory.
        assertEquals(1, new GameScreen().getRecord(2));
        assertEquals(7, t.state);
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        GameDriver.choose(3);
        GameScreen s = GameDriver.screen();
        assertEquals(166, s.state);
        int[] top = GameDriver.frame();
        GameDriver.press(GameDriver.DOWN);
        int[] scrolled = GameDriver.frame();
        // One step down has to change the frame, and one step up has to restore it pixel for
        // pixel.
        assertFalse(Arrays.equals(top, scrolled));
        GameDriver.press(GameDriver.UP);
        assertArrayEquals(top, GameDriver.frame());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> s.stateReady && s.state == 7);
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        GameDriver.choose(4);
        GameScreen s = GameDriver.screen();
        assertEquals(170, s.state);
        // The about text must carry the version string with its leading space.
        assertTrue(s.getText(200).contains(" 1.0.0"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> s.stateReady && s.state == 7);
    }

    @Test
    public void friendlyPicksTeamsAndFormation() throws Exception {
        GameDriver.choose(0);
        GameScreen s = GameDriver.screen();
        TitleScreen t = GameDriver.title();
        assertEquals(190, s.state);
        // No team is chosen until FIRE is pressed, so playerTeam is -1 here.
        assertEquals(-1, s.playerTeam);
        GameDriver.press(GameDriver.RIGHT, GameDriver.DOWN, GameDriver.FIRE);
        int own = s.playerTeam;
        assertTrue(own > 0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(191, t.state);
        assertNotEquals(own, s.opponentTeam);
        assertEquals(s.player1Name, t.teamCodes[own]);
        int formation = s.formationIndex;
        GameDriver.press(GameDriver.RIGHT);
        // RIGHT moves the formation forward modulo 10, so formation 9 becomes 0.
        assertEquals((formation + 1) % 10, s.formationIndex);
        // DOWN moves the focus to the tactic row, so LEFT changes tacticIndex and leaves the
        // formation as it was.
        GameDriver.press(GameDriver.DOWN, GameDriver.LEFT);
        assertEquals(2, s.tacticIndex);
        assertEquals((formation + 1) % 10, s.formationIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> s.stateReady && s.state == 7);
    }

    @Test
    public void quitAsksThenEnds() throws Exception {
        GameDriver.choose(5);
        GameScreen s = GameDriver.screen();
        TitleScreen t = GameDriver.title();
        // Choosing item 5 first brings the title into state 8, where SOFT_RIGHT goes back to the
        // menu.
        assertEquals(8, t.state);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> s.stateReady && s.state == 7);
        GameDriver.choose(5);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // After SOFT_LEFT confirms, the wait ends once MicroEmulator's current MIDlet is no longer
        // a GameMidlet.
        GameDriver.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }
}
