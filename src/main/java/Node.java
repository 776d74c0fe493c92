/**
 * A four-way linked cell whose links all start out pointing at itself; clearLinks nulls every link
 * and its header.
 */
class Node
{
  public Node next;
  public Node prev;
  public Node up;
  public Node down;
  public ColumnHeader header;

  private Node(DancingSudoku sudoku)
  {
    this.next = (this.prev = this.up = this.down = this);
  }

  public final void clearLinks()
  {
    this.header = null;
    this.down = (this.up = this.prev = this.next = null);
  }

  Node(DancingSudoku sudoku, DancingSudoku.Marker x)
  {
    this(sudoku);
  }
}
