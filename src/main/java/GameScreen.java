/*
 * Runs a J2ME canvas as a numeric state machine. tick advances the current state, render draws it,
 * and setScreen rebuilds the fields for each new state. State 1 loads settings, texts, colors and
 * the menu in stages behind a progress bar. State 2 is a short pause before entering returnState.
 * State 200 runs a match with a game clock, halves, extra time and a penalty shootout, and state
 * 202 shows a paused overlay. Every other state is passed to a TitleScreen. onMatchEvent and tick
 * both write phase, stateTimer and clockFrozen, and saveState and loadState pack the match into
 * consecutive record slots.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the softkey bar, the colors and fonts read at start-up, the frame index used by drawFlag,
 * and all match bookkeeping: clock, score, halves and the shootout.
 */
public final class GameScreen extends BaseCanvas {
    public Font font;
    /**
     * Pixel height of the bottom softkey bar. render draws the bar with it, and the paused overlay
     * is centred in the space above it.
     */
    public int barHeight = 18;
    /**
     * The three label fields are set only through setSoftkeys, which uses "" for an empty slot.
     */
    public String leftLabel;
    public String rightLabel;
    public String centerLabel;
    public boolean hasLabels;

    /**
     * openMenu slides a menu in only while this is true.
     */
    public boolean ready;

    public int pendingCode;
    /**
     * Sub-state while state is 200 or 202. 200 while the clock runs, 214 counts down before
     * leaving the match, 219 waits for a key before the shootout, and 220 runs shootout kicks.
     */
    public int phase;
    /**
     * Counts tick calls. setScreen, the intro steps, match milestones and shootout events reset
     * it, so it measures ticks since the last such reset.
     */
    public int stateTimer;

    private Image logoImage;
    /**
     * Counts the staged loading steps of state 1. A step runs once every three ticks, and render
     * uses it for the progress bar.
     */
    private int introStep;
    /**
     * Created the first time a non-match state is entered and reused afterwards. It is dropped
     * when a match starts, which makes the next non-match state rebuild the frame index.
     */
    private TitleScreen screen;
    /**
     * Set only while a match state is active. setScreen sets it to null for any other state.
     */
    private MatchScene match;
    /**
     * Forces the next setScreen call through the pause state 2. returnState holds the state that
     * the pause then enters.
     */
    private boolean pendingSwitch;
    private int returnState;

    /**
     * Both arrays are indexed by the entry's index byte, so they hold at most 256 texts.
     */
    private String[] texts;
    private int[] textOffsets;
    private DataReader textReader;
    private DataReader dataReader;
    /**
     * Byte offset of each frame record in the "F" stream, measured from the start of the stream.
     * drawFlag rewinds dataReader and skips to one of these offsets.
     */
    public int[] frameOffsets;
    /**
     * -1 while no menu is open. Otherwise it is an index into menus.
     */
    private int activeMenuIndex;
    private MenuPanel[] menus;
    public int menuMode;

    public int pageIndex;
    public int opponentTeam;
    public int playerTeam;
    public int fontHeight;
    public int titleFontHeight;
    /**
     * The four clip fields bound every clip call. clip shrinks this rectangle by one pixel on each
     * side.
     */
    public int clipOriginX;
    public int clipOriginY;
    public int clipWidth;
    public int clipHeight;
    /**
     * The color fields are filled from the "C" stream at intro step 3, in a fixed order of 32-bit
     * ints.
     */
    public int frameStripeColor;
    public int tableLineColor;
    public int bracketLineColor;
    public int winnerShadeColor;
    public int ownBorderColor;
    public int keeperColor;
    public int defenderColor;
    public int midfielderColor;
    public int forwardColor;
    public int playerOutlineColor;
    public int panelColor;
    public int highlightEdgeColor;
    public int frameLineColor;
    public int highlightColor;
    public int cellColor;
    public int borderColor;
    public int flashBorderColor;
    private int barColor;
    public int selectedMode;
    /**
     * Minimum real milliseconds between two game-clock seconds. At most one second is added per
     * tick. With timeSetting 5 (55 ms), 90 minutes is 5400 game seconds, so a match takes at least
     * 5400 × 55 = 297,000 ms, about five minutes.
     */
    private int tickMillis;
    private String clockText;
    private String scoreText;
    private int secondsPart;
    private int minutesPart;
    private long currentTime;
    private long lastTick;
    public String player1Name;
    public String player2Name;
    /**
     * True when the sides are swapped. It decides which rating goes to which side in startMatch,
     * which result state (33 or 34) a score lead selects, and which side kicks first in the
     * shootout.
     */
    private boolean flipped;
    /**
     * While true, tick does not advance the clock. Match events, milestones and the shootout
     * phases set it.
     */
    private boolean clockFrozen;
    /**
     * Bits 1, 2, 4 and 8 mark minutes 45, 90, 105 and 120 as handled. The values assigned are
     * cumulative (1, 3, 7, 15), so each milestone fires once.
     */
    public int milestoneMask;
    /**
     * One entry per shootout kick, true when the kick scored. render draws them as X or O.
     */
    private boolean marks[];
    /**
     * Raised on every call of event 20 or 21, whether the event starts or ends. During the
     * shootout they are reset, and compared once roundIndex reaches 10.
     */
    private int countA;
    private int countB;
    /**
     * Number of shootout kicks taken so far. Kicks alternate sides, so even indexes and odd
     * indexes belong to the two sides.
     */
    private int roundIndex;
    public int timeSetting;
    public int difficulty;
    private boolean goalTextVisible;
    private int goalTextX;
    private int goalTextY;
    /**
     * Text 228 wrapped to the screen width when a match starts. The paused overlay in state 202
     * draws these lines.
     */
    private String[] wrappedLines;
    /**
     * Ticks spent on the current shootout kick. After 600 ticks the kick ends, and the kick score
     * box is drawn only for the first 30 ticks.
     */
    private int roundTicks;
    private boolean roundOver;
    /**
     * First argument to startMatch when the match begins. loadState toggles the stored value.
     */
    private int kickoffState;
    public int scoreA;
    public int scoreB;
    /**
     * 31 or 32. It alternates on each shootout kick and is passed to match.setState. A match
     * restored into phase 219 or 220 resumes with it.
     */
    private int currentSide;
    public int playerRating;
    /**
     * bonusA and bonusB are kept only in the save data, packed into the score word.
     */
    public int bonusA;
    public int bonusB;
    public int formationIndex;
    public int tacticIndex;
    public int opponentRating;

    public final void restart() {
        // Re-enters state 1, which setScreen never routes through the pause state, so the staged
        // loading in tick runs again from step 0.
        activeMenuIndex = -1;
        setScreen(1);
    }

    private void loadTexts(boolean fullLoad) {
        // A full load allocates fresh arrays. Otherwise the existing arrays are reused, so a first
        // call with fullLoad true must come before any other call.
        if (fullLoad) {
            texts = new String[256];
            textOffsets = new int[256];
        } else {
            textReader = null;
        }
        // Each entry is stored as: low byte of its offset, index byte, high byte of its offset,
        // then the string. For example, bytes 0x34, 0x05, 0x12 give textOffsets[5] = 0x1234. A
        // repeated index overwrites the earlier entry.
        textReader = openStream("T_EN");
        // The count is masked to 0 to 255, so an empty resource (count 0) leaves every text null.
        int count = textReader.readByte() & 0xff;
        for (int n = 0; n < count; n++) {
            int low = textReader.readByte() & 0xff;
            int index = textReader.readByte() & 0xff;
            textOffsets[index] = (textReader.readByte() & 0xff) << 8 | low;
            texts[index] = textReader.readString();
            // Entry 203 has each "<VER>" replaced by versionTag once, with no space before it.
            // Entry 200 is handled in getText on every call instead. Other '<' characters are
            // copied unchanged.
            if (index == 203) {
                String text = texts[index];
                String out = "";
                for (int j = 0; j < text.length(); j++) {
                    char ch;
                    if ((ch = text.charAt(j)) == '<') {
                        if (text.charAt(j + 1) == 'V' && text.charAt(j + 2) == 'E' && text.charAt(j + 3) == 'R' && text.charAt(j + 4) == '>') {
                            out = out + versionTag;
                            j += 4;
                        } else {
                            out = out + ch;
                        }
                    } else {
                        out = out + ch;
                    }
                }
                texts[index] = out;
            }
        }
    }

    /**
     * Returns null for an index the text resource did not define. Callers such as setSoftkeys and
     * textWidth pass the result on without checking.
     */
    public final String getText(int index) {
        // texts exists only after loadTexts(true) has run at intro step 2, so no text can be
        // fetched before that step.
        String s = texts[index];
        // For entry 200, each "<VER>" marker becomes a space followed by versionTag. For example,
        // "V<VER>" becomes "V " plus versionTag. The rebuilt string is not stored, so the work
        // repeats on every call.
        if (index == 200) {
            String out = "";
            for (int j = 0; j < s.length(); j++) {
                char ch;
                if ((ch = s.charAt(j)) == '<') {
                    if (s.charAt(j + 1) == 'V' && s.charAt(j + 2) == 'E' && s.charAt(j + 3) == 'R' && s.charAt(j + 4) == '>') {
                        out = out + ' ' + versionTag;
                        j += 4;
                    } else {
                        out = out + ch;
                    }
                } else {
                    out = out + ch;
                }
            }
            s = out;
        }
        return s;
    }

    /**
     * Switches to a new state and builds its data. Entering a state other than returnState, 1 or 3
     * first shows the pause state 2. tick later calls setScreen again with returnState, and that
     * second call does the real setup.
     */
    public final void setScreen(int newState) {
        // Clearing stateReady here and setting it again at the end marks the state as not ready
        // while it is being rebuilt.
        stateReady = false;
        state = newState;
        wrappedLines = null;
        if (screen != null) {
            screen.clearLines();
        }
        clearInput();
        // Runs the garbage collector twice around a 100 ms sleep, so each state change blocks the
        // calling thread for at least 100 ms.
        Runtime runtime;
        (runtime = Runtime.getRuntime()).gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
        }
        runtime.gc();
        stateTimer = 0;
        introStep = 0;
        // Example: from state 1, setScreen(5) sees 5 differ from returnState, so state becomes 2
        // and returnState 5. After the pause, setScreen(5) matches returnState and builds state 5.
        if (newState != returnState && newState != 1 && newState != 3) {
            pendingSwitch = true;
        }
        if (pendingSwitch) {
            pendingSwitch = false;
            returnState = newState;
            state = 2;
            // The pause state shows only text 12 as a centre label.
            setSoftkeys(-1, -1, 12);
            stateReady = true;
            return;
        }
        if (state == 1) {
            logoImage = loadImage("L1");
        } else if (state == 200) {
            // Match setup: closes any open menu, clears the score, clock, marks and milestones,
            // and reads the time and difficulty settings from record slots 4 and 3.
            closeMenu();
            screen = null;
            marks = new boolean[10];
            scoreA = 0;
            scoreB = 0;
            countA = 0;
            countB = 0;
            minutesPart = 0;
            secondsPart = 0;
            clockText = "00:00";
            currentTime = System.currentTimeMillis();
            lastTick = currentTime;
            clockFrozen = true;
            scoreText = "0:0";
            phase = 200;
            goalTextVisible = false;
            // The coin toss decides which side starts flipped. restartPeriod inverts it again at
            // each half.
            flipped = nextInt((int) currentTime) % 2 != 0;
            // milestoneMask, roundTicks and kickoffState are reset here, before loadState may
            // overwrite them from a saved match.
            milestoneMask = 0;
            roundTicks = 0;
            timeSetting = getRecord(4);
            difficulty = getRecord(3);
            kickoffState = 1;
            wrappedLines = wrapText(getText(228), width, 16, 0);
            // Any value other than 3, 5, 7 or 15 leaves tickMillis as it was.
            switch (timeSetting) {
                case 3:
                    tickMillis = 33;
                    break;

                case 5:
                    tickMillis = 55;
                    break;

                case 7:
                    tickMillis = 77;
                    break;

                case 15:
                    tickMillis = 166;
                    break;
            }
            setSoftkeys(-1, -1, -1);
            // A new MatchScene is made for every match start, after the fields it may read are
            // reset.
            match = new MatchScene(this);
            // Slot 220 is the saved-match flag written by saveState. A saved match is restored
            // unless slot 40 holds 7, which also disables saving in saveMatch and at the end of a
            // match.
            if (getRecord(40) != 7 && getRecord(220) == 1) {
                loadState(220);
            }
            // Each difficulty level above 1 adds 15% of opponentRating, computed with integer
            // division first. For example, opponentRating 20 and difficulty 3 gives 20 + 3 * 2 = 26.
            int scaledRating = opponentRating + opponentRating * 15 / 100 * (difficulty - 1 < 0 ? 0 : difficulty - 1);
            // When flipped, the two ratings swap sides, so the difficulty-scaled one always
            // belongs to the same player whichever way the match starts.
            match.startMatch(kickoffState, flipped ? playerRating : scaledRating, flipped ? scaledRating : playerRating, flipped, 0, 1, 0, "PLAYER1", "PLAYER2");
            // Goals restored by loadState are set on the match again after startMatch.
            if (getRecord(40) != 7 && getRecord(220) == 1) {
                match.setGoals(true, scoreA);
                match.setGoals(false, scoreB);
            }
            // A match restored into phase 219 or 220 resumes with the saved shootout side. Any
            // other match starts in match state 1.
            if (phase != 220 && phase != 219) {
                match.setState(1);
            } else {
                match.setState(currentSide);
            }
        } else {
            // Any non-match state drops the match, so pauseMatch, saveMatch and the match branches
            // of tick and render rely on state being 200 or 202 when they use it.
            match = null;
            if (screen == null) {
                // Index the start offset of every frame record in the "F" resource
                dataReader = openStream("F");
                // The frame count is read as a signed byte, so it must be 0 to 127. Each record is
                // a 4-byte color, a part-count byte, and for each part a type byte plus its
                // payload.
                byte count;
                frameOffsets = new int[count = dataReader.readByte()];
                // Offset 1 skips the count byte. Example: a frame with one type-2 part starts at 1
                // and takes 4 + 1 + 1 + 6 = 12 bytes, so the next frame starts at 13.
                int offset = 1;
                for (int i = 0; i < count; i++) {
                    frameOffsets[i] = offset;
                    dataReader.readInt();
                    offset += 4;
                    byte parts = dataReader.readByte();
                    offset++;
                    for (int p = 0; p < parts; p++) {
                        offset++;
                        // An unknown part type adds no payload bytes, so every offset after it
                        // would be wrong. The sizes here must match the reads in drawFlag.
                        switch (dataReader.readByte()) {
                            case 0:
                                offset += 8;
                                dataReader.skip(8);
                                break;

                            case 1:
                                offset += 8;
                                dataReader.skip(8);
                                break;

                            case 2:
                                offset += 6;
                                dataReader.skip(6);
                                break;

                            case 3:
                                offset += 10;
                                dataReader.skip(10);
                                break;
                        }
                    }
                }
                // The TitleScreen is built only after frameOffsets is filled, and is then kept for
                // later non-match states.
                screen = new TitleScreen(this);
            }
            screen.setState(state);
        }
        stateReady = true;
    }

    public final void closeMenu() {
        // Does nothing while no menu is open.
        if (activeMenuIndex != -1) {
            menus[activeMenuIndex].close();
            activeMenuIndex = -1;
        }
    }

    public final void openMenu(int index) {
        // Reopening the menu that is already open does nothing. openMenu(-1) only closes the
        // current menu.
        if (index == activeMenuIndex) {
            if (index != -1) {
                return;
            }
        }
        closeMenu();
        // A new menu opens only when menuMode is 1 and ready is true. Menu 0 slides with -1, and
        // any other index slides with 1.
        if (activeMenuIndex == -1 && menuMode == 1) {
            if (index != -1 && ready) {
                if (index == 0) {
                    menus[index].slide(-1);
                } else {
                    menus[index].slide(1);
                }
                activeMenuIndex = index;
            }
            return;
        }
    }

    public final void dropStaleKeys() {
        clearInput();
    }

    public final void pauseMatch() {
        // Pauses only from state 200. Only state changes, so the match, phase and clock values
        // stay as they were. The right softkey shows text 27.
        if (state == 200) {
            state = 202;
            setSoftkeys(-1, 27, -1);
        }
    }

    public final void saveMatch() {
        // Saves only from a match or paused state, and only when record slot 40 is not 7.
        if ((state == 200 || state == 202) && getRecord(40) != 7) {
            saveState(220);
        }
    }

    /**
     * Every match event first sets clockFrozen to the started state. Events 22, 23 and 35 then
     * unfreeze it explicitly.
     */
    public final void onMatchEvent(int event, boolean started) {
        clockFrozen = started;
        switch (event) {
            case 20:
                goalTextVisible = started;
                // Because this line runs on both the start and end calls, one start-and-end pair
                // adds 2 to countA.
                countA++;
                if (started) {
                    // The x bound subtracts the width of text 108, the goal text that render
                    // draws.
                    goalTextX = nextInt(width - textWidth(getText(108)));
                    // The goal text is placed at a random x that keeps the whole text on screen,
                    // and at a y in the second quarter of the screen height.
                    goalTextY = (height >> 2) + nextInt(height - fontHeight >> 2);
                    // The score text is rebuilt from the goal counts held by the match, not from
                    // local counters.
                    scoreA = match.getGoals(true);
                    scoreB = match.getGoals(false);
                    scoreText = Integer.toString(scoreA) + ":" + Integer.toString(scoreB);
                    return;
                } else {
                    // After a goal ends, the clock stays frozen until event 22, 23 or 35 clears
                    // it.
                    clockFrozen = true;
                    // During a shootout (phase 220), the end of event 20 or 21 ends the current
                    // kick and marks it as scored.
                    if (phase == 220) {
                        stateTimer = 0;
                        roundTicks = 0;
                        roundOver = true;
                        marks[roundIndex] = true;
                    }
                }
                return;

            case 21:
                goalTextVisible = started;
                countB++;
                if (started) {
                    // Event 21 also sets stateTimer to 15 when it starts, unlike event 20.
                    stateTimer = 15;
                    goalTextX = nextInt(width - textWidth(getText(108)));
                    goalTextY = (height >> 2) + nextInt(height - fontHeight >> 2);
                    scoreA = match.getGoals(true);
                    scoreB = match.getGoals(false);
                    scoreText = Integer.toString(scoreA) + ":" + Integer.toString(scoreB);
                    return;
                } else {
                    clockFrozen = true;
                    if (phase == 220) {
                        stateTimer = 0;
                        roundTicks = 0;
                        roundOver = true;
                        marks[roundIndex] = true;
                    }
                }
                return;

            case 22:
            case 23:
                // Events 22 and 23 always unfreeze the clock. Outside the shootout they change
                // nothing else.
                clockFrozen = false;
                if (started) {
                    if (phase == 220) {
                        stateTimer = 0;
                        roundTicks = 0;
                        roundOver = true;
                        // Events 22 and 23 end a shootout kick as missed.
                        marks[roundIndex] = false;
                    }
                    if (phase == 220) {
                        return;
                    }
                }
                return;

            case 35:
                clockFrozen = false;
                return;
        }
    }

    public final void tick() {
        // Runs once per frame, advancing the current state. stateTimer is raised first, so each
        // state sees 1 on its first tick after a reset.
        stateTimer++;
        if (state == 1) {
            int frameIndex = 0;
            // A step runs when stateTimer reaches 3, and then stateTimer resets. Step n therefore
            // runs on tick 3(n + 1), and step 12 switches to state 5 on tick 39.
            if (stateTimer > 2) {
                stateTimer = 0;
                if (introStep == 0) {
                    // Record slot 0 equal to 0 means no settings were stored yet. In that case
                    // defaults are written: time setting 5, difficulty 1, and the current
                    // selectedMode in slot 1.
                    if (getRecord(0) == 0) {
                        timeSetting = 5;
                        difficulty = 1;
                        setRecord(0, 1);
                        setRecord(2, 0);
                        setRecord(4, timeSetting);
                        setRecord(3, difficulty);
                        setRecord(1, selectedMode);
                        saveRecords();
                    } else {
                        setRecord(2, 0);
                        selectedMode = getRecord(1);
                        saveRecords();
                    }
                }
                if (introStep == 2) {
                    loadTexts(true);
                }
                if (introStep == 3) {
                    // 64, 0 and 8 are the MIDP constants for a proportional, plain, small font.
                    // The title height uses the bold (1), large (16) variant.
                    font = Font.getFont(64, 0, 8);
                    fontHeight = font.getHeight();
                    titleFontHeight = Font.getFont(64, 1, 16).getHeight();
                    DataReader reader;
                    (reader = openStream("C")).readInt();
                    reader.readInt();
                    panelColor = reader.readInt();
                    highlightEdgeColor = reader.readInt();
                    frameLineColor = reader.readInt();
                    highlightColor = reader.readInt();
                    cellColor = reader.readInt();
                    borderColor = reader.readInt();
                    flashBorderColor = reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    frameStripeColor = reader.readInt();
                    tableLineColor = reader.readInt();
                    bracketLineColor = reader.readInt();
                    winnerShadeColor = reader.readInt();
                    ownBorderColor = reader.readInt();
                    keeperColor = reader.readInt();
                    defenderColor = reader.readInt();
                    midfielderColor = reader.readInt();
                    forwardColor = reader.readInt();
                    playerOutlineColor = reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    barColor = reader.readInt();
                }
                if (introStep == 5) {
                    // Only one menu panel exists, so activeMenuIndex can only be -1 or 0 here.
                    menus = new MenuPanel[1];
                    menus[0] = loadMenu("MENU");
                    activeMenuIndex = -1;
                }
                if (introStep == 12) {
                    setScreen(5);
                }
                introStep++;
                return;
            }
        } else if (state == 2) {
            // The pause lasts until stateTimer exceeds 4, so setScreen(returnState) runs on the
            // fifth tick after the pause began.
            if (stateTimer > 4) {
                setScreen(returnState);
            }
        } else if (state == 200) {
            // Select pauses the match with softkeys 1 and 2. pauseMatch shows softkey 27 instead.
            if (selectPressed) {
                clearInput();
                state = 202;
                setSoftkeys(1, 2, -1);
            }
            switch (phase) {
                case 214:
                    // After the final result shows for 90 ticks, the saved-match flag in slot 220
                    // is cleared and state 141 follows. When slot 40 is 7, state 7 follows and
                    // nothing is saved.
                    if (stateTimer > 90) {
                        if (getRecord(40) != 7) {
                            setRecord(220, 0);
                            saveRecords();
                            setScreen(141);
                        } else {
                            setScreen(7);
                        }
                        return;
                    }
                    break;

                case 219:
                    clockFrozen = true;
                    // The shootout waits at least 32 ticks and then any of fire, select or back.
                    // Keys pressed earlier are discarded by the clearInput in the else branch.
                    if (stateTimer > 32 && (firePressed || selectPressed || backPressed)) {
                        clearInput();
                        phase = 220;
                        roundIndex = 0;
                        countA = 0;
                        countB = 0;
                        stateTimer = 0;
                        roundTicks = 0;
                        roundOver = false;
                        match.penaltyFlag = false;
                        match.setGoals(true, 0);
                        match.setGoals(false, 0);
                        // When flipped, side 31 kicks first, otherwise side 32.
                        currentSide = flipped ? 31 : 32;
                        for (int i = 0; i < marks.length; i++) {
                            marks[i] = false;
                        }
                        match.setState(currentSide);
                        return;
                    } else {
                        clearInput();
                        break;
                    }

                case 220:
                    clockFrozen = true;
                    roundTicks++;
                    // After ten kicks, a difference in goal events ends the shootout. A tie clears
                    // all counters and marks and sets roundIndex back to 8, so one more pair of
                    // kicks is taken and compared again.
                    if (roundIndex == 10) {
                        if (countA != countB) {
                            stateTimer = 0;
                            roundTicks = 0;
                            scoreA = match.getGoals(true);
                            scoreB = match.getGoals(false);
                            if (countA > countB) {
                                match.setState(33);
                            } else {
                                match.setState(34);
                            }
                            phase = 214;
                            return;
                        }
                        countA = 0;
                        countB = 0;
                        roundIndex = 8;
                        roundTicks = 0;
                        match.setGoals(true, 0);
                        match.setGoals(false, 0);
                        for (int i = 0; i < marks.length; i++) {
                            marks[i] = false;
                        }
                    }
                    // A kick ends on an event result, the match penalty flag, or after 600 ticks.
                    // The 20-tick guard keeps the previous result from ending the next kick.
                    if (stateTimer > 20 && (roundOver || match.penaltyFlag || roundTicks > 600)) {
                        // Ends the kick: counts it, switches the kicking side, and clears the
                        // per-kick flags.
                        clearInput();
                        roundIndex++;
                        currentSide = currentSide == 31 ? 32 : 31;
                        match.setState(currentSide);
                        roundTicks = 0;
                        roundOver = false;
                        goalTextVisible = false;
                        match.penaltyFlag = false;
                    }
                    break;
            }
            // When stepGame returns false, any input gathered during that step is dropped.
            if (!match.stepGame()) {
                clearInput();
            }
            currentTime = System.currentTimeMillis();
            // Adds at most one game second per tick, and only after more than tickMillis ms have
            // passed since the last one. Example: minute 5 and second 7 format as "05:07".
            if (!clockFrozen && currentTime - lastTick > tickMillis) {
                lastTick = currentTime;
                secondsPart++;
                if (secondsPart > 59) {
                    minutesPart++;
                    secondsPart = 0;
                }
                if (minutesPart < 10) {
                    clockText = "0" + Integer.toString(minutesPart);
                } else {
                    clockText = Integer.toString(minutesPart);
                }
                clockText = clockText + ":";
                if (secondsPart < 10) {
                    clockText = clockText + "0" + Integer.toString(secondsPart);
                } else {
                    clockText = clockText + Integer.toString(secondsPart);
                }
                // At minute 45 the sides swap and play restarts in match state 2. The goals are
                // kept by restartPeriod.
                if (minutesPart == 45 && (milestoneMask & 1) == 0) {
                    secondsPart = 0;
                    milestoneMask = 1;
                    clockFrozen = true;
                    stateTimer = 0;
                    phase = 200;
                    restartPeriod(2);
                }
                // At minute 90 a score lead picks result 33 or 34, depending on flipped. A tie
                // ends in state 27, unless slot 40 is not 7 and slot 34 is at least 4. Then a
                // random choice either restarts with state 1 and swapped sides, or sets match
                // state 2, and the clock keeps running towards minute 105.
                if (minutesPart == 90 && (milestoneMask & 2) == 0) {
                    secondsPart = 0;
                    milestoneMask = 3;
                    clockFrozen = true;
                    stateTimer = 0;
                    if (getRecord(40) == 7 || scoreA != scoreB) {
                        if (scoreA > scoreB) {
                            match.setState(flipped ? 33 : 34);
                            phase = 214;
                        } else if (scoreA < scoreB) {
                            match.setState(flipped ? 34 : 33);
                            phase = 214;
                        } else {
                            match.setState(27);
                            phase = 214;
                        }
                    } else if (getRecord(34) >= 4) {
                        if (nextInt(100) % 2 == 0) {
                            restartPeriod(1);
                        } else {
                            match.setState(2);
                        }
                        phase = 200;
                    } else {
                        match.setState(27);
                        phase = 214;
                    }
                }
                // Minute 105 swaps sides again like half time. The clock runs on only if the
                // 90-minute check left phase 200.
                if (minutesPart == 105 && (milestoneMask & 4) == 0) {
                    milestoneMask = 7;
                    secondsPart = 0;
                    clockFrozen = true;
                    stateTimer = 0;
                    phase = 200;
                    restartPeriod(2);
                }
                // At minute 120 a score lead ends the match. A tie moves to phase 219 to wait for
                // the shootout.
                if (minutesPart == 120 && (milestoneMask & 8) == 0) {
                    milestoneMask = 15;
                    secondsPart = 0;
                    clockFrozen = true;
                    stateTimer = 0;
                    if (scoreA != scoreB) {
                        if (scoreA > scoreB) {
                            match.setState(flipped ? 33 : 34);
                        } else {
                            match.setState(flipped ? 34 : 33);
                        }
                        phase = 214;
                        return;
                    }
                    phase = 219;
                    return;
                }
            }
        } else if (state == 202) {
            // Select resumes play. Back saves the match, when saving is allowed, and leaves to
            // state 7.
            if (selectPressed) {
                clearInput();
                state = 200;
                setSoftkeys(-1, -1, -1);
            }
            if (backPressed) {
                saveMatch();
                setScreen(7);
            }
        } else {
            screen.update();
        }
    }

    /**
     * Draws the current state, then the softkey bar when hasLabels is set. The bar is drawn last
     * so it covers the state's drawing.
     */
    public final void render(Graphics graphics) {
        // The clip is reset first because drawFlag and clip leave narrower clips behind.
        graphics.setClip(0, 0, width, height);
        if (state == 1) {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            if (logoImage != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the shifts centre the logo on
                // screen.
                graphics.drawImage(logoImage, width - logoImage.getWidth() >> 1, height - logoImage.getHeight() >> 1, 20);
            }
            graphics.setColor(0xff0000);
            int filled;
            if ((filled = introStep + 1) > 12) {
                filled = 12;
            }
            // The bar fills one twelfth of the width per intro step, up to the full width.
            // Example: width 240 and introStep 5 give 240 × 6 / 12 = 120 pixels.
            graphics.fillRect(0, height - 4, width * filled / 12, 4);
        } else if (state == 2) {
            graphics.setClip(0, 0, width, height);
            // When the pause leads into a match, the screen is cleared to black. Otherwise only
            // the bar area is repainted.
            if (returnState == 200) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
            }
            graphics.setColor(0xD6D6D6);
            graphics.fillRect(0, height - barHeight, width, barHeight);
            graphics.setColor(0);
            graphics.fillRect(0, height - barHeight - 1, width, 1);
        } else if (state == 200) {
            match.paint(graphics);
            if (phase == 220) {
                if (roundTicks < 30) {
                    // The score box fits a "WWW"-wide name column and five mark columns. Example:
                    // "WWW" at 24 px and "X" at 8 px give 28 + 24 + 5 × 12 = 112 pixels.
                    int boxWidth = 28 + textWidth("WWW") + 5 * (textWidth("X") + 4);
                    graphics.setClip(4, 4, boxWidth, 32);
                    graphics.setColor(panelColor);
                    graphics.fillRect(4, 4, boxWidth, 32);
                    graphics.setColor(0);
                    graphics.drawRect(4, 4, boxWidth - 1, 31);
                    drawText(graphics, player1Name, 8, 5 + (16 - fontHeight >> 1), 16);
                    drawText(graphics, player2Name, 8, 5 + (16 - fontHeight >> 1) + 16, 16);
                    int markX = 8 + (textWidth("WWW") + 4);
                    // Kicks alternate rows, with odd kicks on the second row, and the column moves
                    // right once per pair. Kicks 0 and 1 share the first column, and kicks 2 and 3
                    // the next.
                    for (int i = 0; i < roundIndex; i++) {
                        markX += i > 1 && i % 2 == 0 ? textWidth("X") + 4 : 0;
                        drawText(graphics, marks[i] ? "X" : "O", markX, 5 + (16 - fontHeight >> 1) + (i % 2 != 0 ? 16 : 0), 16);
                    }
                }
            } else {
                // The clock is right-aligned against the width of "000:00", so its position does
                // not shift as the digits change.
                int clockX = width - textWidth("000:00") - 2;
                drawText(graphics, clockText, clockX, 2, 16);
                // drawText shows color code 20 in yellow and any other code in black.
                drawText(graphics, player1Name, 2, 2, 20);
                int scoreX = 2 + (textWidth(player1Name) + 2);
                drawText(graphics, scoreText, scoreX, 2, 16);
                int afterScore = scoreX + (textWidth(scoreText) + 2);
                drawText(graphics, player2Name, afterScore, 2, 20);
            }
            if (goalTextVisible) {
                // While the goal text is visible it jumps to a new place every 16 ticks and blinks
                // between the two colors every 4 ticks.
                if ((stateTimer & 0xf) == 1) {
                    goalTextX = nextInt(width - textWidth(getText(108)));
                    goalTextY = (height >> 2) + nextInt(height - fontHeight >> 2);
                }
                drawText(graphics, getText(108), goalTextX, goalTextY, (stateTimer & 7) > 3 ? 20 : 16);
            }
        } else if (state == 202) {
            // Centres the overlay lines in the space above the bar. Example: height 320, barHeight
            // 18, fontHeight 14 and 3 lines give (320 - 18 - 48) >> 1 = 127. wrappedLines is
            // filled at match start and state 202 is entered only from a match, so it is set here.
            int lineY = height - barHeight - (fontHeight + 2) * wrappedLines.length >> 1;
            graphics.setClip(0, 0, width, height);
            graphics.setColor(cellColor);
            graphics.fillRect(0, lineY - 2, width, (fontHeight + 2) * wrappedLines.length);
            graphics.setColor(borderColor);
            // The rectangle starts at x = -2 and ends at x = width, so both side edges fall off
            // screen and only the top and bottom lines show.
            graphics.drawRect(-2, lineY - 2, width + 2, (fontHeight + 2) * wrappedLines.length);
            for (int i = 0; i < wrappedLines.length; i++) {
                drawText(graphics, wrappedLines[i], width - textWidth(wrappedLines[i]) >> 1, lineY, 16);
                lineY += fontHeight + 2;
            }
        } else {
            screen.paint(graphics);
        }
        if (hasLabels) {
            // The bar fill is followed by a one-pixel black line just above it.
            int barY = height - barHeight;
            graphics.setClip(0, 0, width, height);
            graphics.setColor(barColor);
            graphics.fillRect(0, barY, width, barHeight);
            graphics.setColor(0);
            graphics.fillRect(0, barY - 1, width, 1);
            int textY = barY + (barHeight - fontHeight >> 1);
            // Labels are compared by reference with "", which works because setSoftkeys assigns the
            // same literal. A text entry that is an empty string still counts as present.
            if (centerLabel != "") {
                drawText(graphics, centerLabel, width - textWidth(centerLabel) >> 1, textY, 16);
                return;
            } else {
                if (leftLabel != "") {
                    drawText(graphics, leftLabel, 2, textY, 16);
                }
                if (rightLabel != "") {
                    drawText(graphics, rightLabel, width - textWidth(rightLabel) - 2, textY, 16);
                    return;
                }
                return;
            }
        }
    }

    public final void setSoftkeys(int left, int right, int center) {
        // A centre label replaces both side labels. Each -1 gives an empty label, and hasLabels
        // ends false only when all three are -1. Example: (1, 2, -1) shows text 1 on the left and
        // text 2 on the right.
        hasLabels = true;
        if (center == -1) {
            centerLabel = "";
            hasLabels = false;
            if (left == -1) {
                leftLabel = "";
            } else {
                leftLabel = getText(left);
                hasLabels = true;
            }
            if (right == -1) {
                rightLabel = "";
                return;
            }
            rightLabel = getText(right);
            hasLabels = true;
            return;
        }
        centerLabel = getText(center);
        leftLabel = "";
        rightLabel = "";
    }

    /**
     * Breaks s into lines no wider than maxWidth where possible, at the last space or at a
     * two-character "\N" marker. Both passes must keep the same break rules, because the second
     * writes into an array sized by the first. font must already be set.
     */
    public final String[] wrapText(String s, int maxWidth, int lineHeight, int startLine) {
        int length = s.length();
        int width = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        int breakLine = 0;
        // First pass counts the lines
        for (int pos = 0; pos < length; pos++) {
            // Only the low 8 bits of each character are measured and copied.
            char ch = (char) (s.charAt(pos) & 0xff);
            int charWidth = font.charWidth(ch);
            // Width is checked only when the next space or the last character is reached. A line
            // therefore ends at the last space before the overflow, and a word with no earlier
            // space stays on one line.
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (width > maxWidth) {
                        breakLine = 1;
                        // Jumping back to the remembered space makes the loop's increment start
                        // the next line just after that space.
                        pos = lastSpace;
                        width = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = pos;
                        widthAtSpace = width;
                    }
                } else {
                    lastSpace = pos;
                    widthAtSpace = width;
                }
            } else if (pos == length - 1) {
                if (lastSpace != -1 && width + charWidth > maxWidth) {
                    breakLine = 1;
                    pos = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == '\\' && pos < length - 1 && s.charAt(pos + 1) == 'N') {
                if (width > maxWidth && lastSpace != -1) {
                    breakLine = 1;
                    pos = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                } else {
                    breakLine = 1;
                    pos++;
                    lastSpace = -1;
                }
            }
            int nextWidth;
            if (breakLine != 0 || pos == length - 1) {
                lineCount++;
                nextWidth = 0;
                breakLine = 0;
            } else {
                nextWidth = width + charWidth;
            }
            width = nextWidth;
        }
        // Second pass fills the lines
        String[] lines = new String[lineCount];
        // Second pass. line collects the characters of the current line, and lineStart is where
        // that line began in s.
        int lineWidth = 0;
        int lineStart = 0;
        int nextStart = 0;
        int spaceIndex = -1;
        int spaceWidth = 0;
        int lineIndex = 0;
        String line = "";
        int lineBreak = 0;
        for (int pos = 0; pos < length; pos++) {
            char ch = (char) (s.charAt(pos) & 0xff);
            int charWidth = font.charWidth(ch);
            if (ch == ' ') {
                if (spaceIndex != -1) {
                    if (lineWidth > maxWidth) {
                        lineBreak = 1;
                        int lastKept = spaceIndex - 1;
                        nextStart = spaceIndex + 1;
                        pos = spaceIndex;
                        lineWidth = spaceWidth;
                        spaceIndex = -1;
                        // Keeps only the characters before the space. Example: lineStart 0 and a
                        // space at index 5 keep characters 0 to 4, and the next line starts at 6.
                        line = line.substring(0, lastKept - lineStart + 1);
                    } else {
                        spaceIndex = pos;
                        spaceWidth = lineWidth;
                    }
                } else {
                    spaceIndex = pos;
                    spaceWidth = lineWidth;
                }
            } else if (pos == length - 1) {
                if (spaceIndex != -1 && lineWidth + charWidth > maxWidth) {
                    lineBreak = 1;
                    int lastKept = spaceIndex - 1;
                    nextStart = spaceIndex + 1;
                    pos = spaceIndex;
                    lineWidth = spaceWidth;
                    spaceIndex = -1;
                    line = line.substring(0, lastKept - lineStart + 1);
                }
            } else if (ch == '\\' && pos < length - 1 && s.charAt(pos + 1) == 'N') {
                if (lineWidth > maxWidth && spaceIndex != -1) {
                    lineBreak = 1;
                    int lastKept = spaceIndex - 1;
                    nextStart = spaceIndex + 1;
                    pos = spaceIndex;
                    lineWidth = spaceWidth;
                    spaceIndex = -1;
                    line = line.substring(0, lastKept - lineStart + 1);
                } else {
                    lineBreak = 1;
                    // The next line starts after both marker characters.
                    nextStart = pos + 2;
                    pos++;
                    spaceIndex = -1;
                }
            }
            int nextWidth;
            if (lineBreak != 0 || pos == length - 1) {
                // At the last character, it is added before the line is stored. On a break it is
                // left out because it is the space or the backslash.
                if (lineBreak == 0) {
                    line = line + ch;
                }
                lines[lineIndex] = line;
                lineIndex++;
                nextWidth = 0;
                lineBreak = 0;
                lineStart = nextStart;
                line = "";
            } else {
                line = line + ch;
                nextWidth = lineWidth + charWidth;
            }
            lineWidth = nextWidth;
        }
        return lines;
    }

    public final int textWidth(String s) {
        return font.stringWidth(s);
    }

    public final void drawText(Graphics graphics, String s, int x, int y, int color) {
        // Any color code other than 20 draws black. The clip is reset to the full screen, so text
        // ignores any clip set before it.
        int c = color == 20 ? 0xFFDF4C : 0;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(c);
        graphics.setFont(font);
        graphics.drawString(s, x, y, 20);
    }

    /**
     * Draws frame index from the "F" stream into a w × h box at (x, y). A one-pixel black shadow
     * goes down and to the left, then the base color, then each part at signed byte offsets from
     * (x, y). Part coordinates are not scaled to w or h.
     */
    public final void drawFlag(Graphics graphics, int x, int y, int w, int h, int index) {
        if (index >= frameOffsets.length) {
            return;
        }
        int shift = 0;
        int mask = 0xffffff;
        // A negative index draws the frame with darkened colors
        if (index < 0) {
            index = -index;
            shift = 1;
            // Shifting right and masking halves each color channel. Example: 0xFF8040 becomes
            // 0x7F4020.
            mask = 0x7f7f7f;
        }
        // Each call rewinds the shared reader and skips to the frame record, so one draw finishes
        // all its reads before the next draw starts.
        dataReader.position = 0;
        dataReader.skip(frameOffsets[index]);
        // The clip is widened by one pixel left and down to include the shadow.
        clip(graphics, x - 1, y, w + 1, h + 1);
        graphics.setColor(0);
        graphics.fillRect(x - 1, y + 1, w, h);
        graphics.setColor(dataReader.readInt() >> shift & mask);
        graphics.fillRect(x, y, w, h);
        byte count = dataReader.readByte();
        for (int k = 0; k < count; k++) {
            switch (dataReader.readByte()) {
                case 0:
                    graphics.setColor(dataReader.readInt() >> shift & mask);
                    // Java evaluates arguments left to right, so the bytes are read in the order
                    // x, y, then width and height, or the second point for lines.
                    graphics.fillRect(x + dataReader.readByte(), y + dataReader.readByte(), dataReader.readByte(), dataReader.readByte());
                    break;

                case 1:
                    graphics.setColor(dataReader.readInt() >> shift & mask);
                    graphics.drawLine(x + dataReader.readByte(), y + dataReader.readByte(), x + dataReader.readByte(), y + dataReader.readByte());
                    break;

                case 2:
                    graphics.setColor(dataReader.readInt() >> shift & mask);
                    graphics.fillRect(x + dataReader.readByte(), y + dataReader.readByte(), 1, 1);
                    break;

                case 3:
                    graphics.setColor(dataReader.readInt() >> shift & mask);
                    drawTriangle(graphics, x + dataReader.readByte(), y + dataReader.readByte(), x + dataReader.readByte(), y + dataReader.readByte(), x + dataReader.readByte(), y + dataReader.readByte());
                    break;
            }
        }
    }

    /**
     * Fills a triangle one row at a time. The three compare-swaps sort the vertices by y. Edges
     * use 16.16 fixed-point steps. The upper part is filled between the long edge from vertex 1 to
     * 3 and the edge from 1 to 2, and the lower part between the long edge and the edge from 2 to
     * 3.
     */
    public static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y1 > y2) {
            int tx = x2;
            int ty = y2;
            x2 = x1;
            y2 = y1;
            x1 = tx;
            y1 = ty;
        }
        if (y2 > y3) {
            int tx = x3;
            int ty = y3;
            x3 = x2;
            y3 = y2;
            x2 = tx;
            y2 = ty;
        }
        if (y1 > y2) {
            int tx = x2;
            int ty = y2;
            x2 = x1;
            y2 = y1;
            x1 = tx;
            y1 = ty;
        }
        int dx12 = x2 - x1 << 16;
        int dx13 = x3 - x1 << 16;
        int dx23 = x3 - x2 << 16;
        int h12 = y2 - y1;
        int h13 = y3 - y1;
        int h23 = y3 - y2;
        // Example: x1 = 0, x3 = 8 and h13 = 4 give slope13 = 2 << 16, so that edge moves two
        // pixels per row.
        int xa = x1 << 16;
        int slope12, xb;
        if (h12 != 0) {
            slope12 = dx12 / h12;
            xb = xa;
        } else {
            slope12 = 0;
            xb = x2 << 16;
        }
        int slope13;
        if (h13 != 0) {
            slope13 = dx13 / h13;
        } else {
            slope13 = 0;
        }
        int slope23;
        if (h23 != 0) {
            slope23 = dx23 / h23;
        } else {
            slope23 = 0;
        }
        // Each span is filled from the smaller x to the larger x, excluding the larger. The row at
        // y3 is never filled, since each loop runs exactly h rows.
        while (h12 > 0) {
            int xl = xa >> 16;
            int xr;
            if ((xr = xb >> 16) > xl) {
                graphics.fillRect(xl, y1, xr - xl, 1);
            } else {
                graphics.fillRect(xr, y1, xl - xr, 1);
            }
            xa += slope13;
            xb += slope12;
            h12--;
            y1++;
        }
        while (h23 > 0) {
            int xl = xa >> 16;
            int xr;
            if ((xr = xb >> 16) > xl) {
                graphics.fillRect(xl, y1, xr - xl, 1);
            } else {
                graphics.fillRect(xr, y1, xl - xr, 1);
            }
            xa += slope13;
            xb += slope23;
            h23--;
            y1++;
        }
    }

    /**
     * Swaps ends for a new period and restarts the match in the given state. The goals are saved
     * and put back because startMatch resets them.
     */
    private void restartPeriod(int state) {
        int savedA = match.getGoals(true);
        int savedB = match.getGoals(false);
        flipped = !flipped;
        // Must use the same difficulty scaling as setScreen, so the scaled rating stays with the
        // same side when the sides swap.
        int scaledRating = opponentRating + opponentRating * 15 / 100 * (difficulty - 1 < 0 ? 0 : difficulty - 1);
        match.startMatch(state, flipped ? playerRating : scaledRating, flipped ? scaledRating : playerRating, flipped, 0, 1, 0, "PLAYER1", "PLAYER2");
        // The state is set again after startMatch, which was also given the same state.
        match.setState(state);
        match.setGoals(true, savedA);
        match.setGoals(false, savedB);
    }

    public final void clip(Graphics graphics, int x, int y, int w, int h) {
        // The allowed area is the clip rectangle shrunk by one pixel on each side. Example: origin
        // (10, 20) and size 100 × 50 allow x from 11 up to 109.
        int left = clipOriginX + 1;
        int top = clipOriginY + 1;
        int maxW = clipWidth - 2;
        int maxH = clipHeight - 2;
        // A box starting to the right of or below the allowed area gets an empty clip, so nothing
        // is drawn.
        if (x > left + maxW || y > top + maxH) {
            graphics.setClip(0, 0, 0, 0);
            return;
        }
        if (x < left) {
            w -= left - x;
            x = left;
        }
        // Example with the area above: x = 5 and w = 20 become x = 11 and w = 14, inside the right
        // limit, so the clip width is 14.
        int cw = x + w > left + maxW ? left + maxW - x : w;
        if (y < top) {
            h -= top - y;
            y = top;
        }
        graphics.setClip(x, y, cw, y + h > top + maxH ? top + maxH - y : h);
    }

    // Packs the running match into consecutive save slots
    private void saveState(int slot) {
        // Slot layout from the base slot: a valid flag, the opponent team, the time word, the score
        // word, phase, the round word, the marks word four times, two unused slots, and the config
        // word.
        setRecord(slot++, 1);
        // Slot layout from the base: +0 valid flag, +1 opponent team, +2 time word, +3 score word,
        // +4 phase, +5 round word, +6 to +9 the marks word, +12 config word. loadState reads only
        // +6 of the marks copies.
        setRecord(slot++, opponentTeam);
        // Each field takes one byte. Example: minute 47, second 12, mask 1 and flipped pack to
        // 0x01010C2F.
        int packed = (byte) minutesPart | secondsPart << 8 | milestoneMask << 16;
        int flipBit = flipped ? 1 : 0;
        setRecord(slot++, packed | flipBit << 24);
        int scores = (byte) scoreA | scoreB << 8 | bonusB << 16 | bonusA << 24;
        setRecord(slot++, scores);
        setRecord(slot++, phase << 16);
        int roundWord = (byte) roundIndex | currentSide << 8 | countA << 16 | countB << 24;
        setRecord(slot++, roundWord);
        int markBits = 0;
        // marks[k] goes to bit k, and difficulty sits in the top byte of the same word.
        for (int k = 0; k < marks.length; k++) {
            markBits |= marks[k] ? 1 << k : 0;
        }
        int marksWord = markBits | difficulty << 24;
        setRecord(slot++, marksWord);
        setRecord(slot++, marksWord);
        setRecord(slot++, marksWord);
        setRecord(slot++, marksWord);
        slot++;
        slot++;
        // The low byte is written as zero, so the kickoffState read back is always 0 and loadState
        // turns it into 1.
        setRecord(slot, formationIndex << 8 | tacticIndex << 16);
        // The slots are written together after all fields are set.
        saveRecords();
    }

    /**
     * Reads the layout written by saveState. It returns without changes when the valid flag is 0,
     * and the match must already exist because its goals are set here.
     */
    private void loadState(int slot) {
        if (getRecord(slot++) == 0) {
            return;
        }
        opponentTeam = getRecord(slot++);
        // Each field is masked back to one byte, mirroring saveState's packing.
        int timeWord = getRecord(slot++);
        minutesPart = timeWord & 0xff;
        secondsPart = (timeWord >> 8) & 0xff;
        milestoneMask = (timeWord >> 16) & 0xff;
        flipped = ((timeWord >> 24) & 0xff) == 1;
        int scoreWord = getRecord(slot++);
        scoreA = scoreWord & 0xff;
        scoreB = (scoreWord >> 8) & 0xff;
        bonusB = (scoreWord >> 16) & 0xff;
        bonusA = (scoreWord >> 24) & 0xff;
        // Phase is stored shifted left by 16 in its own slot.
        phase = (getRecord(slot++) >> 16) & 0xff;
        int roundWord = getRecord(slot++);
        roundIndex = roundWord & 0xff;
        currentSide = (roundWord >> 8) & 0xff;
        countA = (roundWord >> 16) & 0xff;
        countB = (roundWord >> 24) & 0xff;
        int markWord = getRecord(slot++);
        for (int k = 0; k < marks.length; k++) {
            marks[k] = (markWord >> k & 1) == 1;
        }
        difficulty = (markWord >> 24) & 0xff;
        // Five increments move from slot +7 to +12, the config slot saveState writes after
        // skipping the three other marks copies and two more slots.
        slot++;
        slot++;
        slot++;
        slot++;
        slot++;
        int configWord = getRecord(slot);
        kickoffState = configWord & 0xff;
        formationIndex = (configWord >> 8) & 0xff;
        tacticIndex = (configWord >> 16) & 0xff;
        // A stored 1 would become 2, and any other value becomes 1.
        if (kickoffState == 1) {
            kickoffState = 2;
        } else {
            kickoffState = 1;
        }
        match.setGoals(true, scoreA);
        match.setGoals(false, scoreB);
        scoreText = Integer.toString(scoreA) + ":" + Integer.toString(scoreB);
        // The clock text uses the same two-digit "mm:ss" format as tick, so a restored match shows
        // its saved time at once.
        if (minutesPart < 10) {
            clockText = "0" + Integer.toString(minutesPart);
        } else {
            clockText = Integer.toString(minutesPart);
        }
        clockText = clockText + ":";
        if (secondsPart < 10) {
            clockText = clockText + "0" + Integer.toString(secondsPart);
        } else {
            clockText = clockText + Integer.toString(secondsPart);
        }
    }
}
