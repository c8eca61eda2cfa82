/*
 * Holds one snapshot of the edit: the EditShape being edited, its SyncInfo, the active layer,
 * field types, selection data, an Envelope vector and the Deleteable flag.
 */
package WelvaTo;

import ModBlend.CBlender;

import RIS_View.CLayerInfo;

import java.util.Vector;

public class CEditState implements Cloneable
{
 public static final int Idle  = 0;
 public static final int Insert= 1;
 public static final int Update= 2;
 public static final int Delete= 3;

 public boolean Deleteable     = false;

 public CSyncInfo SyncInfo     = null;
 public Object[] SelModInfo    = null;
 public CLayerInfo ActiveLayer = null;
 public IDigiExtend.FeatureTypeInfo FieldTypes = null;

 public CEditShape EditShape   = null;
 public Vector Envelope        = null;

 protected CBlender Blender    = null;
 //==========================

 public CEditState(CBlender Blib,CLayerInfo InitLayer)
 { Blender = Blib; ActiveLayer = InitLayer;

   SyncInfo   = new CSyncInfo();
   EditShape  = new CEditShape(Blender);
 }
 //----------------------------------------------------------------------------
 /**
  *  Der eigene CloneMechanismus kopiert EditShape und SyncInfo,
  *  alle anderen Objekte werden nur als Referenz uebernommen
  **/
 public Object clone()
 { try
   {CEditState EditState = new CEditState(Blender,ActiveLayer);
    EditState.Deleteable = Deleteable;
    EditState.FieldTypes = FieldTypes;
    EditState.SelModInfo = SelModInfo;
    EditState.SyncInfo   = (CSyncInfo)SyncInfo.clone();
    EditState.EditShape  = (CEditShape)EditShape.clone();
    // The Envelope vector is shared, so changing its contents affects both states.
    EditState.Envelope   = Envelope;

    // If any step of the copy throws, the error is printed and null is returned instead of a
    // state.
    return EditState;
   } catch(Throwable e) {e.printStackTrace(); return null;}
 }
}
