package ui;

/**
 * goes with TableCanvas class
 */
public interface CellListener {

    /**
     * from is the TableCanvas. index is its current row, reported on every cursor move.
     */
    void onCellSelected(Object from, int index);
}
