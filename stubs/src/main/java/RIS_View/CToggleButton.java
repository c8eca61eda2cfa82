// Stand-in for the map viewer host's tool toggle button (package RIS_View).
package RIS_View;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class CToggleButton extends JToggleButton
{
	public CToggleButton(boolean Selected, ImageIcon Icon, String ToolTip)
	{
		super(Icon, Selected);
		setToolTipText(ToolTip);
	}
}
