// Stand-in for the map viewer host's sector change listener (package RIS_View).
package RIS_View;

public interface MapSectorChangeEventListener
{
	public void OnMapSectorChange(MapSectorChangeEvent evt);
}
