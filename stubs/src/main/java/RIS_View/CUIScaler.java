// Stand-in for the map viewer host's UI scaler (package RIS_View): scales sizes, fonts and icons by one factor (1 unless set).
package RIS_View;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JTable;

public class CUIScaler
{
	private double Factor = 1.0;

	public CUIScaler(double Factor)
	{
		if (Factor > 0.0) this.Factor = Factor;
	}

	public int ScaleInt(int Value)
	{
		return (int)Math.round(Value * Factor);
	}

	public int RescaleInt(int Value)
	{
		return (int)Math.round(Value / Factor);
	}

	public void ScaleDimension(Dimension Size)
	{
		Size.width = ScaleInt(Size.width);
		Size.height = ScaleInt(Size.height);
	}

	public Font ScaleFont(Font OrgFont)
	{
		if (Factor == 1.0) return OrgFont;
		return OrgFont.deriveFont((float)(OrgFont.getSize2D() * Factor));
	}

	public ImageIcon GetScaledIcon(ImageIcon Icon)
	{
		if (Factor == 1.0 || Icon.getIconWidth() <= 0) return Icon;
		return new ImageIcon(Icon.getImage().getScaledInstance(ScaleInt(Icon.getIconWidth()),
			ScaleInt(Icon.getIconHeight()), Image.SCALE_SMOOTH));
	}

	/** Scales the fonts of Root and all its children; Font, when given, is the base font. */
	public void ScaleContent(Container Root, Font BaseFont)
	{
		if (Factor == 1.0 && BaseFont == null) return;
		for (Component Child : Root.getComponents())
		{
			if (Child.getFont() != null) Child.setFont(ScaleFont(BaseFont != null ? BaseFont : Child.getFont()));
			if (Child instanceof Container) ScaleContent((Container)Child, BaseFont);
		}
	}

	public void ScaleRowHeight(JTable Table)
	{
		Table.setRowHeight(ScaleInt(Table.getRowHeight()));
	}

	public void ScaleMenu(JMenu Menu)
	{
		Menu.setFont(ScaleFont(Menu.getFont()));
		ScaleContent(Menu.getPopupMenu(), null);
	}
}
