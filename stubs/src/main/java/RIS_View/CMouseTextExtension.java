// Stand-in for the map viewer host's text popup (package RIS_View): gives a text component a cut/copy/paste menu.
package RIS_View;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class CMouseTextExtension
{
	public void AddFeature(final JTextComponent Text)
	{
		JPopupMenu Menu = new JPopupMenu();
		JMenuItem Item = new JMenuItem("Ausschneiden");
		Item.addActionListener(e -> Text.cut());
		Menu.add(Item);
		Item = new JMenuItem("Kopieren");
		Item.addActionListener(e -> Text.copy());
		Menu.add(Item);
		Item = new JMenuItem("Einfügen");
		Item.addActionListener(e -> Text.paste());
		Menu.add(Item);
		Text.setComponentPopupMenu(Menu);
	}
}
