/*
 * Shows and edits the attribute values of one feature record in a Swing panel. SetFieldsInfo fills
 * CPropsMan with one fresh CField per field type, keyed by the lower-cased name, and rebuilds the
 * tabs from geo service properties (TAB0, TAB1…, TABS). The row table, the column tables and text
 * areas of extra tabs, and an external tabs module all read and write those same CField objects,
 * so an edit made in one view shows in the others after UpdateEditors or a repaint. SetPropsData
 * (directly, or via InitPropsData once the store is initialized) loads values, CheckProperties
 * validates them, and GetPropsData returns them in type-list order. Each extra tab runs its SQL on
 * a background thread when first selected.
 */
package WelvaTo;

import RIS_View.CTableView;
import RIS_View.CUIScaler;
import RIS_View.IExternModule;
import RIS_View.IModuleContainer;
import RIS_View.ISecurity;
import RIS_View.ITabsMod;

import SqlSet.ISqlSet;
import SqlSet.InfoBox;
import SqlSet.SetBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MaskFormatter;
import javax.swing.text.PlainDocument;

public class CPropsPanel extends JPanel
{
  /**
   * Owning application object. It supplies the module container (GetMod), message boxes, the mouse
   * text extension and, for the text areas, this panel again via GetPropsPanel.
   */
  protected CWelvaTo WelvaTo = null;
  /**
   * Used to activate and show the properties dialog on a failed mandatory check, and to re-pack
   * that dialog when the layout mode switches.
   */
  protected CToolsPanel DigiTools = null;

  /**
   * Shared value store: one CField per field type under its lower-cased name. The table boxes,
   * text areas and cell editor all write the Value of these same objects.
   */
  protected CPropsMan PropsMan = null;
  /**
   * One editor instance serves the row table and every column table. Its IsEditing flag is what
   * StopCellEditing checks first.
   */
  private CPropsCellEditor PropsEditor = null;
  /**
   * Text areas created by tab panels, kept so that values can be pushed into them. Iterators of a
   * CopyOnWriteArrayList work on a snapshot, so a tab thread adding an area does not disturb a
   * loop already running.
   */
  private CopyOnWriteArrayList TextEditors = null;

  /**
   * Delegate of the external module named by the TABS property, or null. It is reset on every
   * SetFieldsInfo and receives a cloned value table whenever values change here.
   */
  protected ITabsMod TabsMod = null;
  protected JPanel DefPanel = null;
  protected JTabbedPane TabbedPane = null;
  /**
   * Holds the standard tab with the row table. SetFieldsInfo adds it again as tab 0 each time.
   */
  protected JPanel TabPanel = null;
  protected CPropsRows PropsTable = null;
  protected JScrollPane TablePane = null;

  /**
   * Current feature type, or null for an empty view. Its TypeList order fixes the row order of
   * GetPropsData.
   */
  private IDigiExtend.FeatureTypeInfo FieldsInfo = null;
  /**
   * Set only when TAB0 is configured: "ID" unless TAB0.ID gives another name.
   */
  private String IdName = null;

  /**
   * Last size in single mode. It is scaled once in jbInit and then follows resizes while IsSingle
   * holds.
   */
  protected Dimension SingleSize = new Dimension(320,160);
  /**
   * True when the service has no TAB0 entry or no type is set. Switching between true and false
   * triggers a re-pack of the dialog.
   */
  private boolean IsSingle = true;

  //Construct the panel
  public CPropsPanel(CWelvaTo WelvaTo, CToolsPanel ToolsPanel)
  {
    this.WelvaTo = WelvaTo;
    DigiTools = ToolsPanel;
    try {
      // An exception during setup is only printed, so the panel can be left partly built.
      jbInit();
    } catch(Throwable ex) {
      ex.printStackTrace();
    }
  }

  //Component initialization
  void jbInit() throws Exception
  {
    // Scales the default size in place to the UI font scale before it becomes the initial size.
    WelvaTo.GetMod().getUIScaler().ScaleDimension(SingleSize);
    this.setLayout(new BorderLayout());
    this.setSize(SingleSize);

    PropsMan = new CPropsMan();
    TextEditors = new CopyOnWriteArrayList();
    PropsEditor = new CPropsCellEditor(this);
    PropsTable = new CPropsRows();
    PropsTable.SetSortable(false);
    // A null field list gives a single "Attribut" column until a type arrives.
    PropsTable.UpdateTableFields(null);

    //Setup tabbed panes
    DefPanel = new JPanel(new BorderLayout());
    TabbedPane = new JTabbedPane();
    // The selection model vetoes a tab switch while the pending cell edit or the tabs module
    // rejects its input, so the user stays on the tab with the invalid value.
    TabbedPane.setModel(new DefaultSingleSelectionModel() {
        public void setSelectedIndex(int index){ if (StopCellEditing()) super.setSelectedIndex(index);}});
    TabPanel = new JPanel(new BorderLayout());
    TablePane = new JScrollPane(PropsTable);
    TabPanel.add(TablePane,BorderLayout.CENTER);
    TabbedPane.addTab("Thema",TabPanel);

    //Add the tabbed panes to this panel
    DefPanel.add(TabbedPane,BorderLayout.CENTER);
    this.add(DefPanel,BorderLayout.CENTER);

    addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e)
        {
          // Sizes are tracked only in single mode. Zero sizes, such as while hidden, are ignored
          // so that SingleSize keeps the last real size.
          if (IsSingle) {
            Dimension Size = e.getComponent().getSize();
            if ((Size.width > 0) && (Size.height > 0)) {
              SingleSize = Size;
              SetSingleHeaderWidth();
            }
          }
        }
      });
    TabbedPane.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e)
        {
          // Selecting an extra tab starts its SQL load. The standard tab and tabs-module panels
          // are not CTabPanels, so nothing happens for them.
          Component SelComp = TabbedPane.getSelectedComponent();
          if ((e.getSource() == TabbedPane) &&
              (SelComp instanceof CTabPanel)) ((CTabPanel)SelComp).CheckSql();
        }});
  } //jbInit()

  // centered headline for single record view
  protected void SetSingleHeaderWidth()
  {
    // With only one column, no type is set. The header column is widened to the width
    // GetMaxViewWidth reports for the current rows, and a negative result leaves the width
    // unchanged.
    if (PropsTable.getColumnCount() == 1) {
      TableColumn Column = PropsTable.getColumnModel().getColumn(0);
      int Width = PropsTable.GetMaxViewWidth(PropsTable.getRowCount());
      if (Width >= 0) Column.setPreferredWidth(Width);
    }
  } //SetSingleHeaderWidth()

  // get last used size, scaled to active font size
  public Dimension GetSingleSize()
  {
    CUIScaler UIScaler = WelvaTo.GetMod().getUIScaler();
    Dimension SiSize = SingleSize;
    // While in single mode the live size wins over the remembered one, unless the panel has no
    // size yet.
    if (IsSingle)
    {
      Dimension Size = getSize();
      if ((Size.width > 0) && (Size.height > 0)) SiSize = Size;
    }
    // A new Dimension is returned, so callers cannot change SingleSize through it.
    return new Dimension(UIScaler.RescaleInt(SiSize.width),
                         UIScaler.RescaleInt(SiSize.height));
  } //GetSingleSize()

  // property editor shutdown
  protected boolean StopCellEditing()
  {
    // An active cell edit decides alone. On invalid input the editor shows a message and returns
    // false.
    if (PropsEditor.IsEditing) return PropsEditor.stopCellEditing();

    // Otherwise a tabs module, if attached and owning the selected tab, validates its own input.
    // Every other case is accepted.
    if ((TabsMod != null) && (TabbedPane.getTabCount() > 0))
    {
      Component SelComp = TabbedPane.getSelectedComponent();
      if (SelComp instanceof ITabsMod)
        return ((ITabsMod)SelComp).CheckInput();
    }
    return true;
  } //StopCellEditing()

  // update after editing a single item
  protected void UpdateEditors(String Property)
  {
    // Only areas whose FieldName matches Property, ignoring case, are touched. Comparing names
    // before calling GetValue avoids the unknown-name message for the other areas. An empty
    // Property, as sent after a commit without field type, matches none.
    for (Iterator it = TextEditors.iterator(); it.hasNext();)
    {
      CPropsPanel.CPropsText PropsText = (CPropsPanel.CPropsText)it.next();
      IDigiExtend.CField PropsItem;

      if ((PropsText.FieldName.compareToIgnoreCase(Property) != 0) ||
          ((PropsItem = (IDigiExtend.CField)PropsMan.GetValue(PropsText.FieldName)) == null)) continue;
      String OrgText = "";
      if (PropsItem.Value != null) OrgText = PropsItem.Value.toString();
      // The text is replaced only when it differs, so an area that already shows the value keeps
      // its caret and content.
      if (PropsText.getText().compareTo(OrgText) != 0) PropsText.setText(OrgText);
    }
    repaint();
  } //UpdateEditors()

  // final check of all editable properties
  public boolean CheckProperties()
  {
    // A pending edit is committed first, so the rows below include the value being typed.
    if (!StopCellEditing()) return false;

    Object[][] Props = GetPropsData();

    for (int row = 0; row < Props.length; row++)
    {
      // Each row is {CFieldType, Value} from GetPropsData. Only editable fields are checked.
      IDigiExtend.CFieldType FieldType = (IDigiExtend.CFieldType)Props[row][0];
      if (FieldType.Editable)
      {
        String Edit = "";
        Object Prop = Props[row][1];
        boolean Empty = (Prop == null);
        // Null and values whose text is empty both count as empty.
        if (!Empty) Empty = ((Edit = Prop.toString()).length() == 0);
        // An empty editable field fails only when it is not nullable. A filled one is checked by
        // NewInstance on its text, or on the raw Code of a CCodeEntry, so a coded field is
        // validated by its stored code and not by its shown text; a null result counts as invalid.
        if (Empty)
        {
          if (!FieldType.Nullable)
          {
            // The properties dialog is activated and shown before the warning, so the user sees
            // which form the mandatory field belongs to. The check stops at the first failure.
            DigiTools.SetPropsActive(true);
            DigiTools.ShowPropsFrameDlg(true);

            WelvaTo.MessageBox("Das Pflichtfeld " +FieldType.Name +" muss ausgefüllt werden." ,
                               JOptionPane.WARNING_MESSAGE,-1);
            return false;
          }
        }
        else
        {
          // use the code of coded values
          if ((FieldType.Codes != null) &&
              (Props[row][1] instanceof IDigiExtend.CCodeEntry))
                  Edit = ((IDigiExtend.CCodeEntry)Props[row][1]).Code.toString();

          // check value by instance creation
          if (FieldType.NewInstance(Edit) == null)
          {
            // Tells the user that the entry in this field is invalid, naming both. Returning false
            // leaves the values unchanged for correction.
            WelvaTo.MessageBox("Die Eingabe '" +Edit +"' im Feld " +FieldType.Name +" ist ungültig." ,
                               JOptionPane.ERROR_MESSAGE,-1);
            return false;
          }
        }
      }
    }
    return true;
  } //CheckProperties()

  // convert incorrect coded part of a str that comes from utf8 code
  public String Utf8DecodeStr(String Utf8Str)
  {
    // Starts empty and is replaced by the converted text or by the fallback below.
    String UniStr = "";

    try {
      // getBytes with ISO-8859-1 turns each char below 256 into one byte of the same value.
      // Decoding those bytes as UTF-8 restores characters whose UTF-8 bytes had been read as
      // single Latin-1 characters.
      UniStr = new String(Utf8Str.getBytes("iso-8859-1"),"utf-8");
    } catch (Exception ex) {
      ex.printStackTrace();
      // Fallback when the conversion throws: the input is kept and a fixed list of character
      // sequences is replaced one by one.
      UniStr = Utf8Str;
      UniStr = UniStr.replaceAll("Ã¤","ä"); // ae incl Ä Ö Ü ß
      UniStr = UniStr.replaceAll("Ã„","Ä");
      UniStr = UniStr.replaceAll("Ã¶","ö");
      UniStr = UniStr.replaceAll("Ã–","Ö");
      UniStr = UniStr.replaceAll("Ã¼","ü");
      UniStr = UniStr.replaceAll("Ãœ","Ü");
      UniStr = UniStr.replaceAll("ÃŸ","ß");
    }
    return UniStr;
  } //Utf8DecodeStr()

  // get geometry type description
  public String GetGeometryDescription(IDigiExtend.FeatureTypeInfo TypeInfo)
  {
    // Types outside the listed cases keep the empty "()" label.
    String GeometryType = "()";
    switch (TypeInfo.GeometryType)
    {
      case Point:
      case MultiPoint: GeometryType = "(Punkte)";
        break;
      case MultiCurve: GeometryType = "(Linien)";
        break;
      case MultiSurface: GeometryType = "(Flächen)";
        break;
    }
    // Example: service "S", type "T", MultiCurve gives "S:T  (Linien)". The two spaces are part of
    // the tab title.
    return TypeInfo.FeatureServiceName +":" +TypeInfo.FeatureTypeName +"  " +GeometryType;
  } //GetGeometryDescription()

  // setup property editor in table or single item view
  public void SetFieldsInfo(IDigiExtend.FeatureTypeInfo Info)
  {
    try
    {
      // Remembered so that the dialog is re-packed only when the mode is or was multi-tab.
      boolean PrevSingle = IsSingle;
      String TypeInfo = "Thema";

      ArrayList TypeList = null;
      Hashtable PropTypes = null;

      IModuleContainer Mod = WelvaTo.GetMod();
      CUIScaler UIScaler = Mod.getUIScaler();

      // All tabs, including extra tabs of the previous type, are dropped. The standard tab returns
      // at index 0 with wrapping tabs.
      TabbedPane.removeAll();
      TabbedPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
      TabbedPane.addTab(TypeInfo,TabPanel);

      // create fields table
      PropsMan.ClearData();
      // Values, text areas and the module delegate are cleared before building, so no view keeps
      // CFields from the previous type.
      TextEditors.clear();
      TabsMod = null;

      FieldsInfo = Info;
      if (Info != null)
      {
        // PropTypes uses the original-case names for the tabs module, while the store uses
        // lower-case keys. Names that differ only in case end up as one store entry, the later one
        // winning.
        PropTypes = new Hashtable();
        TypeList = FieldsInfo.TypeList;
        for (Iterator it = TypeList.iterator(); it.hasNext();)
        {
          IDigiExtend.CField Field = (IDigiExtend.CField)it.next();

          // A fresh CField holds the value. The type list's own CField objects are never used as
          // value holders.
          IDigiExtend.CField PropsItem = new IDigiExtend.CField();
          PropsItem.Type = Field.Type;
          PropTypes.put(Field.Type.Name, Field.Type);
          PropsMan.NewKeyValue(Field.Type.Name.toLowerCase(), PropsItem);
        }
        // Lets a waiting InitPropsThread go on to load values.
        PropsMan.SetInitialized();
      }
      // Rebuilds the row table with boxes pointing at the new CFields. A null list gives the
      // one-column empty table.
      PropsTable.UpdateTableFields(TypeList);

      // The loop serves only as a block to break out of; every path through it ends in a break.
      for (;;)
      {
        if (FieldsInfo == null)
        {
          IsSingle = true;
          break;
        }

        TypeInfo = GetGeometryDescription(FieldsInfo);
        String Prop,Tab;
        // Without TAB0 the panel stays in single mode, and the tab title is just the geometry
        // description.
        if ((Prop = Mod.getGeoServiceProperty(Info.FeatureServiceName,"TAB0")).length() <= 0)
        {
          IsSingle = true;
          break;
        }

        // standard tab data found
        IdName = "ID";
        IsSingle = false;
        // Example: TAB0 "Allgemein" gives a title like "S:T  (Punkte). Allgemein".
        TypeInfo += ". " +Utf8DecodeStr(Prop);
        if ((Prop = Mod.getGeoServiceProperty(Info.FeatureServiceName,"TAB0.Size")).length() > 0)
          try
          {
            // A trailing comma is appended before the first and second comma-separated tags are
            // read. "400,300" becomes "400,300," and gives 400 and 300, each scaled. A non-numeric
            // entry is printed and no size is set.
            Prop += ',';
            int w = UIScaler.ScaleInt(Integer.parseInt(Mod.getTag(0,Prop,',')));
            int h = UIScaler.ScaleInt(Integer.parseInt(Mod.getTag(1,Prop,',')));
            setPreferredSize(new Dimension(w,h));
          } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
        if ((Prop = Mod.getGeoServiceProperty(Info.FeatureServiceName,"TAB0.ID")).length() > 0)
          IdName = Prop;
        // Only the exact value "0" hides the standard tab.
        if (((Prop = Mod.getGeoServiceProperty(Info.FeatureServiceName,"TAB0.Visible")).length() > 0) &&
             (Prop.compareTo("0") == 0))
        {
          // hide standard tab
          TabbedPane.remove(0);
          // An empty title keeps the final setTitleAt from renaming the tab that is now first.
          TypeInfo = "";
        }

        // query for additional tabs
        for (int idx = 1;; idx++)
        {
          // Extra tabs are read as TAB1, TAB2, and so on, up to the first missing number. A gap
          // ends the list, so TAB3 is ignored when TAB2 is absent.
          Tab = "TAB" +String.valueOf(idx);
          if ((Prop = Mod.getGeoServiceProperty(Info.FeatureServiceName,Tab)).length() == 0) break;

          // Each panel reads its own SQL settings in its constructor, but queries run only when
          // the tab is selected.
          CTabPanel TabPanel = new CTabPanel(idx);
          TabbedPane.addTab(Utf8DecodeStr(Prop),TabPanel);
        }
        TabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        // test for module with tabs support
        if ((Prop = Mod.getGeoServiceProperty(Info.FeatureServiceName,"TABS")).length() > 0)
          try
          {
            // TABS names an external module. A module that is not an ITabsMod is ignored.
            IExternModule Module = DigiTools.WelvaTo.GetMod().getExternModule(Prop);
            if (Module instanceof ITabsMod)
            {
              TabsMod = ((ITabsMod)Module).GetDelegate();

              // Records the tab components present before the module appends its own, so only the
              // new ones are scaled to the font size.
              Hashtable TabPanels = new Hashtable();
              int len = TabbedPane.getTabCount();
              for (int cnt = 0; cnt < len; cnt++)
              {
                Component TabComp = TabbedPane.getComponentAt(cnt);
                TabPanels.put(TabComp,TabComp);
              }
              TabsMod.AppendTabs(TabbedPane, true);
              int len1 = TabbedPane.getTabCount();
              for (int cnt = 0; cnt < len1; cnt++)
              {
                Component TabComp = TabbedPane.getComponentAt(cnt);
                if ((TabPanels.get(TabComp) == null) && (TabComp instanceof Container))
                {
                  // scaling to current font size
                  UIScaler.ScaleContent((Container)TabComp, null);
                }
              }
              TabsMod.SetPropertyTypes(PropTypes);
              // Hashtable.clone is shallow: the module gets its own table but the same CField
              // objects.
              TabsMod.SetProperties(PropsMan.CloneTable());
            }
          } catch (Throwable eex) {
            // A failing module is only reported. The tabs built so far stay.
            eex.printStackTrace();
          }
        break;
      }
      // A re-pack happens unless the panel was and stays single, so the size a user picked in
      // single mode is kept. A return to single mode restores SingleSize first.
      if (!PrevSingle || !IsSingle)
      {
        // switch dialog size
        if (IsSingle) setPreferredSize(SingleSize);
        DigiTools.GetPropsDialog().pack();
      }
      // An empty title means the standard tab is hidden, and the first remaining tab keeps its own
      // name.
      if (TypeInfo.length() > 0) TabbedPane.setTitleAt(0,TypeInfo);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  } //SetFieldsInfo()

  // search for existing entry when changing from stringval to coded value
  protected static Object GetCodedValue(IDigiExtend.CFieldType Field, String Value)
  {
    // Maps a plain value string to the matching code entry of a coded field. Fields without codes,
    // or with an empty code list, go straight to NewInstance.
    IDigiExtend.CCodeEntry[] Codes;
    if ((Field.Codes != null) && ((Codes = Field.Codes).length > 0))
    {
      // double or float dezimal point check
      if (((Codes[0].Code instanceof Double) || (Codes[0].Code instanceof Float)) &&
          (Value.indexOf('.') < 0)) Value += ".0";

      // Codes are compared by their toString. For Float or Double codes ".0" is first appended to
      // a value without a dot, so "5" matches a code 5.0 whose text is "5.0". With no match,
      // NewInstance decides, and it may return null.
      for (int cix = 0, max = Codes.length; cix < max; cix++)
        if (Codes[cix].Code.toString().compareTo(Value) == 0)
          return Codes[cix];
    }
    // no coded value available
    return Field.NewInstance(Value);
  } //GetCodedValue()

  // update detected auto value fields
  public void GenerateAutoValues()
  {
    try
    {
      // Without a type there are no fields to fill.
      if (FieldsInfo == null) return;
      boolean Generated = false;
      for (Iterator it = FieldsInfo.TypeList.iterator(); it.hasNext();)
      {
        IDigiExtend.CField Field = (IDigiExtend.CField)it.next();
        Object AutoValue = null;
        IDigiExtend.CFieldType FieldType = Field.Type;

        // A timestamp takes precedence when a field has both auto flags.
        if (FieldType.AutoTimeStamp)
        {
          AutoValue = new Date();
        }
        else {
          if (FieldType.AutoEditUser)
          {
            // The user name comes from the module container, which is cast to ISecurity.
            AutoValue = ((ISecurity)WelvaTo.GetMod()).getUsername();
          }
        }
        if (AutoValue != null)
        {
          // Written straight into the shared CField, without the validation of the cell editor.
          IDigiExtend.CField PropsItem = (IDigiExtend.CField)PropsMan.GetValue(FieldType.Name.toLowerCase());
          PropsItem.Value = AutoValue;
          Generated = true;
        }
      }
      if (Generated)
      {
        // The tabs module receives a fresh clone only when at least one value was generated.
        if (TabsMod != null) TabsMod.SetProperties(PropsMan.CloneTable());
        TabbedPane.repaint();
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  } //GenerateAutoValues()

  // setup single data entry value
  protected void SetSingleProp(String PropName, Object Value)
  {
    try
    {
      // A leading "#" is dropped and the name lower-cased, so "#Name" addresses "name".
      if (PropName.startsWith("#")) PropName = PropName.substring(1);
      IDigiExtend.CField PropsItem = (IDigiExtend.CField)PropsMan.GetValue(PropName.toLowerCase());
      // Unknown names change nothing. The value is stored as given, without the GetCodedValue
      // conversion.
      if (PropsItem != null) PropsItem.Value = Value;
      repaint();
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  } //SetSingleProp()

  // start complete property initializing
  public void InitPropsData(Object[][] Props, boolean AdaptID, Hashtable InitProps)
  {
    (new InitPropsThread(Props, AdaptID, InitProps)).start();
  } //InitPropsData()

  // setup complete property value table
  public void SetPropsData(Object[][] Props, boolean AdaptID, Hashtable InitProps)
  {
    try
    {
      // Every value is reset to null first, so fields missing from Props end empty unless
      // InitProps supplies a default.
      Enumeration nFields = PropsMan.GetKeys();
      while (nFields.hasMoreElements())
      {
        String FieldName = (String)(nFields.nextElement());
        IDigiExtend.CField PropsItem = (IDigiExtend.CField)PropsMan.GetValue(FieldName);
        PropsItem.Value = null;

        if (InitProps != null)
          try
          {
            // InitProps is looked up by the original-case type name, not the lower-case key. A
            // failing conversion is printed and only that field stays null.
            Object Prop = InitProps.get(PropsItem.Type.Name);
            if (Prop != null) PropsItem.Value = GetCodedValue(PropsItem.Type, Prop.toString());
          } catch (Throwable fex) {
            fex.printStackTrace();
          }
      }

      for (int idx = 0, len = Props.length; idx < len; idx++)
      {
        // Props rows are {name, value}. The name is lower-cased to match the store keys.
        String FieldName = ((String)Props[idx][0]).toLowerCase();
        IDigiExtend.CField PropsItem = (IDigiExtend.CField)PropsMan.GetValue(FieldName);
        Object Value;
        // A null value keeps the InitProps default. A read-only field, such as an ID, accepts a
        // value only when AdaptID is true.
        if ((PropsItem != null) && ((Value = Props[idx][1]) != null) &&
            (AdaptID || PropsItem.Type.Editable))
          PropsItem.Value = GetCodedValue(PropsItem.Type, Value.toString());
      }
      // Text areas are refreshed from the new values, since they do not read the store on repaint.
      for (Iterator it = TextEditors.iterator(); it.hasNext();)
      {
        CPropsText PropsText = (CPropsText)it.next();
        PropsText.InitText();
      }
      // The tabs module gets its own copy of the table, holding the same CFields.
      if (TabsMod != null) TabsMod.SetProperties(PropsMan.CloneTable());
      repaint();
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  } //SetPropsData()

  // fill out current attribute values corresponding to typeinfo settings
  public Object[][] GetPropsData()
  {
    // No type gives a zero-row array.
    int Rows = (FieldsInfo == null) ? 0 : FieldsInfo.TypeList.size();
    Object[][] Data = new Object[Rows][2];

    try
    {
      for (int idx = 0; idx < Rows; idx++)
      {
        IDigiExtend.CField Field = FieldsInfo.TypeList.get(idx);
        Data[idx][0] = Field.Type;
        IDigiExtend.CField PropsItem = (IDigiExtend.CField)PropsMan.GetValue(Field.Type.Name.toLowerCase());
        // Each row is {CFieldType, Value} in type-list order. A field missing from the store
        // yields null. After an exception, the rows filled so far are returned.
        Data[idx][1] = (PropsItem == null) ? null : PropsItem.Value;
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    return Data;
  } //GetPropsData()

  /**
   * Cell or header value that links a CField with its label. toString returns the label, so
   * default renderers show the name.
   */
  class CPropsItemBox {
    String View = null;
    IDigiExtend.CField Item = null;
    public CPropsItemBox(IDigiExtend.CField Item, String View) {
      this.Item = Item;
      this.View = View;
    }
    public String toString() { return View;}
  } //class CPropsItemBox

  // limit input length
  class FixedSizeDocument extends PlainDocument
  {
    private int max = 10;

    public FixedSizeDocument(int max){this.max = max;}
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
      // Inserts are cut to the remaining room. With max 10, length 8 and a paste of "abcd", only
      // "ab" is inserted; a full document inserts nothing.
      if ((getLength() +str.length()) > max) str = str.substring(0,max -getLength());
      super.insertString(offs,str,a);
    }
  } //class FixedSizeDocument

  // management of parsed values
  class CPropsMan
  {
    /**
     * Read directly by InitPropsThread to know when SetFieldsInfo has filled the table.
     */
    private boolean Initialized = false;
    private Hashtable PropsData = null;
    public CPropsMan()
    {
      PropsData = new Hashtable();
    }
    public void ClearData() { Initialized = false; PropsData.clear();}
    public Hashtable CloneTable() { return (Hashtable)PropsData.clone();}
    public Enumeration GetKeys() { return PropsData.keys();}
    /**
     * An unknown name prints a message and returns null, so every caller must handle null.
     */
    public Object GetValue(String PropName)
    {
      if (PropsData.containsKey(PropName)) return PropsData.get(PropName);
      else { System.out.println("GetValue: unknown PropName '" +PropName +"'."); return null;}
    }
    public void NewKeyValue(String Key, Object Value) { PropsData.put(Key, Value);}
    public void SetInitialized() { Initialized = true;}
  } //class CPropsMan

  class InitPropsThread extends Thread
  {
    Object[][] Props = null;
    boolean AdaptID;
    Hashtable InitProps = null;

    public InitPropsThread(Object[][] Props, boolean AdaptID, Hashtable InitProps)
    {
      this.Props = Props;
      this.AdaptID = AdaptID;
      this.InitProps = InitProps;
    }
    public void run()
    {
      // wait of startup complete
      try
      {
        // Polls up to 1000 times at 10 ms, about ten seconds. If the store is still not
        // initialized after that, the values are dropped without a message.
        for (int loop = 0; loop < 1000; loop++)
          if (PropsMan.Initialized) break; else Thread.sleep(10);

        // SetPropsData then runs on the event thread, like every other change of the table.
        if (PropsMan.Initialized) SwingUtilities.invokeAndWait(new Runnable()
          { public void run() { SetPropsData(Props, AdaptID, InitProps); } });
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    }
  } //class InitPropsThread

  // cell editor for text, date or coded values
  class CPropsCellEditor extends AbstractCellEditor implements TableCellEditor
  {
    /**
     * Used for every edit that is neither a date nor coded. Each edit gets a new document so the
     * length limit fits the field.
     */
    private JTextField TextField = null; // also for float/double
    private JFormattedTextField DateField = null;
    /**
     * One combo box per field type, created on first edit and reused, so its selection carries
     * over between edits.
     */
    private Hashtable CodeCombos = null;

    /**
     * Type of the cell being edited, or null when the cell does not identify one.
     * getCellEditorValue and stopCellEditing read it.
     */
    protected IDigiExtend.CFieldType FieldType = null;
    protected CPropsPanel PropsPanel = null;
    protected boolean IsEditing = false;

    public CPropsCellEditor(CPropsPanel PropsPanel)
    {
      this.PropsPanel = PropsPanel;
      CodeCombos = new Hashtable();

      TextField = new JTextField();
      TextField.setBorder(null);

      // create the date/time mask formatter
      try
      {
        // If the mask cannot be built, DateField stays null.
        DateField = new JFormattedTextField(new MaskFormatter(COgcExtend.DateFormat));
      } catch (Throwable ex) {
        ex.printStackTrace();
      }

      TextField.addKeyListener(new KeyAdapter() {
          public void keyReleased(KeyEvent e)
          {
            // Keys without a character (KeyEvent.CHAR_UNDEFINED) are skipped. Float and Double
            // fields may hold one comma as decimal separator; Short and Integer fields allow none.
            if ((e.getKeyChar() != '\uffff') && (FieldType != null))
              if ((FieldType.Type == Float.class) || (FieldType.Type == Double.class))
                CheckDigitField(TextField, ",");
              else
                if ((FieldType.Type == Short.class) || (FieldType.Type == Integer.class))
                  CheckDigitField(TextField, "");
          }});

    } //constructor

    // switch digit and whitespace, if whitespace is at 2nd position
    private void ToggleDigit(char[] txt, int idx)
    {
       // Pads the two-digit group that ends at idx. " 5" becomes "05", "5 " becomes "05" by
       // shifting the digit right, and "  " becomes "00".
       if (txt[idx-1] == ' ') txt[idx-1] = '0';
       if (txt[idx] == ' ')
       {
         txt[idx] = txt[idx-1];
         txt[idx-1] = '0';
       }
    } //ToggleDigit()

    // if possible, make up a conform date/time str
    protected String ShapeDateMask(String Text)
    {
      // Finds the last digit. Text without any digit yields "", which stopCellEditing treats as
      // clearing the field.
      int idx = Text.length()-1;

      for (; idx >= 0; idx--) if (Character.isDigit(Text.charAt(idx))) break;
      if (idx < 0) return "";

      char[] txt = new char[Text.length()];
      Text.getChars(0, txt.length, txt, 0);

      // 2 digit check
      ToggleDigit(txt, 1);
      ToggleDigit(txt, 4);
      ToggleDigit(txt, 12);
      ToggleDigit(txt, 15);
      ToggleDigit(txt, 18);

      // Two typed year digits are moved to the end and prefixed with "20", so "12" in the year
      // slot becomes "2012".
      if ((txt[6] != ' ') && (txt[7] != ' ') && (txt[8] == ' ') && (txt[9] == ' '))
      {
        // year set to end
        txt[8] = txt[6];
        txt[6] = '2';
        txt[9] = txt[7];
        txt[7] = '0';
      }
      Text = new String(txt);
      return Text;
    } //ShapeDateMask()

    public void setCellEditorValue(String Text)
    {
      // FieldType must already be set by getTableCellEditorComponent.
      if (FieldType.Type == Date.class) DateField.setText(Text);
      else TextField.setText(Text);
    } //setCellEditorValue()

    public Object getCellEditorValue()
    {
      JComboBox CodeCombo;

      // A coded field returns the selected combo item, which may be the empty entry at the top. A
      // date returns the padded mask text, and anything else the raw text.
      if ((FieldType.Codes != null) &&
          (CodeCombo = (JComboBox)CodeCombos.get(FieldType)) != null)
          return CodeCombo.getSelectedItem();
      if (FieldType.Type == Date.class)
          return ShapeDateMask(DateField.getText());
      return TextField.getText();
    } //getCellEditorValue()

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
      // An edit still open from another cell is committed first, and its result is ignored.
      if (IsEditing) stopCellEditing();
      FieldType = null;
      CPropsItemBox ItemBox = null;
      int MaxEditLen = 255;

      // determine the field type of the edited cell
      for (;;)
      {
        // The row view carries the type in the box of model column 0 of the same row. The column
        // view carries it in the header box. String fields with a MaxLen replace the default limit
        // of 255.
        if ((table instanceof CPropsRows) &&
            (table.convertColumnIndexToModel(column) == 1))
        {
          Object TypeValue = table.getValueAt(row, table.convertColumnIndexToView(0));
          if (!(TypeValue instanceof CPropsItemBox)) break;

          ItemBox = (CPropsItemBox)TypeValue;
          FieldType = ItemBox.Item.Type;
          if ((FieldType.Type == String.class) && (FieldType.MaxLen > 0))
              MaxEditLen = FieldType.MaxLen;
          break;
        }
        if (table instanceof CPropsCols)
        {
          TableColumn Column = table.getColumnModel().getColumn(column);
          Object TypeValue = Column.getHeaderValue();
          if (!(TypeValue instanceof CPropsItemBox)) break;

          ItemBox = (CPropsItemBox)TypeValue;
          FieldType = ItemBox.Item.Type;
          if ((FieldType.Type == String.class) && (FieldType.MaxLen > 0))
              MaxEditLen = FieldType.MaxLen;
        }
        // The loop runs once; break leaves it with FieldType possibly still null.
        break;
      }
      IsEditing = true;

      // explicit edit of code like values
      if (FieldType.Codes != null)
      {
        JComboBox CodeCombo = null;
        if ((CodeCombo = (JComboBox)CodeCombos.get(FieldType)) == null)
        {
          // An empty CCodeEntry at index 0 gives the user a way to clear the value.
          CodeCombo = new JComboBox(FieldType.Codes);
          CodeCombo.insertItemAt(new IDigiExtend.CCodeEntry(),0);
          CodeCombos.put(FieldType, CodeCombo);
        }
        IDigiExtend.CField PropsItem = ItemBox.Item;
        // The selection is synced only when the stored value is a code entry. Otherwise the combo
        // keeps its last selection.
        if (((PropsItem.Value instanceof IDigiExtend.CCodeEntry) &&
            (CodeCombo.getSelectedItem() != PropsItem.Value)))
              CodeCombo.setSelectedItem(PropsItem.Value);
        return CodeCombo;
      }

      // use default for all other edits
      Object Value = table.getValueAt(row, column);
      if (FieldType.Type == Date.class)
      {
        DateField.setText((Value == null) ? "" : Value.toString());
        return DateField;
      }
      else
      {
        // The new document starts empty, so a null value leaves the field blank instead of showing
        // the previous cell's text.
        TextField.setDocument(new FixedSizeDocument(MaxEditLen));
        if (Value != null) TextField.setText(Value.toString());
        return TextField;
      }
    } //getTableCellEditorComponent()

    public boolean stopCellEditing()
    {
      boolean Result = true;
      // Focus goes back here after an error, unless the field turns out to be a date.
      Component Editor = TextField;
      Object Edit = getCellEditorValue();
      String Prop = "";
      String Text = Edit.toString();
      String Info = "Der eingegebene Wert ist ungültig";

      // With a null FieldType the instanceof test fails and the edit is accepted without storing
      // anything.
      if (FieldType instanceof IDigiExtend.CFieldType)
      {
        Object Value = null;
        Result = false;
        // Empty text means clearing. A date must parse through NewInstance, and a coded field
        // accepts only a CCodeEntry.
        if (Text.length() > 0)
        {
          if (FieldType.Type == Date.class)
          {
            Editor = DateField;
            if ((Value = FieldType.NewInstance(Text)) == null) Info = "Das eingegebene Datum ist ungültig";
          }
          else
          {
            if (FieldType.Codes == null) Value = FieldType.NewInstance(Text);
            else { if (Edit instanceof IDigiExtend.CCodeEntry) Value = Edit; }
          }
        }
        // store new value
        if ((Value != null) || (Text.length() == 0))
        {
          // The new value, null when cleared, goes into the shared CField. UpdateEditors then
          // syncs the text areas for this field.
          Prop = FieldType.Name.toLowerCase();
          IDigiExtend.CField PropsItem = (IDigiExtend.CField)PropsMan.GetValue(Prop);
          if (PropsItem != null) PropsItem.Value = Value;
          Result = true;
        }
      }
      if (Result)
      {
        super.stopCellEditing();
        IsEditing = false;
        PropsPanel.UpdateEditors(Prop);
        return true;
      }
      // IsEditing is cleared while the modal message is open, so a StopCellEditing triggered
      // during it does not run this check again. It is set back afterwards, so the cell stays in
      // edit mode with focus.
      IsEditing = false;
      JOptionPane.showMessageDialog(PropsPanel,Info,"Eingabeüberprüfung",JOptionPane.ERROR_MESSAGE);
      Editor.requestFocus();
      IsEditing = true;
      return false;
    } //stopCellEditing()

    // remove invalid items from a numeric edit text field
    protected void CheckDigitField(JTextField Field, String Goodies)
    {
      try
      {
        // Goodies lists the special characters allowed once each. After first use a character is
        // removed from Goodies, so in "1,2,3" only the first comma survives. A '-' is kept only at
        // index 0.
        String Good = "";
        String Text = Field.getText();
        char Sign = '-';
        boolean isNegative = false;
        boolean isOK = true;
        int len = Text.length();

        for (int idx = 0; idx < len; idx++)
        {
          char chr = Text.charAt(idx);
          int cix;

          if ((cix = Goodies.indexOf(chr)) < 0)
          {
            if ((idx == 0) && (chr == Sign)) { isNegative = true; Good += chr;}
            else
              if (!Character.isDigit(chr)) isOK = false; else Good += chr;
          }
          // remove special character to allow only one of it
          else
          {
            Good += chr;
            String Temp = Goodies.substring(0,cix);
            if (Goodies.length() > cix) Temp += Goodies.substring(cix+1);
            Goodies = Temp;
          }
        }

        // Disallowed characters were found. The field is rewritten with the filtered text and the
        // caret moved one left, for the single character a keystroke adds.
        if (!isOK)
        {
          // remove all imported junk
          int CPos = Field.getCaretPosition();
          Field.setText(Good);
          Field.setCaretPosition(CPos -1);
          Toolkit.getDefaultToolkit().beep();
        }

        int NumStart = isNegative ? 1 : 0;
        // A lone "-" is not checked. Otherwise the filtered text, with its comma turned into a
        // dot, must pass NewInstance.
        if ((FieldType != null) && (Good.length() > NumStart) && (FieldType.Type != Date.class) &&
            (FieldType.NewInstance(Good.replace(',','.')) == null))
        {
          int CPos = Field.getCaretPosition();
          if (CPos < 1) CPos = 1;
          // Characters are removed from the caret leftward until NewInstance accepts the rest.
          // With "123" and the caret at 3, "12" is tried first, then "2", and so on.
          int idx = CPos;

          // remove more items right to left trying to reach valid number
          for (; idx > 0; idx--)
          {
            String Temp =  Good.substring(0,idx-1);
            Good = Temp +Good.substring(idx);
            if (FieldType.NewInstance(Good) != null) break;
          }
          Field.setText(Good);
          Field.setCaretPosition(idx-1);
          Toolkit.getDefaultToolkit().beep();
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    } //CheckDigitField()
  } //class CPropsCellEditor

  // base class for table views
  class CPropsTable extends CTableView
  {
    public CPropsTable()
    {
      // Fixed row height before scaling. The views are never sortable, since rows follow the type
      // list.
      setRowHeight(20);
      SetSortable(false);
    } //Constructor

    // get tooltip of a table field
    public String GetToolTipText(IDigiExtend.CField PropsItem)
    {
      String Tip = null;
      if (PropsItem != null)
      {
        IDigiExtend.CFieldType Field = PropsItem.Type;
        // Strings report their MaxLen, or 255, the same default limit as the editors.
        if (Field.Type == String.class)
        {
          Tip = "Text";
          if (Field.MaxLen > 0) Tip += "(" +Field.MaxLen +")"; else Tip += "(255)";
        }
        if (Field.Type == Date.class) Tip = "Zeitpunkt(DateTime=dd.MM.yyyy HH:mm:ss)";
        if (Field.Type == Shape.class) Tip = "Geometrie";
        if (Field.Type == Short.class) Tip = "Zahl(Short)";
        if (Field.Type == Integer.class) Tip = "Zahl(Integer)";
        if (Field.Type == Float.class) Tip = "Zahl(Float)";
        if (Field.Type == Double.class) Tip = "Zahl(Double)";
      }
      return Tip;
    } //GetToolTipText()

    // convert a value to the viewable str
    public String ValueToView(IDigiExtend.CField PropsItem)
    {
      Object Value = PropsItem.Value;
      if (Value != null)
      {
        // For a coded field, a code entry shows its text, and a raw value is first matched via
        // GetCodedValue. A value with no matching code shows blank.
        if (PropsItem.Type.Codes != null)
        {
          if (Value instanceof IDigiExtend.CCodeEntry) return ((IDigiExtend.CCodeEntry)Value).Text;
          if ((Value = GetCodedValue(PropsItem.Type, Value.toString())) instanceof IDigiExtend.CCodeEntry)
            return ((IDigiExtend.CCodeEntry)Value).Text;
          return null;
        }
        if (Value instanceof String) return (String)Value;
        if ((Value instanceof Float) || (Value instanceof Double))
        {
          // Decimal dot becomes comma for display, so 12.5 shows as "12,5".
          return Value.toString().replace('.',',');
        }
        if (Value instanceof Date)
        {
          // Dates are formatted with COgcExtend.TimeFormat, using a new formatter on each call.
          SimpleDateFormat EdtForm = new SimpleDateFormat(COgcExtend.TimeFormat);
          return EdtForm.format((Date)Value);
        }
        return Value.toString();
      }
      return null;
    } //ValueToView()

    // invoked by setting TableFields
    public void UpdateTableFields(ArrayList TableFields) {}
  } //class CPropsTable

  // single record view
  class CPropsRows extends CPropsTable
  {
    /**
     * Column widths kept across model rebuilds, starting at 120 and 177.
     */
    protected int AttW = 120, ValW = 177;

    public CPropsRows()
    {
      super();
    } //Constructor

    public Point getToolTipLocation(MouseEvent e)
    {
      Point pos = e.getPoint();
      // Tooltips appear only over the attribute column, 20 pixels below the pointer.
      if (convertColumnIndexToModel(columnAtPoint(pos)) == 0)
      {
        pos.y += 20;
        return pos;
      }
      return null;
    } //getToolTipLocation()

    public String getToolTipText(MouseEvent e)
    {
      Point pos = e.getPoint();
      int row = rowAtPoint(pos);
      int col = columnAtPoint(pos);

      if (convertColumnIndexToModel(col) == 0)
      {
        Object val = getValueAt(row, col);
        if (val instanceof CPropsItemBox)
          return GetToolTipText(((CPropsItemBox)val).Item);
      }
      return null;
    } //getToolTipText()

    public Object getValueAt(int row, int column)
    {
      try
      {
        // Both view columns read the box in model column 0. The value column is computed from the
        // shared CField on each call, so stored changes show on repaint without touching the
        // model. Any failure yields null.
        CPropsItemBox ItemBox = (CPropsItemBox)getModel().getValueAt(row,0);
        return (convertColumnIndexToModel(column) == 0) ? ItemBox : ValueToView(ItemBox.Item);
      } catch (Throwable ex) {
        ex.printStackTrace();
        return null;
      }
    } //getValueAt()

    public boolean isCellEditable(int row, int column)
    {
      try
      {
        CPropsItemBox ItemBox = (CPropsItemBox)getModel().getValueAt(row,0);
        // The attribute column is never editable; the value column follows the field's Editable
        // flag.
        return (convertColumnIndexToModel(column) == 0) ? false : ItemBox.Item.Type.Editable;
      } catch (Throwable ex) {
        ex.printStackTrace();
        return false;
      }
    } //isCellEditable()

    // updating the information columns
    public void UpdateTableFields(ArrayList TableFields)
    {
      try
      {
        // Widths are read before the model is replaced. If the user swapped the columns, the view
        // order is kept, so AttW and ValW still refer to attribute and value.
        int[] ViewCol = {0,1};
        TableColumnModel ColumnModel = getColumnModel();
        if (ColumnModel.getColumnCount() > 1)
        {
          if (convertColumnIndexToView(0) == 1) { ViewCol[0] = 1; ViewCol[1] = 0;}
          TableColumn Column = ColumnModel.getColumn(ViewCol[0]);
          AttW = Column.getWidth();
          Column = ColumnModel.getColumn(ViewCol[1]);
          ValW = Column.getWidth();
        }

        int FieldCount = 0;
        if (TableFields != null) FieldCount = TableFields.size();
        if (FieldCount > 0)
        {
          Object[][] FieldsData = new Object[FieldCount][2];
          setModel(new DefaultTableModel(0,2));

          for (int idx = 0; idx < FieldCount; idx++)
          {
            Object Item = TableFields.get(idx);
            // Elements are CField objects or, from QueryTypeInfo, Object[]{CFieldType, alias}.
            IDigiExtend.CField Field = (Item instanceof Object[]) ? new IDigiExtend.CField() : (IDigiExtend.CField)Item;
            if (Item instanceof Object[]) { Field.Type = (IDigiExtend.CFieldType)((Object[])Item)[0]; Field.Value = ((Object[])Item)[1]; }
            IDigiExtend.CFieldType FieldType = Field.Type;
            IDigiExtend.CField PropsItem = (IDigiExtend.CField)PropsMan.GetValue(FieldType.Name.toLowerCase());
            // Elements are CField objects or, from QueryTypeInfo, Object[]{CFieldType, alias}. A
            // String in Value serves as display name instead of the type name.
            String ViewName = (Field.Value instanceof String) ? (String)Field.Value : FieldType.Name;

            // " *" marks exactly the fields CheckProperties requires: editable and not nullable.
            if (FieldType.Editable && !FieldType.Nullable) ViewName += " *";

            // The box points to the store's CField, not the list element, so edits land in the
            // shared store.
            FieldsData[idx][0] = new CPropsItemBox(PropsItem, ViewName);
          }
          AddData(FieldsData);

          ColumnModel = getColumnModel();
          // Restores the column order and widths and gives the value column the shared editor.
          ColumnModel.getColumn(0).setModelIndex(ViewCol[0]);
          SetColumnInfo(ViewCol[0],"Attribut",AttW);
          ColumnModel.getColumn(1).setModelIndex(ViewCol[1]);
          SetColumnInfo(ViewCol[1],"Wert",ValW);
          ColumnModel.getColumn(ViewCol[1]).setCellEditor(PropsEditor);
        }
        else
        {
          // With no fields, one column spans both remembered widths.
          setModel(new DefaultTableModel(0,1));
          SetColumnInfo(0,"Attribut",AttW+ValW);
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    } //UpdateTableFields()
  } //class CPropsRows

  // single row view with one column per attribute
  class CPropsCols extends CPropsTable
  {
    /**
     * Header tooltips by model column index, built in UpdateTableFields.
     */
    protected String[] columnToolTips = null;

    public CPropsCols()
    {
      super();
    } //Constructor

    public Object getValueAt(int row, int column)
    {
      try
      {
        // Values come from the header box of the column, and only row 0 holds data.
        TableColumn Column = getColumnModel().getColumn(column);
        Object PropsValue = Column.getHeaderValue();
        if (!(PropsValue instanceof CPropsItemBox)) return null;

        CPropsItemBox ItemBox = (CPropsItemBox)Column.getHeaderValue();
        return (row == 0) ? ValueToView(ItemBox.Item) : null;
      } catch (Throwable ex) {
        ex.printStackTrace();
        return null;
      }
    } //getValueAt()

    public boolean isCellEditable(int row, int column)
    {
      try
      {
        TableColumn Column = getColumnModel().getColumn(column);
        CPropsItemBox ItemBox = (CPropsItemBox)Column.getHeaderValue();
        return (row == 0) ? ItemBox.Item.Type.Editable : false;
      } catch (Throwable ex) {
        ex.printStackTrace();
        return false;
      }
    } //isCellEditable()

    protected JTableHeader createDefaultTableHeader()
    {
      return new JTableHeader(columnModel) {
        public String getToolTipText(MouseEvent e)
        {
          // The column under the pointer is turned into its model index, so the tooltip still fits
          // after the user moves columns.
          int idx = columnModel.getColumnIndexAtX(e.getPoint().x);

          if ((columnToolTips instanceof String[]) && (idx >= 0) && (idx < columnToolTips.length))
            return columnToolTips[columnModel.getColumn(idx).getModelIndex()];
          return null;
        }
      };
    } //createDefaultTableHeader()

    // update multi column table
    public void UpdateTableFields(ArrayList TableFields)
    {
      try
      {
        int FieldCount = 0;
        if (TableFields != null) FieldCount = TableFields.size();
        if (FieldCount > 0)
        {
          setModel(new DefaultTableModel(1,FieldCount));
          columnToolTips = new String[FieldCount];

          for (int idx = 0; idx < FieldCount; idx++)
          {
            // Elements must be Object[]{CFieldType, alias}, as QueryTypeInfo produces. A String
            // alias, such as "Full name" for field NAME, replaces the type name as header.
            Object[] Item = (Object[])TableFields.get(idx);
            IDigiExtend.CFieldType FieldType = (IDigiExtend.CFieldType)Item[0];
            IDigiExtend.CField PropsItem = (IDigiExtend.CField)PropsMan.GetValue(FieldType.Name.toLowerCase());
            columnToolTips[idx] = GetToolTipText(PropsItem);
            String ViewName = (Item[1] instanceof String) ? (String)Item[1] : FieldType.Name;

            if (FieldType.Editable && !FieldType.Nullable) ViewName += " *";
            TableColumn Column = getColumnModel().getColumn(idx);
            Column.setHeaderValue(new CPropsItemBox(PropsItem, ViewName));
            // Every column shares the panel's cell editor.
            Column.setCellEditor(PropsEditor);
          }
        }
        else
        {
          setModel(new DefaultTableModel(0,1));
          SetColumnInfo(0,"Attribut",100);
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    } //UpdateTableFields()
  } //class CPropsCols

  // text editor for one attribute
  class CPropsText extends JTextArea implements FocusListener
  {
    protected String FieldName = null;
    private IDigiExtend.CField PropsItem = null;

    public CPropsText(String PropertyName, String ViewName)
    {
      int MaxEditLen = 255;
      // The lower-cased name is both the store key and what UpdateEditors matches against.
      PropsItem = (IDigiExtend.CField)PropsMan.GetValue(FieldName = PropertyName.toLowerCase());
      if ((PropsItem != null) && (PropsItem.Type.Type == String.class) &&
          (PropsItem.Type.MaxLen > 0)) MaxEditLen = PropsItem.Type.MaxLen;
      // The CField must exist at this point, since its type is read without a null check.
      if (PropsItem.Type.Editable && !PropsItem.Type.Nullable) ViewName += " *";

      setDocument(new FixedSizeDocument(MaxEditLen));
      setBorder(BorderFactory.createTitledBorder(ViewName));
      addFocusListener(this);
      WelvaTo.MouseTextExt.AddFeature(this);
    } //Constructor

    // set initial value from table
    public void InitText()
    {
      String Text = "";
      // A missing or null value shows as empty text.
      if ((PropsItem != null) && (PropsItem.Value != null))
        Text = PropsItem.Value.toString();
      setText(Text);
    } //InitText()

    // getting unfocused, save current content
    public void focusLost(FocusEvent e)
    {
      String Text = getText();
      // The raw text is stored as a String, without the type conversion of the cell editor.
      if (PropsItem != null) PropsItem.Value = Text;
      // Other text areas showing the same field are synced to the new text.
      WelvaTo.GetPropsPanel().UpdateEditors(FieldName);

      // When the table editor is open on the same field, its text field is synced so a later
      // commit does not overwrite the area's text.
      if (PropsEditor.IsEditing && (PropsEditor.FieldType != null) &&
          (FieldName.compareToIgnoreCase(PropsEditor.FieldType.Name) == 0))
      {
        if (PropsEditor.TextField.getText().compareTo(Text) != 0)
          PropsEditor.TextField.setText(Text);
      }
    } //focusLost()

    public void focusGained(FocusEvent e)
    {
      // Entering an area commits a pending table edit, and its result is ignored.
      WelvaTo.GetPropsPanel().StopCellEditing();
    } //focusGained()
  } //class CPropsText

  // tabbed view and sql result tables or edit fields
  class CTabPanel extends JPanel implements Runnable
  {
    /**
     * The module container itself serves as the SQL runner.
     */
    private ISqlSet SqlSet = null;
    private ArrayList SqlList = null;
    private Thread SqlExec = null;
    /**
     * Set once every query of the tab produced a view. After that CheckSql no longer reruns them.
     */
    private boolean SqlComplete = false;
    private String FeatServiceName = null;
    private Dimension PreSize, MinSize;
    private int TabIndex;
    public final int DividerSize = 8;
    /**
     * Data source name that runs no SQL and only takes the field list from the select clause.
     */
    protected final String TypeInfo = "TypeInfo";

    /**
     * Settings of one TABn.SQLm entry. Grid 0 gives a text area, 1 a sortable grid or column
     * table, and 2 name/value rows. Records stays -1 until run. Split is a share of the remaining
     * height, where 0 means unset.
     */
    class CSqlEntry {
      String SqlStr = null;
      String DataSource = "StdConnect";
      JScrollPane TablePane = null;
      int Grid = 1;
      int Records = -1;
      double Split = 0.0;
    } //class CSqlEntry

    public CTabPanel(int TabIdx)
    {
      TabIndex = TabIdx;
      IModuleContainer Mod = WelvaTo.GetMod();
      SqlSet = (ISqlSet)Mod;
      try
      {
        String Tab = "TAB" +String.valueOf(TabIndex);
        // FieldsInfo must be set, which holds when SetFieldsInfo creates the tab.
        FeatServiceName = FieldsInfo.FeatureServiceName;
        MinSize = new Dimension(64, 39);
        SqlList = new ArrayList();

        // look for sql queries
        for (int idx = 1;;idx++)
        {
          // Queries are read as TABn.SQL1, SQL2, and so on, up to the first missing one.
          String Sql = Tab +".SQL" +String.valueOf(idx);
          String Prop;
          if ((Prop = Mod.getGeoServiceProperty(FeatServiceName,Sql)).length() == 0) break;

          String wc;
          if ((wc = Mod.getGeoServiceProperty(FeatServiceName,Sql +".Wildcard")).length() == 0) wc = "?";
          CSqlEntry SqlEntry = new CSqlEntry();
          SqlEntry.SqlStr = Prop;
          // A statement not starting with "SELECT " in any case is logged and replaced by "", but
          // stays in the list.
          if (SqlEntry.SqlStr.substring(0,7).compareToIgnoreCase("SELECT ") != 0)
          {
            System.out.println("CTabPanel Error: valid SQL statements must start with 'select ...'");
            SqlEntry.SqlStr = "";
          }
          if ((Prop = Mod.getGeoServiceProperty(FeatServiceName,Sql +".Datasource")).length() > 0)
            SqlEntry.DataSource = Prop;
          if ((Prop = Mod.getGeoServiceProperty(FeatServiceName,Sql +".Grid")).length() > 0)
          {
            // Only "0" and "2" change the grid mode; any other value keeps 1.
            if (Prop.compareTo("0") == 0) SqlEntry.Grid = 0;
            if (Prop.compareTo("2") == 0) SqlEntry.Grid = 2;
          }
          if ((Prop = Mod.getGeoServiceProperty(FeatServiceName,Sql +".Split")).length() > 0)
            try
            {
              double PropVal = Double.parseDouble(Prop);
              // Only shares in (0, 1] are taken, for example 0.3 for 30 percent.
              if ((PropVal > 0.0) && (PropVal <= 1.0)) SqlEntry.Split = PropVal;
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          SqlList.add(SqlEntry);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      addComponentListener(new ComponentAdapter() {
          public void componentResized(ComponentEvent e) { OnSize(e);}
        });
    } //Constructor

    // fill out information columns
    private String QueryTypeInfo(CSqlEntry Entry, SetBox Result, ArrayList FieldList)
    {
      IModuleContainer Mod = WelvaTo.GetMod();

      // The text after "select " gets a trailing comma and is read tag by tag until an empty one.
      String Fields = Entry.SqlStr.substring(7) +',';
      for (int idx = 0;;idx++)
      {
        String Field = Mod.getTag(idx, Fields, ',').trim();
        if (Field.length() <= 0) break;

        String Alias;
        int cix;
        // "NAME as [Full name]" splits into field NAME and alias "Full name" without the brackets.
        // Without " as ", the alias is the field name.
        if ((cix = Field.toLowerCase().indexOf(" as ")) > 0)
        {
          Alias = Field.substring(cix+4).trim();
          Field = Field.substring(0,cix).trim();
          if ((Alias.length() > 0) && (Alias.charAt(0) == '[') && (Alias.charAt(Alias.length()-1) == ']'))
            Alias = Alias.substring(1,Alias.length()-1);
        }
        else Alias = Field;
        try
        {
          Alias = Utf8DecodeStr(Alias);
        } catch (Exception ex) {
        }

        // Unknown fields are logged and skipped. Known ones add {CFieldType, alias} to FieldList.
        IDigiExtend.CField PropsItem = (IDigiExtend.CField)PropsMan.GetValue(Field.toLowerCase());
        if (PropsItem == null)
          { System.out.println("QueryTypeInfo: nonexistent Attribute '" +Field +"'."); }
        else
        {
          Object[] Item = new Object[2];
          Item[0] = PropsItem.Type;
          Item[1] = Alias;
          FieldList.add(Item);
        }
      }
      // An empty result set with a null error tells run that the entry succeeded with zero
      // records.
      Result.Set = new Object[0][0];
      return null;
    } //QueryTypeInfo()

    // perform the sql queries of this tab
    public void run()
    {
      // check attached tab panels for sql info
      Cursor OrgCursor = getCursor();
      // Shows the wait cursor and rebuilds the tab content from scratch on every run.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      removeAll();

      if (SqlList != null)
      {
        int Height;
        int Checked = 0;
        ArrayList Fields = null;
        DefaultTableModel Model = null;
        JSplitPane PrevSplit = null;
        String Error;
        IModuleContainer Mod = WelvaTo.GetMod();

        // wait until painting complete
        for (int idx = 0; idx < 16; idx++)
        {
          // Waits up to 16 times 100 ms for a real size, since the pane heights are derived from
          // it.
          if ((getWidth() > 0) && (getHeight() > 0)) break;
          try
          {
            Thread.sleep(100);
          } catch (Exception ex) {
          }
        }
        CUIScaler UIScaler = Mod.getUIScaler();

        // check for individual table sizes
        Dimension PanelSize = getSize();
        int len = SqlList.size();
        // PreSize is the equal share per entry. Height is the budget to hand out, with the same
        // len+4 margin that GetPaneSize uses.
        PreSize = GetPaneSize(len, PanelSize);
        Height = PanelSize.height -(len+4);

        for (int idx = 0; idx < len; idx++)
        {
          try
          {
            CSqlEntry Entry;
            if ((Entry = (CSqlEntry)SqlList.get(idx)) == null) continue;
            Error = null;
            SetBox Result = new SetBox();
            InfoBox Header = new InfoBox();

            if (Entry.DataSource.compareToIgnoreCase(TypeInfo) == 0)
              Error = QueryTypeInfo(Entry, Result, (Fields = new ArrayList()));
            else
              Error = SqlSet.sqlSelect(Entry.DataSource, Entry.SqlStr, Result, Header);

            // A failed entry is logged and gets no view, and it is not counted as checked.
            if (Error != null)
            {
              synchronized (System.err) {
                System.err.println("CSqlPanel DSN=" +Entry.DataSource +" Sql=" +Entry.SqlStr);
                System.err.println("CSqlPanel Error=" +Error);
              }
            }
            else
            {
              if (Result.Set != null)
              {
                if (Entry.DataSource.compareToIgnoreCase(TypeInfo) != 0)
                {
                  // Column titles from the database go through the same conversion as the tab
                  // titles.
                  for (int hix = 0; hix < Header.Info[0].length; hix++)
                    Header.Info[0][hix] = Utf8DecodeStr(Header.Info[0][hix].toString());

                  if (Entry.Grid < 2)
                    Model = new DefaultTableModel(Result.Set, Header.Info[0]);
                  else
                  {
                    // Grid 2 lays records out as name/value rows, with an empty row between
                    // records. With 3 columns and 2 records, recs = 3 + 1*(3+1) = 7: rows 0-2 hold
                    // record 1, row 3 stays empty and rows 4-6 hold record 2.
                    int recs = Header.Info[0].length;
                    if (Result.Set.length > 1) recs += (Result.Set.length-1)*(recs+1);
                    Object[][] ModInfo = new Object[recs][2];
                    for (int hix = 0;hix < Header.Info[0].length; hix++) ModInfo[hix][0] = Header.Info[0][hix];
                    // With zero records, the names are still listed, with empty values.
                    if (Result.Set.length > 0)
                      for (int hix = 0;hix < Header.Info[0].length; hix++) ModInfo[hix][1] = Result.Set[0][hix];

                    int mix = Header.Info[0].length;
                    for (int rec = 1;rec < Result.Set.length; rec++)
                    {
                      mix++;
                      for (int hix = 0;hix < Header.Info[0].length; hix++, mix++)
                      {
                        ModInfo[mix][0] = Header.Info[0][hix];
                        ModInfo[mix][1] = Result.Set[rec][hix];
                      }
                    }
                    Object[] Head = {"Feldname","Inhalt"};
                    Model = new DefaultTableModel(ModInfo, Head);
                  }
                }

                // create info table
                Component View;
                if (Entry.Grid > 0)
                {
                  CTableView TableView = null;
                  if (Entry.DataSource.compareToIgnoreCase(TypeInfo) == 0)
                  {
                    // For the field list source, Grid 1 shows one column per field and Grid 2 one
                    // row per field.
                    CPropsTable PropsTable = (Entry.Grid == 1) ?
                                             new CPropsCols() :
                                             new CPropsRows();
                    PropsTable.UpdateTableFields(Fields);
                    View = (TableView = PropsTable);
                  }
                  else
                  {
                    View = (TableView = new CTableView(Model));
                    // Only Grid 1 tables of SQL results can be sorted.
                    TableView.SetSortable((Entry.Grid == 1));
                  }

                  // get column widthes
                  UIScaler.ScaleRowHeight(TableView);
                  String Key = "TAB" +String.valueOf(TabIndex) +".SQL" +String.valueOf(idx+1);
                  for (int cnt = TableView.getColumnCount(), hix = 0;
                       hix < cnt; hix++)
                  {
                    String Prop;
                    // Column widths come from TABn.SQLm.ColnK, where K counts from 1, and are
                    // scaled to the font size. Invalid numbers are printed and skipped.
                    if ((Prop=(Mod.getGeoServiceProperty(FeatServiceName,Key +".Coln" +String.valueOf(hix+1)))).length()>0)
                      try
                      {
                        TableView.SetColumnInfo(hix, null, UIScaler.ScaleInt(Integer.parseInt(Prop)));
                      } catch (Exception ex) {
                        ex.printStackTrace();
                      }
                  }
                }
                else
                {
                  if (Entry.DataSource.compareToIgnoreCase(TypeInfo) == 0)
                  {
                    // A text area edits the first listed field, so the select clause must name at
                    // least one known field. It is registered in TextEditors so value loads reach
                    // it.
                    Object[] Item = (Object[])Fields.get(0);
                    CPropsText PropsText = new CPropsText(((IDigiExtend.CFieldType)Item[0]).Name, Item[1].toString());
                    PropsText.setWrapStyleWord (true);
                    PropsText.setLineWrap(true);
                    PropsText.setEditable(true);
                    PropsText.setBackground(Color.white);
                    TextEditors.add(PropsText);
                    PropsText.InitText();
                    View = PropsText;
                  }
                  else
                  {
                    JTextArea TextArea = new JTextArea();
                    TextArea.setWrapStyleWord (true);
                    TextArea.setLineWrap(true);
                    TextArea.setEditable(false);
                    TextArea.setBackground(Color.white);
                    View = TextArea;
                    // Only the first cell of the first record is shown.
                    if ((Result.Set.length > 0) && (Result.Set[0][0] != null))
                      TextArea.setText(Result.Set[0][0].toString());
                  }
                }
                JScrollPane TablePane = new JScrollPane(View);
                TablePane.setPreferredSize(PreSize);

                // dynamically placing the info table
                if (idx < len-1)
                {
                  // Every entry but the last becomes the top of a new vertical split, nested into
                  // the bottom of the previous one. Three entries give split(A, split(B, C)).
                  JSplitPane InfoPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,false);
                  InfoPane.setDividerSize(DividerSize);
                  InfoPane.setBorder(null);
                  InfoPane.setTopComponent(TablePane);
                  if (PrevSplit != null) PrevSplit.setBottomComponent(InfoPane);
                  else add(InfoPane);
                  PrevSplit = InfoPane;
                }
                else
                {
                  if (PrevSplit != null) PrevSplit.setBottomComponent(TablePane);
                  else add(TablePane);
                }

                // set tablpane size and saving in arraylist
                Entry.TablePane = TablePane;
                Entry.Records = Result.Set.length;
                Dimension min = TablePane.getPreferredSize();
                Container Parent = TablePane.getParent();
                // An entry inside a split with a Split share gets that share of the remaining
                // height minus the divider. With Height 400 and share 0.5, min.height =
                // (400-8)*0.5 = 196 and Height drops to 196. Other entries keep the PreSize
                // height, and the last one takes whatever is left.
                if ((Parent instanceof JSplitPane) && (Entry.Split > 0.0))
                {
                  min.height = (int)((Height-DividerSize) * Entry.Split);
                  Height -= (min.height +DividerSize);
                }
                else
                {
                  if (idx == len-1) min.height = Height;
                  Height -= min.height;
                }
                // Pinning preferred, minimum and maximum size makes the split panes adopt these
                // heights on the next layout.
                TablePane.setPreferredSize(min);
                TablePane.setMinimumSize(min);
                TablePane.setMaximumSize(min);

                // Every entry that reached this point counts as checked.
                if (Result.Set.length >= 0) Checked++;
              }
            }
          } catch (Throwable ex) {
            ex.printStackTrace();
          }
        }
        revalidate();

        // release size contraints after Swing had time to streamline layout
        Timer Release = new Timer(32, null);
        // One-shot timer on the event thread: after 32 ms the limits are eased back to MinSize and
        // no maximum, so the user can drag the dividers.
        Release.setRepeats(false);
        Release.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
              for (int idx = 0, len = SqlList.size(); idx < len; idx++)
              {
                CSqlEntry Entry;
                if ((Entry = (CSqlEntry)SqlList.get(idx)) != null)
                  if (Entry.TablePane != null)
                  {
                    Entry.TablePane.setMinimumSize(MinSize);
                    Entry.TablePane.setMaximumSize(null);
                  }
              }
            }});
        Release.start();

        // Complete only if every entry succeeded. Otherwise the next selection of the tab reruns
        // all queries.
        if (len == Checked) SqlComplete = true;
      }
      setCursor(OrgCursor);
      // Clearing the thread reference lets CheckSql start a new run.
      SqlExec = null;
    } //run()

    // start the sql query thread, if not yet complete
    public synchronized void CheckSql()
    {
     // Synchronized check-and-start, so two quick selections do not both start a thread while no
     // run is active.
     if (!SqlComplete && (SqlExec == null))
     {
       SqlExec = new Thread(this);
       SqlExec.start();
     }
    } //CheckSql()

    // pane size for equally distributed panes
    protected Dimension GetPaneSize(int count, Dimension size)
    {
      int psw = size.width;
      // Example: 3 panes in 300x200 give 200-7 = 193, minus 2 dividers of 8 is 177, divided by 3
      // is 59 pixels each. Width passes through unchanged, and both values are raised to at least
      // 64x39.
      int psh = size.height -(count+4);

      if (count > 0)
      {
        psh -= DividerSize * (count-1);
        psh /= count;
      }
      if (psw < MinSize.width) psw = MinSize.width;
      if (psh < MinSize.height) psh = MinSize.height;
      return new Dimension(psw, psh);
    } //GetPaneSize()

    // distribute space equally if panel size have changed
    protected void OnSize(ComponentEvent e)
    {
      Component Compo = e.getComponent();
      int len;

      // On every resize of the tab, all panes are reset to equal heights, overriding the Split
      // shares used when they were built.
      if ((Compo instanceof CTabPanel) && (SqlList != null) && ((len=SqlList.size()) > 0))
      {
        Dimension Size = GetPaneSize(len,getSize());
        for (int idx = 0; idx < len; idx++)
        {
          CSqlEntry Entry;
          if ((Entry = (CSqlEntry)SqlList.get(idx)) == null) continue;
          synchronized (Entry) {
            if (Entry.TablePane != null)
            {
              Entry.TablePane.setPreferredSize(Size);
              Entry.TablePane.revalidate();
            }
          }
        }
        revalidate();
      }
    } //OnSize()
  } //class CTabPanel
} //class CPropsPanel
