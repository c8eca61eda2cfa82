// Stand-in for the map viewer host's map tool interface (package RIS_View).
package RIS_View;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

public interface IExternTool
{
	public String getToolID();
	public Cursor getToolCursor();
	public void setDeselected(String NewActiveToolID);
	public void onKeyTyped(KeyEvent e);
}
