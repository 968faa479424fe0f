/*
 * Drives the timetable viewer MIDlet through MicroEmulator's headless runner, using one app
 * instance that all tests share, and checks screens, lists, cards and stored settings. Tests reach
 * screens by calling commandAction directly with a list selection or a command type, then poll the
 * display until the expected Displayable is current. Each test starts from the main menu. Tests
 * that patch timetable data or settings restore them before they end, so that later tests see the
 * defaults. cards() and painted() read the grid view's state and drawing without a real screen.
 */
package sk.sollaza.me.rozvrhy;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The viewer's jobs, with the MIDlet running in MicroEmulator (headless) and driven by the
 * commands and keys that the phone delivers to it.
 */
public class ViewingAppTest {

	/**
	 * One MIDlet for the whole class, so state left by one test (settings, view, selections)
	 * carries into the next unless that test resets it.
	 */
	static ViewingApp app;

	@BeforeClass
	public static void start() throws Exception {
		// The cast below needs the MIDlet's class to come from the same class loader as the
		// test's, which is why the system class loader is requested.
		Headless.main(new String[] { "--usesystemclassloader", ViewingApp.class.getName() });
		app = (ViewingApp) MIDletBridge.getCurrentMIDlet();
		// The app may show its splash screen first, so this waits until the main menu is current.
		shows(app.mainMenu);
	}

	@Before
	public void mainMenu() {
		// setCurrent may take effect later, so tests that depend on the switch still call shows.
		app.setCurrent(app.mainMenu);
	}

	static Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	/** Waits until the phone shows d. */
	static void shows(Displayable d) throws InterruptedException {
		// Polls for up to 100 × 50 ms = 5 s, and then the assertion fails if d is still not
		// current.
		for (int i = 0; i < 100 && current() != d; i++)
			Thread.sleep(50);
		assertSame(d, current());
	}

	static void command(Displayable d, int type) {
		// A fresh Command carries only the type, and it goes straight to the app's handler without
		// passing through the display's event dispatch.
		app.commandAction(new Command("", type, 1), d);
	}

	/** Picks row i of a list, as the phone's select key does. */
	static void select(List l, int i) {
		// The selection must be set before SELECT_COMMAND, because the handler reads the list's
		// selected index.
		l.setSelectedIndex(i, true);
		app.commandAction(List.SELECT_COMMAND, l);
	}

	/**
	 * Joins the rows with "|"; an empty list gives "".
	 */
	static String rows(List l) {
		String s = "";
		for (int i = 0; i < l.size(); i++)
			s += (i > 0 ? "|" : "") + l.getString(i);
		return s;
	}

	/**
	 * Only StringItem texts are joined, with no separator, so any newlines in the expected strings
	 * come from the items themselves.
	 */
	static String texts(Form f) {
		String s = "";
		for (int i = 0; i < f.size(); i++)
			if (f.get(i) instanceof StringItem)
				s += ((StringItem) f.get(i)).getText();
		return s;
	}

	/** The view's cards, sorted: text, period, day, and the slices s1-s2 of ns. */
	static String cards() {
		ArrayList<String> l = new ArrayList<String>();
		// For example, text INF, x 4, dlzka 2, y 4, s1 0, s2 0, ns 1 gives "INF 4+2,4 0-0/1";
		// dlzka 1 adds nothing after x.
		for (Object o : app.view.karty) {
			PaintKarta pk = (PaintKarta) o;
			l.add(pk.text + " " + pk.x + (pk.dlzka > 1 ? "+" + pk.dlzka : "") + "," + pk.y + " " + pk.s1 + "-" + pk.s2 + "/" + pk.ns);
		}
		// Sorting makes the result independent of the order of karty.
		Collections.sort(l);
		return l.toString();
	}

	static void key(int gameAction) {
		// keyPressed takes device key codes, so the game action is first mapped through the
		// canvas.
		app.view.keyPressed(app.view.getKeyCode(gameAction));
	}

	/** The strings the view paints. */
	static String painted() {
		final ArrayList<String> l = new ArrayList<String>();
		// drawString records each string in paint order; every other overridden call does nothing.
		app.view.paint(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				l.add(s);
			}

			public void setColor(int c) {
			}

			public void setFont(Font f) {
			}

			public void setStrokeStyle(int style) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void drawRect(int x, int y, int w, int h) {
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}

			public void setClip(int x, int y, int w, int h) {
			}
		});
		return l.toString();
	}

	/**
	 * Expected cards of class I.A. Two slots hold two cards side by side, ANJ/FYZ at 2,0 and
	 * SEB/SED at 5,1, each with ns 2 and slices 0-0 and 1-1.
	 */
	static final String TRIEDA_1A = "[ANJ 2,0 0-0/2, FYZ 2,0 1-1/2, INF 4+2,4 0-0/1, MAT 1,1 0-0/1, MAT 3,3 0-0/1, "
			+ "SEB 5,1 0-0/2, SED 5,1 1-1/2, SJL 1,0 0-0/1, SJL 2,2 0-0/1, TSV 3,0 0-0/1]";

	@Test
	public void startShowsSplashThenMainMenu() {
		assertEquals("Rozvrh hodín", app.splashScreen.getTitle());
		assertEquals("Verzia 1.0", texts(app.splashScreen));
		assertEquals("Triedy|Učitelia|Učebne|Žiaci|Nastavenia|O programe", rows(app.mainMenu));
	}

	@Test
	public void classTimetable() throws Exception {
		select(app.mainMenu, 0);
		shows(app.triedy);
		assertEquals("I.A|II.B", rows(app.triedy));
		select(app.triedy, 0);
		shows(app.view);
		assertEquals(TRIEDA_1A, cards());
		// Reads the colour of the first card in karty's own order, not the sorted order.
		assertEquals(0xF0A0A0, ((PaintKarta) app.view.karty.get(0)).farby[0]);
		// Picking another class while the view is showing replaces the cards in place, so no shows
		// call is needed.
		select(app.triedy, 1);
		assertEquals("[ANJ 6,2 0-0/1, MAT 2,4 0-0/1, SJL 1,1 0-0/1, TSV 3,0 0-0/2, TSV 3,2 1-1/2]", cards());
		command(app.view, Command.BACK);
		shows(app.triedy);
		// BACK returns to the class list with the last picked row still selected.
		assertEquals(1, app.triedy.getSelectedIndex());
	}

	/** The data patched so that SEB runs two periods, 4 and 5, on Tuesday, where SED has period 5. */
	@Test
	public void seminarLessonAfterATwoPeriodSeminarTakesTheNextRow() throws Exception {
		Rok rok = app.rok;
		// The loop keeps the last lesson of class 0 whose subject abbreviation is SEB.
		int seb = -1;
		for (int h : rok.getTriedaHodiny(0))
			if (rok.getPredmetSkratka(rok.getHodinaPredmet(h)).equals("SEB"))
				seb = h;
		// Shared data is copied before patching and copied back in finally, so a failing assertion
		// cannot leave the patch in place for other tests.
		byte[] data = rok.data.clone();
		rok.data[rok.hodiny[seb] + 2] = 2;
		rok.data[rok.hodiny[seb] + rok.hodinyKoffset[seb]] = 4;
		try {
			select(app.triedy, 0);
			// The actual card list is the failure message. SED keeps slice 1-1/2 beside the
			// two-period SEB.
			assertTrue(cards(), cards().contains("SEB 4+2,1 0-0/2, SED 5,1 1-1/2"));
		} finally {
			System.arraycopy(data, 0, rok.data, 0, data.length);
		}
	}

	@Test
	public void teacherTimetable() throws Exception {
		select(app.mainMenu, 1);
		shows(app.ucitelia);
		select(app.ucitelia, 1);
		shows(app.view);
		// The teacher's cards are labelled with the class, not the subject.
		assertEquals("[1A 1,1 0-0/1, 1A 2,0 0-0/1, 1A 3,3 0-0/1, 1A 4+2,4 0-0/1, 2B 2,4 0-0/1]", cards());
		command(app.view, Command.BACK);
		shows(app.ucitelia);
		assertEquals(1, app.ucitelia.getSelectedIndex());
	}

	@Test
	public void roomTimetable() throws Exception {
		select(app.mainMenu, 2);
		shows(app.ucebne);
		select(app.ucebne, 1);
		shows(app.view);
		assertEquals("[1A 2,0 0-0/1, 1A 5,1 0-0/1]", cards());
		command(app.view, Command.BACK);
		shows(app.ucebne);
	}

	@Test
	public void studentTimetableShowsOnlyTheStudentsSeminar() throws Exception {
		select(app.mainMenu, 3);
		shows(app.ziaciTriedy);
		assertEquals("I.A", rows(app.ziaciTriedy));
		select(app.ziaciTriedy, 0);
		shows(app.ziaci);
		assertEquals("Ján Novák|Mária Kováčová|Peter Horváth|Zuzana Šťastná", rows(app.ziaci));
		select(app.ziaci, 1);
		shows(app.view);
		// For this student the shared slot 5,1 holds only SED, which takes the whole width
		// (0-0/1). The fourth student gets the full class view again.
		assertEquals(TRIEDA_1A.replace("SEB 5,1 0-0/2, SED 5,1 1-1/2", "SED 5,1 0-0/1"), cards());
		command(app.view, Command.BACK);
		shows(app.ziaci);
		select(app.ziaci, 3);
		assertEquals(TRIEDA_1A, cards());
	}

	@Test
	public void gridKeysMoveScrollAndStepWeeks() throws Exception {
		select(app.triedy, 0);
		RozView v = app.view;
		// Nine presses go past the edges. The cursor stops at kX 1 and kY 0, and further DOWN
		// presses stop at kY 4.
		for (int i = 0; i < 9; i++) {
			key(Canvas.UP);
			key(Canvas.LEFT);
		}
		assertEquals(1, v.kX);
		assertEquals(0, v.kY);
		key(Canvas.DOWN);
		key(Canvas.RIGHT);
		assertEquals(2, v.kX);
		assertEquals(1, v.kY);
		for (int i = 0; i < 9; i++)
			key(Canvas.DOWN);
		assertEquals(4, v.kY);
		assertTrue(painted(), painted().startsWith("[Po, Ut, St, Št, Pi, 1, "));
		// FIRE changes the number painted after the day names from 1 to 2 and changes the cards:
		// INF drops out while SJL 1,0 stays. A second FIRE brings back the full I.A cards.
		key(Canvas.FIRE);
		assertTrue(painted().startsWith("[Po, Ut, St, Št, Pi, 2, "));
		assertFalse(cards().contains("INF"));
		assertTrue(cards().contains("SJL 1,0"));
		key(Canvas.FIRE);
		assertEquals(TRIEDA_1A, cards());
		select(app.triedy, 1);
		key(Canvas.FIRE);
		// After FIRE, class II.B shows SJL at 2,3 instead of 1,1.
		assertTrue(cards().contains("SJL 2,3"));
	}

	@Test
	public void lessonDetails() throws Exception {
		select(app.triedy, 0);
		app.view.kX = 2;
		// The cursor slot holds two lessons, so SCREEN opens the lesson list detailyH before the
		// detail form.
		command(app.view, Command.SCREEN);
		shows(app.detailyH);
		assertEquals("Anglický jazyk|Fyzika", rows(app.detailyH));
		select(app.detailyH, 1);
		shows(app.detaily);
		assertEquals("Fyzika\nIng. Ľubomír Horák\nI.A (2. skupina)\nLaboratórium fyziky\n", texts(app.detaily));
		command(app.detaily, Command.BACK);
		shows(app.detailyH);
		command(app.detailyH, Command.BACK);
		shows(app.view);

		app.view.kX = 4;
		app.view.kY = 4;
		// Slot 4,4 holds only INF, so SCREEN goes straight to the detail form, and BACK returns to
		// the grid without the list.
		command(app.view, Command.SCREEN);
		shows(app.detaily);
		assertEquals("Informatika\nIng. Ľubomír Horák\nPaedDr. Eva Králová\nI.A\nPočítačová učebňa\n", texts(app.detaily));
		command(app.detaily, Command.BACK);
		shows(app.view);
	}

	@Test
	public void seminarStudents() throws Exception {
		select(app.triedy, 0);
		app.view.kX = 5;
		app.view.kY = 1;
		command(app.view, Command.SCREEN);
		select(app.detailyH, 0);
		shows(app.detaily);
		// SCREEN on the seminar's detail form opens its student list: the class name, then the
		// students.
		command(app.detaily, Command.SCREEN);
		shows(app.detailyZiaci);
		assertEquals("I.A\nJán Novák\nPeter Horváth\n", texts(app.detailyZiaci));
		command(app.detailyZiaci, Command.BACK);
		shows(app.detaily);
	}

	@Test
	public void myTimetableIsChosenSavedAndShown() throws Exception {
		select(app.mainMenu, 4);
		select(app.nastavenia, 0);
		shows(app.nastaveniaMojRozvrh);
		assertEquals("? Trieda/Učiteľ", rows(app.nastaveniaMojRozvrh));
		select(app.nastaveniaMojRozvrh, 0);
		assertEquals("Trieda|Učiteľ|Zrušiť", rows(app.nastaveniaMojRozvrh2));
		select(app.nastaveniaMojRozvrh2, 0);
		assertEquals("I.A|II.B", rows(app.nastaveniaMojRozvrh2));
		select(app.nastaveniaMojRozvrh2, 0);
		shows(app.nastaveniaMojRozvrh);
		// Once a class is picked, rows for a student and a group appear, still marked "?".
		assertEquals("I.A|? Žiak|? 1. skupina / 2. skupina", rows(app.nastaveniaMojRozvrh));
		select(app.nastaveniaMojRozvrh, 1);
		select(app.nastaveniaMojRozvrh2, 1);
		select(app.nastaveniaMojRozvrh, 2);
		assertEquals("1. skupina|2. skupina", rows(app.nastaveniaMojRozvrh2));
		select(app.nastaveniaMojRozvrh2, 1);
		assertEquals("I.A|Mária Kováčová|2. skupina", rows(app.nastaveniaMojRozvrh));
		command(app.nastaveniaMojRozvrh, Command.BACK);
		shows(app.nastavenia);

		RecordStore rs = RecordStore.openRecordStore("roz", false);
		// The settings record is compared byte for byte with the record this sequence must write.
		assertArrayEquals(new byte[] { -66, -50, 2, 1, 1, 1, 0, 0, 0, -1, -1, 0, 1, 0, 3, -1, -1, 0, 1, -1, -1 },
				rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()));
		rs.closeRecordStore();
		// The new first row shifts the menu, so row 0 opens "my timetable" and row 5 is Nastavenia
		// below.
		assertEquals("Môj rozvrh|Triedy|Učitelia|Učebne|Žiaci|Nastavenia|O programe", rows(app.mainMenu));
		// The settings are reloaded from the store, so the view below proves that the saved record
		// restores the choice.
		app.loadNastavenia();
		select(app.mainMenu, 0);
		shows(app.view);
		// The second group keeps FYZ alone at 2,0 (0-0/1) and loses ANJ. The student keeps SED
		// only.
		assertEquals("[FYZ 2,0 0-0/1, INF 4+2,4 0-0/1, MAT 1,1 0-0/1, MAT 3,3 0-0/1, SED 5,1 0-0/1, SJL 1,0 0-0/1, "
				+ "SJL 2,2 0-0/1, TSV 3,0 0-0/1]", cards());
		command(app.view, Command.BACK);
		shows(app.mainMenu);

		select(app.mainMenu, 5);
		select(app.nastavenia, 0);
		select(app.nastaveniaMojRozvrh, 0);
		// Zrušiť clears the choice, and the extra main-menu row goes away.
		select(app.nastaveniaMojRozvrh2, 2);
		assertEquals("? Trieda/Učiteľ", rows(app.nastaveniaMojRozvrh));
		command(app.nastaveniaMojRozvrh, Command.BACK);
		assertEquals("Triedy|Učitelia|Učebne|Žiaci|Nastavenia|O programe", rows(app.mainMenu));
	}

	@Test
	public void displaySettingsAreStoredAndRebuildTheGrid() throws Exception {
		select(app.mainMenu, 4);
		shows(app.nastavenia);
		// Defaults.
		assertEquals("Môj rozvrh|Písmo: 2|Písmo hlavičky: 1|150%|150%|+0", rows(app.nastavenia));
		RozView old = app.view;
		select(app.nastavenia, 4);
		assertEquals("100%|150%|200%|250%|300%|400%", rows(app.nastavenia2));
		select(app.nastavenia2, 5);
		shows(app.nastavenia);
		select(app.nastavenia, 1);
		// Option index i becomes "Písmo: i+1" and, in the last row, "+i", as the expected rows
		// below show.
		select(app.nastavenia2, 2);
		select(app.nastavenia, 5);
		select(app.nastavenia2, 3);
		assertEquals("Môj rozvrh|Písmo: 3|Písmo hlavičky: 1|150%|400%|+3", rows(app.nastavenia));
		// Changing a display setting builds a new RozView; the wider columns it has prove that the
		// width setting is used.
		assertNotSame(old, app.view);
		assertTrue(app.view.k_width > old.k_width);
		assertEquals(3, app.view.jas);

		// Clearing and then loading brings the values back from the store: rvSirka 5 is the index
		// of 400% in nastavenia2.
		app.clearNastavenia();
		app.loadNastavenia();
		assertEquals(3, app.rvFont);
		assertEquals(5, app.rvSirka);
		assertEquals(3, app.rvJas);

		select(app.triedy, 0);
		RozView v = app.view;
		for (int i = 0; i < 9; i++)
			key(Canvas.RIGHT);
		assertEquals(6, v.kX);
		assertTrue(v.sX > 1);
		// With wide columns only mX fit, so sX scrolls to keep kX = 6 as the last visible column.
		assertEquals(6, v.sX + v.mX - 1);
		for (int i = 0; i < 9; i++)
			key(Canvas.LEFT);
		assertEquals(1, v.sX);

		// Defaults are stored and the view is rebuilt so that later tests see the standard grid.
		app.clearNastavenia();
		app.saveNastavenia();
		app.createRozView();
	}

	/**
	 * Replaces every record in "roz" with one built from the given values, each cast to byte, then
	 * makes the app reload it.
	 */
	static void record(int... bytes) throws Exception {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		RecordStore rs = RecordStore.openRecordStore("roz", true);
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		while (re.hasNextElement())
			rs.deleteRecord(re.nextRecordId());
		rs.addRecord(b, 0, b.length);
		rs.closeRecordStore();
		app.loadNastavenia();
	}

	@Test
	public void storedSettingsOutOfRangeFallBackToDefaults() throws Exception {
		// A valid record: class 0, student 2, width 5.
		record(-66, -50, 3, 2, 0, 5, 6, 0, 0, -1, -1, 0, 2, 0, 3, -1, -1, 0, 0, -1, -1);
		assertEquals(5, app.rvSirka);
		assertEquals(0, app.mojaTrieda);
		assertEquals(2, app.mojZiak);
		int[][] bad = { { -66, -49, 3, 2, 0, 5, 6, 0, 0, -1, -1, 0, 0, 0, 0 },
				{ -66, -50, 4, 2, 0, 5, 6, 0, 0, -1, -1, 0, 0, 0, 0 },
				{ -66, -50, 3, 2, 0, 6, 6, 0, 0, -1, -1, 0, 0, 0, 0 },
				{ -66, -50, 3, 2, 0, 5, 7, 0, 0, -1, -1, 0, 0, 0, 0 },
				{ -66, -50, 3, 2, 0, 5, 6, 0, 2, -1, -1, 0, 0, 0, 0 },
				{ -66, -50, 3, 2, 0, 5, 6, 0, 0, -1, -1, 0, 4, 0, 3, -1, -1, 0, 0, -1, -1 },
				{ -66, -50, 3, 2, 0, 5, 6, 0, 0, -1, -1, 0, 0, 0, 2, -1, -1, 0, 0 },
				{ -66, -50, 3, 2, 0, 5, 6, 0, 0, -1, -1, 0, 0, 0, 3, -1, -1, 0, 2, -1, -1 },
				{ -66, -50, 3, 2, 0, 5 } };
		// Each row here must make loadNastavenia fall back to the defaults (font 2, width 1, no
		// class) instead of taking part of the record.
		for (int[] r : bad) {
			record(r);
			assertEquals(2, app.rvFont);
			assertEquals(1, app.rvSirka);
			assertEquals(-1, app.mojaTrieda);
		}
		// Stores the defaults so that later tests do not read the last bad record.
		app.clearNastavenia();
		app.saveNastavenia();
	}

	@Test
	public void aboutForm() throws Exception {
		select(app.mainMenu, 5);
		shows(app.about);
		assertEquals("O programe", app.about.getTitle());
		assertEquals("Rozvrh hodín\nPrehliadač rozvrhu hodín vzorovej školy.\nVerzia 1.0", texts(app.about));
		command(app.about, Command.BACK);
		shows(app.mainMenu);
	}

	@AfterClass
	public static void exitLeaves() throws Exception {
		// EXIT comes from the main menu, then the test waits up to 5 s for the bridge to stop
		// reporting this MIDlet.
		command(app.mainMenu, Command.EXIT);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == app; i++)
			Thread.sleep(50);
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}
