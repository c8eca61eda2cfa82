// Stand-in for the map viewer host's tool button with a menu arrow (package RIS_View): a press on the arrow part opens the menu.
package RIS_View;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

public class CToolButtonMenu extends CToolButton
{
	private static final int ArrowWidth = 10;
	private JPopupMenu Menu = null;
	private boolean MenuClicked = false;

	public CToolButtonMenu(ImageIcon Icon, String ToolTip)
	{
		super(Icon, ToolTip);
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				MenuClicked = (Menu != null) && (e.getX() >= getWidth() - ArrowWidth);
				if (MenuClicked && isEnabled()) Menu.show(CToolButtonMenu.this, 0, getHeight());
			}
		});
	}

	/** Attaches the menu; Show opens it at once. */
	public void ShowMenu(boolean Show, JPopupMenu Menu)
	{
		this.Menu = Menu;
		if (Show && isShowing()) Menu.show(this, 0, getHeight());
	}

	/** True when the last press hit the arrow part. */
	public boolean IsMenuClicked()
	{
		return MenuClicked;
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		int x = getWidth() - ArrowWidth + 2, y = getHeight() - 8;
		g.fillPolygon(new int[] {x, x + 6, x + 3}, new int[] {y, y, y + 3}, 3);
	}
}
