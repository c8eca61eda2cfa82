// Stand-in for the map viewer host's container interface (package RIS_View): what a plug-in module may ask of the viewer.
package RIS_View;

import java.awt.Frame;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JComponent;

import org.w3c.dom.Document;

public interface IModuleContainer
{
	/** Result of an overlap test; the module keeps a reference only. */
	public static class CBlendResult
	{
	}

	public void addContainerExitEventListener(ContainerExitEventListener Listener);
	public void addMapPaintEventListener(MapPaintEventListener Listener);
	public void addMapSectorChangeEventListener(MapSectorChangeEventListener Listener);

	/** URL of the folder the module's classes were loaded from. */
	public URL getCodeBase();
	public CUIScaler getUIScaler();
	public Frame getToplevelFrame();
	public JComponent getMapComponent();
	public void repaintNow();

	public IExternTool getActiveTool();
	public void setActiveTool(IExternTool Tool);
	public void updateCursor(IExternTool Tool);

	/** The Idx-th Sep-separated field of Text, or "". */
	public String getTag(int Idx, String Text, char Sep);
	public TreeLayerInfo getExistentLayers();
	public CLayerInfo getLayerInfo(String MapService, String Name);
	/** A geo service's property, "" when missing. */
	public String getGeoServiceProperty(String GeoService, String Key);
	public IExternModule getExternModule(String Name);
	public boolean isDiagMode();

	/** Sends a request to a geo service: Query as URL parameters, or PostXml as body. */
	public InputStream GeoAlphaData(String GeoService, String Query, String PostXml);
	/** Parses without namespace awareness; null on failure. */
	public Document Xml2Dom(InputStream Stream);

	/** The selected feature: Object[10] (5 attributes, 6 geometry, 7 id name, 8 id value, 9 layer) or null. */
	public Object[] getSelectedFeature();
	public void selectFeature(CRect Box);
	/** Every feature of Layer meeting Box, as getSelectedFeature gives them. */
	public Object[][] getFeatures(CLayerInfo Layer, CRect Box);
	public void zoomTo(CRect Box);
	public CRect getMapSector();
	public int getMapEPSG();
}
