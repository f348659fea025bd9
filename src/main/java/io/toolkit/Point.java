package io.toolkit;

/**
 * The Point class defines a point representing a location in (col,row) 
 * coordinate space.
 *
 *
 */
public class Point
{
    /**
     * The point's row in the component.
     */
    private int m_Row;

    /**
     * The point's col in the component.
     */
    private int m_Col;

    /**
     * Constructs and initializes a point at the origin (0,0) of the
     * component coordinate space.  
     */
    public Point()
    {
        // Fields are set column-first, matching the (col,row) order used by every constructor and
        // setter here.
        m_Col = 0;
        m_Row = 0;
    }

    /**
     * Constructs and initializes a point with the given parameters.
     *
     * @param col The column.
     * @param row The row.
     */
    public Point(int col, int row)
    {
        m_Col = col;
        m_Row = row;
    }

    /**
     * Sets the position of this point to the (column, row) position 
     * specified by <code>col</code> and <code>row</code>.
     *
     * @param col The column.
     * @param row The row.
     */
    public void setLocation(int col, int row)
    {
        // setLocation and move both overwrite the position with absolute values; neither adds an
        // offset, so move(1,1) puts the point at (1,1), not one step along.
        m_Col = col;
        m_Row = row;
    }

    /**
     * Moves this point to the (column, row) position specified by 
     * <code>col</code> and <code>row</code>.
     *
     * @param col The column.
     * @param row The row.
     */
    public void move(int col, int row)
    {
        m_Col = col;
        m_Row = row;
    }

    /**
     * Returns the value of the point's column position.
     *
     * @return The value of the point's column.
     */
    public int getColumn() { return m_Col; }

    /**
     * Sets the value of the point's column position.
     *
     * @param col The column.
     */
    public void setColumn(int col) { m_Col = col; }

    /**
     * Returns the value of the point's row position.
     *
     * @return The value of the point's row.
     */
    public int getRow() { return m_Row; }

    /**
     * Sets the value of the point's row position.
     *
     * @param row The row.
     */
    public void setRow(int row) { m_Row = row; }
}
