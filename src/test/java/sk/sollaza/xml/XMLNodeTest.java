/*
 * Checks that XMLNode can write a small tree of string, int, boolean, double and repeated child
 * values and read it back. tree() builds the sample, and check() reads it back through the typed
 * getters. read is given no format, so it must tell plain, binary and gzip output apart from the
 * bytes alone. Further tests cover entity escaping, cut-off input and &apos;.
 */
package sk.sollaza.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class XMLNodeTest
{
static XMLNode tree()
{
	XMLNode root = new XMLNode("skola");
	// The string holds &, < and " so that every format must escape or encode them.
	root.addSubNode("nazov").setString("Škola & <\"gymnázium\">");
	root.addSubNode("ziakov").setInt(-412);
	root.addSubNode("otvorena").setBoolean(true);
	root.addSubNode("priemer").setDouble(1.85);
	XMLNode t = root.addSubNode("trieda");
	t.addSubNode("meno").setString("I.A");
	// A second sibling with the same name; get("trieda", 1) must return it, not the first.
	root.addSubNode("trieda").addSubNode("meno").setString("II.B");
	return root;
}

static void check(XMLNode r)
{
	assertEquals("skola", r.getName());
	assertEquals("Škola & <\"gymnázium\">", r.get("nazov").getString());
	assertEquals(-412, r.get("ziakov").getInt());
	assertTrue(r.get("otvorena").getBoolean());
	// A delta of 0 demands the exact double after the round trip.
	assertEquals(1.85, r.get("priemer").getDouble(), 0);
	assertEquals(2, r.getAll("trieda").size());
	assertEquals("II.B", r.get("trieda", 1).get("meno").getString());
}

@Test
public void writesAndReadsEveryFormat() throws Exception
{
	String[] formats = {XMLNode.FORMAT_PLAIN, XMLNode.FORMAT_BINARY, XMLNode.FORMAT_GZIP};
	for (int i = 0; i < formats.length; i++)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tree().write(out, formats[i], "UTF-8");
		check(XMLNode.read(new ByteArrayInputStream(out.toByteArray()), "UTF-8"));
	}
}

@Test
public void xmlEncodeDecodesBack()
{
	check(XMLNode.xmlDecode(tree().xmlEncode()));
	assertEquals("a &lt;b&gt; &amp; c", XMLNode.htmlEncode("a <b> & c", false));
}

/**
 * The timeout turns a parser that loops on cut-off input into a failure. Each cut must throw
 * EOFException, and any other exception also fails the test.
 */
@Test(timeout = 5000)
public void truncatedDocumentsFailInsteadOfHanging() throws Exception
{
	String[] cut = {"<a b=\"1\"", "<a>x<!-- open", "<?xml version=\"1.0\""};
	for (int i = 0; i < cut.length; i++)
	{
		try
		{
			XMLNode.read(new ByteArrayInputStream(cut[i].getBytes("UTF-8")));
			fail(cut[i]);
		}
		catch (EOFException e) {}
	}
}

@Test
public void apostropheEntityIsDecoded()
{
	XMLNode x = XMLNode.xmlDecode("<a b='it&apos;s'>&apos;x&amp;</a>");
	// Attribute b is read through get like a child node, and &apos; is decoded both in the
	// attribute and in the text.
	assertEquals("it's", x.get("b").getString());
	assertEquals("'x&", x.getString());
}
}
