/*
 * Builds the Swing side panel for editing map geometry: a layer combo box, insert/update radio
 * options, tool toggles and action buttons in a GridBag top panel, plus a collapsible bottom panel
 * showing part count, area and length. Every widget listener forwards to a method on the shared
 * CMetaControls object and does nothing while that object's IgnoreChange flag is set.
 * UpdateControls recomputes enabled states and tooltip notes from a CToolsPanel's edit state, and
 * UpdateMetrics fills the bottom panel. Both rely on the widgets that jbInit creates from the
 * constructor, so they must only be called after construction.
 */
package WelvaTo;

import RIS_View.CLayerInfo;
import RIS_View.CToggleButton;
import RIS_View.CToolButton;
import RIS_View.CToolButtonMenu;
import RIS_View.CUIScaler;
import RIS_View.IExternTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class CPanelNormal extends JPanel 
{
  /**
   * Module host used by jbInit for the UI scaler and by UpdateControls for the selected feature
   * and active tool; the update/down button also repacks its ToolsDlg.
   */
  protected CWelvaTo         WelvaTo = null;
  /**
   * Receiver of every user action from this panel; its IgnoreChange flag is checked first in each
   * listener, so state changes made while the flag is set don't re-enter the handlers.
   */
  protected CMetaControls    MetaCtrls = null;
  // Top Panel
  protected JPanel           DefPanel = null;  
  /**
   * DefPanel holds all tools and sits in the centre; ProPanel holds the metrics fields, sits south
   * and starts hidden until the update/down button opens it.
   */
  protected JPanel           ProPanel = null;  
  // Buttongroups
  protected ButtonGroup      ToolButtons = null;
  // Toolbar
  protected CToggleButton    selectButton = null;
  /**
   * The select, digi and cont toggles share the ToolButtons group, so selecting one deselects the
   * others; props and mode toggles are outside that group.
   */
  protected CToggleButton    digiButton = null;
  protected CToggleButton    contButton = null;
  protected CToggleButton    propsButton = null;    
  /**
   * Shown only while the active edit layer is an area layer; UpdateControls toggles its visibility
   * and forces it selected for an empty shape.
   */
  protected CToggleButton    modeButton = null;    
  /**
   * Plain action buttons whose enabled state and, for adapt and delete, tooltip are recomputed on
   * every UpdateControls call.
   */
  protected CToolButton      adaptButton = null;
  protected CToolButton      blendButton = null;
  protected CToolButton      undoButton = null;
  protected CToolButton      redoButton = null;
  protected CToolButton      infoButton = null;
  protected CToolButton      exportButton = null;
  protected CToolButton      importButton = null;
  protected CToolButton      deleteButton = null;
  protected CToolButton      updnButton = null;
  protected JButton          snapsButton = null;
  protected JButton          storeButton = null;
  protected JButton          cancelButton = null;
  /**
   * Mutually exclusive pair; which one is selected changes how UpdateControls enables import,
   * digitizing, adapt and delete.
   */
  protected JRadioButton     InsertOption = null;
  protected JRadioButton     UpdateOption = null;
  /**
   * SnapOption and EdgeOption are enabled together with the snaps button from the single
   * snapEnabled flag in UpdateControls.
   */
  protected JCheckBox        SnapOption = null;
  protected JCheckBox        EdgeOption = null;
  // ZoomMenu
  protected CToolButtonMenu  zoomButton = null;
  /**
   * Popup attached to zoomButton; its three items zoom to all parts, the first part or the next
   * part.
   */
  private JPopupMenu         zoomMenu = null;
  private JMenuItem          zoomAll = null;
  private JMenuItem          zoomFirst = null;
  private JMenuItem          zoomNext = null;
  // Layer dependent toolstates and parameters
  protected JTextField       txtParts = null;
  /**
   * Read-only metrics outputs in ProPanel, written only by UpdateMetrics.
   */
  protected JTextField       txtArea = null;
  protected JTextField       txtLen = null;
  /**
   * Items must be CLayerInfo objects, because the custom renderer casts every value; it starts
   * with only CToolsPanel.NullLayer.
   */
  protected JComboBox        EditLayers = null;	
  // States
  protected ImageIcon[]      digiIcon = null;
  /**
   * Scaled icons swapped onto updnButton when the metrics panel opens or closes.
   */
  protected ImageIcon        upIcon = null;
  protected ImageIcon        dnIcon = null;
  /**
   * Tooltips for updnButton: the Dn text offers to expand the geometry info, the Up text to
   * collapse it.
   */
  protected final String     GeoInfoDn = "Geometrie Info aufklappen";
  protected final String     GeoInfoUp = "Geometrie Info zuklappen";
  /**
   * Preferred size of DefPanel (260 x 260) before the final scaling pass.
   */
  private int                DefW = 260;
  private int                DefH = 260;           
  /**
   * Preferred height of ProPanel; its width is DefW, giving 260 x 75 before scaling.
   */
  private int                ProH = 75;           
  /**
   * True while ProPanel is visible; starts false to match ProPanel.setVisible(false) in jbInit.
   */
  protected boolean          ProState = false;
  

  /**
   * Stores both collaborators before jbInit, because the listeners created there capture MetaCtrls
   * and WelvaTo through these fields.
   */
  public CPanelNormal(CWelvaTo Mod, CMetaControls MCtrls)
  {		
    WelvaTo = Mod;	
    MetaCtrls = MCtrls;
    try
    {
      jbInit();
    } catch (Throwable e)
    {
      // Any Throwable from jbInit is only printed, so construction still succeeds with the panel
      // built up to the failing step and later fields left null.
      e.printStackTrace();
    }
  }
  //Layout mit Komponenten fuellen
  void jbInit() throws Exception		
  {
    // BarSize and ProSize share DefW so both panels line up in width.
    Dimension    BarSize = new Dimension(DefW,DefH);
    Dimension    ProSize = new Dimension(DefW,ProH);

    // The 400 x 340 size is only an initial size; the BorderLayout and later pack of the owning
    // dialog decide the final one.
    setSize(new Dimension(400, 340));
    setLayout(new BorderLayout());
    DefPanel = new JPanel(new GridBagLayout());
    DefPanel.setPreferredSize(BarSize);
    ProPanel = new JPanel(new GridBagLayout());
    ProPanel.setBorder(BorderFactory.createEtchedBorder());
    ProPanel.setPreferredSize(ProSize);
    // Hidden at start; the update/down button toggles it and ProState together.
    ProPanel.setVisible(false);
    // Needs a non-null WelvaTo whose module already provides a UI scaler.
    CUIScaler Scaler = WelvaTo.GetMod().getUIScaler();

    // Four scaled icons loaded from res_digi.gif, res_digi_fl.gif, res_digi_ln.gif and
    // res_digi_pt.gif, stored at indices 0 to 3 in that order.
    digiIcon = new ImageIcon[4];                                                 
    // getResource resolves relative to CWelvaTo's package, so all image files must sit next to
    // CWelvaTo.
    digiIcon[0] = Scaler.GetScaledIcon(new ImageIcon(CWelvaTo.class.getResource("res_digi.gif")));
    digiIcon[1] = Scaler.GetScaledIcon(new ImageIcon(CWelvaTo.class.getResource("res_digi_fl.gif")));
    digiIcon[2] = Scaler.GetScaledIcon(new ImageIcon(CWelvaTo.class.getResource("res_digi_ln.gif")));
    digiIcon[3] = Scaler.GetScaledIcon(new ImageIcon(CWelvaTo.class.getResource("res_digi_pt.gif")));
    // 32 x 32 is the size of the bevelled frame labels; ComboSize fixes the layer combo at 235 x
    // 24.
    Dimension    ToolSize = new Dimension(32,32);
    Dimension    ComboSize = new Dimension(235,24);
    // Toolstates
    JLabel       lblSel             = new JLabel();
    // Each raised-bevel label is placed later in the same grid cell as a toggle button with insets
    // 3 pixels smaller, so it forms a frame around that button.
    lblSel.setPreferredSize(ToolSize);
    lblSel.setBorder(BorderFactory.createRaisedBevelBorder());
    JLabel       lblDigi            = new JLabel();
    lblDigi.setPreferredSize(ToolSize);
    lblDigi.setBorder(BorderFactory.createRaisedBevelBorder());
    JLabel       lblCont            = new JLabel();
    lblCont.setPreferredSize(ToolSize);
    lblCont.setBorder(BorderFactory.createRaisedBevelBorder());
    JLabel       lblSnap            = new JLabel("Snap");
    lblSnap.setForeground(Color.black);
    JLabel       lblEdge            = new JLabel("Kante");                 
    lblEdge.setForeground(Color.black);
    // Toolbuttons
    ImageIcon Icon = new ImageIcon(CWelvaTo.class.getResource("res_select.gif"));
    selectButton = new CToggleButton(false,Icon,"Grafikobjekte auswählen");
    // Every listener below follows the same pattern: return at once while MetaCtrls.IgnoreChange
    // is set, otherwise delegate to one MetaCtrls handler.
    selectButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnSelectButtonClick(); } });                             
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_digi.gif"));
    digiButton = new CToggleButton(false,Icon,"Objektteil digitalisieren");
    digiButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnDigiButtonClick(); } });                             
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_cont.gif"));
    contButton =  new CToggleButton(false,Icon,"Kontrollpunkte verschieben");
    contButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnContButtonClick(); } });                             
    // Grouping makes the three toggles exclusive; ClearToolsSelection empties this group.
    ToolButtons   = new ButtonGroup();
    ToolButtons.add(selectButton);          
    ToolButtons.add(digiButton);            
    ToolButtons.add(contButton);
    // Scaled type icons captured by the combo renderer below.
    ImageIcon    IconArea = Scaler.GetScaledIcon(new ImageIcon(CWelvaTo.class.getResource("res_area.gif")));
    ImageIcon    IconLine = Scaler.GetScaledIcon(new ImageIcon(CWelvaTo.class.getResource("res_line.gif")));
    ImageIcon    IconPoint = Scaler.GetScaledIcon(new ImageIcon(CWelvaTo.class.getResource("res_point.gif")));
    EditLayers = new JComboBox();         
    EditLayers.setEditable(false);
    EditLayers.setToolTipText("Auswahl editierbarer Themen");
    // NullLayer is added and selected before the action listener is attached, so this initial
    // selection does not reach OnChangeEditLayer.
    EditLayers.addItem(CToolsPanel.NullLayer);
    EditLayers.setSelectedIndex(0);        
    EditLayers.setPreferredSize(ComboSize);
    EditLayers.setMinimumSize(ComboSize);        
    // Builds a fresh label per cell that copies the default renderer's colours, so selection
    // highlighting still shows, then adds a type icon.
    EditLayers.setRenderer(new DefaultListCellRenderer() 
      { public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        { 						
          Component Compo = super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);                			
          // Cast without a check: a non-CLayerInfo item would throw here during painting.
          CLayerInfo Layer = (CLayerInfo) value;
          JLabel     Label = new JLabel();			
          Label.setOpaque(true);
          Label.setForeground(Compo.getForeground());
          Label.setBackground(Compo.getBackground());            
          Label.setText(value.toString());
          // Bits are tested in order 0x10, 0x8, 0x4 and the first match wins; for example Type
          // 0x18 gets the area icon, and a type with none of these bits gets no icon.
          if ((Layer.Type & 0x10) == 0x10)
            Label.setIcon(IconArea);
          else
          if ((Layer.Type & 0x8) == 0x8)
            Label.setIcon(IconLine);
          else 
          if ((Layer.Type & 0x4) == 0x4)
            Label.setIcon(IconPoint);
          return Label;                
        }                	 
      });
    // Fires on user selection changes; UpdateControls disables the combo while an edit is in
    // progress.
    EditLayers.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnChangeEditLayer(); } });
    InsertOption = new JRadioButton("Objekt erzeugen"); 
    InsertOption.setToolTipText("Neues Objekt im Digitalisierthema erzeugen");
    InsertOption.setSelected(true);
    // setSelected does not fire ActionListeners, so after selecting the digi toggle the handler is
    // called directly; if digitizing is already active nothing happens.
    InsertOption.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         if (!digiButton.isSelected())
                         { digiButton.setSelected(true);
                           MetaCtrls.OnDigiButtonClick(); }}});                             
    UpdateOption = new JRadioButton("Objekt bearbeiten"); 
    UpdateOption.setToolTipText("Bestehendes Objekt aus dem Digitalisierthema selektieren und bearbeiten");
    // Mirrors InsertOption: switching to update mode selects the select tool and calls its handler
    // explicitly when it isn't already selected.
    UpdateOption.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         if (!selectButton.isSelected())                       
                         { selectButton.setSelected(true);
                           MetaCtrls.OnSelectButtonClick(); }}});                             
    // Local group; only the exclusivity of the two radio buttons is needed, so no field keeps it.
    ButtonGroup OptButtons = new ButtonGroup();
    OptButtons.add(InsertOption);
    OptButtons.add(UpdateOption);
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_zoom.gif"));
    zoomButton = new CToolButtonMenu(Icon,"Auf Objektteile zoomen");        
    // The popup is handed over before its items are added; the same JPopupMenu object is filled
    // afterwards.
    zoomButton.ShowMenu(false,zoomMenu= new JPopupMenu());
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_zoom.gif"));
    zoomMenu.add(zoomAll = new JMenuItem("Alle Teile",Icon));
    zoomMenu.add(zoomFirst = new JMenuItem("Erstes Teil",Icon));
    zoomMenu.add(zoomNext = new JMenuItem("Nächstes Teil",Icon));
    // A click on the button body zooms with argument 0, the same as the all-parts item; a click
    // that opened the menu is ignored here so the menu item decides.
    zoomButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         if (!zoomButton.IsMenuClicked())
                           MetaCtrls.OnZoomEditShape(0); } });                                   
    zoomAll.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnZoomEditShape(0); } });                                              
    // Argument 1 zooms to the first part and argument 2 to the next part, as with the menu item
    // labels.
    zoomFirst.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnZoomEditShape(1); } });                                              
    zoomNext.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnZoomEditShape(2); } });                                  
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_adapt.gif"));
    // The tooltip shown for this button is composed in UpdateControls from a base text plus a note
    // explaining why it is disabled.
    adaptButton = new CToolButton(Icon,"");
    adaptButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnImportGeometry(); } });                                          
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_undo.gif"));
    undoButton = new CToolButton(Icon,"Rückgängig");
    undoButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnUndo(); } });                                                   
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_redo.gif"));
    redoButton = new CToolButton(Icon,"Wiederherstellen");
    redoButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnRedo(); } });                                                   
    // Toggling snap notifies MetaCtrls; UpdateControls disables the snap controls while a snap
    // reader is active and this box is checked.
    SnapOption = new JCheckBox();
    SnapOption.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnSnapstateChanged();	} });                   
    // Opens the snap layer choice; its enabled state follows snapEnabled.
    snapsButton = new JButton("...");
    snapsButton.setToolTipText("Snap Themen auswählen"); 
    snapsButton.setPreferredSize(new Dimension(32,22));
    snapsButton.addActionListener(new ActionListener()             
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnSetSnapLayers(); } });                                       
    // Shares the snapEnabled state with SnapOption in UpdateControls.
    EdgeOption = new JCheckBox();
    EdgeOption.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { } });                                                         
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_del.gif"));
    // Like adaptButton, its tooltip gets a reason note appended in UpdateControls.
    deleteButton = new CToolButton(Icon,"");
    deleteButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnDeleteFeature(); } });                                                                  
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_export.gif"));
    exportButton = new CToolButton(Icon,"Export");
    exportButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnExportElement(); } });                                                   
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_import.gif"));
    importButton = new CToolButton(Icon,"Import");
    importButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnImportElement(); } });                                                   
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_blend.gif"));
    blendButton = new CToolButton(Icon,"Überschneidungen...");
    blendButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnLayersBlend(); } });                                     
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_props.gif"));
    // Toggle for the attribute view; if UpdateControls finds it must be disabled while selected,
    // OnFeatPropsClosing is called first.
    propsButton = new CToggleButton(false,Icon,"Sachdaten");    
    propsButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnShowProperties(); } });                                          
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_infproj.png"));
    infoButton = new CToolButton(Icon,"Projekt Info");
    infoButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.ShowDigiProjectUrl(); } });    
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_add.gif"));
    // Starts selected and hidden; UpdateControls shows it only for area layers.
    modeButton = new CToggleButton(true,Icon,"Hinzufügen Modus");
    modeButton.setVisible(false);
    // An ItemListener, unlike the ActionListeners, also fires on programmatic setSelected, so
    // UpdateControls forcing it selected calls OnModeButtonClick unless IgnoreChange is set.
    modeButton.addItemListener(new ItemListener()
                       { public void itemStateChanged(ItemEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         MetaCtrls.OnModeButtonClick(); } });    
    // Scaled versions used when toggling; the button itself starts with the unscaled down icon and
    // the Dn tooltip.
    dnIcon = Scaler.GetScaledIcon(new ImageIcon(CWelvaTo.class.getResource("res_inf_dn.gif")));
    upIcon = Scaler.GetScaledIcon(new ImageIcon(CWelvaTo.class.getResource("res_inf_up.gif")));
    updnButton = new CToolButton(new ImageIcon(CWelvaTo.class.getResource("res_inf_dn.gif")),GeoInfoDn);
    updnButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                         // Flips the metrics panel and repacks WelvaTo.ToolsDlg, so the window
                         // grows or shrinks by ProPanel's height (75 before scaling). ToolsDlg
                         // must exist before the first click.
                         ProState = !ProState;
                         updnButton.setIcon(ProState ? upIcon : dnIcon);
                         updnButton.setToolTipText(ProState ? GeoInfoUp : GeoInfoDn);
                         ProPanel.setVisible(ProState); 
                         WelvaTo.ToolsDlg.pack(); } });     
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_save.gif"));
    // Fixed preferred widths of 115 and 105 let store and cancel share row 12.
    storeButton = new JButton("Speichern",Icon);
    storeButton.setToolTipText("Grafikobjekt speichern");
    storeButton.setPreferredSize(new Dimension(115,28));
    storeButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                          MetaCtrls.OnSaveFeature(); } });                                     
    Icon = new ImageIcon(CWelvaTo.class.getResource("res_exit.png"));
    cancelButton = new JButton("Abbruch",Icon);
    cancelButton.setToolTipText("Bearbeitung abbrechen");
    cancelButton.setPreferredSize(new Dimension(105,28));
    cancelButton.setMinimumSize(new Dimension(105,28));
    cancelButton.addActionListener(new ActionListener()
                       { public void actionPerformed(ActionEvent e)
                       { if (MetaCtrls.IgnoreChange)
                           return;
                          MetaCtrls.OnCancelEdit(); } });                                               
    // Grid rows used: 1 combo, 2 and 3 options, 6 to 8 tools, 12 store and cancel; several
    // components share a cell and are separated only by insets, some negative.
    DefPanel.add(EditLayers, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));     
    DefPanel.add(propsButton, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, -14, 0, 10), 0, 0));
    DefPanel.add(infoButton, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 3, 0, 0), 0, 0));
    DefPanel.add(InsertOption, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 14, 0, 0), 0, 0));
    DefPanel.add(UpdateOption, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 14, 5, 0), 0, 0));
    DefPanel.add(lblDigi, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 10, 0, 0), 0, 0));
    // Same cell as lblDigi with insets 3 pixels larger, placing the button inside its bevel frame.
    DefPanel.add(digiButton, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 13, 0, 0), 0, 0));
    DefPanel.add(lblSel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, -20, 0, 0), 0, 0));
    DefPanel.add(selectButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, -17, 0, 0), 0, 0));
    DefPanel.add(lblCont, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 0), 0, 0));
    DefPanel.add(contButton, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(11, 13, 0, 0), 0, 0));
    DefPanel.add(adaptButton, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 3, 0, 0), 0, 0));
    DefPanel.add(modeButton, new GridBagConstraints(3, 2, 1, 2, 0.0, 0.0
    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, -7, 0, 0), 0, 0));
    DefPanel.add(exportButton, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 3, 0, 0), 0, 0));
    // Shares cell (2,6) with adaptButton; the 76-pixel left inset moves it to the right of that
    // button.
    DefPanel.add(importButton, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 76, 0, 0), 0, 0));
    DefPanel.add(zoomButton, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 26), 0, 0));
    // SnapOption, lblSnap and snapsButton all sit in cell (2,7): the label above at top inset 1,
    // the checkbox below at 16, the button anchored north-east.
    DefPanel.add(SnapOption, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(16, 43, 0, 0), 0, 0));
    DefPanel.add(lblSnap, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 40, 0, 0), 0, 0));
    DefPanel.add(snapsButton, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(12, 76, 0, 10), 0, 0));
    DefPanel.add(EdgeOption, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(16, 5, 0, 0), 0, 0));
    DefPanel.add(lblEdge, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 0, 0, 0), 0, 0));
    DefPanel.add(deleteButton, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(8, 0, 0, 10), 0, 0));
    DefPanel.add(blendButton, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, -14, 0, 10), 0, 0));
    DefPanel.add(updnButton, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(15, 44, 0, 0), 0, 0));
    DefPanel.add(undoButton, new GridBagConstraints(3, 8, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, -30, 0, 0), 0, 0));
    DefPanel.add(redoButton, new GridBagConstraints(3, 8, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(8, 0, 0, 10), 0, 0));
    // Store spans columns 0 to 2 anchored north-west and cancel spans from column 2 anchored
    // north-east, so the two sit side by side at the row ends.
    DefPanel.add(storeButton, new GridBagConstraints(0, 12, 3, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(14, 10, 0, 0), 0, 0));
    DefPanel.add(cancelButton, new GridBagConstraints(2, 12, 3, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(14, 0, 12, 10), 0, 0));
		// Layer dependent toolstates and parameters		
    JLabel lblParts = new JLabel("Anzahl der Objektteile:");
    JLabel lblArea = new JLabel("Fläche [m²]:");
    JLabel lblLen = new JLabel("Länge [m]:");
    // Parts field 50 x 20, area and length fields 120 x 20.
    Dimension PartSize = new Dimension(50,20);
    Dimension TextSize = new Dimension(120,20);
    txtParts = new JTextField();
    // Minimum, maximum and preferred sizes are equal so GridBagLayout keeps the field at a fixed
    // size.
    txtParts.setMinimumSize(PartSize);
    txtParts.setMaximumSize(PartSize);
    txtParts.setPreferredSize(PartSize);
    txtParts.setBackground(Color.white);
    txtParts.setHorizontalAlignment(JTextField.TRAILING);
    // Display only; values are right-aligned to line up the numbers.
    txtParts.setEditable(false);
    txtArea = new JTextField();
    txtArea.setMinimumSize(TextSize);
    txtArea.setMaximumSize(TextSize);
    txtArea.setPreferredSize(TextSize);
    txtArea.setBackground(Color.white);
    txtArea.setHorizontalAlignment(JTextField.TRAILING);
    txtArea.setEditable(false);
    txtLen = new JTextField();
    txtLen.setMinimumSize(TextSize);
    txtLen.setMaximumSize(TextSize);
    txtLen.setPreferredSize(TextSize);
    txtLen.setBackground(Color.white);
    txtLen.setHorizontalAlignment(JTextField.TRAILING);
    txtLen.setEditable(false);
    // Three rows: part count, area, length, each label on the left and its field anchored
    // north-east.
    ProPanel.add(lblParts, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));             
    ProPanel.add(txtParts, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(3, 8, 2, 4), 0, 0));             
    ProPanel.add(lblArea, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 4, 0, 0), 0, 0));               
    ProPanel.add(txtArea, new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));             
    ProPanel.add(lblLen, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 4, 0, 0), 0, 0));               
    ProPanel.add(txtLen, new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0
    ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 4, 4, 4), 0, 0));     
    // DefPanel takes the centre and ProPanel the south edge, so showing ProPanel adds its height
    // below the tools.
    add(DefPanel,BorderLayout.CENTER);		
    add(ProPanel,BorderLayout.SOUTH);
    // Runs last, after both panels are filled and attached, so the complete component tree exists
    // when it is handed to the scaler.
    Scaler.ScaleContent(this,null);
  }
  /**
   * Deselects all three tool toggles; ButtonGroup.clearSelection fires no ActionEvents, so no
   * MetaCtrls tool handler runs.
   */
  protected void ClearToolsSelection()
  {
    ToolButtons.clearSelection();
  }
  /**
   * Part count is shown as is; area and length are shown only when greater than zero, otherwise
   * the field is cleared.
   */
  protected void UpdateMetrics(CEditShape.CShapeMetrics Metrics)
  {
    txtParts.setText(String.valueOf(Metrics.Parts));
    // Three decimals with the point turned into a comma; for example 1234.5 becomes "1234.500" and
    // then "1234,500", and 0.0 gives an empty field.
    txtArea.setText((Metrics.Area > 0.0)? new DecimalFormat("#0.000").format(Metrics.Area).replace('.',',') : "");
    txtLen.setText((Metrics.Length > 0.0)? new DecimalFormat("#0.000").format(Metrics.Length).replace('.',',') : "");
  }
  /**
   * Recomputes every control's enabled state from ToolsPanel, then applies all flags at once at
   * the end, so each call fully overwrites the previous state.
   */
  protected void UpdateControls(CToolsPanel ToolsPanel)
  {
  	// Base tooltip texts; the matching notes stay empty unless a branch below gives a reason the
  	// tool is unavailable.
  	String        adaptTip = "Geometrie übernehmen";
  	String        adaptNote = "";
  	String        deleteTip = "Grafikobjekt löschen";
  	String        deleteNote = "";
    // All tools start disabled and only the branches below enable them, so any SyncState other
    // than null leaves everything disabled except the snap controls.
    boolean       newEnabled = false;
    boolean       updEnabled = false;
    boolean       selEnabled = false;
    boolean       digiEnabled = false;
    boolean       contEnabled = false;
    boolean       undoEnabled = false;
    boolean       redoEnabled = false;
    boolean       infoEnabled = false;
    boolean       expoEnabled = false;
    boolean       impoEnabled = false;
    boolean       activeEnabled = false;
    boolean       propsEnabled = false;
    // Snap controls are the one default that starts enabled; it is cleared for the null layer or
    // while an active snap reader is in use.
    boolean       snapEnabled = true;
    boolean       zoomEnabled = false;
    boolean       adaptEnabled = false;
    boolean       blendEnabled = false;
    boolean       deleteEnabled = false;
    boolean       cancelEnabled = false;
    boolean       storeEnabled = false;
    // Only with no pending sync state is the edit state read; a pending state is handled in the
    // else branch instead.
    if (ToolsPanel.SyncState == null)
    { CEditState  EditState = ToolsPanel.Edit.State();
      CEditShape  EditShape = EditState.EditShape;
      // True when no digitizing is in progress; store, delete and the active state all require it.
      boolean     EmptyPath = EditShape.DigiPath.isEmpty();
      CLayerInfo  EditLayer = EditState.ActiveLayer;
      // NullLayer is compared by reference as the marker for no edit layer chosen.
      if (EditLayer != CToolsPanel.NullLayer)
      { boolean   IsArea = ToolsPanel.ActiveIsArea();
        impoEnabled = true;                                     
        digiEnabled = true;                          				                                        
        selEnabled = true;                          				
        propsEnabled = MetaCtrls.GetDigiPropsEnabled();
        // Visibility is changed only when it differs, keeping the mode toggle in step with the
        // layer type.
        if (IsArea != modeButton.isVisible())
          modeButton.setVisible(IsArea);                         
        // With no shape yet, update mode without an active sync update blocks import and
        // digitizing, since an object must be selected first.
        if (EditShape.IsEmpty())
        { if (UpdateOption.isSelected() && 
              !EditState.SyncInfo.UpdateMode)
          { impoEnabled = false;
            digiEnabled = false; }                                     
          // Area layers start in the selected mode; through the ItemListener this also reaches
          // OnModeButtonClick unless IgnoreChange is set.
          if (IsArea && !modeButton.isSelected())
            modeButton.setSelected(true); }
        else
        { storeEnabled = EmptyPath;
          blendEnabled = IsArea;
          zoomEnabled = true;
          expoEnabled = true;
          contEnabled = true;
        } 
        // The info button works only when the digi service reports a non-empty project URL.
        CToolsPanel.CServiceInfo ServiceInfo = ToolsPanel.GetDigiServiceInfo();
        if (ServiceInfo != null && ServiceInfo.ProjectUrl != null &&
          		                   ServiceInfo.ProjectUrl.length() > 0)
          infoEnabled = true;		                  
        CLayerInfo SelectedLayer = null;
        // The module's selected feature carries its layer at index 9; anything else there leaves
        // SelectedLayer null.
        Object[]   ModInfo = WelvaTo.GetMod().getSelectedFeature();
        if (ModInfo != null &&	 
          	ModInfo[9] instanceof CLayerInfo)
          SelectedLayer = (CLayerInfo) ModInfo[9];                		
        // No selected feature disables adapt and delete and gives both the same note.
        if (!(SelectedLayer instanceof CLayerInfo))
       		deleteNote = adaptNote = " (Kein Objekt gewählt)";
       	else	
       	if (SelectedLayer.Type == EditLayer.Type)                   				        		
        { IExternTool	ActiveTool = WelvaTo.GetMod().getActiveTool();
          // Adapt is possible only with the select or digi tool active; any other tool gives both
          // buttons a no-tool-chosen note.
          if (ActiveTool == WelvaTo.ToolSelect || ActiveTool == WelvaTo.ToolDigi) 
          { adaptEnabled = true; 
            // Outside update mode adapt stays enabled but delete is refused with a
            // not-in-edit-mode note.
            if (UpdateOption.isSelected())
        		{	if (!ToolsPanel.IsLayerDigiLayer(SelectedLayer,EditLayer) &&
        			      !(adaptEnabled = EditState.SyncInfo.UpdateMode))
        				 adaptNote = " (Das Importthema entspricht nicht dem Editierthema zur Bearbeitung)";
        			// Delete needs a deleteable state and no digitizing in progress; expoEnabled
        			// tells whether a shape exists, choosing between the already-changed and
        			// not-yet-taken-over notes.
        			if (!(deleteEnabled = EditState.Deleteable && EmptyPath)) 
        			{	if (expoEnabled)
        					deleteNote = " (Objekt wurde schon verändert)";
        				else		
        					deleteNote = " (Objekt noch nicht übernommen)"; }
        		}
          	else		
        			deleteNote = " (Nicht im Bearbeitungsmodus)";

         		}
            else
           		deleteNote = adaptNote = " (Werkzeug noch nicht gewählt)";
        	}
       	else
       		adaptNote = " (Der Geometrietyp des Importthemas entspricht nicht dem Editierthema)";
      	// While snapping is on with an active reader, the snap options are locked so the choice
      	// can't change mid-use.
      	if (ToolsPanel.SnapState.SnapReader != null &&
            SnapOption.isSelected())
          snapEnabled = false;                        
        // Undo and redo follow the edit history only when a real layer is active.
        undoEnabled = ToolsPanel.Edit.Undoable(); 	                    				           			
        redoEnabled = ToolsPanel.Edit.Redoable(); 	
       }
      else                                             					
        snapEnabled = false;                       
      // Active means nothing is being edited: empty shape, empty path and no undo history. Only
      // then can the layer or the insert/update option be changed.
      activeEnabled = EditShape.IsEmpty() && 
      	             EmptyPath &&
                     !ToolsPanel.Edit.Undoable();
      // Cancel is available exactly when an edit is in progress.
      cancelEnabled = !activeEnabled;
      newEnabled = updEnabled = activeEnabled && EditLayer != CToolsPanel.NullLayer; }
    else                                                       
    if (ToolsPanel.SyncState instanceof Boolean)
    { if ((Boolean)ToolsPanel.SyncState)
        ToolsPanel.ResetEditState();                      
      ToolsPanel.Edit.State().SyncInfo.SyncFunktion = 0;
      ToolsPanel.SyncState = null; }
    // Flags are applied in one block so every control is set on each call, including in the sync
    // branch.
    InsertOption.setEnabled(newEnabled);
    UpdateOption.setEnabled(updEnabled);                         
    selectButton.setEnabled(selEnabled);
    digiButton.setEnabled(digiEnabled);
    contButton.setEnabled(contEnabled);
    SnapOption.setEnabled(snapEnabled);
    snapsButton.setEnabled(snapEnabled);
    EdgeOption.setEnabled(snapEnabled);
    UpdateOption.setEnabled(updEnabled);                                       
    // Locking the layer combo during an edit prevents switching layers with unsaved changes in the
    // edit history.
    EditLayers.setEnabled(activeEnabled);      
    // The attribute view is closed before its button is disabled, so it doesn't stay selected
    // while unusable.
    if (!propsEnabled && propsButton.isSelected())
      MetaCtrls.OnFeatPropsClosing();
    propsButton.setEnabled(propsEnabled);
    adaptButton.setEnabled(adaptEnabled); 
    String TipText;                           
    // The tooltip is only replaced when one is already set and differs from base text plus note,
    // which avoids resetting an unchanged text.
    if ((TipText = adaptButton.getToolTipText()) != null && 
     	  TipText.compareTo(adaptTip + adaptNote) != 0)
     	adaptButton.setToolTipText(adaptTip + adaptNote);	
    blendButton.setEnabled(blendEnabled);
    infoButton.setEnabled(infoEnabled);
    undoButton.setEnabled(undoEnabled);                        
    redoButton.setEnabled(redoEnabled);                        
    exportButton.setEnabled(expoEnabled);
    importButton.setEnabled(impoEnabled);                        
    zoomButton.setEnabled(zoomEnabled);     
    deleteButton.setEnabled(deleteEnabled);                   
    // Same rule as for adaptButton: rewrite only an existing tooltip that differs from base text
    // plus note.
    if ((TipText = deleteButton.getToolTipText()) != null && 
     TipText.compareTo(deleteTip + deleteNote) != 0)
     	deleteButton.setToolTipText(deleteTip + deleteNote);	
    cancelButton.setEnabled(cancelEnabled);
    storeButton.setEnabled(storeEnabled);
  }
}
