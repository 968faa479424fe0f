/*
 * A timetable viewer for mobile phones, built on MIDP screens, with the data and the labels held
 * in a Rok object. startApp loads the strings and shows a splash screen while a second thread
 * waits, then loads the data and the saved settings and builds the view and the browse lists.
 * commandAction sends each command on by checking which screen it came from. Menus keep a string
 * of code characters parallel to their rows, so a selection is switched on by code rather than by
 * row number. Settings are stored as one record in the record store "roz"; changing a display
 * setting rebuilds the RozView.
 */
package sk.sollaza.me.rozvrhy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the command listener for every screen it creates, and as the Runnable for the splash
 * thread started in startApp.
 */
public class ViewingApp extends MIDlet implements CommandListener, Runnable {

	/**
	 * Holds the data and the localized strings; every label comes through s(), which reads from
	 * it.
	 */
	Rok rok;
	/**
	 * Set to true only at the end of startApp; run() polls it before it switches from the splash
	 * screen to the main menu.
	 */
	boolean initialized;
	Form splashScreen;
	RozView view;
	List triedy, ucitelia, ucebne, ziaciTriedy;
	/**
	 * Maps a row of ziaciTriedy to a class index in rok, because classes without students are left
	 * out of that list; only the first ziaciTriedy.size() entries are filled.
	 */
	int[] ziaciTriedyIndex;
	/**
	 * The class chosen in ziaciTriedy, kept so that the later student selection can pass it to the
	 * view together with the student row.
	 */
	int ziaciTrieda;
	List ziaci;
	List mainMenu;
	/**
	 * One code character per row of mainMenu, in row order, so a row can be switched on by code
	 * even though hidden entries shift the row numbers.
	 */
	String mainMenuItems;
	List nastavenia, nastavenia2;
	String nastaveniaItems;
	/**
	 * Remembers which settings row opened nastavenia2, so the value picked there is stored in the
	 * matching field.
	 */
	char nastaveniaItem;
	List nastaveniaMojRozvrh;
	/**
	 * Which row opened nastaveniaMojRozvrh2: '0' for the class/teacher chooser, 'T' or 'U' for the
	 * name lists that follow it, 'Z' for students, or 1000 plus a division index for groups.
	 */
	int nastaveniaMojRozvrhItem;
	/**
	 * Codes for the rows of nastaveniaMojRozvrh, which include characters 1000+d for group rows.
	 */
	String nastaveniaMojRozvrhItems;
	List nastaveniaMojRozvrh2;
	/**
	 * Codes for the chooser rows: 'T' class, 'U' teacher, 'X' clear.
	 */
	String nastaveniaMojRozvrh2Items;
	Form about;
	List detailyH;
	Form detaily, detailyZiaci;
	/**
	 * The lesson currently shown in detaily; its students command reads it.
	 */
	int detailyHodina;
	/**
	 * Cache of icons keyed by name, filled by image().
	 */
	Hashtable images;

	int rvFont; // 1..3 (string resource 23)
	int rvFontHeader; // 1..3 (string resource 24)
	int rvSirka; // 0..n (in velkosti size - 10..40)
	int rvVyska; // 0..n (in velkosti size - 10..40)
	int rvJas; // 0..6 (+0.. +6)
	int mojaTrieda; // -1, or 0..n
	int mojUcitel; // -1, or 0..n
	int mojZiak; // -1, or 0..n
	/**
	 * One entry per division of mojaTrieda, holding the chosen group index or -1 when none is
	 * chosen.
	 */
	int mojeSkupiny[]; // - 1 or 0..n

	/**
	 * Zoom steps; rvSirka and rvVyska index into this table, and zoomText shows a step as its
	 * value times ten, so index 1 gives 15 and "150%".
	 */
	static int velkosti[] = { 10, 15, 20, 25, 30, 40 };

	/**
	 * Only sets up the icon cache, the default settings and an empty Rok; strings and data are
	 * loaded later in startApp.
	 */
	public ViewingApp() {
		images = new Hashtable();
		clearNastavenia();
		rok = new Rok();
	}

	/**
	 * Builds a new form each time it is opened; its BACK command returns to the main menu.
	 */
	void about() {
		about = new Form(s(26));
		about.append(image("roz"));
		about.append(s(1) + "\n");
		about.append(s(2) + "\n");
		about.append(s(25) + " " + s(0));
		addDefaultButtons(about, null);
		setCurrent(about);
	}

	/**
	 * Adds an optional SCREEN command with priority 1 and a BACK command labelled s(12).
	 * commandAction tells the commands apart by type only, so the labels do not affect the
	 * handling.
	 */
	void addDefaultButtons(Screen f, String positive) {
		f.setCommandListener(this);
		if (positive != null) {
			f.addCommand(new Command(positive, Command.SCREEN, 1));
		}
		f.addCommand(new Command(s(12), Command.BACK, 2));
	}

	/**
	 * The exception it throws is caught in loadNastavenia, which then falls back to the defaults.
	 */
	void assert0(boolean cond) {
		if (!cond) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Defaults: medium body font (2), small header font (1), zoom index 1 in both directions
	 * (150%), brightness +0, and no personal timetable.
	 */
	void clearNastavenia() {
		rvFont = 2;
		rvFontHeader = 1;
		rvSirka = 1; // velkosti
		rvVyska = 1; // velkosti
		rvJas = 0;
		mojaTrieda = mojUcitel = mojZiak = -1;
		mojeSkupiny = new int[0];
	}

	/**
	 * The blocks are separate ifs keyed on the identity of d; screens are rebuilt often, so only
	 * the instance currently stored in a field matches. A block that replaces a field does not
	 * trigger a later block, because d still refers to the sender.
	 */
	public void commandAction(Command c, Displayable d) {
		int ct = c.getCommandType();

		//------------------------
		// Main menu
		//------------------------

		if (d == mainMenu) {
			int i = mainMenu.getSelectedIndex();
			if (ct == Command.SCREEN) {
				//
				// Main menu selection
				//
				switch (mainMenuItems.charAt(i)) {
				// Applies the saved class, teacher, groups and student to the view before showing
				// it.
				case 'M':
					view.setMojRozvrh(mojaTrieda, mojUcitel, mojeSkupiny,
							mojZiak);
					setCurrent(view);
					break;
				case 'T':
					setCurrent(triedy);
					break;
				case 'U':
					setCurrent(ucitelia);
					break;
				case 'B':
					setCurrent(ucebne);
					break;
				case 'Z':
					setCurrent(ziaciTriedy);
					break;
				case 'N':
					createNastavenia();
					setCurrent(nastavenia);
					break;
				case 'A':
					about();
					break;
				}
			}
			if (ct == Command.EXIT) {
				exitRequested();
			}
		}

		//------------------------
		// Rozvrh - View
		//------------------------

		if (d == view) {
			// BACK returns to the list the view was opened from, found from whichever of the
			// view's fields is non-negative; a student timetable returns to the student list, and
			// the others reselect their row.
			if (ct == Command.BACK) {
				if (view.mojRozvrh) {
					setCurrent(mainMenu);
				} else if (view.trieda >= 0) {
					if (view.ziak >= 0) {
						setCurrent(ziaci);
					} else {
						triedy.setSelectedIndex(view.trieda, true);
						setCurrent(triedy);
					}
				} else if (view.ucitel >= 0) {
					ucitelia.setSelectedIndex(view.ucitel, true);
					setCurrent(ucitelia);
				} else if (view.ucebna >= 0) {
					ucebne.setSelectedIndex(view.ucebna, true);
					setCurrent(ucebne);
				} else {
					setCurrent(mainMenu);
				}
			}
			if (ct == Command.SCREEN) {
				// Cleared so that BACK from detaily returns straight to the view when there is
				// only one lesson to show.
				detailyH = null;
				// computePodKurzorom fills the parallel arrays kHodiny and kKarty. One entry opens
				// the details directly, several open a chooser whose row i stands for entry i, and
				// none does nothing.
				view.computePodKurzorom();
				int h[] = view.kHodiny;
				int k[] = view.kKarty;
				if (h.length == 1) {
					detaily(h[0], k[0]);
				}
				if (h.length > 1) {
					detailyH = new List(s(13), List.IMPLICIT);
					for (int i = 0; i < h.length; i++) {
						detailyH.append(rok.getPredmetNazov(rok
								.getHodinaPredmet(h[i])), image("predmet"));
					}
					addDefaultButtons(detailyH, s(14));
					setCurrent(detailyH);
				}
			}
		}

		//------------------------
		// Triedy selected
		//------------------------

		if (d == triedy) {
			if (ct == Command.SCREEN) {
				view.setTrieda(triedy.getSelectedIndex());
				Display.getDisplay(this).setCurrent(view);
			}
			if (ct == Command.BACK) {
				setCurrent(mainMenu);
			}
		}

		//------------------------
		// Ucitelia selected
		//------------------------

		if (d == ucitelia) {
			if (ct == Command.SCREEN) {
				view.setUcitel(ucitelia.getSelectedIndex());
				Display.getDisplay(this).setCurrent(view);
			}
			if (ct == Command.BACK) {
				setCurrent(mainMenu);
			}
		}

		//------------------------
		// Ucebne selected
		//------------------------

		if (d == ucebne) {
			if (ct == Command.SCREEN) {
				view.setUcebna(ucebne.getSelectedIndex());
				Display.getDisplay(this).setCurrent(view);
			}
			if (ct == Command.BACK) {
				setCurrent(mainMenu);
			}
		}

		//------------------------
		// Ziaci - Triedy selected
		//------------------------

		if (d == ziaciTriedy) {
			if (ct == Command.SCREEN) {
				// Turns the list row into a class index through the map built in startApp.
				ziaciTrieda = ziaciTriedyIndex[ziaciTriedy.getSelectedIndex()];
				ziaci = new List(s(9) + " - "
						+ rok.getTriedaNazov(ziaciTrieda), List.IMPLICIT);
				for (int is = 0; is < rok.getTriedaNZiakov(ziaciTrieda); is++) {
					String name = rok.getTriedaZiakMeno(ziaciTrieda,is);
					// A name that rok.visible(4, name) rejects is shown in parentheses but can
					// still be picked; row index equals student index, which the ziaci handler
					// relies on.
					if (!rok.visible(4,name)) name="("+name+")";
					ziaci.append(name, image("ziak"));
				}
				addDefaultButtons(ziaci, s(11));
				setCurrent(ziaci);
			}
			if (ct == Command.BACK) {
				setCurrent(mainMenu);
			}
		}

		//------------------------
		// Ziaci (single) Selected
		//------------------------

		if (d == ziaci) {
			if (ct == Command.SCREEN) {
				view.setTriedaZiak(ziaciTrieda, ziaci.getSelectedIndex());
				setCurrent(view);
			}
			if (ct == Command.BACK) {
				setCurrent(ziaciTriedy);
			}
		}

		//------------------------
		// Nastavenia left item
		//------------------------

		if (d == nastavenia) {
			if (ct == Command.SCREEN) {
				nastaveniaItem = nastaveniaItems.charAt(nastavenia
						.getSelectedIndex());
				switch (nastaveniaItem) {

				case 'M':
					createNastaveniaMojRozvrh();
					setCurrent(nastaveniaMojRozvrh);
					break;

				case 'H':
				case 'V':
					nastavenia2 = new List(s(16), List.IMPLICIT);
					// One row per zoom step, with the current width or height step preselected.
					for (int i = 0; i < velkosti.length; i++) {
						nastavenia2.append(zoomText(i), null);
					}
					nastavenia2.setSelectedIndex(nastaveniaItem == 'V' ? rvVyska
							: rvSirka, true);
					addDefaultButtons(nastavenia2, s(14));
					setCurrent(nastavenia2);
					break;

				case 'J':
					nastavenia2 = new List(s(20), List.IMPLICIT);
					// Seven levels, +0 to +6, matching the range that loadNastavenia accepts.
					for (int i = 0; i < 7; i++) {
						nastavenia2.append("+" + i, image("jas"));
					}
					nastavenia2.setSelectedIndex(rvJas, true);
					addDefaultButtons(nastavenia2, s(14));
					setCurrent(nastavenia2);
					break;

				case 'k':
				case 'h':
					nastavenia2 = new List(s(15), List.IMPLICIT);
					nastavenia2.append("1", null);
					nastavenia2.append("2", null);
					nastavenia2.append("3", null);
					// Font sizes are stored as 1 to 3, so the row to preselect is the value minus
					// 1.
					nastavenia2.setSelectedIndex(
							nastaveniaItem == 'k' ? rvFont - 1
									: rvFontHeader - 1, true);
					addDefaultButtons(nastavenia2, s(14));
					setCurrent(nastavenia2);
					break;

				}
			}
			if (ct == Command.BACK) {
				setCurrent(mainMenu);
			}
		}

		//------------------------
		// Nastavenia right item
		//------------------------

		if (d == nastavenia2) {
			if (ct == Command.BACK) {
				setCurrent(nastavenia);
			}
			if (ct == Command.SCREEN) {
				// Font rows are stored as index + 1 (the third row stores 3); zoom and brightness
				// store the row index itself.
				int i = nastavenia2.getSelectedIndex();
				switch (nastaveniaItem) {
				case 'k':
					rvFont = i + 1;
					break;
				case 'h':
					rvFontHeader = i + 1;
					break;
				case 'H':
					rvSirka = i;
					break;
				case 'V':
					rvVyska = i;
					break;
				case 'J':
					rvJas = i;
					break;
				}
				// The view takes fonts and sizes only when it is built, so it is rebuilt here
				// after saving and relabelling.
				saveNastavenia();
				fillNastavenia();
				createRozView();
				setCurrent(nastavenia);
			}
		}

		//------------------------
		// Nastavenia moj rozvrh
		//------------------------

		if (d == nastaveniaMojRozvrh) {
			if (ct == Command.BACK) {
				// The main menu is rebuilt because its 'M' entry depends on mojaTrieda and
				// mojUcitel; the previously selected entry is found again by its code character,
				// since its row number may have moved.
				saveNastavenia();
				// in case rozvrh box part changed, we reconstruct the main
				// menu.
				int oldMMitem = mainMenuItems.charAt(mainMenu.getSelectedIndex());
				createMainMenu();
				int mmi = mainMenuItems.indexOf(oldMMitem);
				if (mmi >= 0) {
					mainMenu.setSelectedIndex(mmi, true);
				}
				setCurrent(nastavenia);
			}
			if (ct == Command.SCREEN) {
				int i = nastaveniaMojRozvrh.getSelectedIndex();
				switch (nastaveniaMojRozvrhItems.charAt(i)) {

				// The chooser offers class and teacher only when they are visible, and always
				// offers 'X' to clear the choice.
				case '0':
					nastaveniaMojRozvrh2 = new List(s(17), List.IMPLICIT);
					nastaveniaMojRozvrh2Items = "";
					if (rok.visible(1)) {
						nastaveniaMojRozvrh2.append(s(4), image("trieda"));
						nastaveniaMojRozvrh2Items += "T"; // Trieda
					}
					if (rok.visible(2)) {
						nastaveniaMojRozvrh2.append(s(6), image("ucitel"));
						nastaveniaMojRozvrh2Items += "U"; // Ucitel
					}
					nastaveniaMojRozvrh2.append(s(18), null);
					nastaveniaMojRozvrh2Items += "X";
					addDefaultButtons(nastaveniaMojRozvrh2, s(14));
					nastaveniaMojRozvrhItem = '0';
					setCurrent(nastaveniaMojRozvrh2);
					break;

				// Lists the students of mojaTrieda; the row index is the student index stored in
				// mojZiak.
				case 'Z':
					nastaveniaMojRozvrh2 = new List(s(17) + " - " + s(10),
							List.IMPLICIT);
					for (int is = 0; is < rok.getTriedaNZiakov(mojaTrieda); is++) {
						String name = rok.getTriedaZiakMeno(mojaTrieda, is);
						if (!rok.visible(4, name))
							name = "(" + name + ")";
						nastaveniaMojRozvrh2.append(name, image("ziak"));
					}
					addDefaultButtons(nastaveniaMojRozvrh2, s(14));
					nastaveniaMojRozvrhItem = 'Z';
					setCurrent(nastaveniaMojRozvrh2);
					break;

				default: // skupiny
					// The code character minus 1000 gives the division: character 1002 means
					// division 2.
					int delenie = nastaveniaMojRozvrhItems.charAt(i) - 1000;
					nastaveniaMojRozvrh2 = new List(s(17) + " - " + s(19),
							List.IMPLICIT);
					for (int s = 0; s < rok.getTriedaDelenieSkupin(mojaTrieda,
							delenie); s++) {
						nastaveniaMojRozvrh2.append(rok.getTriedaSkupinaNazov(
								mojaTrieda, delenie, s), image("ziak"));
					}
					addDefaultButtons(nastaveniaMojRozvrh2, s(14));
					// Stored as 1000 + division so the selection handler can get the division
					// back.
					nastaveniaMojRozvrhItem = 1000 + delenie;
					setCurrent(nastaveniaMojRozvrh2);
					break;

				}
			}
		}

		//------------------------
		// Nastavenia moj rozvrh - vyber
		//------------------------

		if (d == nastaveniaMojRozvrh2) {
			if (ct == Command.BACK) {
				setCurrent(nastaveniaMojRozvrh);
			}
			if (ct == Command.SCREEN) {
				int si = nastaveniaMojRozvrh2.getSelectedIndex();
				switch (nastaveniaMojRozvrhItem) {
				case '0':
					switch (nastaveniaMojRozvrh2Items.charAt(si)) {
					// Replaces the chooser with a list of all classes; when there are no classes
					// nothing happens and the chooser stays on screen.
					case 'T':
						if (rok.getNTried() > 0) {
							nastaveniaMojRozvrh2 = new List(s(17) + " - " + s(4),
									List.IMPLICIT);
							for (int i = 0; i < rok.getNTried(); i++) {
								String name = rok.getTriedaNazov(i);
								if (!rok.visible(1, name))
									name = "(" + name + ")";
								nastaveniaMojRozvrh2.append(name, image("trieda"));
							}
							nastaveniaMojRozvrhItem = 'T';
							addDefaultButtons(nastaveniaMojRozvrh2, s(14));
							setCurrent(nastaveniaMojRozvrh2);
						}
						break;
					case 'X':
						// Clearing class and teacher removes the personal timetable entry from the
						// main menu once it is rebuilt on BACK.
						mojaTrieda = mojUcitel = -1;
						createNastaveniaMojRozvrh();
						setCurrent(nastaveniaMojRozvrh);
						break;
					case 'U':
						if (rok.getNUcitelov() > 0) {
							nastaveniaMojRozvrh2 = new List(s(17) + " - " + s(6),
									List.IMPLICIT);
							for (int i = 0; i < rok.getNUcitelov(); i++) {
								String name = rok.getUcitelNazov(i);
								if (!rok.visible(2, name))
									name = "(" + name + ")";
								nastaveniaMojRozvrh2.append(name, image("ucitel"));
							}
							nastaveniaMojRozvrhItem = 'U';
							addDefaultButtons(nastaveniaMojRozvrh2, s(14));
							setCurrent(nastaveniaMojRozvrh2);
						}
						break;
					}
					break;
				case 'T':
					// Choosing a class clears teacher and student, and sizes mojeSkupiny to the
					// class's division count with every group unset (-1).
					mojaTrieda = si;
					mojUcitel = mojZiak = -1;
					mojeSkupiny = new int[rok.getTriedaNDeleni(mojaTrieda)];
					for (int i = 0; i < mojeSkupiny.length; i++) {
						mojeSkupiny[i] = -1;
					}
					createNastaveniaMojRozvrh();
					setCurrent(nastaveniaMojRozvrh);
					break;
				case 'U':
					mojUcitel = si;
					mojaTrieda = -1;
					createNastaveniaMojRozvrh();
					setCurrent(nastaveniaMojRozvrh);
					break;
				case 'Z':
					mojZiak = si;
					// Only the student row is relabelled in place, found by its 'Z' code, instead
					// of rebuilding the whole list.
					nastaveniaMojRozvrh.set(nastaveniaMojRozvrhItems.indexOf('Z'), rok.getTriedaZiakMeno(mojaTrieda,mojZiak), image("ziak"));
					setCurrent(nastaveniaMojRozvrh);
					break;
				default: // skupiny
					// Recovers the division from the stored code, records the group and relabels
					// the row whose code is that same character.
					int delenie = nastaveniaMojRozvrhItem - 1000;
					mojeSkupiny[delenie] = si;
					nastaveniaMojRozvrh.set(nastaveniaMojRozvrhItems
							.indexOf(nastaveniaMojRozvrhItem), rok
							.getTriedaSkupinaNazov(mojaTrieda, delenie,
									mojeSkupiny[delenie]), image("ziak"));
					setCurrent(nastaveniaMojRozvrh);
					break;

				}
			}
		}

		//------------------------
		// Detaily - Hodiny
		//------------------------

		if (d == detailyH) {
			if (ct == Command.BACK) {
				setCurrent(view);
			}
			if (ct == Command.SCREEN) {
				int i = detailyH.getSelectedIndex();
				// Row i of detailyH was built from entry i of the view's arrays, so the same index
				// picks the lesson and card.
				detaily(view.kHodiny[i], view.kKarty[i]);
			}
		}

		//------------------------
		// Detaily
		//------------------------

		if (d == detaily) {

			if (ct == Command.BACK) {
				// Goes back to the lesson chooser if one was shown, otherwise to the view.
				if (detailyH != null) {
					setCurrent(detailyH);
				} else {
					setCurrent(view);
				}
			}

			if (ct == Command.SCREEN) {
				int h = detailyHodina;
				detailyZiaci = new Form(s(9));
				// For each class whose division for this lesson is its seminar division, lists the
				// students whose seminar group bit is set in the lesson's group mask; students
				// with group -1 are skipped.
				int t[] = rok.getHodinaTriedy(h);
				for (int i = 0; i < t.length; i++) {
					int trieda = t[i];
					int delenie = rok.getHodinaDelenieVTriede(h, trieda);
					if (delenie == rok.getTriedaSeminaroveDelenie(trieda)) {
						detailyZiaci.append(image("trieda"));
						detailyZiaci
						.append(rok.getTriedaNazov(trieda) + "\n");
						int skupiny = rok.getHodinaSkupinyVTriede(h, trieda);
						for (int z = 0; z < rok.getTriedaNZiakov(trieda); z++) {
							int skupina = rok.getTriedaZiakSeminarovaSkupina(
									trieda, z);
							if (skupina >= 0 && rok.getBit(skupiny, skupina)) {
								detailyZiaci.append(rok.getTriedaZiakMeno(
										trieda, z)
										+ "\n");
							}
						}
					}
				}
				addDefaultButtons(detailyZiaci, null);
				setCurrent(detailyZiaci);

			}

		}

		//------------------------
		// Detaily - Ziaci
		//------------------------

		if (d == detailyZiaci) {
			if (ct == Command.BACK) {
				setCurrent(detaily);

			}
		}

		//------------------------
		// About
		//------------------------

		if (d == about) {
			if (ct == Command.BACK) {
				setCurrent(mainMenu);
			}
		}

	}

	/**
	 * The 'M' entry appears only when a class or teacher is set; the browse entries appear only
	 * when rok has such items and marks them visible; settings and about are always present. With
	 * no personal timetable and only classes and teachers, the codes are "TUNA".
	 */
	void createMainMenu() {
		mainMenu = new List(s(1), List.IMPLICIT);
		StringBuffer sb = new StringBuffer();
		if (mojaTrieda >= 0 || mojUcitel >= 0) {
			mainMenu.append(s(17), image("roz"));
			sb.append('M');
		}
		if (rok.getNTried() > 0 && rok.visible(1)) {
			mainMenu.append(s(3), image("trieda"));
			sb.append('T');
		}
		if (rok.getNUcitelov() > 0 && rok.visible(2)) {
			mainMenu.append(s(5), image("ucitel"));
			sb.append('U');
		}
		if (rok.getNUcebni() > 0 && rok.visible(3)) {
			mainMenu.append(s(7), image("ucebna"));
			sb.append('B');
		}
		if (rok.suZiaci() && rok.visible(4)) {
			mainMenu.append(s(9), image("ziak"));
			sb.append('Z');
		}
		mainMenu.append(s(20), image("nastavenia"));
		sb.append('N');
		mainMenu.append(s(26), null);
		sb.append('A');

		mainMenuItems = sb.toString();
		mainMenu.setCommandListener(this);
		mainMenu.addCommand(new Command(s(14), Command.SCREEN, 1));
		mainMenu.addCommand(new Command(s(21), Command.EXIT, 2));
	}

	/**
	 * The rows after the first start empty and are labelled by fillNastavenia, which needs
	 * nastaveniaItems ("MkhVHJ") to be set first.
	 */
	void createNastavenia() {
		nastavenia = new List(s(20), List.IMPLICIT);
		StringBuffer sb = new StringBuffer();
		nastavenia.append(s(17), image("roz"));
		sb.append('M');
		nastavenia.append("", image("font"));
		sb.append('k');
		nastavenia.append("", image("font"));
		sb.append('h');
		nastavenia.append("", image("zoomv"));
		sb.append('V');
		nastavenia.append("", image("zoomh"));
		sb.append('H');
		nastavenia.append("", image("jas"));
		sb.append('J');
		nastaveniaItems = sb.toString();
		addDefaultButtons(nastavenia, s(14));
		fillNastavenia();
	}

	/**
	 * Code '0' is used for the placeholder, the chosen class or the chosen teacher, and all of
	 * them open the chooser. A student row appears only if the class has students. Group rows
	 * appear only for divisions with more than one group that are not the seminar division; until
	 * a group is chosen they read "? first / second", with " / ..." added when there are more than
	 * two. Codes 1000+d cannot clash with '0' or 'Z'.
	 */
	void createNastaveniaMojRozvrh() {
		nastaveniaMojRozvrh = new List(s(17), List.IMPLICIT);
		StringBuffer sb = new StringBuffer();
		String q = "? ";
		if (mojaTrieda < 0 && mojUcitel < 0) {
			sb.append('0');
			nastaveniaMojRozvrh.append(q + s(4) + "/" + s(6), image("roz"));
		}
		if (mojaTrieda >= 0) {
			nastaveniaMojRozvrh.append(rok.getTriedaNazov(mojaTrieda), image("trieda"));
			sb.append('0');
			if (rok.getTriedaNZiakov(mojaTrieda) > 0) {
				String s = q + s(10);
				if (mojZiak >= 0) {
					s = rok.getTriedaZiakMeno(mojaTrieda, mojZiak);
				}
				nastaveniaMojRozvrh.append(s, image("ziak"));
				sb.append('Z');
			}
			for (int d = 0; d < rok.getTriedaNDeleni(mojaTrieda); d++) {
				int ns = rok.getTriedaDelenieSkupin(mojaTrieda, d);
				if (ns > 1 && d != rok.getTriedaSeminaroveDelenie(mojaTrieda)) {
					int ss = mojeSkupiny[d];
					String s;
					if (ss >= 0) {
						s = rok
								.getTriedaSkupinaNazov(mojaTrieda, d, ss);
					} else {
						s = q + rok.getTriedaSkupinaNazov(mojaTrieda, d, 0)
								+ " / "
								+ rok
								.getTriedaSkupinaNazov(mojaTrieda, d, 1);
						if (ns > 2) {
							s += " / ...";
						}
					}
					nastaveniaMojRozvrh.append(s, image("ziak"));
					// item code 1000 + index of delenie
					sb.append((char) (1000 + d));
				}
			}
		}
		if (mojUcitel >= 0) {
			nastaveniaMojRozvrh.append(rok.getUcitelNazov(mojUcitel), image("ucitel"));
			sb.append('0');
		}
		nastaveniaMojRozvrhItems = sb.toString();
		addDefaultButtons(nastaveniaMojRozvrh, s(22));
	}

	/**
	 * Builds a fresh view from the current font and zoom settings; colours depend on whether the
	 * display is monochrome, on its colour count and on the brightness level.
	 */
	void createRozView() {
		view = new RozView(rok, font(rvFont), font(rvFontHeader),
				velkosti[rvSirka], velkosti[rvVyska]);

		Display d = Display.getDisplay(this);
		view.initColors(!d.isColor(), d.numColors(), rvJas);

		view.setCommandListener(this);
		view.addCommand(new Command(s(13), Command.SCREEN, 1));
		view.addCommand(new Command(s(12), Command.BACK, 2));
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Shows subject, teachers, classes with their groups, and rooms for lesson h on card k; the
	 * students command is added only when some class has the lesson in its seminar division.
	 */
	void detaily(int h, int k) {

		//
		// info about one hodina - predmet, ucitelia, triedy skupiny, ucebne
		//

		detailyHodina = h;
		detaily = new Form(s(13));
		boolean seminar = false;

		int predmet = rok.getHodinaPredmet(h);
		detaily.append(image("predmet"));
		detaily.append(rok.getPredmetNazov(predmet) + "\n");

		int ucitelia[] = rok.getHodinaUcitelia(h);
		for (int i = 0; i < ucitelia.length; i++) {
			detaily.append(image("ucitel"));
			detaily.append(rok.getUcitelNazov(ucitelia[i]) + "\n");
		}

		int t[] = rok.getHodinaTriedy(h);
		for (int i = 0; i < t.length; i++) {
			detaily.append(image("trieda"));
			int trieda = t[i];
			String str = rok.getTriedaNazov(trieda);
			int delenie = rok.getHodinaDelenieVTriede(h, trieda);
			int seminaroveDelenie = rok.getTriedaSeminaroveDelenie(trieda);
			if (delenie == seminaroveDelenie) {
				seminar = true;
			}
			// skupiny is a bit mask of groups; if bits 0 and 2 are set, the names of groups 0 and
			// 2 follow the class name in parentheses, separated by a comma.
			if (delenie > 0 && delenie != seminaroveDelenie) {
				int skupiny = rok.getHodinaSkupinyVTriede(h, trieda);
				boolean first = true;
				for (int s = 0; s < rok.getTriedaDelenieSkupin(trieda, delenie); s++) {
					if (rok.getBit(skupiny, s)) {
						if (first) {
							str += " (";
							first = false;
						} else {
							str += ", ";
						}
						str += rok.getTriedaSkupinaNazov(trieda, delenie, s);
					}
				}
				str += ")";
			}
			detaily.append(str + "\n");
		}

		// Negative room entries are skipped.
		int ucebne[] = rok.getKartaUcebne(h, k);
		for (int i = 0; i < ucebne.length; i++) {
			if (ucebne[i] >= 0) {
				detaily.append(image("ucebna"));
				detaily.append(rok.getUcebnaNazov(ucebne[i]) + "\n");
			}
		}

		addDefaultButtons(detaily, null);
		if (seminar) {
			detaily.addCommand(new Command(s(9), Command.SCREEN, 1));
		}
		setCurrent(detaily);

	}

	void exitRequested() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Rewrites the value labels while keeping each row's icon; the 'M' row reaches the default
	 * case and is left as it is.
	 */
	void fillNastavenia() {
		for (int i = 0; i < nastaveniaItems.length(); i++) {
			String s = "";
			switch (nastaveniaItems.charAt(i)) {
			case 'H':
				s = zoomText(rvSirka);
				break;
			case 'V':
				s = zoomText(rvVyska);
				break;
			case 'k':
				s = s(23) + ": " + rvFont;
				break;
			case 'h':
				s = s(24) + ": " + rvFontHeader;
				break;
			case 'J':
				s = "+" + rvJas;
				break;
			default:
				continue;
			}
			nastavenia.set(i, s, nastavenia.getImage(i));
		}
	}

	/**
	 * 1 gives small and 2 medium; any other value gives large.
	 */
	Font font(int size) {
		return Font
				.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, (size == 1 ? Font.SIZE_SMALL
						: size == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
	}

	/**
	 * Each icon is loaded from /icons/<name>.png once and then served from the cache. On
	 * IOException it returns null, which is not cached, so the next call tries again.
	 */
	Image image(String name) {

		try {
			Image i = (Image) images.get(name);
			if (i != null) {
				return i;
			}
			String path = "/icons/" + name + ".png";
			i = Image.createImage(path);
			images.put(name, i);
			return i;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the first record: two fixed marker bytes, five setting bytes (height comes before
	 * width), three shorts, a count, then that many group shorts, in the same order saveNastavenia
	 * writes them. Any failed check or read error resets to the defaults, and an empty store
	 * leaves them unchanged. It must run after rok.loadData, since the checks use the data counts.
	 */
	void loadNastavenia() {
		clearNastavenia();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("roz", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, true);
			if (re.hasNextElement()) {
				byte[] r = re.nextRecord();
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(r));
				assert0(dis.readByte() == -66);
				assert0(dis.readByte() == -50);

				rvFont = dis.readByte();
				assert0(rvFont >= 1 && rvFont<=3);

				rvFontHeader = dis.readByte();
				assert0(rvFontHeader >= 1 && rvFontHeader<=3);

				rvVyska = dis.readByte();
				assert0(rvVyska >= 0 && rvVyska < velkosti.length);

				rvSirka = dis.readByte();
				assert0(rvSirka >= 0 && rvSirka < velkosti.length);

				rvJas = dis.readByte();
				assert0(rvJas >= 0 && rvJas < 7);

				mojaTrieda = dis.readShort();
				// Only upper bounds are checked, so -1 for "none" passes.
				assert0(mojaTrieda < rok.getNTried());
				mojUcitel = dis.readShort();
				assert0(mojUcitel < rok.getNUcitelov());
				mojZiak = dis.readShort();

				mojeSkupiny = new int[dis.readShort()];
				for (int i = 0; i < mojeSkupiny.length; i++) {
					mojeSkupiny[i] = dis.readShort();
				}
				if (mojaTrieda >= 0) {
					assert0(mojZiak < rok.getTriedaNZiakov(mojaTrieda));
					assert0(mojeSkupiny.length == rok
							.getTriedaNDeleni(mojaTrieda));
					for (int i = 0; i < mojeSkupiny.length; i++) {
						assert0(mojeSkupiny[i] < rok
								.getTriedaDelenieSkupin(mojaTrieda, i));
					}
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			clearNastavenia();
			// a failed check skips the close above
			if (rs != null) try { rs.closeRecordStore(); } catch (Exception e2) {}
		}
	}

	void log(String str) {
		System.out.println(str);
	}

	protected void pauseApp() {
	}

	/**
	 * Keeps the splash screen up for at least 2 seconds, then polls every 100 ms until startApp
	 * has finished building the main menu.
	 */
	public void run() {
		// Display splash screen for at least 2 seconds
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		while (!initialized) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		setCurrent(mainMenu);
	}

	String s(int i) {
		return rok.getString(i);
	}

	/**
	 * Deletes every record and writes one new one, so the store never holds more than one settings
	 * record; errors are printed and otherwise ignored.
	 */
	void saveNastavenia() {
		try {
			RecordStore rs = RecordStore.openRecordStore("roz", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, true);
			while (re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(-66);
			dos.writeByte(-50);
			dos.writeByte(rvFont);
			dos.writeByte(rvFontHeader);
			dos.writeByte(rvVyska);
			dos.writeByte(rvSirka);
			dos.writeByte(rvJas);
			dos.writeShort(mojaTrieda);
			dos.writeShort(mojUcitel);
			dos.writeShort(mojZiak);
			// The count is written first so that loadNastavenia can size the array before reading
			// the entries.
			dos.writeShort(mojeSkupiny.length);
			for (int i = 0; i < mojeSkupiny.length; i++) {
				dos.writeShort(mojeSkupiny[i]);
			}
			byte[] r = bos.toByteArray();
			rs.addRecord(r, 0, r.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setCurrent(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	/**
	 * The order matters: strings come first because s() labels the splash screen; the splash
	 * thread starts before loadData so the splash stays visible during loading; settings are
	 * loaded after the data they are checked against; the view needs the settings; and initialized
	 * is set last, which releases the splash thread.
	 */
	protected void startApp() throws MIDletStateChangeException {

		rok.loadStrings();

		// Display splash screen and start a thread
		splashScreen = new Form(s(1));
		splashScreen.append(image("roz"));
		splashScreen.append(s(25) + " " + s(0));
		setCurrent(splashScreen);
		new Thread(this).start();

		rok.loadData();

		loadNastavenia();

		createRozView();

		triedy = new List(s(3), List.IMPLICIT);
		for (int i = 0; i < rok.getNTried(); i++) {
			String name = rok.getTriedaNazov(i);
			if (!rok.visible(1,name)) name = "("+name+")";
			triedy.append(name, image("trieda"));
		}
		addDefaultButtons(triedy, s(11));

		ucitelia = new List(s(5), List.IMPLICIT);
		for (int i = 0; i < rok.getNUcitelov(); i++) {
			String name = rok.getUcitelNazov(i);
			if (!rok.visible(2,name)) name = "("+name+")";
			ucitelia.append(name, image("ucitel"));
		}
		addDefaultButtons(ucitelia, s(11));

		ucebne = new List(s(7), List.IMPLICIT);
		for (int i = 0; i < rok.getNUcebni(); i++) {
			String name = rok.getUcebnaNazov(i);
			if (!rok.visible(3,name)) name = "("+name+")";
			ucebne.append(name, image("ucebna"));
		}
		addDefaultButtons(ucebne, s(11));

		ziaciTriedy = new List(s(9), List.IMPLICIT);
		// Sized for every class, but only the rows actually appended are filled.
		ziaciTriedyIndex = new int[rok.getNTried()];
		for (int i = 0; i < rok.getNTried(); i++) {
			if (rok.getTriedaNZiakov(i) > 0) {
				// size() read before append equals the row index the new item gets.
				ziaciTriedyIndex[ziaciTriedy.size()] = i;
				ziaciTriedy.append(rok.getTriedaNazov(i), image("trieda"));
			}
		}
		addDefaultButtons(ziaciTriedy, s(14));

		createMainMenu();

		initialized = true;

	}

	/**
	 * Index 2 gives 20 * 10, shown as "200%".
	 */
	String zoomText(int index) {
		return (velkosti[index] * 10) + "%";
	}

}
