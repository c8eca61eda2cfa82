/*
 * Shows a small modal dialog with two text fields for an X and a Y coordinate, prefilled from the
 * constructor arguments with three decimals and a comma separator. Enter or the OK button accepts
 * and Escape cancels; both paths go through Close, which parses the fields back into doubles and
 * disposes the dialog. A global key dispatcher is installed in jbInit and removed in dispose, so
 * dispose must run for it to be removed. Callers read the results through GetXPos, GetYPos and
 * GetCloseStatus after the dialog closes.
 */
package WelvaTo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CDlgManko extends JDialog
{
 /**
  * Holds the close status returned by GetCloseStatus; Close(true) sets it to 1.
  */
 protected CDialogExtender DlgExt = null;

 protected JPanel MainPanel = null;
 private JButton btnOK = null;

 private JLabel lblX = null;
 private JLabel lblY = null;

 private JTextField txtXPos = null;
 private JTextField txtYPos = null;

 /**
  * These start as the constructor arguments and are overwritten on OK only by a field that parses
  * to a number.
  */
 private double XPos = Double.NaN;
 private double YPos = Double.NaN;

 private KeyEventDispatcher KeyDispatcher = null;

 //-----------------------------------------------------------------------------
 //-----------------------------------------------------------------------------

 public CDlgManko(CWelvaTo welvaTo, String Title, double PosX, double PosY)
 {
   super(welvaTo.GetMod().getToplevelFrame(),Title,true);
   try
   {DlgExt = new CDialogExtender(welvaTo,this,"res_manko.gif");

    XPos = PosX;
    YPos = PosY;

    // Must run after XPos and YPos are set, because jbInit formats them into the text fields.
    jbInit();
   } catch(Exception ex) {ex.printStackTrace();}
 }
 //-----------------------------------------------------------------------------

 void jbInit() throws Exception
 { setSize(new Dimension(210, 95));

   lblX = new JLabel("X="); lblX.setHorizontalAlignment(JLabel.RIGHT); lblX.setForeground(Color.black);
   lblY = new JLabel("Y="); lblY.setHorizontalAlignment(JLabel.RIGHT); lblY.setForeground(Color.black);

   // DecimalFormat rounds to three decimals; where the decimal separator is a point, 12.3456
   // becomes 12.346 and then the text 12,346, which Close turns back into 12.346.
   txtXPos = new JTextField(new DecimalFormat("#0.000").format(XPos).replace('.',',')); txtXPos.setPreferredSize(new Dimension(100, 20));
   // Putting the caret at the end and then moving it to 0 selects the whole text, so typing
   // replaces the prefilled value.
   txtXPos.setCaretPosition(txtXPos.getText().length());
   txtXPos.moveCaretPosition(0);

   txtYPos = new JTextField(new DecimalFormat("#0.000").format(YPos).replace('.',',')); txtYPos.setPreferredSize(new Dimension(100, 20));
   txtYPos.setCaretPosition(txtYPos.getText().length());
   txtYPos.moveCaretPosition(0);

   btnOK = new JButton("OK");       btnOK.setPreferredSize(new Dimension(54, 22));

   MainPanel = new JPanel(); MainPanel.setLayout(new GridBagLayout());
   getContentPane().add(MainPanel);

   MainPanel.add(txtXPos,new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 5, 0), 0, 0));
   MainPanel.add(txtYPos,new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 5, 0), 0, 0));
   // The top inset of -25 shifts the button upward out of its row-1 cell in column 2.
   MainPanel.add(btnOK,new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(-25, 10, 5, 14), 0, 0));

   MainPanel.add(lblX,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 10, 0));
   MainPanel.add(lblY,new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 10, 0));

   DlgExt.CenterParent();

   // This dispatcher is global and sees key events of every window. OnKeyEvent filters them by
   // this dialog's focus owner; dispose removes it.
   KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher =
   new KeyEventDispatcher()
   {public boolean dispatchKeyEvent(KeyEvent e) {return OnKeyEvent(e);}});

   btnOK.addActionListener(new ActionListener()
   {public void actionPerformed(ActionEvent e)    {OnOK(e);}});
 }
 //-----------------------------------------------------------------------------

 public void dispose()
 { KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
   // The dispatcher is removed before the window is released, so key events stop reaching
   // OnKeyEvent once the dialog is gone.
   super.dispose();
 }
 //-----------------------------------------------------------------------------

 public double GetXPos()
 {return XPos;}
 //-----------------------------------------------------------------------------

 public double GetYPos()
 {return YPos;}
 //-----------------------------------------------------------------------------

 public int GetCloseStatus()
 {return DlgExt.CloseStatus;}
 //-----------------------------------------------------------------------------

 boolean OnKeyEvent(KeyEvent e)
 { Component Focused;

   // getFocusOwner is non-null only while a component inside this dialog holds focus, which
   // screens out key events meant for other windows.
   if((Focused = getFocusOwner()) != null)
   { if(e.getID() == KeyEvent.KEY_PRESSED)
     {switch(e.getKeyCode())
      { case KeyEvent.VK_ENTER:  if(btnOK.isEnabled()) Close(true); break;
        // Escape closes without reading the fields, so XPos, YPos and the close status stay as
        // they were.
        case KeyEvent.VK_ESCAPE: Close(false);                      break;
      }
     }

     // After each key release in a coordinate field, that field is passed to CheckDigitField
     // together with a comma.
     if(e.getID() == KeyEvent.KEY_RELEASED)
     { if(Focused == txtXPos || Focused == txtYPos)
       DlgExt.CheckDigitField((JTextField)e.getComponent(),",");
     }
   }
   // Returning false lets every key event continue through normal dispatch, including to the
   // focused text field.
   return false;
 }
 //-----------------------------------------------------------------------------

 void OnOK(ActionEvent e)
 {Close(true);}
 //-----------------------------------------------------------------------------

 void OnCancel(ActionEvent e)
 {Close(false);}
 //-----------------------------------------------------------------------------

 private void Close(boolean ok)
 { if(ok)
   { double Value = Double.NaN;

     // Replacing the comma with a point lets parseDouble read 12,346 as 12.346; text that fails to
     // parse leaves Value as NaN, and the old XPos is kept.
     try {Value = Double.parseDouble(txtXPos.getText().replace(',','.'));}
     catch(Exception ex) {}
    if(!Double.isNaN(Value)) XPos = Value;

     Value = Double.NaN;
     try {Value = Double.parseDouble(txtYPos.getText().replace(',','.'));}
     catch(Exception ex) {}
     if(!Double.isNaN(Value)) YPos = Value;

     DlgExt.CloseStatus = 1;
   }
   dispose();
 }
 //-----------------------------------------------------------------------------
 //-----------------------------------------------------------------------------
}
