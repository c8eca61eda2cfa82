/*
 * Starts one host fixture for all tests after CHostFixture.Clean, and checks the WKT that
 * CWelvaTo.MakeGeoWkt writes for polygons, lines and points.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import RIS_View.CGeoShape;
import RIS_View.CLine;
import RIS_View.CPoint;
import RIS_View.CPolygon;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CWelvaToTest
{
	static CHostFixture Fixture;

	@BeforeAll
	static void Start() throws Exception
	{
		CHostFixture.Clean();
		Fixture = CHostFixture.Start();
	}

	@AfterAll
	static void Stop() throws Exception
	{
		Fixture.Stop();
	}

	static CGeoShape Sample()
	{
		CGeoShape Shape = new CGeoShape(25832);
		// A 10 by 10 square with a hole from 2 to 4; the hole ring is given open, and the expected
		// WKT keeps it open.
		Shape.Add(new CPolygon(new double[] {0, 10, 10, 0, 0}, new double[] {0, 0, 10, 10, 0},
			new double[][] {{2, 4, 4, 2}}, new double[][] {{2, 2, 4, 4}}));
		Shape.Add(new CLine(new double[] {0, 1}, new double[] {2, 3}, null));
		Shape.Add(new CLine(new double[] {5, 6}, new double[] {7, 8}, null));
		return Shape;
	}

	@Test
	void MakeGeoWktWritesEachForm()
	{
		CWelvaTo WelvaTo = Fixture.WelvaTo;
		CGeoShape Shape = Sample();
		assertEquals("GEOMETRYCOLLECTION(MULTIPOLYGON(((0.0 0.0,10.0 0.0,10.0 10.0,0.0 10.0,0.0 0.0),(2.0 2.0,4.0 2.0,4.0 4.0,2.0 4.0))),"
			+ "MULTILINESTRING((0.0 2.0,1.0 3.0),(5.0 7.0,6.0 8.0)))", WelvaTo.MakeGeoWkt(Shape, false, false));
		CGeoShape Point = new CGeoShape(25832);
		Point.Add(new CPoint(1, 2));
		// With both flags true, a single point is written as POINT with X and Y swapped, so
		// CPoint(1, 2) gives 2.0 1.0; with both flags false, it is a MULTIPOINT in X Y order.
		assertEquals("POINT(2.0 1.0)", WelvaTo.MakeGeoWkt(Point, true, true));
		assertEquals("MULTIPOINT(1.0 2.0)", WelvaTo.MakeGeoWkt(Point, false, false));
		// A shape with nothing in it gives null, not an empty string.
		assertNull(WelvaTo.MakeGeoWkt(new CGeoShape(25832), false, false));
	}
}
