/*
 * Loads one binary resource into a byte array and answers every query by reading fixed offsets in
 * it, so the predmety, triedy, ucebne, ucitelia and hodiny records are never turned into objects.
 * The constructor fills data and the display filter. loadStrings has to run before loadData and
 * before any getString call, because both read the strings table. loadData reads the header and
 * the five record-offset tables, and for each hodiny record it works out where that record's
 * variable-length parts begin. The getters add those offsets to reach the fields.
 */
package sk.sollaza.me.rozvrhy;

import java.io.DataInputStream;

public class Rok {
	byte[] data;
	/**
	 * Offset in data of each string's 2-byte length prefix, indexed by string number; filled by
	 * loadStrings.
	 */
	int[] strings;

	int hOd,hDo,ndni,ntyzdnov,ntermov;
	String[] denNazov;
	/**
	 * filter zobrazenia pre jednotlive casti:
	 * "-" - nic sa nezobrazi, "*" - zobrazi sa vsetko,
	 * inak sa zobrazi len polozka s danym nazvom
	 */
	String filter[]={"*","*","*","*","*"};
	
	/**
	 * Only "-" hides a part; any other filter value, including a single name, counts as visible
	 * here.
	 */
	boolean visible(int part) {
		return !filter[part].equals("-");
	}
	/**
	 * Returns true for "*"; otherwise it is true only on an exact, case-sensitive name match.
	 */
	boolean visible(int part,String name) {
		if (filter[part].equals("-")) return false;
		if (filter[part].equals("*")) return true;
		return filter[part].equals(name);
	}

	int[] predmety,ucitelia,triedy;
	short[][] triedyDeleniaSkupin;
	int[] ucebne,hodiny;
	short[] hodinyUoffset,hodinyKoffset,hodinyToffset;
	
	/**
	 * Decode buffer shared by every getString call; it is replaced by one twice the needed length
	 * when a string does not fit.
	 */
	char[] pstr = new char[20];	
	
	boolean hasBit(int p,int bit) {
		// % binds tighter than << and << tighter than &, so bits are numbered low-first within
		// each byte: bit 10 tests mask 4 in byte p+1.
		if ((1<<bit%8 & data[p+bit/8])!=0) return true;
		return false;
	}
	int getByte(int i) {
		return data[i]&255;
	}
	
	public Rok() {
		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/data/data.txt"));
			int dlzka = is.readInt();
			System.gc();
			test();
			data = new byte[dlzka];
			// Reading starts at index 4 so that indexes in data equal positions in the resource,
			// whose first four bytes hold the length just read; data[0..3] stay zero.
			for (int pos=4;pos<data.length;) {
				pos+=is.read(data,pos,data.length-pos);
			}
			is.close();
			loadFilter();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	private void test() {}
	/**
	 * Header at offset 4 holds the string count as a short, then the int offset of the first
	 * string. Each string is a 2-byte length plus that many bytes, so the next one starts length+2
	 * further on.
	 */
	void loadStrings() {
		int p=4;
		strings = new int[getShort(p)];
		p+=2;
		int q=getInt(p);
		p+=4;
		for (int i=0;i<strings.length;i++) {
			strings[i]=q;
			q+=getShort(q)+2;
		}
	}
	
	void log(String s) {
		System.out.println(s);
	}
	
	void loadData() {
		int p=4;			
		p+=6; // preskocime hlavicku tabulky retazcov
		// Five single-byte header values follow, then ndni short string indexes for the day names.
		hOd = getByte(p++);
		hDo = getByte(p++);
		ndni = getByte(p++);
		ntyzdnov = getByte(p++);
		ntermov = getByte(p++);
		denNazov = new String[ndni];
		for (int i=0;i<ndni;i++) {
			denNazov[i]=getString(getShort(p));
			p+=2;
		}
		// Each table below is a short count and an int offset of that many int record offsets,
		// read in the fixed order predmety, triedy, ucebne, ucitelia, hodiny.
		predmety = new int[getShort(p)];
		p+=2;
		int q=getInt(p);
		p+=4;
		readInts(q,predmety);
		triedy = new int[getShort(p)];
		p+=2;
		q=getInt(p);
		p+=4;
		readInts(q,triedy);
		triedyDeleniaSkupin=new short[triedy.length][];
		// For each class, short +4 gives the number of divisions and int +6 points at their record
		// offsets; the first short of each division record is its group count, later used to size
		// group bit fields.
		for (int i=0;i<triedy.length;i++) {
			q=triedy[i];
			int nd=getShort(q+4);
			triedyDeleniaSkupin[i]=new short[nd];
			q=getInt(q+6);
			for (int j=0;j<nd;j++) {
				triedyDeleniaSkupin[i][j]=(short)getShort(getInt(q));
				q+=4;
			}
		}
		ucebne = new int[getShort(p)];
		p+=2;
		q=getInt(p);
		p+=4;
		readInts(q,ucebne);
		ucitelia = new int[getShort(p)];
		p+=2;
		q=getInt(p);
		p+=4;
		readInts(q,ucitelia);
		hodiny = new int[getShort(p)];
		p+=2;
		q=getInt(p);
		p+=4;
		readInts(q,hodiny);
		hodinyUoffset = new short[hodiny.length];
		hodinyKoffset = new short[hodiny.length];
		hodinyToffset = new short[hodiny.length];
		// A hodiny record has 10 header bytes, then 2 bytes per teacher, then 13 plus 2 per
		// classroom bytes per card, then the class entries. With 2 teachers and 3 cards of 1
		// classroom each, K is 10+4=14 and T is 14+15*3=59.
		for (int i=0;i<hodiny.length;i++) {
			q=hodiny[i];
			hodinyUoffset[i]=0+5*2;
			hodinyKoffset[i]=(short)(hodinyUoffset[i]+2*getShort(q+4));
			hodinyToffset[i]=(short)(hodinyKoffset[i]+(5*2+3+2*getShort(q+8))*getByte(q+3));
		}
	}
	
	void loadFilter() {
		DataInputStream is = null;
		try {
			// If the filter resource is missing or short, the read ends in a caught exception;
			// entries not yet read keep "*", and the stream is closed there.
			is = new DataInputStream(getClass().getResourceAsStream("/data/filter.txt"));
			for (int i=0;i<filter.length;i++) {
				String s=is.readUTF();
				if (s!=null) filter[i]=s;
			}
			is.close();
		}catch (Exception e) {
			if (is != null) try { is.close(); } catch (Exception e2) {}
		}
	}
	
	void readInts(int q,int[] pole) {
		for (int i=0;i<pole.length;i++) {
			pole[i]=getInt(q);
			q+=4;
		}
	}

	// dekodovanie retazca v modifikovanom UTF-8
	String getString(int i) {
		int p=strings[i];
		int utflen = getShort(p);
		p+=2;
	    if(pstr.length < utflen){
	      pstr = new char[utflen*2];
	    }
	    char[] chararr = pstr;
	    int char2, char3;
	    int count = 0;
	    int strlen = 0;
	    while(count<utflen) {
	      // Only 1-, 2- and 3-byte forms are decoded. The 2-byte form takes 5 bits from the lead
	      // byte and 6 from the next, so C3 A1 yields U+00E1.
	      int c = data[p+count]&255;
	      switch (c >> 4) {
	      		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
	      			count++;
	      			chararr[strlen++]=(char)c;
	      			break;
	      		case 12: case 13:
	      			count+=2;
	      			char2 = data[p+count-1];
	      			chararr[strlen++]=(char)(((c & 0x1F) << 6) | (char2 & 0x3F));
	      			break;
	      		case 14:
	      			count+=3;
	      			char2 = data[p+count-2];
	      			char3 = data[p+count-1];
	      			chararr[strlen++]=(char)(((c & 0x0F) << 12) |
	      					((char2 & 0x3F) << 6)  |
	      					((char3 & 0x3F) << 0));
	      			break;
	      	}
		}  
		// The characters are copied out of pstr, so the next call can reuse the buffer.
		return new String(pstr,0,strlen);
	}

	int getInt(int i) {
		// Big-endian signed 32-bit value; the top byte is left unmasked so its sign carries.
		return (data[i]<<24)|((data[i+1]&255)<<16)|((data[i+2]&255)<<8)|(data[i+3]&255);
	}
	
	int getShort(int i) {
		// Big-endian 16 bits, sign-extended by the cast: bytes FF FE give -2.
		return (short)(((data[i]&255)<<8)|(data[i+1]&255));
	}
	
	public String getDenSkratka(int i,int pismen) {

		String s=getDenNazov(i);
		// ak je nazov kratsi, vratime ho cely
		int l=s.length();
		if (l<=pismen) return s;
		// nazvy, ktore nekoncia na cislo, len orezeme
		if (!Character.isDigit(s.charAt(l-1)))
			return s.substring(0,pismen);
		// skratka nazvov, ktore koncia na cislo. 
		// Ak je nazov "utorok1", da sa okresat na "utor1"
		String r;
		// For "streda12" with pismen 4, the last two characters are digits, so r is "12" and the
		// result is "st"+"12", giving "st12".
		if (pismen>1 && l>=2 && Character.isDigit(s.charAt(l-2)))
			r=s.substring(l-2);
		else
			r=s.substring(l-1);
		return s.substring(0,pismen-r.length())+r;
	}

	/**
	 * Walks the class entries from offset T. Each entry is a short class index, a byte division
	 * index and a bit field of (groups+7)/8 bytes, so 10 groups skip 2 bytes. Returns the division
	 * for class t, or -1 when the record lists no such class.
	 */
	public int getHodinaDelenieVTriede(int h,int t) {
		int p=hodiny[h];
		int q=p+hodinyToffset[h];
		for (int nt=getShort(p+6);nt>0;nt--) {
			int t0=getShort(q);
			q+=2;
			int d0=getByte(q);
			q++;
			if (t0==t) return d0;
			q+=(triedyDeleniaSkupin[t0][d0]+7)/8;
		}
		return -1;
	}
	
	public int getHodinaDlzka(int h) {
		int p=hodiny[h];
		return getByte(p+2);
	}
	
	public int getHodinaKariet(int h) {
		int p=hodiny[h];
		return getByte(p+3);
	}
	
	public int getHodinaPredmet(int h) {
		int p=hodiny[h];
		return getShort(p);
	}

	public int getHodinaSkupinyVTriede(int h,int t) {
		int p=hodiny[h];
		int q=p+hodinyToffset[h];
		for (int nt=getShort(p+6);nt>0;nt--) { 
			int t0=getShort(q);
			q+=2;
			int d0=getByte(q);
			q++;
			// Returns the offset of that class's group bit field, which getBit can read with a
			// group index.
			if (t0==t) return q;
			q+=(triedyDeleniaSkupin[t0][d0]+7)/8;
		}
		return -1;
	}

	public int[] getHodinaTriedy(int h) {
		int p=hodiny[h];
		int q=p+hodinyToffset[h];
		int nt=getShort(p+6);
		int[] ts=new int[nt];
		for (int i=0;i<nt;i++) {
			int t0=getShort(q);
			q+=2;
			int d0=getByte(q);
			q++;
			q+=(triedyDeleniaSkupin[t0][d0]+7)/8;
			ts[i]=t0;
		}
		return ts;
	}

	public int[] getHodinaUcitelia(int h) {
		int p=hodiny[h];
		// Teacher indexes start right after the 10-byte header; the short at +4 holds their count.
		int q=p+hodinyUoffset[h];
		int[] us=new int[getShort(p+4)];
		for (int i=0;i<us.length;i++) {
			us[i]=getShort(q);
			q+=2;
		}
		return us;
	}

	public int getHodinyDo() {
		return hDo;
	}

	public int getHodinyOd() {
		return hOd;
	}

	public boolean isKartaDWT(int h,int k,int den,int week, int term) {
		int p=hodiny[h];
		int q=p+hodinyKoffset[h];
		int nu=getShort(p+8);
		// Each card is 13+2*nu bytes: a period byte, then day, week and term masks as ints, then
		// nu classroom shorts. The +1 skips the period byte.
		int pos=q+(13+2*nu)*k+1;

		// A card applies only when all three bits are set; for example, den 2 tests mask 4.
		if ((getInt(pos)&(1<<den))==0) return false;
		if ((getInt(pos+4)&(1<<week))==0) return false;
		if ((getInt(pos+8)&(1<<term))==0) return false;

		return true;
	}

	public int getKartaHodina(int h,int k) {
		int p=hodiny[h];
		int q=p+hodinyKoffset[h];
		int nu=getShort(p+8);
		return data[q+(13+2*nu)*k+0];
	}

	public int[] getKartaUcebne(int h,int k) {
		int p=hodiny[h];
		int q=p+hodinyKoffset[h];
		int nu=getShort(p+8);
		int[] u=new int[nu];
		// +13 skips the period byte and the three masks to reach the classroom list.
		q+=(13+2*nu)*k+13;

		for (int i=0;i<nu;i++) {
			u[i]=getShort(q);
			q+=2;
		}
		return u;
	}
	
	public int getNDni() {
		return ndni;
	}
	
	public int getNTried() {
		return triedy.length;
	}

	public int getNUcebni() {
		return ucebne.length;
	}

	public int getNUcitelov() {
		return ucitelia.length;
	}

	public String getPredmetNazov(int i) {
		return getString(getShort(predmety[i]+2));
	}

	public String getPredmetSkratka(int i) {
		return getString(getShort(predmety[i]));
	}

	public int getTriedaDelenieSkupin(int t,int i) {
		return triedyDeleniaSkupin[t][i];
	}
	int[] getTriedaHodiny(int t) {
		int p=triedy[t];
		// In a class record, +12 holds the short count of lesson indexes and +14 the int offset of
		// that short list.
		p+=4*3;
		int[] h=new int[getShort(p)];
		p+=2;
		p=getInt(p);
		for (int i=0;i<h.length;i++) {
			h[i]=getShort(p);
			p+=2;
		}
		return h;
	}

	public String getTriedaNazov(int i) {
		return getString(getShort(triedy[i]+2));
	}

	public int getTriedaNDeleni(int t) {
		return triedyDeleniaSkupin[t].length;
	}

	public int getTriedaNZiakov(int t) {
		int p=triedy[t];
		return getShort(p+18);
	}

	public int getTriedaSeminaroveDelenie(int t) {
		int p=triedy[t];
		return getShort(p+10);
	}

	public String getTriedaSkratka(int i) {
		return getString(getShort(triedy[i]));
	}

	public String getTriedaSkupinaNazov(int t,int d,int s) {
		int p=triedy[t];
		p=getInt(p+6);
		// Int +6 points at the division offset table. A division record holds the group count at
		// +0, then one string index per group.
		int q=getInt(p+4*d);
		return getString(getShort(q+2+2*s));
	}

	public String getTriedaZiakMeno(int t,int z) {
		int p=triedy[t];
		// Pupil entries are 4 bytes each, a name string index then a seminar group short, at the
		// offset stored at +20.
		int q=getInt(p+5*4);
		return getString(getShort(q+4*z));
	}

	public int getTriedaZiakSeminarovaSkupina(int t,int z) {
		int p=triedy[t];
		int q=getInt(p+5*4);
		return getShort(q+4*z+2);
	}

	public int[] getUcebnaHodiny(int u) {
		int p=ucebne[u];
		int nh=getShort(p+4);
		int q=getInt(p+6);
		int[] h=new int[nh];
		for (int i=0;i<nh;i++) {
			h[i]=getShort(q);
			q+=2;
		}
		return h;
	}

	public String getUcebnaNazov(int i) {
		return getString(getShort(ucebne[i]+2));
	}

	public String getUcebnaSkratka(int i) {
		return getString(getShort(ucebne[i]));
	}
	
	public int getUcitelFarba(int u) {
		int p=ucitelia[u]+4;
		// The three bytes at +4 are packed high-first into 24 bits: 12 34 56 gives 0x123456.
		return (data[p]&0xff)<<16|(data[p+1]&0xff)<<8|(data[p+2]&0xff);
	}

	int[] getUcitelHodiny(int u) {
		int p=ucitelia[u];
		// Skips two string indexes and the three colour bytes to the short count at +7, which is
		// followed by the int offset of the lesson list.
		p+=3*2+1;
		int[] hs=new int[getShort(p)];
		p+=2;
		p=getInt(p);
		for (int i=0;i<hs.length;i++) {
			hs[i]=getShort(p);
			p+=2;
		}
		return hs;
	}

	public String getUcitelNazov(int u) {
		return getString(getShort(ucitelia[u]+2));
	}

	public String getUcitelSkratka(int u) {
		return getString(getShort(ucitelia[u]));
	}

	public boolean jeKartaVUcebni(int h,int k,int u) {
		int p=hodiny[h];
		int q=p+hodinyKoffset[h];
		int nu=getShort(p+8);
		q+=(13+2*nu)*k+13;

		for (int i=0;i<nu;i++) {
			if (u==getShort(q)) return true;
			q+=2;
		}
		return false;
	}
	public boolean getBit(int pole,int bit) {
		return hasBit(pole,bit);
	}
	public String getDenNazov(int i) {
		return denNazov[i];
	}
	public boolean suZiaci() {
		// True as soon as any class has at least one pupil; false when there are no classes.
		for (int i=0;i<triedy.length;i++)
			if (getTriedaNZiakov(i)>0) return true;
		return false;
	}
}
