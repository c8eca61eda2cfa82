/*
 * Tests CEditShape on its own with plain geometries and no host: area and length totals, buffered
 * lines, picking the smallest part under a point, merged envelopes, turning a digitized path into
 * areas, lines or points, and copies that stay independent. The expected numbers are chosen so
 * that each can be worked out by hand from the squares and lines built here.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import ModBlend.CBlender;
import ModBlend.CPartRef;
import ModBlend.CDynPolygon;
import RIS_View.CGeoShape;
import RIS_View.CLayerInfo;
import RIS_View.CLine;
import RIS_View.CPoint;
import RIS_View.CPolygon;
import RIS_View.CRect;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class CEditShapeTest
{
	private final CBlender Blender = new CBlender(25832);

	/**
	 * Builds a closed five-vertex ring running counter-clockwise from (X, Y), with no holes.
	 */
	static CPolygon Square(double X, double Y, double Size)
	{
		return new CPolygon(new double[] {X, X + Size, X + Size, X, X}, new double[] {Y, Y, Y + Size, Y + Size, Y}, null, null);
	}

	/**
	 * Only Type is set; these tests use 0x10 for areas, 0x08 for lines and 0x04 for points.
	 */
	static CLayerInfo Layer(int Type)
	{
		CLayerInfo Layer = new CLayerInfo();
		Layer.Type = Type;
		return Layer;
	}

	@Test
	void MetricsCountAreaWithHolesAndAllLengths()
	{
		CEditShape Shape = new CEditShape(Blender);
		CPolygon Outer = Square(0, 0, 10);
		CPolygon WithHole = new CPolygon(Outer.ExternX, Outer.ExternY, new double[][] {{2, 4, 4, 2, 2}}, new double[][] {{2, 2, 4, 4, 2}});
		Shape.Add(WithHole);
		Shape.Add(new CLine(new double[] {20, 23}, new double[] {0, 4}, null));
		Shape.Add(new CPoint(30, 30));
		CEditShape.CShapeMetrics Metrics = Shape.GetShapeMetrics();
		// The outer square of 100 minus the 2 × 2 hole gives 96.
		assertEquals(96.0, Metrics.Area, 1e-9);
		assertEquals(40 + 8 + 5, Metrics.Length, 1e-9);
		assertEquals(3, Metrics.Parts);
	}

	@Test
	void BufferedLineIsMeasuredOnItsBuffer()
	{
		CEditShape Shape = new CEditShape(Blender);
		CLine Line = new CLine(new double[] {0, 100}, new double[] {0, 0}, null);
		Line.Buffer = 1.0;
		Shape.Add(Line);
		// 100 x 2 plus two half circles of radius 1
		assertEquals(200 + Math.PI, Shape.GetShapeMetrics().Area, 0.1);
	}

	@Test
	void MinimumBoxPrefersTheSmallestPartAndANearPoint()
	{
		CEditShape Shape = new CEditShape(Blender);
		Shape.Add(Square(0, 0, 100));
		Shape.Add(Square(10, 10, 5));
		// (12, 12) lies in both squares, and the smaller one at index 1 is chosen.
		CPartRef Part = Shape.FindMinimumBox(12, 12, 1);
		assertTrue(Part.Element instanceof CDynPolygon);
		assertEquals(1, Part.PartIdx);
		Shape.Add(new CPoint(50, 50));
		// The point within tolerance 1 wins over the large square that also contains the position;
		// nothing lies within tolerance of (500, 500).
		assertEquals(0, Shape.FindMinimumBox(50.5, 50.5, 1).PartIdx);
		assertTrue(Shape.FindMinimumBox(50.5, 50.5, 1).Element instanceof CPoint);
		assertNull(Shape.FindMinimumBox(500, 500, 1));
	}

	@Test
	void UniqueEnvelopeDropsCoveredBoxes()
	{
		CEditShape Shape = new CEditShape(Blender);
		Shape.Add(Square(0, 0, 100));
		Shape.Add(Square(10, 10, 5));
		Shape.Add(Square(200, 0, 10));
		Vector Boxes = Shape.GetUniqueEnvelope();
		// The small square's box lies inside the large one and is dropped, leaving the separate
		// square first and the large one second.
		assertEquals(2, Boxes.size());
		assertEquals(200.0, ((CRect)Boxes.get(0)).Pt1X);
		assertEquals(0.0, ((CRect)Boxes.get(1)).Pt1X);
	}

	@Test
	void FinishDigiPathMakesAreasLinesAndPoints()
	{
		CEditShape Shape = new CEditShape(Blender);
		Shape.DigiPath.moveTo(0, 0); Shape.DigiPath.lineTo(10, 0); Shape.DigiPath.lineTo(10, 10);
		// an area needs the closing flag; without it the path stays open
		Shape.FinishDigiPath(Layer(0x10), true, false, false);
		assertFalse(Shape.DigiPath.isEmpty());
		// With the closing flag the triangle is stored: 10 × 10 / 2 = 50.
		Shape.FinishDigiPath(Layer(0x10), true, true, false);
		assertEquals(50.0, Shape.GetShapeMetrics().Area, 1e-9);
		// cut mode takes a part away
		Shape.DigiPath.moveTo(0, 0); Shape.DigiPath.lineTo(10, 0); Shape.DigiPath.lineTo(10, 5);
		// Passing false subtracts the new triangle of 10 × 5 / 2 = 25, leaving 25.
		Shape.FinishDigiPath(Layer(0x10), false, true, false);
		assertEquals(25.0, Shape.GetShapeMetrics().Area, 1e-9);

		CEditShape Lines = new CEditShape(Blender);
		Lines.DigiPath.moveTo(0, 0); Lines.DigiPath.lineTo(3, 4);
		Lines.FinishDigiPath(Layer(0x08), true, false, false);
		assertEquals(1, Lines.Lines.size());
		assertEquals(5.0, Lines.GetShapeMetrics().Length, 1e-9);

		CEditShape Points = new CEditShape(Blender);
		Points.DigiPath.moveTo(1, 2);
		// For points the new one replaces the earlier one, so after two finishes only (5, 6)
		// remains and the path is cleared.
		Points.FinishDigiPath(Layer(0x04), true, false, true);
		Points.DigiPath.moveTo(5, 6);
		Points.FinishDigiPath(Layer(0x04), true, false, true);
		assertEquals(1, Points.Points.size());
		assertEquals(5.0, ((CPoint)Points.Points.get(0)).PosX);
		assertTrue(Points.DigiPath.isEmpty());
	}

	@Test
	void CloneKeepsTheSourceUntouched() throws Exception
	{
		CEditShape Shape = new CEditShape(Blender);
		Shape.Add(Square(0, 0, 10));
		CEditShape Copy = (CEditShape)Shape.clone();
		// Moving the copy must not move the source's vertices, while the copy's box shifts to
		// start at 5.
		Copy.Move(5, 5, null);
		assertEquals(0.0, ((CDynPolygon)Shape.Shapes.get(0)).ExternX.get(0));
		assertEquals(5.0, Copy.BBox.Pt1X);
		// a shape made from a geometry moves and grows its own box, not the geometry's
		CGeoShape Source = Shape.GetGeoShape();
		CEditShape Edit = new CEditShape(Blender, Source);
		Edit.Move(5, 5, null);
		Edit.Add(Square(100, 100, 10));
		assertEquals(0.0, Source.BBox.Pt1X);
		assertEquals(10.0, Source.BBox.Pt2X);
		// The new square stretches the edit box to 110, while the source geometry's box stays 0 to
		// 10.
		assertEquals(110.0, Edit.BBox.Pt2X);
	}
}
