/*
 * Builds a Swing panel of step buttons for creating and editing one geometry object on a chosen
 * edit layer, and keeps those controls in step with the edit state. The constructor lays out every
 * widget once. Each listener forwards to the shared CMetaControls instance unless its IgnoreChange
 * flag is set. The simple step buttons switch the three main tool buttons through doClick, so the
 * controller's usual tool path is reused. ReflectObjType swaps wording, icons and tooltips when
 * the object type (0 to 3) changes, UpdateControls recomputes every enabled state from a
 * CToolsPanel, and UpdatePanel mirrors the active main tool onto the step buttons; the hint dialog
 * is created on the first hint request and reused afterwards.
 */
package WelvaTo;

import RIS_View.CLayerInfo;
import RIS_View.CToggleButton;
import RIS_View.CToolButton;
import RIS_View.CUIScaler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Only jbInit fills the component fields, and most methods below use them without null checks. If
 * jbInit throws, the constructor only prints the trace, and later calls can then meet null fields.
 */
public class CPanelSimple extends JPanel
{
	/** Das zugehörige Hauptobjekt */
	protected	CWelvaTo					WelvaTo = null;
	/** Die zentrale Controlklasse */
	protected	CMetaControls				MetaCtrls = null;
	/** Der Hint-Dialog */
	protected	CDlgHint					DlgHint = null;
	/** Cache der skalierten Images */
	protected	Hashtable<String,ImageIcon>	ScaledImg = null;
	/** Die Toolbars im Top-Panel */
	protected	JPanel						TopPanel = null;
	/**
	 * OptionPanel holds the create and select-for-editing rows. EditPanel holds the add-part,
	 * cut-part and vertex rows. FuncPanel holds zoom, blend, move, delete and the exchange
	 * buttons, SnapPanel the snap settings, and UndoPanel undo and redo. All five are placed
	 * inside TopPanel.
	 */
	protected	JPanel						OptionPanel = null;
	protected	JPanel						EditPanel = null;
	protected	JPanel						FuncPanel = null;
	protected	JPanel						SnapPanel = null;
	protected	JPanel						UndoPanel = null;
	/** Gruppe der Buttons für Editiermodi */
	protected	ButtonGroup					ToolButtons = null;
	/**
	 * Holds the nine step buttons, so at most one of them is selected at a time. The four adapt
	 * buttons are plain tool buttons and are not part of this group.
	 */
	protected	ButtonGroup					SimpleTools = null;
	/** Die einzelnen Buttons */
	protected	CToggleButton				selectButton = null;
	protected	CToggleButton				digiButton = null;
	protected	CToggleButton				contButton = null;
	protected	CToggleButton				contedtBut = null;
	protected	CToggleButton				contfunBut = null;
	protected	CToggleButton				propsButton = null;
	protected	CToggleButton				modeButton = null;
	protected	CToggleButton				diginsButton = null;
	protected	CToggleButton				selinsButton = null;
	protected	CToggleButton				selupdButton = null;
	protected	CToggleButton				digupdaddBut = null;
	protected	CToggleButton				digupdsubBut = null;
	protected	CToggleButton				selupdaddBut = null;
	protected	CToggleButton				selupdsubBut = null;
	protected	CToggleButton				hintButton = null;
	protected	CToolButton					adaptButton = null;
	protected	CToolButton					adaptinsButton = null;
	protected	CToolButton					adaptupdButton = null;
	protected	CToolButton					adaptupdaddBut = null;
	protected	CToolButton					adaptupdsubBut = null;
	protected	CToolButton					zoomButton = null;
	protected	CToolButton					blendButton = null;
	protected	CToolButton					deleteButton = null;
	protected	CToolButton					exportButton = null;
	protected	CToolButton					importButton = null;
	protected	CToolButton					undoButton = null;
	protected	CToolButton					redoButton = null;
	protected	CToolButton					infoButton = null;
	protected	JButton						snapsButton = null;
	protected	JButton						storeButton = null;
	protected	JButton						cancelButton = null;
	protected	JRadioButton				InsertOption = null;
	protected	JRadioButton				UpdateOption = null;
	protected	JCheckBox					SnapOption = null;
	protected	JCheckBox					EdgeOption = null;
	/**
	 * Combo of editable layers. Item 0 is CToolsPanel.NullLayer, and UpdateControls enables the
	 * combo only while no object is in progress.
	 */
	protected	JComboBox<Object>			EditLayers = null;
	protected	JTextPane					textInsert = null;
	protected	JTextPane					textUpdate = null;
	protected	JTextPane					textInsOr = null;
	protected	JTextPane					textInsAnd = null;
	protected	JTextPane					textUpdAnd = null;
	protected	JTextPane					textPartAdd = null;
	protected	JTextPane					textPartSub = null;
	protected	JTextPane					textUpdAddOr = null;
	protected	JTextPane					textUpdSubOr = null;
	protected	JTextPane					textUpdAddAnd = null;
	protected	JTextPane					textUpdSubAnd = null;
	protected	JTextPane					textContTool = null;
	protected	JTextPane					textAktuell = null;
	protected	JTextPane					textAustausch = null;
	protected	JTextField					txtName = null;
	protected	JTextField					txtValue = null;

	/**
	 * Plain underline, used for the leading word of the option caption that is not the current
	 * choice and for the "oder" separators.
	 */
	SimpleAttributeSet UnderSet = null;
	/**
	 * Green underline. PaintOptionText gives it to the leading word of whichever caption matches
	 * the current insert/update choice.
	 */
	SimpleAttributeSet UnderCol = null;
	/**
	 * Paragraph alignment for the "current object" heading in FuncPanel. It only takes effect when
	 * applied with setParagraphAttributes.
	 */
	SimpleAttributeSet Centered = null;

	/**
	 * Default JLabel font, copied into the text panes so their captions match ordinary labels.
	 */
	private Font LabelFont = null;

	/**
	 * Generic tooltips. ReflectObjType starts from these and replaces them only for type 1, so
	 * types 0, 2 and 3 show this wording.
	 */
	final String TipDigIns = "Objekt mit Maus einzeichnen";
	final String TipSelIns = "Objekt zum Kopieren selektieren";
	final String TipSelUpd = "Objekt zur Bearbeitung selektieren";
	final String TipAdaIns = "Selektiertes Objekt kopieren";
	final String TipAdaUpd = "Selektiertes Objekt in Bearbeitung nehmen";
	final String TipZoom = "Zoomen auf Objekt";
	final String TipStore = "Objekt speichern";
	final String TipCancel = "Objektbildung abbrechen";

	/**
	 * Object type last accepted by ReflectObjType, always 0 to 3. A value of 1 makes the step
	 * handlers set modeButton to add or subtract, and the UpdateOption listener repaints the
	 * captions for it.
	 */
	private int	ObjType = 0;
	/**
	 * Preferred size of TopPanel. The panel itself is sized to 400 x 560 in jbInit and places
	 * TopPanel at its north edge.
	 */
	private int TopW = 380, TopH = 504;

	public CPanelSimple(CWelvaTo newWelvaTo, CMetaControls MetaCtrls)
	{	WelvaTo = newWelvaTo;
		// Both references must be set before jbInit runs, because the builder reads WelvaTo for
		// the scaler and every listener reads MetaCtrls.
		this.MetaCtrls = MetaCtrls;
		// Any Throwable while building is only printed. The panel then stays partly built, with
		// the remaining fields still null.
		try {	jbInit();
			} catch (Throwable e)
			{	e.printStackTrace();
			}
	}

	/**
	 * Creates every component, wires its listener, places it with GridBag constraints and finally
	 * scales the whole tree. Order matters here: the icon cache must exist before icons are stored
	 * in it, and ScaleContent must run after all children have been added.
	 */
	void jbInit() throws Exception
	{	Color PanelColor = new Color(180,200,230);
		// TopSize is fixed from TopW and TopH. The sub-panels get their own fixed preferred sizes
		// below, so the layout does not grow with its content.
		Dimension TopSize = new Dimension(TopW,TopH);
		this.setSize(new Dimension(400, 560));
		this.setLayout(new BorderLayout());

		// Cache created first; it is filled near the end of this method and read by
		// ReflectObjType.
		ScaledImg = new Hashtable<String,ImageIcon>();
		TopPanel = new JPanel(new GridBagLayout());
		TopPanel.setPreferredSize(TopSize);
		OptionPanel = new JPanel(new GridBagLayout());
		OptionPanel.setPreferredSize(new Dimension(235,148));
		OptionPanel.setBackground(PanelColor);
		EditPanel = new JPanel(new GridBagLayout());
		EditPanel.setPreferredSize(new Dimension(235,220));
		EditPanel.setBackground(PanelColor);
		FuncPanel = new JPanel(new GridBagLayout());
		FuncPanel.setPreferredSize(new Dimension(110,190));
		FuncPanel.setBackground(PanelColor);
		SnapPanel = new JPanel(new GridBagLayout());
		SnapPanel.setPreferredSize(new Dimension(110,100));
		SnapPanel.setBackground(PanelColor);
		UndoPanel = new JPanel(new GridBagLayout());
		UndoPanel.setPreferredSize(new Dimension(110,56));
		UndoPanel.setBackground(PanelColor);

		UnderSet = new SimpleAttributeSet();
		StyleConstants.setUnderline(UnderSet, true);

		UnderCol = new SimpleAttributeSet();
		StyleConstants.setUnderline(UnderCol, true);
		StyleConstants.setForeground(UnderCol, new Color(80,130,80));

		Centered = new SimpleAttributeSet();
		StyleConstants.setAlignment(Centered, StyleConstants.ALIGN_CENTER);

		LabelFont = new JLabel().getFont();

		ImageIcon Icon = null;
		// Scaler from the module. It pre-scales the icons kept for later swaps and scales the
		// whole panel as the last step.
		CUIScaler Scaler = WelvaTo.GetMod().getUIScaler();
		// ToolSize is the 38 x 38 frame of the bevelled labels drawn behind the step buttons.
		// TextSize fits the metric name and value fields.
		Dimension ToolSize = new Dimension(38,38), TextSize = new Dimension(110,22);
		Dimension ComboSize = new Dimension(235,24);

		Icon = new ImageIcon(CWelvaTo.class.getResource("res_select.gif"));
		selectButton = new CToggleButton(false, Icon, "Grafikobjekte auswählen");
		// The IgnoreChange guard is shared by nearly every listener in this class. While the flag
		// is true, events are dropped, so the controller can change these components without its
		// own handlers being re-entered.
		selectButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnSelectButtonClick();
			}
		});
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_digi.gif"));
		digiButton = new CToggleButton(false, Icon, "Objektteil digitalisieren");
		digiButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnDigiButtonClick();
			}
		});
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_cont.gif"));
		contButton = new CToggleButton(false, Icon, "Kontrollpunkte verschieben");
		contButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnContButtonClick();
			}
		});
		// ButtonGroup of the main tools. Clicking one deselects the others, and the step handlers
		// rely on this when they call doClick.
		ToolButtons = new ButtonGroup();
		ToolButtons.add(selectButton);
		ToolButtons.add(digiButton);
		ToolButtons.add(contButton);

		Icon = new ImageIcon(CWelvaTo.class.getResource("res_add.gif"));
		modeButton = new CToggleButton(true, Icon, "Hinzufügen Modus");
		// Item listener rather than action listener, so it also runs when code calls setSelected
		// on modeButton, as the step handlers do for type 1. It fires only when the selected state
		// actually changes.
		modeButton.addItemListener(new java.awt.event.ItemListener()
		{	public void itemStateChanged(ItemEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnModeButtonClick();
			}
		});

		// InsertOption and UpdateOption are not in a ButtonGroup. The step handlers always set
		// them as a pair, one true and one false.
		InsertOption = new JRadioButton("Objekt erzeugen");
		InsertOption.setSelected(true);
		UpdateOption = new JRadioButton("Objekt bearbeiten");
		// Repaints both captions so the green underline follows the choice. One listener is enough
		// because the pair always change together, and UpdateOption flips on every change.
		UpdateOption.addItemListener(new java.awt.event.ItemListener()
		{	public void itemStateChanged(ItemEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				PaintOptionText(ObjType);
			}
		});

		Icon = new ImageIcon(CWelvaTo.class.getResource("res_adapt.gif"));
		// adaptButton has an empty tooltip. The four adapt step buttons reach OnImportGeometry
		// only through its doClick, so this listener is their single path to the controller.
		adaptButton = new CToolButton(Icon, "");
		adaptButton.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnImportGeometry();
			}
		});

		// Scaled once and captured by the renderer below, so each cell repaint reuses the same
		// three icons.
		final ImageIcon IconArea = Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_area.gif")));
		final ImageIcon IconLine = Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_line.gif")));
		final ImageIcon IconPoint = Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_point.gif")));

		EditLayers = new JComboBox<Object>();
		EditLayers.setEditable(false);
		EditLayers.setToolTipText("Auswahl editierbarer Themen");
		// NullLayer is added and selected before the action listener is attached, so building the
		// combo does not call OnChangeEditLayer.
		EditLayers.addItem(CToolsPanel.NullLayer);
		EditLayers.setSelectedIndex(0);
		EditLayers.setPreferredSize(ComboSize);
		EditLayers.setMinimumSize(ComboSize);

		// Returns a fresh JLabel per cell. It copies foreground and background from the default
		// renderer's component, so selection highlighting is kept while a geometry icon is added.
		EditLayers.setRenderer(new DefaultListCellRenderer()
		{	public Component getListCellRendererComponent(JList list,Object value,
								int index, boolean isSelected, boolean cellHasFocus)
			{	Component Compo = super.getListCellRendererComponent(
						list, value, index, isSelected, cellHasFocus);
				// Every combo item, including NullLayer, must be a CLayerInfo, or this cast fails
				// during painting.
				CLayerInfo Layer = (CLayerInfo)value; 
				JLabel Label = new JLabel();
				Label.setOpaque(true);
				Label.setForeground(Compo.getForeground());
				Label.setBackground(Compo.getBackground());
				// The text comes from toString. The icon tests run in the order area, line, point,
				// so a Type of 0x18, which has both 0x10 and 0x08 set, shows the area icon. A Type
				// with none of the three bits set gets no icon.
				Label.setText(value.toString());
				// Symbol nach Geometrietyp des Layers: Fläche, Linie, Punkt
				if ((Layer.Type & 0x10) == 0x10) 
					Label.setIcon(IconArea);
				else if ((Layer.Type & 0x08) == 0x08) 
					Label.setIcon(IconLine);
				else if ((Layer.Type & 0x04) == 0x04) 
					Label.setIcon(IconPoint);
				return Label;
			}
		});
		EditLayers.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// Fires on every selection change made after construction, including changes made
				// by code, unless IgnoreChange is set.
				MetaCtrls.OnChangeEditLayer();
		}	});

		Icon = new ImageIcon(CWelvaTo.class.getResource("res_info_proj.png"));
		infoButton = new CToolButton(Icon, "Projektbezogene Hilfe und Info");
		infoButton.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.ShowDigiProjectUrl();
			}
		});
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_hint.png"));
		hintButton = new CToggleButton(false, Icon, "Kurzhilfe zum Digitalisieren");
		hintButton.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// The first click creates the dialog through ShowHint("default"). ShowDlgHint then
				// shows it only while the toggle is selected, so the next click hides it again.
				if (DlgHint == null) ShowHint("default");
				ShowDlgHint(hintButton.isVisible());
			}
		});

		textInsert = new JTextPane();
		textInsert.setOpaque(false);
		textInsert.setEditable(false);
		textInsert.setFont(LabelFont);
		textInsert.setPreferredSize(new Dimension(210,22));
		StyledDocument StyleDoc = textInsert.getStyledDocument();
		// Leading word underlined, rest plain: the first part is inserted at 0, the second
		// appended at the current length. PaintOptionText later rewrites both panes the same way.
		StyleDoc.insertString(0, "Neues", UnderSet);
		StyleDoc.insertString(StyleDoc.getLength(), " Objekt erzeugen:", null);
		textUpdate = new JTextPane();
		textUpdate.setOpaque(false);
		textUpdate.setEditable(false);
		textUpdate.setFont(LabelFont);
		textUpdate.setPreferredSize(new Dimension(210,22));
		StyleDoc = textUpdate.getStyledDocument();
		StyleDoc.insertString(0, "Gespeichertes", UnderSet);
		StyleDoc.insertString(StyleDoc.getLength(), " Objekt bearbeiten:", null);

		textInsOr = new JTextPane();
		textInsOr.setOpaque(false);
		textInsOr.setEditable(false);
		textInsOr.setFont(LabelFont);
		StyleDoc = textInsOr.getStyledDocument();
		StyleDoc.insertString(0, "oder", UnderSet);

		// Empty label with a raised bevel. It shares diginsButton's grid cell so that it draws a
		// frame behind the button.
		JLabel lblDigIns = new JLabel();
		lblDigIns.setPreferredSize(ToolSize);
		lblDigIns.setBorder(BorderFactory.createRaisedBevelBorder());
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_digi_ob.png"));
		// The icon set here is replaced by a scaled copy from ScaledImg once ReflectObjType runs.
		diginsButton = new CToggleButton(false, Icon, TipDigIns);
		diginsButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// Only a newly selected button switches the tool. It marks the insert option, sets
				// modeButton to add mode for type 1, then clicks the main digitize button so
				// OnDigiButtonClick runs the usual way. The hint is shown on every click, whether
				// or not the button ends up selected.
				if (diginsButton.isSelected())
				{	UpdateOption.setSelected(false);
					InsertOption.setSelected(true);
					// modeButton's item listener fires here if its state changes.
					// OnModeButtonClick therefore runs before digiButton is clicked.
					if (ObjType == 1) modeButton.setSelected(true);
					// doClick also selects digiButton in ToolButtons and clears the other two main
					// tools.
					digiButton.doClick();
				}
				ShowHint("digins");
			}
		});
		// AWT gives right-button mouse events META_MASK, which has the same value as BUTTON3_MASK.
		// A right click, or a meta click, therefore shows this button's hint without running the
		// action handler.
		diginsButton.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("digins");
			}
		});
		// Same bevel frame arrangement as lblDigIns, placed in column 2 of the create row.
		JLabel lblSelIns = new JLabel();
		lblSelIns.setPreferredSize(ToolSize);
		lblSelIns.setBorder(BorderFactory.createRaisedBevelBorder());
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_sel_ob.png"));
		selinsButton = new CToggleButton(false, Icon, TipSelIns);
		selinsButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				if (selinsButton.isSelected())
				{	UpdateOption.setSelected(false);
					InsertOption.setSelected(true);
					if (ObjType == 1) modeButton.setSelected(true);
					// Same sequence as diginsButton, but it clicks the main select tool so an
					// existing object can be picked as a copy source.
					selectButton.doClick();
				}
				ShowHint("selins");
			}
		});
		selinsButton.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("selins");
			}
		});
		textInsAnd = new JTextPane();
		textInsAnd.setOpaque(false);
		textInsAnd.setEditable(false);
		StyleDoc = textInsAnd.getStyledDocument();
		StyleDoc.insertString(0, "+", null);
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_adap_ob.png"));
		adaptinsButton = new CToolButton(Icon, TipAdaIns);
		adaptinsButton.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// Acts only while the copy-select step is active. After the geometry is taken
				// over, ClearSimpleTools drops the step selection and any active digitizing tool.
				if (selinsButton.isSelected())
				{	adaptButton.doClick();
					ClearSimpleTools();
				}
			}
		});
		adaptinsButton.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("confins");
			}
		});
		JLabel lblSelUpd = new JLabel();
		lblSelUpd.setPreferredSize(ToolSize);
		lblSelUpd.setBorder(BorderFactory.createRaisedBevelBorder());
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_sel_ob.png"));
		selupdButton = new CToggleButton(false, Icon, TipSelUpd);
		selupdButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				if (selupdButton.isSelected())
				{	UpdateOption.setSelected(true);
					// Mirror of selinsButton, but it marks the update option. Because UpdateOption
					// turns true, its item listener highlights the edit caption.
					InsertOption.setSelected(false);
					if (ObjType == 1) modeButton.setSelected(true);
					selectButton.doClick();
				}
				ShowHint("selupd");
			}
		});
		selupdButton.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("selupd");
			}
		});
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_adap_ob.png"));
		adaptupdButton = new CToolButton(Icon, TipAdaUpd);
		adaptupdButton.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// Needs selupdButton selected. Like the insert variant, it clears the steps after
				// the take-over.
				if (selupdButton.isSelected())
				{	adaptButton.doClick();
					ClearSimpleTools();
				}
			}
		});
		adaptupdButton.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("confupd");
			}
		});
		textUpdAnd = new JTextPane();
		textUpdAnd.setOpaque(false);
		textUpdAnd.setEditable(false);
		StyleDoc = textUpdAnd.getStyledDocument();
		StyleDoc.insertString(0, "+", null);

		textPartAdd = new JTextPane();
		textPartAdd.setOpaque(false);
		textPartAdd.setEditable(false);
		textPartAdd.setFont(LabelFont);
		textPartAdd.setPreferredSize(new Dimension(210,22));
		StyleDoc = textPartAdd.getStyledDocument();
		StyleDoc.insertString(0, "Objektanteil hinzufügen:", null);

		JLabel lblDigUpdAdd = new JLabel();
		lblDigUpdAdd.setPreferredSize(ToolSize);
		lblDigUpdAdd.setBorder(BorderFactory.createRaisedBevelBorder());
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_digi_ob.png"));
		digupdaddBut = new CToggleButton(false, Icon, TipDigIns);
		digupdaddBut.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// Adding a part leaves the insert and update options unchanged. For type 1,
				// modeButton is set to add mode before digitizing starts.
				if (digupdaddBut.isSelected())
				{	if (ObjType == 1) modeButton.setSelected(true);
					digiButton.doClick();
				}
				ShowHint("digupdadd");
			}
		});
		digupdaddBut.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("digupdadd");
			}
		});
		textUpdAddOr = new JTextPane();
		textUpdAddOr.setOpaque(false);
		textUpdAddOr.setEditable(false);
		textUpdAddOr.setFont(LabelFont);
		StyleDoc = textUpdAddOr.getStyledDocument();
		StyleDoc.insertString(0, "oder", UnderSet);
		JLabel lblSelUpdAdd = new JLabel();
		lblSelUpdAdd.setPreferredSize(ToolSize);
		lblSelUpdAdd.setBorder(BorderFactory.createRaisedBevelBorder());
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_sel_ob.png"));
		// Reuses the copy-select tooltip; ReflectObjType never replaces the tooltip of this button
		// or of selupdsubBut.
		selupdaddBut = new CToggleButton(false, Icon, TipSelIns);

		selupdaddBut.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				if (selupdaddBut.isSelected())
				{	if (ObjType == 1) modeButton.setSelected(true);
					selectButton.doClick();
				}
				ShowHint("selupdadd");
			}
		});
		selupdaddBut.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("selupdadd");
			}
		});
		textUpdAddAnd = new JTextPane();
		textUpdAddAnd.setOpaque(false);
		textUpdAddAnd.setEditable(false);
		StyleDoc = textUpdAddAnd.getStyledDocument();
		StyleDoc.insertString(0, "+", null);
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_adap_ob.png"));
		adaptupdaddBut = new CToolButton(Icon, TipAdaIns);
		adaptupdaddBut.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// Unlike adaptinsButton and adaptupdButton, no ClearSimpleTools call follows, so
				// the add-part select step stays selected after the take-over.
				if (selupdaddBut.isSelected()) adaptButton.doClick();
			}
		});
		adaptupdaddBut.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("confinsadd");
			}
		});

		textPartSub = new JTextPane();
		textPartSub.setOpaque(false);
		textPartSub.setEditable(false);
		textPartSub.setFont(LabelFont);
		textPartSub.setPreferredSize(new Dimension(210,22));
		StyleDoc = textPartSub.getStyledDocument();
		StyleDoc.insertString(0, "Objektanteil ausschneiden:", null);
		JLabel lblDigUpdSub = new JLabel();
		lblDigUpdSub.setPreferredSize(ToolSize);
		lblDigUpdSub.setBorder(BorderFactory.createRaisedBevelBorder());
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_digi_ob.png"));
		digupdsubBut = new CToggleButton(false, Icon, TipDigIns);
		digupdsubBut.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// The cut variants clear modeButton for type 1, switching to subtract mode before
				// the main tool is clicked.
				if (digupdsubBut.isSelected())
				{	if (ObjType == 1) modeButton.setSelected(false);
					digiButton.doClick();
				}
				ShowHint("digupdsub");
			}
		});
		digupdsubBut.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("digupdsub");
			}
		});
		textUpdSubOr = new JTextPane();
		textUpdSubOr.setOpaque(false);
		textUpdSubOr.setEditable(false);
		textUpdSubOr.setFont(LabelFont);
		StyleDoc = textUpdSubOr.getStyledDocument();
		StyleDoc.insertString(0, "oder", UnderSet);
		JLabel lblSelUpdSub = new JLabel();
		lblSelUpdSub.setPreferredSize(ToolSize);
		lblSelUpdSub.setBorder(BorderFactory.createRaisedBevelBorder());
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_sel_ob.png"));
		selupdsubBut = new CToggleButton(false, Icon, TipSelIns);
		selupdsubBut.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// Select-based cut: for type 1 it also sets subtract mode, then activates the main
				// select tool.
				if (selupdsubBut.isSelected())
				{	if (ObjType == 1) modeButton.setSelected(false);
					selectButton.doClick();
				}
				ShowHint("selupdsub");
			}
		});
		selupdsubBut.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("selupdsub");
			}
		});
		textUpdSubAnd = new JTextPane();
		textUpdSubAnd.setOpaque(false);
		textUpdSubAnd.setEditable(false);
		StyleDoc = textUpdSubAnd.getStyledDocument();
		StyleDoc.insertString(0, "+", null);
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_adap_ob.png"));
		adaptupdsubBut = new CToolButton(Icon, TipAdaIns);
		adaptupdsubBut.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// Like the add-part variant, this leaves the cut step selected after the
				// take-over.
				if (selupdsubBut.isSelected()) adaptButton.doClick();
			}
		});
		adaptupdsubBut.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("confinssub");
			}
		});

		textContTool = new JTextPane();
		textContTool.setOpaque(false);
		textContTool.setEditable(false);
		textContTool.setFont(LabelFont);
		textContTool.setPreferredSize(new Dimension(210,22));
		StyleDoc = textContTool.getStyledDocument();
		StyleDoc.insertString(0, "Stützpunkte bearbeiten:", null);
		JLabel lblContEdt = new JLabel();
		lblContEdt.setPreferredSize(ToolSize);
		lblContEdt.setBorder(BorderFactory.createRaisedBevelBorder());
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_cont_edt.png"));
		// contedtBut and contfunBut share the same main-tool call and differ only in the MoveCtrl
		// value set afterwards.
		contedtBut = new CToggleButton(false, Icon, "Stützpunkte bearbeiten");

		contedtBut.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// Both vertex buttons use the same controller entry. MoveCtrl is assigned after
				// the call, false here and true in contfunBut, so that assignment is the value
				// left in place once the handler returns.
				MetaCtrls.OnContButtonClick();
				MetaCtrls.MoveCtrl = false;
				ShowHint("contedt");
			}
		});
		contedtBut.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("contedt");
			}
		});

		Icon = new ImageIcon(CWelvaTo.class.getResource("res_props.gif"));
		// propsButton is a toggle. UpdateControls calls OnFeatPropsClosing when it has to disable
		// the button while it is selected.
		propsButton = new CToggleButton(false, Icon, "Eingabefenster öffnen (kann deaktiviert sein)");
		propsButton.setPreferredSize(ComboSize);
		propsButton.setText("Sachdaten eingeben");
		propsButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnShowProperties();
			}
		});

		textAktuell = new JTextPane();
		textAktuell.setOpaque(false);
		textAktuell.setEditable(false);
		textAktuell.setFont(LabelFont);
		textAktuell.setPreferredSize(new Dimension(108,22));
		StyleDoc = textAktuell.getStyledDocument();
		StyleDoc.insertString(0, "Aktuelles Objekt:", null);

		Icon = new ImageIcon(CWelvaTo.class.getResource("res_zoom_sim.png"));
		zoomButton = new CToolButton(Icon, TipZoom);
		zoomButton.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				// Zooms on the shape being edited with argument 0; the button is enabled only
				// while a shape exists.
				MetaCtrls.OnZoomEditShape(0);
			}
		});
		zoomButton.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("zoom");
			}
		});

		Icon = new ImageIcon(CWelvaTo.class.getResource("res_blend_ob.png"));
		blendButton = new CToolButton(Icon, "Überlagerungen für Fläche ermitteln");
		blendButton.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnLayersBlend();
			}
		});
		blendButton.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("blend");
			}
		});

		JLabel lblContFun = new JLabel();
		lblContFun.setPreferredSize(ToolSize);
		lblContFun.setBorder(BorderFactory.createRaisedBevelBorder());
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_cont_fun.png"));
		contfunBut = new CToggleButton(false, Icon, "Verschieben");

		contfunBut.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnContButtonClick();
				MetaCtrls.MoveCtrl = true;
				ShowHint("contfun");
			}
		});
		contfunBut.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("contfun");
			}
		});

		// All nine step buttons, including the two vertex tools in FuncPanel, so starting any step
		// deselects the previous one.
		SimpleTools = new ButtonGroup();
		SimpleTools.add(diginsButton);
		SimpleTools.add(selinsButton);
		SimpleTools.add(selupdButton);
		SimpleTools.add(digupdaddBut);
		SimpleTools.add(selupdaddBut);
		SimpleTools.add(digupdsubBut);
		SimpleTools.add(selupdsubBut);
		SimpleTools.add(contfunBut);
		SimpleTools.add(contedtBut);

		Icon = new ImageIcon(CWelvaTo.class.getResource("res_del_sim.png"));
		deleteButton = new CToolButton(Icon, "Löschen");
		deleteButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnDeleteFeature();
			}
		});
		deleteButton.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("delete");
			}
		});

		textAustausch = new JTextPane();
		textAustausch.setOpaque(false);
		textAustausch.setEditable(false);
		textAustausch.setFont(LabelFont);
		StyleDoc = textAustausch.getStyledDocument();
		StyleDoc.insertString(0, "Austausch:", null);
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_export_ob.png"));
		exportButton = new CToolButton(Icon, "Objekt in XML-Datei");
		exportButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnExportElement();
			}
		});
		exportButton.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("export");
			}
		});

		Icon = new ImageIcon(CWelvaTo.class.getResource("res_import_ob.png"));
		importButton = new CToolButton(Icon, "Objekt aus XML-Datei");
		importButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnImportElement();
			}
		});
		importButton.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("import");
			}
		});

		JLabel lblSnap = new JLabel("Snappen:");
		JLabel lblEdge = new JLabel("Kante:");
		SnapOption = new JCheckBox();
		SnapOption.setToolTipText("Snap-Modus aktivieren (Andocken)");
		SnapOption.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnSnapstateChanged();
		}	});
		SnapOption.addMouseListener(new java.awt.event.MouseAdapter()
		{	public void mousePressed(MouseEvent e)
			{	if ((e.getModifiers()&Event.META_MASK)==Event.META_MASK) 
					ShowHint("snap");
			}
		});
		// The snap-layer button, the snap checkbox and the edge checkbox are enabled and disabled
		// together in UpdateControls.
		snapsButton = new JButton("Themen...");
		snapsButton.setToolTipText("Snap-Themen auswählen");
		snapsButton.setPreferredSize(new Dimension(90,22));
		snapsButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnSetSnapLayers();
		}	});
		EdgeOption = new JCheckBox();
		EdgeOption.setToolTipText("Snap auch auf Kante ermöglichen");
		EdgeOption.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{
			}
		});
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_undo_sim.png"));
		undoButton = new CToolButton(Icon, "Letzten Schritt rückgängig machen");
		undoButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnUndo();
		}	});
		Icon = new ImageIcon(CWelvaTo.class.getResource("res_redo_sim.png"));
		redoButton = new CToolButton(Icon, "Letzten Stand wiederherstellen");
		redoButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnRedo();
		}	});

		// txtName and txtValue are read-only, borderless and transparent, so they act as
		// right-aligned labels that UpdateMetrics fills.
		txtName = new JTextField();
		txtName.setPreferredSize(TextSize);
		txtName.setHorizontalAlignment(JTextField.TRAILING);
		txtName.setBorder(null);
		txtName.setOpaque(false);
		txtName.setEditable(false);
		txtValue = new JTextField();
		txtValue.setPreferredSize(TextSize);
		txtValue.setHorizontalAlignment(JTextField.TRAILING);
		txtValue.setBorder(null);
		txtValue.setOpaque(false);
		txtValue.setEditable(false);
		cancelButton = new JButton("Abbruch");
		cancelButton.setToolTipText(TipCancel);
		cancelButton.setPreferredSize(new Dimension(95,28));
		cancelButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnCancelEdit();
		}	});
		storeButton = new JButton("Speichern");
		storeButton.setToolTipText(TipStore);
		storeButton.setPreferredSize(new Dimension(115,28));
		storeButton.addActionListener(new java.awt.event.ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	if (MetaCtrls.IgnoreChange) return;
				MetaCtrls.OnSaveFeature();
		}	});

		// Scaled icon pairs. The "_ob" set is generic and the "_fl" set is for type 1. Keys omit
		// the file extension, and ReflectObjType looks them up by exactly these names.
		ScaledImg.put("res_digi_ob", Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_digi_ob.png"))));
		ScaledImg.put("res_digi_fl", Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_digi_fl.png"))));
		ScaledImg.put("res_sel_ob", Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_sel_ob.png"))));
		ScaledImg.put("res_sel_fl", Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_sel_fl.png"))));
		ScaledImg.put("res_adap_ob", Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_adap_ob.png"))));
		ScaledImg.put("res_adap_fl", Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_adap_fl.png"))));
		ScaledImg.put("res_export_ob", Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_export_ob.png"))));
		ScaledImg.put("res_export_fl", Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_export_fl.png"))));
		ScaledImg.put("res_import_ob", Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_import_ob.png"))));
		ScaledImg.put("res_import_fl", Scaler.GetScaledIcon(new ImageIcon(
				CWelvaTo.class.getResource("res_import_fl.png"))));

		// TopPanel grid: the layer combo, info and hint sit in row 1. Option and edit panels fill
		// columns 1 to 5, and the function, snap and undo panels fill columns 6 and 7 down to row
		// 11.
		TopPanel.add(EditLayers, new GridBagConstraints(1, 1, 4, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 0), 0, 0));
		TopPanel.add(infoButton, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 23, 0, 0), 0, 0));
		TopPanel.add(hintButton, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 18, 0, 0), 0, 0));
		TopPanel.add(OptionPanel, new GridBagConstraints(1, 2, 5, 4, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
		TopPanel.add(EditPanel, new GridBagConstraints(1, 6, 5, 6, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(8, 10, 0, 0), 0, 0));
		TopPanel.add(FuncPanel, new GridBagConstraints(6, 2, 2, 5, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 8, 0, 10), 0, 0));
		TopPanel.add(SnapPanel, new GridBagConstraints(6, 7, 2, 3, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(15, 8, 0, 10), 0, 0));
		TopPanel.add(UndoPanel, new GridBagConstraints(6, 11, 2, 1, 0.0, 0.0,
			GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(5, 8, 0, 10), 0, 0));
		TopPanel.add(propsButton, new GridBagConstraints(1, 12, 4, 1, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 10, 5, 0), 0, 0));
		// Metric name and value are stacked in column 6, beside the properties button and the
		// store and cancel buttons.
		TopPanel.add(txtName, new GridBagConstraints(6, 12, 2, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(11, 7, 0, 0), 0, 0));
		TopPanel.add(txtValue, new GridBagConstraints(6, 13, 2, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 7, 0, 0), 0, 0));
		TopPanel.add(cancelButton, new GridBagConstraints(2, 13, 2, 1, 0.0, 0.0,
			GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 10, 8, 1), 0, 0));
		TopPanel.add(storeButton, new GridBagConstraints(1, 13, 2, 1, 0.0, 0.0,
			GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 10, 8, 14), 0, 0));

		OptionPanel.add(textInsert, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 10, 0, 0), 0, 0));
		// Label and button share cell (0,1). The button's insets are 3 px larger at the top and
		// left (7,35 against 4,32), so it sits inside the 38 x 38 bevel frame.
		OptionPanel.add(lblDigIns, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 32, 0, 0), 0, 0));
		OptionPanel.add(diginsButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 35, 0, 0), 0, 0));
		OptionPanel.add(textInsOr, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 7, 0, 0), 0, 0));
		OptionPanel.add(lblSelIns, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 7, 0, 0), 0, 0));
		OptionPanel.add(selinsButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 10, 0, 0), 0, 0));
		// The "+" text and adaptinsButton share cell (3,1). The 23 px left inset places the button
		// to the right of the plus sign.
		OptionPanel.add(textInsAnd, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 5, 0, 0), 0, 0));
		OptionPanel.add(adaptinsButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 23, 0, 0), 0, 0));
		OptionPanel.add(textUpdate, new GridBagConstraints(0, 2, 5, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 10, 0, 0), 0, 0));
		OptionPanel.add(lblSelUpd, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 7, 8, 0), 0, 0));
		OptionPanel.add(selupdButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 10, 0, 0), 0, 0));
		OptionPanel.add(textUpdAnd, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 5, 0, 0), 0, 0));
		OptionPanel.add(adaptupdButton, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 23, 0, 0), 0, 0));

		EditPanel.add(textPartAdd, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 10, 0, 0), 0, 0));
		// EditPanel repeats the frame, "oder" and "+" arrangement of OptionPanel for its add, cut
		// and vertex rows.
		EditPanel.add(lblDigUpdAdd, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 32, 0, 0), 0, 0));
		EditPanel.add(digupdaddBut, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 35, 0, 0), 0, 0));
		EditPanel.add(textUpdAddOr, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 7, 0, 0), 0, 0));
		EditPanel.add(lblSelUpdAdd, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 7, 0, 0), 0, 0));
		EditPanel.add(selupdaddBut, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 10, 0, 0), 0, 0));
		EditPanel.add(textUpdAddAnd, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 5, 0, 0), 0, 0));
		EditPanel.add(adaptupdaddBut, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 23, 0, 0), 0, 0));
		EditPanel.add(textPartSub, new GridBagConstraints(0, 2, 5, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 10, 0, 0), 0, 0));
		EditPanel.add(lblDigUpdSub, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 32, 0, 0), 0, 0));
		EditPanel.add(digupdsubBut, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 35, 0, 0), 0, 0));
		EditPanel.add(textUpdSubOr, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 7, 0, 0), 0, 0));
		EditPanel.add(lblSelUpdSub, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 7, 0, 0), 0, 0));
		EditPanel.add(selupdsubBut, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 10, 0, 0), 0, 0));
		EditPanel.add(textUpdSubAnd, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 5, 0, 0), 0, 0));
		EditPanel.add(adaptupdsubBut, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 23, 0, 0), 0, 0));
		EditPanel.add(textContTool, new GridBagConstraints(0, 4, 5, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 10, 0, 0), 0, 0));
		EditPanel.add(lblContEdt, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 32, 8, 0), 0, 0));
		EditPanel.add(contedtBut, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 35, 0, 0), 0, 0));

		// textAktuell spans both columns as a heading. ReflectObjType later centers it through
		// paragraph attributes.
		FuncPanel.add(textAktuell, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));
		FuncPanel.add(zoomButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 7), 0, 0));
		FuncPanel.add(blendButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 7, 5, 10), 0, 0));
		FuncPanel.add(lblContFun, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 4), 0, 0));
		FuncPanel.add(contfunBut, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 7), 0, 0));
		FuncPanel.add(deleteButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 7, 5, 10), 0, 0));
		FuncPanel.add(textAustausch, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(1, 2, 0, 2), 0, 0));
		FuncPanel.add(exportButton, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 6, 7), 0, 0));
		FuncPanel.add(importButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 7, 6, 10), 0, 0));

		SnapPanel.add(lblSnap, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 2), 0, 0));
		SnapPanel.add(SnapOption, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 2, 5, 5), 0, 0));
		SnapPanel.add(snapsButton, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 2, 5, 2), 0, 0));
		SnapPanel.add(lblEdge, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 2), 0, 0));
		SnapPanel.add(EdgeOption, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 2, 5, 5), 0, 0));

		UndoPanel.add(undoButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 7), 0, 0));
		UndoPanel.add(redoButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 7, 5, 10), 0, 0));

		// Only TopPanel is added, at the north edge, so any extra height stays empty below it.
		this.add(TopPanel, BorderLayout.NORTH);

		// Runs last so every component added above is scaled. The icons in ScaledImg were scaled
		// separately and are swapped in later by ReflectObjType.
		Scaler.ScaleContent(this, null);
	}

	/**
	 * Clears both groups but leaves the active tool alone. ClearSimpleTools does the same and also
	 * resets a digitizing tool.
	 */
	protected void ClearToolsSelection()
	{	SimpleTools.clearSelection();
		ToolButtons.clearSelection();
	}

	/**
	 * Abwählen der Tools
	 */
	private void ClearSimpleTools()
	{	SimpleTools.clearSelection();
		ToolButtons.clearSelection();
		// Only a CDigiTool is reset: the cursor is set through WelvaTo.ToolDigi, and the module is
		// left with no active tool.
		if (WelvaTo.GetMod().getActiveTool() instanceof CDigiTool)
		{	WelvaTo.ToolDigi.setToolCursor(Cursor.getDefaultCursor());
			WelvaTo.GetMod().setActiveTool(null);
		}
	}

	/**
	 * Creates the resizable dialog on the first call and then hands it the key. This method does
	 * not change the dialog's visibility itself.
	 */
	protected void ShowHint(String HintKey)
	{	if (DlgHint == null)
		{	DlgHint = new CDlgHint(this, WelvaTo, "Kurzhilfe");
			DlgHint.setResizable(true);
		}
		DlgHint.ShowHint(HintKey);
	}

	/**
	 * Does nothing before the first hint. Otherwise the dialog is visible only while the hint
	 * toggle is selected and ToolsVisible is true.
	 */
	protected void ShowDlgHint(boolean ToolsVisible)
	{	if (DlgHint != null)
			DlgHint.setVisible(hintButton.isSelected() && ToolsVisible);
	}

	/**
	 * Rewrites both option captions for Type. The null check turns the call into a no-op before
	 * jbInit has created the panes.
	 */
	protected void PaintOptionText(int Type)
	{	if (textInsert != null && textUpdate!=null)
		{	try {	String Ins0 = "", Ins1 = "", Upd0 = "", Upd1 = "";
				// Wording differs by grammatical gender: Type 3 gives "Neuen" and " Punkt
				// erzeugen:". Any value outside 0 to 3 leaves all four strings empty, so both
				// captions end up blank.
				switch (Type)
				{	case 0:
						Ins0 = "Neues";
						Ins1 = " Objekt erzeugen:";
						Upd0 = "Gespeichertes";
						Upd1 = " Objekt bearbeiten:";
						break;
					case 1:
						Ins0 = "Neue";
						Ins1 = " Fläche erzeugen:";
						Upd0 = "Gespeicherte";
						Upd1 = " Fläche bearbeiten:";
						break;
					case 2:
						Ins0 = "Neue";
						Ins1 = " Linie erzeugen:";
						Upd0 = "Gespeicherte";
						Upd1 = " Linie bearbeiten:";
						break;
					case 3:
						Ins0 = "Neuen";
						Ins1 = " Punkt erzeugen:";
						Upd0 = "Gespeicherten";
						Upd1 = " Punkt bearbeiten:";
						break;
					default:
						break;
				}
				// The caption of the current choice gets the green UnderCol on its first word, and
				// the other gets plain underline. For example, Type 1 with UpdateOption selected
				// shows a green "Gespeicherte" followed by " Fläche bearbeiten:".
				if (UpdateOption.isSelected())
				{	StyledDocument StyleDoc = textInsert.getStyledDocument();
					// Each document is emptied before inserting, so repeated calls replace the
					// text instead of appending to it. Errors in these steps are swallowed and may
					// leave a caption only partly written.
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, Ins0, UnderSet);
					StyleDoc.insertString(StyleDoc.getLength(), Ins1, null);
					StyleDoc = textUpdate.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, Upd0, UnderCol);
					StyleDoc.insertString(StyleDoc.getLength(), Upd1, null);
				}
				else
				{	StyledDocument StyleDoc = textInsert.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, Ins0, UnderCol);
					StyleDoc.insertString(StyleDoc.getLength(), Ins1, null);
					StyleDoc = textUpdate.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, Upd0, UnderSet);
					StyleDoc.insertString(StyleDoc.getLength(), Upd1, null);
			}	}
			catch (Throwable e)
			{	
			}
		}
	}

	/**
	 * Switches wording, icons and tooltips of the step and exchange buttons to the given type and
	 * records it in ObjType. Only type 1 has its own icons and tooltips. Types 0, 2 and 3 fall
	 * back to the "_ob" icons and the Tip constants.
	 */
	protected void ReflectObjType(int Type)
	{	ImageIcon DigIcon = null, SelIcon = null, AptIcon = null;
		ImageIcon ExpIcon = null, ImpIcon = null;
		String DigInsTip = TipDigIns, SelInsTip = TipSelIns;
		String SelUpdTip = TipSelUpd, AdaInsTip = TipAdaIns;
		String AdaUpdTip = TipAdaUpd, ZoomTip = TipZoom;
		String StoreTip = TipStore, CancelTip = TipCancel;

		// Every case rewrites the option captions, the add and cut headings and the current-object
		// heading. Only case 0 also resets the hint dialog to its default text, creating the
		// dialog if needed.
		try {	switch (Type)
			{	case 0:
				{	ShowHint("default");
					PaintOptionText(0);
					StyledDocument StyleDoc = textPartAdd.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Objektanteil hinzufügen:", null);
					StyleDoc = textPartSub.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Objektanteil ausschneiden:", null);
					StyleDoc = textAktuell.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					// Character attributes cannot carry alignment, so the paragraph that holds the
					// end of the text is centered with setParagraphAttributes.
					StyleDoc.insertString(0, "Aktuelles Objekt:", Centered);
					StyleDoc.setParagraphAttributes(StyleDoc.getLength(), 1, Centered, false);
					break;
				}
				case 1:
				{	PaintOptionText(1);
					// Type 1 is the only case that picks the "_fl" icons and area-specific
					// tooltips.
					StyledDocument StyleDoc = textPartAdd.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Flächenanteil hinzufügen:", null);
					StyleDoc = textPartSub.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Flächenanteil ausschneiden:", null);
					StyleDoc = textAktuell.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Aktuelle Fläche:", Centered);
					StyleDoc.setParagraphAttributes(StyleDoc.getLength(), 1, Centered, false);
					DigIcon = ScaledImg.get("res_digi_fl");
					SelIcon = ScaledImg.get("res_sel_fl");
					AptIcon = ScaledImg.get("res_adap_fl");
					ExpIcon = ScaledImg.get("res_export_fl");
					ImpIcon = ScaledImg.get("res_import_fl");
					DigInsTip = "Fläche mit Maus einzeichnen";
					SelInsTip = "Fläche zum Kopieren selektieren";
					SelUpdTip = "Fläche zur Bearbeitung selektieren";
					AdaInsTip = "Selektierte Fläche kopieren";
					AdaUpdTip = "Selektierte Fläche in Bearbeitung nehmen";
					ZoomTip = "Zoomen auf Fläche";
					StoreTip = "Fläche speichern";
					CancelTip = "Flächenbildung abbrechen";
					break;
				}
				case 2:
				{	PaintOptionText(2);
					StyledDocument StyleDoc = textPartAdd.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Linienanteil hinzufügen:", null);
					StyleDoc = textPartSub.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Linienanteil ausschneiden:", null);
					StyleDoc = textAktuell.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Aktuelle Linie:", Centered);
					StyleDoc.setParagraphAttributes(StyleDoc.getLength(), 1, Centered, false);
					break;
				}
				case 3:
				{	PaintOptionText(3);
					StyledDocument StyleDoc = textPartAdd.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Multipunkt hinzufügen:", null);
					StyleDoc = textPartSub.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Multipunkt ausschneiden:", null);
					StyleDoc = textAktuell.getStyledDocument();
					StyleDoc.remove(0, StyleDoc.getLength());
					StyleDoc.insertString(0, "Aktueller Punkt:", Centered);
					StyleDoc.setParagraphAttributes(StyleDoc.getLength(), 1, Centered, false);
					break;
				}
				default:
				{	
				}
			}
			// A null icon means the case chose no special set, so the generic "_ob" version is
			// used. All three digitize step buttons get the same icon.
			if (DigIcon == null) DigIcon = ScaledImg.get("res_digi_ob");
			diginsButton.setIcon(DigIcon);
			digupdaddBut.setIcon(DigIcon);
			digupdsubBut.setIcon(DigIcon);
			if (SelIcon == null) SelIcon = ScaledImg.get("res_sel_ob");
			selinsButton.setIcon(SelIcon);
			selupdButton.setIcon(SelIcon);
			selupdaddBut.setIcon(SelIcon);
			selupdsubBut.setIcon(SelIcon);
			if (AptIcon == null) AptIcon = ScaledImg.get("res_adap_ob");
			adaptinsButton.setIcon(AptIcon);
			adaptupdButton.setIcon(AptIcon);
			adaptupdaddBut.setIcon(AptIcon);
			adaptupdsubBut.setIcon(AptIcon);
			if (ExpIcon == null) ExpIcon = ScaledImg.get("res_export_ob");
			exportButton.setIcon(ExpIcon);
			if (ImpIcon == null) ImpIcon = ScaledImg.get("res_import_ob");
			importButton.setIcon(ImpIcon);

			// selupdaddBut and selupdsubBut receive no tooltip here, so they keep the one given in
			// jbInit.
			diginsButton.setToolTipText(DigInsTip);
			digupdaddBut.setToolTipText(DigInsTip);
			digupdsubBut.setToolTipText(DigInsTip);
			selinsButton.setToolTipText(SelInsTip);
			selupdButton.setToolTipText(SelUpdTip);
			adaptinsButton.setToolTipText(AdaInsTip);
			adaptupdaddBut.setToolTipText(AdaInsTip);
			adaptupdsubBut.setToolTipText(AdaInsTip);
			adaptupdButton.setToolTipText(AdaUpdTip);
			zoomButton.setToolTipText(ZoomTip);
			storeButton.setToolTipText(StoreTip);
			cancelButton.setToolTipText(CancelTip);

			// ObjType changes only for 0 to 3, and only if nothing above threw. Other values give
			// the generic icons and tooltips but keep the captions and the previous type.
			if (Type >= 0 && Type <= 3)
				ObjType = Type;
		} catch (Throwable e) {	}
	}

	/**
	 * Clears the step buttons and, in insert mode, reselects the one that matches the current main
	 * tool. It uses setSelected instead of doClick, so the main tool is not clicked again. In
	 * update mode, no step is reselected.
	 */
	protected void UpdatePanel()
	{	SimpleTools.clearSelection();
		if (InsertOption.isSelected())
		{	if (digiButton.isSelected())
				diginsButton.setSelected(true);
			else if (selectButton.isSelected())
				selinsButton.setSelected(true);
		}
	}

	/**
	 * Area takes precedence over length. The "#0" pattern rounds to whole units, so an Area of
	 * 1234.6 gives "1235 m²". When both values are 0 or less, both fields are blanked. Metrics
	 * must not be null.
	 */
	protected void UpdateMetrics(CEditShape.CShapeMetrics Metrics)
	{	String Name = "", Value = "";
		if (Metrics.Area > 0)
		{	Name = "Fläche:";
			Value = new DecimalFormat("#0").format(Metrics.Area).replace('.',',') + " m²";
		}
		else if (Metrics.Length > 0)
		{	Name = "Länge:";
			Value = new DecimalFormat("#0").format(Metrics.Length).replace('.',',') + " m";	
		}
		txtName.setText(Name);
		txtValue.setText(Value);
	}

	/**
	 * Recomputes every enabled state from ToolsPanel in one pass. All flags start false except
	 * snapEnabled and are applied together at the end. Some checks read a button's enabled state
	 * left by the previous call, because the new values are applied only after all flags are
	 * computed.
	 */
	protected void UpdateControls(CToolsPanel ToolsPanel)
	{	boolean activeEnabled = false, diginsEnabled = false, selinsEnabled = false;
		boolean selupdEnabled = false, adainsEnabled = false, adaupdEnabled = false;
		boolean digupdaddEnab = false, digupdsubEnab = false, selupdaddEnab = false;
		boolean selupdsubEnab = false, adaupdaddEnab = false, adaupdsubEnab = false;
		boolean contEnabled = false, propsEnabled = false, zoomEnabled = false;
		boolean blendEnabled = false;
		boolean deleteEnabled = false, expoEnabled = false, impoEnabled = false;
		boolean snapEnabled = true, undoEnabled = false, redoEnabled = false;
		boolean infoEnabled = false, cancelEnabled = false, storeEnabled = false;

		// A null SyncState means normal editing. A Boolean is a sync request that is handled once
		// and then cleared. Any other non-null value skips the computation, so everything except
		// the snap controls is disabled.
		if (ToolsPanel.SyncState == null)
		{	CEditState EditState = ToolsPanel.Edit.State();
			// The edit state supplies the shape, the open digitizing path, the active layer and
			// the sync info used by every decision below.
			CEditShape EditShape = EditState.EditShape;
			boolean EmptyShape = EditShape.IsEmpty();
			boolean EmptyPath = EditShape.DigiPath.isEmpty();
			CLayerInfo EditLayer = EditState.ActiveLayer;
			// Without an edit layer, only snapping is switched off; all editing flags stay false.
			if (EditLayer != CToolsPanel.NullLayer)
			{	boolean IsArea = ToolsPanel.ActiveIsArea();
				// Properties depend on the controller, and import is on by default. The
				// empty-shape branch below can turn import off again.
				propsEnabled = MetaCtrls.GetDigiPropsEnabled();
				impoEnabled = true;
				// EmptyPath means no digitizing path is open, and only then can a new step start.
				// With a layer chosen, an empty shape and nothing to undo, the three create and
				// select buttons are enabled. Once a shape exists or an undo step is recorded, the
				// add-part row is offered instead.
				if (EmptyPath)
				{	deleteEnabled = EditState.Deleteable;
					if (EmptyShape && !ToolsPanel.Edit.Undoable())
					{	diginsEnabled = true;
						selupdEnabled = true;
						selinsEnabled = true;
					}
					else
					{	digupdaddEnab = true;
						selupdaddEnab = true;
						// Cut-by-select needs a non-empty shape. The non-empty branch below
						// further restricts it to areas.
						selupdsubEnab = !EmptyShape;
					}
					// Each adapt button follows its select step: it is enabled only while that
					// step is selected, so taking over a geometry needs the matching selection
					// first.
					adainsEnabled = selinsButton.isSelected();
					adaupdEnabled = selupdButton.isSelected();
					adaupdaddEnab = selupdaddBut.isSelected();
					adaupdsubEnab = selupdsubBut.isSelected();
				}
				// The info button needs a service info with a non-empty project URL; a null info
				// or a null or empty URL leaves it disabled.
				CToolsPanel.CServiceInfo ServiceInfo = ToolsPanel.GetDigiServiceInfo();
				if (ServiceInfo != null && ServiceInfo.ProjectUrl != null && ServiceInfo.ProjectUrl.length() > 0)
					infoEnabled = true;
				// Reads diginsButton as the previous call left it. When the create button was
				// disabled and is not selected, digitized add and cut are offered too, with cut
				// only for a non-empty shape.
				if (!diginsButton.isEnabled() && !diginsButton.isSelected())
				{	digupdaddEnab = true;
					digupdsubEnab = !EmptyShape;
				}
				// With an empty shape in update mode, and without SyncInfo.UpdateMode, nothing is
				// loaded yet. Import and digitized add and cut therefore stay off.
				if (EmptyShape)
				{	if (UpdateOption.isSelected() && !EditState.SyncInfo.UpdateMode)
					{	impoEnabled = false;
						digupdsubEnab = false;
						digupdaddEnab = false;
					}
					// Also reads the previous enabled state. A selected add or cut step whose
					// button was disabled is dropped, together with any digitizing tool.
					if (!digupdaddBut.isEnabled() && digupdaddBut.isSelected()) ClearSimpleTools();
					if (!digupdsubBut.isEnabled() && digupdsubBut.isSelected()) ClearSimpleTools();
				}
				else	// EmptyShape == false
				{	if (diginsButton.isSelected()) ClearSimpleTools();
					// With a shape present, a still-selected create step was cleared just above.
					// Cutting is limited to areas, and storing requires that no path is open.
					if (digupdsubEnab) digupdsubEnab = IsArea;
					if (selupdsubEnab) selupdsubEnab = IsArea;
					storeEnabled = EmptyPath;
					blendEnabled = IsArea;
					expoEnabled = true;
					zoomEnabled = true;
					contEnabled = true;
				}
				// While a snap reader exists and snapping is switched on, the snap settings are
				// locked.
				if (ToolsPanel.SnapState.SnapReader!=null && SnapOption.isSelected()) snapEnabled = false;
				undoEnabled = ToolsPanel.Edit.Undoable();
				redoEnabled = ToolsPanel.Edit.Redoable();
			}
			else
				// EditLayer == CToolsPanel.NullLayer
			{	// Kein Editierlayer gewählt
				// No edit layer chosen: the snap group is disabled as well.
				snapEnabled = false;
			}
			// The layer combo is usable only while nothing is being edited: the shape is empty, no
			// path is open and nothing can be undone. Cancel is always the opposite, so with a
			// layer and a fresh state the combo is on and cancel is off.
			activeEnabled = EmptyShape && EmptyPath && !ToolsPanel.Edit.Undoable();
			cancelEnabled = !activeEnabled;
		}
		else if (ToolsPanel.SyncState instanceof Boolean)
		{	// Synchronisationsanforderung: ggf. Editierzustand zurücksetzen
			// A true value resets the edit state first. Both values clear SyncFunktion and
			// SyncState, and because all flags stay false, only the snap group remains enabled
			// until the next call.
			if ((Boolean)ToolsPanel.SyncState) ToolsPanel.ResetEditState();
			ToolsPanel.Edit.State().SyncInfo.SyncFunktion = 0;
			ToolsPanel.SyncState = null;
		}

		// Applies the computed flags. The next call reads the states set here in its
		// previous-state checks.
		EditLayers.setEnabled(activeEnabled);
		diginsButton.setEnabled(diginsEnabled);
		selinsButton.setEnabled(selinsEnabled);
		selupdButton.setEnabled(selupdEnabled);
		adaptinsButton.setEnabled(adainsEnabled);
		adaptupdButton.setEnabled(adaupdEnabled);
		contedtBut.setEnabled(contEnabled);
		contfunBut.setEnabled(contEnabled);
		zoomButton.setEnabled(zoomEnabled);
		blendButton.setEnabled(blendEnabled);
		deleteButton.setEnabled(deleteEnabled);
		exportButton.setEnabled(expoEnabled);
		importButton.setEnabled(impoEnabled);
		infoButton.setEnabled(infoEnabled);
		SnapOption.setEnabled(snapEnabled);
		snapsButton.setEnabled(snapEnabled);
		EdgeOption.setEnabled(snapEnabled);
		undoButton.setEnabled(undoEnabled);
		redoButton.setEnabled(redoEnabled);

		// The add and cut rows are applied last among the step buttons, after the checks above
		// have read their old states.
		digupdaddBut.setEnabled(digupdaddEnab);
		selupdaddBut.setEnabled(selupdaddEnab);
		adaptupdaddBut.setEnabled(adaupdaddEnab);
		digupdsubBut.setEnabled(digupdsubEnab);
		selupdsubBut.setEnabled(selupdsubEnab);
		adaptupdsubBut.setEnabled(adaupdsubEnab);

		// Runs before setEnabled, so when the button turns disabled while selected, its properties
		// window is closed first.
		if (!propsEnabled && propsButton.isSelected()) MetaCtrls.OnFeatPropsClosing();
		propsButton.setEnabled(propsEnabled);
		cancelButton.setEnabled(cancelEnabled);
		storeButton.setEnabled(storeEnabled);
	}
}
