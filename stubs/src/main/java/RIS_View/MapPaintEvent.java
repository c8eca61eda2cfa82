// Stand-in for the map viewer host's paint event (package RIS_View): g draws on the map, t maps world to screen.
package RIS_View;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.util.EventObject;

public class MapPaintEvent extends EventObject
{
	public Graphics g = null;
	public AffineTransform t = null;

	public MapPaintEvent(Object Source, Graphics g, AffineTransform t)
	{
		super(Source);
		this.g = g; this.t = t;
	}
}
