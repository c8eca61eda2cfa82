/*
 * Implements a map-digitizing module that plugs into a module container. The constructor builds
 * three map tools, the tools panel with its dialog, and an optional sticky-move setting. getMenu
 * checks the load right and creates the two radio menu items. onInitialUpdate, which relies on
 * those items, restores the per-user settings, fills the edit-layer combo box and only then
 * registers the paint and sector listeners that forward map events to the tools panel. OnLocalInit
 * does the same restore for layers whose service starts with '!'. Helpers turn shapes into WKT or
 * GML, mask XML text and open URLs.
 */
package WelvaTo;

import ModBlend.CBlender;

import RIS_View.CGeoShape;
import RIS_View.CLayerInfo;
import RIS_View.CLine;
import RIS_View.CMouseTextExtension;
import RIS_View.CPoint;
import RIS_View.CPolygon;
import RIS_View.CRect;
import RIS_View.CStringBox;
import RIS_View.ContainerExitEventListener;
import RIS_View.IExternModule;
import RIS_View.IExternTool;
import RIS_View.IModuleContainer;
import RIS_View.ISecurity;
import RIS_View.MapPaintEvent;
import RIS_View.MapPaintEventListener;
import RIS_View.MapSectorChangeEvent;
import RIS_View.MapSectorChangeEventListener;
import RIS_View.ModFeatureInfo;
import RIS_View.TreeLayerInfo;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

public class CWelvaTo implements IExternModule, MapPaintEventListener, MapSectorChangeEventListener, ContainerExitEventListener {

	/**
	 * Host container given to the constructor; it is also cast to ISecurity for right checks and
	 * per-user properties.
	 */
	private IModuleContainer Mod = null;
	/**
	 * Becomes true only in getMenu after the load-right check passes, and gates saving in
	 * OnContainerExit.
	 */
	private boolean UserAuth = false;
	private boolean Beginner = false;
	/**
	 * Drives dialog visibility in ShowToolsDlg; SetBoxProperties can clear it from saved settings
	 * before the dialog is first shown.
	 */
	private boolean ShowTools = true;
	/**
	 * Replaced in InitRestore by a "ris" folder under the user's home directory.
	 */
	private String BasePath = "C:\\";
	private JMenuItem ItemShowExpert = null;
	private JMenuItem ItemShowBeginner = null;
	private CToolsPanel ToolsPanel = null;
	protected CDlgDigiFrame ToolsDlg = null;
	protected CDigiTool ToolSelect = null;
	protected CDigiTool ToolDigi = null;
	protected CDigiTool ToolMove = null;
	protected CMouseTextExtension MouseTextExt = null;
	/**
	 * Stays 0 unless the StickyMove property holds a positive integer.
	 */
	protected int MinMove = 0;
	public static final String DigiVersion = "Version 4.3";
	public static final String NameDigiTool = "SIRISWebEdit";
	public static final String LoadDigiTool = "Start Digi-Modul";
	public static final String BeginnerMode = "BeginnerDefault";
	/**
	 * The three tool IDs are passed to the CDigiTool instances for select, digitize and move.
	 */
	public static final String TOOL_SELECT = "d26d067c-57bd-4468-bea9-b4ce512dfb84";
	public static final String TOOL_DIGI = "d41571be-b9fe-4fcc-a02b-6c8f599bff70";
	public static final String TOOL_CONT = "d5f17b8e-08a6-44e2-a634-c5ec0cb28a04";

	public CWelvaTo(IModuleContainer mod)
	{
		try
		{
			Mod = mod;
			Mod.addContainerExitEventListener(this);
			ToolSelect = new CDigiTool(this, TOOL_SELECT,
				Toolkit.getDefaultToolkit().createCustomCursor(new ImageIcon(CWelvaTo.class.getResource("res_crs_sel.gif")).getImage(),
				new Point(5, 5), "SelectCursor"));
			ToolDigi = new CDigiTool(this, TOOL_DIGI,
				Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			ToolMove = new CDigiTool(this, TOOL_CONT,
				Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			ToolsPanel = new CToolsPanel(this);
			ToolsDlg = new CDlgDigiFrame(this, NameDigiTool);
			ToolsDlg.AddToolsPanel(ToolsPanel);
			MouseTextExt = new CMouseTextExtension();
			// The properties file is read from the container's code base with caching off. Any
			// failure, such as a missing file or a non-numeric value, is swallowed and leaves
			// MinMove at 0, so the module still starts.
			try
			{
				URL Resource = new URL(GetMod().getCodeBase() + "mod_digi.properties");
				URLConnection Connection = Resource.openConnection();
				Connection.setUseCaches(false);
				InputStream PropStream = Connection.getInputStream();
				Properties DigiProps = new Properties();
				DigiProps.load(PropStream);
				String Sticky = DigiProps.getProperty("StickyMove");
				PropStream.close();
				if (Sticky != null)
				{
					int StickyVal = Integer.parseInt(Sticky);
					// For example, StickyMove=3 gives MinMove 3, while 0 or -2 leave it at 0.
					if (StickyVal > 0) MinMove = StickyVal;
				}
			}
			catch (Throwable e)
			{
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void OnContainerExit(EventObject evt) {
		// Settings are written back only for a user who passed the right check in getMenu.
		if (UserAuth) {
			ToolsPanel.SaveEditShape();
			ToolsPanel.SaveDigiProps();
		}
	}

	public String getModuleID() {
		return "WelvaTo";
	}

	public void enableModule(boolean enable) {
	}

	/**
	 * A '!' prefix marks a local service: "!work" is local, while "work", "" and null are not.
	 */
	public boolean IsLocalLayer(String Service)
	{
		if (Service != null) return Service.startsWith("!");
		return false;
	}

	/**
	 * Matches the combo box's selected layer by exact Name and MapService; any null value or an
	 * empty selection gives false.
	 */
	public boolean IsActiveLayer(String MapService, String Name)
	{
		Object Selected;
		CLayerInfo Active = null;
		JComboBox EditLayers = ToolsPanel.GetEditLayers();
		if (EditLayers != null)
			if ((Selected = EditLayers.getSelectedItem()) != null) Active = (CLayerInfo)Selected;
		if ((Active != null) && (MapService != null) && (Name != null))
			if ((Active.Name.compareTo(Name) == 0) &&
					(Active.MapService.compareTo(MapService) == 0)) return true;
		return false;
	}

	/**
	 * Replaces any entries with the same Name and MapService and inserts the layer in
	 * case-insensitive Text order. The loop runs backwards so each removal does not shift entries
	 * not yet visited. If a removed entry was the selection, the selection is cleared first and
	 * restored on the new item afterwards.
	 */
	public void AppendEditLayer(CLayerInfo Layer)
	{
		try
		{
			boolean SetSelected = false;
			JComboBox EditLayers = ToolsPanel.GetEditLayers();
			int ItemCount;
			if ((ItemCount = EditLayers.getItemCount()) > 0)
				for (int idx = ItemCount - 1; idx >= 0; --idx)
				{
					CLayerInfo Item = (CLayerInfo)EditLayers.getItemAt(idx);
					if ((Layer.Name.compareTo(Item.Name) == 0) &&
							(Layer.MapService.compareTo(Item.MapService) == 0))
					{
						if ((SetSelected == false) && EditLayers.getSelectedItem() == Item)
						{
							SetSelected = true;
							EditLayers.setSelectedItem(null);
						}
						EditLayers.removeItem(Item);
					}
				}
			int ItemPos = EditLayers.getItemCount();
			for (int idx = 0; idx < ItemPos; ++idx)
			{
				CLayerInfo Item = (CLayerInfo)EditLayers.getItemAt(idx);
				// Inserts before the first item whose Text is not smaller. With items "Bach" and
				// "Weg", a new "Haus" goes to index 1, and a text after every item goes to the
				// end.
				if (Layer.Text.compareToIgnoreCase(Item.Text) <= 0)
				{
					ItemPos = idx;
					break;
				}
			}
			EditLayers.insertItemAt(Layer, ItemPos);
			if (SetSelected == true)
			{
				// The combo box carries this marker name only while the reselection runs, and it
				// is reset to null right after.
				EditLayers.setName("IgnoreSelectionChange");
				EditLayers.setSelectedItem(Layer);
				EditLayers.setName(null);
			}

		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Removes every entry whose Name and MapService match, scanning backwards for the same index
	 * reason as AppendEditLayer. A null argument raises an exception that the catch only prints.
	 */
	public void RemoveFromEditLayers(String MapService, String Name) {
		try
		{
			JComboBox EditLayers = ToolsPanel.GetEditLayers();
			int ItemCount;
			if ((ItemCount = EditLayers.getItemCount()) > 0)
				for (int idx = ItemCount - 1; idx >= 0; --idx)
				{
					CLayerInfo Item = (CLayerInfo)EditLayers.getItemAt(idx);
					if ((Name.compareTo(Item.Name) == 0) &&
							(MapService.compareTo(Item.MapService) == 0))
						EditLayers.removeItem(Item);
				}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Every key is pre-filled with "" so callers can call toString without null checks. The eight
	 * user properties under "Digi" come back in the order of Keys, so Props[i] maps to the i-th
	 * entry. If the container reports an error text, all defaults are kept.
	 */
	protected Hashtable GetDigiProps()
	{
		Hashtable DigiProps = new Hashtable();
		DigiProps.put("DigiLayer", "");
		DigiProps.put("UpdateOpt", "");
		DigiProps.put("SnapOpt", "");
		DigiProps.put("Snaps", "");
		DigiProps.put("GeomChange", "");
		DigiProps.put("PropsProps", "");
		DigiProps.put("BoxProps", "");
		DigiProps.put("Beginner", "");
		try
		{
			CStringBox PropError = new CStringBox();
			String[] Keys = {	"Layer", "UpdOpt", "SnapOpt", "Snaps", "GeoChg", "Props", "Box",
				"BegMo" };
			String[] Props = ((ISecurity)Mod).ReadUserProperties("Digi", Keys, PropError);
			if (PropError.Text != null)
				System.err.println("OpenDigiSettings Error: " + PropError.Text);
			else
			{
				if (Props[0] != null) DigiProps.put("DigiLayer", Props[0]);
				if (Props[1] != null) DigiProps.put("UpdateOpt", Props[1]);
				if (Props[2] != null) DigiProps.put("SnapOpt", Props[2]);
				if (Props[3] != null) DigiProps.put("Snaps", Props[3]);
				if (Props[4] != null) DigiProps.put("GeomChange", Props[4]);
				if (Props[5] != null) DigiProps.put("PropsProps", Props[5]);
				if (Props[6] != null) DigiProps.put("BoxProps", Props[6]);
				if (Props[7] != null) DigiProps.put("Beginner", Props[7]);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		return DigiProps;
	}

	/**
	 * Parses a list of "service:name" entries, each closed by ';', and registers as snap layers
	 * those that are on the requested side (local or not) and known to the container. Text after
	 * the last ';' is ignored. Returns true when at least one layer was added.
	 */
	private boolean InitSnaps(String Snaps, boolean ForLocal)	// true: lokal
	{
		int pos = -1, end, Count = 0;
		if (Snaps.length() > 0)
			while ((end = Snaps.indexOf(';', ++pos)) > 0)
			{
				String Layer = Snaps.substring(pos, end);
				String MapSvc = Mod.getTag(0, Layer, ':');
				String Name = Mod.getTag(1, Layer, ':');
				CLayerInfo SnapInfo;
				if (ForLocal ? IsLocalLayer(MapSvc) : !IsLocalLayer(MapSvc))
				{
					if ((SnapInfo = Mod.getLayerInfo(MapSvc, Name)) != null)
					{
						ToolsPanel.SnapState.SnapSelLayers.put(Layer, SnapInfo);
						++Count;
					}
				}
				pos = end;
			}
		return (Count > 0);
	}

	private void InitRestore(CLayerInfo SelectLayer, Hashtable DigiProps)
	{
		String UserHome = System.getProperty("user.home", "");
		if (UserHome.length() > 0)
		{
			// The separator is whichever of '/' and '\' appears last in the home path.
			// "C:\Users\k" gives "C:\Users\k\ris\", and "/home/k" gives "/home/k/ris/".
			int lastSlash = UserHome.lastIndexOf('/');
			int lastBackslash = UserHome.lastIndexOf('\\');
			char sep = (lastBackslash > lastSlash) ? '\\' : '/';
			String Path = UserHome + sep + "ris" + sep;
			File Dir = new File(Path);
			if (!Dir.exists()) Dir.mkdir();
			BasePath = Path;
		}
		// The saved edit shape is restored at once, but layer selection and property setup wait
		// for the Swing event thread. With a null SelectLayer, that deferred step is skipped
		// entirely.
		final Hashtable InitProps = ToolsPanel.RestoreEditShape();
		CSyncInfo SyncInfo = ToolsPanel.GetSyncInfo();
		if (DigiProps.get("GeomChange").toString().compareToIgnoreCase("true") == 0)
			SyncInfo.GeometryChanged = true;
		if (SelectLayer != null)
			SwingUtilities.invokeLater(new Runnable()
			{

				public void run()
				{
					JComboBox EditLayers = ToolsPanel.GetEditLayers();
					if (EditLayers != null) EditLayers.setSelectedItem(SelectLayer);
					Object[][] PropsData = new Object[0][2];
					boolean UpdateOption = ToolsPanel.IsUpdateOption();
					if (UpdateOption && (ToolsPanel.UpdateInfo != null))
					{
						// Entries 7 and 8 of UpdateInfo hold the GeoID field name and value. A
						// leading '#' is dropped, so "#GID" becomes "GID", and both are copied
						// into SyncInfo, which then switches to update mode.
						String GeoIDName = (String)ToolsPanel.UpdateInfo[7];
						String GeoIDValue = (String)ToolsPanel.UpdateInfo[8];
						if (	(GeoIDName != null) && (GeoIDValue != null) &&
								(GeoIDName.length() > 0) && (GeoIDValue.length() > 0))
						{
							if (GeoIDName.charAt(0) == '#') GeoIDName = GeoIDName.substring(1);
							PropsData = new Object[1][2];
							PropsData[0][0] = (SyncInfo.GeoIDName = GeoIDName);
							PropsData[0][1] = (SyncInfo.GeoIDValue = GeoIDValue);
							SyncInfo.UpdateMode = true;
						}
					}
					// The properties panel is initialised only when there is a GeoID row or
					// restored properties to show.
					if (PropsData.length > 0 || InitProps != null)
						ToolsPanel.PropsPanel.InitPropsData(PropsData,
							UpdateOption, InitProps);
				}

			});
	}

	public void OnLocalInit()
	{
		CLayerInfo SelectLayer;
		JComboBox EditLayers;

		try
		{
			Hashtable DigiProps = GetDigiProps();
			String Service = "";
			String Name = "";
			String DigiLayer = DigiProps.get("DigiLayer").toString();
			String Snaps = DigiProps.get("Snaps").toString();
			// Local snap layers are activated only when the panel's snap option is already on. The
			// activation itself is deferred and happens only while the tools are shown.
			if ((InitSnaps(Snaps, true) == true) &&
					(ToolsPanel.IsSnapActive()))
			{
				ToolsPanel.OnSnapstateChanged();
				if (ShowTools)
					SwingUtilities.invokeLater(new Runnable()
					{

						public void run()
						{
							ToolsPanel.ActivateSnaps();
						}

					});
			}
			if (IsLocalLayer(DigiLayer))
			{
				// The saved layer must look like "service:name" with a non-empty service. For
				// "!svc:Parcels", Service is "!svc" and Name is "Parcels". InitRestore runs even
				// if no combo entry matches, in which case it receives null.
				int Split = DigiLayer.indexOf(':');
				SelectLayer = null;
				EditLayers = ToolsPanel.GetEditLayers();
				if (Split > 0)
				{
					Name = DigiLayer.substring(Split + 1);
					Service = DigiLayer.substring(0, Split);
					for (int idx = EditLayers.getItemCount() - 1; idx >= 0; --idx)
					{
						CLayerInfo Layer = (CLayerInfo) EditLayers.getItemAt(idx);
						if ((Layer.MapService.compareTo(Service) == 0) &&
								(Layer.Name.compareTo(Name) == 0))
						{
							SelectLayer = Layer;
							break;
						}
					}
					InitRestore(SelectLayer, DigiProps);
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void onInitialUpdate()
	{
		CBlender Blender;
		boolean BegMoIni;
		CLayerInfo SelectedLayer;
		JComboBox EditLayers;

		try
		{
			Hashtable DigiProps = GetDigiProps();
			String DigiLayer = DigiProps.get("DigiLayer").toString();
			String PropBegin = DigiProps.get("Beginner").toString();
			String Snaps = DigiProps.get("Snaps").toString();
			SetBoxProperties(DigiProps.get("BoxProps").toString());
			ToolsPanel.SetPropsProperties(DigiProps.get("PropsProps").toString(), ShowTools);
			// An empty Beginner property falls back to the BeginnerDefault right, which applies
			// only if it is configured and the user holds it. Otherwise only a case-insensitive
			// "true" turns beginner mode on.
			BegMoIni = false;
			if (PropBegin.isEmpty())
			{
				ISecurity Sec = (ISecurity)Mod;
				if (Sec.IsConfiguredRight(BeginnerMode))
					if (Sec.CheckUserRight(BeginnerMode)) BegMoIni = true;
			}
			else if (PropBegin.compareToIgnoreCase("true") == 0) BegMoIni = true;
			// The panel is told about the mode only when it differs from the current state, so
			// ChangeBeginnerMode is not called redundantly.
			if (Beginner != BegMoIni)
			{
				Beginner = !Beginner;
				ToolsPanel.ChangeBeginnerMode(Beginner);
			}
			// ItemShowExpert and ItemShowBeginner are created in getMenu. If getMenu has not run
			// or returned early, this call throws and the catch ends initialisation before the
			// listeners are registered.
			ItemShowExpert.setSelected(ShowTools && !Beginner);
			ItemShowBeginner.setSelected(ShowTools && Beginner);
			ShowToolsDlg();
			Blender = ToolsPanel.Blender;
			boolean ActiveSnaps = InitSnaps(Snaps, false);
			ArrayList<CLayerInfo> EditableLayers = new ArrayList<CLayerInfo>();
			SelectedLayer = null;
			TreeLayerInfo TreeLayer = Mod.getExistentLayers();
			System.out.println("ExistentLayers=" + TreeLayer.MapLayerCount);
			for (Enumeration MapSvcs = TreeLayer.MapServices.elements(); MapSvcs.hasMoreElements();)
			{
				Hashtable MapSvc = (Hashtable)MapSvcs.nextElement();
				for (Enumeration Layers = MapSvc.elements(); Layers.hasMoreElements();)
				{
					CLayerInfo ExistentLayer = (CLayerInfo)Layers.nextElement();
					if (ExistentLayer.Editable)
					{
						// The continue also skips the name check below, so a local editable layer
						// is never picked as SelectedLayer here.
						if (IsLocalLayer(ExistentLayer.QueryService) == true) continue;
						EditableLayers.add(ExistentLayer);
					}
					// The saved layer is matched against every existing layer, editable or not,
					// using the name the blender builds for it.
					if (DigiLayer.compareTo(Blender.GetMapName(ExistentLayer)) == 0)
						SelectedLayer = ExistentLayer;
				}
			}
			System.out.println("EditableLayers=" + EditableLayers.size());
			if (EditableLayers.size() > 0)
			{
				Collections.sort(EditableLayers, new Comparator<CLayerInfo>()
				{

					public int compare(CLayerInfo One, CLayerInfo Other)
					{
						return ((One.toString()).compareTo(Other.toString()));
					}

				});
				// GetEditLayers is asked a second time if the first call returns null; without a
				// combo box, the sorted layers are not added.
				EditLayers = ToolsPanel.GetEditLayers();
				if (EditLayers == null)
				{
					System.out.println("onInitialUpdate GetEditLayers second chance.");
					EditLayers = ToolsPanel.GetEditLayers();
				}
				if (EditLayers != null)
					for (CLayerInfo Item : EditableLayers)
						EditLayers.addItem(Item);
			}
			if (DigiProps.get("UpdateOpt").toString().compareToIgnoreCase("true") == 0)
				ToolsPanel.SetUpdateOption();
			if (DigiProps.get("SnapOpt").toString().compareToIgnoreCase("true") == 0)
			{
				ToolsPanel.SetSnapActive();
				// Non-local snaps are activated only when SnapOpt is "true" and InitSnaps found at
				// least one layer.
				if (ActiveSnaps == true)
				{
					ToolsPanel.OnSnapstateChanged();
					if (ShowTools)
						SwingUtilities.invokeLater(new Runnable()
						{

							public void run()
							{
								ToolsPanel.ActivateSnaps();
							}

						});
				}
			}
			if (!IsLocalLayer(DigiLayer)) InitRestore(SelectedLayer, DigiProps);
			// The listeners are added last, so map paints and sector changes reach the tools panel
			// only after initialisation has finished.
			Mod.addMapPaintEventListener(this);
			Mod.addMapSectorChangeEventListener(this);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void OnMapPaint(MapPaintEvent evt)
	{
		ToolsPanel.OnPaint(evt.g, evt.t);
	}

	public void OnMapSectorChange(MapSectorChangeEvent evt)
	{
		ToolsPanel.OnSectorChange(evt);
	}

	/**
	 * Hides the dialog and unchecks both menu items, so the next menu click shows it again.
	 */
	public void OnToolBoxClosing()
	{
		ShowTools = false;
		ItemShowExpert.setSelected(ShowTools);
		ItemShowBeginner.setSelected(ShowTools);
		ShowToolsDlg();
	}

	public void OnFeatPropsClosing()
	{
		// Closing goes ahead only if any pending table cell edit could be committed; otherwise the
		// properties stay open.
		if (ToolsPanel.PropsPanel.StopCellEditing())
			ToolsPanel.OnFeatPropsClosing();
	}

	public void OnFeatPropsLeaving()
	{
		// If an edit cannot be committed and the properties panel is not visible, the properties
		// are activated and shown again.
		if (!ToolsPanel.PropsPanel.StopCellEditing() &&
				!ToolsPanel.PropsPanel.isShowing())
		{
			ToolsPanel.SetPropsActive(true);
			ToolsPanel.OnShowProperties();
		}
	}

	public JMenu getMenu()
	{
		JMenu DigiMenu;
		JMenuItem AboutItem;
		ImageIcon ItemIcon;

		try
		{
			ISecurity Sec = (ISecurity)Mod;
			// The load right is checked only when it is configured, so an unconfigured right lets
			// every user in. A denied user gets no menu, and UserAuth stays false.
			if (Sec.IsConfiguredRight(LoadDigiTool))
				if (!Sec.CheckUserRight(LoadDigiTool))
				{
					System.err.println("CWelvaTo GetMenu: Insufficient User Rights for '" +
							Sec.getUsername() + "'.");
					return null;
				}
			UserAuth = true;
			ItemIcon = new ImageIcon(CWelvaTo.class.getResource("res_mod.gif"));
			AboutItem = new JMenuItem("Info über Digitalisiermodul ("+ NameDigiTool + ")...", ItemIcon);
			AboutItem.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					ActionAbout();
				}

			});
			ItemIcon = new ImageIcon(CWelvaTo.class.getResource("res_box.gif"));
			ItemShowExpert = new JRadioButtonMenuItem("Digitalisierdialog öffnen", ItemIcon);
			// The two radio items are not in a ButtonGroup, so a click on the selected item
			// unselects it. The listeners keep them exclusive by hand.
			ItemShowExpert.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					// From beginner mode, this click checks Expert, unchecks Beginner and switches
					// the panel mode while the dialog stays visible. Clicking an already checked
					// Expert unselects it, so (false || false) differs from ShowTools and the
					// dialog is hidden.
					boolean OrgBeginner = Beginner;
					if (Beginner)
					{
						ItemShowBeginner.setSelected(Beginner = false);
						ItemShowExpert.setSelected(true);
					}
					if (OrgBeginner != Beginner) ToolsPanel.ChangeBeginnerMode(Beginner);
					if ((ItemShowExpert.isSelected() ||
							ItemShowBeginner.isSelected()) != ShowTools)
					{
						ShowTools = !ShowTools;
						ShowToolsDlg();
					}
				}

			});
			ItemIcon = new ImageIcon(CWelvaTo.class.getResource("res_begin.gif"));
			ItemShowBeginner = new JRadioButtonMenuItem("Digitalisierdialog öffnen (für Einsteiger ÖFK)", ItemIcon);
			ItemShowBeginner.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					// This is the mirror of the expert listener. A click from expert mode switches
					// to beginner mode, and clicking the checked Beginner item hides the dialog.
					boolean OrgBeginner = Beginner;
					if (!Beginner)
					{
						ItemShowBeginner.setSelected(Beginner = true);
						ItemShowExpert.setSelected(false);
					}
					if (OrgBeginner != Beginner) ToolsPanel.ChangeBeginnerMode(Beginner);
					if ((ItemShowExpert.isSelected() ||
							ItemShowBeginner.isSelected()) != ShowTools)
					{
						ShowTools = !ShowTools;
						ShowToolsDlg();
					}
				}

			});
			DigiMenu = new JMenu("Digitalisierung");
			DigiMenu.add(AboutItem);
			DigiMenu.addSeparator();
			DigiMenu.add(ItemShowExpert);
			DigiMenu.add(ItemShowBeginner);
			Mod.getUIScaler().ScaleMenu(DigiMenu);
		}
		catch (Throwable ex)
		{
			DigiMenu = null;
			ex.printStackTrace();
		}
		return DigiMenu;
	}

	public Window onShowDetails(Object[] ModulInfo)
	{
		return null;
	}

	public void getInfoText(Object[] ModulInfo, Document TextDoc) throws Exception
	{
	}

	public void selectRectangle(ModFeatureInfo FeatureInfo)
	{
	}

	public String getFilter(int EventType, String GeoService, String Layers, CRect BBox)
	{
		return "";
	}

	public IModuleContainer GetMod()
	{
		return Mod;
	}

	public int MessageBox(String Msg)
	{
		return MessageBox(Msg, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
	}

	/**
	 * Shows a message-only dialog over the tools dialog. OptionType is not used and the result is
	 * always DEFAULT_OPTION, so callers cannot read a choice from it.
	 */
	public int MessageBox(String Msg, int MessageType, int OptionType)
	{
		JOptionPane.showMessageDialog(ToolsDlg, Msg, NameDigiTool, MessageType);
		return JOptionPane.DEFAULT_OPTION;
	}

	public void ShowToolsDlg()
	{
		ToolsDlg.setVisible(ShowTools);
		ToolsPanel.ShowPropsFrameDlg(ShowTools);
		ToolsPanel.ShowDlgHint(ShowTools);
		// On the event thread, showing the dialog checks layer visibility and snaps. Hiding it
		// releases the active tool only if it belongs to this module, then returns focus to the
		// map and repaints.
		SwingUtilities.invokeLater(new Runnable()
		{

			public void run()
			{
				if (ShowTools)
				{
					ToolsPanel.CheckDigiLayerVisible();
					ToolsPanel.CheckSnapUpdate();
				}
				else
				{
					if (GetMod().getActiveTool() instanceof CDigiTool)
						GetMod().setActiveTool(null);
					GetMod().getMapComponent().requestFocus();
					GetMod().repaintNow();
				}
			}
		});
	}

	public String GetBasePath()
	{
		return BasePath;
	}

	public Point GetMapOrg()
	{
		try
		{
			// getLocationOnScreen throws while the map is not on screen, and (0, 0) is used
			// instead.
			return Mod.getMapComponent().getLocationOnScreen();
		}
		catch (Throwable e)
		{
			return new Point(0, 0);
		}
	}

	protected String GetWfsServiceVersion(String GeoService)
	{
		String Version = Mod.getGeoServiceProperty(GeoService, "WfsVersion");
		// An empty WfsVersion property falls back to "1.1.0".
		if (Version.length() > 0) return Version;
		return "1.1.0";
	}

	protected CPropsPanel GetPropsPanel()
	{
		return ToolsPanel.PropsPanel;
	}

	public String GetBeginnerMode()
	{
		return String.valueOf(Beginner);
	}

	/**
	 * Produces "visible,x,y", for example "true,120,80", in the format SetBoxProperties reads
	 * back. On an exception, a partial string is returned.
	 */
	public String GetBoxProperties()
	{
		String Props = "";
		try
		{
			Point Org = ToolsDlg.getLocation();
			Props += String.valueOf(ShowTools) + ',';
			Props += String.valueOf(Org.x) + ',' + String.valueOf(Org.y);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		return Props;
	}

	public void SetBoxProperties(String Props)
	{
		try
		{
			// Starts from the map's screen origin, and each empty field keeps the current value.
			// Any non-empty first field other than a case-insensitive "true" hides the tools.
			Point Org = GetMapOrg();
			Dimension DlgSize = ToolsDlg.getSize();
			Dimension ScreenSize = new Dimension(Toolkit.getDefaultToolkit().getScreenSize());

			if (Props != null)
			{
				String Prop;
				if ((Prop = Mod.getTag(0, Props, ',')).length() > 0)
					if (Boolean.parseBoolean(Prop) == false) ShowTools = false;
				if ((Prop = Mod.getTag(1, Props, ',')).length() > 0)
					Org.x = Integer.parseInt(Prop);
				if ((Prop = Mod.getTag(2, Props, ',')).length() > 0)
					Org.y = Integer.parseInt(Prop);
			}
			// Clamps the dialog onto the screen. With a 1920-pixel-wide screen and a
			// 400-pixel-wide dialog, x=1800 becomes 1520 and x=-10 becomes 0. A non-numeric
			// coordinate throws before setLocation, leaving the dialog where it was.
			if (Org.x < 0) Org.x = 0;
			if (Org.x > ScreenSize.width - DlgSize.width)
				Org.x = ScreenSize.width - DlgSize.width;
			if (Org.y < 0) Org.y = 0;
			if (Org.y > ScreenSize.height - DlgSize.height)
				Org.y = ScreenSize.height - DlgSize.height;
			ToolsDlg.setLocation(Org);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public static String XmlMask(String Org)
	{
		// '&' is replaced first so the entities added by the next steps are not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c". Quotes are left unchanged.
		String Masked = Org.replace("&", "&amp;");
		Masked = Masked.replace("<", "&lt;");
		Masked = Masked.replace(">", "&gt;");
		return Masked;
	}

	public static String Utf8Encode(String IsoStr)
	{
		String Utf8Str = "";
		try
		{
			// The UTF-8 bytes are decoded again with the platform default charset. The replacement
			// table below is used only if the UTF-8 charset is unavailable.
			Utf8Str = new String(IsoStr.getBytes("utf-8"));
		}
		catch(UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
			Utf8Str = IsoStr;
			Utf8Str = Utf8Str.replaceAll("ä", "Ã¤");
			Utf8Str = Utf8Str.replaceAll("Ä", "Ã„");
			Utf8Str = Utf8Str.replaceAll("ö", "Ã¶");
			Utf8Str = Utf8Str.replaceAll("Ö", "Ã–");
			Utf8Str = Utf8Str.replaceAll("ü", "Ã¼");
			Utf8Str = Utf8Str.replaceAll("Ü", "Ãœ");
			Utf8Str = Utf8Str.replaceAll("ß", "ÃŸ");
		}
		return Utf8Str;
	}

	/**
	 * The caller owns the returned stream and must close it. Any failure returns null after
	 * printing the URL, and a plain FileNotFoundException skips the stack trace.
	 */
	public InputStream UrlStream(String Url)
	{
		try
		{
			URL Resource = new URL(Url);
			URLConnection Connection = Resource.openConnection();
			Connection.setUseCaches(false);
			return Connection.getInputStream();
		}
		catch (MalformedURLException me)
		{
			me.printStackTrace();
		}
		catch (IOException ioe)
		{
			if (!(ioe instanceof FileNotFoundException)) ioe.printStackTrace();
		}
		System.err.println("URL Verbindungs-Fehler: " + Url);
		return null;
	}

	/**
	 * Appends "(x y,x y)" and removes the trailing comma only when there are points, so an empty
	 * list gives "()". X {1,2} and Y {3,4} give "(1.0 3.0,2.0 4.0)", or "(3.0 1.0,4.0 2.0)" with
	 * FlipAxis. ListY must be at least as long as ListX.
	 */
	protected void MakePosList(StringBuilder Builder, double[] ListX, double[] ListY, boolean FlipAxis)
	{
		Builder.append("(");
		if (FlipAxis)
			for (int idx = 0, len = ListX.length; idx < len; ++idx)
			{
				Builder.append(ListY[idx]);
				Builder.append(" ");
				Builder.append(ListX[idx]);
				Builder.append(",");
			}
		else
			for (int idx = 0, len = ListX.length; idx < len; ++idx)
			{
				Builder.append(ListX[idx]);
				Builder.append(" ");
				Builder.append(ListY[idx]);
				Builder.append(",");
			}
		if (ListX.length > 0) Builder.setLength(Builder.length() - 1);
		Builder.append(")");
	}

	/**
	 * Builds one WKT part per non-empty kind (polygons, lines, points). A single part is returned
	 * as is, several are wrapped in GEOMETRYCOLLECTION, and an empty shape or an exception yields
	 * null.
	 */
	public String MakeGeoWkt(CGeoShape GeoShape, boolean FlipAxis, boolean SinglePoint)
	{
		try
		{
			ArrayList Builders = new ArrayList();
			int cnt;
			if ((cnt = GeoShape.Shapes.size()) > 0)
			{
				StringBuilder Wkt = new StringBuilder();
				Wkt.append("MULTIPOLYGON(");
				for (int idx = 0; idx < cnt; ++idx)
				{
					CPolygon Polygon = (CPolygon)GeoShape.Shapes.get(idx);
					if (idx > 0) Wkt.append(",");
					// Each polygon puts its exterior ring and then each interior ring inside one
					// pair of parentheses, so a single square gives "MULTIPOLYGON(((x y,...)))".
					Wkt.append("(");
					MakePosList(Wkt, Polygon.ExternX, Polygon.ExternY, FlipAxis);
					if ((Polygon.InternX != null) &&
							(Polygon.InternY != null))
						for (int rng = 0; rng < Polygon.InternX.length; ++rng)
						{
							Wkt.append(",");
							MakePosList(Wkt, Polygon.InternX[rng], Polygon.InternY[rng],
								FlipAxis);
						}
					Wkt.append(")");
				}
				Wkt.append(")");
				Builders.add(Wkt);
			}
			if ((cnt = GeoShape.Lines.size()) > 0)
			{
				StringBuilder Wkt = new StringBuilder();
				Wkt.append("MULTILINESTRING(");
				for (int idx = 0; idx < cnt; ++idx)
				{
					CLine Line = (CLine)GeoShape.Lines.get(idx);
					if (idx > 0) Wkt.append(",");
					MakePosList(Wkt, Line.PosX, Line.PosY, FlipAxis);
				}
				Wkt.append(")");
				Builders.add(Wkt);
			}
			if ((cnt = GeoShape.Points.size()) > 0)
			{
				StringBuilder Wkt = new StringBuilder();
				// Only with SinglePoint and exactly one point is POINT used; two points, or
				// SinglePoint off, give MULTIPOINT. A shape with one polygon and two points
				// returns "GEOMETRYCOLLECTION(MULTIPOLYGON(...),MULTIPOINT(...))".
				if (SinglePoint && cnt <= 1)
					Wkt.append("POINT(");
				else
					Wkt.append("MULTIPOINT(");
				for (int idx = 0; idx < cnt; ++idx)
				{
					CPoint Point = (CPoint)GeoShape.Points.get(idx);
					if (idx > 0) Wkt.append(",");
					if (FlipAxis)
					{
						Wkt.append(Point.PosY);
						Wkt.append(" ");
						Wkt.append(Point.PosX);
					}
					else
					{
						Wkt.append(Point.PosX);
						Wkt.append(" ");
						Wkt.append(Point.PosY);
					}
				}
				Wkt.append(")");
				Builders.add(Wkt);
			}
			int size = Builders.size();
			if (size == 1)
				return Builders.get(0).toString();
			else if (size > 1)
			{
				StringBuilder Collect = new StringBuilder();
				Collect.append("GEOMETRYCOLLECTION(");
				for (cnt = 0; cnt < size; ++cnt)
				{
					if (cnt > 0) Collect.append(",");
					Collect.append(Builders.get(cnt));
				}
				Collect.append(")");
				return Collect.toString();
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	protected void MakeGmlPosList(StringBuilder Builder, double[] ListX, double[] ListY, boolean FlipAxis)
	{
		// Writes "<gml:posList>x y x y</gml:posList>", with FlipAxis "y x y x".
		Builder.append("<gml:posList>");
		for (int idx = 0, len = ListX.length; idx < len; ++idx)
		{
			// A space goes only between pairs, so X {1,2} and Y {3,4} give "1.0 3.0 2.0 4.0" with
			// no trailing space.
			if (idx > 0) Builder.append(" ");
			Builder.append(FlipAxis ? ListY[idx] : ListX[idx]);
			Builder.append(" ");
			Builder.append(FlipAxis ? ListX[idx] : ListY[idx]);
		}
		Builder.append("</gml:posList>");
	}

	public String MakeGeoGml(CGeoShape GeoShape, boolean FlipAxis, boolean SinglePoint)
	{
		try
		{
			// GML 3.1.1 in the same forms as MakeGeoWkt: MultiSurface, MultiCurve, Point or
			// MultiPoint, several kinds wrapped in MultiGeometry.
			String Srs = " srsName=\"EPSG:" + GeoShape.EPSG_CRS + "\"";
			ArrayList Builders = new ArrayList();
			int cnt;
			if ((cnt = GeoShape.Shapes.size()) > 0)
			{
				StringBuilder Gml = new StringBuilder();
				Gml.append("<gml:MultiSurface" + Srs + ">");
				for (int idx = 0; idx < cnt; ++idx)
				{
					CPolygon Polygon = (CPolygon)GeoShape.Shapes.get(idx);
					Gml.append("<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing>");
					MakeGmlPosList(Gml, Polygon.ExternX, Polygon.ExternY, FlipAxis);
					Gml.append("</gml:LinearRing></gml:exterior>");
					if ((Polygon.InternX != null) && (Polygon.InternY != null))
						for (int rng = 0; rng < Polygon.InternX.length; ++rng)
						{
							Gml.append("<gml:interior><gml:LinearRing>");
							MakeGmlPosList(Gml, Polygon.InternX[rng], Polygon.InternY[rng], FlipAxis);
							Gml.append("</gml:LinearRing></gml:interior>");
						}
					Gml.append("</gml:Polygon></gml:surfaceMember>");
				}
				Gml.append("</gml:MultiSurface>");
				Builders.add(Gml);
			}
			if ((cnt = GeoShape.Lines.size()) > 0)
			{
				StringBuilder Gml = new StringBuilder();
				Gml.append("<gml:MultiCurve" + Srs + ">");
				for (int idx = 0; idx < cnt; ++idx)
				{
					CLine Line = (CLine)GeoShape.Lines.get(idx);
					Gml.append("<gml:curveMember><gml:LineString>");
					MakeGmlPosList(Gml, Line.PosX, Line.PosY, FlipAxis);
					Gml.append("</gml:LineString></gml:curveMember>");
				}
				Gml.append("</gml:MultiCurve>");
				Builders.add(Gml);
			}
			if ((cnt = GeoShape.Points.size()) > 0)
			{
				StringBuilder Gml = new StringBuilder();
				boolean Single = SinglePoint && cnt <= 1;
				if (!Single) Gml.append("<gml:MultiPoint" + Srs + ">");
				for (int idx = 0; idx < cnt; ++idx)
				{
					CPoint Point = (CPoint)GeoShape.Points.get(idx);
					// A single point is written as a bare gml:Point carrying the srsName;
					// otherwise each point is wrapped in a pointMember inside MultiPoint.
					Gml.append(Single ? "<gml:Point" + Srs + "><gml:pos>" : "<gml:pointMember><gml:Point><gml:pos>");
					Gml.append(FlipAxis ? Point.PosY : Point.PosX);
					Gml.append(" ");
					Gml.append(FlipAxis ? Point.PosX : Point.PosY);
					Gml.append(Single ? "</gml:pos></gml:Point>" : "</gml:pos></gml:Point></gml:pointMember>");
				}
				if (!Single) Gml.append("</gml:MultiPoint>");
				Builders.add(Gml);
			}
			int size = Builders.size();
			// As in MakeGeoWkt, one part is returned directly and several are wrapped as
			// geometryMembers. An empty shape or an exception returns null.
			if (size == 1)
				return Builders.get(0).toString();
			else if (size > 1)
			{
				StringBuilder Collect = new StringBuilder();
				Collect.append("<gml:MultiGeometry" + Srs + ">");
				for (cnt = 0; cnt < size; ++cnt)
					Collect.append("<gml:geometryMember>" + Builders.get(cnt) + "</gml:geometryMember>");
				Collect.append("</gml:MultiGeometry>");
				return Collect.toString();
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	public void ShowUrl(String Url)
	{
		try
		{
			// Opens the URL in the system browser. An unsupported desktop or a malformed URI is
			// only printed.
			Desktop.getDesktop().browse(new URI(Url));
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetToolDeselected(String NewActiveToolID)
	{
		// Passes the ID of the tool taking over to the panel, so the panel can react when one of
		// its tools is replaced.
		ToolsPanel.SetToolDeselected(NewActiveToolID);
	}

	public void OnToolKeyTyped(IExternTool Tool, KeyEvent e)
	{
		ToolsPanel.OnToolKeyTyped(Tool, e);
	}

	public void ActionAbout()
	{
		// Shows the about dialog titled with the module name, owned by this module.
		CDlgAbout DlgAbout = new CDlgAbout(this, "Info über " + NameDigiTool);
		DlgAbout.setVisible(true);
	}

}
