/*
 * Keeps an editable geometry of polygons, polylines and points in one coordinate reference code,
 * together with their combined bounding box and a path being digitized. Polygons and lines are
 * held as CDynPolygon and CDynLine wrappers, and GetGeoShape turns them back into a plain
 * CGeoShape; clone and the metrics both work from that copy. Edits go through Add, Move, the
 * ImportGeometry overloads and ReplaceGeometry, and each keeps BBox current by growing it with
 * UpdateEnvelope or rebuilding it with UpdateBBox. Polygon edits are java.awt.geom.Area unions or
 * subtractions converted back through the blender, and FinishDigiPath turns the digitized path
 * into an area, line or point according to the layer type bits.
 */
package WelvaTo;

import ModBlend.CBlender;
import ModBlend.CDynLine;
import ModBlend.CDynPolygon;
import ModBlend.CPartEntry;
import ModBlend.CPartRef;
import ModBlend.CPointRef;
import ModBlend.PolyPath;

import RIS_View.CGeoShape;
import RIS_View.CLayerInfo;
import RIS_View.CLine;
import RIS_View.CPoint;
import RIS_View.CPolygon;
import RIS_View.CRect;

import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Vector;

public class CEditShape implements Cloneable
  {
  /**
   * Holds CDynPolygon entries; the Part indexes used by Move and FindMinimumBox refer to positions
   * in this vector.
   */
  public Vector Shapes     = null;
  public Vector Lines      = null;
  public Vector Points     = null;
  /**
   * Union of every part's box, or null while the shape is empty.
   */
  public CRect  BBox       = null;
  /**
   * Collects the vertices being digitized until FinishDigiPath converts them and resets the path.
   */
  public PolyPath DigiPath = null;

  /**
   * A single instance is reused and returned by every GetShapeMetrics call, so each call
   * overwrites the values a caller got from the previous one.
   */
  protected CShapeMetrics Metrics = null;
  protected int    EPSG       = 0;
  protected int    Parts      = 0;
  protected double Area       = 0.0;
  protected double Length     = 0.0;
  protected CBlender Blender  = null;

  public CEditShape(CBlender Blib)
    {
    Blender = Blib;
    // An empty shape takes the coordinate reference code of the blender.
    EPSG    = Blib.EPSG_CRS;
    Metrics = new CShapeMetrics();
    Shapes  = new Vector();
    Lines   = new Vector();
    Points  = new Vector();
    DigiPath= new PolyPath();
    }

  public CEditShape(CBlender Blib,CGeoShape GeoShape)
    {
    Blender = Blib;
    // A shape built from an existing geometry keeps that geometry's coordinate reference code
    // instead of the blender's.
    EPSG    = GeoShape.EPSG_CRS;
    Metrics = new CShapeMetrics();
    DigiPath= new PolyPath();

    Shapes  = new Vector(GeoShape.Shapes.size());
    for (int idx=0,len=GeoShape.Shapes.size(); idx<len; idx++)
      {
      Shapes.add(new CDynPolygon((CPolygon)GeoShape.Shapes.elementAt(idx)));
      }
    Lines   = new Vector(GeoShape.Lines.size());
    for (int idx=0,len=GeoShape.Lines.size(); idx<len; idx++)
      {
      Lines.add(new CDynLine((CLine)GeoShape.Lines.elementAt(idx)));
      }
    Points  = new Vector(GeoShape.Points.size());
    for (int idx=0,len=GeoShape.Points.size(); idx<len; idx++)
      {
      CPoint OrigPt  = (CPoint)GeoShape.Points.elementAt(idx);
      // Points are copied here so moving an edit point does not move the source geometry's point;
      // the buffer is carried over by hand.
      CPoint ClonePt = new CPoint(OrigPt.PosX,OrigPt.PosY);
      ClonePt.Buffer = OrigPt.Buffer;
      Points.add(ClonePt);
      }
    // The envelope is built from the copied parts, so moves and adds never change GeoShape's box.
    UpdateBBox();
    }

  public void clear()
    {
    Shapes.clear(); Lines.clear(); Points.clear();
    DigiPath.reset();
    // Resetting BBox to null lets the next UpdateEnvelope start from the first box added.
    BBox = null; Parts = 0; Length = 0.0; Area = 0.0;
    }

  public Object clone() throws CloneNotSupportedException
    {
    // The copy goes through GetGeoShape and the copying constructor, so the clone has its own
    // parts and recomputes its own BBox; only the digitized path and the three counters are copied
    // separately.
    CEditShape Clone = new CEditShape(Blender,GetGeoShape());
    Clone.DigiPath   = (PolyPath)DigiPath.clone();
    Clone.Parts      = Parts;
    Clone.Area       = Area;
    Clone.Length     = Length;
    return Clone;
    }

  public synchronized CGeoShape GetGeoShape()
    {
    // Builds a new plain geometry each call, with points copied, so the result can be changed
    // without touching this shape's Points.
    CGeoShape GeoShape = new CGeoShape(EPSG);

    for (int idx=0,len=Shapes.size(); idx<len; idx++)
      {
      GeoShape.Add(((CDynPolygon)Shapes.elementAt(idx)).GetPolygon());
      }
    for (int idx=0,len=Lines.size(); idx<len; idx++)
      {
      GeoShape.Add(((CDynLine)Lines.elementAt(idx)).GetLine());
      }
    for (int idx=0,len=Points.size(); idx<len; idx++)
      {
      CPoint OrigPt  = (CPoint)Points.elementAt(idx);
      CPoint ClonePt = new CPoint(OrigPt.PosX,OrigPt.PosY);
      ClonePt.Buffer = OrigPt.Buffer;
      GeoShape.Add(ClonePt);
      }
    return GeoShape;
    }

  /**
   * True when Rect lies inside Cover, edges included, so a box counts as covering itself.
   */
  protected boolean IsCovered(CRect Rect, CRect Cover)
    {
    return (Cover.Pt1X <= Rect.Pt1X)&&(Cover.Pt2X >= Rect.Pt2X)&&
           (Cover.Pt1Y <= Rect.Pt1Y)&&(Cover.Pt2Y >= Rect.Pt2Y);
    }

  public boolean IsBuffered()
    {
    for (int idx=0,len=Shapes.size(); idx<len; idx++)
      {
      // Polygons count as buffered for any non-zero buffer, including a negative one, while lines
      // and points need a positive one.
      if (((CDynPolygon)Shapes.elementAt(idx)).Buffer != 0.0) return true;
      }
    for (int idx=0,len=Lines.size(); idx<len; idx++)
      {
      if (((CDynLine)Lines.elementAt(idx)).Buffer > 0.0) return true;
      }
    for (int idx=0,len=Points.size(); idx<len; idx++)
      {
      if (((CPoint)Points.elementAt(idx)).Buffer > 0.0) return true;
      }
    return false;
    }

  public CRect GetBufferedBox()
    {
    CRect ObjBox = new CRect();
    CRect BufBox = new CRect();

    // Starting from inverted extremes lets the first box found replace every side; if no part
    // contributes, the check at the end sees them unchanged.
    BufBox.Pt1X = Double.MAX_VALUE;
    BufBox.Pt1Y = Double.MAX_VALUE;
    BufBox.Pt2X = -Double.MAX_VALUE;
    BufBox.Pt2Y = -Double.MAX_VALUE;

    for (int idx=0,len=Shapes.size(); idx<len; idx++)
      {
      CDynPolygon Polygon = (CDynPolygon)Shapes.elementAt(idx);
      // Parts without a box are skipped, while points always contribute because their box comes
      // from their position.
      if (Polygon.BBox != null)
        {
        // Each box is grown by the part's buffer on all sides; for example a point at (10,20) with
        // buffer 5 adds the box (5,15)-(15,25).
        ObjBox.Pt1X = Polygon.BBox.Pt1X - Polygon.Buffer;
        ObjBox.Pt1Y = Polygon.BBox.Pt1Y - Polygon.Buffer;
        ObjBox.Pt2X = Polygon.BBox.Pt2X + Polygon.Buffer;
        ObjBox.Pt2Y = Polygon.BBox.Pt2Y + Polygon.Buffer;
        if (ObjBox.Pt1X < BufBox.Pt1X) BufBox.Pt1X = ObjBox.Pt1X;
        if (ObjBox.Pt1Y < BufBox.Pt1Y) BufBox.Pt1Y = ObjBox.Pt1Y;
        if (ObjBox.Pt2X > BufBox.Pt2X) BufBox.Pt2X = ObjBox.Pt2X;
        if (ObjBox.Pt2Y > BufBox.Pt2Y) BufBox.Pt2Y = ObjBox.Pt2Y;
        }
      }
    for (int idx=0,len=Lines.size(); idx<len; idx++)
      {
      CDynLine Line = (CDynLine)Lines.elementAt(idx);
      if (Line.BBox != null)
        {
        ObjBox.Pt1X = Line.BBox.Pt1X - Line.Buffer;
        ObjBox.Pt1Y = Line.BBox.Pt1Y - Line.Buffer;
        ObjBox.Pt2X = Line.BBox.Pt2X + Line.Buffer;
        ObjBox.Pt2Y = Line.BBox.Pt2Y + Line.Buffer;
        if (ObjBox.Pt1X < BufBox.Pt1X) BufBox.Pt1X = ObjBox.Pt1X;
        if (ObjBox.Pt1Y < BufBox.Pt1Y) BufBox.Pt1Y = ObjBox.Pt1Y;
        if (ObjBox.Pt2X > BufBox.Pt2X) BufBox.Pt2X = ObjBox.Pt2X;
        if (ObjBox.Pt2Y > BufBox.Pt2Y) BufBox.Pt2Y = ObjBox.Pt2Y;
        }
      }
    for (int idx=0,len=Points.size(); idx<len; idx++)
      {
      CPoint Point = (CPoint)Points.elementAt(idx);
      ObjBox.Pt1X = Point.PosX - Point.Buffer;
      ObjBox.Pt1Y = Point.PosY - Point.Buffer;
      ObjBox.Pt2X = Point.PosX + Point.Buffer;
      ObjBox.Pt2Y = Point.PosY + Point.Buffer;
      if (ObjBox.Pt1X < BufBox.Pt1X) BufBox.Pt1X = ObjBox.Pt1X;
      if (ObjBox.Pt1Y < BufBox.Pt1Y) BufBox.Pt1Y = ObjBox.Pt1Y;
      if (ObjBox.Pt2X > BufBox.Pt2X) BufBox.Pt2X = ObjBox.Pt2X;
      if (ObjBox.Pt2Y > BufBox.Pt2Y) BufBox.Pt2Y = ObjBox.Pt2Y;
      }

    // Returns null when nothing contributed, which happens only when there are no points and no
    // polygon or line has a box.
    if ((BufBox.Pt1X < Double.MAX_VALUE)&&(BufBox.Pt1Y < Double.MAX_VALUE)&&
        (BufBox.Pt2X > -Double.MAX_VALUE)&&(BufBox.Pt2Y > -Double.MAX_VALUE))
      {
      return BufBox;
      }
    else
      {
      return null;
      }
    }

  /**
   * Reduces the polygon and line boxes to those not covered by another one; points are not
   * included.
   */
  public Vector GetUniqueEnvelope()
    {
    Vector Boxes = new Vector();
    Vector Envelope = new Vector();
    int LastIdx;

    for (int idx=0,len=Shapes.size(); idx<len; idx++)
      {
      Boxes.add(((CDynPolygon)Shapes.elementAt(idx)).BBox);
      }
    for (int idx=0,len=Lines.size(); idx<len; idx++)
      {
      Boxes.add(((CDynLine)Lines.elementAt(idx)).BBox);
      }

    while ((LastIdx = Boxes.size()) > 0)
      {
      LastIdx--;
      // Takes the last remaining box and compares it with every earlier box, walking down so
      // removals do not shift the indexes still to visit.
      CRect BBox = (CRect)Boxes.get(LastIdx);
      for (int idx=LastIdx-1; idx>=0; idx--)
        {
        CRect Test = (CRect)Boxes.get(idx);
        if (IsCovered(Test,BBox))
          {
          // An earlier box inside the current one is dropped, and LastIdx is lowered so it still
          // points at the current box; of two equal boxes the later one is kept.
          Boxes.remove(idx);
          LastIdx--;
          }
        else if (IsCovered(BBox,Test))
          {
          // If an earlier box covers the current one, the current box is dropped and the scan
          // stops, leaving the earlier box for a later round.
          Boxes.remove(LastIdx);
          BBox = null;
          break;
          }
        }
      if (BBox != null)
        {
        // Example: boxes A=(0,0)-(10,10), B=(2,2)-(5,5), C=(8,8)-(20,20) give C first, then B is
        // dropped as covered by A, then A, so the result is C, A.
        Envelope.add(BBox);
        Boxes.remove(LastIdx);
        }
      }
    return Envelope;
    }

  /**
   * Plain holder for the number of parts, the total area and the total boundary and line length.
   */
  protected class CShapeMetrics
    {
    public int Parts = 0;
    protected double Area = 0.0;
    protected double Length = 0.0;
    }

  public CShapeMetrics GetShapeMetrics()
    {
    try
      {
      CGeoShape GeoShape = GetGeoShape();
      // With any buffer set, the measured geometry is the buffered outline flattened to polygons
      // with tolerance 0.1, not the bare parts.
      if (IsBuffered())
        {
        Area BufferArea = Blender.MakeGeoBuffer(GeoShape.Shapes,GeoShape.Lines,GeoShape.Points,null);
        GeoShape = Blender.FlattenArea(BufferArea,0.1);
        }
      return GetShapeMetrics(GeoShape);
      }
    catch (Throwable ex)
      {
      ex.printStackTrace();
      // Any failure yields an all-zero result rather than an exception.
      return new CShapeMetrics();
      }
    }

  public CShapeMetrics GetShapeMetrics(CGeoShape GeoShape)
    {
    // The shared Metrics object is reset first, so a failure part way leaves only the sums
    // gathered before it.
    Metrics.Parts  = 0;
    Metrics.Length = Metrics.Area = 0.0;

    //-----------------------------------------------------
    // Ermittle die Geometrie für jede Geometrieobjektklasse
    // und addiere sie auf.
    //
    try
      {
      //----------------------------------
      // Addiere Flächenmaß
      //
      for (int idx=0,len=GeoShape.Shapes.size(); idx<len; idx++)
        {
        CPolygon Polygon = (CPolygon)GeoShape.Shapes.get(idx);
        // Polygon area is summed here, and the perimeter adds the outer ring plus every inner
        // ring.
        Metrics.Area += Blender.GetArea(Polygon);
        //--------------------------------
        // Addiere Umfangslänge hinzu
        //
        Metrics.Length += Blender.GetLength(Polygon.ExternX,Polygon.ExternY);
        // Polygons without inner rings add only their outer ring length.
        if ((Polygon.InternX == null)||(Polygon.InternY == null)) continue;
        for (int ring=0,rings=Polygon.InternX.length; ring<rings; ring++)
          {
          //--------------------------------
          // Addiere Umfangslänge hinzu
          //
          Metrics.Length += Blender.GetLength(Polygon.InternX[ring], Polygon.InternY[ring]);
          }
        }
      //----------------------------------
      // Addiere Liniengeometrie dazu
      //
      for (int idx=0,len=GeoShape.Lines.size(); idx<len; idx++)
        {
        CLine Line = (CLine)GeoShape.Lines.get(idx);
        // Lines add only length; points add neither area nor length.
        Metrics.Length += Blender.GetLength(Line.PosX,Line.PosY);
        }
      // Parts counts this shape's own lists, not the measured geometry, so a buffered shape whose
      // outline merged into fewer polygons still reports its edit parts.
      Metrics.Parts = Shapes.size() + Lines.size() + Points.size();
      }
    catch (Throwable ex)
      {
      ex.printStackTrace();
      }
    return Metrics;
    }


  /**
   * Picks the polygon or line whose box contains the position and has the smallest box area, then
   * lets the nearest point take over if the position lies in that point's pick square.
   */
  public CPartRef FindMinimumBox(double PosX, double PosY, double PtBox)
    {
    CPartRef Minimum = null;
    double AreaMin   = Double.MAX_VALUE;
    CRect Test       = new CRect(PosX,PosY,PosX,PosY);
    Object Element;
    CRect TBox;
    double Area;

    for (int idx=0,len=Shapes.size(); idx<len; idx++)
      {
      Element = Shapes.elementAt(idx);
      TBox = ((CDynPolygon)Element).BBox;
      if (IsCovered(Test,TBox))
        {
        // The strict comparison keeps the first of equal areas, so a polygon wins over a line with
        // the same box.
        if ((Area = (TBox.Pt2X-TBox.Pt1X)*(TBox.Pt2Y-TBox.Pt1Y)) < AreaMin)
          {
          AreaMin = Area;
          // PartIdx is the index within Shapes, and within Lines in the loop below; Move tells the
          // vectors apart by the element type.
          Minimum = new CPartRef(Element,idx);
          }
        }
      }
    for (int idx=0,len=Lines.size(); idx<len; idx++)
      {
      Element = Lines.elementAt(idx);
      TBox = ((CDynLine)Element).BBox;
      if (IsCovered(Test,TBox))
        {
        if ((Area = (TBox.Pt2X-TBox.Pt1X)*(TBox.Pt2Y-TBox.Pt1Y)) < AreaMin)
          {
          AreaMin = Area;
          Minimum = new CPartRef(Element,idx);
          }
        }
      }
    if (Points.size() > 0)
      {
      CPoint Pt;
      int minidx = -1;
      double Nearest = Double.MAX_VALUE;
      for (int idx=0,len=Points.size(); idx<len; idx++)
        {
        Pt = (CPoint)Points.elementAt(idx);
        double dx = PosX - Pt.PosX;
        double dy = PosY - Pt.PosY;
        // Squared distance is enough to compare candidates and avoids a square root.
        double Dist = dx*dx + dy*dy;
        if (Dist < Nearest)
          {
          Nearest = Dist;
          minidx  = idx;
          }
        }
      if (minidx >= 0)
        {
        Pt = (CPoint)Points.elementAt(minidx);
        // The pick square has half width PtBox plus 0.001; for example with PtBox 2, a point at
        // (0,0) is chosen for a click at (1.5,1.9).
        TBox = new CRect(Pt.PosX-PtBox-0.001,Pt.PosY-PtBox-0.001,
                         Pt.PosX+PtBox+0.001,Pt.PosY+PtBox+0.001);
        if (IsCovered(Test,TBox))
          {
          // A hit point replaces any polygon or line found above, so points take priority.
          Minimum = new CPartRef(Pt,minidx);
          }
        }
      }
    return Minimum;
    }

  private void SearchNearest(CPointRef Nearest, CRect Search, CPoint Element)
    {
    double dx;
    double dy;
    double Dist;
    double PtX = Element.PosX;
    double PtY = Element.PosY;

    // A search rectangle with zero width or height is treated as a bare position, and the point is
    // then compared whatever its distance.
    if ((Search.Pt1X != Search.Pt2X)&&(Search.Pt1Y != Search.Pt2Y))
      {
      if ((PtX < Search.Pt1X)||(PtX > Search.Pt2X)||
          (PtY < Search.Pt1Y)||(PtY > Search.Pt2Y)) return;
      }

    // Distance is measured from the centre of the search rectangle.
    dx   = (Search.Pt1X + Search.Pt2X)/2.0 - PtX;
    dy   = (Search.Pt1Y + Search.Pt2Y)/2.0 - PtY;
    Dist = dx*dx + dy*dy;
    if (Dist < Nearest.Distance)
      {
      Nearest.Element  = Element;
      // Null lists and index -1 mark the result as a standalone point rather than a vertex.
      Nearest.XPoints  = null;
      Nearest.YPoints  = null;
      Nearest.PointIdx = -1;
      Nearest.Distance = Dist;
      }
    }

  /**
   * Compares each vertex of one ring or line in the same way and records the lists and the vertex
   * index of the closest one, so the caller can change that vertex.
   */
  private void SearchNearest(CPointRef Nearest, CRect Search, Object Element,
                             ArrayList PosX, ArrayList PosY)
    {
    double PtX, PtY;
    double SrcX = (Search.Pt1X + Search.Pt2X)/2.0;
    double SrcY = (Search.Pt1Y + Search.Pt2Y)/2.0;
    double dx, dy, Dist;
    // Vertices are limited to the rectangle only when it has area; a degenerate rectangle compares
    // every vertex.
    boolean SearchArea = (Search.Pt1X != Search.Pt2X)&&(Search.Pt1Y != Search.Pt2Y);

    for (int idx=0,len=PosX.size(); idx<len; idx++)
      {
      PtX = ((Double)PosX.get(idx)).doubleValue();
      PtY = ((Double)PosY.get(idx)).doubleValue();
      if (SearchArea)
        {
        if ((PtX < Search.Pt1X)||(PtX > Search.Pt2X)||
            (PtY < Search.Pt1Y)||(PtY > Search.Pt2Y)) continue;
        }
      dx   = SrcX - PtX;
      dy   = SrcY - PtY;
      Dist = dx*dx + dy*dy;
      if (Dist < Nearest.Distance)
        {
        Nearest.Element  = Element;
        Nearest.XPoints  = PosX;
        Nearest.YPoints  = PosY;
        Nearest.PointIdx = idx;
        Nearest.Distance = Dist;
        }
      }
    }

  public CPointRef FindNearestPoint(CRect Snap)
    {
    ArrayList PosX, PosY;
    CDynPolygon Poly;
    CDynLine Line;
    // The starting distance of Double.MAX_VALUE lets any first candidate win.
    CPointRef Nearest = new CPointRef(null,null,null,0,Double.MAX_VALUE,false);

    for (int idx=0,len=Shapes.size(); idx<len; idx++)
      {
      Poly = (CDynPolygon)Shapes.elementAt(idx);
      // Parts whose box misses the snap rectangle are skipped before their vertices are scanned.
      if (!Poly.BBox.Intersects(Snap)) continue;
      PosX    = Poly.ExternX;
      PosY    = Poly.ExternY;
      SearchNearest(Nearest,Snap,Poly,PosX,PosY);

      if ((Poly.InternX == null)||(Poly.InternY == null)) continue;
      for (int row=0, rows=Poly.InternX.size(); row<rows; row++)
        {
        // Each inner ring has its own box in IBBoxes, at the same index as its coordinate lists,
        // so rings away from the rectangle are skipped as well.
        if (!((CRect)Poly.IBBoxes.get(row)).Intersects(Snap)) continue;
        PosX = (ArrayList)Poly.InternX.get(row);
        PosY = (ArrayList)Poly.InternY.get(row);
        SearchNearest(Nearest,Snap,Poly,PosX,PosY);
        }
      }
    for (int idx=0,len=Lines.size(); idx<len; idx++)
      {
      Line = (CDynLine)Lines.elementAt(idx);
      if (!Line.BBox.Intersects(Snap)) continue;
      PosX    = Line.PosX;
      PosY    = Line.PosY;
      SearchNearest(Nearest,Snap,Line,PosX,PosY);
      }
    for (int idx=0,len=Points.size(); idx<len; idx++)
      {
      SearchNearest(Nearest,Snap,(CPoint)Points.elementAt(idx));
      }
    // Null means no vertex or point was found.
    return Nearest.Element != null?Nearest:null;
    }

  /**
   * Returns the first match instead of the closest one, asking polygons, then lines, then points.
   */
  public CPointRef FindControlPoint(CRect Search)
    {
    CPointRef Result = null;

    for (int idx=0,len=Shapes.size(); idx<len; idx++)
      {
      if ((Result = ((CDynPolygon)Shapes.elementAt(idx)).FindControlPoint(Search)) != null)
        return Result;
      }
    for (int idx=0,len=Lines.size(); idx<len; idx++)
      {
      if ((Result = ((CDynLine)Lines.elementAt(idx)).FindControlPoint(Search)) != null)
        return Result;
      }
    for (int idx=0,len=Points.size(); idx<len; idx++)
      {
      CPoint Pt = (CPoint)Points.elementAt(idx);
      // The strict comparisons mean a point lying on the edge of the search rectangle is not
      // found.
      if ((Search.Pt1X < Pt.PosX)&&(Search.Pt2X > Pt.PosX)&&
          (Search.Pt1Y < Pt.PosY)&&(Search.Pt2Y > Pt.PosY))
        return new CPointRef(Pt,null,null,-1,-1.0,false);
      }
    return null;
    }

  public synchronized void Move(double dX,double dY,CPartRef PartRef)
    {
    if (PartRef != null)
      {
      // The element type selects the vector, and PartIdx selects the entry within it.
      if (PartRef.Element instanceof CDynPolygon)
        ((CDynPolygon)Shapes.elementAt(PartRef.PartIdx)).Move(dX,dY);
      else if (PartRef.Element instanceof CDynLine)
        ((CDynLine)Lines.elementAt(PartRef.PartIdx)).Move(dX,dY);
      else
        {
        CPoint Pt = (CPoint)Points.elementAt(PartRef.PartIdx);
        Pt.PosX += dX;
        Pt.PosY += dY;
        }
      // Moving one part can shrink the envelope as well as grow it, so the box is rebuilt from all
      // parts.
      UpdateBBox();
      }
    else
      {
      for (int idx=0,len=Shapes.size(); idx<len; idx++)
        {
        ((CDynPolygon)Shapes.elementAt(idx)).Move(dX,dY);
        }
      for (int idx=0,len=Lines.size(); idx<len; idx++)
        {
        ((CDynLine)Lines.elementAt(idx)).Move(dX,dY);
        }
      for (int idx=0,len=Points.size(); idx<len; idx++)
        {
        CPoint Pt = (CPoint)Points.elementAt(idx);
        Pt.PosX += dX;
        Pt.PosY += dY;
        }
      // Moving everything shifts the envelope by the same offset without a rebuild; an empty shape
      // keeps its null box.
      if (BBox != null)
        {
        BBox.Pt1X += dX;
        BBox.Pt2X += dX;
        BBox.Pt1Y += dY;
        BBox.Pt2Y += dY;
        }
      }
    }

  public synchronized void UpdateBBox()
    {
    // Starting from null makes the first part's box the seed; an empty shape ends with BBox null.
    BBox = null;
    for (int idx=0,len=Shapes.size(); idx<len; idx++)
      {
      UpdateEnvelope(((CDynPolygon)Shapes.elementAt(idx)).BBox);
      }
    for (int idx=0,len=Lines.size(); idx<len; idx++)
      {
      UpdateEnvelope(((CDynLine)Lines.elementAt(idx)).BBox);
      }
    for (int idx=0,len=Points.size(); idx<len; idx++)
      {
      CPoint Pt = (CPoint)Points.elementAt(idx);
      // A point adds a zero size box at its position.
      UpdateEnvelope(new CRect(Pt.PosX,Pt.PosY,Pt.PosX,Pt.PosY));
      }
    }

  private void UpdateEnvelope(CRect Box)
    {
    if (BBox == null)
      {
      // The first box is copied rather than stored, so growing the envelope later never alters a
      // part's own box.
      BBox = new CRect();
      BBox.Pt1X = Box.Pt1X;
      BBox.Pt1Y = Box.Pt1Y;
      BBox.Pt2X = Box.Pt2X;
      BBox.Pt2Y = Box.Pt2Y;
      }
    else
      {
      if (Box.Pt1X < BBox.Pt1X) BBox.Pt1X = Box.Pt1X;
      if (Box.Pt1Y < BBox.Pt1Y) BBox.Pt1Y = Box.Pt1Y;
      if (Box.Pt2X > BBox.Pt2X) BBox.Pt2X = Box.Pt2X;
      if (Box.Pt2Y > BBox.Pt2Y) BBox.Pt2Y = Box.Pt2Y;
      }
    }

  public synchronized void Add(CPolygon Shape)
    {
    Shapes.add(new CDynPolygon(Shape));
    // The envelope grows from the box of the polygon passed in.
    UpdateEnvelope(Shape.BBox);
    }

  public synchronized void Add(CLine Line)
    {
    Lines.add(new CDynLine(Line));
    UpdateEnvelope(Line.BBox);
    }

  public synchronized void Add(CPoint Point)
    {
    // Unlike the copying constructor, the caller's point object itself is stored, so later edits
    // to it change this shape.
    Points.add(Point);
    UpdateEnvelope(new CRect(Point.PosX,Point.PosY,Point.PosX,Point.PosY));
    }

  public boolean IsEmpty()
    {
    return !((Shapes.size() > 0)||(Lines.size() > 0)||(Points.size() > 0));
    }

  protected synchronized Area ShapesToArea(Vector PolygonShapes)
    {
    return Blender.ShapesToArea(PolygonShapes);
    }

  protected synchronized Vector AreaToShapes(Area ShapeArea,double Flatness)
    {
    // A positive flatness selects the blender conversion that takes a tolerance; zero or less uses
    // the one without it.
    Vector ShapeList = Flatness>0.0?Blender.AreaToShapes(ShapeArea,Flatness):Blender.AreaToShapes(ShapeArea);
    //-------------------------------------
    // Wandele einfache CPolygons in CDynPolygons um.
    for (int idx=0,len=ShapeList.size(); idx<len; idx++)
      {
      CPolygon Poly    = (CPolygon)ShapeList.get(idx);
      // Each plain polygon is replaced in place by an editable wrapper, which the Shapes vector
      // expects.
      ShapeList.set(idx,new CDynPolygon(Poly));
      }
    return ShapeList;
    }

  public void ImportGeometry(CGeoShape GeoShape, int GeoType, boolean AddShape, boolean SinglePoint)
    {
    // Bit 0x10 marks area geometry: only the incoming polygons are merged in and its lines and
    // points are ignored; otherwise only lines and points are taken and its polygons are ignored.
    if ((GeoType & 0x10) == 0x10)
      {
      Area ShapeArea = ShapesToArea(GeoShape.Shapes);
      ImportGeometry(ShapeArea,AddShape);
      }
    else
      {
      for (int idx=0,len=GeoShape.Lines.size(); idx<len; idx++)
        {
        Object Obj = GeoShape.Lines.elementAt(idx);
        CLine Line = (Obj instanceof CDynLine)?((CDynLine)Obj).GetLine():(CLine)Obj;
        // Incoming lines, plain or wrapped, get copies of their coordinate arrays, while the box
        // object is shared with the source.
        Add(new CLine(Line.PosX.clone(),Line.PosY.clone(),Line.BBox));
        }
      for (int idx=0,len=GeoShape.Points.size(); idx<len; idx++)
        {
        CPoint Point = (CPoint)GeoShape.Points.elementAt(idx);
        // With SinglePoint, once a point exists the next incoming point moves Points[0] to its
        // position and the loop ends, so the import adds at most one new point.
        if (SinglePoint&&(Points.size() > 0))
          {
          CPoint Orig = (CPoint)Points.get(0);
          Orig.PosX = Point.PosX;
          Orig.PosY = Point.PosY;
          UpdateBBox();
          break;
          }
        Add(new CPoint(Point.PosX,Point.PosY));
        }
      }
    }

  public void ImportGeometry(Area Shape, boolean AddShape)
    {
    // Only the polygons take part: they are turned into one area, the new shape is added or cut
    // out, and the result replaces Shapes, leaving lines and points as they are.
    Area EditArea = ShapesToArea(Shapes);
    if (AddShape)
      EditArea.add(Shape);
    else
      EditArea.subtract(Shape);
    ReplaceGeometry(EditArea);
    }

  public void ImportGeometry(PathIterator Iter, double BufferDist)
    {
    CLine Line;
    CPoint Point;
    CPartEntry Part;
    // Each sub-path becomes a part; parts with more than one vertex become lines and single vertex
    // parts become points, all with the given buffer.
    Vector Parts = Blender.GetPartList(Iter,0);

    for (int idx=0,len=Parts.size(); idx<len; idx++)
      {
      Part = (CPartEntry)Parts.get(idx);
      if (Part.PtsX.length > 1)
        {
        Line = new CLine(Part.PtsX,Part.PtsY,Part.Box);
        Line.Buffer = BufferDist;
        Add(Line);
        }
      else
        {
        Point = new CPoint(Part.PtsX[0],Part.PtsY[0]);
        Point.Buffer = BufferDist;
        Add(Point);
        }
      }
    }

  public void ReplaceGeometry(Area ShapeArea)
    {
    ReplaceGeometry(ShapeArea,0.0);
    }

  public void ReplaceGeometry(Area ShapeArea, double Flatness)
    {
    Vector ShapeList = AreaToShapes(ShapeArea,Flatness);
    // The old vector is emptied before being replaced, so anyone still holding it sees no
    // polygons.
    Shapes.clear();
    Shapes = ShapeList;
    UpdateBBox();
    }

  public void FinishDigiPath(CLayerInfo LayerInfo,boolean AddPath, boolean ClosePath, boolean SinglePoint)
    {
    try
      {
      boolean KnownType = false;
      // The start and the current point of the path; both must exist for an area or a line.
      Point2D Origin    = DigiPath.getOrigin();
      Point2D Anchor    = DigiPath.getCurrentPoint();

      if ((Origin != null)&&(Anchor != null))
        {
        if ((LayerInfo.Type & 0x10) == 0x10)
          {
          KnownType = true;
          // An unclosed area is refused and the method returns before the reset, so the digitized
          // path is kept.
          if (!ClosePath)
            {
            System.err.println("FinishDigiPath Error: Polygon Area not closed.");
            return;
            }
          DigiPath.closePath();
          // The closed path becomes an area that is added to or cut out of the polygons, depending
          // on AddPath.
          ImportGeometry(new Area(DigiPath),AddPath);
          }
        // Bit 8 is checked separately, so a layer type with both bits set imports the path as an
        // area and as a line.
        if ((LayerInfo.Type & 8) == 8)
          {
          KnownType = true;
          // Closing a line adds a last vertex at the start instead of calling closePath.
          if (ClosePath) DigiPath.lineTo(Origin.getX(),Origin.getY());
          ImportGeometry(DigiPath.getPathIterator(null),0.0);
          }
        }
      if (Origin != null)
        {
        // A point is made only when no area or line was imported, and it needs only a start, taken
        // from the first digitized position.
        if (!KnownType && ((LayerInfo.Type & 4) == 4))
          {
          KnownType = true;
          // With SinglePoint and an existing point, the first point is moved instead of adding
          // another.
          if (SinglePoint&&(Points.size() > 0))
            {
            CPoint Orig = (CPoint)Points.get(0);
            Orig.PosX = Origin.getX();
            Orig.PosY = Origin.getY();
            UpdateBBox();
            }
          else
            {
            Add(new CPoint(Origin.getX(),Origin.getY()));
            }
          }
        }
      if (!KnownType)
        {
        System.err.println("FinishDigiPath Error: Unknown Edit Layer Type "+LayerInfo.Type+".");
        }
      // The path is cleared after every handled outcome except the refused area above or an
      // exception.
      DigiPath.reset();
      }
    catch (Exception ex)
      {
      ex.printStackTrace();
      }
    }
  }
