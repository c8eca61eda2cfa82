// Stand-in for the map viewer host's sector change event (package RIS_View): Sector is the new world extent.
package RIS_View;

import java.util.EventObject;

public class MapSectorChangeEvent extends EventObject
{
	public CRect Sector = null;

	public MapSectorChangeEvent(Object Source, CRect Sector)
	{
		super(Source);
		this.Sector = Sector;
	}
}
