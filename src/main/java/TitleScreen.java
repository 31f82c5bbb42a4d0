/*
 * Runs the title flow of the game: sound question, splash, main menu, text pages, quit question,
 * team and formation choice, and a 32-team tournament with groups and knockout rounds. The current
 * screen is a state number that setState prepares, update drives from the engine's key flags, and
 * paint draws. Each handler clears the key flags it reads, so one press acts once. A yes/no
 * question switches to state 8, remembers the state it came from, and leaves confirmed or
 * cancelled set for that state's update to read. The tournament lives in statsTable, groups and
 * bracket, is saved to engine records after each change, and playRound simulates every match
 * except the own team's, whose score comes from the engine after the match screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Title screen, main menu, team selection and tournament screens
public final class TitleScreen
{
	public GameScreen engine;	// Reference to engine
	/**
	 * In the knockout fixture and result views it is instead an offset into bracket that moves in
	 * steps of 4, so each step shows the next two matches.
	 */
	private int selectedIndex;	// Scrolled line, selected team or selected group
	/**
	 * Screen number: 5 sound question, 6 splash, 7 main menu, 8 message, 141 tournament, 166 and
	 * 170 text pages, 180 quit question, 190 team selection, 191 formation and tactics.
	 */
	public int state;
	/**
	 * Main menu ids double as screen numbers for engine.setScreen, apart from 163, which toggles
	 * sound in place. On the formation screen, slots 0 and 1 hold 125 and 126 to tell the
	 * formation row from the tactics row.
	 */
	private int[] itemIds;		// IDs of menu items
	/**
	 * Holds either a state number or a menu index: consumeBack stores the current state here, and
	 * selectItemById turns that id back into an item index when the main menu opens. setState(141)
	 * also checks it for 191.
	 */
	public int slot;			// Menu item to select when the menu opens
	private int origState;		// State to return to after a message
	private boolean confirmMessage;	// Message asks yes / no
	private int viewMode;		// Current tournament view
	/**
	 * Set in state 8 from select and back. After a yes/no message they stay set once state returns
	 * to origState, and that state's update acts on them and clears them.
	 */
	private boolean confirmed, cancelled;
	private String[] lines;		// Lines of message text
	public DataReader formationData;
	public int teamCount;
	public byte[] teamRatings;
	public byte[] teamForms;
	public String[] teamNames;
	public String[] teamCodes;
	/**
	 * Rows follow the draw order made by setupTournament, so rows 4g to 4g+3 are group g's fixture
	 * list. The sorted order lives in groups instead.
	 */
	private short[][] statsTable;	// Per team: id, won, drawn, lost, goals for, goals against, points
	/**
	 * groups[g] holds the team ids of group g, re-sorted by sortGroups after every group round. In
	 * knockout rounds, column 3 and column 0 of the first rows are reused to hold match winners,
	 * and groups[0][0] ends up as the champion.
	 */
	private byte[][] groups;
	/**
	 * Indexed by team id and overwritten by every recordResult. Each team plays at most once per
	 * round, so after a round it holds that round's scores.
	 */
	private byte[] lastScores;		// Goals of each team in its last match
	/**
	 * Slots 0 to 15 hold the first knockout round with 8 groups, 16 to 23 the next round, 24 to 27
	 * the semi-finals and 28 and 29 the final. Within each block of four, slots 0 and 1 meet, and
	 * so do slots 2 and 3. With 4 groups the bracket starts at 16, with 2 groups at 24.
	 */
	private byte[] bracket;			// Knockout slots, 127 = unused, 126 = not decided
	/**
	 * tournamentTeams / groupSize, which is 8 in the 32-team tournament.
	 */
	private int groupCount;
	private int groupSize;
	private int tournamentTeams;
	/**
	 * 1 to 3 are group rounds, 4 to 7 knockout rounds and 8 means finished. It can also be 100
	 * after a re-read of the round record, which marks the own team as out.
	 */
	private int round;
	private String scoreTextA, scoreTextB;
	/**
	 * The panel fields are reused with a different meaning on each screen. On team selection,
	 * panelPageCols and panelPageRows are the grid size, panelPageStart is the cursor column,
	 * panelVisibleRows the cursor row and panelPageOffset the first team shown. On the formation
	 * screen, panelVisibleRows is a 16-pixel row height. In the tournament it is the number of
	 * table rows, or the bracket slot pitch.
	 */
	private int panelMarginX, panelMarginY;
	private int panelPageCols, panelPageRows;
	private int panelPageStart, panelVisibleRows, panelPageOffset;
	/**
	 * Space kept above and below the content. topHeight is the logo height when a logo was loaded,
	 * otherwise the bar height.
	 */
	private int topHeight, bottomHeight, areaHeight;
	/**
	 * Column and row geometry of the group table and the fixture rows, set by layoutScreen.
	 */
	private int nameColumnWidth, statColumnWidth, rowHeight, textOffsetY, tableRows;
	/**
	 * Position of the own team, recorded while its flag or code is drawn. drawDetails draws the
	 * highlight there afterwards, but only when cursorDrawn was set in this frame's drawing or an
	 * earlier one.
	 */
	private int cursorX, cursorY, cursorRow;
	private boolean cursorDrawn;
	/**
	 * First group position shown in the group table when it needs scrolling.
	 */
	private int scrollRow;
	/**
	 * Scroll offsets of the knockout bracket. X stays between clipWidth - contentWidth and 0, and
	 * Y stays within half the overflow either way.
	 */
	private int panelScrollX, panelScrollY;
	private Image bg;
	private Image logo;
	private Image logoEffect;
	private int menuX, menuY, menuWidth, menuHeight;	// Menu coordinates and dimensions
	private int visibleItemCount;	// Max number of visible items
	public int selectedItem;		// Index of currently selected menu item
	private int firstVisibleItem;
	private int itemsY;				// Y of first visible item
	private int itemStep;			// Distance between items
	/**
	 * setupMenu adds 16 to anchors 0 and 4 before storing them here. Other values are kept as
	 * given.
	 */
	private int selectedItemAnchor;      // Anchor of selected menu item
	private int normalItemAnchor;    // Anchor of normal menu items
	private int itemGap;			// Menu padding to control spacing of items
	private int textAlignment;		// Alignment of menu item's text
	private int textPadding;		// Text padding
	private int menuFontHeight;		// Height of font used by the menu
	/**
	 * Computed once per item text by setupMenu and setItemText, so drawMenu does no width math.
	 */
	private int[] itemWidths, itemTextX;	// Text widths and x coordinates of items
	private String[] items;			// Text items
	private boolean menuAnimating;	// No scroll arrows while set
	private int defaultPadding = 50;	// Default padding
	private int scrollOffset = 0;	// Scroll offset of selected item's text
	/**
	 * Moves 16 pixels left on every paint and jumps back to the screen width once it passes
	 * -(height * 4).
	 */
	private int shineX;		// X of the shine over the logo
	/**
	 * Main panel of the current screen, which also serves as the message box. The tournament views
	 * overwrite it with clipped sizes.
	 */
	private int contentX, contentY, contentWidth, contentHeight;
	/**
	 * Team info panel under the flag grid on team selection.
	 */
	private int panelX, panelY, panelWidth, panelHeight;
	/**
	 * 0 when no logo image is loaded.
	 */
	private int logoHeight;

	// Constructor
	public TitleScreen(GameScreen engine)
	{
		// Save reference to engine
		this.engine = engine;
		itemIds = new int[16];
		// One row per tournament team, sized for the fixed 32-team tournament.
		statsTable = new short[32][7];
		lastScores = new byte[32];
		// 16 + 8 + 4 + 2 slots for the knockout rounds down to the final.
		bracket = new byte[30];
		bg = this.engine.loadImage("M");	// Get background image
		logoHeight = 0;
		bottomHeight = this.engine.barHeight;
		topHeight = this.engine.barHeight;
		logo = this.engine.loadImage("L");
		logoEffect = this.engine.loadImage("LEFX");
		// paint draws the logo and its shine only when this is non-null, and topHeight falls back
		// to the bar height when it is missing.
		logoHeight = logo != null ? logo.getHeight() : 0;
		topHeight = logoHeight != 0 ? logoHeight : this.engine.barHeight;

		// Read team codes and ratings
		DataReader reader = this.engine.openStream("T");
		teamCount = reader.readByte();
		teamNames = new String[teamCount];
		teamCodes = new String[teamCount];
		teamRatings = new byte[teamCount];
		teamForms = new byte[teamCount];
		// The arrays are sized from the count byte, but the loops below always read 32 entries, so
		// the stream must hold at least 32 teams and the count byte must be at least 32.
		teamCount = 32;
		for (int i = 0; i < teamCount; i++)
		{
			teamCodes[i] = reader.readString();
			teamRatings[i] = reader.readByte();
			teamForms[i] = (byte) this.engine.nextInt(9);
		}

		// Read team names
		DataReader nameReader;
		(nameReader = this.engine.openStream("TM_EN")).readByte();	// Skip count
		for (int i = 0; i < teamCount; i++)
		{
			teamNames[i] = nameReader.readString();
		}

		this.engine.loadImage("MBAR");
		this.engine.loadImage("MSEL");
		// With null items, setupMenu only stores the geometry and returns. The real menu is built
		// when state 7 is entered.
		setupMenu(0, 0, this.engine.width, this.engine.height, null, 2, 0, 0, 4, this.slot);
	}

	// Clear lines
	public final void clearLines()
	{
		// view 304 and drawTextList read lines, so neither may run again until lines has been set.
		lines = null;
	}

	// Set state
	public final void setState(int newState)
	{
		// Every screen starts with selectedIndex 0, no pending answer and no own-team highlight.
		state = newState;
		selectedIndex = 0;
		cancelled = false;
		confirmed = false;
		cursorDrawn = false;
		bottomHeight = engine.barHeight;
		topHeight = logoHeight != 0 ? logoHeight : engine.barHeight;
		// Clip region reset to the full screen. layoutScreen narrows it again for the tournament
		// views.
		engine.clipOriginX = 0;
		engine.clipOriginY = 0;
		engine.clipWidth = engine.width;
		engine.clipHeight = engine.height;
		panelScrollX = 0;
		panelScrollY = 0;
		// All softkeys are cleared here, and each branch below sets its own.
		engine.setSoftkeys(-1, -1, -1);

		if (state == 5) // Sound question
		{
			// Record 2 holds the saved sound answer. 0 means the question was never answered;
			// update stores soundMode on yes and 3 on no.
			if (engine.getRecord(2) == 0)
			{
				engine.soundMode = 1;
				engine.setSoftkeys(1, 2, -1);
				// showMessage switches state to 8 and keeps 5 as origState, so update's state-5
				// branch sees the answer afterwards.
				showMessage(engine.getText(0), true);
			}
			else
			{
				engine.soundMode = engine.getRecord(2);
				engine.setSoftkeys(-1, 27, -1);
				// A saved answer needs no question: go on to the splash screen.
				engine.setScreen(6);
				return;
			}
		}
		else if (state == 6) // Splash screen
		{
			// The splash replaces bg with image T. If that image is missing, the menu opens at
			// once.
			bg = engine.loadImage("T");
			if (bg == null)
			{
				engine.setScreen(7);
				return;
			}
		}

		if (state == 7) // Main menu
		{
			engine.playMusic(0);
			bg = engine.loadImage("M");

			// The id stored next to each text is the screen opened when that item is picked.
			String[] menuItems = new String[6];
			menuItems[0] = engine.getText(3);
			itemIds[0] = 190;
			menuItems[1] = engine.getText(29);
			itemIds[1] = 141;
			// The sound item's text shows the current setting. update uses the same choice of
			// texts when it toggles.
			if (!engine.soundEnabled)
			{
				menuItems[2] = engine.getText(22) + " " + engine.getText(19);
			}
			else
			{
				menuItems[2] = engine.soundMode == 1 ? engine.getText(21) : engine.getText(20);
			}
			itemIds[2] = 163;
			menuItems[3] = engine.getText(14);
			itemIds[3] = 166;
			menuItems[4] = engine.getText(9);
			itemIds[4] = 170;
			menuItems[5] = engine.getText(10);
			itemIds[5] = 180;
			// slot holds the state last left through consumeBack, or a value set directly. For
			// example, back from text page 166 leaves slot 166, which matches itemIds[3], so the
			// menu reopens on item 3. Unknown ids select item 0.
			selectItemById(slot);

			// The menu area runs from below the logo down to the bottom bar.
			int height = engine.height - logoHeight - engine.barHeight;
			engine.loadImage("MBAR");
			engine.loadImage("MSEL");
			setupMenu(0, logoHeight, engine.width, height, menuItems, 2, 0, 0, 4, slot);
			return;
		}

		if (state == 166) // Text page
		{
			// Wrapped 8 pixels narrower than the screen. contentHeight 80 is what drawTextList
			// centers on when the text fits without scrolling.
			lines = engine.wrapText(engine.getText(201), engine.width - 8, 16, 0);
			bottomHeight = engine.barHeight;
			contentHeight = 80;
			topHeight = logoHeight != 0 ? logoHeight : engine.barHeight;
			engine.setSoftkeys(-1, 27, -1);
			return;
		}

		if (state == 170) // Text page
		{
			lines = engine.wrapText(engine.getText(200), engine.width - 8, 16, 0);
			bottomHeight = engine.barHeight;
			contentHeight = 80;
			topHeight = logoHeight != 0 ? logoHeight : engine.barHeight;
			engine.setSoftkeys(-1, 27, -1);
			return;
		}

		if (state == 180) // Quit question
		{
			showMessage(engine.getText(202), true);
			return;
		}

		if (state == 190) // Team selection
		{
			// playerTeam -1 means the own team is not chosen yet. Until the opponent is picked, a
			// random team stands in as opponentTeam.
			engine.playerTeam = -1;
			engine.opponentTeam = engine.nextInt(teamCount);
			engine.scoreA = 0;
			engine.scoreB = 0;

			// Grid of flags
			panelMarginX = 6;
			panelMarginY = 5;
			contentX = engine.width < 176 ? 10 : 12;
			contentX = engine.width <= 120 ? 2 : contentX;
			// contentX ends up as 26 whatever the screen width.
			contentX = 26;
			contentWidth = engine.width - (contentX << 1);
			// Precedence makes this (width of ">" + margin) * 2, the room for the two page arrows.
			int arrowSpace = engine.textWidth(">") + panelMarginX << 1;
			// Each flag cell is 12 pixels plus the margin wide. For example, width 176 gives
			// contentWidth 124; if ">" is 5 pixels wide, arrowSpace is 22 and (124 - 22) / 18 = 5
			// columns.
			panelPageCols = (contentWidth - arrowSpace) / (12 + panelMarginX);
			panelPageRows = engine.height < 182 ? 2 : 4;
			// With 4 rows this is 5 + 4 * 15 = 65 pixels.
			contentHeight = panelMarginY + panelPageRows * (10 + panelMarginY);
			areaHeight = engine.height - topHeight - bottomHeight;

			// Team info panel below the grid
			panelX = contentX;
			panelWidth = contentWidth;
			if (engine.height >= 182)
			{
				// Two text lines with margins plus 2, for example (12 + 5) * 2 + 2 = 36 with a
				// 12-pixel font.
				panelHeight = (engine.fontHeight + panelMarginY << 1) + 2;
				// Centers the grid, a 16-pixel gap, the two team panels and one label line of
				// fontHeight + 4 in the free area. The >> 1 applies to the whole difference.
				contentY = topHeight + (areaHeight - contentHeight - 16 - (panelHeight << 1) - engine.fontHeight - 4 >> 1);
				panelY = contentY + contentHeight + 16;
			}
			else
			{
				panelHeight = (engine.fontHeight + panelMarginY << 1) + 2;
				contentY = topHeight + (areaHeight - contentHeight - 16 - (panelHeight << 1) - engine.fontHeight - 4 >> 1);
				// On short screens the centering may go above the top bar, so the grid is pinned 2
				// pixels above topHeight instead.
				contentY = contentY <= topHeight ? topHeight - 2 : contentY;
				panelY = contentY + contentHeight + 2;
			}

			// Reset selection and scroll
			selectedIndex = 0;
			panelPageStart = 0;
			panelVisibleRows = 0;
			panelPageOffset = 0;
			engine.setSoftkeys(93, 27, -1);
			if (engine.height < 120)
			{
				engine.setSoftkeys(-1, -1, -1);
			}
		}
		else if (state == 191) // Formation and tactics
		{
			// Formation data is read again on every paint, 33 bytes per formation.
			formationData = engine.openStream("PM");
			// Row 0 is the formation and row 1 the tactics, which update's switch tells apart by
			// these ids.
			itemIds[0] = 125;
			itemIds[1] = 126;
			// Two option rows. update uses this as the upper bound for selectedItem.
			panelPageCols = 2;
			areaHeight = engine.height - topHeight - bottomHeight;
			panelMarginX = engine.width < 132 ? 4 : 8;
			panelMarginY = 8;
			// Height in pixels of the team line and of each option row, used by paint.
			panelVisibleRows = 16;
			contentX = engine.width < 132 ? 10 : 16;
			contentWidth = engine.width - (contentX << 1);
			contentHeight = 80;
			// 96 pixels normally, or 64 on screens up to 130 pixels high.
			contentHeight = 96;
			if (engine.height <= 130)
			{
				contentHeight = 64;
			}
			contentY = topHeight + 2 + (areaHeight - contentHeight >> 1);
			// selectedItem is reused as the option row here. When the main menu is rebuilt,
			// setupMenu sets it again from slot.
			selectedItem = 0;
			if (engine.height < 120)
			{
				engine.setSoftkeys(-1, -1, -1);
				contentY += engine.fontHeight;
				return;
			}
			engine.setSoftkeys(93, 27, -1);
		}
		else if (state == 141) // Tournament
		{
			engine.playMusic(0);
			// Record 8 holds the own team saved when the tournament started.
			engine.playerTeam = engine.getRecord(8);
			// Record 40 at 141 marks the tournament flow. The team and formation screens read it
			// to decide where select and back lead, while 7 marks a single match from the menu.
			engine.setRecord(40, 141);
			engine.saveRecords();
			// Record 39 holds the tournament view to restore.
			viewMode = engine.getRecord(39);
			// Fixtures and results views are kept only when coming back from the formation screen
			// (slot 191, set by consumeBack there). Otherwise rounds 1-3 show the table and
			// later rounds the bracket.
			if (slot != 191 && (viewMode == 302 || viewMode == 303))
			{
				if (round > 3)
					viewMode = 301;
				else
					viewMode = 300;
			}

			// The formation screen stores 200 in record 39 just before the match starts, so 200
			// here means a match has just been played.
			if (viewMode == 200) // Back from a played match
			{
				// When record 220 is 1, the match screen reopens against the team saved in record
				// 221 instead of resolving the round.
				if (engine.getRecord(220) == 1)
				{
					engine.player1Name = teamCodes[engine.playerTeam];
					engine.playerRating = teamRatings[engine.playerTeam];
					engine.opponentTeam = engine.getRecord(221);
					engine.player2Name = teamCodes[engine.opponentTeam];
					engine.opponentRating = teamRatings[engine.opponentTeam];
					engine.setScreen(200);
					return;
				}

				// Play the rest of the round
				setupTournament(34, 39, false);
				engine.setRecord(39, 303);
				engine.saveRecords();
				// The own match uses engine.scoreA and scoreB from the match that just ended.
				playRound(34);
				saveStatsTable(60, tournamentTeams);
				saveGroups(156);
				engine.saveRecords();
				// Now 303, so the results of the round are shown.
				viewMode = engine.getRecord(39);
				layoutScreen(viewMode);
				// The results view acts only on select, so only the confirm softkey is offered.
				engine.setSoftkeys(93, -1, -1);
				return;
			}

			engine.setSoftkeys(93, 27, -1);
			layoutScreen(viewMode);
		}
	}

	// Draw text list
	private void drawTextList(Graphics g, int messageBox)
	{
		// Two pixels of spacing between lines.
		int lineStep = engine.fontHeight + 2;
		int count;
		// The last line needs no spacing after it, hence the - 2.
		int textHeight = (count = lines.length) * lineStep - 2;
		// One line step is kept free for the scroll arrows.
		int visibleHeight = engine.height - lineStep - topHeight - bottomHeight;
		int textY;

		if (textHeight > visibleHeight)
		{
			int centerY;
			// The text block is rounded down to whole lines and centered between the bars. For
			// example, height 208, top 40, bottom 20 and step 14 give visibleHeight 134, which is
			// 9 lines or 126 pixels, so centerY = 40 + (148 - 126 >> 1) = 51.
			textY = (centerY = topHeight + (engine.height - topHeight - bottomHeight - visibleHeight / lineStep * lineStep >> 1)) < topHeight ? topHeight + 2 : centerY;
			textY += 2;

			// Start text higher on small screens
			if (engine.height <= 160 && messageBox == 0)
				textY -= bottomHeight >> 1;
		}
		else
		{
			int centerY;
			// Text that fits is centered on the caller's contentHeight: 80 for text pages, or the
			// box height set by showMessage.
			textY = (centerY = engine.height - contentHeight >> 1) < topHeight ? topHeight + 1 : centerY;
		}

		int lineY = textY + ((lineStep >> 1) + 1);
		int first;
		if (textHeight > visibleHeight)
		{
			// Scroll up by 1 line
			if (engine.upPressed || engine.num2Pressed)
			{
				engine.num2Pressed = false;
				engine.upPressed = false;
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 0;
			}

			int visibleLines = visibleHeight / lineStep;

			// Scroll down by 1 line
			if (engine.downPressed || engine.num8Pressed)
			{
				engine.num8Pressed = false;
				engine.downPressed = false;
				selectedIndex++;
				if (selectedIndex >= lines.length - visibleLines)
					selectedIndex = lines.length - visibleLines;
			}

			// count becomes the end index, which is exclusive.
			count = visibleLines + selectedIndex;
			first = selectedIndex;
		}
		else
		{
			first = 0;
			selectedIndex = 0;
		}

		// Triangles show that the text can be scrolled
		int centerX = engine.width >> 1;
		g.setClip(0, 0, engine.width, engine.height);
		g.setColor(0);
		// An up arrow appears when lines above are hidden.
		if (selectedIndex > 0)
			GameScreen.drawTriangle(g, centerX - 4, lineY, centerX, lineY - 5, centerX + 4, lineY);

		for (; first < count; first++)
		{
			engine.drawText(g, lines[first], engine.width - engine.textWidth(lines[first]) >> 1, lineY, 16);
			lineY += lineStep;
		}

		// After the loop, first equals the end index. If it is short of the last line, a down
		// arrow marks more text below.
		if (first != lines.length)
		{
			g.setClip(0, 0, engine.width, engine.height);
			g.setColor(0);
			GameScreen.drawTriangle(g, centerX - 4, lineY, centerX, lineY + 4, centerX + 4, lineY);
		}
	}

	// Check and clear the select keys
	private boolean consumeSelect()
	{
		// Fire, key 5 and the select softkey all count as select.
		if (!engine.firePressed && !engine.num5Pressed && !engine.selectPressed)
			return false;

		// Reset keys
		engine.clearInput();
		engine.firePressed = false;
		engine.num5Pressed = false;
		engine.selectPressed = false;
		return true;
	}

	// Check and clear the back softkey
	private boolean consumeBack()
	{
		// The current state goes into slot on every call, pressed or not, so the main menu can
		// reopen on the matching item through selectItemById.
		slot = state;
		if (engine.backPressed)
		{
			engine.backPressed = false;
			return true;
		}

		return false;
	}

	// Search items and set selected item
	private void selectItemById(int itemId)
	{
		// Returns through slot rather than a value. The first matching index wins, and an unknown
		// id gives 0.
		for (int i = 0; i < itemIds.length; i++)
		{
			if (itemIds[i] == itemId)
			{
				slot = i;
				return;
			}
		}

		slot = 0;
	}

	// Show message
	// confirm: true if the message asks yes / no
	private void showMessage(String msg, boolean confirm)
	{
		// The box is 6 or 16 pixels in from each side, depending on screen width.
		contentX = engine.width < 132 ? 6 : 16;
		// The text is wrapped to the box width minus 2 pixels on each side.
		lines = engine.wrapText(msg, engine.width - (contentX + 2 << 1), 16, 1);
		origState = state;
		// State 8 lasts until the message is answered, then origState is restored.
		state = 8;
		confirmMessage = confirm;
		confirmed = false;
		cancelled = false;
		// With no top bar the box may use the full screen height.
		topHeight = 0;

		// Leave room for softkeys
		bottomHeight = !confirm && engine.centerLabel == "" && engine.leftLabel == "" && engine.rightLabel == "" ? 0 : engine.barHeight;

		// Calculate height and y of message box
		int lineStep = engine.fontHeight + 2;
		int count;
		int textHeight = (count = lines.length) * lineStep - 2;
		int visibleHeight = engine.height - lineStep - topHeight - bottomHeight;
		int boxY;
		if (textHeight > visibleHeight)
		{
			int centerY;
			// Same centering as drawTextList, with one more line step taken out so the box
			// includes room for the arrows.
			boxY = (centerY = topHeight + (engine.height - topHeight - bottomHeight - visibleHeight / lineStep * lineStep - lineStep >> 1)) <= topHeight ? topHeight + 2 : centerY;
			// The visible text, one line step for the arrows and 5 pixels of frame.
			contentHeight = visibleHeight + lineStep + 5;
		}
		else
		{
			// The text plus one line step of padding, centered on the screen.
			contentHeight = textHeight + lineStep;
			int centerY;
			boxY = (centerY = engine.height - contentHeight >> 1) < topHeight ? topHeight + 1 : centerY;
		}

		contentWidth = engine.width - (contentX << 1);
		contentY = boxY + 1;

		if (confirm)
			engine.setSoftkeys(1, 2, -1);
	}

	// Update state of title screen
	public final void update()
	{
		// The answer matters only when no earlier answer was saved.
		if (state == 5) // Sound question
		{
			if (engine.getRecord(2) == 0)
			{
				if (confirmed)
				{
					engine.clearInput();
					engine.soundEnabled = true;
					confirmed = false;
					engine.playMusic(0);
					// soundMode was set to 1 by setState, so 1 is saved for yes.
					engine.setRecord(2, engine.soundMode);
					engine.saveRecords();
					engine.setScreen(6);
					return;
				}
				if (cancelled)
				{
					engine.clearInput();
					engine.soundEnabled = false;
					cancelled = false;
					// 3 is saved for no. Any non-zero value keeps the question from being asked
					// again.
					engine.setRecord(2, 3);
					engine.saveRecords();
					engine.setScreen(6);
					return;
				}
			}
		}
		else if (state == 6) // Splash screen
		{
			// Go to menu after some time
			if (engine.stateTimer > 50)
			{
				engine.setScreen(7);
				return;
			}
		}
		else if (state == 7) // Main menu
		{
			moveCursor();
			if (consumeSelect())
			{
				// Record 34 holds the tournament round, and 0 means no tournament is running.
				if (itemIds[selectedItem] == 141) // Tournament
				{
					engine.setRecord(40, 141);
					engine.saveRecords();
					if (engine.getRecord(34) == 0) // No tournament running
					{
						engine.setScreen(190);
						return;
					}

					// Ask whether to start a new tournament
					state = 141;
					viewMode = -1;
					showMessage(engine.getText(209), true);
					return;
				}
				// Turning sound on from off sets mode 1. Turning it off from mode 1 stops the
				// music. Any other mode turns sound off and sets mode 1.
				if (itemIds[selectedItem] == 163) // Sound
				{
					if (!engine.soundEnabled)
					{
						engine.soundEnabled = true;
						engine.soundMode = 1;
						engine.playMusic(0);
					}
					else if (engine.soundMode == 1)
					{
						engine.stopMusic();
						engine.soundMode = 1;
						engine.soundEnabled = false;
					}
					else
					{
						engine.soundEnabled = false;
						engine.soundMode = 1;
						engine.playMusic(0);
					}

					engine.setRecord(2, engine.soundMode);
					engine.saveRecords();
					String itemText = engine.getText(22) + " " + engine.getText(19);
					if (engine.soundEnabled)
					{
						itemText = engine.soundMode == 1 ? engine.getText(21) : engine.getText(20);
					}
					setItemText(selectedItem, itemText);
					return;
				}

				// Record 40 at 7 marks the plain menu flow before the item's screen opens.
				engine.setRecord(40, 7);
				engine.saveRecords();
				engine.setScreen(itemIds[selectedItem]);
				return;
			}
		}
		else if (state == 166) // Text page
		{
			// Both text pages only wait for back.
			if (consumeBack()) // Back to menu
			{
				engine.setScreen(7);
				return;
			}
		}
		else if (state == 170) // Text page
		{
			if (consumeBack()) // Back to menu
			{
				engine.setScreen(7);
				return;
			}
		}
		else if (state == 180) // Quit question
		{
			if (confirmed)
			{
				// Quits on yes. No returns to the menu.
				engine.exitGame();
			}
			if (cancelled)
			{
				engine.setScreen(7);
				return;
			}
		}
		else if (state == 190) // Team selection
		{
			if (consumeBack())
			{
				// selectedItem still holds the main menu index here. If team selection was entered
				// from Tournament, the menu reopens on that item; otherwise it reopens on the team
				// selection item through the slot consumeBack set.
				if (itemIds[selectedItem] == 141)
					slot = 141;

				engine.setScreen(7);
			}
			else if (consumeSelect())
			{
				if (engine.playerTeam == -1) // Choose own team
				{
					// In the tournament flow the first pick is final: the team is saved in record
					// 8 and a new tournament is created around it.
					if (engine.getRecord(40) == 141) // Start a tournament with this team
					{
						engine.setRecord(8, selectedIndex);
						engine.saveRecords();
						setupTournament(34, 39, true);
						engine.setScreen(141);
						return;
					}

					// In the single-match flow the first pick is the own team and the second pick
					// is the opponent.
					engine.playerTeam = selectedIndex;

					// Move the cursor away from the chosen team
					if (panelPageStart >= panelPageCols - 1)
						engine.leftPressed = true;
					else
						engine.rightPressed = true;
				}
				else if (selectedIndex != engine.playerTeam) // Choose opponent
				{
					engine.opponentTeam = selectedIndex;
					engine.player1Name = teamCodes[engine.playerTeam];
					engine.player2Name = teamCodes[engine.opponentTeam];
					engine.playerRating = teamRatings[engine.playerTeam];
					engine.opponentRating = teamRatings[engine.opponentTeam];
					engine.setRecord(40, 7);
					engine.saveRecords();
					// The formation starts at random and the tactic at 0.
					engine.formationIndex = engine.nextInt(9);
					engine.tacticIndex = 0;
					setState(191);
				}
			}

			// Move cursor
			if (engine.leftPressed || engine.num4Pressed)
			{
				engine.num4Pressed = false;
				engine.leftPressed = false;
				selectedIndex -= panelPageRows;
				selectedIndex = selectedIndex < 0 ? selectedIndex + panelPageRows : selectedIndex;
				panelPageStart--;
				if (panelPageStart < 0)
				{
					panelPageStart = 0;
					panelPageOffset -= panelPageRows;
					panelPageOffset = panelPageOffset < 0 ? panelPageOffset + panelPageRows : panelPageOffset;
				}
			}
			else if (engine.rightPressed || engine.num6Pressed)
			{
				engine.num6Pressed = false;
				engine.rightPressed = false;
				selectedIndex += panelPageRows;
				// The page offset is capped at teamCount - panelPageCols * panelPageRows, for
				// example 32 - 5 * 4 = 12, so the last page is always full.
				selectedIndex = selectedIndex > teamCount - 1 ? selectedIndex - panelPageRows : selectedIndex;
				panelPageStart++;
				if (panelPageStart >= panelPageCols)
				{
					panelPageStart = panelPageCols - 1;
					panelPageOffset += panelPageRows;
					panelPageOffset = panelPageOffset > teamCount - panelPageCols * panelPageRows ? panelPageOffset - panelPageRows : panelPageOffset;
				}
			}
			else if (engine.upPressed || engine.num2Pressed)
			{
				engine.num2Pressed = false;
				engine.upPressed = false;
				// Up and down move within the page's rows only and return without a change at
				// either end.
				panelVisibleRows--;
				if (panelVisibleRows < 0)
				{
					panelVisibleRows = 0;
					return;
				}
				selectedIndex--;
				selectedIndex = selectedIndex < 0 ? teamCount - 1 : selectedIndex;
			}
			else if (engine.downPressed || engine.num8Pressed)
			{
				engine.num8Pressed = false;
				engine.downPressed = false;
				panelVisibleRows++;
				if (panelVisibleRows >= panelPageRows)
				{
					panelVisibleRows = panelPageRows - 1;
					return;
				}
				selectedIndex++;
				selectedIndex = selectedIndex >= teamCount ? teamCount - 1 : selectedIndex;
			}
		}
		else if (state == 191) // Formation and tactics
		{
			if (consumeBack())
			{
				// In the tournament flow, back returns to the tournament views. Otherwise the menu
				// reopens on the team selection item through slot 190.
				if (engine.getRecord(40) == 141)
				{
					engine.setScreen(141);
					return;
				}

				// Back to team selection
				slot = 190;
				engine.setScreen(7);
				return;
			}
			if (consumeSelect())
			{
				// Outside the single-match flow, view 200 is saved so that state 141 resolves the
				// rest of the round after the match.
				if (engine.getRecord(40) != 7)
				{
					engine.setRecord(39, 200);
					engine.saveRecords();
				}

				// Start the match
				engine.setScreen(200);
				return;
			}

			if (engine.upPressed || engine.num2Pressed)
			{
				engine.num2Pressed = false;
				engine.upPressed = false;
				selectedItem--;
				if (selectedItem < 0)
					selectedItem = 0;
			}
			else if (engine.downPressed || engine.num8Pressed)
			{
				engine.num8Pressed = false;
				engine.downPressed = false;
				selectedItem++;
				if (selectedItem >= panelPageCols)
					selectedItem = panelPageCols - 1;
			}

			// Left and right change the value of the selected row, and each change returns at
			// once.
			switch (itemIds[selectedItem])
			{
				case 125: // Formation
					if (engine.leftPressed || engine.num4Pressed)
					{
						engine.num4Pressed = false;
						engine.leftPressed = false;
						// Formations cycle through 0 to 9 and are saved in record 9. paint reads
						// 33 bytes per formation, so index 9 starts at byte 297.
						engine.formationIndex--;
						if (engine.formationIndex < 0)
							engine.formationIndex = 9;
						engine.setRecord(9, engine.formationIndex);
						return;
					}
					if (engine.rightPressed || engine.num6Pressed)
					{
						engine.num6Pressed = false;
						engine.rightPressed = false;
						engine.formationIndex++;
						if (engine.formationIndex > 9)
							engine.formationIndex = 0;
						engine.setRecord(9, engine.formationIndex);
						return;
					}
					break;

				case 126: // Tactics
					if (engine.leftPressed || engine.num4Pressed)
					{
						engine.num4Pressed = false;
						engine.leftPressed = false;
						// Tactics cycle through 0 to 2 and are saved in record 10.
						engine.tacticIndex--;
						if (engine.tacticIndex < 0)
							engine.tacticIndex = 2;
						engine.setRecord(10, engine.tacticIndex);
						return;
					}
					if (engine.rightPressed || engine.num6Pressed)
					{
						engine.num6Pressed = false;
						engine.rightPressed = false;
						engine.tacticIndex++;
						if (engine.tacticIndex > 2)
							engine.tacticIndex = 0;
						engine.setRecord(10, engine.tacticIndex);
					}
					break;

				default:
					break;
			}
		}
		else if (state == 141) // Tournament
		{
			// Record 34 holds the tournament round and record 39 the view.
			updateTournament(141, 34, 39);
		}
		else if (state == 8) // Message
		{
			if (consumeSelect())
			{
				confirmed = true;
			}
			// consumeBack also writes 8 into slot here.
			if (consumeBack())
			{
				cancelled = true;
			}

			if (confirmed || cancelled)
			{
				// Go back to previous state
				if (!confirmMessage)
				{
					confirmed = cancelled = confirmMessage;
					setState(origState);
					return;
				}

				state = origState;
			}
		}
	}

	// Show title screen
	public final void paint(Graphics g)
	{
		g.setClip(0, 0, engine.width, engine.height);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is centered by the offsets
		// computed here.
		g.drawImage(bg, engine.width - bg.getWidth() >> 1, engine.height - bg.getHeight() >> 1, 20);

		// Draw logo with moving shine
		if (logo != null)
		{
			g.drawImage(logo, engine.width - logo.getWidth() >> 1, 0, 20);
			int shineY = 0;
			int shineOffset;
			// The shine position depends on which of the three effect image widths was loaded.
			if (logoEffect.getWidth() == 202)
			{
				shineOffset = 10;
				shineY += 42;
			}
			else if (logoEffect.getWidth() == 134)
			{
				shineOffset = 7;
				shineY += 27;
			}
			else
			{
				shineOffset = 3;
				shineY += 20;
			}

			// The clip is a window four effect-heights wide that starts at shineX, so only a
			// moving band of the effect image shows over the logo.
			g.setClip(shineX, shineY, logoEffect.getHeight() << 2, logoEffect.getHeight());
			// Precedence makes this (shineOffset + width - logo width) >> 1.
			g.drawImage(logoEffect, shineOffset + (engine.width - logo.getWidth()) >> 1, shineY, 20);
			shineX -= 16;
			if (shineX < -(engine.height << 2))
			{
				shineX = engine.width;
			}
		}

		// The box is still drawn after a yes/no answer until origState's update clears the flag.
		if (state == 8 || confirmed || cancelled) // Message
		{
			drawPanel(g, contentX, contentY, contentWidth, contentHeight, false);
			drawTextList(g, 1);
		}
		else if (state == 5)
		{
			drawMenu(g);
		}
		else if (state == 6) // Splash screen
		{
			g.setClip(0, 0, engine.width, engine.height);
			g.drawImage(bg, engine.width - bg.getWidth() >> 1, engine.height - bg.getHeight() >> 1, 20);
		}
		else if (state == 7) // Main menu
		{
			drawMenu(g);
		}
		else if (state == 166 || state == 170) // Text pages
		{
			drawTextList(g, 0);
		}
		else if (state == 180)
		{
		}
		else if (state == 190) // Team selection
		{
			drawPanel(g, contentX, contentY, contentWidth, contentHeight, true);

			// Flashing page arrows
			int arrowWidth = engine.textWidth(">");
			// (stateTimer & 7) > 3 holds on 4 ticks of every 8, which makes the arrows flash.
			if ((engine.stateTimer & 7) > 3)
			{
				// "<" shows when earlier columns are scrolled away. ">" shows when teams lie after
				// the page.
				if (panelPageOffset > 0)
				{
					engine.drawText(g, "<", contentX + panelMarginX, contentY + (contentHeight - engine.fontHeight >> 1), 16);
				}
				if (teamCount > panelPageCols * panelPageRows + panelPageOffset)
				{
					engine.drawText(g, ">", contentX + contentWidth - arrowWidth - panelMarginX, contentY + (contentHeight - engine.fontHeight >> 1), 16);
				}
			}

			// Grid of flags
			int gridX = contentX + (contentWidth - (panelPageCols * (12 + panelMarginX) - panelMarginX) >> 1);
			int gridY = contentY + panelMarginY;
			for (int col = 0; col < panelPageCols; col++)
			{
				int flagX = gridX + (12 + panelMarginX) * col;
				for (int r = 0; r < panelPageRows; r++)
				{
					int flagY = gridY + (10 + panelMarginY) * r;
					// Column-major order: with 4 rows, column 1 row 2 at offset 0 shows team 6.
					engine.drawFlag(g, flagX, flagY, 12, 10, col * panelPageRows + r + panelPageOffset);

					// Border for selected team
					if (col * panelPageRows + r + panelPageOffset == selectedIndex)
					{
						g.setClip(0, 0, engine.width, engine.height);
						g.setColor(engine.highlightColor);
						// Three rectangles, at 1, 2 and 3 pixels outside the flag, frame the
						// selected team.
						g.drawRect(flagX - 2, flagY - 2, 15, 13);
						g.setColor(engine.highlightEdgeColor);
						g.drawRect(flagX - 3, flagY - 3, 17, 15);
						g.setColor(engine.highlightEdgeColor);
						g.drawRect(flagX - 1, flagY - 1, 13, 11);
					}
				}
			}

			// Own team panel
			int team = engine.playerTeam == -1 ? selectedIndex : engine.playerTeam;
			// On short screens the panel grows by one line while choosing, so label 86 fits.
			int extra = engine.height < 182 && engine.playerTeam == -1 ? engine.fontHeight + panelMarginY : 0;
			g.setClip(panelX, panelY, panelWidth, panelHeight + extra);
			g.setColor(engine.panelColor);
			g.fillRect(panelX, panelY, panelWidth, panelHeight + extra);
			g.setColor(engine.borderColor);
			g.drawRect(panelX, panelY, panelWidth - 1, panelHeight + extra - 1);
			engine.drawText(g, teamNames[team], panelX + (panelMarginX << 1) + 12, panelY + panelMarginY, 16);
			engine.drawFlag(g, panelX + panelMarginX, panelY + (panelHeight - 10 >> 1), 12, 10, team);
			if (engine.height >= 182 || extra != 0)
			{
				engine.drawText(g, engine.getText(86), panelX + panelWidth - panelMarginX - engine.textWidth(engine.getText(86)),
						panelY + panelHeight + extra - panelMarginY - engine.fontHeight, 16);
			}

			if (engine.playerTeam == -1)
			{
				if ((engine.stateTimer & 7) > 3)
				{
					g.setColor(engine.flashBorderColor);
					g.setClip(panelX, panelY, panelWidth, panelHeight + extra);
					g.drawRect(panelX, panelY, panelWidth - 1, panelHeight + extra - 1);
				}
			}
			else
			{
				// Opponent panel
				int labelY = panelY + panelHeight;
				engine.drawText(g, engine.getText(88), engine.width - engine.textWidth(engine.getText(88)) >> 1, labelY + 2, 16);
				int boxY = labelY + (engine.fontHeight + 4);
				int boxExtra = engine.height < 240 ? engine.fontHeight + panelMarginY : 0;
				// If the opponent box would end within 16 pixels of the bottom, it is drawn over
				// the own team panel instead.
				if (boxY + panelHeight + boxExtra > engine.height - 16)
				{
					boxY = panelY;
				}
				g.setClip(panelX, boxY, panelWidth, panelHeight + boxExtra);
				g.setColor(engine.panelColor);
				g.fillRect(panelX, boxY, panelWidth, panelHeight + boxExtra);
				g.setColor(engine.borderColor);
				g.drawRect(panelX, boxY, panelWidth - 1, panelHeight + boxExtra - 1);
				// playerTeam is set in this branch, so this is always the team under the cursor.
				int opponent = engine.playerTeam != -1 ? selectedIndex : engine.opponentTeam;
				engine.drawText(g, teamNames[opponent], panelX + (panelMarginX << 1) + 12, boxY + panelMarginY, 16);
				engine.drawFlag(g, panelX + panelMarginX, boxY + (panelHeight - 10 >> 1), 12, 10, opponent);
				int rightX;
				// Label 87 is right-aligned, or centered when that would start at or left of the
				// panel edge.
				int labelX = (rightX = panelX + panelWidth - panelMarginX - engine.textWidth(engine.getText(87))) <= panelX
						? panelX + (panelWidth - engine.textWidth(engine.getText(87)) >> 1) : rightX;
				engine.drawText(g, engine.getText(87), labelX, boxY + panelHeight + boxExtra - panelMarginY - engine.fontHeight, 16);

				if (engine.playerTeam != -1 && (engine.stateTimer & 7) > 3)
				{
					// The flashing border takes a different color while the cursor is on the own
					// team.
					if (selectedIndex != engine.playerTeam)
					{
						g.setColor(engine.flashBorderColor);
					}
					else
					{
						g.setColor(engine.ownBorderColor);
					}
					g.setClip(panelX, boxY, panelWidth, panelHeight + boxExtra);
					g.drawRect(panelX, boxY, panelWidth - 1, panelHeight + boxExtra - 1);
				}

				// Confirm softkey only for a different team
				if (engine.playerTeam != -1)
				{
					if (selectedIndex != engine.playerTeam)
					{
						engine.leftLabel = engine.getText(93);
						return;
					}
					engine.leftLabel = "";
				}
			}
		}
		else if (state == 191) // Formation and tactics
		{
			drawPanel(g, contentX, contentY, contentWidth, contentHeight, true);
			int titleWidth = engine.textWidth(engine.getText(100));
			// Title 100 starts at contentX unless that would run past the screen edge, in which
			// case it is centered.
			if (contentX + titleWidth >= engine.width)
			{
				engine.drawText(g, engine.getText(100), engine.width - titleWidth >> 1, contentY - engine.fontHeight - 4, 16);
			}
			else
			{
				engine.drawText(g, engine.getText(100), contentX, contentY - engine.fontHeight - 4, 16);
			}

			// panelPageRows is reused as the text offset inside a 16-pixel row, (16 - fontHeight)
			// >> 1, for example 2 with a 12-pixel font.
			panelPageRows = panelVisibleRows - engine.fontHeight >> 1;
			int teamX = contentX + panelMarginX;
			int teamY = contentY;
			int pitchWidth;
			int pitchHeight;
			// Pitch size steps down with screen height.
			if (engine.height > 160)
			{
				pitchWidth = 54;
				pitchHeight = 32;
			}
			else if (engine.height > 130)
			{
				pitchWidth = 46;
				pitchHeight = 32;
			}
			else
			{
				pitchWidth = 34;
				pitchHeight = 16;
			}
			teamY++;
			// The flag is centered in the 16-pixel row.
			engine.drawFlag(g, teamX, teamY + (panelVisibleRows - 10 >> 1), 12, 10, engine.playerTeam);
			engine.drawText(g, teamNames[engine.playerTeam], teamX + 12 + panelMarginX, teamY + panelPageRows, 16);

			// Pitch
			int pitchY = teamY + panelVisibleRows;
			int pitchX = contentX + (contentWidth - pitchWidth >> 1);
			g.setClip(0, 0, engine.width, engine.height);
			g.setColor(7652392);
			g.fillRect(pitchX, pitchY, pitchWidth, pitchHeight);
			g.setColor(16777215);
			g.drawRect(pitchX, pitchY, pitchWidth - 1, pitchHeight - 1);
			g.drawLine(pitchX + (pitchWidth >> 1), pitchY, pitchX + (pitchWidth >> 1), pitchY + pitchHeight - 1);

			// Players of the formation: y and x in percent, then position
			formationData.position = 33 * engine.formationIndex;
			for (int p = 0; p < 11; p++)
			{
				int dotY = formationData.readByte() * pitchHeight / 100;
				int dotX = formationData.readByte() * pitchWidth / 100 + 2;
				// Roles 0 to 3 pick a color. Any other value keeps the previous color.
				switch (formationData.readByte())
				{
					case 0:
						g.setColor(engine.keeperColor);
						break;
					case 1:
						g.setColor(engine.defenderColor);
						break;
					case 2:
						g.setColor(engine.midfielderColor);
						break;
					case 3:
						g.setColor(engine.forwardColor);
						break;
					default:
						break;
				}
				// A 2 by 2 dot. On the larger pitches, four 1-pixel bars around it form an
				// outline, one pixel further right.
				g.fillRect(pitchX + dotX - 1, pitchY + dotY - 1, 2, 2);
				if (pitchWidth >= 46)
				{
					dotX++;
					g.setColor(engine.playerOutlineColor);
					g.fillRect(pitchX + dotX - 1, pitchY + dotY - 2, 2, 1);
					g.fillRect(pitchX + dotX - 1, pitchY + dotY + 1, 2, 1);
					g.fillRect(pitchX + dotX - 2, pitchY + dotY - 1, 1, 2);
					g.fillRect(pitchX + dotX + 1, pitchY + dotY - 1, 1, 2);
				}
			}

			// Options
			int optionY = pitchY + ((panelVisibleRows << 1) + panelPageRows);
			if (pitchWidth < 46)
			{
				optionY -= panelVisibleRows;
			}
			// With an empty label, drawLabeledRow takes its centered-value branch, which adds the
			// flashing arrows when the row is selected.
			drawLabeledRow(g, contentX, optionY + 2, contentWidth, engine.fontHeight, "", engine.getText(51 + engine.formationIndex),
					itemIds[selectedItem] == 125, 16);
			// The tactics row is two 16-pixel rows minus 3 pixels below the formation row.
			int tacticY = optionY + panelVisibleRows + panelVisibleRows;
			tacticY -= 3;
			drawLabeledRow(g, contentX, tacticY, contentWidth, engine.fontHeight, "", engine.getText(61 + engine.tacticIndex),
					itemIds[selectedItem] == 126, 16);
		}
		else if (state == 141) // Tournament
		{
			drawDetails(g);
		}
	}

	// Set up menu
	private void setupMenu(int x, int y, int width, int height, String[] menuItems, int padding, int offset,
			int normalAnchor, int selectedAnchor, int selection)
	{
		// Anchors 0 and 4 get 16 added. Any other value passes through.
		int normal = normalAnchor != 0 && normalAnchor != 4 ? normalAnchor : normalAnchor + 16;
		int selected = selectedAnchor != 0 && selectedAnchor != 4 ? selectedAnchor : selectedAnchor + 16;
		menuX = x;
		menuY = y;
		menuWidth = width;
		menuHeight = height;
		normalItemAnchor = normal;
		selectedItemAnchor = selected;
		itemGap = padding;
		items = menuItems;
		textAlignment = 1;
		textPadding = defaultPadding;
		// Items always span the full screen width with no padding, whatever x, width and padding
		// are passed.
		menuX = 0;
		menuWidth = engine.width;
		// The gap is doubled, so padding 2 leaves 4 pixels between items.
		itemGap <<= 1;
		itemTextX = null;
		itemWidths = null;
		textPadding = 0;
		// Anchors below 8 use the title font height. The menu passes 0, which becomes 16, so it
		// uses fontHeight.
		menuFontHeight = normal < 8 ? engine.titleFontHeight : engine.fontHeight;
		itemStep = menuFontHeight + itemGap;
		menuAnimating = false;
		// With no items only the geometry is kept, and drawMenu must not run.
		if (items == null)
		{
			return;
		}

		selectedItem = selection;
		visibleItemCount = 0;
		firstVisibleItem = 0;
		itemTextX = new int[items.length];
		itemWidths = new int[items.length];

		// Number of visible items and first item's y
		visibleItemCount = menuHeight - (menuFontHeight << 1);
		visibleItemCount /= itemStep;
		visibleItemCount = visibleItemCount >= items.length ? items.length : visibleItemCount;
		// When exactly one item would be hidden, all items are shown instead of adding a scroll
		// arrow.
		if (visibleItemCount + 1 == items.length)
		{
			visibleItemCount = items.length;
		}
		// Centers the block; the gap is added back because the last item has no gap after it. Six
		// items with step 16 in 200 pixels give (200 - 96 + 4) >> 1 = 54.
		itemsY = menuY + (menuHeight - visibleItemCount * itemStep + itemGap >> 1);

		// Text widths and x of items
		for (int i = 0; i < items.length; i++)
		{
			String text = items[i];
			engine.textWidth("...");
			itemWidths[i] = engine.textWidth(text);
			if (textAlignment == 1)
			{
				itemTextX[i] = textPadding + (menuX + (menuWidth - engine.textWidth(text) >> 1));
			}
			else if (textAlignment == 2)
			{
				itemTextX[i] = menuX + menuWidth - textPadding - engine.textWidth(text);
			}
			else
			{
				itemTextX[i] = menuX + textPadding;
			}
		}

		// An out-of-range selection falls back to item 0.
		if (selectedItem >= items.length)
		{
			selectedItem = 0;
		}

		// Show items from currently selected item
		if (selectedItem >= visibleItemCount)
		{
			firstVisibleItem = selectedItem;
			if (firstVisibleItem + visibleItemCount >= items.length)
			{
				firstVisibleItem = items.length - visibleItemCount;
			}
		}
	}

	// Change text of item specified through index
	private void setItemText(int index, String text)
	{
		// Recomputes the width and x with the same alignment rules as setupMenu, so a longer text
		// is centered again.
		if (index > items.length)
		{
			return;
		}

		items[index] = text;
		engine.textWidth("...");
		itemWidths[index] = engine.textWidth(text);
		if (textAlignment == 1)
		{
			itemTextX[index] = textPadding + menuX + (menuWidth - engine.textWidth(text) >> 1);
			return;
		}
		if (textAlignment == 2)
		{
			itemTextX[index] = menuX + menuWidth - textPadding - engine.textWidth(text);
			return;
		}
		itemTextX[index] = menuX + textPadding;
	}

	// Move item cursor up or down
	private void moveCursor()
	{
		// Up on the first item and down on the last do nothing. Otherwise the window scrolls by
		// one item when the selection leaves it, and the text scroll offset restarts at 0.
		if (engine.upPressed || engine.num2Pressed)
		{
			engine.upPressed = false;
			engine.num2Pressed = false;
			if (selectedItem == 0)
			{
				return;
			}
			selectedItem--;
			scrollOffset = 0;
			if (selectedItem < firstVisibleItem)
			{
				firstVisibleItem--;
			}
			// These clamps keep selectedItem inside the items and inside the visible window.
			if (selectedItem < 0)
			{
				selectedItem = 0;
				firstVisibleItem = 0;
			}
			if (selectedItem < firstVisibleItem)
			{
				selectedItem = firstVisibleItem;
			}
		}
		else if (engine.downPressed || engine.num8Pressed)
		{
			engine.downPressed = false;
			engine.num8Pressed = false;
			if (selectedItem == items.length - 1)
			{
				return;
			}
			selectedItem++;
			scrollOffset = 0;
			if (selectedItem - firstVisibleItem >= visibleItemCount)
			{
				firstVisibleItem++;
			}
			if (selectedItem >= items.length)
			{
				selectedItem = items.length - 1;
				firstVisibleItem = items.length - visibleItemCount;
			}
			if (selectedItem >= firstVisibleItem + visibleItemCount)
			{
				selectedItem = firstVisibleItem + visibleItemCount - 1;
			}
		}
	}

	// Draw menu
	private void drawMenu(Graphics g)
	{
		// Only the visible window is drawn, from firstVisibleItem on.
		for (int i = 0; i < visibleItemCount; i++)
		{
			int index = firstVisibleItem + i;
			int itemY = itemsY + i * itemStep;
			String text = items[index];
			// (stateTimer & 7) > 3 holds on 4 frames of every 8, so the selected item shows half
			// the time.
			if (index == selectedItem)
			{
				// Selected item flashes
				if ((engine.stateTimer & 7) > 3)
				{
					engine.drawText(g, text, itemTextX[index] - scrollOffset, itemY, selectedItemAnchor);
				}
			}
			else
			{
				engine.drawText(g, text, itemTextX[index], itemY, normalItemAnchor);
			}
		}

		// No arrows while the menu animates.
		if (menuAnimating)
		{
			return;
		}

		// Scroll arrows
		int arrowX = menuX + (menuWidth - 8 >> 1);
		int topY = itemsY - menuFontHeight;
		g.setClip(0, 0, engine.width, engine.height);
		g.setColor(0);
		if (firstVisibleItem > 0)
		{
			GameScreen.drawTriangle(g, arrowX - 4, topY, arrowX, topY - 5, arrowX + 4, topY);
		}
		int bottomY = itemsY + visibleItemCount * itemStep - itemGap;
		if (firstVisibleItem + visibleItemCount < items.length)
		{
			GameScreen.drawTriangle(g, arrowX - 4, bottomY, arrowX, bottomY + 4, arrowX + 4, bottomY);
		}
	}

	// Draw a panel on the screen
	private void drawPanel(Graphics g, int x, int y, int w, int h, boolean striped)
	{
		g.setClip(0, 0, engine.width, engine.height);
		g.setColor(engine.frameLineColor);
		// Three lines above the panel, each one pixel shorter, end at x = halfW, halfW - 1 and
		// halfW - 2.
		int halfW = w >> 1;
		g.drawLine(x, y - 1, halfW, y - 1);
		g.drawLine(x, y - 2, halfW - 1, y - 2);
		g.drawLine(x, y - 3, halfW - 2, y - 3);
		// The clip keeps the fill and stripes inside the panel.
		g.setClip(x, y, w, h);
		g.setColor(engine.cellColor);
		g.fillRect(x, y, w, h);
		if (striped)
		{
			g.setColor(engine.frameStripeColor);
			// 16-pixel stripes every 32 pixels, which line up with 16-pixel table rows.
			for (int stripeY = 0; stripeY < h; stripeY += 32)
			{
				g.fillRect(x, y + stripeY, w, 16);
			}
		}
		g.setColor(engine.frameLineColor);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// Draw a row with a label on the left and a value on the right
	// The selected row has flashing left and right arrows
	private void drawLabeledRow(Graphics g, int x, int y, int w, int h, String label, String value, boolean selected, int anchor)
	{
		int gap = engine.width < 176 ? 2 : 4;
		int labelX = x + gap;
		int textY = y;
		// A selected row is drawn with anchor 20 in place of the caller's anchor.
		int drawAnchor = selected ? 20 : anchor;
		int arrowY = y + (h - engine.fontHeight >> 1);
		g.setClip(0, 0, engine.width, engine.height);

		// The strings are compared by reference, so only the literals "" and " " and the labels
		// "<>" and ">" select a branch. A label with value " " is drawn alone, with flashing
		// arrows on both sides of the label.
		if (label != "" && value == " ")
		{
			engine.drawText(g, label, labelX + engine.textWidth("<"), textY, drawAnchor);
			if (selected && (engine.stateTimer & 7) > 3)
			{
				engine.drawText(g, "<", x, arrowY, drawAnchor);
				int rightX = labelX + engine.textWidth("<") + engine.textWidth(label) + gap;
				engine.drawText(g, ">", rightX, arrowY, drawAnchor);
			}
		}
		else if (value != "" && label == "<>")
		{
			int valueX = x + (w - engine.textWidth(value) >> 1);
			engine.drawText(g, value, valueX, textY, drawAnchor);
		}
		else if (value != "" && label == ">")
		{
			int valueX = x + w - gap - engine.textWidth(value + ">");
			engine.drawText(g, value, valueX, textY, drawAnchor);
		}
		else if (label != "" && value != "")
		{
			engine.drawText(g, label, x, textY, drawAnchor);
			int valueX = x + w - gap - engine.textWidth(value + ">");
			engine.drawText(g, value, valueX, textY, drawAnchor);
			if (selected && (engine.stateTimer & 7) > 3)
			{
				int leftX = valueX - (gap + engine.textWidth("<"));
				engine.drawText(g, "<", leftX, arrowY, drawAnchor);
				int rightX = x + w - engine.textWidth(">");
				engine.drawText(g, ">", rightX, arrowY, drawAnchor);
			}
		}
		else if (value != "")
		{
			int valueX = x + (w - engine.textWidth(value) >> 1);
			engine.drawText(g, value, valueX, textY, drawAnchor);
			if (selected && (engine.stateTimer & 7) > 3)
			{
				int leftX = valueX - (gap + engine.textWidth("<"));
				engine.drawText(g, "<", leftX, arrowY, drawAnchor);
				int rightX = valueX + engine.textWidth(value) + gap;
				engine.drawText(g, ">", rightX, arrowY, drawAnchor);
			}
		}
		else
		{
			engine.drawText(g, label, x, textY, drawAnchor);
		}
	}

	// Draw the current tournament view
	private void drawDetails(Graphics g)
	{
		int w = contentWidth;
		int h = contentHeight;
		int y = contentY;
		// The panel is limited to the clip area from layoutScreen. A taller panel starts at
		// clipOriginY.
		if (contentWidth > engine.clipWidth)
		{
			w = engine.clipWidth;
		}
		if (contentHeight > engine.clipHeight)
		{
			h = engine.clipHeight;
			y = engine.clipOriginY;
		}
		drawPanel(g, contentX, y, w, h, true);

		// Round title
		boolean arrows = false;
		String title = "";
		switch (round)
		{
			case 1:
			case 2:
			case 3:
				// Group rounds name the group by letter: 65 is 'A', so selectedIndex 2 gives C.
				title = engine.getText(84) + " " + (char) (65 + selectedIndex);
				break;
			case 4:
				title = engine.getText(95);
				break;
			case 5:
				title = engine.getText(96);
				break;
			case 6:
				title = engine.getText(97);
				break;
			case 7:
				title = engine.getText(98);
				break;
			default:
				break;
		}

		if (viewMode == 302) // Fixtures of the round
		{
			// The clipped size is kept, so later layout math uses it.
			contentY = y;
			contentHeight = h;
			engine.drawText(g, title, contentX + panelMarginX, contentY - engine.fontHeight - 4, 16);
			// On screens taller than 128 the rows start 16 pixels lower, leaving room for text 109
			// in round 7.
			int matchY = contentY + 3 + (engine.height > 128 ? 16 : 0);
			switch (round)
			{
				// Pairs follow playRound: round 1 plays rows 0-1 and 2-3, round 2 rows 1-2 and
				// 3-0, round 3 rows 0-2 and 1-3, counted from group start selectedIndex * 4.
				case 1:
				{
					arrows = true;
					int base = selectedIndex * groupSize;
					drawFixture(g, matchY, statsTable[0 + base][0], statsTable[1 + base][0], engine.getText(88), 16);
					drawFixture(g, matchY + rowHeight, statsTable[2 + base][0], statsTable[3 + base][0], engine.getText(88), 16);
					break;
				}
				case 2:
				{
					arrows = true;
					int base = selectedIndex * groupSize;
					drawFixture(g, matchY, statsTable[1 + base][0], statsTable[2 + base][0], engine.getText(88), 16);
					drawFixture(g, matchY + rowHeight, statsTable[3 + base][0], statsTable[0 + base][0], engine.getText(88), 16);
					break;
				}
				case 3:
				{
					arrows = true;
					int base = selectedIndex * groupSize;
					drawFixture(g, matchY, statsTable[0 + base][0], statsTable[2 + base][0], engine.getText(88), 16);
					drawFixture(g, matchY + rowHeight, statsTable[1 + base][0], statsTable[3 + base][0], engine.getText(88), 16);
					break;
				}
				// The first knockout round starts at slot 0 with 8 groups, 16 with 4 and 24 with
				// 2. selectedIndex steps by 4, and each step shows two matches. With 2 groups
				// there is only one page, so no arrows.
				case 4:
				{
					int offset = 0;
					arrows = true;
					if (groupCount == 2)
					{
						offset = 24;
						arrows = false;
					}
					else if (groupCount == 4)
					{
						offset = 16;
					}
					drawFixture(g, matchY, bracket[offset + selectedIndex], bracket[offset + selectedIndex + 1], engine.getText(88), 16);
					drawFixture(g, matchY + rowHeight, bracket[offset + selectedIndex + 2], bracket[offset + selectedIndex + 3], engine.getText(88), 16);
					break;
				}
				// With 4 groups round 5 is the semi-finals in slots 24 to 27. Otherwise it is the
				// quarter-finals in 16 to 23.
				case 5:
					if (groupCount == 4)
					{
						drawFixture(g, matchY, bracket[24], bracket[25], engine.getText(88), 16);
						drawFixture(g, matchY + rowHeight, bracket[26], bracket[27], engine.getText(88), 16);
						break;
					}
					arrows = true;
					drawFixture(g, matchY, bracket[16 + selectedIndex], bracket[16 + selectedIndex + 1], engine.getText(88), 16);
					drawFixture(g, matchY + rowHeight, bracket[16 + selectedIndex + 2], bracket[16 + selectedIndex + 3], engine.getText(88), 16);
					break;
				case 6:
					drawFixture(g, matchY, bracket[24], bracket[25], engine.getText(88), 16);
					drawFixture(g, matchY + rowHeight, bracket[26], bracket[27], engine.getText(88), 16);
					break;
				// The semi-final between slots 24 and 25 sent one team to slot 28, so the other
				// one plays for third place. For example, 24 = 5, 25 = 9 and 28 = 9 give thirdA =
				// 5.
				case 7:
				{
					// Final and match for third place
					byte thirdA;
					if (bracket[28] == bracket[24])
						thirdA = bracket[25];
					else
						thirdA = bracket[24];
					byte thirdB;
					if (bracket[29] == bracket[26])
						thirdB = bracket[27];
					else
						thirdB = bracket[26];
					// The final row alternates between anchors 16 and 20 every 4 ticks.
					drawFixture(g, matchY, bracket[28], bracket[29], engine.getText(88), (engine.stateTimer & 7) > 3 ? 16 : 20);
					drawFixture(g, matchY + rowHeight, thirdA, thirdB, engine.getText(88), 16);
					if (engine.height > 128)
					{
						engine.drawText(g, engine.getText(109), contentX + (contentWidth - engine.textWidth(engine.getText(109)) >> 1), matchY + textOffsetY - 16, 20);
					}
					engine.drawText(g, engine.getText(99), contentX + (contentWidth - engine.textWidth(engine.getText(99)) >> 1), matchY + (rowHeight >> 1) + textOffsetY, 16);
					break;
				}
				default:
					break;
			}

			// Page arrows show only in views with more than one page.
			if ((engine.stateTimer & 7) > 3 && arrows)
			{
				int arrowY = contentY + (contentHeight - engine.fontHeight >> 1);
				engine.drawText(g, "<", contentX + (panelMarginX << 2), arrowY, 16);
				engine.drawText(g, ">", contentX + contentWidth - (panelMarginX << 2) - engine.textWidth(">"), arrowY, 16);
			}
		}
		else if (viewMode == 303) // Results of the round
		{
			contentY = y;
			contentHeight = h;
			// The header is the round title plus text 90, or text 90 alone when the whole header
			// would run past the screen edge.
			int titleWidth = engine.textWidth(title + " " + engine.getText(90));
			String header = contentX + panelMarginX + titleWidth >= engine.width ? engine.getText(90)
					: title + " " + engine.getText(90);
			engine.drawText(g, header, contentX + panelMarginX, contentY - engine.fontHeight - 4, 16);
			int matchY = contentY + 3 + (engine.height > 128 ? 16 : 0);
			switch (round)
			{
				case 1:
				{
					arrows = true;
					int base = selectedIndex * groupSize;
					// Each team plays once per round, so its lastScores entry is its goals in this
					// round's match.
					scoreTextA = "" + lastScores[statsTable[0 + base][0]] + ":" + lastScores[statsTable[1 + base][0]];
					scoreTextB = "" + lastScores[statsTable[2 + base][0]] + ":" + lastScores[statsTable[3 + base][0]];
					drawFixture(g, matchY, statsTable[0 + base][0], statsTable[1 + base][0], scoreTextA, 16);
					drawFixture(g, matchY + rowHeight, statsTable[2 + base][0], statsTable[3 + base][0], scoreTextB, 16);
					break;
				}
				case 2:
				{
					int base = selectedIndex * groupSize;
					arrows = true;
					scoreTextA = "" + lastScores[statsTable[1 + base][0]] + ":" + lastScores[statsTable[2 + base][0]];
					scoreTextB = "" + lastScores[statsTable[3 + base][0]] + ":" + lastScores[statsTable[0 + base][0]];
					drawFixture(g, matchY, statsTable[1 + base][0], statsTable[2 + base][0], scoreTextA, 16);
					drawFixture(g, matchY + rowHeight, statsTable[3 + base][0], statsTable[0 + base][0], scoreTextB, 16);
					break;
				}
				case 3:
				{
					arrows = true;
					int base = selectedIndex * groupSize;
					scoreTextA = "" + lastScores[statsTable[0 + base][0]] + ":" + lastScores[statsTable[2 + base][0]];
					scoreTextB = "" + lastScores[statsTable[1 + base][0]] + ":" + lastScores[statsTable[3 + base][0]];
					drawFixture(g, matchY, statsTable[0 + base][0], statsTable[2 + base][0], scoreTextA, 16);
					drawFixture(g, matchY + rowHeight, statsTable[1 + base][0], statsTable[3 + base][0], scoreTextB, 16);
					break;
				}
				case 4:
				{
					int offset = 0;
					arrows = true;
					if (groupCount == 2)
					{
						offset = 24;
						arrows = false;
					}
					else if (groupCount == 4)
					{
						offset = 16;
					}
					scoreTextA = "" + lastScores[bracket[offset + selectedIndex]] + ":" + lastScores[bracket[offset + selectedIndex + 1]];
					scoreTextB = "" + lastScores[bracket[offset + selectedIndex + 2]] + ":" + lastScores[bracket[offset + selectedIndex + 3]];
					drawFixture(g, matchY, bracket[offset + selectedIndex], bracket[offset + selectedIndex + 1], scoreTextA, 16);
					drawFixture(g, matchY + rowHeight, bracket[offset + selectedIndex + 2], bracket[offset + selectedIndex + 3], scoreTextB, 16);
					break;
				}
				case 5:
					if (groupCount == 4)
					{
						scoreTextA = "" + lastScores[bracket[24]] + ":" + lastScores[bracket[25]];
						scoreTextB = "" + lastScores[bracket[26]] + ":" + lastScores[bracket[27]];
						drawFixture(g, matchY, bracket[24], bracket[25], scoreTextA, 16);
						drawFixture(g, matchY + rowHeight, bracket[26], bracket[27], scoreTextB, 16);
						break;
					}
					arrows = true;
					scoreTextA = "" + lastScores[bracket[16 + selectedIndex]] + ":" + lastScores[bracket[16 + selectedIndex + 1]];
					scoreTextB = "" + lastScores[bracket[16 + selectedIndex + 2]] + ":" + lastScores[bracket[16 + selectedIndex + 3]];
					drawFixture(g, matchY, bracket[16 + selectedIndex], bracket[16 + selectedIndex + 1], scoreTextA, 16);
					drawFixture(g, matchY + rowHeight, bracket[16 + selectedIndex + 2], bracket[16 + selectedIndex + 3], scoreTextB, 16);
					break;
				case 6:
					scoreTextA = "" + lastScores[bracket[24]] + ":" + lastScores[bracket[25]];
					scoreTextB = "" + lastScores[bracket[26]] + ":" + lastScores[bracket[27]];
					drawFixture(g, matchY, bracket[24], bracket[25], scoreTextA, 16);
					drawFixture(g, matchY + rowHeight, bracket[26], bracket[27], scoreTextB, 16);
					break;
				case 7:
				{
					byte thirdA;
					if (bracket[28] == bracket[24])
						thirdA = bracket[25];
					else
						thirdA = bracket[24];
					byte thirdB;
					if (bracket[29] == bracket[26])
						thirdB = bracket[27];
					else
						thirdB = bracket[26];
					scoreTextA = "" + lastScores[bracket[28]] + ":" + lastScores[bracket[29]];
					scoreTextB = "" + lastScores[thirdA] + ":" + lastScores[thirdB];
					drawFixture(g, matchY, bracket[28], bracket[29], scoreTextA, (engine.stateTimer & 7) > 3 ? 16 : 20);
					drawFixture(g, matchY + rowHeight, thirdA, thirdB, scoreTextB, 16);
					if (engine.height > 128)
					{
						engine.drawText(g, engine.getText(109), contentX + (contentWidth - engine.textWidth(engine.getText(109)) >> 1), matchY + textOffsetY - 16, 20);
					}
					engine.drawText(g, engine.getText(99), contentX + (contentWidth - engine.textWidth(engine.getText(99)) >> 1), matchY + (rowHeight >> 1) + textOffsetY, 16);
					break;
				}
				default:
					break;
			}

			if ((engine.stateTimer & 7) > 3 && arrows)
			{
				int arrowY = contentY + (contentHeight - engine.fontHeight >> 1);
				engine.drawText(g, "<", contentX + (panelMarginX << 2), arrowY, 16);
				engine.drawText(g, ">", contentX + contentWidth - (panelMarginX << 2) - engine.textWidth(">"), arrowY, 16);
			}
		}
		else if (viewMode == 300) // Group table
		{
			contentY = y;
			contentHeight = h;
			int tableX = contentX;
			int tableY = contentY;
			// Row 0 holds the headers, and the other rows show teams.
			panelVisibleRows = tableRows - 1;
			int lineX = tableX + nameColumnWidth;
			int lineY = tableY;
			// On narrow screens, column width is the width of "99" plus 3.
			int narrowWidth = engine.textWidth("99") + 3;

			// Column headers
			for (int col = 0; col < 5; col++)
			{
				g.setColor(engine.tableLineColor);
				g.setClip(0, 0, engine.width, engine.height);
				g.drawLine(lineX, lineY, lineX, lineY + contentHeight - 1);
				if (engine.width < 176)
				{
					engine.drawText(g, engine.getText(77 + col), lineX + (narrowWidth - engine.textWidth(engine.getText(77 + col)) >> 1), lineY + textOffsetY, 16);
					lineX += narrowWidth;
				}
				else
				{
					engine.drawText(g, engine.getText(77 + col), lineX + 1 + (statColumnWidth - engine.textWidth(engine.getText(77 + col)) >> 1), lineY + textOffsetY, 16);
					lineX += statColumnWidth;
				}
			}
			lineX++;
			g.setClip(0, 0, engine.width, engine.height);
			g.drawLine(lineX, lineY, lineX, lineY + contentHeight - 1);
			engine.drawText(g, engine.getText(82), lineX + (contentX + contentWidth - lineX - engine.textWidth(engine.getText(82)) >> 1), lineY + textOffsetY, 16);

			// Team rows
			for (int r = 1; r < tableRows; r++)
			{
				// groups gives the sorted order and statsTable the numbers; statsRowOf maps a
				// team to its statsTable row.
				int index = statsRowOf(groups[selectedIndex][r - 1 + scrollRow]);
				int rowTop = tableY + rowHeight * r;
				int nameX = contentX + panelMarginX + 2;
				// The own team's row is kept for the highlight drawn at the end.
				if (statsTable[index][0] == engine.playerTeam)
				{
					cursorRow = index;
					cursorX = nameX;
					cursorY = rowTop + panelMarginY;
					cursorDrawn = true;
				}
				// Narrow screens show the code without a flag.
				if (engine.width < 176)
				{
					engine.drawText(g, teamCodes[statsTable[index][0]], nameX - 1, rowTop + textOffsetY, 20);
					int statX = contentX + nameColumnWidth;
					for (int col = 1; col < 6; col++)
					{
						// statColumnWidth is overwritten here on every narrow draw. The + col
						// shifts each column one pixel further.
						statColumnWidth = narrowWidth - 1;
						engine.drawText(g, Integer.toString(statsTable[index][col]),
								statX + col + (statColumnWidth - engine.textWidth(Integer.toString(statsTable[index][col])) >> 1), rowTop + textOffsetY, 16);
						statX += statColumnWidth;
					}
					statX += 6;
					engine.drawText(g, Integer.toString(statsTable[index][6]),
							statX + (contentX + contentWidth - statX - engine.textWidth(Integer.toString(statsTable[index][6])) >> 1), rowTop + textOffsetY, 16);
				}
				else
				{
					engine.drawFlag(g, nameX, rowTop + panelMarginY, 12, 10, statsTable[index][0]);
					engine.drawText(g, teamCodes[statsTable[index][0]], nameX + 12 + 2, rowTop + textOffsetY, 16);
					for (int col = 1; col < 6; col++)
					{
						// Stat columns follow the name column. Points are centered in a column as
						// wide as the name column after the five stat columns.
						int statX = contentX + nameColumnWidth + statColumnWidth * (col - 1);
						engine.drawText(g, Integer.toString(statsTable[index][col]),
								statX + 1 + (statColumnWidth - engine.textWidth(Integer.toString(statsTable[index][col])) >> 1), rowTop + textOffsetY, 16);
					}
					int pointsX = contentX + nameColumnWidth + statColumnWidth * 5;
					engine.drawText(g, Integer.toString(statsTable[index][6]), pointsX + (nameColumnWidth - engine.textWidth(Integer.toString(statsTable[index][6])) >> 1),
							rowTop + textOffsetY, 16);
				}
			}

			// Scroll arrows
			int centerX = contentX + (contentWidth >> 1);
			if ((engine.stateTimer & 7) > 3)
			{
				g.setClip(0, 0, engine.width, engine.height);
				g.setColor(0);
				int upY = contentY - 1;
				if (scrollRow > 0)
				{
					GameScreen.drawTriangle(g, centerX - 4, upY, centerX, upY - 5, centerX + 4, upY);
				}
				int downY = contentY + contentHeight + 1;
				// A down arrow shows while rows remain below the page.
				if (scrollRow + panelVisibleRows <= groups[0].length - 1)
				{
					GameScreen.drawTriangle(g, centerX - 4, downY, centerX, downY + 4, centerX + 4, downY);
				}
			}

			// Group selector
			int boxX = contentX;
			// The group selector sits under the table, 8 pixels lower when a scroll arrow may be
			// drawn.
			int boxY = contentY + contentHeight + panelMarginY + (scrollRow <= 0 && scrollRow + panelVisibleRows > groups[0].length - 1 ? 0 : 8);
			g.setClip(boxX, boxY, contentWidth, rowHeight);
			g.setColor(engine.panelColor);
			g.fillRect(boxX, boxY, contentWidth, rowHeight);
			g.setColor(engine.borderColor);
			g.drawRect(boxX, boxY, contentWidth - 1, rowHeight - 1);
			// Always drawn as selected, so its arrows flash to show that left and right change the
			// group.
			drawLabeledRow(g, boxX, boxY + (rowHeight - engine.fontHeight >> 1), contentWidth, engine.fontHeight, "",
					engine.getText(84) + " " + (char) (65 + selectedIndex), true, 16);
		}
		else if (viewMode == 301) // Knockout bracket
		{
			// Centers the 8 rows of slots, panelVisibleRows each, in the panel.
			int offsetY = contentHeight - (panelVisibleRows << 3) - panelMarginY >> 1;
			// Slots from firstRight to lastRight are the outermost column on the right. They get
			// no line on their right side. Every slot from firstRight on gets a line on its left.
			int firstRight = 8;
			int lastRight = 15;
			if (groupCount == 4)
			{
				firstRight = 20;
				lastRight = 23;
			}
			else if (groupCount == 2)
			{
				firstRight = 26;
				lastRight = 27;
			}

			for (int pos = 0; pos < bracket.length; pos++)
			{
				if (bracket[pos] != 127)
				{
					int slotX = columnX(pos) + panelScrollX;
					int slotY = rowY(pos) + panelScrollY;

					// Slot of the previous round that led here
					int previous = 126;
					if (pos >= 29)
					{
						if (bracket[pos] == bracket[pos - 3])
							previous = pos - 2;
						else
							previous = pos - 3;
					}
					else if (pos >= 28)
					{
						if (bracket[pos] == bracket[pos - 4])
							previous = pos - 3;
						else
							previous = pos - 4;
					}
					else if (pos >= 26)
					{
						int k = pos - 26;
						if (bracket[pos] == bracket[pos - 6 + k])
							previous = pos - 5 + k;
						else
							previous = pos - 6 + k;
					}
					else if (pos >= 24)
					{
						int k = pos - 24;
						if (bracket[pos] == bracket[pos - 8 + k])
							previous = pos - 7 + k;
						else
							previous = pos - 8 + k;
					}
					else if (pos >= 20)
					{
						int k = pos - 20;
						if (bracket[pos] == bracket[pos - 12 + k])
							previous = pos - 11 + k;
						else
							previous = pos - 12 + k;
					}
					else if (pos >= 16)
					{
						int k = pos - 16;
						if (bracket[pos] == bracket[pos - 16 + k])
							previous = pos - 15 + k;
						else
							previous = pos - 16 + k;
					}

					// Each used slot gets a box, horizontal connectors to its neighbours and, on
					// even slots, a vertical line joining it to the next slot of its pair.
					g.setColor(engine.bracketLineColor);
					engine.clip(g, 0, 0, engine.width, engine.height);
					g.drawRect(slotX, slotY + offsetY, 11, 9);
					if (pos < firstRight || pos > lastRight)
					{
						g.drawLine(slotX + 12, slotY + offsetY + 5, slotX + 12 + panelMarginX, slotY + offsetY + 5);
					}
					if (pos > firstRight - 1)
					{
						g.drawLine(slotX - panelMarginX, slotY + offsetY + 5, slotX, slotY + offsetY + 5);
					}
					if (pos == 28)
					{
						g.drawLine(slotX + 12, slotY + offsetY + 5, panelScrollX + contentX + (contentWidth >> 1), slotY + offsetY + 5);
					}
					if (pos == 29)
					{
						g.drawLine(panelScrollX + contentX + (contentWidth >> 1), slotY + offsetY + 5, slotX, slotY + offsetY + 5);
					}

					// Vertical connectors
					if (pos >= 8 && pos < 16)
					{
						if (pos % 2 == 0)
						{
							g.drawLine(slotX - panelMarginX, slotY + offsetY + 5, slotX - panelMarginX, slotY + offsetY + 5 + (10 + panelMarginY));
						}
					}
					else if (pos >= 20 && pos < 24)
					{
						if (pos % 2 == 0)
						{
							g.drawLine(slotX - panelMarginX, slotY + offsetY + 5, slotX - panelMarginX, slotY + offsetY + 5 + (10 + panelMarginY << 1));
						}
					}
					else if (pos >= 26 && pos < 28)
					{
						if (pos % 2 == 0)
						{
							g.drawLine(slotX - panelMarginX, slotY + offsetY + 5, slotX - panelMarginX, slotY + offsetY + 5 + (10 + panelMarginY << 2));
						}
					}
					else if (pos < 16)
					{
						if (pos % 2 == 0)
						{
							g.drawLine(slotX + 12 + panelMarginX, slotY + offsetY + 5, slotX + 12 + panelMarginX, slotY + offsetY + 5 + (10 + panelMarginY));
						}
					}
					else if (pos < 24)
					{
						if (pos % 2 == 0)
						{
							g.drawLine(slotX + 12 + panelMarginX, slotY + offsetY + 5, slotX + 12 + panelMarginX, slotY + offsetY + 5 + (10 + panelMarginY << 1));
						}
					}
					else if (pos < 28 && pos % 2 == 0)
					{
						g.drawLine(slotX + 12 + panelMarginX, slotY + offsetY + 5, slotX + 12 + panelMarginX, slotY + offsetY + 5 + (10 + panelMarginY << 2));
					}

					// 126 is an undecided slot, which shows the box without a flag.
					if (bracket[pos] != 126)
					{
						engine.drawFlag(g, slotX, slotY + offsetY, 12, 10, bracket[pos]);
						if (bracket[pos] == engine.playerTeam)
						{
							cursorX = slotX;
							cursorY = slotY;
							cursorDrawn = true;
						}

						// Grey out the team that lost the previous match
						if (previous != 126 && bracket[previous] != 127)
						{
							int previousX = columnX(previous) + panelScrollX;
							int previousY = rowY(previous) + panelScrollY;
							engine.drawFlag(g, previousX, previousY, 12, 10, -bracket[previous]);
						}
					}
				}
			}

			// Champion
			if (round == 8)
			{
				int winnerX = panelScrollX + contentX + (contentWidth - 0 >> 1) - 6;
				int winnerY = panelScrollY + contentY + (contentHeight - 0 >> 1) + 1;
				engine.drawFlag(g, winnerX, winnerY, 12, 10, groups[0][0]);
				if (groups[0][0] == engine.playerTeam)
				{
					cursorX = winnerX;
					cursorY = winnerY;
					cursorDrawn = true;
				}
			}

			// Match for third place
			if (round == 8 || round == 7)
			{
				byte thirdA;
				if (bracket[28] == bracket[24])
					thirdA = bracket[25];
				else
					thirdA = bracket[24];
				byte thirdB;
				if (bracket[29] == bracket[26])
					thirdB = bracket[27];
				else
					thirdB = bracket[26];
				int thirdY = contentY + contentHeight - 16 + panelScrollY;
				g.setColor(engine.bracketLineColor);
				engine.clip(g, 0, 0, engine.width, engine.height);
				g.drawLine(panelScrollX + columnX(28) + 12, panelScrollY + contentY + contentHeight - 16 + 5, columnX(29) + panelScrollX, panelScrollY + contentY + contentHeight - 16 + 5);
				engine.drawText(g, engine.getText(99), contentX + (contentWidth - engine.textWidth(engine.getText(99)) >> 1), thirdY - engine.fontHeight - 4, 16);
				engine.drawFlag(g, columnX(28) + panelScrollX, thirdY, 12, 10, thirdA);
				engine.drawFlag(g, columnX(29) + panelScrollX, thirdY, 12, 10, thirdB);
				if (round == 8)
				{
					// Shade the loser of the match for third place
					engine.clip(g, 0, 0, engine.width, engine.height);
					g.setColor(engine.winnerShadeColor);
					// The loser's side is column 29 when thirdA scored more, otherwise column 28.
					// A 13 by 11 checkerboard of single pixels covers it.
					int shadeX = panelScrollX + columnX(lastScores[thirdA] > lastScores[thirdB] ? 29 : 28) - 1;
					for (int dy = 0; dy < 11; dy++)
					{
						for (int dx = 0; dx < 13; dx++)
						{
							if (dy % 2 == 0 && dx % 2 == 0 || dy % 2 != 0 && dx % 2 != 0)
							{
								g.fillRect(shadeX + dx, thirdY + offsetY + dy, 1, 1);
							}
						}
					}
				}
			}
		}
		else if (viewMode == 304) // Tournament finished
		{
			int titleY;
			// Precedence makes this (height - title font height) >> 1, kept below topHeight.
			if ((titleY = engine.height - 0 - engine.titleFontHeight >> 1) < topHeight)
			{
				titleY = topHeight;
			}
			engine.drawText(g, engine.getText(191), engine.width - engine.textWidth(engine.getText(191)) >> 1, titleY, 0);
			int firstY = titleY + (engine.titleFontHeight - 2) + (engine.fontHeight - 2);
			for (int i = 0; i < lines.length; i++)
			{
				engine.drawText(g, lines[i], engine.width - engine.textWidth(lines[i]) >> 1, firstY + (engine.fontHeight + 2) * i, 16);
			}
		}

		// Highlight own team
		if (cursorDrawn && (viewMode == 301 || viewMode == 300 || viewMode == 303 || viewMode == 302) && (engine.stateTimer & 6) > 3)
		{
			// On the narrow group table the code is drawn again with anchor 16 as the highlight,
			// instead of a rectangle.
			if (engine.width < 176 && viewMode == 300)
			{
				engine.drawText(g, teamCodes[statsTable[cursorRow][0]], cursorX - 1, cursorY, 16);
				return;
			}
			g.setColor(engine.highlightColor);
			engine.clip(g, cursorX - 1, cursorY - 1, 14, 12);
			g.drawRect(cursorX - 1, cursorY - 1, 13, 11);
		}
	}

	// X of a bracket slot
	private int columnX(int index)
	{
		// Knockout rounds alternate sides and move inward. Left slots step right from the left
		// edge, and right slots step left from the right edge. layoutScreen sets panelPageStart to
		// 10 to widen the spacing.
		if (index >= 29)
			return contentX + contentWidth - panelMarginX - 48 - panelPageStart * 3;
		if (index >= 28)
			return contentX + panelMarginX + (12 + panelPageStart) * 3;
		if (index >= 26)
			return contentX + contentWidth - panelMarginX - 36 - (panelPageStart << 1);
		if (index >= 24)
			return contentX + panelMarginX + (12 + panelPageStart << 1);
		if (index >= 20)
			return contentX + contentWidth - panelMarginX - 24 - panelPageStart;
		if (index >= 16)
			return contentX + panelMarginX + 12 + panelPageStart;
		if (index >= 8)
			return contentX + contentWidth - panelMarginX - 12;
		return contentX + panelMarginX;
	}

	// Y of a bracket slot
	private int rowY(int index)
	{
		// Each later round doubles the row pitch and shifts by half a pitch, so a slot sits midway
		// between the pair that feeds it. With margin 10 the pitch is 20: slots 0 and 1 are at 10
		// and 30, and slot 16 is at 20.
		if (index >= 29)
			return contentY + panelMarginY + (10 + panelMarginY << 2) - (10 + panelMarginY >> 1);
		if (index >= 28)
			return contentY + panelMarginY + (10 + panelMarginY << 2) - (10 + panelMarginY >> 1);
		if (index >= 26)
			return contentY + panelMarginY + (index - 26) * (10 + panelMarginY << 2) + (10 + panelMarginY << 1) - (10 + panelMarginY >> 1);
		if (index >= 24)
			return contentY + panelMarginY + (index - 24) * (10 + panelMarginY << 2) + (10 + panelMarginY << 1) - (10 + panelMarginY >> 1);
		if (index >= 20)
			return contentY + panelMarginY + (index - 20) * (10 + panelMarginY << 1) + (10 + panelMarginY >> 1);
		if (index >= 16)
			return contentY + panelMarginY + (index - 16) * (10 + panelMarginY << 1) + (10 + panelMarginY >> 1);
		if (index >= 8)
			return contentY + panelMarginY + (index - 8) * (10 + panelMarginY);
		return contentY + panelMarginY + index * (10 + panelMarginY);
	}

	// Create a new tournament or load the saved one
	private void setupTournament(int roundKey, int viewKey, boolean create)
	{
		// 127 marks every slot as unused until playRound fills the bracket.
		for (int i = 0; i < bracket.length; i++)
		{
			bracket[i] = 127;
		}
		// Key 34 is the fixed 32-team tournament. Other keys read the team count from record 55.
		if (roundKey == 34)
		{
			tournamentTeams = 32;
		}
		else
		{
			tournamentTeams = engine.getRecord(55);
		}
		groupSize = 4;
		// 32 / 4 gives 8 groups.
		groupCount = tournamentTeams / groupSize;
		groups = new byte[groupCount][groupSize];
		if (!create)
		{
			// groups and bracket come from records 156 on and the stats table from 60 on. The
			// round comes from roundKey.
			loadGroups(156);
			loadStatsTable(60, tournamentTeams);
			round = engine.getRecord(roundKey);
			return;
		}

		// A new tournament clears record 220, starts at round 1 and opens the group table.
		engine.setRecord(220, 0);
		engine.setRecord(roundKey, 1);
		engine.setRecord(viewKey, 300);
		round = 1;
		engine.saveRecords();
		for (int r = 0; r < statsTable.length; r++)
		{
			for (int c = 0; c < statsTable[0].length; c++)
			{
				statsTable[r][c] = 0;
			}
		}

		// Own team first, then the others from a random start
		statsTable[0][0] = (short) engine.getRecord(8);
		// The other rows are filled cyclically from a random team, and r-- retries a row whose
		// team is already used. For example, starting at 30 with own team 5 gives 30, 31, 0 to 4,
		// then 6 onward.
		int team = engine.nextInt(teamCount);
		for (int r = 1; r < statsTable.length; r++)
		{
			if (team >= teamCount)
			{
				team = 0;
			}
			statsTable[r][0] = (short) team;
			team++;
			for (int p = 0; p < r; p++)
			{
				if (statsTable[p][0] == statsTable[r][0])
				{
					r--;
					break;
				}
			}
		}

		// Group g takes rows 4g to 4g + 3, so the first order in each group is the draw order.
		for (int gi = 0; gi < groups.length; gi++)
		{
			for (int p = 0; p < groups[0].length; p++)
			{
				int index = gi * groups[0].length + p;
				groups[gi][p] = (byte) statsTable[index][0];
			}
		}
		saveStatsTable(60, tournamentTeams);
		saveGroups(156);
		engine.saveRecords();
	}

	// Draw a match: home flag and code, label in the middle, away code and flag
	private void drawFixture(Graphics g, int y, int home, int away, String label, int anchor)
	{
		// The width left after the label and two blocks of flag, "WWW" and 2 pixels is split into
		// three equal gaps. Precedence makes the block term (14 + width of "WWW") * 2.
		int spacing = (contentWidth - engine.textWidth(label) - (12 + engine.textWidth("WWW") + 2 << 1)) / 3;
		// Centers the text on the 10-pixel flag, for example 1 + (10 - 8 >> 1) = 2 with an 8-pixel
		// font.
		int textDy = 1 + (10 - engine.fontHeight >> 1);
		int homeX = contentX + spacing;
		int rowTop = y;
		engine.drawFlag(g, homeX, rowTop, 12, 10, home);
		engine.drawText(g, teamCodes[home], homeX + 12 + 2, rowTop + textDy, anchor);
		// The own team's flag position is kept for the highlight.
		if (home == engine.playerTeam)
		{
			cursorX = homeX;
			cursorY = rowTop;
			cursorDrawn = true;
		}
		int awayX = contentX + contentWidth - engine.textWidth(teamCodes[away]) - 12 - 2 - spacing;
		engine.drawText(g, teamCodes[away], awayX, rowTop + textDy, anchor);
		engine.drawFlag(g, awayX + engine.textWidth(teamCodes[away]) + 2, rowTop, 12, 10, away);
		if (away == engine.playerTeam)
		{
			cursorX = awayX + engine.textWidth(teamCodes[away]) + 2;
			cursorY = rowTop;
			cursorDrawn = true;
		}
		int labelX = contentX + (contentWidth - engine.textWidth(label) >> 1);
		engine.drawText(g, label, labelX, rowTop + textDy, anchor);
	}

	// Row of a team in the stats table
	private int statsRowOf(int team)
	{
		// A linear search of column 0. A team not found gives row 0.
		for (int r = 0; r < statsTable.length; r++)
		{
			if (statsTable[r][0] == team)
			{
				return r;
			}
		}
		return 0;
	}

	// Handle keys in the tournament views
	private void updateTournament(int returnState, int roundKey, int viewKey)
	{
		// Fixtures: back returns to the table or bracket by round, and select starts the own
		// match.
		if (viewMode == 302) // Fixtures
		{
			if (consumeBack())
			{
				cursorDrawn = false;
				if (round > 3)
				{
					viewMode = 301;
				}
				else
				{
					viewMode = 300;
				}
				engine.setRecord(viewKey, viewMode);
				engine.saveRecords();
				layoutScreen(viewMode);
			}
			if (consumeSelect()) // Go to own match
			{
				// findOpponent reads selectedIndex in rounds 1 and 2, so it is reset first. Record
				// 40 still holds 141, so back from the formation screen returns here.
				selectedIndex = 0;
				cursorDrawn = false;
				findOpponent();
				viewMode = viewKey;
				setState(191);
			}

			// count and step define paging. Group rounds page one group at a time. Round 4 pages
			// over groupCount * 2 slots in steps of 4, for example 0, 4, 8 and 12 with 8 groups.
			int count = 0;
			int step = 1;
			switch (round)
			{
				case 1:
				case 2:
				case 3:
					count = groupCount;
					break;
				case 4:
					count = groupCount << 1;
					step = 4;
					break;
				case 5:
					if (groupCount == 2 || groupCount == 4)
					{
						break;
					}
					count = 8;
					step = 4;
					break;
				default:
					break;
			}
			if (engine.leftPressed || engine.num4Pressed)
			{
				engine.num4Pressed = false;
				engine.leftPressed = false;
				selectedIndex -= step;
				// Both directions wrap around.
				selectedIndex = selectedIndex < 0 ? count - step : selectedIndex;
				cursorDrawn = false;
				return;
			}
			if (engine.rightPressed || engine.num6Pressed)
			{
				engine.num6Pressed = false;
				engine.rightPressed = false;
				selectedIndex += step;
				selectedIndex = selectedIndex >= count ? 0 : selectedIndex;
				cursorDrawn = false;
			}
		}
		else if (viewMode == 303) // Results
		{
			if (consumeSelect())
			{
				// The round is read again because playRound has advanced it.
				round = engine.getRecord(roundKey);
				cursorDrawn = false;
				engine.setSoftkeys(93, 27, -1);
				if (engine.getRecord(roundKey) > 4 && returnState == 141 && engine.getRecord(roundKey) != 100)
				{
					viewMode = 301;
				}
				else
				{
					viewMode = 300;
				}
				// Record 235 holds the round just played. If it was 3, the own team went out in
				// the groups and the table is shown; otherwise the bracket.
				if (engine.getRecord(roundKey) == 100) // Own team is out
				{
					if (engine.getRecord(235) == 3)
					{
						viewMode = 300;
					}
					else
					{
						viewMode = 301;
					}
				}
				engine.setRecord(viewKey, viewMode);
				engine.saveRecords();
				layoutScreen(viewMode);
				return;
			}

			int count = 0;
			int step = 1;
			switch (round)
			{
				case 1:
				case 2:
				case 3:
					count = groupCount;
					break;
				case 4:
					count = groupCount << 1;
					step = 4;
					break;
				case 5:
					if (groupCount == 2 || groupCount == 4)
					{
						break;
					}
					count = 8;
					step = 4;
					break;
				default:
					break;
			}
			if (engine.leftPressed || engine.num4Pressed)
			{
				engine.num4Pressed = false;
				engine.leftPressed = false;
				selectedIndex -= step;
				selectedIndex = selectedIndex < 0 ? count - step : selectedIndex;
				cursorDrawn = false;
				return;
			}
			if (engine.rightPressed || engine.num6Pressed)
			{
				engine.num6Pressed = false;
				engine.rightPressed = false;
				selectedIndex += step;
				selectedIndex = selectedIndex >= count ? 0 : selectedIndex;
				cursorDrawn = false;
			}
		}
		else if (viewMode == 300) // Group table
		{
			// Back returns to the menu on the Tournament item.
			if (consumeBack())
			{
				slot = 141;
				engine.setScreen(7);
			}
			if (consumeSelect())
			{
				// Once the own team is out, select ends the tournament by setting the round to 0.
				if (engine.getRecord(roundKey) == 100) // Own team is out
				{
					engine.setRecord(roundKey, 0);
					slot = 141;
					engine.setScreen(7);
					return;
				}
				// Round 4 shows the freshly filled bracket before its fixtures.
				if (engine.getRecord(roundKey) == 4)
				{
					viewMode = 301;
					engine.setRecord(viewKey, viewMode);
					engine.saveRecords();
					layoutScreen(viewMode);
					return;
				}
				viewMode = 302;
				engine.setRecord(viewKey, viewMode);
				engine.saveRecords();
				engine.setSoftkeys(93, 27, -1);
				layoutScreen(viewMode);
				return;
			}
			if (engine.leftPressed || engine.num4Pressed)
			{
				engine.num4Pressed = false;
				engine.leftPressed = false;
				selectedIndex--;
				selectedIndex = selectedIndex < 0 ? groupCount - 1 : selectedIndex;
				cursorDrawn = false;
				return;
			}
			if (engine.rightPressed || engine.num6Pressed)
			{
				engine.num6Pressed = false;
				engine.rightPressed = false;
				selectedIndex++;
				selectedIndex = selectedIndex >= groupCount ? 0 : selectedIndex;
				cursorDrawn = false;
				return;
			}
			if (engine.upPressed || engine.num2Pressed)
			{
				engine.num2Pressed = false;
				engine.upPressed = false;
				// Up and down page by panelVisibleRows, kept between 0 and groupSize -
				// panelVisibleRows.
				scrollRow -= panelVisibleRows;
				scrollRow = scrollRow < 0 ? 0 : scrollRow;
				cursorDrawn = false;
				return;
			}
			if (engine.downPressed || engine.num8Pressed)
			{
				engine.num8Pressed = false;
				engine.downPressed = false;
				scrollRow += panelVisibleRows;
				scrollRow = scrollRow > groups[0].length - panelVisibleRows ? groups[0].length - panelVisibleRows : scrollRow;
				cursorDrawn = false;
			}
		}
		else if (viewMode == 301) // Knockout bracket
		{
			if (consumeBack())
			{
				slot = 141;
				engine.setScreen(7);
			}

			// Scroll the bracket
			if (engine.leftPressed || engine.num4Pressed)
			{
				panelScrollX += 4;
				panelScrollX = panelScrollX > 0 ? 0 : panelScrollX;
			}
			else if (engine.rightPressed || engine.num6Pressed)
			{
				panelScrollX -= 4;
				panelScrollX = panelScrollX <= engine.clipWidth - contentWidth ? engine.clipWidth - contentWidth : panelScrollX;
			}
			else if (engine.upPressed || engine.num2Pressed)
			{
				// Vertical scrolling only happens when the bracket is taller than the clip area,
				// and stays within half the overflow each way.
				if (contentHeight <= engine.clipHeight)
				{
					return;
				}
				panelScrollY += 4;
				panelScrollY = panelScrollY >= (contentHeight - engine.clipHeight >> 1) ? contentHeight - engine.clipHeight >> 1 : panelScrollY;
			}
			else if (engine.downPressed || engine.num8Pressed)
			{
				if (contentHeight <= engine.clipHeight)
				{
					return;
				}
				panelScrollY -= 4;
				panelScrollY = panelScrollY <= (engine.clipHeight - contentHeight >> 1) ? engine.clipHeight - contentHeight >> 1 : panelScrollY;
			}

			if (consumeSelect())
			{
				if (engine.getRecord(roundKey) == 100) // Own team is out
				{
					engine.setRecord(roundKey, 0);
					slot = 141;
					engine.setScreen(7);
					return;
				}
				// In round 8, a win by the own team opens the won view with text 73 +
				// selectedIndex, which is 73 in this flow. Otherwise the tournament ends.
				if (engine.getRecord(roundKey) == 8) // Tournament over
				{
					if (groups[0][0] == engine.playerTeam)
					{
						viewMode = 304;
						engine.setSoftkeys(93, -1, -1);
						if (returnState == 141)
						{
							selectedIndex = 0;
						}
						lines = engine.wrapText(engine.getText(73 + selectedIndex), engine.width, 16, 0);
					}
					else
					{
						engine.setRecord(roundKey, 0);
						slot = 141;
						engine.setScreen(7);
					}
					layoutScreen(viewMode);
					engine.setRecord(viewKey, viewMode);
					engine.saveRecords();
					return;
				}
				// Any other round goes on to its fixtures.
				selectedIndex = 0;
				viewMode = 302;
				engine.setRecord(viewKey, viewMode);
				engine.saveRecords();
				engine.setSoftkeys(93, 27, -1);
				layoutScreen(viewMode);
			}
		}
		else if (viewMode == 304) // Tournament won
		{
			if (consumeSelect())
			{
				// The round goes back to 0, bit 0 of record 32 is set for the win, and the saved
				// view is cleared to -1.
				engine.setRecord(roundKey, 0);
				if (returnState == 141)
				{
					engine.setRecord(32, engine.getRecord(32) | 1);
				}
				engine.setRecord(viewKey, -1);
				engine.saveRecords();
				engine.setScreen(7);
			}
		}
		else // Question whether to start a new tournament
		{
			if (confirmed)
			{
				confirmed = false;
				engine.setScreen(190);
				return;
			}
			if (cancelled)
			{
				cancelled = false;
				if (returnState == 141)
				{
					setupTournament(roundKey, viewKey, false);
				}
				engine.setScreen(returnState);
			}
		}
	}

	// Play the matches of the current round
	private void playRound(int roundKey)
	{
		int current = engine.getRecord(roundKey);
		// The round being played is kept in record 235 for the results view.
		engine.setRecord(235, engine.getRecord(roundKey));
		switch (current)
		{
			// Group rounds pair statsTable rows in draw order, the same pairs the fixtures view
			// shows.
			case 1: // First group matches
				for (int gi = 0; gi < groupCount; gi++)
				{
					playMatch(statsTable[0 + gi * groupSize][0], statsTable[1 + gi * groupSize][0], true);
					playMatch(statsTable[2 + gi * groupSize][0], statsTable[3 + gi * groupSize][0], true);
				}
				// Groups are sorted after every group round.
				sortGroups();
				engine.setRecord(roundKey, 2);
				break;
			case 2: // Second group matches
				for (int gi = 0; gi < groupCount; gi++)
				{
					playMatch(statsTable[1 + gi * groupSize][0], statsTable[2 + gi * groupSize][0], true);
					playMatch(statsTable[3 + gi * groupSize][0], statsTable[0 + gi * groupSize][0], true);
				}
				sortGroups();
				engine.setRecord(roundKey, 3);
				break;
			case 3: // Last group matches, then fill the bracket
			{
				// The round stays 100, own team out, unless the own team is among the top two of a
				// group.
				engine.setRecord(roundKey, 100);
				for (int gi = 0; gi < groupCount; gi++)
				{
					playMatch(statsTable[0 + gi * groupSize][0], statsTable[2 + gi * groupSize][0], true);
					playMatch(statsTable[1 + gi * groupSize][0], statsTable[3 + gi * groupSize][0], true);
				}
				sortGroups();
				// With 2 groups, the semi-finals are filled directly: first of A against second of
				// B, second of A against first of B.
				if (groupCount == 2)
				{
					for (int i = 24; i < bracket.length; i++)
					{
						bracket[i] = 126;
					}
					bracket[24] = groups[0][0];
					bracket[25] = groups[1][1];
					bracket[26] = groups[0][1];
					bracket[27] = groups[1][0];
					if (groups[0][0] != engine.playerTeam && groups[0][1] != engine.playerTeam && groups[1][0] != engine.playerTeam && groups[1][1] != engine.playerTeam)
					{
						break;
					}
					engine.setRecord(roundKey, 4);
					break;
				}
				// With 4 groups, the quarter-finals at 16 to 23 pair neighbouring groups
				// crosswise.
				if (groupCount == 4)
				{
					int pos = 16;
					for (int i = 16; i < bracket.length; i++)
					{
						bracket[i] = 126;
					}
					for (int gi = 0; gi < groupCount; gi += 2)
					{
						bracket[pos++] = groups[gi][0];
						bracket[pos++] = groups[gi + 1][1];
						bracket[pos++] = groups[gi][1];
						bracket[pos++] = groups[gi + 1][0];
					}
					for (int gi = 0; gi < groupCount; gi++)
					{
						if (groups[gi][0] == engine.playerTeam || groups[gi][1] == engine.playerTeam)
						{
							engine.setRecord(roundKey, 4);
							break;
						}
					}
					break;
				}
				// With 8 groups the first knockout round fills slots 0 to 15. Groups 0 and 1 give
				// A1, B2, A2 and B1 in slots 0 to 3.
				int pos = 0;
				for (int i = 0; i < bracket.length; i++)
				{
					bracket[i] = 126;
				}
				for (int gi = 0; gi < groupCount; gi += 2)
				{
					bracket[pos++] = groups[gi][0];
					bracket[pos++] = groups[gi + 1][1];
					bracket[pos++] = groups[gi][1];
					bracket[pos++] = groups[gi + 1][0];
				}
				for (int gi = 0; gi < groupCount; gi++)
				{
					if (groups[gi][0] == engine.playerTeam || groups[gi][1] == engine.playerTeam)
					{
						engine.setRecord(roundKey, 4);
						break;
					}
				}
				break;
			}
			case 4: // First knockout round
			{
				engine.setRecord(roundKey, 100);
				for (int gi = 0; gi < groupCount; gi += 2)
				{
					// Winners are stored in column 3, the fourth place no longer needed. The pair
					// of groups gi and gi + 1 yields groups[gi][3] and groups[gi+1][3].
					groups[gi][3] = (byte) playMatch(groups[gi][0], groups[gi + 1][1], false);
					groups[gi + 1][3] = (byte) playMatch(groups[gi][1], groups[gi + 1][0], false);
				}
				for (int gi = 0; gi < groupCount; gi++)
				{
					if (groups[gi][3] == engine.playerTeam)
					{
						engine.setRecord(roundKey, 5);
					}
				}
				// With 2 groups the winners meet in the final, so the round jumps to 7.
				if (groupCount == 2)
				{
					engine.setRecord(roundKey, 7);
					bracket[28] = groups[0][3];
					bracket[29] = groups[1][3];
					break;
				}
				if (groupCount == 4)
				{
					bracket[24] = groups[0][3];
					bracket[25] = groups[1][3];
					bracket[26] = groups[2][3];
					bracket[27] = groups[3][3];
					break;
				}
				// Winner order matches rowY and the loser lookup: slot 16 is the winner of slots 0
				// and 1, slot 17 of slots 2 and 3.
				bracket[16] = groups[0][3];
				bracket[17] = groups[1][3];
				bracket[18] = groups[2][3];
				bracket[19] = groups[3][3];
				bracket[20] = groups[4][3];
				bracket[21] = groups[5][3];
				bracket[22] = groups[6][3];
				bracket[23] = groups[7][3];
				break;
			}
			case 5:
				engine.setRecord(roundKey, 100);
				// With 4 groups round 5 is the semi-finals and the round moves to 7. Otherwise it
				// is the quarter-finals, and the round becomes 6 only if the own team won.
				if (groupCount == 4)
				{
					engine.setRecord(roundKey, 7);
					groups[0][0] = (byte) playMatch(bracket[24], bracket[25], false);
					groups[1][0] = (byte) playMatch(bracket[26], bracket[27], false);
				}
				else
				{
					groups[0][0] = (byte) playMatch(bracket[16], bracket[17], false);
					groups[1][0] = (byte) playMatch(bracket[18], bracket[19], false);
					groups[2][0] = (byte) playMatch(bracket[20], bracket[21], false);
					groups[3][0] = (byte) playMatch(bracket[22], bracket[23], false);
					for (int i = 0; i < 4; i++)
					{
						if (groups[i][0] == engine.playerTeam)
						{
							engine.setRecord(roundKey, 6);
						}
					}
				}
				if (groupCount == 4)
				{
					bracket[28] = groups[0][0];
					bracket[29] = groups[1][0];
					break;
				}
				bracket[24] = groups[0][0];
				bracket[25] = groups[1][0];
				bracket[26] = groups[2][0];
				bracket[27] = groups[3][0];
				break;
			case 6: // Semi finals
			{
				engine.setRecord(roundKey, 7);
				groups[0][0] = (byte) playMatch(bracket[24], bracket[25], false);
				groups[1][0] = (byte) playMatch(bracket[26], bracket[27], false);
				bracket[28] = groups[0][0];
				bracket[29] = groups[1][0];
				break;
			}
			// The champion goes into groups[0][0]. The third place match is played only for its
			// lastScores, which the bracket view uses to shade the loser.
			case 7: // Final and match for third place
			{
				groups[0][0] = (byte) playMatch(bracket[28], bracket[29], false);
				byte thirdA;
				if (bracket[28] == bracket[24])
					thirdA = bracket[25];
				else
					thirdA = bracket[24];
				byte thirdB;
				if (bracket[29] == bracket[26])
					thirdB = bracket[27];
				else
					thirdB = bracket[26];
				playMatch(thirdA, thirdB, false);
				engine.setRecord(roundKey, 8);
				break;
			}
			default:
				break;
		}
		engine.saveRecords();
	}

	// Sort each group by points, goal difference and goals scored
	private void sortGroups()
	{
		for (int gi = 0; gi < groups.length; gi++)
		{
			// Pairwise ranking by points, then goal difference, then goals for. After a swap b
			// restarts at a + 1, so position a is checked again against every later team. For
			// example, 3 points at a and 6 at b swaps them.
			for (int a = 0; a < groups[0].length - 1; a++)
			{
				for (int b = a + 1; b < groups[0].length; b++)
				{
					byte teamA = groups[gi][a];
					byte teamB = groups[gi][b];
					int rowA = statsRowOf(teamA);
					int rowB = statsRowOf(teamB);
					if (statsTable[rowA][6] < statsTable[rowB][6])
					{
						byte swap = groups[gi][a];
						groups[gi][a] = groups[gi][b];
						groups[gi][b] = swap;
						b = a + 1;
					}
					else if (statsTable[rowA][6] == statsTable[rowB][6])
					{
						if (statsTable[rowA][4] - statsTable[rowA][5] < statsTable[rowB][4] - statsTable[rowB][5])
						{
							byte swap = groups[gi][a];
							groups[gi][a] = groups[gi][b];
							groups[gi][b] = swap;
							b = a + 1;
						}
						else if (statsTable[rowA][4] - statsTable[rowA][5] == statsTable[rowB][4] - statsTable[rowB][5] && statsTable[rowA][4] < statsTable[rowB][4])
						{
							byte swap = groups[gi][a];
							groups[gi][a] = groups[gi][b];
							groups[gi][b] = swap;
							b = a + 1;
						}
					}
				}
			}
		}
	}

	// Store a match result in the stats table
	private void recordResult(int home, int away, int homeGoals, int awayGoals)
	{
		// lastScores is updated first so the fixture views can show this match.
		lastScores[home] = (byte) homeGoals;
		lastScores[away] = (byte) awayGoals;
		int homeRow = statsRowOf(home);
		int awayRow = statsRowOf(away);
		// A win gives 3 points and adds a win and a loss. A draw gives each side 1 point.
		if (homeGoals > awayGoals)
		{
			statsTable[homeRow][1]++;
			statsTable[homeRow][4] += homeGoals;
			statsTable[homeRow][5] += awayGoals;
			statsTable[homeRow][6] += 3;
			statsTable[awayRow][3]++;
			statsTable[awayRow][4] += awayGoals;
			statsTable[awayRow][5] += homeGoals;
			return;
		}
		if (homeGoals < awayGoals)
		{
			statsTable[awayRow][1]++;
			statsTable[awayRow][4] += awayGoals;
			statsTable[awayRow][5] += homeGoals;
			statsTable[awayRow][6] += 3;
			statsTable[homeRow][3]++;
			statsTable[homeRow][4] += homeGoals;
			statsTable[homeRow][5] += awayGoals;
			return;
		}
		statsTable[homeRow][2]++;
		statsTable[awayRow][2]++;
		statsTable[homeRow][4] += homeGoals;
		statsTable[awayRow][4] += awayGoals;
		statsTable[homeRow][5] += awayGoals;
		statsTable[awayRow][5] += homeGoals;
		statsTable[homeRow][6]++;
		statsTable[awayRow][6]++;
	}

	// Simulate a match and return the winner, -1 or 0 when drawn
	// The own team's match uses the score of the played match
	private int playMatch(int home, int away, boolean allowDraw)
	{
		// Between two other teams, each side rolls engine.nextInt of its rating and the higher
		// roll wins.
		if (home != engine.playerTeam && away != engine.playerTeam)
		{
			int homeRoll = engine.nextInt(teamRatings[home]);
			int awayRoll = engine.nextInt(teamRatings[away]);
			if (homeRoll > awayRoll)
			{
				// The winner gets 1 + nextInt(2) goals and the loser nextInt(2). When that gives
				// the loser at least as many, its goals are recomputed from winGoals.
				int winGoals = 1 + engine.nextInt(2);
				int loseGoals;
				if ((loseGoals = engine.nextInt(2)) >= winGoals)
				{
					loseGoals = winGoals - 1 - engine.nextInt(winGoals - 1);
				}
				recordResult(home, away, winGoals, loseGoals);
				return home;
			}
			if (homeRoll < awayRoll)
			{
				int loseGoals = engine.nextInt(2);
				int winGoals = 1 + engine.nextInt(2);
				if (loseGoals >= winGoals)
				{
					loseGoals = winGoals - 1 - engine.nextInt(winGoals - 1);
				}
				recordResult(home, away, loseGoals, winGoals);
				return away;
			}
			// Equal rolls in a knockout match go to the higher rating, or to the away team when
			// the ratings are equal.
			if (!allowDraw)
			{
				// Better rated team wins
				if (teamRatings[home] > teamRatings[away])
				{
					int winGoals = 1 + engine.nextInt(2);
					int loseGoals;
					if ((loseGoals = engine.nextInt(2)) >= winGoals)
					{
						loseGoals = winGoals - 1 - engine.nextInt(winGoals - 1);
					}
					recordResult(home, away, winGoals, loseGoals);
					return home;
				}
				int loseGoals = engine.nextInt(2);
				int winGoals = 1 + engine.nextInt(2);
				if (loseGoals >= winGoals)
				{
					loseGoals = winGoals - 1 - engine.nextInt(winGoals - 1);
				}
				recordResult(home, away, loseGoals, winGoals);
				return away;
			}
			// Equal rolls in a group match are recorded as a draw with the same goals for both
			// sides.
			if (homeRoll >= awayRoll && homeRoll - awayRoll <= 3)
			{
				int goals = engine.nextInt(1);
				recordResult(home, away, goals, goals);
				return -1;
			}
			if (homeRoll < awayRoll && awayRoll - homeRoll <= 3)
			{
				int goals = engine.nextInt(1);
				recordResult(home, away, goals, goals);
				return -1;
			}
			return 0;
		}

		// The own match always records the own team as home and engine.opponentTeam as away,
		// whatever order was passed in. A draw counts as a win for the own team.
		recordResult(engine.playerTeam, engine.opponentTeam, engine.scoreA, engine.scoreB);
		if (engine.scoreA >= engine.scoreB)
		{
			return engine.playerTeam;
		}
		return engine.opponentTeam;
	}

	// Read groups and bracket, packed four bytes to a record
	private void loadGroups(int key)
	{
		// Four bytes per record, low byte first. Groups come first, then the bracket starting at a
		// fresh record. With 8 groups the groups fill records 156 to 163 and the bracket 164 to
		// 171.
		int shift = 0;
		int offset = 0;
		int value = engine.getRecord(key);
		for (int gi = 0; gi < groups.length; gi++)
		{
			for (int p = 0; p < groups[gi].length; p++)
			{
				// The & 0xff reads each byte as 0 to 255, so ids and the 126 and 127 markers come
				// back unchanged.
				groups[gi][p] = (byte) (value >> 8 * shift & 0xff);
				if (++shift == 4)
				{
					offset++;
					shift = 0;
					value = engine.getRecord(key + offset);
				}
			}
		}
		// A partly filled record is skipped, matching the flush in saveGroups.
		if (shift != 0)
		{
			offset++;
		}
		int bracketShift = 0;
		int bracketValue = engine.getRecord(key + offset);
		for (int i = 0; i < bracket.length; i++)
		{
			bracket[i] = (byte) (bracketValue >> 8 * bracketShift & 0xff);
			if (++bracketShift == 4)
			{
				offset++;
				bracketShift = 0;
				bracketValue = engine.getRecord(key + offset);
			}
		}
	}

	// Write groups and bracket, packed four bytes to a record
	private void saveGroups(int key)
	{
		int shift = 0;
		int value = 0;
		int offset = 0;
		for (int gi = 0; gi < groups.length; gi++)
		{
			for (int p = 0; p < groups[gi].length; p++)
			{
				// Bytes are sign-extended before the shift, so every stored value must stay within
				// 0 to 127, as team ids and the 126 and 127 markers do.
				value |= groups[gi][p] << 8 * shift;
				if (++shift == 4)
				{
					engine.setRecord(key + offset, value);
					value = 0;
					shift = 0;
					offset++;
				}
			}
		}
		// The partly filled record is flushed so the bracket starts at a fresh record.
		if (shift != 0)
		{
			engine.setRecord(key + offset, value);
			offset++;
		}
		int bracketShift = 0;
		int bracketValue = 0;
		for (int i = 0; i < bracket.length; i++)
		{
			bracketValue |= bracket[i] << 8 * bracketShift;
			if (++bracketShift == 4)
			{
				engine.setRecord(key + offset, bracketValue);
				bracketValue = 0;
				bracketShift = 0;
				offset++;
			}
		}
		if (bracketShift != 0)
		{
			engine.setRecord(key + offset, bracketValue);
		}
		engine.saveRecords();
	}

	// Write the stats table, three records per team
	private void saveStatsTable(int key, int count)
	{
		// Three records per team. 32 teams use records 60 to 155, just below 156, where saveGroups
		// starts.
		int offset = 0;
		for (int t = 0; t < count; t++)
		{
			// The id goes in byte 0 and won, drawn and lost in bytes 1 to 3; loadStatsTable masks
			// each byte back with 0xff. Each value is sign-extended before the shift, so it must
			// stay within 0..127 or it sets the bytes above it.
			int packed = (byte) statsTable[t][0] | statsTable[t][1] << 8 | statsTable[t][2] << 16 | statsTable[t][3] << 24;
			engine.setRecord(key + offset, packed);
			offset++;
			// Goals for go in the low 16 bits and goals against in the high 16 bits;
			// loadStatsTable splits them again with 0xffff.
			int goals = statsTable[t][4] | statsTable[t][5] << 16;
			engine.setRecord(key + offset, goals);
			offset++;
			// Points get their own record.
			short points = statsTable[t][6];
			engine.setRecord(key + offset, points);
			offset++;
		}
		engine.saveRecords();
	}

	// Read the stats table, three records per team
	private void loadStatsTable(int key, int count)
	{
		// Mirrors saveStatsTable record by record.
		int offset = 0;
		for (int t = 0; t < count; t++)
		{
			int packed = engine.getRecord(key + offset);
			statsTable[t][0] = (short) (packed & 0xff);
			statsTable[t][1] = (short) (packed >> 8 & 0xff);
			statsTable[t][2] = (short) (packed >> 16 & 0xff);
			statsTable[t][3] = (short) (packed >> 24 & 0xff);
			offset++;
			int goals = engine.getRecord(key + offset);
			statsTable[t][4] = (short) (goals & 0xffff);
			statsTable[t][5] = (short) (goals >> 16 & 0xffff);
			offset++;
			int points = engine.getRecord(key + offset);
			statsTable[t][6] = (short) points;
			offset++;
		}
	}

	// Find the opponent of the own team in the current round
	private void findOpponent()
	{
		// Pairings match playRound round by round. The first two rounds read the group at
		// selectedIndex, which the caller sets to 0.
		switch (round)
		{
			case 1:
				for (int gi = 0; gi < groupCount; gi++)
				{
					int base = selectedIndex * groupSize;
					if (engine.playerTeam == statsTable[0 + base][0])
					{
						engine.opponentTeam = statsTable[1 + base][0];
					}
					else if (engine.playerTeam == statsTable[1 + base][0])
					{
						engine.opponentTeam = statsTable[0 + base][0];
					}
					else if (engine.playerTeam == statsTable[2 + base][0])
					{
						engine.opponentTeam = statsTable[3 + base][0];
					}
					else if (engine.playerTeam == statsTable[3 + base][0])
					{
						engine.opponentTeam = statsTable[2 + base][0];
					}
				}
				break;
			case 2:
				for (int gi = 0; gi < groupCount; gi++)
				{
					int base = selectedIndex * groupSize;
					if (engine.playerTeam == statsTable[1 + base][0])
					{
						engine.opponentTeam = statsTable[2 + base][0];
					}
					else if (engine.playerTeam == statsTable[2 + base][0])
					{
						engine.opponentTeam = statsTable[1 + base][0];
					}
					else if (engine.playerTeam == statsTable[0 + base][0])
					{
						engine.opponentTeam = statsTable[3 + base][0];
					}
					else if (engine.playerTeam == statsTable[3 + base][0])
					{
						engine.opponentTeam = statsTable[0 + base][0];
					}
				}
				break;
			case 3:
				for (int gi = 0; gi < groupCount; gi++)
				{
					// Round 3 searches every group by gi, unlike rounds 1 and 2, which read the
					// group at selectedIndex.
					int base = gi * groupSize;
					if (engine.playerTeam == statsTable[0 + base][0])
					{
						engine.opponentTeam = statsTable[2 + base][0];
					}
					else if (engine.playerTeam == statsTable[2 + base][0])
					{
						engine.opponentTeam = statsTable[0 + base][0];
					}
					else if (engine.playerTeam == statsTable[1 + base][0])
					{
						engine.opponentTeam = statsTable[3 + base][0];
					}
					else if (engine.playerTeam == statsTable[3 + base][0])
					{
						engine.opponentTeam = statsTable[1 + base][0];
					}
				}
				break;
			case 4:
			{
				// The slot offsets are the same as in playRound and the fixtures view. With 8
				// groups, i runs 0, 4, 8 and 12.
				int offset = 0;
				if (groupCount == 2)
				{
					offset = 24;
				}
				else if (groupCount == 4)
				{
					offset = 16;
				}
				// Each 4 slots hold two matches, as laid out by playRound.
				for (int i = 0; i < groupCount << 1; i += 4)
				{
					if (engine.playerTeam == bracket[offset + i])
					{
						engine.opponentTeam = bracket[offset + i + 1];
					}
					else if (engine.playerTeam == bracket[offset + i + 1])
					{
						engine.opponentTeam = bracket[offset + i];
					}
					else if (engine.playerTeam == bracket[offset + i + 2])
					{
						engine.opponentTeam = bracket[offset + i + 3];
					}
					else if (engine.playerTeam == bracket[offset + i + 3])
					{
						engine.opponentTeam = bracket[offset + i + 2];
					}
				}
				break;
			}
			// With 4 groups round 5 is the semi-finals. Otherwise the quarter-finals in slots 16
			// to 23 are searched.
			case 5:
				if (groupCount == 4)
				{
					if (engine.playerTeam == bracket[24])
					{
						engine.opponentTeam = bracket[25];
						break;
					}
					if (engine.playerTeam == bracket[25])
					{
						engine.opponentTeam = bracket[24];
						break;
					}
					if (engine.playerTeam == bracket[26])
					{
						engine.opponentTeam = bracket[27];
						break;
					}
					if (engine.playerTeam == bracket[27])
					{
						engine.opponentTeam = bracket[26];
					}
					break;
				}
				for (int i = 0; i < 8; i += 4)
				{
					if (engine.playerTeam == bracket[16 + i])
					{
						engine.opponentTeam = bracket[16 + i + 1];
					}
					else if (engine.playerTeam == bracket[16 + i + 1])
					{
						engine.opponentTeam = bracket[16 + i];
					}
					else if (engine.playerTeam == bracket[16 + i + 2])
					{
						engine.opponentTeam = bracket[16 + i + 3];
					}
					else if (engine.playerTeam == bracket[16 + i + 3])
					{
						engine.opponentTeam = bracket[16 + i + 2];
					}
				}
				break;
			case 6:
				if (engine.playerTeam == bracket[24])
				{
					engine.opponentTeam = bracket[25];
					break;
				}
				if (engine.playerTeam == bracket[25])
				{
					engine.opponentTeam = bracket[24];
					break;
				}
				if (engine.playerTeam == bracket[26])
				{
					engine.opponentTeam = bracket[27];
					break;
				}
				if (engine.playerTeam == bracket[27])
				{
					engine.opponentTeam = bracket[26];
				}
				break;
			// In round 7 the own team plays either the final or the match for third place.
			case 7:
			{
				byte thirdA;
				if (bracket[28] == bracket[24])
					thirdA = bracket[25];
				else
					thirdA = bracket[24];
				byte thirdB;
				if (bracket[29] == bracket[26])
					thirdB = bracket[27];
				else
					thirdB = bracket[26];
				if (engine.playerTeam == bracket[28])
				{
					engine.opponentTeam = bracket[29];
					break;
				}
				if (engine.playerTeam == bracket[29])
				{
					engine.opponentTeam = bracket[28];
					break;
				}
				if (engine.playerTeam == thirdA)
				{
					engine.opponentTeam = thirdB;
					break;
				}
				if (engine.playerTeam == thirdB)
				{
					engine.opponentTeam = thirdA;
				}
				break;
			}
			default:
				break;
		}
		// Names and ratings are handed to the engine for the match screen.
		engine.player1Name = teamCodes[engine.playerTeam];
		engine.player2Name = teamCodes[engine.opponentTeam];
		engine.playerRating = teamRatings[engine.playerTeam];
		engine.opponentRating = teamRatings[engine.opponentTeam];
	}

	// Lay out a tournament view
	private void layoutScreen(int mode)
	{
		contentX = 2;
		// The tables use an eighth of the top height, while the bracket keeps the full top.
		int smallTop = topHeight >> 3;
		int top = mode == 301 ? topHeight : smallTop;
		if (engine.height < 120)
		{
			bottomHeight = 0;
			engine.setSoftkeys(-1, -1, -1);
		}
		contentWidth = engine.width - (contentX << 1);
		areaHeight = engine.height - top - bottomHeight;
		// The clip area covers the full width minus contentX on each side, and is as high as the
		// free area minus one bar. drawDetails clamps the panel to it, and the bracket scroll
		// limits use it.
		engine.clipOriginX = contentX;
		engine.clipHeight = areaHeight - engine.barHeight;
		engine.clipWidth = engine.width - (engine.clipOriginX << 1);
		engine.clipOriginY = top + (bottomHeight >> 1);
		panelScrollX = 0;
		panelScrollY = 0;

		if (mode == 301) // Knockout bracket
		{
			// The bracket is at least 240 pixels wide minus margins, so narrower screens scroll
			// sideways.
			contentWidth = engine.width < 240 ? 240 - (contentX << 1) : contentWidth;
			tableRows = 8;
			panelMarginX = 5;
			panelMarginY = 10;
			panelPageStart = 10;
			// A slot pitch of 10 + 10 gives 20 * 8 + 10 = 170 pixels of height.
			panelVisibleRows = 10 + panelMarginY;
			contentHeight = panelVisibleRows * tableRows + panelMarginY;
			contentY = top + (areaHeight - contentHeight >> 1);
			// The bracket is centered in the free area. This starting offset moves it down by half
			// of what does not fit, so the first rows are in view.
			panelScrollY = contentHeight > engine.clipHeight ? contentHeight - engine.clipHeight >> 1 : 0;
			// Restarts the flash cycle for the new view.
			engine.stateTimer = 0;
			return;
		}

		if (mode == 300) // Group table
		{
			tableRows = 5;
			panelMarginX = 2;
			panelMarginY = 3;
			// The name column holds a flag, "WWW" and margins. On narrow screens it holds only the
			// code.
			nameColumnWidth = 12 + engine.textWidth("WWW") + (panelMarginX << 1) + 1;
			nameColumnWidth = engine.width < 176 ? engine.textWidth("WWW") + panelMarginX : nameColumnWidth;
			// The five stat columns share what is left after two name-wide columns; the second one
			// holds the points. If nameColumnWidth is 40 and contentWidth 236, each is (236 - 80)
			// / 5 = 31.
			statColumnWidth = (contentWidth - (nameColumnWidth << 1)) / 5;
			rowHeight = 16;
			// Precedence makes this (1 + 16 - fontHeight) >> 1, for example 2 with a 12-pixel
			// font.
			textOffsetY = 1 + (rowHeight - engine.fontHeight) >> 1;
			// 5 rows of 16 plus margins, 86 pixels in all.
			contentHeight = rowHeight * tableRows + (panelMarginY << 1);
			contentY = top + (areaHeight - contentHeight - rowHeight - panelMarginY >> 1);
			scrollRow = 0;
			// On short screens as many rows as fit in the area minus two rows are used. With
			// areaHeight 100 that is (100 - 32) / 16 = 4 rows, 3 of them teams.
			if (engine.height < 160)
			{
				tableRows = groups[0].length + 1;
				contentHeight = rowHeight * tableRows;
				if (contentHeight > areaHeight || engine.height < 160)
				{
					tableRows = areaHeight - (rowHeight << 1);
					tableRows /= rowHeight;
					panelVisibleRows = tableRows - 1;
					contentHeight = rowHeight * tableRows;
				}
				contentY = top + (areaHeight - contentHeight - rowHeight >> 1);
			}
		}
		else if (mode == 302 || mode == 303) // Fixtures and results
		{
			tableRows = 2;
			panelMarginX = 2;
			panelMarginY = 20;
			rowHeight = 32;
			// 32 * 4 - 48 = 80 pixels, or 48 on screens up to 128 pixels high.
			contentHeight = rowHeight * (tableRows + 2) - 48;
			contentHeight = engine.height <= 128 ? 48 : contentHeight;
			contentY = top + (areaHeight - contentHeight >> 1);
			textOffsetY = 1 + (16 - engine.fontHeight) >> 1;
		}
	}
}
