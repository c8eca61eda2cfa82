/*
 * Carries the sync data of an edit: SyncFunktion, the GeometryChanged and UpdateMode flags, and
 * the GeoIDName and GeoIDValue strings.
 */
package WelvaTo;

class CSyncInfo implements Cloneable
{
 public int SyncFunktion       = 0;
 public boolean GeometryChanged= false;
 public boolean UpdateMode     = false;

 public String GeoIDName       = null;
 public String GeoIDValue      = null;
 //-----------------------------------------------------------------------------
 //-----------------------------------------------------------------------------

 public CSyncInfo()
 {}
 //-----------------------------------------------------------------------------

 public Object clone() throws java.lang.CloneNotSupportedException
 { CSyncInfo SyncInfo = new CSyncInfo();

   // The copy is built field by field; every field is a primitive or an immutable String, so the
   // clone shares nothing changeable with the original.
   SyncInfo.SyncFunktion = SyncFunktion;
   SyncInfo.GeometryChanged= GeometryChanged;
   SyncInfo.UpdateMode   = UpdateMode;

   SyncInfo.GeoIDValue   = GeoIDValue;
   SyncInfo.GeoIDName    = GeoIDName;

   return SyncInfo;
 }
 //-----------------------------------------------------------------------------
 //-----------------------------------------------------------------------------
}
