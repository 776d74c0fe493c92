/**
 * Header of one exact-cover column: its id (cell or constraint) and the number of rows still linked
 * into it. It is linked into the header list through next and prev, and to its rows through down
 * and up.
 */
final class ColumnHeader extends Node
{
  public int columnId;
  public int size;

  ColumnHeader(DancingSudoku sudoku)
  {
    super(sudoku, null);
  }
}
