// Stand-in for the map viewer host's layer tree (package RIS_View): map service name -> (layer name -> CLayerInfo).
package RIS_View;

import java.util.Hashtable;

public class TreeLayerInfo
{
	public int MapLayerCount = 0;
	public Hashtable MapServices = new Hashtable();
}
