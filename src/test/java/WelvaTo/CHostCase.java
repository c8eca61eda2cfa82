package WelvaTo;

import RIS_View.CRect;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** A test case with a fresh viewer stand-in, user home and store for each test. */
abstract class CHostCase
{
	CHostFixture Fixture;

	/** The map extent each test starts with; null keeps the settings' extent. */
	CRect StartExtent()
	{
		return null;
	}

	@BeforeEach
	void StartHost() throws Exception
	{
		CHostFixture.Clean();
		Fixture = CHostFixture.Start();
		if (StartExtent() != null) Fixture.Edt(() -> Fixture.Host.zoomTo(StartExtent()));
	}

	@AfterEach
	void StopHost() throws Exception
	{
		if (Fixture != null) Fixture.Stop();
	}

	CEditShape Shape()
	{
		return Fixture.Tools.Edit.State().EditShape;
	}
}
