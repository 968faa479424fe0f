/*
 * Represents an XML-like tree and converts it to and from three formats: indented text, a compact
 * tagged binary stream, and that binary stream gzip-compressed. Each node has a name, a text value
 * with an optional typed object behind it, and a singly linked list of child nodes. Each child's
 * position decides how it is written: as an attribute, spliced into the parent's text at a
 * character offset, or appended after the text. read and decode peek at the first bytes to pick a
 * decoder, and write picks an encoder by format name. Text parsing runs through xmlDecode and
 * xmlReadValue, which call each other recursively and share one growable character buffer; binary
 * coding runs through byteEncode and byteDecode, which share a table of names already written.
 */
package sk.sollaza.xml;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class XMLNode
{

/**
 * Line separator and indent unit used by xmlEncode for pretty printing and by getValue when
 * breaking hex dumps into lines; they are static and mutable, so changing them affects every node
 * in the process.
 */
public static String newLine = "\r\n";
public static String tab = "  ";

/**
 * Default name is "xml"; value holds the text form and is null only while a byte or int array in
 * objValue waits to be formatted lazily by getValue.
 */
String name = "xml", value = "";
/**
 * Typed value behind the text, set by the typed setters; byteEncode picks a compact binary tag
 * from its exact class, and anything else, such as a Long or URL, is written as its text.
 */
Object objValue;
/**
 * True after setString or setURL, false after numeric setters. When true, xmlEncode adds no
 * newlines or indentation, and byteEncode writes an empty value as a string rather than BH_EMPTY,
 * so the flag survives a binary round trip.
 */
boolean preserveSpaces = false;

XMLNode parent;
/**
 * POSITION_AUTO writes the child after the parent's text, POSITION_ATTRIBUTE writes it as an
 * attribute when it is a leaf, and a value of zero or more is the character offset in the parent's
 * value where the child element is inserted.
 */
int position = POSITION_AUTO;
/**
 * Forces a leaf to be written as an element instead of an attribute, and an empty childless node
 * as an open and close tag pair instead of a self-closing tag.
 */
boolean expand = false;

boolean useHTMLEncodingInsideQuotes = true;

/**
 * Children form a singly linked list: first and last belong to this node, and next links to this
 * node's following sibling. Every insertion and removal must keep last pointing at the tail so
 * appends stay constant time.
 */
XMLNode first;
XMLNode next;
XMLNode last;

/**
 * Shared counter for attachXML_id, only touched while holding the class lock.
 */
static int lastID = 0;

public XMLNode()
{
}

public XMLNode(String s)
{
	setName(s);
}

public XMLNode addSubNode()
{
	XMLNode z = new XMLNode();
	addSubNode(z);
	return z;
}

public XMLNode addSubNode(String name)
{
	XMLNode z = new XMLNode();
	z.setName(name);
	addSubNode(z);
	return z;
}

public XMLNode addSubNode(String name, int position)
{
	XMLNode z = new XMLNode();
	z.setName(name);
	addSubNode(z, position);
	return z;
}

public XMLNode addSubNode(String name, boolean expand)
{
	XMLNode ret = addSubNode(name);
	ret.setExpand(expand);
	return ret;
}

/**
 * Appends at the tail in constant time and leaves the child's position as it was. A node can have
 * only one parent, so it must be removed from its old parent first or an exception is thrown.
 */
public void addSubNode(XMLNode node)
{
	if (node.parent != null) throw new IllegalArgumentException("XMLNode has parent");

	node.parent = this;

	if (last != null)
	{
		last.next = node;
		last = node;
	}
	else
	{
		first = node;
		last = node;
	}
}

/**
 * Inserts among children kept in ascending position order. The walk stops at the first child with
 * a larger position or with POSITION_AUTO, so attributes (-1) stay ahead of offset children and
 * AUTO children stay at the end. For example, with child positions -1, 3, 7, AUTO, inserting
 * position 5 links the node between 3 and 7. An AUTO position or an empty list simply appends.
 */
public void addSubNode(XMLNode node, int position)
{
	if (node.parent != null) throw new IllegalArgumentException("XMLNode has parent");

	if (position == POSITION_AUTO || first == null)
	{
		addSubNode(node);
		node.position = position;
		return;
	}

	XMLNode b = null;

	for (XMLNode a = first; a != null; a = a.next)
	{
		if (a.position > position || a.position == POSITION_AUTO) break;

		b = a;
	}

	// b stays null when the very first child already sorts after the new one, so the node becomes
	// the new head.
	if (b == null)
	{
		node.next = first;
		first = node;
	}
	else
	{
		node.next = b.next;
		b.next = node;
		// Keeps the tail pointer right when inserting after the current last child.
		if (b == last) last = node;
	}
	
	node.parent = this;
	node.position = position;
}

public void addXMLNode(XMLNode node)
{
	addSubNode(node);
}

static void assertXML(boolean b)
{
	if (!b)
	{
		throw new IllegalArgumentException();
	}
}

/**
 * Creates a child named XML_id whose value is a process-wide unique token of the form $N$, built
 * from the shared counter. The class lock covers both the increment and the insertion, so
 * concurrent callers get distinct numbers; isXML_id recognises values of this dollar-delimited
 * shape.
 */
public String attachXML_id()
{
	String id;
	
	synchronized (getClass())
	{
		id = "$" + (lastID++) + "$";
		addSubNode("XML_id").setString(id);
	}
	
	return id;
}

/**
 * Copies the characters from min inclusive to max exclusive; max must not be below min.
 */
public String bufferSubString(StringBuffer buffer, int min, int max)
{
	char[] newPlace = new char[max - min];
	buffer.getChars(min, max, newPlace, 0);
	return new String(newPlace);
}

/**
 * Reads one node record: a name header, any number of flag tags, exactly one value tag, then child
 * records until a BH_NULL byte. savedNames must be the table built so far in this stream, because
 * a name seen before is sent only as its index in order of first appearance, matching byteEncode.
 * For example, <a><b/><b/></a> sends a and b in full as indexes 0 and 1, and the second b as
 * BH_PREVIOUS_NAME_AS_BYTE with index 1.
 */
static XMLNode byteDecode(DataInputStream dis, Vector savedNames) throws IOException
{
	XMLNode x = new XMLNode();
	byte bh = dis.readByte();
	
	switch (bh)
	{
		case BH_NAME:
			x.setName(dis.readUTF());
			savedNames.addElement(x.name);
			break;
		case BH_PREVIOUS_NAME_AS_BYTE:
			// Masking with 255 turns the signed byte back into an index from 0 to 255.
			x.setName((String)savedNames.elementAt(dis.readByte() & 255));
			break;
		case BH_PREVIOUS_NAME_AS_SHORT:
			x.setName((String)savedNames.elementAt(dis.readUnsignedShort()));
			break;
		default:
			assertXML(false);
			break;
	}
	
	// Flag tags may repeat and come in any order; the first byte that is not a flag stays in bh
	// and is read as the value tag below.
	for (;;)
	{
		bh = dis.readByte();
		switch (bh)
		{
			case BH_EXPAND:
				x.expand = true;
				continue;
			case BH_ATTRIBUTE:
				x.position = POSITION_ATTRIBUTE;
				continue;
			case BH_POS_BYTE:
				x.position = dis.readByte() & 255;
				continue;
			case BH_POS_SHORT:
				// Positions from 256 to 65535 travel as a signed short, and the mask restores the
				// unsigned number; for example 40000 is read as -25536 and masked back to 40000.
				x.position = dis.readShort() & 65535;
				continue;
			case BH_POS_INT:
				x.position = dis.readInt();
				continue;
		}
		break;
	}
		
	switch (bh)
	{
		case BH_EMPTY:
			break;
		case BH_STRING:
			x.setString(dis.readUTF());
			break;
		case BH_BOOLEAN:
			x.setBoolean(dis.readBoolean());
			break;
		case BH_INTEGER:
			x.setInt(dis.readInt());
			break;
		case BH_BYTE:
			// A number stored as BH_BYTE is read back as a sign-extended int, so -5 stays -5; a
			// double holding a whole value in byte range also arrives here and becomes an Integer
			// value.
			x.setInt(dis.readByte());
			break;
		case BH_DOUBLE:
			x.setDouble(dis.readDouble());
			break;
		case BH_COLOR:
			int r = dis.readByte() & 255;
			int g = dis.readByte() & 255;
			int b = dis.readByte() & 255;
			x.setColor(new Color(r, g, b));
			break;
		case BH_BYTEARRAY:
			byte[] ba = new byte[dis.readInt()];
			dis.readFully(ba);
			x.setByteArray(ba);
			break;
		case BH_INTARRAY:
			int l = dis.readInt();
			int[] ia = new int[l];
			for (int i = 0; i < l; i++) ia[i] = dis.readInt();
			x.setIntArray(ia);
			break;
		default:
			assertXML(false);
			break;
	}
	
	// One byte of lookahead decides whether another child follows; mark and reset put back any
	// byte that is not the terminator, so the recursive call sees the child's name header. This
	// needs a stream that supports mark, as the BufferedInputStream built by read does.
	for (;;)
	{
		dis.mark(1);
		bh = dis.readByte();
		if (bh == BH_NULL) break;
		
		dis.reset();
		x.addSubNode(byteDecode(dis, savedNames));
	}
	
	return x;
}

/**
 * Writes the record that byteDecode reads, in the same order: name header, flags, value, children,
 * terminator. savedNames grows with each new name; indexes up to 255 take one byte and larger ones
 * a short.
 */
void byteEncode(DataOutputStream dos, Vector savedNames) throws IOException
{
	int ni = savedNames.indexOf(name);
	if (ni >= 0)
	{
		if (ni <= 255)
		{
			dos.writeByte(BH_PREVIOUS_NAME_AS_BYTE);
			dos.writeByte(ni);
		}
		else
		{
			dos.writeByte(BH_PREVIOUS_NAME_AS_SHORT);
			dos.writeShort(ni);
		}
	}
	else
	{
		dos.writeByte(BH_NAME);
		dos.writeUTF(name);
		savedNames.addElement(name);
	}
	
	if (expand) dos.writeByte(BH_EXPAND);
	int p = position;
	if (p != POSITION_AUTO)
	{
		// POSITION_ATTRIBUTE gets its own flag; POSITION_AUTO and other negative positions write
		// no position tag and decode as the default AUTO.
		if (p == POSITION_ATTRIBUTE) dos.writeByte(BH_ATTRIBUTE);
		if (p >= 0)
		{
			// The position is written in the smallest of byte, short or int that holds it; for
			// example 200 goes as BH_POS_BYTE and 70000 as BH_POS_INT.
			if (p <= 255)
			{
				dos.writeByte(BH_POS_BYTE);
				dos.writeByte(p);
			}
			else if (p <= 65535)
			{
				dos.writeByte(BH_POS_SHORT);
				dos.writeShort(p);
			}
			else
			{
				dos.writeByte(BH_POS_INT);
				dos.writeInt(p);
			}
		}
	}
	
	// Stays true unless one of the typed branches below matches. Those branches compare the exact
	// class, so other types such as Long fall through to the text form.
	boolean savePlain = true;
	
	Class valueClass = null;
	
	if (objValue != null) valueClass = objValue.getClass();
	
	if (valueClass == Boolean.class)
	{
		dos.writeByte(BH_BOOLEAN);
		dos.writeBoolean((Boolean)objValue);
		savePlain = false;
	}

	if (valueClass == Integer.class)
	{
		int i = ((Integer)objValue).intValue();
		// Integers from -128 to 127 cost one payload byte instead of four.
		if (i >= -128 && i <= 127)
		{
			dos.writeByte(BH_BYTE);
			dos.writeByte(i);
		}
		else
		{
			dos.writeByte(BH_INTEGER);
			dos.writeInt(i);
		}
		savePlain = false;
	}
	
	if (valueClass == Double.class)
	{
		double d = ((Double)objValue).doubleValue();
		
		// A double that survives a cast to byte unchanged, such as 3.0, is written as one byte;
		// byteDecode restores it through setInt, so its text becomes 3 rather than 3.0. A value
		// like 3.5 or 300.0 fails the comparison and is written in full.
		byte b = (byte)d;
		if (b == d)
		{
			dos.writeByte(BH_BYTE);
			dos.writeByte(b);
		}
		else
		{
			dos.writeByte(BH_DOUBLE);
			dos.writeDouble(d);
		}
		savePlain = false;
	}

	if (valueClass == Color.class)
	{
		// Only red, green and blue are stored; the alpha channel is not written.
		dos.writeByte(BH_COLOR);
		Color c = (Color)objValue;
		dos.writeByte(c.getRed());
		dos.writeByte(c.getGreen());
		dos.writeByte(c.getBlue());
		savePlain = false;
	}
	
	if (valueClass == byte[].class)
	{
		dos.writeByte(BH_BYTEARRAY);
		byte[] a = (byte[])objValue;
		dos.writeInt(a.length);
		dos.write(a);
		savePlain = false;
	}

	if (valueClass == int[].class)
	{
		dos.writeByte(BH_INTARRAY);
		int[] a = (int[])objValue;
		dos.writeInt(a.length);
		for (int i=0; i < a.length; i++) dos.writeInt(a[i]);
		savePlain = false;
	}
	

	// An empty value on a node whose preserveSpaces is false, such as a freshly created one, is
	// written as the one-byte BH_EMPTY; the decoder then keeps the default empty value and false
	// flag.
	if (savePlain && getValue().equals("") && preserveSpaces == false)
	{
		dos.writeByte(BH_EMPTY);
		savePlain = false;
	}
		
	if (savePlain)
	{
		// writeUTF limits the encoded string to 65535 bytes and throws otherwise.
		dos.writeByte(BH_STRING);
		dos.writeUTF(getValue());
	}
	
	for (XMLNode x = getFirst(); x != null; x = x.getNext()) x.byteEncode(dos, savedNames);

	// Ends this node's child list; byteDecode stops reading children at this byte.
	dos.writeByte(BH_NULL);
}

/**
 * Only the low eight bits count, so a negative byte such as -1 gives FF and 171 gives AB.
 */
public static String byteToHex(int i)
{
	i = i & 255;
	return "" + hexaDigits.charAt(i >> 4) + hexaDigits.charAt(i & 15);
}

/**
 * Deep-copies the subtree with new list links and no parent. objValue is copied by reference, so
 * an array value is shared with the original, and useHTMLEncodingInsideQuotes is not copied and
 * starts as true.
 */
public Object clone()
{
	XMLNode x = new XMLNode();
	x.name = name;
	x.value = value;
	x.objValue = objValue;
	x.expand = expand;
	x.preserveSpaces = preserveSpaces;
	x.position = position;
	
	for (XMLNode y = first; y != null; y = y.next) x.addSubNode((XMLNode)y.clone());

	return x;
}

/**
 * Formats as six uppercase hex digits without the # sign; for example 255,128,0 gives FF8000.
 */
public static String colorToHexa(Color c)
{
	return "" + byteToHex(c.getRed()) + byteToHex(c.getGreen()) + byteToHex(c.getBlue());
}

/**
 * Picks a decoder by runtime type: text is parsed as XML, bytes and streams go through read and
 * its format detection, and an XMLNode is deep-cloned. Any other type, including null, throws.
 */
public static XMLNode decode(Object o) throws IOException
{
	if (o instanceof String) return xmlDecode((String)o);
	if (o instanceof byte[]) return read(new ByteArrayInputStream((byte[])o));
	if (o instanceof InputStream) return read((InputStream)o);
	if (o instanceof XMLNode) return (XMLNode)((XMLNode)o).clone();
	
	assertXML(false);
	return null;
}

/**
 * Negative sentinels for position; any value of zero or more is a character offset into the
 * parent's value.
 */
public static final int POSITION_ATTRIBUTE = -1;
public static final int POSITION_AUTO = -2;

/**
 * Used for attribute values; when the flag is off the text is written verbatim, so quotes inside
 * it are not escaped.
 */
public String encodeValueInsideQuotes(String s)
{
	if (useHTMLEncodingInsideQuotes) return htmlEncode(s);
	else return s;
}

public int findSubNode(String name)
{
	int i = 0;
	for (XMLNode a = first; a != null; a = a.next, i++) if (a.name.equals(name)) return i;

	return -1;
}

/**
 * Counts links until the given node is reached by identity; reaching the end of the list first
 * returns -1.
 */
public int findSubNode(XMLNode node)
{
	int i = 0;
	for (XMLNode a = first; a != node; a = a.next, i++) if (a == null) return -1;

	return i;
}

/**
 * Builds a flat node from alternating name and value entries; for example root with
 * {"a","1","b","2"} gives two string children. An odd count throws before anything is built.
 */
public static XMLNode fromList(String root, String[] s)
{
	if (s.length % 2 != 0) throw new IllegalArgumentException();

	XMLNode ret = new XMLNode(root);

	int i = 0;
	while (i < s.length)
	{
		String name = s[i++];
		String value = s[i++];
		ret.addSubNode(name).setString(value);
	}

	return ret;
}

/**
  Returns the first subnode with the given name
*/
public XMLNode get(String s)
{
	for (XMLNode node = first; node != null; node = node.next)
	{
		if (node.name.equals(s)) return node;
	}
    
    return null;
}

/**
  Returns the subnode with the given name at the given index among
  the subnodes of that name
*/
public XMLNode get(String s, int index)
{
    // index counts matches from zero, so index 1 returns the second child with that name; a
    // negative index behaves like zero.
    int i = index;
	for (XMLNode node = first; node != null; node = node.next)
	{
		if (node.name.equals(s))
        {
            if (i <= 0) return node;
            i--;
        }
	}
    
    return null;
}

/**
  Get a Vector of all the subnodes with the given name
*/
public Vector getAll(String s)
{
	Vector v = new Vector();
	
	int n = getSubNodesSize();
	
	for (int i = 0; i < n; i++)
	{
		XMLNode z = getSubNode(i);
		if (z.name.equals(s)) v.addElement(z);
	}

	return v;
}

/**
 * return an Enumeration of all the nodes and their subnodes
 * of this XMLNode tree
 * @return Enumeration of XMLNode
 */
public Enumeration getAllNodes()
{
	// Walks the subtree in pre-order, starting with this node itself. It descends to the first
	// child if there is one, otherwise takes the next sibling, otherwise climbs parents until one
	// has a next sibling. The climb stops at this node, so siblings of the starting node are never
	// visited.
	return new Enumeration()
	{
		XMLNode pos = XMLNode.this;
		
		public boolean hasMoreElements()
		{
			if (pos != null) return true;
			return false;
		}
		
		public Object nextElement()
		{
			XMLNode op = pos;
			XMLNode np = pos.getFirst();
			while(np == null)
			{
				// Reaching the starting node while climbing means the whole subtree has been
				// returned, so the enumeration ends after op.
				if (pos == null || pos == XMLNode.this)
				{
					pos = null;
					return op;
				}
				np = pos.getNext();
				if (np != null) break;
				pos = pos.getParent();
			}
			pos = np;
			return op;
		}
	};
}

public boolean getBoolean()
{
	// Only TRUE in any letter case, ignoring surrounding spaces, yields true; any other text gives
	// false without an error.
	return getValue().trim().toUpperCase().equals("TRUE");
}

public byte getByte()
{
	return Byte.parseByte(getValue().trim());
}

/**
 * Returns the stored array itself when one is set. Otherwise it parses hex digit pairs from the
 * text, skipping anything that is not a hex digit, such as the line breaks getValue inserts; for
 * example "0A ff" gives the bytes 10 and 255. The array is sized for the worst case of length / 2
 * and trimmed to the bytes found, and a lone trailing digit is dropped.
 */
public byte[] getByteArray()
{
	if (objValue instanceof byte[]) return (byte[])objValue;
	
	String value = getValue().trim();
	if (value.equals("null")) return null;
	byte[] b = new byte[value.length() / 2];
	
	int pos = 0;
	int dv = 0;
	int dd = 0;
	
	for (int dp = 0; dp < value.length(); dp++)
	{
		char c = value.charAt(dp);
		int i = hexToInt(c);
		if (i >= 0)
		{
			dv = dv * 16 + i;
			dd++;
			if (dd == 2)
			{
				b[pos++] = (byte)dv;
				dv = 0;
				dd = 0;
			}
		}
	}
	
	if (b.length > pos)
	{
		byte[] old = b;
		b = new byte[pos];
		System.arraycopy(old, 0 , b, 0, pos); 
	}
	
	return b;
}

public Color getColor()
{
	String value = getValue().trim();
	// The literal text null, written by setColor(null), maps back to no color.
	if (value.equals("null")) return null;
	return stringToColor(value); 
}

public double getDouble()
{
	// A comma is accepted as decimal separator, so "3,5" parses as 3.5.
	String trim = getValue().trim().replace(',', '.');
	return Double.valueOf(trim).doubleValue();
}

public XMLNode getFirst()
{
	return first;
}

public float getFloat()
{
	String trim = getValue().trim().replace(',', '.');
	return Float.valueOf(trim).floatValue();
}

/**
 * Joins names with slashes going up at most deep levels. For a chain root/a/b, calling on b with
 * deep 1 gives a/b, and a negative deep gives the full path from the root.
 */
public String getFullName(int deep)
{
    if (parent == null || deep == 0) return getName();
    
    return parent.getFullName(deep - 1) + "/" + getName();
}

public int getInt()
{
	return Integer.parseInt(getValue().trim());
}

/**
 * Same scheme as getByteArray with groups of eight hex digits per int, so "0000000A FFFFFFFF"
 * gives 10 and -1.
 */
public int[] getIntArray()
{
	if (objValue instanceof int[]) return (int[])objValue;
	
	String value = getValue().trim();
	if (value.equals("null")) return null;
	int[] b = new int[value.length() / 4];

	int pos = 0;
	int dv = 0;
	int dd = 0;
	
	for (int dp = 0; dp < value.length(); dp++)
	{
		char c = value.charAt(dp);
		int i = hexToInt(c);
		if (i >= 0)
		{
			dv = (dv << 4) + i;
			dd++;
			if (dd == 8)
			{
				b[pos++] = dv;
				dv = 0;
				dd = 0;
			}
		}
	}
	
	if (b.length > pos)
	{
		int[] old = b;
		b = new int[pos];
		System.arraycopy(old, 0 , b, 0, pos); 
	}
	
	return b;
}

public XMLNode getLast()
{
	return last;
}

public String getName()
{
	return name;
}

public XMLNode getNext()
{
	return next;
}

/**
 * Converts the text to the requested type. Float goes through getDouble and is narrowed; Byte and
 * Character go through getInt and a cast, so 300 requested as byte becomes 44. Unlisted types
 * throw.
 */
public Object getObject(Class type)
{
	if (type == String.class) return getString();
	
	if (type == Double.class || type == double.class) return new Double(getDouble());

	if (type == Float.class || type == float.class) return new Float(getDouble());

	if (type == Byte.class || type == byte.class) return new Byte((byte)getInt());

	if (type == Character.class || type == char.class) return new Character((char)getInt());

	if (type == Integer.class || type == int.class) return new Integer(getInt());

	if (type == Boolean.class || type == boolean.class) return new Boolean(getBoolean());

	if (type == Color.class) return getColor();
	
	throw new IllegalArgumentException("unknown type for XMLNode.getObject");
}

/**
 * Returns the first child with this name, creating and appending one when none exists.
 */
public XMLNode getOrAdd(String name)
{
	XMLNode x = get(name); 
	if (x == null) x = addSubNode(name);
	return x;
}

public XMLNode getParent()
{
	return parent;
}

public int getPosition()
{
	return position;
}

public String getString()
{
	return getValue();
}

/**
 * Walks i links from the head: i equal to the child count returns null, and a larger i fails with
 * a NullPointerException.
 */
public XMLNode getSubNode(int i)
{
	XMLNode node = first;

	for (int j = 0; j < i; j++)
	{
		node = node.next;
	}
	
	return node;
}

/**
 * Like get, but a missing child is an error naming both the child and this node.
 */
public XMLNode getSubNode(String name)
{
	XMLNode x = get(name);
	if (x != null) return x;
	
	throw new IllegalArgumentException("subNode <" + name + "> not found in <" + this.name + ">");
}

public XMLNode getSubNodeIndex(int i)
{
	XMLNode node = first;

	for (int j = 0; j < i; j++)
	{
		node = node.next;
	}
	
	return node;
}

public int getSubNodesSize()
{
	int i = 0;
	for (XMLNode a = first; a != null; a = a.next) i++;
	return i;
}

public URL getURL() throws MalformedURLException
{
	String value = getValue().trim();
	if (value.equals("null")) return null;
	return new URL(value); 
}

/**
 * For array values the text is built on first use and cached in value until the next setter: bytes
 * as two hex digits each, 32 per line, and ints as eight digits, 8 per line. When the array needs
 * more than one line, the text also starts and ends with newLine, so the dump sits on its own
 * lines inside the element.
 */
public String getValue()
{
	if (value == null && objValue instanceof byte[])
	{
		final int maxline = 32;
		
		byte[] b = (byte[])objValue;
		
		StringBuffer sb = new StringBuffer();
		
		if (b.length > maxline) sb.append(newLine);
		
		for (int i = 0; i < b.length; i++)
		{
			if (i > 0 && (i % maxline) == 0) sb.append(newLine);
			sb.append(byteToHex(b[i]));
		}
		if (b.length > maxline) sb.append(newLine);
		
		value = sb.toString();
	}	

	if (value == null && objValue instanceof int[])
	{
		final int maxline = 8;
		
		int[] b = (int[])objValue;
		
		StringBuffer sb = new StringBuffer();
		
		if (b.length > maxline) sb.append(newLine);
		
		for (int i = 0; i < b.length; i++)
		{
			if (i > 0 && (i % maxline) == 0) sb.append(newLine);
			sb.append(intToHex(b[i]));
		}
		if (b.length > maxline) sb.append(newLine);
		
		value = sb.toString();
	}	
	
	return value;
}

/**
 * Looks for an X_id child first and falls back to XML_id, the name attachXML_id uses.
 */
public String getXML_id()
{
	XMLNode x = get("X_id");
	if (x != null) return x.getString();
	
	x = get("XML_id");
	if (x != null) return x.getString();

	return null;
}

public boolean hasSubNode(String s)
{
	if (findSubNode(s) >= 0) return true;

	return false;
}

/**
 * Returns 0 to 15 for a hex digit in either case and -1 for anything else.
 */
static int hexToInt(char c)
{
	return hexaDigits.indexOf(Character.toUpperCase(c));
}

/**
 * Replaces the five named entities and numeric ones in decimal or x-prefixed hex, maps &#xA; to a
 * carriage return plus line feed, and drops bare carriage returns. An entity it cannot read
 * becomes ?, and an ampersand with no later semicolon is kept. The input string itself is returned
 * when nothing changed.
 */
public static String htmlDecode(String s)
{
	StringBuffer ret = null;
	int l = s.length();
	int last = 0;
	
	int i = 0;
	for (i = 0; i < l; i++)
	{
		char b = 0;
		
		if (s.charAt(i) == '&')
		{
			int j = s.indexOf(';', i);
			if (j < 0) continue;
			String r = s.substring(i, j + 1);
			
			char a = '?';
			
			if (r.equals("&lt;")) a = '<';
			if (r.equals("&gt;")) a = '>';
			if (r.equals("&quot;")) a = '"';
			if (r.equals("&amp;")) a = '&';
			if (r.equals("&apos;")) a = '\'';
			if (r.equals("&#xA;")) { a = '\r'; b = '\n'; }

			// For a numeric entity, "&#x41;" parses hex 41 and "&#65;" decimal 65, both giving A;
			// a NumberFormatException leaves the ? in place.
			if (r.charAt(1) == '#' && b == 0)
			{
				try
				{
					String n = r.substring(2, r.length() - 1);
					Integer d = n.startsWith("x") ? Integer.valueOf(n.substring(1), 16) : Integer.decode(n);
					a = (char)d.intValue();
				}
				catch (NumberFormatException e) {} // na blbost
			}
			
			if (ret == null) ret = new StringBuffer();
			ret.append(s.substring(last, i));
			ret.append(a);
			if (b != 0) { ret.append(b); b = 0; }
			
			last = j + 1;
		}
		else if (s.charAt(i) == '\r')
		{
			if (ret == null) ret = new StringBuffer();
			ret.append(s.substring(last, i));

			last = i + 1;
		}
	}

	if (ret == null) return s;

	ret.append(s.substring(last, i));
	return ret.toString();
}

public String htmlEncode(String s)
{
	return htmlEncode(s, useHTMLEncodingInsideQuotes);
}

/**
 * Escapes <, >, " and &, and when the flag is set also every char above 127 as a decimal
 * reference, so "a<é" becomes a&lt;&#233;. Characters are copied in runs between replacements, and
 * the original string is returned when nothing needs escaping.
 */
public static String htmlEncode(String s, boolean useHTMLEncodingInsideQuotes)
{
	StringBuffer ret = null;
	int l = s.length();
	int last = 0;
	
	int i = 0; 
	for (i = 0; i < l; i++)
	{
		char a = s.charAt(i);
		
		String r = null;
		if (a == '<') r = "&lt;";
		if (a == '>') r = "&gt;";
		if (a == '"') r = "&quot;";
		if (a == '&') r = "&amp;";
		if (a > 127 && useHTMLEncodingInsideQuotes)
		{
			r = "&#" + (int)a + ";";
		}
		
		if (r != null)
		{
			if (ret == null) ret = new StringBuffer();
			
			ret.append(s.substring(last, i));
			ret.append(r);
			
			last = i + 1;
		}
	}

	if (ret == null) return s;

	ret.append(s.substring(last, i));
	return ret.toString();
}

/**
 * Formats all 32 bits as eight uppercase hex digits, high byte first; -1 gives FFFFFFFF.
 */
public static String intToHex(int i)
{
	return "" + byteToHex(i >> 24) + byteToHex(i >> 16) + byteToHex(i >> 8) + byteToHex(i);
}

public boolean isLeaf()
{
    if (first == null) return true;
    return false;
}

public boolean isPreserveSpaces()
{
	return preserveSpaces;
}

/**
 * A value counts as an id when it both starts and ends with $, the shape attachXML_id produces.
 */
public boolean isXML_id()
{
	if (objValue instanceof byte[]) return false;
	
	String value = getValue();
	
	if (value.startsWith("$") && value.endsWith("$")) return true;
	
	return false;
}

/**
 * Handles the text format. After checking the leading <, a second byte of ? means an XML
 * declaration, which is read byte by byte up to ?> and searched for encoding="..."; the rest of
 * the stream is then decoded with that charset. Without a declaration the stream is rewound and
 * read with defaultEncoding or, if that is null, the platform charset. The mark limit of 255 only
 * has to cover the two probe bytes read before each reset.
 */
static XMLNode plainDecode(BufferedInputStream bis, CharBuffer buffer, String defaultEncoding) throws IOException
{
	bis.mark(255);
	assertXML(bis.read() == '<');
	
	Reader r = null;
	
	if (bis.read() == '?')
	{
		// read the XML declaration and take the encoding from it
		bis.reset();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int lastc = 0;
		for (;;)
		{
			int c = bis.read();
			if (c < 0) throw new EOFException();
			bos.write(c);
			if (lastc == '?' && c == '>')
			{
				String s = new String(bos.toByteArray());
				String marker = "encoding=\"";
				String encoding = defaultEncoding;
				int i = s.indexOf(marker);
				// Only a double-quoted encoding value is found; otherwise defaultEncoding stays in
				// force.
				if (i > 0)
				{
					i += marker.length();
					int j = s.indexOf('"', i);
					encoding = s.substring(i, j);
				}
				if (encoding != null) r = new BufferedReader(new InputStreamReader(bis, encoding));
				break;
			}
			lastc = c;
		}
	}
	else
	{
		bis.reset();
	}
	
	if (r == null)
	{
		if (defaultEncoding == null) r = new BufferedReader(new InputStreamReader(bis));
		else r = new BufferedReader(new InputStreamReader(bis, defaultEncoding));
	}
	
	xmlSkipSpaces(r, false);
	return xmlDecode(null, r, buffer);
}

public static XMLNode read(InputStream is) throws IOException
{
	return read(is, null);
}

/**
 * Peeks at the first five bytes, the length of the longer format name, and resets so the chosen
 * decoder sees the whole stream: < selects the text parser, XB plain binary, and XG
 * gzip-compressed binary. The signature is skipped before binary decoding, and each binary stream
 * gets a fresh name table.
 */
public static XMLNode read(InputStream is, String defaultEncoding) throws IOException
{
	BufferedInputStream bis = new BufferedInputStream(is);
	
	int n = Math.max(1, Math.max(FORMAT_BINARY.length(), FORMAT_PLAIN.length()));
	
	bis.mark(n);
	byte[] b = new byte[n];
	bis.read(b);
	bis.reset();
	
	String bs = new String(b);
	
	if (bs.startsWith("<")) return plainDecode(bis, null, defaultEncoding);
	if (bs.startsWith(SIGNATURE_BINARY))
	{
		bis.skip(FORMAT_BINARY.length());
		return byteDecode(new DataInputStream(bis), new Vector());
	}
	if (bs.startsWith(SIGNATURE_GZIP))
	{
		bis.skip(FORMAT_GZIP.length());
		return byteDecode(new DataInputStream(new BufferedInputStream(new GZIPInputStream(bis))), new Vector());
	}
	
	throw new IOException("unknown format for XMLNode");
}

public static XMLNode readHuge(InputStream is) throws IOException
{
	return readHuge(is, null);
}

/**
 * Same detection as read, but gives the text parser an explicit buffer so it can print the
 * buffer's final capacity to standard output after parsing.
 */
public static XMLNode readHuge(InputStream is, String defaultEncoding) throws IOException
{
	BufferedInputStream bis = new BufferedInputStream(is);
	
	int n = Math.max(1, Math.max(FORMAT_BINARY.length(), FORMAT_PLAIN.length()));
	
	bis.mark(n);
	byte[] b = new byte[n];
	bis.read(b);
	bis.reset();
	
	String bs = new String(b);
	
	if (bs.startsWith("<"))
	{
		CharBuffer buffer = new CharBuffer();
		XMLNode ret = plainDecode(bis, buffer, defaultEncoding);
		System.out.println("READ HUGE BUFFER MAX SIZE " + buffer.value.length);
		return ret;
	}
	
	if (bs.startsWith(SIGNATURE_BINARY))
	{
		bis.skip(FORMAT_BINARY.length());
		return byteDecode(new DataInputStream(bis), new Vector());
	}
	if (bs.startsWith(SIGNATURE_GZIP))
	{
		bis.skip(FORMAT_GZIP.length());
		return byteDecode(new DataInputStream(new BufferedInputStream(new GZIPInputStream(bis))), new Vector());
	}
	
	throw new IOException("unknown format for XMLNode");
}

/**
 * String-based scanning helpers use a one-element array as a cursor that the callee advances in
 * place.
 */
static char readChar(String s, int[] pos)
{
	skipSpaces(s, pos);
	return s.charAt(pos[0]++);
}

static String readTag(String s, int[] pos)
{
	skipSpaces(s, pos);
	
	String r = "";
	while (Character.isUnicodeIdentifierPart(s.charAt(pos[0])))
	{
		r += s.charAt(pos[0]++);
	}
	
	return r;
}

/**
 * Remove this tree's child, sets also next = null and does position = POSITION_AUTO
*/
public void removeSubNode(XMLNode node)
{
    if (node.parent != this) throw new IllegalArgumentException();
    
    // Finds the predecessor by walking from the head. When the tail is removed, last moves back to
    // that predecessor, or to null when the list becomes empty.
    XMLNode a = first; 
    if (a != node)
    {
	    while (a.next != node) a = a.next;
   		a.next = node.next;
    	if (last == node) last = a;
    }
    else
    {
    	first = node.next;
    	if (last == node) last = null;
    }
    
    node.parent = null;
    node.next = null;
    node.position = POSITION_AUTO;
}

/**
 * Boolean text is uppercase TRUE or FALSE, which getBoolean reads back case-insensitively.
 */
public void setBoolean(boolean b)
{
	value = b ? "TRUE" : "FALSE";
	preserveSpaces = false;
	objValue = new Boolean(b);
}

public void setByteArray(byte[] b)
{
	// Clearing value makes getValue rebuild the hex text from the new array.
	value = null;
	preserveSpaces = false;
	objValue = b;
}

public void setColor(Color c)
{
    if (c == null)
    {
        value = "null";    
    }
    else
    {
        // Stored as #RRGGBB, the form stringToColor parses.
        value = "#" + colorToHexa(c);
    }

	preserveSpaces = false;
    objValue = c;
}

public void setDouble(double d)
{
	value = "" + d;
	preserveSpaces = false;
	objValue = new Double(d);
}

public void setExpand(boolean x)
{
	expand = x;
}

/**
 * Applies the flag to this node and recursively to the whole subtree.
 */
public void setExpandAll(boolean x)
{
	expand = x;
	for (XMLNode n = getFirst(); n != null; n = n.getNext()) n.setExpandAll(x);
}

public void setInt(int i)

{
	value = "" + i;
	preserveSpaces = false;
	objValue = new Integer(i);
}

public void setIntArray(int[] i)
{
	value = null;
	preserveSpaces = false;
	objValue = i;
}

public void setName(String a)
{
	name = a;
}

/**
 * Accepts only the five types listed and dispatches to the typed setter; arrays, URLs, Long and
 * null throw.
 */
public void setObject(Object o)
{
	if (o instanceof String)
	{
        setString((String)o);
		return;
	}
	
	if (o instanceof Double)
	{
		setDouble(((Double)o).doubleValue());
		return;
	}

	if (o instanceof Integer)
	{
		setInt(((Integer)o).intValue());
		return;
	}

	if (o instanceof Boolean)
	{
		setBoolean(((Boolean)o).booleanValue());
		return;
	}
	
	if (o instanceof Color)
	{
		setColor((Color)o);
		return;
	}

	throw new IllegalArgumentException("unknown type for XMLNode.setObject");
}

public void setPosition(int newPosition)
{
	position = newPosition;
}

public void setPreserveSpaces(boolean newPreserveSpaces)
{
	preserveSpaces = newPreserveSpaces;
}

/**
 * Marks the text as whitespace-significant, which suppresses pretty-printing of this node's
 * children in xmlEncode.
 */
public void setString(String a)
{
	value = a;
	preserveSpaces = true;
	objValue = a;
}

public void setURL(URL u)
{
	value = u.toExternalForm();
	preserveSpaces = true;
	objValue = u;
}
	
public void setUseHTMLEncodingInsideQuotesAll(boolean bUse)
{
	useHTMLEncodingInsideQuotes = bUse;
	for (XMLNode n = getFirst(); n != null; n = n.getNext()) n.setUseHTMLEncodingInsideQuotesAll(bUse);
}

/**
 * Skips every char with code 32 or below, which includes all control characters as well as space.
 */
static void skipSpaces(String s, int[] pos)
{
	while (s.charAt(pos[0]) <= 32) pos[0]++;
}

/**
 * Expects # followed by six hex digits and ignores the first character, so #FF8000 gives
 * 255,128,0. A non-hex digit counts as -1 and can push a component out of 0 to 255, which the
 * Color constructor rejects.
 */
public static Color stringToColor(String s)
{
	int a = 16 * hexToInt(s.charAt(1)) + hexToInt(s.charAt(2));
	int b = 16 * hexToInt(s.charAt(3)) + hexToInt(s.charAt(4));
	int c = 16 * hexToInt(s.charAt(5)) + hexToInt(s.charAt(6));
	return new Color(a, b, c); 
}

/**
 * Diagnostic one-line form, for example <a> pos:AUTO subnodes:2 value:x.
 */
public String toString()
{
	String s = "<" + name + ">";
	s += " pos:";
	switch (position)
	{
		case POSITION_AUTO:	s += "AUTO";	break;
		case POSITION_ATTRIBUTE:	s += "ATTRIBUTE";	break;
		default:	s += position;
	}
	int c = getSubNodesSize();
	if (c > 0) s += " subnodes:" + c;
	s += " value:" + getValue();
	return s;
}

/**
 * Keeps ASCII letters and digits and percent-encodes every other code point as its UTF-8 bytes,
 * taking both halves of a surrogate pair together; "a b" gives a%20b and é gives %C3%A9.
 */
public static String urlEncode(String s)
{
	String ret = "";
	for (int i = 0; i < s.length(); i++)
	{
		char character = s.charAt(i);
		
		char lcase = Character.toLowerCase(character);
		
		if ((lcase >= 'a' && lcase <= 'z') ||
			(lcase >= '0' && lcase <= '9'))
		{
			ret += character;	
			continue;
		}
		
		int n = Character.charCount(s.codePointAt(i));
		byte[] utf8 = s.substring(i, i + n).getBytes(StandardCharsets.UTF_8);
		for (int j = 0; j < utf8.length; j++) ret += "%" + byteToHex(utf8[j]);
		// Skips the low surrogate already encoded with its pair.
		i += n - 1;
	}
	
	return ret;
}

/**
 * Format names accepted by write; the two binary names equal the two-byte stream signatures.
 */
public static final String FORMAT_PLAIN = "PLAIN";
public static final String FORMAT_BINARY = "XB";
public static final String FORMAT_GZIP = "XG";

public void write(OutputStream os, String format) throws IOException
{
	write(os, format, null);
}

/**
 * PLAIN writes indented text with no XML declaration, in the given charset or the platform
 * default. The binary formats write their signature and then the byteEncode record tree. The
 * stream is flushed but left open.
 */
public void write(OutputStream os, String format, String encoding) throws IOException
{
	if (format.equals(FORMAT_PLAIN))
	{
		OutputStreamWriter osw;
		if (encoding == null) osw = new OutputStreamWriter(os);
		else osw = new OutputStreamWriter(os, encoding);
		BufferedWriter bw = new BufferedWriter(osw);
		xmlEncode(bw, 0);
		bw.flush();
		return;
	}
	if (format.equals(FORMAT_BINARY))
	{
		DataOutputStream bdos = new DataOutputStream(new BufferedOutputStream(os));
		bdos.writeBytes(SIGNATURE_BINARY);
		byteEncode(bdos, new Vector());
		bdos.flush();
		return;
	}
	if (format.equals(FORMAT_GZIP))
	{
		DataOutputStream bdos = new DataOutputStream(new BufferedOutputStream(os));
		bdos.writeBytes(SIGNATURE_GZIP);
		// The signature must reach os before the gzip stream writes its header to os directly;
		// without this flush it would still sit in the buffer. finish completes the gzip trailer
		// without closing os.
		bdos.flush();
		GZIPOutputStream zos = new GZIPOutputStream(os);
		DataOutputStream dzos = new DataOutputStream(zos);
		byteEncode(dzos, new Vector());
		dzos.flush();
		zos.finish();
		return;
	}
	
	throw new IllegalArgumentException("unknown format: " + format);
}


/**
 * Parses a complete element from a string; any IOException is turned into
 * IllegalArgumentException.
 */
public static XMLNode xmlDecode(String s)
{
	try
	{
		return xmlDecode(null, new StringReader(s), null);
	}
	catch (IOException e)
	{
		assertXML(false);
		return null;
	}
}

/**
 * Recursive descent over one element: name, attributes, then either /> or content up to the
 * matching end tag. The reader must support mark and reset, since almost every step peeks one
 * character and pushes it back. The new node is attached to parent before parsing so xmlReadValue
 * can set its position afterwards. Attributes become children with POSITION_ATTRIBUTE.
 */
static XMLNode xmlDecode(XMLNode parent, Reader r, CharBuffer buffer) throws IOException
{
	if (buffer == null) buffer = new CharBuffer();

	XMLNode x = new XMLNode();

	if (parent != null) 
		parent.addSubNode(x);
    
	assertXML(r.read() == '<');
	
	x.setName(xmlReadName(r, buffer));

	xmlSkipSpaces(r, false);
        
	int c = 0;
	
	// Loops over attributes until a / or > is consumed; any other character that does not start a
	// name is passed over.
	do
	{
		r.mark(1); 
		c = r.read();
		if (c < 0) throw new EOFException();

		if (xmlIsNameChar(c))
		{
			r.reset();
			XMLNode y = x.addSubNode(xmlReadName(r, buffer));
			y.setPosition(POSITION_ATTRIBUTE);
			xmlSkipSpaces(r, false);
			assertXML(r.read() == '=');
			xmlSkipSpaces(r, false);
			
			r.mark(1);
			
			int e = r.read();
			
			// Quoted values run to the matching quote and decode entities; unquoted values take
			// letters and digits only and must not be empty.
			if (e == '"' || e == '\'')
			{
				xmlReadValue(r, y, e, buffer);
				assertXML(r.read() == e);
			}
			else  
			{
				r.reset();
				int start = buffer.count;
				int d;
				for (;;)
				{
					r.mark(1); 
					d = r.read();
					if (!Character.isLetterOrDigit((char)d)) break;
					buffer.append((char)d);
				}
				r.reset();
				
				assertXML((buffer.count - start) > 0);
				
				y.setString(buffer.substring(start, buffer.count)); 
				// Resets the shared buffer to where this value began so the space is reused.
				buffer.count = start;
			}
			
			xmlSkipSpaces(r, false);
		}
		
	}
	while (c != '/' && c != '>');
	    
	if (c == '/')
	{
		assertXML(r.read() == '>');
        return x;
	}
	if (c == '>')
	{
	    xmlReadValue(r, x, '<', buffer);
	    assertXML(r.read() == '<');
	    assertXML(r.read() == '/');
		// The end tag must repeat the start tag's name exactly, and only spaces may come before
		// its >.
		assertXML(xmlReadName(r, buffer).equals(x.name));
		xmlSkipSpaces(r, false);
		assertXML(r.read() == '>');
		return x;
	}

	assertXML(false);
	return null;
}

public String xmlEncode()
{
	try
	{
		StringWriter sw = new StringWriter();
		xmlEncode(sw);
		return new String(sw.getBuffer());
	}
	catch (IOException e)
	{
		e.printStackTrace();
		return "";
	}
}

public void xmlEncode(Writer w) throws IOException
{
	xmlEncode(w, 0);
}

/**
 * Writes leading leaf children as attributes when their position is ATTRIBUTE, or AUTO without
 * expand. Then it writes the text with offset children spliced in, then AUTO children each on a
 * new line indented one tab per level, unless preserveSpaces is set. For example, p with a leaf id
 * set to 5 and an expanded child b prints <p id="5"> with b on its own indented line. The first
 * child that cannot be an attribute ends attribute output.
 */
void xmlEncode(Writer w, int indent) throws IOException
{
	String eol = newLine;
	
	int ns = getSubNodesSize();
	
	int si = 0;

	w.write('<');
	w.write(name);
		
	for (; si < ns; si++)
	{
		XMLNode sn = getSubNode(si);
		
		int snp = sn.position;
		if (sn.getSubNodesSize() != 0) break;
		if (snp != POSITION_ATTRIBUTE && (snp != POSITION_AUTO || sn.expand)) break;
		w.write(' ');
		w.write(sn.name);
		w.write('=');
		w.write('"');
		w.write(encodeValueInsideQuotes(sn.getValue()));
		w.write('"');
	}
	
	int nas = si;

	String v = getValue();

	// With empty text and every child written as an attribute, the element closes itself, unless
	// expand asks for an explicit empty pair.
	if (v.equals("") && si == ns)
	{
		if (expand && getSubNodesSize() == 0)
		{
			w.write("></");
			w.write(name);
			w.write(">");
		}
		else
		{
			w.write("/>");
		}
		return;
	}
	
	w.write('>');

	int vi = 0;
	
	for (; si < ns; si++)
	{
		XMLNode sn = getSubNode(si);
		
		int snp = sn.position;
		if (snp < 0) break;
	    // Offset children must appear in ascending offset order; each one is preceded by the text
	    // between the previous offset and its own.
	    assertXML(snp >= vi);
	    
	    if (vi < snp)
	    {
			w.write(htmlEncode(v.substring(vi, snp)));
	    }
	    
	    vi = snp;
	    
	    sn.xmlEncode(w, indent + 1);
	}
	
	w.write(htmlEncode(v.substring(vi)));

	for (; si < ns; si++)
	{
		XMLNode sn = getSubNode(si);
		
		int snp = sn.position;
		
		// After the offset children only AUTO children may follow; an attribute child that came
		// after a non-attribute child fails here.
		assertXML(snp == POSITION_AUTO);
		
		if (!preserveSpaces)
		{
			w.write(eol);
			for (int j = 0; j < indent + 1; j++) w.write(tab);
		}
		
	    sn.xmlEncode(w, indent + 1);
	}
	
	if (!preserveSpaces)
	{
		// The closing tag goes on its own line only when at least one child was written as an
		// element.
		if (ns > nas)
		{
			w.write(eol);
			for (int j = 0; j < indent; j++) w.write(tab);
		}
	}
	
	w.write('<');
	w.write('/');
	w.write(name);
	w.write('>');
}

static boolean xmlIsNameChar(int c)
{
	if (Character.isLetter((char)c) ||
		Character.isDigit((char)c) ||
		c == '.' || c == '-' || c == '_' || c == ':')
		return true;
	
	return false;
}

static boolean xmlIsSpace(int c)
{
	if (c == '\t' || c == '\n' || c == '\r' || c == ' ')
		return true;
	
	return false;
}

/**
 * Reads name characters into the shared buffer and pushes back the first non-name character. It
 * requires at least one character and releases the buffer space before returning the name.
 */
static String xmlReadName(Reader r, CharBuffer buffer) throws IOException
{
	int start = buffer.count;
	int c;
	for (;;)
	{
		r.mark(1); 
		c = r.read();
		if (!xmlIsNameChar(c)) break;
		buffer.append((char)c);
	}
	r.reset();
	
	assertXML((buffer.count - start) > 0);
	
	String ret = buffer.substring(start, buffer.count); 
	buffer.count = start;
	
	return ret;
}

/**
 * Reads text up to lastChar into the shared buffer and stores it with setString. With lastChar <
 * it also handles markup: </ ends the value, <!-- ... --> is skipped, and any other < starts a
 * child element whose position is the number of text characters collected so far. Carriage returns
 * are dropped, and entities are decoded as they stream past, so a&lt;b stores a<b.
 */
static void xmlReadValue(Reader r, XMLNode x, int lastChar, CharBuffer buffer) throws IOException
{
	int start = buffer.count;
	
	char ampResult = 0;
	boolean firstAmpChar = false;
	boolean isAmp = false;
	int ampIndex = -1;
	
	for (;;)
	{
		// Three characters of lookahead let the reader back up to the < after checking for </ or a
		// comment opener.
		r.mark(3);

		int d = r.read();
		
		if (d < 0) throw new EOFException();
		
		if (d == lastChar)
		{
			if (lastChar == '<') // je to Tag?
			{
				int d2 = r.read();
				
				if (d2 == '/') // je to znak </CoKolvek> ?
				{
					r.reset();
					break;
				}
				if (d2 == '!' && r.read() == '-' && r.read() == '-') // je to komentar ?
				{
					int e;
					while ((e = r.read()) != '-' || r.read() != '-') { if (e < 0) throw new EOFException(); }
					assertXML(r.read() == '>');
				}
				else
				{
					r.reset();
					int position = buffer.count - start;
					XMLNode y = xmlDecode(x, r, buffer);
					// The child's offset tells xmlEncode where to splice it back into this node's
					// text; for a<b/>c the child b gets position 1 and the text is ac.
					y.setPosition(position);
				}
			}
			else
			{
				r.reset();
				break;
			}
		}
		else
		{
			char cc = (char)d;
			
			if (cc == '\r') continue;
			
			if (cc == '&')
			{
				isAmp = true;
				firstAmpChar = true;
				continue;
			}

			if (isAmp)
			{
				if (firstAmpChar)
				{
					firstAmpChar = false;
					
					switch (cc)
					{
						// Named entities are recognised by their first letter only, and the
						// remaining letters are skipped until ;. &amp; and &apos; are told apart
						// by peeking whether the next char is p.
						case 'a':	// amp, apos
							r.mark(1);
							ampResult = r.read() == 'p' ? '\'' : '&';
							r.reset();
							break;
						case 'q':	// quot
							ampResult = '"';
							break;
						case 'g':	// gt
							ampResult = '>';
							break;
						case 'l':	// lt
							ampResult = '<';
							break;
						// A numeric reference collects its digits in the buffer from ampIndex and
						// converts them when ; arrives.
						case '#':
							ampIndex = buffer.count;
							break;
						default:
							throw new IllegalArgumentException("Unknown statement after &");
					}
						
					if (ampIndex < 0) buffer.append(ampResult);
					continue;
				}
				else
				{
					if (cc == ';')
					{
						isAmp = false;
						if (ampIndex >= 0)
						{
							// &#x41; leaves x41 in the buffer and parses 41 as hex, while &#65;
							// leaves 65 for Integer.decode; either way the digits are replaced by
							// the single char A.
							if (buffer.value[ampIndex] == 'x')
							{
								ampResult = (char) Integer.parseInt(buffer.substring(ampIndex + 1, buffer.count), 16);
								buffer.count = ampIndex;
								buffer.append(ampResult);
							}
							else
							{
								ampResult = (char) Integer.decode(buffer.substring(ampIndex, buffer.count)).intValue();
								buffer.count = ampIndex;
								buffer.append(ampResult);
							}
						}
						ampIndex = -1;
						continue;
					}
					else
					{
						// Letters of a named entity after the first are dropped; digits of a
						// numeric one are kept for conversion.
						if (ampIndex >= 0) buffer.append(cc);
						continue;
					}
				}
			}
			buffer.append(cc);
		}
	}
	
	x.setString(buffer.substring(start, buffer.count));
	buffer.count = start;
}

/**
 * Consumes whitespace and leaves the reader on the first other character by marking before every
 * read and resetting after the last; with atLeastOne set, a missing first space fails.
 */
static void xmlSkipSpaces(Reader r, boolean atLeastOne) throws IOException
{
	if (atLeastOne) assertXML(xmlIsSpace(r.read()));
	
	do
	{
		r.mark(1);
	}
	while (xmlIsSpace(r.read()));

	r.reset();
}

/**
 * A long is written to binary as its text, since byteEncode has no tag for Long.
 */
public void setLong(long i)
{
	value = "" + i;
	preserveSpaces = false;
	objValue = new Long(i);
}
	

static final String hexaDigits = "0123456789ABCDEF";

/**
 * Binary tags: 0 to 3 mark the end of a child list or a name header, 16 to 20 are optional flags
 * that byteDecode loops over, and 32 to 40 are the value kinds, exactly one of which follows the
 * flags.
 */
static final byte BH_NULL = 0;
static final byte BH_NAME = 1;
static final byte BH_PREVIOUS_NAME_AS_BYTE = 2;
static final byte BH_PREVIOUS_NAME_AS_SHORT = 3;
static final byte BH_EXPAND = 16;
static final byte BH_ATTRIBUTE = 17;
static final byte BH_POS_BYTE = 18;
static final byte BH_POS_SHORT = 19;
static final byte BH_POS_INT = 20;
static final byte BH_EMPTY = 32;
static final byte BH_STRING = 33;
static final byte BH_BOOLEAN = 34;
static final byte BH_INTEGER = 35;
static final byte BH_BYTE = 36;
static final byte BH_DOUBLE = 37;
static final byte BH_COLOR = 38;
static final byte BH_BYTEARRAY = 39;
static final byte BH_INTARRAY = 40;

/**
 * Two-byte prefixes that read and readHuge compare with the start of a stream.
 */
static final String SIGNATURE_BINARY = "XB";
static final String SIGNATURE_GZIP = "XG";

}
