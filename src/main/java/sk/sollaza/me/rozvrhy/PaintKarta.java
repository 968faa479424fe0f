/*
 * Holds one drawing record: its position, length, text, colours and group fields. clone0 copies
 * every field into a new instance.
 */
package sk.sollaza.me.rozvrhy;

public class PaintKarta  {
	public int x, y, dlzka,s1,s2,ns;
	public int hodina;
	public int karta;
	public String text;
	public int[] farby;
	int prvaSkupina;
	public boolean seminar;
	public PaintKarta clone0() {
		PaintKarta pk = new PaintKarta();
		pk.hodina=hodina;
		pk.karta=karta;
		pk.dlzka=dlzka;
		pk.x=x;
		pk.y=y;
		pk.s1=s1;
		pk.s2=s2;
		pk.ns=ns;
		pk.text=text;
		// Only the reference is copied, so the original and the copy share one colour array.
		pk.farby=farby;
		pk.prvaSkupina = prvaSkupina;
		pk.seminar=seminar;
		return pk;
	}
}
