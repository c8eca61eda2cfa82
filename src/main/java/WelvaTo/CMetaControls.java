/*
 * Keeps two alternative tool panels, a normal one and a simple one, and exposes the controls of
 * whichever is active through one shared set of fields. SetActivePanel switches between them: it
 * copies selection states and the edit-layer list from the outgoing panel to the incoming one and
 * repoints each shared field at the incoming panel's controls. A Swing timer refreshes the active
 * panel's controls, and the other panel-facing methods dispatch on the active panel's class. The
 * remaining On methods forward user actions to the tools panel.
 */
package WelvaTo;

import RIS_View.CToggleButton;
import RIS_View.CToolButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.Timer;

public class CMetaControls
{
 private CWelvaTo welvaTo     = null;
 private CToolsPanel ToolsPanel = null;

 /**
  * Both panels are built once in the constructor and kept; SetActivePanel only switches between
  * them.
  */
 private CPanelNormal PanelNormal = null;
 private CPanelSimple PanelSimple = null;
 /**
  * Null until the first SetActivePanel call, then one of the two panels.
  */
 private JPanel ActivePanel       = null;

 /**
  * These control fields point at the matching controls of the active panel and are reassigned on
  * each switch, so a reference kept from before SetActivePanel may belong to the hidden panel.
  */
 protected CToggleButton selectButton = null;
 protected CToggleButton digiButton   = null;
 protected CToggleButton contButton   = null;
 protected CToggleButton propsButton  = null;
 protected CToggleButton modeButton   = null;

 protected CToolButton adaptButton    = null;
 protected CToolButton blendButton    = null;

 protected CToolButton undoButton     = null;
 protected CToolButton redoButton     = null;

 protected CToolButton exportButton   = null;
 protected CToolButton importButton   = null;

 protected CToolButton deleteButton   = null;
 protected CToolButton updnButton     = null;

 protected JButton snapsButton        = null;
 protected JButton storeButton        = null;
 protected JButton cancelButton       = null;

 protected JRadioButton InsertOption  = null;
 protected JRadioButton UpdateOption  = null;

 protected JCheckBox    SnapOption    = null;
 protected JCheckBox    EdgeOption    = null;

 protected JComboBox    EditLayers    = null;

 /**
  * Fires every 120 ms on the event thread to refresh the active panel; coalescing merges ticks
  * that pile up while that thread is busy.
  */
 private Timer ControlsTimer          = null;

 /**
  * Reset to false at the end of each panel switch.
  */
 protected boolean MoveCtrl           = false;
 /**
  * True while SetActivePanel is switching panels; GetActivePanel then waits for ActivePanel to be
  * set.
  */
 protected boolean IgnoreChange       = false;
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------

 public CMetaControls(CWelvaTo welvaTo, CToolsPanel ToolsPanel)
 { this.welvaTo      = welvaTo;
   this.ToolsPanel   = ToolsPanel;

   PanelNormal = new CPanelNormal(welvaTo,this);
   PanelSimple = new CPanelSimple(welvaTo,this);

   ControlsTimer = new Timer(120,null);
   ControlsTimer.setCoalesce(true);
   ControlsTimer.addActionListener(
   new ActionListener()
   { public void actionPerformed(ActionEvent e)
     {UpdateControls();}} );
   // Nothing in this class stops the timer; ticks before the first switch do nothing, because
   // UpdateControls finds no panel.
   ControlsTimer.start();
 }
 //---------------------------------------------------------------------------

 private void UpdateControls()
 { try
   { if(!ToolsPanel.isShowing()) return;

     // ActivePanel is read once into a local, so the class test and the call use the same panel
     // even if a switch happens meanwhile; a null panel matches neither branch and nothing is
     // refreshed.
     Object Panel = ActivePanel;
     if(Panel instanceof CPanelNormal) ((CPanelNormal)Panel).UpdateControls(ToolsPanel);
     else
     if(Panel instanceof CPanelSimple) ((CPanelSimple)Panel).UpdateControls(ToolsPanel);
   } catch(Throwable e) {e.printStackTrace();}
 }
 //---------------------------------------------------------------------------

 protected void UpdateMetrics(CEditShape.CShapeMetrics Metrics)
 { Object Panel = ActivePanel;
   // Metrics reach only the active panel; with no active panel they are dropped.
   if(Panel instanceof CPanelNormal) ((CPanelNormal)Panel).UpdateMetrics(Metrics);
   else
   if(Panel instanceof CPanelSimple) ((CPanelSimple)Panel).UpdateMetrics(Metrics);
 }
 //---------------------------------------------------------------------------

 protected void ClearToolsSelection()
 { Object Panel = ActivePanel;
   if(Panel instanceof CPanelNormal) ((CPanelNormal)Panel).ClearToolsSelection();
   else
   if(Panel instanceof CPanelSimple) ((CPanelSimple)Panel).ClearToolsSelection();
 }
 //---------------------------------------------------------------------------

 protected boolean GetDigiPropsEnabled()
 { CToolsPanel.CServiceInfo ServiceInfo = ToolsPanel.GetDigiServiceInfo();
   // With no digi service info, properties are treated as enabled.
   if(ServiceInfo != null) return ServiceInfo.PropsEnabled;
   else return true;
 }
 //---------------------------------------------------------------------------

 protected void ShowDigiProjectUrl()
 { CToolsPanel.CServiceInfo ServiceInfo = ToolsPanel.GetDigiServiceInfo();
   // Without service info no URL is shown.
   if(ServiceInfo != null) welvaTo.ShowUrl(ServiceInfo.ProjectUrl);
 }
 //---------------------------------------------------------------------------

 protected void ShowDlgHint(boolean ToolsVisible)
 { Object Panel = ActivePanel;
   // Only the simple panel shows this hint; with the normal panel active the call does nothing.
   if(Panel instanceof CPanelSimple) ((CPanelSimple)Panel).ShowDlgHint(ToolsVisible);
 }
 //---------------------------------------------------------------------------

 protected void SetDigiIconType(int IconIdx)
 { Object Panel = ActivePanel;
   // On the normal panel the index picks an icon from its digiIcon array and must lie within that
   // array's bounds; the simple panel receives the index through ReflectObjType instead.
   if(Panel instanceof CPanelNormal) ((CPanelNormal)Panel).digiButton.setIcon(PanelNormal.digiIcon[IconIdx]);
   else
   if(Panel instanceof CPanelSimple) ((CPanelSimple)Panel).ReflectObjType(IconIdx);
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------

 protected JPanel GetActivePanel()
 { if(ActivePanel != null) return ActivePanel;

   // waehrend eines Panelwechsels kurz auf das neue Panel warten
   if(IgnoreChange)
   { for(int idx=0;idx<128;idx++)
     { if(ActivePanel != null) break;
       else
       try {Thread.sleep(10);} catch(Exception e) {}
     }
   }

   // The wait above runs only when no panel is active yet and a switch is under way, for at most
   // 128 polls of 10 ms, about 1.28 s; if ActivePanel is still null afterwards, a console note is
   // printed and null is returned.
   if(ActivePanel == null) System.out.println("GetActivePanel is null =>");
   return ActivePanel;
 }
 //---------------------------------------------------------------------------

 protected Object[] GetComboItems(JComboBox Box)
 { Object[] Items;
   int size = Box.getItemCount();

   // An empty combo box gives an empty array; the array feeds a new model, so both panels' combo
   // boxes hold the same item objects in separate models.
   Items = new Object[size];

   for(int idx=0;idx<size;idx++)
   Items[idx] = Box.getItemAt(idx);

   return Items;
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------

 protected void SetActivePanel(boolean Beginner)
 { if(ActivePanel != null)
   { if(Beginner && ActivePanel == PanelSimple) return;
     // Asking for the panel that is already active returns at once; on the first call ActivePanel
     // is null, so the chosen panel is always set up.
     if(!Beginner && ActivePanel == PanelNormal) return;
   }

   // IgnoreChange stays true for the whole switch, and ActivePanel is assigned last in each
   // branch, after every shared field points at the new panel.
   IgnoreChange = true;
   try
   { if(Beginner)
     { PanelSimple.InsertOption.setSelected(PanelNormal.InsertOption.isSelected());
       InsertOption = PanelSimple.InsertOption;

       PanelSimple.UpdateOption.setSelected(PanelNormal.UpdateOption.isSelected());
       UpdateOption = PanelSimple.UpdateOption;

       PanelSimple.selectButton.setSelected(PanelNormal.selectButton.isSelected());
       selectButton  = PanelSimple.selectButton;

       PanelSimple.digiButton.setSelected(PanelNormal.digiButton.isSelected());
       digiButton  = PanelSimple.digiButton;

       PanelSimple.contButton.setSelected(PanelNormal.contButton.isSelected());
       contButton  = PanelSimple.contButton;

       PanelSimple.propsButton.setSelected(PanelNormal.propsButton.isSelected());
       propsButton  = PanelSimple.propsButton;

       PanelSimple.modeButton.setSelected(PanelNormal.modeButton.isSelected());
       modeButton  = PanelSimple.modeButton;

       // The simple panel has no updn button; that field keeps whatever the last switch to the
       // normal panel set, or null.
       adaptButton = PanelSimple.adaptButton;
       blendButton = PanelSimple.blendButton;
       undoButton  = PanelSimple.undoButton;
       redoButton  = PanelSimple.redoButton;
       exportButton= PanelSimple.exportButton;
       importButton= PanelSimple.importButton;
       deleteButton= PanelSimple.deleteButton;
       storeButton = PanelSimple.storeButton;
       cancelButton= PanelSimple.cancelButton;

       PanelSimple.SnapOption.setSelected(PanelNormal.SnapOption.isSelected());
       SnapOption   = PanelSimple.SnapOption;

       PanelSimple.EdgeOption.setSelected(PanelNormal.EdgeOption.isSelected());
       EdgeOption   = PanelSimple.EdgeOption;
       snapsButton  = PanelSimple.snapsButton;

       PanelSimple.UpdatePanel();
       // Switching to the simple panel clears the module's active tool.
       welvaTo.GetMod().setActiveTool(null);

       // The layer list and its selection are carried over by building a new model from the other
       // panel's items.
       PanelSimple.EditLayers.setModel(new DefaultComboBoxModel(GetComboItems(PanelNormal.EditLayers)));
       PanelSimple.EditLayers.setSelectedItem(PanelNormal.EditLayers.getSelectedItem());
       EditLayers  = PanelSimple.EditLayers;

       ActivePanel = PanelSimple;
     } // if(Beginner)
     else
     { PanelNormal.InsertOption.setSelected(PanelSimple.InsertOption.isSelected());
       InsertOption = PanelNormal.InsertOption;

       PanelNormal.UpdateOption.setSelected(PanelSimple.UpdateOption.isSelected());
       UpdateOption = PanelNormal.UpdateOption;

       PanelNormal.selectButton.setSelected(PanelSimple.selectButton.isSelected());
       selectButton  = PanelNormal.selectButton;

       PanelNormal.digiButton.setSelected(PanelSimple.digiButton.isSelected());
       digiButton  = PanelNormal.digiButton;

       PanelNormal.contButton.setSelected(PanelSimple.contButton.isSelected());
       contButton  = PanelNormal.contButton;

       PanelNormal.propsButton.setSelected(PanelSimple.propsButton.isSelected());
       propsButton  = PanelNormal.propsButton;

       PanelNormal.modeButton.setSelected(PanelSimple.modeButton.isSelected());
       // Switching to the normal panel instead forwards a mode button click to the tools panel
       // right after copying the mode button's state.
       modeButton  = PanelNormal.modeButton; OnModeButtonClick();

       adaptButton = PanelNormal.adaptButton;
       blendButton = PanelNormal.blendButton;

       undoButton  = PanelNormal.undoButton;
       redoButton  = PanelNormal.redoButton;

       exportButton= PanelNormal.exportButton;
       importButton= PanelNormal.importButton;

       deleteButton= PanelNormal.deleteButton;
       // Only this branch assigns updnButton.
       updnButton  = PanelNormal.updnButton;

       PanelNormal.SnapOption.setSelected(PanelSimple.SnapOption.isSelected());
       SnapOption = PanelNormal.SnapOption;

       PanelNormal.EdgeOption.setSelected(PanelSimple.EdgeOption.isSelected());
       EdgeOption   = PanelNormal.EdgeOption;
       snapsButton  = PanelNormal.snapsButton;

       storeButton  = PanelNormal.storeButton;
       cancelButton = PanelNormal.cancelButton;

       PanelNormal.EditLayers.setModel(new DefaultComboBoxModel(GetComboItems(PanelSimple.EditLayers)));
       PanelNormal.EditLayers.setSelectedItem(PanelSimple.EditLayers.getSelectedItem());

       EditLayers  = PanelNormal.EditLayers;

       ActivePanel = PanelNormal;
     }

     // OnMetricsChange runs once every shared field points at the new panel; an exception anywhere
     // in the switch is printed and skips this call.
     ToolsPanel.OnMetricsChange();
   } catch(Throwable e) {e.printStackTrace();}

   // Both flags are reset after the catch, so they are cleared even when the switch fails part
   // way.
   MoveCtrl        = false;
   IgnoreChange    = false;
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------

 protected void OnSelectButtonClick()
 { welvaTo.GetMod().setActiveTool(welvaTo.ToolSelect);
   // Activates the select tool and marks the button selected when the call did not come from a
   // click on it, keeping button and tool in step; a null field, before any panel is active, is
   // skipped.
   if(selectButton != null && !selectButton.isSelected()) selectButton.setSelected(true);
 }
 //---------------------------------------------------------------------------

 protected void OnDigiButtonClick()
 { welvaTo.GetMod().setActiveTool(welvaTo.ToolDigi);
   // Same pattern for the digitizing tool.
   if(digiButton != null && !digiButton.isSelected()) digiButton.setSelected(true);
 }
 //---------------------------------------------------------------------------

 protected void OnContButtonClick()
 { welvaTo.GetMod().setActiveTool(welvaTo.ToolMove);
   // Same pattern, with contButton tied to the move tool.
   if(contButton != null && !contButton.isSelected()) contButton.setSelected(true);
 }
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------

 protected void OnChangeEditLayer()
 { ToolsPanel.OnChangeEditLayer();}
 //---------------------------------------------------------------------------

 protected void OnImportGeometry()
 { ToolsPanel.OnImportGeometry();}
 //---------------------------------------------------------------------------

 protected void OnUndo()
 {ToolsPanel.OnUndo();}
 //---------------------------------------------------------------------------

 protected void OnRedo()
 {ToolsPanel.OnRedo();}
 //---------------------------------------------------------------------------

 protected void OnSnapstateChanged()
 { ToolsPanel.OnSnapstateChanged();}
 //---------------------------------------------------------------------------

 protected void OnSetSnapLayers()
 { ToolsPanel.OnSetSnapLayers();}
 //---------------------------------------------------------------------------

 protected void OnDeleteFeature()
 {ToolsPanel.OnDeleteFeature();}
 //---------------------------------------------------------------------------

 protected void OnExportElement()
 {ToolsPanel.OnExportElement();}
 //---------------------------------------------------------------------------

 protected void OnImportElement()
 {ToolsPanel.OnImportElement();}
 //---------------------------------------------------------------------------

 protected void OnLayersBlend()
 { ToolsPanel.OnLayersBlend();}
 //---------------------------------------------------------------------------

 protected void OnShowProperties()
 { ToolsPanel.OnShowProperties();}
 //---------------------------------------------------------------------------

 protected void OnZoomEditShape(int ZoomMode)
 { ToolsPanel.OnZoomEditShape(ZoomMode);}
 //---------------------------------------------------------------------------

 protected void OnModeButtonClick()
 { ToolsPanel.OnModeButtonClick();}
 //---------------------------------------------------------------------------

 protected void OnSaveFeature()
 { ToolsPanel.OnSaveFeature();}
 //---------------------------------------------------------------------------

 protected void OnCancelEdit()
 { ToolsPanel.OnCancelEdit();}
 //---------------------------------------------------------------------------

 protected void OnFeatPropsClosing()
 { ToolsPanel.OnFeatPropsClosing();}
 //---------------------------------------------------------------------------
 //---------------------------------------------------------------------------
}
