// Stand-in for the map viewer host's layer description (package RIS_View).
package RIS_View;

public class CLayerInfo
{
	/** Feature type name of the layer. */
	public String Name = "";
	public String MapService = "";
	/** Geo service name, key of the service properties and of GeoAlphaData. */
	public String QueryService = "";
	public String Text = "";
	/** Bits 0x10 area, 0x08 line, 0x04 point. */
	public int Type = 0;
	public boolean Editable = false;
	public boolean Visible = true;

	public String toString()
	{
		return Text;
	}
}
