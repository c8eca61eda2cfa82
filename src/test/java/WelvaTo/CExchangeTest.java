/*
 * Tests the export of the edit shape and its values to an XML file and their import back, the
 * refusal of a file made for another layer or holding broken geometry, the unfinished shape kept
 * across an exit and a new start, and the WKT reader against what MakeGeoWkt writes. Each test
 * gets a fresh host from CHostCase. File dialogs are answered by setting CHostFixture.ChooserFile
 * just before a button press, because the dialog watcher clears it on the first chooser it serves.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import ModBlend.CDynPolygon;
import RIS_View.CGeoShape;
import RIS_View.CPoint;
import RIS_View.CPolygon;
import RIS_View.CRect;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Export to and import from an XML file; the unfinished shape kept between sessions. */
class CExchangeTest extends CHostCase
{
	/**
	 * Deleted before each test, so a file left by an earlier test cannot satisfy the exists check
	 * after an export.
	 */
	final File Exchange = new File("target/test-exchange.xml");

	@BeforeEach
	void DeleteFile()
	{
		Exchange.delete();
	}

	/**
	 * 700 by 400 map units, wide enough for the square near 350010 and the stored area clicked at
	 * 350500,5600200.
	 */
	CRect StartExtent()
	{
		return new CRect(350000, 5600000, 350700, 5600400);
	}

	/**
	 * An 80 by 80 square is digitized, modeButton switches to cutting and a 20 by 20 hole is taken
	 * out, so the area comes to about 6400 - 400 = 6000.
	 */
	void AreaWithHole() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		Fixture.Press(Fixture.Tools.MetaCtrls.digiButton);
		Fixture.Digitize(350010, 5600010, 350090, 5600010, 350090, 5600090, 350010, 5600090);
		Fixture.Press(Fixture.Tools.MetaCtrls.modeButton);
		Fixture.Digitize(350030, 5600030, 350050, 5600030, 350050, 5600050, 350030, 5600050);
		Fixture.Press(Fixture.Tools.MetaCtrls.modeButton);
		Fixture.Edt(() -> Fixture.Tools.PropsPanel.SetPropsData(new Object[][] {{"NAME", "Teich & Wiese"}, {"NUTZUNG", "2"}}, false, null));
	}

	@Test
	void AnExportedAreaImportsAsTheSamePolygonAndValues() throws Exception
	{
		AreaWithHole();
		// Measured before the export, because clicked vertices snap to pixels and the area is not
		// exactly 6000.
		double Area = Shape().GetShapeMetrics().Area;
		CHostFixture.ChooserFile = Exchange;
		Fixture.Press(Fixture.Tools.MetaCtrls.exportButton);
		assertTrue(Exchange.exists());
		// Cancel empties the shape, so the import below cannot pass on leftover geometry.
		Fixture.Press(Fixture.Tools.MetaCtrls.cancelButton);
		assertTrue(Shape().IsEmpty());

		CHostFixture.ChooserFile = Exchange;
		Fixture.Press(Fixture.Tools.MetaCtrls.importButton);
		assertEquals(1, Shape().Shapes.size());
		// One interior ring shows that the hole survived the round trip.
		assertEquals(1, ((CDynPolygon)Shape().Shapes.get(0)).InternX.size());
		assertEquals(Area, Shape().GetShapeMetrics().Area, 1e-6);
		Object[][] Data = Fixture.Tools.PropsPanel.GetPropsData();
		// An ampersand must be escaped in XML, so an equal value shows the escaping is undone on
		// import.
		assertEquals("Teich & Wiese", Data[1][1]);
		// The code "2" comes back as an entry whose text is "Wiese".
		assertEquals("Wiese", Data[2][1].toString());
		assertTrue(Fixture.Tools.Edit.Undoable());
	}

	@Test
	void AFileOfAnotherLayerIsRefused() throws Exception
	{
		AreaWithHole();
		CHostFixture.ChooserFile = Exchange;
		Fixture.Press(Fixture.Tools.MetaCtrls.exportButton);
		Fixture.Press(Fixture.Tools.MetaCtrls.cancelButton);
		// The exported file names the layer "Kataster:flaeche", which no longer matches the chosen
		// layer.
		Fixture.ChooseLayer("Leitungen");
		// Counted before the import, so WaitMessage(Shown) returns the message this import raises.
		int Shown = CHostFixture.MessageCount();
		CHostFixture.ChooserFile = Exchange;
		Fixture.Press(Fixture.Tools.MetaCtrls.importButton);
		assertTrue(CHostFixture.WaitMessage(Shown).contains("Kataster:flaeche"));
		assertTrue(Shape().IsEmpty());
		// a broken file too
		Files.write(Exchange.toPath(), "<DigiObject><Layer>Netz:leitung</Layer><Geometry>MULTILINESTRING((1 2,</Geometry></DigiObject>".getBytes());
		CHostFixture.ChooserFile = Exchange;
		Fixture.Press(Fixture.Tools.MetaCtrls.importButton);
		// Index Shown + 1, because the layer refusal already took index Shown.
		assertTrue(CHostFixture.WaitMessage(Shown + 1).contains("keine gültige Objektdatei"));
		assertTrue(Shape().IsEmpty());
	}

	@Test
	void AShapeLeftAtExitComesBackAtTheNextStart() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		Fixture.Press(Fixture.Tools.MetaCtrls.UpdateOption);
		Fixture.Click(350500, 5600200, 1);
		Fixture.Press(Fixture.Tools.MetaCtrls.adaptButton);
		Fixture.Edt(() -> Fixture.Tools.PropsPanel.SetPropsData(new Object[][] {{"NAME", "Halb fertig"}, {"NUTZUNG", "3"}}, false, null));
		double Area = Shape().GetShapeMetrics().Area;
		// The shape is not empty at exit, so the module keeps it for the next start.
		Fixture.Edt(() -> Fixture.Host.FireExit());
		Fixture.Stop();

		// Clean is not called here, so the kept edit file survives into this start; CHostCase
		// stops this new fixture after the test.
		Fixture = CHostFixture.Start();
		// Waits up to 100 × 50 ms for the restored values to fill the panel; the length check
		// keeps [1] from being read in a table with a single row.
		for (int idx = 0; idx < 100 && Fixture.Tools.PropsPanel.GetPropsData().length > 1 &&
			Fixture.Tools.PropsPanel.GetPropsData()[1][1] == null; idx++) Thread.sleep(50);
		assertEquals(Area, Shape().GetShapeMetrics().Area, 1e-6);
		CEditState State = Fixture.Tools.Edit.State();
		assertEquals("flaeche", State.ActiveLayer.Name);
		assertTrue(State.SyncInfo.UpdateMode);
		assertEquals("2", State.SyncInfo.GeoIDValue);
		assertEquals("OBJECTID", State.SyncInfo.GeoIDName);
		Object[][] Data = Fixture.Tools.PropsPanel.GetPropsData();
		assertEquals("Halb fertig", Data[1][1]);
		assertEquals("Acker", Data[2][1].toString());
		// an empty shape at exit leaves no file behind
		Fixture.Press(Fixture.Tools.MetaCtrls.cancelButton);
		Fixture.Edt(() -> Fixture.Host.FireExit());
		assertFalse(new File(Fixture.WelvaTo.GetBasePath(), CToolsPanel.EditFileName).exists());
	}

	@Test
	void TheWktReaderReadsEachFormMakeGeoWktWrites() throws Exception
	{
		CGeoShape Sample = CWelvaToTest.Sample();
		Sample.Add(new CPoint(7, 8));
		Sample.Add(new CPoint(9, 10));
		// Writing the read shape again and comparing the strings shows that the reader and the
		// writer agree on every form in the sample, including the two added points.
		CGeoShape Read = CToolsPanel.ReadGeoWkt(Fixture.WelvaTo.MakeGeoWkt(Sample, false, false), 25832);
		assertEquals(Fixture.WelvaTo.MakeGeoWkt(Sample, false, false), Fixture.WelvaTo.MakeGeoWkt(Read, false, false));
		// The first hole comes back with four X values.
		assertArrayEquals(new double[] {2, 4, 4, 2}, ((CPolygon)Read.Shapes.get(0)).InternX[0]);
		assertEquals(2, Read.Points.size());
		CGeoShape Single = CToolsPanel.ReadGeoWkt("POINT(1.5 2.5)", 25832);
		assertEquals(2.5, ((CPoint)Single.Points.get(0)).PosY);
		// An unknown geometry type and a missing closing parenthesis must both throw.
		assertThrows(Exception.class, () -> CToolsPanel.ReadGeoWkt("CIRCLE(1 2)", 25832));
		assertThrows(Exception.class, () -> CToolsPanel.ReadGeoWkt("MULTIPOINT(1 2", 25832));
	}
}
