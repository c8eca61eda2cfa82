/*
 * Edits one shape on the map for a chosen edit layer, then saves it, deletes it or exchanges it as
 * a file. Mouse events from the host's map component go to the map tool handlers. These take
 * Edit.CloneState(), change its CEditShape and hand it back with NextState, so each change becomes
 * one step in the undo history. OnPaint draws the current state, or the drag copy while dragging,
 * and keeps the transform that ToWorld and PixelSize invert. Snap features are read on a
 * background thread into CSnapState. Saves and deletes run through the IDigiExtend on a worker
 * thread, which reports through SyncState; XML exchange documents with WKT geometry carry a shape
 * to and from files and across sessions.
 */
package WelvaTo;

import ModBlend.CBlender;
import ModBlend.CDynLine;
import ModBlend.CDynPolygon;
import ModBlend.CPartRef;
import ModBlend.CPointRef;

import RIS_View.CGeoShape;
import RIS_View.CLayerInfo;
import RIS_View.CLine;
import RIS_View.CPoint;
import RIS_View.CPolygon;
import RIS_View.CRect;
import RIS_View.CStringBox;
import RIS_View.IExternTool;
import RIS_View.IModuleContainer;
import RIS_View.ISecurity;
import RIS_View.MapSectorChangeEvent;
import RIS_View.TreeLayerInfo;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Central panel of the tools dialog: shows the active panel of CMetaControls, keeps the edit state
 * with its undo/redo history, handles the map tools and hands saves on to the IDigiExtend.
 */
public class CToolsPanel extends JPanel implements IStateChangeCallback
{
 /** Placeholder layer while no edit layer is chosen; compared by reference. */
 public static final CLayerInfo NullLayer = new CLayerInfo();
 /**
  * Gives the placeholder the text that stands in for a layer title wherever ActiveLayer.Text is
  * shown, as in the layer-mismatch message of OnImportElement.
  */
 static
 { NullLayer.Text = "Kein Digitalisierthema gewählt";}

 /** Name of the file in GetBasePath() that keeps an unfinished shape between sessions. */
 public static final String EditFileName = "digi_edit.xml";
 /** Pixels around the mouse that count as a hit (control points, snapping, selection). */
 protected static final int HitPixels = 5;

 protected CWelvaTo WelvaTo       = null;
 protected CBlender Blender       = null;
 /**
  * Undo/redo history of CEditState objects. State() is the current state, which OnPaint, saving
  * and export read. The map tools take CloneState(), change it and pass it to NextState.
  */
 protected CStateManager Edit     = null;
 protected CPropsPanel PropsPanel = null;
 /**
  * Shared with the SnapReader thread, which replaces Features and Sector when it finishes.
  */
 protected CSnapState SnapState   = null;
 /** null: idle; a Thread: a WFS call runs; a Boolean: its result, consumed by the panels' timer. */
 protected volatile Object SyncState = null;
 /** The selected feature taken into editing (Object[10] as the host gives it), or null. */
 protected Object[] UpdateInfo    = null;

 protected CMetaControls MetaCtrls   = null;
 protected CDlgFeatureProps PropsDlg = null;
 protected IDigiExtend DigiExtend    = null;
 protected CServiceInfo ServiceInfo  = null;
 /** Add (true) or cut (false) mode for areas, following the mode toggle. */
 protected boolean AddShape          = true;

 // map tool state
 private AffineTransform MapTransform = null;
 /**
  * Last world position of the mouse while the digi or move tool is active; OnPaint ends the
  * rubber-band line here when there is no snap mark.
  */
 private Point2D MouseWorld           = null;
 /**
  * Snap target shown as a magenta circle, set only when SnapPoint moved the mouse position; null
  * otherwise.
  */
 private Point2D SnapMark             = null;
 /**
  * Screen position of the press; a drag starts only once the mouse is more than WelvaTo.MinMove
  * pixels away from it.
  */
 private Point PressPos               = null;
 /**
  * World position of the previous drag step; part moves are applied as the difference to it, so
  * each step adds only its own offset.
  */
 private Point2D LastWorld            = null;
 /**
  * Copy of the state taken at press. It is changed during the drag, painted instead of the current
  * state and pushed to the history on release.
  */
 private CEditState DragState         = null;
 /**
  * Vertex hit at press; while it is set, the drag moves only this vertex.
  */
 private CPointRef DragPoint          = null;
 /**
  * Part hit at press when no vertex was hit; the drag moves the whole part.
  */
 private CPartRef DragPart            = null;
 /**
  * Becomes true once the move threshold is passed and stays true until release.
  */
 private boolean Dragging             = false;
 /**
  * Index into State.Envelope for OnZoomEditShape's cycling zoom.
  */
 private int ZoomIdx                  = 0;
 //---------------------------------------------------------------------------

 /** Properties of the edit layer's geo service. */
 public class CServiceInfo
 { public boolean PropsEnabled = true;
   /**
    * Read from the geo service property "ProjectUrl".
    */
   public String ProjectUrl    = "";

   /**
    * Needs WelvaTo to be set, since the inner class reads the outer instance's module container.
    */
   public CServiceInfo(String GeoService)
   { IModuleContainer Mod = WelvaTo.GetMod();
     ProjectUrl   = Mod.getGeoServiceProperty(GeoService,"ProjectUrl");
     // Only the text "false", in any case, disables attribute editing; every other value, an empty
     // one included, leaves it enabled.
     PropsEnabled = Mod.getGeoServiceProperty(GeoService,"PropsEnabled").compareToIgnoreCase("false") != 0;
   }
 }
 //---------------------------------------------------------------------------

 /** Snap layers and the features read from them for one map sector. */
 public class CSnapState
 { /** "service:name" (Blender.GetMapName) -> CLayerInfo */
   /**
    * Keys are Blender.GetMapName of each layer. OnSetSnapLayers replaces the whole table, and
    * SaveDigiProps writes the keys joined with ';'.
    */
   public Hashtable SnapSelLayers     = new Hashtable();
   /** The thread reading the snap features; null when none runs. */
   public volatile Thread SnapReader  = null;
   /** The features read, as edit shapes. */
   public volatile ArrayList Features = new ArrayList();
   /**
    * Map sector that Features were read for; null means nothing is read yet. CheckSnapUpdate
    * compares the current sector with it.
    */
   public volatile CRect Sector       = null;
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------

 public CToolsPanel(CWelvaTo welvaTo)
 { WelvaTo   = welvaTo;
   IModuleContainer Mod = WelvaTo.GetMod();
   Blender   = new CBlender(Mod.getMapEPSG());
   // The history starts with an empty state on NullLayer; this panel is passed as the
   // IStateChangeCallback of the manager.
   Edit      = new CStateManager(new CEditState(Blender,NullLayer),(short)64,this);
   SnapState = new CSnapState();

   // The attribute panel is created before the dialog, which then embeds it through AddPropsPanel.
   PropsPanel = new CPropsPanel(WelvaTo,this);
   PropsDlg   = new CDlgFeatureProps(WelvaTo,"Sachdaten");
   PropsDlg.AddPropsPanel(PropsPanel);
   // Every type query, insert, update and delete of this panel goes through this IDigiExtend.
   DigiExtend = new COgcExtend(this);

   setLayout(new BorderLayout());
   // MetaCtrls must exist before ChangeBeginnerMode, which places its active panel in the centre;
   // the panel starts in the non-beginner layout.
   MetaCtrls = new CMetaControls(WelvaTo,this);
   ChangeBeginnerMode(false);

   // the host does not route mouse input to the tools
   MouseAdapter MapMouse = new MouseAdapter()
   { public void mousePressed(MouseEvent e)  {OnMapPressed(e);}
     public void mouseReleased(MouseEvent e) {OnMapReleased(e);}
     public void mouseClicked(MouseEvent e)  {OnMapClicked(e);}
     public void mouseDragged(MouseEvent e)  {OnMapDragged(e);}
     public void mouseMoved(MouseEvent e)    {OnMapMoved(e);} };
   // The same adapter serves both listener kinds, so presses, clicks and drags all reach the OnMap
   // handlers.
   Mod.getMapComponent().addMouseListener(MapMouse);
   Mod.getMapComponent().addMouseMotionListener(MapMouse);
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------

 public JComboBox GetEditLayers()
 {return MetaCtrls.EditLayers;}
 //---------------------------------------------------------------------------

 public CSyncInfo GetSyncInfo()
 {return Edit.State().SyncInfo;}
 //---------------------------------------------------------------------------

 public boolean IsUpdateOption()
 {return MetaCtrls.UpdateOption.isSelected();}
 //---------------------------------------------------------------------------

 public void SetUpdateOption()
 { MetaCtrls.UpdateOption.setSelected(true);}
 //---------------------------------------------------------------------------

 public boolean IsSnapActive()
 {return MetaCtrls.SnapOption.isSelected();}
 //---------------------------------------------------------------------------

 public void SetSnapActive()
 { MetaCtrls.SnapOption.setSelected(true);}
 //---------------------------------------------------------------------------

 public boolean ActiveIsArea()
 {return (Edit.State().ActiveLayer.Type & 0x10) == 0x10;}
 //---------------------------------------------------------------------------

 /** True when Layer is the edit layer: same map service and name. */
 public boolean IsLayerDigiLayer(CLayerInfo Layer, CLayerInfo EditLayer)
 { if(Layer == null || EditLayer == null) return false;
   // The reference test lets NullLayer match itself. Any other pair needs equal Name and equal
   // MapService.
   return (Layer == EditLayer) ||
          ((Layer.Name.compareTo(EditLayer.Name) == 0) && (Layer.MapService.compareTo(EditLayer.MapService) == 0));
 }
 //---------------------------------------------------------------------------

 public CServiceInfo GetDigiServiceInfo()
 {return ServiceInfo;}
 //---------------------------------------------------------------------------

 public CDlgFeatureProps GetPropsDialog()
 {return PropsDlg;}
 //---------------------------------------------------------------------------

 public void ChangeBeginnerMode(boolean Beginner)
 { MetaCtrls.SetActivePanel(Beginner);
   // The old panel is removed before the new one is added; pack lets the tools dialog resize to
   // it. The null check allows the call before the dialog exists.
   removeAll();
   add(MetaCtrls.GetActivePanel(),BorderLayout.CENTER);
   revalidate();
   repaint();
   if(WelvaTo.ToolsDlg != null) WelvaTo.ToolsDlg.pack();
 }
 //---------------------------------------------------------------------------

 public void OnMetricsChange()
 { MetaCtrls.UpdateMetrics(Edit.State().EditShape.GetShapeMetrics());
   WelvaTo.GetMod().repaintNow();
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------
 // edit layer, attribute dialog, settings

 protected void OnChangeEditLayer()
 { JComboBox EditLayers = GetEditLayers();
   // Selection events are dropped while the combo is named "IgnoreSelectionChange"; any other
   // change resets the edit history below.
   if("IgnoreSelectionChange".equals(EditLayers.getName())) return;
   Object Selected = EditLayers.getSelectedItem();
   if(Selected == null) return;
   // Any selected item that is not a CLayerInfo selects NullLayer.
   CLayerInfo Layer = (Selected instanceof CLayerInfo) ? (CLayerInfo)Selected : NullLayer;
   CEditState State = Edit.State();

   // The layer is set on the current state before Edit.Clear(), the same order that ResetEditState
   // follows after its NextState.
   State.ActiveLayer = Layer;
   Edit.Clear();
   // The bits are tested in order, so the first one set wins: Type 0x18 gives icon 1, 0x0C gives
   // 2, and a type without 0x10, 0x08 or 0x04 keeps 0.
   int IconType = 0;
   if((Layer.Type & 0x10) == 0x10) IconType = 1;
   else if((Layer.Type & 0x08) == 0x08) IconType = 2;
   else if((Layer.Type & 0x04) == 0x04) IconType = 3;
   MetaCtrls.SetDigiIconType(IconType);

   IDigiExtend.FeatureTypeInfo TypeInfo = null;
   // Reset first, so choosing NullLayer or a failed type query leaves no service or field info
   // from the previous layer.
   ServiceInfo = null;
   if(Layer != NullLayer)
   { ServiceInfo = new CServiceInfo(Layer.QueryService);
     // Identifies the layer only, with no object id, since only its feature type is asked for.
     IDigiExtend.EditInfo Info = new IDigiExtend.EditInfo(new IDigiExtend.Ident(Layer.Name,null,null,Layer,null),
                                                          Layer.Text,Layer.QueryService,null);
     // Same bit order as the icon: 0x10 asks for MultiSurface, 0x08 MultiCurve, 0x04 MultiPoint;
     // with none of them Aux stays unset.
     if((Layer.Type & 0x10) == 0x10) Info.Aux = IDigiExtend.GeometryTypes.MultiSurface;
     else if((Layer.Type & 0x08) == 0x08) Info.Aux = IDigiExtend.GeometryTypes.MultiCurve;
     else if((Layer.Type & 0x04) == 0x04) Info.Aux = IDigiExtend.GeometryTypes.MultiPoint;
     // A failing query is printed and leaves TypeInfo null, which leads to the warning below.
     try {TypeInfo = DigiExtend.GetTypeInfo(Info,WelvaTo.GetMod());}
     catch(Throwable e) {e.printStackTrace();}
     if(TypeInfo == null)
       WelvaTo.MessageBox("Der Objekttyp des Themas '"+Layer.Text+"' konnte nicht gelesen werden.",
                          JOptionPane.WARNING_MESSAGE,JOptionPane.DEFAULT_OPTION);
     else SetFieldSettings(TypeInfo);
   }
   // With null field types OnSaveFeature returns at once, and IsSinglePoint yields false.
   State.FieldTypes = TypeInfo;
   PropsPanel.SetFieldsInfo(TypeInfo);
   OnMetricsChange();
 }
 //---------------------------------------------------------------------------

 /**
  * Coded values and auto values from the feature service's properties:
  * "<TypeName>.<Field>.Codes" = "code=text|code=text|..." and
  * "<TypeName>.<Field>.Auto" = "TimeStamp" or "EditUser".
  */
 protected void SetFieldSettings(IDigiExtend.FeatureTypeInfo TypeInfo)
 { IModuleContainer Mod = WelvaTo.GetMod();
   // Each field looks up two properties under "<FeatureTypeName>.<field name>" in the feature
   // service's settings.
   for(IDigiExtend.CField Field : TypeInfo.TypeList)
   { IDigiExtend.CFieldType Type = Field.Type;
     String Key  = TypeInfo.FeatureTypeName+"."+Type.Name;
     String Auto = Mod.getGeoServiceProperty(TypeInfo.FeatureServiceName,Key+".Auto");
     // Both checks ignore case, so "timestamp" also sets AutoTimeStamp; any other value leaves
     // both flags false.
     Type.AutoTimeStamp = Auto.compareToIgnoreCase("TimeStamp") == 0;
     Type.AutoEditUser  = Auto.compareToIgnoreCase("EditUser") == 0;
     String Codes = Mod.getGeoServiceProperty(TypeInfo.FeatureServiceName,Key+".Codes");
     // Without a Codes property the field's existing Codes stay as they are.
     if(Codes.length() == 0) continue;
     // For example "1=Open|2=Closed" gives two entries: index 0 with code "1" and text "Open",
     // index 1 with code "2" and text "Closed".
     String[] Pairs = Codes.split("\\|");
     Type.Codes = new IDigiExtend.CCodeEntry[Pairs.length];
     for(int idx=0;idx<Pairs.length;idx++)
     { IDigiExtend.CCodeEntry Entry = new IDigiExtend.CCodeEntry();
       // A pair without '=' uses its trimmed text both as code and as display text.
       int Split = Pairs[idx].indexOf('=');
       String Code = (Split < 0) ? Pairs[idx].trim() : Pairs[idx].substring(0,Split).trim();
       Entry.Index = idx;
       // NewInstance converts the code text to the field's value type; when it gives null, the
       // plain string is kept as the code.
       Entry.Code  = Type.NewInstance(Code);
       if(Entry.Code == null) Entry.Code = Code;
       Entry.Text  = (Split < 0) ? Code : Pairs[idx].substring(Split+1).trim();
       Type.Codes[idx] = Entry;
     }
   }
 }
 //---------------------------------------------------------------------------

 public void SetPropsActive(boolean Active)
 { MetaCtrls.propsButton.setSelected(Active);}
 //---------------------------------------------------------------------------

 /** The attribute dialog is visible only while its toggle is on and the tools are shown. */
 public void ShowPropsFrameDlg(boolean ToolsVisible)
 { PropsDlg.setVisible(MetaCtrls.propsButton.isSelected() && ToolsVisible);}
 //---------------------------------------------------------------------------

 protected void OnShowProperties()
 { ShowPropsFrameDlg(WelvaTo.ToolsDlg.isVisible());}
 //---------------------------------------------------------------------------

 protected void OnFeatPropsClosing()
 { SetPropsActive(false);
   // Clears the toggle too, so a later ShowPropsFrameDlg does not bring the dialog back.
   PropsDlg.setVisible(false);
 }
 //---------------------------------------------------------------------------

 public void ShowDlgHint(boolean ToolsVisible)
 { MetaCtrls.ShowDlgHint(ToolsVisible);}
 //---------------------------------------------------------------------------

 public void CheckDigiLayerVisible()
 { CLayerInfo Layer = Edit.State().ActiveLayer;
   // Only while the tools are shown and a real layer is chosen: a hidden edit layer is switched
   // visible and the map repainted.
   if(WelvaTo.ToolsDlg.isVisible() && Layer != NullLayer && !Layer.Visible)
   { Layer.Visible = true;
     WelvaTo.GetMod().repaintNow();
   }
 }
 //---------------------------------------------------------------------------

 /** "shown,x,y,width,height" of the attribute dialog, the size unscaled. */
 protected String GetPropsProperties()
 { Point Org = PropsDlg.getLocation();
   // The size is stored unscaled; SetPropsProperties scales it with the UI scaler when reading it
   // back.
   Dimension Size = PropsPanel.GetSingleSize();
   return MetaCtrls.propsButton.isSelected()+","+Org.x+","+Org.y+","+Size.width+","+Size.height;
 }
 //---------------------------------------------------------------------------

 public void SetPropsProperties(String Props, boolean ShowTools)
 { try
   { IModuleContainer Mod = WelvaTo.GetMod();
     if(Props != null && Props.length() > 0)
     { SetPropsActive(Boolean.parseBoolean(Mod.getTag(0,Props,',')));
       String Width = Mod.getTag(3,Props,','), Height = Mod.getTag(4,Props,',');
       if(Width.length() > 0 && Height.length() > 0)
       { PropsPanel.SingleSize = new Dimension(Mod.getUIScaler().ScaleInt(Integer.parseInt(Width)),
                                               Mod.getUIScaler().ScaleInt(Integer.parseInt(Height)));
         PropsPanel.setPreferredSize(PropsPanel.SingleSize);
         // Packing after the preferred size is set lets the dialog take that size; the location is
         // applied afterwards.
         PropsDlg.pack();
       }
       String X = Mod.getTag(1,Props,','), Y = Mod.getTag(2,Props,',');
       if(X.length() > 0 && Y.length() > 0) PropsDlg.setLocation(Integer.parseInt(X),Integer.parseInt(Y));
     }
     // Visibility is decided after the toggle is restored. A parse error jumps past this line into
     // the catch, with whatever was set before it kept.
     ShowPropsFrameDlg(ShowTools);
   } catch(Throwable e) {e.printStackTrace();}
 }
 //---------------------------------------------------------------------------

 /** Writes the user's settings, section "Digi", with the keys that CWelvaTo.GetDigiProps reads. */
 public void SaveDigiProps()
 { String[] Keys = {"Layer","UpdOpt","SnapOpt","Snaps","GeoChg","Props","Box","BegMo"};
   CLayerInfo Layer = Edit.State().ActiveLayer;
   StringBuilder Snaps = new StringBuilder();
   // Each snap layer's map name is followed by ';', for example "svc:a;svc:b;". Hashtable order is
   // not fixed, so the order can differ between saves.
   for(Enumeration Names = SnapState.SnapSelLayers.keys(); Names.hasMoreElements();)
     Snaps.append(Names.nextElement()).append(';');
   // NullLayer is stored as an empty layer name.
   String[] Values = { (Layer == NullLayer) ? "" : Blender.GetMapName(Layer),
                       String.valueOf(IsUpdateOption()), String.valueOf(IsSnapActive()), Snaps.toString(),
                       String.valueOf(GetSyncInfo().GeometryChanged), GetPropsProperties(),
                       WelvaTo.GetBoxProperties(), WelvaTo.GetBeginnerMode() };
   // WriteUserProperties fills Error.Text on failure. The cast requires the host module to
   // implement ISecurity.
   CStringBox Error = new CStringBox();
   ((ISecurity)WelvaTo.GetMod()).WriteUserProperties("Digi",Keys,Values,Error);
   if(Error.Text != null) System.err.println("SaveDigiSettings Error: "+Error.Text);
 }
 //---------------------------------------------------------------------------

 /** A fresh edit state on the same layer: no shape, no undo history, no object in editing. */
 public void ResetEditState()
 { CEditState State = new CEditState(Blender,Edit.State().ActiveLayer);
   State.FieldTypes = Edit.State().FieldTypes;
   UpdateInfo = null;
   // Drops a pending drag so that its release does not push the old copy back into the history.
   DragState = null; Dragging = false;
   Edit.NextState(State);
   Edit.Clear();
   // Empties the attribute table.
   PropsPanel.SetPropsData(new Object[0][2],false,null);
 }
 //---------------------------------------------------------------------------

 protected void OnCancelEdit()
 { ResetEditState();}
 //---------------------------------------------------------------------------

 protected void OnUndo()
 { Edit.Undo();}
 //---------------------------------------------------------------------------

 protected void OnRedo()
 { Edit.Redo();}
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------
 // map tools

 protected boolean IsSinglePoint(CEditState State)
 {return (State.FieldTypes != null) && (State.FieldTypes.GeometryType == IDigiExtend.GeometryTypes.Point);}
 //---------------------------------------------------------------------------

 /** A change of the geometry of an object in editing is marked for the update. */
 protected void MarkGeometryChanged(CEditState State)
 { if(State.SyncInfo.UpdateMode) State.SyncInfo.GeometryChanged = true;}
 //---------------------------------------------------------------------------

 protected void OnModeButtonClick()
 { AddShape = MetaCtrls.modeButton.isSelected();}
 //---------------------------------------------------------------------------

 private Point2D ToWorld(Point Pos)
 { try
   { if(MapTransform == null) return null;
     // A transform that cannot be inverted throws; it is caught as null, and the handlers then
     // stop.
     return MapTransform.inverseTransform(new Point2D.Double(Pos.x,Pos.y),null);
   } catch(Throwable e) {return null;}
 }
 //---------------------------------------------------------------------------

 /** World size of Pixels screen pixels. */
 private double PixelSize(int Pixels)
 { if(MapTransform == null) return Pixels;
   // The square root of |determinant| is the scale of a uniformly scaled transform: at 2 pixels
   // per world unit the determinant is 4, so 5 pixels give 2.5 world units.
   return Pixels / Math.sqrt(Math.abs(MapTransform.getDeterminant()));
 }
 //---------------------------------------------------------------------------

 private CRect HitBox(Point2D World, int Pixels)
 { double Size = PixelSize(Pixels);
   // A square with a half side of Size around the point; HitPixels 5 at scale 2 gives a 5 by 5
   // world box.
   return new CRect(World.getX()-Size,World.getY()-Size,World.getX()+Size,World.getY()+Size);
 }
 //---------------------------------------------------------------------------

 private boolean IsToolActive(IExternTool Tool)
 {return (Tool != null) && (WelvaTo.GetMod().getActiveTool() == Tool);}
 //---------------------------------------------------------------------------

 private void OnMapClicked(MouseEvent e)
 { if(SyncState != null || !SwingUtilities.isLeftMouseButton(e)) return;
   Point2D World = ToWorld(e.getPoint());
   if(World == null) return;
   if(IsToolActive(WelvaTo.ToolDigi))
   { if(e.getClickCount() >= 2) {FinishDigiPath(); return;}
     AddDigiPoint(SnapPoint(World));
   }
   else if(IsToolActive(WelvaTo.ToolSelect))
   { WelvaTo.GetMod().selectFeature(HitBox(World,HitPixels));
     WelvaTo.GetMod().repaintNow();
   }
   else if(IsToolActive(WelvaTo.ToolMove) && e.getClickCount() == 2) EditControlPoint(World);
 }
 //---------------------------------------------------------------------------

 protected void AddDigiPoint(Point2D World)
 { if(Edit.State().ActiveLayer == NullLayer) return;
   CEditState State = Edit.CloneState();
   Point2D Current = State.EditShape.DigiPath.getCurrentPoint();
   // A point equal to the path's last one is dropped, so clicking twice on the same snapped spot
   // adds no duplicate vertex.
   if(Current != null && Current.equals(World)) return;
   // The first point opens the path with moveTo; later points extend it.
   if(State.EditShape.DigiPath.isEmpty()) State.EditShape.DigiPath.moveTo(World.getX(),World.getY());
   else State.EditShape.DigiPath.lineTo(World.getX(),World.getY());
   // a point layer takes its point with the first click
   if((State.ActiveLayer.Type & 0x1C) == 0x04) FinishPath(State);
   // The clone with the new point becomes one undo step.
   Edit.NextState(State);
 }
 //---------------------------------------------------------------------------

 private void FinishPath(CEditState State)
 { State.EditShape.FinishDigiPath(State.ActiveLayer,AddShape,(State.ActiveLayer.Type & 0x10) == 0x10,IsSinglePoint(State));
   MarkGeometryChanged(State);
 }
 //---------------------------------------------------------------------------

 protected void FinishDigiPath()
 { if(Edit.State().EditShape.DigiPath.isEmpty()) return;
   CEditState State = Edit.CloneState();
   FinishPath(State);
   Edit.NextState(State);
 }
 //---------------------------------------------------------------------------

 protected void DropDigiPath()
 { if(Edit.State().EditShape.DigiPath.isEmpty()) return;
   CEditState State = Edit.CloneState();
   // Only the open path is discarded; the finished parts of the shape stay.
   State.EditShape.DigiPath.reset();
   Edit.NextState(State);
 }
 //---------------------------------------------------------------------------

 public void OnToolKeyTyped(IExternTool Tool, KeyEvent e)
 { if(!(Tool instanceof CDigiTool) || SyncState != null) return;
   // Only for the digi tool and when no save is pending: Enter finishes the path, Escape drops it.
   if(e.getKeyChar() == '\n') FinishDigiPath();
   else if(e.getKeyChar() == KeyEvent.VK_ESCAPE) DropDigiPath();
 }
 //---------------------------------------------------------------------------

 public void SetToolDeselected(String NewActiveToolID)
 { if(NewActiveToolID == null || !(WelvaTo.ToolSelect.hasID(NewActiveToolID) ||
      WelvaTo.ToolDigi.hasID(NewActiveToolID) || WelvaTo.ToolMove.hasID(NewActiveToolID)))
     MetaCtrls.ClearToolsSelection();
 }
 //---------------------------------------------------------------------------

 /** Adopts the host's selected feature into the shape; in update mode an empty shape of the edit layer takes the object into editing. */
 protected void OnImportGeometry()
 { Object[] Feature = WelvaTo.GetMod().getSelectedFeature();
   // Feature[6] holds the geometry; features without a CGeoShape are ignored.
   if(Feature == null || !(Feature[6] instanceof CGeoShape)) return;
   CEditState State = Edit.CloneState();
   // An object is taken into editing only with the update option on, an empty shape, no object
   // already in editing, and a feature from the edit layer.
   boolean TakeOver = IsUpdateOption() && State.EditShape.IsEmpty() && !State.SyncInfo.UpdateMode &&
                      (Feature[9] instanceof CLayerInfo) && IsLayerDigiLayer((CLayerInfo)Feature[9],State.ActiveLayer);
   // A taken-over object is added even in cut mode, since cutting from an empty shape would give
   // nothing.
   State.EditShape.ImportGeometry((CGeoShape)Feature[6],State.ActiveLayer.Type,AddShape || TakeOver,IsSinglePoint(State));
   // Feature[7] and Feature[8] are the id name and value used to update, and Feature[5] holds its
   // attribute rows.
   if(TakeOver)
   { UpdateInfo = Feature;
     State.SelModInfo = Feature;
     State.SyncInfo.UpdateMode = true;
     State.SyncInfo.GeoIDName  = (String)Feature[7];
     State.SyncInfo.GeoIDValue = (String)Feature[8];
     State.Deleteable = true;
     Object[][] Values = (Feature[5] instanceof Object[][]) ? (Object[][])Feature[5] : new Object[0][2];
     PropsPanel.SetPropsData(Values,true,null);
   }
   else MarkGeometryChanged(State);
   Edit.NextState(State);
 }
 //---------------------------------------------------------------------------

 private void OnMapPressed(MouseEvent e)
 { DragPoint = null; DragPart = null; Dragging = false; DragState = null;
   // Only the move tool with the left button starts a drag, and only when no save is pending.
   if(SyncState != null || !IsToolActive(WelvaTo.ToolMove) || !SwingUtilities.isLeftMouseButton(e)) return;
   Point2D World = ToWorld(e.getPoint());
   if(World == null) return;
   DragState = Edit.CloneState();
   // With MoveCtrl set, vertices are skipped and only whole parts can be dragged.
   if(!MetaCtrls.MoveCtrl) DragPoint = DragState.EditShape.FindControlPoint(HitBox(World,HitPixels));
   // When no vertex was hit, the part is searched within the hit distance in world units.
   if(DragPoint == null) DragPart = DragState.EditShape.FindMinimumBox(World.getX(),World.getY(),PixelSize(HitPixels));
   // Nothing hit: the copy is dropped, so drag and release do nothing.
   if(DragPoint == null && DragPart == null) {DragState = null; return;}
   PressPos  = e.getPoint();
   LastWorld = World;
 }
 //---------------------------------------------------------------------------

 private void OnMapDragged(MouseEvent e)
 { if(DragState == null) return;
   // Mouse movement within MinMove pixels is ignored until the first step beyond it.
   if(!Dragging && PressPos.distance(e.getPoint()) <= WelvaTo.MinMove) return;
   Dragging = true;
   Point2D World = ToWorld(e.getPoint());
   if(World == null) return;
   // A vertex follows the snapped absolute position. A part moves by the offset since the last
   // step: a step from (10,10) to (12,11) moves it by (2,1).
   if(DragPoint != null) MovePoint(DragPoint,SnapPoint(World));
   else
   { DragState.EditShape.Move(World.getX()-LastWorld.getX(),World.getY()-LastWorld.getY(),DragPart);
     LastWorld = World;
   }
   // OnPaint shows DragState while Dragging is set.
   WelvaTo.GetMod().repaintNow();
 }
 //---------------------------------------------------------------------------

 private void OnMapReleased(MouseEvent e)
 { if(DragState != null && Dragging)
   { CEditState State = DragState;
     DragState = null; Dragging = false;
     // Vertex moves refresh the part's boxes and the shape's bounding box before the state is
     // stored.
     if(DragPoint != null) UpdatePartBoxes(State,DragPoint.Element);
     MarkGeometryChanged(State);
     Edit.NextState(State);
   }
   // A press and release without movement stores nothing.
   DragState = null; Dragging = false; DragPoint = null; DragPart = null;
 }
 //---------------------------------------------------------------------------

 private void MovePoint(CPointRef Ref, Point2D World)
 { if(Ref.XPoints != null) Ref.MoveTo(World.getX(),World.getY());
   else if(Ref.Element instanceof CPoint)
   { ((CPoint)Ref.Element).PosX = World.getX();
     ((CPoint)Ref.Element).PosY = World.getY();
   }
 }
 //---------------------------------------------------------------------------

 private void UpdatePartBoxes(CEditState State, Object Part)
 { if(Part instanceof CDynPolygon) ((CDynPolygon)Part).UpdateBoxes();
   if(Part instanceof CDynLine) ((CDynLine)Part).UpdateBoxes();
   State.EditShape.UpdateBBox();
 }
 //---------------------------------------------------------------------------

 /** Double click on a vertex: exact coordinates through CDlgManko. */
 private void EditControlPoint(Point2D World)
 { CEditState State = Edit.CloneState();
   CPointRef Ref = State.EditShape.FindControlPoint(HitBox(World,HitPixels));
   if(Ref == null) return;
   // The current coordinates come from the lists at PointIdx, or from the standalone point.
   double PosX = (Ref.XPoints != null) ? ((Double)Ref.XPoints.get(Ref.PointIdx)).doubleValue() : ((CPoint)Ref.Element).PosX;
   double PosY = (Ref.YPoints != null) ? ((Double)Ref.YPoints.get(Ref.PointIdx)).doubleValue() : ((CPoint)Ref.Element).PosY;
   CDlgManko Dlg = new CDlgManko(WelvaTo,"Koordinaten",PosX,PosY);
   Dlg.setVisible(true);
   // Only close status 1 applies the entered coordinates; anything else leaves the history
   // unchanged.
   if(Dlg.GetCloseStatus() != 1) return;
   MovePoint(Ref,new Point2D.Double(Dlg.GetXPos(),Dlg.GetYPos()));
   UpdatePartBoxes(State,Ref.Element);
   MarkGeometryChanged(State);
   Edit.NextState(State);
 }
 //---------------------------------------------------------------------------

 private void OnMapMoved(MouseEvent e)
 { if(!IsToolActive(WelvaTo.ToolDigi) && !IsToolActive(WelvaTo.ToolMove)) return;
   Point2D World = ToWorld(e.getPoint());
   if(World == null) return;
   MouseWorld = World;
   Point2D Snapped = SnapPoint(World);
   // SnapPoint gives back the same instance when nothing snaps, so the reference test tells
   // whether a mark is needed.
   SnapMark = (Snapped != World) ? Snapped : null;
   WelvaTo.GetMod().repaintNow();
 }
 //---------------------------------------------------------------------------

 public void OnZoomEditShape(int ZoomMode)
 { CEditState State = Edit.State();
   CRect Box = State.EditShape.BBox;
   // Mode 0 zooms to the whole shape. Mode 1, or no envelopes yet, computes them afresh and starts
   // at the first. A higher mode steps on.
   if(ZoomMode > 0)
   { if(ZoomMode == 1 || State.Envelope == null)
     { State.Envelope = State.EditShape.GetUniqueEnvelope();
       ZoomIdx = 0;
     }
     else ZoomIdx = (ZoomIdx+1) % Math.max(1,State.Envelope.size());
     // An empty list keeps the bounding box as the zoom target.
     if(State.Envelope.size() > 0) Box = (CRect)State.Envelope.get(ZoomIdx);
   }
   if(Box != null) WelvaTo.GetMod().zoomTo(Box);
 }
 //---------------------------------------------------------------------------

 public void OnSectorChange(MapSectorChangeEvent evt)
 { CheckSnapUpdate();}
 //---------------------------------------------------------------------------

 public void OnPaint(Graphics g, AffineTransform t)
 { MapTransform = t;
   // While dragging, the drag copy is drawn, so the moved vertex or part shows before release.
   CEditShape EditShape = (Dragging && DragState != null) ? DragState.EditShape : Edit.State().EditShape;
   // The copy is disposed in finally, so stroke and colour changes do not reach the host's
   // Graphics.
   Graphics2D g2 = (Graphics2D)g.create();
   try
   { g2.setStroke(new BasicStroke(2f));
     if(EditShape.Shapes.size() > 0)
     { Shape Outline = t.createTransformedShape(Blender.ShapesToArea(EditShape.Shapes));
       g2.setColor(new Color(255,80,0,70));
       g2.fill(Outline);
       g2.setColor(new Color(220,40,0));
       g2.draw(Outline);
     }
     g2.setColor(new Color(220,40,0));
     CGeoShape Geo = EditShape.GetGeoShape();
     for(Object Item : Geo.Lines)
     { CLine Line = (CLine)Item;
       Path2D.Double Path = new Path2D.Double();
       Path.moveTo(Line.PosX[0],Line.PosY[0]);
       for(int idx=1;idx<Line.PosX.length;idx++) Path.lineTo(Line.PosX[idx],Line.PosY[idx]);
       g2.draw(t.createTransformedShape(Path));
     }
     for(Object Item : Geo.Points)
     { Point2D Pos = t.transform(new Point2D.Double(((CPoint)Item).PosX,((CPoint)Item).PosY),null);
       // Points are drawn as 8-pixel dots centred on their screen position.
       g2.fill(new Ellipse2D.Double(Pos.getX()-4,Pos.getY()-4,8,8));
     }
     g2.setColor(Color.blue);
     // The open path is drawn in blue.
     g2.draw(t.createTransformedShape(EditShape.DigiPath));
     Point2D Current = EditShape.DigiPath.getCurrentPoint();
     // The rubber-band line runs from the path's last point to the snap mark, or else to the
     // mouse.
     if(Current != null && MouseWorld != null && IsToolActive(WelvaTo.ToolDigi))
       g2.draw(t.createTransformedShape(new Line2D.Double(Current,SnapMark != null ? SnapMark : MouseWorld)));
     // The move tool shows vertex markers for outer and inner rings, lines and points.
     if(IsToolActive(WelvaTo.ToolMove))
     { g2.setStroke(new BasicStroke(1f));
       for(Object Item : Geo.Shapes)
       { CPolygon Polygon = (CPolygon)Item;
         PaintVertices(g2,t,Polygon.ExternX,Polygon.ExternY);
         if(Polygon.InternX != null)
           for(int ring=0;ring<Polygon.InternX.length;ring++) PaintVertices(g2,t,Polygon.InternX[ring],Polygon.InternY[ring]);
       }
       for(Object Item : Geo.Lines) PaintVertices(g2,t,((CLine)Item).PosX,((CLine)Item).PosY);
       for(Object Item : Geo.Points) PaintVertices(g2,t,new double[] {((CPoint)Item).PosX},new double[] {((CPoint)Item).PosY});
     }
     // The snap target gets a 12-pixel magenta circle.
     if(SnapMark != null)
     { Point2D Pos = t.transform(SnapMark,null);
       g2.setColor(Color.magenta);
       g2.draw(new Ellipse2D.Double(Pos.getX()-6,Pos.getY()-6,12,12));
     }
   } catch(Throwable e) {e.printStackTrace();}
   finally {g2.dispose();}
 }
 //---------------------------------------------------------------------------

 private void PaintVertices(Graphics2D g2, AffineTransform t, double[] PosX, double[] PosY)
 { for(int idx=0;idx<PosX.length;idx++)
   { Point2D Pos = t.transform(new Point2D.Double(PosX[idx],PosY[idx]),null);
     // A 6-pixel white square with a black border, centred on the vertex.
     Rectangle2D Mark = new Rectangle2D.Double(Pos.getX()-3,Pos.getY()-3,6,6);
     g2.setColor(Color.white); g2.fill(Mark);
     g2.setColor(Color.black); g2.draw(Mark);
   }
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------
 // snapping

 /** The snap target for World: the nearest snap vertex, else (edge option) the nearest edge point, within HitPixels; else World itself. */
 protected Point2D SnapPoint(Point2D World)
 { if(!IsSnapActive()) return World;
   // The search box is the hit box around the mouse in world units.
   CRect Search = HitBox(World,HitPixels);
   // A copy of the list, so the snap reader replacing Features does not disturb the loop; the edit
   // shape itself is added as a snap source.
   ArrayList Shapes = new ArrayList(SnapState.Features);
   Shapes.add(Edit.State().EditShape);
   CPointRef Nearest = null;
   for(Object Item : Shapes)
   { CPointRef Ref = ((CEditShape)Item).FindNearestPoint(Search);
     // Of the hits found by each shape, the one with the smallest Distance wins.
     if(Ref != null && (Nearest == null || Ref.Distance < Nearest.Distance)) Nearest = Ref;
   }
   if(Nearest != null)
   { if(Nearest.XPoints == null) return new Point2D.Double(((CPoint)Nearest.Element).PosX,((CPoint)Nearest.Element).PosY);
     return new Point2D.Double(((Double)Nearest.XPoints.get(Nearest.PointIdx)).doubleValue(),
                               ((Double)Nearest.YPoints.get(Nearest.PointIdx)).doubleValue());
   }
   // Without the edge option only vertices snap.
   if(!MetaCtrls.EdgeOption.isSelected()) return World;
   Point2D Best = null;
   // The search starts at the hit distance in world units, so only edge points within it can win.
   double BestDist = PixelSize(HitPixels);
   for(Object Item : Shapes)
   { CGeoShape Geo = ((CEditShape)Item).GetGeoShape();
     ArrayList Rings = new ArrayList();
     for(Object Poly : Geo.Shapes)
     { Rings.add(new double[][] {((CPolygon)Poly).ExternX,((CPolygon)Poly).ExternY});
       if(((CPolygon)Poly).InternX != null)
         for(int ring=0;ring<((CPolygon)Poly).InternX.length;ring++)
           Rings.add(new double[][] {((CPolygon)Poly).InternX[ring],((CPolygon)Poly).InternY[ring]});
     }
     for(Object Line : Geo.Lines) Rings.add(new double[][] {((CLine)Line).PosX,((CLine)Line).PosY});
     for(Object Ring : Rings)
     { double[] PosX = ((double[][])Ring)[0], PosY = ((double[][])Ring)[1];
       for(int idx=1;idx<PosX.length;idx++)
       { double dX = PosX[idx]-PosX[idx-1], dY = PosY[idx]-PosY[idx-1];
         double Len = dX*dX+dY*dY;
         // Projection of World onto the segment. Segment (0,0)-(10,0) and World (4,3) give Part =
         // 40/100 = 0.4, so OnEdge is (4,0) at distance 3. A zero-length segment uses its start.
         double Part = (Len > 0.0) ? ((World.getX()-PosX[idx-1])*dX+(World.getY()-PosY[idx-1])*dY)/Len : 0.0;
         // Clamping keeps the point on the segment; beyond an end the end point is used.
         Part = Math.max(0.0,Math.min(1.0,Part));
         Point2D OnEdge = new Point2D.Double(PosX[idx-1]+Part*dX,PosY[idx-1]+Part*dY);
         double Dist = OnEdge.distance(World);
         // The test uses <=, so a later edge at equal distance replaces an earlier one.
         if(Dist <= BestDist) {BestDist = Dist; Best = OnEdge;}
       }
     }
   }
   return (Best != null) ? Best : World;
 }
 //---------------------------------------------------------------------------

 public void OnSnapstateChanged()
 { if(IsSnapActive())
   { if(SnapState.SnapSelLayers.isEmpty()) OnSetSnapLayers();
     if(SnapState.SnapSelLayers.isEmpty()) MetaCtrls.SnapOption.setSelected(false);
     else ActivateSnaps();
   }
   else
   { SnapState.Features = new ArrayList();
     SnapState.Sector = null;
     SnapMark = null;
   }
 }
 //---------------------------------------------------------------------------

 /** Starts the SnapReader for the current map sector, unless one runs. */
 public void ActivateSnaps()
 { if(SnapState.SnapReader != null || !IsSnapActive()) return;
   // Sector and layers are copied on the calling thread before the reader starts.
   final CRect Sector = WelvaTo.GetMod().getMapSector();
   final ArrayList Layers = new ArrayList(SnapState.SnapSelLayers.values());
   Thread Reader = new Thread("SnapReader")
   { public void run()
     { ArrayList Read = new ArrayList();
       try
       { for(Object Layer : Layers)
         { Object[][] Features = WelvaTo.GetMod().getFeatures((CLayerInfo)Layer,Sector);
           for(int idx=0;Features != null && idx<Features.length;idx++)
             if(Features[idx][6] instanceof CGeoShape) Read.add(new CEditShape(Blender,(CGeoShape)Features[idx][6]));
         }
         // Features and Sector are replaced only after every layer is read; the finally frees the
         // slot even on failure.
         SnapState.Features = Read;
         SnapState.Sector   = Sector;
       } catch(Throwable e) {e.printStackTrace();}
       finally {SnapState.SnapReader = null;}
     } };
   // Set before start, so a second call in between already sees a running reader.
   SnapState.SnapReader = Reader;
   Reader.start();
 }
 //---------------------------------------------------------------------------

 /** Reads the snap features again when the map sector left the sector read. */
 public void CheckSnapUpdate()
 { if(!IsSnapActive() || !WelvaTo.ToolsDlg.isVisible()) return;
   CRect Sector = WelvaTo.GetMod().getMapSector(), Read = SnapState.Sector;
   // Pt1 is taken as the lower corner and Pt2 as the upper one. After reading (0,0)-(100,100), a
   // sector of (10,10)-(90,90) needs no new read, but (-10,0)-(90,100) does.
   if(Read == null || Sector.Pt1X < Read.Pt1X || Sector.Pt1Y < Read.Pt1Y || Sector.Pt2X > Read.Pt2X || Sector.Pt2Y > Read.Pt2Y)
     ActivateSnaps();
 }
 //---------------------------------------------------------------------------

 /** Dialog listing the host's layers with a check box each; OK makes the checked ones the snap layers. */
 public void OnSetSnapLayers()
 { final JDialog Dlg = new JDialog(WelvaTo.GetMod().getToplevelFrame(),"Snap-Themen",true);
   final CDialogExtender DlgExt = new CDialogExtender(WelvaTo,Dlg,"res_mod.gif");
   final Hashtable Boxes = new Hashtable();
   JPanel List = new JPanel(new GridLayout(0,1));
   TreeLayerInfo Tree = WelvaTo.GetMod().getExistentLayers();
   for(Enumeration Svcs = Tree.MapServices.elements(); Svcs.hasMoreElements();)
     for(Enumeration Layers = ((Hashtable)Svcs.nextElement()).elements(); Layers.hasMoreElements();)
     { CLayerInfo Layer = (CLayerInfo)Layers.nextElement();
       // Layers already chosen start checked, matched by map name.
       JCheckBox Box = new JCheckBox(Layer.Text,SnapState.SnapSelLayers.containsKey(Blender.GetMapName(Layer)));
       Boxes.put(Box,Layer);
       List.add(Box);
     }
   JButton OK = new JButton("OK"), Cancel = new JButton("Abbruch");
   // Only OK sets close status 1; Cancel or closing the window leaves the old selection.
   OK.addActionListener(e -> {DlgExt.CloseStatus = 1; Dlg.dispose();});
   Cancel.addActionListener(e -> Dlg.dispose());
   JPanel Buttons = new JPanel();
   Buttons.add(OK); Buttons.add(Cancel);
   Dlg.getContentPane().add(new JScrollPane(List),BorderLayout.CENTER);
   Dlg.getContentPane().add(Buttons,BorderLayout.SOUTH);
   DlgExt.CenterParent();
   Dlg.setVisible(true);
   if(DlgExt.CloseStatus != 1) return;
   Hashtable Selected = new Hashtable();
   for(Enumeration Keys = Boxes.keys(); Keys.hasMoreElements();)
   { JCheckBox Box = (JCheckBox)Keys.nextElement();
     // The checked layers form a new table, keyed like SnapSelLayers.
     if(Box.isSelected()) Selected.put(Blender.GetMapName((CLayerInfo)Boxes.get(Box)),Boxes.get(Box));
   }
   SnapState.SnapSelLayers = Selected;
   // The old features and sector are dropped, so the reader fetches the new layers for the current
   // sector.
   SnapState.Features = new ArrayList();
   SnapState.Sector = null;
   ActivateSnaps();
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------
 // save and delete

 protected IDigiExtend.EditInfo MakeEditInfo(CEditState State)
 { CLayerInfo Layer = State.ActiveLayer;
   // UpdateInfo holds the object taken into editing, or the id restored from the edit file, and is
   // null for a new object.
   IDigiExtend.Ident Feature = new IDigiExtend.Ident(Layer.Name,State.SyncInfo.GeoIDName,State.SyncInfo.GeoIDValue,Layer,UpdateInfo);
   return new IDigiExtend.EditInfo(Feature,Layer.Text,Layer.QueryService,
                                   (State.FieldTypes != null) ? State.FieldTypes.FeatureNameSpace : null);
 }
 //---------------------------------------------------------------------------

 /** The state's feature type with the attribute values (codes by their code) and, in its geometry field, the geometry text. */
 protected IDigiExtend.FeatureTypeInfo MakeFeatureType(CEditState State, IDigiExtend.Preferences Prefs, boolean WithGeometry)
 { IDigiExtend.FeatureTypeInfo Types = State.FieldTypes;
   // A new type object with the metadata copied, so the state's FieldTypes do not get these
   // values.
   IDigiExtend.FeatureTypeInfo Fields = new IDigiExtend.FeatureTypeInfo(Types.FeatureServiceName,Types.FeatureTypeName);
   Fields.FeatureNameSpace  = Types.FeatureNameSpace;
   Fields.GeometryFieldName = Types.GeometryFieldName;
   Fields.GeometryType      = Types.GeometryType;
   Fields.EPSG              = Types.EPSG;
   Object[][] Values = PropsPanel.GetPropsData();
   // Each attribute row is [field type, value].
   for(int idx=0;idx<Values.length;idx++)
   { IDigiExtend.CField Field = new IDigiExtend.CField();
     Field.Type  = (IDigiExtend.CFieldType)Values[idx][0];
     Field.Value = Values[idx][1];
     // A coded value is sent as its code, not its display text.
     if(Field.Value instanceof IDigiExtend.CCodeEntry) Field.Value = ((IDigiExtend.CCodeEntry)Field.Value).Code;
     Fields.TypeList.add(Field);
   }
   IDigiExtend.CField Geometry = Fields.GetGeometryField();
   if(Geometry != null)
   { Geometry.Value = null;
     if(WithGeometry)
     { CGeoShape GeoShape = State.EditShape.GetGeoShape();
       boolean Single = IsSinglePoint(State);
       // The preferences pick GML or WKT and whether the axis order is flipped.
       Geometry.Value = (Prefs.GeometryText == IDigiExtend.GeometryForm.GML) ?
                        WelvaTo.MakeGeoGml(GeoShape,Prefs.FlipAxisOrder,Single) :
                        WelvaTo.MakeGeoWkt(GeoShape,Prefs.FlipAxisOrder,Single);
     }
   }
   return Fields;
 }
 //---------------------------------------------------------------------------

 public void OnSaveFeature()
 { if(!PropsPanel.CheckProperties()) return;
   PropsPanel.GenerateAutoValues();
   final CEditState State = Edit.State();
   // Without field types nothing can be sent, for example when the type query failed.
   if(State.FieldTypes == null) return;
   final IDigiExtend.EditInfo Info = MakeEditInfo(State);
   final boolean Update = State.SyncInfo.UpdateMode;
   IDigiExtend.Preferences Prefs = DigiExtend.ShowPrefsFor(Info);
   // An insert always carries the geometry; an update carries it only when the geometry changed.
   final IDigiExtend.FeatureTypeInfo Fields = MakeFeatureType(State,Prefs,!Update || State.SyncInfo.GeometryChanged);
   // Recorded in SyncInfo so the chosen function stays with the state.
   State.SyncInfo.SyncFunktion = Update ? CEditState.Update : CEditState.Insert;
   RunSync(Info,Fields,State.SyncInfo.SyncFunktion);
 }
 //---------------------------------------------------------------------------

 public void OnDeleteFeature()
 { CEditState State = Edit.State();
   // The user must confirm with Yes; the id value and the layer title name the object.
   if(JOptionPane.showConfirmDialog(WelvaTo.ToolsDlg,"Soll das Objekt "+State.SyncInfo.GeoIDValue+" aus dem Thema\n"+
        State.ActiveLayer.Text+" gelöscht werden?",CWelvaTo.NameDigiTool,JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
   State.SyncInfo.SyncFunktion = CEditState.Delete;
   RunSync(MakeEditInfo(State),null,CEditState.Delete);
 }
 //---------------------------------------------------------------------------

 /** Runs the WFS call off the event thread; SyncState holds the worker, then the result. */
 private void RunSync(final IDigiExtend.EditInfo Info, final IDigiExtend.FeatureTypeInfo Fields, final int Funktion)
 { Thread Worker = new Thread("DigiSync")
   { public void run()
     { String Error;
       try
       { if(Funktion == CEditState.Insert) Error = DigiExtend.InsertFeature(Info,Fields);
         else if(Funktion == CEditState.Update) Error = DigiExtend.UpdateFeature(Info,Fields);
         else Error = DigiExtend.DeleteFeature(Info);
       } catch(Throwable e) {e.printStackTrace(); Error = e.toString();}
       // The success message of a save names the id value that the IDigiExtend left in
       // Info.Feature.
       final String Message = (Error != null) ? Error :
         (Funktion == CEditState.Delete) ? "Das Objekt wurde gelöscht." : "Das Objekt wurde gespeichert ("+Info.Feature.GeoIDValue+").";
       final boolean Success = (Error == null);
       // The result is set on the event thread; the Boolean stays in SyncState and blocks the
       // tools until the panels' timer takes it.
       SwingUtilities.invokeLater(new Runnable()
       { public void run()
         { SyncState = Boolean.valueOf(Success);
           WelvaTo.GetMod().repaintNow();
           WelvaTo.MessageBox(Message,Success ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE,JOptionPane.DEFAULT_OPTION);
         } });
     } };
   // Set before start, so SyncState is non-null for the whole call and the map tools stay idle.
   SyncState = Worker;
   Worker.start();
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------
 // exchange file

 /** The exchange document: layer map name, geometry as WKT, id of an object in editing, attribute values. */
 protected String MakeExchangeXml(CEditState State)
 { StringBuilder Xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DigiObject>");
   Xml.append("<Layer>").append(CWelvaTo.XmlMask(Blender.GetMapName(State.ActiveLayer))).append("</Layer>");
   // Written without axis flipping, in the form that ReadGeoWkt reads.
   String Wkt = WelvaTo.MakeGeoWkt(State.EditShape.GetGeoShape(),false,IsSinglePoint(State));
   Xml.append("<Geometry>").append(Wkt != null ? Wkt : "").append("</Geometry>");
   // The id goes out only for an object in editing with both name and value.
   if(State.SyncInfo.UpdateMode && State.SyncInfo.GeoIDName != null && State.SyncInfo.GeoIDValue != null)
   { Xml.append("<IdName>").append(CWelvaTo.XmlMask(State.SyncInfo.GeoIDName)).append("</IdName>");
     Xml.append("<IdValue>").append(CWelvaTo.XmlMask(State.SyncInfo.GeoIDValue)).append("</IdValue>");
   }
   Object[][] Values = PropsPanel.GetPropsData();
   for(int idx=0;idx<Values.length;idx++)
   { Object Value = Values[idx][1];
     // Empty values are left out, so an import leaves those fields unset.
     if(Value == null) continue;
     if(Value instanceof IDigiExtend.CCodeEntry) Value = ((IDigiExtend.CCodeEntry)Value).Code;
     // Dates use COgcExtend.TimeFormat.
     if(Value instanceof Date) Value = new SimpleDateFormat(COgcExtend.TimeFormat).format((Date)Value);
     Xml.append("<Value name=\"").append(((IDigiExtend.CFieldType)Values[idx][0]).Name).append("\">");
     Xml.append(CWelvaTo.XmlMask(Value.toString())).append("</Value>");
   }
   return Xml.append("</DigiObject>").toString();
 }
 //---------------------------------------------------------------------------

 /** Reads an exchange document: [0] layer map name, [1] CGeoShape, [2] id name, [3] id value, [4] values Hashtable. */
 protected Object[] ReadExchangeXml(File XmlFile) throws Exception
 { Document Doc;
   // try-with-resources closes the stream even when parsing fails.
   try(InputStream Stream = new FileInputStream(XmlFile)) {Doc = WelvaTo.GetMod().Xml2Dom(Stream);}
   // A document that cannot be read gives null, which is turned into an exception here.
   if(Doc == null) throw new Exception("kein gültiges XML");
   Element Root = Doc.getDocumentElement();
   Object[] Result = new Object[5];
   // Missing elements give null; OnImportElement then finds no layer match.
   Result[0] = ChildText(Root,"Layer");
   // The geometry is built in the map's CRS, Blender.EPSG_CRS.
   Result[1] = ReadGeoWkt(ChildText(Root,"Geometry"),Blender.EPSG_CRS);
   Result[2] = ChildText(Root,"IdName");
   Result[3] = ChildText(Root,"IdValue");
   Hashtable Values = new Hashtable();
   NodeList Items = Root.getElementsByTagName("Value");
   for(int idx=0;idx<Items.getLength();idx++)
     Values.put(((Element)Items.item(idx)).getAttribute("name"),Items.item(idx).getTextContent());
   Result[4] = Values;
   return Result;
 }
 //---------------------------------------------------------------------------

 private static String ChildText(Element Root, String Name)
 { NodeList Items = Root.getElementsByTagName(Name);
   // The first element of that name anywhere below the root, searched in document order.
   return (Items.getLength() > 0) ? Items.item(0).getTextContent() : null;
 }
 //---------------------------------------------------------------------------

 /** Reads the WKT forms that CWelvaTo.MakeGeoWkt writes. */
 public static CGeoShape ReadGeoWkt(String Wkt, int EPSG) throws Exception
 { CGeoShape GeoShape = new CGeoShape(EPSG);
   // A one-element array serves as a shared cursor that the recursive readers move forward.
   int[] Pos = {0};
   // An empty or blank text gives an empty shape, not an error.
   if(Wkt != null && Wkt.trim().length() > 0) ReadWktGeometry(Wkt,Pos,GeoShape);
   return GeoShape;
 }
 //---------------------------------------------------------------------------

 private static void ReadWktGeometry(String Wkt, int[] Pos, CGeoShape GeoShape) throws Exception
 { int Start = SkipBlanks(Wkt,Pos);
   while(Pos[0] < Wkt.length() && Character.isLetter(Wkt.charAt(Pos[0]))) Pos[0]++;
   String Key = Wkt.substring(Start,Pos[0]).toUpperCase();
   // A collection reads its members recursively into the same shape, for example
   // "GEOMETRYCOLLECTION(POINT(1 2),MULTILINESTRING((0 0,1 1)))".
   if(Key.equals("GEOMETRYCOLLECTION"))
   { Expect(Wkt,Pos,'(');
     do ReadWktGeometry(Wkt,Pos,GeoShape); while(Next(Wkt,Pos,','));
     Expect(Wkt,Pos,')');
     return;
   }
   Object Tree = ReadWktList(Wkt,Pos);
   if(Key.equals("POINT") || Key.equals("MULTIPOINT"))
   { ArrayList Coords = new ArrayList();
     // "POINT(1 2)" and "MULTIPOINT(1 2,3 4)" give one coordinate array; "MULTIPOINT((1 2),(3 4))"
     // gives a list of them.
     if(Tree instanceof double[][]) Coords.add(Tree); else Coords.addAll((ArrayList)Tree);
     for(Object Item : Coords)
       for(int idx=0;idx<((double[][])Item)[0].length;idx++) GeoShape.Add(new CPoint(((double[][])Item)[0][idx],((double[][])Item)[1][idx]));
   }
   else if(Key.equals("MULTILINESTRING"))
   { for(Object Item : (ArrayList)Tree) GeoShape.Add(new CLine(((double[][])Item)[0],((double[][])Item)[1],null));
   }
   else if(Key.equals("MULTIPOLYGON"))
   { for(Object Item : (ArrayList)Tree)
     { ArrayList Rings = (ArrayList)Item;
       // The first ring of each polygon is the outer ring; any further rings become its holes.
       double[][] Outer = (double[][])Rings.get(0);
       double[][] InX = null, InY = null;
       if(Rings.size() > 1)
       { InX = new double[Rings.size()-1][]; InY = new double[Rings.size()-1][];
         for(int ring=1;ring<Rings.size();ring++) {InX[ring-1] = ((double[][])Rings.get(ring))[0]; InY[ring-1] = ((double[][])Rings.get(ring))[1];}
       }
       GeoShape.Add(new CPolygon(Outer[0],Outer[1],InX,InY));
     }
   }
   else throw new Exception("WKT: unknown geometry '"+Key+"'");
 }
 //---------------------------------------------------------------------------

 /** "(x y,x y)" gives double[2][n]; "((...),(...))" a list of its children. */
 private static Object ReadWktList(String Wkt, int[] Pos) throws Exception
 { Expect(Wkt,Pos,'(');
   SkipBlanks(Wkt,Pos);
   // A further '(' means nested lists, read recursively and separated by commas.
   if(Wkt.charAt(Pos[0]) == '(')
   { ArrayList Children = new ArrayList();
     do Children.add(ReadWktList(Wkt,Pos)); while(Next(Wkt,Pos,','));
     Expect(Wkt,Pos,')');
     return Children;
   }
   // A flat list: the text up to ')' is split at commas and blanks. "(1 2,3 4)" gives 1,2,3,4 and
   // then X [1,3], Y [2,4].
   ArrayList<Double> Numbers = new ArrayList<Double>();
   int Start = Pos[0];
   while(Wkt.charAt(Pos[0]) != ')') Pos[0]++;
   for(String Pair : Wkt.substring(Start,Pos[0]).split(","))
     for(String Number : Pair.trim().split("\\s+")) Numbers.add(Double.parseDouble(Number));
   // Steps past the closing ')'.
   Pos[0]++;
   // Numbers are taken in x,y pairs; with an odd count the last number is left out.
   double[][] Coords = new double[2][Numbers.size()/2];
   for(int idx=0;idx<Coords[0].length;idx++) {Coords[0][idx] = Numbers.get(2*idx); Coords[1][idx] = Numbers.get(2*idx+1);}
   return Coords;
 }
 //---------------------------------------------------------------------------

 private static int SkipBlanks(String Wkt, int[] Pos)
 { while(Pos[0] < Wkt.length() && Character.isWhitespace(Wkt.charAt(Pos[0]))) Pos[0]++;
   // Returns the new position, so callers can test it against the length.
   return Pos[0];
 }
 //---------------------------------------------------------------------------

 private static void Expect(String Wkt, int[] Pos, char Sign) throws Exception
 { if(SkipBlanks(Wkt,Pos) >= Wkt.length() || Wkt.charAt(Pos[0]) != Sign) throw new Exception("WKT: '"+Sign+"' expected at "+Pos[0]);
   Pos[0]++;
 }
 //---------------------------------------------------------------------------

 private static boolean Next(String Wkt, int[] Pos, char Sign)
 { if(SkipBlanks(Wkt,Pos) < Wkt.length() && Wkt.charAt(Pos[0]) == Sign) {Pos[0]++; return true;}
   return false;
 }
 //---------------------------------------------------------------------------

 private JFileChooser XmlChooser()
 { JFileChooser Chooser = new JFileChooser(WelvaTo.GetBasePath());
   // Opens in the base path and shows only .xml files.
   Chooser.setFileFilter(new FileNameExtensionFilter("XML-Dateien (*.xml)","xml"));
   return Chooser;
 }
 //---------------------------------------------------------------------------

 public void OnExportElement()
 { JFileChooser Chooser = XmlChooser();
   if(Chooser.showSaveDialog(WelvaTo.ToolsDlg) != JFileChooser.APPROVE_OPTION) return;
   File XmlFile = Chooser.getSelectedFile();
   // Adds ".xml" when the chosen name lacks it, ignoring case.
   if(!XmlFile.getName().toLowerCase().endsWith(".xml")) XmlFile = new File(XmlFile.getPath()+".xml");
   // UTF-8 bytes, matching the XML declaration.
   try {Files.write(XmlFile.toPath(),MakeExchangeXml(Edit.State()).getBytes("UTF-8"));}
   catch(Throwable e) {WelvaTo.MessageBox("Die Datei "+XmlFile+" konnte nicht geschrieben werden:\n"+e,JOptionPane.ERROR_MESSAGE,JOptionPane.DEFAULT_OPTION);}
 }
 //---------------------------------------------------------------------------

 public void OnImportElement()
 { JFileChooser Chooser = XmlChooser();
   if(Chooser.showOpenDialog(WelvaTo.ToolsDlg) != JFileChooser.APPROVE_OPTION) return;
   File XmlFile = Chooser.getSelectedFile();
   Object[] Read;
   try {Read = ReadExchangeXml(XmlFile);}
   catch(Throwable e)
   { WelvaTo.MessageBox("Die Datei "+XmlFile+" ist keine gültige Objektdatei:\n"+e,JOptionPane.ERROR_MESSAGE,JOptionPane.DEFAULT_OPTION);
     return;
   }
   CEditState State = Edit.CloneState();
   // The file must name the edit layer by its map name; otherwise nothing is imported.
   if(!Blender.GetMapName(State.ActiveLayer).equals(Read[0]))
   { WelvaTo.MessageBox("Die Datei gehört zum Thema "+Read[0]+",\nnicht zum Digitalisierthema "+State.ActiveLayer.Text+".",
                        JOptionPane.WARNING_MESSAGE,JOptionPane.DEFAULT_OPTION);
     return;
   }
   // The shape is added whatever the add/cut mode.
   State.EditShape.ImportGeometry((CGeoShape)Read[1],State.ActiveLayer.Type,true,IsSinglePoint(State));
   MarkGeometryChanged(State);
   Edit.NextState(State);
   // The file's values go in as a name -> text table, with no rows given.
   PropsPanel.SetPropsData(new Object[0][2],false,(Hashtable)Read[4]);
 }
 //---------------------------------------------------------------------------

 public void SaveEditShape()
 { File EditFile = new File(WelvaTo.GetBasePath(),EditFileName);
   try
   { CEditState State = Edit.State();
     // An empty shape or no layer deletes the file, so the next start restores nothing.
     if(State.EditShape.IsEmpty() || State.ActiveLayer == NullLayer) EditFile.delete();
     else Files.write(EditFile.toPath(),MakeExchangeXml(State).getBytes("UTF-8"));
   } catch(Throwable e) {e.printStackTrace();}
 }
 //---------------------------------------------------------------------------

 /** Puts a shape kept at the last exit into the edit state; returns its attribute values (field name -> value), or null. */
 public Hashtable RestoreEditShape()
 { File EditFile = new File(WelvaTo.GetBasePath(),EditFileName);
   if(!EditFile.exists()) return null;
   try
   { Object[] Read = ReadExchangeXml(EditFile);
     // The shape is set on the current state directly, not through NextState, so the restore adds
     // no undo step.
     Edit.State().EditShape = new CEditShape(Blender,(CGeoShape)Read[1]);
     // The id goes to slots 7 and 8, where features from the host carry their id name and value.
     if(Read[2] != null && Read[3] != null)
     { UpdateInfo = new Object[10];
       UpdateInfo[7] = Read[2];
       UpdateInfo[8] = Read[3];
     }
     // Shows the restored shape's metrics and repaints.
     OnMetricsChange();
     return (Hashtable)Read[4];
   } catch(Throwable e) {e.printStackTrace(); return null;}
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------
 // overlaps

 public void OnLayersBlend()
 { CEditState State = Edit.State();
   // Only areas are checked; lines and points alone give no result.
   if(State.EditShape.Shapes.size() == 0) return;
   Area ShapeArea = Blender.ShapesToArea(State.EditShape.Shapes);
   StringBuilder Text = new StringBuilder();
   TreeLayerInfo Tree = WelvaTo.GetMod().getExistentLayers();
   for(Enumeration Svcs = Tree.MapServices.elements(); Svcs.hasMoreElements();)
     for(Enumeration Layers = ((Hashtable)Svcs.nextElement()).elements(); Layers.hasMoreElements();)
     { CLayerInfo Layer = (CLayerInfo)Layers.nextElement();
       // Only visible area layers are searched, and only for features in the shape's bounding box.
       if(!Layer.Visible || (Layer.Type & 0x10) != 0x10) continue;
       Object[][] Features = WelvaTo.GetMod().getFeatures(Layer,State.EditShape.BBox);
       for(int idx=0;Features != null && idx<Features.length;idx++)
       { Object[] Feature = Features[idx];
         // The object in editing is skipped in its own layer, so it does not report an overlap
         // with itself.
         if(State.SyncInfo.UpdateMode && IsLayerDigiLayer(Layer,State.ActiveLayer) &&
            String.valueOf(Feature[8]).equals(State.SyncInfo.GeoIDValue)) continue;
         Area Overlap = Blender.ShapesToArea(((CGeoShape)Feature[6]).Shapes);
         // The shared part of the feature's areas and the edit shape.
         Overlap.intersect(ShapeArea);
         double Sum = 0.0;
         // The overlap's polygons are summed; an empty or zero overlap is left out.
         for(Object Polygon : Blender.AreaToShapes(Overlap)) Sum += Blender.GetArea((CPolygon)Polygon);
         if(Sum <= 0.0) continue;
         Text.append(Layer.Text).append(", ID ").append(Feature[8]).append(": ");
         // Three decimals with a comma: a sum of 12.5 shows as "12,500 m²".
         Text.append(new DecimalFormat("#0.000").format(Sum).replace('.',',')).append(" m²\n");
       }
     }
   if(Text.length() == 0) Text.append("Die Fläche überschneidet keine Objekte der sichtbaren Flächenthemen.");
   else Text.insert(0,"Überschneidungen der Fläche:\n");
   WelvaTo.MessageBox(Text.toString());
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------
}
