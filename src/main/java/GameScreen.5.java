import javax.microedition.lcdui.game.Sprite;

// Game screen of the match-three board: finding, marking and resolving runs of matching cells.
public final class GameScreen {

	private boolean finished;
	private boolean cascading = false;
	private boolean active = true;
	private boolean fired = false;
	private boolean boardStable = false;
	private boolean boardReady = false;

	private boolean isGo = false;
	private boolean isOverlayShown = false;
	private boolean isCombo = false;
	private boolean isBonus = false;

	private int matchState = 0;
	private boolean flagR = false;
	private boolean flagS = false;
	private int bCount = 0;
	private int cCount = 0;
	private int clearedCount = 0;
	private boolean blocked = false;

	/**
	 * Added to every random tile draw, so refilled tiles start at value 4, the first colour
	 * resolveMatches maps (4 to 8).
	 */
	private int colorBase = 4;

	public MidiPlayer fxLeft;
	public MidiPlayer bottomPanel;
	public MidiPlayer fxTop;
	public MidiPlayer fxBottom;
	public MidiPlayer bonusView;
	public MidiPlayer effectPanel;
	public MidiPlayer failMusic;

	private Sprite cursorSprite;
	private Sprite lifeSprite;
	private Sprite backgroundSprite1;
	private Sprite frameSprite;
	private Sprite bannerSprite;
	private Sprite comboSprite;
	private byte[][] board;
	private byte[][] effectGrid;
	private byte[][] board2;
	private byte[][] blockerGrid;
	private byte[][] bombGrid;
	private byte[][] clearGrid;
	private byte[][] iceGrid;
	private byte[][] overlayGrid;
	private Sprite backgroundSprite2;
	private int chainCount2 = 0;
	private int comboTicks = 0;
	private int baseY = 189;
	private int offsetX;
	private int highScore;
	private int comboTimer = 0;
	private int lives = 3;
	private int hintCounter = 0;
	private int combo = 0;
	private int chainCount = 0;
	private int actionType;
	private int cursorCol;
	private int cursorRow;
	private int[] colCounts;
	private int[] colA;
	private int[] chainRows;
	private int[] chainCols;
	private int offsetAX;
	private int offsetAY;
	private int accumX;
	private int accumY;
	private short state = 0;
	/**
	 * Sprites are only dropped, but each player is released before its field is nulled, so a
	 * second call finds every field null and only sets finished again. System.gc asks the VM to
	 * reclaim the freed media.
	 */
	private void releaseResources() {
		 if (backgroundSprite1 != null) {
			 backgroundSprite1 = null;
		 }
		 if (frameSprite != null) {
			 frameSprite = null;
		 }
		 if (backgroundSprite2 != null) {
			 backgroundSprite2 = null;
		 }
		 if (lifeSprite != null) {
			 lifeSprite = null;
		 }
		 if (cursorSprite != null) {
			 cursorSprite = null;
		 }
		if (fxLeft != null) {
			fxLeft.release();
			fxLeft = null;
		}
		if (bottomPanel != null) {
			bottomPanel.release();
			bottomPanel = null;
		}
		if (fxTop != null) {
			fxTop.release();
			fxTop = null;
		}
		if (fxBottom != null) {
			fxBottom.release();
			fxBottom = null;
		}
		if (bonusView != null) {
			bonusView.release();
			bonusView = null;
		}
		if (effectPanel != null) {
			effectPanel.release();
			effectPanel = null;
		}
		if (failMusic != null) {
			failMusic.release();
			failMusic = null;
		}


		 finished = true;
		 System.gc();
	}

	// Replaces runs already present on the board with fresh random tiles until none remain.
	private void rescanBoard()
	{
		// Runs of four are replaced before runs of three so all four cells of a longer run get
		// redrawn. Each replacement restarts a full scan recursively, so the recursion depth
		// depends on the random draws.
		matchHorizontal4();
		matchHorizontal3();
		matchVertical4();
		matchVertical3();
	}

	private void matchHorizontal3()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// & binds tighter than &&, so the neighbour reads happen only after the bounds
				// test passes; turning the outer && into & would index outside the row. The run is
				// centred on j (columns j-1 to j+1), and values 0 and 23 never count.
				if ((board2[i][j] != 0) & (board2[i][j] != 23) && (j > 0) & (j < board2[0].length - 1) && (board2[i][j] == board2[i][j - 1]) & (board2[i][j] == board2[i][j + 1]))
				{
					// States 0 and 1 refill from randomDirection, all other states from
					// randomPatternIndex.
					if ((state != 0) & (state != 1))
					{
						board2[i][j] = (byte)(randomPatternIndex() + colorBase);
						board2[i][j - 1] = (byte)(randomPatternIndex() + colorBase);
						board2[i][j + 1] = (byte)(randomPatternIndex() + colorBase);
						rescanBoard();
					}
					else
					{
						board2[i][j] = (byte)(randomDirection() + colorBase);
						board2[i][j - 1] = (byte)(randomDirection() + colorBase);
						board2[i][j + 1] = (byte)(randomDirection() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	private void matchHorizontal4()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// The run covers columns j-1 to j+2, hence j < length - 2.
				if ((board2[i][j] != 0) & (board2[i][j] != 23) && (j > 0) & (j < board2[0].length - 2) && (board2[i][j] == board2[i][j - 1]) & (board2[i][j] == board2[i][j + 1]) & (board2[i][j] == board2[i][j + 2]))
				{
					if ((state != 0) & (state != 1))
					{
						board2[i][j] = (byte)(randomPatternIndex() + colorBase);
						board2[i][j - 1] = (byte)(randomPatternIndex() + colorBase);
						board2[i][j + 1] = (byte)(randomPatternIndex() + colorBase);
						board2[i][j + 2] = (byte)(randomPatternIndex() + colorBase);
						rescanBoard();
					}
					else
					{
						board2[i][j] = (byte)(randomDirection() + colorBase);
						board2[i][j - 1] = (byte)(randomDirection() + colorBase);
						board2[i][j + 1] = (byte)(randomDirection() + colorBase);
						board2[i][j + 2] = (byte)(randomDirection() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	private void matchVertical3()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if ((board2[i][j] != 0) & (board2[i][j] != 23) && (i > 0) & (i < board2.length - 1) && (board2[i][j] == board2[i - 1][j]) & (board2[i][j] == board2[i + 1][j]))
				{
					if ((state != 0) & (state != 1))
					{
						board2[i][j] = (byte)(randomPatternIndex() + colorBase);
						board2[i - 1][j] = (byte)(randomPatternIndex() + colorBase);
						board2[i + 1][j] = (byte)(randomPatternIndex() + colorBase);
						rescanBoard();
					}
					else
					{
						board2[i][j] = (byte)(randomDirection() + colorBase);
						board2[i - 1][j] = (byte)(randomDirection() + colorBase);
						board2[i + 1][j] = (byte)(randomDirection() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	private void matchVertical4()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// The run covers rows i-1 to i+2, hence i < length - 2.
				if ((board2[i][j] != 0) & (board2[i][j] != 23) && (i > 0) & (i < board2.length - 2) && (board2[i][j] == board2[i - 1][j]) & (board2[i][j] == board2[i + 1][j]) & (board2[i][j] == board2[i + 2][j]))
				{
					if ((state != 0) & (state != 1))
					{
						board2[i][j] = (byte)(randomPatternIndex() + colorBase);
						board2[i - 1][j] = (byte)(randomPatternIndex() + colorBase);
						board2[i + 1][j] = (byte)(randomPatternIndex() + colorBase);
						board2[i + 2][j] = (byte)(randomPatternIndex() + colorBase);
						rescanBoard();
					}
					else
					{
						board2[i][j] = (byte)(randomDirection() + colorBase);
						board2[i - 1][j] = (byte)(randomDirection() + colorBase);
						board2[i + 1][j] = (byte)(randomDirection() + colorBase);
						board2[i + 2][j] = (byte)(randomDirection() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	// Clears the column or row hit by the special tiles (15 and 16) at the two selected cells.
	private void markMatches()
	{
		chainCount2 = 0;
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				clearGrid[i][j] = 2;
				iceGrid[i][j] = 2;
				effectGrid[i][j] = 2;
				bombGrid[i][j] = 2;
			}
		}
		clearedCount = 0;
		bCount = 0;
		cCount = 0;
		flagR = false;
		flagS = false;

		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// A 15 at the first selected cell marks its whole column. Any 16 in that column
				// also marks its own whole row, since j runs over every column. For example, a 15
				// at (2,3) and a 16 at (5,3) on an 8x8 board clear column 3 and row 5, which is 15
				// cells.
				if (board2[colCounts[0]][colA[0]] == 15)
				{
					if (board2[i][colA[0]] != 16)
					{
						clearGrid[i][colA[0]] = 1;
					}
					if (board2[i][colA[0]] == 16)
					{
						clearGrid[i][j] = 1;
					}
				}

				// A 16 marks its whole row, and any 15 in that row extends the clear to that 15's
				// column.
				if (board2[colCounts[0]][colA[0]] == 16)
				{
					if (board2[colCounts[0]][j] != 15)
					{
						clearGrid[colCounts[0]][j] = 1;
					}
					if (board2[colCounts[0]][j] == 15)
					{
						clearGrid[i][j] = 1;
					}
				}

				// The same two rules apply to the second selected cell.
				if (board2[chainRows[0]][chainCols[0]] == 15)
				{
					if (board2[i][chainCols[0]] != 16)
					{
						clearGrid[i][chainCols[0]] = 1;
					}
					if (board2[i][chainCols[0]] == 16)
					{
						clearGrid[i][j] = 1;
					}
				}

				if (board2[chainRows[0]][chainCols[0]] == 16)
				{
					if (board2[chainRows[0]][j] != 15)
					{
						clearGrid[chainRows[0]][j] = 1;
					}
					if (board2[chainRows[0]][j] == 15)
					{
						clearGrid[i][j] = 1;
					}
				}
			}
		}

		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// Cells holding 0 are unmarked afterwards, so a line clear never touches them.
				if (board2[i][j] == 0)
				{
					clearGrid[i][j] = 2;
				}
			}
		}
		for (int i = 0; i < clearGrid.length; i++)
		{
			for (int j = 0; j < clearGrid[0].length; j++)
			{
				if (clearGrid[i][j] == 1)
				{
					// Line clears write effect value 17, where ordinary matches write 10 to 14 in
					// iceGrid and 9 in bombGrid.
					iceGrid[i][j] = 17;
					board2[i][j] = 2;
					overlayGrid[i][j] = 2;
					if ((state == 3) & (board[i][j] == 1))
					{
						board[i][j] = 2;
					}
					if ((state == 2) || (state == 4))
					{
						// In states 2 and 4 a blocker of 3 shields the board layer, and the
						// blocker becomes 24 instead.
						if ((blockerGrid[i][j] != 3) & (board[i][j] == 1))
						{
							board[i][j] = 2;
						}
						if (blockerGrid[i][j] == 3)
						{
							bombGrid[i][j] = 17;
							blockerGrid[i][j] = 24;
						}
					}
					blocked = true;
					fired = true;
					matchState = 1;
				}
			}
		}
	}

	private void resolveMatches()
	{
		chainCount2 = 0;
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				clearGrid[i][j] = 2;
				iceGrid[i][j] = 2;
				effectGrid[i][j] = 2;
				bombGrid[i][j] = 2;
			}
		}
		clearedCount = 0;
		bCount = 0;
		cCount = 0;
		flagR = false;
		flagS = false;
		// Four-runs are found first and set flagR or flagS. The three-run scans count every
		// matching centre, so a run of four adds 2 to bCount and a run in columns 0 to 4 adds 3
		// (centres 1, 2, 3).
		findHorizontal4();
		findHorizontal3();
		findVertical4();
		findVertical3();
		for (int i = 0; i < clearGrid.length; i++)
		{
			for (int j = 0; j < clearGrid[0].length; j++)
			{
				if (clearGrid[i][j] == 1)
				{
					// Colours 4 to 8 map to iceGrid 10 to 14 (value + 6) and become 2. A marked
					// cell with any other value keeps it.
					if (board2[i][j] == 4)
					{
						iceGrid[i][j] = 10;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 5)
					{
						iceGrid[i][j] = 11;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 6)
					{
						iceGrid[i][j] = 12;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 7)
					{
						iceGrid[i][j] = 13;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 8)
					{
						iceGrid[i][j] = 14;
						board2[i][j] = 2;
					}
					// In states 0, 1 and 3, a board-layer 1 under a match becomes 2 with effect 9.
					if (((state == 0) || (state == 1) || (state == 3)) && (board[i][j] == 1))
					{
						effectGrid[i][j] = 9;
						board[i][j] = 2;
					}
					if ((state == 2) || (state == 4))
					{
						if ((blockerGrid[i][j] != 3) & (board[i][j] == 1))
						{
							effectGrid[i][j] = 9;
							board[i][j] = 2;
						}
						if (blockerGrid[i][j] == 3)
						{
							bombGrid[i][j] = 9;
							blockerGrid[i][j] = 24;
						}
					}
					if ((state == 3) || (state == 4))
					{
						overlayGrid[i][j] = 2;
					}
					fired = true;
					matchState = 1;
				}
			}
		}
		// These methods only ever set fired and never clear it, so it must be false on entry for
		// this settle branch to run.
		if (!fired)
		{
			boardStable = true;
			boardReady = true;
			// Each comboTicks value from 1 to 4 raises exactly one flag, and any other value
			// raises none.
			if (comboTicks == 1)
			{
				isGo = true;
				return;
			}
			if (comboTicks == 2)
			{
				isBonus = true;
				return;
			}
			if (comboTicks == 3)
			{
				isOverlayShown = true;
				return;
			}
			if (comboTicks == 4)
			{
				isCombo = true;
			}
		}
	}

	private void updateCascade()
	{
		// Unlike resolveMatches, the run counters and the flagR and flagS flags are not reset
		// here.
		chainCount2 = 0;
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				clearGrid[i][j] = 2;
				iceGrid[i][j] = 2;
				effectGrid[i][j] = 2;
				bombGrid[i][j] = 2;
			}
		}
		markRunOf4Horizontal();
		markRunOf3Horizontal();
		markRunOf4Vertical();
		markRunOf3Vertical();
		for (int i = 0; i < clearGrid.length; i++)
		{
			for (int j = 0; j < clearGrid[0].length; j++)
			{
				if (clearGrid[i][j] == 1)
				{
					cascading = true;
					if (board2[i][j] == 4)
					{
						iceGrid[i][j] = 10;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 5)
					{
						iceGrid[i][j] = 11;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 6)
					{
						iceGrid[i][j] = 12;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 7)
					{
						iceGrid[i][j] = 13;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 8)
					{
						iceGrid[i][j] = 14;
						board2[i][j] = 2;
					}
					if (((state == 0) || (state == 1) || (state == 3)) && (board[i][j] == 1))
					{
						effectGrid[i][j] = 9;
						board[i][j] = 2;
					}
					if ((state == 2) || (state == 4))
					{
						if ((blockerGrid[i][j] != 3) & (board[i][j] == 1))
						{
							effectGrid[i][j] = 9;
							board[i][j] = 2;
						}
						if (blockerGrid[i][j] == 3)
						{
							bombGrid[i][j] = 9;
							blockerGrid[i][j] = 24;
						}
					}
					if ((state == 3) || (state == 4))
					{
						overlayGrid[i][j] = 2;
					}
					fired = true;
					matchState = 1;
				}
			}
		}
		if (!fired)
		{
			// With no match left the cascade ends. The combo sprite goes just right of
			// backgroundSprite1 at y 265, and the banner goes right of the combo sprite at y 258.
			cascading = false;
			comboTimer = 0;
			comboSprite.setPosition(backgroundSprite1.getX() + backgroundSprite1.getWidth(), 265);
			bannerSprite.setPosition(backgroundSprite1.getX() + comboSprite.getWidth() + backgroundSprite1.getWidth(), 258);
			matchState = 0;
		}
		if (cascading)
		{
			// Counts cascade passes, held at 10 once it passes 9.
			comboTimer++;
			if (comboTimer > 9)
			{
				comboTimer = 10;
			}
		}
	}

	private void findHorizontal3()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// 2 is what cleared cells become, so emptied cells never re-match. Special tiles
				// 15 and 16 and value 23 are never matched either.
				if (board2[i][j] != 0 && board2[i][j] != 2 && board2[i][j] != 15 && board2[i][j] != 16 && board2[i][j] != 23 && (j > 0) & (j < board2[0].length - 1) && (board2[i][j] == board2[i][j - 1]) & (board2[i][j] == board2[i][j + 1]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i][j - 1] = 1;
					clearGrid[i][j + 1] = 1;
					bCount++;
				}
			}
		}
	}

	private void findHorizontal4()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (board2[i][j] != 0 && board2[i][j] != 2 && board2[i][j] != 15 && board2[i][j] != 16 && board2[i][j] != 23 && (j > 0) & (j < board2[0].length - 2) && (board2[i][j] == board2[i][j - 1]) & (board2[i][j] == board2[i][j + 1]) & (board2[i][j] == board2[i][j + 2]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i][j - 1] = 1;
					clearGrid[i][j + 1] = 1;
					clearGrid[i][j + 2] = 1;
					flagR = true;
				}
			}
		}
	}

	private void findVertical3()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (board2[i][j] != 0 && board2[i][j] != 2 && board2[i][j] != 15 && board2[i][j] != 16 && board2[i][j] != 23 && (i > 0) & (i < board2.length - 1) && (board2[i][j] == board2[i - 1][j]) & (board2[i][j] == board2[i + 1][j]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i - 1][j] = 1;
					clearGrid[i + 1][j] = 1;
					cCount++;
				}
			}
		}
	}

	private void findVertical4()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (board2[i][j] != 0 && board2[i][j] != 2 && board2[i][j] != 15 && board2[i][j] != 16 && board2[i][j] != 23 && (i > 0) & (i < board2.length - 2) && (board2[i][j] == board2[i - 1][j]) & (board2[i][j] == board2[i + 1][j]) & (board2[i][j] == board2[i + 2][j]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i - 1][j] = 1;
					clearGrid[i + 1][j] = 1;
					clearGrid[i + 2][j] = 1;
					flagS = true;
				}
			}
		}
	}

}
