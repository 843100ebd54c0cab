// The sorted view over a table model (no screen builds one, so it is run through the class).
package app.table;

import static org.junit.Assert.assertEquals;

import java.util.Comparator;
import org.junit.Test;

public class SortedTableModelTest {

    // Ascending true shows the smallest value first, false the largest.
    @Test
    public void ascendingShowsTheSmallestValueFirst() {
        ArrayTableModel rows = new ArrayTableModel(new String[] {"N"},
                new Object[][] {{30}, {10}, {20}});
        Comparator natural = Comparator.naturalOrder();
        SortedTableModel up = new SortedTableModel(0, true, rows, natural);
        assertEquals(10, up.getValueAt(0, 0));
        assertEquals(20, up.getValueAt(1, 0));
        assertEquals(30, up.getValueAt(2, 0));
        SortedTableModel down = new SortedTableModel(0, false, rows, natural);
        assertEquals(30, down.getValueAt(0, 0));
        assertEquals(10, down.getValueAt(2, 0));
    }
}
