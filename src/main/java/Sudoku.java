import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class Sudoku {
	public int[][] m_iGrid;		// Current Grid matrix
	public int m_iGridId = 0;	// ID of current Grid
	public int[][] m_iSolution;	// Solution of the grid
	public int m_iSolCount = 0;	// number of solutions found
	public int m_iErrors = 0;	// number of Error Grids
	public int m_iBlank;		// number of blank grids
	public int m_iMode = 1;		// mode of game
	public short[][] m_iCurrentGrid;
	public static int[] m_isRepeatedGrid = { 0, 0, 0 };
	
	
	
	public byte[] m_bRepeat_list = new byte[162];	// pairs of (cell index, blink counter) for repeated cells
	public int m_iRepeat_list_count; // number of entries in m_bRepeat_list
	public byte[] m_bUpdate_list = new byte[81];	// cells changed by the last input
	public int m_iUpdate_list_count;
	
	public Sudoku(){
		m_iSolCount = 0;
		System.gc();
    	m_iGrid = new int[9][9];
    	m_iSolution = new int[9][9];
    	m_iCurrentGrid  = new short[9][9];
    	// The repeat bits are static and shared by every instance, so each new Sudoku starts them
    	// clear.
    	m_isRepeatedGrid[0] = m_isRepeatedGrid[1] = m_isRepeatedGrid[2] = 0;
	}
	static final void setRepeatedTag( int x, int y, boolean bRepeated )
	{
		// Bit y*9 + x of 96 bits in three ints; x=4, y=7 gives 67, word 2, bit 3.
		int index = y * 9 + x;
		
		if ( bRepeated )
		{
			m_isRepeatedGrid[ index/32 ] |= (1 << (index%32));
		}
		else
		{
			m_isRepeatedGrid[ index/32 ] &= ~(1 << (index%32));
		}
	}
	
	final short[][] readMatrix( int which, int dataFile )
	{
		try{
			short [][] aGrid = new short[9][9];
			int index = 0;
			int offset = which * 81;	// each grid takes 81 bytes
			int length = 81;
			InputStream is;
			if ( dataFile == 1)
				 is = getClass().getResourceAsStream("/x.dat");
			else
				 is = getClass().getResourceAsStream("/sol9.dat");
			
			byte[] bGrid = new byte[length];
			
			// Whole grids are read up to the wanted one, since skip and read may stop short.
			DataInputStream dis = new DataInputStream( is );
			for ( int i = 0; i <= offset; i += length )
				dis.readFully( bGrid, 0, length );
			is.close();
			
			for (int y=0; y<9; y++)
				for (int x=0; x<9; x++)
				{
							// Bytes run y-major: byte k lands at x = k % 9, y = k / 9.
							aGrid[x][y] = bGrid[index];

					
					++index;
				}
			
			return aGrid;
		}catch ( Exception e )
		{
			// Any failure, a missing resource included, yields null; generate then fails at its
			// first use of the grid and only prints the stack trace.
			return null;
		}
	}
	
	final void generate( int mode ){		
		m_iMode = mode;
		m_iBlank = 81;
		m_iErrors = m_iBlank;
		// Modes 6 and up return with every cell counted blank and wrong; the grids are left
		// untouched.
		if ( mode >= 6 )
		{
				return;
		}
		m_iGridId = 0;
    	try{
    		// generate a new grid
    		int gridIndex = 0;
    		int num = 0;
    		if ( mode == 4 ) {
    			gridIndex = cGame.getRandomInt(50);
    			m_iGridId = 648000 + gridIndex;
    		}
		    else if( mode == 5 )
			{
				gridIndex = 500;
			}
		    else
    		{
    			m_iGridId = cGame.getRandomInt(648000);
    			gridIndex = m_iGridId % 500; // index of the grid in the data file
    		}
    		short[][] aGrid = null;
    		
    		aGrid = readMatrix( gridIndex, mode == 4 ? 1: 0 );

    		m_iErrors = 0;
    		m_iSolCount = 1;
    		for (int y=0; y<9; y++)
    		{
	    		for (int x=0; x<9; x++)
	    		{
	    			m_iSolution[x][y] = aGrid[x][y];
	    			if ( m_iSolution[x][y] >= 0 )
	    				m_iGrid[x][y] = m_iSolution[x][y];
	    			else
	    			{
	    				// A negative entry marks a cell hidden at start; its low five bits hold
	    				// the solution digit, and it counts toward m_iErrors.
	    				m_iSolution[x][y] &= 31; // remove the minus sign	    				
	    				m_iGrid[x][y] = 0;
	    				++m_iErrors;
	    			}
	    		}
    		}
    		
    		// Mode 4 keeps the stored layout; shuffling lines would move cells on or off the
    		// diagonals checked in that mode.
    		if ( mode != 4 && mode != 5 )
    			switchGrid();
    		
			// Copied only after switchGrid so it matches the shuffled m_iGrid and m_iSolution.
			for (int y=0; y<9; y++)
	    		for (int x=0; x<9; x++)
	    		{
	    			m_iCurrentGrid[x][y] = (byte)m_iGrid[x][y];
	    		}
    		
    		if (m_iMode == 0 || m_iMode == 1 )
    		{
    			num = m_iMode == 1 ? 33: 43;
    			// 33 in mode 1 or 43 in mode 0, less getRandomInt(3), is the target number of
    			// givens; num is how many hidden cells to reveal. Example: 25 givens and a random
    			// 1 give num = 33 - 25 - 1 = 7.
    			num = num - (81 - m_iErrors) - cGame.getRandomInt(3);
    			// A puzzle that already has as many givens gets none.
    			if ( num < 0 )
    				num = 0;
    			for (int j=0; j<num ; j++)
    			{
    				// randomly select one blank grid
    				int random = 0;
    				// With the random part at least 0, givens plus num stay at or below 43 of 81
    				// cells, so a blank cell is always left to pick.
    				do{
    					random = cGame.getRandomInt( 81 );
    				}while( m_iGrid[random/9][random%9] != 0 );
    				
    				m_iGrid[random/9][random%9] = m_iSolution[random/9][random%9];
    				m_iCurrentGrid[random/9][random%9] = (byte)m_iGrid[random/9][random%9];
    			}
    			
    			// m_iErrors ends as the number of cells still hidden.
    			m_iErrors = m_iErrors - num;
    		}
    		
    		m_iBlank = m_iErrors;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
	
	 
	 // Shuffles rows and columns of the grid, driven by the grid id
	 protected final void switchGrid()
	 {
		   int group = 0;
		   // When m_iGridId is under 648000 = 500 * 1296, and 1296 = 6^4, id/500 gives four base-6
		   // digits, one per step below. Example: id 426500 gives 853, digits 1, 4, 5, 3: swap row
		   // groups 0 and 1; swap column groups 0 and 1, then 1 and 2; pick column group 2;
		   // switchCol(6, 6) does nothing, then columns 7 and 8 swap.
		   int rand = m_iGridId/500; // drop the index within the data file
		   
		   int remaining = rand;
		   
		   // switch row groups
		   rand = remaining%6;
		   switchRowGroup( 0, rand%3 );
		   if ( rand/3 == 1 )
			   switchRowGroup( 1, 2);
		   
		   // switch column groups
		   remaining/=6;
		   rand = remaining%6;
		   switchColGroup( 0, rand%3 );
		   if ( rand/3 == 1 )
			   switchColGroup( 1, 2);
		   
		   // switch rows or cols inside one group
		   remaining /= 6;
		   rand = remaining%6;
		   group = rand < 3 ? rand : rand - 3; // index of the group
		   remaining /= 6;
		   int lineOrder = remaining%6; 
		   if ( rand<3 )
		   {
			   int groupSize = 9/3;
			   switchRow( groupSize*group+0, groupSize*group+lineOrder%3 );
			   if ( lineOrder/3 == 1 )
				   switchRow( groupSize*group+1, groupSize*group+2 );
		   }
		   else
		   {
			   int groupSize = 9/3;
			   switchCol( groupSize*group+0, groupSize*group+lineOrder%3 );
			   if ( lineOrder/3 == 1 )
				   switchCol( groupSize*group+1, groupSize*group+2 );
		   }
		   
	  }
	  //Switches the two sudokuGrid rows passed in (0..8).
	  protected final void switchRow( int a, int b) {
	    // Swaps first-index array references of both grids, keeping m_iGrid and m_iSolution
	    // aligned.
	    if ( a == b ) return;
	    int[] temp = m_iGrid[ a ];
	    m_iGrid[ a ] = m_iGrid[ b ];
	    m_iGrid[ b ] = temp;
	    
	    temp = m_iSolution[ a ];
	    m_iSolution[ a ] = m_iSolution[ b ];
	    m_iSolution[ b ] = temp;
	  };
	  //
	  // Switches the two sudokuGrid columns passed in (0..8). 
	  protected final void switchCol(int a, int b) {
		    if ( a == b ) return;
		    for ( int x=0; x<9; x++) {
			      int temp = m_iGrid[x][a];
			      m_iGrid[x][a] = m_iGrid[x][b];
			      m_iGrid[x][b] = temp;
			      
			      temp = m_iSolution[x][a];
				  m_iSolution[x][a] = m_iSolution[x][b];
				  m_iSolution[x][b] = temp;
		    }
		  };
		  //
		  // Switches two sudokuGrid row groups (0..2).  
		  protected final void switchRowGroup( int a, int b) {
		    if ( a == b ) return;
		    for ( int i=0; i<3; i++) switchRow( a*3+i, b*3+i );
		  }
		  //
		  // Switches two sudokuGrid column groups (0..2).  
		  protected final void switchColGroup( int a, int b) {
		    if ( a == b ) return;
		    for ( int i = 0; i < 3; i++ ) {
		      switchCol( a * 3 + i, b * 3 + i );
		    }
		  }
		  
		  
		  
		  //get valid values for grid x, y
		  public final byte[] getValid(int x, int y) { 
			    // valid[v] is 1 when v may go at (x, y); notes values are skipped, and valid[0] is
			    // forced to 1.
			    byte[] valid = new byte[ 10 ];
	
			    for (int i=0; i<10; i++) valid[i] = 1;
			    
			    //get the top left grid of this group
			    int boxLeft = x/3*3;
			    int boxTop = y/3*3;
			    
			    for ( int n=0; n<9; n++ ) {
			      if ( m_iCurrentGrid[x][n] > 0 && n != y ) { 
			    	  valid[m_iCurrentGrid[x][n]] = 0;
			      }
			      if ( m_iCurrentGrid[n][y] > 0 && n != x ) {
			    	  valid[m_iCurrentGrid[n][y]] = 0;
			      }

			      if ( m_iCurrentGrid[boxLeft+(n%3)][boxTop+n/3] > 0 && boxLeft+(n%3) != x && boxTop+n/3 != y ) {
			    	  valid[m_iCurrentGrid[boxLeft+(n%3)][boxTop+n/3]] = 0;
			      }
			      if ( m_iMode == 4 )
			      {
			    	  if ( m_iCurrentGrid[n][n] > 0 && x == y && n != x) {
				    	  valid[m_iCurrentGrid[n][n]] = 0;
				      }
			    	  if ( m_iCurrentGrid[8-n][n] > 0 && x == 8-y && x != 8-n) {
				    	  valid[m_iCurrentGrid[8-n][n]] = 0;
				      }
			    	  
			      }
			    }
			    valid[0] = 1;
			    return valid;
			  }
		 
		  static final int[] s_iTenTimes = { 1, 10, 100, 1000 };
		  static boolean m_bInputFalse = false;
		  /**
		   * Notes are kept as a negative decimal, one digit per pos (0..3, the size of
		   * s_iTenTimes) of -cell. Example: cell -352, pos 1, value 7: num is 5, adding 50 gives
		   * -302, subtracting 70 gives -372.
		   */
		  public final void setSplitGrid( int x, int y, int value, int pos )
		  {
			    int num = getSplitNum( x, y, pos);

			    // remove blank number
			    if ( m_iCurrentGrid[x][y] > 0 )
			    {
			    	m_iBlank ++;
			    }

			    // to the record value in the same position; the same value stays as it is
			    if ( num != value )
			    {
			    	m_iCurrentGrid[x][y] = (short) ( m_iCurrentGrid[x][y] + num * s_iTenTimes[pos] );
			    
			    
			    // get into the real working grid
					    m_iCurrentGrid[x][y] = (short) ( m_iCurrentGrid[x][y] - ( value * s_iTenTimes[pos] ) );
			    }
		  }
		  // return the record value for the next input
		  final int getSplitNum( int x, int y, int pos )
		  {
			    // Example: cell -352, pos 2 gives 352 / 100 = 3.
			    int num = - m_iCurrentGrid[x][y];
			    if ( pos > 0 )
			    	num /= s_iTenTimes[pos];
			    return num%10;
		  }
		  
		  // main function to set a current grid value.
		  public final void SetGrid( int x, int y, int value){
			  
			    // Clearing a notes cell only zeroes it and reports it as the single update; error,
			    // blank and repeat records are left as they are.
			    if ( value == 0 && ( m_iCurrentGrid[x][y] < 0 || m_iGrid[x][y] < 0 ) )
			    {
			    	// clear a cell holding split values
			    	m_iCurrentGrid[x][y] = 0;
			    	m_iGrid[x][y] = 0;
			    	m_bUpdate_list[0] = (byte)(y*9 + x);
			    	m_iUpdate_list_count = 1;
			    	return;
			    }
			    
			    // Same value: nothing to do. Below, m_iErrors counts cells differing from
			    // m_iSolution, and m_iBlank counts cells at or below 0, notes included.
			    if ( value == m_iCurrentGrid[x][y] )
			    {
			    	return;
			    }

			    // Replacing one value with another runs as a clear then a set, so the old value's
			    // repeat marks are undone before the new value is checked.
			    if ( value > 0 && m_iCurrentGrid[x][y] > 0 )
			    {
			    	// clear the cell first, then set the new value
			    	SetGrid( x, y, 0 );
					SetGrid( x, y, value );
			    	return;
			    }
			    
			    // amend Errors
				    if ( value == m_iSolution[x][y] )
				    	m_iErrors--;
				    else if ( m_iCurrentGrid[x][y] == m_iSolution[x][y] )
				    	m_iErrors++;
				    
				    // update the blank record
				    if ( value > 0 && m_iCurrentGrid[x][y] <= 0 )
				    	m_iBlank--;
				    else if ( value <= 0 && m_iCurrentGrid[x][y] > 0 )
				    	m_iBlank++;
				    
				    // judge if this is to set a blank cell or set a value to this cell
				    boolean bClear = value == 0 ? true:false;
				    // checkRecord is the value being placed or removed; when clearing, the cell is
				    // zeroed before the scan so it never matches itself and updateRepeatList sees
				    // only the remaining copies.
				    int checkRecord = value == 0 ? m_iCurrentGrid[x][y] : value;
				    
				    // make the blank first, then setup
				    if (value == 0)
				    	m_iCurrentGrid[x][y] = 0;

				    // check if repeat
				    boolean bRepeat = false;
				    int boxX = 0, boxY = 0;
					for (int n = 0; n < 9; n++) {
						boxX = x/3*3 + n%3;
						boxY = y/3*3 + n/3;
						
						if ( m_iCurrentGrid[n][y] == checkRecord  ) {
							updateRepeatList( n, y, bClear );
							bRepeat = true;
						}
						if ( m_iCurrentGrid[x][n] == checkRecord ) {
							updateRepeatList( x, n, bClear );
							bRepeat = true;
						}
						// Box cells sharing the row or column are skipped, since the two tests
						// above already hit them.
						if (m_iCurrentGrid[boxX][boxY] == checkRecord && boxX != x && boxY != y) {
							updateRepeatList( boxX, boxY, bClear );
							bRepeat = true;
						}
						if ( m_iMode == 4 )
						{
							if ( x == y && m_iCurrentGrid[n][n] == checkRecord  ) {
								updateRepeatList( n, n, bClear );
								bRepeat = true;
								
							}
							if ( 8-x == y && m_iCurrentGrid[8-n][n] == checkRecord )
							{
								updateRepeatList( 8-n, n, bClear );
								bRepeat = true;
							}
						}
					}				

					// The value is written only after the scan; the byte cast keeps it within
					// -128..127.
					m_iCurrentGrid[x][y] = (short)(byte)value;
					if ( bRepeat && !bClear)
					{
						m_bInputFalse = true;
						add2BlinkList( x, y );
						
						setRepeatedTag( x, y, true );
					}
					else
					{
						m_bUpdate_list[m_iUpdate_list_count++] = (byte)(y*9 + x);
						m_bInputFalse = false;
					}
					if ( bClear )
					{
						setRepeatedTag( x, y, false );
						// A cell appears at most once in the blink list, so skipping the entry
						// removeBlink moves into slot i loses nothing.
						for ( int i = 0; i<m_iRepeat_list_count; ++i)
						{
							if ( (y*9 + x) == m_bRepeat_list[2*i] )
							{
								// remove it from the list
								removeBlink( i );
							}
						}
					}
	  }
		/**
		 * Called for another cell holding the same value. When clearing, its repeated bit is
		 * dropped only if no conflict is left in its row, column, box or, in mode 4, diagonals; it
		 * leaves the blink list either way.
		 */
		protected final void updateRepeatList( int x, int y, boolean bClear ) {
			// update the duplicates
			if ( bClear )	// to set a null to the grid
			{
				int n = 0;
				for ( ; n < 9; n++) {
					int boxX = x/3*3 + n%3;
					int boxY = y/3*3 + n/3;
					
					if ( ( m_iCurrentGrid[n][y] == m_iCurrentGrid[x][y] && x != n ) || ( m_iCurrentGrid[x][n] == m_iCurrentGrid[x][y] && y != n ) ||
						 ( m_iCurrentGrid[boxX][boxY] == m_iCurrentGrid[x][y] && boxX != x && boxY != y ) ||
						 ( m_iMode == 4 && (( x == y && m_iCurrentGrid[n][n] == m_iCurrentGrid[x][y] && x != n ) ||( x+y == 8 && m_iCurrentGrid[n][8-n] == m_iCurrentGrid[x][y] && x != n )))
						)
						break;
				}
				// n reaches 9 only when no conflict was found.
				if ( n == 9 )
					setRepeatedTag( x, y, false );

				m_bUpdate_list[m_iUpdate_list_count++] = (byte)(y*9 + x);
			
				// remove it from the list
				for ( int j = 0; j<m_iRepeat_list_count; ++j)
				{
					if ( (y*9 + x) == m_bRepeat_list[2*j] )
					{
						removeBlink( j );
					}
				}
			}
			else	// to set an new value to a blank grid
			{
				{
					setRepeatedTag( x, y, true );
				}
				add2BlinkList( x, y );
			}
		}
		
		/**
		 * Entries are (cell, counter) pairs; 162 bytes hold all 81 cells, and a cell already
		 * listed only has its counter reset to 26, so no cell is listed twice.
		 */
		final void add2BlinkList( int x, int y )
		{
			if ( m_iRepeat_list_count <= 9*9 )
			{
				// check if the grid has not been marked as repeat
				int cell = y*9 + x;
				int i = 0;
				for ( ; i<m_iRepeat_list_count; i++ )
				{
					if ( m_bRepeat_list[2*i] == cell )
					{
						m_bRepeat_list[2*i+1] = 26; // restart the blink counter
						return;
					}
				}
				m_bRepeat_list[2*i] = (byte)cell;
				m_bRepeat_list[2*i+1] = 26; // start the blink counter
				m_iRepeat_list_count++;
			}
		}
		/**
		 * Moves the last pair into slot p, so list order is not kept; p must be below the count.
		 */
		final void removeBlink( int p )
		{
			// move the last entry into slot p
			m_iRepeat_list_count--;
			m_bRepeat_list[2*p] = m_bRepeat_list[2*m_iRepeat_list_count];
			m_bRepeat_list[2*p+1] = m_bRepeat_list[2*m_iRepeat_list_count+1];
		}
		
		public final void releaseData(){
			
			if ( m_iGrid != null )
			{
				for (int x=0; x<9; x++)
					for (int y=0; y<9; y++){
						m_iSolution[x][y] = 0;
						m_iGrid[x][y] = 0;
						m_iCurrentGrid[x][y] = 0;
					}
			}
			m_isRepeatedGrid[0] = m_isRepeatedGrid[1] = m_isRepeatedGrid[2] = 0;
			m_iUpdate_list_count = 0;
			m_iRepeat_list_count = 0;
			m_iErrors = 0;
			m_iBlank = 0;
		}
		
		private class Node {
			public Node left = this,
					right = this,
					up = this,
					down = this;
			public Header head; // column header
			public Node(){
				
			}
			public final void unplug() { 
				head = null; 
				down = null; 
				up = null; 
				right = null; 
				left = null;
			}
		}
		private final class Header extends Node {
			public int size = 0; //number of nodes in column
			public int id = 0;
			public Header(){
				super();
				this.head = this; // a header is its own column head
			}
		}
		private Header root = new Header();
		private Vector columns = new Vector();            //header columns
		private Vector rows = new Vector();               //each row represented by its first node
		private Vector solStack = new Vector();
		private int stackPos;
		private int iterStack;
		private Node iterRow;
		private Node iterCol;	// for result processing
		private Header column;
		private Node row;
		private boolean more;
		
		/**
		 * 324 columns: ids 0..80 one per cell, then from 81 three per (number, line) pair:
		 * row/number, column/number, box/number. 729 rows of four nodes, row index i*81 + j*9 + k,
		 * the order setSolverCell relies on. Example: i=2, j=5, digit 7 (k=6) is row 213, in columns
		 * 23, 249, 259 and 248.
		 */
		final void initialize(){ //builds the constraint matrix
		  clearSolver();
		  int i;
		  int j;
		  int k;
		  for (i = 0; i < 9; i++){
		    for ( j = 0; j < 9; j++){
		      // Columns are added in id order, so columns.elementAt(id) holds the header with that
		      // id, which setColumn depends on.
		      addColumn( i * 9 + j, true );                        //row*col constraint
		    }
		  }
		  for (i = 0; i < 9; i++) {
		    for (j = 0; j < 9; j++) {
		      int t = 81 + (i * 9 + j) * 3;
		      addColumn( t, true );  //row*num constraint (k)
		      addColumn( t + 1, true );      //col*num constraint (k)
		      addColumn( t + 2, true );  //bigGrid*num constraint (k)
		    }
		  }
		  for (i = 0; i < 9; i++) { //row
		    for (j = 0; j < 9; j++) { //col
		      for (k = 0; k < 9; k++) { //num 1..9
		        // row must be null before each row so setColumn starts a fresh ring.
		        row = null;          //reset the current row
		        int x = k * 9;
		        int gridNum = i / 3 * 3 + j / 3;
		        setColumn( i * 9 + j );  //row*col constraint
		        setColumn( 81 + (x + i) * 3 );      //row*num constraint (number in i'th row)
		        setColumn( 81 + (x + j) * 3 + 1 );  //col*num constraint (number in j'th col)
		        setColumn( 81 + (x + gridNum) * 3 + 2 ); //bigGrid*num constraint (number in subGrid)
		      }
		    }
		  }
		}
		final void clearSolver(){ //empties the rows and columns of the matrix
		  Node n;
		  int i;
		  int top = columns.size();
		  //clear the pointers for all columns 
		  for (i = 0; i < top; i++) {
		    n = (Header)columns.elementAt( i );
		    n.unplug();
		  }
		  top = rows.size();
		  Node next;
		  //clear all rows in matrix
		  for (i = 0; i < top; i++) {
		    //break the row ring, then unlink every node in it
		    n = (Node)rows.elementAt( i );
		    // Breaking the ring makes the walk stop after the row's last node.
		    n.left.right = null;
		    do {
		      next = n.right;
		      n.unplug();
		      n = next;
		    } while (next != null);
		  }
		  iterCol = null;
		  iterRow = null;
		  row = null;
		  column = null;
		  root.unplug();
		  // unplug left root's links null and addColumn reads root.left, so a fresh self-linked
		  // root replaces it.
		  root = new Header();
		  columns.removeAllElements();
		  rows.removeAllElements();
		  solStack.removeAllElements();
		}
		public final void setSolverCell( int x, int y, int value ) {
			// Rows x*81 + y*9 + 0..8 hold digits 1..9 for this cell; a value of 1..9 leaves only
			// its own row enabled, while 0 or a negative notes value enables all nine. Example:
			// x=2, y=5, value 7 gives rows 207..215, only 213 kept.
			int offsetRow = x*9*9 + y * 9;
			m_iGrid[x][y] = value;
		    for (int i = 0; i < 9; i++) { //each number value for that cell has a row
		    	if ( value>0 && i != value - 1 )
		    	{
		    		disableRow( offsetRow + i );
		    	}
		    	else
		    	{
					enableRow( offsetRow + i );
				}
		    }
		    
		}
		//input the training grid
		public final void setGrid(short[][] g) {
			for (short i = 0; i < 9; i++) {
				for (short j = 0; j < 9; j++) {
					// Cells already equal to m_iGrid skip setSolverCell and keep their rows' current
					// state; setSolverCell stores each new value in m_iGrid.
					if ( g[i][j] != m_iGrid[i][j] )
					{
						setSolverCell( i, j, g[i][j] ); //constraints for known cell [i,j]
					}
					m_iSolution[i][j] = 0;
				}
			}
			m_iSolCount = 0;
		}
		//records the sudokuGrid grid solution, and halts (or continues) the algorithm
		protected final boolean record() {
		    m_iSolCount++;
		    // A second solution halts the search with m_iSolCount at 2, so 1 means unique;
		    // m_iSolution keeps the first.
		    if (m_iSolCount > 1) return false; //multiple solutions, so stop looking
		    //converts to sudokuGrid form
		    int r = getSol();
		    while ( r != -1 ) {
		      // Search may store any node of a row, so its ids arrive in varying order; col and
		      // row are collected separately and the digit is written once both are known, the box
		      // id being ignored.
		      int col = -1;
		      int row = -1;
			  while (r != -1) {
				  if ( r >= 81 )
				  {
					  if ((r - 81)%3 == 0)
						  col = (r-81)/3%9;
					  if ((r - 81)%3 == 1)
						  row = (r-81)/3%9;
						  
			    if ( col >= 0 && row >= 0 ){
			      m_iSolution[col][row] = (r - 81) / 3 / 9 + 1; //the number for the solution
			    }
			    }
				  r = getSol();
			  }
			  r = getSol();
		    }
		    return true; //continue searching
		  }
		public final void addColumn( int id, boolean linkToRoot ) {
            Header n = new Header();
            n.id = id; // identify constraint
            n.size = 0;
            // Without the link to root a column keeps its slot in columns but search never needs
            // it covered.
            if(linkToRoot==true){
    		    n.right = root;      //link the column in at the left of root
    		    n.left = root.left;
    		    root.left.right = n;
    		    root.left = n;
            }
            //always add Header n to list of columns
            columns.addElement(n);
        }
		
		public final void setColumn(int c) { //adds a node for constraint c to the current row
		    Header col = (Header)columns.elementAt( c );
		    Node n = new Node();
		    if (row == null) {
		      row = n; //first node of a new row
		      rows.addElement(n);
		    } else {
		      n.left = row;
		      n.right = row.right;
		      row.right.left = n;
		      row.right = n;
		    }
		    n.head = col; //the column that it is in
		    n.up = col;
		    n.down = col.down;
		    col.down.up = n;
		    col.down = n;
		    col.size++;
		}
		
		public final void disableRow(int r){
			Node start = (Node) rows.elementAt(r);
			// already disabled
			if ( start.up == start )
			{
				return;
			}
			// A disabled node points up and down to itself, and start.up doubles as the disabled
			// flag; the left/right ring stays so enableRow can walk it.
			Node n = start;
			do {
				n.up.down = n.down;
				n.down.up = n.up;
				n.up = n;
				n.down = n;
				n.head.size--;
				n = n.right;
			} while (start != n);
			
		}
		public final void enableRow(int r){
			Node start = (Node) rows.elementAt(r);
			if ( start.up != start )  // already enabled
			{
				return;
			}
			Node n = start;
			// Nodes go back just under their header; order within a column does not affect the
			// search.
			do {
				n.up = n.head;
				n.down = n.head.down;
				n.up.down = n;
				n.down.up = n;
				n.head.size++;
				n = n.right;
			} while (start != n);

		}
		
		int m_iSolveStep = 0;
		// runs one step of the solver per call; returns true when finished
		public final boolean solve() {
			boolean ok = true;
			
			// One step per call: build, load m_iCurrentGrid, search, release. Nothing in this
			// class sets m_iSolveStep back to 0, so from step 4 on every call returns true at
			// once.
			switch (m_iSolveStep) {
			case 0:
				initialize();
				m_iSolveStep++;
				return false;
			case 1:
				setGrid( m_iCurrentGrid);
				m_iSolveStep++;
				return false;
			case 2:
				ok = m_iSolCount == 1? true: false;

				if ( ok )
				{
					m_iSolveStep += 1;
				}
				else {
					
					more = true;

				      // Each search level covers at least one column, so the depth never exceeds
				      // the column count.
				      solStack.setSize( columns.size() ); //fixed size to avoid resizing

				      //rewinding Stack
				      stackPos = 0;  //number of items set in solStack
				      iterStack = 0; 
				      m_iDequeRemovals = 0;
				      m_iSolCount = 0;
				      iterCol = null;
				      iterRow = null;
				      column = null;
				      // start 
				      search();
				      // No solution, or mode 7, clears m_iGrid; mode 7 with a unique solution then
				      // takes the entered grid as givens, and mode 6 copies the solution into the
				      // playing grid.
				      if ( m_iSolCount == 0 || m_iMode == 7)
				      {
				    	  for (int c1=0; c1<9; c1++)
								for (int r1=0; r1<9; r1++){
									m_iGrid[c1][r1] = 0;
								}
				      }

						if (m_iMode == 7 && m_iSolCount == 1 )
						{
							for (int c1=0; c1<9; c1++)
								for (int r1=0; r1<9; r1++){
									m_iGrid[c1][r1] = m_iCurrentGrid[c1][r1];
								}
							m_iErrors = m_iBlank;
						}
						else if ( m_iMode == 6 && m_iSolCount > 0 )
						{				  		
							// copy the solution to current grid
							for (int c1=0; c1<9; c1++)
								for (int r1=0; r1<9; r1++){
									m_iCurrentGrid[c1][r1] = (byte) m_iSolution[c1][r1];
								}
						}
						m_iSolveStep++;
					}
				break;
			case 3:
				// release the resource
				clearSolver();
				System.gc();
				m_iSolveStep++;
				break;
			case 4:
				
				default:
					return true;
			}
			return ok;
		}
		//get the solution unique id from the solStack (iterator pattern)
		protected final int getSol() {
		    int n;
		    if (iterCol != null) {	// walk the nodes of the current solution row
		      n = iterCol.head.id; //get the id value before advancing the iterator
		      iterCol = iterCol.right;
		      if (iterCol == iterRow){
		        iterCol = null;
		      }
		      return n;
		    }
		    iterStack++; //advance iterator
		    if (iterStack < stackPos) //if still iterating through solStack
		      iterCol = iterRow = (Node)solStack.elementAt( iterStack );
		    return -1; //end of the current row
		  }		
		int m_iSearchCalls = 0;
		//Algorithm X (Knuth). Searches for a solution to an exact cover problem using DLX data structure
		private final void search(){ //depth-first traversal of rows/columns
		  m_iSearchCalls++;

		  if (root.right == root) { //a solution has been found (empty root), so save it
		    iterStack = 0;  //reset to first solution row
		    iterCol = iterRow = stackPos > 0 ? (Node)solStack.elementAt( 0 ) : null;
		    more = record(); //records the solution, false halts the search
		    return;
		  }
		  // A column of size 0 makes the loop below run zero times, ending this branch; ties go to
		  // the first column.
		  choose(); 	//assigns the column with the lowest size to column
		  cover( column );
		  row = column.down;
		  while (row != column) {  //try each row of the chosen column
		    for (Node rowRNode = row.right; rowRNode != row; rowRNode = rowRNode.right ) {
		      cover( rowRNode.head );
		    }
		    solStack.setElementAt( row, stackPos++ );  //stores a row Node
		    search();
		    // The nested search overwrites the shared fields row and column, so this level's row
		    // is reloaded from solStack and its column recovered as row.head before uncovering.
		    row = (Node)solStack.elementAt( --stackPos );
		    column = row.head;
		    for (Node rowLNode = row.left; rowLNode != row; rowLNode = rowLNode.left) {
		      uncover( rowLNode.head );
		    }
		    if (!more) break;
		  	row = row.down;
		  }
		  uncover( column ); //columns uncovered in reverse order of when they were covered
		}
		protected int m_iDequeRemovals;
		//Deletes the column from the matrix, together with the rows that have a cell in that column.
		private final void cover(Header column) {
		  column.right.left = column.left;
		  column.left.right = column.right;
		  // Counts unlink operations; uncover must stay the exact mirror of cover, walking up and
		  // left, to restore the links.
		  m_iDequeRemovals = m_iDequeRemovals + 1;
		  for (Node colBNode = column.down; colBNode != column; colBNode = colBNode.down) {
		    //Iterates through row nodes starting with colBNode and proceeding to the right.
		    for (Node rowRNode = colBNode.right; rowRNode != colBNode; rowRNode = rowRNode.right) {
		      rowRNode.down.up = rowRNode.up;
		      rowRNode.up.down = rowRNode.down;
		      rowRNode.head.size--;
		      m_iDequeRemovals = m_iDequeRemovals + 1;
		    }
		  }
		}
		private final void uncover(Header column) {  //uncover columns
		  for (Node colBNode = column.up; colBNode != column; colBNode = colBNode.up) {
		    //Iterates through row nodes starting with colBNode and proceeding to the left.
		    for (Node rowRNode = colBNode.left; rowRNode != colBNode; rowRNode = rowRNode.left) {
		      rowRNode.head.size++;
		      rowRNode.down.up = rowRNode;
		      rowRNode.up.down = rowRNode;
		    }
		  }
		  column.right.left = column;
		  column.left.right = column;
		}
		private final void choose() { //selects the column that has the lowest size value
		  int min = Integer.MAX_VALUE;
		  for (Header col = (Header)root.right; col != root; col = (Header)col.right ) {
		    if (col.size < min) {
		      column = col;
		      min = col.size;
		    }
		  }
		}

		byte m_bEasier = -1;
		byte m_bLowestClue;
		/**
		 * m_bEasier is r*9+c of the first empty cell with the lowest score, or -1 when none scores
		 * under 90; notes cells count as filled.
		 */
		public final void getAllClues()
		{
			byte[][] clueBoard = new byte[9][9];
			m_bEasier = -1;
			m_bLowestClue = 90;
			
			for (int r=0; r<9; r++) {
				for (int c=0; c<9; c++) {
					if (m_iCurrentGrid[r][c]==0) {
						clueBoard[r][c] = getCellClue(r, c);
						if (clueBoard[r][c] < m_bLowestClue )
						{
							m_bLowestClue = clueBoard[r][c];
							m_bEasier = (byte)(r * 9 + c);
						}
					}
					else {
						clueBoard[r][c] = 90;
					}

				}
			}
		}
		private final byte getCellClue(int x, int y) {
			int a = 0;
			byte[] used = new byte[10];
			used[0] = 0;
			int rowClue = 0;
			int colClue = 0;
			int boxClue = 0;
			int boxLeft = x/3 * 3;
			int boxTop = y/3 * 3;
			
			for (int i=0; i<9; i++) {   //find used numbers in the row, col and box
				// Cells flagged as repeats are left out of the used digits and counts.
				if (m_iCurrentGrid[i][y]>0 && i != x && !isRepeat(i,y) ) {
					used[m_iCurrentGrid[i][y]] = 1;
					rowClue++;
				}
				if (m_iCurrentGrid[x][i]>0 && i != y && !isRepeat(x, i) ) {
					used[m_iCurrentGrid[x][i]] = 1;
					colClue++;
				}
				if (m_iCurrentGrid[boxLeft+(i%3)][boxTop+i/3]>0 && (boxLeft+(i%3) != x || boxTop+i/3 != y) && !isRepeat(boxLeft+(i%3),boxTop+i/3) ) {
					used[m_iCurrentGrid[boxLeft+(i%3)][boxTop+i/3]] = 1;
					boxClue++;
				}		
				if ( m_iMode == 4)
				{
					if (m_iCurrentGrid[i][i]>0 && x == y && i != x && !isRepeat(i, i) ) {
						used[m_iCurrentGrid[i][i]] = 1;
					}
					if (m_iCurrentGrid[8-i][i]>0 && x == 8 - y && x != 8-i && !isRepeat(8-i, i) ) {
						used[m_iCurrentGrid[8-i][i]] = 1;
					}
				}
			}
			for (int i=1; i<10; i++) {   //add up the unused numbers
				a += used[i]==0 ? 9 : 0;
			}
			//get highest row, col, or sub clue
			if (rowClue<colClue) rowClue = colClue;
			if (rowClue<boxClue) rowClue = boxClue;
			// 9 per digit still unused plus 9 minus the largest filled count of row, column and
			// box. Example: 3 unused digits and 7 filled in the busiest unit give 27 + 9 - 7 = 29.
			return (byte)(a+9-rowClue);
		}
		
		final boolean isRepeat( int i, int j )
		{
			int index = j * 9 + i;
			// A set bit counts only where m_iGrid is 0.
			if ( (m_isRepeatedGrid[ index/32 ] & (1 << (index%32))) != 0 && m_iGrid[i][j] == 0) 
			{	
				return true;
			}

			return false;
		}
	}
