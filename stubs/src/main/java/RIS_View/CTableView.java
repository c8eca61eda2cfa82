// Stand-in for the map viewer host's table widget (package RIS_View): a JTable with sorting switch, rows and column setup.
package RIS_View;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class CTableView extends JTable
{
	public CTableView()
	{
		super();
	}

	public CTableView(TableModel Model)
	{
		super(Model);
	}

	public void SetSortable(boolean Sortable)
	{
		setAutoCreateRowSorter(Sortable);
		if (!Sortable) setRowSorter(null);
	}

	/** Appends rows to a DefaultTableModel. */
	public void AddData(Object[][] Rows)
	{
		DefaultTableModel Model = (DefaultTableModel)getModel();
		for (Object[] Row : Rows) Model.addRow(Row);
	}

	/** Sets a column's header (unless null) and width (unless negative). */
	public void SetColumnInfo(int Column, String Header, int Width)
	{
		TableColumn Col = getColumnModel().getColumn(Column);
		if (Header != null) Col.setHeaderValue(Header);
		if (Width >= 0)
		{
			Col.setPreferredWidth(Width);
			Col.setWidth(Width);
		}
		if (getTableHeader() != null) getTableHeader().repaint();
	}

	/** The widest rendered cell of the first column in the first Rows rows, or -1 without rows. */
	public int GetMaxViewWidth(int Rows)
	{
		int Max = -1;
		for (int row = 0; row < Math.min(Rows, getRowCount()); row++)
		{
			TableCellRenderer Renderer = getCellRenderer(row, 0);
			Component Cell = prepareRenderer(Renderer, row, 0);
			Max = Math.max(Max, Cell.getPreferredSize().width + getIntercellSpacing().width);
		}
		return Max;
	}
}
