/*
 * Runs a falling-stone puzzle on an 8 by 13 grid through repeated calls to update, which keeps two
 * clocks: a short tick that lets loose stones fall one row and advances clearing counts and
 * animations, and a long tick that drops the active piece one row or, once the board is still,
 * places the head of a five-slot queue at the top centre. Stones that land call clearMatchesAt,
 * which marks runs of three or more of one color, and resolveMatches empties marked stones after
 * six short ticks and fires row or column sweeps. All state lives in the shared cells matrix; the
 * piece fields point into it, so moving a piece rewrites cells rather than the piece. initialize
 * must run once before reset or update.
 */
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game grid, falling piece and a five-slot queue of coming pieces. Kinds in type: 10 empty, 0 to
 * 3 colors, 4 to 7 the same colors marked for clearing, 8 the special single stone, 9 an
 * exploding cell. Bits in duration: 1 part of the falling piece, 2 loose stone still settling, 4
 * animating, 8 and 16 sweep the row or column when the stone clears, 32 and 64 already swept.
 */
public class Board {

    /**
     * Indexed [column][row], 8 columns by 13 rows, with row 0 at the top where pieces appear and
     * row 12 the floor; each Cell also stores its own column and row, which the move code uses to
     * find neighbours.
     */
    public Cell cells[][];
    /**
     * Cells holding the falling piece, or null when none; a single stone uses only pieceTop.
     * pieceMid is the pivot in rotate and never moves there, while pieceTop and pieceBottom circle
     * around it.
     */
    public Cell pieceTop;
    public Cell pieceMid;
    public Cell pieceBottom;
    /**
     * Shared by clearHorizontalRun and clearVerticalRun; only the first n entries filled during
     * one call mean anything, the rest are left from earlier calls.
     */
    private Cell cellArray[];
    /**
     * Set to 30 by refillQueue and to 0 by shiftQueue, then lowered by 10 on each short tick in
     * update and held at 0, so 30 reaches 0 after three short ticks.
     */
    public byte fallDelay;
    /**
     * 0 horizontal as placed, 1 vertical with pieceTop above, 2 horizontal with pieceTop on the
     * right, 3 vertical with pieceTop below; rotate advances it modulo 4 and dropPiece reads it to
     * choose which stone falls first.
     */
    private byte rotation;
    /**
     * Hold stone kinds between emptying the old cells and writing the new ones in moveLeft and
     * moveRight, and record the kinds placed by the placement methods.
     */
    private short prevStoneOne;
    private short prevStoneTwo;
    private short prevStoneThree;
    /**
     * Time of the last long tick, which comes once more than 600 ms minus Draw.bonusTime have
     * passed.
     */
    public long previousTime;
    /**
     * Time of the last short tick, which comes once more than 35 ms have passed.
     */
    public long lastPaintTime;
    /**
     * Set when a piece lands, when a run is marked, and by the placement scans when they find a
     * loose, marked or unsupported stone; update resets it after gravity on each short tick, and
     * placeNext is called on a long tick only while it is false.
     */
    public boolean blockFalling;
    /**
     * Raised on each placeNext call and reset to 0 whenever the single stone is taken from the
     * queue.
     */
    private int initBlockCountDelay;
    /**
     * Three-stone entries still to be generated before refillQueue puts the next single stone into
     * slot 4; each three-stone entry lowers it by one.
     */
    private int blockGenerationDelay;
    /**
     * Five-slot queue kept as parallel arrays for the first, second and third stone, kind plus mod
     * bits; slot 0 is placed next and slot 4 is refilled. A single-stone entry has kind 8 in the
     * first array and 10 in the other two.
     */
    public short[] randomBlockStone;
    public byte[] randomBlockMod;
    public short[] randomBlockStoneTwo;
    public byte[] randomBlockModTwo;
    public short[] randomBlockStoneThree;
    public byte[] randomBlockModThree;
    
    
    /**
     * Builds the grid, the scratch list and the queue arrays, then reset fills them; every other
     * method reads cells, so this must run first.
     */
    public void initialize() {
        this.cells = new Cell[8][13];
        
        //block array initialization
        for (byte i = 0; i < 8; i++) {
            for (byte j = 0; j < 13; j++) {
                this.cells[i][j] = new Cell();
                this.cells[i][j].type = 10;
                
                //store the column and row of the cell
                this.cells[i][j].column = i;
                this.cells[i][j].row = j;
            }
        }
                
        // Scratch buffer for a run being collected; 8 is the row width, the longest run
        // clearHorizontalRun can gather along a row.
        int n = 8;
        this.cellArray = new Cell[n];
        for (int i = 0; i < n; i++)
            this.cellArray[i] = new Cell();
                
        // These need no starting values here, because reset replaces every slot before the first
        // piece is placed.
        this.randomBlockStone       = new short[5];
        this.randomBlockMod         = new byte[5];
        this.randomBlockStoneTwo    = new short[5];
        this.randomBlockModTwo      = new byte[5];
        this.randomBlockStoneThree  = new short[5];
        this.randomBlockModThree    = new byte[5];
    
        this.reset();
    }

    //reseting the game area
    public void reset() {
        // Every cell goes back to empty with no timer, bits or animation, so a restarted game
        // keeps nothing from the previous board.
        for(int i = 0; i < 8; i++)
            for (int j = 0; j < 13; j++) {
                this.cells[i][j].type       = 10;
                this.cells[i][j].timer      = 0;
                this.cells[i][j].duration   = 0;
                this.cells[i][j].animation  = 0;
            }

        this.rotation = 0;
        // Both clocks start now, so the first short tick comes just over 35 ms later and the first
        // long tick just over 600 ms minus Draw.bonusTime later.
        long timeNow = System.currentTimeMillis();
        this.previousTime = timeNow;
        this.lastPaintTime = timeNow;
        // With no active piece the first long tick goes straight to placeNext.
        this.pieceTop = null;
        this.pieceMid = null;
        this.pieceBottom = null;
        this.blockFalling = false;
        
        // Five rounds of shift then refill push five newly generated entries in at slot 4, so
        // every slot is replaced and the first one generated ends up in slot 0.
        for (int i = 0; i < 5; i++) {
        	
            //shift the waiting blocks towards the front of the queue
            this.shiftQueue();
            
            //then insert new blocks at the end
            this.refillQueue();
        }
        
        // The count toward the next single stone is set again once the queue is full, replacing
        // whatever the refills left in it.
        this.blockGenerationDelay = 10 + Draw.randomInt(10);
    }
    
    //true for cells that are marked for clearing
    private boolean isMarked(Cell cell) {
        if (!(cell.type == 4 || cell.type == 5 || cell.type == 6 || cell.type == 7))
            return false;
        return true;
    }

    //shift the waiting blocks one place towards the front of the queue
    private void shiftQueue() {
        // Slot 4 keeps its old values after the copy until refillQueue overwrites it.
        for (int i = 0; i < 4; i++) {
            this.randomBlockStone[i]        = this.randomBlockStone[i + 1];
            this.randomBlockMod[i]          = this.randomBlockMod[i + 1];
            this.randomBlockStoneTwo[i]     = this.randomBlockStoneTwo[i + 1];
            this.randomBlockModTwo[i]       = this.randomBlockModTwo[i + 1];
            this.randomBlockStoneThree[i]   = this.randomBlockStoneThree[i + 1];
            this.randomBlockModThree[i]     = this.randomBlockModThree[i + 1];
        }
        
        // Each shift in this class is followed by refillQueue, which sets this to 30.
        this.fallDelay = 0;
    }

    //filling the last arrays with blocks
    private void refillQueue() {
    	
        // When the count has run out, slot 4 gets the single stone instead of three colors, and a
        // new count is drawn.
        if (this.blockGenerationDelay <= 0) {
        	
            this.randomBlockStone[4] = 8;
            this.randomBlockStoneTwo[4] = 10;
            this.randomBlockStoneThree[4] = 10;

            // New count is (10 - bonusRange) + randomInt(20 - bonusJump - (10 - bonusRange)); with
            // bonusRange 2 and bonusJump 3 that is 8 + randomInt(9).
            int generationDelay = 10 - Draw.bonusRange;
            this.blockGenerationDelay = generationDelay + Draw.randomInt(20 - Draw.bonusJump - generationDelay);
        } 
        else {
        	
            // Each of the three stones gets its own color from randomInt(4), kinds 0 to 3, and
            // starts with no mod bits.
            short stoneOneType = (short) Draw.randomInt(4);
            this.randomBlockStone[4]        = stoneOneType;	//random color for the first random stone
            this.randomBlockMod[4] = 0;
            
            short stoneTwoType = (short) Draw.randomInt(4);
            this.randomBlockStoneTwo[4]     = stoneTwoType;	//random color for the second random stone
            this.randomBlockModTwo[4] = 0;
            
            short stoneThreeType = (short) Draw.randomInt(4);
            this.randomBlockStoneThree[4]   = stoneThreeType;	//random color for the third random stone
            this.randomBlockModThree[4] = 0;

            //randomly mark one stone so that clearing it clears a whole row or column
            if (Draw.randomInt(100) > 90 - Draw.bonusSpeed) {
                
                // With Draw.bonusSpeed 0 only draws above 90 add a mod; a higher bonusSpeed lowers
                // the threshold. Bit 8 makes resolveMatches sweep the stone's row when it clears,
                // bit 16 its column.
                int dir = 0;
                int rand = Draw.randomInt(2);	//randomly select horizontal or vertical
                
                if (rand == 0) dir = 8;
                else dir = 16;
                
                // Exactly one of the three stones in the entry receives the chosen bit.
                int randomStone = Draw.randomInt(3);
                if (randomStone == 0)
                    this.randomBlockMod[4] |= dir;
                else if (randomStone == 1)
                    this.randomBlockModTwo[4] |= dir;
                else 
                    this.randomBlockModThree[4] |= dir;
            }
            // Only three-stone entries count down toward the next single stone.
            this.blockGenerationDelay--;
        }
        this.fallDelay = 30;
    }

    //populating the placing arrays with waiting blocks
    private boolean placeNext(GameCanvas2 currentGame) {
        
        // False only when the top centre cells are already occupied, which update treats as the
        // end of the game; true also covers holding the piece back while the board settles.
        boolean result;
        
        this.initBlockCountDelay++;
        
        //the next piece is the special single stone
        if (this.randomBlockStone[0] == 8) {
            this.initBlockCountDelay = 0;
            result = placeSingle();
        } 
        //the next piece is made of three stones
        else {
            result = tryPlaceTriple(currentGame);
        }
        return result;
    }

    //place the next three-stone piece at the top of the board
    private boolean tryPlaceTriple(GameCanvas2 game) {
        
    	//place at the center of the board
    	int middlePos = 4; 

        //if the three top cells in the middle are free
        if (this.cells[middlePos - 1][0].type == 10 && 
        		this.cells[middlePos][0].type == 10 && 
        		this.cells[middlePos + 1][0].type == 10) {
        	
        	//traverse each cell
            for (int j = 0; j < 8; j++)
                for (int k = 0; k < 13; k++) {
                    // Any loose stone, any marked stone, or any stone other than an exploding cell
                    // with an empty cell right below it means the board is still changing: the
                    // piece is held back, blockFalling is set, and true is returned so update does
                    // not end the game.
                    Cell c = this.cells[j][k];
                    if (c.type != 10) {
                        
                    	//game over feature
                        if ((c.duration & 2) != 0 || isMarked(c)) {
                            this.blockFalling = true;
                            return true;
                        }
                        // Row 12 is the floor, so only rows 0 to 11 have a cell below to test.
                        if (k < 12) {
                            if (this.cells[j][k].type != 10 && this.cells[j][k].type != 9 
                            		&& this.cells[j][k + 1].type == 10) {
                                this.blockFalling = true;
                                return true;
                            }
                        }
                    }
                }

            //counts down the exploding cells
            ageCells(game);
            
            //pointing cells to the cell matrix
            this.pieceTop = this.cells[middlePos - 1][0];
            // Three-stone pieces appear horizontally in columns 3, 4 and 5 of row 0, with pieceMid
            // in column 4 as the rotation pivot; ageCells has just run, so exploding cells count
            // down once per three-stone placement.
            this.pieceMid = this.cells[middlePos][0];
            this.pieceBottom = this.cells[middlePos + 1][0];
            // Duration 1 marks the stone as part of the falling piece, and the queue's mod bits
            // add any row or column sweep.
            this.pieceTop.type = this.randomBlockStone[0];
            this.pieceTop.duration = 1;
            this.pieceTop.duration |= this.randomBlockMod[0];
            this.prevStoneOne = this.pieceTop.type;

            this.pieceMid.type = this.randomBlockStoneTwo[0];
            this.pieceMid.duration = 1;
            this.pieceMid.duration |= this.randomBlockModTwo[0];
            this.prevStoneTwo = this.pieceMid.type;

            this.pieceBottom.type = this.randomBlockStoneThree[0];
            this.pieceBottom.duration = 1;
            this.pieceBottom.duration |= this.randomBlockModThree[0];
            this.prevStoneThree = this.pieceBottom.type;

            // The queue advances only after a successful placement, so a piece held back by the
            // scan stays in slot 0 for the next long tick.
            this.shiftQueue();
            this.refillQueue();
            // New pieces always start horizontal, matching rotation 0.
            this.rotation = 0;
            return true;
        }

        // Top centre blocked: update ends the game.
        return false;
    }

    //place the special single stone at the top of the board
    public boolean placeSingle() {
        
    	//place at the center of the board
    	int middlePos = 4; 
    	
        // Only column 4 of row 0 must be free, where a three-stone piece needs columns 3 to 5.
        if (this.cells[middlePos][0].type != 10)
            return false;
        
        //game over feature
        for (int j = 0; j < 8; j++)
            for (int k = 0; k < 13; k++) {
                // Same settle scan as tryPlaceTriple; a single-stone placement does not age
                // exploding cells.
                Cell c = this.cells[j][k];
                if (c.type != 10) {
                    if ((c.duration & 2) != 0 || isMarked(c)) {
                        this.blockFalling = true;
                        return true;
                    }
                    if (k < 12) {
                        if (this.cells[j][k].type != 10 && this.cells[j][k].type != 9 
                        		&& this.cells[j][k + 1].type == 10) {
                            this.blockFalling = true;
                            return true;
                        }
                    }
                }
            }
        
        //for falling stone insertion
        this.pieceTop = this.cells[middlePos][0];
        // The stone gets kind 8 and duration 1 only, so a single stone never carries a sweep bit.
        this.pieceTop.type = 8;
        this.pieceTop.duration = 1;
        
        this.prevStoneOne = this.pieceTop.type;
        
        //this is a single block player cannot place three stones
        this.pieceMid = null;
        this.pieceBottom = null;
        this.rotation = 0;
        
        this.shiftQueue();
        this.refillQueue();
        
        return true;
    }

    //counts down the exploding cells and clears them
    private void ageCells(GameCanvas2 game) {
        // Only tryPlaceTriple calls this, so a kind 9 row starting at timer 6 vanishes on the
        // sixth three-stone placement, scoring 100 per cell. Bit 4 and animation 6 then run the
        // same animation as cleared stones.
        for (int j = 0; j < 8; j++)
            for (int k = 0; k < 13; k++) {
                Cell c = this.cells[j][k];
                //explosion of the ghost stone 
                if (c.type == 9) {
                    // Bit 4 cells are still animating and wait until resolveMatches clears the bit
                    // at animation 18.
                    if (isAnimating(c))
                        continue; 
                    c.timer--;
                    if (c.timer <= 0) {
                        game.score += 100;
                        c.type = 10;
                        c.timer = 6;
                        c.duration |= 4;
                        c.animation = 6;
                    } 
                } 
            } 
    }

    private boolean isAnimating(Cell c) {
        if ((c.duration & 4) != 0)
            return true;
        return false;
    }

    //this performs assigned functions according to time 
    public void update(GameCanvas2 game) {
        
        // Set only on calls where a short tick ran, so holding down drops the piece at most one
        // row per 35 ms on top of the long tick.
        boolean cellMove = false;
        
        long timeNow = System.currentTimeMillis();

        //short tick: gravity and clearing of matches
        if (timeNow > this.lastPaintTime + 35L) {
            this.lastPaintTime = timeNow;
            
            // blockFalling is cleared after gravity, so on the next long tick only landings,
            // marked runs in between, or the placement scans can stop a new piece.
            applyGravity(game);
            this.blockFalling = false;
            resolveMatches(game);
            cellMove = true;
            if (this.fallDelay > 0)
                this.fallDelay -= 10;
            if (this.fallDelay < 0)
                this.fallDelay = 0;
        } 
        
        //long tick: drop the piece or place the next one
        if (timeNow > this.previousTime + 600L - Draw.bonusTime) {
            this.previousTime = timeNow;
            // A piece is active when pieceTop holds a single stone or all three references are
            // set; after any landing dropPiece leaves all three null, which sends the next long
            // tick to placeNext.
            if ((this.pieceTop != null && this.pieceTop.type == 8) || (this.pieceTop != null && this.pieceMid != null && this.pieceBottom != null))
                dropPiece(game);
            else if (!this.blockFalling && 
            		//game over feature
            		!placeNext(game)) {
                // Called when the next piece cannot be placed; the return skips key handling for
                // this call.
                game.changeState(4);
                return;
            } 
        } 
        
        //movement keys
        if ((this.pieceTop != null && this.pieceTop.type == 8) || (this.pieceTop != null && this.pieceMid != null && this.pieceBottom != null)) {
            if (Draw.isPressed(GameCanvas.LEFT_PRESSED))
                moveLeft();
            if (Draw.isPressed(GameCanvas.RIGHT_PRESSED))
                moveRight();
            if (Draw.isHeld(GameCanvas.DOWN_PRESSED) && cellMove)
                dropPiece(game);
            if (Draw.isPressed(GameCanvas.UP_PRESSED))
                rotate();
        }
    }

    //check if the falling piece may move into the cell
    private boolean canEnter(Cell c) {
        // A cell holding part of the falling piece counts as free, because the piece vacates it in
        // the same move.
        if ((c.duration & 1) != 0 || c.type == 10)
            return true;
        return false;
    }

    private void moveLeft() {
    	
        // When pieceTop is kind 8 the other two references are null, so every step below guards
        // them with singleStone.
        boolean singleStone = false;
        if (this.pieceTop.type == 8)
            singleStone = true;
        
        //stop at the left edge
        if (singleStone) {
            if (this.pieceTop.column == 0)
                return;
        } else {
            // Any stone in column 0 blocks the move, which also keeps column - 1 in range for the
            // checks below.
            if (this.pieceTop.column == 0 
            		|| this.pieceMid.column == 0 
            		|| this.pieceBottom.column == 0)
                return;
        }
        
        //check that the cells on the left side are free
        if (!canEnter(this.cells[this.pieceTop.column - 1][this.pieceTop.row]))
            return;
        
        if (!singleStone) {
            if (!canEnter(this.cells[this.pieceMid.column - 1][this.pieceMid.row]))
                return;
            
            if (!canEnter(this.cells[this.pieceBottom.column - 1][this.pieceBottom.row]))
                return;
        }
        
        this.prevStoneOne = this.pieceTop.type;
        if (!singleStone) {
            this.prevStoneTwo = this.pieceMid.type;
            this.prevStoneThree = this.pieceBottom.type;
        }

        // All old cells are emptied before any new one is written: a horizontal piece moving left
        // lands partly on its own old cells, and writing first would let a later emptying erase a
        // stone just placed.
        short n1 = 0;
        short n2 = 0;
        short n3 = 0;
        
        //clear the old cells
        this.pieceTop.type = 10;
        // Durations move with the stones, keeping bit 1 and any sweep bits on the stone rather
        // than the cell.
        n1 = this.pieceTop.duration;
        this.pieceTop.duration = 0;
        
        if (!singleStone) {
            this.pieceMid.type = 10;
            n2 = this.pieceMid.duration;
            this.pieceMid.duration = 0;
            
            this.pieceBottom.type = 10;
            n3 = this.pieceBottom.duration;
            this.pieceBottom.duration = 0;
        }
        
        //place it to the left
        this.pieceTop = this.cells[this.pieceTop.column - 1][this.pieceTop.row];
        this.pieceTop.type = this.prevStoneOne;
        this.pieceTop.duration = n1;
        
        if (!singleStone) {
            // pieceMid still refers to its old, now empty cell, so its column minus 1 gives the
            // target.
            this.pieceMid = this.cells[this.pieceMid.column - 1][this.pieceMid.row];
            this.pieceMid.type = this.prevStoneTwo;
            this.pieceMid.duration = n2;
            
            this.pieceBottom = this.cells[this.pieceBottom.column - 1][this.pieceBottom.row];
            this.pieceBottom.type = this.prevStoneThree;
            this.pieceBottom.duration = n3;
        }
    }

    private void moveRight() {
    	
        // Mirror of moveLeft: column 7 is the right edge, targets are column + 1, and the same
        // empty-then-write order keeps overlapping cells intact.
        boolean singleStone = false;
        if (this.pieceTop.type == 8)
            singleStone = true;
        
        if (singleStone) {
            if (this.pieceTop.column == 7) return;
        } else {
            if (this.pieceTop.column == 7 
            		|| this.pieceMid.column == 7 
            		|| this.pieceBottom.column == 7) 
            	return;
        }
        if (!canEnter(this.cells[this.pieceTop.column + 1][this.pieceTop.row])) return;
        if (!singleStone) {
            if (!canEnter(this.cells[this.pieceMid.column + 1][this.pieceMid.row])) return;
            if (!canEnter(this.cells[this.pieceBottom.column + 1][this.pieceBottom.row])) return;
        }

        this.prevStoneOne = this.pieceTop.type;
        
        if (!singleStone) {
            this.prevStoneTwo = this.pieceMid.type;
            this.prevStoneThree = this.pieceBottom.type;
        }

        short n1 = 0;
        short n2 = 0;
        short n3 = 0;

        this.pieceTop.type = 10;
        n1 = this.pieceTop.duration;
        this.pieceTop.duration = 0;
        
        if (!singleStone) {
            this.pieceMid.type = 10;
            n2 = this.pieceMid.duration;
            this.pieceMid.duration = 0;
            
            this.pieceBottom.type = 10;
            n3 = this.pieceBottom.duration;
            this.pieceBottom.duration = 0;
        }

        this.pieceTop = this.cells[this.pieceTop.column + 1][this.pieceTop.row];
        this.pieceTop.type = this.prevStoneOne;
        this.pieceTop.duration = n1;

        if (!singleStone) {
            this.pieceMid = this.cells[this.pieceMid.column + 1][this.pieceMid.row];
            this.pieceMid.type = this.prevStoneTwo;
            this.pieceMid.duration = n2;
            
            this.pieceBottom = this.cells[this.pieceBottom.column + 1][this.pieceBottom.row];
            this.pieceBottom.type = this.prevStoneThree;
            this.pieceBottom.duration = n3;
        }
    }

    /**
     * Turns the piece a quarter turn about pieceMid: pieceTop goes left, above, right, below and
     * back to left, with pieceBottom always opposite. Targets must be empty; canEnter is not
     * needed since the pivot's new neighbours never hold the piece's own stones.
     */
    private void rotate() {
        // A single stone has no orientation to change.
        if (this.pieceTop.type == 8) return;
        short n1, n2, n3;
        if (this.rotation == 0 || this.rotation == 2) {
            // Keeps row plus or minus 1 within rows 0 to 12; on row 0, where pieces appear, a
            // horizontal piece cannot turn.
            if (this.pieceMid.row >= 12 
            		|| this.pieceMid.row == 0 
            		|| this.cells[this.pieceMid.column][this.pieceMid.row - 1].type != 10
                    || this.cells[this.pieceMid.column][this.pieceMid.row + 1].type != 10
            		) return;
            // From 0 pieceTop goes above the pivot and pieceBottom below; from 2 the reverse.
            if (this.rotation == 0) {
                n1 = this.pieceTop.type;
                n2 = this.pieceTop.duration;
                
                this.pieceTop.type = 10;
                this.pieceTop.duration = 0;
                
                // With pieceMid at column 4, row 5: pieceTop moves from column 3 to column 4, row
                // 4, and pieceBottom from column 5 to column 4, row 6.
                this.pieceTop = this.cells[this.pieceMid.column][this.pieceMid.row - 1];
                this.pieceTop.type = n1;
                this.pieceTop.duration = n2;
                
                n1 = this.pieceBottom.type;
                n3 = this.pieceBottom.duration;
                
                this.pieceBottom.type = 10;
                this.pieceBottom.duration = 0;
                this.pieceBottom = this.cells[this.pieceMid.column][this.pieceMid.row + 1];
                this.pieceBottom.type = n1;
                this.pieceBottom.duration = n3;
            } else {
                n1 = this.pieceTop.type;
                n2 = this.pieceTop.duration;

                this.pieceTop.type = 10;
                this.pieceTop.duration = 0;
                this.pieceTop = this.cells[this.pieceMid.column][this.pieceMid.row + 1];
                this.pieceTop.type = n1;
                this.pieceTop.duration = n2;

                n1 = this.pieceBottom.type;
                n3 = this.pieceBottom.duration;
                
                this.pieceBottom.type = 10;
                this.pieceBottom.duration = 0;
                this.pieceBottom = this.cells[this.pieceMid.column][this.pieceMid.row - 1];
                this.pieceBottom.type = n1;
                this.pieceBottom.duration = n3;
            } 
        } else if (this.rotation == 1) {
            // Keeps column plus or minus 1 within columns 0 to 7.
            if (this.pieceMid.column >= 7 || this.pieceMid.column == 0 
            		|| this.cells[this.pieceMid.column - 1][this.pieceMid.row].type != 10 
                    || this.cells[this.pieceMid.column + 1][this.pieceMid.row].type != 10) 
            	return;
            // From 1 pieceTop goes to the right of the pivot and pieceBottom to the left.
            n1 = this.pieceTop.type;
            n2 = this.pieceTop.duration;
            
            this.pieceTop.type = 10;
            this.pieceTop.duration = 0;
            this.pieceTop = this.cells[this.pieceMid.column + 1][this.pieceMid.row];
            this.pieceTop.type = n1;
            this.pieceTop.duration = n2;

            n1 = this.pieceBottom.type;
            n3 = this.pieceBottom.duration;
            
            this.pieceBottom.type = 10;
            this.pieceBottom.duration = 0;
            this.pieceBottom = this.cells[this.pieceMid.column - 1][this.pieceMid.row];
            this.pieceBottom.type = n1;
            this.pieceBottom.duration = n3;
        } else {
            // From 3 pieceTop returns to the left and pieceBottom to the right, giving the
            // rotation 0 layout again.
            if (this.pieceMid.column >= 7 || this.pieceMid.column == 0 
            		|| this.cells[this.pieceMid.column - 1][this.pieceMid.row].type != 10 
                    || this.cells[this.pieceMid.column + 1][this.pieceMid.row].type != 10) 
            	return;
            n1 = this.pieceTop.type;
            n2 = this.pieceTop.duration;

            this.pieceTop.type = 10;
            this.pieceTop.duration = 0;
            this.pieceTop = this.cells[this.pieceMid.column - 1][this.pieceMid.row];
            this.pieceTop.type = n1;
            this.pieceTop.duration = n2;

            n1 = this.pieceBottom.type;
            n3 = this.pieceBottom.duration;
            
            this.pieceBottom.type = 10;
            this.pieceBottom.duration = 0;
            this.pieceBottom = this.cells[this.pieceMid.column + 1][this.pieceMid.row];
            this.pieceBottom.type = n1;
            this.pieceBottom.duration = n3;
        } 
        // Reached only after a turn succeeds; the early returns leave the orientation unchanged.
        this.rotation += 1;
        if (this.rotation > 3)
            this.rotation = 0;
    }

    //falling of the current piece
    private void dropPiece(GameCanvas2 game) {
    	
    	//special single stone
        if (this.pieceTop.type == 8) {
            // A live single stone is never on row 12, because settleCell reports landing as soon
            // as a stone arrives there, so row + 1 stays in range. flag records whether the
            // stone was already resting before this step.
            int i = this.pieceTop.row + 1;
            boolean flag = false;
            if (this.cells[this.pieceTop.column][i].type != 10) flag = true;
            this.pieceTop = settleCell(game, this.pieceTop);
            
            //the single stone landed: turn its row into exploding cells
            if (this.pieceTop == null) {
                this.blockFalling = true;
                // A stone already resting did not move, so its current row explodes; otherwise it
                // moved into row + 1.
                if (flag) {
                    i--;
                    if (i < 0)
                        i = 0;
                } 
                // All eight cells in that row, the stone itself included, become exploding cells
                // with timer 6 and no bits, which ageCells later removes.
                for (int j = 0; j < 8; j++) {
                    this.cells[j][i].duration = 0;
                    this.cells[j][i].type = 9;
                    this.cells[j][i].timer = 6;
                } 
            } 
            return;
        } 
        //calling the falling functions
        if (this.rotation == 1) {
            // In rotation 1 pieceBottom is lowest and must move first: settleCell may move into a
            // cell that still holds another stone of the piece, overwriting it, so moving an upper
            // stone first would erase the one below. In rotation 3 pieceTop is lowest, which the
            // other order handles; horizontal layouts are unaffected.
            this.pieceBottom = settleCell(game, this.pieceBottom);
            this.pieceMid = settleCell(game, this.pieceMid);
            this.pieceTop = settleCell(game, this.pieceTop);
        } else {
            this.pieceTop = settleCell(game, this.pieceTop);
            this.pieceMid = settleCell(game, this.pieceMid);
            this.pieceBottom = settleCell(game, this.pieceBottom);
        }
        
        // Once any stone lands the piece breaks up: stones still moving lose bit 1 and gain bit 2,
        // becoming loose stones that applyGravity moves one row per short tick, and all three
        // references end null.
        if (this.pieceTop == null || this.pieceMid == null || this.pieceBottom == null) {
            if (this.pieceTop != null) {
                // 0xFFFE clears only bit 1, keeping any sweep bits.
                this.pieceTop.duration &= 0xFFFE;
                this.pieceTop.duration |= 2;
                this.pieceTop = null;
            } 
            if (this.pieceMid != null) {
                this.pieceMid.duration &= 0xFFFE;
                this.pieceMid.duration |= 2;
                this.pieceMid = null;
            } 
            if (this.pieceBottom != null) {
                this.pieceBottom.duration &= 0xFFFE;
                this.pieceBottom.duration |= 2;
                this.pieceBottom = null;
            } 
            this.blockFalling = true;
        } 
    }

    //moves a falling stone one row down; returns null once it has landed
    private Cell settleCell(GameCanvas2 game, Cell c) {
        short column = c.column;
        short j = c.row;
        
        // Landing test: the stone is on row 12, or the cell below holds a stone that is neither
        // falling nor loose.
        if (j == 12 || (this.cells[column][j + 1].type != 10 && (this.cells[column][j + 1].duration & 1) == 0 && (
        		this.cells[column][j + 1].duration & 2) == 0)) {
            // 0xFFFE and 0xFFFD clear bits 1 and 2, so the stone is part of the settled board
            // before clearMatchesAt checks its row and column.
            c.duration &= 0xFFFE;
            c.duration &= 0xFFFD;
            
            clearMatchesAt(game, column, j, c.type);
            return null;
        } 
        if (j < 12) {
            Cell c2 = this.cells[column][j + 1];
            // The stone moves only into an empty cell or one of its own piece; a loose stone below
            // makes the method return null without moving it.
            if (c2.type == 10 || (c2.duration & 1) != 0) {
                c2.type = c.type;
                c2.duration = c.duration;
                c2.duration |= 1;
                c2.duration &= 0xFFFD;

                c.type = 10;
                c.duration &= 0xFFFE;
                c.duration &= 0xFFFD;
                
                // A stone now resting on row 12 or on a settled stone lands in the same step, so a
                // piece stops on the tick it arrives instead of a long tick later; when j is 11
                // the test short-circuits before j + 2 would leave the grid.
                if (j == 11 || (this.cells[column][j + 2].type != 10 
                		&& (this.cells[column][j + 2].duration & 1) == 0 && (
                		this.cells[column][j + 2].duration & 2) == 0)) {
                    c2.duration &= 0xFFFE;
                    c2.duration &= 0xFFFD;
                    clearMatchesAt(game, column, (short) (j + 1), c2.type);
                    return null;
                } 
                // Returning the new cell lets the caller's piece reference follow the stone down.
                return c2;
            } 
            return null;
        } 
        return null;
    }

    //let unsupported stones fall one row
    private void applyGravity(GameCanvas2 game) {
        for (short i = 0; i < 8; i = (short) (i + 1)) {
            // Rows are scanned from the floor upward, so a stone moved from row j to j + 1 is not
            // visited again this pass and falls at most one row per short tick.
            for (short j = 12; j >= 0; j--) {
                Cell c = this.cells[i][j];
                // Empty, exploding, marked and falling-piece cells never move here; the j < 12
                // test keeps j + 1 inside the grid.
                if (!(c.type == 10 || c.type == 9 || c.type == 4 
                		|| c.type == 5 || c.type == 6 || c.type == 7 || 
                		(c.duration & 1) != 0) && j < 12) {
                    Cell c2 = this.cells[i][j + 1];
                    if (c2.type == 10) {
                        c2.type = c.type;
                        c2.duration = c.duration;
                        c.type = 10;
                        c.duration = 0;
                        // The stone lands on row 12 or above a cell that is not loose: it loses
                        // bit 2 and its runs are checked; above a loose stone it keeps bit 2 and
                        // goes on falling.
                        if (j == 11 || (this.cells[i][j + 2].type != 10 
                        		&& (this.cells[i][j + 2].duration & 2) == 0)) {
                            c2.duration &= 0xFFFD;
                            clearMatchesAt(game, i, (short) (j + 1), c2.type);
                        } 
                    } 
                } 
            } 
        } 
    }

    private void resolveMatches(GameCanvas2 game) {
        // Stones emptied in this pass.
        int combo = 0;

        // bonus is the combo window: each clear sets it to 10 and each call lowers it by 1, so
        // clears fewer than ten short ticks apart add up in game.combo.
        if (game.bonus > 0)
            game.bonus--;
        for (int i = 0; i < 8; i++) {
            // Each cell is visited once per call, column by column from row 12 upward.
            for (int j = 12; j >= 0; j--) {
                Cell c = this.cells[i][j];
                // animation runs from 6 to 18, twelve short ticks, then animation bits 4, 32 and 64
                // are cleared.
                if (c.animation > 0) {
                    c.animation++;
                    if (c.animation >= 18) {
                        c.timer = 0;
                        c.animation = 0;
                        c.duration &= 0xFFFB;
                        c.duration &= 0xFFDF;
                        c.duration &= 0xFFBF;
                        // Counts finished clear animations.
                        game.frameCounter++;
                    } 
                } 
                // A marked stone starts at timer 0 and clears on the sixth tick, when timer
                // exceeds 5.
                if (c.type != 10 && (c.duration & 1) == 0 
                		&& isMarked(c)) {
                    c.timer++;
                    if (c.timer > 5) {
                        c.duration &= 0xFFFD;
                        c.duration |= 4;
                        c.type = 10;
                        c.timer = 6;
                        c.animation = 6;
                        // Any clear on the board reopens the combo window.
                        game.bonus = 10;
                        combo++;
                        // Bit 32 stops a stone caught by a row sweep from sweeping that row again;
                        // its column mod can still fire. Swept cells get timer 6, so the next
                        // increment clears them: later in this pass for columns after i, otherwise
                        // next tick. Empty cells in the row are animated but stay kind 10.
                        if ((c.duration & 0x8) != 0 && (c.duration & 0x20) == 0) {
                            game.score += 100;
                            // Cells already marked are skipped, so their own count and sweep bits
                            // still run; stones of the falling piece are spared too.
                            for (int k = 0; k < 8; k++) {
                                Cell ct = this.cells[k][j];
                                if ((ct.duration & 1) == 0 && ct.type != 4 
                                		&& ct.type != 5 && ct.type != 6 && ct.type != 7) {
                                    ct.timer = 6;
                                    ct.animation = 6;
                                    // Kind 9 becomes 4 like color 0; a kind 8 stone keeps its kind
                                    // and is not marked, though it still gets timer, animation and
                                    // bits.
                                    switch (ct.type) {
                                        case 1:
                                            ct.type = 5;
                                            break;
                                        case 0:
                                        case 9:
                                            ct.type = 4;
                                            break;
                                        case 2:
                                            ct.type = 6;
                                            break;
                                        case 3:
                                            ct.type = 7;
                                            break;
                                    } 
                                    ct.duration |= 4;
                                    ct.duration |= 0x20;
                                } 
                            } 
                        } else if ((c.duration & 0x10) != 0 && (c.duration & 0x40) == 0) {
                            game.score += 100;
                            // Column sweep works the same over all 13 rows of column i, tagging
                            // swept cells with bit 64 instead of 32.
                            for (int k = 0; k < 13; k++) {
                                Cell ct = this.cells[i][k];
                                if ((ct.duration & 1) == 0 
                                		&& ct.type != 4 && ct.type != 5 
                                		&& ct.type != 6 && ct.type != 7) {
                                    ct.timer = 6;
                                    ct.animation = 6;
                                    switch (ct.type) {
                                        case 0:
                                            ct.type = 4;
                                            break;
                                        case 9:
                                            ct.type = 4;
                                            break;
                                        case 1:
                                            ct.type = 5;
                                            break;
                                        case 2:
                                            ct.type = 6;
                                            break;
                                        case 3:
                                            ct.type = 7;
                                            break;
                                    } 
                                    ct.duration |= 4;
                                    ct.duration |= 0x40;
                                } 
                            } 
                        } 
                    } 
                } 
            } 
        } 

        // While the window is open this pass's clears add to game.combo; once bonus reaches 0 the
        // total is paid out.
        if (game.bonus > 0)
            game.combo += combo;
        else if (game.combo > 0) {
            // Pays combo * (combo - 2) * 10: 3 stones give 30, 5 give 150.
            game.score += game.combo * ((game.combo - 2) * 10);
            game.combo = 0;
        } 
    }

    /**
     * Checks the row and then the column through (x, y) for kind t; both calls reuse cellArray,
     * which the row check has finished with before the column walk starts, and a stone in both
     * runs is marked by each.
     */
    private void clearMatchesAt(GameCanvas2 game, short x, short y, short t) {
        clearHorizontalRun(game, x, y, t);
        clearVerticalRun(game, x, y, t);
    }

    /**
     * Walks row y leftward from column x, then rightward from x + 1, collecting cells of kind t or
     * t2 that are not empty, loose or falling. A run of 3 or more becomes t2 with timer 0,
     * starting resolveMatches' count.
     */
    private void clearHorizontalRun(GameCanvas2 game, short x, short y, short t) {
        int n = 0;
        int i = x;
        boolean flag = true;
        short t2 = 10;

        // t2 is the marked kind for color t; for any other kind it stays 10.
        if (t == 0) {
            t2 = 4;
        } else if (t == 1) {
            t2 = 5;
        } else if (t == 2) {
            t2 = 6;
        } else if (t == 3) {
            t2 = 7;
        } 
        
        // Example: color 1 stones in columns 2, 3 and 4 of row y, landing at x = 4, with columns 1
        // and 5 empty: the left walk takes 4, 3 and 2, the right walk stops at 5, n is 3, and all
        // three become kind 5.
        while (i >= 0 && flag) {
            Cell c = this.cells[i][y];
            // flag turns false on the first cell that fails any test and ends the walk; later
            // tests cannot set it true again.
            if (c.type == 10 || (c.duration & 2) != 0)
                flag = false;
            if (c.type != t && c.type != t2)
                flag = false;
            if ((c.duration & 1) != 0)
                flag = false;
            if (flag) {
                this.cellArray[n] = c;
                n++;
            } 
            i--;
        }
        
        flag = true;
        for (i = x + 1; i < 8 && flag; i++) {
            Cell c = this.cells[i][y];
            if (c.type == 10 || (c.duration & 2) != 0)
                flag = false;
            if (c.type != t && c.type != t2) flag = false;
            if ((c.duration & 1) != 0) flag = false;
            if (flag) {
                this.cellArray[n] = c;
                n++;
            } 
        } 
        
        // Timer 0 restarts the six-tick count even for cells already marked, so joining a new run
        // delays their clearing.
        if (n >= 3) {
            for (int k = 0; k < n; ) {
                this.cellArray[k].type = t2;
                this.cellArray[k].timer = 0;
                k++;
            } 
            this.blockFalling = true;
        } 
    }

    /**
     * Same walk along column x, up from row y and then down from row y + 1; unlike the row walk it
     * does not test bit 1, and a kind outside 0 to 3 uses itself as t2.
     */
    private void clearVerticalRun(GameCanvas2 game, int x, int y, short t) {
        int n = 0;
        int i = y;
        boolean flag = true;
        short t2;

        if (t == 0) {
            t2 = 4;
        } else if (t == 1) {
            t2 = 5;
        } else if (t == 2) {
            t2 = 6;
        } else if (t == 3) {
            t2 = 7;
        } else {
            t2 = t;
        } 
        while (i >= 0 && flag) {
            Cell c = this.cells[x][i];
            if (c.type == 10 || (c.duration & 2) != 0) flag = false;
            if (c.type != t && c.type != t2) flag = false;
            if (flag) {
                this.cellArray[n] = c;
                n++;
            } 
            i--;
        } 
        flag = true;
        for (i = y + 1; i < 13 && flag; i++) {
            Cell c = this.cells[x][i];
            if (c.type == 10 || (c.duration & 2) != 0) flag = false;
            if (c.type != t && c.type != t2) flag = false;
            if (flag) {
                this.cellArray[n] = c;
                n++;
            } 
        } 
        // A landing stone on two of its color in the same column makes a run of three here and is
        // marked as in a row run.
        if (n >= 3) {
            for (int k = 0; k < n; ) {
                this.cellArray[k].type = t2;
                this.cellArray[k].timer = 0;
                k++;
            } 
            this.blockFalling = true;
        } 
    }
    
}
