/*
 * Simulates and draws a match on a 768 by 480 pixel pitch. Each stepGame tick reads held keys,
 * runs the current mode (open play or a set piece, a goal's pause, a restart's pause, full time, a
 * shoot-out kick), updates all 22 players, applies a foul Player reported, moves the ball and lets
 * a prepared kick go. Set pieces go through beginSetPiece, then launch, then checkRelease once the
 * taker's animation reaches the ball. Goals, saves and the first kick after a stoppage reach
 * GameScreen through onMatchEvent, and paint draws everything in depth order from a camera that
 * follows the ball.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The match: two teams of 11 Players (index 0 the keeper), the ball, the rules, the camera and the
 * drawing. GameScreen calls startMatch, setState, stepGame once a tick, paint, getGoals/setGoals.
 *
 * Units: positions are pitch pixels in 8.8 fixed point; team A defends x = 0, team B x =
 * pitchWidth. The view is diagonal: screen x = x - y, screen y = (x + y) / 2.
 *
 * setPiece: 0 open play, 1/2 kick-off by A/B, 3/4 goal kick by A/B, 5/6 free kick by A/B, 7/8
 * throw-in by A/B, 13 a corner at team A's end (taken by B), 14 at team B's end (taken by A),
 * 29/30 a shoot-out kick at team A's/B's goal.
 * playMode: 0 no one plays the ball, 1 a set piece is being aimed, 2 a keeper holds the ball, 3 open
 * play.
 */
public final class MatchScene {
    /**
     * RING lists the directions in order around the circle (-x, -x-y, -y, +x-y, +x, +x+y, +y, -x+y
     * in DIR_X/DIR_Y terms) and RING_POS is its inverse, RING_POS[RING[i]] == i, so a difference
     * of RING_POS values is an angle in 45-degree steps.
     */
    private static final int[] RING = {0, 1, 6, 4, 3, 5, 7, 2};
    private static final int[] RING_POS = {0, 1, 7, 4, 3, 5, 2, 6};
    /**
     * The opposite direction: MIRROR[1] = 5 turns (-11, -11) into (11, 11).
     */
    private static final int[] MIRROR = {3, 5, 4, 0, 2, 1, 7, 6};
    // unit vectors of the eight directions, times 16
    private static final int[] DIR_X = {-16, -11, -11, 16, 11, 11, 0, 0};
    private static final int[] DIR_Y = {0, -11, 11, 0, -11, 11, -16, 16};

    /**
     * M_PLAY covers open play and set pieces (playMode tells them apart), M_GOAL the pause after a
     * goal, M_OUT the pause before a restart, M_END full time and M_PEN a shoot-out kick.
     */
    private static final int M_PLAY = 0;
    private static final int M_GOAL = 1;
    private static final int M_OUT = 2;
    private static final int M_END = 3;
    private static final int M_PEN = 4;

    // a ball higher than this is in someone's hands (Player raises it to engine.height << 10)
    private static final int HELD = 100 << 8;
    /**
     * 8.8 units per tick per tick: a quarter pixel per tick squared.
     */
    private static final int GRAVITY = 64;
    /**
     * A ball crossing the goal line between the posts counts as a goal only below this height.
     */
    private static final int CROSSBAR = 30 << 8;
    /**
     * Pixels the nets reach behind each goal line; inOwnBox and holdInNet use it.
     */
    private static final int NET_DEPTH = 14;

    public GameScreen engine;
    public Player[] teamA;
    public Player[] teamB;
    /**
     * Aliases of teamA/teamB picked by startMatch from flipped, so code acting for the human or
     * the computer reads the right side whatever the ends.
     */
    public Player[] humanTeam;
    public Player[] cpuTeam;
    /**
     * receivers and order are sized from this as the fields are initialised, and other code uses
     * indexes 9 and 10 directly.
     */
    public int teamSize = 11;

    // the player with the ball at his feet, in his hands, or about to take a set piece
    public Player active;
    // the last player to touch the ball
    public Player previousPlayer;
    // a set piece's candidates to receive the ball, and the one chosen (passIndex, -1 none)
    public Player[] receivers = new Player[teamSize];
    public int receiverCount;
    public int passIndex = -1;
    // the team-mate the human's pass goes to: the chosen receiver, or the one ahead of the carrier
    public Player passTarget;
    // ticks since a set-piece taker reached the ball (Player sets it to 0 then)
    public int passTimer;
    // a foul: Player sets foulPending (1 team A, 2 team B: a foul is pending) and foulSide to the
    // side whose player foulerIndex won the ball unfairly; the other side gets a free kick
    public int foulerIndex;
    public int foulSide;
    public int foulPending;
    // the ball has been played since the last restart (Player clears it on a foul)
    public boolean ballPlayed;

    /**
     * Ball position in 8.8 pitch pixels; ballZ is its height, and above HELD a keeper holds it.
     */
    public int ballX;
    public int ballY;
    public int ballZ;
    /**
     * Velocity in 8.8 pixels a tick.
     */
    public int ballVx;
    public int ballVy;
    // the velocity the ball was struck with; spin curls the ball sideways from it
    public int ballVxSaved;
    public int ballVySaved;
    /**
     * spin is -1, 0 or 1; spinTicks counts down the 24 ticks over which a kick's spin curls the
     * ball.
     */
    private int ballVz;
    private int spin;
    private int spinTicks;
    /**
     * A grounded ball rolls with heavy friction and no gravity; an airborne one falls and bounces.
     */
    public boolean ballGrounded;
    // a keeper punched the ball: it pops up once
    public boolean ballDeflected;
    // 1 the ball is heading for team A's goal, 2 for team B's, 0 neither
    public int ballDirCode;
    /**
     * A shot keeps this until its x speed drops under 3 pixels a tick; meanwhile ballDirCode names
     * the goal it heads for and shotTargetY where.
     */
    public boolean shotInFlight;
    public int shotTargetY;
    // the set-piece taker's aim is fixed: he runs up to kick at kickTargetX/Y
    public boolean ballAimed;
    public int kickTargetX;
    public int kickTargetY;
    // the dribble: the ball's offset in pixels from the carrier and its bounce counters
    public int dribbleOffsetX;
    public int dribbleOffsetY;
    public int bounceStep;
    public boolean bounceFalling;

    public int playMode;
    public int setPiece;
    // during set pieces nobody chases the ball
    public boolean restricted;
    // ticks since the ball last changed hands; a standing tackle needs more than 40
    public int possessionTicks;
    // 0..255: how close the ball carrier is to the goal he attacks
    public int pressureLevel;
    // 0..75: the human's sprinting tires him, which slows every carrier
    public int fatigue;
    // 3 = dust and sparks
    public int effectsLevel = 3;
    public boolean sprinting;
    // ticks each direction key has been held: up, down, right, left
    public int holdUp;
    public int holdDown;
    public int holdRight;
    public int holdLeft;

    /**
     * Box sizes and keeperZone are derived from these in the constructor and do not follow later
     * changes.
     */
    public int pitchWidth = 768;
    public int pitchHeight = 480;
    // pixels between the posts
    public int goalWidth = 80;
    // the penalty boxes' extent in y, in pixels; their depth is pitchWidth / 8
    public int boxLow;
    public int boxHigh;
    // a keeper dives only this many pixels from his goal line
    public int keeperZone;
    // the tactics: formation shift (-127..127) toward the back or front, and its stretch
    public int shiftA;
    public int shiftB;
    public int stretchA;
    public int stretchB;

    /**
     * Output of setScreenPos, shared by every drawing and camera step; each call overwrites it, so
     * it is read right after the call.
     */
    public int screenX;
    public int screenY;
    /**
     * Any of these may be null if loadImage fails; paint checks imgEntry before drawing it.
     */
    public Image imgEntry;
    public Image imgShadow;
    public Image imgTargetArrow;
    public Image imgCarrierMark;
    public Image imgTargetMark;
    public Sprite keeper;
    public Sprite runnerA;
    public Sprite runnerB;
    public int ballLayer1 = 1;
    public int ballLayer2 = 2;
    // a shoot-out kick missed the goal
    public boolean penaltyFlag;

    private Sprite[] kits = new Sprite[2];
    private boolean flipped;
    private int goalsA;
    private int goalsB;
    /**
     * Starts at -1 so the first startMatch makes it 0; setState's banner reads 0 as the first
     * half, 1 the second, anything higher extra time.
     */
    private int period = -1;
    /**
     * Set by startMatch so that the kick-off setState that follows does not advance period a
     * second time.
     */
    private boolean freshStart;
    /**
     * Picked once at random in the constructor: formation 0..9 and tactic 0..2, the ranges
     * buildTeam accepts.
     */
    private int cpuFormation;
    private int cpuTactic;
    private int pitchStyle;

    private int mode;
    /**
     * Ticks since mode last changed; foul sets it to -10 to lengthen its pause.
     */
    private int modeTimer;
    private int tick;
    private String banner;
    private int bannerTicks;

    /**
     * The human's player when he is not carrying the ball; chooseControlled keeps it on the same
     * player unless another is clearly nearer.
     */
    private Player controlled;
    private Player kicker;
    /**
     * The intended receiver of the last pass or set piece; while the ball is loose he chases it
     * too.
     */
    private Player passReceiver;
    /**
     * With kickCooldown (8 ticks after a kick), lastKicker cannot touch or claim the ball he just
     * struck.
     */
    private Player lastKicker;
    private int kickCooldown;
    /**
     * A launched kick waiting for the taker's animation; stepGame calls checkRelease each tick
     * until it clears.
     */
    private boolean kickPending;
    /**
     * Ticks of the run-up; after 30 the taker strikes the ball even if he has not reached it.
     */
    private int runUpTicks;
    private int setPieceTicks;
    /**
     * Ticks a computer-side taker waits before kicking, counted against setPieceTicks.
     */
    private int cpuDelay;
    private int carryTicks;

    /**
     * Stored by startRestart and used by setupRestart once the pause is over.
     */
    private int restartPiece;
    private Player[] restartTeam;
    private int restartX;
    private int restartY;
    private Player[] concededTeam;
    /**
     * 20/21 for a goal by team A/B, sent again with false when the goal's pause ends (tick 60, or
     * goalRelease in a shoot-out).
     */
    private int goalEvent;
    private int goalRelease;

    /**
     * Kicks taken by each team in the shoot-out; they pick the taker in rotation.
     */
    private int penCountA;
    private int penCountB;
    /**
     * -1, 0 or 1: aim to one side, the centre or the other, in steps of goalWidth / 2 - 8 pixels.
     */
    private int penAim;
    private boolean penKicked;
    private boolean penDone;
    /**
     * The x of the goal being shot at, in whole pixels.
     */
    private int penGoalX;

    /**
     * Camera offset in screen pixels, subtracted by setScreenPos when fromView is set.
     */
    private int viewX;
    private int viewY;
    /**
     * Scratch array for the depth sort in paint.
     */
    private Player[] order = new Player[2 * teamSize];

    /**
     * A ring of 16 particles; nextPart wraps, so the seventeenth overwrites the oldest. partLife
     * counts down from 10 and 0 marks a free slot.
     */
    private int[] partX = new int[16];
    private int[] partY = new int[16];
    private int[] partZ = new int[16];
    private int[] partVx = new int[16];
    private int[] partVy = new int[16];
    private int[] partVz = new int[16];
    private int[] partLife = new int[16];
    private int[] partColor = new int[16];
    private int nextPart;

    public MatchScene(GameScreen engine) {
        this.engine = engine;
        // The boxes span 130 pixels either side of the middle: 110..370 on a 480-pixel pitch;
        // keeperZone is 96.
        boxLow = pitchHeight / 2 - 130;
        boxHigh = pitchHeight / 2 + 130;
        keeperZone = pitchWidth / 8;
        keeper = new Sprite(engine, "SPK", "SPG");
        kits[0] = new Sprite(engine, "SPP", "SPA");
        kits[1] = new Sprite(engine, "SPP", "SPB");
        imgTargetArrow = engine.loadImage("MKA");
        imgCarrierMark = engine.loadImage("MKB");
        imgTargetMark = engine.loadImage("MKC");
        imgShadow = engine.loadImage("MSH");
        imgEntry = engine.loadImage("MTU");
        cpuFormation = engine.nextInt(10);
        cpuTactic = engine.nextInt(3);
    }

    /**
     * Lines up both teams for a period. flipped: player 1 (the human) plays team A, else team B.
     * kitOne/kitTwo: the kit (0 or 1) of player 1's and player 2's team, kept when ends change;
     * pitchStyle 0 mows the grass in stripes. The names are not shown.
     */
    public void startMatch(int kickoffState, int skillA, int skillB, boolean flipped, int kitOne, int kitTwo,
            int pitchStyle, String nameOne, String nameTwo) {
        // Reports a goal still in its pause before the state is reset, so GameScreen gets its
        // release event.
        releaseGoal();
        this.flipped = flipped;
        this.pitchStyle = pitchStyle;
        // Each call advances period, so startMatch for a later period keeps counting.
        period++;
        freshStart = true;
        goalsA = 0;
        goalsB = 0;
        penaltyFlag = false;
        teamA = new Player[teamSize];
        teamB = new Player[teamSize];
        humanTeam = flipped ? teamA : teamB;
        cpuTeam = flipped ? teamB : teamA;
        runnerA = kits[(flipped ? kitOne : kitTwo) & 1];
        runnerB = kits[(flipped ? kitTwo : kitOne) & 1];
        // pitchWidth << 7 is half the width in 8.8: the ball starts on the centre spot.
        resetBall(pitchWidth << 7, pitchHeight << 7);
        active = null;
        previousPlayer = null;
        controlled = null;
        int hf = engine.formationIndex;
        int ht = engine.tacticIndex;
        buildTeam(teamA, skillA, flipped ? hf : cpuFormation, flipped ? ht : cpuTactic);
        buildTeam(teamB, skillB, flipped ? cpuFormation : hf, flipped ? cpuTactic : ht);
        // kickoffState 2 lets the computer's team kick off; anything else gives it to the human.
        setupKickoff(kickoffState == 2 ? cpuTeam : humanTeam);
        bannerTicks = 0;
        snapCamera();
    }

    /** Ends a goal that play was stopped during (half time, full time) for GameScreen. */
    private void releaseGoal() {
        // Tick 60 of M_GOAL is where stepGame sends the release itself, so this fires only if that
        // has not happened yet.
        if (mode == M_GOAL && modeTimer < 60) {
            mode = M_PLAY;
            engine.onMatchEvent(goalEvent, false);
        }
    }

    /**
     * Reads 11 three-byte entries (y and x as percent of the pitch, then a role) from resource PM
     * at 33 bytes per formation, and sets each player's base spot and how far in x he may drop
     * back or push up. Index 0 is forced to role 0, the keeper, who gets no range; a role outside
     * 1..3 becomes 2.
     */
    private void buildTeam(Player[] team, int skill, int formation, int tactic) {
        if (skill < 30) {
            skill = 30;
        }
        if (skill > 99) {
            skill = 99;
        }
        boolean b = team == teamB;
        // Tactic 1 gives shift 40, 2 gives -40, others 0; stretch is 32 unless tactic is 0.
        int shift = tactic == 1 ? 40 : tactic == 2 ? -40 : 0;
        int stretch = tactic == 0 ? 0 : 32;
        if (b) {
            shiftB = shift;
            stretchB = stretch;
        } else {
            shiftA = shift;
            stretchA = stretch;
        }
        if (formation < 0 || formation > 9) {
            formation = 0;
        }
        DataReader pm = engine.openStream("PM");
        pm.position = 33 * formation;
        // places in percent of the pitch length that each role falls back to and pushes up to
        int[] backTo = {4, 8, 18, 32};
        int[] upTo = {4, 50, 68, 86};
        for (int i = 0; i < teamSize; i++) {
            int py = pm.readByte();
            int px = pm.readByte();
            int role = pm.readByte();
            if (i == 0) {
                role = 0;
            } else if (role < 1 || role > 3) {
                role = 2;
            }
            Player p = new Player(this, team, i == 0 ? 1 : 0, skill, i);
            team[i] = p;
            // Ranges are 8.8 offsets from the base spot. For role 2 at x 40%: back = (18 - 40) ×
            // 768 × 256 / 100 = -43253, about 169 pixels toward his own goal, and fwd is 28% of
            // the length, about 215 pixels.
            int back = (backTo[role] - px) * pitchWidth * 256 / 100;
            int fwd = (upTo[role] - px) * pitchWidth * 256 / 100;
            // A fifth of his y offset from the middle, toward it: at y 20% that is 30% × 480 / 5,
            // about 29 pixels.
            int backY = (50 - py) * pitchHeight * 256 / 500;
            if (role == 0) {
                back = 0;
                fwd = 0;
                backY = 0;
            }
            int x = px * pitchWidth * 256 / 100;
            int y = py * pitchHeight * 256 / 100;
            // Team B is the point reflection through the centre spot, with ranges negated so they
            // still point at its own and the other goal.
            if (b) {
                x = (pitchWidth << 8) - x;
                y = (pitchHeight << 8) - y;
                back = -back;
                fwd = -fwd;
                backY = -backY;
            }
            p.baseX = x;
            p.baseY = y;
            p.rangeBackX = back;
            p.rangeFwdX = fwd;
            p.rangeBackY = backY;
            p.rangeFwdY = 0;
            p.perspective = role == 3 ? 3 : 2;
            p.posX = x;
            p.posY = y;
        }
    }

    public int getGoals(boolean player1) {
        // Player 1 is team A when flipped.
        return player1 == flipped ? goalsA : goalsB;
    }

    public void setGoals(boolean player1, int n) {
        if (player1 == flipped) {
            goalsA = n;
        } else {
            goalsB = n;
        }
    }

    /**
     * 1/2 a kick-off by player 1/player 2, 27 a draw, 33/34 team A/B won, 31/32 a shoot-out kick by
     * team A/B.
     */
    public void setState(int s) {
        // Ignored until startMatch has built the teams.
        if (teamA == null) {
            return;
        }
        releaseGoal();
        if (s == 1 || s == 2) {
            // A kick-off straight after startMatch keeps the period startMatch set; any later one
            // starts the next period.
            if (!freshStart) {
                period++;
            }
            freshStart = false;
            setupKickoff(s == 1 ? humanTeam : cpuTeam);
            banner = period == 0 ? "KICK OFF" : period == 1 ? "SECOND HALF" : "EXTRA TIME";
            bannerTicks = 50;
            // Added to setupKickoff's 45..64, giving the computer 75..94 ticks before kicking off.
            cpuDelay += 30;
            snapCamera();
        } else if (s == 27 || s == 33 || s == 34) {
            startEnd(s);
        } else if (s == 31 || s == 32) {
            setupPenalty(s == 31 ? teamA : teamB);
        }
    }

    // ---------------------------------------------------------------- set-ups

    private void resetBall(int x, int y) {
        ballX = x;
        ballY = y;
        stopBall();
        ballDeflected = false;
        dribbleOffsetX = 0;
        dribbleOffsetY = 0;
    }

    // the ball lies still on the grass, no longer a shot
    private void stopBall() {
        ballZ = 0;
        ballVx = 0;
        ballVy = 0;
        ballVz = 0;
        ballVxSaved = 0;
        ballVySaved = 0;
        spinTicks = 0;
        ballGrounded = true;
        ballDirCode = 0;
        shotInFlight = false;
        bounceStep = 0;
        bounceFalling = false;
    }

    private void clearFlags() {
        // Indexes 0..10 are team A and 11..21 team B, the pattern every all-player loop here uses.
        for (int i = 0; i < 2 * teamSize; i++) {
            Player p = i < teamSize ? teamA[i] : teamB[i - teamSize];
            p.chasingBall = false;
            p.pressing = false;
            p.intercepting = false;
            p.nearBall = false;
        }
    }

    private void place(Player p, int x, int y, int dir) {
        p.posX = x;
        p.posY = y;
        // The target is the spot itself, so nothing is left from an earlier target.
        p.targetX = x;
        p.targetY = y;
        p.direction = dir;
        p.visible = true;
    }

    private void beginSetPiece(Player taker, int piece, int x, int y) {
        mode = M_PLAY;
        modeTimer = 0;
        setPiece = piece;
        playMode = 1;
        restricted = true;
        resetBall(x, y);
        active = taker;
        kicker = taker;
        kickPending = false;
        ballAimed = false;
        setPieceTicks = 0;
        passReceiver = null;
        ballPlayed = false;
        foulPending = 0;
        clearFlags();
        // Corners sort receivers by nearness to goal; everything else by distance from the taker,
        // farthest first.
        buildReceivers(taker, piece == 13 || piece == 14);
        // A throw-in preselects the last receiver, the nearest to the taker; other pieces start in
        // the middle of the list, index 5 of 10.
        passIndex = piece == 7 || piece == 8 ? receiverCount - 1 : receiverCount >> 1;
        passTarget = null;
    }

    /**
     * The kick-off goes to index 10 of the given team beside the ball, with index 9 nearby.
     * Everyone else goes to his home spot clipped to his own half and is pinned there by forcedX/Y
     * until checkRelease clears hasForcedPos.
     */
    private void setupKickoff(Player[] team) {
        int cx = pitchWidth << 7;
        int cy = pitchHeight << 7;
        beginSetPiece(team[10], team == teamA ? 1 : 2, cx, cy);
        cpuDelay = 45 + engine.nextInt(20);
        for (int i = 0; i < 2 * teamSize; i++) {
            Player p = i < teamSize ? teamA[i] : teamB[i - teamSize];
            boolean a = p.team == teamA;
            p.hasForcedPos = false;
            p.stance = 0;
            p.setState(0);
            p.updateHomePosition();
            int x = p.homeX;
            int y = p.homeY;
            // own half, and the side not kicking off outside the centre circle
            int limit = cx - (p.team == team ? 2048 : 18432);
            if (a && x > limit) {
                x = limit;
            }
            if (!a && x < (pitchWidth << 8) - limit) {
                x = (pitchWidth << 8) - limit;
            }
            int dir = a ? 3 : 0;
            if (p == team[10]) {
                // Taker 12 pixels behind the centre spot and 4 above it; index 9 is 8 pixels
                // behind and 40 below.
                x = cx + (a ? -3072 : 3072);
                y = cy - 1024;
            } else if (p == team[9]) {
                x = cx + (a ? -2048 : 2048);
                y = cy + 10240;
            }
            place(p, x, y, dir);
            p.hasForcedPos = true;
            p.forcedX = x;
            p.forcedY = y;
            p.restDirection = dir;
            p.setState(0);
        }
        // Rebuilt because beginSetPiece sorted receivers from the positions before this loop moved
        // everyone; the nearest team-mate is preselected.
        buildReceivers(team[10], false);
        passIndex = receiverCount - 1;
    }

    /** The taker's team-mates: for corners nearest the goal first, else farthest from him first. */
    private void buildReceivers(Player taker, boolean corner) {
        Player[] team = taker.team;
        // gx is the goal the taker's team attacks.
        int gx = team == teamA ? pitchWidth << 8 : 0;
        int gy = pitchHeight << 7;
        int n = 0;
        int[] key = new int[teamSize];
        for (int i = 0; i < teamSize; i++) {
            Player p = team[i];
            if (p == taker) {
                continue;
            }
            int k;
            if (corner) {
                k = -dist(p.posX - gx, p.posY - gy);
            } else {
                k = dist(p.posX - taker.posX, p.posY - taker.posY);
            }
            // Insertion sort on key, largest first: distances 50, 200, 120 come out as 200, 120,
            // 50. Corners use minus the distance to goal, so the nearest comes first.
            int j = n++;
            while (j > 0 && key[j - 1] < k) {
                key[j] = key[j - 1];
                receivers[j] = receivers[j - 1];
                j--;
            }
            key[j] = k;
            receivers[j] = p;
        }
        receiverCount = n;
    }

    /**
     * Freezes play (playMode 0, nobody on the ball or chasing) and shows the banner; stepGame
     * calls setupRestart after 30 ticks of M_OUT.
     */
    private void startRestart(int piece, Player[] team, int x, int y, String text) {
        mode = M_OUT;
        modeTimer = 0;
        playMode = 0;
        active = null;
        restricted = true;
        kickPending = false;
        passTarget = null;
        shotInFlight = false;
        ballDirCode = 0;
        clearFlags();
        restartPiece = piece;
        restartTeam = team;
        restartX = x;
        restartY = y;
        banner = text;
        bannerTicks = 40;
    }

    /**
     * Goal kicks (3) go to the keeper, placed 12 pixels behind the ball. Other restarts go to the
     * nearest outfield player, placed 12 pixels behind it toward his own goal and facing the
     * centre spot; beginSetPiece runs after that placement, so receivers are sorted from his new
     * spot.
     */
    private void setupRestart() {
        Player[] team = restartTeam;
        boolean a = team == teamA;
        int x = restartX;
        int y = restartY;
        Player taker;
        if (restartPiece == 3) {
            taker = team[0];
            beginSetPiece(taker, a ? 3 : 4, x, y);
            place(taker, x + (a ? -3072 : 3072), y, a ? 3 : 0);
            cpuDelay = 40 + engine.nextInt(30);
        } else {
            taker = nearestOutfield(team, x, y, null);
            // Stored codes 7 and 5 become the taking team's throw-in (7/8) or free kick (5/6);
            // corners keep 13/14.
            int piece = restartPiece == 7 ? (a ? 7 : 8) : restartPiece == 5 ? (a ? 5 : 6) : restartPiece;
            int dx = (a ? -3072 : 3072);
            int dy = 0;
            if (restartPiece == 13 || restartPiece == 14) {
                // A corner taker stands 8 pixels further outside both lines nearest the ball; a
                // throw-in taker stands at the ball's x on the line.
                dx = x < (pitchWidth << 7) ? -2048 : 2048;
                dy = y < (pitchHeight << 7) ? -2048 : 2048;
            }
            if (restartPiece == 7) {
                dx = 0;
            }
            place(taker, x + dx, y + dy, directionOf((pitchWidth << 7) - x, (pitchHeight << 7) - y));
            beginSetPiece(taker, piece, x, y);
            if (restartPiece == 7) {
                taker.setState(4);
            } else {
                taker.setState(0);
            }
            // Corners give the computer 70..89 ticks, other restarts 40..64, goal kicks 40..69.
            cpuDelay = restartPiece == 13 || restartPiece == 14 ? 70 + engine.nextInt(20) : 40 + engine.nextInt(25);
        }
        // the other side stands back: out of the box at a goal kick, 50 pixels from a free kick
        Player[] other = a ? teamB : teamA;
        // Precedence makes this (pitchWidth / 8 + 10) << 8: 106 pixels in 8.8, just beyond the box
        // depth.
        int depth = (pitchWidth >> 3) + 10 << 8;
        for (int i = 1; i < teamSize; i++) {
            Player p = other[i];
            if (restartPiece == 3) {
                if (a && p.posX < depth) {
                    place(p, depth, p.posY, p.direction);
                } else if (!a && p.posX > (pitchWidth << 8) - depth) {
                    place(p, (pitchWidth << 8) - depth, p.posY, p.direction);
                }
            } else if (restartPiece == 5) {
                int ex = p.posX - x;
                int ey = p.posY - y;
                int d = dist(ex, ey);
                if (d < 50) {
                    if (d == 0) {
                        ex = a ? 256 : -256;
                        d = 1;
                    }
                    // ex / d is 256 times the unit vector's x, so times 50 gives 50 pixels in 8.8:
                    // a player 20 pixels to the right (ex 5120, d 20) moves to 12800, 50 pixels
                    // out. A player on the ball's spot is pushed 50 pixels along x.
                    place(p, x + ex / d * 50, y + ey / d * 50, p.direction);
                }
            }
        }
    }

    /**
     * Sets up one shoot-out kick: the taker 14 pixels behind the spot, 11% of the length from the
     * goal, the defending keeper 6 pixels off his line, and everyone else in two columns by the
     * halfway line, pinned there in state 19.
     */
    private void setupPenalty(Player[] team) {
        mode = M_PEN;
        modeTimer = 0;
        penKicked = false;
        penDone = false;
        penaltyFlag = false;
        goalEvent = 0;
        boolean a = team == teamA;
        Player[] other = a ? teamB : teamA;
        penGoalX = a ? pitchWidth : 0;
        int spotX = (a ? pitchWidth - pitchWidth * 11 / 100 : pitchWidth * 11 / 100) << 8;
        int cy = pitchHeight << 7;
        int count = a ? penCountA++ : penCountB++;
        // Takers rotate through indexes 10 down to 1 and start over; the keeper at index 0 is
        // never chosen.
        Player taker = team[10 - count % 10];
        beginSetPiece(taker, a ? 30 : 29, spotX, cy);
        // beginSetPiece set M_PLAY, so the mode is restored here.
        mode = M_PEN;
        cpuDelay = 40 + engine.nextInt(20);
        penAim = 0;
        for (int i = 0; i < 2 * teamSize; i++) {
            Player p = i < teamSize ? teamA[i] : teamB[i - teamSize];
            p.stance = 0;
            p.hasForcedPos = false;
            if (p == taker || p == other[0]) {
                continue;
            }
            int x = (pitchWidth << 7) + (p.team == teamA ? -3072 : 3072);
            // One column per team 12 pixels either side of halfway; index i stands at y 180 + 10 i
            // pixels on a 480 pitch.
            int y = cy - (60 << 8) + p.indexInTeam * 2560;
            int dir = directionOf(spotX - x, cy - y);
            p.setState(0);
            place(p, x, y, dir);
            p.hasForcedPos = true;
            p.forcedX = x;
            p.forcedY = y;
            p.restDirection = dir;
            p.setState(19);
        }
        place(taker, spotX + (a ? -3584 : 3584), cy, a ? 3 : 0);
        taker.setState(0);
        Player gk = other[0];
        place(gk, a ? (pitchWidth - 6) << 8 : 6 << 8, cy, a ? 0 : 3);
        gk.setState(0);
        receivers[0] = gk;
        receiverCount = 1;
        passIndex = 0;
        snapCamera();
    }

    /**
     * Stops play for full time; winners take state 9 and losers 8 as after a goal, and stepGame
     * moves everyone to state 11 at tick 40 while the camera heads for the top touchline.
     */
    private void startEnd(int s) {
        mode = M_END;
        modeTimer = 0;
        playMode = 0;
        active = null;
        restricted = true;
        kickPending = false;
        passTarget = null;
        clearFlags();
        Player[] winners = s == 33 ? teamA : s == 34 ? teamB : null;
        for (int i = 0; i < 2 * teamSize; i++) {
            Player p = i < teamSize ? teamA[i] : teamB[i - teamSize];
            p.hasForcedPos = false;
            p.stance = 0;
            p.setState(0);
            if (winners != null) {
                p.setState(p.team == winners ? 9 : 8);
            }
        }
        if (winners == null) {
            banner = "FULL TIME: DRAW";
        } else {
            String name = winners == humanTeam ? engine.player1Name : engine.player2Name;
            banner = "FULL TIME: " + (name == null ? "" : name) + " WIN";
        }
        // 1000 ticks, about 50 seconds at one tick each 50 ms.
        bannerTicks = 1000;
    }

    // ---------------------------------------------------------------- the tick

    public boolean stepGame() {
        // GameScreen's phase 219 is the shoot-out's intro: play stands still until it is done
        if (teamA == null || engine.phase == 219) {
            return false;
        }
        tick++;
        modeTimer++;
        if (bannerTicks > 0) {
            bannerTicks--;
        }
        // Keys are read first so the mode logic below sees this tick's hold counters and sprint
        // state.
        readKeys();
        if (mode == M_PLAY) {
            if (playMode == 3) {
                openPlay();
            } else {
                setPieceLogic();
            }
        } else if (mode == M_GOAL) {
            // The goal's release event goes out at tick 60 and the conceding side kicks off at
            // tick 63.
            if (modeTimer == 60) {
                engine.onMatchEvent(goalEvent, false);
            }
            if (modeTimer > 62) {
                setupKickoff(concededTeam);
                cpuDelay += 10;
            }
        } else if (mode == M_OUT) {
            // A restart is set up on tick 31 of M_OUT, or tick 41 after a foul, which starts the
            // timer at -10.
            if (modeTimer > 30) {
                setupRestart();
            }
        } else if (mode == M_END) {
            if (modeTimer == 40) {
                for (int i = 0; i < 2 * teamSize; i++) {
                    (i < teamSize ? teamA[i] : teamB[i - teamSize]).setState(11);
                }
            }
        } else if (mode == M_PEN) {
            penaltyLogic();
        }
        // Players move after the mode logic; a foul or a passTimer reset they report is then acted
        // on in this same tick.
        for (int i = 0; i < teamSize; i++) {
            teamA[i].update();
            teamB[i].update();
        }
        passTimer++;
        possessionTicks++;
        if (kickCooldown > 0) {
            kickCooldown--;
        }
        if (foulPending != 0) {
            foul();
        }
        updateBall();
        // After the players' update, so checkRelease sees the animation step they reached this
        // tick.
        if (kickPending) {
            checkRelease();
        }
        updateParticles();
        updateCamera();
        // True while a match or a shoot-out kick is in play, false during pauses and at full time.
        return mode == M_PLAY || mode == M_PEN;
    }

    private void readKeys() {
        holdUp = engine.upHeld ? holdUp + 1 : 0;
        holdDown = engine.downHeld ? holdDown + 1 : 0;
        holdRight = engine.rightHeld ? holdRight + 1 : 0;
        holdLeft = engine.leftHeld ? holdLeft + 1 : 0;
        // A direction held 9 ticks or more starts a sprint, unless fatigue has reached 75.
        int held = Math.max(Math.max(holdUp, holdDown), Math.max(holdRight, holdLeft));
        sprinting = held > 8 && fatigue < 75;
        if (sprinting && active != null && active.team == humanTeam && active.moved) {
            // Fatigue rises by one every other tick while the human's carrier sprints and moves
            // and falls by one every other tick otherwise: 150 ticks of sprinting reach 75.
            fatigue += tick & 1;
        } else if (fatigue > 0 && (tick & 1) == 0) {
            fatigue--;
        }
        // Up and down presses are dropped each tick; this class uses only their held counters.
        engine.upPressed = false;
        engine.downPressed = false;
        // Left and right presses survive only in set pieces (M_PLAY with playMode other than 3)
        // and the shoot-out, where penaltyLogic aims with them.
        if (mode != M_PLAY || playMode == 3) {
            engine.leftPressed = engine.leftPressed && mode == M_PEN;
            engine.rightPressed = engine.rightPressed && mode == M_PEN;
        }
    }

    private void setPieceLogic() {
        setPieceTicks++;
        if (kicker == null) {
            return;
        }
        // Refreshed each tick from passIndex, which may have changed since.
        passTarget = passIndex >= 0 && passIndex < receiverCount ? receivers[passIndex] : null;
        if (kickPending) {
            return;
        }
        // Ready when idle (state 0), or at a throw-in (state 4) before the throw animation has
        // started.
        boolean ready = kicker.state == 0 || kicker.state == 4 && !kicker.flipAnim;
        if (kicker.team == humanTeam) {
            // A press is consumed even when the kick cannot start, so pressing in the first 6
            // ticks does nothing.
            if (engine.firePressed) {
                engine.firePressed = false;
                if (ready && setPieceTicks > 6) {
                    launch();
                }
            }
        } else if (ready && setPieceTicks > cpuDelay) {
            launch();
        }
    }

    /**
     * Fixes the kick's target at the receiver's current spot and starts the taker: a throw-in sets
     * flipAnim, a keeper holding the ball takes state 31 for a receiver under 200 pixels away and
     * 5 otherwise, any other taker starts the state-20 run-up with ballAimed set.
     */
    private void launch() {
        Player r = passTarget;
        if (r == null) {
            // Without a chosen receiver, the last in the list: the nearest to the taker, or for a
            // corner the farthest from goal.
            r = receivers[receiverCount - 1];
        }
        kickTargetX = r.posX;
        kickTargetY = r.posY;
        passReceiver = r;
        kickPending = true;
        runUpTicks = 0;
        if (kicker.state == 4) {
            kicker.flipAnim = true;
        } else if (playMode == 2) {
            if (dist(r.posX - kicker.posX, r.posY - kicker.posY) < 200) {
                kicker.setState(31);
            } else {
                kicker.setState(5);
            }
        } else {
            ballAimed = true;
            kicker.setState(20);
        }
    }

    /** Lets a prepared kick go once the taker's animation reaches the ball. */
    private void checkRelease() {
        Player k = kicker;
        boolean go;
        if (k.state == 20 && (dist(ballX - k.posX, ballY - k.posY) < 16 || ++runUpTicks > 30)) {
            // the run-up can circle the ball at speed: close enough, he strikes it (as Player does)
            k.direction = directionOf(kickTargetX - ballX, kickTargetY - ballY);
            k.setState(5);
            if (k.goalkeeper == 1) {
                k.animStep = 2;
            }
            passTimer = 0;
        }
        // The ball leaves a throw-in at step 3 of the throw or once the state changed; a keeper's
        // hands at step 2 of state 31, step 3 of state 5, or back in state 0; otherwise 2 ticks
        // into the kick (passTimer resets on entering state 5) or when the taker left both kick
        // states.
        if (setPiece == 7 || setPiece == 8) {
            go = k.state != 4 || k.animStep >= 3;
        } else if (playMode == 2) {
            go = k.state == 31 && k.animStep >= 2 || k.state == 5 && k.animStep >= 3 || k.state == 0;
        } else {
            go = k.state == 5 && passTimer >= 2 || k.state != 5 && k.state != 20;
        }
        if (!go) {
            return;
        }
        kickPending = false;
        ballAimed = false;
        int d = dist(kickTargetX - ballX, kickTargetY - ballY);
        if (mode == M_PEN) {
            playMode = 3;
            // A shot at 20..25 pixels a tick with lift below 640 and no spin, so shoot's aim error
            // comes on top of penAim.
            shoot(k, kickTargetY, 20 + engine.nextInt(6), engine.nextInt(640), 0);
            penKicked = true;
            return;
        }
        if (playMode == 2) {
            k.stance = 0;
            // Out of the keeper's hands the ball starts 18 pixels up for state 31 and 6 for state
            // 5; a throw-in starts 20 pixels up.
            ballZ = (k.state == 31 ? 18 : 6) << 8;
        }
        if (setPiece == 7 || setPiece == 8) {
            ballZ = 20 << 8;
        }
        // Corners and goal kicks go in the air, as does anything over 200 pixels and a keeper's
        // kick out of his hands.
        boolean lofted = setPiece == 13 || setPiece == 14 || setPiece == 3 || setPiece == 4 || d > 200 || (playMode == 2 && k.state != 31);
        int tx = kickTargetX;
        int ty = kickTargetY;
        if (setPiece == 13 || setPiece == 14) {
            // a cross falls between the receiver and the goal
            tx += (setPiece == 14 ? 20 : -20) << 8;
        }
        playMode = 3;
        setPiece = 0;
        restricted = false;
        passTarget = null;
        // Releases everyone from the spots the set piece pinned them to.
        for (int i = 0; i < 2 * teamSize; i++) {
            (i < teamSize ? teamA[i] : teamB[i - teamSize]).hasForcedPos = false;
        }
        if (lofted) {
            lob(k, tx, ty, 0);
        } else {
            pass(k, tx, ty);
        }
    }

    // ---------------------------------------------------------------- open play

    private void openPlay() {
        passTarget = null;
        chooseControlled();
        assignChasers();
        if (active != null) {
            carryTicks++;
            Player[] defending = active.team == teamA ? teamB : teamA;
            int gx = defending == teamA ? 0 : pitchWidth << 8;
            int d = dist(ballX - gx, ballY - (pitchHeight << 7));
            // Grows as the ball nears the goal the carrier attacks: 0 at half the pitch length or
            // more, 255 on the goal. At 192 pixels on a 768 pitch: 255 - 192 × 510 / 768 = 128.
            pressureLevel = d >= pitchWidth / 2 ? 0 : 255 - d * 510 / pitchWidth;
        } else {
            carryTicks = 0;
            pressureLevel = 0;
        }
        if (active != null && active.team == humanTeam) {
            passTarget = findPassTarget(active, active.direction);
            // Fire kicks only when the carrier is idle or running (states 0 and 1); back puts him
            // in state 17.
            if (engine.firePressed) {
                engine.firePressed = false;
                if (active.state == 0 || active.state == 1) {
                    humanKick(active);
                }
            } else if (engine.backPressed) {
                engine.backPressed = false;
                active.setState(17);
            }
        } else {
            // Without the ball, back is dropped, and fire starts the controlled player's slide
            // (state 3) only while the computer has the ball, not while it is loose.
            engine.backPressed = false;
            if (engine.firePressed) {
                engine.firePressed = false;
                if (active != null && controlled != null && controlled.state == 0) {
                    controlled.setState(3);
                }
            }
        }
        if (active != null && active.team == cpuTeam) {
            cpuCarrier(active);
        }
        cpuDefence();
    }

    /**
     * With the ball loose the human's player is picked by where it will be in 6 ticks. He switches
     * only if the current choice is missing, a keeper or on the other team, or the best candidate
     * is more than 24 pixels nearer, which stops control flickering between two players at similar
     * distances.
     */
    private void chooseControlled() {
        if (active != null && active.team == humanTeam) {
            controlled = active;
            return;
        }
        int bx = ballX;
        int by = ballY;
        if (active == null) {
            bx += ballVx * 6;
            by += ballVy * 6;
        }
        Player best = nearestOutfield(humanTeam, bx, by, null);
        if (controlled == null || controlled.goalkeeper == 1 || controlled.team != humanTeam
                || dist(best.posX - bx, best.posY - by) + 24 < dist(controlled.posX - bx, controlled.posY - by)) {
            controlled = best;
        }
    }

    /**
     * Flags are rebuilt each tick. A loose ball is chased by the computer player nearest its spot
     * 4 ticks ahead, and by the pass's receiver unless he is a keeper or the human's player. A
     * human carrier is pressed by the nearest computer player and chased by the second nearest
     * within 120 pixels. Whenever the human lacks the ball, his player intercepts.
     */
    private void assignChasers() {
        clearFlags();
        if (active == null) {
            int bx = ballX + ballVx * 4;
            int by = ballY + ballVy * 4;
            Player c = nearestOutfield(cpuTeam, bx, by, null);
            c.chasingBall = true;
            if (passReceiver != null && passReceiver.goalkeeper == 0 && passReceiver != controlled) {
                passReceiver.chasingBall = true;
            }
        } else if (active.team == humanTeam) {
            Player c = nearestOutfield(cpuTeam, ballX, ballY, null);
            c.pressing = true;
            Player c2 = nearestOutfield(cpuTeam, ballX, ballY, c);
            if (dist(c2.posX - ballX, c2.posY - ballY) < 120) {
                c2.chasingBall = true;
            }
        }
        if (controlled != null && (active == null || active.team != humanTeam)) {
            controlled.intercepting = true;
            controlled.nearBall = true;
        }
    }

    private void humanKick(Player c) {
        int gx = c.team == teamA ? pitchWidth << 8 : 0;
        int dx = gx - c.posX;
        int dy = (pitchHeight << 7) - c.posY;
        int d = dist(dx, dy);
        int fx = DIR_X[c.direction];
        // He counts as facing the goal unless his direction points away from it in x; straight up
        // or down counts too.
        boolean facing = fx == 0 || (fx > 0) == (dx > 0);
        if (d < 300 && facing) {
            int side = DIR_Y[c.direction] < 0 ? -1 : DIR_Y[c.direction] > 0 ? 1 : 0;
            // Aims 3/8 of the goal width (30 pixels) off centre toward the side he faces in y, or
            // at the centre. Speed is 16 + skill / 25 + 0..3 pixels a tick: 19..22 at skill 99.
            int ty = (pitchHeight << 7) + side * (goalWidth * 3 / 8 << 8);
            shoot(c, ty, 16 + c.skill / 25 + engine.nextInt(4), d * 256 / 8, 0);
        } else if (passTarget != null) {
            int pd = dist(passTarget.posX - c.posX, passTarget.posY - c.posY);
            // A moving receiver is led by 12 pixels along his direction (DIR × 12 × 16 = 3072 in
            // 8.8).
            int lead = passTarget.moved ? 12 : 0;
            int tx = passTarget.posX + DIR_X[passTarget.direction] * lead * 16;
            int ty = passTarget.posY + DIR_Y[passTarget.direction] * lead * 16;
            passReceiver = passTarget;
            // Passes over 200 pixels go in the air.
            if (pd > 200) {
                lob(c, tx, ty, 0);
            } else {
                pass(c, tx, ty);
            }
        } else {
            // nobody ahead: a long ball the way he faces
            lob(c, c.posX + DIR_X[c.direction] * 3200, c.posY + DIR_Y[c.direction] * 3200, 0);
        }
        // Each choice ends in the kick animation; the 8-tick cooldown stops him touching the ball
        // again at once.
        c.setState(5);
    }

    /** The team-mate best placed ahead of the carrier in the direction he faces, or null. */
    private Player findPassTarget(Player c, int dir) {
        Player best = null;
        int bestScore = 0x7fffffff;
        // Keepers (index 0) are never pass targets.
        for (int i = 1; i < teamSize; i++) {
            Player p = c.team[i];
            if (p == c) {
                continue;
            }
            int dx = p.posX - c.posX >> 8;
            int dy = p.posY - c.posY >> 8;
            // along and across are the mate's offset in pixels along and across the facing; DIR
            // values are 16 times the unit vector, hence >> 4.
            int along = (dx * DIR_X[dir] + dy * DIR_Y[dir]) >> 4;
            int across = (dx * DIR_Y[dir] - dy * DIR_X[dir]) >> 4;
            if (across < 0) {
                across = -across;
            }
            // Candidates lie 30..360 pixels ahead with across at most 0.8 × along, about 39
            // degrees either side.
            if (along < 30 || along > 360 || across * 10 > along * 8) {
                continue;
            }
            // Lower is better: little sideways offset and a distance near 150. along 150, across
            // 20 scores 40; along 300, across 0 scores 75.
            int score = across * 2 + (along > 150 ? along - 150 : 150 - along) / 2;
            if (score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    private void cpuCarrier(Player c) {
        // Only an idle or running outfield carrier decides.
        if (c.state != 0 && c.state != 1 || c.goalkeeper == 1) {
            return;
        }
        int gx = c.team == teamA ? pitchWidth << 8 : 0;
        int d = dist(gx - c.posX, (pitchHeight << 7) - c.posY);
        int off = Math.abs((c.posY >> 8) - (pitchHeight >> 1));
        // Shoots within 90 pixels of goal, or within 200 when within 150 pixels of the middle in y
        // after 8 ticks on the ball, at 1 in 25 per tick. The aim is uniform across the mouth,
        // speed 15 + skill / 25 + 0..3, spin random 0..2.
        if (d < 90 || d < 200 && off < 150 && carryTicks > 8 && engine.nextInt(25) == 0) {
            int ty = (pitchHeight << 7) + (engine.nextInt(goalWidth) - (goalWidth >> 1) << 8);
            shoot(c, ty, 15 + c.skill / 25 + engine.nextInt(4), d * 256 / 7, engine.nextInt(3));
            c.setState(5);
            return;
        }
        Player opp = nearestOutfield(c.opponents, c.posX, c.posY, null);
        boolean pressed = dist(opp.posX - c.posX, opp.posY - c.posY) < 40;
        // After 10 ticks on the ball he acts at 1 in 10 per tick with an opponent within 40
        // pixels, and 1 in 90 otherwise; a pressed carrier then takes state 17 one time in four,
        // else he passes. With no target he keeps the ball.
        if (carryTicks > 10 && (pressed && engine.nextInt(10) == 0 || engine.nextInt(90) == 0)) {
            if (pressed && engine.nextInt(4) == 0) {
                c.setState(17);
                return;
            }
            Player r = cpuPassTarget(c);
            if (r != null) {
                int pd = dist(r.posX - c.posX, r.posY - c.posY);
                passReceiver = r;
                if (pd > 200) {
                    lob(c, r.posX, r.posY, 0);
                } else {
                    pass(c, r.posX, r.posY);
                }
                c.setState(5);
            }
        }
    }

    /**
     * Scores team-mates 40..320 pixels away: pixels gained toward the opponents' goal, plus twice
     * the room to their nearest marker up to 60, plus 0..59 at random. A mate 100 pixels ahead
     * with a marker 30 off scores 160 plus the random part. Headers of both sides use it too.
     */
    private Player cpuPassTarget(Player c) {
        Player best = null;
        int bestScore = -0x7fffffff;
        boolean a = c.team == teamA;
        for (int i = 1; i < teamSize; i++) {
            Player p = c.team[i];
            if (p == c) {
                continue;
            }
            int d = dist(p.posX - c.posX, p.posY - c.posY);
            if (d < 40 || d > 320) {
                continue;
            }
            int gain = (p.posX - c.posX) >> 8;
            if (!a) {
                gain = -gain;
            }
            Player o = nearestOutfield(c.opponents, p.posX, p.posY, null);
            int free = dist(o.posX - p.posX, o.posY - p.posY);
            int score = gain + (free > 60 ? 60 : free) * 2 + engine.nextInt(60);
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    private void cpuDefence() {
        if (active == null || active.team != humanTeam || active.goalkeeper == 1) {
            return;
        }
        // the nearest defender slides in now and then; Player makes him wait between slides
        Player p = nearestOutfield(cpuTeam, ballX, ballY, null);
        // 1 in 3 per tick for an idle defender within 26 pixels of the ball.
        if (p.state == 0 && dist(p.posX - ballX, p.posY - ballY) < 26 && engine.nextInt(3) == 0) {
            p.setState(3);
        }
    }

    private void foul() {
        Player[] offenders = foulSide == 1 ? teamA : teamB;
        // Cleared before the mode check, so a foul reported outside M_PLAY is dropped, not kept
        // for later.
        foulPending = 0;
        if (mode != M_PLAY) {
            return;
        }
        Player[] fouled = offenders == teamA ? teamB : teamA;
        // the free kick is where the offender made his challenge
        Player offender = offenders[foulerIndex % teamSize];
        int x = offender.posX;
        int y = offender.posY;
        // An offence inside either box's y range widened by 8 pixels and within 104 pixels of a
        // goal line moves out to 104 pixels; the spot is then kept 8 pixels inside the pitch.
        int depth = (pitchWidth >> 3) + 8 << 8;
        int top = boxLow - 8 << 8;
        int bottom = boxHigh + 8 << 8;
        // the free kick is taken from outside the boxes
        if (y > top && y < bottom) {
            if (x < depth) {
                x = depth;
            } else if (x > (pitchWidth << 8) - depth) {
                x = (pitchWidth << 8) - depth;
            }
        }
        startRestart(5, fouled, clamp(x, 2048, (pitchWidth - 8) << 8), clamp(y, 2048, (pitchHeight - 8) << 8), "FOUL");
        // setupRestart runs 41 ticks later instead of 31.
        modeTimer = -10;
    }

    // ---------------------------------------------------------------- the shoot-out

    private void penaltyLogic() {
        // Before the kick the human nudges penAim with left/right, clamped to -1..1, and shoots
        // with fire after 6 ticks in state 0; the computer takes the centre one time in five, else
        // either side equally.
        if (!penKicked) {
            passTarget = null;
            if (kickPending) {
                return;
            }
            setPieceTicks++;
            if (kicker.team == humanTeam) {
                if (engine.leftPressed) {
                    engine.leftPressed = false;
                    penAim = penAim > -1 ? penAim - 1 : -1;
                }
                if (engine.rightPressed) {
                    engine.rightPressed = false;
                    penAim = penAim < 1 ? penAim + 1 : 1;
                }
                if (engine.firePressed) {
                    engine.firePressed = false;
                    if (setPieceTicks > 6 && kicker.state == 0) {
                        launchPenalty();
                    }
                }
            } else if (setPieceTicks > cpuDelay && kicker.state == 0) {
                penAim = engine.nextInt(5) == 0 ? 0 : engine.nextInt(2) * 2 - 1;
                launchPenalty();
            }
            return;
        }
        // modeTimer restarted at 0 in launchPenalty, and goal sets goalRelease 30 ticks after the
        // goal.
        if (goalEvent != 0 && modeTimer == goalRelease) {
            engine.onMatchEvent(goalEvent, false);
            goalEvent = 0;
        }
        if (!penDone) {
            if (active != null) {
                // a catch: claimBall sends the save, as Player does for a punch
                penDone = true;
            } else if (modeTimer > 20 && dist(ballVx, ballVy) < 128) {
                penDone = true;
                penaltyFlag = true;
            }
        }
    }

    private void launchPenalty() {
        kickTargetX = penGoalX << 8;
        // On an 80-pixel goal, penAim × 32 pixels off centre plus -4..4 at random; precedence
        // shifts the whole sum. shoot adds its own error later.
        kickTargetY = (pitchHeight << 7) + (penAim * ((goalWidth >> 1) - 8) + engine.nextInt(9) - 4 << 8);
        ballAimed = true;
        kickPending = true;
        runUpTicks = 0;
        modeTimer = 0;
        kicker.setState(20);
    }

    // ---------------------------------------------------------------- the ball

    /**
     * Sends the ball from where it is toward tx, ty (8.8): power is its speed in 8.8 pixels a tick,
     * spin 0 none, 1 curls it one way, 2 the other, lift its upward speed (8.8 a tick), shot marks it
     * as a shot at the goal it heads for. The player who had the ball becomes previousPlayer.
     */
    public void kickBall(int tx, int ty, int power, int spin, int lift, boolean shot) {
        int dx = tx - ballX;
        int dy = ty - ballY;
        int d = dist(dx, dy);
        if (d == 0) {
            d = 1;
        }
        // dx / d is about 256 times the unit vector's x (d is in pixels), so the product with
        // power stays 8.8 after >> 8. A target 100 pixels along x at power 2560: 25600 / 100 ×
        // 2560 >> 8 = 2560, 10 pixels a tick.
        ballVx = dx / d * power >> 8;
        ballVy = dy / d * power >> 8;
        ballVxSaved = ballVx;
        ballVySaved = ballVy;
        ballVz = lift;
        // A ball kicked out of a keeper's hands starts 6 pixels up.
        if (ballZ > HELD) {
            ballZ = 6 << 8;
        }
        ballGrounded = lift == 0 && ballZ == 0;
        this.spin = spin == 1 ? 1 : spin == 2 ? -1 : 0;
        spinTicks = 24;
        if (active != null) {
            previousPlayer = active;
            lastKicker = active;
        }
        kickCooldown = 8;
        active = null;
        bounceStep = 0;
        bounceFalling = false;
        dribbleOffsetX = 0;
        dribbleOffsetY = 0;
        possessionTicks = 0;
        ballDeflected = false;
        shotInFlight = shot;
        ballDirCode = 0;
        if (shot) {
            // Targets in the left half mean team A's goal (1), otherwise team B's (2).
            ballDirCode = tx < pitchWidth << 7 ? 1 : 2;
            shotTargetY = ty;
        }
        if (!ballPlayed && mode == M_PLAY) {
            // the first kick after a stoppage: the clock runs again
            ballPlayed = true;
            engine.onMatchEvent(35, false);
        }
    }

    /**
     * Credits p with the kick even when he is not the carrier, as for a header or a loose ball: a
     * different carrier is dropped first, so kickBall cannot credit him instead.
     */
    private void kickFrom(Player p, int tx, int ty, int power, int spin, int lift, boolean shot) {
        if (active != p) {
            active = null;
        }
        previousPlayer = p;
        lastKicker = p;
        kickBall(tx, ty, power, spin, lift, shot);
        previousPlayer = p;
        lastKicker = p;
    }

    private void pass(Player p, int tx, int ty) {
        int d = dist(tx - ballX, ty - ballY);
        // d / 28 plus 2.5 pixels a tick, at most 12. At 100 pixels: 914 + 640 = 1554, about 6
        // pixels a tick, which grass friction then slows.
        int power = d * 256 / 28 + 640;
        if (power > 12 << 8) {
            power = 12 << 8;
        }
        kickFrom(p, tx, ty, power, 0, 0, false);
    }

    private void lob(Player p, int tx, int ty, int spin) {
        int d = dist(tx - ballX, ty - ballY);
        // At 240 pixels: speed 10, 24 ticks in the air, lift 64 × 240 / 10 / 2 = 768, 3 pixels a
        // tick up.
        int speed = 6 + d / 60;
        if (speed > 10) {
            speed = 10;
        }
        // in the air for d / speed ticks: up with half of gravity times that
        int lift = GRAVITY * d / speed / 2;
        kickFrom(p, tx, ty, speed << 8, spin, lift, false);
    }

    private void shoot(Player p, int ty, int speed, int liftRange, int spin) {
        int gx = p.team == teamA ? pitchWidth << 8 : 0;
        // Error grows with distance and lack of skill: 180 pixels out at skill 70 gives 20 + 5 =
        // 25, so ty moves by up to 25 pixels either way. Lift is random below liftRange held to
        // 1..900.
        int err = dist(gx - ballX, (pitchHeight << 7) - ballY) / 9 + (100 - p.skill) / 6;
        ty += engine.nextInt(err * 2 + 1) - err << 8;
        int lift = engine.nextInt(liftRange < 1 ? 1 : liftRange > 900 ? 900 : liftRange);
        kickFrom(p, gx, ty, speed << 8, spin, lift, true);
    }

    /**
     * Gives p the ball. Without force a knocked-down player, a ball too high for him, a keeper
     * outside his box, or the kicker just after his kick cannot have it. A keeper holds it.
     */
    public boolean claimBall(Player p, boolean force) {
        if (p == null || !p.visible || p.state >= 13 && p.state <= 16 || active == p) {
            return false;
        }
        // A held ball counts as on the ground for these height checks.
        int z = ballZ > HELD ? 0 : ballZ;
        if (!force) {
            // Without force, only a ball in open play can be claimed.
            if (mode != M_PLAY && mode != M_PEN || playMode != 3) {
                return false;
            }
            if (p.goalkeeper == 1) {
                if (!inOwnBox(p, ballX, ballY) || z > 40 << 8) {
                    return false;
                }
            } else if (z > 16 << 8 || mode == M_PEN) {
                return false;
            }
            if (p == lastKicker && kickCooldown > 0) {
                return false;
            }
        }
        // A keeper taking an opponent's shot makes a save, reported as event 22/23.
        boolean save = shotInFlight && p.goalkeeper == 1 && previousPlayer != null && previousPlayer.team != p.team;
        active = p;
        previousPlayer = p;
        passReceiver = null;
        stopBall();
        possessionTicks = 0;
        carryTicks = 0;
        ballPlayed = true;
        if (p.goalkeeper == 1) {
            p.stance = 2;
            ballGrounded = false;
            // Four screen heights in 8.8, above HELD for any screen over 25 pixels tall, so paint
            // hides the ball while he holds it.
            ballZ = engine.height << 10;
            if (save) {
                engine.onMatchEvent(p.team == teamA ? 22 : 23, true);
            }
            // In a shoot-out a catch ends the kick; in a match the hold becomes a set piece
            // (playMode 2) with receivers and a computer delay of 35..59 ticks.
            if (mode == M_PEN) {
                playMode = 0;
            } else if (mode == M_PLAY) {
                playMode = 2;
                restricted = true;
                kicker = p;
                kickPending = false;
                setPieceTicks = 0;
                cpuDelay = 35 + engine.nextInt(25);
                buildReceivers(p, false);
                passIndex = receiverCount >> 1;
                clearFlags();
            }
        }
        return true;
    }

    private boolean inOwnBox(Player p, int x, int y) {
        // pitchWidth << 5 is pitchWidth / 8 in 8.8, the box depth; the box reaches NET_DEPTH
        // pixels behind the line so a ball in the goal mouth counts.
        int depth = pitchWidth << 5;
        if (y < boxLow << 8 || y > boxHigh << 8) {
            return false;
        }
        if (p.team == teamA) {
            return x > -(NET_DEPTH << 8) && x < depth;
        }
        return x > (pitchWidth << 8) - depth && x < (pitchWidth + NET_DEPTH) << 8;
    }

    private void updateBall() {
        if (active != null) {
            // In open play the ball rides at the carrier's dribble offset and can be carried over
            // a line; a keeper holding it otherwise keeps it at his position, and any other
            // holder, such as a set-piece taker, leaves it where it lies.
            if (mode == M_PLAY && playMode == 3) {
                ballX = active.posX + (dribbleOffsetX << 8);
                ballY = active.posY + (dribbleOffsetY << 8);
                checkLines();
            } else if (active.goalkeeper == 1) {
                ballX = active.posX;
                ballY = active.posY;
            }
            ballVx = 0;
            ballVy = 0;
            return;
        }
        // At full time a loose ball freezes.
        if (mode == M_END) {
            return;
        }
        // A ball nobody holds but still at the held height drops to the grass.
        if (ballZ > HELD) {
            ballZ = 0;
            ballGrounded = true;
        }
        // A punch pops the ball up at 2 pixels a tick, ends its curl and settles a shoot-out kick.
        if (ballDeflected) {
            ballDeflected = false;
            if (mode == M_PEN) {
                penDone = true;
            }
            ballVz = 2 << 8;
            ballGrounded = false;
            spinTicks = 0;
        }
        if (spinTicks > 0 && spin != 0) {
            spinTicks--;
            // Curl adds the struck velocity turned 90 degrees, times spin, over 128: struck at 20
            // pixels a tick (5120) it gains 40 a tick sideways, 960 (3.75 pixels a tick) over 24
            // ticks while airborne, where the saved velocity does not decay.
            ballVx += -ballVySaved * spin >> 7;
            ballVy += ballVxSaved * spin >> 7;
        }
        if (!ballGrounded) {
            ballVz -= GRAVITY;
            ballZ += ballVz;
            if (ballZ <= 0) {
                ballZ = 0;
                // Landing faster than 1.25 pixels a tick bounces back at 45% and loses 1/8 of its
                // ground speed; a slower landing settles and rolls.
                if (ballVz < -320) {
                    ballVz = -ballVz * 45 / 100;
                    ballVx = ballVx * 7 / 8;
                    ballVy = ballVy * 7 / 8;
                } else {
                    ballVz = 0;
                    ballGrounded = true;
                }
            }
            // Air drag is 1/256 of the speed per tick, grass 1/32: a ball rolling at 8 pixels a
            // tick loses 0.25 on its first tick.
            ballVx -= ballVx >> 8;
            ballVy -= ballVy >> 8;
        } else {
            ballVx -= ballVx >> 5;
            ballVy -= ballVy >> 5;
            ballVxSaved -= ballVxSaved >> 5;
            ballVySaved -= ballVySaved >> 5;
        }
        // Below 24 (under 0.1 pixel a tick) on both axes the ball stops.
        if (ballVx > -24 && ballVx < 24 && ballVy > -24 && ballVy < 24) {
            ballVx = 0;
            ballVy = 0;
        }
        int speed = Math.max(Math.abs(ballVx), Math.abs(ballVy));
        // Substeps keep each move to 8 pixels or less so touches (10 pixels) and line checks catch
        // fast balls: at 20 pixels a tick, 3 steps of about 6.7. Any remainder of the division is
        // lost.
        int steps = 1 + speed / (8 << 8);
        for (int s = 0; s < steps; s++) {
            ballX += ballVx / steps;
            ballY += ballVy / steps;
            if (mode == M_GOAL) {
                holdInNet();
            } else if (mode == M_PLAY || mode == M_PEN) {
                if (checkLines()) {
                    return;
                }
                // A touch or a line crossing ends the tick's movement.
                if (mode == M_PLAY && playMode == 3 && touches()) {
                    return;
                }
                if (mode == M_PEN && playMode == 3 && !penDone) {
                    Player gk = penGoalX == 0 ? teamA[0] : teamB[0];
                    // In the shoot-out the keeper takes a ball within 12 pixels of him that is
                    // under the bar.
                    if (dist(ballX - gk.posX, ballY - gk.posY) < 12 && ballZ < CROSSBAR) {
                        claimBall(gk, false);
                        return;
                    }
                }
            } else if (mode == M_OUT) {
                // During a restart's pause the ball slows by 1/8 per substep.
                ballVx -= ballVx >> 3;
                ballVy -= ballVy >> 3;
            }
        }
        if (shotInFlight && Math.abs(ballVx) < 3 << 8) {
            shotInFlight = false;
        }
        if (!shotInFlight) {
            ballDirCode = 0;
            // An ordinary ball struck faster than 5 pixels a tick can also mark a goal as
            // threatened: cy is where it crosses that goal's line, and only a ball from the team
            // attacking that goal counts.
            if (previousPlayer != null && Math.abs(ballVx) > 5 << 8) {
                // a hard ball toward a goal from the attacking side also wakes the keeper
                int gx = ballVx < 0 ? 0 : pitchWidth << 8;
                int t = (gx - ballX) / (ballVx >> 8);
                int cy = ballY + (ballVy >> 8) * t;
                int off = Math.abs((cy >> 8) - (pitchHeight >> 1));
                boolean attacker = ballVx < 0 ? previousPlayer.team == teamB : previousPlayer.team == teamA;
                if (attacker && t < 40 && off < goalWidth) {
                    ballDirCode = ballVx < 0 ? 1 : 2;
                    shotTargetY = cy;
                }
            }
        } else {
            ballDirCode = ballVx < 0 ? 1 : 2;
        }
    }

    /**
     * During a goal's pause the ball stays in the net: it rebounds at a quarter speed 2 pixels
     * short of the back and sides and is kept 2 pixels under the bar.
     */
    private void holdInNet() {
        int x = ballX >> 8;
        int y = ballY >> 8;
        int half = goalWidth >> 1;
        int cy = pitchHeight >> 1;
        if (x < 0 || x > pitchWidth) {
            if (x < -NET_DEPTH + 2 || x > pitchWidth + NET_DEPTH - 2) {
                ballVx = -ballVx / 4;
                ballX = (x < 0 ? -NET_DEPTH + 2 : pitchWidth + NET_DEPTH - 2) << 8;
            }
            if (y < cy - half + 2 || y > cy + half - 2) {
                ballVy = -ballVy / 4;
                ballY = clamp(ballY, cy - half + 2 << 8, cy + half - 2 << 8);
            }
            if (ballZ > CROSSBAR - 512) {
                ballZ = CROSSBAR - 512;
                ballVz = 0;
            }
        }
    }

    /** Ends play when the ball has left the pitch; true if it has. */
    private boolean checkLines() {
        int x = ballX >> 8;
        int y = ballY >> 8;
        if (x >= 0 && x <= pitchWidth && y >= 0 && y <= pitchHeight) {
            return false;
        }
        // Whoever has the ball, or else the last to touch it, decides between corner and goal kick
        // and who throws in.
        Player last = active != null ? active : previousPlayer;
        int z = ballZ > HELD ? 0 : ballZ;
        if (x < 0 || x > pitchWidth) {
            boolean endA = x < 0;
            // Within 40 pixels of the middle on an 80-pixel goal and under the bar: a goal for the
            // team attacking that end.
            boolean inGoal = Math.abs(y - (pitchHeight >> 1)) < goalWidth >> 1 && z < CROSSBAR;
            if (inGoal) {
                goal(endA ? teamB : teamA);
                return true;
            }
            if (mode == M_PEN) {
                missPenalty();
                return true;
            }
            Player[] defenders = endA ? teamA : teamB;
            if (last != null && last.team == defenders) {
                // The corner spot is 3 pixels in from the corner on the side the ball went out.
                int cx = endA ? 3 : pitchWidth - 3;
                int cy = y < pitchHeight >> 1 ? 3 : pitchHeight - 3;
                startRestart(endA ? 13 : 14, endA ? teamB : teamA, cx << 8, cy << 8, "CORNER");
            } else {
                // Taken pitchWidth / 16 (48 pixels) out and 40 pixels off centre on the side the
                // ball went out.
                int gx = endA ? pitchWidth / 16 : pitchWidth - pitchWidth / 16;
                int gy = (pitchHeight >> 1) + (y < pitchHeight >> 1 ? -40 : 40);
                startRestart(3, defenders, gx << 8, gy << 8, "GOAL KICK");
            }
            return true;
        }
        if (mode == M_PEN) {
            missPenalty();
            return true;
        }
        // The throw goes to the side that did not touch it last, or team A when no toucher is
        // known; it is taken on the touchline with x kept 8 pixels from each corner.
        Player[] team = last != null && last.team == teamA ? teamB : teamA;
        startRestart(7, team, clamp(x, 8, pitchWidth - 8) << 8, (y < 0 ? 0 : pitchHeight) << 8, "THROW-IN");
        return true;
    }

    private void missPenalty() {
        // Only the first end of a kick sets penaltyFlag, so a ball already saved is not marked
        // missed too.
        if (!penDone) {
            penDone = true;
            penaltyFlag = true;
        }
        ballVx = 0;
        ballVy = 0;
        playMode = 0;
    }

    private void goal(Player[] scorers) {
        // In a shoot-out the first result stands, and the release event comes from penaltyLogic 30
        // ticks later without leaving M_PEN.
        if (mode == M_PEN) {
            if (penDone) {
                return;
            }
            penDone = true;
            playMode = 0;
        }
        if (scorers == teamA) {
            goalsA++;
        } else {
            goalsB++;
        }
        goalEvent = scorers == teamA ? 20 : 21;
        engine.onMatchEvent(goalEvent, true);
        concededTeam = scorers == teamA ? teamB : teamA;
        active = null;
        shotInFlight = false;
        ballDirCode = 0;
        kickPending = false;
        passTarget = null;
        if (mode == M_PEN) {
            goalRelease = modeTimer + 30;
            return;
        }
        mode = M_GOAL;
        modeTimer = 0;
        playMode = 0;
        restricted = true;
        clearFlags();
        for (int i = 0; i < 2 * teamSize; i++) {
            Player p = i < teamSize ? teamA[i] : teamB[i - teamSize];
            if (p.state == 32) {
                // a keeper still diving would punch the ball out of the net
                p.setState(0);
            }
            // Scorers take state 9 and the conceding side 8; stepGame kicks off at tick 63.
            p.setState(p.team == scorers ? 9 : 8);
        }
    }

    /** A loose ball meets a player: he controls it with his feet or chest, or heads it. */
    private boolean touches() {
        // Only the nearest player who can play the ball is tested; if he cannot take it, nobody
        // else does on this substep. Players knocked down (13..16), sliding (3), heading (18),
        // kicking (5) or diving (32) are skipped, as is a kicker in his cooldown.
        Player best = null;
        int bestD = 0x7fffffff;
        for (int i = 0; i < 2 * teamSize; i++) {
            Player p = i < teamSize ? teamA[i] : teamB[i - teamSize];
            if (!p.visible || p.state >= 13 && p.state <= 16 || p.state == 3 || p.state == 18
                    || p.state == 5 || p.state == 32 || p == lastKicker && kickCooldown > 0) {
                continue;
            }
            int d = dist(ballX - p.posX, ballY - p.posY);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        if (best == null) {
            return false;
        }
        Player p = best;
        int z = ballZ;
        if (p.goalkeeper == 1) {
            // A keeper reaches 12 pixels and 40 high; outside his box he cannot hold it and clears
            // it 300 pixels upfield when it is below 8 pixels.
            if (bestD < 12 && z < 40 << 8) {
                if (inOwnBox(p, ballX, ballY)) {
                    return claimBall(p, false);
                }
                if (z < 8 << 8) {
                    // outside his box the keeper clears it upfield
                    lob(p, p.team == teamA ? ballX + (300 << 8) : ballX - (300 << 8), ballY, 0);
                    return true;
                }
            }
            return false;
        }
        if (bestD >= 10) {
            return false;
        }
        // Outfielders reach 10 pixels: the feet below 6 pixels high, the chest (state 2) at 6..16,
        // and the head for a falling ball up to 36 pixels unless he is in state 17.
        if (z < 6 << 8) {
            return claimBall(p, false);
        }
        if (z < 16 << 8) {
            if (claimBall(p, false)) {
                p.setState(2);
                return true;
            }
            return false;
        }
        if (z < 36 << 8 && ballVz <= 0 && p.state != 17) {
            p.setState(18);
            header(p);
            return true;
        }
        return false;
    }

    /**
     * Within 180 pixels of the goal he attacks, a header is a shot at 9 pixels a tick with lift
     * 128 at a random spot across the goal; otherwise it is lobbed to a mate picked as the
     * computer picks passes, or 200 pixels upfield when none qualifies.
     */
    private void header(Player p) {
        int gx = p.team == teamA ? pitchWidth << 8 : 0;
        int d = dist(gx - p.posX, (pitchHeight << 7) - p.posY);
        if (d < 180) {
            int ty = (pitchHeight << 7) + (engine.nextInt(goalWidth) - (goalWidth >> 1) << 8);
            kickFrom(p, gx, ty, 9 << 8, 0, 128, true);
            return;
        }
        Player r = cpuPassTarget(p);
        if (r != null) {
            passReceiver = r;
            lob(p, r.posX, r.posY, 0);
        } else {
            lob(p, p.posX + (p.team == teamA ? 200 << 8 : -200 << 8), p.posY, 0);
        }
    }

    // ---------------------------------------------------------------- helpers

    private Player nearestOutfield(Player[] team, int x, int y, Player skip) {
        // Starting from index 1 means the result is not null even when every outfield player is
        // skipped.
        Player best = team[1];
        int bestD = 0x7fffffff;
        for (int i = 1; i < teamSize; i++) {
            Player p = team[i];
            if (p == skip || p.state >= 13 && p.state <= 16) {
                continue;
            }
            int d = dist(p.posX - x, p.posY - y);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Distance in pixels between two 8.8 points given as a difference. */
    private int dist(int dx, int dy) {
        // Both differences are truncated to whole pixels first.
        return approxDistance(dx >> 8, dy >> 8);
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** The larger of |dx| and |dy| plus 3/8 of the smaller: within about 7% of the distance. */
    public int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // (3, 4) gives 4 + 1 = 5; (100, 100) gives 137 against a true 141.
        return dx > dy ? dx + (dy * 3 >> 3) : dy + (dx * 3 >> 3);
    }

    /** The one of the eight directions (see Player.move) nearest to the vector dx, dy. */
    public static int directionOf(int dx, int dy) {
        // A zero vector passes every test below and returns 5.
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // 12 / 5 is close to tan(67.5 degrees)
        if ((long) ax * 5 > (long) ay * 12) {
            return dx < 0 ? 0 : 3;
        }
        if ((long) ay * 5 > (long) ax * 12) {
            return dy < 0 ? 6 : 7;
        }
        if (dx < 0) {
            return dy < 0 ? 1 : 2;
        }
        return dy < 0 ? 4 : 5;
    }

    public static int mirrorDirection(int d) {
        return MIRROR[d & 7];
    }

    /** One step of 45 degrees from last toward target, the shorter way round. */
    public int adjustDirection(int target, int last) {
        int diff = RING_POS[target & 7] - RING_POS[last & 7] & 7;
        if (diff == 0) {
            return target;
        }
        // diff 1..4 steps forward in RING, 5..7 back, so a 180-degree turn goes forward: from 0
        // toward 3 it steps to 1. From 0 toward 2, diff 7, one step back reaches 2.
        return RING[RING_POS[last & 7] + (diff <= 4 ? 1 : 7) & 7];
    }

    /**
     * True when the turn from heading oldDir to heading newDir is sharp (135 degrees or more) for p
     * carrying the ball: he turns with the ball (Player state 6), and a tackle from behind him fails.
     */
    public boolean isSharpTurn(int newDir, int oldDir, Player p) {
        int diff = RING_POS[newDir & 7] - RING_POS[oldDir & 7] & 7;
        // diff 3..5 is 135..225 degrees either way; only the current carrier counts.
        return p == active && diff >= 3 && diff <= 5;
    }

    /** Projects pitch pixel x, y to screenX/screenY; fromView makes them relative to the camera. */
    public void setScreenPos(int x, int y, boolean fromView) {
        // Adding pitchHeight keeps x - y non-negative over the pitch: (0, 480) maps to 0 and (768,
        // 0) to 1248. Larger x + y lands lower on screen.
        screenX = x - y + pitchHeight;
        screenY = x + y >> 1;
        if (fromView) {
            screenX -= viewX;
            screenY -= viewY;
        }
    }

    /** Kicks up a grain of dust behind a running player (moved by dx, dy this tick). */
    public void spawnDust(int x, int y, int dx, int dy) {
        // One tick in four, against the runner's motion with up to a quarter pixel of random
        // drift.
        if ((tick & 3) != 0) {
            return;
        }
        addParticle(x, y, -dx / 4 + engine.nextInt(129) - 64, -dy / 4 + engine.nextInt(129) - 64, 96, 0xC8B478);
    }

    /** Throws up bits of turf along a slide tackle from oldX, oldY to x, y at the given step. */
    public void spawnSparks(int x, int y, int oldX, int oldY, int step) {
        for (int i = 0; i < 2; i++) {
            addParticle(x, y, (x - oldX) / 2 + engine.nextInt(257) - 128, (y - oldY) / 2 + engine.nextInt(257) - 128,
                    256 + step * 32, i == 0 ? 0x7CCB5C : 0x5A3A1A);
        }
    }

    private void addParticle(int x, int y, int vx, int vy, int vz, int color) {
        int i = nextPart;
        // Overwrites the oldest slot once all 16 are used; each particle lives 10 ticks.
        nextPart = nextPart + 1 & 15;
        partX[i] = x;
        partY[i] = y;
        partZ[i] = 0;
        partVx[i] = vx;
        partVy[i] = vy;
        partVz[i] = vz;
        partLife[i] = 10;
        partColor[i] = color;
    }

    private void updateParticles() {
        for (int i = 0; i < 16; i++) {
            if (partLife[i] > 0) {
                partLife[i]--;
                partX[i] += partVx[i];
                partY[i] += partVy[i];
                partZ[i] += partVz[i];
                partVz[i] -= GRAVITY;
                // Landed particles stop falling but keep drifting until their life runs out.
                if (partZ[i] < 0) {
                    partZ[i] = 0;
                    partVz[i] = 0;
                }
            }
        }
    }

    private void updateCamera() {
        int x = ballX >> 8;
        int y = ballY >> 8;
        int z = ballZ > HELD ? 0 : ballZ >> 8;
        // At full time after tick 40 the camera heads for the middle of the top touchline.
        if (mode == M_END && modeTimer > 40) {
            x = pitchWidth >> 1;
            y = 0;
            z = 0;
        }
        setScreenPos(x, y, false);
        int tx = screenX - (engine.width >> 1);
        // A raised ball lifts the view with it; the target sits 10 pixels below centring on the
        // ball.
        int ty = screenY - z - (engine.height >> 1) + 10;
        // Closes a quarter of the gap each tick: a 100-pixel gap is under 25 after five ticks.
        viewX += (tx - viewX) / 4;
        viewY += (ty - viewY) / 4;
    }

    /**
     * Jumps to the ball without easing, after a set-up has moved it.
     */
    private void snapCamera() {
        setScreenPos(ballX >> 8, ballY >> 8, false);
        viewX = screenX - (engine.width >> 1);
        viewY = screenY - (engine.height >> 1) + 10;
    }

    // ---------------------------------------------------------------- drawing

    public void paint(Graphics g) {
        int w = engine.width;
        int h = engine.height;
        g.setClip(0, 0, w, h);
        // The background is cleared first, even before startMatch.
        g.setColor(0x2A6A2A);
        g.fillRect(0, 0, w, h);
        if (teamA == null) {
            return;
        }
        drawPitch(g);
        if (imgEntry != null) {
            setScreenPos(pitchWidth >> 1, -8, true);
            g.drawImage(imgEntry, screenX - (imgEntry.getWidth() >> 1), screenY - imgEntry.getHeight(), 20);
        }
        drawGoal(g, 0, -NET_DEPTH);
        drawGoal(g, pitchWidth, pitchWidth + NET_DEPTH);

        int n = 0;
        // Teams interleaved, then an insertion sort on x + y orders them far to near so nearer
        // players draw over farther ones.
        for (int i = 0; i < teamSize; i++) {
            order[n++] = teamA[i];
            order[n++] = teamB[i];
        }
        for (int i = 1; i < n; i++) {
            Player p = order[i];
            int k = p.posX + p.posY;
            int j = i;
            while (j > 0 && order[j - 1].posX + order[j - 1].posY > k) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = p;
        }
        for (int i = 0; i < n; i++) {
            // Each player's draw starts from the full-screen clip.
            g.setClip(0, 0, w, h);
            order[i].draw(g, viewX, viewY, true);
        }
        g.setClip(0, 0, w, h);
        // A held ball gets neither shadow nor ball.
        boolean ballShown = ballZ <= HELD;
        setScreenPos(ballX >> 8, ballY >> 8, true);
        int bsx = screenX;
        int bsy = screenY;
        if (ballShown) {
            g.setColor(0x1F5F1F);
            // The shadow sits at the ball's ground point; drawBall lifts the ball by its height.
            g.fillRect(bsx - 2, bsy - 1, 5, 3);
        }
        int ballDepth = ballX + ballY;
        boolean ballDrawn = !ballShown;
        // The second pass draws the ball just before the first player nearer the viewer than it,
        // so nearer players cover it and farther ones lie behind it.
        for (int i = 0; i < n; i++) {
            Player p = order[i];
            if (!ballDrawn && p.posX + p.posY > ballDepth) {
                drawBall(g, bsx, bsy);
                ballDrawn = true;
            }
            g.setClip(0, 0, w, h);
            p.draw(g, viewX, viewY, false);
        }
        g.setClip(0, 0, w, h);
        if (!ballDrawn) {
            drawBall(g, bsx, bsy);
        }
        for (int i = 0; i < 16; i++) {
            if (partLife[i] > 0) {
                setScreenPos(partX[i] >> 8, partY[i] >> 8, true);
                g.setColor(partColor[i]);
                // Drawn above their ground spot by their height.
                g.fillRect(screenX, screenY - (partZ[i] >> 8), 2, 2);
            }
        }
        // A cross marks the human's shoot-out aim on the goal line.
        if (mode == M_PEN && !penKicked && kicker != null && kicker.team == humanTeam) {
            int ty = (pitchHeight >> 1) + penAim * ((goalWidth >> 1) - 8);
            setScreenPos(penGoalX, ty, true);
            g.setColor(0xFFDF4C);
            g.drawLine(screenX - 4, screenY - 14, screenX + 4, screenY - 6);
            g.drawLine(screenX - 4, screenY - 6, screenX + 4, screenY - 14);
        }
        if (bannerTicks > 0 && banner != null) {
            int tw = engine.textWidth(banner);
            int y = engine.fontHeight + 8;
            g.setColor(0);
            // Banner text centred on a black box one line below the top edge.
            g.fillRect((w - tw >> 1) - 4, y - 2, tw + 8, engine.fontHeight + 4);
            engine.drawText(g, banner, w - tw >> 1, y, 20);
        }
    }

    private void drawBall(Graphics g, int x, int y) {
        int z = ballZ >> 8;
        g.setColor(0xFFFFFF);
        g.fillArc(x - 2, y - z - 4, 5, 5, 0, 360);
        g.setColor(0);
        g.drawArc(x - 2, y - z - 4, 5, 5, 0, 360);
    }

    /**
     * The projected rectangle is a parallelogram, drawn as two triangles split along a diagonal.
     */
    private void fillQuad(Graphics g, int x0, int y0, int x1, int y1) {
        setScreenPos(x0, y0, true);
        int ax = screenX;
        int ay = screenY;
        setScreenPos(x1, y0, true);
        int bx = screenX;
        int by = screenY;
        setScreenPos(x1, y1, true);
        int cx = screenX;
        int cy = screenY;
        setScreenPos(x0, y1, true);
        g.fillTriangle(ax, ay, bx, by, cx, cy);
        g.fillTriangle(ax, ay, cx, cy, screenX, screenY);
    }

    private void line(Graphics g, int x0, int y0, int x1, int y1) {
        setScreenPos(x0, y0, true);
        int ax = screenX;
        int ay = screenY;
        setScreenPos(x1, y1, true);
        g.drawLine(ax, ay, screenX, screenY);
    }

    private void rect(Graphics g, int x0, int y0, int x1, int y1) {
        line(g, x0, y0, x1, y0);
        line(g, x1, y0, x1, y1);
        line(g, x1, y1, x0, y1);
        line(g, x0, y1, x0, y0);
    }

    private void drawPitch(Graphics g) {
        int pw = pitchWidth;
        int ph = pitchHeight;
        g.setColor(0x3C963C);
        // The grass reaches 24 pixels beyond the lines.
        fillQuad(g, -24, -24, pw + 24, ph + 24);
        if (pitchStyle == 0) {
            g.setColor(0x46A446);
            // Six lighter stripes, every other twelfth of the length.
            for (int i = 0; i < 12; i += 2) {
                fillQuad(g, pw * i / 12, 0, pw * (i + 1) / 12, ph);
            }
        }
        g.setColor(0xF0F0F0);
        rect(g, 0, 0, pw, ph);
        line(g, pw >> 1, 0, pw >> 1, ph);
        int depth = pw >> 3;
        rect(g, 0, boxLow, depth, boxHigh);
        rect(g, pw - depth, boxLow, pw, boxHigh);
        // Six-yard boxes are a third of the box depth (32 pixels) deep and 80 pixels either side
        // of the middle on a 480 pitch.
        int small = ph / 6;
        rect(g, 0, (ph >> 1) - small, depth / 3, (ph >> 1) + small);
        rect(g, pw - depth / 3, (ph >> 1) - small, pw, (ph >> 1) + small);
        // Radius ph / 8, 60 pixels.
        int r = ph / 8;
        int px = (pw >> 1) + r;
        int py = ph >> 1;
        // the centre circle as 24 chords; cos and sin of 15-degree steps, times 64
        int[] cos = {64, 62, 55, 45, 32, 17, 0, -17, -32, -45, -55, -62, -64, -62, -55, -45, -32, -17, 0, 17, 32, 45, 55, 62};
        for (int i = 1; i <= 24; i++) {
            int c = cos[i % 24];
            // sin is read 18 steps (270 degrees) on, since cos(a + 270°) = sin a. The chords start
            // at the circle's rightmost point and the 24th returns there.
            int s = cos[(i + 18) % 24];
            int nx = (pw >> 1) + r * c / 64;
            int ny = (ph >> 1) + r * s / 64;
            line(g, px, py, nx, ny);
            px = nx;
            py = ny;
        }
        setScreenPos(pw >> 1, ph >> 1, true);
        g.fillRect(screenX - 1, screenY - 1, 3, 2);
        // Penalty spots 11% of the length from each goal line, where setupPenalty puts the ball.
        setScreenPos(pw * 11 / 100, ph >> 1, true);
        g.fillRect(screenX - 1, screenY - 1, 3, 2);
        setScreenPos(pw - pw * 11 / 100, ph >> 1, true);
        g.fillRect(screenX - 1, screenY - 1, 3, 2);
    }

    /**
     * Draws the net's back and sides on the grass, five uprights 6 pixels short of the bar's
     * height joined by a line, then the posts and crossbar, the posts two pixels thick.
     */
    private void drawGoal(Graphics g, int x, int backX) {
        int half = goalWidth >> 1;
        int y0 = (pitchHeight >> 1) - half;
        int y1 = (pitchHeight >> 1) + half;
        int bar = CROSSBAR >> 8;
        g.setColor(0xB0B0B0);
        line(g, backX, y0, backX, y1);
        line(g, x, y0, backX, y0);
        line(g, x, y1, backX, y1);
        for (int i = 0; i <= 4; i++) {
            int y = y0 + (y1 - y0) * i / 4;
            setScreenPos(backX, y, true);
            g.drawLine(screenX, screenY, screenX, screenY - bar + 6);
        }
        setScreenPos(backX, y0, true);
        int ax = screenX;
        int ay = screenY - bar + 6;
        setScreenPos(backX, y1, true);
        g.drawLine(ax, ay, screenX, screenY - bar + 6);
        g.setColor(0xFFFFFF);
        setScreenPos(x, y0, true);
        int p0x = screenX;
        int p0y = screenY;
        setScreenPos(x, y1, true);
        g.drawLine(p0x, p0y, p0x, p0y - bar);
        g.drawLine(screenX, screenY, screenX, screenY - bar);
        g.drawLine(p0x, p0y - bar, screenX, screenY - bar);
        g.drawLine(p0x + 1, p0y, p0x + 1, p0y - bar);
        g.drawLine(screenX + 1, screenY, screenX + 1, screenY - bar);
    }
}
