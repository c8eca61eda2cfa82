// Stand-in for the map viewer host's paint listener (package RIS_View).
package RIS_View;

public interface MapPaintEventListener
{
	public void OnMapPaint(MapPaintEvent evt);
}
