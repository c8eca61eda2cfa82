/*
 * Saves through storeButton and checks the host's feature store: inserting a new area, a geometry
 * column under another name, updating an adopted feature under a WFS lock and releasing the lock,
 * an update of attributes only, refusal while another client holds the lock, deletion, the
 * mandatory field check, and GML from MakeGeoGml read back by the store's parser. Save returns the
 * first message shown after the press and waits until the worker's result has been taken. Each
 * fixture writes to its own store file. Areas reads the stored features on the "flaeche" layer.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import RIS_View.CFeatureStore;
import RIS_View.CGeoShape;
import RIS_View.CLine;
import RIS_View.CPoint;
import RIS_View.CPolygon;
import RIS_View.CRect;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Insert, update under a lock, delete through the WFS client, and the GML it writes. */
class CSaveTest extends CHostCase
{

	CRect StartExtent()
	{
		// 700 by 400 units, enough for the triangle near 350010 and the stored area clicked at
		// 350500,5600200.
		return new CRect(350000, 5600000, 350700, 5600400);
	}

	List<CFeatureStore.CFeature> Areas()
	{
		return Fixture.Host.GetStore().GetFeatures("flaeche");
	}

	void SetValues(Object[][] Values) throws Exception
	{
		Fixture.Edt(() -> Fixture.Tools.PropsPanel.SetPropsData(Values, false, null));
	}

	/** Saves, waits for the answer and returns the message shown. */
	String Save() throws Exception
	{
		// Counted before the press, so the message returned is the one this save raises.
		int Shown = CHostFixture.MessageCount();
		Fixture.Press(Fixture.Tools.MetaCtrls.storeButton);
		String Message = CHostFixture.WaitMessage(Shown);
		Fixture.WaitSync();
		// A further pause and flush let events queued after the result reach the event thread
		// before the checks.
		Thread.sleep(200);
		Fixture.Flush();
		return Message;
	}

	void Triangle() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		Fixture.Press(Fixture.Tools.MetaCtrls.digiButton);
		// Three vertices, with the last one double-clicked, close a triangle.
		Fixture.Digitize(350010, 5600010, 350090, 5600010, 350090, 5600090);
	}

	void Adopt(double X, double Y) throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		Fixture.Press(Fixture.Tools.MetaCtrls.UpdateOption);
		Fixture.Click(X, Y, 1);
		Fixture.Press(Fixture.Tools.MetaCtrls.adaptButton);
		// Fails here if adoption failed, so a later failure points at the save.
		assertTrue(Fixture.Tools.Edit.State().SyncInfo.UpdateMode);
	}

	@Test
	void ADigitizedAreaIsInserted() throws Exception
	{
		Triangle();
		// "0,32" is typed with a decimal comma and stored as "0.32".
		SetValues(new Object[][] {{"NAME", "Neue Wiese"}, {"NUTZUNG", "2"}, {"FLAECHE", "0,32"}});
		String Message = Save();
		// The store already holds two areas, so the new one becomes flaeche.3 with OBJECTID 3.
		assertTrue(Message.contains("gespeichert (flaeche.3)"), Message);
		CFeatureStore.CFeature Added = Fixture.Host.GetStore().GetFeature("flaeche.3");
		assertEquals("Neue Wiese", Added.Values.get("NAME"));
		assertEquals("2", Added.Values.get("NUTZUNG"));
		assertEquals("0.32", Added.Values.get("FLAECHE"));
		assertEquals("3", Added.Values.get("OBJECTID"));
		assertEquals("mustermann", Added.Values.get("BEARBEITER"));
		// The capture time has the form yyyy-MM-ddTHH:mm:ss with no zone.
		assertTrue(Added.Values.get("ERFASST").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
		CPolygon Polygon = (CPolygon)Added.Geometry.Shapes.get(0);
		assertEquals(350010.0, Polygon.BBox.Pt1X, 0.5);
		assertEquals(350090.0, Polygon.BBox.Pt2X, 0.5);
		// the working copy of the store holds it too, and the edit state starts anew
		assertTrue(new String(java.nio.file.Files.readAllBytes(Fixture.StoreFile.toPath()), StandardCharsets.UTF_8).contains("Neue Wiese"));
		assertTrue(Fixture.Tools.Edit.State().EditShape.IsEmpty());
		// The values table is reset, so the first value is null again.
		assertNull(Fixture.Tools.PropsPanel.GetPropsData()[1][1]);
	}

	@Test
	void AGeometryColumnOfAnotherNameIsSentOnlyAsGeometry() throws Exception
	{
		Fixture.Stop();
		// Replaces the layer's field list so that the geometry column is named GEOM.
		Fixture = CHostFixture.Start("Type.flaeche.Fields=OBJECTID:int,NAME:string!,GEOM:gml:MultiSurfacePropertyType");
		// The restart dropped the zoom set by CHostCase, so it is set again.
		Fixture.Edt(() -> Fixture.Host.zoomTo(StartExtent()));
		Triangle();
		SetValues(new Object[][] {{"NAME", "Neue Wiese"}});
		assertTrue(Save().contains("gespeichert (flaeche.3)"));
		// One shape in the stored feature shows that the geometry arrived.
		assertEquals(1, Fixture.Host.GetStore().GetFeature("flaeche.3").Geometry.Shapes.size());
	}

	@Test
	void AnAdoptedChangedObjectIsUpdatedUnderALock() throws Exception
	{
		Adopt(350500, 5600200);
		Fixture.Press(Fixture.Tools.MetaCtrls.contButton);
		// Drags the vertex at 350600 to 350650, so the geometry counts as changed.
		Fixture.Drag(350600, 5600250, 350650, 5600250);
		assertTrue(Fixture.Tools.Edit.State().SyncInfo.GeometryChanged);
		SetValues(new Object[][] {{"NAME", "Größere Festwiese"}, {"NUTZUNG", "2"}});
		String Message = Save();
		assertTrue(Message.contains("gespeichert"), Message);
		CFeatureStore.CFeature Changed = Fixture.Host.GetStore().GetFeature("flaeche.2");
		assertEquals("Größere Festwiese", Changed.Values.get("NAME"));
		assertEquals(350650.0, Changed.Geometry.BBox.Pt2X, 0.5);
		// Still two areas, so the save updated flaeche.2 instead of inserting a new feature.
		assertEquals(2, Areas().size());
		// the lock was released: another client gets one
		assertNull(OtherClientLocks("2"));
	}

	/**
	 * Asks for a WFS lock on the given feature through a separate COgcExtend. Null means the lock
	 * was granted, so after the call this client holds it.
	 */
	String OtherClientLocks(String ObjectId)
	{
		IDigiExtend.EditInfo Info = new IDigiExtend.EditInfo(new IDigiExtend.Ident("flaeche", "OBJECTID", ObjectId, null, null),
			"Nutzungsflächen", "WfsKataster", "xmlns:app=\"" + CFeatureStore.NameSpace + "\"");
		Info.Aux = new LockInfo();
		return new COgcExtend(Fixture.Tools).GetWfsLock(Info);
	}

	@Test
	void AnAttributeOnlyUpdateSendsNoGeometry() throws Exception
	{
		Adopt(350500, 5600200);
		// the stored geometry changes meanwhile; an update without geometry leaves it
		CGeoShape Other = new CGeoShape(25832);
		Other.Add(new CPoint(1, 1));
		Fixture.Host.GetStore().GetFeature("flaeche.2").Geometry = Other;
		SetValues(new Object[][] {{"NAME", "Umbenannt"}, {"NUTZUNG", "1"}});
		assertTrue(Save().contains("gespeichert"));
		CFeatureStore.CFeature Changed = Fixture.Host.GetStore().GetFeature("flaeche.2");
		assertEquals("Umbenannt", Changed.Values.get("NAME"));
		assertEquals("1", Changed.Values.get("NUTZUNG"));
		// The same object, not an equal one: the update left the geometry untouched.
		assertSame(Other, Changed.Geometry);
	}

	@Test
	void AFeatureLockedByAnotherClientIsRefused() throws Exception
	{
		// Taken before adoption, so the lock is held by the other client when the save asks for
		// it.
		assertNull(OtherClientLocks("2"));
		Adopt(350500, 5600200);
		SetValues(new Object[][] {{"NAME", "Nicht gespeichert"}});
		String Message = Save();
		assertTrue(Message.contains("CannotLockAllFeatures"), Message);
		assertTrue(Message.contains("nach einigen Minuten"), Message);
		// The stored name is unchanged, so nothing was written.
		assertEquals("Festwiese", Fixture.Host.GetStore().GetFeature("flaeche.2").Values.get("NAME"));
		// the object stays in editing
		assertTrue(Fixture.Tools.Edit.State().SyncInfo.UpdateMode);
	}

	@Test
	void DeletingTheObjectInEditingRemovesIt() throws Exception
	{
		Adopt(350500, 5600200);
		int Shown = CHostFixture.MessageCount();
		Fixture.Press(Fixture.Tools.MetaCtrls.deleteButton);
		// The first message is the delete confirmation, answered yes by the watcher; the second
		// one reports the deletion.
		assertTrue(CHostFixture.WaitMessage(Shown).contains("gelöscht werden"));
		assertTrue(CHostFixture.WaitMessage(Shown + 1).contains("gelöscht."));
		Fixture.WaitSync();
		assertNull(Fixture.Host.GetStore().GetFeature("flaeche.2"));
		assertEquals(1, Areas().size());
	}

	@Test
	void AnEmptyMandatoryFieldSendsNothing() throws Exception
	{
		Triangle();
		// NAME was never set, so the save stops at the mandatory field check.
		assertTrue(Save().contains("Pflichtfeld NAME"));
		// No worker was started.
		assertNull(Fixture.Tools.SyncState);
		assertEquals(2, Areas().size());
		assertFalse(Fixture.Tools.Edit.State().EditShape.IsEmpty());
	}

	CGeoShape ReadBack(String Gml) throws Exception
	{
		// The wrapper declares the gml prefix, so the parser can resolve the elements MakeGeoGml
		// writes.
		String Xml = "<SHAPE xmlns:gml=\"http://www.opengis.net/gml\">" + Gml + "</SHAPE>";
		return Fixture.Host.GetStore().ReadGeometry(CFeatureStore.Parse(new ByteArrayInputStream(Xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
	}

	@Test
	void MakeGeoGmlWritesWhatTheServiceReads() throws Exception
	{
		CGeoShape Shape = CWelvaToTest.Sample();
		String Gml = Fixture.WelvaTo.MakeGeoGml(Shape, false, false);
		// With both flags false, the mixed sample is written as one MultiGeometry.
		assertTrue(Gml.startsWith("<gml:MultiGeometry srsName=\"EPSG:25832\">"), Gml);
		CGeoShape Read = ReadBack(Gml);
		CPolygon Polygon = (CPolygon)Read.Shapes.get(0);
		// The exterior ring comes back with its first point repeated at the end, five X values in
		// all.
		assertArrayEquals(new double[] {0, 10, 10, 0, 0}, Polygon.ExternX);
		assertArrayEquals(new double[] {2, 2, 4, 4}, Polygon.InternY[0]);
		assertEquals(2, Read.Lines.size());
		assertArrayEquals(new double[] {7, 8}, ((CLine)Read.Lines.get(1)).PosY);

		CGeoShape Point = new CGeoShape(25832);
		Point.Add(new CPoint(1, 2));
		String Single = Fixture.WelvaTo.MakeGeoGml(Point, true, true);
		// With both flags true, a single point is written as gml:Point, with 2.0 before 1.0 in its
		// pos.
		assertTrue(Single.startsWith("<gml:Point srsName=\"EPSG:25832\"><gml:pos>2.0 1.0"), Single);
		// The store's reader takes the first pos value, 2.0, as PosX.
		assertEquals(2.0, ((CPoint)ReadBack(Single).Points.get(0)).PosX);
		// With both flags false, even a single point is written as a MultiPoint.
		assertTrue(Fixture.WelvaTo.MakeGeoGml(Point, false, false).startsWith("<gml:MultiPoint"));
	}
}
