package WelvaTo;

import RIS_View.CHostFrame;
import RIS_View.CMapView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts the module inside the viewer stand-in as the viewer does, and drives it like a user. */
class CHostFixture
{
	static final File Stubs = new File("stubs");
	static final List<String> Messages = new ArrayList<String>();
	/** The answer given to the next confirm dialogs; the file given to file choosers. */
	static int Answer = JOptionPane.YES_OPTION;
	static File ChooserFile = null;
	private static Thread Watcher = null;
	private static final Set<Object> Handled = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
	private static int StoreCount = 0;

	CHostFrame Host;
	CWelvaTo WelvaTo;
	CToolsPanel Tools;
	File StoreFile;

	/** A fresh user home and store. */
	static void Clean() throws Exception
	{
		File Home = new File(System.getProperty("user.home"));
		new File(Home, "welvato-host-user.properties").delete();
		new File(new File(Home, "ris"), CToolsPanel.EditFileName).delete();
		synchronized (Messages) { Messages.clear(); }
		Answer = JOptionPane.YES_OPTION;
	}

	static CHostFixture Start(String... Overrides) throws Exception
	{
		File StoreFile = new File("target/test-store/store" + (++StoreCount) + ".gml");
		StoreFile.delete();
		return Start(StoreFile, Overrides);
	}

	/** Loads stubs/host.properties with the overrides ("key=value") and the given store file. */
	static CHostFixture Start(File StoreFile, String... Overrides) throws Exception
	{
		StartWatcher();
		Properties Settings = new Properties();
		try (InputStreamReader Reader = new InputStreamReader(new FileInputStream(new File(Stubs, "host.properties")), StandardCharsets.UTF_8))
		{
			Settings.load(Reader);
		}
		Settings.setProperty("Store.File", StoreFile.getAbsolutePath());
		for (String Override : Overrides)
			Settings.setProperty(Override.substring(0, Override.indexOf('=')), Override.substring(Override.indexOf('=') + 1));
		CHostFixture Fixture = new CHostFixture();
		Fixture.StoreFile = StoreFile;
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				Fixture.Host = new CHostFrame(Settings, Stubs);
				Fixture.Host.setVisible(true);
				Fixture.WelvaTo = (CWelvaTo)Fixture.Host.LoadModule("WelvaTo.CWelvaTo");
				Fixture.Tools = (CToolsPanel)Fixture.WelvaTo.ToolsDlg.getContentPane().getComponent(0);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		Fixture.Flush();
		return Fixture;
	}

	void Stop() throws Exception
	{
		Flush();
		SwingUtilities.invokeAndWait(() ->
		{
			for (Window Owned : Host.getOwnedWindows()) Owned.dispose();
			Host.dispose();
		});
	}

	/** Lets the event thread run what was queued, twice over (invokeLater chains). */
	void Flush() throws Exception
	{
		for (int idx = 0; idx < 3; idx++) SwingUtilities.invokeAndWait(() -> { });
	}

	void Edt(Runnable Action) throws Exception
	{
		SwingUtilities.invokeAndWait(Action);
		Flush();
	}

	/** Paints the map now, so the module knows the map's transform. */
	void Paint() throws Exception
	{
		Edt(() -> Host.getMapComponent().paintImmediately(Host.getMapComponent().getBounds()));
	}

	Point2D ToScreen(double X, double Y)
	{
		return ((CMapView)Host.getMapComponent()).GetTransform().transform(new Point2D.Double(X, Y), null);
	}

	void Mouse(int Id, double X, double Y, int Clicks) throws Exception
	{
		Point2D Pos = ToScreen(X, Y);
		Component Map = Host.getMapComponent();
		int Mask = (Id == MouseEvent.MOUSE_DRAGGED || Id == MouseEvent.MOUSE_PRESSED) ? InputEvent.BUTTON1_DOWN_MASK : 0;
		int Button = (Id == MouseEvent.MOUSE_DRAGGED || Id == MouseEvent.MOUSE_MOVED) ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		Edt(() -> Map.dispatchEvent(new MouseEvent(Map, Id, System.currentTimeMillis(), Mask,
			(int)Math.round(Pos.getX()), (int)Math.round(Pos.getY()), Clicks, false, Button)));
	}

	/** A user's click at world X,Y (a double click with Clicks 2). */
	void Click(double X, double Y, int Clicks) throws Exception
	{
		Paint();
		for (int Count = 1; Count <= Clicks; Count++)
		{
			Mouse(MouseEvent.MOUSE_PRESSED, X, Y, Count);
			Mouse(MouseEvent.MOUSE_RELEASED, X, Y, Count);
			Mouse(MouseEvent.MOUSE_CLICKED, X, Y, Count);
		}
	}

	/** Clicks the vertices X,Y,X,Y,... and double clicks the last. */
	void Digitize(double... XY) throws Exception
	{
		for (int idx = 0; idx < XY.length; idx += 2) Click(XY[idx], XY[idx + 1], (idx + 2 < XY.length) ? 1 : 2);
	}

	void Drag(double FromX, double FromY, double ToX, double ToY) throws Exception
	{
		Paint();
		Mouse(MouseEvent.MOUSE_PRESSED, FromX, FromY, 1);
		Mouse(MouseEvent.MOUSE_DRAGGED, (FromX + ToX) / 2, (FromY + ToY) / 2, 0);
		Mouse(MouseEvent.MOUSE_DRAGGED, ToX, ToY, 0);
		Mouse(MouseEvent.MOUSE_RELEASED, ToX, ToY, 1);
	}

	/** Chooses the edit layer in the tools dialog's combo by its text. */
	void ChooseLayer(String Text) throws Exception
	{
		Edt(() ->
		{
			for (int idx = 0; idx < Tools.GetEditLayers().getItemCount(); idx++)
				if (Tools.GetEditLayers().getItemAt(idx).toString().equals(Text)) Tools.GetEditLayers().setSelectedIndex(idx);
		});
	}

	/** Presses a tool toggle as a user does. */
	void Press(javax.swing.AbstractButton Button) throws Exception
	{
		// the panels' timer enables the controls every 120 ms
		Thread.sleep(150);
		for (int idx = 0; idx < 40 && !Button.isEnabled(); idx++) Thread.sleep(50);
		Edt(() -> Button.doClick());
	}

	/** Waits until a worker's result was taken by the panels' timer. */
	void WaitSync() throws Exception
	{
		for (int idx = 0; idx < 200 && Tools.SyncState != null; idx++) Thread.sleep(50);
		Flush();
	}

	static String LastMessage()
	{
		synchronized (Messages) { return Messages.isEmpty() ? null : Messages.get(Messages.size() - 1); }
	}

	/** Waits for a message shown after From earlier messages. */
	static String WaitMessage(int From) throws Exception
	{
		for (int idx = 0; idx < 200; idx++)
		{
			synchronized (Messages) { if (Messages.size() > From) return Messages.get(From); }
			Thread.sleep(50);
		}
		return null;
	}

	static int MessageCount()
	{
		synchronized (Messages) { return Messages.size(); }
	}

	/** Answers modal dialogs as a user would: message and confirm dialogs with Answer, file choosers with ChooserFile. */
	private static synchronized void StartWatcher()
	{
		if (Watcher != null) return;
		Watcher = new Thread(() ->
		{
			while (true)
			{
				try
				{
					Thread.sleep(60);
					for (Window Dialog : Window.getWindows())
					{
						if (!(Dialog instanceof JDialog) || !Dialog.isShowing() || !((JDialog)Dialog).isModal()) continue;
						JOptionPane Pane = Find(((JDialog)Dialog).getContentPane(), JOptionPane.class);
						JFileChooser Chooser = Find(((JDialog)Dialog).getContentPane(), JFileChooser.class);
						if (Pane != null && Handled.add(Pane))
						{
							synchronized (Messages) { Messages.add(String.valueOf(Pane.getMessage())); }
							SwingUtilities.invokeLater(() -> Pane.setValue(Answer));
						}
						else if (Chooser != null && ChooserFile != null && Handled.add(Chooser))
						{
							File Chosen = ChooserFile;
							ChooserFile = null;
							SwingUtilities.invokeLater(() -> { Chooser.setSelectedFile(Chosen); Chooser.approveSelection(); });
						}
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}, "DialogWatcher");
		Watcher.setDaemon(true);
		Watcher.start();
	}

	static <T> T Find(Container Parent, Class<T> Type)
	{
		for (Component Child : Parent.getComponents())
		{
			if (Type.isInstance(Child)) return Type.cast(Child);
			if (Child instanceof Container)
			{
				T Found = Find((Container)Child, Type);
				if (Found != null) return Found;
			}
		}
		return null;
	}
}
