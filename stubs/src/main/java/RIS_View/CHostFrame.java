// Stand-in for the map viewer host program (package RIS_View): one frame with a menu bar and a map,
// the plug-in module loaded by class name. It implements what the module asks of its container
// (IModuleContainer), of the user's rights and settings (ISecurity) and of SQL (SqlSet.ISqlSet),
// all from one settings file (stubs/host.properties, or the path in -Dwelvato.host.settings).
package RIS_View;

import SqlSet.ISqlSet;
import SqlSet.InfoBox;
import SqlSet.SetBox;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

public class CHostFrame extends JFrame implements IModuleContainer, ISecurity, ISqlSet
{
	private final Properties Settings;
	private final File BaseDir;
	private final ArrayList<CLayerInfo> Layers = new ArrayList<CLayerInfo>();
	private final HashMap<CLayerInfo, String> IdFields = new HashMap<CLayerInfo, String>();
	private final HashMap<String, IExternModule> Modules = new HashMap<String, IExternModule>();
	private final ArrayList<ContainerExitEventListener> ExitListeners = new ArrayList<ContainerExitEventListener>();
	private final ArrayList<MapPaintEventListener> PaintListeners = new ArrayList<MapPaintEventListener>();
	private final ArrayList<MapSectorChangeEventListener> SectorListeners = new ArrayList<MapSectorChangeEventListener>();
	private final CFeatureStore Store;
	private final CMapView Map;
	private final CUIScaler Scaler;
	private Class<?> ModuleClass;
	private IExternModule Module;
	private IExternTool ActiveTool = null;
	private Object[] Selected = null;

	/** Builds the host from its settings; relative paths in them are read against BaseDir. */
	public CHostFrame(Properties Settings, File BaseDir) throws Exception
	{
		super("Kartenviewer (Stand-in)");
		this.Settings = Settings;
		this.BaseDir = BaseDir;
		Scaler = new CUIScaler(Double.parseDouble(Settings.getProperty("UIScale", "1")));
		for (int idx = 1; Settings.getProperty("Layer." + idx + ".Name") != null; idx++)
		{
			String Key = "Layer." + idx + ".";
			CLayerInfo Layer = new CLayerInfo();
			Layer.Name = Settings.getProperty(Key + "Name");
			Layer.MapService = Settings.getProperty(Key + "MapService");
			Layer.QueryService = Settings.getProperty(Key + "QueryService");
			Layer.Text = Settings.getProperty(Key + "Text");
			Layer.Type = Integer.parseInt(Settings.getProperty(Key + "Type"));
			Layer.Editable = Boolean.parseBoolean(Settings.getProperty(Key + "Editable", "false"));
			Layer.Visible = Boolean.parseBoolean(Settings.getProperty(Key + "Visible", "true"));
			IdFields.put(Layer, Settings.getProperty(Key + "IdField", "GMLID"));
			Layers.add(Layer);
		}
		Store = new CFeatureStore(Settings, PathOf("Store.Seed"), PathOf("Store.File"));
		String Script = Settings.getProperty("Sql.Script");
		if (Script != null)
			try (Connection Conn = DriverManager.getConnection(Settings.getProperty("Sql.StdConnect"), "sa", "");
				Statement Stmt = Conn.createStatement())
			{
				for (String Sql : new String(Files.readAllBytes(PathOf("Sql.Script").toPath()), StandardCharsets.UTF_8).split(";"))
					if (Sql.trim().length() > 0) Stmt.execute(Sql);
			}
		Modules.put(Settings.getProperty("TabsModule", "Tabs"), new CTabsModule());

		double[] Extent = Arrays.stream(Settings.getProperty("Map.Extent").split(",")).mapToDouble(Double::parseDouble).toArray();
		Map = new CMapView(this, new CRect(Extent[0], Extent[1], Extent[2], Extent[3]));
		Map.setPreferredSize(new Dimension(800, 600));
		Map.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent e)
			{
				if (ActiveTool != null) ActiveTool.onKeyTyped(e);
			}
		});
		Map.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				Map.requestFocusInWindow();
			}
		});
		getContentPane().add(Map, BorderLayout.CENTER);
		setJMenuBar(new JMenuBar());
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				FireExit();
				System.exit(0);
			}
		});
		pack();
	}

	private File PathOf(String Key)
	{
		String Path = Settings.getProperty(Key);
		if (Path == null) return null;
		File PathFile = new File(Path);
		return PathFile.isAbsolute() ? PathFile : new File(BaseDir, Path);
	}

	/** Loads the module by class name as the viewer does: getMenu, onInitialUpdate, the local layers, OnLocalInit. */
	public IExternModule LoadModule(String ClassName) throws Exception
	{
		ModuleClass = Class.forName(ClassName);
		Module = (IExternModule)ModuleClass.getConstructor(IModuleContainer.class).newInstance(this);
		JMenu Menu = Module.getMenu();
		if (Menu != null) getJMenuBar().add(Menu);
		Module.onInitialUpdate();
		for (CLayerInfo Layer : Layers)
			if (Layer.Editable && Layer.QueryService.startsWith("!"))
				ModuleClass.getMethod("AppendEditLayer", CLayerInfo.class).invoke(Module, Layer);
		ModuleClass.getMethod("OnLocalInit").invoke(Module);
		getJMenuBar().revalidate();
		return Module;
	}

	/** Tells the exit listeners that the viewer closes. */
	public void FireExit()
	{
		for (ContainerExitEventListener Listener : new ArrayList<ContainerExitEventListener>(ExitListeners))
			Listener.OnContainerExit(new EventObject(this));
	}

	void FirePaint(Graphics g, AffineTransform t)
	{
		for (MapPaintEventListener Listener : PaintListeners) Listener.OnMapPaint(new MapPaintEvent(this, g, t));
	}

	void FireSectorChange(CRect Sector)
	{
		for (MapSectorChangeEventListener Listener : SectorListeners) Listener.OnMapSectorChange(new MapSectorChangeEvent(this, Sector));
	}

	public CFeatureStore GetStore()
	{
		return Store;
	}

	public ArrayList<CLayerInfo> GetLayers()
	{
		return Layers;
	}

	public static void main(String[] Args) throws Exception
	{
		File SettingsFile = new File(System.getProperty("welvato.host.settings", "stubs/host.properties"));
		Properties Settings = new Properties();
		try (InputStreamReader Reader = new InputStreamReader(new FileInputStream(SettingsFile), StandardCharsets.UTF_8))
		{
			Settings.load(Reader);
		}
		final CHostFrame Host = new CHostFrame(Settings, SettingsFile.getAbsoluteFile().getParentFile());
		SwingUtilities.invokeAndWait(() ->
		{
			Host.setVisible(true);
			try
			{
				Host.LoadModule(Settings.getProperty("Module.Class", "WelvaTo.CWelvaTo"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
	}

	//===========================================
	// IModuleContainer
	//===========================================

	public void addContainerExitEventListener(ContainerExitEventListener Listener) { ExitListeners.add(Listener); }
	public void addMapPaintEventListener(MapPaintEventListener Listener) { PaintListeners.add(Listener); }
	public void addMapSectorChangeEventListener(MapSectorChangeEventListener Listener) { SectorListeners.add(Listener); }

	public URL getCodeBase()
	{
		try
		{
			return new URL(ModuleClass.getResource(ModuleClass.getSimpleName() + ".class"), ".");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public CUIScaler getUIScaler() { return Scaler; }
	public Frame getToplevelFrame() { return this; }
	public JComponent getMapComponent() { return Map; }

	public void repaintNow()
	{
		Map.repaint();
	}

	public IExternTool getActiveTool() { return ActiveTool; }

	public void setActiveTool(IExternTool Tool)
	{
		IExternTool Previous = ActiveTool;
		ActiveTool = Tool;
		updateCursor(Tool);
		if (Previous != null && Previous != Tool) Previous.setDeselected((Tool != null) ? Tool.getToolID() : null);
	}

	public void updateCursor(IExternTool Tool)
	{
		if (Tool == ActiveTool) Map.setCursor((Tool != null) ? Tool.getToolCursor() : Cursor.getDefaultCursor());
	}

	public String getTag(int Idx, String Text, char Sep)
	{
		String[] Fields = Text.split(java.util.regex.Pattern.quote(String.valueOf(Sep)), -1);
		return (Idx >= 0 && Idx < Fields.length) ? Fields[Idx] : "";
	}

	public TreeLayerInfo getExistentLayers()
	{
		TreeLayerInfo Tree = new TreeLayerInfo();
		for (CLayerInfo Layer : Layers)
		{
			Hashtable Service = (Hashtable)Tree.MapServices.get(Layer.MapService);
			if (Service == null) Tree.MapServices.put(Layer.MapService, Service = new Hashtable());
			Service.put(Layer.Name, Layer);
			Tree.MapLayerCount++;
		}
		return Tree;
	}

	public CLayerInfo getLayerInfo(String MapService, String Name)
	{
		for (CLayerInfo Layer : Layers)
			if (Layer.MapService.equals(MapService) && Layer.Name.equals(Name)) return Layer;
		return null;
	}

	/** As the viewer hands them over: the UTF-8 bytes of the service configuration read as ISO-8859-1. */
	public String getGeoServiceProperty(String GeoService, String Key)
	{
		String Value = Settings.getProperty("Service." + GeoService + "." + Key, "");
		return new String(Value.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	public IExternModule getExternModule(String Name) { return Modules.get(Name); }

	public boolean isDiagMode()
	{
		return Boolean.parseBoolean(Settings.getProperty("DiagMode", "false"));
	}

	public InputStream GeoAlphaData(String GeoService, String Query, String PostXml)
	{
		return Store.Request(Query, PostXml);
	}

	public Document Xml2Dom(InputStream Stream)
	{
		try
		{
			return CFeatureStore.Parse(Stream);
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	public Object[] getSelectedFeature() { return Selected; }

	public void selectFeature(CRect Box)
	{
		Selected = null;
		for (int idx = Layers.size() - 1; idx >= 0 && Selected == null; idx--)
		{
			if (!Layers.get(idx).Visible) continue;
			Object[][] Found = getFeatures(Layers.get(idx), Box);
			if (Found.length > 0) Selected = Found[Found.length - 1];
		}
		Map.repaint();
	}

	/** Every feature of Layer meeting Box (all with a null Box), as Object[10]. */
	public Object[][] getFeatures(CLayerInfo Layer, CRect Box)
	{
		ArrayList<Object[]> Result = new ArrayList<Object[]>();
		String IdField = IdFields.get(Layer);
		for (CFeatureStore.CFeature Feature : Store.GetFeatures(Layer.Name))
		{
			if (Feature.Geometry == null || (Box != null && !Meets(Feature.Geometry, Box))) continue;
			Object[] Info = new Object[10];
			ArrayList<Object[]> Values = new ArrayList<Object[]>();
			for (java.util.Map.Entry<String, String> Value : Feature.Values.entrySet())
				Values.add(new Object[] {Value.getKey(), Value.getValue()});
			Info[5] = Values.toArray(new Object[0][]);
			Info[6] = Copy(Feature.Geometry);
			Info[7] = IdField;
			Info[8] = "GMLID".equals(IdField) ? Feature.GmlId : Feature.Values.get(IdField);
			Info[9] = Layer;
			Result.add(Info);
		}
		return Result.toArray(new Object[0][]);
	}

	private static boolean Meets(CGeoShape Geometry, CRect Box)
	{
		Rectangle2D Rect = new Rectangle2D.Double(Box.Pt1X, Box.Pt1Y, Math.max(Box.Pt2X - Box.Pt1X, 1e-9), Math.max(Box.Pt2Y - Box.Pt1Y, 1e-9));
		for (Shape Item : ToShapes(Geometry))
			if (((Path2D)Item).getWindingRule() == Path2D.WIND_EVEN_ODD && new Area(Item).intersects(Rect)) return true;
		for (Object Part : Geometry.Lines)
		{
			CLine Line = (CLine)Part;
			for (int idx = 1; idx < Line.PosX.length; idx++)
				if (new Line2D.Double(Line.PosX[idx-1], Line.PosY[idx-1], Line.PosX[idx], Line.PosY[idx]).intersects(Rect)) return true;
		}
		for (Object Item : Geometry.Points)
			if (Box.Intersects(new CRect(((CPoint)Item).PosX, ((CPoint)Item).PosY, ((CPoint)Item).PosX, ((CPoint)Item).PosY))) return true;
		return false;
	}

	/** Polygons as even-odd paths with their holes, lines as open paths. */
	static List<Shape> ToShapes(CGeoShape Geometry)
	{
		ArrayList<Shape> Shapes = new ArrayList<Shape>();
		for (Object Item : Geometry.Shapes)
		{
			CPolygon Polygon = (CPolygon)Item;
			Path2D.Double Path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
			AddRing(Path, Polygon.ExternX, Polygon.ExternY, true);
			for (int ring = 0; Polygon.InternX != null && ring < Polygon.InternX.length; ring++)
				AddRing(Path, Polygon.InternX[ring], Polygon.InternY[ring], true);
			Shapes.add(Path);
		}
		for (Object Item : Geometry.Lines)
		{
			Path2D.Double Path = new Path2D.Double(Path2D.WIND_NON_ZERO);
			AddRing(Path, ((CLine)Item).PosX, ((CLine)Item).PosY, false);
			Shapes.add(Path);
		}
		return Shapes;
	}

	private static void AddRing(Path2D.Double Path, double[] PosX, double[] PosY, boolean Close)
	{
		Path.moveTo(PosX[0], PosY[0]);
		for (int idx = 1; idx < PosX.length; idx++) Path.lineTo(PosX[idx], PosY[idx]);
		if (Close) Path.closePath();
	}

	private static CGeoShape Copy(CGeoShape Geometry)
	{
		CGeoShape Copy = new CGeoShape(Geometry.EPSG_CRS);
		for (Object Item : Geometry.Shapes)
		{
			CPolygon Polygon = (CPolygon)Item;
			double[][] InX = null, InY = null;
			if (Polygon.InternX != null)
			{
				InX = new double[Polygon.InternX.length][];
				InY = new double[Polygon.InternY.length][];
				for (int ring = 0; ring < InX.length; ring++)
				{
					InX[ring] = Polygon.InternX[ring].clone();
					InY[ring] = Polygon.InternY[ring].clone();
				}
			}
			Copy.Add(new CPolygon(Polygon.ExternX.clone(), Polygon.ExternY.clone(), InX, InY));
		}
		for (Object Item : Geometry.Lines) Copy.Add(new CLine(((CLine)Item).PosX.clone(), ((CLine)Item).PosY.clone(), null));
		for (Object Item : Geometry.Points) Copy.Add(new CPoint(((CPoint)Item).PosX, ((CPoint)Item).PosY));
		return Copy;
	}

	public void zoomTo(CRect Box) { Map.ZoomTo(Box); }
	public CRect getMapSector() { return Map.GetSector(); }
	public int getMapEPSG() { return Store.GetEPSG(); }

	//===========================================
	// ISecurity
	//===========================================

	public String getUsername() { return Settings.getProperty("User.Name", ""); }

	public boolean IsConfiguredRight(String Right)
	{
		return Arrays.asList(Settings.getProperty("Rights.Configured", "").split(";")).contains(Right);
	}

	public boolean CheckUserRight(String Right)
	{
		return Arrays.asList(Settings.getProperty("Rights.Granted", "").split(";")).contains(Right);
	}

	private File UserFile()
	{
		return new File(System.getProperty("user.home"), "welvato-host-user.properties");
	}

	public String[] ReadUserProperties(String Section, String[] Keys, CStringBox Error)
	{
		String[] Values = new String[Keys.length];
		Properties User = new Properties();
		try
		{
			if (UserFile().exists())
				try (InputStream Stream = new FileInputStream(UserFile())) { User.load(Stream); }
			for (int idx = 0; idx < Keys.length; idx++) Values[idx] = User.getProperty(getUsername() + "." + Section + "." + Keys[idx]);
		}
		catch (Exception e)
		{
			Error.Text = e.toString();
		}
		return Values;
	}

	public void WriteUserProperties(String Section, String[] Keys, String[] Values, CStringBox Error)
	{
		Properties User = new Properties();
		try
		{
			if (UserFile().exists())
				try (InputStream Stream = new FileInputStream(UserFile())) { User.load(Stream); }
			for (int idx = 0; idx < Keys.length; idx++)
				User.setProperty(getUsername() + "." + Section + "." + Keys[idx], (Values[idx] != null) ? Values[idx] : "");
			UserFile().getParentFile().mkdirs();
			try (FileOutputStream Stream = new FileOutputStream(UserFile())) { User.store(Stream, "user settings of the viewer stand-in"); }
		}
		catch (Exception e)
		{
			Error.Text = e.toString();
		}
	}

	//===========================================
	// ISqlSet
	//===========================================

	public String sqlSelect(String Dsn, String Sql, SetBox Set, InfoBox Info)
	{
		String Url = Settings.getProperty("Sql." + Dsn);
		if (Url == null) return "Unbekannte Datenquelle " + Dsn;
		try (Connection Conn = DriverManager.getConnection(Url, "sa", "");
			Statement Stmt = Conn.createStatement();
			ResultSet Rows = Stmt.executeQuery(Sql))
		{
			ResultSetMetaData Meta = Rows.getMetaData();
			Object[] Names = new Object[Meta.getColumnCount()];
			for (int col = 0; col < Names.length; col++) Names[col] = Meta.getColumnLabel(col + 1);
			ArrayList<Object[]> Result = new ArrayList<Object[]>();
			while (Rows.next())
			{
				Object[] Row = new Object[Names.length];
				for (int col = 0; col < Names.length; col++) Row[col] = Rows.getObject(col + 1);
				Result.add(Row);
			}
			Set.Set = Result.toArray(new Object[0][]);
			Info.Info = new Object[][] {Names};
			return null;
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
	}
}
