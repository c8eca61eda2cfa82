// Stand-in for the map viewer host's tool button (package RIS_View).
package RIS_View;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class CToolButton extends JButton
{
	public CToolButton(ImageIcon Icon, String ToolTip)
	{
		super(Icon);
		setToolTipText(ToolTip);
		// the host's compact tool buttons: the panels' fixed sizes are made for them
		setMargin(new Insets(2, 2, 2, 2));
	}
}
