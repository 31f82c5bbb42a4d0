/*
 * Simulates one footballer, either a goalkeeper or an outfield player, on a shared MatchScene:
 * each tick update() recomputes a formation home, runs the branch for the current numeric state,
 * moves the player and finally packs a sprite frame, and draw() later renders that frame.
 * setState() is the single entry for transitions; it can refuse a change, picks animation clips
 * and lengths, and often rolls on match.engine.nextInt. Ball position, height, velocity,
 * possession (match.active), pass receivers and foul bookkeeping all live in MatchScene, and this
 * class both reads and writes them. Positions, targets and offsets are 8.8 fixed point, so a pitch
 * unit is 256, and directions are codes 0 to 7 whose vectors are defined by move().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player {
  /**
   * Owning scene: holds both teams, the ball, input flags and the random source (engine.nextInt)
   * used for every roll in this class.
   */
  private MatchScene match;
  /**
   * Position in 8.8 fixed point; targets are clamped to 0..pitchWidth << 8 and 0..pitchHeight <<
   * 8, but the position itself is not clamped.
   */
  public int posX;
  public int posY;
  // draw offset relative to the position, in 8.8 fixed point
  public int offsetX;
  public int offsetY;
  /**
   * Walk destination in 8.8 fixed point, normally set by resolveTarget(); a CPU carrier in
   * playMode 3 reuses targetY as a vertical aim stored relative to the pitch middle.
   */
  public int targetX;
  public int targetY;
  // formation position, recomputed every tick
  public int homeX;
  public int homeY;
  /**
   * Formation anchor; updateHomePosition() adds a displacement scaled by rangeBack* or rangeFwd*
   * to it to get homeX/homeY.
   */
  public int baseX;
  public int baseY;
  /**
   * Displacement at full shift: amount is clamped to ±127 and scaled by >> 7, so a full shift
   * moves home by 127/128 of these ranges, backwards for negative amounts and forwards otherwise.
   */
  public int rangeBackX;
  public int rangeBackY;
  public int rangeFwdX;
  public int rangeFwdY;
  /**
   * When set, resolveTarget() aims at forcedX/forcedY over every other rule, and in state 0 the
   * player snaps onto that point and faces restDirection once within 8 units.
   */
  public boolean hasForcedPos;
  public int forcedX;
  public int forcedY;
  public int restDirection;
  /**
   * Any of these three flags makes resolveTarget() aim at the ball with jitter, raises non-carrier
   * speed to 420/256 of base, and selects running frames; a restricted match clears all three for
   * outfield players.
   */
  public boolean chasingBall;
  public boolean intercepting;
  public boolean pressing;
  /**
   * Formation style 1, 2 or 3, read by updateHomePosition() to bias the ball reference and to
   * scale the horizontal pull toward the ball; the constructor starts at 2.
   */
  public int perspective;
  // 1 = goalkeeper
  public int goalkeeper;
  public int state;
  /**
   * Direction codes as move() applies them: 0 = -x, 3 = +x, 6 = -y, 7 = +y, 1 = -x-y, 5 = +x+y, 2
   * = -x+y, 4 = +x-y.
   */
  public int direction;
  /**
   * Packed sprite frame: the low 8 bits index the frame, bits 8 and up hold ballFlag for outfield
   * players or stance for goalkeepers.
   */
  public int frame;
  public int indexInTeam;
  /**
   * Speed in 8.8 units per tick; with skill 50 it is 428 + 384 = 812, a little over three pitch
   * units per tick.
   */
  private int baseSpeed;
  /**
   * Current step of the clip; animLength is the number of frames per direction row, animEnd the
   * exclusive last step of the fall states 13 to 16.
   */
  public int animStep;
  private int animLength;
  private int animEnd;
  public int tickCounter;
  /**
   * Countdown in state 0, rolled as 12..36; once it drops below zero, and the player is not
   * chasing the ball, setState(0) picks a fresh target.
   */
  private int idleTicks;
  /**
   * Non-carrier pace: every 31 ticks speedScale is re-rolled to 128..511, so speed becomes 0.5x to
   * about 2x base; a value of 220 or more also selects running frames.
   */
  private int speedTicks;
  private int speedScale;
  public int skill;
  public int animId;
  public boolean moved;
  public boolean lastMoved;
  /**
   * Ticks spent in state 0 since the last slide tackle; a CPU-team player may only enter state 3
   * once it reaches the threshold computed there.
   */
  public int waitTicks;
  public boolean visible;
  /**
   * Two-phase flag: in state 7 it turns the step count from rising to falling; in state 4, false
   * keeps the aiming phase running and true lets the release steps play.
   */
  public boolean flipAnim;
  public Player[] team;
  public Player[] opponents;
  /**
   * Rolled per slide tackle with 64/256 chance; when true, sparks are spawned during steps 2 to 4.
   */
  private boolean kicksUpTurf;
  /**
   * Direction to adopt once state 6 or 17 ends; for a goalkeeper or non-carrier setState(6)
   * applies it at once instead.
   */
  public int pendingDirection;
  /**
   * Goalkeeper-only layer code packed into frame bits 8 and up; value 2 keeps the ball held aloft
   * and switches the ball layers on in draw().
   */
  public int stance;
  /**
   * 1 while the current clip shows the ball on the player; setState() clears it on every call, so
   * each branch that needs it must set it again.
   */
  private int ballFlag;
  /**
   * Set for a dive whose vertical reach exceeds twice the keeper reach; the dive then moves more
   * often and ends after animLength steps instead of the longer limit.
   */
  private boolean farDive;
  // 0 = catch, 1 = punch away, 2 = punch done
  private int diveMode;
  /**
   * Shows the carrier marker in draw(); state 0 sets it while intercepting close to a loose ball
   * or an opponent's ball.
   */
  public boolean nearBall;
  public int extraTicks;

  /**
   * Links the player to its team and the opposing team, found by identity against match.teamA, so
   * both team arrays must already be set in the scene; ends by entering state 0, which computes
   * the first home and target.
   */
  public Player(
      MatchScene match, Player[] team, int goalkeeper, int skill, int indexInTeam) {
    this.match = match;
    this.team = team;
    this.indexInTeam = indexInTeam;
    if (this.match.teamA == this.team) this.opponents = this.match.teamB;
    else this.opponents = this.match.teamA;

    this.goalkeeper = goalkeeper;
    // Jitters the given skill by -5..+4, since nextInt(10) gives 0..9.
    this.skill = skill + this.match.engine.nextInt(10) - 5;

    this.baseSpeed = 428 + this.skill * 768 / 100;
    this.visible = true;
    this.perspective = 2;
    this.animStep = 0;
    this.waitTicks = 0;
    this.speedTicks = 0;
    this.speedScale = 256;
    this.stance = 0;
    this.ballFlag = 0;
    this.chasingBall = false;
    this.intercepting = false;
    this.pressing = false;
    this.extraTicks = 0;
    setState(0);
  }

  /**
   * Resets the draw offsets and ballFlag and recomputes home before anything else, so even a
   * refused request clears them. Branches that return early leave state and tickCounter untouched;
   * the others commit nextState, zero tickCounter and, when resetFrame is set, rebuild the frame.
   * A player currently in state 11 always takes the first branch, so any request then only resets
   * to the walk clip without branch-specific setup.
   */
  public final void setState(int nextState) {
    boolean resetFrame = false;
    offsetX = 0;
    offsetY = 0;
    ballFlag = 0;
    updateHomePosition();
    if (this.state == 11) {
      this.animId = 0;
      this.animStep = 0;
      resetFrame = true;
    } else if (nextState == 18) {
      // Goalkeepers never enter states 18, 17, 13, 7, 2 or 3; such requests are ignored.
      if (this.goalkeeper == 1) return;
      animId = 14;
      animStep = 0;
      animLength = 4;
      resetFrame = true;
    } else if (nextState == 17) {
      if (this.goalkeeper == 1) return;
      if (this.state != 0) return;
      ballFlag = 1;
      animId = 13;
      animStep = 0;
      animLength = 6;

      // Picks the next direction in the compass order 0, 1, 6, 4, 3, 5, 7, 2 and back to 0, which
      // is one 45° step given the vectors in move(); each test reads direction, not
      // pendingDirection, so only one line matches.
      if (direction == 0) pendingDirection = 1;
      if (direction == 1) pendingDirection = 6;
      if (direction == 6) pendingDirection = 4;
      if (direction == 4) pendingDirection = 3;
      if (direction == 3) pendingDirection = 5;
      if (direction == 5) pendingDirection = 7;
      if (direction == 7) pendingDirection = 2;
      if (direction == 2) pendingDirection = 0;
      resetFrame = true;
    } else if (nextState == 13) {
      if (this.goalkeeper == 1) return;
      tickCounter = 0;
      animId = 15;
      animStep = 0;
      animEnd = animStep + 1;
      animLength = 7;
      resetFrame = true;
    } else if (nextState == 14) {
      animId = 15;
      animStep = 1;
      animEnd = animStep + 1;
      animLength = 7;
      resetFrame = true;
    } else if (nextState == 15) {
      animId = 15;
      animStep = 2;
      animEnd = animStep + 2;
      animLength = 7;
      resetFrame = true;
    } else if (nextState == 16) {
      animId = 15;
      animStep = 4;
      animEnd = animStep + 3;
      animLength = 7;
      resetFrame = true;
    } else if (nextState == 19) {
      animId = 0;
      animStep = 0;
      resetFrame = true;
    } else if (nextState == 20) {
      animId = 0;
      animStep = 0;
      resetFrame = true;
    } else if (nextState == 0) {
      animId = 0;
      // Jitter span of half the mean pitch side divided by 16, in fixed point; a 400 by 256 pitch
      // gives (656 >> 1 >> 4) << 8 = 5120, i.e. 20 units.
      int roam = this.match.pitchHeight + this.match.pitchWidth >> 1 >> 4 << 8;
      // The span is zeroed in 200 of 256 cases.
      if (this.match.engine.nextInt(256) < 200) {
        roam = 0;
      }
      // nextInt(roam) - roam / 2 centres the jitter on home, giving -roam/2 to roam/2 - 1.
      int tx = this.homeX + this.match.engine.nextInt(roam) - (roam >> 1);
      int ty = this.homeY + this.match.engine.nextInt(roam) - (roam >> 1);
      boolean moving = false;
      // Only 192 of 256 calls choose a new target; otherwise the previous target stays.
      if (this.match.engine.nextInt(256) < 192) moving = true;

      // Outside set pieces 29 and 30 a goalkeeper always walks back to its home; during them it is
      // snapped to the vertical centre, halfway between home and its own edge (x = 0 for team A,
      // the far edge for team B).
      if (this.goalkeeper == 1) {
        if (this.match.setPiece != 29 && this.match.setPiece != 30) {
          ty = this.homeY;
          tx = this.homeX;
          moving = true;
        } else {
          if (this.team == this.match.teamA) this.posX = this.homeX >> 1;
          else this.posX = this.homeX + ((this.match.pitchWidth << 8) - this.homeX >> 1);

          this.posY = this.match.pitchHeight << 7;
          this.targetX = this.posX;
          this.targetY = this.posY;
          moving = false;
        }
      }
      // Other clips leave larger step values, so the walk cycle is folded back into its 0..7
      // range.
      animStep %= 8;
      if (moving) resolveTarget(tx, ty);
      idleTicks = this.match.engine.nextInt(25) + 12;
    } else if (nextState == 1) {
      animId = 1;
      idleTicks = this.match.engine.nextInt(25) + 12;
      animStep = 0;
      // Roughly twice base speed while this state lasts, since speedScale is divided by 256 in
      // move().
      speedScale = 500;
    } else if (nextState == 8) {
      // Only a player in state 0 can start these clips; from any other state the request is
      // dropped.
      if (this.state != 0) return;
      animStep = 0;
      animLength = 1;
      if (this.goalkeeper == 1) animId = 9;
      else {
        // Outfield players pick clip 9 or 10 with equal chance.
        if (this.match.engine.nextInt(256) < 128) animId = 9;
        else animId = 10;
      }
      resetFrame = true;
    } else if (nextState == 9) {
      if (this.state != 0) return;
      animStep = 0;
      if (this.goalkeeper == 1) {
        animId = 16;
        animLength = 3;
      } else if (this.match.engine.nextInt(256) < 128) {
        animId = 11;
        animLength = 4;
      } else {
        animId = 12;
        animLength = 3;
      }
      resetFrame = true;
    } else if (nextState == 7) {
      if (this.goalkeeper == 1) return;
      if (this.state != 0) return;
      animStep = 0;
      flipAnim = false;
      animLength = 3;
      animId = 8;
      resetFrame = true;
    } else if (nextState == 6) {
      // Only the ball carrier plays the turn clip; everyone else just takes pendingDirection and
      // stays in its state.
      if (this.goalkeeper == 1 || this.match.active != this) {
        direction = pendingDirection;
        return;
      }
      ballFlag = 1;
      animStep = 0;
      animLength = 1;
      animId = 7;
      this.match.ballGrounded = false;
      // The ball is lifted to engine.height << 10 and marked airborne for the whole turn; update()
      // puts it back on the ground at the end.
      this.match.ballZ = this.match.engine.height << 10;
      resetFrame = true;
    } else if (nextState == 4) {
      animId = 4;
      animStep = 0;
      ballFlag = 1;
      flipAnim = false;
      resetFrame = true;
    } else if (nextState == 31) {
      animId = 18;
      animStep = 0;
      animLength = 3;
      resetFrame = true;
    } else if (nextState == 32) {
      // Shots aimed more than goalWidth * 17 / 10 rows off the pitch centre line are ignored;
      // tickCounter = -20 makes the reaction check in state 0, which needs tickCounter > 0, wait
      // at least 20 more ticks.
      int targetRow = this.match.shotTargetY >> 8;
      int rowOffset = targetRow - (this.match.pitchHeight >> 1);
      if (rowOffset < 0) rowOffset = -rowOffset;
      if (rowOffset > this.match.goalWidth * 17 / 10) {
        this.tickCounter = -20;
        return;
      }
      diveMode = 0;
      // One in four dives punches the ball away instead of catching it.
      if (this.match.engine.nextInt(256) < 64) diveMode = 1;

      // Vertical gap in quarter units (>> 10); reach is pitchHeight / 130, so a 260-unit-high
      // pitch gives 2.
      int dy = this.match.shotTargetY - this.posY >> 10;
      int absDy;
      if (dy < 0) absDy = -dy;
      else absDy = dy;
      int reach = this.match.pitchHeight / 130;
      farDive = false;
      int type;
      // Within reach the ball height decides: below 1280 it is type 1, at 8960 or more type 0, and
      // in between the method returns without diving or committing the state.
      if (absDy < reach) {
        int height = this.match.ballZ;
        if (height < 1280) type = 1;
        else {
          if (height < 8960) return;
          type = 0;
        }
      } else {
        // Beyond reach the keeper dives sideways: type 3 (clip 22, moving -y) for a shot above,
        // type 2 (clip 20, moving +y) for one below.
        if (dy < 0) type = 3;
        else type = 2;
        if (absDy > reach * 2) {
          farDive = true;
        }
      }

      // During a shot the dive is correct with probability (60 + skill / 10)%, e.g. 68% at skill
      // 80; on failure farDive is cleared and the type is re-rolled, and the mapping below never
      // yields the original type.
      if (this.match.shotInFlight) {
        int chance = this.skill / 10;
        if (this.match.engine.nextInt(100) >= chance + 60) {
          farDive = false;
          int rand = this.match.engine.nextInt(3);
          if (type == 0) type = rand + 1;
          else if (type == 1) {
            if (rand == 0) type = 0;
            else type = 1 + rand;
          } else if (type == 2) {
            if (rand <= 1) type = rand;
            else type = 3;
          } else if (type == 3) type = rand;
        }
      }

      animStep = 0;
      // Type to clip: 0 is clip 19 (4 steps), 1 clip 21 (3 steps, always a catch), 2 clip 20 and 3
      // clip 22 (7 steps each, punched when the ball is below 1280).
      if (type == 0) {
        animId = 19;
        animLength = 4;
      }
      if (type == 1) {
        animId = 21;
        animLength = 3;
        diveMode = 0;
      }
      if (type == 2) {
        animId = 20;
        animLength = 7;
        if (this.match.ballZ < 1280) diveMode = 1;
      }
      if (type == 3) {
        animId = 22;
        animLength = 7;
        if (this.match.ballZ < 1280) diveMode = 1;
      }
      resetFrame = true;
    } else if (nextState == 5) {
      animId = 5;
      animStep = 0;
      // Goalkeepers use a 4-step kick clip, outfield players 3 steps.
      if (this.goalkeeper == 1) animLength = 4;
      else animLength = 3;
      resetFrame = true;
    } else if (nextState == 2) {
      if (this.goalkeeper == 1) return;
      animId = 2;
      animStep = 0;
      ballFlag = 1;
      resetFrame = true;
    } else if (nextState == 3) {
      if (this.goalkeeper == 1) return;
      // A slide tackle needs playMode 3 and an outfield ball carrier; a CPU-team player must also
      // have waited d ticks, e.g. skill 60 gives (40 / 2) + 100 = 120 ticks minus pressureLevel /
      // 8.
      if (this.match.active == null) return;
      if (this.match.active.goalkeeper != 0) return;
      if (this.match.playMode != 3) return;
      int d = (100 - this.skill) / 2 + 100;
      d -= this.match.pressureLevel >> 3;
      if (this.waitTicks < d && this.team == this.match.cpuTeam) return;
      this.direction =
          MatchScene.directionOf(
              this.match.ballX - this.posX,
              this.match.ballY - this.posY);
      this.waitTicks = 0;
      // One tackle in four kicks up turf.
      if (this.match.engine.nextInt(256) < 64) this.kicksUpTurf = true;
      else this.kicksUpTurf = false;
      animId = 3;
      animStep = 0;
      resetFrame = true;
    }
    // Reached only by committed branches; resetting tickCounter makes every per-state timer in
    // update() count from the transition.
    this.state = nextState;
    this.tickCounter = 0;
    if (resetFrame) updateFrameIndex();
  }

  /**
   * Sets per-direction draw offsets in whole units and shifts them into 8.8; directions 1, 2 and 7
   * set only one axis and rely on the callers zeroing both offsets first.
   */
  private void updateOffsets() {
    if (direction == 0) {
      offsetX = -6;
      offsetY = -3;
    } else if (direction == 1) offsetY = -8;
    else if (direction == 2) offsetX = -2;
    else if (direction == 3) {
      offsetX = 14;
      offsetY = -8;
    } else if (direction == 4) {
      offsetX = 10;
      offsetY = -14;
    } else if (direction == 5) {
      offsetX = 6;
      offsetY = 2;
    } else if (direction == 6) {
      offsetX = 8;
      offsetY = -14;
    } else if (direction == 7) offsetY = 2;
    offsetX <<= 8;
    offsetY <<= 8;
  }

  /**
   * Chooses the walk target in rising priority: ball chase with jitter, goalkeeper claim of a ball
   * in its box, keeping clear of a corner taker, then a forced position; the result is clamped
   * onto the pitch.
   */
  private void resolveTarget(int x, int y) {
    if (chasingBall || pressing || intercepting) {
      if (match.restricted && goalkeeper != 1) {
        chasingBall = false;
        pressing = false;
        intercepting = false;
      } else {
        x = match.ballX;
        y = match.ballY;
        if (match.active != null && goalkeeper != 1) {
          // Same jitter span as the roam in setState(0); only outfield players get it, and only
          // while someone holds the ball.
          int r = match.pitchWidth + match.pitchHeight >> 1 >> 4 << 8;
          x += match.engine.nextInt(r) - (r >> 1);
          y += match.engine.nextInt(r) - (r >> 1);
        }
      }
    }

    // the goalkeeper goes for a ball that enters his box
    if (match.setPiece == 0
        && match.active != null
        && goalkeeper == 1
        && match.active.team != team) {
      if (team == match.teamA) {
        // pitchWidth << 5 is one eighth of the pitch width in fixed point, so the box is the first
        // or last eighth between rows boxLow and boxHigh.
        if (match.ballX < (match.pitchWidth << 5)
            && match.ballY > (match.boxLow << 8)
            && match.ballY < (match.boxHigh << 8)) {
          x = match.ballX;
          y = match.ballY;
        }
      } else if (match.ballX > (match.pitchWidth << 8) - (match.pitchWidth << 5)
          && match.ballY > (match.boxLow << 8)
          && match.ballY < (match.boxHigh << 8)) {
        x = match.ballX;
        y = match.ballY;
      }
    }

    // keep clear of the ball during corners
    if ((match.setPiece == 13 || match.setPiece == 14)
        && this.match.active != this
        && this.match.active != null) {
      // Half-width of the square kept clear around the ball; with width 420 it is 30 units, and 45
      // for the defending side.
      int corridor = (this.match.pitchWidth / 14) << 8;
      if (match.active.team != team) {
        corridor += corridor >> 1;
      }

      int bx0 = match.ballX - corridor;
      int by0 = match.ballY - corridor;
      int bx1 = match.ballX + corridor;
      int by1 = match.ballY + corridor;
      // A target inside the square is pushed out on both axes to the edge on its own side, which
      // lands it on a corner of the square.
      if (x > bx0 && x < bx1 && y > by0 && y < by1) {
        if (x > bx0 && x < bx1) {
          if (x < match.ballX) x = bx0;
          else x = bx1;
        }

        if (y > by0 && y < by1) {
          if (y < match.ballY) y = by0;
          else y = by1;
        }
      }
    }

    // Applied after all other rules, so a forced position beats the ball chase and the corner
    // exclusion.
    if (hasForcedPos) {
      x = forcedX;
      y = forcedY;
    }

    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x > this.match.pitchWidth << 8) x = this.match.pitchWidth << 8;
    if (y > this.match.pitchHeight << 8) y = this.match.pitchHeight << 8;
    this.targetX = x;
    this.targetY = y;
  }

  /**
   * Advances the position one tick along direction. The ball carrier's speed is base + (base / 2)
   * * (150 - fatigue) / 75, e.g. 2x base at fatigue 0 and 1.5x at 75, halved for a non-sprinting
   * human carrier; others use base * speedScale / 256, or 420/256 while chasing. Walking states
   * also advance the 8-step walk cycle here.
   */
  public final void move() {
    int base = this.baseSpeed;
    moved = true;
    int speed;
    if (this.match.active == this) {
      int effort = 150 - this.match.fatigue;
      speed = base + this.baseSpeed / 2 * effort / 75;
      if (!this.match.sprinting && this.match.humanTeam == this.team) speed >>= 1;
    } else {
      speedTicks++;
      if (speedTicks > 30) {
        speedTicks = 0;
        speedScale = 128 + this.match.engine.nextInt(384);
      }

      if (!chasingBall && !pressing && !intercepting) {
        speed = base * speedScale >> 8;
      } else {
        speed = base * 420 >> 8;
      }
    }

    // A zero speed returns before the walk cycle advances, so the legs do not animate on the spot.
    if (speed == 0) return;
    if (state == 0 || state == 1 || state == 20 || state == 11 || state == 12) {
      // States 11 and 12 move at a fixed 620 regardless of skill or fatigue.
      if (state == 11 || state == 12) speed = 620;
      int div = 3;
      if (this.animId == 1) div = 2;
      // The cycle advances every third tick, or every second one for clip 1, wrapping after step
      // 7.
      if (this.tickCounter % div == 0) {
        animStep++;
        if (animStep > 7) animStep = 0;
      }
    }

    // Directions 1 and 5 use 60% of speed on each axis, directions 2 and 4 use 120%; at speed 812
    // that is 487 and 974 per axis.
    int diag = 60 * speed / 100;
    int diag2 = 120 * speed / 100;
    switch (direction) {
      case 0:
        this.posX -= speed;
        return;
      case 1:
        this.posX -= diag;
        this.posY -= diag;
        return;
      case 2:
        this.posX -= diag2;
        this.posY += diag2;
        return;
      case 3:
        this.posX += speed;
        return;
      case 4:
        this.posX += diag2;
        this.posY -= diag2;
        return;
      case 5:
        this.posX += diag;
        this.posY += diag;
        return;
      case 6:
        this.posY -= speed;
        return;
      case 7:
        this.posY += speed;
        break;
      default:
        break;
    }
  }

  /**
   * Recomputes homeX/homeY from the ball. ballDx/ballDy are the ball's offset from the pitch
   * centre, biased by possession, set piece and perspective; dividing by the pitch size turns them
   * into sx/sy in about ±128 per half pitch. sx is mirrored for team B, added to the team shift
   * and scaled by the back or forward range; outfield players are then pulled further toward the
   * ball, and the result is clamped to the pitch.
   */
  public final void updateHomePosition() {
    int halfW = this.match.pitchWidth << 7;
    int halfH = this.match.pitchHeight << 7;
    int ballDx = this.match.ballX - halfW;
    int ballDy = this.match.ballY - halfH;

    if (match.active != null) {
      // The side without the ball moves its reference by an eighth of half the width (width / 16):
      // +x for team B, -x for team A.
      if (match.active.team == match.teamA) {
        if (team == match.teamB) {
          ballDx += halfW >> 3;
        }
      } else if (team == match.teamA) {
        ballDx -= halfW >> 3;
      }
    }

    // Set pieces 3 and 5 add a quarter of the width, 4 and 6 subtract it.
    if (match.setPiece == 3 || match.setPiece == 5) ballDx += halfW >> 1;
    if (match.setPiece == 4 || match.setPiece == 6) ballDx -= halfW >> 1;
    if (match.setPiece == 13) {
      // pitchWidth << 6 is a quarter of the width, so a corner-type set piece near the -x quarter
      // moves team B's reference by a full half width, otherwise by a quarter width; set piece 14
      // mirrors this for team A at the +x quarter.
      if ((match.ballX < (match.pitchWidth << 6)) && (team == match.teamB)) {
        ballDx += halfW;
      } else ballDx += halfW >> 1;
    }
    if (match.setPiece == 14) {
      if ((match.ballX > (match.pitchWidth << 6) * 3) && (team == match.teamA)) {
        ballDx -= halfW;
      } else ballDx -= halfW >> 1;
    }
    if (team == match.teamA) {
      if (perspective == 3) ballDx += halfW / 4;
      // Perspective 2 adds a quarter of the offset, capped at halfW / 4 in the team's forward
      // direction only; perspective 3 adds a fixed halfW / 4.
      if (perspective == 2) {
        int part = ballDx >> 2;
        if (part > halfW / 4) part = halfW / 4;
        ballDx += part;
      }
      if (perspective == 1) {
        if (ballDx > halfW / 2 || ballDx < halfW / 8) ballDx -= halfW >> 1;
        if (match.active != null
            && match.active.team == match.teamB
            && (ballDx > halfW / 3 || ballDx < halfW / 6)) ballDx -= halfW >> 2;
      }
    } else {
      if (perspective == 3) ballDx -= halfW / 4;
      if (perspective == 2) {
        int part = ballDx >> 2;
        if (part < -halfW / 4) part = -halfW / 4;
        ballDx += part;
      }
      if (perspective == 1) {
        if (ballDx < halfW / 2 || ballDx > halfW * 7 / 8) ballDx += halfW >> 1;
        if (match.active != null
            && match.active.team == match.teamA
            && (ballDx < halfW * 2 / 3 || ballDx > halfW * 5 / 6)) ballDx += halfW >> 2;
      }
    }

    // Signed fraction of half the pitch in 1/128 units: a ball at the +x edge gives (W << 7) / W =
    // 128.
    int sx = ballDx / this.match.pitchWidth;
    int sy = ballDy / this.match.pitchHeight;
    // When a goalkeeper holds the ball, or for squad index 0, the horizontal reference is dropped;
    // the vertical one is kept only for actual goalkeepers.
    boolean isGK = false;
    if (match.active != null && match.active.goalkeeper == 1) isGK = true;
    if (this.indexInTeam == 0) isGK = true;
    if (isGK) {
      sx = 0;
      if (this.goalkeeper != 1) sy = 0;
    }

    int shiftY = sy;
    int shiftX = sx;
    int shift;
    int stretch;
    if (this.team == match.teamB) {
      // Mirroring makes a positive sx mean the same direction for both teams relative to the
      // formation ranges.
      sx = -sx;
      shift = match.shiftB;
      stretch = match.stretchB;
    } else {
      shift = match.shiftA;
      stretch = match.stretchA;
    }

    // Stretch amplifies sx only when it agrees in sign with the team shift: sx * (stretch + 128) /
    // 128, so stretch 64 gives 1.5x.
    if (stretch != 0 && (shift > 0 && sx > 0 || shift < 0 && sx < 0)) {
      sx = sx * (stretch + 128) >> 7;
    }

    // For example amount 64 with rangeFwdX 20480 gives dx = 64 * 20480 >> 7 = 10240, i.e. 40
    // units.
    int amount = sx + shift;
    int dy;
    int dx;
    if (amount < 0) {
      if (amount < -127) amount = -127;
      dy = -amount * rangeBackY >> 7;
      dx = -amount * rangeBackX >> 7;
    } else {
      if (amount > 127) amount = 127;
      dy = amount * rangeFwdY >> 7;
      dx = amount * rangeFwdX >> 7;
    }

    this.homeX = this.baseX + dx;
    this.homeY = this.baseY + dy;
    // The goalkeeper slides vertically by halfH * shiftY / (H / 2), about 256 * shiftY; the clamp
    // at ±64 caps this near 64 units.
    if (this.goalkeeper == 1) {
      shiftY >>= 1;
      if (shiftY < -64) shiftY = -64;
      if (shiftY > 64) shiftY = 64;
      this.homeY += halfH * shiftY / (this.match.pitchHeight / 2);
    }

    // Outfield homes are re-centred and pulled toward the ball by a share of the remaining gap to
    // the edge: >> 10 vertically, so shiftY 128 closes an eighth of it; horizontally perspective 3
    // uses >> 8, 2 uses >> 10, and 1 uses >> 8 only when r holds.
    if (!isGK) {
      this.homeY -= halfH;
      if (shiftY > 0) this.homeY += (halfH - this.homeY) * shiftY >> 10;
      else this.homeY += (halfH + this.homeY) * shiftY >> 10;
      this.homeY += halfH;

      this.homeX -= halfW;
      if (this.perspective == 3) {
        if (shiftX > 0) this.homeX += (halfW - this.homeX) * shiftX >> 8;
        else this.homeX += (halfW + this.homeX) * shiftX >> 8;
      } else if (this.perspective == 2) {
        if (shiftX > 0) this.homeX += (halfW - this.homeX) * shiftX >> 10;
        else this.homeX += (halfW + this.homeX) * shiftX >> 10;
      } else if (this.perspective == 1) {
        boolean r = false;

        // r holds when team B has the ball in the -x half, or team A has it in the +x half.
        if (this.match.ballX - halfW < 0) {
          if (this.match.active != null && this.match.active.team == this.match.teamB)
            r = true;
        } else if (this.match.active != null && this.match.active.team == this.match.teamA)
          r = true;

        if (r) {
          if (shiftX > 0) this.homeX += (halfW - this.homeX) * shiftX >> 8;
          else this.homeX += (halfW + this.homeX) * shiftX >> 8;
        }
      }
      this.homeX += halfW;
    }

    int bx = 0;
    // During corner-type set pieces outfield homes stay at least a twentieth of the width away
    // from each goal line.
    if ((this.match.setPiece == 13 || this.match.setPiece == 14) && this.goalkeeper != 1) {
      bx = (this.match.pitchWidth << 8) / 20;
    }
    if (this.homeX < bx) this.homeX = bx;
    if (this.homeY < 0) this.homeY = 0;
    if (this.homeX > (this.match.pitchWidth << 8) - bx) this.homeX = (this.match.pitchWidth << 8) - bx;
    if (this.homeY > this.match.pitchHeight << 8) this.homeY = this.match.pitchHeight << 8;
  }

  /**
   * Runs one tick: remembers the previous direction and movement, clears the draw offsets,
   * refreshes home, executes the branch for the current state, and rebuilds the frame. Branches
   * that return early skip the final updateFrameIndex(); where the frame must change they call it
   * themselves or rely on setState().
   */
  public final void update() {
    if (!this.visible) return;
    int lastDirection = this.direction;
    lastMoved = moved;
    this.tickCounter++;
    this.offsetX = 0;
    this.offsetY = 0;
    this.moved = false;
    this.updateHomePosition();

    if (this.state == 18) {
      // Steps every second tick; with 4 steps the clip lasts about 8 ticks before state 0.
      if ((this.tickCounter & 1) == 0) {
        this.animStep++;
        if (this.animStep >= this.animLength) {
          this.setState(0);
          updateFrameIndex();
          return;
        }
      }
    } else if (this.state == 13) {
      // One step every 6 ticks; at the end 96/256 of players stay down in state 14, the rest go
      // straight back to state 0.
      if (this.tickCounter > 5) {
        this.tickCounter = 0;
        this.animStep++;
        if (this.animStep >= this.animEnd) {
          if (this.match.engine.nextInt(256) < 96) {
            this.setState(14);
            return;
          }
          this.setState(0);
          return;
        }
      }
    } else if (this.state == 14) {
      if (this.tickCounter > 30) {
        this.tickCounter = 0;
        // After 31 ticks down, 159 of 256 get up (state 16) and the rest enter the longer state
        // 15.
        if (this.match.engine.nextInt(256) > 96) {
          this.setState(16);
          return;
        }
        this.setState(15);
        return;
      }
    } else if (this.state == 15) {
      // Toggles steps 2 and 3 every 8 ticks and ends after 70 ticks.
      this.animStep = (this.tickCounter >> 3 & 1) + 2;
      if (this.tickCounter > 70) {
        this.setState(16);
        return;
      }
    } else if (this.state == 16) {
      if (this.tickCounter > 4) {
        this.tickCounter = 0;
        this.animStep++;
        if (this.animStep >= this.animEnd) {
          this.animStep = 0;
          // Getting up ends facing mirrorDirection of the current direction.
          this.direction = MatchScene.mirrorDirection(this.direction);
          setState(0);
          updateFrameIndex();
          return;
        }
      }
    } else if (this.state == 1) {
      this.move();
      // The 10-tick run ends in state 0; a goalkeeper carrying the ball outside playMode 3 also
      // gets draw offsets.
      if (this.tickCounter > 10) this.setState(0);
      if (this.match.playMode != 3
          && this.match.active == this
          && this.goalkeeper == 1) updateOffsets();
    } else if (state == 11) {
      // Heads for the top edge centre (x = half width, y = 0) and switches to state 12 within 20
      // units by approxDistance of whole-unit offsets.
      int dx = (this.match.pitchWidth << 7) - this.posX;
      int dy = 0 - this.posY;
      this.direction = MatchScene.directionOf(dx, dy);
      int d = this.match.approxDistance(dx >> 8, dy >> 8);
      if (d <= 20) {
        this.setState(12);
        return;
      }
      // A change of heading is passed through adjustDirection; after moving, the desired bearing
      // is taken anyway when it has come back to the previous direction.
      if (lastDirection != this.direction)
        this.direction = this.match.adjustDirection(this.direction, lastDirection);
      this.move();
      int newDirection =
          MatchScene.directionOf(
              (this.match.pitchWidth << 7) - this.posX, -this.posY);
      if (newDirection != this.direction && newDirection == lastDirection)
        this.direction = newDirection;
      // The ball stays airborne at engine.height << 10 for as long as this state lasts.
      this.match.ballGrounded = false;
      this.match.ballZ = this.match.engine.height << 10;
    } else if (state == 12) {
      // Aims at a point 300 units (76800 >> 8) beyond the y = 0 edge, so the player keeps moving
      // without a switch.
      this.direction =
          MatchScene.directionOf(
              (this.match.pitchWidth << 7) - this.posX, -76800 - this.posY);
      if (lastDirection != this.direction)
        this.direction = this.match.adjustDirection(this.direction, lastDirection);
      this.move();
      this.match.ballGrounded = false;
      this.match.ballZ = this.match.engine.height << 10;
    } else if (this.state == 20) {
      // Walks to the ball and, within 8 units, clears passTimer, faces the kick target and starts
      // the kick clip; a goalkeeper starts at step 2.
      int ballX = this.match.ballX;
      int ballY = this.match.ballY;
      nearBall = false;
      int d = this.match.approxDistance(ballX - this.posX >> 8, ballY - this.posY >> 8);
      if (d >= 8) {
        this.direction = MatchScene.directionOf(ballX - this.posX, ballY - this.posY);
        if (lastDirection != this.direction)
          this.direction = this.match.adjustDirection(this.direction, lastDirection);
        this.move();
        if (!hasForcedPos) {
          int newDirection = MatchScene.directionOf(ballX - this.posX, ballY - this.posY);
          if (newDirection != this.direction && newDirection == lastDirection)
            this.direction = newDirection;
        }
      } else {
        this.move();
        this.match.passTimer = 0;
        this.direction =
            MatchScene.directionOf(
                this.match.kickTargetX - this.match.ballX,
                this.match.kickTargetY - this.match.ballY);
        this.setState(5);
        if (this.goalkeeper == 1) this.animStep = 2;
        this.updateFrameIndex();
      }
    } else if (this.state == 0) {
      // Main free-play state: ball winning, goalkeeper shot reaction, then AI or human movement
      // and the carrier's dribble.
      this.waitTicks++;
      int tx = this.targetX;
      int ty = this.targetY;
      boolean opponentHasBall = false;
      // The catch radius is half of engine.width + engine.height in whole units; nearBall is set
      // for a loose ball or one held by an opponent, and the latter also flags opponentHasBall.
      if (this.intercepting
          && this.match.approxDistance(
                  this.match.ballX - this.posX >> 8, this.match.ballY - this.posY >> 8)
              <= this.match.engine.width + this.match.engine.height >> 1) {
        if (this.match.active != null) {
          if (this.match.active.team == this.opponents) {
            opponentHasBall = true;
            this.nearBall = true;
          }
        } else this.nearBall = true;
      }
      if (this.match.active != this && this.match.playMode == 3) {
        int dx = this.match.ballX - this.posX;
        int dy = this.match.ballY - this.posY;
        // 5632 is 22 units; a goalkeeper takes a loose ball in this box but an opponent's ball
        // only within 2816, i.e. 11 units.
        if (dx >= -5632 && dy >= -5632 && dx <= 5632 && dy <= 5632) {
          if (this.goalkeeper == 1) {
            if (match.active == null) match.claimBall(this, false);
            else if (match.active.team != team
                && dx >= -2816
                && dy >= -2816
                && dx <= 2816
                && dy <= 2816) {
              Player carrier = match.active;
              if (match.claimBall(this, false)) {
                // The dispossessed carrier falls (state 13); with 20/256 chance the tackle is a
                // foul, nearby teammates within engine.height play clip 7 and the foul is recorded
                // for this team's side.
                carrier.setState(13);
                if (match.engine.nextInt(256) < 20) {
                  for (int mate = 1; mate < match.teamSize; mate++) {
                    if (mate != indexInTeam
                        && match.approxDistance(
                                team[mate].posX - posX >> 8, team[mate].posY - posY >> 8)
                            < match.engine.height) {
                      team[mate].setState(7);
                    }
                  }
                  match.ballPlayed = false;
                  match.foulerIndex = indexInTeam;
                  if (team == match.teamA) match.foulPending = 1;
                  else match.foulPending = 2;
                  match.foulSide = match.foulPending;
                }
              }
            }
          } else if (this.match.possessionTicks > 40) {
            this.match.possessionTicks = 20;
            if (this.match.engine.nextInt(150) < this.skill) {
              if (this.match.active == null) this.match.claimBall(this, false);
              else if (this.match.active.team != this.team) {
                Player carrier = this.match.active;
                // Taking the ball from a carrier fails when isSharpTurn holds for the mirrored
                // facing against the carrier's direction, except for a 50/1000 chance.
                if ((!this.match.isSharpTurn(
                            MatchScene.mirrorDirection(this.direction),
                            this.match.active.direction,
                            this.match.active)
                        || this.match.engine.nextInt(1000) < 50)
                    && this.match.claimBall(this, false)) {
                  carrier.setState(13);
                  if (this.match.engine.nextInt(256) < 20) {
                    for (int mate = 1; mate < this.match.teamSize; mate++) {
                      if (mate != this.indexInTeam
                          && this.match.approxDistance(
                                  this.team[mate].posX - this.posX >> 8,
                                  this.team[mate].posY - this.posY >> 8)
                              < this.match.engine.height) {
                        this.team[mate].setState(7);
                      }
                    }
                    this.match.ballPlayed = false;
                    this.match.foulerIndex = this.indexInTeam;
                    if (this.team == this.match.teamA) this.match.foulPending = 1;
                    else this.match.foulPending = 2;
                    this.match.foulSide = this.match.foulPending;
                  }
                }
              }
            }
          }
        }
        // goalkeeper reacts to a shot at his goal
        if (this.match.ballDirCode != 0
            && this.goalkeeper == 1
            && (this.match.ballDirCode == 1 && this.team == this.match.teamA
                || this.match.ballDirCode == 2 && this.team == this.match.teamB)) {
          // Distances here are in quarter units (>> 10); reach is pitchWidth / 60, e.g. 7 on a
          // 420-wide pitch, doubled above ball speed 10, quadrupled above 15, halved below 4.
          int cx = this.match.ballX - this.posX >> 10;
          int cy = this.match.ballY - this.posY >> 10;
          int dist = this.match.approxDistance(cx, cy);
          int reach = this.match.pitchWidth / 60;
          int ballSpeed =
              this.match.approxDistance(this.match.ballVx >> 10, this.match.ballVy >> 10);
          if (ballSpeed > 10) {
            reach <<= 1;
            if (ballSpeed > 15) {
              reach <<= 1;
            }
          } else if (ballSpeed < 4) {
            reach >>= 1;
          }
          // The dive also needs the keeper inside keeperZone of its own edge and tickCounter > 0;
          // setState(32) may decline, and the tick then continues normally.
          if (dist < reach && this.tickCounter > 0 && ballSpeed >= 2) {
            if (team == match.teamA && posX < (match.keeperZone << 8)) {
              setState(32);
              if (state == 32) return;
            } else if (team == match.teamB
                && posX > (match.pitchWidth << 8) - (match.keeperZone << 8)) {
              setState(32);
              if (state == 32) return;
            }
          }
        }
      }
      int oldX = this.posX;
      int oldY = this.posY;
      // A goalkeeper holding the ball in stance 2 keeps it aloft every tick.
      if (this.goalkeeper == 1 && this.match.active == this && this.stance == 2) {
        this.match.ballGrounded = false;
        this.match.ballZ = this.match.engine.height << 10;
      }
      // AI steering applies to CPU-team players and to human-team players who neither carry the
      // ball nor see an opponent close with it; otherwise the human carrier is steered by input.
      if (this.match.active != this && !opponentHasBall || this.team != this.match.humanTeam) {
        if (this.match.active == this && this.team == this.match.cpuTeam) {
          if (this.match.playMode == 3) {
            // The CPU carrier runs toward a random point 0..half a width ahead (negated for team
            // B), re-rolling its vertical aim every eighth tick.
            int ahead = this.match.engine.nextInt(this.match.pitchWidth << 7);
            int pitchH = this.match.pitchHeight;
            if ((this.tickCounter & 7) == 1) {
              this.targetY = this.match.engine.nextInt(pitchH << 8);
              // A random vertical aim centred on the pitch middle: half the height is taken off
              // here and added back below.
              this.targetY -= pitchH << 7;
            }
            if (this.team == this.match.teamB) ahead = -ahead;
            int aimY = this.targetY + (pitchH << 7);
            int fullH = pitchH << 8;
            // The vertical aim is clamped to 1%..99% of the pitch height.
            if (aimY < fullH / 100) aimY = fullH / 100;
            if (aimY > fullH - fullH / 100) aimY = fullH - fullH / 100;
            int dy = aimY - this.posY;
            if (ahead != 0 || dy != 0) {
              this.direction = MatchScene.directionOf(ahead, dy);
              if (lastDirection != this.direction) {
                this.direction = this.match.adjustDirection(this.direction, lastDirection);
                // On a sharp turn the carrier keeps its old heading and plays the turn clip; state
                // 6 applies pendingDirection when it ends.
                if (this.match.isSharpTurn(this.direction, lastDirection, this)) {
                  this.pendingDirection = this.direction;
                  this.direction = lastDirection;
                  this.setState(6);
                  return;
                }
              }
              this.move();
            }
          } else if (this.match.playMode != 0) {
            if ((this.tickCounter & 15) == 0) {
              if (this.match.setPiece != 13 && this.match.setPiece != 14) {
                // Chooses from the upper half of the receivers: with 6 receivers idx is 3..5; a
                // newly chosen receiver plays clip 7 with chance 100/300.
                int idx =
                    this.match.engine.nextInt(this.match.receiverCount >> 1)
                        + (this.match.receiverCount >> 1);
                if (this.match.passIndex != idx
                    && idx != -1
                    && this.match.engine.nextInt(300) < 100) {
                  this.match.receivers[idx].setState(7);
                }
                this.match.passIndex = idx;
                if (this.match.passIndex >= this.match.receiverCount)
                  this.match.passIndex = this.match.receiverCount - 1;
                if (this.match.passIndex < 0) this.match.passIndex = 0;
              } else {
                // Corner-type set pieces choose among the first third of the receivers.
                this.match.passIndex = this.match.engine.nextInt(this.match.receiverCount / 3);
              }
            }
            if (this.match.passIndex != -1) {
              int dx = this.match.receivers[this.match.passIndex].posX - this.posX;
              int dy = this.match.receivers[this.match.passIndex].posY - this.posY;
              if (!this.match.ballAimed) {
                this.direction = MatchScene.directionOf(dx, dy);
                if (lastDirection != this.direction)
                  this.direction = this.match.adjustDirection(this.direction, lastDirection);
              }
            }
          }
        } else {
          // Non-carriers chase the ball unless a forced position is set, walk while 8 or more
          // units from the target, and otherwise snap to the forced point or face the ball.
          if ((this.chasingBall || this.pressing || this.intercepting) && !this.hasForcedPos) {
            tx = this.match.ballX;
            ty = this.match.ballY;
          }
          int d = this.match.approxDistance(tx - this.posX >> 8, ty - this.posY >> 8);
          if (d >= 8) {
            this.direction = MatchScene.directionOf(tx - this.posX, ty - this.posY);
            if (lastDirection != this.direction)
              this.direction = this.match.adjustDirection(this.direction, lastDirection);
            this.move();
            if (!hasForcedPos) {
              int newDirection = MatchScene.directionOf(tx - this.posX, ty - this.posY);
              if (newDirection != this.direction && newDirection == lastDirection)
                this.direction = newDirection;
            }
          } else if (this.hasForcedPos) {
            this.posX = this.forcedX;
            this.posY = this.forcedY;
            this.direction = this.restDirection;
          } else {
            this.direction =
                MatchScene.directionOf(
                    this.match.ballX - this.posX,
                    this.match.ballY - this.posY);
          }
          this.idleTicks--;
          // When the idle countdown runs out a new target is drawn, unless the player is chasing
          // the ball.
          if (this.idleTicks < 0 && !chasingBall) setState(0);
        }
      } else if (this.match.playMode == 3) {
        int kx = 0;
        int ky = 0;
        // Keys map to diagonal vectors: up (-x,-y), down (+x,+y), right (+x,-y), left (-x,+y); a
        // second key zeroes one axis, e.g. up with right gives (0,-32768), direction 6.
        if (this.goalkeeper != 1) {
          if (this.match.holdUp > 0) {
            kx = -32768;
            ky = -32768;
            if (this.match.holdRight > 0) kx = 0;
            else if (this.match.holdLeft > 0) ky = 0;
          } else if (this.match.holdDown > 0) {
            kx = 32768;
            ky = 32768;
            if (this.match.holdRight > 0) ky = 0;
            else if (this.match.holdLeft > 0) kx = 0;
          } else if (this.match.holdRight > 0) {
            kx = 32768;
            ky = -32768;
            if (this.match.holdUp > 0) ky = 0;
            else if (this.match.holdDown > 0) kx = 0;
          } else if (this.match.holdLeft > 0) {
            kx = -32768;
            ky = 32768;
            if (this.match.holdUp > 0) ky = 0;
            else if (this.match.holdDown > 0) kx = 0;
          }
          // With no key held after moving last tick, the carrier enters state 6 keeping its
          // current direction.
          if (kx == 0 && ky == 0) {
            if (this.lastMoved) {
              this.pendingDirection = this.direction;
              this.setState(6);
            }
          } else {
            this.direction = MatchScene.directionOf(kx, ky);
            if (lastDirection != this.direction) {
              if (this.match.isSharpTurn(this.direction, lastDirection, this)) {
                this.pendingDirection = this.direction;
                this.direction = lastDirection;
                setState(6);
                return;
              }
              this.direction = this.match.adjustDirection(this.direction, lastDirection);
            }
            this.move();
          }
        }
      } else if (this.match.playMode != 0) {
        int idx = this.match.passIndex;
        // Left and right flags are consumed here and step through the receivers with wrap-around;
        // from -1 either key selects receiver 0.
        if (this.match.engine.leftPressed) {
          this.match.engine.leftPressed = false;
          if (idx == -1) idx = 0;
          else {
            idx--;
            if (idx < 0) idx = this.match.receiverCount - 1;
          }
        }

        if (this.match.engine.rightPressed) {
          this.match.engine.rightPressed = false;
          if (idx == -1) idx = 0;
          else {
            idx++;
            if (idx >= this.match.receiverCount) idx = 0;
          }
        }

        if (this.match.passIndex != idx && idx != -1 && this.match.engine.nextInt(300) < 100)
          this.match.receivers[idx].setState(7);
        this.match.passIndex = idx;
        if (idx != -1) {
          int dx = this.match.receivers[idx].posX - this.posX;
          int dy = this.match.receivers[idx].posY - this.posY;
          if (!this.match.ballAimed) {
            this.direction = MatchScene.directionOf(dx, dy);
            if (lastDirection != this.direction)
              this.direction = this.match.adjustDirection(this.direction, lastDirection);
          }
        }
      }
      // Only the ball carrier spawns dust at effects level 3 and carries the ball along.
      if (this == this.match.active) {
        if (this.match.effectsLevel == 3 && this.moved)
          this.match.spawnDust(
              this.posX,
              this.posY,
              this.posX - oldX,
              this.posY - oldY);
        if (this.match.playMode == 3) {
          // dribble: the ball bounces ahead of the carrier
          int touch = 0;
          if (this.moved) {
            // bounceStep rises by 2 per moving tick to 16, then falls by 1 until 0; ballZ is touch
            // << 7 up to touch 6 and (10 - touch) << 7 after, so touch 2, 4, 6, 8 gives 256, 512,
            // 768, 256 and 0 from touch 10 on.
            touch = this.match.bounceStep;
            if (!this.match.bounceFalling) {
              touch += 2;
              if (touch > 16) {
                touch = 16;
                this.match.bounceFalling = true;
              }
              if (touch <= 6) this.match.ballZ = touch << 7;
              else {
                this.match.ballZ = (10 - touch) << 7;
                if (this.match.ballZ < 0) this.match.ballZ = 0;
              }
            } else {
              touch--;
              if (touch <= 0) {
                touch = 0;
                this.match.bounceFalling = false;
              }
              this.match.ballZ = 0;
            }
            this.match.bounceStep = touch;
          } else {
            this.match.bounceStep = 0;
            this.match.bounceFalling = false;
          }
          // A human carrier who is not sprinting pushes the ball only three quarters as far.
          if (!this.match.sprinting && this.match.humanTeam == this.team) touch = touch * 3 >> 2;
          int ballOffsetX = 0;
          int ballOffsetY = 0;
          int straight = touch;
          // Diagonal reach is 80% of touch; the per-direction offsets are in whole units and are
          // handed to the scene as dribbleOffsetX/Y.
          int diagonal = 8 * touch / 10;

          if (this.direction == 0) {
            ballOffsetX = -1 - straight;
            ballOffsetY = -5;
          } else if (this.direction == 1) {
            ballOffsetX = 2 - diagonal;
            ballOffsetY = -11 - diagonal;
          } else if (this.direction == 2) {
            ballOffsetX = -diagonal;
            ballOffsetY = -4 + diagonal;
          } else if (this.direction == 3) {
            ballOffsetX = 15 + straight;
            ballOffsetY = -5;
          } else if (this.direction == 4) {
            ballOffsetX = 20 + diagonal;
            ballOffsetY = -16 - diagonal;
          } else if (this.direction == 5) {
            ballOffsetX = 8 + diagonal;
            ballOffsetY = diagonal;
          } else if (this.direction == 6) {
            ballOffsetX = 10;
            ballOffsetY = -14 - straight;
          } else if (this.direction == 7) {
            ballOffsetX = -1;
            ballOffsetY = 2 + straight;
          }

          this.match.dribbleOffsetX = ballOffsetX;
          this.match.dribbleOffsetY = ballOffsetY;
        } else this.updateOffsets();
      }
    } else if (this.state == 8) {
      // Steps every 16 ticks and returns to state 0 after 6 steps, about 96 ticks.
      if ((this.tickCounter & 15) == 0) {
        this.animStep++;
        if (this.animStep >= 6) {
          this.animStep = 0;
          setState(0);
          return;
        }
      }
    } else if (this.state == 9) {
      // Goalkeeper clip 16: every second tick two moves toward +x for team A or -x for team B,
      // ending after step 13.
      if (this.animId == 16) {
        if ((this.tickCounter & 1) == 0) {
          this.animStep++;
          if (this.team == this.match.teamA) this.direction = 3;
          else this.direction = 0;
          this.move();
          this.move();
          if (this.animStep > 13) {
            this.animStep = 0;
            setState(0);
            return;
          }
        }
      } else if (this.animId == 11) {
        if ((this.tickCounter & 1) == 0) {
          this.animStep++;
          // Clip 11 runs toward the middle of the x = 0 edge for team A and the far edge for team
          // B, then switches to clip 12 within 1/30 of the width or 1/70 of the height of any
          // edge, or after animLength * 10 steps.
          int x = this.match.pitchWidth << 8;
          int y = this.match.pitchHeight << 7;
          if (this.team == this.match.teamA) x = 0;
          this.direction = MatchScene.directionOf(x - this.posX, y - this.posY);
          if (lastDirection != this.direction)
            this.direction = this.match.adjustDirection(this.direction, lastDirection);
          this.move();
          int newDirection = MatchScene.directionOf(x - this.posX, y - this.posY);
          if (newDirection != this.direction && newDirection == lastDirection)
            this.direction = newDirection;
          this.move();
          int c = this.match.pitchWidth << 8;
          int d = this.match.pitchHeight << 8;
          if (this.posX < c / 30
              || this.posX > c - c / 30
              || this.posY < d / 70
              || this.posY > d - d / 70
              || this.animStep == this.animLength * 10) {
            this.animStep = 0;
            this.animId = 12;
            this.animLength = 3;
            return;
          }
        }
      } else if ((this.tickCounter & 3) == 0) {
        // Remaining clips step every fourth tick and end after animLength * 20 steps; the frame
        // loops via animStep % animLength.
        this.animStep++;
        if (this.animStep == this.animLength * 20) {
          this.animStep = 0;
          this.setState(0);
          return;
        }
      }
    } else if (this.state == 7) {
      // Every third tick the step climbs to 6 and then counts back down; frames above the last are
      // clamped in updateFrameIndex().
      if (this.tickCounter % 3 == 0) {
        if (!this.flipAnim) {
          this.animStep++;
          if (this.animStep > 5) this.flipAnim = true;
        } else {
          this.animStep--;
          if (this.animStep < 0) {
            this.animStep = 0;
            setState(0);
            return;
          }
        }
      }
    } else if (this.state == 17) {
      // While the step is 1 or less the player first moves toward the direction before heading in
      // the compass cycle, from step 4 toward the one after; heading is restored for a second move
      // on two of every four ticks.
      int heading = this.direction;
      if (heading == 0) {
        if (this.animStep <= 1) this.direction = 2;
        if (this.animStep >= 4) this.direction = 1;
      } else if (heading == 1) {
        if (this.animStep <= 1) this.direction = 0;
        if (this.animStep >= 4) this.direction = 6;
      } else if (heading == 6) {
        if (this.animStep <= 1) this.direction = 1;
        if (this.animStep >= 4) this.direction = 4;
      } else if (heading == 4) {
        if (this.animStep <= 1) this.direction = 6;
        if (this.animStep >= 4) this.direction = 3;
      } else if (heading == 3) {
        if (this.animStep <= 1) this.direction = 4;
        if (this.animStep >= 4) this.direction = 5;
      } else if (heading == 5) {
        if (this.animStep <= 1) this.direction = 3;
        if (this.animStep >= 4) this.direction = 7;
      } else if (heading == 7) {
        if (this.animStep <= 1) this.direction = 5;
        if (this.animStep >= 4) this.direction = 2;
      } else if (heading == 2) {
        if (this.animStep <= 1) this.direction = 7;
        if (this.animStep >= 4) this.direction = 0;
      }

      this.move();
      this.direction = heading;
      if ((this.tickCounter & 2) == 0) {
        this.move();
        this.animStep++;
        // At the end the player takes the next direction chosen in setState(17), puts the ball
        // down and runs on in state 1.
        if (this.animStep >= this.animLength) {
          this.direction = this.pendingDirection;
          this.animStep = 0;
          this.match.ballGrounded = true;
          this.match.ballZ = 0;
          this.setState(1);
          updateFrameIndex();
          return;
        }
      }
      // The ball stays airborne and on the player's frames until the clip ends.
      this.match.ballGrounded = false;
      this.ballFlag = 1;
      this.match.ballZ = this.match.engine.height << 10;
    } else if (this.state == 6) {
      // Steps on odd ticks; with animLength 1 the turn ends after two steps, then the new
      // direction is applied and the ball grounded.
      if ((this.tickCounter & 1) == 1) {
        this.animStep++;
        if (this.animStep > animLength) {
          this.direction = this.pendingDirection;
          this.match.ballGrounded = true;
          this.match.ballZ = 0;
          this.setState(0);
          return;
        }
      }
      this.ballFlag = 1;
      this.match.ballGrounded = false;
      this.match.ballZ = this.match.engine.height << 10;
    } else if (this.state == 4) {
      // Aiming phase: the human picks a receiver with left/right, the CPU re-rolls every 8 ticks;
      // the player faces the receiver and alternates frames 0 and 1 at random while holding the
      // ball up.
      if (!flipAnim) {
        int idx = this.match.passIndex;
        if (this.team == this.match.humanTeam) {
          if (this.match.engine.leftPressed) {
            this.match.engine.leftPressed = false;
            if (idx == -1) idx = 0;
            else {
              idx--;
              if (idx < 0) idx = this.match.receiverCount - 1;
            }
          }

          if (this.match.engine.rightPressed) {
            this.match.engine.rightPressed = false;
            if (idx == -1) idx = 0;
            else {
              idx++;
              if (idx >= this.match.receiverCount) idx = 0;
            }
          }
        } else if ((this.tickCounter & 7) == 0) {
          idx = this.match.engine.nextInt(this.match.receiverCount);
        }

        if (this.match.passIndex != idx && idx != -1 && this.match.engine.nextInt(300) < 100)
          this.match.receivers[idx].setState(7);
        this.match.passIndex = idx;
        if (idx != -1) {
          this.direction =
              MatchScene.directionOf(
                  this.match.receivers[idx].posX - this.posX,
                  this.match.receivers[idx].posY - this.posY);
          if (lastDirection != this.direction)
            this.direction = this.match.adjustDirection(this.direction, lastDirection);
        }
        if ((this.tickCounter & 7) == 0) {
          if (this.match.engine.nextInt(256) < 128) animStep = 0;
          else animStep = 1;
        }
        this.ballFlag = 1;
        this.match.ballZ = this.match.engine.height << 10;
      } else if (this.animStep < 2) {
        this.animStep = 2;
        this.tickCounter = 1;
        this.ballFlag = 1;
      } else if ((this.tickCounter & 3) == 0) {
        this.animStep++;
        if (this.animStep >= 4) this.setState(0);
      }
    } else if (this.state == 32) {
      // Sideways dives move -y (clip 22) or +y (clip 20) on two of every four ticks while the step
      // is within animLength; a far dive adds a move on every even tick.
      if (this.animId == 22) {
        this.direction = 6;
        if (this.animStep < this.animLength + 1) {
          if ((this.tickCounter & 3) < 2) this.move();
          if (this.farDive && (this.tickCounter & 1) == 0) this.move();
        }
      } else if (this.animId == 20) {
        this.direction = 7;
        if (this.animStep < this.animLength + 1) {
          if ((this.tickCounter & 3) < 2) this.move();
          if (this.farDive && (this.tickCounter & 1) == 0) this.move();
        }
      }
      int dx = this.match.ballX - this.posX;
      int dy = this.match.ballY - this.posY;
      // The contact box is 11 units behind to 22 units ahead in x and ±22 units in y, and only
      // during the first animLength + 2 steps.
      if (dx >= -2816
          && dy >= -5632
          && dx <= 5632
          && dy <= 5632
          && this.animStep < this.animLength + 2) {
        if (this.diveMode == 0) {
          if (this.match.active == null) this.match.claimBall(this, false);
          else if (this.match.active.team != this.team
              && dx >= -2816
              && dy >= -2816
              && dx <= 2816
              && dy <= 2816) {
            Player carrier = this.match.active;
            if (this.match.claimBall(this, false)) {
              carrier.setState(13);
              if (this.match.engine.nextInt(256) < 20) {
                for (int mate = 1; mate < this.match.teamSize; mate++) {
                  if (mate != this.indexInTeam
                      && this.match.approxDistance(
                              this.team[mate].posX - this.posX >> 8,
                              this.team[mate].posY - this.posY >> 8)
                          < this.match.engine.height) {
                    this.team[mate].setState(7);
                  }
                }
                this.match.ballPlayed = false;
                this.match.foulerIndex = this.indexInTeam;
                if (this.team == this.match.teamA) this.match.foulPending = 1;
                else this.match.foulPending = 2;
                this.match.foulSide = this.match.foulPending;
              }
            }
          }
        } else if (this.diveMode == 1) {
          // Punching happens once, since diveMode becomes 2; below ball height 17920 the x
          // velocity is reversed and both axes cut to a third, the shot flag is cleared, and match
          // event 22 or 23 fires when the last toucher was an opponent.
          diveMode = 2;
          if (this.match.ballZ < 17920) {
            this.match.ballDirCode = 0;
            this.match.ballVx = -this.match.ballVx / 3;
            this.match.ballVy = this.match.ballVy / 3;
            this.match.ballVxSaved = -this.match.ballVxSaved / 3;
            this.match.ballVySaved = this.match.ballVySaved / 3;
            this.match.ballDeflected = true;
            if (this.team == this.match.teamA) {
              if (this.match.previousPlayer != null
                  && this.match.previousPlayer.team == this.match.teamB)
                this.match.engine.onMatchEvent(22, true);
            } else if (this.match.previousPlayer != null
                && this.match.previousPlayer.team == this.match.teamA)
              this.match.engine.onMatchEvent(23, true);
            this.match.previousPlayer = this;
            this.match.shotInFlight = false;
          }
        }
      }
      if (this.stance == 2) {
        this.match.ballGrounded = false;
        this.match.ballZ = this.match.engine.height << 10;
      }
      // Steps on even ticks; without farDive clips 20 and 22 end after step 19 (7 + 2 + 10), clip
      // 19 after step 6; the keeper then faces the field, and tickCounter = -20 after setState(0)
      // holds off the next dive.
      if ((this.tickCounter & 1) == 0) {
        this.animStep++;
        if (!this.farDive) {
          int limit = this.animLength + 2;
          if (this.animId == 3) limit += 6;
          if (this.animId == 4) limit -= 2;
          if (this.animId == 20 || this.animId == 22) limit += 10;
          if (this.animStep > limit) {
            if (this.team == this.match.teamA) this.direction = 3;
            else this.direction = 0;
            this.setState(0);
            this.tickCounter = -20;
          }
        } else if (this.animStep > this.animLength) {
          if (this.team == this.match.teamA) this.direction = 3;
          else this.direction = 0;
          this.setState(0);
          this.tickCounter = -20;
        }
      }
    } else if (this.state == 5 || this.state == 31) {
      // Kick clips step every tick and end at animLength + 2; a goalkeeper carrying in stance 2
      // keeps the ball up meanwhile.
      if (this.goalkeeper == 1 && this.match.active == this && this.stance == 2) {
        this.match.ballGrounded = false;
        this.match.ballZ = this.match.engine.height << 10;
      }
      this.animStep++;
      if (this.animStep >= this.animLength + 2) this.setState(0);
    } else if (state == 2) {
      // Holds the ball up for three steps, two ticks each, then drops it to the ground and clears
      // the horizontal dribble offset.
      this.match.ballZ = this.match.engine.height << 10;
      this.ballFlag = 1;
      if ((this.tickCounter & 1) == 0) {
        this.animStep++;
        if (this.animStep >= 3) {
          this.match.dribbleOffsetX = 0;
          this.match.ballZ = 0;
          this.setState(0);
        }
      }
    } else if (state == 3) {
      // The slide moves every tick and steps every other one; it ends after 4 steps (6 at effects
      // level 3) or once the pre-move position is off the pitch, turning round into state 16.
      int oldX = this.posX;
      int oldY = this.posY;
      this.move();
      if ((this.tickCounter & 1) == 0) {
        this.animStep++;
        int ml = 4;
        if (this.match.effectsLevel == 3) ml += 2;
        if (this.animStep >= ml
            || oldX < 0
            || oldY < 0
            || oldX > this.match.pitchWidth << 8
            || oldY > this.match.pitchHeight << 8) {
          this.direction = MatchScene.mirrorDirection(this.direction);
          this.setState(16);
          return;
        }
        if (this.kicksUpTurf && this.animStep <= 4 && this.animStep >= 2) {
          this.match.spawnSparks(this.posX, this.posY, oldX, oldY, this.animStep);
        }
      }
      if (this.match.active != null && this.match.playMode == 3) {
        int dx = this.match.ballX - this.posX;
        int dy = this.match.ballY - this.posY;
        if (dx >= -5632
            && dy >= -5632
            && dx <= 5632
            && dy <= 5632) {
          // Success chance is skill / 400, but a human-team tackler or a carrier who did not move
          // last tick uses 500, which nextInt(400) always beats.
          int chance = this.skill;
          if (this.team == this.match.humanTeam || !this.match.active.lastMoved) chance = 500;
          if (this.match.engine.nextInt(400) < chance && this.match.active != null) {
            Player carrier = this.match.active;
            carrier.setState(13);
            int spin = 2;
            // Spin 0 with 90/256 chance, 1 with 80/256, 2 otherwise; the ball is kicked from its
            // position shifted by this tick's slide motion, with a third argument of 256..511.
            int c = this.match.engine.nextInt(256);
            if (c < 90) spin = 0;
            else if (c < 170) spin = 1;

            this.match.kickBall(
                this.match.ballX + (this.posX - oldX),
                this.match.ballY + (this.posY - oldY),
                256 + this.match.engine.nextInt(256),
                spin, 0,
                false);
            // The tackler becomes the last toucher in 800 of 1000 cases.
            if (this.match.engine.nextInt(1000) < 800) this.match.previousPlayer = this;
            direction = MatchScene.mirrorDirection(direction);
            setState(16);
            if (this.match.engine.nextInt(256) < 20) {
              for (int mate = 1; mate < this.match.teamSize; mate++) {
                if (mate != this.indexInTeam
                    && this.match.approxDistance(
                            this.team[mate].posX - this.posX >> 8,
                            this.team[mate].posY - this.posY >> 8)
                        < this.match.engine.height) {
                  this.team[mate].setState(7);
                }
              }
              match.foulerIndex = indexInTeam;
              if (team == match.teamA) match.foulPending = 1;
              else match.foulPending = 2;
              match.foulSide = match.foulPending;
            }
          }
        }
      }
    }
    this.updateFrameIndex();
  }

  /**
   * Builds frame as direction row times row length plus step, then ORs the flag bits into bits 8
   * and up; draw() splits them again.
   */
  public final void updateFrameIndex() {
    // map the movement direction to the row order of the sprite sheets
    int dir = this.direction;
    if (dir == 0) dir = 2;
    else if (dir == 1) dir = 0;
    else if (dir == 2) dir = 7;
    else if (dir == 3) dir = 4;
    else if (dir == 4) dir = 6;
    else if (dir == 5) dir = 3;
    else if (dir == 6) dir = 1;
    else if (dir == 7) dir = 5;

    // The fall and state 18 clips use animLength frames per direction row.
    if (this.state != 18
        && this.state != 16
        && this.state != 15
        && this.state != 14
        && this.state != 13) {
      if (this.state == 11 || this.state == 12) {
        // The walk sheet starts with 8 standing frames, one per row index, so walk frames are
        // offset by 8 while run frames are not.
        this.frame = 8 + dir * 8 + this.animStep;
        animId = 0;
      } else if (this.state == 19 || this.state == 0 || this.state == 20 || this.state == 1) {
        if (this.moved) {
          boolean running = false;
          if (this.match.active == this) {
            if (this.match.sprinting && this.match.humanTeam == this.team) running = true;
            else if (this.chasingBall || this.intercepting || this.pressing) running = true;
          } else if (this.speedScale >= 220) running = true;
          // Goalkeepers never use running frames.
          if (this.goalkeeper == 1) running = false;
          if (running) {
            this.frame = dir * 8 + this.animStep;
            animId = 1;
          } else {
            this.frame = 8 + dir * 8 + this.animStep;
            animId = 0;
          }
        } else {
          animId = 0;
          this.frame = dir;
        }
      } else if (this.state == 2) {
        this.frame = dir * 3 + this.animStep;
      } else if (this.state == 3) {
        int st = this.animStep;
        if (st >= 2) st = 1;
        this.frame = dir * 2 + st;
      } else if (this.state == 4) {
        int st = this.animStep;
        if (st >= 3) st = 2;
        this.frame = dir * 3 + st;
      } else if (this.state == 32
          || this.state == 5
          || this.state == 31
          || this.state == 17
          || this.state == 6
          || this.state == 7
          || this.state == 8) {
        int st = this.animStep;
        // The step is clamped to the row's last frame, e.g. state 7 reaches step 6 with animLength
        // 3 and shows frame 2 of its row; goalkeeper clips have a single row.
        if (st >= this.animLength) st = this.animLength - 1;
        if (this.goalkeeper == 1) this.frame = st;
        else this.frame = dir * animLength + st;
      } else if (this.state == 9) {
        if (this.animId == 16) {
          this.frame = this.animStep;
          if (this.frame >= this.animLength) this.frame = this.animLength - 1;
        } else {
          int period = this.animStep % this.animLength;
          this.frame = dir * animLength + period;
        }
      }
    } else {
      this.frame = this.animStep + this.animLength * dir;
    }
    // Goalkeepers carry stance in the flag bits; outfield players carry ballFlag.
    if (this.goalkeeper == 1) {
      this.frame |= stance << 8;
      return;
    }
    this.frame |= ballFlag << 8;
  }

  /**
   * Converts the position to screen coordinates via the scene's setScreenPos(), draws the carrier
   * or pass-target marker and an edge arrow for the human team, then either the shadow or the
   * sprite frame. shadowOnly calls skip the markers.
   */
  public final void draw(Graphics g, int viewX, int viewY, boolean shadowOnly) {
    if (!this.visible) return;
    int x = this.posX - this.offsetX >> 8;
    int y = this.posY - this.offsetY >> 8;
    int f = this.frame;
    int animId = this.animId;

    // Players too far beyond the y = 0 edge are not drawn; the limit is -94 units, or -752 when
    // imgEntry is null.
    int minY = -94;
    if (this.match.imgEntry == null) minY = -752;
    if (y < minY) return;
    this.match.setScreenPos(x, y, false);
    x = this.match.screenX;
    y = this.match.screenY;
    x -= viewX;
    y -= viewY;

    if ((this.nearBall || this.match.active == this || this.match.passTarget == this) && !shadowOnly
        && this.team == this.match.humanTeam) {
      Image marker;
      // The target mark is for a pass target that neither carries nor is near the ball; carriers
      // and nearBall players get the carrier mark.
      if (this.match.active != this && !this.nearBall) marker = this.match.imgTargetMark;
      else marker = this.match.imgCarrierMark;

      int markerWidth = marker.getWidth();
      int markerY = y - 54;
      int markerX = x - (markerWidth >> 1);
      // Anchor 20 is Graphics.TOP | LEFT, so positions are the image's top-left corner.
      g.drawImage(marker, markerX, markerY, 20);
      // arrow at the screen edge pointing to an off-screen pass target
      if (this.match.passTarget == this) {
        Image arrow = this.match.imgTargetArrow;
        // The arrow image stacks four cells of height / 4 each; the clip shows one cell: the first
        // for the left edge, the second for the right, the fourth for the top and the third for
        // the bottom.
        if (markerX < 0) {
          int arrowY = this.match.engine.height - (arrow.getHeight() >> 2) >> 1;
          g.setClip(2, arrowY, arrow.getWidth(), arrow.getHeight() >> 2);
          g.drawImage(arrow, 2, arrowY, 20);
        } else if (markerX > this.match.engine.width - markerWidth) {
          int arrowX = this.match.engine.width - 2 - arrow.getWidth();
          int arrowY = this.match.engine.height - (arrow.getHeight() >> 2) >> 1;
          g.setClip(arrowX, arrowY, arrow.getWidth(), arrow.getHeight() >> 2);
          g.drawImage(arrow, arrowX, arrowY - (arrow.getHeight() >> 2), 20);
        } else if (markerY < 0) {
          int arrowX = this.match.engine.width - arrow.getWidth() >> 1;
          g.setClip(arrowX, 2, arrow.getWidth(), arrow.getHeight() >> 2);
          g.drawImage(arrow, arrowX, 2 - (arrow.getHeight() >> 2) * 3, 20);
        } else if (markerY > this.match.engine.height - markerWidth) {
          int arrowX = this.match.engine.width - arrow.getWidth() >> 1;
          int arrowY = this.match.engine.height - 2 - (arrow.getHeight() >> 2);
          g.setClip(arrowX, arrowY, arrow.getWidth(), arrow.getHeight() >> 2);
          g.drawImage(arrow, arrowX, arrowY - (arrow.getHeight() >> 2) * 2, 20);
        }
      }
    }

    // The cull window allows for the sprite being drawn 32 units left of and 48 above its foot
    // point.
    if (x > -32 && y > -16 && x < this.match.engine.width + 32 && y < this.match.engine.height + 48) {
      if (shadowOnly) {
        Image shadow = this.match.imgShadow;
        g.drawImage(shadow, x - (shadow.getWidth() >> 1), y - (shadow.getHeight() >> 1), 20);
        return;
      }
      // frameFlags holds the flag bits packed by updateFrameIndex(). A value of 1 (ballFlag) or 2
      // (goalkeeper stance) switches on the two ball layers.
      int frameFlags = f >> 8;
      // Frame index within the chosen animation, 0..255.
      int frameIndex = f & 0xff;

      Sprite spr;
      // The goalkeeper sprite is chosen per team variant by animId; an animId with no case here
      // leaves whatever animation was last set on the sprite.
      if (this.goalkeeper == 1) {
        spr = this.match.keeper;
        if (animId == 0) spr.setAnimation("G_WALK");

        if (animId == 16) {
          if (this.team == this.match.teamA) spr.setAnimation("GL_RAD");
          else spr.setAnimation("GR_RAD");
        }

        if (animId == 9) {
          if (this.team == this.match.teamA) spr.setAnimation("GL_SAD");
          else spr.setAnimation("GR_SAD");
        }

        if (animId == 5) {
          if (this.team == this.match.teamA) spr.setAnimation("GL_WYKOP");
          else spr.setAnimation("GR_WYKOP");
        }

        if (animId == 18) {
          if (this.team == this.match.teamA) spr.setAnimation("GL_WYRZUT");
          else spr.setAnimation("GR_WYRZUT");
        } else if (animId == 19) {
          if (this.team == this.match.teamA) spr.setAnimation("GL_JUMP");
          else spr.setAnimation("GR_JUMP");
        }

        if (animId == 20) {
          if (this.team == this.match.teamA) spr.setAnimation("GL_JUMPD");
          else spr.setAnimation("GR_JUMPD");
        }

        if (animId == 21) {
          if (this.team == this.match.teamA) spr.setAnimation("GL_JUMPF");
          else spr.setAnimation("GR_JUMPF");
        }

        if (animId == 22) {
          if (this.team == this.match.teamA) spr.setAnimation("GL_JUMPU");
          else spr.setAnimation("GR_JUMPU");
        }

        // Ball layers are on only when the packed stance equals 2.
        if (frameFlags == 2) {
          spr.setFlag(this.match.ballLayer1, true);
          spr.setFlag(this.match.ballLayer2, true);
        } else {
          spr.setFlag(this.match.ballLayer1, false);
          spr.setFlag(this.match.ballLayer2, false);
        }
      } else {
        // One sprite object per team is shared by all its outfield players; ball layers are
        // switched only for clips 2, 4, 7 and 13, so other clips keep the layer flags from the
        // last player drawn.
        if (this.team == this.match.teamA) spr = this.match.runnerA;
        else spr = this.match.runnerB;
        if (animId == 0) spr.setAnimation("P_WALK");

        if (animId == 1) spr.setAnimation("P_RUN");

        if (animId == 2) {
          spr.setAnimation("P_THORAX");
          if (frameFlags == 1) {
            spr.setFlag(this.match.ballLayer1, true);
            spr.setFlag(this.match.ballLayer2, true);
          } else {
            spr.setFlag(this.match.ballLayer1, false);
            spr.setFlag(this.match.ballLayer2, false);
          }
        }

        if (animId == 3) spr.setAnimation("P_WSLIZG");

        if (animId == 4) {
          spr.setAnimation("P_AUT");
          if (frameFlags == 1) {
            spr.setFlag(this.match.ballLayer1, true);
            spr.setFlag(this.match.ballLayer2, true);
          } else {
            spr.setFlag(this.match.ballLayer1, false);
            spr.setFlag(this.match.ballLayer2, false);
          }
        }

        if (animId == 5) spr.setAnimation("P_KICK");

        if (animId == 7) {
          spr.setAnimation("P_NAWP");
          if (frameFlags == 1) {
            spr.setFlag(this.match.ballLayer1, true);
            spr.setFlag(this.match.ballLayer2, true);
          } else {
            spr.setFlag(this.match.ballLayer1, false);
            spr.setFlag(this.match.ballLayer2, false);
          }
        }

        if (animId == 8) spr.setAnimation("P_NIEJA");

        if (animId == 9) spr.setAnimation("P_SAD1");

        if (animId == 10) spr.setAnimation("P_SAD2");

        if (animId == 11) spr.setAnimation("P_RAD1");

        if (animId == 12) spr.setAnimation("P_RAD2");

        if (animId == 13) {
          spr.setAnimation("P_DRYB");
          if (frameFlags == 1) {
            spr.setFlag(this.match.ballLayer1, true);
            spr.setFlag(this.match.ballLayer2, true);
          } else {
            spr.setFlag(this.match.ballLayer1, false);
            spr.setFlag(this.match.ballLayer2, false);
          }
        }

        if (animId == 14) spr.setAnimation("P_GLOW");

        if (animId == 15) spr.setAnimation("P_UPADEK");
      }

      // Indexes beyond the animation's frame count show its last frame.
      if (frameIndex >= spr.frameCount) frameIndex = spr.frameCount - 1;
      spr.frame = frameIndex;
      // The shared sprite's frame is overwritten before each draw, so every player shows its own
      // frame.
      spr.ticksPerFrame = 2;
      spr.update();
      x -= 32;
      y -= 48;
      spr.draw(g, x, y);
    }
  }
}
