class Node
{
  public Node next;
  public Node prev;
  public Node parent;
  public Node root;
  public ColumnHeader handler;

  /**
   * A new node links to itself in every direction, acting as a one-element circular list.
   */
  private Node(DancingSudoku sudoku)
  {
    this.next = (this.prev = this.parent = this.root = this);
  }

  public final void clearLinks()
  {
    this.handler = null;
    this.root = (this.parent = this.prev = this.next = null);
  }

  Node(DancingSudoku sudoku, DancingSudoku.Marker x)
  {
    this(sudoku);
  }
}
