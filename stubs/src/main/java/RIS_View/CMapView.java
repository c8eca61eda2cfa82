// Stand-in for the host's map component (package RIS_View): draws the visible layers' features from
// the feature store, then fires MapPaintEvent; zoomTo refits the view and fires MapSectorChangeEvent.
package RIS_View;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JComponent;

public class CMapView extends JComponent
{
	private final CHostFrame Host;
	/** The world box asked for; the view shows at least this box. */
	private CRect Wanted;
	private static final Color[] Fills = { new Color(120, 180, 90, 90), new Color(90, 140, 220, 60), new Color(200, 160, 60, 80) };

	public CMapView(CHostFrame Host, CRect Start)
	{
		this.Host = Host;
		Wanted = Start;
		setFocusable(true);
		setBackground(Color.white);
		setOpaque(true);
	}

	/** World -> screen for the current size: the wanted box fitted, y up. */
	public AffineTransform GetTransform()
	{
		int Width = Math.max(getWidth(), 1), Height = Math.max(getHeight(), 1);
		double WorldW = Math.max(Wanted.Pt2X - Wanted.Pt1X, 1e-6), WorldH = Math.max(Wanted.Pt2Y - Wanted.Pt1Y, 1e-6);
		double Scale = Math.min(Width / WorldW, Height / WorldH);
		double CenterX = (Wanted.Pt1X + Wanted.Pt2X) / 2.0, CenterY = (Wanted.Pt1Y + Wanted.Pt2Y) / 2.0;
		AffineTransform Transform = new AffineTransform();
		Transform.translate(Width / 2.0, Height / 2.0);
		Transform.scale(Scale, -Scale);
		Transform.translate(-CenterX, -CenterY);
		return Transform;
	}

	/** The world extent shown. */
	public CRect GetSector()
	{
		try
		{
			AffineTransform Inverse = GetTransform().createInverse();
			Point2D Low = Inverse.transform(new Point2D.Double(0, Math.max(getHeight(), 1)), null);
			Point2D High = Inverse.transform(new Point2D.Double(Math.max(getWidth(), 1), 0), null);
			return new CRect(Low.getX(), Low.getY(), High.getX(), High.getY());
		}
		catch (Exception e)
		{
			return Wanted;
		}
	}

	public void ZoomTo(CRect Box)
	{
		// a box without size (a point) gets 20 world units around it
		double Half = 10.0;
		if (Box.Pt2X - Box.Pt1X < 1e-6 && Box.Pt2Y - Box.Pt1Y < 1e-6)
			Box = new CRect(Box.Pt1X - Half, Box.Pt1Y - Half, Box.Pt2X + Half, Box.Pt2Y + Half);
		Wanted = new CRect(Box.Pt1X, Box.Pt1Y, Box.Pt2X, Box.Pt2Y);
		repaint();
		Host.FireSectorChange(GetSector());
	}

	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		AffineTransform Transform = GetTransform();
		Object[] Selected = Host.getSelectedFeature();
		ArrayList<CLayerInfo> Layers = Host.GetLayers();
		for (int idx = 0; idx < Layers.size(); idx++)
		{
			CLayerInfo Layer = Layers.get(idx);
			if (!Layer.Visible) continue;
			for (Object[] Feature : Host.getFeatures(Layer, null))
			{
				boolean IsSelected = (Selected != null) && Layer == Selected[9] && Feature[8].equals(Selected[8]);
				PaintShape(g2, Transform, (CGeoShape)Feature[6], IsSelected ? new Color(255, 230, 0, 150) : Fills[idx % Fills.length],
					IsSelected ? Color.orange.darker() : Color.darkGray);
			}
		}
		Host.FirePaint(g, Transform);
	}

	private static void PaintShape(Graphics2D g2, AffineTransform Transform, CGeoShape Geometry, Color Fill, Color Line)
	{
		g2.setStroke(new BasicStroke(1.5f));
		for (Shape Item : CHostFrame.ToShapes(Geometry))
		{
			Shape Screen = Transform.createTransformedShape(Item);
			if (Item instanceof Path2D && ((Path2D)Item).getWindingRule() == Path2D.WIND_EVEN_ODD)
			{
				g2.setColor(Fill);
				g2.fill(Screen);
			}
			g2.setColor(Line);
			g2.draw(Screen);
		}
		for (Object Item : Geometry.Points)
		{
			Point2D Pos = Transform.transform(new Point2D.Double(((CPoint)Item).PosX, ((CPoint)Item).PosY), null);
			g2.setColor(Line);
			g2.fill(new Ellipse2D.Double(Pos.getX() - 3, Pos.getY() - 3, 6, 6));
		}
	}
}
