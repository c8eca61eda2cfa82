// Stand-in for the map viewer host's tool toggle button (package RIS_View).
package RIS_View;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class CToggleButton extends JToggleButton
{
	public CToggleButton(boolean Selected, ImageIcon Icon, String ToolTip)
	{
		super(Icon, Selected);
		setToolTipText(ToolTip);
		// the host's compact tool buttons: the panels' fixed sizes are made for them
		setMargin(new Insets(2, 2, 2, 2));
	}
}
