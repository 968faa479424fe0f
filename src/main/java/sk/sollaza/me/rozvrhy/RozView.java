/*
 * Draws a scrollable timetable grid on a Canvas, with days as rows and periods hOd..hDo as
 * columns, and moves a cursor over it. Each setter calls clear(), stores an index and rebuilds the
 * karty list of PaintKarta cards from rok for the current week and term. paint then draws headers,
 * cards and the cursor from that list. Card positions are kept in grid units (x = period, y = day,
 * slice s1..s2 of ns) and turned into pixels only while painting, using the cell sizes fixed in
 * the constructor and the scroll offset sX,sY. keyPressed moves the cursor, cycles week and term
 * (refilling cards) and scrolls so the cursor stays visible.
 */
package sk.sollaza.me.rozvrhy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RozView extends Canvas {


	/* konfiguracia vzhladu */
	int cPozadie=0xe0e0e0;  // pozadie
	int cCiary=0xc0c0c0;	// ciary
	int cKurzor1=0;			// kurzor- vystupny obrys
	int cKurzor2=0;			// kurzor- vnutorny obrys
	
	int cDni=0;				// dni
	int cHodiny=0;			// hodiny	
	int cTextNaKarte = 0;
	int cCyklus = 0x606060;
	
	boolean showCardLines=false;  // iba v b + w
	boolean showCardColors=true;  // iba v b + w
	
	/**
	 * Pixel size of the day-label column and the period-label row; the constructor replaces these
	 * from the header font height.
	 */
	int h_width=15,h_height=10;
	/**
	 * Pixel size of one grid cell (one period on one day); the constructor derives it from the
	 * normal font height scaled by sirka and vyska in tenths.
	 */
	int k_width=15,k_height=10;
	int ndni;
	
	/**
	 * Number of whole cells that fit right of and below the headers; keyPressed scrolls with them.
	 */
	int mX,mY;
	
	
	Font fontHeader;
	Font font [] = new Font[2]; // normalny a small
	int fontH [] = new int[2]; 	// vyska normalneho a
								// 'small' fontu
	
	int sX,sY;	  // offset
	/**
	 * Inclusive range of period numbers; columns, cursor x and card x all use these numbers, not
	 * zero-based indices.
	 */
	int hOd,hDo;  // hodiny useku
	/**
	 * Cursor cell as period number and day index; keyPressed keeps it in hOd..hDo and 0..ndni-1.
	 */
	int kX,kY;    // kurzor
	
	/**
	 * Parallel arrays filled by computePodKurzorom: entry i gives the hodina and karta of one card
	 * under the cursor.
	 */
	public int [] kHodiny;  // hodiny na ktorych je kurzor
	public int [] kKarty;   // vsetky karty na ktorych je kurzor

	/**
	 * Week and term passed to rok.isKartaDWT when cards are built.
	 */
	int selTyzden=0,selTerm=0;
	Rok rok;

	
	public int jas=0;

	/* Typ rozvrhu: trieda(t),resp. skupina v triede, ucitel(u), seminarovaSkupina(s) */
	int trieda = -1;
	/**
	 * Each index is -1 when unused; clear() resets them all, and setMojRozvrh may set trieda and
	 * ucitel together.
	 */
	int ucitel = -1;
	int ucebna = -1;
	int ziak = -1;
	int ziakSeminarovaSkupina = -1;
	
	/**
	 * Group filter for the selected trieda, indexed by division: -1 shows all groups, otherwise
	 * only that group. fillKartyTrieda indexes it by each lesson's division, so it must be sized
	 * by getTriedaNDeleni before trieda cards are built, as the setters do.
	 */
	int [] mojeSkupiny = new int [0];
	boolean mojRozvrh;

	
	
	
	Vector karty = new  Vector();

	
	
	
	/**
	 * Example: a header font 12 px high gives h_height 14 and h_width 12*15/10+2 = 20; a normal
	 * font 12 px high with vyska 15 gives k_height 12*15/10+2 = 20.
	 */
	public RozView(Rok r,Font f,Font header,int sirka,int vyska) {
		int h;
		rok=r;
		ndni = rok.getNDni();
		hOd=rok.getHodinyOd();
		hDo=rok.getHodinyDo();
		sX=hOd;sY=0;
		kX=sX;kY=sY;
		
		fontHeader=header;
		h=fontHeader.getHeight();	
		h_height=h+2; // +2=padding
		h_width=h*15/10+2;
		
		font[0]=f;  // normalny font
		fontH[0]=font[0].getHeight();
		font[1]=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL); // small font
		fontH[1]=font[1].getHeight();
		
		h=fontH[0];
		k_height=h*vyska/10+2; 
		k_width=h*sirka/10+2;
		
		
		// Example: a canvas 176 px wide with h_width 20 and k_width 26 gives mX = (176-1-20)/26 =
		// 5. Both values are computed only here.
		mX=(getWidth()-1-h_width)/k_width;
		mY=(getHeight()-1-h_height)/k_height;
	}
	

	
	void clear() {
		ucitel=-1;ucebna=-1;trieda=-1;ziak=-1;ziakSeminarovaSkupina=-1;
		mojRozvrh=false;
	}

	/**
	 * Collects the cards on row kY whose span x..x+dlzka-1 contains kX, keeping them in ascending
	 * prvaSkupina order by inserting each before the first entry whose prvaSkupina is equal or
	 * larger.
	 */
	void computePodKurzorom() {
		Vector res = new Vector();
		for (int i=0;i<karty.size();i++) {
			PaintKarta pk = (PaintKarta)karty.elementAt(i);
			int x=pk.x;
			int y=pk.y;
			int dlzka=pk.dlzka;
			if ((y==kY)&&(x+dlzka>kX)&&(x<=kX)) {
				int hodina=pk.hodina;
				boolean found=false;
				int j=0;
				// A card is dropped when an entry with the same hodina is among those scanned,
				// including the one the scan stops at.
				for (j=0;j<res.size();j++) {
					PaintKarta pk2=(PaintKarta)res.elementAt(j);
					if (pk2.hodina==hodina) found=true;
					if (pk2.prvaSkupina>=pk.prvaSkupina) { break; }
				}
				
				if (!found) {
					res.insertElementAt(pk,j);
				}	
			}
		
		}
		int rp=res.size();
		kHodiny=new int[rp];
		kKarty=new int[rp];
		for (int i=0;i<res.size();i++) {
			PaintKarta pk = (PaintKarta)res.elementAt(i);
			kHodiny[i]=pk.hodina;
			kKarty[i]=pk.karta;
		}
	}


	/**
	 * Each fill method empties karty first, so the last one that runs decides the contents;
	 * spocitajSeminarY then sizes seminar rows over the result.
	 */
	void fillKarty() {
		karty.removeAllElements();
		if (trieda>=0)  fillKartyTrieda();
		if (ucitel>=0)  fillKartyUcitel();
		if (ucebna>=0)  fillKartyUcebna();
		spocitajSeminarY();
	}
	
	void fillKartyTrieda() {
		karty.removeAllElements();
		// Leaves karty empty when rok.visible rejects this trieda's name; fillKartyUcitel and
		// fillKartyUcebna make the same check with 2 and 3.
		if (!rok.visible(1,rok.getTriedaNazov(trieda))) return;
		int [] hodiny = rok.getTriedaHodiny(trieda);
		for (int i=0;i<hodiny.length;i++) {
			int h=hodiny[i];
			int dlzka=rok.getHodinaDlzka(h);
			int predmet=rok.getHodinaPredmet(h);
			String predmetSkratka = rok.getPredmetSkratka(predmet);
			int [] ucitelia = rok.getHodinaUcitelia(h);
			int [] c=new int [ucitelia.length];
			for (int k=0;k<ucitelia.length;k++) c[k]=rok.getUcitelFarba(ucitelia[k]);
			
			int delenie=rok.getHodinaDelenieVTriede(h,trieda);
			// A lesson is a seminar when its division in this trieda is the trieda's seminar
			// division; such cards are laid out by free row, not by group bits.
			boolean seminaroveDelenie = (delenie==rok.getTriedaSeminaroveDelenie(trieda));
			int nskupin=rok.getTriedaDelenieSkupin(trieda,delenie);
			int skupinyBits=rok.getHodinaSkupinyVTriede(h,trieda);
			
			int ms=mojeSkupiny[delenie];   // moja skupina v delenie
			// With a group chosen for this division, lessons whose skupinyBits lack it are skipped
			// and the rest are drawn full height.
			if (ms>=0) {
				if (!rok.getBit(skupinyBits,ms)) continue;
				nskupin=1;
			}

			PaintKarta pk = new PaintKarta();
			pk.hodina=h;
			pk.dlzka=dlzka;
			pk.farby=c;
			pk.text=predmetSkratka;
			pk.prvaSkupina=-1;
			pk.seminar=seminaroveDelenie;
			pk.ns=nskupin;
			int nk=rok.getHodinaKariet(h);
			// Each karta j starts at period x and appears on every day y for which isKartaDWT
			// holds in the current week and term.
			for (int j=0;j<nk;j++) {
				int x=rok.getKartaHodina(h,j);
				for (int y=0;y<rok.ndni;y++) {
					if (rok.isKartaDWT(h,j,y,selTyzden,selTerm)) {
						if (!seminaroveDelenie) {
							// kazdy suvisly usek skupin sa vykresli ako samostatna karta
							int s1=0;  // prva vykresluvana (vizualna) skupina
							int s2=0;  // posledna vykresluvana (vizualna)
							boolean lastbit=false;
							// The scan runs one step past the last group with a false sentinel, so
							// a run that reaches the last group is closed too. Example: nskupin 4
							// with bits 0, 1 and 3 set gives a card for groups 0..1 (closed at
							// k=2) and one for 3..3 (closed at k=4). With nskupin 1 the bit is
							// taken as set, giving one full-height card.
							for (int k=0;k<=nskupin;k++) {
								boolean bit;
								if (k<nskupin) {
									if (nskupin==1) bit=true; else bit=rok.getBit(skupinyBits,k);
								} else bit=false;
								if (bit) {
									// prvaSkupina is assigned only while still negative, so it
									// records the first set group.
									if (pk.prvaSkupina<0) pk.prvaSkupina=k;
									if (!lastbit) s1=k; 
								}
								else {
									if (lastbit) {
										pk=pk.clone0();
										pk.x=x;pk.y=y;pk.karta=j;
										pk.s1=s1;pk.s2=k-1;
										karty.addElement(pk);
									}
								}
								lastbit=bit;
							}
						} else {
							// najst 'volny riadok' (prvaSkupina) do seminaroveho delenia
							pk=pk.clone0();
							pk.x = x;
							pk.y = y;
							pk.karta=j;
							// Takes the lowest row not yet used by an overlapping seminar card
							// that day; spocitajSeminarY later turns rows into vertical slices.
							pk.prvaSkupina=volnySeminarRiadok(x,y,dlzka);
							karty.addElement(pk);
						}
					}
				}
			}
		}
	}
	

	void fillKartyUcebna() {
		karty.removeAllElements();
		if (!rok.visible(3,rok.getUcebnaNazov(ucebna))) return;
		int [] hodiny = rok.getUcebnaHodiny(ucebna);
		for (int i=0;i<hodiny.length;i++) {
			int h=hodiny[i];
			int dlzka=rok.getHodinaDlzka(h);

			int [] ucitelia = rok.getHodinaUcitelia(h);
			int [] c=new int [ucitelia.length];
			for (int k=0;k<ucitelia.length;k++) c[k]=rok.getUcitelFarba(ucitelia[k]);
			
			String triedyString="";
			int [] triedy = rok.getHodinaTriedy(h);
			for (int k=0;k<triedy.length;k++) if (k==0) triedyString=rok.getTriedaSkratka(triedy[k]); else triedyString+=" "+rok.getTriedaSkratka(triedy[k]);
			
			int nk=rok.getHodinaKariet(h);
			// Only cards that rok places in this ucebna are shown; the text is the lesson's class
			// abbreviations joined by single spaces.
			for (int j=0;j<nk;j++) if (rok.jeKartaVUcebni(h,j,ucebna)) {
				int x=rok.getKartaHodina(h,j);
				for (int y=0;y<rok.ndni;y++) {
					if (rok.isKartaDWT(h,j,y,selTyzden,selTerm)) {
						PaintKarta pk = new PaintKarta();
						pk.hodina=h;
						pk.dlzka=dlzka;
						pk.farby=c;
						pk.text=triedyString;
						// Cards here always fill the whole cell height: one slice of one.
						pk.ns=1;pk.s1=0;pk.s2=0;
						pk=pk.clone0();
						pk.x=x;pk.y=y;pk.karta=j;
						karty.addElement(pk);
					}
				}
			}
		}
	}
	
	/**
	 * Like fillKartyUcebna but over the ucitel's lessons with no room filter; setUcitel calls it
	 * directly, so spocitajSeminarY does not run after it.
	 */
	void fillKartyUcitel() {
		karty.removeAllElements();
		if (!rok.visible(2,rok.getUcitelNazov(ucitel))) return;
		int [] hodiny = rok.getUcitelHodiny(ucitel);
		for (int i=0;i<hodiny.length;i++) {
			int h=hodiny[i];
			int dlzka=rok.getHodinaDlzka(h);
			
			int [] ucitelia = rok.getHodinaUcitelia(h);
			int [] c=new int [ucitelia.length];
			for (int k=0;k<ucitelia.length;k++) c[k]=rok.getUcitelFarba(ucitelia[k]);
			String triedyString="";

			int [] triedy = rok.getHodinaTriedy(h);
			for (int k=0;k<triedy.length;k++) if (k==0) triedyString=rok.getTriedaSkratka(triedy[k]); else triedyString+=" "+rok.getTriedaSkratka(triedy[k]);
			
			PaintKarta pk = new PaintKarta();
			pk.hodina=h;
			pk.dlzka=dlzka;
			pk.farby=c;
			pk.text=triedyString;
			pk.ns=1;pk.s1=0;pk.s2=0;

			
			
			int nk=rok.getHodinaKariet(h);
			for (int j=0;j<nk;j++) {
				int x=rok.getKartaHodina(h,j);
				for (int y=0;y<rok.ndni;y++) {
					if (rok.isKartaDWT(h,j,y,selTyzden,selTerm)) {
						pk=pk.clone0();
						pk.x=x;pk.y=y;pk.karta=j;
						
						karty.addElement(pk);
					}
				}
			}
		}
	}
	
	/**
	 * Only black-and-white displays change the palette: below 16 colours everything becomes black
	 * on white and card colours are off, and every bw display gets lines between cards. jas is
	 * stored either way.
	 */
	void initColors(boolean bw, int ncolors, int jas) {
		this.jas=jas;
		if (bw) {
			if (ncolors<16) {
				
				cPozadie=0xffffff;
				cCiary=0x0;
				cKurzor1=0x0;
				cKurzor2=0xffffff;
				
				
				cDni=0x0;
				cHodiny=0x0;				
				cTextNaKarte = 0x0;
				cCyklus = 0x0;
				
				showCardColors=false;
			}
			
			showCardLines=true;
		}
		
	}
	
	/**
	 * Moves each channel toward white by jas eighths of its distance; the mask clears at least the
	 * low three bits of each byte so the shift cannot carry them into the next lower channel. jas
	 * 0 returns c unchanged; black with jas 4 gives c1 = 0x1d1f1f, c2 = 0x8b8383 and the result
	 * 0x747c7c.
	 */
	int jas(int c) {
		c&=0xffffff;
		int c0 = (0xffffff-c);
		int c1 = (c0&0xe8f8f8)>>3;
		int c2 = (c0-jas*c1);		
		return 0xffffff-c2;
	}
	
	/**
	 * A stored seminar card on day y counts as overlapping when its periods and the new card's
	 * periods x..x+dlzka-1 share one.
	 */
	boolean jeObsadenySeminarRiadok(int x, int y, int dlzka, int riadok) {
		for (int i=karty.size()-1;i>=0;i--) {
			PaintKarta pk = (PaintKarta)karty.elementAt(i);
			// seminar musi byt true, lebo riadok1, riadok2, riadokN vo fillKartyTrieda je v nskupine != rovnake!!!
			if ((pk.seminar)&&(pk.y==y)&&((pk.x+pk.dlzka)>x)&&(pk.x<(x+dlzka))) {
				if (pk.prvaSkupina==riadok) return true;
			}
		}
		return false;
	}
	
	
	public void keyPressed(int key) {
		int oX=kX;
		int oY=kY;
		int oTyzden=selTyzden;
		int oTerm=selTerm;
		switch(getGameAction(key)) {
		case Canvas.LEFT: if (kX>hOd) kX--;break;
		case Canvas.RIGHT: if (kX<hDo) kX++;break;
		case Canvas.DOWN: if (kY+1<ndni) kY++;break;
		case Canvas.UP: if (kY>0) kY--;break;
		case Canvas.FIRE:
			// dalsi tyzden, resp. term
			selTyzden++;
			if (selTyzden>=rok.ntyzdnov) {
				selTerm=(selTerm+1)%rok.ntermov;
				selTyzden=selTyzden%rok.ntyzdnov;
			}
			// Cards depend on week and term, so they are rebuilt before repainting.
			fillKarty();
			break;
		default: 
			break;
		}
		
		// Scrolls just enough to keep kX in sX..sX+mX-1 and kY in sY..sY+mY-1; e.g. mX 5, sX 1 and
		// kX moving to 6 set sX to 2. Nothing repaints when no key changed state.
		if ((oX!=kX)||(oY!=kY)||(oTyzden!=selTyzden) || (oTerm!=selTerm)) {
			if (kX>=sX+mX) sX=kX-mX+1;
			if (kY>=sY+mY) sY=kY-mY+1;
			if (kX<sX) sX=kX;
			if (kY<sY) sY=kY;	
			repaint();
		}
		
	}

		
	/**
	 * Fills a trapezoid one pixel row at a time: the top row spans x00..x01 at y0, and the edges
	 * move linearly toward x10..x11, stopping one row above y1. Nothing is drawn unless y1 is
	 * below y0.
	 */
	void lichobeznik(Graphics g, int x00, int x01, int y0, int x10, int x11, int y1) {
		int x0,x1;
		int dx0=x10-x00;
		int dx1=x11-x01;
		int dy=y1-y0;
		if (dy<=0) return;
		for (int i=0;i<dy;i++) {
			x0=x00+dx0*i/dy;
			x1=x01+dx1*i/dy;
			g.fillRect(x0,y0+i,x1-x0,1);
		}
	}

	
	void log(String s) {
		System.out.println(s);
	}
	

	/**
	 * Draws in layers, each over the last: background, grid, day labels, cycle label, period
	 * numbers, cards, then the cursor. Grid lines run to column hDo even past the screen edge.
	 */
	protected void paint(Graphics g) {
		g.setColor(cPozadie);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(cCiary);
		g.drawRect(h_width,0,k_width*(hDo-sX+1),h_height);
		g.drawRect(0,h_height,h_width,k_height*(ndni-sY));
		for (int i=sY+1;i<=ndni;i++) g.drawLine(0,h_height+k_height*(i-sY),h_width+k_width*(hDo-sX+1),h_height+k_height*(i-sY));
		for (int i=sX+1;i<=hDo+1;i++) g.drawLine(h_width+k_width*(i-sX),0,h_width+k_width*(i-sX),h_height+k_height*(ndni-sY));
			g.setFont(fontHeader);
		int fh=fontHeader.getHeight();
		g.setColor(cDni);
		for (int i=sY;i<ndni;i++) {
			g.drawString(rok.getDenSkratka(i,2),h_width/2+1,h_height+k_height*(i-sY)+k_height-1-(k_height-fh)/2,Graphics.BOTTOM|Graphics.HCENTER);
		}
		
		// The corner cell shows term/week, 1-based, for each part that has more than one value: 2
		// terms and 3 weeks at term 0, week 1 show 1/2, and with one term only the week number is
		// shown.
		String cyklus=null;
		if (rok.ntermov>1) cyklus=(selTerm+1)+"";
		if (rok.ntyzdnov>1) {
			if (cyklus==null) cyklus=""; else cyklus+="/";
			cyklus+=(selTyzden+1);
		}
		if (cyklus!=null) {
			g.setColor(cCyklus);
			g.drawString(cyklus,h_width/2+1,h_height-1,Graphics.BOTTOM|Graphics.HCENTER);
		}
		
		g.setColor(cHodiny);
		for (int i=sX;i<=hDo;i++) {
			g.drawString(i+"",h_width+k_width*(i-sX)+k_width/2+1,h_height-1,Graphics.BOTTOM|Graphics.HCENTER);
		}

		// karty !!
		paintKarty(g);
		
		// The same rectangle is drawn solid in cKurzor1 and then dotted in cKurzor2; the stroke is
		// reset to SOLID afterwards.
		int x=h_width+(kX-sX)*k_width,y=h_height+(kY-sY)*k_height;
		g.setColor(cKurzor1);
		g.drawRect(x,y,k_width,k_height);
		g.setStrokeStyle(Graphics.DOTTED);
		g.setColor(cKurzor2);
		g.drawRect(x,y,k_width,k_height);
		g.setStrokeStyle(Graphics.SOLID);

	}

	
	/**
	 * With several colours the box is split into l slanted bands: band i runs from i to i+1 on top
	 * and from i-1 to i at the bottom, in steps of w/(l-1), with the outer edges clamped. Example:
	 * with l 2, band 0 is the upper-left triangle and band 1 the lower-right.
	 */
	void paintFarby(Graphics g, int [] c,int x, int y, int w, int h) {
		int x0,x1;
		
		int l=c.length;
		if (!showCardColors) l=0;
		if (l>1) {
			x0=x;x1=x0+w;
			int y0=y,y1=y0+h;
			for (int i=0;i<l;i++) {
				g.setColor(jas(c[i]));
				int x00,x01,x10,x11;
				if (i==0) x00=x0; else x00=x0+i*w/(l-1);
				if (i==0) x10=x0; else x10=x0+(i-1)*w/(l-1);
				if (i==l-1) x01=x1; else x01=x0+(i+1)*w/(l-1);
				if (i==l-1) x11=x1; else x11=x0+i*w/(l-1);
				lichobeznik(g,x00,x01,y0,x10,x11,y1);
			}
		}
		else {
			// One colour fills flat; no colours, or colours turned off, give white.
			if (l==1) 
				g.setColor(jas(c[0])); 
			else 
				g.setColor(0xffffff);
			
			g.fillRect(x,y,w,h);
		}
		if (showCardLines) {
			g.setColor(cCiary);
			g.drawLine(x,y-1,x+w,y-1);
			g.drawLine(x,y+h-1,x+w,y+h-1);
		}
		
	}
	

	
	/**
	 * Uses the normal font unless yh is below its height, and draws nothing if even the small font
	 * does not fit. A card scrolled partly off the left is cut to the first visible column before
	 * the box is computed.
	 */
	void paintKartaText(Graphics g, String s,int x,int dlzka, int y1, int y2, int yh) {
		int ft=0; // use normal font
		if (yh<fontH[ft]) ft=1;  // availabe height too small
		if (yh>=fontH[ft]) {
			if (x<sX){
				dlzka-=sX-x;
				x=sX;
				if (dlzka<=0) return;
			}
			int ox=h_width+k_width*(x-sX)+1;  // posuv x+1
			int ow=k_width*dlzka-1;
			g.setColor(cTextNaKarte);				
			boolean needsClip=false;

			// Text too wide in the normal font is retried in the small font; if still too wide it
			// is shortened one character at a time until it plus .. fits (keeping at least one
			// character) and drawn left-aligned under a clip. Text that starts in the small font
			// is not shortened.
			if (font[ft].stringWidth(s)>ow) {			
				if (ft==0) {
					ft=1; // use small font
					needsClip=font[ft].stringWidth(s)>ow;
					if (needsClip) {
						int bbw = font[ft].stringWidth("..");						
						while(s.length()>1) {
							s=s.substring(0,s.length()-1);
							if (font[ft].stringWidth(s)+bbw<=ow) break;
						}
						s+="..";
					}
				}
			}
			g.setFont(font[ft]);
			
			if (needsClip) {
				g.setClip(ox, y1, ow, y2-y1);
				int oh = y2-y1;
				g.drawString(s,ox, y2-(oh-fontH[ft])/2,Graphics.LEFT|Graphics.BOTTOM);
				g.setClip(0,0,30000,30000);
			} else g.drawString(s,ox+ow/2,y2-(y2-y1-fontH[ft])/2,Graphics.BOTTOM|Graphics.HCENTER);
		}		
	}
	

	void paintKarty(Graphics g) {
		int kh=k_height;
		if (!showCardLines) kh--; // zniz vysku o 1px v nie b/w rozvrhoch
		for (int i=0;i<karty.size();i++) {
			PaintKarta pk = (PaintKarta)karty.elementAt(i);
			int x=pk.x;
			int y=pk.y;
			int dlzka=pk.dlzka;
			// vypln kartu alebo nie...
			if ((y>=0)&&(((x+dlzka)>sX) && (y>=sY)) && (((sX+mX)>=x) && ((sY+mY)>=y))) {
				int ox=h_width+k_width*(x-sX)+1;  // posuv x+1
				int oy=h_height+k_height*(y-sY)+1;  // posuv y+1
				int ow=k_width*dlzka-1;
				
				int s1=pk.s1;
				int s2=pk.s2;
				int ns=pk.ns;
				
				// Slices s1..s2 of ns share kh. Example: kh 19, ns 3 and s1 = s2 = 1 give y1 =
				// oy+6 and y2 = oy+12.
				int y1=oy+s1*kh/ns;
				int y2=oy+(s2+1)*kh/ns;

				// vykresli pozadie karty
				if (x<sX) {
					ox=h_width+1;
					ow-=(sX-x)*k_width;
				}
				paintFarby(g,pk.farby,ox,y1,ow,y2-y1);
				paintKartaText(g,pk.text,x,dlzka,y1,y2,(s2-s1+1)*k_height/ns+1);
			}	
		}

	}
	
	
	/**
	 * Writes into the caller's mojeSkupiny array: its seminar-division entry becomes -1 or, when a
	 * student is given, that student's seminar group.
	 */
	void setMojRozvrh(int mojaTrieda, int mojUcitel, int [] mojeSkupiny, int mojZiak) {
		clear();
		mojRozvrh=true;
		trieda=mojaTrieda;
		ucitel=mojUcitel;
		this.mojeSkupiny = mojeSkupiny;
		ziak=mojZiak;
		
		if (trieda>=0) {
			int seminaroveDelenie = rok.getTriedaSeminaroveDelenie(trieda);
			if (seminaroveDelenie>=0) {
				mojeSkupiny[seminaroveDelenie]=-1;
				if (ziak>=0) {
					ziakSeminarovaSkupina = rok.getTriedaZiakSeminarovaSkupina(trieda,ziak);
					mojeSkupiny[seminaroveDelenie]=ziakSeminarovaSkupina;
				}
			}
		}
		fillKarty();
	}
	
	void setTrieda(int t) {
		clear();
		trieda=t;
		mojeSkupiny = new int[rok.getTriedaNDeleni(trieda)];
		// Every division starts at -1, so all groups of the trieda are shown.
		for (int i=0;i<mojeSkupiny.length;i++) mojeSkupiny[i]=-1;
		fillKarty();
	}
	
	void setTriedaZiak(int t, int z) {
		clear();
		trieda=t;
		ziak=z;
		ziakSeminarovaSkupina = rok.getTriedaZiakSeminarovaSkupina(trieda,ziak);
		int seminaroveDelenie = rok.getTriedaSeminaroveDelenie(trieda);
		mojeSkupiny = new int[rok.getTriedaNDeleni(trieda)];
		for (int i=0;i<mojeSkupiny.length;i++) mojeSkupiny[i]=-1;
		// Only the seminar division is narrowed to the student's group; the other divisions show
		// all groups.
		if (seminaroveDelenie>=0) {
			mojeSkupiny[seminaroveDelenie]=ziakSeminarovaSkupina;
		}
		fillKarty();
	}
	
	void setUcebna(int i) {
		clear();
		ucebna=i;
		fillKarty();
	}
	
	void setUcitel(int i) {
		clear();
		ucitel=i;
		fillKartyUcitel();
	}
	
	
	// spocitaj seminarovy riadok a pocet riadkov pre seminarove karty v kazdom prekryvajucom sa useku dna
	void spocitajSeminarY() {
		// For each day, sweeps from hOd and grows the span x1..x2 over every seminar card chained
		// by overlap, restarting the scan whenever a card extends x2. Each card in the span gets
		// ns = highest prvaSkupina + 1 and s1 = s2 = its row; e.g. overlapping rows 0 and 2 give
		// ns 3, and the row-2 card takes the bottom third. Without seminar cards a span is one
		// period.
		for (int y=0;y<ndni;y++) {
			int x1=hOd;
			int x2=x1;
			while(x1<=hDo) {
				x2=x1;
				/* najdi vsetky karty v seminarovom riadku x1..x2, y */
				int maxPrvaSkupina=0;
				for (int i=0;i<karty.size();i++) {
					PaintKarta pk = (PaintKarta)karty.elementAt(i);
					// seminar musi byt true, lebo riadok1, riadok2, riadokN vo fillKartyTrieda je v nskupine != rovnake!!!
					if ((pk.seminar)&&(pk.y==y)&&((pk.x+pk.dlzka)>x1)&&(pk.x<=x2)) {
						if (pk.prvaSkupina>maxPrvaSkupina) maxPrvaSkupina=pk.prvaSkupina;
						int x3=pk.x+pk.dlzka-1;
						if (x3>x2) {x2=x3;i=-1;} // restart ... nutne najst vsetko
					}
				}
				int n = maxPrvaSkupina+1;
				for (int i=0;i<karty.size();i++) {
					PaintKarta pk = (PaintKarta)karty.elementAt(i);
					// seminar musi byt true, lebo riadok1, riadok2, riadokN vo fillKartyTrieda je v nskupine != rovnake!!!
					if ((pk.seminar)&&(pk.y==y)&&((pk.x+pk.dlzka)>x1)&&(pk.x<=x2)) {
						int s=pk.prvaSkupina;
						pk.s1=s;pk.s2=s;pk.ns=n;
					}
				}
				x1=x2+1;
			}
			
		}
	}
	
	/**
	 * Probes upward from row 0; with rows 0 and 1 taken it returns 2. Only cards already in karty
	 * count, so earlier lessons get lower rows.
	 */
	int volnySeminarRiadok(int x, int y, int dlzka) {
		int riadok=0;
		while(jeObsadenySeminarRiadok(x,y,dlzka,riadok)) { riadok++; }
		return riadok;
	}
}
