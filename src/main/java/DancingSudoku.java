import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class DancingSudoku
{
  public int[][] board; // "real" board values
  public int puzzleIndex = 0;

  public int[][] solution; // solution values as loaded or as found by the solver

  public int solveState = 0; // 0 = not solved, 1 = unique solution found, 2 = multiple solutions found

  public int unsolvedCount = 0;

  public int remaining;

  public int difficulty = 1;

  // for the client
  public short[][] working;

  /**
   * Static, so all instances share it; the constructor and reset clear it.
   */
  public static int[] repeatedBits = { 0, 0, 0 }; // Bit set for each cell whose digit repeats a peer's.
                                               // countOptions skips these cells.

  // cells blinking as repeats

  public byte[] blinkList = new byte[162]; // cell index + blink counter per entry
  public int blinkCount;

  // cells changed by the last input, to redraw

  public byte[] updateList = new byte[81]; // cell index per recorded move
  public int updateCount;

  // powers of ten used to pack candidate digits into a cell value
  final static int[] powersOfTen = { 1, 10, 100, 1000 };

  // algorithm flags

  // the last placed digit repeats one in its row, column, box or diagonal
  static boolean inputConflicts;

  public DancingSudoku()
  {
    solveState = 0;
    // Collecting before the grids are allocated may free space on small heaps.
    System.gc();
    board = new int[9][9];
    solution = new int[9][9];
    working = new short[9][9];
    repeatedBits[0] = repeatedBits[1] = repeatedBits[2] = 0;
  }

  // helper methods

  final static void setRepeated(int column, int row, boolean on)
  {
    int cell = (row * 9) + column;
    if (on)
    {
      // Three ints give 96 bits, enough for the 81 cells; cell/32 picks the word.
      repeatedBits[cell / 32] |= (1 << cell % 32);
    }
    else
    {
      repeatedBits[cell / 32] &= ~(1 << (cell % 32));
    }
  }

  final short[][] loadPuzzle(int index, int difficulty)
  {
    try
    {
      int skip;
      short[][] board = new short[9][9];
      InputStream stream;
      if (difficulty == 1)
      {
        stream = this.getClass().getResourceAsStream("/x.dat");
        skip = index;
      }
      else
      {
        stream = this.getClass().getResourceAsStream("/sol9.dat");
        skip = index;
      }
      byte[] readb = new byte[9 * 9];
      // Whole records are read up to the wanted one, since skip and read may stop short.
      DataInputStream in = new DataInputStream(stream);
      for (int i = 0; i <= skip; i++)
        in.readFully(readb, 0, 9 * 9);
      stream.close();
      for (int y = 0; y < 9; y++)
      {
        for (int x = 0; x < 9; x++)
        {
          board[x][y] = readb[(y * 9) + x];
        }
      }
      return board;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  final void generate(int diff)
  {
    difficulty = diff;

    remaining = 81;
    unsolvedCount = 81;

    if (diff >= 6)
    {
      return;
    }
    else
    {
      puzzleIndex = 0;

      try
      {
        int offset;
        if (diff == 4)
        {
          offset = RandomSource.randomBelow(50); // have only 50 hyper puzzles
          puzzleIndex = 648000 + offset;
        }
        else if (diff == 5)
        {
          offset = 500;
        }
        else
        {
          puzzleIndex = RandomSource.randomBelow(648000);
          offset = puzzleIndex % 500;
        }
        // The index passed is offset, not puzzleIndex, so the file holds at most 500 normal
        // puzzles; 81 bytes are read per puzzle.
        short[][] puzzle = loadPuzzle(offset, ( (diff == 4) ? 1 : 0));
        unsolvedCount = 0;
        solveState = 1;
        for (int y = 0; y < 9; y++)
        {
          for (int x = 0; x < 9; x++)
          {
            // set the "real" value
            solution[x][y] = puzzle[x][y];
            // A negative byte marks an empty cell; its low five bits hold the solution digit.
            if (solution[x][y] >= 0)
            {
              board[x][y] = solution[x][y];
            }
            else
            {
              solution[x][y] &= 0x1F;
              board[x][y] = 0;
              ++unsolvedCount;
            }
          }
        }
        if ( (diff != 4) && (diff != 5))
        {
          shuffle();
        }
        for (int y = 0; y < 9; y++)
        {
          for (int x = 0; x < 9; x++)
          {
            working[x][y] = (byte) board[x][y];
          }
        }

        // "salt" the puzzle based on difficulty level
        if ( (difficulty == 0) || (difficulty == 1))
        {
          // Easier levels add clues from the solution until about 33 or 43 clues stand, less up
          // to two at random. A puzzle that already has as many gets none.
          int saltcount = (difficulty == 1) ? 33 : 43;
          saltcount -= (81 - unsolvedCount);
          saltcount -= RandomSource.randomBelow(3); // +random factor
          if (saltcount < 0)
            saltcount = 0;
          for (int m = 0; m < saltcount; m++)
          {
            int p;
            do
            {
              p = RandomSource.randomBelow(81);
            }
            while (board[p / 9][p % 9] != 0);
            board[p / 9][p % 9] = solution[p / 9][p % 9]; // fill with real value
            working[p / 9][p % 9] = (byte) board[p / 9][p % 9];
          }
          unsolvedCount -= saltcount;
        }
        remaining = unsolvedCount;
      }
      catch (Exception xe)
      {
      }
    }
  }

  protected final void shuffle()
  {
    // The index is split into base-6 digits: band order, stack order, and a row or column
    // permutation within one band or stack. The grid stays a valid solution.
    int seed = puzzleIndex / 500;

    int digit = seed % 6;
    boolean swapOthers = digit / 3 == 1;
    int group = digit % 3;
    swapRowBlocks(0, group);
    if (swapOthers)
      swapRowBlocks(1, 2);

    seed /= 6;
    digit = seed % 6;
    swapOthers = digit / 3 == 1;
    group = digit % 3;
    swapColumnBlocks(0, group);
    if (swapOthers)
      swapColumnBlocks(1, 2);

    seed /= 6;
    digit = seed % 6;
    boolean byRows = digit < 3;
    group = digit % 3;

    digit = seed / 6;
    digit %= 6;
    if (byRows)
    {
      swapRows(group * 3 + 0, group * 3 + (digit % 3));
      // digit/3 selects an extra swap of the other two rows or columns, giving six orders per
      // band.
      if (digit / 3 == 1)
        swapRows(group * 3 + 1, group * 3 + 2);
    }
    else
    {
      swapColumns(group * 3 + 0, group * 3 + (digit % 3));
      if (digit / 3 == 1)
        swapColumns(group * 3 + 1, group * 3 + 2);
    }
  }

  protected final void swapRows(int row1, int row2)
  {
    if (row1 == row2)
      return;
    int[] block = board[row1];
    board[row1] = board[row2];
    board[row2] = block;
    int[] block2 = solution[row1];
    solution[row1] = solution[row2];
    solution[row2] = block2;
  }

  protected final void swapColumns(int col1, int col2)
  {
    if (col1 == col2)
      return;
    for (int x = 0; x < 9; x++)
    {
      int block = board[x][col1];
      board[x][col1] = board[x][col2];
      board[x][col2] = block;

      int block2 = solution[x][col1];
      solution[x][col1] = solution[x][col2];
      solution[x][col2] = block2;
    }
  }

  protected final void swapRowBlocks(int rowBlock1, int rowBlock2)
  {
    if (rowBlock1 == rowBlock2)
      return;
    for (int i = 0; i < 3; i++)
    {
      swapRows(rowBlock1 * 3 + i, rowBlock2 * 3 + i);
    }
  }

  protected final void swapColumnBlocks(int rowBlock1, int rowBlock2)
  {
    if (rowBlock1 == rowBlock2)
      return;
    for (int i = 0; i < 3; i++)
    {
      swapColumns(rowBlock1 * 3 + i, rowBlock2 * 3 + i);
    }
  }

  public final byte[] getCandidates(int x, int y)
  {
    {
      byte[] cs = new byte[10];
      for (int i = 0; i < 10; i++)
      {
        cs[i] = 1;
      }
      int xx = (x / 3) * 3;
      int yy = (y / 3) * 3;
      for (int i = 0; i < 9; i++)
      {
        if ( (working[i][y] > 0) && (i != x))
        {
          cs[working[i][y]] = 0;
        }
        if ( (working[x][i] > 0) && (i != y))
        {
          cs[working[x][i]] = 0;
        }
        if ( (working[xx + i % 3][yy + i / 3] > 0) &&
            ( (xx + i % 3 != x && yy + i / 3 != y)))
        {
          cs[working[xx + i % 3][yy + i / 3]] = 0;
        }
        if (this.difficulty == 4)
        {
          if ( (working[i][i] > 0) &&
              (x == y) && (i != x))
          {
            cs[working[i][i]] = 0;
          }
          if ( (working[8 - i][i] > 0) &&
              (x == ( -y + 8)) &&
              (x != 8 - i))
          {
            cs[working[8 - i][i]] = 0;
          }
        }
      }
      cs[0] = 1;
      return cs;

    }
  }

  public final void adjustCandidate(int x, int y, int onoff, int digit)
  {
    // A placed digit gives way to the notes: the cell counts as empty again.
    if (working[x][y] > 0)
    {
      remaining++;
      working[x][y] = 0;
    }
    int cand = extractDigit(x, y, digit);
    // A candidate digit is stored as a negative decimal: slot n at place 10^n. The first step
    // clears the old digit and the second writes onoff, the new digit of that slot.
    if (cand != onoff)
    {
      working[x][y] += (cand * powersOfTen[digit]);
      working[x][y] -= (onoff * powersOfTen[digit]);
    }
  }

  final int extractDigit(int x, int y, int n)
  {
    // Negating the packed value gives the positive decimal; for example -120 gives 120, and digit
    // 1 yields 2.
    int i = -working[x][y];
    if (n > 0)
    {
      i /= powersOfTen[n];
    }
    return (i % 10);
  }

  public final void setValue(int x, int y, int nx)
  {
    // undoing/clearing
    if ( (nx == 0)
        && ( (working[x][y] < 0) || (board[x][y] < 0)))
    {
      working[x][y] = 0;
      board[x][y] = 0;
      updateList[0] = (byte) ( (y * 9) + x);
      updateCount = 1;
      return;
    }

    if (nx == working[x][y])
    {
      return;
    }

    // Changing one digit to another clears first so the counters and marks are undone before the
    // new value is placed.
    if ( (nx > 0) && (working[x][y] > 0))
    {
      setValue(x, y, 0);
      setValue(x, y, nx);
      return;
    }

    // calculate difference

    if (nx == solution[x][y])
    {
      --unsolvedCount;
    }
    else if (working[x][y] == solution[x][y])
    {
      ++unsolvedCount;
    }

    if ( (nx > 0) && (working[x][y] <= 0))
    {
      remaining--;
    }
    else if ( (nx <= 0) && (working[x][y] > 0))
    {
      remaining++;
    }

    boolean clear = (nx == 0);

    int onlyone = (nx == 0) ? working[x][y] : nx;
    if (nx == 0)
    {
      working[x][y] = 0;
    }
    boolean dirty = false;

    // down, right, box scan

    for (int i = 0; i < 9; i++)
    {
      int xx = (3 * (x / 3)) + (i % 3);
      int yy = (3 * (y / 3)) + (i / 3);
      // Cells in this row, column or box (and diagonals in hyper mode) holding the same value are
      // marked as conflicting, or rechecked on clear.
      if ( ( (working[i][y] == onlyone)))
      {
        markCell(i, y, clear);
        dirty = true;
      }
      if ( ( (working[x][i] == onlyone)))
      {
        markCell(x, i, clear);
        dirty = true;
      }
      if ( ( (working[xx][yy] == onlyone))
          && ( (xx != x) && (yy != y)))
      {
        markCell(xx, yy, clear);
        dirty = true;
      }

      // diag+-scan for hypersudoku
      if (this.difficulty == 4)
      {
        if ( (x == y) && (working[i][i] == onlyone))
        {
          markCell(i, i, clear);
          dirty = true;
        }
        if ( ( ( -x + 8) == y) && (working[8 - i][i] == onlyone))
        {
          markCell(8 - i, i, clear);
          dirty = true;
        }
      }
    }

    working[x][y] = (byte) nx;
    if (dirty && !clear)
    {
      inputConflicts = true;
      addBlink(x, y);
      setRepeated(x, y, true);
    }
    else
    {
      updateList[updateCount++] = (byte) ( (y * 9) + x);
      inputConflicts = false;
    }

    if (clear)
    {
      setRepeated(x, y, false);
      // clear the cell from the blink list
      for (int i = 0; i < blinkCount; i++)
      {
        if ( (y * 9) + x == blinkList[i * 2])
        {
          removeBlink(i);
        }
      }
    }
  }

  /**
   * On clear, the cell keeps its repeated bit unless no other peer still matches its value; the loop
   * stops at the first match, so i==9 means none was found.
   */
  protected final void markCell(int xx, int yy, boolean clear)
  {
    // be sure all constraints are satisfied before
    // marking something as "changed".
    if (clear)
    {
      int i;
      for (i = 0; i < 9; i++)
      {
        int xxx = (3 * (xx / 3)) + (i % 3);
        int yyy = (3 * (yy / 3)) + (i / 3);

        if ( ( (working[i][yy] == working[xx][yy])
            && (xx != i)) ||
            ( (working[xx][i] == working[xx][yy])
                && (yy != i)) ||
                ( (working[xxx][yyy] == working[xx][yy])
                    && ( (xxx != xx) && (yyy != yy))) ||
                    ( (difficulty == 4)
                        &&
                        ( ( (xx == yy)
                            && (working[i][i] == working[xx][yy])
                            && (xx != i)) ||
                            ( ( (xx + yy) == 8)
                                && (working[i][8 - i] == working[xx][yy])
                                && (xx != i)
                                )
                            )
                    )
        )
        {
          break;
        }
      }
      if (i == 9)
      {
        setRepeated(xx, yy, false);
      }
      // next move
      updateList[updateCount++] = (byte) ( (yy * 9) + xx);
      for (i = 0; i < blinkCount; i++)
      {
        if ( (yy * 9) + xx == blinkList[i * 2])
        {
          removeBlink(i);
        }
      }
      return;
    }
    setRepeated(xx, yy, true);
    addBlink(xx, yy);
  }

  final void addBlink(int x, int y)
  {
    // 162 bytes hold 81 entries, but the guard allows an 82nd, writing at 162.
    if (blinkCount > (81))
    {
      return;
    }
    int nn = (y * 9) + x;
    for (int i = 0; i < blinkCount; i++)
    {
      if (blinkList[i * 2] == nn)
      {
        // combine just the flag
        blinkList[ (i * 2) + 1] = 26;
        return;
      }
    }
    blinkList[blinkCount * 2] = (byte) nn;
    blinkList[ (blinkCount * 2) + 1] = 26;
    blinkCount++;
  }

  /**
   * Unordered removal: the last entry fills the gap, so entry order is not kept.
   */
  final void removeBlink(int index)
  {
    blinkCount--;
    blinkList[index * 2] = blinkList[blinkCount * 2];
    blinkList[ (index * 2) + 1] = blinkList[ (blinkCount * 2) + 1];
  }

  public final void reset()
  {
    if (board != null)
    {
      for (int j = 0; j < 9; j++)
      {
        for (int i = 0; i < 9; i++)
        {
          solution[i][j] = 0;
          board[i][j] = 0;
          working[i][j] = 0;
        }
      }
    }
    repeatedBits[0] = repeatedBits[1] = repeatedBits[2] = 0;
    updateCount = 0;
    blinkCount = 0;
    unsolvedCount = 0;
    remaining = 0;
  }

  // implementation

  // pre-set some variables for the search engine
  private ColumnHeader rootHeader = new ColumnHeader(this);
  private java.util.Vector columns = new java.util.Vector();
  private java.util.Vector rows = new java.util.Vector();
  private java.util.Vector chosenStack = new java.util.Vector();

  // variables used during the search
  private int depth;
  private int index;
  private Node listEnd;
  private Node iterNode;
  private ColumnHeader minColumn;
  private Node currentNode;

  // false once the search should stop
  private boolean keepSearching;
  protected int nodeCount;

  // internal helper methods

  // create all hash table rows/columns we need
  final void buildLinks()
  {
    clearLinks();

    // create hash table columns, one per cell

    for (int y = 0; y < 9; y++)
    {
      for (int x = 0; x < 9; x++)
      {
        addColumn( (y * 9) + x, true);
      }
    }

    // (constraints) row, column and block per digit

    for (int y = 0; y < 9; y++)
    {
      for (int x = 0; x < 9; x++)
      {
        addColumn(81 + ( (y * 9 + x) * 3), true);
        addColumn(81 + ( (y * 9 + x) * 3) + 1, true);
        addColumn(81 + ( (y * 9 + x) * 3) + 2, true);
      }
    }

    // add all possible hash table rows

    int dex81;

    for (int y = 0; y < 9; y++)
    {
      for (int x = 0; x < 9; x++)
      {
        for (int digit = 0; digit < 9; digit++)
        {
          currentNode = null; // new row
          // The constraint column for digit d and unit u is 81 + (d*9+u)*3 + kind, where kind is 0
          // row, 1 column, 2 box; for example digit 0, row 0 gives 81.
          dex81 = (digit * 9);

          // rowOfCell
          addNode( (y * 9) + x);
          // rowOfColor(digit, row)
          addNode(81 + ( (dex81 + y) * 3));
          // columnOfColor(digit, column)
          addNode(81 + ( (dex81 + x) * 3) + 1);
          // mxmBlockOfColor(digit, mxmBlock)
          addNode(81 + ( (dex81 + ( (y / 3 * 3) + (x / 3))) * 3) + 2);

        }
      }
    }

  }

  final void clearLinks()
  {
    int columnCount = columns.size();
    {
      for (int x = 0; x < columnCount; x++)
      {
        ColumnHeader column = (ColumnHeader) columns.elementAt(x);
        column.clearLinks();
      }
    }

    // now for the more complicated clear-rest
    int rowCount = rows.size();
    {
      for (int y = 0; y < rowCount; y++)
      {
        Node row = (Node) rows.elementAt(y);

        // it's a circular list
        row.next.prev = null;

        Node old;
        do
        {
          old = row.prev;
          row.clearLinks();
        }
        while ( (row = old) != null);
      }
    }

    iterNode = null;
    listEnd = null;
    currentNode = null;
    minColumn = null;

    rootHeader.clearLinks();
    rootHeader = new ColumnHeader(this);

    columns.removeAllElements();
    rows.removeAllElements();
    chosenStack.removeAllElements();

  }

  // for pen value bookkeeping
  public final void setCell(int x, int y, int digit)
  {
    // Rows were added in y-major, x, digit order, so candidate index (y*9+x)*9+digit; this
    // x*9*9+y*9 matches only when x and y are equal or the grid is read transposed.
    int column = x * 9 * 9 + y * 9;
    board[x][y] = digit;
    for (int i = 0; i < 9; i++)
    {
      // A digit keeps only its own candidate row and removes the other eight; digit 0 restores all
      // nine, freeing the cell.
      if ( (digit > 0) &&
          (i != (digit - 1)))
      {
        removeRow(column + i);
      }
      else
      {
        restoreRow(column + i);
      }
    }
  }

  // solve methods

  public final void copyFrom(short[][] original)
  {
    for (int y = 0; y < 9; y++)
    {
      for (int x = 0; x < 9; x++)
      {
        if (original[x][y] != (board[x][y]))
        {
          setCell(x, y, original[x][y]);
        }
        solution[x][y] = 0;
      }
    }
    solveState = 0;
  }

  // callback method during search
  protected final boolean collectSolution()
  {
    solveState++;
    if (solveState > 1)
    {
      // stop!
      return false;
    }

    // place results in the solution grid

    int rowInd, colInd, digInd;

    rowInd = -1;
    colInd = -1;

    int nodex = nextNodeIndex();
    while (nodex != -1)
    {
      rowInd = -1;
      colInd = -1;

      while (nodex != -1)
      {
        // Ids below 81 are cell columns and give no digit; above 81, id%3 tells row (0) or column
        // (1) constraint, (id/3)%9 its index and id/3/9 the digit. Example: id 81+((2*9+4)*3)+1 is
        // column 4, digit 3.
        if (nodex >= 81)
        {

          nodex -= 81;
          if (nodex % 3 == 0)
          {
            rowInd = (nodex / 3) % 9;
          }
          if (nodex % 3 == 1)
          {
            colInd = (nodex / 3) % 9;
          }

          if (rowInd >= 0 && colInd >= 0)
          {
            digInd = ( (nodex / 3) / 9);

            // place the digit in the solution
            solution[rowInd][colInd] = digInd + 1;
          }

        }
        nodex = nextNodeIndex();
      }
      nodex = nextNodeIndex();

    }
    return true;

  }

  // methods for use in solving linked lists of rows/columns

  // create new hash table columns
  public final void addColumn(int pos, boolean prependspace)
  {
    ColumnHeader column = new ColumnHeader(this);
    column.columnId = pos;
    column.size = 0;

    if (prependspace)
    {
      column.prev = rootHeader;
      column.next = rootHeader.next;
      column.next.prev = column;
      rootHeader.next = column;
    }

    columns.addElement(column);
  }

  // add a node in column pos to the current hash table row
  public final void addNode(int pos)
  {
    ColumnHeader column = (ColumnHeader) columns.elementAt(pos);

    Node node = new Node(this, null);

    // Doubly-linked list
    if (currentNode == null)
    { // first node in the row?
      currentNode = node;
      rows.addElement(node);
    }
    else
    {
      node.next = currentNode;
      node.prev = currentNode.prev;
      node.prev.next = node;
      currentNode.prev = node;
    }

    // implements a loop back

    node.header = column;
    node.up = column;
    node.down = column.down;
    // New nodes are appended at the column's down end, keeping the column circular through its
    // header.
    column.down.up = node;
    column.down = node;

    column.size++;
  }

  // removes a given row from the hash table
  public final void removeRow(int pos)
  {
    Node row = (Node) rows.elementAt(pos);

    // already removed?
    if (row.up == row)
    {
      return;
    }

    Node node = row;
    while (true)
    {
      // fix columns

      node.up.down = node.down;
      node.down.up = node.up;
      node.up = node;
      node.down = node;

      node.header.size--;

      node = node.prev;
      if (row == node)
      {
        break;
      }
    }
  }

  // restores a given row from the hash table
  public final void restoreRow(int pos)
  {
    Node row = (Node) rows.elementAt(pos);

    // check if it's not already in the matrix
    if (row.up != row)
    {
      return;
    }

    Node node = row;

    while (true)
    {

      node.up = node.header;
      node.down = node.header.down;

      node.up.down = node;
      node.down.up = node;

      node.header.size++;

      node = node.prev;
      if (row == node)
      {
        break;
      }
    }

  }

  // ~solve methods

  // the solve runs in phases, one per call of step()

  int phase = 0;

  /**
   * Each call does one phase and returns false until the work is done: 0 build matrix, 1 load the
   * working grid, 2 search, 3 free links. Once finished it always returns true.
   */
  public final boolean step()
  {
    switch (phase)
    {
      case 0:
        buildLinks();
        break;
      case 1:
        copyFrom(working);
        break;
      case 2:
        // copyFrom resets solveState to 0, so this branch is taken only when solveState is changed
        // between phase 1 and phase 2.
        if (solveState == 1)
        {
          // already solved
          phase++;
          return true;
        }
        // go!
        keepSearching = true;
        // chosenStack needs one slot per search depth; the column count bounds the depth.
        chosenStack.setSize(columns.size());
        depth = 0;
        index = 0;
        nodeCount = 0;
        solveState = 0;
        iterNode = null;
        listEnd = null;
        minColumn = null;
        search();

        // check result
        if (solveState == 0 ||
            difficulty == 7)
        {
          // clear board
          for (int x = 0; x < 9; x++)
          {
            for (int y = 0; y < 9; y++)
            {
              board[x][y] = 0;
            }
          }
        }

        if (difficulty == 7 &&
            solveState == 1)
        {
          // copy working into the board
          for (int x = 0; x < 9; x++)
          {
            for (int y = 0; y < 9; y++)
            {
              board[x][y] = working[x][y];
            }
          }
          unsolvedCount = remaining;

        }
        else
        if (difficulty == 6 &&
            solveState > 0)
        {
          // copy the solution into the working grid
          for (int b = 0; b < 9; b++)
          {
            for (int a = 0; a < 9; a++)
            {
              working[a][b] = (byte) solution[a][b];
            }
          }
        }

        break;
      case 3:
        // free original storage
        clearLinks();
        System.gc(); // prompt garbage collection to cleanup
        phase++;
        return true;
      default:
        return true;
    }
    phase++;
    return false;
  }

  // returns the column ids of the chosen rows' nodes, -1 at the end of each row
  protected final int nextNodeIndex()
  {
    int em;
    Node userNode;
    if (iterNode != null)
    {
      userNode = iterNode;
      // real value
      em = userNode.header.columnId;
      iterNode = iterNode.prev;

      if (iterNode == listEnd)
      {
        iterNode = null; // end of list
      }
      return em;
    }
    index++;
    if (index < depth)
    {
      iterNode = listEnd = (Node) chosenStack.elementAt(index);
    }
    return -1;
  }

  int calls = 0;

  /**
   * Dancing-links exact-cover search: with no columns left, the chosen rows form a complete grid
   * and are handed to collectSolution; it returns false on a second solution, which stops all
   * further branching.
   */
  private final void search()
  {

    calls++;
    if (rootHeader.prev == rootHeader)
    {
      index = 0;
      iterNode = listEnd = depth > 0 ?
          (Node) chosenStack.elementAt(0) : null;
      keepSearching = collectSolution();
      return;
    }

    // Branching on the column with the fewest rows keeps the search tree narrow; a column of size
    // zero makes the loop below exit at once and backtrack.
    chooseColumn();

    coverColumn(minColumn);
    currentNode = minColumn.down;
    while (currentNode != minColumn)
    {
      Node r = currentNode.prev;
      while (r != currentNode)
      {
        coverColumn(r.header);
        r = r.prev;
      }

      chosenStack.setElementAt(currentNode,depth++);
      search();

      // The chosen node is read back from chosenStack because the recursive call overwrites
      // currentNode and minColumn, which are fields, not locals.
      currentNode = (Node) chosenStack.elementAt(--depth);
      minColumn = currentNode.header;

      // Columns are uncovered in the reverse of the order they were covered, which is required for
      // the links to come back exactly as they were.
      r = currentNode.next;
      while (r != currentNode)
      {
        uncoverColumn(r.header);
        r = r.next;
      }

      if (!keepSearching)
      {
        break;
      }
      currentNode = currentNode.down;
    }

    uncoverColumn(minColumn);
  }

  /**
   * Covering unlinks the header from the header list, then detaches every other node of each row
   * in this column from its own column; the row's nodes in this column stay linked, so
   * uncoverColumn can walk them back.
   */
  private final void coverColumn(ColumnHeader columnHeader)
  {

    columnHeader.prev.next = columnHeader.next;
    columnHeader.next.prev = columnHeader.prev;

    nodeCount++;

    Node col = columnHeader.down;
    while (col != columnHeader)
    {
      Node row = col.prev;
      while (row != col)
      {

        row.down.up = row.up;
        row.up.down = row.down;

        // Decrement the size of the column
        row.header.size--;

        nodeCount++;

        row = row.prev;
      }

      col = col.down;
    }
  }

  /**
   * Mirror of coverColumn: walks rows and nodes in the opposite direction so each relink undoes
   * the matching unlink.
   */
  private final void uncoverColumn(ColumnHeader columnHeader)
  {

    Node col = columnHeader.up;
    while (col != columnHeader)
    {
      Node row = col.next;
      while (row != col)
      {

        row.header.size++;
        row.down.up = row;
        row.up.down = row;

        row = row.next;
      }

      col = col.up;
    }

    columnHeader.prev.next = columnHeader;
    columnHeader.next.prev = columnHeader;
  }

  private final void chooseColumn()
  {

    int min = Integer.MAX_VALUE;

    ColumnHeader column = (ColumnHeader) rootHeader.prev;
    while (column != rootHeader)
    {
      if (column.size < min)
      {
        minColumn = column;
        min = column.size;
      }
      column = (ColumnHeader) column.prev;
    }
  }

  byte bestCell = -1;
  byte bestCount;

  public final void findBestCell()
  {

    byte[][] bestCandidates = new byte[9][9];

    bestCell = -1;
    bestCount = 90;

    for (int x = 0; x < 9; x++)
    {
      for (int y = 0; y < 9; y++)
      {
        if (working[x][y] == 0)
        {
          bestCandidates[x][y] = countOptions(x, y);
          if (bestCandidates[x][y] < bestCount)
          {
            bestCount = bestCandidates[x][y];
            bestCell = (byte) ( (x * 9) + y);
          }
        }
        else
        {
          bestCandidates[x][y] = 90;
        }
      }
    }
  }

  /**
   * The score is 9 plus 9 for each digit not seen among peers, minus the largest peer count in one
   * unit; a lower score means fewer options. Cells flagged through isRepeated are not counted.
   */
  private final byte countOptions(int x, int y)
  {

    int used = 0;
    byte[] digits = new byte[10];
    int[] sums = new int[3];

    sums[0] = sums[1] = sums[2] = 0;

    int xx = (x / 3) * 3;
    int yy = (y / 3) * 3;
    for (int i = 0; i < 9; i++)
    {
      if ( (working[i][y] > 0) && (i != x) && (!isRepeated(i, y)))
      {
        digits[working[i][y]] = 1;
        ++sums[0];
      }
      if ( (working[x][i] > 0) && (i != y) && (!isRepeated(x, i)))
      {
        digits[working[x][i]] = 1;
        ++sums[1];
      }
      if ( (working[xx + i % 3][yy + i / 3] > 0) &&
          ( (xx + i % 3 != x) || (yy + i / 3 != y)) &&
          (!isRepeated(xx + i % 3, yy + i / 3)))
      {
        digits[working[xx + i % 3][yy + i / 3]] = 1;
        ++sums[2];
      }
      if (this.difficulty == 4)
      {
        if ( (working[i][i] > 0)
            && (x == y) && (i != x) && (!isRepeated(i, i)))
        {
          digits[working[i][i]] = 1;
        }
        if ( (working[8 - i][i] > 0)
            && (x == ( -y + 8)) && (x != 8 - i) &&
            (!isRepeated(8 - i, i)))
        {
          digits[working[8 - i][i]] = 1;
        }
      }
    }

    // prop 1 - all possible
    byte score = 9;
    for (int i = 1; i < 10; i++)
    {
      if (digits[i] == 0)
      {
        score += 9;
      }
    }

    // prop 2 - highest rows/columns
    if (sums[0] < sums[1])
    {
      sums[0] = sums[1];
    }
    if (sums[0] < sums[2])
    {
      sums[0] = sums[2];
    }

    score = (byte) (score - sums[0]);
    return (score);
  }

  final boolean isRepeated(int x, int y)
  {
    int cell = (y * 9) + x;
    // A set repeated bit counts only while board holds 0 there, so given cells never count as
    // repeated.
    return ( ( (repeatedBits[cell / 32] & (1 << (cell % 32))) != 0) &&
        (board[x][y] == 0));
  }

  /**
   * Type of Node's second constructor parameter; the engine passes null.
   */
  static final class Marker
  {
  }
}
